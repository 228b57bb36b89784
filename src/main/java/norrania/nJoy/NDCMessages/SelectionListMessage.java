/*
 * A list message followed by a 4-byte selected index. The index is read at Offset plus the list's
 * byte count, which is taken before BytesCount grows by 4 to cover it.
 */
package norrania.nJoy.NDCMessages;

import norrania.nJoy.BitConverter;

public class SelectionListMessage extends ListMessage {
	public int SelectedIndex=0;
	public SelectionListMessage(byte[] Buffer, int Offset) {
		super(Buffer, Offset);
		SelectedIndex = BitConverter.ToInt32(Buffer,super.GetBytesCount()+Offset,true);
		BytesCount+=4;
	}
	@Override
	public byte GetMessageType() {
		return 0;
	}

}

/*
 * Decodes a type byte, a 4-byte payload length and a run of length-prefixed strings into List. The
 * total byte span is recorded in BytesCount. Any length that runs past the buffer or the payload
 * throws IndexOutOfBoundsException.
 */
package norrania.nJoy.NDCMessages;

import java.util.ArrayList;
import java.util.List;

import norrania.nJoy.BitConverter;

public class ListMessage implements INDCMessage {
	public List<String> List = new ArrayList<String>();	
	public int BytesCount=0;
	
	public ListMessage(byte[] Buffer,int Offset)
	{
		// Skips the type byte at Offset.
		int pos = Offset+1;
		int datalen = BitConverter.ToInt32(Buffer, pos, true);
		List<String> ret = new ArrayList<String>();
		pos+=4;
		if (datalen < 0 || datalen > Buffer.length - pos)
			throw new IndexOutOfBoundsException("List length out of range: " + datalen);
		int end = pos+datalen;
		// Each entry: 4-byte length followed by the string bytes
		for (int i=pos;i<end;i++)
		{
			if (i > end - 4)
				throw new IndexOutOfBoundsException("Truncated list entry at " + i);
			int len = BitConverter.ToInt32(Buffer, i, true);
			if (len < 0 || len > end - (i+4))
				throw new IndexOutOfBoundsException("List entry length out of range: " + len);
			ret.add(new String(Buffer, i+4, len));
			// Steps past the 4-byte prefix and the string; with the loop's i++ the step is len+4,
			// so a 3-byte entry moves i by 7.
			i+=len+3;
		}
		List = ret;
		// Type byte plus the 4-byte length plus the payload; SelectionListMessage reads its extra
		// field at exactly this distance from Offset.
		BytesCount = datalen+5;
	}
	@Override
	public int GetBytesCount() {
		return BytesCount;
	}
	@Override
	public byte GetMessageType() {
		return 0;
	}

}

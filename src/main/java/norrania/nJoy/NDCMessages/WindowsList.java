/*
 * Selection list tagged with the windows-list type code; all parsing comes from
 * SelectionListMessage.
 */
package norrania.nJoy.NDCMessages;

public class WindowsList extends SelectionListMessage {
	public WindowsList(byte[] Buffer,int Offset)
	{
		super(Buffer,Offset);
	}
	public byte GetMessageType()
	{
		return NDCMessage.MSG_WINDOWSLIST;
	}
}

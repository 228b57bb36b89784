/*
 * Selection list tagged with the player-keys-list type code; all parsing comes from
 * SelectionListMessage.
 */
package norrania.nJoy.NDCMessages;

public class PlayerKeysList extends SelectionListMessage {
	public PlayerKeysList(byte[] Buffer,int Offset)
	{
		super(Buffer,Offset);
	}
	public byte GetMessageType()
	{
		return NDCMessage.MSG_PLAYERKEYSLIST;
	}
}

/*
 * Message parsed as a list of strings and tagged with the game-list type code.
 */
package norrania.nJoy.NDCMessages;

public class GameList extends ListMessage {
	public GameList(byte[] Buffer,int Offset)
	{
		super(Buffer,Offset);
	}
	public byte GetMessageType()
	{
		return NDCMessage.MSG_GAMELIST;
	}
}

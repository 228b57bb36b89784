/*
 * Reads the type byte at Offset and builds the matching message from the buffer, starting at that
 * same Offset. Each message reports through GetBytesCount how many bytes it spans, type byte
 * included. A type byte matching no constant yields null.
 */
package norrania.nJoy.NDCMessages;

public class NDCMessage implements INDCMessage {
	public static final byte MSG_GAMELIST = 0x08;
	public static final byte MSG_GAMEMODE = 0x0A;
	public static final byte MSG_SYSTEMMODE = 0x0B;
	public static final byte MSG_PLAYERKEYSLIST = 0x0C;
	public static final byte MSG_WINDOWSLIST = 0x0E;
	
	public static INDCMessage FromBytes(byte[] Buffer,int Offset)
	{
		// Stays null when no case matches, so callers must check the result.
		INDCMessage ret=null;
		switch (Buffer[Offset])
		{
			case MSG_GAMELIST:
				ret = new GameList(Buffer, Offset);
				break;
			case MSG_GAMEMODE:
				ret = GameMode.FromBytes(Buffer, Offset);
				break;
			case MSG_SYSTEMMODE:
				ret = SystemMode.FromBytes(Buffer,Offset);
				break;
			case MSG_PLAYERKEYSLIST:
				ret = new PlayerKeysList(Buffer, Offset);
				break;
			case MSG_WINDOWSLIST:
				ret = new WindowsList(Buffer, Offset);
				break;
		}
		return ret;
	}
	@Override
	public int GetBytesCount() {
		return 0;
	}
	@Override
	public byte GetMessageType() {
		return 0;
	}

}

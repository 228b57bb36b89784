/*
 * Payload-free message that counts as one byte, the type byte itself, and carries the game-mode
 * type code.
 */
package norrania.nJoy.NDCMessages;

public class GameMode implements INDCMessage {
	public int GetBytesCount() {
		return 1;
	}
	/**
	 * Ignores the buffer, because the message has nothing beyond its type byte.
	 */
	public static GameMode FromBytes(byte[] Buffer,int Offset)
	{
		return new GameMode();
	}
	@Override
	public byte GetMessageType() {
		return NDCMessage.MSG_GAMEMODE;
	}

}

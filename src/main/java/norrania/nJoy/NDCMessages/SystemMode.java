/*
 * Payload-free message that counts as one byte, the type byte itself, and carries the system-mode
 * type code.
 */
package norrania.nJoy.NDCMessages;

public class SystemMode implements INDCMessage {
	public int GetBytesCount() {
		return 1;
	}
	public static SystemMode FromBytes(byte[] Buffer,int Offset)
	{
		return new SystemMode();
	}
	@Override
	public byte GetMessageType() {
		return NDCMessage.MSG_SYSTEMMODE;
	}

}

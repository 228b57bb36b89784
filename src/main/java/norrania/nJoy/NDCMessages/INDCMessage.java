/*
 * Contract for a decoded message: how many encoded bytes it spans and its type code.
 */
package norrania.nJoy.NDCMessages;

public interface INDCMessage {
	public int GetBytesCount();
	public byte GetMessageType();

}

/*
 * Builds list messages byte by byte and checks how they are parsed: the entries, the byte count,
 * the index after a selection list, and an IndexOutOfBoundsException for lengths that overrun the
 * buffer or the list's own length.
 */
package norrania.nJoy;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import norrania.nJoy.NDCMessages.GameList;
import norrania.nJoy.NDCMessages.INDCMessage;
import norrania.nJoy.NDCMessages.ListMessage;
import norrania.nJoy.NDCMessages.NDCMessage;
import norrania.nJoy.NDCMessages.WindowsList;

import org.junit.Test;

public class ListMessageTest {
	/** Little-endian ints and raw bytes, as the server writes them. */
	static byte[] bytes(Object... parts) {
		// Parts must fit in 64 bytes, and any part that is not an Integer or String must be a
		// Byte, or the cast fails.
		ByteBuffer out = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		for (Object part : parts) {
			if (part instanceof Integer)
				out.putInt((Integer) part);
			else if (part instanceof String)
				out.put(((String) part).getBytes());
			else
				out.put((Byte) part);
		}
		return Arrays.copyOf(out.array(), out.position());
	}

	@Test
	public void aListIsReadWithItsSize() {
		// After a leading 7 comes type 0x08 with list length 11, which is 4+2 for "ab" plus 4+1
		// for "c", then a 0x0A that starts the next message.
		byte[] buffer = bytes((byte) 7, (byte) 0x08, 11, 2, "ab", 1, "c", (byte) 0x0A);
		INDCMessage message = NDCMessage.FromBytes(buffer, 1);
		assertTrue(message instanceof GameList);
		assertEquals(Arrays.asList("ab", "c"), ((GameList) message).List);
		// 1 type byte plus 4 length bytes plus the 11 list bytes, so the next message starts at
		// offset 17.
		assertEquals(16, message.GetBytesCount());
		assertEquals(NDCMessage.MSG_GAMEMODE, NDCMessage.FromBytes(buffer, 1 + 16).GetMessageType());
		assertNull(NDCMessage.FromBytes(buffer, 0));
	}

	@Test
	public void aSelectionListReadsItsIndexAfterTheEntries() {
		// 15 is 1 type byte plus 4 length bytes plus the 6-byte list plus the 4-byte index.
		WindowsList message = new WindowsList(bytes((byte) 0x0E, 6, 2, "ab", 3), 0);
		assertEquals(Arrays.asList("ab"), message.List);
		assertEquals(3, message.SelectedIndex);
		assertEquals(15, message.GetBytesCount());
	}

	void outOfRange(byte[] buffer) {
		try {
			new ListMessage(buffer, 0);
			fail("read past its bounds");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void lengthsPastTheBufferOrTheListAreRefused() {
		// A negative list length, then a length of 50 in a 10-byte buffer.
		outOfRange(bytes((byte) 8, -1));
		outOfRange(bytes((byte) 8, 50, 1, "a"));
		// Room for the string but not for a second entry's length.
		outOfRange(bytes((byte) 8, 7, 1, "a", "xx"));
		// An entry longer than the list, though inside the buffer.
		outOfRange(bytes((byte) 8, 5, 4, "a", "bcd"));
	}
}

/*
 * Checks two touchpads against what they send. For the mouse pad, touches go in as MotionEvents,
 * and the button codes queued in NDCProtocol.msgQueue show whether a tap was accepted by distance
 * and duration. For the game pad, NDCProtocol's UDP socket is pointed at a local socket, and the
 * datagrams it receives are decoded to check the step size, the dead zone and the sending rate.
 */
package norrania.nJoy;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchpadTest {
	MouseTouchpad pad = new MouseTouchpad();

	@Before
	public void noConnection() {
		// The queue and the connection are static and shared across tests, so both are reset
		// before each test and the queue is cleared again after.
		NDCProtocol.disconnect();
		NDCProtocol.msgQueue.clear();
		// The tap test moves 10 and then 11 pixels, on either side of this limit.
		Settings.maxTapDistance = 10;
	}

	@After
	public void clear() {
		NDCProtocol.msgQueue.clear();
	}

	void touch(int action, float x) {
		pad.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
	}

	/** The mouse button codes queued for the server, in order. */
	String clicks() throws Exception {
		// Waits past the tap timeout, with a 150 ms margin, before reading the queue.
		Thread.sleep(pad.tapTimeout + 150);
		StringBuilder codes = new StringBuilder();
		// Byte 1 of each queued message is taken as its code.
		for (byte[] message : NDCProtocol.msgQueue)
			codes.append(message[1]).append(' ');
		return codes.toString().trim();
	}

	@Test
	public void aTapClicksOnlyWhenShortAndInPlace() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 100);
		// Moving exactly maxTapDistance still counts as a tap, which queues codes 2 then 4.
		touch(MotionEvent.ACTION_UP, 100 + Settings.maxTapDistance);
		assertEquals("2 4", clicks());
		NDCProtocol.msgQueue.clear();

		touch(MotionEvent.ACTION_DOWN, 100);
		// One pixel further, and no tap is queued.
		touch(MotionEvent.ACTION_UP, 101 + Settings.maxTapDistance);
		assertEquals("", clicks());

		touch(MotionEvent.ACTION_DOWN, 100);
		// Held in place but longer than tapTimeout, which is no tap either.
		Thread.sleep(pad.tapTimeout + 50);
		touch(MotionEvent.ACTION_UP, 100);
		assertEquals("", clicks());
	}

	@Test
	public void theGameTouchpadMovesInFixedStepsTowardTheFinger() throws Exception {
		DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		// The pad's datagrams now go to the local server socket.
		NDCProtocol.udpClient = new DatagramSocket();
		NDCProtocol.udpClient.connect(server.getLocalSocketAddress());
		GameTouchpad pad = new GameTouchpad(40, 40);
		try {
			pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
			pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, 95, 0));
			boolean right = false;
			// Reads up to 20 datagrams until one steps 2 to the right; those before it may carry a
			// step of 0.
			for (int i = 0; i < 20 && !right; i++) {
				DatagramPacket packet = new DatagramPacket(new byte[16], 16);
				server.receive(packet);
				// ByteBuffer reads big-endian: a 0x10 type byte, then two ints, x and y.
				ByteBuffer move = ByteBuffer.wrap(packet.getData());
				assertEquals(0x10, move.get());
				int x = move.getInt(), y = move.getInt();
				// 200 pixels right is a step of 2; 5 pixels up is under the 10 that move at all.
				assertEquals(0, y);
				assertTrue(x == 0 || x == 2);
				right = x == 2;
			}
			assertTrue(right);
			// A quick second touch: only its own two move threads run, each sending at most once
			// every 160 ms when the finger stays put, so seven times in a second.
			pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 95, 0));
			pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
			// A 1 ms timeout lets the loop keep polling until the one-second deadline.
			server.setSoTimeout(1);
			long end = System.currentTimeMillis() + 1000;
			int moves = 0;
			while (System.currentTimeMillis() < end)
				try {
					server.receive(new DatagramPacket(new byte[16], 16));
					moves++;
				} catch (java.net.SocketTimeoutException e) { }
			// Two threads at seven sends each, plus a margin of 4.
			assertTrue("moves: " + moves, moves <= 2 * 7 + 4);
		} finally {
			// Lifts the finger even if an assertion failed, then drops the connection and closes
			// the server socket.
			pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 95, 0));
			NDCProtocol.disconnect();
			server.close();
		}
	}
}

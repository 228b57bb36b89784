package norrania.nJoy;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The desktop server's side, on this machine's loopback, for one test: NDCProtocol is pointed at
 * its TCP and UDP ports.
 */
public class Peer implements AutoCloseable {
	public final ServerSocket tcp;
	public final DatagramSocket udp;
	public Socket connection;
	DataInputStream in;

	public Peer() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		tcp = new ServerSocket(0, 5, loopback);
		tcp.setSoTimeout(5000);
		udp = new DatagramSocket(0, loopback);
		udp.setSoTimeout(5000);
		NDCProtocol.IP = "127.0.0.1";
		NDCProtocol.TCPPort = tcp.getLocalPort();
		NDCProtocol.UDPPort = udp.getLocalPort();
	}

	/** Runs the UI thread's tasks until the condition holds, for at most five seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(10);
		}
	}

	/** Takes the app's connection and checks its first messages: device settings, then device info. */
	public void accept() throws Exception {
		connection = tcp.accept();
		connection.setSoTimeout(5000);
		in = new DataInputStream(connection.getInputStream());
		waitFor(() -> connection.getInputStream().available() > 0);
		expectTcp(NDCProtocol.MessageTypes.DEVICE_SETTINGS);
		in.readFloat();
		in.readInt();
		expectTcp(NDCProtocol.MessageTypes.DEVICE_INFO);
		byte[] model = new byte[in.readInt()];
		in.readFully(model);
		in.readFully(new byte[24]);
	}

	/** The next bytes the app sends over TCP. */
	public void expectTcp(int... bytes) throws IOException {
		byte[] want = bytes(bytes);
		byte[] got = new byte[want.length];
		in.readFully(got);
		assertArrayEquals(Arrays.toString(got), want, got);
	}

	/** The next datagram the app sends. */
	public byte[] udp() throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		udp.receive(packet);
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	public void expectUdp(int... bytes) throws IOException {
		assertArrayEquals(bytes(bytes), udp());
	}

	static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) values[i];
		return bytes;
	}

	public void send(byte[] message) throws IOException {
		connection.getOutputStream().write(message);
		connection.getOutputStream().flush();
	}

	@Override
	public void close() throws IOException {
		NDCProtocol.disconnect();
		if (connection != null)
			connection.close();
		tcp.close();
		udp.close();
	}
}

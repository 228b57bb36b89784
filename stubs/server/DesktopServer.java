/*
 * Stand-in for the desktop server that the app drives; the real one is a program for the desktop
 * computer that these machines don't have. It prints each message the app sends, answers the
 * game, player keys and windows list requests with the lists it is given, sends GAME_MODE or
 * SYSTEM_MODE when a line on its standard input says "game" or "system", and announces itself for
 * discovery once a second. It moves no mouse and presses no key.
 *
 * Run: java stubs/server/DesktopServer.java [--port 2020] [--announce 127.255.255.255]
 *          [--games "A,B"] [--players "P1,P2"] [--player 0] [--windows "W1,W2"] [--window 0]
 *          [--lists FILE]
 * FILE holds the same settings as lines "name=value" (games=A,B).
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class DesktopServer {
	static final Map<String, String> settings = new HashMap<>();
	static volatile OutputStream client;

	public static void main(String[] args) throws Exception {
		settings.put("port", "2020");
		// The loopback's broadcast keeps runs on this machine; on a network give 255.255.255.255.
		settings.put("announce", "127.255.255.255");
		for (int i = 0; i + 1 < args.length; i += 2)
			settings.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		if (settings.containsKey("lists"))
			for (String line : java.nio.file.Files.readAllLines(new File(settings.get("lists")).toPath()))
				if (line.contains("="))
					settings.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
		int port = Integer.parseInt(settings.get("port"));

		DatagramSocket udp = new DatagramSocket(port);
		udp.setBroadcast(true);
		start(() -> receiveDatagrams(udp));
		start(() -> announce(udp, port));
		start(DesktopServer::readCommands);

		ServerSocket server = new ServerSocket(port);
		System.out.println("Listening on TCP and UDP port " + port);
		while (true) {
			try (Socket socket = server.accept()) {
				System.out.println("Connected: " + socket.getInetAddress().getHostAddress());
				client = socket.getOutputStream();
				readStream(new DataInputStream(socket.getInputStream()));
			} catch (EOFException e) {
				System.out.println("Disconnected");
			}
			client = null;
		}
	}

	interface Job { void run() throws Exception; }

	static void start(Job job) {
		Thread thread = new Thread(() -> {
			try { job.run(); } catch (Exception e) { System.out.println("Stopped: " + e); }
		});
		thread.setDaemon(true);
		thread.start();
	}

	static void announce(DatagramSocket udp, int port) throws Exception {
		InetAddress to = InetAddress.getByName(settings.get("announce"));
		while (true) {
			udp.send(new DatagramPacket(new byte[] { 0 }, 1, to, port));
			Thread.sleep(1000);
		}
	}

	static void readCommands() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().equals("game"))
				send(new byte[] { 0x0A }, "GAME_MODE");
			else if (line.trim().equals("system"))
				send(new byte[] { 0x0B }, "SYSTEM_MODE");
			else
				System.out.println("Commands: game, system");
		}
	}

	static synchronized void send(byte[] message, String name) throws IOException {
		if (client == null) {
			System.out.println("No app connected");
			return;
		}
		client.write(message);
		client.flush();
		System.out.println("Sent " + name);
	}

	/** The layout the app's ListMessage reads: type, total length, then each entry's length and bytes. */
	static byte[] list(byte type, String key, String selectedKey) {
		List<byte[]> entries = new ArrayList<>();
		for (String entry : settings.getOrDefault(key, "").split(","))
			if (!entry.isEmpty())
				entries.add(entry.getBytes(StandardCharsets.UTF_8));
		int length = 0;
		for (byte[] entry : entries)
			length += 4 + entry.length;
		ByteBuffer out = ByteBuffer.allocate(5 + length + (selectedKey != null ? 4 : 0)).order(ByteOrder.LITTLE_ENDIAN);
		out.put(type).putInt(length);
		for (byte[] entry : entries)
			out.putInt(entry.length).put(entry);
		if (selectedKey != null)
			out.putInt(Integer.parseInt(settings.getOrDefault(selectedKey, "0")));
		return out.array();
	}

	static void readStream(DataInputStream in) throws IOException {
		while (true) {
			byte type = in.readByte();
			switch (type) {
				case 0x04: print("DEVICE_SETTINGS mouseSensitivity=" + in.readFloat() + " scrollSensitivity=" + in.readInt()); break;
				case 0x64: {
					byte[] model = new byte[in.readInt()];
					in.readFully(model);
					print("DEVICE_INFO model=" + new String(model) + " serverCode=" + in.readInt() + " deviceCode=" + in.readInt()
							+ " protocol=" + in.readInt() + " memory=" + in.readInt() + " screen=" + in.readInt() + "x" + in.readInt());
					break;
				}
				case 0x08: print("GAME_LIST request"); send(list(type, "games", null), "GAME_LIST"); break;
				case 0x0C: print("PLAYER_KEYS_LIST request"); send(list(type, "players", "player"), "PLAYER_KEYS_LIST"); break;
				case 0x0E: print("WINDOWS_LIST request"); send(list(type, "windows", "window"), "WINDOWS_LIST"); break;
				default: decode(type, in, "TCP");
			}
		}
	}

	static void receiveDatagrams(DatagramSocket udp) throws IOException {
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			udp.receive(packet);
			if (packet.getPort() == udp.getLocalPort() && packet.getLength() == 1)
				continue; // an announcement, our own or another server's
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
			try {
				decode(in.readByte(), in, "UDP");
			} catch (EOFException e) {
				print("UDP short datagram of " + packet.getLength() + " bytes");
			}
		}
	}

	/** The messages that may come either way. */
	static void decode(byte type, DataInputStream in, String way) throws IOException {
		switch (type) {
			case 0x01: print(way + " TOUCH action=" + in.readByte() + " pointer=" + in.readInt() + " x=" + in.readFloat() + " y=" + in.readFloat()); break;
			case 0x02: print(way + " MOUSE button=" + in.readByte()); break;
			case 0x03: {
				byte code = in.readByte();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				print(way + " WINDOWS_MESSAGE code=" + code + " data=" + (code == 0x0A ? Arrays.toString(data) : "\"" + new String(data, StandardCharsets.UTF_8) + "\""));
				break;
			}
			case 0x05: print(way + " JOYSTICK_BUTTON pressed=" + in.readBoolean() + " button=" + in.readByte()); break;
			case 0x06: print(way + " MEDIA_CONTROL pressed=" + in.readBoolean() + " button=" + in.readByte()); break;
			case 0x07: print(way + " TRACKBALL action=" + in.readByte() + " x=" + in.readFloat() + " y=" + in.readFloat()); break;
			case 0x09: print(way + " LAUNCH_GAME index=" + in.readInt()); break;
			case 0x0D: print(way + " SELECT_PLAYER index=" + in.readInt()); break;
			case 0x0F: print(way + " SELECT_WINDOW index=" + in.readInt()); break;
			case 0x10: print(way + " MOUSE_MOVE x=" + in.readInt() + " y=" + in.readInt()); break;
			default: print(way + " unknown message type " + type);
		}
	}

	static synchronized void print(String line) {
		System.out.println(line);
	}
}

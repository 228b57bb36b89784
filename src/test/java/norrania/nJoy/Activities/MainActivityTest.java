/*
 * Checks the launcher under Robolectric: the computer list file, adding and removing, discovery
 * over UDP, and the tap that hands an address to the connection screen. @Before gives discovery a
 * free port, writes a list file with two addresses and starts the launcher as the system would, so
 * every test begins with desktop and laptop listed and discovery running. @After stops discovery
 * so its socket does not reach the next test. Peer answers where a server connection is needed.
 */
package norrania.nJoy.Activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import norrania.nJoy.ImageAdapter;
import norrania.nJoy.NDCProtocol;
import norrania.nJoy.Peer;
import norrania.nJoy.Properties;
import norrania.nJoy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	Context app = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void start() throws Exception {
		// Cleared so that no settings screen from an earlier test is left in the static field.
		SettingsActivity.context = null;
		// Discovery takes a free port of this machine.
		DatagramSocket free = new DatagramSocket(0);
		// Port 0 lets the system choose an unused port, and closing the socket frees it for
		// discovery to bind.
		NDCProtocol.UDPPort = free.getLocalPort();
		free.close();
		FileOutputStream out = app.openFileOutput(Properties.ComputerListFile, Context.MODE_PRIVATE);
		// The saved format: one address per line, each ended by a newline.
		out.write("desktop\nlaptop\n".getBytes());
		out.close();
		// As the launcher is started: the manifest's MAIN activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Confirms that the manifest makes MainActivity the launcher before starting it with that
		// intent.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main = controller.get();
	}

	@After
	public void stop() {
		if (NDCProtocol.isDiscovering())
			NDCProtocol.stopDiscovering();
	}

	ImageAdapter list() {
		// Reads the adapter through the ListView, so the checks see what the screen shows.
		return (ImageAdapter) ((ListView) main.findViewById(R.id.computerList)).getAdapter();
	}

	String savedFile() throws Exception {
		return new String(Files.readAllBytes(app.getFileStreamPath(Properties.ComputerListFile).toPath()));
	}

	@Test
	public void startShowsTheSavedComputers() {
		assertEquals(2, list().getCount());
		assertEquals("desktop", list().getItem(0).getDescription());
		assertEquals("laptop", list().getItem(1).getDescription());
		// A saved entry carries an icon.
		assertNotNull(list().getItem(0).getIcon());
	}

	@Test
	public void addAndRemoveAreSaved() throws Exception {
		main.ipText.setText("  ");
		main.findViewById(R.id.AddButton).performClick();
		// The blank address was ignored, leaving only the two from the file.
		assertEquals(2, list().getCount());

		main.ipText.setText("127.0.0.1");
		main.findViewById(R.id.AddButton).performClick();
		assertEquals(3, list().getCount());
		assertEquals("", main.ipText.getText().toString());
		// The file is rewritten with the new address after the two read at start.
		assertEquals("desktop\nlaptop\n127.0.0.1\n", savedFile());

		ListView view = (ListView) main.findViewById(R.id.computerList);
		// A long press at position 0 removes desktop from both the screen and the file.
		main.onItemLongClick(view, null, 0, 0);
		assertEquals("laptop\n127.0.0.1\n", savedFile());

		controller.pause().stop().destroy();
		// A launcher started afresh reads the rewritten file back.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageAdapter shown = (ImageAdapter) ((ListView) again.findViewById(R.id.computerList)).getAdapter();
		assertEquals(2, shown.getCount());
		assertEquals("laptop", shown.getItem(0).getDescription());
	}

	@Test
	public void aDiscoveryDatagramFromThePortIsListedOnce() throws Exception {
		assertTrue(NDCProtocol.isDiscovering());
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// From another port: not a server.
		DatagramSocket other = new DatagramSocket(0, loopback);
		other.send(new DatagramPacket(new byte[1], 1, loopback, NDCProtocol.UDPPort));
		other.close();
		// The server announces itself from the discovery port.
		for (int i = 0; i < 2; i++)
			NDCProtocol.udpClient.send(new DatagramPacket(new byte[1], 1, loopback, NDCProtocol.UDPPort));
		// Waits for the third entry, pauses so that a late duplicate could arrive, then checks
		// that the count is still three.
		Peer.waitFor(() -> list().getCount() == 3);
		Thread.sleep(200);
		Peer.waitFor(() -> list().getCount() == 3);
		assertEquals("127.0.0.1", list().getItem(2).getDescription());
		// Only typed computers are saved.
		assertEquals("desktop\nlaptop\n", savedFile());

		// Pausing the launcher stops discovery and clears udpClient.
		controller.pause();
		assertFalse(NDCProtocol.isDiscovering());
		assertNull(NDCProtocol.udpClient);
	}

	@Test
	public void aTakenDiscoveryPortStopsNoScreen() throws Exception {
		// Stops the discovery started in setup, so that the port can go to another socket.
		controller.pause();
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// A crash on the discovery thread lands in this handler instead of ending the run; the old
		// handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		// A server on this machine holds the port.
		try (DatagramSocket server = new DatagramSocket(0)) {
			NDCProtocol.UDPPort = server.getLocalPort();
			// Resuming tries to start discovery on the held port. After 200 ms nothing has crashed
			// and discovery is off.
			controller.resume();
			Thread.sleep(200);
			assertNull(crash[0]);
			assertFalse(NDCProtocol.isDiscovering());
			controller.pause();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void aTapConnectsToTheComputer() throws Exception {
		main.ipText.setText("127.0.0.1");
		// The new address becomes the third entry, position 2.
		main.findViewById(R.id.AddButton).performClick();
		// The peer exists before the tap, so the connection screen has a server to reach.
		try (Peer peer = new Peer()) {
			ListView view = (ListView) main.findViewById(R.id.computerList);
			view.performItemClick(null, 2, 2);
			// The tap has stopped discovery and left the address in NDCProtocol.IP before starting
			// SystemActivity.
			assertFalse(NDCProtocol.isDiscovering());
			assertEquals("127.0.0.1", NDCProtocol.IP);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(SystemActivity.class.getName(), next.getComponent().getClassName());
			// The launcher pauses as on a device, then the started intent is run so that its
			// screen connects to the peer.
			controller.pause();
			Robolectric.buildActivity(SystemActivity.class, next).setup();
			peer.accept();
			assertTrue(NDCProtocol.isConnected());
		}
	}

	@Test
	public void menuOpensSettingsAndQuits() {
		shadowOf(main).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.quit);
		// Quit finishes the launcher.
		assertTrue(main.isFinishing());
	}
}

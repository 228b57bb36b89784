/*
 * Tests the system screen, meaning its touchpad, mouse buttons, keyboard, Windows commands and
 * media drawer, against a Peer acting as the server. @Before opens SystemActivity, which connects
 * on start, and has the peer accept. Each test then feeds in touches, keys, clicks or server bytes
 * and checks the bytes sent back. Pointer data goes over UDP; mouse buttons, commands, key text
 * and list requests go over TCP. The static helpers for touches, two-finger events, list messages
 * and dialog lookup are shared with GameActivityTest.
 */
package norrania.nJoy.Activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import norrania.nJoy.NDCProtocol;
import norrania.nJoy.Peer;
import norrania.nJoy.R;
import norrania.nJoy.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SystemActivityTest {
	Peer peer;
	ActivityController<SystemActivity> controller;
	SystemActivity screen;

	@Before
	public void connect() throws Exception {
		// A static value that an earlier test may have changed, so it is set back before the
		// screen opens.
		Settings.autoMode = true;
		peer = new Peer();
		controller = Robolectric.buildActivity(SystemActivity.class).setup();
		screen = controller.get();
		peer.accept();
	}

	@After
	public void close() throws IOException {
		peer.close();
	}

	/** A one-finger touch at the view's centre, in window coordinates. */
	static MotionEvent touch(int action, View view, float dx) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Moves only along x; y stays at the view's centre.
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f, 0);
	}

	/** A two-finger event, pointer ids 0 and 1, in window coordinates. */
	static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
		// Pointer ids 0 and 1 sit at indexes 0 and 1, and the caller shifts the index of the
		// pointer going down or up into action. The remaining arguments give no meta or button
		// state, precision 1, and device, edge, source and flags of 0.
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 2, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A list message as the server sends it: entries, then the selected index when given. */
	static byte[] list(int type, Integer selected, String... entries) {
		// Each entry counts 4 for its length plus one byte per character, so entries must be
		// ASCII. For list(0x0E, 1, "Editor", "Browser", "Mail") the length is 10 + 11 + 8 = 29 and
		// the buffer 1 + 4 + 29 + 4 = 38 bytes.
		int length = 0;
		for (String entry : entries)
			length += 4 + entry.length();
		// Little-endian throughout; the length field counts the entries only, not the selected
		// index.
		ByteBuffer out = ByteBuffer.allocate(5 + length + (selected != null ? 4 : 0)).order(ByteOrder.LITTLE_ENDIAN);
		out.put((byte) type).putInt(length);
		for (String entry : entries)
			out.putInt(entry.length()).put(entry.getBytes());
		if (selected != null)
			out.putInt(selected);
		return out.array();
	}

	/** A windows message: type 3, the code, the data's length and the data. */
	static void expectWindowsMessage(Peer peer, int code, String data) throws IOException {
		// The length goes out as three zero bytes then one byte, so this helper fits data under
		// 256 characters, each sent as one byte.
		peer.expectTcp(3, code, 0, 0, 0, data.length());
		peer.expectTcp(data.chars().toArray());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The showing dialog with that title, once it shows. */
	static AlertDialog dialogTitled(String title) throws Exception {
		AlertDialog[] found = new AlertDialog[1];
		// Polls, because the dialog may appear only after a server message. Closed dialogs stay in
		// getShownDialogs, so only showing ones count, and the last match wins.
		Peer.waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
					found[0] = (AlertDialog) dialog;
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void connectingSendsTheDeviceSettingsThenItsInfo() {
		// Peer.accept has read both, in that order.
		assertTrue(NDCProtocol.isConnected());
		// NDCProtocol.context points at the screen that connected.
		assertSame(screen, NDCProtocol.context);
	}

	@Test
	public void aServerThatIsNotThereIsUnableToConnect() throws Exception {
		// The peer's server goes away, and a port found free and closed at once leaves a TCP port
		// where nothing listens.
		peer.close();
		ServerSocket closed = new ServerSocket(0);
		NDCProtocol.TCPPort = closed.getLocalPort();
		closed.close();
		SystemActivity again = Robolectric.buildActivity(SystemActivity.class).setup().get();
		AlertDialog dialog = dialogTitled("Unable to connect");
		// The neutral button on the failure dialog finishes the screen.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(again.isFinishing());
	}

	@Test
	public void aServerThatClosesTheConnectionIsUnavailable() throws Exception {
		// Closing the peer's end shows the screen a lost server, which it reports, and the
		// connected state drops.
		peer.connection.close();
		dialogTitled("Server unavailable");
		assertFalse(NDCProtocol.isConnected());
	}

	@Test
	public void theTouchpadSendsMovesAndATapClicks() throws Exception {
		View pad = screen.commandsSlider;
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, pad, -100));
		byte[] down = peer.udp();
		// A touch datagram is 14 bytes: type 1, the action (0 for down), the pointer id in four
		// bytes, then x and y as big-endian floats.
		assertEquals(14, down.length);
		assertEquals(1, down[0]);
		assertEquals(0, down[1]);
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, pad, -80));
		// The move's action, 2, sits at byte 1.
		assertEquals(MotionEvent.ACTION_MOVE, peer.udp()[1]);
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, pad, -80));
		assertEquals(1, peer.udp()[1]);
		// Moved 20 pixels: no tap. A tap in place clicks once.
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, pad, 0));
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, pad, 0));
		// Only the tap in place reaches TCP, as a left press 2, 2 and a release 2, 4.
		// Settings.maxTapDistance, 10 pixels by default, is what the 20-pixel move exceeded.
		peer.expectTcp(2, 2, 2, 4);
	}

	@Test
	public void tapAndDragHoldsTheLeftButton() throws Exception {
		View pad = screen.commandsSlider;
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, pad, 0));
		// A tap, then a second down: the left press comes at that down and is held.
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, pad, 0));
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, pad, 0));
		peer.expectTcp(2, 2);
		Thread.sleep(300);
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, pad, 50));
		// The 50-pixel drag passes the tap limit, and lifting the finger releases left.
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, pad, 50));
		peer.expectTcp(2, 4);
	}

	@Test
	public void theMouseButtonsPressAndRelease() throws Exception {
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, screen.leftMouse, 0));
		assertTrue(screen.leftMouse.isPressed());
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, screen.leftMouse, 0));
		assertFalse(screen.leftMouse.isPressed());
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, screen.rightMouse, 0));
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, screen.rightMouse, 0));
		// Mouse messages are type 2 and a code: left down 2, left up 4, right down 8, right up 16.
		peer.expectTcp(2, 2, 2, 4, 2, 8, 2, 16);
	}

	@Test
	public void aSecondFingerDragsWhileAButtonIsHeld() throws Exception {
		int[] at = new int[2];
		screen.leftMouse.getLocationInWindow(at);
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, screen.leftMouse, 0));
		peer.expectTcp(2, 2);
		// Sent straight to onTouchEvent with pointer index 1 going down; the second finger goes
		// out over UDP at its own place, with floats at bytes 6 and 10.
		screen.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at[0] + 10, at[1] + 10, 150, 200));
		byte[] drag = peer.udp();
		assertEquals(1, drag[0]);
		assertEquals(150f, ByteBuffer.wrap(drag, 6, 4).getFloat(), 0.01f);
		assertEquals(200f, ByteBuffer.wrap(drag, 10, 4).getFloat(), 0.01f);
	}

	@Test
	public void twoFingersAreEachSentWithTheirOwnDownAndUp() throws Exception {
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		// Type 1, action 0, pointer id 0 in four bytes, x 100.0 as 0x42C80000, y 300.0 as
		// 0x43960000.
		peer.expectUdp(1, 0, 0, 0, 0, 0, 0x42, 0xC8, 0, 0, 0x43, 0x96, 0, 0);
		screen.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | second, 100, 300, 150, 300));
		// The second finger's pointer-down goes out as a plain down, 0, with id 1 at x 150.0.
		peer.expectUdp(1, 0, 0, 0, 0, 1, 0x43, 0x16, 0, 0, 0x43, 0x96, 0, 0);
		screen.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | second, 100, 300, 150, 300));
		// Its pointer-up goes out as a plain up, 1.
		peer.expectUdp(1, 1, 0, 0, 0, 1, 0x43, 0x16, 0, 0, 0x43, 0x96, 0, 0);
		// The first finger, still down, moves on.
		screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 120, 300, 0));
		// x 120.0 is 0x42F00000, and the move keeps id 0.
		peer.expectUdp(1, 2, 0, 0, 0, 0, 0x42, 0xF0, 0, 0, 0x43, 0x96, 0, 0);
	}

	void clickCommand(int position) {
		ListView commands = (ListView) screen.findViewById(R.id.commandsList);
		// Position and id are the same number.
		commands.performItemClick(null, position, position);
	}

	@Test
	public void typeKeyboardSendsTheTypedKeys() throws Exception {
		// Position 0 opens the soft keyboard, after which keys go to the computer as text.
		clickCommand(0);
		InputMethodManager keyboard = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		int[] keys = { KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_PLUS };
		for (int key : keys) {
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		// Each key is a windows message with code 0: letters and space as themselves, delete,
		// enter and plus as names in braces.
		expectWindowsMessage(peer, 0, "a");
		expectWindowsMessage(peer, 0, " ");
		expectWindowsMessage(peer, 0, "{BACKSPACE}");
		expectWindowsMessage(peer, 0, "{Enter}");
		expectWindowsMessage(peer, 0, "{+}");
	}

	@Test
	public void theWindowCommandsSendTheirCode() throws Exception {
		// Each of these positions sends its own number as the code, with empty data. Positions 0,
		// 5, 8 and 10 ask for more first.
		for (int position : new int[] { 1, 2, 3, 4, 6, 7, 9, 11 }) {
			clickCommand(position);
			peer.expectTcp(3, position, 0, 0, 0, 0);
		}
	}

	/**
	 * Opens the command's dialog, types into its userInput field, presses the given button and
	 * runs the looper so that the click's handler sends.
	 */
	void answer(int position, String title, String text, int button) throws Exception {
		clickCommand(position);
		AlertDialog dialog = dialogTitled(title);
		EditText input = (EditText) dialog.findViewById(R.id.userInput);
		input.setText(text);
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void runAndOpenWebsiteSendWhatIsTyped() throws Exception {
		answer(5, "Run Dialog", "notepad", AlertDialog.BUTTON_POSITIVE);
		expectWindowsMessage(peer, 5, "notepad");
		clickCommand(8);
		EditText site = (EditText) dialogTitled("Open Website").findViewById(R.id.userInput);
		assertEquals("http://", site.getText().toString());
		answer(8, "Open Website", "http://localhost/", AlertDialog.BUTTON_POSITIVE);
		expectWindowsMessage(peer, 8, "http://localhost/");
	}

	@Test
	public void utilitiesSendsThePickedOne() throws Exception {
		clickCommand(10);
		shadowOf(dialogTitled("Utilities")).clickOnItem(1);
		idle();
		// Utilities sends code 10 with one byte of data, the picked index 1.
		peer.expectTcp(3, 10, 0, 0, 0, 1, 1);
	}

	@Test
	public void mediaButtonsSendPressAndRelease() throws Exception {
		View[] media = { screen.mediaPrevious, screen.mediaPlay, screen.mediaNext };
		// Media codes by button: previous 0, play 2, next 1.
		int[] codes = { 0, 2, 1 };
		screen.mediaSlider.open();
		idle();
		for (int i = 0; i < 3; i++) {
			// At the image's centre, where its word lies.
			screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, media[i], 0));
			assertTrue(media[i].isPressed());
			screen.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, media[i], 0));
			// Each press and release is a type-6 message: 6, 1 and the code, then 6, 0 and the
			// code.
			peer.expectTcp(6, 1, codes[i], 6, 0, codes[i]);
		}
	}

	/** Turns the phone: the screen is made anew, handed what the old one kept. */
	SystemActivity turn(String orientation) {
		RuntimeEnvironment.setQualifiers(orientation);
		// configurationChange destroys and recreates the screen, so the returned screen is a new
		// object holding the old one's drawer states.
		controller.configurationChange().visible();
		return controller.get();
	}

	void back(SystemActivity on) {
		on.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		on.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Lets a closing drawer's animation run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void aTurnKeepsTheConnectionAndTheOpenDrawerWhichBackCloses() throws Exception {
		screen.commandsSlider.open();
		SystemActivity turned = turn("+land");
		// An opened drawer survives the turn both ways, and the connection passes to the new
		// screen.
		assertNotSame(screen, turned);
		assertTrue(turned.commandsSlider.isOpened());
		assertFalse(turned.mediaSlider.isOpened());
		turned.commandsSlider.close();
		turned.mediaSlider.open();
		turned = turn("+port");
		assertFalse(turned.commandsSlider.isOpened());
		assertTrue(turned.mediaSlider.isOpened());
		assertTrue(NDCProtocol.isConnected());
		assertSame(turned, NDCProtocol.context);
		// The first back only closes the open drawer. The second finishes the screen, and
		// destroying it disconnects.
		back(turned);
		assertFalse(turned.mediaSlider.isOpened());
		assertFalse(turned.isFinishing());
		back(turned);
		assertTrue(turned.isFinishing());
		controller.pause().stop().destroy();
		assertFalse(NDCProtocol.isConnected());
	}

	@Test
	public void theSearchKeySearchesOnTheComputer() throws Exception {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		AlertDialog dialog = dialogTitled("Search Google");
		((EditText) dialog.findViewById(R.id.userInput)).setText("robot arm");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The query's space becomes a plus, and the URL goes out as code 8, the Open Website code.
		expectWindowsMessage(peer, 8, "http://www.google.co.il/search?q=robot+arm");
	}

	@Test
	public void theTrackballIsSent() throws Exception {
		screen.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, -1f, 0));
		ByteArrayOutputStream want = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(want);
		// The trackball datagram is type 7, the action, then x and y as big-endian floats, as
		// DataOutputStream writes them.
		out.writeByte(7);
		out.writeByte(MotionEvent.ACTION_MOVE);
		out.writeFloat(0.5f);
		out.writeFloat(-1f);
		assertArrayEquals(want.toByteArray(), peer.udp());
	}

	@Test
	public void goToWindowShowsTheServersListAndSendsThePick() throws Exception {
		shadowOf(screen).clickMenuItem(R.id.gotowindow);
		peer.expectTcp(0x0E);
		// A list of three, with Browser, index 1, selected.
		peer.send(list(0x0E, 1, "Editor", "Browser", "Mail"));
		AlertDialog dialog = dialogTitled("Go To Window");
		assertEquals(3, dialog.getListView().getCount());
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(2);
		idle();
		// Picking Mail sends 0x0F, then index 2 in four bytes, most significant first.
		peer.expectTcp(0x0F, 0, 0, 0, 2);
	}

	@Test
	public void twoMessagesInOneReadAreBothHandled() throws Exception {
		shadowOf(screen).clickMenuItem(R.id.gotowindow);
		peer.expectTcp(0x0E);
		byte[] windows = list(0x0E, 0, "Editor");
		byte[] both = new byte[windows.length + 1];
		// SYSTEM_MODE first: on the system screen it changes nothing.
		both[0] = 0x0B;
		// Both messages go out in one write, so they can arrive in a single read.
		System.arraycopy(windows, 0, both, 1, windows.length);
		peer.send(both);
		assertEquals(1, dialogTitled("Go To Window").getListView().getCount());
	}

	@Test
	public void aListLargerThanOneReadAndSplitAcrossReadsIsShownWhole() throws Exception {
		shadowOf(screen).clickMenuItem(R.id.gotowindow);
		peer.expectTcp(0x0E);
		String[] windows = new String[3];
		for (int i = 0; i < 3; i++)
			windows[i] = "Window " + i + " ".repeat(NDCProtocol.client.getReceiveBufferSize());
		byte[] whole = list(0x0E, 2, windows);
		// The first 100 bytes go alone and the rest follow after 100 ms, so the list is split
		// mid-message.
		peer.send(java.util.Arrays.copyOf(whole, 100));
		Thread.sleep(100);
		peer.send(java.util.Arrays.copyOfRange(whole, 100, whole.length));
		AlertDialog dialog = dialogTitled("Go To Window");
		// The last entry and the selected index both come through whole.
		assertEquals(windows[2], dialog.getListView().getItemAtPosition(2));
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
	}

	@Test
	public void gameModeKeepsTheConnection() throws Exception {
		shadowOf(screen).clickMenuItem(R.id.game);
		assertEquals(GameActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();
		// Switching to the game screen leaves the connection open after this screen is destroyed.
		assertTrue(NDCProtocol.isConnected());
	}

	@Test
	public void disconnectClosesTheConnection() throws Exception {
		shadowOf(screen).clickMenuItem(R.id.disconnect);
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
		assertFalse(NDCProtocol.isConnected());
		assertEquals(-1, peer.connection.getInputStream().read());
	}

	@Test
	public void autoModeOpensTheGameScreenWhenTheServerAsks() throws Exception {
		Settings.autoMode = false;
		// 0x0A asks for game mode. With autoMode off it is ignored, which is checked after 200 ms
		// and a run of the looper.
		peer.send(new byte[] { 0x0A });
		Thread.sleep(200);
		idle();
		assertNull(shadowOf(screen).getNextStartedActivity());
		Settings.autoMode = true;
		peer.send(new byte[] { 0x0A });
		// With autoMode on, the same byte makes the screen finish and start GameActivity.
		Peer.waitFor(() -> screen.isFinishing());
		assertEquals(GameActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}

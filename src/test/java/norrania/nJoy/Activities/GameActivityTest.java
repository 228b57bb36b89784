/*
 * Drives the gamepad screen under Robolectric against a Peer that plays the server. Each test
 * opens GameActivity and lets it connect, then touches views, sends keys or picks menu items and
 * checks what reaches the peer. Joystick input arrives over UDP as a button datagram: type 5, a
 * pressed flag and a button code. Menu requests and picks go over TCP, and the peer's replies use
 * the list format that SystemActivityTest.list builds. Settings and several screen flags are
 * static, so @Before resets them, and each test starts on the first layout with auto mode on.
 */
package norrania.nJoy.Activities;

import static norrania.nJoy.Activities.SystemActivityTest.dialogTitled;
import static norrania.nJoy.Activities.SystemActivityTest.idle;
import static norrania.nJoy.Activities.SystemActivityTest.list;
import static norrania.nJoy.Activities.SystemActivityTest.twoFingers;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

import norrania.nJoy.App;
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
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	Peer peer;
	ActivityController<GameActivity> controller;
	GameActivity game;

	@Before
	public void start() throws Exception {
		// These fields are static and outlive a test in the same run. Clearing isFirstLoad keeps
		// the multitouch warning off the screen, and index 0 with isTouchpadCapable false opens
		// the first gamepad layout.
		Settings.autoMode = true;
		Settings.currentJoystickLayoutIndex = 0;
		GameActivity.isTouchpadCapable = false;
		MainActivity.isFirstLoad = false;
		// Made before any screen opens, so it is ready for the connection that open accepts.
		peer = new Peer();
	}

	@After
	public void close() throws IOException {
		peer.close();
	}

	/** Opens the game screen from the intent and lets it connect, as it does once its wait ends. */
	GameActivity open(Intent intent, boolean connect) throws Exception {
		// setup runs the screen through create, start and resume.
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		game = controller.get();
		// What the ads library tells when it has no ad.
		game.onFailedToReceiveAd(null, null);
		idle();
		// Window focus is given as on a device. connect is false when an earlier screen's
		// connection is still open, so the peer has no new one to accept.
		controller.windowFocusChanged(true);
		if (connect)
			peer.accept();
		return game;
	}

	void open() throws Exception {
		open(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class), true);
	}

	/** Touches the game screen at the view's centre moved by dx, dy. */
	void touch(int action, View view, float dx, float dy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Coordinates are in the window, as Utilities.inBounds expects of an activity's touch
		// events; the view's location plus half its size is its centre.
		game.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f + dy, 0));
	}

	/** A joystick button datagram: type 5, pressed, button. */
	void expectButton(boolean pressed, int button) throws IOException {
		peer.expectUdp(5, pressed ? 1 : 0, button);
	}

	@Test
	public void theKnobPressesChangesAndReleasesArrows() throws Exception {
		open();
		// 60 pixels right of centre presses right, code 7, and pushes the knob's left margin past
		// its resting value, which is half the area's width less half the knob's.
		touch(MotionEvent.ACTION_DOWN, game.joystickArea, 60, 0);
		expectButton(true, 7);
		assertTrue(game.knobLayoutParams.leftMargin > game.joystickArea.getWidth() / 2 - game.joystickKnobWidth / 2);
		// Crossing to the left releases right before pressing left, code 6, and the datagrams come
		// in that order.
		touch(MotionEvent.ACTION_MOVE, game.joystickArea, -60, 0);
		expectButton(false, 7);
		expectButton(true, 6);
		touch(MotionEvent.ACTION_UP, game.joystickArea, -60, 0);
		expectButton(false, 6);
		// Lifting the finger returns the knob to the centre margin.
		assertEquals(game.joystickArea.getWidth() / 2 - game.joystickKnobWidth / 2, game.knobLayoutParams.leftMargin);
	}

	@Test
	public void theKnobPressesOnlyPastTheDragAmountOnEachAxis() throws Exception {
		open();
		Settings.minKnobDrag = 0.3f;
		int radius = game.joystickKnobWidth / 2;
		// The first datagram expected is the press at half the radius, so the down at 0.2 of the
		// radius sent none, with the drag amount at 0.3.
		touch(MotionEvent.ACTION_DOWN, game.joystickArea, radius * 0.2f, 0);
		touch(MotionEvent.ACTION_MOVE, game.joystickArea, radius * 0.5f, 0);
		expectButton(true, 7);
		// Up and right, far past the knob's reach: both arrows.
		touch(MotionEvent.ACTION_MOVE, game.joystickArea, 100, -100);
		// Up is code 4. Right stays held, since no release of 7 comes before this press.
		expectButton(true, 4);
		// Back to the centre on x, with y still far up, releases right alone.
		touch(MotionEvent.ACTION_MOVE, game.joystickArea, 0, -100);
		expectButton(false, 7);
	}

	@Test
	public void theFaceButtonsPressAndRelease() throws Exception {
		open();
		// The array order matches the codes: A 0, B 1, X 2, Y 3.
		View[] buttons = { game.aButton, game.bButton, game.xButton, game.yButton };
		for (int code = 0; code < 4; code++) {
			touch(MotionEvent.ACTION_DOWN, buttons[code], 0, 0);
			assertTrue(buttons[code].isPressed());
			expectButton(true, code);
			touch(MotionEvent.ACTION_UP, buttons[code], 0, 0);
			assertFalse(buttons[code].isPressed());
			expectButton(false, code);
		}
	}

	@Test
	public void aSecondFingerLiftedElsewhereKeepsTheHeldButton() throws Exception {
		open();
		touch(MotionEvent.ACTION_DOWN, game.aButton, 0, 0);
		expectButton(true, 0);
		int[] a = new int[2], b = new int[2];
		game.aButton.getLocationInWindow(a);
		game.bButton.getLocationInWindow(b);
		// Pointer index 1 is shifted into the action, so the second finger, on B, goes down and up
		// while the first stays 5 pixels inside A's corner.
		for (int action : new int[] { MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP })
			game.dispatchTouchEvent(twoFingers(action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a[0] + 5, a[1] + 5, b[0] + 5, b[1] + 5));
		// A keeps its press through the other finger's lift.
		assertTrue(game.aButton.isPressed());
		touch(MotionEvent.ACTION_UP, game.aButton, 0, 0);
		expectButton(false, 0);
		assertFalse(game.aButton.isPressed());
	}

	@Test
	public void startAndSelectClick() throws Exception {
		open();
		// A click sends press and release together: start as 18, select as 19.
		game.startButton.performClick();
		expectButton(true, 18);
		expectButton(false, 18);
		game.selectButton.performClick();
		expectButton(true, 19);
		expectButton(false, 19);
	}

	@Test
	public void nextAndPreviousLayoutStepThroughTheLayouts() throws Exception {
		open();
		// On the first layout, previous is disabled and there is no G button.
		assertFalse(game.previousLayoutButton.isEnabled());
		assertNull(game.gButton);
		// Next raises the index, finishes the screen and starts a new one, whose intent the test
		// then opens itself.
		game.nextLayoutButton.performClick();
		assertEquals(1, Settings.currentJoystickLayoutIndex);
		assertTrue(game.isFinishing());
		Intent next = shadowOf(game).getNextStartedActivity();
		// The old screen is destroyed without disconnecting, so the next one opens with connect
		// false.
		controller.pause().stop().destroy();

		open(next, false);
		// Index 1 is the last of the two layouts, so next is disabled.
		assertFalse(game.nextLayoutButton.isEnabled());
		// G and H exist only on this layout, as codes 16 and 17. H is left held, so after G's
		// press and release only H's press is expected.
		touch(MotionEvent.ACTION_DOWN, game.gButton, 0, 0);
		touch(MotionEvent.ACTION_UP, game.gButton, 0, 0);
		touch(MotionEvent.ACTION_DOWN, game.hButton, 0, 0);
		expectButton(true, 16);
		expectButton(false, 16);
		expectButton(true, 17);
		game.previousLayoutButton.performClick();
		assertEquals(0, Settings.currentJoystickLayoutIndex);
	}

	@Test
	public void hardwareKeysAreSentAsButtons() throws Exception {
		open();
		// Each pair is a key code and the button it sends; back, search and the D-pad centre
		// become buttons 15, 14 and 13.
		int[][] keys = { { KeyEvent.KEYCODE_DPAD_UP, 4 }, { KeyEvent.KEYCODE_DPAD_DOWN, 5 }, { KeyEvent.KEYCODE_DPAD_LEFT, 6 },
				{ KeyEvent.KEYCODE_DPAD_RIGHT, 7 }, { KeyEvent.KEYCODE_BUTTON_X, 2 }, { KeyEvent.KEYCODE_BUTTON_Y, 3 },
				{ KeyEvent.KEYCODE_BUTTON_L1, 16 }, { KeyEvent.KEYCODE_BUTTON_R1, 17 }, { KeyEvent.KEYCODE_BUTTON_START, 18 },
				{ KeyEvent.KEYCODE_BUTTON_SELECT, 19 }, { KeyEvent.KEYCODE_BACK, 15 }, { KeyEvent.KEYCODE_SEARCH, 14 },
				{ KeyEvent.KEYCODE_DPAD_CENTER, 13 } };
		for (int[] key : keys) {
			game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key[0]));
			game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key[0]));
			expectButton(true, key[1]);
			expectButton(false, key[1]);
		}
		// Back went out as a button, so the screen did not close.
		assertFalse(game.isFinishing());
	}

	@Test
	public void launchGameShowsTheServersGamesAndSendsThePick() throws Exception {
		open();
		// The menu asks the server with the lone byte 0x08.
		shadowOf(game).clickMenuItem(R.id.launchgame);
		peer.expectTcp(0x08);
		// The games list carries no selected index.
		peer.send(list(0x08, null, "Racer", "Puzzle"));
		AlertDialog games = dialogTitled("Launch game");
		assertEquals("Puzzle", games.getListView().getItemAtPosition(1));
		shadowOf(games).clickOnItem(1);
		idle();
		// Picking the second game sends 0x09, then index 1 in four bytes, most significant first,
		// unlike the little-endian list the server sent.
		peer.expectTcp(0x09, 0, 0, 0, 1);
	}

	@Test
	public void playerKeyboardLayoutShowsTheListAndSendsThePick() throws Exception {
		open();
		shadowOf(game).clickMenuItem(R.id.playerselect);
		peer.expectTcp(0x0C);
		// The server marks Player 2, index 1, as selected, and the dialog shows it checked.
		peer.send(list(0x0C, 1, "Player 1", "Player 2"));
		AlertDialog players = dialogTitled("Player Keyboard Layout");
		assertEquals(1, players.getListView().getCheckedItemPosition());
		shadowOf(players).clickOnItem(0);
		idle();
		// Picking the first player sends 0x0D and index 0.
		peer.expectTcp(0x0D, 0, 0, 0, 0);
	}

	@Test
	public void systemModeKeepsTheConnectionAndDisconnectEndsIt() throws Exception {
		open();
		shadowOf(game).clickMenuItem(R.id.system);
		assertEquals(SystemActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		// Going to the system screen and destroying this one leaves the connection open.
		controller.pause().stop().destroy();
		assertTrue(NDCProtocol.isConnected());

		// The reopened screen reuses that connection, so there is nothing to accept.
		open(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class), false);
		shadowOf(game).clickMenuItem(R.id.disconnect);
		controller.pause().stop().destroy();
		assertFalse(NDCProtocol.isConnected());
		// Disconnect closes the socket, so the peer's read returns -1 at the end of the stream.
		assertEquals(-1, peer.connection.getInputStream().read());
	}

	@Test
	public void theFirstGameScreenWarnsOnce() throws Exception {
		MainActivity.isFirstLoad = true;
		open();
		// Opening clears the flag, so only this run's first game screen shows the warning.
		assertFalse(MainActivity.isFirstLoad);
		dialogTitled("Warning!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		controller.pause().stop().destroy();
		open(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class), false);
		// getShownDialogs keeps every dialog shown so far, so only one still showing with that
		// title would fail the check.
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing() && dialog instanceof AlertDialog
					&& "Warning!".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())));
	}

	@Test
	public void autoModeOpensTheSystemScreenWhenTheServerAsks() throws Exception {
		open();
		// 0x0B is the server's request for system mode, which auto mode from @Before lets the
		// screen follow.
		peer.send(new byte[] { 0x0B });
		// The switch follows the message's arrival rather than a call the test makes, so the test
		// waits for it.
		Peer.waitFor(() -> game.isFinishing());
		assertEquals(SystemActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLiteBuildAnswersTheAccelerometerWithThePurchaseDialog() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The added sensor gives the screen an accelerometer, and accelerometerEnabled is set as
		// if the user had turned it on.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		GameActivity.accelerometerEnabled = true;
		open();
		// The test application carries the Lite package name, so the Lite limits apply.
		assertTrue(App.isLite(game));
		// In Lite the accelerometer is not listened to, even with the flag set.
		assertFalse(game.accelerometer.isListening());
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(game);
		assertTrue(game.onCreateOptionsMenu(menu));
		// Items 3 and 4 offer to enable the accelerometer and the mousepad.
		assertEquals(game.getString(R.string.accelerometer_enable), menu.getItem(3).getTitle().toString());
		assertEquals(game.getString(R.string.mousepad_enable), menu.getItem(4).getTitle().toString());
		shadowOf(game).clickMenuItem(R.id.accelerometer);
		// The item answers with the purchase dialog and leaves the accelerometer off.
		dialogTitled("Full version only");
		assertFalse(game.accelerometer.isListening());
	}

	@Test
	public void theLiteBuildAnswersTheMousepadWithThePurchaseDialogAndSwitchesBack() throws Exception {
		open();
		shadowOf(game).clickMenuItem(R.id.mousepad);
		// Choosing the mousepad sets the static flag and restarts the screen with the touchpad
		// layout.
		assertTrue(GameActivity.isTouchpadCapable);
		Intent mousepad = shadowOf(game).getNextStartedActivity();
		controller.pause().stop().destroy();

		open(mousepad, false);
		assertNotNull(game.findViewById(R.id.touchpad));
		// The restarted screen shows the purchase dialog. Ok clears the flag and restarts once
		// more, back without the touchpad.
		AlertDialog purchase = dialogTitled("Full version only");
		purchase.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(GameActivity.isTouchpadCapable);
		assertTrue(game.isFinishing());
		assertNotNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void withNoAdTheWaitEndsAndTheScreenConnects() throws Exception {
		// Built without open, so no missing ad is reported and the wait dialog runs its own
		// course.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		game = controller.get();
		assertTrue(game.waitDialog.isShowing());
		assertEquals(View.VISIBLE, game.adView.getVisibility());
		long end = System.currentTimeMillis() + 7000;
		// Runs the main looper every 50 ms, for up to 7 seconds, until the wait dialog closes; the
		// sleeps let real time pass for anything timed outside the looper.
		while (game.waitDialog.isShowing() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(50);
		}
		assertFalse(game.waitDialog.isShowing());
		controller.windowFocusChanged(true);
		peer.accept();
	}
}

/*
 * Exercises SettingsActivity and its file nJoy_settings.ini. Moving a bar or box updates Settings
 * and its label at once, pausing the screen saves, and the next screen or loadSettings reads the
 * file back. The file holds one comma-separated line. Seven fields are the current format, five
 * are an older one whose mouse value is rescaled, and a shorter or empty line gives the defaults.
 * @Before clears the static context so that each test starts without a settings screen.
 */
package norrania.nJoy.Activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.io.FileOutputStream;

import norrania.nJoy.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void noSettingsScreen() {
		SettingsActivity.context = null;
	}

	void writeSettings(String line) throws Exception {
		// Replaces the settings file with the given line; no newline is added.
		FileOutputStream out = app.openFileOutput("nJoy_settings.ini", Context.MODE_PRIVATE);
		out.write(line.getBytes());
		out.close();
	}

	@Test
	public void changedValuesAreSavedOnPauseAndShownAgain() {
		ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity screen = first.get();
		// The mouse bar is tenths of the sensitivity, so 70 gives 7.0. The pixel label and value
		// fit 10 minus the bar: 7 gives 3, just as the default bar of 9 gives the default 1.
		screen.mouseSensitivityBar.setProgress(70);
		screen.pixelPrecisionBar.setProgress(7);
		screen.autoModeCheckbox.setChecked(false);
		assertEquals("70%", screen.mouseSensitivityLabel.getText().toString());
		assertEquals("3 Pixels", screen.pixelPrecisionLabel.getText().toString());
		assertEquals(7f, Settings.mouseSensitivity, 0.001f);
		assertEquals(3, Settings.pixelPrecision);
		assertFalse(Settings.autoMode);
		// Pausing writes the values, which the next screen shows again; feedback was never
		// changed, so it stays checked.
		first.pause().stop().destroy();

		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(70, again.mouseSensitivityBar.getProgress());
		assertEquals(7, again.pixelPrecisionBar.getProgress());
		assertFalse(again.autoModeCheckbox.isChecked());
		assertTrue(again.useFeedbackCheckbox.isChecked());
	}

	@Test
	public void loadSettingsReadsTheCurrentFile() throws Exception {
		// The fields in order: mouse, scroll, tilt, knob drag, pixels, auto mode, feedback. Mouse
		// 40 gives 4.0, scroll stays 50, tilt 60 gives 0.6 times 5.2, knob 70 gives 0.7, and
		// pixels stay 5.
		writeSettings("40,50,60,70,5,false,false");
		SettingsActivity.loadSettings(app);
		assertEquals(4f, Settings.mouseSensitivity, 0.001f);
		assertEquals(50, Settings.scrollSensitivity);
		assertEquals(0.6f * 5.2f, Settings.minTilt, 0.001f);
		assertEquals(0.7f, Settings.minKnobDrag, 0.001f);
		assertEquals(5, Settings.pixelPrecision);
		assertFalse(Settings.autoMode);
		assertFalse(Settings.useFeedback);
	}

	@Test
	public void anOlderFiveFieldFileIsRescaledAndKeepsBothFlagsOn() throws Exception {
		// Both flags start false, so their coming back true shows that the five-field reader sets
		// them rather than leaving them.
		Settings.autoMode = false;
		Settings.useFeedback = false;
		writeSettings("100,50,60,70,5");
		SettingsActivity.loadSettings(app);
		// 100 on the old scale is 34 on the new one: 3.4.
		assertEquals(3.4f, Settings.mouseSensitivity, 0.001f);
		assertTrue(Settings.autoMode);
		assertTrue(Settings.useFeedback);

		// The same file shown on the settings screen.
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The screen shows the rescaled 34 and keeps 3.4 rather than scaling it again.
		assertEquals(34, screen.mouseSensitivityBar.getProgress());
		assertEquals(3.4f, Settings.mouseSensitivity, 0.001f);
	}

	@Test
	public void anEmptyOrTruncatedFileGivesTheDefaults() throws Exception {
		// Neither line has enough fields, so the screen shows the default bars: 30 for mouse,
		// which is 3.0, and 65 for scroll.
		for (String line : new String[] { "", "40,50" }) {
			writeSettings(line);
			ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
			assertEquals(30, screen.get().mouseSensitivityBar.getProgress());
			assertEquals(65, screen.get().scrollSensitivityBar.getProgress());
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void restoreDefaultsAsksFirst() {
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		screen.scrollSensitivityBar.setProgress(10);
		screen.loadDefaultsButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog only asks: nothing changes until a button is chosen, and the negative button
		// keeps the 10.
		assertEquals(10, screen.scrollSensitivityBar.getProgress());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, screen.scrollSensitivityBar.getProgress());

		screen.loadDefaultsButton.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button sets every bar back, the pixel bar to 9, and the Settings values
		// with them.
		assertEquals(65, screen.scrollSensitivityBar.getProgress());
		assertEquals(30, screen.mouseSensitivityBar.getProgress());
		assertEquals(9, screen.pixelPrecisionBar.getProgress());
		assertEquals(65, Settings.scrollSensitivity);
	}
}

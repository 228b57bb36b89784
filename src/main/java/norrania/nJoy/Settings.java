package norrania.nJoy;

import android.hardware.SensorManager;

/**
 * The app's settings, shared by every screen. SettingsActivity loads and stores the ones it shows;
 * the start values are its defaults.
 */
public class Settings
{
	public static float mouseSensitivity = 3f;
	public static int scrollSensitivity = 65;
	public static float minTilt = 0.8f * 5.2f;
	public static float minKnobDrag = 0.3f;
	public static int pixelPrecision = 1;
	public static boolean autoMode = true;
	public static boolean useFeedback = true;

	/** Milliseconds the vibrator runs for a pressed button. */
	public static long vibrationTime = 30;
	public static boolean enableAccelerometerByDefault = false;
	public static int accelerometerDelay = SensorManager.SENSOR_DELAY_GAME;
	/** Pixels a finger may move on either axis and still make a tap. */
	public static float maxTapDistance = 10;

	/** The gamepad layouts that next and previous layout step through. */
	public static int[] joystickLayouts = new int[] { R.layout.game, R.layout.game_6buttons };
	public static int currentJoystickLayoutIndex = 0;

	public static int getCurrentJoystickLayout()
	{
		return joystickLayouts[currentJoystickLayoutIndex];
	}
}

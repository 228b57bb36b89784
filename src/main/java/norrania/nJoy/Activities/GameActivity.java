package norrania.nJoy.Activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;

import norrania.nJoy.App;
import norrania.nJoy.MouseTouchpad;
import norrania.nJoy.NDCProtocol;
import norrania.nJoy.NDCProtocol.JoystickButton;
import norrania.nJoy.R;
import norrania.nJoy.Sensors.Accelerometer;
import norrania.nJoy.Sensors.Gyroscope;
import norrania.nJoy.Settings;
import norrania.nJoy.Utilities;
import norrania.nJoy.Views.GameActivityView;

public class GameActivity extends Activity implements View.OnTouchListener, View.OnClickListener, Accelerometer.AccelerometerListener, Gyroscope.GyroscopeListener, GameActivityView.OnJoystickLayoutChangedListener, AdListener, View.OnFocusChangeListener
{
	
	// Saves the current accelerometer state between activities
	public static boolean isTouchpadCapable = false;
	public static boolean accelerometerEnabled = Settings.enableAccelerometerByDefault;

	ViewGroup gameLayout;
	ViewGroup buttonsArea;
	ImageView joystickKnob;
	ImageView joystickBackground;
	RelativeLayout joystickArea;
	Accelerometer accelerometer;
	Gyroscope gyroscope;
	MouseTouchpad mouseTouchpad;
	Vibrator vibrator;
	Handler handler;

	RelativeLayout.LayoutParams knobLayoutParams;

	int joystickAreaWidth;
	int joystickAreaHeight;
	int joystickKnobWidth;
	int joystickKnobHeight;
	private int knobRadius;
	float gameLayoutPadding;

	int knobPointerId;
	int buttonPointerId;
	boolean flipAccelerometerAxis = false;
	
	/* Touch screen buttons */
	int buttonHeld = 0;
	/**
	 * NO_BUTTON means no arrow is held on that axis. Index 0 holds LEFT or RIGHT, index 1 holds UP
	 * or DOWN. Any other value must be released before it is replaced or cleared.
	 */
	byte[] arrowsHeld = new byte[] { JoystickButton.NO_BUTTON, JoystickButton.NO_BUTTON }; // 0 = Horizontal, 1 =
													// Vertical

	// Set when the user chose to disconnect from the menu
	boolean disconnectOnDestroy = false;

	/* Buttons */
	View aButton;
	View bButton;
	View xButton;
	View yButton;
	View gButton;
	View hButton;
	View startButton;
	View selectButton;
	Button nextLayoutButton;
	Button previousLayoutButton;
	ProgressDialog waitDialog;
	/* /////// */

	int titleBarHeight = 0;
	
	boolean allowInit = false;
	boolean isTablet = false;
	Handler uiHandler = new Handler();
	boolean isAdReceived = false;
	AdView adView;
	
	/**
	 * On these devices DPAD_CENTER is sent as a face button (A or B) instead of TRACKBALL.
	 */
	private boolean isXperiaPlay = Build.DEVICE.equalsIgnoreCase("zeus") ||
			Build.MODEL.equals("R800i") || Build.MODEL.equals("R800a") || Build.MODEL.equals("R800x") || 
			Build.MODEL.equals("R800at") || Build.MODEL.equals("Z1i") || Build.MODEL.equals("SO-01D");
	
	private final char DEFAULT_O_BUTTON_LABEL = '\u25CB';
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// API 11 and above is treated as a tablet and keeps its title bar. prepareActivity then
		// measures that bar so button hit tests can allow for it.
		isTablet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		if (!isTablet)
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Which layout to display
		int gameLayoutId;
		if (!isTouchpadCapable)
			gameLayoutId = Settings.getCurrentJoystickLayout();
		else
			gameLayoutId = R.layout.game_mousepad;
		
		setContentView(new GameActivityView(this, gameLayoutId, this));

		knobPointerId = -1;
		buttonPointerId = -1;

		joystickKnob = (ImageView)findViewById(R.id.joystick_knob);
		joystickBackground = (ImageView)findViewById(R.id.joystick_background);
		joystickArea = (RelativeLayout)findViewById(R.id.joystickArea);
		gameLayout = (ViewGroup)findViewById(R.id.gameLayout);
		buttonsArea = (ViewGroup)findViewById(R.id.buttonsArea);

		aButton = findViewById(R.id.aButton);
		bButton = findViewById(R.id.bButton);
		xButton = findViewById(R.id.xButton);
		yButton = findViewById(R.id.yButton);
		gButton = findViewById(R.id.gButton);
		hButton = findViewById(R.id.hButton);
		startButton = findViewById(R.id.startButton);
		selectButton = findViewById(R.id.selectButton);
		nextLayoutButton = (Button)findViewById(R.id.nextLayoutButton);
		previousLayoutButton = (Button)findViewById(R.id.previousLayoutButton);
		
		// Hide layout change buttons if user wanted mousepad.
		if (isTouchpadCapable)
		{
			nextLayoutButton.setVisibility(View.GONE);
			previousLayoutButton.setVisibility(View.GONE);
		}
		else
			updateLayoutChangeButtons();

		// Touches on these buttons are handled in onTouch, not by clicks
		if (aButton != null)
			aButton.setClickable(false);

		if (bButton != null)
			bButton.setClickable(false);

		if (xButton != null)
			xButton.setClickable(false);

		if (yButton != null)
			yButton.setClickable(false);

		if (gButton != null)
			gButton.setClickable(false);

		if (hButton != null)
			hButton.setClickable(false);
		
		if (startButton != null)
			startButton.setOnClickListener(this);

		if (selectButton != null)
			selectButton.setOnClickListener(this);

		if (nextLayoutButton != null)
			nextLayoutButton.setOnClickListener(this);

		if (previousLayoutButton != null)
			previousLayoutButton.setOnClickListener(this);

		// If user's device has accelerometer
		if (Accelerometer.isSupported(this))
		{
			// Initialize the accelerometer and attach it to this activity.
			// Start it only if enabled in options and user in not on lite version.
			accelerometer = new Accelerometer(this);
			accelerometer.setAccelerometerListener(this);
			accelerometer.setShakeSettings(600, 0.3f);
			accelerometer.enableShakeDetection();
			if (accelerometerEnabled && !App.isLite(this))
				accelerometer.startListening(Settings.accelerometerDelay);
		}
		
		gameLayout.setOnTouchListener(this);

		handler = new Handler();

		// If the user is supposed to see the "Warning!" dialog
		if (MainActivity.isFirstLoad) 
		{
			// First run is over.
			MainActivity.isFirstLoad = false;
			// Show a dialog warning about multitouch issues.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning!");
			builder.setMessage("Some Android devices have known multitouch issues. If your device is one of them then you might experience some issues with " +
					"nJoy Gaming Joystick (Game Mode). We recommend you to use your phone Accelerometer or Back\\Search\\Trackball buttons instead of the right A\\B\\X\\Y buttons " +
					"only if you DO experience these issues.");
			builder.setPositiveButton("I understand", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Do Nothing
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		// Set the context for NDCProtocol static context.
		NDCProtocol.context = this;
		
		vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);

		// In case of MZ604, we need to swap the accelerometer axes.
		flipAccelerometerAxis = App.getDeviceModel().equals("MZ604");
		
		// AdMob
		adView = (AdView)findViewById(R.id.adView);
		if (App.isLite(this))
		{
			// In the lite version init waits until the wait dialog goes away, either when an ad
			// arrives or after 5 s. Dismissing the dialog gives the window focus back, which is
			// what runs prepareActivity and updateJoystick.
			if (adView.isReady() == false)
			{
				Log.i("GameActivity.onCreate", "Ad is not ready - showing wait dialog...");
				showDialog(0);
				timeOutWaitDialog(5000);
				adView.setAdListener(this);
				adView.setVisibility(View.VISIBLE);
			}
			else
				allowInit = true;
		}
		else
		{
			allowInit = true;
			adView.destroy();
		}		
		
		if (isXperiaPlay)
			Log.i("GameActivity.onCreate", "User is using Xperia Play");
	}
	
	/**
	 * Failure to load an ad also lands here, so the wait never depends on an ad actually showing.
	 * If the dialog has already timed out, the first ad result shows it again for 1 s; its
	 * dismissal refocuses the window and remeasures the joystick.
	 */
	private void adReceived()
	{
		if (waitDialog != null)
		{
			if (waitDialog.isShowing())
			{
				allowInit = true;
				waitDialog.dismiss();
			}
			else
			{
				if (!isAdReceived)
				{
					Log.i("GameActivity.adReceived", "Ad received - showing dialog to re-calibrate the joystick.");
					showDialog(0);
					timeOutWaitDialog(1000);
				}
			}
		}
			
		isAdReceived = true;
		Utilities.disableAllFocusable(adView);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		v.clearFocus();
	}
	
	private void timeOutWaitDialog(final int milliseconds)
	{
		// The delay runs on a background thread and the dismissal is posted to the UI thread
		// through uiHandler. An interrupt only ends the wait early.
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(milliseconds);
				} 
				catch (InterruptedException e) { }
				uiHandler.post(new Runnable()
				{
					public void run()
					{
						if (waitDialog != null)
						{
							if (waitDialog.isShowing())
							{
								allowInit = true;
								waitDialog.dismiss();
							}
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onReceiveAd(Ad arg0)
	{
		adReceived();
	}

	@Override
	public void onDismissScreen(Ad ad){}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
	{
		adReceived();
	}

	@Override
	public void onLeaveApplication(Ad ad){}

	@Override
	public void onPresentScreen(Ad ad){}
	
	@Override
	public void onJoystickLayoutChanged()
	{
		// Re-calculate knob location when joystick layout is changed.
		Log.i("GameActivity", "Layout changed - calling updateJoystick()");
		updateJoystick();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// This runs on every focus gain, for example after each dialog closes, so prepareActivity
		// and updateJoystick must tolerate repeated calls. A connection is opened only when there
		// is none.
		if (hasFocus && allowInit)
		{
			// Prepare the touchpad and the connection.
			prepareActivity();
			// We don't have the joystick knob measured bounds until the
			// window has focus.
			updateJoystick();
			
			// Prompt purchase dialog if in lite version
			if (App.isLite(this) && isTouchpadCapable)
			{
				AlertDialog dialog = App.getPurchaseDialog(this);
				
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
				{
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						// Lite users do not have a mousepad, hide it.
						switchGamepadMode();
					}
				});
				
				dialog.show();
			}
		}
	}

	private void prepareActivity()
	{
		if (isTablet)
			titleBarHeight = getWindow().findViewById(android.R.id.content).getTop();

		// Initialize mousepad if needed
		if (isTouchpadCapable)
		{
			mouseTouchpad = new MouseTouchpad();
		}

		// Connect to the server
		if (!NDCProtocol.isConnected())
			NDCProtocol.connect(this);
		else
			NDCProtocol.context = this; // In case we come back from home button
	}

	private void updateJoystick()
	{
		// Joystick width which was given within the layout
		joystickAreaWidth = joystickArea.getMeasuredWidth();
		joystickAreaHeight = joystickArea.getMeasuredHeight();
		gameLayoutPadding = gameLayout.getPaddingLeft(); // Padding is used on
															// joystick area

		float knobBackgroundAspect = 0.3735849f; // Fixed ratio of the knob image to the background image
		// The knob size is a fixed fraction of the measured background. Example: a 200 px
		// background gives a 74 px knob (truncated), and knobRadius 37.
		joystickKnobWidth = (int) (joystickBackground.getMeasuredWidth() * knobBackgroundAspect);
		joystickKnobHeight = (int) (joystickBackground.getMeasuredHeight() * knobBackgroundAspect);
		
		// Half the knob width is both the maximum knob travel and the divisor that turns travel
		// into xPer/yPer.
		knobRadius = (int) (joystickKnobWidth * 0.5);

		Log.i("GameActivity", "Joystick background measured width: " + joystickBackground.getMeasuredWidth() + " measured height: " + joystickBackground.getMeasuredHeight());

		knobLayoutParams = new RelativeLayout.LayoutParams(joystickKnobWidth, joystickKnobHeight);
		
		joystickKnob.setLayoutParams(knobLayoutParams);

		Log.i("GameActivity", "Joystick knob width: " + joystickKnobWidth + " height:" + joystickKnobHeight);

		// Return knob center when activity created or changed
		setKnobCenter();
	}

	@Override
	public void onDestroy()
	{
		if (accelerometer != null)
			accelerometer.stopListening();
		if (gyroscope != null)
			gyroscope.stopListening();

		// Held tilt buttons are released on the way out so the server does not keep them pressed.
		ReleaseAccelerometerButtons();
		
		// User chose to disconnect
		if (disconnectOnDestroy)
			NDCProtocol.disconnect();

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gamemenu, menu);

		// Menu items are found by position, so gamemenu must keep the accelerometer item at index
		// 3 and the mousepad item at index 4.
		MenuItem accMenuItem = menu.getItem(3);
		accMenuItem.setVisible(Accelerometer.isSupported(this));

		updateMenuItems(menu);

		return true;
	}

	private void updateAccelerometerMenuItem(MenuItem accMenuItem)
	{
		if (accelerometer != null)
		{
			boolean isListening = accelerometer.isListening();
			accMenuItem.setTitle(isListening ? getString(R.string.accelerometer_disable) : getString(R.string.accelerometer_enable));
			accMenuItem.setIcon(isListening ? R.drawable.ic_menu_disableaccelerometer : R.drawable.ic_menu_enableaccelerometer);
		}
	}

	private void updateMousepadMenuItem(MenuItem mousepadMenuItem)
	{
		if (!isTouchpadCapable)
		{
			mousepadMenuItem.setTitle(getString(R.string.mousepad_enable));
			mousepadMenuItem.setIcon(R.drawable.ic_menu_gametouchpad);
		}
		else
		{
			mousepadMenuItem.setTitle(getString(R.string.mousepad_disable));
			mousepadMenuItem.setIcon(R.drawable.ic_menu_game);
		}
	}

	private void updateMenuItems(Menu menu)
	{
		MenuItem accMenuItem = menu.getItem(3);
		MenuItem mousepadMenuItem = menu.getItem(4);

		updateAccelerometerMenuItem(accMenuItem);
		updateMousepadMenuItem(mousepadMenuItem);
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		if (item.getItemId() == R.id.system)
			launchSystemActivity();
		else if (item.getItemId() == R.id.launchgame)
		{
			try
			{
				NDCProtocol.sendGameListRequest();
			}
			catch (IOException e)
			{
			}
		}
		else if (item.getItemId() == R.id.accelerometer)
		{
			if (!App.showLimitOnLite(this))
			{
				if (accelerometer.isListening())
				{
					accelerometer.stopListening();
					ReleaseAccelerometerButtons();
				}
				else
					accelerometer.startListening(Settings.accelerometerDelay);
				// Stored in a static so the choice survives the activity being recreated on a
				// layout or mode switch.
				accelerometerEnabled = accelerometer.isListening();

				updateAccelerometerMenuItem(item);
			}
		}
		else if (item.getItemId() == R.id.playerselect)
		{
			try
			{
				NDCProtocol.sendPlayerKeysListRequest();
			}
			catch (IOException e)
			{
			}
		}
		else if (item.getItemId() == R.id.mousepad)
		{
			switchGamepadMode();
		}
		else if (item.getItemId() == R.id.disconnect)
		{
			disconnectOnDestroy = true;
			finish();
		}

		return super.onMenuItemSelected(featureId, item);
	}
	
	// Switches between gamepad and mousepad modes.
	private void switchGamepadMode()
	{
		// The static flag is flipped before restarting because the new instance reads it in
		// onCreate to pick the layout.
		isTouchpadCapable = !isTouchpadCapable;
		Intent intent = getIntent();
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.activity_leftslidein, R.anim.activity_leftslideout);
	}

	public void launchSystemActivity()
	{
		Intent intent = new Intent();
		intent.setClass(this, SystemActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		triggerButton(keyCode, event, true);
		
		// Only Menu reaches the framework so the options menu can open. Every other key is
		// consumed, mapped or not.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return super.onKeyDown(keyCode, event);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		triggerButton(keyCode, event, false);
		
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return super.onKeyUp(keyCode, event);
		return true;
	}
	
	private boolean triggerButton(int keyCode, KeyEvent event, boolean isDown)
	{
		boolean result = true;
		// The arrows match those sent by the on-screen knob, and X, Y, G and H match the
		// on-screen buttons. Keep both mappings in step.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_UP:
				try
				{
					NDCProtocol.sendJoystickButton(JoystickButton.UP, isDown);
				}
				catch (IOException e)
				{
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				try
				{
					NDCProtocol.sendJoystickButton(JoystickButton.DOWN, isDown);
				}
				catch (IOException e)
				{
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				try
				{
					NDCProtocol.sendJoystickButton(JoystickButton.LEFT, isDown);
				}
				catch (IOException e)
				{
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				try
				{
					NDCProtocol.sendJoystickButton(JoystickButton.RIGHT, isDown);
				}
				catch (IOException e)
				{
				}
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				try
				{
					NDCProtocol.sendJoystickButton(JoystickButton.Y, isDown);
				}
				catch (IOException e)
				{
				}
				break;
			case KeyEvent.KEYCODE_BUTTON_X:
				try
				{
					NDCProtocol.sendJoystickButton(JoystickButton.X, isDown);
				}
				catch (IOException e)
				{
				}
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				try
				{
					NDCProtocol.sendJoystickButton(JoystickButton.G, isDown);
				}
				catch (IOException e)
				{
				}
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				try
				{
					NDCProtocol.sendJoystickButton(JoystickButton.H, isDown);
				}
				catch (IOException e)
				{
				}
				break;
			case KeyEvent.KEYCODE_BUTTON_START:
				try
				{
					NDCProtocol.sendJoystickButton(JoystickButton.START, isDown);
				}
				catch (IOException e)
				{
				}
				break;
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				try
				{
					NDCProtocol.sendJoystickButton(JoystickButton.SELECT, isDown);
				}
				catch (IOException e)
				{
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				try
				{
					// Back with Alt held is a face button (B, or A when swapped); plain Back sends
					// BACK.
					if (event.isAltPressed())
					{
						if (!isXOkeysSwapped())
							NDCProtocol.sendJoystickButton(JoystickButton.B, isDown);
						else
							NDCProtocol.sendJoystickButton(JoystickButton.A, isDown);
					}
					else
						NDCProtocol.sendJoystickButton(JoystickButton.BACK, isDown);
				}
				catch (IOException e)
				{
				}
				break;
			case KeyEvent.KEYCODE_SEARCH:
				try
				{
					NDCProtocol.sendJoystickButton(JoystickButton.SEARCH, isDown);
				}
				catch (IOException e)
				{
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				try
				{
					if (isXperiaPlay)
					{
						if (!isXOkeysSwapped())
							NDCProtocol.sendJoystickButton(JoystickButton.A, isDown);
						else
							NDCProtocol.sendJoystickButton(JoystickButton.B, isDown);
					}
					else
						NDCProtocol.sendJoystickButton(JoystickButton.TRACKBALL, isDown);
				}
				catch (IOException e)
				{
				}
				break;
			default:
				result = false;
				break;
		}
		
		return result;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private boolean isXOkeysSwapped()
	{
		// InputDevice needs API 9; below it the keys are reported as not swapped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return false;
		
		boolean result = false;
		int[] ids = InputDevice.getDeviceIds();
		for (int i = 0; ids != null && i < ids.length; i++)
		{
			KeyCharacterMap kcm = KeyCharacterMap.load(ids[i]);
			// Keys count as swapped if any input device labels DPAD_CENTER with the circle
			// character. This exchanges A and B between DPAD_CENTER and Alt+Back.
			if (kcm != null && DEFAULT_O_BUTTON_LABEL == kcm.getDisplayLabel(KeyEvent.KEYCODE_DPAD_CENTER))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		try
		{
			int actionPointerId = Utilities.getActionPointerId(event);
			int actionPointerIndex = event.findPointerIndex(actionPointerId);
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			float pointerX = event.getX(actionPointerIndex);
			float pointerY = event.getY(actionPointerIndex);

			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
			{
				boolean isKnobPointer = false;
				if (knobPointerId == -1)
				{
					// Only a touch in the left strip, the joystick width plus the layout padding,
					// can take the knob, and only while no other pointer owns it.
					if (pointerX < joystickAreaWidth + gameLayoutPadding)
					{
						knobPointerId = actionPointerId;
						isKnobPointer = true;
					}
				}

				if (!isKnobPointer)
				{
					if (buttonPointerId == -1)
					{
						// Touch coordinates are local to gameLayout, while findButtonHeld works in
						// screen terms. Y is shifted by the title bar height and the layout's top;
						// X is left as is.
						View button = findButtonHeld(buttonsArea, pointerX, pointerY + titleBarHeight + gameLayout.getTop());

						if (button != null)
						{
							buttonPointerId = actionPointerId;
							int buttonID = button.getId();
							buttonHeld = buttonID;
	
							try
							{
								setButtonState(buttonID, true);
								if (Settings.useFeedback)
									vibrator.vibrate(Settings.vibrationTime);
							}
							catch (IOException e) {}
						}
						else
						{
							if (isTouchpadCapable)
							{
								buttonPointerId = actionPointerId;
								generateTouchpadEvent(event);
							}
						}
					}
				}

			}
			else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
			{
				// Lifting the knob pointer releases both held arrows and recentres the knob.
				// Lifting the pointer that owns buttonPointerId ends its button or touchpad gesture
				// and frees it; another pointer's lift changes nothing.
				if (actionPointerId == knobPointerId)
				{
					knobPointerId = -1;
					for (int axis = 0; axis < 2; axis++)
					{
						try
						{
							if (arrowsHeld[axis] != JoystickButton.NO_BUTTON)
							{
								NDCProtocol.sendJoystickButton(arrowsHeld[axis], false);
							}
							arrowsHeld[axis] = JoystickButton.NO_BUTTON;
						} catch (IOException e) {}
					}

					setKnobCenter();
				}					
				else if (actionPointerId == buttonPointerId)
				{
					try
					{
						if (buttonHeld != 0)
						{
							setButtonState(buttonHeld, false);
							buttonHeld = 0;
						}
						else if (isTouchpadCapable)
							generateTouchpadEvent(event);
					}
					catch (IOException e){}
					
					buttonPointerId = -1;
				}
			}

			// While a pointer owns the touchpad and no button is held, every event, moves
			// included, is forwarded as a touchpad event.
			if (isTouchpadCapable && buttonPointerId != -1 && buttonHeld == 0)
			{
				generateTouchpadEvent(event);
			}

			if (knobPointerId != -1)
			{
				// The action pointer may be a different finger, so the knob pointer's own position
				// is read again. ACTION_DOWN is included so the knob follows the first touch at
				// once.
				int knobPointerIndex = event.findPointerIndex(knobPointerId);
				pointerX = event.getX(knobPointerIndex);
				pointerY = event.getY(knobPointerIndex);

				if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN)
				{
					float joyPointerX = pointerX - joystickArea.getLeft() - gameLayoutPadding;
					float joyPointerY = pointerY - joystickArea.getTop() - gameLayoutPadding;
					onJoystickKnobEvent(joyPointerX, joyPointerY);
				}
			}

		}
		catch (Exception e)
		{
			// Release stuck buttons.
			
			if (arrowsHeld[0] != JoystickButton.NO_BUTTON)
			{
				// Any exception in the touch handling releases every held arrow and button and
				// recentres the knob, so the server is not left with a stuck key.
				try { NDCProtocol.sendJoystickButton(arrowsHeld[0], false); arrowsHeld[0] = JoystickButton.NO_BUTTON; } catch (IOException e1) {}
			}
				
			if (arrowsHeld[1] != JoystickButton.NO_BUTTON)
			{
				try { NDCProtocol.sendJoystickButton(arrowsHeld[1], false); arrowsHeld[1] = JoystickButton.NO_BUTTON; } catch (IOException e1) {}
			}
			
			if (buttonHeld != 0)
			{
				try { setButtonState(buttonHeld, false); buttonHeld = 0; } catch (IOException e1) {}
			}
			
			setKnobCenter();
			
			return false;
		}

		return true;
	}

	private void onJoystickKnobEvent(float pointerX, float pointerY)
	{
		// startX/startY is the knob's top-left margin when centred. Example: a 200 px area with a
		// 74 px knob gives 100 - 37 = 63. x and y turn the pointer position from the knob's centre
		// into its top-left.
		int startX = (int) (joystickAreaWidth * 0.5 - joystickKnobWidth * 0.5);
		int startY = (int) (joystickAreaHeight * 0.5 - joystickKnobHeight * 0.5);
		int x = (int)(pointerX - (joystickKnobWidth * 0.5));
		int y = (int)(pointerY - (joystickKnobHeight * 0.5));

		// Math.abs keeps the angle between 0 and pi/2, so the quadrant comes from the sign tests
		// below. With dx 0 the ratio is Infinity and the angle is pi/2. With dx and dy both 0 it
		// is NaN: cos and sin give NaN, the int cast gives 0, so maxX and maxY equal the start and
		// nothing is clamped.
		double angle = Math.atan(Math.abs((double)(y - startY)) / Math.abs((double)(x - startX)));

		// Limit the knob to its radius around the center.
		int maxX = (int) (Math.cos(angle) * knobRadius);
		if (x < startX)
			maxX = startX - maxX;
		else
			maxX = startX + maxX;

		int maxY = (int) (Math.sin(angle) * knobRadius);
		if (y < startY)
			maxY = startY - maxY;
		else
			maxY = startY + maxY;
		
		// Each axis is clamped on its own to the point on the circle at the same angle. Example:
		// knobRadius 40, dx 60, dy 80 gives an angle of about 53 degrees, so x is limited to
		// startX+24 and y to startY+32.
		if (Math.abs(x - startX) > Math.abs(maxX - startX))
			x = maxX;

		if (Math.abs(y - startY) > Math.abs(maxY - startY))
			y = maxY;

		// Dividing by knobRadius makes full travel on an axis equal 1.0. In the example above xPer
		// is 24/40 = 0.6, and yPer is -32/40 = -0.8 because screen Y is inverted, which selects
		// the down arrow.
		float xPer = (x - startX) / (float)knobRadius;
		float yPer = (startY - y) / (float)knobRadius; // Inverse

		if (Math.abs(xPer) >= Settings.minKnobDrag) // If drag amount is equal
													// or greater than
													// settings
		{
			byte preButtonHeld = arrowsHeld[0];
			if (xPer > 0)
			{
				arrowsHeld[0] = JoystickButton.RIGHT;
			}
			else
			{
				arrowsHeld[0] = JoystickButton.LEFT;
			}

			try
			{
				// A press or release is sent only when the held arrow changes. Moving straight
				// from left to right releases LEFT before pressing RIGHT, so the two are never
				// down together.
				if (preButtonHeld != arrowsHeld[0])
				{
					if (preButtonHeld != JoystickButton.NO_BUTTON)
					{
						NDCProtocol.sendJoystickButton(preButtonHeld, false);
					}
					NDCProtocol.sendJoystickButton(arrowsHeld[0], true);
				}
			}
			catch (IOException e) {}
		}
		else if (arrowsHeld[0] != JoystickButton.NO_BUTTON)
		{
			// Left or Right arrow was held but it's not anymore, release it.

			if (Math.abs(xPer) < Settings.minKnobDrag)
			{
				try
				{
					NDCProtocol.sendJoystickButton(arrowsHeld[0], false);
					arrowsHeld[0] = JoystickButton.NO_BUTTON;

				}
				catch (IOException e) {}
			}

		}

		if (Math.abs(yPer) >= Settings.minKnobDrag)
		{
			byte preButtonHeld = arrowsHeld[1];
			if (yPer > 0)
			{
				arrowsHeld[1] = JoystickButton.UP;
			}
			else
			{
				arrowsHeld[1] = JoystickButton.DOWN;
			}

			try
			{
				if (preButtonHeld != arrowsHeld[1])
				{
					if (preButtonHeld != JoystickButton.NO_BUTTON)
					{
						NDCProtocol.sendJoystickButton(preButtonHeld, false);
					}

					NDCProtocol.sendJoystickButton(arrowsHeld[1], true);
				}
			}
			catch (IOException e){}

		}
		else if (arrowsHeld[1] != JoystickButton.NO_BUTTON)
		{
			// Top or Bottom arrow was held but it's not anymore, release it.

			if (Math.abs(yPer) < Settings.minKnobDrag)
			{
				try
				{
					NDCProtocol.sendJoystickButton(arrowsHeld[1], false);
					arrowsHeld[1] = JoystickButton.NO_BUTTON;

				}
				catch (IOException e) {}
			}
		}

		setKnobLocation(x, y);
	}

	private void generateTouchpadEvent(MotionEvent event)
	{
		// The touchpad sees a single-pointer event built from the pointer that owns it, so knob
		// touches never reach it.
		MotionEvent simulatedEvent = Utilities.simulateSinglePointerEvent(event, event.findPointerIndex(buttonPointerId));
		mouseTouchpad.onTouchEvent(simulatedEvent);
	}

	private void setKnobCenter()
	{
		setKnobLocation((int) (joystickAreaWidth * 0.5 - joystickKnobWidth * 0.5), (int) (joystickAreaHeight * 0.5 - joystickKnobHeight * 0.5));
	}

	private void setKnobLocation(int x, int y)
	{
		knobLayoutParams.leftMargin = x;
		knobLayoutParams.topMargin = y;
		joystickKnob.setLayoutParams(knobLayoutParams);
	}

	/*
	 * GameActivity.onTouch calls this function which
	 * searches for a button held by looking at given X
	 * and Y relative to screen position. It will search
	 * recursively through the views inside the Layout chain.
	 * If null is returned that means no button have been held.
	 */
	private View findButtonHeld(View parent, float X, float Y)
	{
		for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++)
		{
			View child = ((ViewGroup) parent).getChildAt(i);
			// Only ImageView and Button leaves count as buttons, and the touchpad view is skipped
			// so its touches reach the mouse touchpad. The first match in child order wins.
			if ((child instanceof ImageView || child instanceof Button) && child.getId() != R.id.touchpad)
			{
				if (
					Utilities.inScreenBounds(X, Y, child))
				{
					return child;
				}
			}
			else if (child instanceof ViewGroup)
			{
				View button = findButtonHeld(child, X, Y);
				if (button != null)
					return button;
			}
		}

		return null;
	}
	
	private void updateLayoutChangeButtons()
	{
		// Each button is disabled at its end of the layout list, matching the bounds checks in
		// nextLayout and previousLayout.
		nextLayoutButton.setEnabled(Settings.currentJoystickLayoutIndex < Settings.joystickLayouts.length -1);
		previousLayoutButton.setEnabled(Settings.currentJoystickLayoutIndex > 0);
	}

	private void setButtonState(int buttonID, boolean down) throws IOException
	{
		if (buttonID == R.id.aButton)
		{
			if (down)
				aButton.setPressed(true);
			else 
				aButton.setPressed(false);
			// These codes must agree with the hardware key mapping in triggerButton.
			NDCProtocol.sendJoystickButton(JoystickButton.A, down);
		}
		else if (buttonID == R.id.bButton)
		{
			if (down)
				bButton.setPressed(true);
			else 
				bButton.setPressed(false);
			NDCProtocol.sendJoystickButton(JoystickButton.B, down);
		}
		else if (buttonID == R.id.xButton)
		{
			if (down)
				xButton.setPressed(true);
			else 
				xButton.setPressed(false);
			NDCProtocol.sendJoystickButton(JoystickButton.X, down);
		}
		else if (buttonID == R.id.yButton)
		{
			if (down)
				yButton.setPressed(true);
			else 
				yButton.setPressed(false);
			NDCProtocol.sendJoystickButton(JoystickButton.Y, down);
		}
		else if (buttonID == R.id.gButton)
		{
			if (down)
				gButton.setPressed(true);
			else 
				gButton.setPressed(false);
			NDCProtocol.sendJoystickButton(JoystickButton.G, down);
		}
		else if (buttonID == R.id.hButton)
		{
			if (down)
				hButton.setPressed(true);
			else 
				hButton.setPressed(false);
			NDCProtocol.sendJoystickButton(JoystickButton.H, down);
		}
	}

	// Accelerometer change handling
	byte lastXTilt = -1;
	/**
	 * -1 means no tilt button is held. X tilt uses TILT_UP/TILT_DOWN and Y tilt uses
	 * TILT_LEFT/TILT_RIGHT. A press is sent only
	 * while nothing is held on that axis, and the release only after the value drops back inside
	 * minTilt.
	 */
	byte lastYTilt = -1;

	public void onAccelerometerChange(float x, float y, float z)
	{
		byte buttonToSend = -1;
		boolean down = false;

		if (flipAccelerometerAxis)
		{
			float tmpX = x;
			x = y;
			y = tmpX;
		}

		if (Math.abs(x) >= Settings.minTilt)
		{
			if (lastXTilt == -1)
			{
				if (x > Settings.minTilt)
				{
					buttonToSend = JoystickButton.TILT_DOWN;
					lastXTilt = buttonToSend;
					down = true;
				}
				else
				{
					buttonToSend = JoystickButton.TILT_UP;
					lastXTilt = buttonToSend;
					down = true;
				}
			}
		}
		else if (lastXTilt > -1)
		{
			buttonToSend = lastXTilt;
			down = false;
			lastXTilt = -1;
		}

		// Each axis sends its own packet, so one sample can change both a horizontal and a
		// vertical tilt button.
		if (buttonToSend != -1)
		{
			try
			{
				NDCProtocol.sendJoystickButton(buttonToSend, down);
				buttonToSend = -1;
			}
			catch (IOException e)
			{
			}
		}

		if (Math.abs(y) > Settings.minTilt)
		{
			if (lastYTilt == -1)
			{
				// When the axes are swapped, the vertical direction is inverted. A y past +minTilt
				// gives TILT_LEFT instead of TILT_RIGHT.
				if ((flipAccelerometerAxis == false && y > Settings.minTilt) || (flipAccelerometerAxis == true && y < Settings.minTilt))
				{
					buttonToSend = JoystickButton.TILT_RIGHT;
					lastYTilt = buttonToSend;
					down = true;
				}
				else
				{
					buttonToSend = JoystickButton.TILT_LEFT;
					lastYTilt = buttonToSend;
					down = true;
				}
			}
		}
		else if (lastYTilt > -1)
		{
			buttonToSend = lastYTilt;
			down = false;
			lastYTilt = -1;
		}

		if (buttonToSend != -1)
		{
			try
			{
				NDCProtocol.sendJoystickButton(buttonToSend, down);
			}
			catch (IOException e)
			{
			}
		}
	}

	private void ReleaseAccelerometerButtons()
	{
		try
		{
			if (lastXTilt > -1)
			{
				NDCProtocol.sendJoystickButton(lastXTilt, false);
				lastXTilt = -1;
			}

			if (lastYTilt > -1)
			{
				NDCProtocol.sendJoystickButton(lastYTilt, false);
				lastYTilt = -1;
			}
		}
		catch (IOException e)
		{
		}
	}

	public void onAccelerometerShakeDetected(float force)
	{
		try
		{
			// A shake is sent as an immediate press and release of SHAKE.
			NDCProtocol.sendJoystickButton(JoystickButton.SHAKE, true);
			NDCProtocol.sendJoystickButton(JoystickButton.SHAKE, false);
		}
		catch (IOException e)
		{
		}
	}

	public void onGyroscopeChange(float x, float y, float z)
	{
	}

	public void onClick(View view)
	{
		try
		{
			// Start and Select send a single click with the same codes that the hardware START and
			// SELECT keys send.
			if (view.getId() == R.id.startButton)
				NDCProtocol.sendJoystickButtonClick(JoystickButton.START);
			else if (view.getId() == R.id.selectButton)
				NDCProtocol.sendJoystickButtonClick(JoystickButton.SELECT);
			else if (view.getId() == R.id.nextLayoutButton)
				nextLayout();
			else if (view.getId() == R.id.previousLayoutButton)
				previousLayout();
		}
		catch (IOException e)
		{

		}
	}
	
	private void nextLayout()
	{
		if (Settings.currentJoystickLayoutIndex < Settings.joystickLayouts.length -1)
		{
			// The index changes before the restart because the new instance reads the current
			// layout from Settings in onCreate.
			Settings.currentJoystickLayoutIndex++;
			Intent intent = getIntent();
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.activity_leftslidein, R.anim.activity_leftslideout);
		}
	}
	
	private void previousLayout()
	{		
		if (Settings.currentJoystickLayoutIndex > 0)
		{
			Settings.currentJoystickLayoutIndex--;
			Intent intent = getIntent();
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.activity_rightslidein, R.anim.activity_rightslideout);
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id)
	{
		// The id is ignored; one ProgressDialog serves every showDialog call, and any previous one
		// is dismissed first.
		if (waitDialog != null)
			waitDialog.dismiss();
		
        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage("Please wait...");
        waitDialog.setCancelable(false);
        return waitDialog;
    }
}

/*
 * Turns this Android screen into a remote control for a PC reached through NDCProtocol. Touches on
 * the screen become mouse-button or touchpad input, key presses become typed text, media views
 * send media-control events, and list or menu choices send window commands or open dialogs whose
 * text is sent as messages. onCreate connects, or points NDCProtocol.context at the new instance,
 * and restores the open/closed state of the sliders saved by onRetainNonConfigurationInstance. The
 * disconnectOnFinish flag decides whether onDestroy drops the connection; leaving for GameActivity
 * and recreating on a configuration change both clear it so the link survives. IOExceptions from
 * sends are caught and ignored throughout.
 */
package norrania.nJoy.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.google.ads.AdView;

import java.io.IOException;
import java.net.URLEncoder;

import norrania.nJoy.App;
import norrania.nJoy.ImageAdapter;
import norrania.nJoy.ImageListItem;
import norrania.nJoy.MouseTouchpad;
import norrania.nJoy.NDCProtocol;
import norrania.nJoy.NDCProtocol.MediaButton;
import norrania.nJoy.NDCProtocol.MouseButtons;
import norrania.nJoy.NDCProtocol.WindowsMessages;
import norrania.nJoy.R;
import norrania.nJoy.Settings;
import norrania.nJoy.Utilities;

/**
 * Acts as the touch listener for the three media views, the item-click listener for both lists,
 * and a click listener whose handler does nothing.
 */
public class SystemActivity extends Activity implements View.OnTouchListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	Button leftMouse;
	Button rightMouse;
	LinearLayout mouseContainer;

	Vibrator vibrator;

	ImageView mediaPrevious;
	ImageView mediaPlay;
	ImageView mediaNext;
	
	SlidingDrawer commandsSlider;
	SlidingDrawer mediaSlider;
	
	/**
	 * Static so getActivityContext can hand it out; onCreate sets it to the newest instance, and
	 * the Utilities dialog in onItemClick builds on it.
	 */
	static Context context;
	
	/**
	 * Read only in onDestroy. disconnect() sets it true, while launchGameActivity and
	 * onRetainNonConfigurationInstance set it false so the connection outlives this instance.
	 */
	boolean disconnectOnFinish = true;
	
	MouseTouchpad mouseTouchpad;
	
	/**
	 * Flipped on every dispatchKeyEvent call, and text is sent only while it is false. When a key
	 * arrives as a pair of calls, this makes only the second call of the pair send. An event
	 * carrying a characters string resets it to false, so that event sends at once.
	 */
	boolean dispatched;
	ListView commandList;
	ListView moreList;
	Thread connectionThread;

	/**
	 * The touchpad exists before onCreate, so touch events arriving right after layout always have
	 * a handler.
	 */
	public SystemActivity(){
		mouseTouchpad = new MouseTouchpad();
		dispatched = false;
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system);

		leftMouse = (Button) findViewById(R.id.leftMouse);
		rightMouse = (Button) findViewById(R.id.rightMouse);
		mouseContainer = (LinearLayout) findViewById(R.id.mouse_container);

		mediaPrevious = (ImageView) findViewById(R.id.media_previous);
		mediaPlay = (ImageView) findViewById(R.id.media_play);
		mediaNext = (ImageView) findViewById(R.id.media_next);

		commandList = (ListView) findViewById(R.id.commandsList);
		commandsSlider = (SlidingDrawer) findViewById(R.id.commandsSlider);
		mediaSlider = (SlidingDrawer) findViewById(R.id.mediaSlider);
		moreList = (ListView)findViewById(R.id.moreList);

		mediaPrevious.setOnTouchListener(this);
		mediaPlay.setOnTouchListener(this);
		mediaNext.setOnTouchListener(this);
		
		ImageAdapter commandAdapter = new ImageAdapter(this,
				R.layout.image_row);
		commandAdapter.add(new ImageListItem(this,
				R.drawable.command_keyboardtype, "Type Keyboard"));
		commandAdapter.add(new ImageListItem(this,
				R.drawable.command_closewindow, "Close Window"));
		commandAdapter.add(new ImageListItem(this,
				R.drawable.command_maxrestorewindow, "Maximize\\Restore Window"));
		commandAdapter.add(new ImageListItem(this,
				R.drawable.command_minimizewindow, "Minimize Window"));
		commandAdapter.add(new ImageListItem(this,
				R.drawable.command_gotodesktop, "Go To Dekstop"));
		commandAdapter.add(new ImageListItem(this,
				R.drawable.command_run, "Run"));
		commandAdapter.add(new ImageListItem(this,
				R.drawable.command_mycomputer, "My Computer"));
		commandAdapter.add(new ImageListItem(this,
				R.drawable.command_documents, "Documents"));
		commandAdapter.add(new ImageListItem(this,
				R.drawable.command_website, "Open Website"));
		commandAdapter.add(new ImageListItem(this,
				R.drawable.command_magnify, "Magnify\\Unmagnify"));
		commandAdapter.add(new ImageListItem(this,
				R.drawable.command_utilities, "Utilities"));
		commandAdapter.add(new ImageListItem(this,
				R.drawable.command_monitoroff, "Turn Monitor Off"));
		
		commandList.setAdapter(commandAdapter);
		commandList.setOnItemClickListener(this);
		
		// findViewById returns null when the inflated layout has no such id, so this list and both
		// sliders are null-checked wherever they are used.
		if(moreList != null){
			ImageAdapter moreAdapter = new ImageAdapter(this,R.layout.image_row);
			moreAdapter.add(new ImageListItem(this, R.drawable.ic_menu_game, "Switch to game mode"));
			moreAdapter.add(new ImageListItem(this, R.drawable.ic_menu_goto, "Go to window"));
			moreAdapter.add(new ImageListItem(this, R.drawable.ic_menu_disconnect, "Disconnect"));
			moreList.setAdapter(moreAdapter);
			moreList.setOnItemClickListener(this);
		}
		
		// Set before connecting so that anything reading getActivityContext during the connect
		// sees this instance.
		context = this;
		
		// Connects only once. An already open connection is kept and simply rebound to this
		// activity, for example after a rotation or a return from GameActivity.
		if(!NDCProtocol.isConnected()){
			NDCProtocol.connect(this);
		}
		else	NDCProtocol.context = this;

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Non-null only when the previous instance returned slider state from
		// onRetainNonConfigurationInstance during a configuration change.
		OrientationChangedObject orientationObject = (OrientationChangedObject) getLastNonConfigurationInstance();
		if(orientationObject != null){
			if(orientationObject.CommandsSlider && mediaSlider != null)
				commandsSlider.open();
			if(orientationObject.MediaSlider && mediaSlider != null)
				mediaSlider.open();
		}
		
		// The ad view is shown only in the lite build; otherwise it is destroyed so it does no
		// further work.
		AdView adView = (AdView)this.findViewById(R.id.adView);
		if(App.isLite(this)){
			adView.setVisibility(View.VISIBLE);
		}
		else{
			adView.destroy();
		}
	}
	

	public static Context getActivityContext(){
		return context;
	}
	
	/**
	 * On ACTION_DOWN, a touch inside a mouse button presses it, sends the matching DOWN event and
	 * optionally vibrates. On ACTION_UP, the left button is released before the right if it is
	 * held. Every other event goes to the touchpad, unless a button is held and a second finger is
	 * down. In that case pointer index 1 is turned into a single-pointer event and sent, so one
	 * finger can drag while the other holds a button.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		try {
			boolean mouseButtonDetected = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				int x = (int) event.getX();
				int y = (int) event.getY();

				if (Utilities.inBounds(x, y, leftMouse)) {
					NDCProtocol.sendMouseEvent(MouseButtons.LEFT_DOWN);
					mouseButtonDetected = true;
					leftMouse.setPressed(true);
					if(Settings.useFeedback) vibrator
							.vibrate(Settings.vibrationTime);
				} else if (Utilities.inBounds(x, y, rightMouse)) {
					NDCProtocol.sendMouseEvent(MouseButtons.RIGHT_DOWN);
					mouseButtonDetected = true;
					rightMouse.setPressed(true);
					if(Settings.useFeedback) vibrator
							.vibrate(Settings.vibrationTime);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (leftMouse.isPressed()) {
					mouseButtonDetected = true;
					leftMouse.setPressed(false);
					NDCProtocol.sendMouseEvent(MouseButtons.LEFT_UP);
				} else if (rightMouse.isPressed()) {
					mouseButtonDetected = true;
					rightMouse.setPressed(false);
					NDCProtocol.sendMouseEvent(MouseButtons.RIGHT_UP);

				}
			}
			if(!mouseButtonDetected){
				if (event.getPointerCount() > 1
						&& (leftMouse.isPressed() || rightMouse.isPressed()))
					NDCProtocol.sendTouchEvent(Utilities
							.simulateSinglePointerEvent(event, 1));
				else
					mouseTouchpad.onTouchEvent(event);
			}
		} catch (IOException e) {
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.systemmenu, menu);
		return true;
	}

	/**
	 * Each of the three menu ids leads to the same helper as the matching "more" list item.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getItemId() == R.id.game){
			launchGameActivity();
		}
		else if(item.getItemId() == R.id.gotowindow){
			goToWindow();
		}
		else if(item.getItemId() == R.id.disconnect){
			disconnect();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Setting the flag before finish() makes onDestroy close the connection.
	 */
	private void disconnect() {
		disconnectOnFinish = true;
		finish();
	}

	private void goToWindow() {
		try {
			NDCProtocol.sendWindowsListRequest();
		} catch (IOException e) {
		}
	}
	
	/**
	 * GameActivity's static options are set before it starts, and the flag is cleared so that
	 * onDestroy here keeps the connection open for the game screen.
	 */
	public void launchGameActivity(){
		GameActivity.isTouchpadCapable = false;
		GameActivity.accelerometerEnabled = Settings.enableAccelerometerByDefault;
		Intent intent = new Intent();
		intent.setClass(this, GameActivity.class);
		startActivity(intent);
		disconnectOnFinish = false;
		finish();
	}
	
	/**
	 * Builds the text to send: the event's characters string if there is one, otherwise fixed
	 * tokens for space, delete and enter, otherwise the key's Unicode character. Text is wrapped
	 * in braces if it holds +, ^, % or ~, so "+" is sent as "{+}". Events that send nothing,
	 * including BACK, fall to the else branch. There BACK closes an open slider before it can
	 * leave the activity.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed = true;
		String output = event.getCharacters();
		// Trace for the key 'a': the first call flips the flag to true, so "a" is not sent and
		// super handles it; the second call flips it back to false and "a" is sent.
		dispatched = !dispatched;
		
		
		if(event.getCharacters() != null) dispatched = false;
		
		switch(event.getKeyCode()){
			case KeyEvent.KEYCODE_SPACE:
				output = " ";
				break;
			case KeyEvent.KEYCODE_DEL:
				output = "{BACKSPACE}";
				break;
			case KeyEvent.KEYCODE_ENTER:
				output = "{Enter}";
				break;
		}
		
		if(output == null && event.getUnicodeChar() != 0){
			output = String.valueOf((char)event.getUnicodeChar());
		}
		
 		if(output != null && output != "" && !dispatched){
			if(output.contains("+")||
					output.contains("^")||
					output.contains("%")||
					output.contains("~"))
				output = "{" + output + "}";
						
			try {
				// Bytes come from String.getBytes, which uses the platform default charset.
				NDCProtocol.sendWindowsMessage(WindowsMessages.TYPE_KEYBOARD,
						output.getBytes());
			} catch (IOException e) {
			}
		}
		else{
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
				if(commandsSlider != null && commandsSlider.isOpened()){
					commandsSlider.animateClose();
				} else if(mediaSlider != null && mediaSlider.isOpened()){
					mediaSlider.animateClose();
				} else {
					consumed = super.dispatchKeyEvent(event);
				}
			}
			else consumed = super.dispatchKeyEvent(event);
		}
		return consumed;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the search key is consumed here; all other keys go to super.
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater layoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Uses the same input_dialog layout as the Open Website and Run commands, but starts
			// with an empty field.
			View v = layoutInflater.inflate(R.layout.input_dialog, null);
			builder.setView(v);

			final EditText websiteInput = (EditText) v
					.findViewById(R.id.userInput);
			websiteInput.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
			websiteInput.setText("");

			builder.setCancelable(true);
			builder.setTitle("Search Google");
			builder.setNegativeButton("Cancel", null);
			builder.setPositiveButton("Search!",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// The query is URL-encoded as UTF-8 so spaces and symbols survive
								// inside the URL; it goes out as WEBSITE, like Open Website.
								String keyword = URLEncoder.encode(websiteInput.getText()
										.toString(), "UTF-8");
								// The encoded query is appended to a fixed search URL, so the PC
								// receives a complete address.
								NDCProtocol
										.sendWindowsMessage(
												WindowsMessages.WEBSITE,
												("http://www.google.co.il/search?q=" + keyword)
														.getBytes());
							} catch (IOException e) {
							}
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else{
			consumed = super.onKeyUp(keyCode, event);
		}
		return consumed;
	}
	/**
	 * During a rotation, onRetainNonConfigurationInstance has already cleared the flag, so the
	 * connection is kept; a plain finish leaves it set and disconnects.
	 */
	@Override
	protected void onDestroy() {
		if(disconnectOnFinish && NDCProtocol.isConnected()){ //if connected
			NDCProtocol.disconnect();
		}
		super.onDestroy();
	}
	/**
	 * Called only when the activity is about to be recreated, so the flag is cleared here. Slider
	 * state is returned only if both sliders exist; otherwise null, and onCreate then skips the
	 * restore.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		disconnectOnFinish = false;	
		return commandsSlider != null && mediaSlider != null? 
				new OrientationChangedObject(commandsSlider.isOpened(), mediaSlider.isOpened()):null;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The value -1 marks "nothing to send"; a value above -1 is sent after the branches below.
		byte mouseButton = -1;
		byte mediaControl = -1;
		boolean mediaDown = false;
		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			v.setPressed(true);
		} else if (action == MotionEvent.ACTION_UP) {
			v.setPressed(false);
		}

		// Mouse ids get a DOWN or UP code only for those two actions, so other actions send no
		// mouse event.
		if (v.getId() == R.id.leftMouse) {
			if (action == MotionEvent.ACTION_UP)
				mouseButton = MouseButtons.LEFT_UP;
			else if (action == MotionEvent.ACTION_DOWN)
				mouseButton = MouseButtons.LEFT_DOWN;
		} 
		
		else if (v.getId() == R.id.rightMouse) {
			if (action == MotionEvent.ACTION_UP)
				mouseButton = MouseButtons.RIGHT_UP;
			else if (action == MotionEvent.ACTION_DOWN)
				mouseButton = MouseButtons.RIGHT_DOWN;
		}
		else if (v.getId() == R.id.media_previous) {
			// mediaDown is true only on ACTION_DOWN.
			mediaControl = MediaButton.Previous;
			// When the media slider is present, the Play image is swapped as well, because that
			// layout uses artwork in which the neighbouring button shows the pressed state too.
			if (action == MotionEvent.ACTION_UP) {
				mediaPrevious.setImageResource(R.drawable.media_previous);
				if(mediaSlider != null) mediaPlay.setImageResource(R.drawable.media_play);
			} else if (action == MotionEvent.ACTION_DOWN) {
				mediaPrevious.setImageResource(R.drawable.media_previous_down);
				if(mediaSlider != null) mediaPlay.setImageResource(R.drawable.media_play_previous_down);
				mediaDown = true;
			}
		} else if (v.getId() == R.id.media_play) {
			mediaControl = MediaButton.PlayStop;
			if (action == MotionEvent.ACTION_UP) {
				mediaPlay.setImageResource(R.drawable.media_play);
				if(mediaSlider != null){
					mediaNext.setImageResource(R.drawable.media_next);
					mediaPrevious.setImageResource(R.drawable.media_previous);
				}
			} else if (action == MotionEvent.ACTION_DOWN) {
				mediaPlay.setImageResource(R.drawable.media_play_down);
				if(mediaSlider != null) {
					mediaNext.setImageResource(R.drawable.media_next_play_down);
					mediaPrevious.setImageResource(R.drawable.media_previous_play_down);
				}
				mediaDown = true;
			}
		} else if (v.getId() == R.id.media_next) {
			mediaControl = MediaButton.Next;
			if (action == MotionEvent.ACTION_UP) {
				mediaNext.setImageResource(R.drawable.media_next);
				if(mediaSlider != null) mediaPlay.setImageResource(R.drawable.media_play);
			} else if (action == MotionEvent.ACTION_DOWN) {
				mediaNext.setImageResource(R.drawable.media_next_down);
				if(mediaSlider != null) mediaPlay.setImageResource(R.drawable.media_play_next_down);
				mediaDown = true;
			}
		}

		// mediaControl is set for every action on a media view, so any action other than a press,
		// such as a move, also sends the control with mediaDown false.
		try {
			if (mouseButton > -1)
				NDCProtocol.sendMouseEvent(mouseButton);
			if (mediaControl > -1)
				NDCProtocol.sendMediaControl(mediaControl, mediaDown);
		} catch (IOException e) {
		}
		return true;
	}
	
	/**
	 * Each trackball event is forwarded unchanged and always reported as handled.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		try {
			NDCProtocol.sendTrackBallEvent(event);
		} catch (IOException e) {
		}
		return true;
	}

	/**
	 * Clicks from the "more" list are recognised by comparing view ids and mapped through
	 * MoreListItems. For the command list, positions 0, 5, 8 and 10 open local UI. Every other
	 * position is sent as a window message whose code is the position itself, for example "Close
	 * Window" at position 1 sends byte 1. The add order in onCreate therefore has to match the
	 * protocol's message codes.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(moreList != null && moreList.getId() == parent.getId()){
			switch(position){
				case MoreListItems.Game:
					launchGameActivity();
					break;
				case MoreListItems.GoTo:
					goToWindow();
					break;
				case MoreListItems.Disconnect:
					disconnect();
					break;
			}
		}
		else{
			try {
				switch(position){	
				
					case 0:
						if(commandsSlider != null) commandsSlider.close();
						// Showing the soft keyboard means what the user types next reaches
						// dispatchKeyEvent and is sent as keyboard text.
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
						break;
					case 8:
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View v = layoutInflater.inflate(R.layout.input_dialog, null);
						builder.setView(v);
						
						final EditText websiteInput = (EditText)v.findViewById(R.id.userInput);
						websiteInput.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
						// The field is prefilled with a scheme and the cursor is placed after it,
						// so the user types only the rest of the address.
						websiteInput.setText("http://");
						websiteInput.setSelection(websiteInput.getText().length());
						
						builder.setCancelable(true);
						builder.setTitle("Open Website");
						builder.setNegativeButton("Cancel", null);
						builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									NDCProtocol.sendWindowsMessage(WindowsMessages.WEBSITE, websiteInput.getText().toString().getBytes());
								} catch (IOException e) {
								}
							}
						});
						
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						break;
					case 5:
						AlertDialog.Builder runBuilder = new AlertDialog.Builder(this);
						LayoutInflater runInflater = (LayoutInflater)this.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View runView = runInflater.inflate(R.layout.input_dialog, null);
						runBuilder.setView(runView);
						
						final EditText processToRun = (EditText)runView.findViewById(R.id.userInput);
						processToRun.setText("");
						processToRun.setSelected(true);
						
						runBuilder.setCancelable(true);
						runBuilder.setTitle("Run Dialog");
						runBuilder.setNegativeButton("Cancel", null);
						runBuilder.setPositiveButton("Run", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// The entered text is sent raw as a RUN message, with no
									// escaping.
									NDCProtocol.sendWindowsMessage(WindowsMessages.RUN, processToRun.getText().toString().getBytes());
								} catch (IOException e) {
								}
							}
						});
						
						AlertDialog runDialog = runBuilder.create();
						runDialog.show();
						break;
					case 10:
						// The index of the chosen item is sent as a single byte, for example
						// Notepad sends 1, so this order is tied to the codes the PC expects.
						final CharSequence[] items = {"Calculator", "Notepad", "On-Screen keyboard", "Painter", "Windows Live Messenger", "Windows Media Player"}; 
						AlertDialog.Builder utilityBuilder = new AlertDialog.Builder(context);
						utilityBuilder.setTitle("Utilities");
						utilityBuilder.setItems(items, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						    	try {
						    		byte[] arr = {(byte)item};
									NDCProtocol.sendWindowsMessage(WindowsMessages.UTILITIES, arr);
									if(commandsSlider != null) commandsSlider.close();
								} catch (IOException e) {
								}
						    }
						});
						AlertDialog alert = utilityBuilder.create();
						alert.show();
						break;
					
					default:
						NDCProtocol.sendWindowsMessage((byte) position, null);
						break;
					}
		
			} catch (IOException ex) { 
			}
			}
	}

	@Override
	public void onClick(View view) {
	
	}

	/**
	 * These values match the order in which items are added to moreAdapter in onCreate.
	 */
	private class MoreListItems{
		public static final int Game = 0;
		public static final int GoTo = 1;
		public static final int Disconnect = 2;
	}
	
	
	/**
	 * Carries the two sliders' open flags from the old instance to the new one across a
	 * configuration change.
	 */
	public class OrientationChangedObject{
		public OrientationChangedObject(boolean cslider, boolean mslider){
			this.CommandsSlider = cslider;
			this.MediaSlider = mslider;
		}
		boolean CommandsSlider;
		boolean MediaSlider;
	}

}

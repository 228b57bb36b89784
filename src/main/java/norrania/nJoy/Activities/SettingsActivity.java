/*
 * Settings screen that edits the program's input settings with five seek bars and two checkboxes,
 * converting each change into the static fields of Settings through the static setters. onResume
 * fills the controls from a comma-separated file in app-private storage, or from the defaults, and
 * moving a control fires the listeners that push its value into Settings; onPause writes the raw
 * control positions back. loadSettings and loadDefaultSettings are static and also run without
 * this screen: when the static context is null they call the setters directly instead of moving
 * controls. The file and the defaults hold raw slider positions, so both paths share the setters'
 * conversion.
 */
package norrania.nJoy.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import norrania.nJoy.Properties;
import norrania.nJoy.R;
import norrania.nJoy.Settings;

public class SettingsActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Set in onCreate; the static loaders cast it to SettingsActivity and test it for null to
	 * choose between moving this screen's controls and writing Settings directly.
	 */
	static Context context;
	SeekBar pixelPrecisionBar, knobAmountBar, tiltAmountBar, mouseSensitivityBar, scrollSensitivityBar;
	TextView pixelPrecisionLabel, knobAmountLabel, tiltAmountLabel, mouseSensitivityLabel, scrollSensitivityLabel;
	CheckBox autoModeCheckbox, useFeedbackCheckbox;
	Button loadDefaultsButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		pixelPrecisionBar = (SeekBar) findViewById(R.id.pixelPrecisionBar);
		pixelPrecisionLabel = (TextView) findViewById(R.id.pixelPrecisionLabel);
		pixelPrecisionBar.setOnSeekBarChangeListener(this);
		
		knobAmountBar = (SeekBar) findViewById(R.id.knobAmountBar);
		knobAmountLabel = (TextView) findViewById(R.id.knobAmountLabel);
		knobAmountBar.setOnSeekBarChangeListener(this);
		
		tiltAmountBar = (SeekBar) findViewById(R.id.tiltAmountBar);
		tiltAmountLabel = (TextView) findViewById(R.id.tiltAmountLabel);
		tiltAmountBar.setOnSeekBarChangeListener(this);
		
		mouseSensitivityBar = (SeekBar) findViewById(R.id.mouseSensitivityBar);
		mouseSensitivityLabel = (TextView) findViewById(R.id.mouseSensitivityLabel);
		mouseSensitivityBar.setOnSeekBarChangeListener(this);
		
		scrollSensitivityBar = (SeekBar) findViewById(R.id.scrollSensitivityBar);
		scrollSensitivityLabel = (TextView) findViewById(R.id.scrollSensitivityLabel);
		scrollSensitivityBar.setOnSeekBarChangeListener(this);
		
		autoModeCheckbox = (CheckBox) findViewById(R.id.automode);
		autoModeCheckbox.setOnCheckedChangeListener(this);
		useFeedbackCheckbox = (CheckBox) findViewById(R.id.useFeedbackCheckbox);
		useFeedbackCheckbox.setOnCheckedChangeListener(this);
		
		loadDefaultsButton = (Button) findViewById(R.id.loadDefaultsButton);
		loadDefaultsButton.setOnClickListener(this);
		
		// Assigned only after every view is found and has its listener, so a loader that reads it
		// never meets unset control fields.
		context = this;
	}
	
	@Override
	protected void onPause() {
		// A failed write is ignored; the values already converted into Settings stay in effect for
		// this run.
		try {			
			saveSettings();
		} catch (IOException e) { }
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// A missing, unreadable, empty or truncated settings file falls back to the defaults.
		try {
			loadSettings(this);
		} catch (Exception e) {
			loadDefaultSettings();
		}
		super.onResume();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar.getId() == R.id.pixelPrecisionBar) {
			// The label and the stored value both run opposite to the slider: setPixelPrecision
			// turns progress 9 into 1 and progress 0 into 10.
			int newPixelPrecision = (seekBar.getMax() + 1 - progress);
			pixelPrecisionLabel.setText(newPixelPrecision + " Pixels");
			setPixelPrecision(progress);
		} else if (seekBar.getId() == R.id.knobAmountBar) {
			knobAmountLabel.setText(progress + "%");
			setMinKnobDrag(progress);
		} else if (seekBar.getId() == R.id.tiltAmountBar) {
			tiltAmountLabel.setText(progress + "%");
			setMinTilt(progress);
		} else if (seekBar.getId() == R.id.mouseSensitivityBar) {
			mouseSensitivityLabel.setText(progress + "%");
			setMouseSensitivity(progress);
		} else if (seekBar.getId() == R.id.scrollSensitivityBar) {
			scrollSensitivityLabel.setText("" + progress);
			setScrollSensitivity(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
	
	/**
	 * Like onProgressChanged, this also runs when the loaders call setChecked, which keeps the
	 * checkboxes and Settings in step.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.automode) {
			setAutoMode(isChecked);
		} else if (buttonView.getId() == R.id.useFeedbackCheckbox) {
			setFeedback(isChecked);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The load-defaults button is the only view given this click listener, so any click here
		// asks before resetting.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Restore defaults?");
		builder.setMessage("Are you sure you want to restore default settings?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
	           public void onClick(DialogInterface dialog, int which) {
	               // Moving the controls to the defaults updates Settings; the file keeps the old
	               // values until the next onPause saves them.
	               loadDefaultSettings();
	           }
	       });
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
	           public void onClick(DialogInterface dialog, int which) {
	               return;
	           }
	       });
		
		AlertDialog alert = builder.create();
        alert.show();
	}

	/**
	 * Only this screen maps sliders to units: pixel precision is 10 minus the position.
	 */
	public static void setPixelPrecision(int value) { Settings.pixelPrecision = (10 - value); }
	
	/**
	 * Example: position 30 becomes 0.3.
	 */
	public static void setMinKnobDrag(int value) { Settings.minKnobDrag = (value / 100f); }
	
	/**
	 * Example: position 80 becomes 0.8 × 5.2 = 4.16.
	 */
	public static void setMinTilt(int value) { Settings.minTilt = (value / 100f) * 5.2f; }
	
	/**
	 * Example: position 30 becomes 3.0.
	 */
	public static void setMouseSensitivity(int value) { Settings.mouseSensitivity = (value / 100f) * 10; }
	
	public static void setScrollSensitivity(int value) { Settings.scrollSensitivity = value; }
	
	public static void setAutoMode(boolean value) { Settings.autoMode = value; }
	
	public static void setFeedback(boolean value) { Settings.useFeedback = value; }

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getActivityContext() { return context; }
	
	public void saveSettings() throws IOException {
		FileOutputStream fos = openFileOutput(Properties.SettingsFile, Context.MODE_PRIVATE);
		
		// The record is mouse, scroll, tilt, knob and pixel positions, then the two checkbox
		// states as "true" or "false", with no trailing separator; loadSettings reads the fields
		// by these positions, so the order must match.
		fos.write((mouseSensitivityBar.getProgress() + "," + scrollSensitivityBar.getProgress() + "," +	tiltAmountBar.getProgress() + "," + knobAmountBar.getProgress() + "," + pixelPrecisionBar.getProgress() + "," +
				autoModeCheckbox.isChecked() + "," + useFeedbackCheckbox.isChecked()).getBytes());
		
		fos.close();
	}
	
	public static void loadSettings(Context context) throws IOException {
		FileInputStream fis = context.openFileInput(Properties.SettingsFile);
		StringBuilder strBuilder = new StringBuilder();
		
		int ch;
		// Each byte becomes one char, which suits this file since it holds only digits, commas and
		// the two boolean words.
		while ((ch = fis.read()) !=- 1) {
			strBuilder.append((char) ch);
		}
		fis.close();
		
		String[] fields = strBuilder.toString().split(",");
		int mouseSensitivity = Integer.valueOf(fields[0]);
		int scrollSensitivity = Integer.valueOf(fields[1]);
		int minTilt = Integer.valueOf(fields[2]);
		int minKnobDrag = Integer.valueOf(fields[3]);
		int pixelPrecision = Integer.valueOf(fields[4]);
		boolean autoMode = true;
		boolean useFeedback = true;
		
		// Files written by older versions lack the trailing fields and store mouse sensitivity on another scale
		boolean isVersionOlder12 = false;
		
		// Five fields, or six with autoMode but without useFeedback, both count as the older
		// format; only seven fields use the current mouse scale.
		if (fields.length > 5) {
			// Any text other than "true", ignoring case, yields false.
			autoMode = Boolean.valueOf(fields[5]);
			if (fields.length > 6)
				useFeedback = Boolean.valueOf(fields[6]);
			else
				isVersionOlder12 = true;
		} else
			isVersionOlder12 = true;
		
		if (isVersionOlder12)
			mouseSensitivity = (int)((mouseSensitivity / 100f) * 3.4f / .1);
		
		SettingsActivity settingsActivity = (SettingsActivity) getActivityContext();
		if (settingsActivity == null) {
			setMouseSensitivity(mouseSensitivity);
			setScrollSensitivity(scrollSensitivity);
			setMinTilt(minTilt);
			setMinKnobDrag(minKnobDrag);
			setPixelPrecision(pixelPrecision);
			setAutoMode(autoMode);
			setFeedback(useFeedback);
		} else {
			// Moving the bars fires onProgressChanged, which updates both the labels and Settings.
			settingsActivity.mouseSensitivityBar.setProgress(mouseSensitivity);
			settingsActivity.scrollSensitivityBar.setProgress(scrollSensitivity);
			settingsActivity.tiltAmountBar.setProgress(minTilt);
			settingsActivity.knobAmountBar.setProgress(minKnobDrag);
			settingsActivity.pixelPrecisionBar.setProgress(pixelPrecision);
			settingsActivity.autoModeCheckbox.setChecked(autoMode);
			settingsActivity.useFeedbackCheckbox.setChecked(useFeedback);
		}
	}
	
	public static void loadDefaultSettings() {
		SettingsActivity settingsActivity = (SettingsActivity) getActivityContext();
		
		// These are slider positions, not final values: they give mouse 3.0, scroll 65, tilt 4.16,
		// knob drag 0.3 and pixel precision 1.
		int mouseSensitivity = 30;
		int scrollSensitivity = 65;
		int minTilt = 80;
		int minKnobDrag = 30;
		int pixelPrecision = 9;
		boolean autoMode = true;
		boolean useFeedback = true;
		
		if (settingsActivity == null) {
			setMouseSensitivity(mouseSensitivity);
			setScrollSensitivity(scrollSensitivity);
			setMinTilt(minTilt);
			setMinKnobDrag(minKnobDrag);
			setPixelPrecision(pixelPrecision);
			setAutoMode(autoMode);
			setFeedback(useFeedback);
		} else {
			settingsActivity.mouseSensitivityBar.setProgress(mouseSensitivity);
			settingsActivity.scrollSensitivityBar.setProgress(scrollSensitivity);
			settingsActivity.tiltAmountBar.setProgress(minTilt);
			settingsActivity.knobAmountBar.setProgress(minKnobDrag);
			settingsActivity.pixelPrecisionBar.setProgress(pixelPrecision);
			settingsActivity.autoModeCheckbox.setChecked(autoMode);
			settingsActivity.useFeedbackCheckbox.setChecked(useFeedback);
		}
	}
}

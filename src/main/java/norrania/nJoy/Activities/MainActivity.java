/*
 * Lists computers to connect to and opens the connection screen for the one tapped. onCreate loads
 * the settings, falling back to the defaults on any failure, then fills the adapter from the
 * computer list file. A typed address is added to both the adapter and saved, and each add or
 * long-press removal rewrites the file from saved. Between onResume and onPause, NDCProtocol
 * discovery runs and Discovered adds each new address, which is shown but not saved. A tap stops
 * discovery, puts the address in NDCProtocol.IP and opens SystemActivity.
 */
package norrania.nJoy.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import norrania.nJoy.ImageAdapter;
import norrania.nJoy.ImageListItem;
import norrania.nJoy.NDCProtocol;
import norrania.nJoy.Properties;
import norrania.nJoy.R;

/**
 * The launcher: the saved computers and those found on the network; a tap connects to one.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener, NDCProtocol.OnDiscoveredListener {

	// The game screen shows its multitouch warning only on the first time in a run.
	public static boolean isFirstLoad = true;

	/**
	 * Holds every listed computer in the order added, typed and discovered alike; only the icon
	 * tells them apart.
	 */
	ImageAdapter computers;
	// The typed ones, which the list file keeps; discovered ones are only shown.
	List<String> saved = new ArrayList<String>();
	EditText ipText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Any exception while loading, such as a missing or malformed settings file, falls back to
		// the default values.
		try {
			SettingsActivity.loadSettings(this);
		} catch (Exception e) {
			SettingsActivity.loadDefaultSettings();
		}

		computers = new ImageAdapter(this, R.layout.image_row);
		try {
			// On the first run the file does not exist, so openFileInput throws
			// FileNotFoundException, an IOException, and the list starts empty. Blank lines are
			// skipped.
			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(Properties.ComputerListFile)));
			String line;
			while ((line = reader.readLine()) != null)
				if (line.length() > 0)
					addComputer(line, true);
			reader.close();
		} catch (IOException e) { }

		ListView computerList = (ListView) findViewById(R.id.computerList);
		computerList.setAdapter(computers);
		computerList.setOnItemClickListener(this);
		computerList.setOnItemLongClickListener(this);

		ipText = (EditText) findViewById(R.id.IPTextView);
		((Button) findViewById(R.id.AddButton)).setOnClickListener(this);
	}

	/**
	 * save decides both the icon and whether the address joins saved, and so the file at the next
	 * saveComputers. Nothing checks for duplicates here, so typing an address already listed lists
	 * it again.
	 */
	private void addComputer(String ip, boolean save) {
		if (save)
			saved.add(ip);
		computers.add(new ImageListItem(this, save ? R.drawable.computer_icon : R.drawable.autoconnect_icon, ip));
	}

	/**
	 * Rewrites the whole file from saved, one address and a newline each, so two addresses give
	 * desktop\nlaptop\n. A failed write is ignored and the list on screen stays as it is.
	 */
	private void saveComputers() {
		try {
			FileOutputStream fos = openFileOutput(Properties.ComputerListFile, MODE_PRIVATE);
			for (String ip : saved)
				fos.write((ip + "\n").getBytes());
			fos.close();
		} catch (IOException e) { }
	}

	@Override
	public void onClick(View v) {
		// Trimming means input of only spaces adds nothing.
		String ip = ipText.getText().toString().trim();
		if (ip.length() == 0)
			return;
		addComputer(ip, true);
		saveComputers();
		ipText.setText("");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The connection opens its own UDP socket, so the discovery socket is closed first.
		stopDiscovering();
		NDCProtocol.IP = computers.getItem(position).getDescription();
		startActivity(new Intent(this, SystemActivity.class));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Removes by the address text rather than by position. saved.remove drops the first equal
		// string; for a discovered entry it finds none, but the file is rewritten anyway.
		// Returning true consumes the long press.
		String ip = computers.getItem(position).getDescription();
		computers.removeAtDescription(ip);
		saved.remove(ip);
		saveComputers();
		return true;
	}

	@Override
	public void Discovered(final String ip) {
		// Called on the discovery thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// Compares against every entry, typed or discovered, on the UI thread where the
				// adapter changes, so a server that announces itself repeatedly or was also typed
				// is listed once.
				for (int i = 0; i < computers.getCount(); i++)
					if (ip.equals(computers.getItem(i).getDescription()))
						return;
				addComputer(ip, false);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the launcher comes to the front, including on return from a connection
		// screen.
		NDCProtocol.startDiscovering(this);
	}

	@Override
	protected void onPause() {
		stopDiscovering();
		super.onPause();
	}

	private void stopDiscovering() {
		// udpClient is null when the discovery socket could not take the port.
		if (NDCProtocol.isDiscovering() && NDCProtocol.udpClient != null)
			NDCProtocol.stopDiscovering();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings)
			startActivity(new Intent(this, SettingsActivity.class));
		else if (item.getItemId() == R.id.quit)
			finish();
		return super.onOptionsItemSelected(item);
	}
}

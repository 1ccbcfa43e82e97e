/*
 * A key press on this screen opens a chooser of functions for that key; the choice is written into
 * the loaded map document, the whole file is saved and the list is rebuilt. onCreate fills the
 * function table once, and onResume reloads the map each time the screen returns. The fields map,
 * mapFile and keys are shared by all handlers, and map stays null while the file can't be read.
 * Subclasses change only section, views and accepts, as GamepadMapper does in its initializer.
 */
package de.rennotro.cs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Assigns computer keys to functions, started by the "keymap" preference. The assignments live in
 * the &lt;keys&gt; section of the current MIDI map (files/midi_maps/&lt;midi_map&gt;), one
 * &lt;key id="key code" code="function"/&gt; per key, where the surface's handleKey looks them up;
 * active="false" on the section switches them off. Functions are the codes of the F-keys
 * (userkeys_*): -1 to -7 open the screens as MIDISubActivity.openScreen does, the others are the
 * DAW control codes DawMapper.CONTROL_CODES.
 */
public class KeyboardMapper extends Activity {
	/**
	 * The map section and the views of this screen: layout, map name, on/off switch, list of
	 * assignments, XML edit button and the line showing the last key (0 where there is none).
	 */
	protected String section = "keys";
	protected int[] views = {R.layout.keymapper, ViewIds.keys_file, ViewIds.keys_active, ViewIds.keygrid, ViewIds.keys_edit, ViewIds.keys_test};

	private File mapFile;
	private Document map;
	/**
	 * Parallel to names; index 0 is "(none)" and keeps the default code 0.
	 */
	private int[] codes;
	private String[] names;
	/**
	 * The key elements in the order of the list rows, so a clicked position maps back to its
	 * element.
	 */
	private ArrayList<Element> keys = new ArrayList<Element>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(views[0]);
		DawMapper daw = ObjectTunnel.currentDaw();
		String[] labels = daw != null ? daw.getLabels() : null;
		String[] screens = {"TouchDAW", "Mixer", "Transport", "Keyboard", "XY pads", "Big time", "Settings"};
		// Slot 0 is "(none)", the seven screens follow with codes -1 to -7 (Mixer at index 2 gets
		// -2), then one slot per control code.
		codes = new int[1 + screens.length + DawMapper.CONTROL_CODES.length];
		names = new String[codes.length];
		names[0] = "(none)";
		for (int i = 0; i < screens.length; i++) {
			codes[i + 1] = -1 - i;
			names[i + 1] = screens[i];
		}
		for (int i = 0; i < DawMapper.CONTROL_CODES.length; i++) {
			codes[i + 1 + screens.length] = DawMapper.CONTROL_CODES[i];
			// Falls back to the bare number when the DAW gives no labels, too few labels or a null
			// label.
			names[i + 1 + screens.length] = labels != null && i < labels.length && labels[i] != null ? labels[i] : String.valueOf(DawMapper.CONTROL_CODES[i]);
		}
		((ListView)findViewById(views[3])).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row is edited by its key code, just as if that key had been pressed.
				chooseFunction(XmlUtils.getIntAttribute(keys.get(position), "id"));
			}
		});
		findViewById(views[4]).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(KeyboardMapper.this, XMLEditor.class).putExtra("search", new String[]{"<" + section}));
			}
		});
	}

	/**
	 * Loads the map again, as the XML editor may have changed it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapFile = new File(getExternalFilesDir(null), "midi_maps/" + PreferenceManager.getDefaultSharedPreferences(this).getString("midi_map", "default.xml"));
		CheckBox active = (CheckBox)findViewById(views[2]);
		// The listener is removed before setChecked, so loading the map does not count as a user
		// change and does not save the file.
		active.setOnCheckedChangeListener(null);
		try {
			map = XmlUtils.loadDocumentFromFile(mapFile);
			((TextView)findViewById(views[1])).setText("MIDI map: " + mapFile.getName());
			Element e = XmlUtils.findElement(map.getDocumentElement(), section, -1);
			// A missing section, or any value but "false", counts as switched on.
			active.setChecked(e == null || !e.getAttribute("active").equals("false"));
			active.setEnabled(true);
		} catch (Exception ex) {
			map = null;
			((TextView)findViewById(views[1])).setText("MIDI map " + mapFile.getName() + " can not be read");
			active.setEnabled(false);
		}
		active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getSection().setAttribute("active", String.valueOf(isChecked));
				save();
			}
		});
		showKeys();
	}

	/**
	 * Keys of this screen; the gamepad screen takes the gamepad's.
	 */
	protected boolean accepts(KeyEvent event) {
		return !DebugLog.isGamepad(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu keep their usual meaning so the screen can still be left; without a
		// readable map, keys are not taken.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU || map == null || !accepts(event))
			return super.onKeyDown(keyCode, event);
		// Only the first press opens the chooser, so holding a key does not stack dialogs.
		if (event.getRepeatCount() == 0) chooseFunction(keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU || map == null || !accepts(event))
			return super.onKeyUp(keyCode, event);
		return true;
	}

	private Element getSection() {
		return XmlUtils.findOrCreateElement(map.getDocumentElement(), section, -1, true);
	}

	private String functionName(int code) {
		// A code that is not in the table, for example one typed into the XML by hand, is shown as
		// its number.
		for (int i = 0; i < codes.length; i++) if (codes[i] == code) return names[i];
		return String.valueOf(code);
	}

	private void chooseFunction(final int keyCode) {
		final Element key = XmlUtils.findElement(getSection(), "key", keyCode);
		String current = key != null ? functionName(XmlUtils.getIntAttribute(key, "code")) : names[0];
		// The gamepad screen has no such line, so views[5] is 0 there.
		if (views[5] != 0) ((TextView)findViewById(views[5])).setText(KeyEvent.keyCodeToString(keyCode) + ": " + current);
		new AlertDialog.Builder(this)
			.setTitle(KeyEvent.keyCodeToString(keyCode))
			.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "(none)" removes the key's element; when the key had none, only the save and
					// redraw follow.
					if (codes[which] == 0) {
						if (key != null) key.getParentNode().removeChild(key);
					} else {
						// The element is looked up again rather than reusing key, because the key
						// may not have had an element when the dialog opened.
						XmlUtils.findOrCreateElement(getSection(), "key", keyCode, true).setAttribute("code", String.valueOf(codes[which]));
					}
					save();
					showKeys();
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	}

	private void save() {
		try {
			// The whole document is written on every change; if writing fails, the change stays in
			// memory and only the title line reports it.
			XmlUtils.saveDocumentToFile(map, mapFile);
		} catch (IOException e) {
			((TextView)findViewById(views[1])).setText("MIDI map " + mapFile.getName() + " can not be saved");
		}
	}

	private void showKeys() {
		// keys and rows are rebuilt together so that their positions keep matching.
		keys.clear();
		ArrayList<String> rows = new ArrayList<String>();
		Element e = map == null ? null : XmlUtils.findElement(map.getDocumentElement(), section, -1);
		if (e != null) {
			// getElementsByTagName also finds key elements nested at any depth inside the section.
			NodeList nl = e.getElementsByTagName("key");
			for (int i = 0; i < nl.getLength(); i++) {
				Element key = (Element)nl.item(i);
				keys.add(key);
				rows.add(KeyEvent.keyCodeToString(XmlUtils.getIntAttribute(key, "id")) + "  \u2192  " + functionName(XmlUtils.getIntAttribute(key, "code")));
			}
		}
		((ListView)findViewById(views[3])).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}

package de.rennotro.cs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The settings screen, started for result 1638 by the sub screens. Its root lists the six headers
 * of R.xml.pref_headers, each opening its preference screen. What the calling screen must apply
 * comes back as extras of the result: SEQUENCER, CALIBRATE, XY_RESIZE, POWER_MODE, track_fg,
 * track_fg_alt, meter_fg, the ports MIDI_IN/MIDI_OUT or C_MIDI_IN/C_MIDI_OUT with CONNECTION and
 * IFC, and exit. The result code holds bit 1 for new main ports, bit 2 for new control ports and
 * bit 16 for any other change; it stays 0 (cancel) while nothing changed.
 */
public class SettingsActivity extends AppCompatActivity {
	private final Intent result = new Intent();
	private int resultFlags;
	/**
	 * The arguments of the last populateFileList call, to list the files again after an import.
	 */
	private Object[] fileList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrefHelper.packageName = getPackageName();
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new HeaderFragment()).commit();
	}

	/**
	 * Puts an extra into the result (value, or intValue where value is null) and adds flags to the
	 * result code.
	 */
	public void sendCommand(int flags, String key, String value, int intValue) {
		if (value != null) result.putExtra(key, value);
		else result.putExtra(key, intValue);
		resultFlags |= flags;
		setResult(resultFlags, result);
	}

	/**
	 * Ports chosen for connection 0 (DAW controller, MIDI_IN/MIDI_OUT) or 1 (MIDI utilities,
	 * C_MIDI_IN/C_MIDI_OUT). The caller applies the ports of one connection per result, so the
	 * last choice wins. select is 1 << connection when only the interface of the same ports
	 * changed.
	 */
	void setPorts(int connection, int in, int out, int select) {
		String prefix = connection == 0 ? "" : "C_";
		resultFlags &= ~3;
		result.putExtra("CONNECTION", connection + 1);
		result.putExtra("IFC", select);
		result.putExtra(prefix + "MIDI_IN", in);
		sendCommand(connection + 1, prefix + "MIDI_OUT", null, out);
	}

	/**
	 * Fills the list preference key with fixedEntries, the files of dir (a path below the external
	 * storage, or absolute) that end in one of extensions (any file where extensions is null), and
	 * importEntry last. Entries and values are the same. While the screen's onCreatePreferences
	 * runs the key can't be found yet: the list is filled once the screen is shown.
	 */
	public void populateFileList(final String key, final String dir, final String[] fixedEntries, final String importEntry, final String[] extensions) {
		fileList = new Object[]{key, dir, fixedEntries, importEntry, extensions};
		ListPreference lp = (ListPreference)findPreference(key);
		if (lp == null) {
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					if (findPreference(key) != null) populateFileList(key, dir, fixedEntries, importEntry, extensions);
				}
			});
			return;
		}
		ArrayList<String> entries = new ArrayList<String>();
		for (String s : fixedEntries) entries.add(s);
		File folder = dir.startsWith("/Android/") ? new File(Environment.getExternalStorageDirectory(), dir) : new File(dir);
		String[] files = folder.list();
		if (files != null) for (String f : files) {
			boolean match = extensions == null;
			if (!match) for (String e : extensions) match |= f.toLowerCase().endsWith(e);
			if (match) entries.add(f);
		}
		if (importEntry != null) entries.add(importEntry);
		String[] list = entries.toArray(new String[0]);
		lp.setEntries(list);
		lp.setEntryValues(list);
	}

	/**
	 * The preference key of the screen in front, or null.
	 */
	private Preference findPreference(String key) {
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof PreferenceFragmentCompat) {
				Preference p = ((PreferenceFragmentCompat)f).findPreference(key);
				if (p != null) return p;
			}
		}
		return null;
	}

	/**
	 * Request 16432 brings the font picked for the big time timecode: it is copied into
	 * files/fonts, where BigTime loads it, listed and chosen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 16432 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
		File target = null;
		boolean copied = false;
		try {
			Uri uri = data.getData();
			String name = uri.getLastPathSegment();
			Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (c != null) {
				if (c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
				c.close();
			}
			name = new File(name).getName();
			File fonts = new File(getExternalFilesDir(null), "fonts");
			fonts.mkdirs();
			InputStream in = getContentResolver().openInputStream(uri);
			try {
				File f = new File(fonts, name);
				OutputStream out = new FileOutputStream(f);
				target = f;
				try {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			copied = true;
			if (fileList != null) {
				populateFileList((String)fileList[0], (String)fileList[1], (String[])fileList[2], (String)fileList[3], (String[])fileList[4]);
				ListPreference lp = (ListPreference)findPreference((String)fileList[0]);
				if (lp != null) {
					lp.setValue(name);
					lp.setSummary(name);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (!copied) {
				if (target != null) target.delete();
				Toast.makeText(this, "Font import failed: " + ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	public static class HeaderFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.pref_headers, rootKey);
		}
	}

	/**
	 * Look and screen. A new colour goes back to the caller as an int extra under its key.
	 */
	public static class GlobalPreferencesFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.pref_global, rootKey);
			Preference.OnPreferenceChangeListener colorListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					((SettingsActivity)requireActivity()).sendCommand(16, preference.getKey(), null, (int)Long.parseLong(newValue.toString(), 16));
					return true;
				}
			};
			for (String key : new String[]{"track_fg", "track_fg_alt", "meter_fg"}) findPreference(key).setOnPreferenceChangeListener(colorListener);
		}
	}

	/**
	 * The two connections: a click runs the port selection of ConnectionManager, whose choice goes
	 * back to the caller.
	 */
	public static class MidiPortsPreferencesFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.pref_midiports, rootKey);
			for (int i = 0; i < 2; i++) {
				final int connection = i;
				findPreference("midi_ports_" + i).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						openConnection(connection);
						return true;
					}
				});
			}
		}

		private void openConnection(int connection) {
			final SettingsActivity activity = (SettingsActivity)requireActivity();
			SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
			try {
				ConnectionManager.getInstance(activity.getApplicationContext(), new ConnectionManager.ConnectionListener() {
					@Override
					public void onConnect(int connectivity, int connectionIdx, int inChannel, int outChannel, int select) {
						if (connectionIdx == 0 || connectionIdx == 1) activity.setPorts(connectionIdx, inChannel, outChannel, select);
					}

					@Override
					public void onSelect(int channel, int cycle) {}

					@Override
					public void reset() {}
				}).openConnection(activity, connection, -1,
						new int[]{Integer.parseInt(prefs.getString("MIDI_in", "2")), Integer.parseInt(prefs.getString("C_MIDI_in", "3"))},
						new int[]{Integer.parseInt(prefs.getString("MIDI_out", "2")), Integer.parseInt(prefs.getString("C_MIDI_out", "3"))},
						ObjectTunnel.getInstance().connectivityHelper);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Power management goes back as POWER_MODE; Exit closes the settings and asks the caller to
	 * quit the app.
	 */
	public static class ShutdownPreferencesFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.pref_shutdown, rootKey);
			findPreference("power_management").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					((SettingsActivity)requireActivity()).sendCommand(16, "POWER_MODE", null, Integer.parseInt(newValue.toString()));
					return true;
				}
			});
			findPreference("exit").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					SettingsActivity activity = (SettingsActivity)requireActivity();
					activity.result.putExtra("exit", true);
					activity.resultFlags |= 16;
					activity.setResult(activity.resultFlags, activity.result);
					activity.finish();
					return true;
				}
			});
		}
	}

	public static class AboutPreferencesFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.pref_about, rootKey);
			try {
				findPreference("version").setSummary(requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName);
			} catch (Exception ex) {}
		}
	}
}

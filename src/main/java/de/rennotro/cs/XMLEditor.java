/*
 * Lets the user edit an XML file as plain text, either a MIDI map from "midi_maps" or, when
 * started with an "XML" extra, a DAW profile from "daw_profiles", both under the app's external
 * files directory. onCreate reads the intent extras into fields, and load() then reads the file,
 * re-indents it into the EditText and puts the cursor on a reported error or on a searched tag.
 * For MIDI maps a text watcher tracks which section is being edited in sectionIndex, and the
 * options menu uses it to title the update item. The menu actions write the text back through
 * save() and then tell ObjectTunnel to reload whichever data changed.
 */
package de.rennotro.cs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.xml.sax.SAXParseException;

public class XMLEditor extends Activity {

	private EditText editText;
	private String filePath = "";
	/**
	 * Indexed by sectionIndex to title the update menu item; sectionAt only ever yields 0 to 4 or
	 * -1.
	 */
	private String[] modeNames = {" Mixer ", " XY-Pads ", " Keyboard ", " Wear  ", " Keys ", "Gamepad " };
	/**
	 * Section under the most recent edit, or -1 for none; it is reset to -1 after an update so the
	 * menu title goes blank.
	 */
	private int sectionIndex = -1;
	private boolean isDawProfile;
	private String fileName = null;
	private String folderName = "midi_maps";
	private String[] searchTerms = null;
	/**
	 * Tag text and line number taken from the "error" extra; load() clears both once it has placed
	 * the cursor on a matching line.
	 */
	private String errorText = null;
	private int errorLine = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
			setContentView(R.layout.xmleditor);

			// Must be assigned before load(), which appends every formatted line to this view.
			editText = (EditText)findViewById(ViewIds.xmledit);
				
			if (getIntent().hasExtra("XML")) {
				isDawProfile = true;
				fileName = getIntent().getStringExtra("XML");   
				folderName = "daw_profiles";             
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				fileName = prefs.getString("midi_map", "default.xml");
				fileName.equalsIgnoreCase("default.xml");
			}
			
			if(getIntent().hasExtra("search")) {
				searchTerms = getIntent().getStringArrayExtra("search");
			}
        	if (getIntent().hasExtra("error")) {
        		String error = getIntent().getStringExtra("error");
        		System.out.println(error);
        		if(error.indexOf("@") != -1) {
        			try {
        				// Reads the number between "@" and the next ":" after it, so "...@12:5"
        				// gives 12; a parse failure leaves -1.
        				errorLine = Integer.parseInt(error.substring(error.indexOf("@") + 1, error.indexOf(":", error.indexOf("@"))));
        			} catch (Exception ex) {}
        			try {
	        			// Each branch skips the keyword plus two more characters ("(empty) " is 8
	        			// long, +10) and stops two characters before "@". Single quotes become
	        			// double quotes so the text can match attribute quoting in the file.
	        			if(error.indexOf("(empty) ") != -1)
	        				errorText = error.substring(error.indexOf("(empty) ") + 10, error.indexOf("@") - 2 ).replace("'", "\"");
	        			else if(error.indexOf("START_TAG") != -1)
	        				errorText = error.substring(error.indexOf("START_TAG") + 11, error.indexOf("@") - 2 ).replace("'", "\"");
	        			else if(error.indexOf("END_TAG") != -1)
	        				errorText = error.substring(error.indexOf("END_TAG") + 9, error.indexOf("@") - 2 ).replace("'", "\"");
	        			// Once the text parse finds a tag, the line number is dropped
	        			// and only errorText is used to find the spot.
	        			if (errorText != null)
	        				errorLine = -1;
        			} catch (Exception ex) {
        				errorText = null;
        			}
        		}
        		System.out.println(errorText + " " + errorLine);
        	}
			
			final ScrollView scrollView = ((ScrollView)findViewById(ViewIds.xmlscroll));
			// The view stays hidden while load() fills it and is shown one second later, scrolled
			// to the top.
			scrollView.setVisibility(View.INVISIBLE);
			load();
			
			scrollView.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	scrollView.fullScroll(ScrollView.FOCUS_UP);
	            	scrollView.setVisibility(View.VISIBLE);
	            }
	        }, 1000);
		} catch (Exception ex) {
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.xmleditor_menu, menu);
		} catch (Exception ex) {
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == ViewIds.xm_update) {
				// Nothing has been edited in a known section since the last update, so nothing is
				// saved.
				if (sectionIndex < 0)
					return true;
				try {
					save();
				} catch (IOException e) {
					Toast.makeText(this, "Could not save " + fileName, Toast.LENGTH_LONG).show();
					return true;
				}
				// Only the section being edited is refreshed: sections 0 to 2 reload the MIDI map
				// and 3 reloads the wear map.
				switch (sectionIndex) {
				case 0:
				case 1:
				case 2:
					ObjectTunnel.getInstance().onMidiMapChanged(true);
					break;
				case 3:
					ObjectTunnel.getInstance().refreshWearMap();
					break;
				case 4:
					break;
				case 5:
					break;
				}
				sectionIndex = -1;
				invalidateOptionsMenu();
			} else if (item.getItemId() == ViewIds.xm_share) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// The file is shared through a FileProvider whose authority is the package name
				// plus ".provider", with read permission granted to the receiving app.
				sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(filePath)));
				sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "TouchDAW " + (isDawProfile ? "DAW profile: " : "MIDI map: ") + fileName);
				sendIntent.setType("text/xml");
				startActivity(Intent.createChooser(sendIntent, "Share " + fileName));
			} else if (item.getItemId() == ViewIds.xm_save) {
				try {
					save();
					if (!isDawProfile) {
						ObjectTunnel.getInstance().onMidiMapChanged(true);
						ObjectTunnel.getInstance().refreshWearMap();
					} else {
						// DAW profiles are reread by the current DAW, while MIDI maps refresh both
						// the main and the wear map.
						ObjectTunnel.currentDaw().loadProfile();
					}
				} catch (Exception e) {
					Toast.makeText(this, "Could not save " + fileName, Toast.LENGTH_LONG).show();
				}
			} else if (item.getItemId() == ViewIds.xm_save_as) {
				final EditText input = new EditText(this);
				input.setText(fileName);
				AlertDialog.Builder alert = new AlertDialog.Builder(this)
			    .setTitle("Save As")
			    .setView(input)
			    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			            String value = input.getText().toString();
			            // A name containing '%' is refused with a dialog, and the old name and
			            // path are kept.
			            if (value.indexOf("%") != -1) {
							new AlertDialog.Builder(input.getContext())
							.setTitle("Invalid Name")
							.setMessage("Must not contain formatting character (%)!")
							.setPositiveButton("OK", null).show();
							return;
						}
						// The ".xml" check is case-insensitive and looks anywhere in the name, so
						// "a.XML" is left as it is.
						if (value.toLowerCase().indexOf(".xml") < 0)
							value += ".xml";
	
						// The new name keeps the current directory. fileName changes only after
						// save() succeeds, but filePath is already changed even if saving fails.
						filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1) + value;
						try {
							save();
							fileName = value;
							if (!isDawProfile) {
								// ObjectTunnel.isFree decides whether the new map is stored in the
								// "midi_map" preference or only a toast is shown.
								if(!ObjectTunnel.isFree)
									ObjectTunnel.getInstance().saveStringPref("midi_map", value);
								else
									Toast.makeText(input.getContext(), "Free version only loads default.xml", Toast.LENGTH_LONG).show();
								ObjectTunnel.getInstance().onMidiMapChanged(true);
								ObjectTunnel.getInstance().refreshWearMap();
							} else {
								// Rereads the file under its new name so the editor and title
								// match the saved copy.
								load();
							}
							// The width in density-independent pixels must exceed 360: 1080 px at
							// density 3.0 gives exactly 360, so the title is left unchanged.
							if (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density > 360)
								setTitle("TouchDAW - " + folderName + "/" + fileName);
						} catch (Exception ex) {}
			        }
			    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			            // Canceled.
			        }
			    });
				alert.show();
	
			} else if (item.getItemId() == ViewIds.xm_sac) {	//save and close
				try {
					// If saving fails the activity stays open, so the edits are not lost.
					save();
				} catch (IOException e) {
					Toast.makeText(this, "Could not save " + fileName, Toast.LENGTH_LONG).show();
					return true;
				}

				if (!isDawProfile) {
					switch (sectionIndex) {
					case 0:
					case 1:
					case 2:
						ObjectTunnel.getInstance().onMidiMapChanged(true);
						break;
					case 3:
						ObjectTunnel.getInstance().refreshWearMap();
						break;
					case 4:
						break;
					case 5:
						break;
					}
				} else {
					ObjectTunnel.currentDaw().loadProfile();
				}
				finish();
			} else if (item.getItemId() == ViewIds.xm_close)
				finish();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			MenuItem item = menu.findItem(ViewIds.xm_update);
			// The update item appears only for MIDI maps and the plain save item only for DAW
			// profiles.
			item.setVisible(!isDawProfile);
			if(sectionIndex >= 0)
				item.setTitle(modeNames[sectionIndex]);
			else 
				item.setTitle("       ");
			menu.findItem(ViewIds.xm_save).setVisible(isDawProfile);
		} catch (Exception ex) {}
		return true;
	}

	private void save() throws IOException {
		FileOutputStream fout = new FileOutputStream(new File(filePath));
		try {
			// Overwrites the whole file with the editor text, encoded in the platform default
			// charset.
			fout.write(editText.getText().toString().getBytes());
		} finally {
			fout.close();
		}
	}

	private void load() {
		try {
			if (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density > 360)
				setTitle("TouchDAW - " + folderName + "/" + fileName);
			// The same folderName/fileName pair builds the title and the path, and filePath is
			// then used by save() and share.
			File path = new File(getExternalFilesDir(null), folderName);
			if (fileName.toLowerCase().indexOf(".xml") < 0)
				fileName += ".xml";

			File inputFile = new File(path, fileName);
			filePath = inputFile.getAbsolutePath();

			// A missing MIDI map leaves the editor empty with no watcher. A missing DAW profile is
			// first written to this path through saveProfile and then read.
			if(!inputFile.exists()) {
				if(!isDawProfile)
					return;
				ObjectTunnel.currentDaw().saveProfile(inputFile.getAbsolutePath());
			}
			editText.setText("");
			FileReader frd = new FileReader(inputFile);
			BufferedReader brd = new BufferedReader(frd);
			String line;
			int level = 0;
			int cLine = 0;
			int pos = -1;
			while ((line = brd.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) {
					// Tags packed onto one line are split at "><" and their brackets restored:
					// "<a><b/></a>" becomes "<a>", "<b/>" and "</a>", indented 0, 1 and 0 tabs.
					if (line.indexOf("><") != -1) {
						String[] lines = line.split("><");
						for (int i = 0; i < lines.length; i++) {
							if (!lines[i].startsWith("<"))
								lines[i] = "<" + lines[i];
							if (!lines[i].endsWith(">"))
								lines[i] = lines[i] + ">";
							// A closing tag lowers the level before indenting, and an opening tag
							// raises it only after it is written, so each child sits one tab
							// deeper than its parent.
							if (lines[i].indexOf("</") == 0)
								level--;
							for (int j = 0; j < level; j++)
								editText.append("\t");
							editText.append(lines[i]);
							if(errorText != null && lines[i].indexOf(errorText) != -1) {
								// Records where the matching line starts in the editor text, so
								// only the first match is kept.
								pos = editText.getText().length() - lines[i].length();
								errorLine = -1;
								errorText = null;
							}
							editText.append("\n");
							// Self-closing tags, closing tags and comment lines do not open a
							// level.
							if (lines[i].indexOf("<") == 0
									&& lines[i].indexOf("</") < 0
									&& lines[i].indexOf("/>") < 0
									&& lines[i].indexOf("<!--") < 0 
									&& lines[i].indexOf("-->") < 0)
								level++;
						}
					} else {
						if(line.indexOf("</") == 0)
							level--;
						for (int j = 0; j < level; j++)
							editText.append("\t");
						editText.append(line);
						if(errorText != null && line.indexOf(errorText) != -1) {
							pos = editText.getText().length() - line.length();
							errorLine =  -1;
							errorText = null;
						}
						editText.append("\n");
						if (line.indexOf("<") == 0
								&& line.indexOf("</") < 0
								&& line.indexOf("/>") < 0
								&& line.indexOf("<!--") < 0 
								&& line.indexOf("-->") < 0)
							level++;
					}
				}
				if(errorLine != -1) {
					// cLine counts raw file lines from 0, including blank ones. On a match, pos is
					// the last character written, which is the line break of the most recent text
					// line.
					if(cLine++ == errorLine)
						pos = editText.getText().length() - 1;
				}
			}

			frd.close();
			
			if (pos != -1) {
				try {
					// The selection runs from pos to the next line break after it; if there is
					// none the call throws and is ignored.
					editText.setSelection(pos, editText.getText().toString()
							.indexOf("\n", pos + 1));
				} catch (Exception ex) {}
			} else if (searchTerms != null) {
				String buffer = editText.getText().toString();
				int found = 1;
				int pIndex = 0;
				// The first term is matched case-sensitively in the text. The other terms must
				// appear in that tag's text lowercased with spaces removed, so they only match if
				// given that way.
				while (pIndex != -1
						&& pIndex < buffer.length() - searchTerms[0].length()) {
					pIndex = buffer.indexOf(searchTerms[0], found);
					if (pIndex >= 0) {
						// found marks the tag's closing '>' and is also where the next search
						// starts, so each tag is tested once.
						found = buffer.indexOf(">", pIndex);
						String test = buffer.substring(pIndex, found)
								.toLowerCase().replace(" ", "");
						boolean isCandidate = true;
						for (int i = 1; i < searchTerms.length; i++) {
							if (test.indexOf(searchTerms[i]) < 0) {
								isCandidate = false;
								break;
							}
						}
						if (isCandidate) {
							editText.setSelection(
									buffer.lastIndexOf("<", pIndex), found + 1);
							break;
						}
					}
				}
			}
			
			// DAW profiles get no text watcher, so sectionIndex stays -1 for them.
			if(isDawProfile)
				return;
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// Uses the text from before the edit, so the position is judged against the
					// unchanged tags.
					int section = sectionAt(s.toString(), start);
					if(section != sectionIndex && section >= 0) {
						sectionIndex = section;
						invalidateOptionsMenu();
					}
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {}

				@Override
				public void afterTextChanged(Editable s) {}
				
			});
			
		} catch (org.xml.sax.SAXParseException ex) {
			// Keeps the message after its first ": " and cuts off anything from "in java" onward
			// before showing it.
			String error = ex.toString().substring(ex.toString().indexOf(":") + 2);
			if(error.indexOf("in java") != -1)
				error = error.substring(0, error.indexOf("in java"));
			DebugLog.showAlert(ObjectTunnel.getInstance(), "Invalid XML!", error);
		} catch (FileNotFoundException ex) {
			String error = ex.toString().substring(ex.toString().indexOf(":") + 2);
			// From API level 23 onward the alert also names the full path and mentions storage
			// permission.
			if(Build.VERSION.SDK_INT >= 23)
				DebugLog.showAlert(ObjectTunnel.getInstance(), "Can not access " + filePath + "!", "The file may be missing or you may have revoked the storage permission, which needs to be granted to store DAW customizations.");
			else
				DebugLog.showAlert(ObjectTunnel.getInstance(), "File not found!", error);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private int sectionAt(String s, int pIndex) {
		// pIndex may equal s.length(), which is the insertion point at the very end of the text.
		if(s == null || pIndex > s.length() || pIndex < 0)
			return -1;
		// Each section spans from the first index of its opening tag to the first index of its
		// closing tag, and the first span that holds pIndex wins. If a closing tag is absent, its
		// index is -1, so for a non-negative pIndex that section never matches.
		if(pIndex >= s.indexOf("<mixer") && pIndex <= s.indexOf("</mixer"))
			return 0;
		else if(pIndex >= s.indexOf("<xy-pads") && pIndex <= s.indexOf("</xy-pads"))
			return 1;
		else if(pIndex >= s.indexOf("<keyboard") && pIndex <= s.indexOf("</keyboard"))
			return 2;
		else if(pIndex >= s.indexOf("<wear") && pIndex <= s.indexOf("</wear"))
			return 3;
		else if(pIndex >= s.indexOf("<keys") && pIndex <= s.indexOf("</keys"))
			return 4;
		return -1;
	}
	
}

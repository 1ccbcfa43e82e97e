/*
 * Lets the user load, save and share XML presets for one PreferenceNode through three buttons
 * looked up by id inside this layout. setController must run first: it picks the preset subfolder,
 * caches that folder's file names and attaches the click listeners that route to
 * handlePresetButton. Export and share deep-copy the controller's element into a standalone
 * Document and write it under the app's external files dir. Import reads a file from that folder,
 * or first copies one picked in the system document browser, and swaps it into the controller's
 * DOM tree through importPreset. Most failures are printed and swallowed rather than thrown to
 * callers.
 */
package de.rennotro.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.PreferenceNode;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.EditableSubActivity;
import de.rennotro.cs.MIDISubActivity;
import de.rennotro.cs.XmlUtils;
import de.rennotro.cs.ViewIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Row of import, export and share buttons that move a PreferenceNode's XML node to and from preset
 * files.
 */
public class PresetIO extends LinearLayout {
	
	/**
	 * Node whose XML element is copied on export and share and replaced on import.
	 */
	private PreferenceNode controller;
	/**
	 * Passed to prepareSlot when no controller is set; stays -1 until setController runs.
	 */
	private int slotIndex;
	/**
	 * Subfolder under "presets/" in the external files dir; empty until setController, so a
	 * listing taken earlier would read "presets/" itself.
	 */
	private String presetFolder;
	/**
	 * Cached file names of the preset folder, or null when the folder is missing; the import
	 * dialog shows this list.
	 */
	private String[] importables;

	public PresetIO(Context c) {
		this(c, null);
	}
	
	public PresetIO(Context c, AttributeSet attrs){
		super(c, attrs);
		presetFolder = "";
		slotIndex = -1;
	}
	
	
	public void setController(PreferenceNode mc, int slotIndex){
		try {
			controller = mc;
			this.slotIndex = slotIndex;
			// LaunchPad controllers use "lp" and every other controller uses "ms", so pad and
			// slider presets are kept apart.
			presetFolder = (controller instanceof LaunchPad) ? "lp" : "ms";
			importables = getImportables();

			int[] ids = new int[]{ViewIds.preset_import, ViewIds.preset_export, ViewIds.preset_share};
			View v;
			for(int i = 0; i < ids.length; i++){
				// Hidden buttons get no listener; they still keep their index here, which
				// setEnabledMask relies on.
				if((v = findViewById(ids[i])).getVisibility() == View.GONE) continue;
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							handlePresetButton(v.getId());
						} catch(Exception ex){
							ex.printStackTrace();
						}
					}
				});
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	
	public void setEnabledMask(int mask){
		try {
			int[] ids = new int[]{ViewIds.preset_import, ViewIds.preset_export, ViewIds.preset_share};
			View v;

			boolean isEnabled;
			for(int i = 0; i < ids.length; i++){
				if((v = findViewById(ids[i])).getVisibility() == View.GONE) continue;
				// Bit i maps to ids[i]: bit 0 import, bit 1 export, bit 2 share. For example, mask
				// 5 (binary 101) enables import and share and dims export to half alpha; a GONE
				// button's bit is simply ignored.
				isEnabled = ((1<<i) & mask) != 0;
				v.setEnabled(isEnabled);
				v.setAlpha(isEnabled ? 1.0F : 0.5F);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	private void handlePresetButton(int id){
		final LinearLayout layout = new LinearLayout(getContext());
		// Converts 16dp to pixels for the dialog padding; at density 2.0 this gives 32 px.
		int padding = (int) (getContext().getResources().getDisplayMetrics().density * 16);

		layout.setPadding(padding, padding, padding, padding);
		if (id == ViewIds.preset_import) {

			final Spinner spinner = new Spinner(getContext());
			// With no presets, the spinner is never added, so Ok finds no selected item and
			// returns without importing.
			if (importables == null || importables.length == 0) {
				TextView tv = new TextView(getContext());
				tv.setText(" - no presets found -");
				layout.addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			} else {
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, importables);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(spinnerArrayAdapter);
				layout.addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			new AlertDialog.Builder(getContext())
					.setTitle("Load " + (!(controller instanceof LaunchPad) ? "Slider" : "Pad") + " Preset")
					.setView(layout)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								if (spinner == null || spinner.getSelectedItem() == null) return;
								String name = spinner.getSelectedItem().toString();
								// Appends ".xml" only when the name contains no ".xml" anywhere,
								// case-insensitively: "bass" becomes "bass.xml", while "Bass.XML"
								// is kept.
								if (name.toLowerCase().indexOf(".xml") < 0) name += ".xml";
								importPreset(name);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setNeutralButton("Browse", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// ACTION_OPEN_DOCUMENT needs API level 19, so older systems only
								// get a toast.
								if(Build.VERSION.SDK_INT >= 19) {
									Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
									i.addCategory(Intent.CATEGORY_OPENABLE);
									i.setType("text/xml");

									// The hosting Context must be an EditableSubActivity;
									// otherwise the cast throws and the outer catch drops it
									// silently.
									final EditableSubActivity eva = (EditableSubActivity)getContext();
									eva.openDocument(i, 16434, new MIDISubActivity.MapImportCallback(){
										@Override
										public void onImport(int requestCode, String name, InputStream is) {
											FileOutputStream fos = null;
											File partial = null;
											try {
												File externalDir = getContext().getExternalFilesDir(null);
												File presetDir = new File(externalDir, "presets/" + presetFolder);
												presetDir.mkdirs();
												// Only the last path segment of the picked name is
												// kept, so the copy lands in the preset folder under
												// that name.
												File f = new File(presetDir, new File(name).getName());
												// The copy is written only when the resolved file
												// sits directly inside the preset folder; otherwise
												// the stream is closed and nothing is written.
												if(!presetDir.getCanonicalFile().equals(f.getCanonicalFile().getParentFile())) {
													is.close();
													return;
												}
												partial = f;
												fos = new FileOutputStream(f);
												byte[] buf = new byte[1024];
												int len = 0;
												// Copies in 1 KB chunks until read returns -1; len
												// starts at 0 only so the loop runs at least once.
												while(len != -1){
													try {
														len = is.read(buf);
														if(len > 0) fos.write(buf, 0, len);
													} catch(Exception ioex){ throw ioex; }
												}
												fos.close();
												// Clearing partial after a complete write keeps the
												// catch block from deleting a finished file.
												partial = null;
												is.close();

												// A copied file that importPreset rejects is deleted
												// again, so the import list only keeps files that
												// loaded; on success the activity is told which
												// controller changed.
												if(!importPreset(f.getName())) f.delete();
												else eva.onPresetLoaded(controller);
											} catch (Exception ex) {
												ex.printStackTrace();
												try { if(fos != null) fos.close(); } catch(Exception cex) {}
												try { is.close(); } catch(Exception cex) {}
												if(partial != null) partial.delete();
												Toast.makeText(PresetIO.this.getContext(), "Preset import failed", Toast.LENGTH_LONG).show();
											}
										}
									});
								} else Toast.makeText(PresetIO.this.getContext(), "Not supported on your OS version", Toast.LENGTH_LONG).show();
							} catch (Exception ex2) {}
						}
					})
					.show();
		} else if(id == ViewIds.preset_export){
			try {
				// The element is deep-copied when the button is pressed, so later edits made while
				// the dialog is open are not saved.
				final Document doc = createDocument(controller.getXMLNode());
				final EditText input = new EditText(getContext());
				input.setHint("File Name");
				layout.addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				new AlertDialog.Builder(getContext())
						.setTitle("Save " + (!(controller instanceof LaunchPad) ? "Slider" : "Pad") + " Preset As")
						.setView(layout)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String s = input.getText().toString();
								// Names containing '%' are refused with a message and the dialog
								// closes without saving.
								if (s.indexOf("%") != -1) {
									new AlertDialog.Builder(input.getContext())
											.setTitle("Invalid Name")
											.setMessage("Must not contain formatting character (%)!")
											.setPositiveButton("OK", null)
											.show();
									return;
								}
								if (s.toLowerCase().indexOf(".xml") < 0) s += ".xml";
								try {
									// The list is refreshed so the import dialog shows the new file.
									XmlUtils.exportDocument(getContext(), doc, getContext().getExternalFilesDir(null) + "/presets/" + presetFolder + "/" + s);
									importables = getImportables();
								} catch (Exception ex) {}
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.show();
			} catch(Exception ex){
				ex.printStackTrace();
			}
		} else if(id == ViewIds.preset_share){
			try {
				// Each share overwrites the same tmp.xml in the preset folder, which means the
				// shared file also appears among importable presets.
				Document doc = createDocument(controller.getXMLNode());
				String tmpPath = getContext().getExternalFilesDir(null) + "/presets/" + presetFolder + "/tmp.xml";
				XmlUtils.saveDocumentByName(doc, tmpPath);
				File tmp = new File(tmpPath).getAbsoluteFile();

				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				// Read permission on the content URI lets the receiving app open the file.
				shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The FileProvider authority is the package name plus ".fileprovider" and must
				// match the provider the app declares.
				shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext().getApplicationContext(), getContext().getApplicationContext().getPackageName()+".fileprovider", tmp));
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "TouchDAW " + ((controller instanceof LaunchPad) ? "Pad preset" : "Slider preset"));
				shareIntent.setType("text/xml");
				getContext().startActivity(Intent.createChooser(shareIntent, "Share Preset"));
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}



	private Document createDocument(Node doc) throws ParserConfigurationException{
		DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
		// Builds an empty namespace-aware document and deep-imports the given node as its root;
		// the source node stays in its own document.
		dbFac.setNamespaceAware(true);
		DocumentBuilder builder =  dbFac.newDocumentBuilder();
		Document d = builder.newDocument();
		d.appendChild(d.importNode(doc, true));
		return d;
	}


	private String[] getImportables(){
		String[] sa = null;
		try {
			File externalDir = getContext().getExternalFilesDir(null);
			File pDir = new File(externalDir, "presets/" + presetFolder);
			// File.list returns null when the folder does not exist, and the names come in no
			// guaranteed order.
			sa = pDir.list();
		} catch(Exception npe){}

		return sa;
	}

	
	private boolean importPreset(String presetName){
		try {
			if(controller == null)((EditableSubActivity)getContext()).prepareSlot(slotIndex);
			Element n = controller.getXMLNode();
			int id = -1;
			// A missing or non-numeric id attribute leaves id at -1, which is then given to a
			// rebuilt element.
			try{id = Integer.parseInt(n.getAttribute("id"));} catch(NumberFormatException numex){}
			Document doc = n.getOwnerDocument();
			Node parent = n.getParentNode();
			// Resolves the preset file itself, not a directory, from presetName inside the current
			// preset folder.
			File presetDir = new File(getContext().getExternalFilesDir(null) + "/presets/" + presetFolder + "/" + presetName);
			Document importDoc = XmlUtils.loadDocumentFromFile(presetDir);
			Element importElement = importDoc.getDocumentElement();

			// The current node is detached after the preset is read; the incompatible branch
			// re-appends it, which puts it at the end of parent's children.
			parent.removeChild(n);
			DebugLog.log(3, "importing " + presetName + " " + n.getNodeName() + " " + importElement.getNodeName());
			Element target;
			// Same root name (case-insensitive): the preset root is deep-imported whole, including
			// its own id. Different names need a shared child type from commonElementName.
			if(!importElement.getNodeName().equalsIgnoreCase(n.getNodeName())){
				String ccName = commonElementName(n.getNodeName(), importElement.getNodeName());
				if(ccName == null) {
					Toast.makeText(getContext(), "Preset not compatible in this context!", Toast.LENGTH_LONG).show();
					parent.appendChild(n); // put old node back in place to reset deletion, i.e. leave untouched
					return false;
				}

				// create new node, transfer attributes but not ID
				target = XmlUtils.appendElementWithId(parent, n.getNodeName(), id);
				NamedNodeMap attrs = importElement.getAttributes();
				Attr attr;
				for(int i = 0; i < attrs.getLength(); i++) {
					attr =  (Attr)attrs.item(i);
					if(!attr.getNodeName().equalsIgnoreCase("id"))target.setAttribute(attr.getNodeName(), attr.getNodeValue());
				}

				// extract common children (if any, e.g. <pad> node), but place under the new element
				int targetChildren = n.getElementsByTagName(ccName).getLength();
				NodeList iChildren = importElement.getElementsByTagName(ccName);
				int importChildren = iChildren.getLength();
				DebugLog.log(3, "common child name: " + ccName + ", "+targetChildren + "/" + importChildren);
				if(ccName.equalsIgnoreCase("pad")) {

					// Pad counts are forced to match the current node. For example, with 16
					// current pads and 8 in the preset, 8 are imported and pads with ids 8 to 15
					// are added; with 32 in the preset, only the first 16 are taken.
					for (int i = 0; i < Math.min(targetChildren, importChildren); i++) {
						target.appendChild(doc.importNode((Element) iChildren.item(i), true));
					}
					for (int i = importChildren; i < targetChildren; i++) {
						XmlUtils.appendElementWithId((Node) target, ccName, i);
					}
				} else {
					for(int i = 0; i < importChildren; i++) {
						// filter children - only take those that are direct children of the imported root element
						if(iChildren.item(i).getParentNode().equals(importElement)) target.appendChild(doc.importNode((Element)iChildren.item(i), true));
					}
				}
			} else {
				// The imported element is appended at the end of parent's children, not at the
				// removed node's old position.
				target = (Element)parent.appendChild(doc.importNode(importElement, true));
			}

			// Points the controller at the new element; only then does the import count as
			// successful.
			controller.setXMLNode(target);
			return true;
		} catch (Exception ex){
			ex.printStackTrace();
		}

		// Reached when any step throws.
		return false;
	}

	/**
	 * Returns the name of the child element shared by two compatible root element names,
	 * or null if they are not compatible.
	 */
	private String commonElementName(String targetNodeName, String importNodeName){
		// Pad layouts ("launchpad" and "notelayout", in any case and in either direction) share
		// "pad" children; for example, target "launchpad" with import "NoteLayout" gives "pad".
		if((targetNodeName.equalsIgnoreCase("launchpad") || targetNodeName.equalsIgnoreCase("notelayout")) &&
			  (importNodeName.equalsIgnoreCase("launchpad") || importNodeName.equalsIgnoreCase("notelayout"))){
			return "pad";
		}
		// Slider layouts ("overlay" and "sliders") share "control" children.
		if((targetNodeName.equalsIgnoreCase("overlay") || targetNodeName.equalsIgnoreCase("sliders")) &&
			  (importNodeName.equalsIgnoreCase("overlay") || importNodeName.equalsIgnoreCase("sliders"))){
			return "control";
		}
		
		// Mixing a pad name with a slider name, or using any unknown name, returns null and the
		// import is refused.
		return null;
	}
}

/*
 * PadEditor is a LinearLayout that edits one pad or slider of a LaunchPad, MultiSlider or XYPad
 * target by reading and writing attributes of that control's XML element ("midi", "mode", "grp",
 * "title", "tf", "color", "vc", "type"). onLayout wires every tab, spinner, label and button
 * listener, and loadPad then binds a target: it finds or creates the element, copies its MIDI
 * bytes into the working midiBytes array, fills the widgets and opens one of seven MIDI panels
 * through showMidiTypePanel. The spinner listeners rewrite midiBytes in place as the user edits,
 * and saveEdits writes midiBytes and the widget states back to the element and its parent. The
 * shared state that ties these steps together is midiBytes, padNode, targetId, selectedTab and
 * editFlags, the last of which closeEditor saves under "pe_flags" and onLayout loads again.
 */
package de.rennotro.cs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.rennotro.android.widget.ColorPickerDialog;
import de.rennotro.android.widget.ColorWheel;
import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.MultiSlider;
import de.rennotro.android.widget.music.PreferenceNode;
import de.rennotro.android.widget.music.XYPad;
import de.rennotro.android.widget.music.sysex.SysexDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Must be inflated in a context that is both an EditableSubActivity and a MIDISubActivity, because
 * the constructor, onLayout and initSysexImport cast the context to each of these; several
 * branches also test for KeyboardActivity or XYPadActivity and change the widgets they show.
 */
public class PadEditor extends LinearLayout {
	
	private Context context;
	private LaunchPad launchPad;
	private MultiSlider multiSlider;
	/**
	 * The control currently bound by loadPad; its class decides which tabs, panels and type lists
	 * appear, and its edit mode is switched off when loadPad moves to another target type.
	 */
	private PreferenceNode editTarget;
	/**
	 * Packed as type | (pad << 8): the low two bits hold the target type, which code reads back
	 * with targetId & 3, and bits 8 and up hold the pad index; for pad 5 of type 1 the value is
	 * 0x501.
	 */
	private int targetId;
	private ColorPickerDialog colorDialog;
	
	/**
	 * originalMidi holds the bytes loadPad was given or parsed, while midiBytes is a separate copy
	 * that the listeners rewrite and may replace with arrays of a different length; saveEdits
	 * writes midiBytes to the element.
	 */
	private byte[] originalMidi, midiBytes;
	/**
	 * padNode is the XML element being edited. clipboardNode is set by the copy menu entry to that
	 * same element reference, so a later paste reads whatever attributes the source element holds
	 * at that moment.
	 */
	private Element padNode, clipboardNode;
	private TargetChangeListener targetChangeListener;

	/**
	 * editFlags stores the display format of five value spinners in two-bit fields: bank MSB in
	 * bits 8-9, bank LSB in bits 6-7, program in bits 4-5, data 1 in bits 2-3 and data 2 in bits
	 * 0-1. A field value of 0 means decimal, 1 means hex and 2 means note names. selectedTab is
	 * the index last applied by selectTab.
	 */
	private int editFlags, selectedTab=0;
	/**
	 * ARGB colors that a pad button shows when neither the pad nor its parent has a "color"
	 * attribute; loadPad replaces them when it is passed a colors array, and saveEdits compares
	 * against them to decide whether a pad color is worth storing.
	 */
	private int defaultBgColor = 0xFF474747, defaultTextColor = 0xFF1F1F1F, defaultHitColor = 0xFF551800;
	/**
	 * The pad or slider index that the prev/next buttons step from; loadPad sets it to its pad
	 * argument, which after masking is 0-255 or negative for the overlay.
	 */
	private int padIndex;
	private Typeface typeface;
	/**
	 * Labels for the dialog position button, indexed by dialogPosIndex and cycled in order by each
	 * click.
	 */
	private String[] dialogPosLabels = new String[] {"\u2633\uFE0E", "\u2636\uFE0E", "\u2635\uFE0E"};

	/**
	 * A value of -1 means no position has been chosen yet; the first loadPad derives one from the
	 * target type, and after that only the position button changes it.
	 */
	private int dialogPosIndex = -1;
	private EditableSubActivity activity;
	private DialogMotionListener dialogMotionListener;

	
	/**
	 * Casts the context to EditableSubActivity, so constructing this view elsewhere throws
	 * ClassCastException; the typeface at index 3 from ObjectTunnel is used later for titles whose
	 * first encoded byte is 0xEF.
	 */
	public PadEditor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		activity = (EditableSubActivity)context;
		
		boolean tablet = ObjectTunnel.getInstance() instanceof TabletView;

		typeface = ObjectTunnel.getTypeface(context, 3);
	}

	public int getSelectedTab() {return selectedTab;}
	
	public PadEditor(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PadEditor(Context context) {
		this(context, null, 0);
	}

	/**
	 * Returns the packed targetId, type in the low two bits and pad index from bit 8 up, not the
	 * plain pad index.
	 */
	int getTarget() {return targetId;}

	
	/**
	 * Listener wiring runs here instead of in the constructor because findViewById only finds the
	 * inflated children once they exist, and it runs again whenever the bounds change; each
	 * setOn...Listener call replaces the earlier listener, so repeated passes do not stack
	 * handlers. Everything sits in one try so that an IndexOutOfBoundsException from malformed XML
	 * data becomes a toast instead of a crash.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		try{
			super.onLayout(changed, left, top, right, bottom);
			if(!changed) return;

			Resources res = getContext().getResources();

			//pad editor listeners
			int[] tabs = new int[] {ViewIds.pe_tab_0, ViewIds.pe_tab_1, ViewIds.pe_tab_2, ViewIds.pe_tab_3, ViewIds.pe_tab_4, ViewIds.pe_tab_5};
			// Each tab click selects its tab and tells the motion listener; the anonymous listener
			// cannot use the loop counter, so it finds its index again by comparing the clicked
			// view's id with the tabs array. A MultiSlider target passes type 2 so that selectTab
			// maps the pad-only tabs back to tab 0.
			for(int i = 0; i < tabs.length; i++) {
				findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for(int i = 0; i < tabs.length; i++) {
							if(v.getId() == tabs[i]) {
								try{
									selectTab(i, editTarget instanceof MultiSlider ? 2 : 0);
									if(dialogMotionListener != null) {
										dialogMotionListener.onTabSelected(i);
									}
								}catch(Exception e){}
							}
						}
					}
				});
				// A long click on the first three tabs calls setMenuVisible(false), which shows
				// the copy/paste/clear/XML menu in place of the tab's content.
				if(i < 3) {
					findViewById(tabs[i]).setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							setMenuVisible(false);
							return true;
						}
					});
				}
			}

			// All twelve spinners share one listener that branches on the spinner id and edits
			// midiBytes in place; the id order in this array has no effect.
			int[] spinnerIds = new int[] {ViewIds.pe_sp_ch, ViewIds.pe_sp_bch, ViewIds.pe_sp_type, ViewIds.pe_sp_done, ViewIds.pe_sp_dtwo, ViewIds.pe_sp_bmsb, ViewIds.pe_sp_blsb, ViewIds.pe_sp_prg, ViewIds.pe_sp_daw, ViewIds.pe_sp_appnav, ViewIds.pe_sp_fmc, ViewIds.pe_sp_doo};
			for(int i = 0; i < spinnerIds.length; i++) {
				Spinner sp = findViewById(spinnerIds[i]);
				sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
						try{
							// Channel change: a message of up to three bytes has a single status
							// byte, so only its low nibble changes; a longer sequence gets the new
							// channel in every byte with the high bit set. For example B0 00 00 C0
							// 05 with position 2 becomes B2 00 00 C2 05.
							if(parent.getId() == ViewIds.pe_sp_ch || parent.getId() == ViewIds.pe_sp_bch) {
								if(midiBytes.length <= 3) midiBytes[0] = (byte)((midiBytes[0] & 0xF0) | position);
								else for(int i = 0; i < midiBytes.length; i++) {
									if((midiBytes[i] & 0x80) != 0)
										midiBytes[i] = (byte)((midiBytes[i] & 0xF0) | position);
								}
							} else if(parent.getId() == ViewIds.pe_sp_type) {					
								// The type spinner mixes plain channel message types with entries
								// that open other panels; those entries are matched by the text
								// they contain and reset their value spinner, and the panel
								// argument is 0 for target types 0 and 1 and 2 otherwise.
								String s = parent.getSelectedItem().toString();
								if(s.indexOf("Data Off") != -1) {
									showMidiTypePanel(6, ((targetId & 3) <= 1 ) ? 0 : 2, editTarget);
									((Spinner)findViewById(ViewIds.pe_sp_doo)).setSelection(0);
								} else if(s.indexOf("MIDI Channel") != -1) {
									showMidiTypePanel(5, ((targetId & 3) <= 1 ) ? 0 : 2, editTarget);
									((Spinner)findViewById(ViewIds.pe_sp_fmc)).setSelection(0);
									((CheckBox)findViewById(ViewIds.pe_mcdoo_all)).setChecked(false);
								} else if(s.indexOf("App Navigation") != -1) {
									showMidiTypePanel(4, ((targetId & 3) <= 1 ) ? 0 : 2, editTarget);
									((Spinner)findViewById(ViewIds.pe_sp_appnav)).setSelection(0);
								} else if(s.indexOf("DAW Control") != -1) {
									showMidiTypePanel(3, ((targetId & 3) <= 1 ) ? 0 : 2, editTarget);
									((Spinner)findViewById(ViewIds.pe_sp_daw)).setSelection(0);
								} else if(s.indexOf("Sysex") != -1) {
									showMidiTypePanel(2, ((targetId & 3) > 1) ? 2 : 0, editTarget);
								} else if(s.indexOf("Bank") != -1) {
									// Choosing Bank resets the LSB and program spinners; position
									// 128 in the LSB spinner stands for no LSB byte, as the
									// byte-count logic for bank messages shows.
									showMidiTypePanel(1, ((targetId & 3) <= 1) ? 0 : 2, editTarget);
									((Spinner)findViewById(ViewIds.pe_sp_bmsb)).setSelection(0);
									((Spinner)findViewById(ViewIds.pe_sp_blsb)).setSelection(128);
									((Spinner)findViewById(ViewIds.pe_sp_prg)).setSelection(0);
								} else {
									//program change and channel pressure carry one data byte only
									boolean two = (s.indexOf("Prg") == 0) || (s.indexOf("Ch.") == 0);
									// Data 2 is hidden rather than removed so that the row keeps
									// its layout; the array is cut to two bytes so that saveEdits
									// does not store a stale third byte.
									findViewById(ViewIds.midi_text_3).setVisibility(two ? View.INVISIBLE : View.VISIBLE);
									findViewById(ViewIds.pe_sp_dtwo).setVisibility(two ? View.INVISIBLE : View.VISIBLE);
									if(two && midiBytes.length > 2) {
										midiBytes = new byte[]{midiBytes[0], midiBytes[1]};
									}
									// The list starting with "Poly" is the MultiSlider list, so
									// its position 0 maps to status 0xA0, while the LaunchPad list
									// starts at 0x80. For example position 1 gives 0x90 for a
									// LaunchPad and 0xB0 for a MultiSlider, and the low nibble
									// keeps the channel.
									int d2 = (parent.getItemAtPosition(0).toString().startsWith("Poly")) ? 0xA : 0x8;
									midiBytes[0] = (byte) ((((position + d2) << 4)) | (midiBytes[0] & 0xF));
								}
							} else if(parent.getId() == ViewIds.pe_sp_done) {
								midiBytes[1] = (byte)position;
							} else if(parent.getId() == ViewIds.pe_sp_dtwo) {
								// Data 2 may be chosen after a one-byte type, so the array is
								// grown to three bytes first and any existing data 1 is kept.
								if(midiBytes.length < 3) midiBytes = new byte[]{midiBytes[0], (byte)(midiBytes.length == 2 ? midiBytes[1] : 0), 0x00};
								midiBytes[2] = (byte)position;
							} else if(parent.getId() == ViewIds.pe_sp_bmsb) {
								// Byte 2 is the value of the bank select MSB controller; the
								// message is B0 00 msb, with the controller number in byte 1.
								midiBytes[2] = (byte)position;
							} else if(parent.getId() == ViewIds.pe_sp_blsb || parent.getId() == ViewIds.pe_sp_prg) {
								// Rebuilds the bank sequence from the two spinners, where position
								// 128 omits that part. With LSB 5 and program 10 the count is 5 +
								// 2 = 7, giving Bn 00 msb 20 05 Cn 0A; with LSB 128 and program 10
								// it is 5, giving Bn 00 msb Cn 0A; with both at 128 only Bn 00 msb
								// remains. Controller 0x20 is the standard bank select LSB.
								int blsb = ((Spinner)findViewById(ViewIds.pe_sp_blsb)).getSelectedItemPosition();
								int prg = ((Spinner)findViewById(ViewIds.pe_sp_prg)).getSelectedItemPosition();
								int blen = (blsb >= 128 ? 3 : 5);
								blen = (prg < 128 ? blen + 2 : blen);
								if(blen == 7) {
									midiBytes = new byte[]{midiBytes[0], midiBytes[1], midiBytes[2], 0x20, (byte)(blsb), (byte)(((midiBytes[0] & 0xF) | 0xC0)), (byte)prg};									
								} else if(blen == 5) {
									midiBytes = new byte[]{midiBytes[0], midiBytes[1], midiBytes[2], (byte)(blsb >= 128 ? ((midiBytes[0] & 0xF) | 0xc0) : 0x20), blsb < 128 ? (byte)blsb : (byte) prg };
								} else if(blen == 3) {
									midiBytes = new byte[]{midiBytes[0], midiBytes[1], midiBytes[2]};
								}
							} else if(parent.getId() == ViewIds.pe_sp_daw) {
								// DAW commands use an internal 0xFF marker byte with 0x10 for pads
								// and 0x11 for other targets. The title is refilled from the DAW
								// command names only when the pad has no title or a title that
								// isValidTitle sees as generated, so a title typed by the user is
								// kept.
								midiBytes[1] = (byte)(editTarget instanceof LaunchPad ? 0x10 : 0x11);
								midiBytes[2] = (byte)position;
								if(padNode != null && padNode.hasAttribute("title") && !isValidTitle(padNode.getAttribute("title"))) return;
								((TextView)findViewById(ViewIds.pad_title)).setText(ObjectTunnel.currentDaw().buildNames(5)[position]);
							} else if(parent.getId() == ViewIds.pe_sp_appnav) {
								// App navigation uses 19 (0x13) as byte 1 and the screen index as
								// byte 2; the title comes from the activity's valueLabels, and a
								// failed lookup leaves the title unchanged. The early return skips
								// the outer catch.
								midiBytes[1] = (byte)19;
								midiBytes[2] = (byte)position;
								try{
									String title = activity.valueLabels[position];
									EditText et = (EditText)findViewById(ViewIds.pad_title);
									if(title.length() > 0 && ((byte)title.getBytes()[0] & 0xFF) == 0xEF) et.setTypeface(typeface);
									et.setText(title);
								}catch(Exception e){};
								return;
							} else if(parent.getId() == ViewIds.pe_sp_fmc) {
								// Global MIDI channel uses 20 (0x14) with the channel index in the
								// low five bits and 0x20 set when the apply-to-all box is checked.
								// Position 16 is titled "Org.Ch." and any other position "Ch."
								// plus its position plus one, so position 0 gives "Ch.1".
								midiBytes[1] = 20;
								midiBytes[2] = (byte)position;
								if(((CheckBox)findViewById(ViewIds.pe_mcdoo_all)).isChecked()) {
									midiBytes[2] |= 0x20;
								}
								if(padNode != null && padNode.hasAttribute("title") && !isValidTitle(padNode.getAttribute("title"))) return;
								if(parent.getSelectedItemPosition() == 16) ((TextView)findViewById(ViewIds.pad_title)).setText("Org.Ch.");
								else ((TextView)findViewById(ViewIds.pad_title)).setText("Ch." + (parent.getSelectedItemPosition() + 1));
							} else if(parent.getId() == ViewIds.pe_sp_doo) {
								// Global data offset uses 21 (0x15) with the offset as byte 2, and
								// the generated title is "Offs." followed by the position.
								midiBytes[1] = 21;
								midiBytes[2] = (byte)position;
								if(padNode != null && padNode.hasAttribute("title") && !isValidTitle(padNode.getAttribute("title"))) return;
								((TextView)findViewById(ViewIds.pad_title)).setText("Offs." + parent.getSelectedItemPosition());
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0){}
				});
			}
			//load settings from previous session
			editFlags = activity.getIntPref("pe_flags", 0);
			post(new Runnable() {
				@Override
				public void run(){
					refreshSpinners();
				}
			});



			// A click on a panel label cycles the number format of the spinner below it. The label
			// text picks the spinner: "Data..." labels map to data 1 or data 2, and the bank
			// panel's labels map to MSB, LSB or program; the "Type" label does nothing and an
			// empty label returns at once.
			TextView.OnClickListener l = new TextView.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						String s = ((TextView)v).getText().toString();
						if(s.length() == 0) return;
						Spinner sp = (Spinner)findViewById(s.startsWith("Data") ? ViewIds.pe_sp_done : ViewIds.pe_sp_blsb);
						if(v.getId() == ViewIds.midi_text_3) sp = (Spinner)findViewById(s.startsWith("Data") ? ViewIds.pe_sp_dtwo : ViewIds.pe_sp_prg);
						if(v.getId() == ViewIds.midi_text_1) {
							if(s.startsWith("Type")) {
								return;
							} else {
								sp = (Spinner)findViewById(ViewIds.pe_sp_bmsb);
							}
						}

						// The old position is restored after the adapter swap, so only how the
						// value is shown changes and midiBytes is left alone.
						int oldSelection = sp.getSelectedItemPosition();
						boolean dec = (v.getId() == ViewIds.midi_text_2);
						String[] vals = null;
						int mode = 0;

						// Bank spinners switch only between the decimal and hex "plus" lists,
						// which keep the extra position 128 for "none"; the chosen format goes
						// into that spinner's two-bit field of editFlags as 0 or 1.
						if(sp.getId() == ViewIds.pe_sp_bmsb || sp.getId() == ViewIds.pe_sp_blsb || sp.getId() == ViewIds.pe_sp_prg) {
							if(sp.getAdapter().getItem(0).toString().indexOf("0x") == 0) {
								vals = res.getStringArray(R.array.midiValues_plus);
								if(sp.getId() == ViewIds.pe_sp_bmsb) editFlags &= (0xFFFFFCFF);
								else if(sp.getId() == ViewIds.pe_sp_blsb) editFlags &= (0xFFFFFF3F);
								else editFlags &= (0xFFFFFFCF);
							} else {
								vals = res.getStringArray(R.array.midiValues_hex_plus);
								if(sp.getId() == ViewIds.pe_sp_bmsb) editFlags = (editFlags & (0xFFFFFCFF)) | 0x100;
								else if(sp.getId() == ViewIds.pe_sp_blsb) editFlags = (editFlags & (0xFFFFFF3F)) | 0x40;
								else editFlags = (editFlags & (0xFFFFFFCF)) | 0x10;
							}
						} else {
							// Data spinners cycle through formats by their current first item: hex
							// becomes notes for data 1 (field value 2) or decimal for data 2,
							// notes become decimal (0) and decimal becomes hex (1). For example
							// data 1 goes from decimal to hex to notes and back to decimal,
							// writing 1, 2 and 0 into bits 2-3.
							vals = res.getStringArray(R.array.midiValues_hex);
							if(sp.getAdapter().getItem(0).toString().indexOf("0x") == 0) {
								if(dec) {
									vals = res.getStringArray(R.array.notes);
									mode = 2;
								} else {
									vals = res.getStringArray(R.array.midiValues_dec);
								}
							} else if(sp.getAdapter().getItem(0).toString().indexOf("C") == 0) {
								vals = res.getStringArray(R.array.midiValues_dec);
							} else {
								mode = 1;
							}
							editFlags = (editFlags & (dec ? 0xFFFFFFF3 : 0xFFFFFFFC)) | (mode << (dec ? 2 : 0));
						}		

						ArrayAdapter newValues = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, vals);
						newValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sp.setAdapter(newValues);
						sp.setSelection(oldSelection);
					}catch(Exception e){};
				}
			};

			findViewById(ViewIds.midi_text_1).setOnClickListener(l);
			findViewById(ViewIds.midi_text_2).setOnClickListener(l);
			findViewById(ViewIds.midi_text_3).setOnClickListener(l);
			// Resets to a default channel message, a note on 0x90 0x24 0x7F for target types 0 and
			// 1 or a controller 0xB0 0x07 0x7F otherwise, and shows the standard panel; in a
			// KeyboardActivity types up to 2 get panel argument 0.
			findViewById(ViewIds.pe_midi_freerev).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					midiBytes = (targetId & 3) < 2 ? new byte[]{(byte)0x90, (byte)0x24, 0x7F} : new byte[]{(byte)0xB0, (byte)0x7, 0x7F};
					showMidiTypePanel(0, (targetId & 3) < (activity instanceof KeyboardActivity ? 3 : 2) ? 0 : 2, editTarget);
				}
			});

			((CheckBox)findViewById(ViewIds.pe_mcdoo_all)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton btn, boolean checked){
					if(midiBytes == null || midiBytes.length < 2) return;
					if(checked) midiBytes[2] |= 0x20;
					else midiBytes[2] &= 0x1f;
				}
			});

			//pad colors
			int[] colorButtons = new int[] {ViewIds.col_pad_bg, ViewIds.col_pad_txt, ViewIds.col_pad_hit};
			// Clicking a color button opens a picker that starts from the button's current
			// background, which must be a ColorDrawable. Only changes made on the wheel repaint
			// that button, and they clear the "(Gl.)" text on all three buttons so the colors
			// count as pad colors.
			for(int i = 0; i < colorButtons.length; i++) {
				View v = findViewById(colorButtons[i]);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						final int vid = v.getId();
						colorDialog = new ColorPickerDialog(getContext(), R.style.ColorWheelDialog);
						colorDialog.setContentView(R.layout.colorwheel_dialog);
						colorDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						colorDialog.setInitialColor(new ColorWheel.ColorChangeListener() {
							@Override
							public void onColorChanged(int c, boolean fromWheel) {
								if(!fromWheel) return;
								else {
									findViewById(vid).setBackgroundColor(c);
									int[] cab = new int[]{ViewIds.col_pad_bg, ViewIds.col_pad_txt, ViewIds.col_pad_hit};
									for(int i = 0; i < cab.length; i ++) {
										((Button)findViewById(cab[i])).setText("");
									}
								}
							}
						}, ((ColorDrawable)v.getBackground()).getColor());
						colorDialog.show();
					}
				});
				// A long click on a button without text resets all three buttons to the parent's
				// global colors, marked "(Gl.)", or to the defaults when there are none. Each
				// color entry is hex after the 'x' and goes through Long before the int cast, so
				// "0xFF474747" parses to 4282861383 and casts to the ARGB int 0xFF474747 without
				// overflow.
				v.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v){
						if(((Button)v).getText().length() > 0) return true;
						boolean global = ((Element)padNode.getParentNode()).hasAttribute("color");
						int vid = v.getId();
						int[] cab = new int[] {ViewIds.col_pad_bg, ViewIds.col_pad_txt, ViewIds.col_pad_hit};
						if(global) {
							String[] colors = (((Element)padNode.getParentNode()).getAttribute("color")).split(",");
							for(int i = 0; i < cab.length; i ++) {
								findViewById(cab[i]).setBackgroundColor((int)Long.parseLong(colors[i].substring(colors[i].indexOf("x") + 1), 16));
								((Button)findViewById(cab[i])).setText("(Gl.)");
							}
						} else {
							for(int i = 0; i < cab.length; i ++) {
								findViewById(cab[i]).setBackgroundColor( i == 0 ? defaultBgColor : ( i == 1 ? defaultTextColor : defaultHitColor));
								((Button)findViewById(cab[i])).setText("");
							}
						}
						return true;
					}
				});
			}
			findViewById(ViewIds.global_colors).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					Toast.makeText(getContext(), "Select a pad, set its colors and submit with the 'Apply to all' box checked to set global colors. Longclick here to clear.", Toast.LENGTH_LONG).show();
				}
			});
			// Clearing sets the three global swatches to 0, transparent, which saveEdits reads as
			// a sum of 0 and uses to remove the parent's "color"; the pad buttons go back to their
			// defaults only when the pad has no color of its own.
			findViewById(ViewIds.global_colors).setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					int[] cab = new int[] {ViewIds.col_pad_bg, ViewIds.col_pad_txt, ViewIds.col_pad_hit};
					for(int i = 0; i < 3; i++) {
						((ViewGroup)v).getChildAt(i).setBackgroundColor(0);
					}
					for(int i = 0; i < cab.length; i ++) {
						if(!padNode.hasAttribute("color")) {
							findViewById(cab[i]).setBackgroundColor( i == 0 ? defaultBgColor : ( i == 1 ? defaultTextColor : defaultHitColor));
						}
						((Button)findViewById(cab[i])).setText(i == 1 ? "-" : "");
					}
					return true;
				}
			});

			// The menu button toggles between the current tab's content and the
			// copy/paste/clear/XML menu.
			int[] actions = new int[] {ViewIds.pe_menu};
			for(int i = 0; i < actions.length; i++) {
				findViewById(actions[i]).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						toggleMenu();
					}
				});
			}

			//presets
			((Spinner)findViewById(ViewIds.lp_presets)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
					try {
						findViewById(ViewIds.lp_presets_ch).setVisibility(position > 0 && activity instanceof XYPadActivity ? View.VISIBLE : View.GONE);
						((Spinner)findViewById(ViewIds.lp_presets_ch)).setSelection(position == 4 ? 9 : 0);
						boolean scale = position == 10 || position == 11, chrom = position >= 6;
						findViewById(ViewIds.lp_preset_scale).setVisibility(scale ? View.VISIBLE : View.GONE);
						Spinner silent = findViewById(ViewIds.lp_preset_basenote);
						silent.setVisibility(chrom ? View.VISIBLE : View.GONE);
						if(scale) silent.setSelection(36);
					} catch(Exception e){}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// Below API 21 the radio buttons and check boxes get the older drawables; any missing
			// view only ends this block.
			if(Build.VERSION.SDK_INT < 21) try{
				((RadioButton)findViewById(ViewIds.radio_mom)).setButtonDrawable(Drawables.oldradiobutton);
				((RadioButton)findViewById(ViewIds.radio_tog)).setButtonDrawable(Drawables.oldradiobutton);
				((RadioButton)findViewById(ViewIds.radio_sin)).setButtonDrawable(Drawables.oldradiobutton);
				((CheckBox)findViewById(ViewIds.pe_ata)).setButtonDrawable(Drawables.oldcheckbox);
				((CheckBox)findViewById(ViewIds.ms_inv)).setButtonDrawable(Drawables.oldcheckbox);
				((CheckBox)findViewById(ViewIds.ms_centered)).setButtonDrawable(Drawables.oldcheckbox);
				((CheckBox)findViewById(ViewIds.ms_ins)).setButtonDrawable(Drawables.oldcheckbox);
				((CheckBox)findViewById(ViewIds.ms_step)).setButtonDrawable(Drawables.oldcheckbox);
				((CheckBox)findViewById(ViewIds.ms_aj)).setButtonDrawable(Drawables.oldcheckbox);
				((CheckBox)findViewById(ViewIds.ms_black)).setButtonDrawable(Drawables.oldcheckbox);
			}catch(Exception e){};

			//slider editor listeners
			Spinner presets;
			try{
				// For slider presets the channel spinner is shown only at positions 2 to 5 and 7.
				// In a KeyboardActivity this listener is not set, and the block below hides that
				// spinner and loads the keyboard preset list.
				presets = (Spinner)findViewById(ViewIds.ms_presets);
				if(!(activity instanceof KeyboardActivity)) {
					presets.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
							try{
								findViewById(ViewIds.ms_presets_ch).setVisibility((position > 1 && (position <= 5 || position == 7)) ? View.VISIBLE : View.INVISIBLE);
							}catch(Exception e){}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent){}
					});
				}
			} catch(IndexOutOfBoundsException e) {
				String fullClassName = e.getClass().getName();
				Toast.makeText(getContext(), "Error in xml:\n" + fullClassName.substring(fullClassName.lastIndexOf(".") + 1) + "\n" + e.getMessage() + "\nPlease check in text editor", Toast.LENGTH_LONG).show();
				return;
			} catch(Exception e) {
				e.printStackTrace();
				return;
			}
			if(activity instanceof KeyboardActivity) try{
				findViewById(ViewIds.ms_presets_ch).setVisibility(View.GONE);
				String[] mds = context.getResources().getStringArray(R.array.ms_presets_kb);
				ArrayAdapter newValues = new ArrayAdapter(context, android.R.layout.simple_spinner_item, mds);
				newValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				presets.setAdapter(newValues);
			} catch(Exception e) {}

			try{
				((Spinner)findViewById(ViewIds.ms_type)).setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
						try{
							findViewById(ViewIds.ms_inv).setVisibility(position < 2 ? View.VISIBLE : View.GONE);
							findViewById(ViewIds.ms_inv_label).setVisibility(position < 2 ? View.VISIBLE : View.GONE);
							findViewById(ViewIds.ms_aj).setVisibility(position <= 2 ? View.VISIBLE : View.GONE);
							findViewById(ViewIds.ms_aj_label).setVisibility(position <= 2 ? View.VISIBLE : View.GONE);
							findViewById(ViewIds.ms_centered).setVisibility(position == 2 ? View.VISIBLE : View.GONE);
							findViewById(ViewIds.ms_centered_label).setVisibility(position == 2 ? View.VISIBLE : View.GONE);
							findViewById(ViewIds.ms_step).setVisibility(position == 3 ? View.VISIBLE : View.GONE);
							findViewById(ViewIds.ms_step_label).setVisibility(position == 3 ? View.VISIBLE : View.GONE);
							findViewById(ViewIds.ms_black).setVisibility(position == 3 ? View.VISIBLE : View.GONE);
							findViewById(ViewIds.ms_black_label).setVisibility(position == 3 ? View.VISIBLE : View.GONE);
							((CheckBox)findViewById(ViewIds.ms_aj)).setChecked(position == 2 && (!padNode.hasAttribute("mode") || (Integer.parseInt(padNode.getAttribute("mode")) & 2) != 0));
							findViewById(ViewIds.ms_ins).setVisibility(position < parent.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
							findViewById(ViewIds.ms_ins_label).setVisibility(position < parent.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
						}catch(Exception e){}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0){}

				});
				if(activity instanceof KeyboardActivity) {
					findViewById(ViewIds.pe_glfc_label).setVisibility(View.VISIBLE);
					findViewById(ViewIds.pe_glfc).setVisibility(View.VISIBLE);
				}
			} catch(IndexOutOfBoundsException e) {
				String fullClassName = e.getClass().getName();
				Toast.makeText(getContext(), "Error in xml:\n" + fullClassName.substring(fullClassName.lastIndexOf(".") + 1) + "\n" + e.getMessage() + "\nPlease check in text editor", Toast.LENGTH_LONG).show();
				return;
			} catch(Exception e) {
				e.printStackTrace();
				return;
			}

			// Each click moves to the next of the three positions, wrapping to 0, and reports it
			// to the motion listener with an angle of -1.
			Button dp = (Button)findViewById(ViewIds.pe_dlg_pos);
			dp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					dialogPosIndex++;
					if(dialogPosIndex > dialogPosLabels.length-1) dialogPosIndex = 0;
					if(dialogMotionListener != null) dialogMotionListener.onPositionChanged(dialogPosIndex, -1);
					((TextView)v).setText(dialogPosLabels[dialogPosIndex]);
				}
			});
			// In landscape the button is rotated 270 degrees and given 7 dp left and 4 dp bottom
			// padding, scaled by density, so that its label sits in the narrow column.
			if(res.getDisplayMetrics().widthPixels > res.getDisplayMetrics().heightPixels) {
				dp.setRotation(270);
				dp.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				dp.setPadding((int)(7*res.getDisplayMetrics().density), 0, 0, (int)(4*res.getDisplayMetrics().density));
			}

		
			//scale names for pad presets
			Spinner scales = (Spinner)findViewById(ViewIds.lp_preset_scale);
			// The scale names for the preset spinner come from the MIDISubActivity, and
			// applyPreset reads the selected index back as the preset base.
			ArrayAdapter newValues = new ArrayAdapter(context, android.R.layout.simple_spinner_item, ((MIDISubActivity)context).getScaleNames());
			newValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			scales.setAdapter(newValues);

			// An icon font from the app assets is applied to the import and menu buttons, whose
			// labels are glyphs of that font.
			Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");
			((TextView)findViewById(ViewIds.syx_imp_lib)).setTypeface(tf);
			((TextView)findViewById(ViewIds.syx_imp_file)).setTypeface(tf);
			((TextView)findViewById(ViewIds.pe_menu)).setTypeface(tf);

		} catch(IndexOutOfBoundsException e) {
			String fullClassName = e.getClass().getName();
			Toast.makeText(getContext(), "Error in xml:\n" + fullClassName.substring(fullClassName.lastIndexOf(".") + 1) + "\n" + e.getMessage() + "\nPlease check in text editor", Toast.LENGTH_LONG).show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives tab changes and position changes. This class passes -1 for the angle in every call
	 * and -1 for the position after a sysex import.
	 */
	public interface DialogMotionListener {
		void onTabSelected(int idx);
		void onPositionChanged(int pos, int angle);
	}

	/**
	 * Called after the prev/next buttons move to another control, with the target type (targetId &
	 * 3) and the new index.
	 */
	public interface TargetChangeListener {
		void onTargetChanged(int type, int index);
	}

	public void setDialogMotionListener(DialogMotionListener listener) {
		this.dialogMotionListener = listener;
	}

	public void setTargetChangeListener(TargetChangeListener listener) {
		targetChangeListener = listener;
	}

	/**
	 * Called each time the sysex panel opens, so the activity's import callback and both import
	 * buttons are set again for this editor. An imported or library blob is shown as
	 * space-separated bytes in the free entry field, and saveEdits parses that text rather than
	 * midiBytes while the free panel is visible.
	 */
	private void initSysexImport() {
		final MIDISubActivity s = (MIDISubActivity)getContext();
		s.setImportCallback(new MIDISubActivity.MapImportCallback() {
			@Override
			public void onImport(int requestCode, String path, InputStream in) {
				try{
					// The loop reads until read() returns -1 and collects everything read.
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while((n = in.read(buf)) != -1) {
						bout.write(buf, 0, n);
					}
					byte[] imp = bout.toByteArray();
					((EditText)findViewById(ViewIds.pe_midi_freeentry)).setText(DebugLog.formatBytes(imp, " ", false));
					((TextView)findViewById(ViewIds.midi_text_1)).setText(imp.length + " bytes");
					if(dialogMotionListener != null) dialogMotionListener.onPositionChanged(-1, -1);
				}catch(Exception e){e.printStackTrace();};
			}
		});
		findViewById(ViewIds.syx_imp_file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				try{
					// Opens the system document picker for any file type with request code 16433;
					// the picked stream is passed to onImport by the activity that holds the
					// callback registered above.
					Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					s.startActivityForResult(i, 16433);
				}catch(Exception e){};
			}
			
		});
		findViewById(ViewIds.syx_imp_lib).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				 try{
					SysexDatabase h = SysexDatabase.getInstance(getContext());
					// The cursor must provide "_id", "name" and "data" columns: "name" labels the
					// list and "data" holds the blob. It stays open while the dialog is shown and
					// is closed in the dismiss listener.
					final Cursor c = h.getEntries();
					new AlertDialog.Builder(getContext())
					.setTitle("Import From Library")
					.setSingleChoiceItems(c, -1, "name", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which){
							try{
								// The adapter's item id for the clicked row is compared with "_id"
								// while walking the cursor from the first row, so the matching row
								// is found by id and the loop stops at it.
								long selid = ((AlertDialog)d).getListView().getAdapter().getItemId(which);
								c.moveToFirst();
								do {
									int currentid = c.getColumnIndexOrThrow("_id");
									if(c.getInt(currentid) == selid) {
										byte[] binaryData = c.getBlob(c.getColumnIndexOrThrow("data"));
										((EditText)findViewById(ViewIds.pe_midi_freeentry)).setText(DebugLog.formatBytes(binaryData, " ", false));
										((TextView)findViewById(ViewIds.midi_text_1)).setText(binaryData.length + " bytes");
										break;
									}
								} while(c.moveToNext());
								d.dismiss();
							}catch(Exception e){e.printStackTrace();};	
						}
					}).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface d){
							c.close();
						}
					});
				} catch(Exception e) {}
			}
		});
	}
	
	/**
	 * Shows the menu when it is hidden and hides it when it is shown; setMenuVisible takes a
	 * "hide" flag, so its argument is true when the menu entries are currently visible.
	 */
	private void toggleMenu() {
		setMenuVisible(findViewById(ViewIds.pe_menuentries).getVisibility() != View.GONE);
	}
	
	/**
	 * A value of true hides the menu and restores the current tab's content, and false shows the
	 * menu in place of that content; tabs 4 and 5 show the menu without hiding their content, and
	 * tab 3 never shows the menu. The menu listeners are bound only when the menu opens, and
	 * updateMenuButtons then enables each entry for the current tab.
	 */
	private void setMenuVisible(boolean hidden) {
		try{
			switch(selectedTab) {
			case 0: 
				findViewById(ViewIds.pec_midi).setVisibility(hidden ? View.VISIBLE : View.GONE);
				break;
			case 1:
				findViewById(ViewIds.pec_text).setVisibility(hidden ? View.VISIBLE : View.GONE);
				break;
			case 2:
				findViewById(ViewIds.pec_colors).setVisibility(hidden ? View.VISIBLE : View.GONE);
				break;
			case 3: return;
			}

			findViewById(ViewIds.pe_menuentries).setVisibility(hidden ? View.GONE : View.VISIBLE);
			
			if(hidden) return;

			findViewById(ViewIds.pe_menu_copy).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					PadEditor.this.clipboardNode = padNode;
					setMenuVisible(true);
				}
			});
			findViewById(ViewIds.pe_menu_paste).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					// Paste copies only the attributes of the current tab from the clipboard
					// element, then reloads the pad so that the widgets show them; midiBytes is
					// parsed from the pasted "midi" so the reload uses it instead of the old
					// bytes.
					if(clipboardNode == null) return;
					try {
						if(selectedTab == 0) {
							if(clipboardNode.hasAttribute("midi")) {
								padNode.setAttribute("midi", clipboardNode.getAttribute("midi"));
								midiBytes = DebugLog.parseBytes(padNode.getAttribute("midi"));
							}
							if(clipboardNode.hasAttribute("mode")) padNode.setAttribute("mode", clipboardNode.getAttribute("mode"));
							if(clipboardNode.hasAttribute("grp")) padNode.setAttribute("grp", clipboardNode.getAttribute("grp"));
						} else if(selectedTab == 1) {
							if(clipboardNode.hasAttribute("title")) padNode.setAttribute("title", clipboardNode.getAttribute("title"));
							if(clipboardNode.hasAttribute("tf")) padNode.setAttribute("tf", clipboardNode.getAttribute("tf"));
						} else if(selectedTab == 2) {
							if(clipboardNode.hasAttribute("color")) padNode.setAttribute("color", clipboardNode.getAttribute("color"));
							if(clipboardNode.hasAttribute("vc")) padNode.setAttribute("vc", clipboardNode.getAttribute("vc"));
						}
						setMenuVisible(true);
						// For type 2 the reload goes to the multiSlider field and otherwise to the
						// launchPad field, the same choice that the clear entry makes.
						loadPad(targetId & 3, (targetId & 3) == 2 ? multiSlider : launchPad, padIndex, midiBytes, selectedTab, null);

					}catch(Exception e){};
				}
			});
			findViewById(ViewIds.pe_menu_clear).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					try {
						if(selectedTab == 0) {
							padNode.removeAttribute("midi");
							padNode.removeAttribute("mode");
							padNode.removeAttribute("grp");
							// Clear on the MIDI tab removes the attributes and resets midiBytes to
							// the default note on, so the reload shows the standard panel.
							midiBytes = new byte[]{(byte)0x90, (byte)0x24, 0x7F};
						} else if(selectedTab == 1) {
							padNode.removeAttribute("title");
							padNode.removeAttribute("tf");
						} else if(selectedTab == 2) {
							padNode.removeAttribute("color");
							padNode.removeAttribute("vc");
						}
						setMenuVisible(true);
						loadPad(targetId & 3, (targetId & 3) == 2 ? multiSlider : launchPad, padIndex, midiBytes, selectedTab, null);
					}catch(Exception e){};
				}
			});
			findViewById(ViewIds.pe_menu_xml).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						Intent mySearch = new Intent(getContext(), XMLEditor.class);
						// Each attribute becomes a name="value" term, with the value lowercased,
						// spaces removed and HTML-escaped, and the terms are passed as the
						// "search" extra to XMLEditor; for example a title "My Pad" becomes
						// title="mypad".
						NamedNodeMap attributes = padNode.getAttributes();
						String nodeValue;
						String[] edit = new String[attributes.getLength()];
						for(int i = 0; i < edit.length; i++) {
							Attr attribute = (Attr)attributes.item(i);
							nodeValue = attribute.getNodeValue();
							nodeValue = nodeValue.toLowerCase().replace(" ", "");
							edit[i] = (attribute.getNodeName() + "=\"" + TextUtils.htmlEncode(nodeValue) + "\"");
							if(edit[i].indexOf("\n") != -1) {
								// Newlines are written as the &#10; entity so that each term stays
								// on one line.
								edit[i] = edit[i].replace("\n", "&#10;");
							}
						}

						mySearch.putExtra("search", edit);
						getContext().startActivity(mySearch);
						setMenuVisible(true);
					}catch(Exception e){e.printStackTrace();};
				}
			});
			
			updateMenuButtons();
		} catch(Exception e) {}
	}
	
	/**
	 * Brings five value spinners into the formats stored in editFlags. Spinner i reads field
	 * (editFlags >> (8 - 2i)) & 3, so the bank MSB at i=0 reads bits 8-9 and data 2 at i=4 reads
	 * bits 0-1. The refresh flag is true when the first item already matches the stored format,
	 * and only spinners that do not match get a new adapter, with their old position kept.
	 */
	private void refreshSpinners() {
		try{
			int[] spinnerIds = new int[] {ViewIds.pe_sp_bmsb, ViewIds.pe_sp_blsb, ViewIds.pe_sp_prg, ViewIds.pe_sp_done, ViewIds.pe_sp_dtwo};
			for(int i = 0; i < spinnerIds.length; i++) {
				Spinner sp = findViewById(spinnerIds[i]);
				boolean refresh = false;
				int oldSelection = sp.getSelectedItemPosition();
				int val = (editFlags >> (8 - i*2)) & 3;
				String[] vals = null;
				Resources res = getContext().getResources();
				switch(val) {
				case 0:
					refresh = sp.getAdapter().getItem(0).toString().equals("0");
					vals = res.getStringArray(i <= 2 ? R.array.midiValues_plus : R.array.midiValues_dec);
					break;
				case 1: 
					refresh = sp.getAdapter().getItem(0).toString().indexOf("0x") == 0;
					vals = res.getStringArray(i <= 2 ? R.array.midiValues_hex_plus : R.array.midiValues_hex);
					break;
				case 2:
					refresh = sp.getAdapter().getItem(0).toString().indexOf("C") == 0;
					vals = res.getStringArray(R.array.notes);
					break;
				default:
					refresh = false;
				}

				if(!refresh) {
					ArrayAdapter newValues = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, vals);
					newValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp.setAdapter(newValues);
					sp.setSelection(oldSelection);
				}
			}
		} catch(Exception e) {}
	}

	/**
	 * Dismisses any color dialog, with a missing one ignored, and clears the pad highlight only
	 * when the edit is applied; it always saves the format flags so the next session restores
	 * them.
	 */
	void closeEditor(boolean apply) {
		try{colorDialog.dismiss();}catch(Exception e){};
		if(apply)try{launchPad.setValueAt(-1, (byte)0);}catch(Exception e){}
		if(apply)try{multiSlider.setValueAt(-1, (byte)0);}catch(Exception e){}
		try{activity.saveIntPref("pe_flags", editFlags);}catch(Exception e){};
	}
	
	/**
	 * Copy and clear depend on whether the edited element holds the current tab's attributes, and
	 * paste on whether the clipboard element does; enabled entries get light text and disabled
	 * ones dark grey.
	 */
	private void updateMenuButtons() {
		findViewById(ViewIds.pe_menu_copy).setEnabled(hasTabValue(padNode));
		((Button)findViewById(ViewIds.pe_menu_copy)).setTextColor(hasTabValue(padNode) ? 0xFFCCCCCC : 0xFF666666);
		findViewById(ViewIds.pe_menu_clear).setEnabled(hasTabValue(padNode));
		((Button)findViewById(ViewIds.pe_menu_clear)).setTextColor(hasTabValue(padNode) ? 0xFFCCCCCC : 0xFF666666);
		findViewById(ViewIds.pe_menu_paste).setEnabled(hasTabValue(clipboardNode));
		((Button)findViewById(ViewIds.pe_menu_paste)).setTextColor(hasTabValue(clipboardNode) ? 0xFFCCCCCC : 0xFF666666);
	}

	/**
	 * Returns true for titles of the kind this editor generates, so the spinner listeners may
	 * overwrite them, and false for text the user typed. Examples: "42" is an integer; "C#1" has
	 * at most three characters and ends in a digit; "36 (C1)" has an integer before "("; "Ch.3"
	 * and "Offs.4" match a prefix; "Hello" returns false.
	 */
	boolean isValidTitle(String title) {
		try{
			Integer.parseInt(title);
			return true;
		}catch(NumberFormatException e){};
		//symbols for strings like C#1 (ok for strings with 3 chars or less)
		if(title.length() <= 3) try{ Integer.parseInt(title.substring(title.length()-1)); return true;}catch(NumberFormatException e){};
		if(title.indexOf("(") != -1) try{Integer.parseInt(title.substring(0, title.indexOf("(")).trim()); return true;}catch(NumberFormatException e){return (title.startsWith("(MCU"));};
		return (title.startsWith("Prg.") || title.startsWith("Bank ") || title.startsWith("Ch.") || (title.startsWith("Org.") || (title.startsWith("Off"))));
	}
	
	//call with null midi bytes to read them from the pad's xml node
	void loadPad(int type, PreferenceNode editTarget, int pad, byte mb[], int tab, int[] colors) {
		//check if we were working on other target type
		if(this.editTarget != null &&  (targetId & 3) != type) {
			this.editTarget.setEditMode(false);
		}
		if(pad >= 0) {
			if((pad & (1 << 8)) != 0) try{saveEdits();}catch(Exception e){};
		}
		
		if(pad >= 0) {
			pad &= 255;
			targetId = type |(pad << 8);
			// The element is created when missing, so the editor can always write attributes to
			// the selected pad.
			padNode = XmlUtils.findOrCreateElement(editTarget.getXMLNode(), editTarget.getNodeName(), pad, true);
		} else targetId = type;
		if(mb != null) {
			originalMidi = mb;
			midiBytes = new byte[mb.length];
			System.arraycopy(mb, 0, midiBytes, 0, mb.length);
		}
		else if(padNode != null) try {
			// A missing or empty "midi" attribute, and any parse failure, gives the default note
			// on 0x90 0x24 0x7F.
			if(!padNode.hasAttribute("midi") || padNode.getAttribute("midi").length() <= 0) originalMidi = new byte[] {(byte)0x90, (byte)0x24, (byte)0x7f};
			else originalMidi = DebugLog.parseBytes(padNode.getAttribute("midi"));
			midiBytes = new byte[originalMidi.length];
			System.arraycopy(originalMidi, 0, midiBytes, 0, originalMidi.length);
		} catch(Exception e) {
			originalMidi = new byte[] {(byte)0x90, (byte)0x24, (byte)0x7f};
			midiBytes = new byte[] {(byte)0x90, (byte)0x24, (byte)0x7f};
		}

		if(midiBytes == null || midiBytes.length == 0) { 
			originalMidi =  new byte[] {(byte)0x90, (byte)0x24, (byte)0x7f};
			midiBytes =  new byte[] {(byte)0x90, (byte)0x24, (byte)0x7f};
		}
		if(midiBytes != null) {
			// Status 0xC0 (program change) and 0xD0 (channel pressure) have a single data byte, so
			// the data 2 label and spinner are hidden for them.
			findViewById(ViewIds.midi_text_3).setVisibility((midiBytes[0] & 0xF0) >= 0xC0 && (midiBytes[0] & 0xF0) < 0xE0 ? View.INVISIBLE : View.VISIBLE);
			findViewById(ViewIds.pe_sp_dtwo).setVisibility((midiBytes[0] & 0xF0) >= 0xC0 && (midiBytes[0] & 0xF0) < 0xE0 ? View.INVISIBLE : View.VISIBLE);
		}
		this.editTarget = editTarget;
		boolean launchpad = (editTarget instanceof LaunchPad);
		boolean multislider = (editTarget instanceof MultiSlider);
		boolean singlePane = true;
		// The target highlights the edited control: index -1 with value 0 clears every highlight,
		// then the chosen index gets value 1.
		if(launchpad) {
			launchPad = (LaunchPad)editTarget;
			launchPad.setValueAt(-1, (byte)0);
			launchPad.setValueAt(pad, (byte)1);
		} else if(multislider) {
			multiSlider = (MultiSlider)editTarget;
			multiSlider.setValueAt(-1, (byte)0);
			multiSlider.setValueAt(pad, (byte)1);
			singlePane = false;
		} else {
			XYPad xyPad = (XYPad)editTarget;
		}
		editTarget.setEditMode(true);
		
		try{ 
			// MultiSlider targets swap pad tabs 2 and 3 for slider tabs 4 and 5 and hide the pad
			// mode and text position controls.
			findViewById(ViewIds.pe_tab_2).setVisibility(singlePane ? View.VISIBLE : View.GONE);
			findViewById(ViewIds.pe_tab_3).setVisibility(singlePane ? View.VISIBLE : View.GONE);
			findViewById(ViewIds.pe_tab_4).setVisibility(!singlePane ? View.VISIBLE : View.GONE);
			findViewById(ViewIds.pe_tab_5).setVisibility(!singlePane ? View.VISIBLE : View.GONE);
			findViewById(ViewIds.pmode_container).setVisibility(singlePane ? View.VISIBLE : View.INVISIBLE);
			findViewById(ViewIds.pe_txt_pos).setVisibility(singlePane ? View.VISIBLE : View.INVISIBLE);
			findViewById(ViewIds.pe_txt_pos_label).setVisibility(singlePane ? View.VISIBLE : View.INVISIBLE);
			findViewById(ViewIds.pe_tab_0).setEnabled(true);
			findViewById(ViewIds.pe_tab_1).setEnabled(true);
			findViewById(ViewIds.pe_tab_4).setEnabled(true);
		}catch(Exception e){}

		if(colors != null) {
			defaultBgColor = colors[0];
			defaultTextColor = colors[1];
			defaultHitColor = colors[2];
		}
		padIndex = pad;
		// The dialog position is set only on the first load: type % 2 in general, and in a
		// KeyboardActivity 0 for type 1, 1 for type 2 and 2 for any other type.
		if(dialogPosIndex < 0) {
			dialogPosIndex = (type % 2);
			if(activity instanceof KeyboardActivity) dialogPosIndex = (type == 1 ? 0 : ( type == 2 ? 1 : 2 ));
			((Button)findViewById(ViewIds.pe_dlg_pos)).setText(dialogPosLabels[dialogPosIndex]);
		}


		// A pad of 255 is treated like a negative pad and labelled as the overlay; otherwise the
		// label is "Pad <type> | <index>" or "Slider #<index>".
		String ptxt = pad >= 0 && pad != 0xFF ? (singlePane ? "Pad " + type + " | " + (pad & 255) : "Slider #" + pad) : "XY Overlay";
		try{((TextView)findViewById(ViewIds.pe_pid)).setText(ptxt);}catch(Exception e){e.printStackTrace();};
		// Prev/next changes padIndex by one, wraps at either end (below 0 goes to the last
		// control, past the last goes to 0), saves the current edits, then reloads with the next
		// element's MIDI bytes and tells the target listener. In an XYPadActivity types 0-1 step
		// through the launchPad pads and other types through the multiSlider controls; in other
		// activities types 0-2 use the launchPad.
		View.OnClickListener padFlipper = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					padIndex = (v.getId() == ViewIds.pe_prev ? padIndex - 1 : padIndex + 1);
					byte[] refMidiBytes = null;
					Element currentPad = null;
					int t = (targetId & 3);
					if(t < (activity instanceof XYPadActivity ? 2 : 3)) {
						if(padIndex < 0) padIndex = launchPad.getNumPads() - 1;
						else if(padIndex > launchPad.getNumPads() - 1) padIndex = 0;
						saveEdits();
						currentPad = XmlUtils.findElement(launchPad.getXMLNode(), "pad", padIndex);
						try{
							String tmpCol[] = currentPad.getAttribute("color").split(",");
							int color[] = new int[3];
							for(int i = 0; i < tmpCol.length; i++) color[i] = Integer.parseInt(tmpCol[i].substring(tmpCol[i].indexOf("x") + 1));
						}catch(Exception e){};
					} else if(multiSlider != null) {
						if(padIndex < 0) padIndex = multiSlider.getXMLNode().getElementsByTagName("control").getLength() - 1;
						else if(padIndex > multiSlider.getXMLNode().getElementsByTagName("control").getLength() - 1) padIndex = 0;
						saveEdits();
						currentPad = XmlUtils.findElement(multiSlider.getXMLNode(), "control", padIndex);
					}
					// If the next element has no parsable "midi", refMidiBytes stays null and
					// loadPad reads the bytes from that element itself.
					try{refMidiBytes = DebugLog.parseBytes(currentPad.getAttribute("midi"));}catch(Exception e){};
					editTarget.setValueAt(-1, (byte)0);
					editTarget.setValueAt(padIndex, (byte)1);
					loadPad(targetId & 3, editTarget, padIndex , refMidiBytes, selectedTab, null);
					if(targetChangeListener != null) targetChangeListener.onTargetChanged((targetId & 3), padIndex);
				}catch(Exception e){};
			}
		};
		try{findViewById(ViewIds.pe_prev).setOnClickListener(padFlipper);}catch(Exception e){};
		try{findViewById(ViewIds.pe_next).setOnClickListener(padFlipper);}catch(Exception e){};
		if(launchpad) {
			// The parent's "grp" selects the global exclusive group; a missing or non-numeric
			// value leaves the spinner as it is.
			try{((Spinner)findViewById(ViewIds.pe_glexgrp)).setSelection(Integer.parseInt(((Element)padNode.getParentNode()).getAttribute("grp")));}catch(Exception e){};
			String[] colorValues = null;
			boolean global = false;
			// The pad's own colors come first; if the pad has none, the parent's colors are used
			// and the buttons are marked "(Gl.)". An entry without "0x" falls back to the colors
			// argument.
			if(padNode.hasAttribute("color")) {
				colorValues = padNode.getAttribute("color").split(",");
			} else if(((Element)padNode.getParentNode()).hasAttribute("color")) {
				global = true;
				colorValues = (((Element)padNode.getParentNode()).getAttribute("color")).split(",");
			}

			int cab[] = new int[] {ViewIds.col_pad_bg, ViewIds.col_pad_txt, ViewIds.col_pad_hit};
			if(colorValues == null || colorValues.length  <= 0) {
				for(int i = 0; i < 3; i ++) {
	 				findViewById(cab[i]).setBackgroundColor(i == 0 ? defaultBgColor : ( i == 1 ? defaultTextColor : defaultHitColor));
				}
			} else {
				for(int i = 0; i < Math.min(colorValues.length, cab.length); i ++) {
					View b = findViewById(cab[i]);
					try{
						b.setBackgroundColor(i < (colorValues.length) && colorValues[i].indexOf("0x") != -1 ? (int)Long.parseLong(colorValues[i].substring(colorValues[i].indexOf("x") + 1), 16) : colors[i]);
						((Button)b).setText(global ? "(Gl.)" : "");
					}catch(Exception e){};
				}
			}
			
			try{
				// Color codes are read from "vc", with "colorcode" as fallback and -1 when absent,
				// for the pad and for its parent. When only the parent has one, the pad spinner's
				// first entry reads "(Global)" instead of "None", and an adapter is rebuilt only
				// if its first item is wrong. Selections are code + 1, so with c = -1 and g = 2
				// the pad spinner selects "(Global)" and the global spinner selects position 3.
				int c  = XmlUtils.getIntAttributeWithFallback(padNode, "vc", "colorcode", -1);
				int g = XmlUtils.getIntAttributeWithFallback((Element)padNode.getParentNode(), "vc", "colorcode", -1);
				boolean none = (g != -1 && c == -1);
				Spinner[] s = new Spinner[] {(Spinner)findViewById(ViewIds.col_vel_code), (Spinner)findViewById(ViewIds.global_vel_code)};
				for(Spinner sp : s) {
					if(sp.getAdapter().getItem(0).toString().indexOf((sp.getId() == ViewIds.col_vel_code && none ? "(Global)" : "None")) < 0) {
						String[] envelopes = launchPad.getColorCodeNames((sp.getId() == ViewIds.col_vel_code && none ? "(Global)" : "None"));
						ArrayAdapter newValues = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, envelopes);
						newValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sp.setAdapter(newValues);
					}
					sp.setSelection((sp.getId() == ViewIds.col_vel_code ? c + 1 : g + 1));
				}
			}catch(Exception e) {e.printStackTrace();};

			try{
				// The global swatches show the parent's colors, and the middle swatch shows "-"
				// when the parent has none.
				ViewGroup vg = (ViewGroup)findViewById(ViewIds.global_colors);
				if(((Element)padNode.getParentNode()).hasAttribute("color")) {
					String[] colors2  = (((Element)padNode.getParentNode()).getAttribute("color")).split(",");
					for(int i = 0; i < 3; i++) {
						View child = vg.getChildAt(i);
						child.setBackgroundColor((int)Long.parseLong(colors2[i].substring((colors2[i].indexOf("x") + 1)), 16));
					}
				}
				((TextView)vg.getChildAt(1)).setText(((Element)padNode.getParentNode()).hasAttribute("color") ? "" : "-");
			}catch(Exception e){};
			
			// The pad "mode" value is used directly as the radio button index: 0 momentary, 1
			// toggle, 2 the third button, matching what saveEdits writes.
			int mode = (padNode.hasAttribute("mode") ? Integer.parseInt(padNode.getAttribute("mode")) : 0);
			((RadioButton)((RadioGroup)findViewById(ViewIds.pmode)).getChildAt(mode)).setChecked(true);

			int sx  = 0;
			if(padNode.hasAttribute("grp")) try{
				sx = (Integer.parseInt(padNode.getAttribute("grp")));
			}catch(NumberFormatException e){};
			Spinner s = (Spinner)findViewById(ViewIds.pe_sp_grp);
			s.setSelection(sx);
			
			// When the parent has a group above 0, the pad group spinner's first entry reads
			// "(Global)" instead of "None", so position 0 means the pad follows the global group.
			global = (((Element)padNode.getParentNode()).hasAttribute("grp") && Integer.parseInt(((Element)padNode.getParentNode()).getAttribute("grp")) > 0);
			if(s.getAdapter().getItem(0).toString().indexOf(global ? "(Global)" : "None") < 0) {
				String[] groups = (global ? new String[] {"(Global)", "1", "2", "3", "4", "5", "6", "7", "8"} : new String[] {"None", "1", "2", "3", "4", "5", "6", "7", "8"});
				ArrayAdapter newValues = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, groups);
				newValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				s.setAdapter(newValues);
			}
			
			findViewById(ViewIds.pe_eg).setVisibility(View.VISIBLE);
		} else {
			// Sliders and the overlay get tabs 0, 1 and 4 only when a real pad index is given;
			// without one the code below jumps to the presets tab.
			findViewById(ViewIds.pe_tab_0).setEnabled(pad >= 0);
			findViewById(ViewIds.pe_tab_1).setEnabled(pad >= 0);
			findViewById(ViewIds.pe_tab_4).setEnabled(pad >= 0);
			findViewById(ViewIds.pe_eg).setVisibility(View.GONE);
			// The overlay case opens the presets tab with preset 1 and returns before titles and
			// MIDI are loaded.
			if(pad < 0 || pad == 0xFF) {
				selectTab(5, type);
				((Spinner)findViewById(ViewIds.ms_presets)).setSelection(1);
				return;
			}
			if(padNode == null) {
				System.out.println("no node " +type +" "+ pad);
				return;
			}
			// The slider "type" attribute is matched to a spinner item by comparing without case
			// after spaces become underscores, so an item "Foo Bar" matches "foo_bar"; the same
			// form is what saveEdits writes.
			String t  = padNode.getAttribute("type");
			SpinnerAdapter sp = ((Spinner)findViewById(ViewIds.ms_type)).getAdapter();
			for(int i = 0; i < sp.getCount(); i++) {
				if(sp.getItem(i).toString().replace(" ", "_").equalsIgnoreCase(t)) ((Spinner)findViewById(ViewIds.ms_type)).setSelection(i);
			}
			
			// Mode bits map to the boxes: bit 0 (1) ms_inv, bit 1 (2) ms_aj, bit 2 (4)
			// ms_centered, bit 4 (16) ms_step, bit 5 (32) ms_black, plus a two-bit field at bits
			// 12-13. Pitch types without a "mode" default to 2.
			int mode;
			if(padNode.hasAttribute("mode")) mode = Integer.parseInt(padNode.getAttribute("mode"));
			else mode = t.indexOf("pitch") != -1 ? 2 : 0;
			
			findViewById(ViewIds.ms_inv).setVisibility(t.indexOf("fader") != -1 ? View.VISIBLE : View.GONE);
			((CheckBox)findViewById(ViewIds.ms_inv)).setChecked((mode & 1) != 0);
			findViewById(ViewIds.ms_inv_label).setVisibility(t.indexOf("fader") != -1 ? View.VISIBLE : View.GONE);
			findViewById(ViewIds.ms_aj).setVisibility(t.indexOf("fader") != -1 || t.indexOf("pitch") != -1 ? View.VISIBLE : View.GONE);
			((CheckBox)findViewById(ViewIds.ms_aj)).setChecked((mode & 2) != 0);
			findViewById(ViewIds.ms_aj_label).setVisibility(t.indexOf("fader") != -1 || t.indexOf("pitch") != -1 ? View.VISIBLE : View.GONE);
			findViewById(ViewIds.ms_step).setVisibility(t.indexOf("drawbar") != -1 ? View.VISIBLE : View.GONE);
			((CheckBox)findViewById(ViewIds.ms_step)).setChecked((mode &  (1 << 4)) != 0);
			findViewById(ViewIds.ms_step_label).setVisibility(t.indexOf("drawbar") != -1 ? View.VISIBLE : View.GONE);
			findViewById(ViewIds.ms_black).setVisibility(t.indexOf("drawbar") != -1 ? View.VISIBLE : View.GONE);
			((CheckBox)findViewById(ViewIds.ms_black)).setChecked((mode &  (1 << 5)) != 0);
			findViewById(ViewIds.ms_black_label).setVisibility(t.indexOf("drawbar") != -1 ? View.VISIBLE : View.GONE);
			// The centered option is shown only for pitch types whose MIDI does not start with
			// status 0xE (pitch bend).
			boolean pw = t.indexOf("pitch") != -1 && !padNode.getAttribute("midi").toLowerCase().startsWith("0xe");
			findViewById(ViewIds.ms_centered).setVisibility(pw ? View.VISIBLE : View.GONE);
			if(pw) ((CheckBox)findViewById(ViewIds.ms_centered)).setChecked((mode & 4) != 0);
			findViewById(ViewIds.ms_centered_label).setVisibility(pw ? View.VISIBLE : View.GONE);
		}
		try{
			// A title whose first encoded byte is 0xEF is shown in the typeface loaded in the
			// constructor.
			String txt = padNode.getAttribute("title");
			EditText et = (EditText)findViewById(ViewIds.pad_title);
			if(txt.length() > 0 && ((byte)txt.getBytes()[0] & 0xFF) == 0xEF) et.setTypeface(typeface);
			
			et.setText(txt);
		} catch(Exception e) {};
		
		try{
			// The low four bits of "tf" are the text size index and the higher bits the position
			// index, so tf=35 (0x23) selects size 3 and position 2.
			if(padNode.hasAttribute("tf")) {
				((Spinner)findViewById(ViewIds.pe_txt_size)).setSelection(Integer.parseInt(padNode.getAttribute("tf")) & 0xf);
				((Spinner)findViewById(ViewIds.pe_txt_pos)).setSelection(Integer.parseInt(padNode.getAttribute("tf")) >> 4);
			} else {
				((Spinner)findViewById(ViewIds.pe_txt_size)).setSelection(0);
				((Spinner)findViewById(ViewIds.pe_txt_pos)).setSelection(0);
			}
		}catch(Exception e){};

		try{
			// The stored "midi" attribute decides the panel, with midiBytes used when the
			// attribute is empty. A short channel message is tested first, so a three-byte B0 00
			// xx bank select opens the standard panel and only longer bank sequences reach the
			// bank branch. The type index is the status nibble minus 8 on a LaunchPad or minus 10
			// elsewhere: 0x92 0x24 0x7F on a pad gives channel index 2 and type 1.
			byte[] txt = XmlUtils.getBytesAttribute(padNode, "midi");

			if(txt == null || txt.length == 0) {
				if(midiBytes != null) txt = midiBytes;
			}
			
			if(txt != null && txt.length > 0) {
				// The radio group is set only for modes other than 0, so loading a momentary pad
				// relies on the selection already in place.
				if(txt.length <= 3 && (txt[0] & 0xFF) < 0xF0) {//channel message
					showMidiTypePanel(0, type, editTarget);
					((Spinner)findViewById(ViewIds.pe_sp_ch)).setSelection((txt[0] & 0xF));
					((Spinner)findViewById(ViewIds.pe_sp_type)).setSelection(((0xFF & txt[0]) >> 4) - (editTarget instanceof LaunchPad ? 8 : 10));
					((Spinner)findViewById(ViewIds.pe_sp_done)).setSelection(txt[1]);
					if(txt.length == 3) ((Spinner)findViewById(ViewIds.pe_sp_dtwo)).setSelection(txt[2]);
					if(padNode.hasAttribute("mode")) {
						int m = Integer.parseInt(padNode.getAttribute("mode"));
						if(m != 0) ((RadioGroup)findViewById(ViewIds.pmode)).check(m == 1 ? ViewIds.radio_tog : ViewIds.radio_sin);
					}
				} else if(txt.length <= 7 && ((txt[0] & 0xf0) == 0xB0) && txt[1] == 0) {//bank / program change
					showMidiTypePanel(1, type, editTarget);
					((Spinner)findViewById(ViewIds.pe_sp_bch)).setSelection((txt[0] & 0xF));
					((Spinner)findViewById(ViewIds.pe_sp_bmsb)).setSelection(txt[2]);
					if(txt.length == 3){
						((Spinner)findViewById(ViewIds.pe_sp_blsb)).setSelection(128);
						((Spinner)findViewById(ViewIds.pe_sp_prg)).setSelection(128);
					} else if(txt.length == 5) {
						// A five-byte bank sequence has either the LSB controller 0x20 or a
						// program change status with its high bit set at byte 3, and the branch
						// picks which spinner gets byte 4 and which is set to 128.
						if((txt[3] & 0x80) ==0) {
							((Spinner)findViewById(ViewIds.pe_sp_blsb)).setSelection(txt[4]);
							((Spinner)findViewById(ViewIds.pe_sp_prg)).setSelection(128);
						} else {
							((Spinner)findViewById(ViewIds.pe_sp_blsb)).setSelection(128);
							((Spinner)findViewById(ViewIds.pe_sp_prg)).setSelection(txt[4]);
						}
					} else if(txt.length == 7) {
						((Spinner)findViewById(ViewIds.pe_sp_blsb)).setSelection(txt[4]);
						((Spinner)findViewById(ViewIds.pe_sp_prg)).setSelection(txt[6]);
					}
				} else if((txt[0] & 0xFF) >= 0xF0 && (txt[0] & 0xFF) < 0xFF) {//sysex
					// Statuses 0xF0 to 0xFE open the free sysex panel; 0xFF is kept for the
					// internal command markers handled below.
					showMidiTypePanel(2, type, editTarget);
					((EditText)findViewById(ViewIds.pe_midi_freeentry)).setText(DebugLog.formatBytes(txt, " ", false));
					((TextView)findViewById(ViewIds.midi_text_1)).setText(txt.length + " bytes");
				} else if((txt[0] & 0xFF) == 0xFF && txt[1] <= 0x12) {//daw
					// Internal DAW commands use 0xFF with byte 1 at most 0x12 and the command
					// index in byte 2; when byte 1 is above 0x10 the double-tap spinner is shown
					// and set from mode bits 12-13.
					showMidiTypePanel(3, type, editTarget);
					((Spinner)findViewById(ViewIds.pe_sp_daw)).setSelection(txt.length > 2 ? txt[2] : 0);
					if(txt[1] > 0x10) {
						findViewById(ViewIds.pe_dbltap).setVisibility(View.VISIBLE);
						int m = padNode.hasAttribute("mode") ? Integer.parseInt(padNode.getAttribute("mode")) : 0;
						((Spinner)findViewById(ViewIds.pe_sp_dbltap)).setSelection((m >> 12) & 3);
					}
				} else if((txt[0] & 0xFF)== 0xFF && txt[1] == 0x13) {//app navigation
					showMidiTypePanel(4, type, editTarget);
					((Spinner)findViewById(ViewIds.pe_sp_appnav)).setSelection(txt[2]);
				} else if((txt[0] & 0xFF) == 0xFF && txt[1] == 0x14) {//global midi channel
					showMidiTypePanel(5, type, editTarget);
					((Spinner)findViewById(ViewIds.pe_sp_fmc)).setSelection(txt[2] & 0x1F);
					((CheckBox)findViewById(ViewIds.pe_mcdoo_all)).setChecked((txt[2] & 0x20) != 0);
				} else if((txt[0] & 0xFF) == 0xFF && txt[1] == 0x15) {//global data offset
					showMidiTypePanel(6, type, editTarget);
					((Spinner)findViewById(ViewIds.pe_sp_doo)).setSelection(txt[2]);
				} 
			}
		}catch(Exception e){e.printStackTrace();};

		// The parent's "fc" is shown one position higher, so spinner position 0 means no "fc"
		// attribute.
		if(activity instanceof KeyboardActivity) {
			int glfc = 0;
			if(((Element)padNode.getParentNode()).hasAttribute("fc")) try{
				glfc = XmlUtils.getHexOrSuffixIntAttribute((Element)padNode.getParentNode(), "fc") + 1;
			} catch(Exception e){}
			((Spinner)findViewById(ViewIds.pe_glfc)).setSelection(glfc);
		}
		// The tab is selected last, after every panel and widget has its values.
		selectTab(tab, type);
	}

	/**
	 * Writes widget states and midiBytes to the element and its parent. It returns {1} when a
	 * preset rebuilt the layout, null when a slider of type "none" was deleted, and midiBytes
	 * otherwise, including after a caught exception. Preset paths return early and set selectedTab
	 * to 0 without touching the element.
	 */
	public byte[] saveEdits() {
		try{
			
			if(editTarget instanceof LaunchPad && ((Spinner)findViewById(ViewIds.lp_presets)).getSelectedItemPosition() > 0) {
				// Pad presets pass only bit 0 of the target type as the mode, the spinner position
				// as the preset and the channel spinner position.
				applyPreset(targetId & 1, 
						((Spinner)findViewById(ViewIds.lp_presets)).getSelectedItemPosition(), 
						((Spinner)findViewById(ViewIds.lp_presets_ch)).getSelectedItemPosition());
				selectedTab = 0;
				return new byte[] {1};
			}
			else if(editTarget instanceof MultiSlider && ((Spinner)findViewById(ViewIds.ms_presets)).getSelectedItemPosition() > 0) {
				activity.applySliderPreset((targetId & 3), ((Spinner)findViewById(ViewIds.ms_presets)).getSelectedItemPosition(), ((Spinner)findViewById(ViewIds.ms_presets_ch)).getSelectedItemPosition());
				selectedTab = 0;
				return new byte[] {1};
			}
			
			// While the free panel is visible the text field is the source, so sysex typed or
			// imported there replaces midiBytes and is stored space-separated; otherwise midiBytes
			// is stored in the comma-separated form.
			if(findViewById(ViewIds.pe_midi_free).getVisibility() == View.VISIBLE) {
				midiBytes = DebugLog.parseBytes(((EditText)findViewById(ViewIds.pe_midi_freeentry)).getText().toString());
				padNode.setAttribute("midi", DebugLog.formatBytes(midiBytes, " ", false));
			} else {
				if(midiBytes != null) padNode.setAttribute("midi", DebugLog.formatBytes(midiBytes, ",", true));
			}

			if(editTarget instanceof LaunchPad) {
				int mode = ((RadioGroup)findViewById(ViewIds.pmode)).getCheckedRadioButtonId();
				if(mode == ViewIds.radio_mom) padNode.removeAttribute("mode");
				else padNode.setAttribute("mode", String.valueOf(mode == ViewIds.radio_tog ? 1 : 2));
				ViewGroup vg = (ViewGroup)findViewById(ViewIds.global_colors);
				// The global swatches are read back as ARGB ints; a sum of 0 means they were
				// cleared to transparent, and then the parent's "color" is removed.
				int bgGlobal = ((ColorDrawable)vg.getChildAt(0).getBackground()).getColor();
				int txGlobal = ((ColorDrawable)vg.getChildAt(1).getBackground()).getColor();
				int hiGlobal = ((ColorDrawable)vg.getChildAt(2).getBackground()).getColor();
				if(bgGlobal + txGlobal + hiGlobal == 0) ((Element)padNode.getParentNode()).removeAttribute("color");
				int tab[] = new int[] {ViewIds.col_pad_bg, ViewIds.col_pad_txt, ViewIds.col_pad_hit};
				int defaults[] = new int[] {defaultBgColor, defaultTextColor, defaultHitColor};
				StringBuffer cbuffer = new StringBuffer();
				// nodeGood counts pad colors that differ from the defaults and nodeGlobal counts
				// those that differ from the global swatches. For example, with global colors set
				// and all three pad colors equal to them, nodeGlobal is 0 and the pad's "color" is
				// removed so the pad inherits the global colors.
				int nodeGood = 0, nodeGlobal = 0;
				for(int i = 0; i < tab.length; i ++) {
					View b = findViewById(tab[i]);
					cbuffer.append("0x");
					int padcol = ((ColorDrawable)b.getBackground()).getColor();
					cbuffer.append(DebugLog.hex(padcol));
					if(i < tab.length - 1) cbuffer.append(",");
					if(padcol != defaults[i]) nodeGood ++;
					if(padcol != ((ColorDrawable)vg.getChildAt(i).getBackground()).getColor()) nodeGlobal ++;
				}
				String padcolor = cbuffer.toString();
				int vc = ((Spinner)findViewById(ViewIds.col_vel_code)).getSelectedItemPosition();
				int vcg = ((Spinner)findViewById(ViewIds.global_vel_code)).getSelectedItemPosition();
				
				// With apply-to-all checked, the pad colors become the parent's "color" when at
				// least one differs from the defaults, the pad color code becomes the parent's
				// "vc", and the swatches are repainted from the stored string. The box is
				// unchecked after saving.
				if(((CheckBox)findViewById(ViewIds.pe_ata)).isChecked()) {//apply to all pads
					((Element)padNode.getParentNode()).getElementsByTagName("pad");
					if(nodeGood != 0) ((Element)padNode.getParentNode()).setAttribute("color", padcolor);
					if(vc == 0) ((Element)padNode.getParentNode()).removeAttribute("vc");
					else ((Element)padNode.getParentNode()).setAttribute("vc", String.valueOf(vc - 1));
					ViewGroup global = (ViewGroup)findViewById(ViewIds.global_colors);
					String[] split = padcolor.split(",");
					for(int i = 0; i < 3; i++) {
						View child = global.getChildAt(i);
						child.setBackgroundColor((int)Long.parseLong(split[i].substring((split[i].indexOf("x") + 1)), 16));
					}
					((TextView)global.getChildAt(1)).setText("");
				} else {//pad by pad
					if(bgGlobal + txGlobal + hiGlobal == 0) {
						if(nodeGood == 0) padNode.removeAttribute("color");
						else padNode.setAttribute("color", padcolor);
					} else {
						if(nodeGlobal == 0) padNode.removeAttribute("color");
						else padNode.setAttribute("color", padcolor);
					}

					// Spinner positions are one higher than the stored codes: position 0 removes
					// "vc" and position n stores n - 1.
					if(vc == 0)  padNode.removeAttribute("vc");
					else if(vc > 0) padNode.setAttribute("vc", String.valueOf(vc - 1));

					if(vcg > 0)  ((Element)padNode.getParentNode()).setAttribute("vc", String.valueOf(vcg - 1));
					else ((Element)padNode.getParentNode()).removeAttribute("vc");
				}

				// App navigation pads never keep an exclusive group; position 0 also removes
				// "grp".
				int glexId = ((Spinner)findViewById(ViewIds.pe_sp_grp)).getSelectedItemPosition();
				if(glexId == 0 || isAppNavigation(midiBytes)) padNode.removeAttribute("grp");
				else padNode.setAttribute("grp", String.valueOf(glexId));

				glexId = ((Spinner)findViewById(ViewIds.pe_glexgrp)).getSelectedItemPosition();
				if(glexId == 0) ((Element)padNode.getParentNode()).removeAttribute("grp");
				else ((Element)padNode.getParentNode()).setAttribute("grp", String.valueOf(glexId));

				((CheckBox)findViewById(ViewIds.pe_ata)).setChecked(false);
			} else if(editTarget instanceof MultiSlider) {
				// The type name is stored in lowercase with underscores. Type "none" removes the
				// control, renumbers the "id" of every remaining control from 0 and returns null
				// before any other attribute is written.
				String ms_type = ((Spinner)findViewById(ViewIds.ms_type)).getSelectedItem().toString().toLowerCase().replace(" ", "_");
				if(ms_type.startsWith("none")) {
					Node pad = padNode.getParentNode();
					pad.removeChild(padNode);
					NodeList nodes = ((Element) pad).getElementsByTagName("control");
					for(int i = 0; i < nodes.getLength(); i++) {
						((Element)nodes.item(i)).setAttribute("id", String.valueOf(i));
					}
					return null;
				}
				// Insert adds a new control before the current one with the current id, then
				// renumbers from that id on, so the current control and all controls after it move
				// up by one. padNode then points to the new control, so every later write in this
				// call goes to it and not to the old one.
				if(((CheckBox)findViewById(ViewIds.ms_ins)).isChecked()) {
					int idx = Integer.parseInt(padNode.getAttribute("id"));
					Element newSlider = XmlUtils.appendElementWithId(padNode.getParentNode(), "control", idx);
					padNode = (Element) padNode.getParentNode().insertBefore(newSlider, padNode);
					padNode.setAttribute("midi", ms_type.startsWith("pitch") ? "0xE0,0x7F,0x7F" : "0xB0,0x00,0x7F");
					padNode.setAttribute("title", " ");
					
					//renumber the following sliders
					NodeList nodes = ((Element) padNode.getParentNode()).getElementsByTagName("control");
					for(int i = idx; i < nodes.getLength(); i++) {
						((Element)nodes.item(i)).setAttribute("id", String.valueOf(i));
					}
					midiBytes = new byte[] {(byte)0xB0, (byte)0x00, (byte)0x7F};
					((CheckBox)findViewById(ViewIds.ms_ins)).setChecked(false);
				}
				// Changing a control to a "space" type clears the title field, so the title step
				// below removes "title" and "tf".
				if(ms_type.startsWith("space") && padNode.getAttribute("type").indexOf("space") < 0) {
					((EditText)findViewById(ViewIds.pad_title)).setText("");
				}
				padNode.setAttribute("type", ms_type);
				// The mode is rebuilt from the boxes with the bit layout loadPad reads; the
				// double-tap field is added only for internal 0xFF 0x11 commands.
				int mode = (((CheckBox)findViewById(ViewIds.ms_inv)).isChecked() ? 1 : 0);
				if(((CheckBox)findViewById(ViewIds.ms_aj)).isChecked()) mode |= 2;
				if(((CheckBox)findViewById(ViewIds.ms_step)).isChecked()) mode |= (1 << 4);
				if(((CheckBox)findViewById(ViewIds.ms_centered)).isChecked()) mode |= 4;
				if(((CheckBox)findViewById(ViewIds.ms_black)).isChecked()) mode |= (1 << 5);
				if((midiBytes[0] & 0xFF) == 0xFF && midiBytes[1] == 0x11) mode |= (((Spinner)findViewById(ViewIds.pe_sp_dbltap)).getSelectedItemPosition() << 12);
				// Pitch types always store "mode", even 0, because loadPad treats a missing mode
				// on a pitch type as 2.
				if(mode > 0 || ms_type.indexOf("pitch") != -1) padNode.setAttribute("mode", String.valueOf(mode));
				else padNode.removeAttribute("mode");
			}

			String pt = ((EditText)findViewById(ViewIds.pad_title)).getText().toString().trim();
			if(pt == null || pt.length() == 0) {
				padNode.removeAttribute("title");
				padNode.removeAttribute("tf");
			}
			else {
				//titles may be given as unicode code points
				String[] codeParts = null;
				int mode = 16;
				if(pt.startsWith("\\u")) codeParts = pt.split("\\\\u");
				else if(pt.startsWith("U+")) codeParts = pt.split("U+");
				else if(pt.startsWith("&#x")) codeParts = pt.split("&#x");
				else if(pt.startsWith("&#")) {
					codeParts = pt.split("&#");
					mode = 10;
				}

				if(codeParts != null) {
					pt = "";
					for(int i = 0; i < codeParts.length; i++) {
						try{
							if(codeParts[i].endsWith(";")) codeParts[i] = codeParts[i].replace(";", "");
							pt += new String(Character.toChars(Integer.parseInt(codeParts[i], mode)));
						}catch(NumberFormatException ne){
							if(codeParts[i].length() > 0) 
								pt += codeParts[i];
						}
					}
				}
				padNode.setAttribute("title", pt);
				// The title format packs size | (position << 4); when both are 0 the attribute is
				// removed.
				int tfs = ((Spinner)findViewById(ViewIds.pe_txt_size)).getSelectedItemPosition();
				int tps = ((Spinner)findViewById(ViewIds.pe_txt_pos)).getSelectedItemPosition();
				if(tfs == 0 && tps == 0) padNode.removeAttribute("tf");
				else  padNode.setAttribute("tf", String.valueOf(tfs | (tps << 4)));
			}
			if(activity instanceof KeyboardActivity) {
				int glfc = ((Spinner)findViewById(ViewIds.pe_glfc)).getSelectedItemPosition();
				if(glfc == 0) ((Element)padNode.getParentNode()).removeAttribute("fc");
				else ((Element)padNode.getParentNode()).setAttribute("fc", String.valueOf(glfc - 1));
			}
		}catch(Exception e){e.printStackTrace();};
		return midiBytes;
	}
	
	private boolean isAppNavigation(byte[] mb) {
		// True only for the three-byte internal app navigation command 0xFF 0x13 <screen>.
		return (mb != null && mb.length == 3 && (mb[0] & 0xFF) == 0xFF && mb[1] == (byte)0x13);
	}

	/**
	 * Tab 0 checks "midi", tab 1 "title" and tab 2 "color" or "vc"; other tabs and a null element
	 * give false.
	 */
	private boolean hasTabValue(Element tabelement) {
		if(tabelement == null) return false;
		if(selectedTab == 0) return tabelement.hasAttribute("midi");
		if(selectedTab == 1) return tabelement.hasAttribute("title");
		if(selectedTab == 2) return tabelement.hasAttribute("color") || tabelement.hasAttribute("vc"); 
		return false;
	}

	/**
	 * Shows the MIDI panel for mode 0 standard, 1 bank, 2 sysex, 3 DAW, 4 app navigation, 5 global
	 * channel or 6 global offset, and replaces midiBytes with that panel's default when the bytes
	 * do not fit it. The type list is first swapped to match the candidate: a list beginning with
	 * a "Poly" entry for MultiSlider and one beginning with a "Note" entry for LaunchPad. mbEdit
	 * lists the ids made visible and mbChange the views hidden at the end.
	 */
	private void showMidiTypePanel(int mode, int type, PreferenceNode candidate) {
		try{
		if(midiBytes[0] < 0xF0) {
			Spinner mt = (Spinner)findViewById(ViewIds.pe_sp_type);
			if(mt.getAdapter().getItem(0).toString().indexOf("Poly") < 0 && (candidate instanceof MultiSlider)) {
				ArrayAdapter newValues = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, getContext().getResources().getStringArray(R.array.MIDITypes_std_plus_lin));
				newValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mt.setAdapter(newValues);
			} else if(mt.getAdapter().getItem(0).toString().indexOf("Note") < 0 && (candidate instanceof LaunchPad)) {
				ArrayAdapter newValues = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, getContext().getResources().getStringArray(R.array.MIDITypes_std_plus));
				newValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mt.setAdapter(newValues);
			}
		}
		}catch(Exception e){};

		try{
			((TextView)findViewById(ViewIds.midi_text_0)).setTextColor(0xFFCCCCCC);
			int mbEdit[] = null;
			View[] mbChange = null;
			
			switch(mode) {
			case 0://std
				
				findViewById(ViewIds.pe_midi_std).setVisibility(View.VISIBLE);
				findViewById(ViewIds.pe_midi_bpc).setVisibility(View.GONE);
				findViewById(ViewIds.pe_midi_daw).setVisibility(View.GONE);
				findViewById(ViewIds.pe_midi_free).setVisibility(View.GONE);
				findViewById(ViewIds.pe_mcdoo).setVisibility(View.GONE);
				findViewById(ViewIds.pmode_container).setVisibility(candidate instanceof LaunchPad ? View.VISIBLE : View.INVISIBLE);
				
				((TextView)findViewById(ViewIds.midi_text_0)).setText("Ch.");
				((TextView)findViewById(ViewIds.midi_text_1)).setText("Type");
				((TextView)findViewById(ViewIds.midi_text_2)).setText("Data 1");
				((TextView)findViewById(ViewIds.midi_text_3)).setText("Data 2");
				
				// The type index is the status nibble minus 8 on a pad or minus 10 elsewhere, and
				// out-of-range values fall back to 1. For example 0xB3 on a pad gives 3, 0xE0 on a
				// slider gives 4, and 0x80 on a slider gives -2, which becomes 1.
				if(midiBytes.length <= 3 && (midiBytes[0] & 0xFF) < 0xF0) {
					int typesel = (candidate instanceof LaunchPad ? ((midiBytes[0] & 0xFF) >> 4) - 8  : ((midiBytes[0] & 0xFF) >> 4) - 10);
					if(typesel < 0 || typesel >= ((Spinner)findViewById(ViewIds.pe_sp_type)).getAdapter().getCount()) typesel = 1;
					((Spinner)findViewById(ViewIds.pe_sp_type)).setSelection(Math.max(0, typesel));
					
					((Spinner)findViewById(ViewIds.pe_sp_done)).setSelection(midiBytes[1]);
					if(midiBytes.length > 2) {
						((Spinner)findViewById(ViewIds.pe_sp_dtwo)).setSelection(midiBytes[2]);
					}
				} else {
					// Bytes that are not a short channel message are replaced by a note on for
					// pads or controller 7 at 0x7F for other targets, and the spinners are set to
					// match.
					midiBytes = candidate instanceof LaunchPad ? new byte[] {(byte)0x90, (byte)0x24, 0x7f} : new byte[] {(byte)0xB0, (byte)0x07, 0x7F};
					((Spinner)findViewById(ViewIds.pe_sp_type)).setSelection(1);
					((Spinner)findViewById(ViewIds.pe_sp_done)).setSelection(candidate instanceof LaunchPad ? 0x24 : 7);
					((Spinner)findViewById(ViewIds.pe_sp_dtwo)).setSelection(0x7f);
				}

				findViewById(ViewIds.pe_midi_freerev).setVisibility(View.INVISIBLE);
				mbEdit = (editTarget instanceof LaunchPad ? new int[] {ViewIds.pe_eg, ViewIds.pe_freepad, ViewIds.pe_freepad_two} : new int[] {ViewIds.pe_freepad, ViewIds.pe_freepad_two});
				mbChange = (editTarget instanceof LaunchPad ? new View[] {findViewById(ViewIds.pe_midi_freeimport), findViewById(ViewIds.pe_dbltap), findViewById(ViewIds.pe_midi_freerev)} : new View[] {findViewById(ViewIds.pe_eg), findViewById(ViewIds.pe_midi_freeimport), findViewById(ViewIds.pe_dbltap), findViewById(ViewIds.pe_midi_freerev)});
				((Spinner)findViewById(ViewIds.pe_sp_ch)).setEnabled(activity instanceof KeyboardActivity ? false : true);
				((TextView)findViewById(ViewIds.midi_text_0)).setTextColor(activity instanceof KeyboardActivity ? 0xFF555555 : 0xFFCCCCCC);
				break;

			case 1://bank change
				findViewById(ViewIds.pe_midi_std).setVisibility(View.GONE);
				findViewById(ViewIds.pe_midi_bpc).setVisibility(View.VISIBLE);
				findViewById(ViewIds.pe_midi_daw).setVisibility(View.GONE);
				findViewById(ViewIds.pmode_container).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.pe_midi_free).setVisibility(View.GONE);
				((TextView)findViewById(ViewIds.midi_text_0)).setText("Ch.");
				findViewById(ViewIds.pe_mcdoo).setVisibility(View.GONE);
				((TextView)findViewById(ViewIds.midi_text_1)).setText("Bank MSB");
				((TextView)findViewById(ViewIds.midi_text_2)).setText("Bank LSB");
				((TextView)findViewById(ViewIds.midi_text_3)).setText("Program");

				// A valid bank sequence has at least five bytes and starts Bn 00; anything else
				// becomes B0 00 00 C0 00, with the LSB spinner at 128 (none) and the MSB and
				// program spinners at 0.
				if(midiBytes.length < 5 || ((midiBytes[0] & 0xf0) != 0xb0 || midiBytes[1] != 0)) {
					midiBytes = new byte[] {(byte)0xB0, (byte)0x00, (byte)0x00, (byte)0xC0, (byte)0x00};
					((Spinner)findViewById(ViewIds.pe_sp_bmsb)).setSelection(0);
					((Spinner)findViewById(ViewIds.pe_sp_blsb)).setSelection(128);
					((Spinner)findViewById(ViewIds.pe_sp_prg)).setSelection(0);
				}
				mbEdit = (editTarget instanceof LaunchPad ? new int[] {ViewIds.pe_eg, ViewIds.pe_freepad, ViewIds.pe_freepad_two, ViewIds.pe_midi_freerev} : new int[] {ViewIds.pe_freepad, ViewIds.pe_freepad_two, ViewIds.pe_midi_freerev});
				mbChange = (editTarget instanceof LaunchPad ? new View[] {findViewById(ViewIds.pe_midi_freeimport), findViewById(ViewIds.pe_dbltap)} : new View[] {findViewById(ViewIds.pe_eg), findViewById(ViewIds.pe_midi_freeimport), findViewById(ViewIds.pe_dbltap)});
				((Spinner)findViewById(ViewIds.pe_sp_bch)).setEnabled(activity instanceof KeyboardActivity ? false : true);
				((TextView)findViewById(ViewIds.midi_text_0)).setTextColor(activity instanceof KeyboardActivity ? 0xFF555555 : 0xFFCCCCCC);
				break;
				
			case 2://free
				findViewById(ViewIds.pe_midi_std).setVisibility(View.GONE);
				findViewById(ViewIds.pe_midi_bpc).setVisibility(View.GONE);
				findViewById(ViewIds.pe_midi_daw).setVisibility(View.GONE);
				findViewById(ViewIds.pmode_container).setVisibility(View.GONE);
				findViewById(ViewIds.pe_mcdoo).setVisibility(View.GONE);
				findViewById(ViewIds.pe_midi_free).setVisibility(View.VISIBLE);
				((TextView)findViewById(ViewIds.midi_text_0)).setText(" Sysex");
				((TextView)findViewById(ViewIds.midi_text_1)).setText("");
				((TextView)findViewById(ViewIds.midi_text_2)).setText("");
				((TextView)findViewById(ViewIds.midi_text_3)).setText("");
				

				// A channel message is replaced by the minimal sysex frame F0 00 00 00 F7 and
				// written to the text field, which saveEdits parses while this panel is visible.
				if((midiBytes[0] & 0xFF) < 0xF0) {
					midiBytes = new byte[] {(byte)0xF0, (byte)0x00, 0x00, 0x00, (byte)0xF7};
					((TextView)findViewById(ViewIds.pe_midi_freeentry)).setText(DebugLog.formatBytes(midiBytes, " ", false));
				}

				initSysexImport();

				// On API 18 and above the import controls are shown; below it they are hidden and
				// the second spacer is hidden too.
				if(Build.VERSION.SDK_INT >= 18) {
					mbEdit = (editTarget instanceof LaunchPad ? new int[] {ViewIds.pe_eg, ViewIds.pe_midi_freeimport, ViewIds.pe_midi_freerev} : new int[] {ViewIds.pe_midi_freeimport, ViewIds.pe_midi_freerev});
					mbChange = (editTarget instanceof LaunchPad ? new View[] {findViewById(ViewIds.pe_dbltap), findViewById(ViewIds.pe_freepad), findViewById(ViewIds.pe_freepad_two)} : new View[] {findViewById(ViewIds.pe_eg), findViewById(ViewIds.pe_dbltap), findViewById(ViewIds.pe_freepad), findViewById(ViewIds.pe_freepad_two)});
				} else {
					mbEdit = (editTarget instanceof LaunchPad ? new int[] {ViewIds.pe_eg, ViewIds.pe_freepad, ViewIds.pe_midi_freerev} : new int[] {ViewIds.pe_freepad, ViewIds.pe_midi_freerev});
					mbChange = (editTarget instanceof LaunchPad ? new View[] {findViewById(ViewIds.pe_midi_freeimport), findViewById(ViewIds.pe_dbltap), findViewById(ViewIds.pe_freepad_two)} : new View[] {findViewById(ViewIds.pe_eg), findViewById(ViewIds.pe_midi_freeimport), findViewById(ViewIds.pe_dbltap), findViewById(ViewIds.pe_freepad_two)});
				}
				break;

			case 3://daw
				findViewById(ViewIds.pe_midi_daw).setVisibility(View.VISIBLE);
				findViewById(ViewIds.pe_midi_std).setVisibility(View.GONE);
				findViewById(ViewIds.pe_midi_bpc).setVisibility(View.GONE);
				findViewById(ViewIds.pmode_container).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.pe_midi_free).setVisibility(View.GONE);
				findViewById(ViewIds.pe_mcdoo).setVisibility(View.GONE);
				((TextView)findViewById(ViewIds.midi_text_0)).setText(" DAW");
				((TextView)findViewById(ViewIds.midi_text_1)).setText("Command");
				((TextView)findViewById(ViewIds.midi_text_2)).setText("");
				((TextView)findViewById(ViewIds.midi_text_3)).setText("");

				((Spinner)findViewById(ViewIds.pe_sp_appnav)).setVisibility(View.GONE);

				// Any status below 0xFF becomes the internal DAW command 0xFF, 0x10 for pads or
				// 0x11 for others, with index 0, and the element's "midi" is updated at once.
				if((midiBytes[0] & 0xFF) < 0xFF) {
					midiBytes = new byte[] {(byte)0xFF, (byte)(candidate instanceof LaunchPad ? 0x10 : 0x11), 0x00};
					if(padNode != null) padNode.setAttribute("midi", "0xFF,0x" +DebugLog.hex(candidate instanceof LaunchPad ? 0x10 : 0x11)+ ",0x00");
				}
				Spinner daw = ((Spinner)findViewById(ViewIds.pe_sp_daw));
				// The command list is built while the adapter is empty or holds the other target type's list.
				if(daw.getAdapter() == null || daw.getAdapter().getCount() <= 0 || (candidate instanceof LaunchPad) == daw.getAdapter().getItem(0).toString().equals("Ch.1 Volume")) {
					String[] cmds = null;
					if(candidate instanceof LaunchPad) {
						if(ObjectTunnel.currentDaw().getMode() != 3) cmds = ObjectTunnel.currentDaw().buildNames(5);
						else {
							cmds = new String[ObjectTunnel.currentDaw().buildNames(5).length + 8];
							System.arraycopy(ObjectTunnel.currentDaw().buildNames(5), 0, cmds, 0, cmds.length - 8);
							for(int loc = 0; loc < 8; loc++) cmds[cmds.length - 8 + loc] = "Locator " + (loc + 1);
						}
					} else cmds = new String[] {"Ch.1 Volume", "Ch.2 Volume", "Ch.3 Volume", "Ch.4 Volume", "Ch.5 Volume", "Ch.6 Volume", "Ch.7 Volume", "Ch.8 Volume", "Mst. Volume"};
					ArrayAdapter newValues = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, cmds);
					newValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					daw.setAdapter(newValues);
				}
				daw.setVisibility(View.VISIBLE);
				mbEdit = (editTarget instanceof LaunchPad ? new int[] {ViewIds.pe_eg, ViewIds.pe_freepad, ViewIds.pe_freepad_two, ViewIds.pe_midi_freerev} : new int[] {ViewIds.pe_eg, ViewIds.pe_dbltap, ViewIds.pe_midi_freerev});
				mbChange = (editTarget instanceof LaunchPad ? new View[] {findViewById(ViewIds.pe_midi_freeimport), findViewById(ViewIds.pe_dbltap)} : new View[] {findViewById(ViewIds.pe_eg), findViewById(ViewIds.pe_midi_freeimport), findViewById(ViewIds.pe_freepad), findViewById(ViewIds.pe_freepad_two)});
				break;

			case 4://app navigation
				findViewById(ViewIds.pe_midi_daw).setVisibility(View.VISIBLE);
				findViewById(ViewIds.pe_midi_std).setVisibility(View.GONE);
				findViewById(ViewIds.pe_midi_bpc).setVisibility(View.GONE);
				findViewById(ViewIds.pmode_container).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.pe_midi_free).setVisibility(View.GONE);
				findViewById(ViewIds.pe_mcdoo).setVisibility(View.GONE);
				((TextView)findViewById(ViewIds.midi_text_0)).setText(" App");
				((TextView)findViewById(ViewIds.midi_text_1)).setText("Screen");
				((TextView)findViewById(ViewIds.midi_text_2)).setText("");
				((TextView)findViewById(ViewIds.midi_text_3)).setText("");
				
				findViewById(ViewIds.pe_sp_daw).setVisibility(View.GONE);

				if((midiBytes[0] & 0xFF) < 0xFF) {
					midiBytes = new byte[] {(byte)0xFF, (byte)19, 0x00};
					if(padNode != null) padNode.setAttribute("midi", "0xFF,0x" +DebugLog.hex(19) + ",0x00");
				}
				Spinner appnav = ((Spinner)findViewById(ViewIds.pe_sp_appnav));
				// The screen list comes from the activity's tab names and is built only while the
				// adapter is empty.
				if(appnav.getAdapter() == null || appnav.getAdapter().getCount() <= 0) {
					ArrayAdapter newValues = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, activity.tabNames);
					newValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					appnav.setAdapter(newValues);
				}
				appnav.setVisibility(View.VISIBLE);
				mbEdit = new int[] {ViewIds.pe_midi_freerev, ViewIds.pe_freepad, ViewIds.pe_freepad_two};
				mbChange = new View[] {findViewById(ViewIds.pe_eg), findViewById(ViewIds.pe_midi_freeimport), findViewById(ViewIds.pe_dbltap)};
				break;
				
			// Modes 5 and 6 share one panel; mode 5 uses command byte 20 with the channel spinner
			// and the apply-to-all box, and mode 6 uses 21 with the offset spinner.
			case 5://global midi channel
			case 6://global data offset
				findViewById(ViewIds.pe_midi_daw).setVisibility(View.GONE);
				findViewById(ViewIds.pe_midi_std).setVisibility(View.GONE);
				findViewById(ViewIds.pe_midi_bpc).setVisibility(View.GONE);
				findViewById(ViewIds.pmode_container).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.pe_midi_free).setVisibility(View.GONE);
				findViewById(ViewIds.pe_mcdoo).setVisibility(View.VISIBLE);
				((TextView)findViewById(ViewIds.midi_text_0)).setText(" Global");
				((TextView)findViewById(ViewIds.midi_text_1)).setText(mode == 5 ? "MIDI" : "Data");
				((TextView)findViewById(ViewIds.midi_text_2)).setText(mode == 5 ? "Channel" : "Offset");
				((TextView)findViewById(ViewIds.midi_text_3)).setText("");
				
				((Spinner)findViewById(ViewIds.pe_sp_daw)).setVisibility(View.GONE);
				((Spinner)findViewById(mode == 5 ? ViewIds.pe_sp_fmc : ViewIds.pe_sp_doo)).setVisibility(View.VISIBLE);
				((Spinner)findViewById(mode == 5 ? ViewIds.pe_sp_doo : ViewIds.pe_sp_fmc)).setVisibility(View.GONE);
				findViewById(ViewIds.pe_mcdoo_all).setVisibility(mode == 5 ? View.VISIBLE : View.GONE);

				if((midiBytes[0] & 0xFF) < 0xFF) {
					midiBytes = new byte[] {(byte)0xFF, (byte)(mode == 5 ? 20 : 21), 0x00};
					if(padNode != null) padNode.setAttribute("midi", "0xFF,0x" +DebugLog.hex(mode == 5 ? 20 : 21)+ ",0x00");
				}
				mbEdit = new int[] {ViewIds.pe_eg, ViewIds.pe_freepad, ViewIds.pe_midi_freerev, ViewIds.pe_freepad_two};
				mbChange = new View[] {findViewById(ViewIds.pe_midi_freeimport), findViewById(ViewIds.pe_dbltap)};
				break;
			}
			if(mbEdit != null) for(int i = 0; i < mbEdit.length; i++) {
				findViewById(mbEdit[i]).setVisibility(View.VISIBLE);
			}
			
			if(mbChange != null) for(int i = 0; i < mbChange.length; i++) {
				mbChange[i].setVisibility(View.GONE);
			}
		} catch(Exception e){};

	}
	
	/**
	 * Tabs 4 and 5 exist only for types 2 and 3, and tabs 2 and 3 only for types 0 and 1; a
	 * request for a tab that does not exist for the type falls back to tab 0. The menu is closed
	 * first so the chosen tab's content is shown.
	 */
	private void selectTab(int index, int type) {
		try{
			setMenuVisible(true);
			if(index > 3 && type < 2 || ((index == 2 || index == 3) && type >= 2)) index = 0;
			findViewById(ViewIds.pec_midi).setVisibility(index == 0 ? View.VISIBLE :  View.GONE);
			findViewById(ViewIds.pe_tab_0).setBackgroundResource(index == 0 ? Drawables.tab_bg_sel : Drawables.tab_bg);
			((TextView)findViewById(ViewIds.pe_tab_0)).setTextColor(index == 0 ? 0xFFEEEEEE : 0xFF666666);
			
			findViewById(ViewIds.pec_text).setVisibility(index == 1 ? View.VISIBLE :  View.GONE);
			findViewById(ViewIds.pe_tab_1).setBackgroundResource(index == 1? Drawables.tab_bg_sel : Drawables.tab_bg);
			((TextView)findViewById(ViewIds.pe_tab_1)).setTextColor(index == 1 ? 0xFFEEEEEE : 0xFF666666);
			
			findViewById(ViewIds.pec_colors).setVisibility(index == 2 ? View.VISIBLE :  View.GONE);
			findViewById(ViewIds.pe_tab_2).setBackgroundResource(index == 2? Drawables.tab_bg_sel : Drawables.tab_bg);
			((TextView)findViewById(ViewIds.pe_tab_2)).setTextColor(index == 2 ? 0xFFEEEEEE : 0xFF666666);
			
			findViewById(ViewIds.pec_global).setVisibility(index == 3 ? View.VISIBLE :  View.GONE);
			findViewById(ViewIds.pe_tab_3).setBackgroundResource(index == 3? Drawables.tab_bg_sel : Drawables.tab_bg);
			((TextView)findViewById(ViewIds.pe_tab_3)).setTextColor(index == 3 ? 0xFFEEEEEE : 0xFF666666);
			
			findViewById(ViewIds.pec_controls).setVisibility(index == 4 ? View.VISIBLE :  View.GONE);
			findViewById(ViewIds.pe_tab_4).setBackgroundResource(index == 4 ? Drawables.tab_bg_sel : Drawables.tab_bg);
			((TextView)findViewById(ViewIds.pe_tab_4)).setTextColor(index == 4 ? 0xFFEEEEEE : 0xFF666666);
			
			findViewById(ViewIds.pec_presets).setVisibility(index == 5 ? View.VISIBLE :  View.GONE);
			findViewById(ViewIds.pe_tab_5).setBackgroundResource(index == 5? Drawables.tab_bg_sel : Drawables.tab_bg);
			((TextView)findViewById(ViewIds.pe_tab_5)).setTextColor(index == 5 ? 0xFFEEEEEE : 0xFF666666);

			// The presets tab applies to the whole layout, so stepping between pads is hidden
			// there.
			findViewById(ViewIds.pe_prev).setVisibility(index == 5 ? View.INVISIBLE :  View.VISIBLE);
			findViewById(ViewIds.pe_next).setVisibility(index == 5 ? View.INVISIBLE :  View.VISIBLE);

			selectedTab = index;
			((TextView)findViewById(ViewIds.pe_menu)).setTextColor(index >= 3 ? 0xFF303030 : 0xFFC0C0C0); 
		}catch(Exception e){}
	}

	/**
	 * Reads the grid size from the launchPad and passes it with the preset, channel and base
	 * values to the activity, which builds the pad layout in the XML. Scale presets (10 and up)
	 * use both the scale index and the base note, presets 6 to 9 use only the base note, and lower
	 * presets pass 0 for both.
	 */
	private void applyPreset(int mode, int preset, int channel) {
		try{
			int xm = launchPad.getGridSize(0);
			int ym = launchPad.getGridSize(1);
			int base = 0, oct_note = 0;

			if(preset >= 10) {
				base = ((Spinner)findViewById(ViewIds.lp_preset_scale)).getSelectedItemPosition();
				oct_note = ((Spinner)findViewById(ViewIds.lp_preset_basenote)).getSelectedItemPosition();
			} else if(preset >= 6) {
				oct_note = ((Spinner)findViewById(ViewIds.lp_preset_basenote)).getSelectedItemPosition();
			}
			activity.buildPadLayout(launchPad.getXMLNode(), xm, ym, preset, channel, base, oct_note);
		}catch(Exception e){e.printStackTrace();}
	}
}

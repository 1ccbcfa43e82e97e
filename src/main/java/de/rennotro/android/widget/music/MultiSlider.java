/*
 * Builds a row of touch controls (faders, small faders, drawbars, pitch wheels, spacers) from the
 * "control" children of an XML element, with a name and value text pair under each titled one, and
 * routes multitouch pointers to them. loadControls must run first: it fills the parallel
 * components, labelViews and valueViews lists, all indexed by control id, and returns the
 * per-control MIDI settings. Normalized 0..1 positions live in values and are shared per bank
 * through ObjectTunnel.sliderValues, so a rebuilt view restores its positions. Other threads
 * change values and texts through postValue and postText, which hand off to a Handler; value
 * changes are reported through the ValueFormatter.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.MultitouchContainer;
import de.rennotro.android.widget.Space;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.ObjectTunnel;
import de.rennotro.cs.ViewIds;
import de.rennotro.cs.XmlUtils;

import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MultiSlider extends MultitouchContainer implements PreferenceNode {
	
	/**
	 * Row that holds one LinearLayout per control; its grandparent receives touches that no
	 * control takes.
	 */
	private ViewGroup sliderContainer;
	/**
	 * Row of name/value text pairs; hidden while the snapshot panel is shown, and its top edge
	 * bounds the swipe area in onTouch2.
	 */
	private ViewGroup labelContainer; 
		
	/**
	 * Receives every value change and also touch signals: value -1 means touch down/up (mode 1/0),
	 * -2 an event-16 notice, and controlId -1 or -2 a tap or swipe on the label row.
	 */
	public interface ValueFormatter {	
		public String formatValue(int ssrID, int controlID, float value, int mode);		
	}
	/**
	 * X of a single-finger touch down; -1 once the gesture is used or ended, and the swipe test
	 * needs it above 0.
	 */
	private int touchStartX;
	/**
	 * Time of the last label-row swipe; for 2 seconds after it onTouch2 consumes touches even with
	 * more than 9 controls.
	 */
	private long lastTapTime;
	private int pressCount;
	/**
	 * Enables the horizontal swipe over the label row in onTouch2.
	 */
	private boolean revertable;
	
	/**
	 * Name views by control id; untitled controls get detached views here so indices stay aligned
	 * with components.
	 */
	private Vector<TextView> labelViews = new Vector<TextView>();
	private Vector<TextView> valueViews = new Vector<TextView>();
	private Vector<MultitouchComponent> components = new Vector<MultitouchComponent>();
	/**
	 * Last reported position of each control as value/maximum, allocated at the end of
	 * loadControls.
	 */
	private float[] values;

	private ValueFormatter formatter;
	/**
	 * Bank number, used as the index into the ObjectTunnel per-bank arrays and passed to every
	 * formatter call.
	 */
	private int bankIndex;
	/**
	 * True when a control's title lacks "MCU" and "HUI": such controls show the formatter's value
	 * text; the others show MONOSPACE text taken from tunnelled lines.
	 */
	private boolean[] titleFlags = new boolean[32];
	/**
	 * Reused buffer for getLocationOnScreen results, x at 0 and y at 1.
	 */
	private int[] locationBuf = new int[2];
	private boolean compactLayout;
	/**
	 * Maximum applied to faders flagged 0xFF 0x11 in the next loadControls; -1 leaves their
	 * maximum as it is. Set by setFaderValue with a negative id.
	 */
	private int maxOverride = -1;
	
	private Element xmlNode;
	/**
	 * One-based index of the recalled snapshot, 0 when none.
	 */
	private int snapshotIndex;
	private SkinTheme skin;
	
	public MultiSlider(Context ctx) {
		super(ctx);
	}
	
	public MultiSlider(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public MultiSlider(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	/**
	 * Created with the view, so the Handler is bound to the looper of the thread that constructs
	 * this view; messages are handled there.
	 */
	private Handler handler = new MessageHandler();
	
	private class MessageHandler extends Handler {
	   @Override
	   public void handleMessage(Message msg) {
		   try {
			   Bundle b = msg.getData();
			   // Both message kinds carry the control id under "cid"; the keys match those written
			   // by postValue and postText.
			   int id = b.getInt("cid");	
			   switch (msg.what) {
			   	case 0:
			 	   setControlValue(id, b.getFloat("value"));
			   		break;
			   	case 1: 
			   		setLabelText(b.getInt("tid"), id, b.getString("txt"));
			   		break;
			   }
		   } catch (Exception e) { e.printStackTrace(); }
	   }
	}

	@Override
	public int getPreferenceFlags() {
		int retVal = 0;
		try {
			// Bit 0 records whether the snapshot panel is visible.
			retVal |= (findViewById(ViewIds.ms_snapshots).getVisibility() == View.VISIBLE) ? 1 : 0;
			
			// The one-based snapshot index goes in bits 4 and up; e.g. visible panel and
			// snapshotIndex 3 give 1 | 48 = 49.
			if (snapshotIndex > 0) retVal |= (snapshotIndex << 4);
		} catch (Exception e) { }
		return retVal;
	}
	
	@Override
	public void setPreferenceFlags(int flags) {
		try {
			// Bit 0 shows the snapshot panel and hides the label row in its place, or the reverse.
			findViewById(ViewIds.ms_snapshots).setVisibility(((flags & 1) != 0) ? View.VISIBLE : View.GONE);
			labelContainer.setVisibility(((flags & 1) != 0) ? View.GONE : View.VISIBLE);
			// Undoes getPreferenceFlags: 49 >> 4 = 3, so snapshot 2 is recalled (which sets
			// snapshotIndex back to 3) and button 2 of the snapshot row is greyed.
			int ssrs = flags >> 4;
			if (ssrs  > 0) {
				recallSnapshot(ssrs - 1);
				((Button)((ViewGroup)findViewById(ViewIds.ms_ssrs)).getChildAt(ssrs - 1)).setTextColor(Color.LTGRAY);
			}
		} catch (Exception e) { }
	}
	
	public void setRevertable(boolean revert) {
		this.revertable = revert;
	}
	
	@Override
	public String getNodeName() {
		return "control";
	}

	@Override
	public Element getXMLNode() {
		return xmlNode;
	}

	public void setSkin(SkinTheme skin) {	
		this.skin = skin;
		if (components == null) return;
		for (MultitouchComponent m : components) {
			// Each control gets its own renderer from the new skin; a control that fails the cast
			// or creation keeps its old renderer.
			try { ((SkinHost)m).setRenderer(this.skin.createRenderer((SkinHost)m)); } 
			catch (Exception e) { }
		}
	}

	@Override
	public void setXMLNode(Element e) {
		xmlNode = e;
	}
	
	/**
	 * Same as loadControls after replacing the XML element.
	 */
	public byte[][] loadWithNode(int bank, Element n, ValueFormatter v) {
		xmlNode = n;
		return(loadControls(bank, v));
	}
	
	private void recallSnapshot(int index) {
		try {
			Element e = XmlUtils.findOrCreateElement(xmlNode, "snapshots", -1, false);
			NodeList n  = e.getElementsByTagName("snapshot");
			// Snapshot text is a comma-separated list of 0..1 floats in control order; a missing
			// index or a bad number throws and is swallowed, leaving snapshotIndex unchanged.
			String[] vals = n.item(index).getTextContent().split(",");
			// Applies only as many values as both sides have: "0.5,0.25" on four controls sets
			// controls 0 and 1 and leaves 2 and 3.
			for (int i = 0; i < Math.min(components.size(), vals.length); i++) {
				setControlValue(i,Float.parseFloat(vals[i]));
				formatter.formatValue(bankIndex, i, Float.parseFloat(vals[i]), 0);
			}
			snapshotIndex = index + 1;
		} catch (Exception ex) { }
	}
	
	public void saveValues() {
		try {
			String[][] valStrings = new String[2][components.size()];
			for (int i = 0; i < components.size(); i++) {
				// Reads positions from the controls themselves, so values is current even if no
				// change listener ran.
				values[i] = (float)components.get(i).getValue() / (float)components.get(i).getMaximum();
				valStrings[0][i] = labelViews.get(i).getText().toString();
				valStrings[1][i] = valueViews.get(i).getText().toString();
			}
			// The tunnel array is reallocated only when missing or of another length; otherwise it
			// is overwritten in place.
			if (ObjectTunnel.sliderValues[bankIndex] == null || ObjectTunnel.sliderValues[bankIndex].length != components.size())
				ObjectTunnel.sliderValues[bankIndex] = new float[components.size()];
			System.arraycopy(values, 0, ObjectTunnel.sliderValues[bankIndex], 0, components.size());
			// Row 0 holds the name texts and row 1 the value texts; loadControls reads them back
			// as ssrData.
			ObjectTunnel.setSliderTexts(bankIndex, valStrings);
		} catch (Exception ex) { }
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			// Stores the values array itself, not a copy, so the tunnel and this view share one
			// array from here on.
			ObjectTunnel.sliderValues[bankIndex] = values;
		} catch (Exception e) { }
	}
	 
	@Override
	public void removeAt(int idx) {
		// -2 first re-enables every control through the -1 branch, then disables some at random.
		if (idx == -2) removeAt(-1);
		try {
			if (idx == -1) {
				for (MultitouchComponent c : components) c.setEnabled(true);
			} else if (idx >= 0) {
				components.get(idx).setEnabled(false);
			} else if (idx == -2) {
				// At least 2, else a quarter of the controls: 8 controls give 2, 16 give 4.
				// Indices are drawn with repetition, so fewer distinct controls may end up
				// disabled.
				int n = Math.max(2, components.size() / 4); 
				for (int i = 0; i < n; i++) {
					try {
						components.get((int)(Math.random() * components.size())).setEnabled(false);
					} catch (Exception e) { }
				}
			}
		} catch (Exception ex) {}
	}
	
	@Override
	public void setEditMode(boolean active) { }

	@Override
	public int getCount() {
		// Null-guarded here although components is set at construction.
		return components != null ? components.size() : 0;
	}

	public byte[][] loadControls(int bank, ValueFormatter valueProcessor) {
		if (this.xmlNode == null) return null;
		this.bankIndex = bank;
		formatter = valueProcessor;
		Context ctx = getContext();
		
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		float density = dm.density;
		// Counts as a large screen when the longer side exceeds 960 dp at density up to 2.5; e.g.
		// 2560 px at density 2.0 is 1280 dp, so tab is true.
		boolean tab = Math.max(dm.widthPixels, dm.heightPixels) / density > 960 && density <= 2.5f;
		compactLayout = tab;
		boolean portrait = dm.widthPixels < dm.heightPixels;
		
		sliderContainer = (ViewGroup) findViewById(ViewIds.ms_sliders);	
		// Both rows are emptied before the checks below, so an inactive node leaves the view
		// empty.
		sliderContainer.removeAllViews();
		labelContainer = (ViewGroup) findViewById(ViewIds.ms_labels);
		labelContainer.removeAllViews();

		LinearLayout.LayoutParams lp;
		
		// Previous count, compared with the new count below to choose between filling the parent
		// and a fixed control width.
		int oldComponentLength = components.size();
		components.removeAllElements();
		labelViews.removeAllElements();
		valueViews.removeAllElements();
		
		String[][] ssrData = ObjectTunnel.getSliderTexts(bankIndex);

		// On large screens sliders take 90% and labels 10% of the height, with snapshot-row
		// margins chosen by orientation.
		if (tab) {
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.9f);
			sliderContainer.setLayoutParams(lp);
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 0.1f);
			labelContainer.setLayoutParams(lp);
			lp = (LinearLayout.LayoutParams)findViewById(ViewIds.ms_ssrs).getLayoutParams();
			lp.setMargins(0,(int)(density * (portrait ? 12 : 30)), 0, (int)(density * (portrait ? 7 : 25)));
			findViewById(ViewIds.ms_ssrs).setLayoutParams(lp);
		} 
		
		((HorizontalScrollView)findViewById(ViewIds.ms_scrollview)).setHorizontalScrollBarEnabled(false);
		

		
		if (xmlNode.hasAttribute("active")) {
			if (xmlNode.getAttribute("active").equalsIgnoreCase("false"))
				return null;
		}
		
		if (xmlNode.hasAttribute("color")) {
			String col = xmlNode.getAttribute("color");
			String[] colA = col.split(",");
			// Only the first comma-separated part is used; the hex digits after the first "x" are
			// parsed as a long and cut to an int ARGB color.
			sliderContainer.setBackgroundColor((int)Long.parseLong(colA[0].substring(colA[0].indexOf("x") + 1), 16));
		}
		
		MultitouchComponent mt;
		NodeList nl = xmlNode.getElementsByTagName("control");
		byte[][] midiSettings = new byte[nl.getLength()][];
		byte[] b;
		Element e;

		LinearLayout l, labels;
		TextView lab, val;
		
		for (int i = 0; i < nl.getLength(); i++) {
			e = (Element)nl.item(i);
			l = new LinearLayout(ctx);
			// Each control cell gets an equal weight share of the row.
			lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 1f / (float)nl.getLength());
			// 4 dp side margins with fewer than 8 controls, none otherwise.
			int margin = nl.getLength() < 8 ? (int)(4 * density) : 0;

			// An unknown type removes that control from the XML element and restarts the whole
			// build, so ids stay equal to positions in components.
			if ((mt = createControl(e.getAttribute("type"))) == null) {
				try {
					xmlNode.removeChild(e);
					return loadControls(bankIndex, valueProcessor);
				} catch (DOMException ex) {
					System.out.println("DOMException, code " + ex.code);
				}
			} else {
				// The id is the XML position; listeners and the set methods use it to index
				// values, labelViews and valueViews.
				mt.setId(i);
				b = DebugLog.parseBytes(e.getAttribute("midi"));
				// Byte 0 holds the MIDI status, whose high nibble 0xE0 (224) is the MIDI
				// pitch-bend message; a pitch wheel on pitch bend is centered.
				midiSettings[i] = DebugLog.expandMidi(b);				
				boolean isPw = mt instanceof PitchWheel;
				if (isPw && (midiSettings[i][0] & 0xF0) == 224) ((PitchWheel)mt).setCentered(true);
					
				// Pitch wheels under a skin whose class name contains "Pseudo" get no side
				// margins.
				if (isPw && skin != null && skin.getClass().getName().indexOf("Pseudo") != -1) margin = 0;
				lp.setMargins(margin, 0, margin, 0);
				if (e.hasAttribute("mode"))
					mt.setModeFlags(Integer.parseInt(e.getAttribute("mode")));
				
				
				
				int sm = 0;
				
				if (skin != null) {
					mt.setRenderer(skin.createRenderer((SkinHost)mt));
					// Classic-named skins with 8 or more controls get 4 dp margins; the 8 dp arm
					// of the ternary cannot be reached under that condition.
					if (skin.getClass().getName().indexOf("Classic") != -1 && 
							nl.getLength() >= 8) {
						sm = (int)((nl.getLength() < 8 ? 8 : 4) * density);
						lp.setMargins(sm, 0, sm, 0);
					}
				}
				
				// Minimum width is the screen width (half, or 54% when not compact and the
				// "immersive" preference is above 0, in landscape) divided by at most 9 controls,
				// less one density unit and both margins; e.g. 1080 px portrait, density 3, 4
				// controls, 12 px margin: 270 - 3 - 24 = 243.
				if (Build.VERSION.SDK_INT >= 16) {
					if (portrait)
						mt.setMinimumWidth((int)(
								(float)(((float)ctx.getResources().getDisplayMetrics().widthPixels / Math.min(9, nl.getLength()) - 
										density) - (margin + sm) * 2)));
					else
						mt.setMinimumWidth((int)(
							(float)((ctx.getResources().getDisplayMetrics().widthPixels * (compactLayout || Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("immersive", "0")) <= 0 ? 0.5f : 0.54f) / Math.min(9, nl.getLength()) - 
									density) - (margin + sm) * 2)));

				}
				// The control fills its cell unless the layout is compact or fewer controls than
				// before were loaded; then it gets the same fixed width formula with integer
				// division.
				if (!compactLayout && nl.getLength() >= oldComponentLength)
					l.addView(mt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				else 	
					l.addView(mt, new LinearLayout.LayoutParams(dm.widthPixels / (portrait ? 1 : 2) / Math.min(9, nl.getLength()) - 
							(margin + sm) * 2, ViewGroup.LayoutParams.FILL_PARENT));
				
				// controls marked 0xFF 0x11 take their start value from the tunnelled controller state
				if (midiSettings[i][0] == -1 && midiSettings[i][1] == 0x11) {
					// The override replaces the fader's maximum before the normalized value below
					// is computed from getMaximum.
					if (mt instanceof Fader && maxOverride != -1) ((Fader)mt).setMaximum(maxOverride);
					try {
						// The tunnel array is grown to the control count when missing or shorter,
						// dropping earlier entries; byte 2 of the MIDI settings then selects the
						// slot written.
						if (ObjectTunnel.sliderValues[bankIndex] == null || ObjectTunnel.sliderValues[bankIndex].length < nl.getLength())
							ObjectTunnel.sliderValues[bankIndex] = new float[nl.getLength()];
						ObjectTunnel.sliderValues[bankIndex][midiSettings[i][2]] = 
							(float)ObjectTunnel.getChannelValue(midiSettings[i][2], false) / (float)mt.getMaximum();						
					} catch (Exception ex) { ex.printStackTrace(); }
				}
				
				// Restores the stored 0..1 position scaled to this control's maximum; pitch wheels
				// on pitch bend are centered instead.
				if (ObjectTunnel.sliderValues[bankIndex] != null && i < ObjectTunnel.sliderValues[bankIndex].length) {
					if ((midiSettings[i][0] & 0xF0) != 224 || !isPw)
						((MultitouchComponent)mt).setValue((int)(ObjectTunnel.sliderValues[bankIndex][i] * mt.getMaximum()));
					else ((PitchWheel)mt).setCentered(true);
				}
				
				final MultitouchComponent control = mt;
				mt.addChangeListener(new ChangeListener() {					
					@Override
					public void onValueChanged(int value) {
						try {
							float newFloat = (float)control.getValue() / (float)control.getMaximum();
							// Skips changes that land on the same 14-bit step (0x3FFF = 16383):
							// 0.50000 and 0.50001 both give 8191, so no formatter call follows.
							if ((int)(newFloat * 0x3fff) == (int)(values[control.getId()] * 0x3FFF)) return;
							values[control.getId()] = newFloat;
							// The formatter gets the control's own mode flags, without the 0x100
							// bit that setControlValue adds.
							String valString = formatter.formatValue(bankIndex, control.getId(), (float)control.getValue() / (float)control.getMaximum(), control.getModeFlags());
							int cid = control.getId();
							// Only controls with a title show their value text.
							if (cid < valueViews.size() && titleFlags[cid])
								((TextView)valueViews.get(((MultitouchComponent)control).getId())).setText(valString== null ? "" : valString);
						} catch (Exception e) { e.printStackTrace(); }
					}
					
					@Override
					public void onTouchStateChanged(boolean down, int value) {
						try {
							// Value -1 marks a touch-state report, with mode 1 for down and 0 for
							// up.
							formatter.formatValue(bankIndex, control.getId(), -1, down ? 1 : 0); 
							int cid = control.getId();
							// Touched controls brighten their texts; titled and untitled controls
							// use different grey pairs.
							if (cid < valueViews.size()) {
								((TextView)labelViews.get(((MultitouchComponent)control).getId())).setTextColor(
										down ? (titleFlags[cid] ? 0xFFAAAAAA : Color.LTGRAY) : (titleFlags[cid] ? 0xFF666666 : 0xFF999999));
								((TextView)valueViews.get(((MultitouchComponent)control).getId())).setTextColor(
										down ? (titleFlags[cid] ? 0xFFAAAAAA : Color.LTGRAY) : (titleFlags[cid] ? 0xFF666666 : 0xFF999999));
							}
						} catch (Exception e) { e.printStackTrace(); }
					}
					@Override
					public void onEvent(int event, int c2) {
						// Event 16 is passed on with value -2 and bits 12 and 13 of the mode flags
						// as the mode.
						if (event == 16) formatter.formatValue(bankIndex, control.getId(), -2, (control.getModeFlags() >> 12) & 0x3); 
					}
				});
				
				components.add(mt);
				// Cell and control are added under the same index as components, keeping view
				// order equal to ids.
				sliderContainer.addView(l, lp);
				if (e.hasAttribute("title")) {					
					titleFlags[i] = ((e.getAttribute("title").indexOf("MCU") < 0) && (e.getAttribute("title").indexOf("HUI") < 0)); 
					lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 0.5f);
					labels = new LinearLayout(ctx);
					labels.setOrientation(LinearLayout.VERTICAL);
					lab = new TextView(ctx);
					String trunc = e.getAttribute("title");
					// Titles longer than 6 characters keep 5 and add a dot: "Volume1" becomes
					// "Volum.".
					if (trunc.length() > 6) trunc = trunc.substring(0, 5) + '.';
					if (titleFlags[i]) lab.setText(trunc);
					else {
						lab.setTypeface(Typeface.MONOSPACE);
						if (ssrData == null || i >= ssrData[0].length || ssrData[0][i] == null || ssrData[0][i].length() == 0)
							try { lab.setText(ObjectTunnel.getLine(0).substring(midiSettings[i][2] * 7, midiSettings[i][2] * 7 + 7)); }
							catch (Exception ex) { }
						else lab.setText(ssrData[0][i]);
					}
					lab.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					float sf = 0;
					// Text size in sp: 13 for flagged titles (16 when compact), 9.5 or 10 for the
					// rest (18 when compact).
					if (titleFlags[i]) sf = compactLayout ? 16 : 13;
					else {
						if (compactLayout) sf = 18;
						else sf = nl.getLength() > 8 ? 9.5f : 10f;
						}
					if (titleFlags[i] && e.hasAttribute("tf")) {
						// Low two bits of "tf": 1 selects the small size and 2 the large size; 0
						// and 3 keep the default.
						int f = Integer.parseInt(e.getAttribute("tf")) & 0x3;
						if (f == 1) sf = compactLayout ? 13 : 10;
						else if (f == 2) sf = compactLayout ? 24 : 21;
						
					}
					lab.setMaxLines(1);
					lab.setTextSize(sf);
					lab.setTextColor(titleFlags[i] ? 0xFF666666 : 0xFF999999);
					labels.addView(lab, lp);
					labelViews.add(lab);
					
					val = new TextView(ctx);					
					try { 
						if (ssrData != null && ssrData[1][i] != null) val.setText(ssrData[1][i]);
						else {
							if (titleFlags[i]) val.setText("0");
							else val.setText(ObjectTunnel.getLine(1).substring(midiSettings[i][2] * 7,
									midiSettings[i][2] * 7 + 7));
						 }
					} catch (Exception ex) { };
					val.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					val.setTextSize(sf);
					val.setMaxLines(1);
					val.setTextColor(titleFlags[i] ? 0xFF666666 : 0xFF999999);
					labels.addView(val, lp);
					if (!titleFlags[i]) val.setTypeface(Typeface.MONOSPACE);
					valueViews.add(val);
					labelContainer.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 1f / (float)nl.getLength()));
				} else {
					// Untitled controls get detached placeholder views so both lists stay indexed
					// by control id.
					titleFlags[i] = false;
					labelViews.add(new TextView(ctx));
					valueViews.add(new TextView(ctx));
				}
			}
		}
		
		// Allocated only now, after all listeners exist; stored tunnel positions are copied in up
		// to the shorter length.
		values = new float[components.size()];
		if (ObjectTunnel.sliderValues[bankIndex] != null) 
			System.arraycopy(ObjectTunnel.sliderValues[bankIndex], 0, values, 0, Math.min(values.length, ObjectTunnel.sliderValues[bankIndex].length));
		return midiSettings;
	}

	/**
	 * Sets any of the components' text labels.  
	 * @param textType 0=name, 1=symbolic value
	 */
	public void setLabelText(int textType, int controlId, String text) {
		try {
			// Text types other than 0 and 1 are ignored; a bad controlId prints the exception.
			if (textType == 0) labelViews.get(controlId).setText(text);
			else if (textType == 1) valueViews.get(controlId).setText(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Directly sets a controls value.
	 * @param value between 0-1
	 */
	public void setControlValue(int controlId, float value) {
		try {
			// The 0..1 value is scaled by the control's own maximum and truncated: 0.5 on a 127
			// maximum gives 63.
			components.get(controlId).setValue((int)((float)components.get(controlId).getMaximum() * value));
			// Bit 0x100 is added to the mode flags on this path.
			String valString = formatter.formatValue(bankIndex, controlId, value, components.get(controlId).getModeFlags() | 0x100);
			if (controlId < valueViews.size() && titleFlags[controlId])
				valueViews.get(controlId).setText(valString== null ? "" : valString);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	
	/**
	 * Sets a fader control's value as a float between 0-1. 
	 * A negative controlId instead sets the maximum used for faders created afterwards.
	 */
	public void setFaderValue(int controlId, float value) {
		if (controlId < 0) {
			// The value is truncated to an int and used as the fader maximum in the next
			// loadControls.
			maxOverride = (int)value;
			return;
		}
		try {
			((Fader)components.get(controlId)).setValue((int)((float)components.get(controlId).getMaximum() * value));
		} catch (Exception e) { }
	}
	
	/**
	 * Sets a control's value, directly on the UI thread, otherwise as message to be processed by the handler.  
	 * @param value between 0-1
	 */
	public void postValue(int controlId, float value) {
		try {
			// On the UI thread the value is applied at once; otherwise it travels as message 0
			// with keys "cid" and "value".
			if (DebugLog.isUiThread()) {
				setControlValue(controlId, value);
				return;
			}
			Bundle b = new Bundle();
			b.putInt("cid", controlId);
			b.putFloat("value", value);
			Message m = Message.obtain(handler, 0);
			m.setData(b);
			handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clearPointers() {
		for (int j = 0; components != null && j < components.size(); j++) {
			// -1 marks a control as owned by no pointer, so the next down touch over it can claim
			// it.
			try { components.get(j).editSlot = -1; } catch (Exception e) { }
		}			
	}
	
	/**
	 * Sets any of the controls' text labels.  
	 * @param textType 0=name, 1=symbolic value
	 */
	public void postText(int textType, int controlId, String text) {
		try {
			if (DebugLog.isUiThread()) {
				setLabelText(textType, controlId, text);
				return;
			}
			Bundle b = new Bundle();
			b.putInt("tid", textType);
			b.putInt("cid", controlId);
			b.putString("txt", text);
			Message m = Message.obtain(handler, 1);
			m.setData(b);
			handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the edit mode of one control, or resets it on all controls for a negative index, and triggers a redraw.
	 * @param idx The position in the control list 
	 */
	@Override
	public void setValueAt(int idx, byte editMode) {
		// Negative idx covers all controls and always clears edit mode (-1); a single index gets
		// mode 5 when editMode is positive, -1 otherwise.
		for (int i = idx < 0 ? 0 : idx; i < (idx < 0 ? components.size() : idx + 1); i++) {
			try {
				components.get(i).setEditMode((idx < 0 || editMode <= 0) ? -1 : 5);
				components.get(i).invalidate();
			} catch (Exception e) { e.printStackTrace(); }
		}

	}
	
	private MultitouchComponent createControl(String type) {
		// Type matching ignores case; null builds a plain fader and any unknown name returns null,
		// which loadControls treats as removal.
		if (type == null || type.equalsIgnoreCase("fader"))
			return new Fader(getContext());
		else if (type.equalsIgnoreCase("small_fader"))
			return new SmallFader(getContext());
		else if (type.equalsIgnoreCase("drawbar"))
			return new Drawbar(getContext());
		else if (type.equalsIgnoreCase("pitchwheel"))
			return new PitchWheel(getContext());
		else if (type.equalsIgnoreCase("space"))
			return new Space(getContext());
		return null;
	}
	
	@Override
	public boolean onTouch2(MotionEvent e, int pointerIndex) {
		int touchPanningMode = e.getAction();
		int touchPanningPointer = e.getPointerId(pointerIndex);
		// Masking drops the pointer index bits so multi-finger down and up events match the plain
		// constants.
		int action = touchPanningMode & MotionEvent.ACTION_MASK;
		boolean touchDown = (action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN);

		try {
			if (action == MotionEvent.ACTION_MOVE) {
				// A move first goes to the control that owns this pointer id through editSlot.
				for (int j = 0; j < components.size(); j++) {
					if (components.get(j).editSlot == touchPanningPointer &&
							components.get(j).onTouch2(e, pointerIndex))
						return true;
				}
				// An unowned move more than 60 dp sideways from the start, below the top of the
				// label row, reports controlId -2 once and starts the 2-second consume window.
				if (revertable && touchStartX > 0 && Math.abs(e.getX(pointerIndex) - touchStartX) > 60 * density) {
					labelContainer.getLocationOnScreen(locationBuf);
					if (e.getY(pointerIndex) > locationBuf[1]) {
						touchStartX = -1;
						lastTapTime = System.currentTimeMillis();
						formatter.formatValue(bankIndex, -2, 0, 0);
						return true;
					}
				}
			} else if (action == MotionEvent.ACTION_POINTER_UP) {
				// A lifted finger releases only its own control; the others keep their pointers.
				pressCount--;
				touchStartX = -1;
				for (int j = 0; j < components.size(); j++) {
					if (components.get(j).editSlot == touchPanningPointer) {
						boolean retVal = components.get(j).onTouch2(e, pointerIndex);
						components.get(j).editSlot = -1;
						if (retVal) return true;
					}
				}
			} else if (action == MotionEvent.ACTION_UP) {
				touchStartX = -1;
				boolean retVal = false;
				// The last finger up clears every control's owner, passing the event only to the
				// one that held this pointer.
				for (int j = 0; j < components.size(); j++) {
					if (components.get(j).editSlot == touchPanningPointer) retVal = components.get(j).onTouch2(e, pointerIndex);
					components.get(j).editSlot = -1;
				}
				pressCount = 0;
				if (retVal) return true;
			}
			if (touchDown) {
				pressCount = e.getPointerCount();
				// Only a single-finger start is recorded, so multi-finger gestures never trigger
				// the swipe.
				if (pressCount == 1) touchStartX = (int)e.getX();
				System.currentTimeMillis();
			}
			
			// A touch inside a control's screen bounds claims it only when no pointer owns it and
			// the control accepts the event.
			for (int j = 0; j < components.size(); j++) {
				components.get(j).getLocationOnScreen(locationBuf);
				if (e.getX(pointerIndex) > locationBuf[0] && e.getX(pointerIndex) < locationBuf[0] + components.get(j).getWidth()) {
					if (e.getY(pointerIndex) > locationBuf[1] && e.getY(pointerIndex) < locationBuf[1] + components.get(j).getHeight()) {
						if (components.get(j).editSlot == -1 && 
								components.get(j).onTouch2(e, pointerIndex)) {
							components.get(j).editSlot = touchPanningPointer;
							return true;
						}
					} 
				} 
			} 
			if (labelContainer.getVisibility() == View.VISIBLE) {
				labelContainer.getLocationOnScreen(locationBuf);
				if (e.getY(pointerIndex) > locationBuf[1] && e.getY(pointerIndex) < locationBuf[1] + labelContainer.getHeight()) {
					// A down on the label row with a pointer id above 0 reports controlId -1 to
					// the formatter.
					if (touchDown && touchPanningPointer > 0) formatter.formatValue(bankIndex, -1, 0, 0);
				}
			}
			// With 9 or fewer controls, or within 2 seconds after a swipe, the event is consumed
			// here.
			if (components.size() <= 9) return true;		
			else if (lastTapTime > 0 && System.currentTimeMillis() - lastTapTime < 2000) return true;
		} catch (Exception ex) { }
		
		// Otherwise the event goes to the slider row's grandparent view.
		return ((View)sliderContainer.getParent().getParent()).onTouchEvent(e);
	}
}

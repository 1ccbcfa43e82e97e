/*
 * Turns touches on two XY pads, two launch-pad grids, a Kaoss-style pad and optional slider
 * overlays, plus an optional device sensor, into MIDI messages, and mirrors incoming MIDI back
 * onto the same views. onResume reads the preferences (channels, controller numbers, layoutMode,
 * grid size, base notes, mute mask) and then calls updateLayout, which shows the views for the
 * chosen layout and restores their saved state; it may then register a sensor listener, and
 * onPause writes the state back. dispatchTouchEvent hit-tests every pointer itself and keeps the
 * target per pointer id in touchTargets, so that later events reach the same view. The views call
 * back through onPressed, onReleased, onPointerMove and onValueChanged, which fill reused message
 * buffers and call sendMidi. onMidiInput runs the reverse path, and onEditStateChanged loads pad
 * and overlay definitions from the XML MIDI map.
 */
package de.rennotro.cs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.device.protocol.DeviceListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.music.GestureListener;
import de.rennotro.android.widget.music.KaossControls;
import de.rennotro.android.widget.music.KaossPad;
import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.PreferenceNode;
import de.rennotro.android.widget.music.MultiSlider;
import de.rennotro.android.widget.music.TickListener;
import de.rennotro.android.widget.music.ValueListener;
import de.rennotro.android.widget.music.XYPad;
import de.rennotro.android.widget.skin.SkinTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class XYPadActivity extends de.rennotro.cs.EditableSubActivity implements ValueListener, GestureListener, SensorEventListener, DeviceListener {
	
	// pad parameters
	private LaunchPad leftLaunchPad;
	/**
	 * Pad ids used by the views and callbacks are 0 for left, 1 for right and 3 for the Kaoss pad
	 * and its controls. getPadView uses slots 2 and 3 for the left and right overlays.
	 */
	private LaunchPad rightLaunchPad;
	private XYPad leftXYPad;
	private XYPad rightXYPad;
	private KaossPad kaossPad;
	private KaossControls kaossControls;
	
	/**
	 * onCreate collects these by class name from the top layout. findPadAt scans XY pads before
	 * launch pads, so the first visible XYPad that contains the point wins.
	 */
	private int[] xyPadIds;
	private int[] launchPadIds;

	// other Views
	private int[] buttonIds;
	
	
	/**
	 * Index into sensorTypes, read from the xy_sensor2 preference in onResume. Only values 1 to 6
	 * register a SensorManager listener. The double-tap reset of tilt on the right XYPad is active
	 * only while this is above 0.
	 */
	private int sensorIndex; // 0 = none
	/**
	 * The raw values hold the last accelerometer, magnetic or orientation reading. The normalized
	 * values are recomputed from them on each event before sendTilt uses them.
	 */
	private float normalizedX = 120f, normalizedY = 160f, normalizedZ, rawX, rawY, rawZ;
	/**
	 * Added to the raw accelerometer values. zeroTiltOffsets sets them to the negated current
	 * reading, so the present pose maps to the centre.
	 */
	private float tiltOffsetX, tiltOffsetY, tiltOffsetZ;
	/**
	 * -1 means no accepted event yet. onResume resets it on each registration so that the first
	 * event always passes the throttle in onSensorChanged.
	 */
	private long lastSensorTimestamp = -1;
	/**
	 * Taken from the registered sensor; light and temperature readings are divided by it to land
	 * in 0..1.
	 */
	private float maxSensorRange;
	// sensor types by sensor index
	private int [] sensorTypes = {0, 1, 2, 3, 5, 7, 8, 4, 6, 9, 10, 11};
	
	/**
	 * pinching is set by setPinchMode and cleared by onSelect once a size arrives; while it is
	 * true, a negative-length select does not open the panel. chordMode is recomputed in
	 * updateLayout. assignable comes from xy_asn and, when false, sets flag bit 2 on both launch
	 * pads.
	 */
	private boolean pinching, swapSensorXY, chordMode, assignable = true;
	
	/**
	 * Accelerometer values map from -g..+g to 0..1 through (v+g)/(2g). For example v=0 gives 0.5
	 * and v=9.81 gives 1.
	 */
	private float gravityDefault=9.81f, doubleGravityDefault = 2f*gravityDefault; 
	private float referenceWidth=320f, referenceHeight=240f;
	/**
	 * A value in dp that onCreate multiplies by density once. A touch within this margin of both a
	 * horizontal and a vertical screen edge (a corner) opens the floating panel.
	 */
	private float edgeMargin = 13;
	
	// midi 
	private int leftChannel = 0, rightChannel = 0, sliderChannel = 0;
	/**
	 * numPads is the grid side (3, 4, 6 or 8) and padCount is its square. launchPadCursor is the
	 * write position for paired pad values in onMidiInput. lastTouchX/Y is the last move position,
	 * used by the bottom-edge test in ACTION_DOWN.
	 */
	private int numPads, padCount, padCountSetting = 4, leftPadLayout, rightPadLayout, baseNote = 36 , layoutMode = 0, launchPadCursor = 0, lastTouchX, lastTouchY;
	/**
	 * Both are overwritten in onResume. For the right pad, rightBaseNote 0 and 1 act as mode
	 * switches rather than notes in noteByte, onReleased and onMidiInput: the right grid then
	 * continues after the left grid's notes.
	 */
	private int leftBaseNote = baseNote, rightBaseNote = baseNote+9;
	/**
	 * With tapCount, this detects two taps on the right XYPad within 200 ms of the first tap.
	 */
	private long lastTapTime;
	/**
	 * Bit i of ccMuteMask mutes controller slot i; -1 means no saved choice, so layout defaults
	 * apply. chordOffset is added to the CC and pitch-bend channels. aftertouchMode comes from
	 * xy_at: 0 and 1 send polyphonic pressure, 2 and 3 send channel pressure, and anything above 3
	 * sends no pressure.
	 */
	private int tapCount, ccMuteMask = 0xffffffff, chordOffset, aftertouchMode;
	
	/**
	 * A shared buffer whose status byte is rewritten on each send (note-on, note-off, polyphonic
	 * pressure or CC). onPressed and onReleased both write it, so both are synchronized.
	 */
	private byte[] noteOnMsg = {(byte) 0x90, 0, 0};
	/**
	 * One message per ctrlID: 0 for the left pad, 1 for the right pad or Kaoss pad. The X and Y
	 * axes of a pad share one message, so one axis can overwrite bytes that the other set.
	 */
	private byte[][] pitchBendMsgs = {{(byte) 0xE0, 0, 0}, {(byte) 0xE0, 0, 0}};
	private byte[] aftertouchMsg = {(byte) 0xD0, 0};
	/**
	 * Five controller slots: 0 and 1 are left X/Y, 2 and 3 are right X/Y, 4 is right Z. Byte 2
	 * keeps the last value, so onPointerMove can skip repeats, and byte 1 is the controller number
	 * that onMidiInput matches against.
	 */
	private byte[][] ccMsgs = {{(byte) 0xB0, 0, 0}, {(byte) 0xB0, 0, 0}, {(byte) 0xB0, 0, 0}, {(byte) 0xB0, 0, 0}, {(byte) 0xB0, 0, 0}};
	/**
	 * A single-byte MIDI timing clock, sent when a UI message 12323 arrives.
	 */
	private byte[] clockMsg = {(byte)0xf8};
	/**
	 * Controller number per slot. 128 disables the axis, and values above 128 choose the
	 * pitch-bend variants handled in onPointerMove.
	 */
	private int[] ccNumbers= {7, 2, 1, 74, 0};
	/**
	 * Per pad: bit 1 inverts X and bit 2 inverts Y. Only the CC path applies it, not the
	 * pitch-bend path.
	 */
	private int[] axisInversion = new int[2];
	/**
	 * Semitone offsets within an octave for Kaoss-pad notes in onReleased; the default is
	 * chromatic. onValueChanged(0x300) and onCreate replace it with getScaleSteps.
	 */
	private int[] scaleNotes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
	
	/**
	 * The launch-pad layout in force before prepareSlot switched a side to layout 4.
	 * buildLaunchpadXml uses it, capped at 3, to pick the note table for new pads.
	 */
	private int[] savedPadLayout = new int[2];
	/**
	 * 1,800,000 ms is 30 minutes; used as the delay for UI message 8456.
	 */
	private int autoOffDelayMs = 1800000;
	
	/**
	 * Per-slot mute flags, derived from ccMuteMask in updateLayout and flipped by the ccm buttons.
	 * onPointerMove checks them before each send.
	 */
	private boolean[] ccMuted = new boolean[5];
	
	// stuff
	private boolean noteMode = true;
	/**
	 * The last Kaoss scale index, saved as K_SCALE in onPause.
	 */
	private int kaossScale;
	
	/**
	 * Entries 0 and 1 mirror the left and right launch-pad layouts, and 4 means the pads are
	 * defined by the XML map. Such pads go to handlePadEvent in onReleased and are skipped in
	 * onPressed. Only entries 0 and 1 are read here.
	 */
	private byte[] padLayoutOverride = new byte[4];
	/**
	 * Bit i is set when the i-th pad element in the XML layout is a grouped toggle pad; built in
	 * onEditStateChanged. onResume uses these masks as defaults when restoring toggled states.
	 */
	private long leftToggleMask, rightToggleMask;
	private boolean mappingCache;
	
	/**
	 * After this, the accelerometer branch of onSensorChanged sees an effective reading of 0 on
	 * every axis, which normalizes to 0.5, the centre of the pad. The double-tap handler in
	 * dispatchTouchEvent calls it.
	 */
	private void zeroTiltOffsets(){
		tiltOffsetX = -rawX;
		tiltOffsetY = -rawY;
		tiltOffsetZ = -rawZ;
	}
	
	/**
	 * Concatenates the left and right pad state strings. restorePadStates reads the right half
	 * from character 128 onward, so each left state is expected to be 128 characters. Layout 3
	 * still includes the hidden left XY pad.
	 */
	private String getPadStates(){
		if(layoutMode == 0) return leftXYPad.getPadState()+rightXYPad.getPadState();
		else if(layoutMode == 1) return leftLaunchPad.getPadState()+rightXYPad.getPadState();
		else if(layoutMode == 2) return leftLaunchPad.getPadState()+rightLaunchPad.getPadState();
		else if(layoutMode == 3) return leftXYPad.getPadState()+rightXYPad.getPadState();
		
		return null;
	}
	
	/**
	 * Re-fetches the pad views, registers this activity as their listener and assigns pad ids (0
	 * left, 1 right, 3 Kaoss). It then shows the views for layoutMode, derives ccMuted, sets
	 * container padding, restores saved pad states and turns on XML-defined pads and overlays.
	 * onResume and prepareSlot call it after the channels, pad layouts, base notes and ccMuteMask
	 * are loaded, because it reads all of them.
	 */
	private void updateLayout(){
		leftLaunchPad = (LaunchPad) findViewById(ViewIds.launchpad_left);
		rightLaunchPad = (LaunchPad) findViewById(ViewIds.launchpad_right);

		leftXYPad = (XYPad) findViewById(ViewIds.pad_left);
		rightXYPad = (XYPad) findViewById(ViewIds.pad_right);
		kaossControls =  (KaossControls) findViewById(ViewIds.kaosscontrols);
		kaossControls.addPadListener(this);
		kaossControls.setPadID(3);
		kaossPad =  (KaossPad) findViewById(ViewIds.kaosspad);	
		kaossPad.addListener(this);
		kaossPad.setPadID(3);
		leftLaunchPad.setPadLayout(leftPadLayout);
		leftLaunchPad.setNumPads(numPads);
		leftLaunchPad.addPadListener(this);
		leftLaunchPad.setPadID(0);
		// Flag bits: 1 when ObjectTunnel.isFree, 2 when not assignable, 4 when both sides share
		// one MIDI channel.
		leftLaunchPad.setFlags((ObjectTunnel.isFree ? 1 : 0) | (!assignable ? 2 : 0) | (leftChannel == rightChannel ? 4 : 0));
		rightLaunchPad.setPadLayout(rightPadLayout);
		rightLaunchPad.setNumPads(numPads);
		rightLaunchPad.addPadListener(this);
		rightLaunchPad.setPadID(1);
		rightLaunchPad.setFlags((ObjectTunnel.isFree ? 1 : 0) | (!assignable ? 2 : 0) | (leftChannel == rightChannel ? 4 : 0));
		leftXYPad.addListener(this);
		leftXYPad.setPadID(0);
		rightXYPad.addListener(this);
		rightXYPad.setPadID(1);
		ViewGroup g = (ViewGroup) findViewById(ViewIds.top);
		
		findViewById(ViewIds.padcontainer_left).setVisibility(View.VISIBLE);
		
		// A layout differing from the one saved at the end of the previous call means the stored
		// pad states, mute mask and XML toggles no longer fit, so they are cleared. Setting
		// ccMuteMask to -1 makes the switch below apply the layout defaults.
		if(layoutMode != getIntPref("xy_lastlayout", 1)){
			
			prefsEditor.remove("padStates");
			ccMuteMask = -1;
			saveIntPref("ccMuteMask", -1);
			if(padLayoutOverride[0] == 4){
				saveLongPref("xy_toggled_l", 0L);
				leftLaunchPad.setToggled(0L);
			}
			if(padLayoutOverride[1] == 4){
				saveLongPref("xy_toggled_r", 0L);
				rightLaunchPad.setToggled(0L);
			}
		}
			
		// pl and pr are container paddings in dp; bottomLeft and bottomRight are bottom paddings
		// in pixels.
		int pl, pr, bottomLeft, bottomRight;
		switch(layoutMode){
			case 0:		// XY-Pad - XY-Pad
			case 3:
				kaossControls.setVisibility(View.GONE);
				kaossPad.setVisibility(View.GONE);
				leftLaunchPad.setVisibility(View.GONE);
				rightLaunchPad.setVisibility(View.GONE);
				leftXYPad.setVisibility(View.VISIBLE);
				rightXYPad.setVisibility(View.VISIBLE);
				// Without a saved mask, layout 0 leaves all five slots live and layout 3 mutes
				// slots 0 and 1. For example, mask -1 in layout 3 gives {true, true, false, false,
				// false}. With a saved mask, bit i mutes slot i, so mask 5 mutes slots 0 and 2.
				for(int i=0; i<ccMuted.length; i++) ccMuted[i] = (ccMuteMask < 0 ? (layoutMode != 0 && i < 2) : ((1 << i) & ccMuteMask)!= 0);
				// These values are written by onSelect after a pinch, in dp, and are used here as
				// container padding.
				pl = Integer.parseInt(prefs.getString("xy_pad_0", "3"));
				pr = Integer.parseInt(prefs.getString("xy_pad_1", "3"));
				bottomLeft=(int)(pl*density);
				bottomRight=(int)(pr*density);
				// Layout 3 hides the whole left container, so only the right XYPad remains.
				if(layoutMode==3)findViewById(ViewIds.padcontainer_left).setVisibility(View.GONE);
				rightXYPad.resetSize();
				break;

			case 1:		// LaunchPad - XY-Pad
				kaossControls.setVisibility(View.GONE);
				kaossPad.setVisibility(View.GONE);
				
				leftLaunchPad.setVisibility(View.VISIBLE);
				leftLaunchPad.setNoteOffset(leftBaseNote, rightBaseNote);
				leftXYPad.setVisibility(View.GONE);
				rightXYPad.setVisibility(View.VISIBLE);
				rightXYPad.resetSize();
				rightLaunchPad.setVisibility(View.GONE);
				// The left XY pad is replaced by a launch pad, so slots 0 and 1 are always muted.
				// Saved bits can only add mutes for slots 2 to 4.
				for(int i=0; i<ccMuted.length; i++) ccMuted[i] = (ccMuteMask < 0 ? (i < 2) : (i < 2 || ((1 << i) & ccMuteMask)!= 0));
				pr=Integer.parseInt(prefs.getString("xy_pad_1", "3"));
				bottomRight=(int)(pr*density);
				// This is a raw pixel value, while the other layouts scale their bottom padding by
				// density.
				bottomLeft=2;
				pl=3;
				break;
			
			case 2:   // LaunchPad - LaunchPad
				kaossControls.setVisibility(View.GONE);
				kaossPad.setVisibility(View.GONE);
				leftLaunchPad.setVisibility(View.VISIBLE);
				leftLaunchPad.setNoteOffset(leftBaseNote, rightBaseNote);
				leftXYPad.setVisibility(View.GONE); 
				rightXYPad.setVisibility(View.GONE);
				rightLaunchPad.setVisibility(View.VISIBLE);
				rightLaunchPad.setNoteOffset(leftBaseNote, rightBaseNote);
				// 3*density - density is two dp in pixels, for example 6 px at density 3.
				bottomLeft = (int)(3*density-density);
				bottomRight = (int)(3*density-density);
				// (1<<5)-1 is 31, all five bits, because neither XY pad is visible in this layout.
				ccMuteMask = (1<<5)-1;
				for(int i=0; i<ccMuted.length; i++) ccMuted[i] = true;
				pl = 3;
				pr = 3;
				break;
				
			case 4:		// KaossPad
				leftLaunchPad.setVisibility(View.GONE); 
				leftXYPad.setVisibility(View.GONE);
				rightXYPad.setVisibility(View.GONE); 
				rightLaunchPad.setVisibility(View.GONE);
				kaossControls.setVisibility(View.VISIBLE);
				// The order is scale, base note, note mode, pad count and channel, matching ids
				// 0x300 to 0x304 in onValueChanged. The defaults are used when a preference read
				// throws.
				int[] settings = new int[]{0, 36, 0, 4, 0};
				try{
					settings[0] = prefs.getInt("K_SCALE", 0);
					settings[1] = prefs.getInt("K_BASENOTE", 36);
					settings[2] = prefs.getInt("K_NOTES", 0);
					settings[3] = prefs.getInt("K_PAD_COUNT", 4);
					settings[4] = prefs.getInt("K_MIDI_CHANNEL", 0);
				}catch(Exception e){ e.printStackTrace(); }
				kaossControls.setScales(this.getScaleNames());
				kaossControls.attachController(this, settings);
				kaossControls.setNoteOffset(leftBaseNote, -1);
				kaossPad.setVisibility(View.VISIBLE);
				
				for(int i=0; i<ccMuted.length; i++) ccMuted[i] = (ccMuteMask < 0 ? (i < 2) : ((1 << i) & ccMuteMask)!= 0);
				try{
					// Replays each setting through onValueChanged so the fields and kaossPad match
					// the controls. For example, i=3 gives id 0x303, which sets padCountSetting
					// and the pad count.
					for(int i = 0; i < settings.length; i++ )onValueChanged(0x300 | i, settings[i]);
				}catch(Exception e){
					
				}
				bottomLeft = (int)(3*density-density);
				bottomRight = (int)(3*density-density);
				pl = 3;
				pr = 3;
				break;
				
			default:
				pl = 3;
				pr = 3;
				bottomLeft = 2;
				bottomRight = 2;
				break;
		}

		try{
			int padding = (int)(pl*density);
			((ViewGroup) leftXYPad.getParent()).setPadding(padding, padding, padding, bottomLeft);
			// While a sensor is chosen (xy_sensor2 above 0), the right container uses a fixed 3 dp
			// padding instead of the pinched size.
			int agrid = (int)((Integer.valueOf(prefs.getString("xy_sensor2","0"))>0 ? 3 : pr)*density);
			((ViewGroup) rightXYPad.getParent()).setPadding(agrid, agrid, agrid, bottomRight);
		}catch(Exception e){e.printStackTrace();}
		// Reset here so that the chord check below starts clean. padLayoutOverride is refreshed
		// from the current layouts, which prepareSlot may have just changed.
		chordMode = false;
		chordOffset = 0;
		padLayoutOverride[0] = (byte) leftPadLayout;
		padLayoutOverride[1] = (byte) rightPadLayout;
    	
		// The Kaoss layout keeps its state in the K_ preferences instead, so pad states are
		// restored only for layouts 0 to 3.
		if(layoutMode < 4) restorePadStates();
		
		if(layoutMode == 1 || layoutMode == 2){
			// Chord mode needs layout 2, both grids in layout 3, one shared channel, at least 6
			// pads per side and a right base note of 1. It then shifts CC and pitch-bend output up
			// one channel and unmutes slots 0 to 3. Slot 4 keeps the value set in case 2, and the
			// mask becomes 32, a bit outside the five slots.
			chordMode = (layoutMode == 2 && leftPadLayout == 3 && rightPadLayout == 3 && leftChannel == rightChannel && numPads >= 6 && rightBaseNote == 1);
          	if(chordMode){
          		chordOffset = 1;
          		ccMuteMask = 1 << 5;
          		for(int i=0; i<ccMuted.length-1; i++) ccMuted[i] = false;
          		rightLaunchPad.setShowNoteNames(true);
          	}
			
          	// Layout 5 maps pads through a scale chosen by lp1_scale, or lp2_scale for the right
          	// grid.
          	if(leftPadLayout == 5){ // scaled and transposed modes
          		leftLaunchPad.setScaledNotes(getScaleSteps(Integer.parseInt(prefs.getString("lp1_scale", "0"))));
          	}
			if(layoutMode == 2 && rightPadLayout == 5){ // scaled and transposed modes
          		rightLaunchPad.setScaledNotes(getScaleSteps(Integer.parseInt(prefs.getString("lp2_scale", "0"))));
          	}
		}
		// Layout 4 on a launch pad means XML-defined pads, loaded through onEditStateChanged.
		// Otherwise the XML node is cleared so the pad falls back to its note table. Overlays are
		// re-enabled from the xy_overlay preferences only where the matching XY pad is in use.
		if(layoutMode <= 2){
			// Launchpad layout editing
			if(layoutMode > 0 && leftPadLayout == 4) {
				onEditStateChanged(0, true);
			}else leftLaunchPad.setXMLNode(null);
			
			if(layoutMode == 2 && rightPadLayout == 4){
				onEditStateChanged(1, true);
			}else rightLaunchPad.setXMLNode(null);
		
			if(layoutMode == 0 && prefs.getBoolean("xy_overlay_0", false)){
				onEditStateChanged(2, true);
			}
			
			if(layoutMode < 2 && prefs.getBoolean("xy_overlay_1", false)){
				onEditStateChanged(3, true);
			}
		}
		// Layout 3 shows only the right XY pad, so only the right overlay is restored.
		if(layoutMode == 3 && prefs.getBoolean("xy_overlay_1", false)){
			onEditStateChanged(3, true);
		}
		
		// Stored so that the next call can tell whether the layout changed.
		saveIntPref("xy_lastlayout", layoutMode);
	}
	
	/**
	 * The left pad parses the whole string and the right pad parses from character 128 onward. Any
	 * exception is logged, and a failure on the right side leaves the left state already applied.
	 */
	private void restorePadStates(){
		try{
			
			// Missing state, for example after a layout change cleared it, leaves the pads
			// unchanged.
			if(!prefs.contains("padStates")) return;
			String padStates = prefs.getString("padStates", "");

			if(layoutMode == 0) {
				leftXYPad.setPadState(DebugLog.parseBytes(padStates));
				rightXYPad.setPadState(DebugLog.parseBytes(padStates.substring(128)));
			}else if(layoutMode == 1) {
				leftLaunchPad.setPadState(DebugLog.parseBytes(padStates));
				rightXYPad.setPadState(DebugLog.parseBytes(padStates.substring(128)));
			}else if(layoutMode == 2) {
				leftLaunchPad.setPadState(DebugLog.parseBytes(padStates));
				rightLaunchPad.setPadState(DebugLog.parseBytes(padStates.substring(128)));
			}else if(layoutMode == 3) {
				rightXYPad.setPadState(DebugLog.parseBytes(padStates.substring(128)));
			}
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Hit-tests screen coordinates in a fixed order: XY pads, launch pads, Kaoss pad, Kaoss
	 * controls, then overlay sliders 2 and 3, returning the first match. Only views for which
	 * isShown is true count. The bounds are strict, so points exactly on an edge miss.
	 * viewLocation is a reused buffer.
	 */
	private View findPadAt(float x, float y){
	    for(int i=0; i< xyPadIds.length; i++){
	        View v = findViewById(xyPadIds[i]);
	        if(v.isShown()){
	        	v.getLocationOnScreen(viewLocation);
	        	if((x > viewLocation[0] && x < viewLocation[0]+v.getWidth()) && (y > viewLocation[1] && y < viewLocation[1]+v.getHeight())) return v;
	        }
	    }
	    for(int i=0; i< launchPadIds.length; i++){
	        View v = findViewById(launchPadIds[i]);
	        if(v.isShown()){
	        	v.getLocationOnScreen(viewLocation);
	    		if((x > viewLocation[0] && x < viewLocation[0]+v.getWidth()) && (y > viewLocation[1] && y < viewLocation[1]+v.getHeight())) return v;
	        }
	    }
	    View v = findViewById(ViewIds.kaosspad);
        if(v.isShown()){
        	v.getLocationOnScreen(viewLocation);
    		if((x > viewLocation[0] && x < viewLocation[0]+v.getWidth()) && (y > viewLocation[1] && y < viewLocation[1]+v.getHeight())) return v;
        }
        v = findViewById(ViewIds.kaosscontrols);
        if(v.isShown()){
        	v.getLocationOnScreen(viewLocation);
    		if((x > viewLocation[0] && x < viewLocation[0]+v.getWidth()) && (y > viewLocation[1] && y < viewLocation[1]+v.getHeight())) return v;
        }
        // sliders stays null until onEditStateChanged first creates an overlay.
        if(sliders == null) return null;
        if(sliders[2] != null && sliders[2].isShown()){
        	sliders[2].getLocationOnScreen(viewLocation);
        	if((x > viewLocation[0] && x < viewLocation[0]+sliders[2].getWidth()) && (y > viewLocation[1] && y < viewLocation[1]+sliders[2].getHeight())) return sliders[2];
        }
        if(sliders[3] != null && sliders[3].isShown()){
        	sliders[3].getLocationOnScreen(viewLocation);
        	if((x > viewLocation[0] && x < viewLocation[0]+sliders[3].getWidth()) && (y > viewLocation[1] && y < viewLocation[1]+ sliders[3].getHeight())) return sliders[3];
        }
	    return null;
	 }

	/**
	 * Searches the floating panel's view, so callers check floatingPanel first. Only GONE views
	 * are skipped, so an INVISIBLE button still counts as a hit.
	 */
	private View findButtonAt(float x, float y){
	    for(int i=0; i< buttonIds.length; i++){
	        View v = floatingPanel.getView().findViewById(buttonIds[i]);
	        if(v != null && v.getVisibility() != View.GONE){
	        	v.getLocationOnScreen(viewLocation);
	    		if((x > viewLocation[0] && x < viewLocation[0]+ v.getWidth()) && (y > viewLocation[1] && y < viewLocation[1] + v.getHeight())) return v; 
	    	}
	    }
	    return null; 
	}
	
	/**
	 * Maps a pad index to the MIDI note that onPressed uses. -1 (0xFF) marks a pad with no note.
	 * The left pad is always leftBaseNote+arrIdx, and the right pad depends on rightPadLayout and
	 * on rightBaseNote 0 or 1 acting as modes. For example, layout 1 with rightBaseNote 1,
	 * leftBaseNote 36, 4 pads and arrIdx 2 gives 36+2+4 = 42.
	 */
	private byte noteByte(int launchPadIdx, int arrIdx){
		if(launchPadIdx == 0) return (byte) (leftBaseNote+arrIdx);
		else{
			if(rightPadLayout == 0) return (byte) ((launchPadIdx == 0 ? leftBaseNote : rightBaseNote )+arrIdx);
			else if(rightPadLayout == 1 || rightPadLayout == 2){
				if(rightBaseNote > 1) return (byte) (rightBaseNote+arrIdx);
				else return (byte) (leftBaseNote+arrIdx+numPads);
			}
			else if(rightPadLayout == 3){	// double buffering
				// In layout 3, right pad indices use a row stride of 16. With base 1 and 6 pads,
				// columns 0 to 2 give arrIdx+6 (arrIdx 17, column 1, gives 23). With 8 pads only
				// column 0 has a note. All other columns fall through to -1.
				if(rightBaseNote == 0){
					return (byte) (leftBaseNote+arrIdx+numPads);
				}else if(rightBaseNote == 1){
					if(numPads < 6){
						return (byte) (leftBaseNote+arrIdx+numPads);
					}else if(numPads == 6){
						int column = arrIdx%16;
						if(column < 2) return (byte) (arrIdx+numPads);
						if(column == 2) return (byte) (arrIdx+6);
					}else if(numPads == 8 && arrIdx%16 == 0){
						return (byte) (arrIdx+8);
					}
				}else return (byte) (rightBaseNote+arrIdx);
			}
		}
		return -1;
	}
	
	/**
	 * Same as setSliderVisible, but the new visibility is saved to preferences.
	 */
	private void showSlider(int num, int visState){
		setSliderVisible(num, visState, true);
	}


	/**
	 * For each overlay that has controls, swaps its visibility with the XY pad beneath it, so
	 * exactly one of each pair is shown.
	 */
	@Override
	protected void toggleOverlay(){
		if(sliders != null){
			if(sliders[2] != null && sliders[2].getCount() > 0){
				sliders[2].setVisibility((sliders[2].getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
				leftXYPad.setVisibility((sliders[2].getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
			}
			if(sliders[3] != null && sliders[3].getCount() > 0){
				sliders[3].setVisibility((sliders[3].getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
				rightXYPad.setVisibility((sliders[3].getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
			}
		}
	}

	/**
	 * Called when UI message 8453 arrives, which onResume schedules one hour after a sensor starts
	 * in the free build. Bit 128 is set before the null check, so it is set even when no sensor is
	 * running.
	 */
	protected void loadColorCodes(){
		ObjectTunnel.disabledFeatures |= 128;
		try{
			if(sensorManager != null){
				sensorManager.unregisterListener(this);
				sensorManager = null;
				// Stops any running sensor, sets disabledFeatures bit 128 so that onResume will not
				// restart one, and saves sensor choice 0.
				showDemoDisabled("Sensor");
				sensorIndex = 0;
				// The sensor is cleared on the Kaoss pad in layout 4 and on the right XY pad in
				// layouts 0, 1 and 3; layout 2 has no sensor target.
				if (layoutMode >= 2 && layoutMode != 3){
					if(layoutMode == 4) kaossPad.setSensor(sensorIndex);
				}
				else rightXYPad.setSensor(sensorIndex);
				saveStringPref("xy_sensor2", "0");
			} 
		}catch(Exception e){}
	}

	/**
	 * Pinch mode applies to both XY pads in layout 0 and only the right one in layout 1. For
	 * layouts 0 and 1, message 12322 with a text starting "Pinch" makes onUiMessage hide both
	 * overlays and show the hint on the right pad.
	 */
	protected void setPinchMode(boolean state){
		pinching = state;
		if (layoutMode == 0) leftXYPad.setLockedMode(state, -1);
		if (layoutMode <=  1){
			rightXYPad.setLockedMode(state, -1);
			Message m = Message.obtain(); m.what = 12322;
			Bundle b = new Bundle();
			b.putString("bpmString", "Pinch to set size.\nDouble-tap to confirm.");
			m.setData(b);
			uiHandler.sendMessage(m);
		}
	}

	
	// Main-thread - touch handling
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		// Handles every touch itself instead of letting Android dispatch it, so several pads can
		// be played at once with one pointer each. It always returns true, consuming the event.
		// IllegalArgumentException, for example from a stale pointer index, is dropped silently,
		// and other exceptions are logged.
		try{
			// Both coordinates within edgeMargin of an edge means a corner, which opens the
			// floating panel.
			if ((event.getX() < edgeMargin || event.getX() > screenWidth-edgeMargin)
		  		&& (event.getY() < edgeMargin || event.getY() > screenHeight-edgeMargin)){
		  		return onSearchRequested();
		  	}
			
			// Only the positive parts of getTopOffset shift the event. The ACTION_DOWN edge tests
			// subtract the offset again, so they measure the unshifted position.
			int[] ot = getTopOffset();
			if(ot[0] != 0 || ot[1] != 0) event.offsetLocation(ot[0] > 0 ? ot[0] : 0, ot[1] > 0 ? ot[1] : 0);
			switch (event.getAction() & MotionEvent.ACTION_MASK){ // allows multitouch
				case MotionEvent.ACTION_DOWN:
					// The right-edge strip is 6 * max(density, 1.5) px wide, for example 9 px at
					// density 1 and 18 px at density 3. A touch there opens the panel and resets
					// the last touch position to -1.
					if((event.getX()-ot[0]) > (screenWidth - Math.max(density, 1.5f)*6)){
						lastTouchX = lastTouchY = -1;
						onSearchRequested();
						return true;
					}
					// In the bottom strip, a touch far from the last move position (more than 80
					// px across or 120 px down) opens the panel. A nearby one is treated as part
					// of a gesture and nudged up 6 px. For example, a last touch of (500, 1900)
					// and a down event at (520, 1915) stays a pad touch at y 1909.
					if((event.getY()-ot[1]) > (screenHeight- Math.max(density, 1.5f)*6)){
						if(Math.abs(event.getX()-lastTouchX) > 80 || Math.abs((event.getY()-lastTouchY)) > 120)	{
							lastTouchX = lastTouchY = -1;
							onSearchRequested();
							return true;
						}else event.offsetLocation(0, -6);
					}
					View v = findPadAt(event.getX(), event.getY());
					if(v == null) return true;
					if(v instanceof MultiSlider) {
						((MultiSlider) v).onTouch2(event, 0);
						return true;
					}
					
					// lastTapTime is set only on the first tap, so the 200 ms window runs from the
					// first tap. A second tap inside it makes tapCount 2 and zeroes the tilt
					// offsets.
					if(sensorIndex > 0 && v instanceof XYPad && ((XYPad)v).getPadID() == 1){ // check double-tap on right XYPad to reset sensors
						if(tapCount == 0){
							lastTapTime = System.currentTimeMillis();
							tapCount++;
						}else{
							if(System.currentTimeMillis()-lastTapTime > 200) tapCount = 0;
							else tapCount++;
						}
						if(tapCount == 2){ 
							zeroTiltOffsets();
						}
					}
					// The target is remembered by pointer id, so the matching up event reaches
					// this view even if the finger has left it.
					touchTargets[event.getPointerId(0)] = (MultitouchComponent) v;
					((MultitouchComponent) v).onTouch2(event, 0);
					return true;
					
				// The remembered target receives the release and is cleared. Without one, the view
				// under the point is found again.
				case MotionEvent.ACTION_UP:
					int pid = event.getPointerId(0);
					if(touchTargets[pid] != null){
						(touchTargets[pid]).onTouch2(event, 0);
						touchTargets[pid] = null;
						return true;
					}else{
						View p = findPadAt(event.getX(), event.getY());
						if(p == null) return true;
						if(p instanceof MultiSlider){
							((MultiSlider) p).onTouch2(event, 0);
							return true;
						}
						// Resets tapCount after a completed double-tap or once the 200 ms window
						// has passed.
						if(sensorIndex > 0 && p instanceof XYPad&& ((XYPad)p).getPadID() == 1){ // check double-tap on right XYPad to reset sensors
							if(System.currentTimeMillis()-lastTapTime > 200) tapCount = 0;
							if(tapCount >= 2){
								tapCount = 0;
							} 
						}
						// Floating-panel buttons found here get a release click (direction 0).
						if(p instanceof ImageButton){
							handleButtonClick(p.getId(), 0, 0);
							return true;
						}
						((MultitouchComponent) p).onTouch2(event, 0);
						// Slider pointers are cleared after a release delivered by hit-testing,
						// since no target was remembered for it.
						if(sliders == null) return true;
						if(sliders[2] != null)sliders[2].clearPointers();
						if(sliders[3] != null)sliders[3].clearPointers();
					}
					return true;
					
				case MotionEvent.ACTION_POINTER_DOWN:
					// In demo mode, extra fingers are ignored once 1,200,000 ms (20 minutes) have
					// passed since resumeTime. disabledFeatures bit 2 is read back in onResume to set
					// demoBlocked.
					if(freeVersion && System.currentTimeMillis()-resumeTime > 1200000L){
						if(!demoBlocked){
							showDemoDisabled("Multitouch");
							ObjectTunnel.disabledFeatures |= 2;
						}
						return true;
					}
					// The pointer index sits in bits 8 to 15 of the action; for example, action
					// 0x0105 gives index 1.
					int idx = (event.getAction()>>8)&0xff;
					// This edge test uses density*6 without the 1.5 floor and does not remove the
					// top offset.
					if((event.getX(idx)) > (screenWidth - density*6) || (event.getY(idx) > screenHeight- density*6)){
						onSearchRequested();
						return true;
					}
					
					// While the panel is open, a second finger on a panel button presses it
					// (direction 1). Elsewhere it dismisses an auto-dismiss panel and the touch
					// goes on to the pads.
					if(floatingPanel != null){
						View button = findButtonAt(event.getX(idx), event.getY(idx));
						if(button != null){
							handleButtonClick(button.getId(), 1, idx);
							return true;
						}else if(floatingPanel.autoDismiss){
							floatingPanel.dismiss();
							floatingPanel = null;
						}
					}
				
					// A hit that is only a MultiSlider receives the event but gets no touchTargets
					// entry, so its release is found by hit-testing.
					View pd = findPadAt(event.getX(idx), event.getY(idx));
					if(pd != null && pd instanceof MultitouchComponent){
						((MultitouchComponent) pd).onTouch2(event, idx); 
						touchTargets[event.getPointerId(idx)] = (MultitouchComponent) pd;
						return true;
					}else if(pd != null && pd instanceof MultiSlider){
						((MultiSlider) pd).onTouch2(event, idx);   
					}
					return true;
				case MotionEvent.ACTION_POINTER_UP:
					
					// Matches the pointer-down cutoff, so releases of ignored extra fingers are
					// ignored too.
					if(freeVersion && System.currentTimeMillis()-resumeTime > 1200000L) return true;
	
					idx = (event.getAction()>>8)&0xff;
					int pointerID = event.getPointerId(idx);

					// A remembered target gets the release and its entry is cleared. Otherwise a
					// panel button gets a release click, or the view under the point gets the
					// event.
					if(touchTargets[pointerID] != null){
						(touchTargets[pointerID]).onTouch2(event, idx);
						touchTargets[pointerID] = null;
						return true;
					}else{
						if(floatingPanel != null){
							View button = findButtonAt(event.getX(idx), event.getY(idx));
							if(button != null){
								handleButtonClick(button.getId(), 0, idx);
								return true;
							}
						}
						View p = findPadAt(event.getX(idx), event.getY(idx));
						if(p != null && p instanceof MultitouchComponent){
							((MultitouchComponent) p).onTouch2(event, idx);
							return true;
						}else if(p != null && p instanceof MultiSlider){
							((MultiSlider) p).onTouch2(event, idx);       
						}
						return true;
					}	
					
				// Covers moves and every other action. Each pointer is hit-tested again at its
				// current position and touchTargets is not consulted, so a finger sliding from one
				// pad onto another starts driving the new pad. lastTouchX/Y ends at the last
				// pointer's position.
				default:
					if(freeVersion) touchTime = System.currentTimeMillis();
					for(int i=0; i<event.getPointerCount(); i++){
						// In the free build, after 20 minutes, the loop stops at the first extra
						// pointer, so only the first finger keeps working.
						if(freeVersion && i > 0 && touchTime-resumeTime > 1200000L){
							if(!demoBlocked){
								showDemoDisabled("Multitouch");
								ObjectTunnel.disabledFeatures |= 2;
							}
							return true;
						}
						v = findPadAt(event.getX(i), event.getY(i));
						lastTouchX = (int) event.getX(i);
						lastTouchY = (int) event.getY(i);
						if(v != null && v instanceof MultitouchComponent){
							((MultitouchComponent) v).onTouch2(event, i);
							try {
								// Pressure is recorded only for MultitouchComponent hits, and
								// failures are ignored.
								recordPressure(event, i);
							} catch (Exception e) {}
						}else if( v != null && v instanceof MultiSlider){
							((MultiSlider) v).onTouch2(event, i);       						
						}
					}

					break;
			}
		}catch(IllegalArgumentException iae){
			// ignore
		}catch(Exception e){ e.printStackTrace(); }
	    return true;
	}

	/**
	 * Sends pressure while a pad is held. Modes 0 and 1 send polyphonic pressure for the pad's
	 * note, and modes 2 and 3 send channel pressure; modes 1 and 3 invert it, so velocity 100
	 * becomes 27. XML-defined launch pads send nothing. Pad 0 uses leftChannel and every other pad
	 * id uses rightChannel.
	 */
	@Override
	public synchronized void onPressed(int launchPadIdx, int arrIdx, int velocity) {
		if(aftertouchMode > 3) return;
		if(launchPadIdx <= 1 && padLayoutOverride[launchPadIdx] == 4) return;
		int ch = (launchPadIdx == 0 ? leftChannel : rightChannel);
		if (aftertouchMode<=1){
			noteOnMsg[0] = (byte) (ch | 0xA0);
			noteOnMsg[1] = noteByte(launchPadIdx, arrIdx);
			// noteByte's -1 marker reads as 255 here, so a pad without a note sends nothing.
			if ((noteOnMsg[1]&0xff) == 255) return;
			noteOnMsg[2] = (byte) (aftertouchMode != 0 ? 127-velocity : velocity);
			try{
				sendMidi(noteOnMsg);
			}catch(Exception e){}
		}
		else if(aftertouchMode <= 3){
			// Channel pressure carries no note, but a pad without one still sends nothing.
			if((noteByte(launchPadIdx, arrIdx)&0xff) == 255) return;
			aftertouchMsg[0] = (byte) (ch | 0xD0);
			aftertouchMsg[1] = (byte) (aftertouchMode != 2 ? 127-velocity : velocity);
			try{
				sendMidi(aftertouchMsg);
			}catch(Exception e){}
		}
	}
	
	/**
	 * Sends note-on when velocity is above 0 and note-off at 0. In edit mode it opens the pad
	 * editor on presses only, since releases arrive with velocity 0. Overlay and XML pads pass
	 * arrIdx through unchanged, while note-table pads convert it with findPadIndex.
	 */
	@Override
	public synchronized void onReleased(int launchPadIdx, int arrIdx, int velocity){
    	
		if(menuRequested){
			if (velocity == 0) return;
			
			if(launchPadIdx >= 2 || padLayoutOverride[launchPadIdx] == 4) openPadEditor(launchPadIdx, arrIdx);
			else openPadEditor(launchPadIdx, (launchPadIdx == 0 ? leftLaunchPad : rightLaunchPad).findPadIndex(arrIdx, 0));
			return;
		}
		
		// Pads 0 to 2 that are XML-defined go to handlePadEvent instead of note output.
		if (launchPadIdx <= 2){
			if(launchPadIdx <= 1 && padLayoutOverride[launchPadIdx] == 4){
				handlePadEvent(launchPadIdx, arrIdx, velocity);
				return;
			}
			int ch = (launchPadIdx == 0 ? leftChannel : rightChannel);
			noteOnMsg[0] = (byte) (velocity > 0 ? (ch | 0x90) : (ch | 0x80));
			// A right grid in layout 2 sharing the left channel continues the left grid's notes.
			// With layout 3 and base 1, some columns send CC instead: for 6 pads, column 3 sends
			// controller row+104, so arrIdx 35 (row 2) sends CC 106; for 8 pads, column 1 does the
			// same.
			if(launchPadIdx == 1 && layoutMode == 2 && leftChannel == rightChannel && rightPadLayout < 4){
				if(rightPadLayout == 0){ 
					noteOnMsg[1] = (byte) (rightBaseNote + arrIdx); // matching launchpad notes
				}else if(rightPadLayout == 1 || rightPadLayout == 2){
					if(rightBaseNote > 1) noteOnMsg[1] = (byte) (rightBaseNote + arrIdx);
					else noteOnMsg[1] = (byte) (leftBaseNote + arrIdx+ numPads);
				}else if(rightPadLayout == 3){
					if(rightBaseNote == 0){
						noteOnMsg[1] = (byte) (leftBaseNote + arrIdx+ numPads);
					}else if(rightBaseNote == 1){
						if(numPads < 6) noteOnMsg[1] = (byte) (leftBaseNote + arrIdx+ numPads);
						else if(numPads == 6){
							// (byte)(-1) reads as 0xFF, which the check below drops, so these
							// columns send nothing.
							if(arrIdx%16 < 2) noteOnMsg[1] = (byte) (arrIdx+numPads);
							else if(arrIdx%16 == 2) noteOnMsg[1] = (byte) (arrIdx+6);
							else if(arrIdx%16 == 3){ noteOnMsg[0] = (byte) (ch | 0xB0);
								noteOnMsg[1] = (byte) ((arrIdx/16)+104);}
							else noteOnMsg[1] = (byte) (-1);
							
						}else if(numPads == 8){
							if(arrIdx%16 == 0) noteOnMsg[1] = (byte) (arrIdx+8);
							else if(arrIdx%16 == 1){noteOnMsg[0] = (byte) (ch | 0xB0);
								noteOnMsg[1] = (byte) ((arrIdx/16)+104);
							}else noteOnMsg[1] = (byte) (-1);
							
						}
					}else noteOnMsg[1] = (byte) (rightBaseNote + arrIdx);
				}
			}else noteOnMsg[1] = (byte) ((launchPadIdx == 0 ? leftBaseNote : rightBaseNote ) + arrIdx);
		}else if(launchPadIdx == 3){
			// The Kaoss pad uses sliderChannel and baseNote + 12*octave + scaleNotes[index]. With
			// the chromatic default, arrIdx 9 gives octave 0 and index 9, so base 36 gives 45.
			// With a 7-step scale, arrIdx 9 gives octave 1 and index 2.
			if(velocity > 0) noteOnMsg[0] =  (byte) ((sliderChannel) | 0x90);
			else noteOnMsg[0] = (byte) ((sliderChannel) | 0x80);
			int octave = arrIdx/scaleNotes.length;
			int index = arrIdx%scaleNotes.length;
			noteOnMsg[1] =  (byte) (baseNote + 12*octave+ scaleNotes[index]);
		}
		// Notes 128 to 255 and the -1 marker read as above 127 after masking and are dropped.
		if((noteOnMsg[1]&0xff) > 127) return;
		noteOnMsg[2] = (byte) velocity;
		try{
			sendMidi(noteOnMsg);
		}catch(Exception e){}
	}
	
	/**
	 * functionHandler gets the first chance at every button. direction is 1 for a press and 0 for
	 * a release, and pointerEvent is not read here. The ft buttons pass transport codes to
	 * keyboardSurface; ft2 picks its code from transportStates[3] and ft4 from sequencer.
	 */
	@Override
	void handleButtonClick(int id, int direction, int pointerEvent){
		try{
			 if(functionHandler != null && functionHandler.handleKey(id, direction, false, false)) return;
			 if(id == ViewIds.ft1){
				 
			 }else if(id == ViewIds.ft2){
				 if(ObjectTunnel.transportStates[3] > 0) keyboardSurface.setChannelOn(502, direction);
				 else keyboardSurface.setChannelOn(503, direction);
			 } else if(id == ViewIds.ft3){
				 if(!canUseFeature("Recording", direction)) return;
				 keyboardSurface.setChannelOn(504, direction);
			 }else if(id == ViewIds.ft4){ 
				 if(sequencer == 5) keyboardSurface.setCommandState(511, direction);
				 else keyboardSurface.setChannelOn((sequencer == 4 ? 510 : 505), direction);
			 }else if(id == ViewIds.ft5){
				 
			 }else if(id == ViewIds.ccm1 || id == ViewIds.ccm2  || id == ViewIds.ccm3 || id == ViewIds.ccm4 || id == ViewIds.ccm5){
				// The left-pad slots (ccm1, ccm2) are ignored in layouts 1, 2 and 4 unless chord
				// mode is on. Every mute button ignores releases, and in layout 2 without chord
				// mode all of them are ignored.
				if(id == ViewIds.ccm1 || id == ViewIds.ccm2) if(layoutMode >= 1 &&  !chordMode && layoutMode != 3) return;
				if(direction == 0 || (layoutMode == 2 && !chordMode)) return;
				// Maps the button to controller slot 0 to 4.
				int idx = (id == ViewIds.ccm1 ? 0 : (id == ViewIds.ccm2 ? 1 : (id == ViewIds.ccm3 ? 2 : (id == ViewIds.ccm4 ? 3 : (id == ViewIds.ccm5 ? 4 : 0)))));
				try{
				ccMuted[idx] = !ccMuted[idx];
				// The first toggle after -1 turns the mask into the layout default before flipping
				// the bit: 0 for layout 0, 3 (slots 0 and 1 muted) for layouts 1, 3 and 4. For
				// example, layout 1 with mask -1 and a tap on ccm3 gives 3 | 4 = 7.
				if (ccMuteMask == -1){ 
					if(layoutMode == 0) ccMuteMask = 0;
					else if(layoutMode == 1 || layoutMode == 3 || layoutMode == 4) ccMuteMask = 3;
				}
				if(ccMuted[idx]) ccMuteMask = ccMuteMask | (1 << idx);
				else ccMuteMask = ccMuteMask & ~(1 << idx);
				// Panel key indexes skip 2, so slots 2 to 4 light keys 3 to 5; onSearchRequested
				// uses the same mapping.
				floatingPanel.onKeyState((idx > 1 ? idx+1 : idx), (ccMuted[idx] ? 0 : 1));
				} catch (Exception e) { e.printStackTrace();}
			 }else if(id == ViewIds.msa_context){ // context menu
				  // The context menu and overlay buttons act on the press only, then close the
				  // panel.
				  if(direction == 0) return;
				  findViewById(ViewIds.top).showContextMenu();
				  floatingPanel.dismiss();
				  floatingPanel=null;
			 }else if(id == ViewIds.xy_oltl){ // overlays L
				 if(direction == 0) return;
				 showSlider(2, -1);
				 floatingPanel.dismiss();
				 floatingPanel=null;
				 applyImmersiveMode();
			 }else if(id == ViewIds.xy_oltr){ // overlays R
				 if(direction == 0) return;
				 showSlider(3, -1);
				 floatingPanel.dismiss();
				 floatingPanel=null;
				 applyImmersiveMode();
			 }
		}catch (Exception e){
			DebugLog.log(-1, "xy - buttonTouched: "+e.toString());
		}
	}
	
	/**
	 * Ids 0x300 to 0x304 carry Kaoss settings in the same order as the settings array in
	 * updateLayout, and other ids apart from 0x308 are ignored. 0x308 is a transport value. 302
	 * and 303 go to keyboardSurface as a press then a release. Any other value goes to the DAW's
	 * handleTriple the same way, as direction -1 for 300 and +1 otherwise.
	 */
	@Override
	public void onValueChanged(int id, int value){
		if(id != 0x308){
			switch(id){
				case 0x300:
					kaossScale = value;
					// A new scale replaces scaleNotes, which changes the Kaoss-pad notes computed
					// in onReleased.
					scaleNotes = getScaleSteps(value);
					break;
				case 0x301:
					baseNote = value;
					break;
				case 0x302:
					kaossPad.setNoteMode(value);
					// Note mode is on for value 0; onPause stores it back as K_NOTES 0 or 1.
					noteMode = (value == 0);
					break;
				case 0x303:
					padCountSetting = value;
					kaossPad.setPadCount(value);
					break;
				case 0x304:
					sliderChannel = value;
					break;
				default:
					break;
			}
		}else{
			try{
				if(value != 303 && value != 302){
					int direction = (value == 300 ? -1 : 1);
					ObjectTunnel.currentDaw().handleTriple(0, direction, 1);
					ObjectTunnel.currentDaw().handleTriple(0, direction, 0);
				}else{
					keyboardSurface.setInput(value, 1);
					keyboardSurface.setInput(value, 0);
				}
			}catch(Exception e){ e.printStackTrace(); }
		}
	}
	
	@Override
	protected void loadBackground(){
		super.loadBackground();
	}
	
	/**
	 * Without a relay from midiService, nothing is attached. The DAW handler is switched to the
	 * current sequencer only when its mode differs. In chord mode a press and release of
	 * controller 108 is sent once input is attached.
	 */
	@Override
	protected void openControls(){
		try{
			keyboardSurface = midiService.getRelay();
			if(keyboardSurface == null) return;
			keyboardSurface.addListener(this);
			functionHandler = ObjectTunnel.currentDaw();
			if(functionHandler != null){
				if(functionHandler.getMode() != sequencer) setSequencer(sequencer);
				functionHandler.setSurfaceMode(4);
				functionHandler.attachMidi(this);
			}
			if(controlInput != null){
				// The input listener is created once and reused; onPause removes it.
				if(inputCallback == null) inputCallback = new MIDISubActivity.MidiInputListener();
				controlInput.addInputListener(inputCallback);
				if(chordMode){
					sendMidi(new byte[]{(byte) 0xB0, 108, 127});
					sendMidi(new byte[]{(byte) 0xB0, 108, 0});
				}
			}
		}catch(Exception e){}
	}
	
	/**
	 * Only negative modes do anything, toggling edit mode. Turning it off clears the highlight on
	 * the edited target's launch pad (even targets are left, odd are right) and overlay, saves the
	 * editor tab and closes the dialog. It also drops xy_xmledit so onResume will not reopen the
	 * editor. Turning it on sets menuRequested, after which onReleased and onPointerMove open the
	 * editor instead of sending MIDI.
	 */
	@Override
	protected void toggleEditMode(int mode){
		if(mode < 0){
			if(menuRequested){
				try{
					(padEditor.getTarget() % 2 == 0 ? leftLaunchPad : rightLaunchPad).setValueAt(-1, (byte) 0);
					if(sliders[padEditor.getTarget() & 3] != null) sliders[padEditor.getTarget() & 3].setValueAt(-1, (byte) 0);
					prefsEditor.putInt("pe_tab", padEditor.getSelectedTab());
					prefsEditor.commit();
					applyImmersiveMode();
				}catch(Exception e){}
				menuRequested = false;
				try{
					editDialog.dismiss();
				}catch(Exception e){}
				editDialog = null;
				try{
					prefsEditor.remove("xy_xmledit");
					prefsEditor.commit();
				}catch(Exception e){}
				return;
			}
			Toast.makeText(getAppContext(), "Touch a pad or slider (knob) to edit its properties.\r\nUse the 'Done' button or touch the menu again to exit edit mode", Toast.LENGTH_LONG).show();
			menuRequested = true;
		}
	}
	
	/**
	 * Slots 2 and 3 give the overlay slider when one exists and otherwise the XY pad underneath;
	 * any other slot gives null.
	 */
	@Override
	protected PreferenceNode getPadView(int slot){
		if(slot == 0) return leftLaunchPad;
		if(slot == 1) return rightLaunchPad;
		if(slot == 2) return (sliders != null && sliders[2] != null ? sliders[2] : leftXYPad);
		if(slot == 3) return (sliders != null && sliders[3] != null ? sliders[3] : rightXYPad);
		return null;
	}
	
	/**
	 * Finds or creates xy-pads/<subTag> with the given id under the MIDI map's root.
	 * onEditStateChanged uses it to seed launchpad nodes 0 and 1.
	 */
	private Node findXmlNode(String subTag, int id){
		return XmlUtils.findOrCreateElement(XmlUtils.findOrCreateElement(ObjectTunnel.getInstance().midiMapDoc.getDocumentElement(), "xy-pads", -1, true), subTag, id, true);
	}

	
	/**
	 * arrIdx selects the source: 0 and 1 are the XY pads, 3 is the Kaoss pad, which drives the
	 * right pad's slots 2 to 4 on sliderChannel, and 4 or above drives slots 0 and 1 on
	 * sliderChannel with Z dropped. Each axis outside 0..1 is skipped on its own. The pitch-bend
	 * channel still comes from leftChannel or rightChannel by ctrlID.
	 */
	@Override
	public synchronized void onPointerMove(int arrIdx, float x, float y, float z) {
		try{
			int ctrlID;        

			if(arrIdx >= 3){
				if(arrIdx == 3 ){
					for(int i=0; i < 3; i++) ccMsgs[i+2][0] = (byte) (sliderChannel | 0xB0);
					ctrlID = 1;
				}else{
					for(int i=0; i<2; i++) ccMsgs[i][0] = (byte)(sliderChannel | 0xB0);
					ctrlID = 0;
					z = -1;
				}
			}else{
				// chordOffset is added to the channel before the status nibble, so chord mode
				// shifts output up one channel.
				for(int i=0; i<2; i++) ccMsgs[i][0] = (byte) (leftChannel+chordOffset | 0xB0);
				for(int i=2; i<ccMsgs.length; i++) ccMsgs[i][0] = (byte) (rightChannel+chordOffset | 0xB0);
				// In edit mode, moving a pad opens the editor for overlay slot arrIdx+2 on the UI
				// thread, posting to uiHandler when called from another thread, and sends nothing.
				if(menuRequested){
					if(DebugLog.isUiThread()) openPadEditor(arrIdx+2, -1);
					else uiHandler.post(new Runnable(){
						@Override
						public void run(){
							try{
								openPadEditor(arrIdx+2, -1);
							}catch(Exception e){}
						}
					});
					return;
				}
				ctrlID = arrIdx;
			}
			
			// The X axis uses slot ctrlID*2: 128 is off, above 128 selects pitch bend, and
			// anything else is a CC number.
			if(ccNumbers[ctrlID*2] != 128){
				 if (x>=0 && x<=1 && ccNumbers[ctrlID*2] > 128){
		    			int ch = ((ctrlID == 0) ? leftChannel : rightChannel);
		    			pitchBendMsgs[ctrlID][0] = (byte) ((ch+chordOffset) | 0xE0);
		    			int val14;
			    		// A muted slot sends nothing and leaves the stored pitch-bend bytes
			    		// unchanged.
			    		if(!ccMuted[ctrlID*2]){
			    			boolean changed=true;
			    			switch(ccNumbers[ctrlID*2]){
			    				// 129 sends the full 14-bit value as LSB then MSB; x=0.5 gives
			    				// 8191, so LSB 127 and MSB 63.
			    				case 129:
			    					val14 = (int) (x*16383);
			    					if(!(changed = (pitchBendMsgs[ctrlID][1] != (byte)(val14 & 127) || pitchBendMsgs[ctrlID][2] != (byte) (val14>>7)))){
			    						break;
			    					}
				    				pitchBendMsgs[ctrlID][1] = (byte) (val14 & 127);
									pitchBendMsgs[ctrlID][2] = (byte) (val14>>7);
									break;
			    				// 130 to 132 centre the MSB on 64 with spans of 96, 64 and 32, and
			    				// the LSB comes from the full 14-bit value. For example, 130 at
			    				// x=1 gives MSB 112 and at x=0 gives 16.
			    				case 130:
			    					val14 = (int) (x*16383);
			    					if(!(changed = (pitchBendMsgs[ctrlID][2] != (byte)(64+96*(x-.5f)) || pitchBendMsgs[ctrlID][1] != (byte) (val14 & 127)))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][1] = (byte) (val14 & 127);
			    					pitchBendMsgs[ctrlID][2] = (byte) (64+96*(x-.5f));
			    					break;
			    				case 131:
			    					val14 = (int) (x*16383);
			    					if(!(changed = (pitchBendMsgs[ctrlID][2] != (byte)(64+64*(x-.5f)) || pitchBendMsgs[ctrlID][1] != (byte) (val14 & 127)))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][1] = (byte) (val14 & 127);
			    					pitchBendMsgs[ctrlID][2] = (byte) (64+64*(x-.5f));
			    					break;
			    				case 132:
			    					val14 = (int) (x*16383);
			    					if(!(changed = (pitchBendMsgs[ctrlID][2] != (byte)(64+32*(x-.5f)) || pitchBendMsgs[ctrlID][1] != (byte) (val14 & 127)))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][1] = (byte) (val14 & 127);
			    					pitchBendMsgs[ctrlID][2] = (byte) (64+32*(x-.5f));
			    					break;
			    				// 133 sends the MSB only as 127*x, and 134 to 136 send only the
			    				// centred MSB with the same spans as 130 to 132.
			    				case 133:
			    					if(!(changed = (pitchBendMsgs[ctrlID][2] != (byte) (127*x)))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][2] = (byte) (127*x);
			    					break;
			    				case 134:
			    					if(!(changed = ((pitchBendMsgs[ctrlID][2] != (byte)(64+96*(x-.5f)))))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][2] = (byte) (64+96*(x-.5f));
			    					break;
			    				case 135:
			    					if(!(changed = ((pitchBendMsgs[ctrlID][2] != (byte)(64+64*(x-.5f)))))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][2] = (byte) (64+64*(x-.5f));
			    					break;
			    				case 136:
			    					if(!(changed = ((pitchBendMsgs[ctrlID][2] != (byte)(64+32*(x-.5f)))))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][2] = (byte) (64+32*(x-.5f));
			    					break;
			    				// 137 sets only the LSB, as 127*x.
			    				case 137:
			    					if(!(changed = (pitchBendMsgs[ctrlID][1] != (byte) (127*x)))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][1] = (byte) (127*x);
		    						break;
			    				default:
			    					break;
			    			}
			    			// changed is still true after the default case, so an unknown code
			    			// above 137 sends the message every time.
			    			if(changed) sendMidi(pitchBendMsgs[ctrlID]);
			    		}
				 }else if (x>=0 && x<=1 && ccMsgs[ctrlID*2][2] != ((axisInversion[ctrlID] & 1) != 0 ? 127-(byte) (127*x) : (byte) (127*x))){
						ccMsgs[ctrlID*2][1] = (byte) ccNumbers[ctrlID*2];
						ccMsgs[ctrlID*2][2] = (byte) (127*x);
						if((axisInversion[ctrlID] & 1) !=0) ccMsgs[ctrlID*2][2] = (byte) (127-ccMsgs[ctrlID*2][2]);
						if(!ccMuted[ctrlID*2]) sendMidi(ccMsgs[ctrlID*2]);
						Vector<TickListener> frl = sensorListeners;
						// Only the right pad's X axis notifies sensorListeners, with a value of at
						// least 1.
						if(ctrlID == 1 && frl != null) for(TickListener fr : frl) fr.onTick(3, Math.max(1, ccMsgs[ctrlID*2][2]));
				}
			}
			// The Y axis mirrors the X logic using slot ctrlID*2+1 and inversion bit 2.
			if(ccNumbers[ctrlID*2+1] != 128){
				 if (y>=0 && y<=1 && ccNumbers[ctrlID*2+1] > 128){
		    			int ch = ((ctrlID == 0) ? leftChannel : rightChannel);
		    			pitchBendMsgs[ctrlID][0] = (byte) ((ch+chordOffset) | 0xE0);
		    			int val14;
			    		if(!ccMuted[ctrlID*2+1]){
			    			boolean changed=true;
			    			switch(ccNumbers[ctrlID*2+1]){
			    				case 129:
			    					val14 = (int) (y*16383);
			    					if(!(changed = (pitchBendMsgs[ctrlID][1] != (byte)(val14 & 127) || pitchBendMsgs[ctrlID][2] != (byte) (val14>>7)))){
			    						break;
			    					}
				    				pitchBendMsgs[ctrlID][1] = (byte) (val14 & 127);
									pitchBendMsgs[ctrlID][2] = (byte) (val14>>7);
									break;
			    				case 130:
			    					val14 = (int) (y*16383);
			    					if(!(changed = (pitchBendMsgs[ctrlID][2] != (byte)(64+96*(y-.5f)) || pitchBendMsgs[ctrlID][1] != (byte) (val14 & 127)))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][1] = (byte) (val14 & 127);
			    					pitchBendMsgs[ctrlID][2] = (byte) (64+96*(y-.5f));
			    					break;
			    				case 131:
			    					val14 = (int) (y*16383);
			    					if(!(changed = (pitchBendMsgs[ctrlID][2] != (byte)(64+64*(y-.5f)) || pitchBendMsgs[ctrlID][1] != (byte) (val14 & 127)))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][1] = (byte) (val14 & 127);
			    					pitchBendMsgs[ctrlID][2] = (byte) (64+64*(y-.5f));
			    					break;
			    				case 132:
			    					val14 = (int) (y*16383);
			    					if(!(changed = (pitchBendMsgs[ctrlID][2] != (byte)(64+32*(y-.5f)) || pitchBendMsgs[ctrlID][1] != (byte) (val14 & 127)))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][1] = (byte) (val14 & 127);
			    					pitchBendMsgs[ctrlID][2] = (byte) (64+32*(y-.5f));
			    					break;
			    				case 133:
			    					if(!(changed = (pitchBendMsgs[ctrlID][2] != (byte) (127*y)))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][2] = (byte) (127*y);
			    					break;
			    				case 134:
			    					if(!(changed = ((pitchBendMsgs[ctrlID][2] != (byte)(64+96*(y-.5f)))))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][2] = (byte) (64+96*(y-.5f));
			    					break;
			    				case 135:
			    					if(!(changed = ((pitchBendMsgs[ctrlID][2] != (byte)(64+64*(y-.5f)))))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][2] = (byte) (64+64*(y-.5f));
			    					break;
			    				case 136:
			    					if(!(changed = ((pitchBendMsgs[ctrlID][2] != (byte)(64+32*(y-.5f)))))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][2] = (byte) (64+32*(y-.5f));
			    					break;
			    				case 137:
			    					if(!(changed = (pitchBendMsgs[ctrlID][1] != (byte) (127*y)))){
			    						break;
			    					}
			    					pitchBendMsgs[ctrlID][1] = (byte) (127*y);
		    						break;
			    				default:
			    					break;
			    			}
			    			if(changed) sendMidi(pitchBendMsgs[ctrlID]);
			    		}
				 }else if (y>=0 && y<=1 && ccMsgs[ctrlID*2+1][2] != ((axisInversion[ctrlID] & 2) != 0 ? 127-(byte) (127*y) : (byte) (127*y))){
						ccMsgs[ctrlID*2+1][1] = (byte) ccNumbers[ctrlID*2+1];
						ccMsgs[ctrlID*2+1][2] = (byte) (127*y);
						if((axisInversion[ctrlID] & 2) !=0) ccMsgs[ctrlID*2+1][2] = (byte) (127-ccMsgs[ctrlID*2+1][2]);
						if(!ccMuted[ctrlID*2+1]) sendMidi(ccMsgs[ctrlID*2+1]);
				}
			}
			
	    	// The left pad and sources 4 and up have no Z slot. For ctrlID 1, z drives slot 4
	    	// without inversion or pitch bend.
	    	if(ctrlID == 0) return;
	    	
			if (z>=0 && z<=1 && ccMsgs[ctrlID*2+2][2] != (byte) (127*z)){
				ccMsgs[ctrlID*2+2][1] = (byte) ccNumbers[ctrlID*2+2];
				ccMsgs[ctrlID*2+2][2] = (byte) (127*z);
				if(!ccMuted[ctrlID*2+2]) sendMidi(ccMsgs[ctrlID*2+2]);
			}
		}catch(Exception e){}
    }

    
    /**
     * Only closing the menu acts: it clears the highlight on both launch pads and any overlays.
     * Opening it does nothing here.
     */
    @Override
    protected void setMenuState(boolean newState){
    	if(newState) return;
    	
    	try{	
    		// reset pad values
    		leftLaunchPad.setValueAt(-1, (byte) 0);
    		rightLaunchPad.setValueAt(-1, (byte) 0);
    		if(sliders[2] != null) sliders[2].setValueAt(-1, (byte) 0);
    		if(sliders[3] != null) sliders[3].setValueAt(-1, (byte) 0);
    	}catch (Exception e){}
    }
    
	/**
	 * Sets activityMode and layoutKey before super.onCreate, then collects the XY-pad and
	 * launch-pad view ids by class name for findPadAt. It also fixes the floating-panel button ids
	 * that findButtonAt scans.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		activityMode = 4;
		layoutKey = "xy";
		super.onCreate(savedInstanceState);
		appContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xypad);

		applySkin(ObjectTunnel.getSkin());
		int width=screenWidth, height=screenHeight;
		try{
			getIntent().getExtras();
		}catch(Exception e){ e.printStackTrace();}
		
		 LinearLayout top = (LinearLayout) findViewById(ViewIds.top);
		 xyPadIds = DebugLog.collectViewIds((ViewGroup) findViewById(ViewIds.top), "de.rennotro.android.widget.music.XYPad");
		 launchPadIds = DebugLog.collectViewIds((ViewGroup) findViewById(ViewIds.top), "de.rennotro.android.widget.music.LaunchPad");
		 buttonIds = new int[] {ViewIds.ft1, ViewIds.ft2, ViewIds.ft3, ViewIds.ft4, ViewIds.ft5, ViewIds.ccm1, ViewIds.ccm2, 
	  			   				ViewIds.ccm3, ViewIds.ccm4, ViewIds.ccm5, ViewIds.xy_oltl, ViewIds.xy_oltr};

		 
		getResources();
		ObjectTunnel.currentActivity = this;

		// Scaled once here; the onCreate path runs only once per instance.
		edgeMargin *= density;
		loadBackground();
		try{
			registerForContextMenu(top);
		}catch(Exception e){ e.printStackTrace(); }
		
		try{
			// Restores the saved Kaoss scale so Kaoss notes use it before the Kaoss controls
			// replay their settings in updateLayout.
			if(prefs.getInt("K_SCALE", 0)>0) scaleNotes =  this.getScaleSteps(prefs.getInt("K_SCALE", 0));
		}catch(Exception e){e.printStackTrace();}
	}

	
	/**
	 * Dismisses the floating panel before teardown so the panel is not left open.
	 */
	@Override
	protected void onDestroy(){
		try{
			if(floatingPanel != null){
				floatingPanel.dismiss();
				floatingPanel = null;
			}
		}catch(Exception e){}
		super.onDestroy();
	}
	
	/**
	 * Detaches the MIDI listeners and then writes the layout state: K_ settings for layouts 4 and
	 * above, the pad state string otherwise. It also writes the mute mask when one is set, the
	 * grid sizes when xy_grid is on, the toggled masks and each slot's preference flags.
	 * Everything goes in one commit before saveTouchPressure.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		if(keyboardSurface != null) keyboardSurface.removeListener(this);
		try{
			controlInput.removeInputListener(inputCallback);
		}catch(Exception e){}
		
		try{
			boolean savePadStates = prefs.getBoolean("xy_grid", false);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("xy_ll", layoutMode);
			// This is true for layouts 4 and up; layouts 0 to 3 store the pad state string.
			if(layoutMode > 2 && layoutMode != 3){
				editor.putInt("K_SCALE", kaossScale);
				editor.putInt("K_BASENOTE", baseNote);
				editor.putInt("K_NOTES", (noteMode ? 0 : 1));
				editor.putInt("K_PAD_COUNT", padCountSetting);
				editor.putInt("K_MIDI_CHANNEL", sliderChannel);
			}else{
				editor.putString("padStates", getPadStates());
			}
			
			if(ccMuteMask != -1) editor.putInt("ccMuteMask", ccMuteMask);	
			
			if(savePadStates){
				int[] a = rightXYPad.getGrid();
				editor.putInt("xy_gridX_1", a[0]);
				editor.putInt("xy_gridY_1", a[1]);
				a = leftXYPad.getGrid();
				editor.putInt("xy_gridX_0", a[0]);
				editor.putInt("xy_gridY_0", a[1]);
			}
			editor.putLong("xy_toggled_l", leftLaunchPad.getToggled());
			editor.putLong("xy_toggled_r", rightLaunchPad.getToggled());
			for(int i=0; i<4; i++){
				try{
					int pid = getPadView(i).getPreferenceFlags();
					
					// An overlay whose XML has no children is skipped, so its earlier xy_epp value
					// stays. Otherwise bit 65536 records that the overlay is hidden, and
					// onEditStateChanged reads it back.
					if(i > 1 && sliders != null && sliders[i] != null){
						if(!getPadView(i).getXMLNode().hasChildNodes()) continue;
						pid |= (sliders[i].getVisibility() == View.GONE ? 65536 : 0);
						sliders[i].saveValues();
					}
					editor.putInt("xy_epp_"+i, pid);
				}catch(Exception e){}
			}
			
			// xy_xmledit is kept only while editing, so onResume can reopen the same editor.
			if(!menuRequested) editor.remove("xy_xmledit");
			
			editor.commit();	
			saveTouchPressure();
			if(editDialog != null){
				padEditor.closeEditor(true);
				editDialog.dismiss();
			}
		}catch(Exception e){ e.printStackTrace(); }
	}

	/**
	 * Order matters: preferences are read into fields, updateLayout consumes them, and then the
	 * sensor, grids, snap-back, toggles and MIDI relay are set up. The editor-state restore and
	 * gesture exclusion run after, outside the main try block.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		try{
			if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			sequencer = Integer.valueOf(prefs.getString("sequencer", "0"));
			// 1 locks portrait, 2 locks landscape, and any other value leaves the orientation
			// request as it was.
			int orientationLock = Integer.valueOf(prefs.getString("or_lock", "0"));
			if (orientationLock == 1){
				portrait = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else if( orientationLock == 2){
				portrait = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			leftChannel = Integer.valueOf(prefs.getString("xy_midi_channel", "0"));
			rightChannel = Integer.valueOf(prefs.getString("xy_midi_channel_r", "0"));
			// Status bytes are refreshed from the channels just read, so output uses the current
			// channels before any pad moves.
			for(int i=0; i<2; i++) ccMsgs[i][0] = (byte) (leftChannel | 0xB0);  
			for(int i=2; i<ccMsgs.length; i++) ccMsgs[i][0] = (byte) (rightChannel | 0xB0);  
			pitchBendMsgs[0][0] = (byte) (leftChannel | 0xE0);
			pitchBendMsgs[1][0] = (byte) (rightChannel | 0xE0);
			int tps = prefs.getInt("xy_tps", 100);
			int velmode = Integer.valueOf(prefs.getString("xy_velocity", "0"));
			
			((LaunchPad) findViewById(ViewIds.launchpad_left)).setPressureCurve(velmode, tps);
			((LaunchPad) findViewById(ViewIds.launchpad_right)).setPressureCurve(velmode, tps);
			((LaunchPad) findViewById(ViewIds.launchpad_left)).setShowNoteNames(prefs.getBoolean("lp_showNoteNames", false));
			((LaunchPad) findViewById(ViewIds.launchpad_right)).setShowNoteNames(prefs.getBoolean("lp_showNoteNames", false));
			((KaossControls) findViewById(ViewIds.kaosscontrols)).setShowNoteNames(prefs.getBoolean("lp_showNoteNames", false));
			((KaossControls) findViewById(ViewIds.kaosscontrols)).setPressureCurve(Integer.valueOf(prefs.getString("xy_velocity", "0")), tps);
			((KaossPad) findViewById(ViewIds.kaosspad)).setVelocityMode(velmode);
			
			// Each controller number prefers xy_ctrlN and falls back to kb_ctrlN. A non-numeric
			// stored value becomes 127.
			try{
				if(!prefs.contains("xy_ctrl1")) ccNumbers[0] = Integer.parseInt(prefs.getString("kb_ctrl1", "7")); else ccNumbers[0] = Integer.parseInt(prefs.getString("xy_ctrl1", "7"));
			}catch(NumberFormatException nfe){ ccNumbers[0] = 127; }
			try{
				if(!prefs.contains("xy_ctrl2")) ccNumbers[1] = Integer.parseInt(prefs.getString("kb_ctrl2", "2")); else ccNumbers[1] = Integer.parseInt(prefs.getString("xy_ctrl2", "2"));
			}catch(NumberFormatException nfe){ ccNumbers[1] = 127; }
			try{
				if(!prefs.contains("xy_ctrl3")) ccNumbers[2] = Integer.parseInt(prefs.getString("kb_ctrl3", "71")); else ccNumbers[2] = Integer.parseInt(prefs.getString("xy_ctrl3", "71"));
			}catch(NumberFormatException nfe){ ccNumbers[2] = 127; }
			try{
				if(!prefs.contains("xy_ctrl4")) ccNumbers[3] = Integer.parseInt(prefs.getString("kb_ctrl4", "74")); else ccNumbers[3] = Integer.parseInt(prefs.getString("xy_ctrl4", "74"));
			}catch(NumberFormatException nfe){ ccNumbers[3] = 127; }
			try{
				if(!prefs.contains("xy_ctrl5")) ccNumbers[4] = Integer.parseInt(prefs.getString("kb_ctrl5", "75")); else ccNumbers[4] = Integer.parseInt(prefs.getString("xy_ctrl5", "75"));
			}catch(NumberFormatException nfe){ ccNumbers[4] = 127; }
			// Pitch-bend codes above 127 become negative bytes here. An incoming controller number
			// is always 0..127, so it never matches these slots in onMidiInput, and incoming CCs
			// are ignored for pitch-bend axes.
			for(int i=0; i< 5; i++) ccMsgs[i][1] = (byte) ccNumbers[i];
			
			// layoutMode comes from kb_xylayout with default 1: 0 is XY-XY, 1 is launch pad and
			// XY, 2 is launch pad and launch pad, 3 is the right XY pad only, 4 is Kaoss.
			layoutMode = Integer.valueOf(prefs.getString("kb_xylayout", "1"));
			Integer.valueOf(prefs.getInt("xy_ll", layoutMode));
			// An index of 0 to 3 picks 3, 4, 6 or 8 pads per side. The default index is 1 (4 pads)
			// when either screen dimension exceeds 1000 px, and 0 otherwise. padCount is the
			// square, for example 16 for 4 pads.
			numPads = new int[]{3,4,6,8}[Integer.valueOf(prefs.getString("lp_numpads", (screenWidth > 1000 || screenHeight > 1000) ? "1" : "0" ))];
			padCount = (int) Math.pow(numPads, 2);
			leftPadLayout = Integer.valueOf(prefs.getString("lp1_padlayout", "0"));
			rightPadLayout = Integer.valueOf(prefs.getString("lp2_padlayout", "0"));
			// The default left base is 36 for 3 or 4 pads, 24 for 6 and 0 for 8. The right default
			// starts after the left grid, for example 36 + 16 = 52 for 4 pads.
			leftBaseNote = Integer.valueOf(prefs.getString("lp1_basenote", (numPads < 6 ? "36" : (numPads == 6 ? "24" : "0") )));
			rightBaseNote = Integer.valueOf(prefs.getString("lp2_basenote", String.valueOf(leftBaseNote + numPads*numPads)));
			ccMuteMask = prefs.getInt("ccMuteMask", -1);
			// The default of 4 means onPressed sends no pressure.
			aftertouchMode= Integer.valueOf(prefs.getString("xy_at", "4"));
			axisInversion[0] = Integer.valueOf(prefs.getString("xy1_inversion", "0"));
			axisInversion[1] = Integer.valueOf(prefs.getString("xy2_inversion", "0"));
			assignable = prefs.getBoolean("xy_asn", false);
			// Must follow the reads above, since updateLayout reads every one of these fields.
			updateLayout();
			// Velocity mode 3 and above adds a meter to the left launch pad in layouts 1 and 2,
			// the right one in layout 2, and the Kaoss pad in layout 4.
			if(velmode >= 3){
				try{
					if(layoutMode == 1 || layoutMode == 2)addMeter(velmode, (TickListener) leftLaunchPad);
					if(layoutMode == 2)addMeter(velmode, (TickListener) rightLaunchPad);
					else if (layoutMode == 4)addMeter(velmode, (TickListener) (KaossPad) findViewById(ViewIds.kaosspad));
				}catch(Exception e){}
			}

			// Sensors are never used in LaunchPad-LaunchPad mode. In the free build they also stay
			// off once disabledFeatures bit 128 is set.
			if ((layoutMode != 2 && (!ObjectTunnel.isFree || (ObjectTunnel.disabledFeatures & 128) == 0))){
				
				int lastSensorType = Integer.valueOf(prefs.getString("xy_sensor2", "0"));
				// A sensor chosen last time but now off releases the orientation lock.
				if(lastSensorType == 0 && sensorIndex != 0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				// Leaving sensor index 7 sends message 12322 with bpmValue -1 and an empty label
				// to the right pad.
				if(sensorIndex == 7 && lastSensorType != 7){
					Message m = Message.obtain(); m.what = 12322;
					Bundle bn = new Bundle();
					bn.putFloat("bpmValue", -1);
					bn.putString("bpmString", "");
					m.setData(bn);
					uiHandler.sendMessage(m);
				}
				// The sensor choice goes to the Kaoss pad in layout 4 and to the right XY pad in
				// layouts 0, 1 and 3.
				sensorIndex = lastSensorType;
				if (layoutMode >= 2 && layoutMode != 3){
					if(layoutMode == 4){
						kaossPad.setSensor(sensorIndex);
						kaossPad.setTouchscreenTakeover(prefs.getBoolean("xy_tsto", false));
					}
				}
				else {//right pad
					rightXYPad.setSensor(sensorIndex);
					rightXYPad.setTouchscreenTakeover(prefs.getBoolean("xy_tsto", false));
				}
				
				// Only indices 1 to 6 use SensorManager, with portrait locked while it runs; index
				// 7 and up only reaches the pad views. A missing sensor leads to the alert below
				// instead of a listener.
				if(sensorIndex > 0 && sensorIndex < 7){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					sensorManager = ((SensorManager) getSystemService(SENSOR_SERVICE));
					DebugLog.log(2, "getting sensor, idx " + sensorIndex + ", type " + sensorTypes[sensorIndex]);
					Sensor sensor = sensorManager.getDefaultSensor(sensorTypes[sensorIndex]);
					if (sensor != null) {
						lastSensorTimestamp = -1;
						maxSensorRange = sensor.getMaximumRange();
						sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
						swapSensorXY = prefs.getBoolean("swap_sensor_xy", false);
						DebugLog.log(2, "Sensor: " + sensor.toString());
						// In the free build, message 8453 is scheduled one hour (3,600,000 ms)
						// ahead, at most once at a time; onUiMessage then calls loadColorCodes,
						// which stops the sensor.
						if(ObjectTunnel.isFree && !uiHandler.hasMessages(8453)){
							Message m2 = Message.obtain(); m2.what = 8453;
							uiHandler.sendMessageDelayed(m2,  3600000L);
						}
					}else{
						// warn about the missing sensor
						String sensorName = getResources().getStringArray(R.array.sensors)[sensorIndex];
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
						alertDialog.setTitle("Sensor not available!");
						alertDialog.setMessage(sensorName+" is not supported by handset");
						alertDialog.setPositiveButton("ok", null);
						alertDialog.show();
					}	
				}
			}

			Integer.valueOf(prefs.getString("trackBallMode", "1"));

			// With bit 2 already set, resumeTime becomes 0, so the 20-minute multitouch cutoff in
			// dispatchTouchEvent applies at once.
			if(freeVersion && (ObjectTunnel.disabledFeatures & 2) != 0) {
				demoBlocked = (ObjectTunnel.disabledFeatures & 2) != 0;
				resumeTime = 0;
			}	
			((XYPad) findViewById(ViewIds.pad_left)).setGridSize(prefs.getBoolean("xy_grid", false), prefs.getInt("xy_gridX_0", 4), prefs.getInt("xy_gridY_0", 4)); 
			((XYPad) findViewById(ViewIds.pad_right)).setGridSize(prefs.getBoolean("xy_grid", false), prefs.getInt("xy_gridX_1", 4), prefs.getInt("xy_gridY_1", 4)); 
			((XYPad) findViewById(ViewIds.pad_left)).setSnapBack(Integer.valueOf(prefs.getString("xy_snap_0", "0")));  
			((XYPad) findViewById(ViewIds.pad_right)).setSnapBack(Integer.valueOf(prefs.getString("xy_snap_1", "0")));
			((XYPad) findViewById(ViewIds.pad_left)).setSnapBackAxes(Integer.valueOf(prefs.getString("xy_snapaxes_0", "0")));  
			((XYPad) findViewById(ViewIds.pad_right)).setSnapBackAxes(Integer.valueOf(prefs.getString("xy_snapaxes_1", "0")));
			
			 // If MIDI input started less than 30 minutes ago, message 8456 is scheduled again
			 // with the full delay.
			 if (ObjectTunnel.isFree && ((ObjectTunnel.disabledFeatures&1024) == 0)){	
	    		if(ObjectTunnel.firstMidiTime != 0 && (System.currentTimeMillis()-ObjectTunnel.firstMidiTime < autoOffDelayMs)){
					Message m2 = Message.obtain(); m2.what = 8456;
					uiHandler.sendMessageDelayed(m2,  autoOffDelayMs);
				}
			}
			
			outputBlocked=true;
			if(leftLaunchPad.getXMLNode() != null) leftLaunchPad.setToggled(prefs.getLong("xy_toggled_l", leftToggleMask));
			if(rightLaunchPad.getXMLNode() !=null) rightLaunchPad.setToggled(prefs.getLong("xy_toggled_r", rightToggleMask));
			outputBlocked=false;
			updateMidiRelay();
			// The pitch-bend branches in onPointerMove ignore axisInversion, so the user is warned
			// when both are configured for a pad.
			if(((ccNumbers[0] > 128 || ccNumbers[1] > 128) && axisInversion[0] != 0) || ((ccNumbers[2] > 128 || ccNumbers[3] > 128) && axisInversion[1] != 0)) Toast.makeText(this, "No axis inversion with pitchbend!", Toast.LENGTH_SHORT).show();
			
		}catch(Exception e){ e.printStackTrace(); }
		try{
			// xy_xmledit packs the editor target. Any value above 0 restores edit mode, and values
			// above 1 reopen the editor with bits 4 to 7 as target and bits 8 to 13 as pad index.
			// For example, 0x231 gives target 3 and index 2.
			int ctrlID = prefs.getInt("xy_xmledit", 0);
			menuRequested = (ctrlID > 0 ? true : false);
			if(ctrlID > 1)openPadEditor(ctrlID >> 4 & 0x0f, ctrlID >> 8 & 0x3f);
		}catch(Exception e){
			e.printStackTrace();
			//reset
			menuRequested=false;
			saveIntPref("xy_xmledit", 0);
		}
		// From API 29 on, a bottom-right area 40 dp wide and 200 dp tall is excluded from system
		// gestures, matching the edge strips that open the panel.
		if(Build.VERSION.SDK_INT >= 29){
        	try {
                List<Rect> exclusionRects = new ArrayList<Rect>();
                exclusionRects.add(new Rect((int) (screenWidth - density*40), (int) (screenHeight - density*200), screenWidth, screenHeight));

                findViewById(ViewIds.top).setSystemGestureExclusionRects(exclusionRects);
                findViewById(ViewIds.xy_dark).setSystemGestureExclusionRects(exclusionRects);
                findViewById(ViewIds.padcontainer_right).setSystemGestureExclusionRects(exclusionRects);
                rightXYPad.setSystemGestureExclusionRects(exclusionRects);
                rightLaunchPad.setSystemGestureExclusionRects(exclusionRects);
        	}catch(Exception e){ e.printStackTrace();}
        }

		// Free-build bit 1<<15 resets the pads for the current mode without the forced option that
		// message 8460 passes.
		if (ObjectTunnel.isFree && ((ObjectTunnel.disabledFeatures&(1<<15)) != 0)) resetPadsForMode(false);
	}
	
	/**
	 * Opens the floating panel once and returns true, consuming the request. It then lights the
	 * mute keys from ccMuted and configures the overlay buttons. Mode bit 1 means the left overlay
	 * has controls, bit 2 the right, and bit 4 that either launch pad is XML-defined. Each overlay
	 * button's label depends on whether its overlay is visible.
	 */
	@Override	
	public boolean onSearchRequested(){
		if(floatingPanel != null) return true;
		showFloatingPanel((ViewGroup) findViewById(ViewIds.top), 0, 0, (!tabletLayout && screenWidth < screenHeight), true);
		for(int i=0; i< ccMuted.length; i++){
			try{
				floatingPanel.onKeyState((i > 1 ? i+1 : i), (ccMuted[i] ? 0 : 1));
			}catch(Exception e){ e.printStackTrace(); }
		}
		int mode = 0;
		// A failure reading an overlay's XML counts as not empty.
		if(sliders != null && sliders[2] != null){
			boolean empty;
			try{
				empty = sliders[2].getXMLNode().getElementsByTagName("control").getLength() == 0;
			}catch(Exception e){ empty = false; }
			if(!empty) mode |= 1;
		}
		if(sliders != null && sliders[3] != null){
			boolean empty;
			try{
				empty = sliders[3].getXMLNode().getElementsByTagName("control").getLength() == 0;
			}catch(Exception e){ empty = false; }
			if(!empty) mode |= 2;
		}
		if(padLayoutOverride[0] == 4 || padLayoutOverride[1] == 4) mode |= 4;
		try{
			floatingPanel.setButton(ViewIds.xy_oltl, (mode & 0x1) != 0, ((mode & 0x1) != 0 ? ( sliders[2].getVisibility() == View.VISIBLE ? "\uf05b" : "||||") : null));
		}catch(Exception e){}
		try{
			floatingPanel.setButton(ViewIds.xy_oltr, (mode & 0x2) != 0, ((mode & 0x2)!= 0 ? ( sliders[3].getVisibility() == View.VISIBLE ? "\uf05b" : "||||") : null));
		}catch(Exception e){}
		try{
			floatingPanel.setButton(ViewIds.xy_ol, mode != 0,null);
		}catch(Exception e){}
		return true;
	}

	/**
	 * Applies incoming MIDI to the views. Free-build timing comes first, then the paired-value
	 * stream, then XML and overlay mappings. After that, channel filtering applies, and note, CC,
	 * pitch-bend and SysEx handling mirror what the pads send.
	 */
	@Override
	protected void onMidiInput(int deviceIdx, int rangeStart, byte[] data, long eventTime){
		if(ObjectTunnel.isFree){
			if((ObjectTunnel.disabledFeatures & 1024) != 0) return;
			// In the free build, the first MIDI input starts the auto-off timer (1,800,000 ms = 30
			// minutes). While disabledFeatures bit 1024 is set, all input is ignored.
			if(ObjectTunnel.firstMidiTime == 0 && !uiHandler.hasMessages(8456)){
				ObjectTunnel.firstMidiTime = System.currentTimeMillis();
				Message m2 = Message.obtain(); m2.what = 8456;
				uiHandler.sendMessageDelayed(m2, autoOffDelayMs);
			}
		}
		// With the left grid in layout 3 in layouts 1 or 2, status 0x92 (note-on on channel index
		// 2) carries two pad values, in data1 and data2. Cursor 0 to 63 fills the left grid in
		// order, and 64 to 71 and 72 upward fill right-grid columns 0 and 1 row by row, only for
		// right layout 3 with base 1. For example, cursor 66 writes right pads 2*numPads and
		// 3*numPads.
		if((layoutMode == 1 || layoutMode == 2) && (leftPadLayout == 3) && ((data[0]&0xff) == 0x92)){ 
			// two pad values per message
			int cursor = launchPadCursor;
			if (cursor < 0x40){
				leftLaunchPad.setPadValue(launchPadCursor++, data[1]); 
				leftLaunchPad.setPadValue(launchPadCursor++, data[2]);  
			}else if(cursor < 0x48){
				if(rightPadLayout == 3 && rightBaseNote == 1){
					cursor -= 0x40;
					rightLaunchPad.setPadValue(cursor*numPads, data[1]);
					rightLaunchPad.setPadValue((cursor+1)*numPads, data[2]); 
					launchPadCursor += 2;
				}
			}else{
				if(rightPadLayout == 3 && rightBaseNote == 1){
					cursor -= 0x48;
					rightLaunchPad.setPadValue(cursor*numPads+1, data[1]);
					rightLaunchPad.setPadValue((cursor+1)*numPads+1, data[2]);
					launchPadCursor += 2;
				}
			} 
			return;
		}
		
		// XML pads and overlays get the first try through dispatchMidi. A match on launch pad 0 or
		// 1 ends processing, while overlay matches let normal handling continue.
		if (layoutMode <= 2 && (leftPadLayout == 4 || rightPadLayout == 4 || sliders != null)){	// launchpad editor mapping											
			for(int k = 0; k < 4; k++){
				if((k == 0 && leftPadLayout != 4) || (k == 1 && rightPadLayout != 4)) continue;
				if (k >= 2 && (sliders == null || sliders[k] == null)) continue;
				if(getPadView(k) != null && dispatchMidi(k, data)) if (k < 2) return;
			}	
		}
		
		final int mChannel=(data[0]&0x0f);
		
		// Messages on channels other than the left and right ones are dropped; SysEx (0xF0)
		// bypasses this check.
		if(( (data[0]&0xff) != 0xf0) && (mChannel != leftChannel && mChannel != rightChannel)) return;
		
  		switch(data[0]&0xf0){
	  		case(0x80):
  			case(0x90): {
  				int column, padIndex, row;
  				// Note messages are remapped to pad indices per pad layout, and note-off lights
  				// the pad with 0.
  				if(layoutMode == 1 || layoutMode == 2){	// remap to matching launchpad notes 
					if (mChannel==leftChannel) {
						if(leftPadLayout == 0){
							if(data[1]>=leftBaseNote && data[1]<leftBaseNote+padCount){
								padIndex = data[1]-leftBaseNote;
								// Layout 0 flips rows so that the base note lands on the bottom
								// row. For example, with 4 pads, base 36 and note 37: index 1, row
								// 0, so the row offset is 3*4 = 12 and the pad is 13.
								row = ((numPads-1)-(padIndex/numPads)) * numPads; 
								padIndex = padIndex%numPads + row;
			  					leftLaunchPad.setPadValue(padIndex, ((data[0]&0xf0)==0x80) ? 0 : (int) data[2]);
							}
						}else if(leftPadLayout == 1){
			  				// Layout 1 places rows 12 semitones apart and maps only the first
			  				// numPads notes of each row. For example, base 36, 4 pads and note 50
			  				// give row 1, column 2, pad 6.
			  				if(data[1]>=leftBaseNote && data[1]<leftBaseNote+numPads*12){
			  					row = ((data[1]-leftBaseNote)/12);	// row
			  					column = (data[1]-leftBaseNote)%12;	// column
			  					if(row<numPads && column<numPads){
									leftLaunchPad.setPadValue(row * numPads + column, ((data[0]&0xf0)==0x80) ? 0 : (int) data[2]);
			  					}
			  				}
						}else if(leftPadLayout == 2){
			  				// Layout 2 uses the same mapping with the rows flipped, so row 0 is
			  				// drawn at the bottom.
			  				if(data[1]>=leftBaseNote && data[1]<leftBaseNote+numPads*12){
			  					row = ((data[1]-leftBaseNote)/12);	// row
			  					column = (data[1]-leftBaseNote)%12;	// column
			  					if(row<numPads && column<numPads){ 
									leftLaunchPad.setPadValue((numPads-1-row) * numPads + column, ((data[0]&0xf0)==0x80) ? 0 : (int) data[2]);
			  					}
			  				}
						}else if(leftPadLayout == 3 ){
							// Layout 3 uses a row stride of 16 taken from the absolute note, so
							// note 35 is row 2, column 3. Column 8 feeds the right grid in chord
							// layouts. Any such note resets the pair cursor.
							launchPadCursor = 0;
							row = (data[1])/16;
	  						padIndex = (data[1])%16;
	  						if((data[1])>=leftBaseNote && (data[1])<leftBaseNote+numPads*16){
		  						if(padIndex == 8){
		  							if(layoutMode == 2 && rightPadLayout == 3 && rightBaseNote == 1 && mChannel==rightChannel){
		  								if(numPads == 6) rightLaunchPad.setPadValue(row*numPads+2, data[2]);
		  								else if(numPads == 8) rightLaunchPad.setPadValue(row*numPads, data[2]);
		  							}
		  						}
			  					if(padIndex<numPads) leftLaunchPad.setPadValue(row*numPads + padIndex, ((data[0]&0xf0)==0x80) ? 0 : (int) data[2]);
	  						}
						}
					}
				}
		
  				// The right launch pad only exists in layout 2.
  				if (layoutMode==2 && mChannel==rightChannel){
  					if(rightPadLayout == 0){
  						if(data[1]>=rightBaseNote && data[1]<rightBaseNote+padCount){
  							padIndex = (data[1]-rightBaseNote);
							row = ((numPads-1)-(padIndex/numPads)) * numPads; 
							padIndex = padIndex%numPads + row;
	  						rightLaunchPad.setPadValue(padIndex, ((data[0]&0xf0)==0x80) ? 0 : (int) data[2]);
  						}
  					}else if(rightPadLayout == 1 || rightPadLayout == 2){
						// On a shared channel with base 0 or 1, right columns follow the left
						// grid's columns in the same 12-note rows. For example, base 36, 4 pads
						// and note 42 give row 0 and column 6, which is right column 2.
						if(leftChannel == rightChannel && rightBaseNote <= 1){
							row = (data[1]-leftBaseNote)/12;
							column = (data[1]-leftBaseNote)%12;
							if(column>=numPads){
								column = column-numPads;
								if(row<numPads && column<numPads){
									if(rightPadLayout == 1 ){
										rightLaunchPad.setPadValue(row*numPads + column, ((data[0]&0xf0)==0x80) ? 0 : (int) data[2]);
									}else rightLaunchPad.setPadValue((numPads-1-row) * numPads + column, ((data[0]&0xf0)==0x80) ? 0 : (int) data[2]);									
								}
							}
						}else{
							if(data[1]>=rightBaseNote && data[1]<rightBaseNote+numPads*12){
			  					row = ((data[1]-rightBaseNote)/12);	// row
			  					column = (data[1]-rightBaseNote)%12;	// column
			  					if(row<numPads && column<numPads){
			  						if(rightPadLayout == 1 ){
					  					rightLaunchPad.setPadValue(row * numPads + column, ((data[0]&0xf0)==0x80) ? 0 : (int) data[2]);
			  						}else rightLaunchPad.setPadValue((numPads-1-row) * numPads + column, ((data[0]&0xf0)==0x80) ? 0 : (int) data[2]);
			  					}
			  				}
						}
  					}else if(rightPadLayout == 3 ){
  						launchPadCursor = 0;
  						row = (data[1])/16;
  						padIndex = (data[1])%16;
						
  						// With base 0 or a small grid, notes beyond the left columns in each
  						// 16-note row land on the right grid. Base 1 with 6 or more pads ignores
  						// notes here because those pads are fed by the pairs, column 8 and CCs.
  						// Other bases use rows starting at rightBaseNote*16.
  						if(rightBaseNote == 0 || numPads < 6){
  							if(padIndex>=numPads) rightLaunchPad.setPadValue((row)*numPads + (padIndex-numPads), ((data[0]&0xf0)==0x80) ? 0 : (int) data[2]);
  						}else{
  							if(rightBaseNote == 1) return;
	  						if((data[1])>=rightBaseNote*16 && (data[1])<(rightBaseNote*16)+numPads*16){
	  							if(padIndex>=numPads) return;
		  						rightLaunchPad.setPadValue(row*numPads + padIndex, ((data[0]&0xf0)==0x80) ? 0 : (int) data[2]);
	  						}
  						}
  					}
  				}
  			break;
  			}
  		case(0xb0):
  			// Incoming CCs matching a slot's controller number move the XY pads. X uses value/127
  			// and Y uses 1 - value/127, each reversed by its inversion bit.
  			if(layoutMode==3 || layoutMode <= 1){
  				if (layoutMode == 0 && mChannel==leftChannel) {
  					if(data[1] == ccMsgs[0][1]) leftXYPad.setPositionNormalized( (axisInversion[0] & 1) != 0 ? (1.0f-data[2]/127f) : data[2]/127f, -1); 
  					if(data[1] == ccMsgs[1][1]) leftXYPad.setPositionNormalized(-1, (axisInversion[0] & 2) != 0 ? (data[2]/127f) : (1.0f-data[2]/127f));	
  				}
  				
				if(mChannel==rightChannel){
					if(data[1] == ccMsgs[2][1]) {
						rightXYPad.setPositionNormalized((axisInversion[1] & 1) != 0 ? (1.0f-data[2]/127f) : data[2]/127f, -1.0f);
						Vector<TickListener> frl = sensorListeners;
						if(frl != null) for(TickListener fr : frl) fr.onTick(3, Math.max(1, data[2]));
					}
					if(data[1] == ccMsgs[3][1]) rightXYPad.setPositionNormalized(-1, (axisInversion[1] & 2) != 0 ? (data[2]/127f) : (1.0f-data[2]/127f)); 
  				}
  			} 
  			if(layoutMode == 1 || layoutMode == 2){
  				// CCs 104 to 111 light one right-grid column (3 for 6 pads, 1 for 8) in row
  				// cc-104, the reverse of what onReleased sends for those columns.
  				if(leftPadLayout == 3 || rightPadLayout == 3){   // chord switch
  					launchPadCursor = 0;
  					if(data[1] >= 0x68 && data[1] <= 0x6f){
   						if(rightPadLayout == 3 && rightBaseNote == 1){
   							if(numPads >= 6) rightLaunchPad.setPadValue((data[1]-0x68)*numPads+(numPads == 6 ? 3 : 1), data[2]);
   						}
   					}else if(data[1] >= 0x20 && data[1] <= 0x3d){
   						DebugLog.log(2, "double-buffering");
   					}
   				}
  			}
  			break;
  		// Pitch bend moves an axis only when its slot is set to 129, using the 14-bit value over
  		// 16384. The right-channel branch is tested first, so with equal channels the left pad is
  		// not moved by pitch bend.
  		case(0xe0):
  			if(layoutMode <= 1 || layoutMode == 3){
  				if (layoutMode>=0 && mChannel==rightChannel) {
  					if(ccNumbers[2] == 129) rightXYPad.setPositionNormalized((data[2]<<7 | data[1])/16384f, -1);
  					if(ccNumbers[3] == 129) rightXYPad.setPositionNormalized(-1, 1-(data[2]<<7 | data[1])/16384f);
  				}else if (layoutMode==0 && mChannel==leftChannel) {
  					if(ccNumbers[0] == 129) leftXYPad.setPositionNormalized((data[2]<<7 | data[1])/16384f, -1);
  					if(ccNumbers[1] == 129) leftXYPad.setPositionNormalized(-1, 1-(data[2]<<7 | data[1])/16384f);
  				}
  			}
  			
  			break;
  		// The label SysEx needs at least 13 bytes, manufacturer byte 0x7D, a 4-byte tag at offset
  		// 2 and 0x42 at offset 7. Then byte 8 is the row, byte 9 the column and byte 10 the label
  		// length, where 0 means the rest minus the final byte. Columns below numPads label the
  		// left grid and the rest label the right grid in layout 2; for example, with 4 pads, row 1
  		// and column 5 give right pad 5.
  		case(0xf0):	// SysEx pad labels
  			if ((layoutMode == 1 || layoutMode==2) && (data.length >= 13) && ((data[1]&0xff) == 0x7d) && (new String(data, 2, 4).equals("tdaw")) && (data[7] == 0x42)){
	    		int rowID = (data[8]&0xff);
	    		int arrID = (data[9]&0xff);
	    		String padLabel = new String(data, 11, data[10] == 0 ? data.length-12 : data[10]&0xff);
				if(arrID < numPads){
	    			if(rowID*numPads+arrID<Math.pow(numPads, 2))leftLaunchPad.setPadTitle(rowID*numPads+arrID, padLabel);
	    		}else{
		    		if(layoutMode == 2) rightLaunchPad.setPadTitle(rowID*numPads+(arrID-numPads), padLabel);
	    		}
			}
  			break;
  		} // end switch

  	}
	
	/**
	 * A negative length opens the panel unless a pinch is in progress. Otherwise the pinched size
	 * is saved in dp for updateLayout, so 90 px at density 3 is saved as 30.
	 */
	@Override 
	public void onSelect(int ID, int selectedLength){

		try{
			if(selectedLength < 0){
				if(!pinching) onSearchRequested();
			}else{
				saveStringPref("xy_pad_"+ID, String.valueOf((int) (selectedLength/density)));
				pinching = false;
			}
		}catch (Exception e){ e.printStackTrace();}
	}

	/**
	 * Rejects readings with |x| or |y| above 10 and clamps x and y to 0..1, while z is not
	 * clamped. The result goes to the Kaoss pad in layout 4 or the right XY pad in layouts 0, 1
	 * and 3, with x and y swapped when swapSensorXY is set.
	 */
	private void sendTilt(float x, float y, float z){
		if(Math.abs(x) > 10 || Math.abs(y) > 10) return;	// test for spurious values
		if(x < 0) x = 0; else if (x > 1) x = 1;
		if(y < 0) y = 0; else if (y > 1) y = 1;
		if (layoutMode >= 2 && layoutMode != 3){
			if(layoutMode == 4) kaossPad.updatePosition(swapSensorXY ? y : x, !swapSensorXY ? y : x, z);
		}
		else rightXYPad.setPosition(swapSensorXY ? y : x, !swapSensorXY ? y : x, z);
	}
	
	@Override
	public void onUiMessage(Message message){
		try{
			message.getData();
			int what = message.what;
			// Base-class messages are passed to super; 8453 stops the sensor and 8460 resets pads
			// with the forced option.
			if(what == 0 || what == 1 || what == 2 || what == 3 || what == 6 || what == 7 || what == 33){
				super.onUiMessage(message);
			}else if(what == 8453){
				loadColorCodes();
			}else if(what == 8460){
				resetPadsForMode(true);
			}else{
				switch(what){
					// 12320 and 12321 set only the right pad's third value, to 0.3 or 0.
					case 12320:
					case 12321:
						rightXYPad.setPositionWithLabel(-1f, -1f, message.what == 12320 ? 0.3f : 0f, null);
						break;
					// A label starting with "Pinch" also hides both overlays so the XY pads are
					// visible for resizing.
					case 12322: {
						String info = message.getData().getString("bpmString");
						if(info != null && info.startsWith("Pinch")){
							showSlider(3, 0);
							showSlider(2, 0);
						}
						rightXYPad.setPositionWithLabel(-1f, message.getData().getFloat("bpmValue"), -1f, info);
						break;
					}
					case 12323:
						sendMidi(clockMsg);
						break;
					default:
						break;
				}
			}
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// ignore
	}

	/**
	 * Drops an event whose timestamp is at most 20 past the last accepted one. Only the sensor
	 * types listed below act, and each passes the scaled reading to sendTilt.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		long timestamp = event.timestamp;
		if((lastSensorTimestamp != -1) && (timestamp-lastSensorTimestamp <= 20)) return;
		
		lastSensorTimestamp = timestamp;
		switch(event.sensor.getType()) {
			// The event goes to super first, whatever sensorIndex is; only sensorIndex 1 drives a
			// pad. Readings go through (offset + v + g)/(2g) and are then reversed, so a level
			// reading of 0 sends 0.5.
			case Sensor.TYPE_ACCELEROMETER:
				super.onSensorChanged(event);
				if(sensorIndex != 1) return;
				rawX = event.values[0]; rawY = event.values[1]; rawZ = event.values[2];
				normalizedX = (tiltOffsetX+rawX+gravityDefault)/doubleGravityDefault; 
				normalizedY = 1-(tiltOffsetY+rawY+gravityDefault)/doubleGravityDefault; 
				normalizedZ = (tiltOffsetZ+rawZ+gravityDefault)/doubleGravityDefault;
				sendTilt((1.0f-normalizedX), (1.0f-normalizedY), (1.0f-normalizedZ));
				return;
		            
			// Maps -50..50 to 0..1; for example, 25 gives 0.75.
			case Sensor.TYPE_MAGNETIC_FIELD:
				rawX = event.values[0]; rawY = event.values[1]; rawZ = event.values[2];
				normalizedX = (rawX+50)/100.0f;
				normalizedY = (rawY+50)/100.0f;
				normalizedZ = (rawZ+50)/100.0f;
				sendTilt(normalizedX, normalizedY, normalizedZ);
				return;
					
			// Pitch (-180..180) drives Y, roll (-90..90) drives X and azimuth (0..360) drives Z,
			// each reversed before sending.
			case Sensor.TYPE_ORIENTATION:
				rawX = event.values[0]; rawY = event.values[1]; rawZ = event.values[2];
				normalizedY = (rawY+180)/360.0f; // -180 - 180
				normalizedX =  (rawZ+90)/180f; // -90 - 90
				normalizedZ =  rawX/360f; // 0 - 360
				sendTilt((1.0f-normalizedX), (1.0f-normalizedY), (1.0f-normalizedZ));
				return;
				
			// Scaled by the sensor's maximum range; Y is the complement of X.
			case Sensor.TYPE_LIGHT:
			case Sensor.TYPE_TEMPERATURE:
				sendTilt(event.values[0]/maxSensorRange, 1.0f-event.values[0]/maxSensorRange, 0);
				return;
			
			// The raw distance is sent as X, and sendTilt clamps it to 0..1.
			case Sensor.TYPE_PROXIMITY:
				sendTilt(event.values[0], 0, 0);
				return;
		}
	}
	
	/**
	 * Applies the skin to the existing overlay sliders as well, since they are inflated separately
	 * from the layout.
	 */
	@Override 
	protected void applySkin(SkinTheme skin){
		super.applySkin(skin);
		if (sliders == null) return;
		for(int i=2; i<4; i++){try{ if(sliders[i] != null) sliders[i].setSkin(ObjectTunnel.getSkin());}catch(Exception e){}}
	}


	/**
	 * Slots 0 and 1 switch a launch pad to XML layout 4, remembering the previous layout for
	 * seeding, and rerun updateLayout, which loads the XML in layouts 1 and 2. This happens only
	 * when the slot was not already 4. Slots 2 and 3 enable the overlay preference and create the
	 * overlay when none exists yet.
	 */
	@Override
	public void prepareSlot(int slotNum){
		try{
			if(slotNum < 2){
				if(padLayoutOverride[slotNum] != 4){
					padLayoutOverride[slotNum] = 4;
					if(slotNum == 0){
						savedPadLayout[0] = leftPadLayout;
						leftPadLayout = 4;
						leftLaunchPad.setPadLayout(4);
						prefsEditor.putString("lp1_padlayout", String.valueOf(leftPadLayout));
					}else if(slotNum == 1){
						savedPadLayout[1] = rightPadLayout;
						rightPadLayout = 4;
						rightLaunchPad.setPadLayout(4);
						prefsEditor.putString("lp2_padlayout", String.valueOf(rightPadLayout));
					}
					updateLayout();
				}
			}else{
				if(slotNum == 2) prefsEditor.putBoolean("xy_overlay_0", true);
				else if(slotNum == 3) prefsEditor.putBoolean("xy_overlay_1", true);
				prefsEditor.commit();
				if(sliders == null || sliders[slotNum] == null){
					onEditStateChanged(slotNum, true);
				}
			}
		}catch (Exception e){}
	}
	
	/**
	 * Finds or creates this slot's note layout for the given size. Pads are copied by position
	 * from the first other-size layout found, searching ids 3 down to 0. Otherwise they are built
	 * as note-on messages with velocity 127 and note-name titles.
	 */
	private Element buildLaunchpadXml(Document xml, int slot, int numPads){
		
		Element launchpad = XmlUtils.findOrCreateElement(XmlUtils.findOrCreateElement(xml.getDocumentElement(), "xy-pads", -1, true), "launchpad", slot, true);
		int id =0;
		// The layout id follows size: 3 pads give 0, 4 give 1, 6 give 2 and 8 give 3.
		if(numPads > 3) id = numPads/2-1;
		
		NodeList pads = null;
		for(int i = 3; i >= 0; i--){
			if(i != id){
				Element otherLayout = XmlUtils.findOrCreateElement(launchpad, "notelayout", i, false);
				if(otherLayout != null){
					pads = otherLayout.getElementsByTagName("pad");
					break;
				}
			}
		}
		 
		Element currentLayout = XmlUtils.findOrCreateElement(launchpad, "notelayout", id, true);
	
		for(int i = 0; i < numPads; i++){
			for(int k = 0; k < numPads; k++){
				int idx = i*numPads+k;
				Element pad = XmlUtils.findOrCreateElement(currentLayout, "pad", idx, true);
				// Positions beyond the source layout's pad count are built from scratch.
				if (pads != null && idx < pads.getLength()){
					Element source = (Element) pads.item(idx);
					pad.setAttribute("midi", source.getAttribute("midi"));
					pad.setAttribute("title", source.getAttribute("title"));
					if(source.hasAttribute("tf")) pad.setAttribute("tf", source.getAttribute("tf"));
					if(source.hasAttribute("color")) pad.setAttribute("color", source.getAttribute("color"));
				}else{	//create from scratch
					// savedPadLayout is capped at 3, so note layouts above 3 fall back to layout
					// 3's table.
					int[] notes = (slot == 0 ? leftLaunchPad : rightLaunchPad).getNoteTable(Math.min(savedPadLayout[slot], 3), numPads);
					int note = (slot == 0 ? leftBaseNote : rightBaseNote )+notes[idx];
					String title = getAppContext().getResources().getStringArray(R.array.notes)[note];
					pad.setAttribute("midi", "0x90, 0x"+DebugLog.hex(note)+", 0x7F");
					pad.setAttribute("title", title);
				}
			}				
		}
		// Layout-level color and group attributes are carried over from the source layout.
		if(pads != null){
			Element parent = (Element) pads.item(0).getParentNode();
			if(parent.hasAttribute("color")) currentLayout.setAttribute("color", parent.getAttribute("color"));
			if(parent.hasAttribute("grp")) currentLayout.setAttribute("grp", parent.getAttribute("grp"));
		}
		return currentLayout;
	}
	
	/**
	 * Creates or finds the xy-pad node for the slot and its overlay, adding paneCount drawbar
	 * controls that send CC 12+i. Both callers pass 0, giving an empty overlay.
	 */
	private Element buildOverlayXml(Document xml, int slot, int paneCount){
		Element xypad = XmlUtils.findOrCreateElement(XmlUtils.findOrCreateElement(xml.getDocumentElement(), "xy-pads", -1, true), "xy-pad", slot, true);
	 	Element overlay = XmlUtils.findOrCreateElement(xypad, "overlay", -1, true);
		for(int i = 0; i < paneCount; i++){
			Element wXML = XmlUtils.findOrCreateElement(overlay, "control", i, true);
			wXML.setAttribute("type", "drawbar");
			wXML.setAttribute("midi", "0xB0,0x"+ DebugLog.hex(i+12) + ",0x7F");
		}
		return overlay;
	}

	/**
	 * Pads 0 and 1 load the launchpad note layout for the current size into padMessages and the
	 * view's titles, colors, groups, modes and flags. Pads 2 and 3 load the overlay and create or
	 * remove its MultiSlider. The map file is written when new nodes were created, and then the
	 * saved preference flags are applied.
	 */
	@Override
	protected void onEditStateChanged(int padID, boolean newState){
		try{
			boolean saveMap = false;
			String mapName = prefs.getString("midi_map", "default.xml");
			getPadView(padID);
			if(padID < 2){
				Element launchpad = null;
				if(padID == 0) leftToggleMask = 0;
				else rightToggleMask = 0;
				// If the map has no launchpad nodes, two are created and the query is repeated
				// without the cache.
				NodeList xml = ObjectTunnel.getInstance().queryMidiMap(mapName, "xy-pads/launchpad", mappingCache);
				if (xml == null || xml.getLength() == 0){
					findXmlNode("launchpad", 0);
					findXmlNode("launchpad", 1);
					xml = ObjectTunnel.getInstance().queryMidiMap(mapName, "xy-pads/launchpad", false);
					saveMap = true;
				}
				ObjectTunnel.launchpadNodes = xml;
				// id is the reverse of padsPerSize; any size other than 3, 4 or 6 gives id 3.
				int[] padsPerSize = new int[]{3, 4, 6, 8};
				int id = 3;
				if(numPads == 6) id = 2;
				else if (numPads == 4) id = 1;
				else if (numPads == 3) id = 0;
				// Enabling uses the layout for the current size and builds it if missing.
				// Otherwise the search climbs to the next larger size that has a layout, and
				// numPads adopts it; for example, 4 pads with no id 1 but an id 2 becomes 6.
				if(newState){
					launchpad = XmlUtils.findElement(xml.item(padID), "notelayout", id);
					if(launchpad == null){
						launchpad = buildLaunchpadXml(ObjectTunnel.getInstance().midiMapDoc, padID, numPads);
						saveMap = true;
					}
				}else{
					while (launchpad == null && id <= 3) {
						launchpad = XmlUtils.findElement(xml.item(padID), "notelayout", id);
						if (launchpad == null) id++;
					}
				}
				if(launchpad == null){
					DebugLog.log(-1, "oops, no pad layout");
					return;
				}
				if(colorCodeList == null){
					applyColorCodes(new LaunchPad[]{leftLaunchPad, rightLaunchPad});
				}
				getPadView(padID).setXMLNode(launchpad);
				if(numPads != padsPerSize[id]){
					numPads = padsPerSize[id];
					leftLaunchPad.setNumPads(numPads);
					rightLaunchPad.setNumPads(numPads);
				}
				
				NodeList pads = launchpad.getElementsByTagName("pad");
				if(padMessages == null) padMessages = new byte[4][][];
				// The message table for this pad is replaced only when its size changes.
				if(padMessages[padID] == null || padMessages[padID].length != numPads*numPads) padMessages[padID] = new byte[numPads*numPads][];
				DebugLog.log(2, padID+" using pad-mapping w/ id "+id+", length: "+pads.getLength());
				// The loop stops at the last pad element, however large the grid is.
				for(int i = 0; i < Math.max(numPads*numPads, pads.getLength()); i++){
					if(i > pads.getLength()-1) break;
					Element pad = (Element) pads.item(i);
					// The id attribute chooses the pad slot, while the toggle mask below uses the
					// element's list position.
					int elementID = Integer.parseInt(pad.getAttribute("id"));
					try{
						padMessages[padID][elementID] =  DebugLog.parseBytes(pad.getAttribute("midi"));
						// Grouped pads whose midi text matches one of these exact strings set a
						// toggle bit.
						if(pad.hasAttribute("grp") || ((Element)pad.getParentNode()).hasAttribute("grp")){
							String midiString = pad.getAttribute("midi");
							if(midiString.equalsIgnoreCase("0xFF,0x"+DebugLog.hex(20)+",0x30")  || midiString.equalsIgnoreCase("0xFF,0x"+DebugLog.hex(21)+",0x0") || midiString.equalsIgnoreCase("0xFF,0x"+DebugLog.hex(21)+",0x00")){
								if(padID == 0) leftToggleMask |= (1L << i);
       							else rightToggleMask |= (1L << i);
							}
						}
						
						if(pad.hasAttribute("title")) ((LaunchPad) getPadView(padID)).setPadTitle(elementID, pad.getAttribute("title"));
						else ((LaunchPad) getPadView(padID)).setPadTitle(elementID, null);
						String[] target = null;
						// A pad's own color list overrides its parent's. Up to three
						// comma-separated hex values are parsed after the x, so
						// "0xff0000,0x00ff00" sets colors 0 and 1. With no list at all, all three
						// colors are set to 0.
						if(((Element)pad.getParentNode()).hasAttribute("color")) target = ((Element)pad.getParentNode()).getAttribute("color").split(",");
						if(pad.hasAttribute("color")) target = pad.getAttribute("color").split(",");
						if(target != null && target.length >0){
							if(target[0].indexOf("0x") != -1) ((LaunchPad) getPadView(padID)).setPadColor(0, elementID, (int) Long.parseLong(target[0].substring(target[0].indexOf("x")+1), 16));
							if(target.length > 1 && target[1].indexOf("0x") != -1) ((LaunchPad) getPadView(padID)).setPadColor(1, elementID, (int) Long.parseLong(target[1].substring(target[1].indexOf("x")+1), 16));
							if(target.length > 2 && target[2].indexOf("0x") != -1) ((LaunchPad) getPadView(padID)).setPadColor(2, elementID, (int) Long.parseLong(target[2].substring(target[2].indexOf("x")+1), 16));
						}else for(int k=0; k<3; k++) ((LaunchPad) getPadView(padID)).setPadColor(k, elementID, 0);
						// The color code comes from the parent, then the pad. Each step falls back
						// to findColorCode on the vc text when the numeric value is negative.
						int val = XmlUtils.getIntAttributeWithFallback((Element) pad.getParentNode(), "vc", "colorcode", -1);
						if(val < 0) val = findColorCode(((Element) pad.getParentNode()).getAttribute("vc"));
						val = XmlUtils.getIntAttributeWithFallback(pad, "vc", "colorcode", val);
						if(val < 0) val = findColorCode(pad.getAttribute("vc"));
						((LaunchPad) getPadView(padID)).setPadColorCode(elementID, val);
						if(pad.hasAttribute("grp")) ((LaunchPad) getPadView(padID)).setPadGroup(elementID, Integer.parseInt(pad.getAttribute("grp")));
						else ((LaunchPad) getPadView(padID)).setPadGroup(elementID, 0);
						
						if(pad.hasAttribute("mode")){
							((LaunchPad) getPadView(padID)).setPadMode(elementID, Integer.parseInt(pad.getAttribute("mode")));
						}else ((LaunchPad) getPadView(padID)).setPadMode(elementID, 0);
						// Messages starting 0xFF with second byte 20 or 21 force pad mode 2,
						// overriding any mode attribute.
						if(padMessages[padID][elementID] != null && (padMessages[padID][elementID][0]&0xff) == 0xFF && (padMessages[padID][elementID][1] == 20 || padMessages[padID][elementID][1] == 21)) ((LaunchPad) getPadView(padID)).setPadMode(elementID, 2);
						if(pad.hasAttribute("tf")) ((LaunchPad) getPadView(padID)).setPadFlags(elementID, Integer.parseInt(pad.getAttribute("tf")));
						else ((LaunchPad) getPadView(padID)).setPadFlags(elementID, 0);
					}catch (Exception e){
						e.printStackTrace();
						// A failing pad is skipped, unless its id lies beyond the grid, which
						// stops the loop.
						if(elementID >= numPads*numPads) break;
					}
				}
			}else{
				Element overlay = null;
				try{
					// The xy-pad node with id padID-2 is picked; with duplicates, the last one
					// wins.
					NodeList xml = ObjectTunnel.getInstance().queryMidiMap(mapName, "xy-pads/xy-pad", false);
					Element padNode = null;
					for(int i = 0; i < xml.getLength(); i++){
						if(Integer.parseInt(((Element) xml.item(i)).getAttribute("id")) == padID-2){
							padNode = (Element) xml.item(i);
						}
					}
					if(padNode != null) overlay = XmlUtils.findOrCreateElement(padNode, "overlay", -1, false);
				}catch(Exception e){
					if(newState) overlay = buildOverlayXml(ObjectTunnel.getInstance().midiMapDoc, padID-2, 0);
				}
				if(overlay == null && newState) overlay = buildOverlayXml(ObjectTunnel.getInstance().midiMapDoc, padID-2, 0);
				// The overlay is removed when disabling with no controls, or whenever it is marked
				// active="false". The XY pad is shown again and the slider view is detached and
				// forgotten.
				if((overlay == null || overlay.getElementsByTagName("control").getLength() == 0) && !newState || (overlay.hasAttribute("active") && overlay.getAttribute("active").equalsIgnoreCase("false"))){
					(padID == 2 ? leftXYPad :  rightXYPad).setVisibility(View.VISIBLE);
					if (sliders != null){
						if(sliders[padID] != null){
							try{ 
								((ViewGroup) sliders[padID].getParent()).removeView(sliders[padID]);
							}catch(Exception e){}
						}
						sliders[padID] = null;
					}
					((padID == 2 ? leftXYPad : rightXYPad)).invalidate();
					return;
				}
				getPadView(padID).setXMLNode(overlay);
				if(sliders == null) sliders = new MultiSlider[4];
				if(sliders[padID] ==  null){
					// The slider is inflated into the XY pad's container and taken as its fourth
					// child.
					ViewGroup vg = (ViewGroup) (padID == 2 ? leftXYPad : rightXYPad).getParent();
					((LayoutInflater) getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.multislider, vg);
					sliders[padID] = (MultiSlider) vg.getChildAt(3);
					sliders[padID].setSkin(ObjectTunnel.getSkin());
				}
				sliders[padID].setXMLNode(overlay);
				if(padMessages == null) padMessages = new byte[4][][];
				padMessages[padID] = sliders[padID].loadControls(padID, this);
				// Control values come from ObjectTunnel.sliderValues, with 0 for missing entries.
				for(int i=0; i< padMessages[padID].length; i++) sliders[padID].setControlValue(i, (ObjectTunnel.sliderValues[padID] == null || i >= ObjectTunnel.sliderValues[padID].length ? 0 : ObjectTunnel.sliderValues[padID][i]));
				boolean state = (sliders[padID].getXMLNode().getElementsByTagName("control").getLength() == 0);
				boolean inactive = sliders[padID].getXMLNode().getAttribute("active").equalsIgnoreCase("false");
				// The overlay is shown only when it has controls and is not inactive.
				setSliderVisible(padID, (state || inactive ? 0 : 1), false);
			}
			
			// The map is written under the app's external files directory in midi_maps.
			if(saveMap) XmlUtils.exportDocument(this, ObjectTunnel.getInstance().midiMapDoc, getExternalFilesDir(null)+"/midi_maps/"+mapName);
			// The low 16 bits are the view's preference flags. Bit 0x10000, set by onPause and
			// setSliderVisible, keeps the overlay hidden.
			getPadView(padID).setPreferenceFlags(prefs.getInt("xy_epp_"+padID, 0) & 0xffff);
			if (padID > 1 && (((prefs.getInt("xy_epp_"+padID, 0)) & 0x10000) != 0)) showSlider(padID, 0);
		}catch (SAXParseException se) {
			String e = se.toString().substring(se.toString().indexOf(":")+2);
			if (e.indexOf(("in java")) != -1) e = e.substring(0, e.indexOf(("in java")));
			DebugLog.showAlert(ObjectTunnel.currentActivity, "Invalid XML!", e, new XmlViewAction(this, e), "Show XML", "Cancel");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A negative state toggles the slider and shows the pad whenever the slider ends up hidden.
	 * State 0 hides the slider and shows the pad, and 1 does the opposite.
	 */
	private void setSliderVisible(int sliderIndex, int state, boolean save){
		if(sliders == null || sliders[sliderIndex] == null) return;
		try{
			sliders[sliderIndex].setVisibility((state < 0 ? (sliders[sliderIndex].getVisibility() != View.GONE) : (state == 0)) ? View.GONE : View.VISIBLE);
			(sliderIndex == 2 ? leftXYPad : rightXYPad).setVisibility( (state < 0 ? (sliders[sliderIndex].getVisibility() != View.GONE) : (state == 1)) ? View.GONE : View.VISIBLE);
			if(!save) return;
			// The saved flags carry bit 65536 when the slider is hidden, which onEditStateChanged
			// reads back.
			int flags = sliders[sliderIndex].getPreferenceFlags()| (sliders[sliderIndex].getVisibility() == View.GONE ? 65536 : 0);
			saveIntPref("xy_epp_"+sliderIndex, flags);
		}catch(Exception e){}		
	}

} // END class XYPadActivity

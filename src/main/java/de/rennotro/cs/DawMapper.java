/*
 * Base mapper that ties the on-screen control surface to one DAW: it maps view ids to control
 * codes, names and button groups, and leaves many hook methods for subclasses to override.
 * CONTROL_VIEW_IDS and CONTROL_CODES are matched by position. labelTable and groupTable hold
 * titles and groups in a flat numbering whose row ends are listed in pageStarts. createMapper
 * picks a subclass by index and then calls loadProfile, which can overwrite titles, groups and
 * lockable buttons from an XML file named after dawName; saveProfile writes the same numbering
 * back out. surfaceMode decides whether output goes to the ControlSurface or through the MIDI
 * activity and device, and paths that use midiActivity catch their own failures when it is not yet
 * attached. Messages posted to MessageHandler end up in onMessage.
 */
package de.rennotro.cs;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.device.protocol.DeviceController;
import de.rennotro.android.widget.TitledButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.CharBuffer;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

// Override or overload for DAW-specific implementation...
class DawMapper {
	
	/**
	 * CONTROL_VIEW_IDS and CONTROL_CODES must stay index-aligned. Both hold 58 entries in the same
	 * order as labelTable rows, followed by seven transport and scrub/zoom controls that have no
	 * labelTable row.
	 */
	protected static final int[] CONTROL_VIEW_IDS = new int[] {
		ViewIds.csf_smpte_beats, ViewIds.csf_name_value, ViewIds.csf_flip, ViewIds.csf_global,
		ViewIds.csf_track, ViewIds.csf_send, ViewIds.csf_pan, ViewIds.csf_plugin, ViewIds.csf_eq, ViewIds.csf_instr,
		ViewIds.csf_f1, ViewIds.csf_f2, ViewIds.csf_f3, ViewIds.csf_f4, ViewIds.csf_f5, ViewIds.csf_f6, ViewIds.csf_f7, ViewIds.csf_f8,
		ViewIds.csf_b_down, ViewIds.csf_b_up, ViewIds.csf_p_down, ViewIds.csf_p_up,
		ViewIds.csf_g1, ViewIds.csf_g2, ViewIds.csf_g3, ViewIds.csf_g4, ViewIds.csf_g5, ViewIds.csf_g6, ViewIds.csf_g7, ViewIds.csf_g8,
		ViewIds.csf_shift, ViewIds.csf_option, ViewIds.csf_read, ViewIds.csf_write, ViewIds.csf_trim, ViewIds.csf_save, ViewIds.csf_undo,
		ViewIds.csf_control, ViewIds.csf_alt, ViewIds.csf_touch, ViewIds.csf_latch, ViewIds.csf_group, ViewIds.csf_cancel, ViewIds.csf_enter,
		ViewIds.csf_marker, ViewIds.csf_nudge, ViewIds.csf_cycle, ViewIds.csf_drop, ViewIds.csf_replace, ViewIds.csf_click, ViewIds.csf_solo,
		ViewIds.csf_rew, ViewIds.csf_ffwd, ViewIds.csf_stop, ViewIds.csf_play, ViewIds.csf_rec, ViewIds.csf_scrub, ViewIds.csf_zoom
	};
	
	// control codes, index-aligned with CONTROL_VIEW_IDS
	protected static final int[] CONTROL_CODES = new int[] {
		402, 401, 317, 400,
		200, 201, 202, 203, 204, 205,
		403, 404, 405, 406, 407, 408, 409, 410,
		312, 313, 310, 311,
		411, 412, 413, 414, 415, 416, 417, 418,
		419, 420, 423, 424, 425, 429, 430,
		421, 422, 426, 427, 428, 431, 432,
		506, 507, 505, 508, 509, 510, 511,
		500, 501, 502, 503, 504, 512, 304
	};
	
	/**
	 * CONTROL_COUNT is the number of mapped controls, 58.
	 */
	protected static final int CONTROL_COUNT = CONTROL_CODES.length;
	
	/**
	 * Public and non-final, so any code can replace these entries; the trailing comments give each
	 * entry's index.
	 */
	public static String[] DAW_NAMES = new String[] {
			"Cubase",			// 0
			"Cubase 7.5+",		// 1
			"Live",				// 2
			"Logic",			// 3
			"ProTools",			// 4
			"Cakewalk",			// 5
			"FL Studio",		// 6
			"Reason",			// 7
			"Reaper",			// 8
			"StudioOne",		// 9
			"Samplitude",		// 10
			"SAWStudio",		// 11
			"Dig.Perf.",		// 12
			"Acid",				// 13
			"Tracktion",		// 14
			"Bitwig", 			// 15 
			"Mixbus"			// 16
	};
	
	/**
	 * surface is used when surfaceMode is 0, and device or midiActivity otherwise (see
	 * setButtonState and getContext); checkFeature also uses surface for mode 6.
	 */
	DeviceController device;
	ControlSurface surface;
	protected MIDISubActivity midiActivity;
	
	/**
	 * Delivers posted Messages to onMessage through the MessageHandler inner class.
	 */
	protected MessageHandler handler;
	String label, meterText;
	String placeholder = "XX";
	String dawName = "DAW";
	String panLabel = "Pan";
	/**
	 * View ids of buttons a profile marked lockable; loadProfile fills this array, and
	 * setSurfaceMode, releaseLockables and saveProfile read it. It stays null until a profile
	 * marks at least one control.
	 */
	protected int[] knobIds;
	protected int[] encoderIds;
	protected int[] buttonIds;
	protected int[] faderIds;
	protected int[] lockableIds;
	/**
	 * Scratch list used only while loadProfile runs; it is emptied once its contents are copied
	 * into lockableIds.
	 */
	protected Vector<Integer> lockableList;
	/**
	 * layout feeds getBaseIndex, which rounds it down to a multiple of four.
	 */
	int selectedGroup, selectedIndex, pageOffset, layout;
	/**
	 * transportFlags holds three bits that getTransportFlags reads; setButtonState resets
	 * pendingValue to -1 on every call.
	 */
	int transportFlags, pendingValue;
	/**
	 * mode selects the layout variant in usesAlternateLayout, the 10 or 13 step count for mode 3,
	 * and the short repeat delay for mode 13.
	 */
	int mode;
	/**
	 * 0 routes output to the surface; 6 makes lockable buttons lockable and keeps feature checks
	 * on the surface.
	 */
	int surfaceMode;
	boolean active, enabled, ledOn, flagY, flagZ, surfaceToggle;
	/**
	 * -1 means nothing is pending; setActive(false) restores this value.
	 */
	int pendingId = -1;
	int touchFlags;
	
	protected int[] buttonState = new int[8];
	
	/**
	 * Same values as the CONTROL_CODES entries for the six track-row views, track through instr.
	 */
	protected int[] defaultIds = new int[] {
			200, 201, 202, 203, 204, 205
	};
	
	/**
	 * The two-argument constructor replaces these defaults with surf.getPageIds().
	 */
	protected int[] pageIds = new int[] {
			ViewIds.page_pan, ViewIds.page_eq, ViewIds.page_send, ViewIds.page_plugin, ViewIds.page_instr, ViewIds.page_track
	};
	
	protected String[] pageNames = new String[8];
	protected String[] buttonLabels = new String[8];
	
	/**
	 * Titles in flat control order, 51 in all; getLabel turns the "L_" and "_R" markers into arrow
	 * glyphs, and loadProfile may overwrite any entry.
	 */
	protected String[][] labelTable = new String[][] {
			{ "SMPTE", "Name", "Flip", "Global" },
			{ "Track", "Send", "Pan", "Plugin", "EQ", "Instr" },
			{ "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8" },
			{ "L_ Page", "Page _R", "L_ Bank ", " Bank _R" },
			{"MIDI", "Inputs", "Audio", "Instr", "Aux", "Busses", "Outputs", "User"},
			{ "Shift", "Option", "Read", "Write", "Trim", "Save", "Undo" },
			{ "Ctrl", "Alt", "Touch", "Latch", "Group", "Cancel", "Enter" },
			{ "Marker", "Nudge", "Cycle", "Drop", "Replace", "Click", "Solo" } 
	};
	
	/**
	 * Same shape as labelTable; loadProfile clamps loaded values to the range 0..2.
	 */
	protected int[][] groupTable = new int[][] {
			{ 0, 0, 1, 1 },		//SMPTE
			{ 0, 0, 0, 0, 0, 0 },		//Track
			{ 2, 2, 2, 2, 2, 2, 2, 2 },		//F1-8
			{ 0, 0, 0, 0 },
			{ 2, 2, 2, 2, 2, 2, 2, 2 },
			{ 1, 1, 2, 2, 2, 1, 1 },
			{ 1, 1, 2, 2, 0, 1, 1 },
			{ 2, 2, 0, 1, 1, 0, 0 },
	};
	
	// exclusive end index of each labelTable row in the flat control numbering
	protected int[] pageStarts = new int[] { 4, 10, 18, 22, 30, 37, 44, 51 };
	/**
	 * buildNames combines these five names with channels 1 to 8, giving 40 names such as "Ch.3
	 * Mute".
	 */
	protected final String[] trackLabels = new String[] { "Arm", "Solo", "Mute", "Edit", "V-Pot Press" };
	
	/**
	 * Eleven strings in which entry k has the bar at character k, so index 0 puts the marker at
	 * the far left and index 10 at the far right.
	 */
	protected String[] meterPatterns = new String[] {
			"|----------", "-|---------", "--|--------", "---|-------", "----|------",
			"-----|-----", "------|----", "-------|---", "--------|--", "---------|-",
			"----------|"
	};
	
	
	// extendable functions 
	protected boolean checkAllowed(int value, int parameter) { return false; }
	/**
	 * Grants every feature unless ObjectTunnel.isFree is set. Otherwise it asks midiActivity for
	 * surface modes other than 0 and 6, and the surface for those two. Any exception, such as a
	 * null midiActivity, gives false.
	 */
	protected Boolean checkFeature(String key, int amount) {
		if(!ObjectTunnel.isFree) return true;
		try {
			if(surfaceMode!=0 && surfaceMode!=6) return midiActivity.canUseFeature(key, amount);
			else return surface.canUseFeature(key, amount);
		} catch(Exception e) {}
		return false;
	}
	/**
	 * These hooks do nothing in the base class: most return false, acceptsKey and handleInput
	 * return true, and a few throw, so a subclass overrides the ones its DAW needs.
	 */
	protected boolean handleCode(int code, int value, int parameter) { return false; }
	protected boolean handlePair(int code, int value) { throw null; }
	protected boolean handleSwitch(int value, boolean active, int p) { return false; }
	protected boolean handleFaderTouch(int channel, boolean touched, int value) { return false; }
	protected boolean handleFlag(boolean on, int parameter) {return false; }
	protected boolean handleNames(int parameter, boolean[] trak, String names) { return false; }
	protected boolean handleButton(int code, boolean state, int p) { return false;	}
	boolean handleLines(String[] lines, int types) { return false; }
	protected boolean acceptsCode(int code) { return false; }
	protected boolean acceptsKey(int key) { return true; }
	boolean handleText(int type, String text) { return false; }
	boolean handleLabel(int type, String type2) { return false; }
	boolean handleTriple(int k, int id, int command) { throw null; }
	
	protected void onInit() {}
	protected void onMessage(Message msg) {}
	/**
	 * Overridable lookup into groupTable; indices outside the table throw
	 * ArrayIndexOutOfBoundsException.
	 */
	protected int getGroup(int x, int y) { return groupTable[x][y]; }
	protected int getDefaultValue() { return -1; }
	protected void refreshLeds(int index, boolean on) {} 
	protected void resyncPage(int page) {}
	// runs entry n of getOptions()
	protected boolean runPulseSequence(int option) { return false; }
	protected boolean isRepeating(int command) { return false; }
	protected void onIndexChange(int index) {}
	protected void onDetach() {}
	protected CharSequence[] getOptions() { return null; } 
	protected boolean supportsPair(int value, int text) { return false; }
	/** A swipe over the channel texts (direction -1 or 1, state 1 press, 0 release); false leaves it to the bank keys. */
	boolean nudgeFader(int direction, int state) { return false; }
	protected String getValueText(int id) { return ""; }
	
	protected boolean isTimecode(int id) {
		return false;
	}
	
	/**
	 * The base version returns 255 whatever shift and qramp are.
	 */
	int getColor(int shift, int qramp) { return 255; }
	boolean handleStatus(int[] data) { return false; }
	// codes 435/436 switch ObjectTunnel.focusedSide on press
	boolean handlePage(int[] codes, boolean faders, boolean press)  {
		// Returns true for codes 435 and 436 even when codes[1] is not above 0. ObjectTunnel.focusedSide
		// only changes when codes[1] is above 0.
		if(codes[0]==435) {
			if(codes[1]>0) ObjectTunnel.focusedSide = 0;
			return true;
		} else if(codes[0]==436) {
			if(codes[1]>0) ObjectTunnel.focusedSide = 1;
			return true;
		}
		return false;
	}
	boolean handleSelect(int[] data, boolean v, boolean v2) { throw null; }
	// page LED state of codes 200-207
	boolean selectPage(int[] data, boolean faders, boolean press) { return false; }
	// strip button state; bit 8 of data[1] is the channel select
	boolean onTrackSelected(int[] data, boolean faders, boolean press) { return false; }
	boolean handleTransport(int[] data, boolean faders, boolean press) { return false; }
	boolean handleInput(int[] data, boolean v, boolean v2) {
		return true;
	}
	boolean handleRepeat(int[] data, boolean v, boolean v2) { return false; }
	
	boolean handleHalfPot(int[] data) { return false; }
	float getScale() { return 0.8f; }
	boolean isActive() { return active; }
	boolean isBusy() { return false; }
	protected boolean isReady() { return true; }
	/**
	 * Only these exact single-bit values match; a combined value such as 5 (1|4) returns false.
	 */
	boolean isHandled(int id) {
		boolean fine = (id == 1 || id == 4 || id == 8 || id == 32 || id == 64 || id == 128 || id == 512);
		return fine;
	}
	
	
	public int getVersion() { return 0; }
	/**
	 * True for modes 2 to 9, 11, 12, 13, 15 and 17; false for 0, 1, 10, 14, 16 and any other
	 * value.
	 */
	protected boolean usesAlternateLayout() {
		return (mode==2 || mode==4 || mode==5 || mode==7 || mode==6 
				|| mode==9 || mode==11 || mode==12 || mode==3 
				|| mode==8 || mode==13 || mode==15 || mode==17);
	}
	
	protected boolean isTrackable() { return true; }
	/**
	 * Gives the cached allNames array itself, so any change to the returned array also changes
	 * later results.
	 */
	protected String[] getLabels() { return getLabelsFor(false); }
	/**
	 * Takes the context from surface in surfaceMode 0 and from midiActivity otherwise; returns
	 * null if that object is missing and the call throws.
	 */
	protected Context getContext() { try {return surfaceMode==0 ? surface.getAppContext() : midiActivity.getAppContext();} catch(Exception e) { return null; }}
	boolean isConnected() { throw null; }
	/**
	 * Mode 13 repeats ten times faster, 50 against 500.
	 */
	protected int getRepeatDelay() { return (mode==13 ? 50 : 500); }
	
	/**
	 * Leaves device and surface null; only subclasses or later setters fill them.
	 */
	DawMapper() { }
	/**
	 * surf must not be null, since its page ids replace the default pageIds.
	 */
	DawMapper(DeviceController dc, ControlSurface surf) { this.device = dc; this.surface = surf; this.pageIds = surf.getPageIds(); }
	protected void setDevice(DeviceController dc) { device = dc; }
	protected int getMode() { return mode; }
	/**
	 * m of 0 always gives 5; any other m gives the step count of the current mode, 10 for mode 3
	 * and 13 otherwise.
	 */
	protected int getMaxCount(int m) { return (m==0 ? 5 : (getMode()==3 ? 10 : 13)); }
	protected int getStepCount() { return (getMode()==3 ? 10 : 13); }
	protected int getLayerCount() { return 1; }
	protected String getDawLabel() { return dawName; }
	protected String getDawName() { return dawName; }
	/**
	 * Rounds layout down to a multiple of four, e.g. layout 6 gives 6 - 2 = 4.
	 */
	int getBaseIndex() { return ((layout - (layout%4))); }
	/**
	 * Stores the id and always returns false.
	 */
	boolean setPending(int id) { pendingId = id; return false; }
	
	/**
	 * surfaceMode is set before the early return, so it changes even when no lockable ids exist.
	 * Entering mode 6 marks each lockable view as lockable; other modes leave the views as they
	 * are.
	 */
	void setSurfaceMode(int md) { 
		surfaceMode = md;
		if(md==6) {
			if(lockableIds==null) return;
			for(int i=0;i<lockableIds.length;i++) 
				((TitledButton)surface.findViewById(lockableIds[i])).setLockable(true);
		}
	}
	
	// releases all lockable buttons except the given one
	protected void releaseLockables(int except) {
		if(lockableIds==null) return;
		for(int i=0;i<lockableIds.length;i++) {
			try {
				// Each button gets its own try, so one missing or mistyped view does not stop the
				// others from being released.
				if(lockableIds[i]!=except) ((TitledButton)surface.findViewById(lockableIds[i])).release();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * After the MIDI activity is stored, the current surface mode is applied again so its button
	 * styles reach the new activity; failures are ignored.
	 */
	void attachMidi(MIDISubActivity midi) { 
		midiActivity = midi; 
		try { 
			applyMode(surfaceMode);
		} catch(Exception e) {}
	}
	
	/**
	 * Mode 0 resets the page LEDs on the surface, mode 1 restyles the tp_bta button on the MIDI
	 * activity, and any other mode does nothing.
	 */
	protected void applyMode(int m) {
		switch(m) {
		case 0:
			// reset effect views to mixer subpage...
			try {
				surface.setLed(ViewIds.page_eq, Drawables.eq_0, -1);
				surface.setLed(ViewIds.page_plugin, Drawables.plugin_0, -1);
				surface.setLed(ViewIds.page_send, Drawables.send_0, -1);
				surface.setLed(ViewIds.page_instr, Drawables.instr_0, -1);
				surface.setLed(ViewIds.page_track, Drawables.track_0, -1);
			} catch(Exception e) {}
			break;
		case 1:
			try {
				midiActivity.setButtonStyle(ViewIds.tp_bta, Drawables.t_edit, -1);
			} catch(Exception e) {}
			break;
		}
	}
	
	protected String getLabel(int x, int y) { String ret = labelTable[x][y];
		return Build.VERSION.SDK_INT<23 ? ret.replace("L_", "\u25c0").replace("_R", "\u25b6") 
				: ret.replace("L_", "\u25c0\ufe0e").replace("_R", "\u25b6\ufe0e");
	}
	
	/**
	 * Resolves a view id to its labelTable title through getLabel, so profile titles show up here;
	 * the seven transport views have fixed names instead.
	 */
	protected String getControlName(int id) {	
		if(id==ViewIds.csf_smpte_beats) return getLabel(0, 0);
		else if(id==ViewIds.csf_name_value) return getLabel(0, 1);
		else if(id==ViewIds.csf_flip) return getLabel(0, 2);
		else if(id==ViewIds.csf_global) return getLabel(0, 3);
		
		else if(id==ViewIds.csf_track) return getLabel(1, 0);
		else if(id==ViewIds.csf_send) return getLabel(1, 1);
		else if(id==ViewIds.csf_pan) return getLabel(1, 2);
		else if(id==ViewIds.csf_plugin) return getLabel(1, 3);
		else if(id==ViewIds.csf_eq) return getLabel(1, 4);
		else if(id==ViewIds.csf_instr) return getLabel(1, 5);
		
		else if(id==ViewIds.csf_f1) return getLabel(2, 0);
		else if(id==ViewIds.csf_f2) return getLabel(2, 1);
		else if(id==ViewIds.csf_f3) return getLabel(2, 2);
		else if(id==ViewIds.csf_f4) return getLabel(2, 3);
		else if(id==ViewIds.csf_f5) return getLabel(2, 4);
		else if(id==ViewIds.csf_f6) return getLabel(2, 5);
		else if(id==ViewIds.csf_f7) return getLabel(2, 6);
		else if(id==ViewIds.csf_f8) return getLabel(2, 7);
		
		else if(id==ViewIds.csf_b_down) return getLabel(3, 0);
		else if(id==ViewIds.csf_b_up) return getLabel(3, 1);
		else if(id==ViewIds.csf_p_down) return getLabel(3, 2);
		else if(id==ViewIds.csf_p_up) return getLabel(3, 3);
		
		else if(id==ViewIds.csf_g1) return getLabel(4, 0); 
		else if(id==ViewIds.csf_g2) return getLabel(4, 1);
		else if(id==ViewIds.csf_g3) return getLabel(4, 2);
		else if(id==ViewIds.csf_g4) return getLabel(4, 3);
		else if(id==ViewIds.csf_g5) return getLabel(4, 4);
		else if(id==ViewIds.csf_g6) return getLabel(4, 5);
		else if(id==ViewIds.csf_g7) return getLabel(4, 6);
		else if(id==ViewIds.csf_g8) return getLabel(4, 7);
		
		else if(id==ViewIds.csf_shift) return getLabel(5, 0); // shift
		else if(id==ViewIds.csf_option) return getLabel(5, 1);
		else if(id==ViewIds.csf_read) return getLabel(5, 2);
		else if(id==ViewIds.csf_write) return getLabel(5, 3);
		else if(id==ViewIds.csf_trim) return getLabel(5, 4);
		else if(id==ViewIds.csf_save) return getLabel(5, 5);
		else if(id==ViewIds.csf_undo) return getLabel(5, 6);
		
		else if(id==ViewIds.csf_control) return getLabel(6, 0);
		else if(id==ViewIds.csf_alt) return getLabel(6, 1);
		else if(id==ViewIds.csf_touch) return getLabel(6, 2);
		else if(id==ViewIds.csf_latch) return getLabel(6, 3);
		else if(id==ViewIds.csf_group) return getLabel(6, 4);
		else if(id==ViewIds.csf_cancel) return getLabel(6, 5);
		else if(id==ViewIds.csf_enter) return getLabel(6, 6);
		
		else if(id==ViewIds.csf_marker) return getLabel(7, 0);
		else if(id==ViewIds.csf_nudge) return getLabel(7, 1);
		else if(id==ViewIds.csf_cycle) return getLabel(7, 2);
		else if(id==ViewIds.csf_drop) return getLabel(7, 3);
		else if(id==ViewIds.csf_replace) return getLabel(7, 4);
		else if(id==ViewIds.csf_click) return getLabel(7, 5);
		else if(id==ViewIds.csf_solo) return getLabel(7, 6);
		
		else if(id==ViewIds.csf_rew) return "Rewind"; 
		else if(id==ViewIds.csf_ffwd) return "Fast Fwd";
		else if(id==ViewIds.csf_stop) return "Stop";
		else if(id==ViewIds.csf_play) return "Play";
		else if(id==ViewIds.csf_rec) return "Record";
		else if(id==ViewIds.csf_scrub) return "Scrub";
		else if(id==ViewIds.csf_zoom) return "Zoom";
		// Unknown ids give null, and buildNames then stores that null in allNames.
		return null;
	}
	
	/**
	 * Type 1 adds the 40 channel button names to the control names; type 0 returns the cached
	 * control names only.
	 */
	protected String[] getLabelsFor(boolean meters) {
		return buildNames(meters ? 1 : 0);
		
	}
	
	protected String[] buildNames(int type) { // 2 adds transport names, 4 adds arrow names; any non-zero type adds channel button names
		// allNames is built once and reused, so labelTable changes made after the first call are
		// not reflected here.
		if(allNames==null) {
			allNames = new String[CONTROL_VIEW_IDS.length];
			for(int i=0;i<CONTROL_VIEW_IDS.length;i++) 
				allNames[i] = getControlName(CONTROL_VIEW_IDS[i]);
		}
		if(type==0) return allNames;
		
		// 40 slots hold eight channels with five names each; bit 2 reserves five transport names
		// and bit 4 reserves four arrow names. Type 6 therefore gives 58 + 40 + 5 + 4 = 107
		// entries.
		int l = 40;
		if((type&2)!=0) l += 5;
		if((type&4)!=0) l += 4;
		String[] o = new String[allNames.length + l];
		int p = 0;
		// Control names come first, then transport names, then arrow names, then the channel
		// names.
		System.arraycopy(allNames, 0, o, p, allNames.length);
		p += allNames.length;
		if((type&2)!=0) {
			o[p++] = "Rewind";
			o[p++] = "Fast Fwd.";
			o[p++] = "Stop";
			o[p++] = "Play";
			o[p++] = "Record";
		}
		if((type&4)!=0) {
			o[p++] = "Left";
			o[p++] = "Right";
			o[p++] = "Up";
			o[p++] = "Down";
		}
		// Channel names are grouped by channel: all five names for Ch.1, then for Ch.2, and so on.
		for(int i=0;i<8;i++) for(int j=0;j<5;j++) {
			o[p++] = "Ch."+(i+1)+" "+(trackLabels[j]);
		}
		
		return o;
	}
	
	protected String[] allNames;
	
	/**
	 * Deactivating also drops any pending id.
	 */
	void setActive(boolean active) { this.active = active; if(!active) pendingId = -1; }
	
	/**
	 * Mirrors getControlName but goes through the overridable getGroup. Transport views and
	 * unknown ids give group 0.
	 */
	protected int getButtonGroup(int which) {
		if(which==ViewIds.csf_smpte_beats) return getGroup(0, 0);
		else if(which==ViewIds.csf_name_value) return getGroup(0, 1);
		else if(which==ViewIds.csf_flip) return getGroup(0, 2);
		else if(which==ViewIds.csf_global) return getGroup(0, 3);
		
		else if(which==ViewIds.csf_track) return getGroup(1, 0);
		else if(which==ViewIds.csf_send) return getGroup(1, 1);
		else if(which==ViewIds.csf_pan) return getGroup(1, 2);
		else if(which==ViewIds.csf_plugin) return getGroup(1, 3);
		else if(which==ViewIds.csf_eq) return getGroup(1, 4);
		else if(which==ViewIds.csf_instr) return getGroup(1, 5);
		
		else if(which==ViewIds.csf_f1) return getGroup(2, 0);
		else if(which==ViewIds.csf_f2) return getGroup(2, 1);
		else if(which==ViewIds.csf_f3) return getGroup(2, 2);
		else if(which==ViewIds.csf_f4) return getGroup(2, 3);
		else if(which==ViewIds.csf_f5) return getGroup(2, 4);
		else if(which==ViewIds.csf_f6) return getGroup(2, 5);
		else if(which==ViewIds.csf_f7) return getGroup(2, 6);
		else if(which==ViewIds.csf_f8) return getGroup(2, 7);
		
		else if(which==ViewIds.csf_b_down) return getGroup(3, 0);
		else if(which==ViewIds.csf_b_up) return getGroup(3, 1);
		else if(which==ViewIds.csf_p_down) return getGroup(3, 2);
		else if(which==ViewIds.csf_p_up) return getGroup(3, 3);
		
		else if(which==ViewIds.csf_g1) return getGroup(4, 0); 
		else if(which==ViewIds.csf_g2) return getGroup(4, 1);
		else if(which==ViewIds.csf_g3) return getGroup(4, 2);
		else if(which==ViewIds.csf_g4) return getGroup(4, 3);
		else if(which==ViewIds.csf_g5) return getGroup(4, 4);
		else if(which==ViewIds.csf_g6) return getGroup(4, 5);
		else if(which==ViewIds.csf_g7) return getGroup(4, 6);
		else if(which==ViewIds.csf_g8) return getGroup(4, 7);
		
		else if(which==ViewIds.csf_shift) return getGroup(5, 0); // shift
		else if(which==ViewIds.csf_option) return getGroup(5, 1);
		else if(which==ViewIds.csf_read) return getGroup(5, 2);
		else if(which==ViewIds.csf_write) return getGroup(5, 3);
		else if(which==ViewIds.csf_trim) return getGroup(5, 4);
		else if(which==ViewIds.csf_save) return getGroup(5, 5);
		else if(which==ViewIds.csf_undo) return getGroup(5, 6);
		
		else if(which==ViewIds.csf_control) return getGroup(6, 0);
		else if(which==ViewIds.csf_alt) return getGroup(6, 1);
		else if(which==ViewIds.csf_touch) return getGroup(6, 2);
		else if(which==ViewIds.csf_latch) return getGroup(6, 3);
		else if(which==ViewIds.csf_group) return getGroup(6, 4);
		else if(which==ViewIds.csf_cancel) return getGroup(6, 5);
		else if(which==ViewIds.csf_enter) return getGroup(6, 6);
		
		else if(which==ViewIds.csf_marker) return getGroup(7, 0);
		else if(which==ViewIds.csf_nudge) return getGroup(7, 1);
		else if(which==ViewIds.csf_cycle) return getGroup(7, 2);
		else if(which==ViewIds.csf_drop) return getGroup(7, 3);
		else if(which==ViewIds.csf_replace) return getGroup(7, 4);
		else if(which==ViewIds.csf_click) return getGroup(7, 5);
		else if(which==ViewIds.csf_solo) return getGroup(7, 6);
		else return 0;
	}
	
	/**
	 * Each tp_ view reads one bit: with transportFlags = 5 (binary 101), tp_in gives 1, tp_out 0
	 * and tp_bta 1. Any other view gives -1.
	 */
	protected int getTransportFlags(int which) {
		if(which==ViewIds.tp_in) return transportFlags&1;
		else if(which==ViewIds.tp_out) return (transportFlags&2) >> 1;
		else if(which==ViewIds.tp_bta) return (transportFlags&4) >> 2;
	   	else return -1;
	}
	
	// maps a control code from CONTROL_CODES to the view id at the same position in CONTROL_VIEW_IDS
	protected int getViewIdFor(int code) {
		// Linear search that returns the first match, e.g. code 304 gives csf_zoom at the last
		// position.
		for(int i=0;i<CONTROL_CODES.length;i++) {
			if(CONTROL_CODES[i]==code) return CONTROL_VIEW_IDS[i];
		}
		return -1;
	}
	
	protected void loadProfile() {
		// Profiles apply only to TabletView surfaces; other surfaces keep the built-in tables.
		if(!(surface instanceof TabletView)) return;
		
		String fileName = "";
		try {
			// Profiles live in a daw_profiles folder under the app's external files directory. If
			// the folder cannot be listed, the resulting exception ends up in the generic catch.
			File folder = new File(surface.getExternalFilesDir(null), "daw_profiles");
			String[] entries = folder.list();
			if(entries.length>0) for(int i=0;i<entries.length;i++) {
				// Strips the text from the last dot on, e.g. "Reaper.xml" becomes "Reaper"; a name
				// with no dot is kept whole.
				fileName = entries[i].substring(0, entries[i].indexOf(".")<0 ? entries[i].length() 
						: entries[i].lastIndexOf(".") );
				// Names are compared to dawName without regard to case.
				if(!fileName.equalsIgnoreCase(dawName)) continue;
				Document doc = XmlUtils.loadDocumentFromFile(new File(folder.getAbsolutePath()+"/"+entries[i]));
				Element section = XmlUtils.findElement(doc.getDocumentElement(), "master_section", -1);
				NodeList controls = section.getElementsByTagName("control");
				for(int idx=0;idx<controls.getLength();idx++) {
					Element c = (Element)controls.item(idx);
					int id = Integer.parseInt(c.getAttribute("id"));
					int j = 0, gap = -1, off = 0;
					// Finds the first row whose end index is above id, then turns id into a column
					// in that row. Example: id 12 is not below 4 or 10 but is below 18, so row 2
					// with offset 10 gives labelTable[2][2], the F3 entry.
					while(j<pageStarts.length) {
						if(id < pageStarts[j]) {
							off = j==0 ? 0 : pageStarts[j-1];
							gap = j;
							break;
						}
						j++;
					}
					// A missing or empty title becomes five spaces, so the button still gets a
					// label.
					labelTable[gap][id-off] = (c.hasAttribute("title") && c.getAttribute("title").length()!=0) ?
							c.getAttribute("title") : "     ";
					// Group values are clamped to 0..2, e.g. "5" becomes 2 and "-1" becomes 0; a
					// missing group becomes 0.
					groupTable[gap][id-off] = !c.hasAttribute("group") ? 0 :
						Math.max(0,  Math.min(2, Integer.parseInt(c.getAttribute("group"))));
					// Lockable entries store the view id at the same flat position, with "true"
					// compared without regard to case.
					if(c.hasAttribute("lockable") && c.getAttribute("lockable").equalsIgnoreCase("true")) {
						if(lockableList==null) lockableList = new Vector<Integer>();
						lockableList.add(new Integer(CONTROL_VIEW_IDS[id]));
					}
				}
				// Only the first file whose name matches is applied.
				break;
			}
			
			// lockableIds changes only when the profile marked at least one control; otherwise
			// earlier values stay in place.
			if(lockableList!=null && lockableList.size()>0) {
				lockableIds = new int[lockableList.size()];
				for(int j=0;j<lockableList.size();j++) lockableIds[j] = lockableList.get(j);
				lockableList.removeAllElements();
			}
		} catch(SAXParseException spe) {
			// Keeps the text after the first ": " of the exception string and cuts it before any
			// "in java", then offers to show the XML of the file whose name matched.
			String msg = spe.toString().substring(spe.toString().indexOf(":")+2);
			if(msg.indexOf("in java")!=-1) msg = msg.substring(0, msg.indexOf("in java"));
			DebugLog.showAlert(surface, "Invalid XML!", 
					msg, new XmlViewAction(surface, msg, fileName), "Show XML", "Cancel");	
		} catch(FileNotFoundException fne) {
			String msg = fne.toString().substring(fne.toString().indexOf(":")+2);
			// From API 23 the alert names the file, adding ".xml" when the name has no such
			// suffix.
			if(Build.VERSION.SDK_INT>=23) {
				if(fileName.indexOf(".xml")<0) fileName += ".xml";
				DebugLog.showAlert(surface, "Can not access "+fileName+"!", 
					"The file may be missing, the SD might be mounted PC-side or some unexpected permissions problem occurred. Unable to store DAW customizations!");
			} else DebugLog.showAlert(surface, "File not found!", msg);
		} 
		catch(Exception e) {
			// Any other failure, such as a number attribute that does not parse, is only printed,
			// and the tables keep whatever was written before the failure.
			e.printStackTrace();
		}
	}
	
	boolean handleKey(int key, int code, boolean pressed, boolean alt) {
		throw null;
	}
	String formatTime(CharBuffer buffer, int len) { return formatTime(buffer, 0, len); }
	/**
	 * len is used as the end index: when fewer than 10 characters (mode 3) or 13 (other modes) lie
	 * between off and len, only that slice is returned. For example, off 0 and len 8 in mode 0
	 * return the first 8 characters; otherwise the whole buffer is returned.
	 */
	String formatTime(CharBuffer buffer, int off, int len) {
		try {
			if(len-off<(mode==3 ? 10 : 13))
				return buffer.toString().subSequence(off, len).toString();
			else return buffer.toString();
		} catch(Exception e) {}
		// Returned only when the slice throws, for example when an index falls outside the buffer.
		return "000.00.00.000";
	}
	
	protected int getLastIndex() { return lastIndex; }
	
	/**
	 * True only for 2 and 16.
	 */
	static boolean isSpecial(int which) { return (which == 2 || which == 16); }
	
	void setLayout(int which) { layout = which; }
	int lastIndex = -1;
	
	/**
	 * surfaceMode 0 sends the state to the surface. Other modes write the same value to the device
	 * twice, with 1 and then 0 as the last argument: 0x20 when on and 0x8 when off. Device errors
	 * are ignored.
	 */
	protected void setButtonState(int code, boolean on) {
		if(surfaceMode==0) surface.sendButtonState(code, on);
		else {
			try { 
				device.setChannelState(code, (on ? 0x20 : 0x8), 1);
				device.setChannelState(code, (!on ? 0x8 : 0x20), 0);
			} catch (Exception e) {}
		}
		// Runs on both paths, so any pending value is cleared.
		pendingValue = -1;
	}

	// create mapper for daws according to code....
	static DawMapper createMapper(int daw, DeviceController dc, ControlSurface surf) { 
		// Maps a selector index to a subclass, then loads any matching profile into the new
		// mapper.
		DawMapper mapper = null;
		switch(daw) {
			case 0: mapper = new CubaseMapper(dc, surf);
					break;
			case 1: mapper = new DawControlLayout(dc, surf);
					break;
			case 2: mapper = new LogicPage(dc, surf);
					break;
			case 3: mapper = new ProToolsSurface(dc, surf);
					break;
			case 4: mapper = new CakewalkSurface(dc, surf);
					break;
			case 5: mapper = new FlStudioSurface(dc, surf);
					break;
			case 6: mapper = new ReasonRemote(dc, surf);
					break;
			case 7: mapper = new ReaperSurface(dc, surf);
					break;
			case 8: mapper = new StudioOneSurface(dc, surf);
					break;
			case 9: mapper = new StudioOneMapper(dc, surf);
					break;
			case 10: mapper = new SawStudioSurface(dc, surf);
					break;
			case 11: mapper = new DigitalPerformerSurface(dc, surf);
					break;
			case 12: mapper = new DigitalPerformerMapper(dc, surf);
					 break;
			case 13: mapper = new TracktionSurface(dc, surf);
					break;
			case 14: mapper = new TracktionMapper(dc, surf);
					break;
			case 15: mapper = new BitwigSurface(dc, surf);
					break;
			case 16: mapper = new MixbusMapper(dc, surf);
					 break;
			default:
				// Indices from 17 on give CustomMapper slot daw - 17; this path returns directly,
				// so loadProfile is not called here.
				return new CustomMapper(dc, surf, daw - 17); // custom surfaces number from idx 17 on...
		}
		mapper.loadProfile();
		return mapper;
	}
	
	public void saveProfile(String fName) throws IOException,
		ClassNotFoundException, IllegalAccessException,
		InstantiationException, InvocationTargetException,
		ParserConfigurationException, SAXException {
		
		// Starts from an empty document each time, so the file holds only what the current tables
		// contain.
		Document doc = XmlUtils.parseDocument("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
				+"<touchdaw_daw_profile><master_section></master_section></touchdaw_daw_profile>");
		
		Element section = XmlUtils.findElement(doc.getDocumentElement(), "master_section", -1);
		int m = 0;
		// Walks labelTable row by row with a running counter m from 0 to 50, the same flat
		// numbering loadProfile reads back through pageStarts.
		for(int i=0;i<labelTable.length;i++) {
			for(int j=0;j<labelTable[i].length;j++) {
				Element el = XmlUtils.appendElementWithId(section, "control", m);
				el.setAttribute("title", labelTable[i][j]);
				el.setAttribute("group", String.valueOf(groupTable[i][j]));
				if(lockableIds!=null && lockableIds.length>0) for(int q=0;q<lockableIds.length;q++) {
					// A control is marked lockable when the view id at the same flat position in
					// CONTROL_VIEW_IDS is in lockableIds.
					if(lockableIds[q]==CONTROL_VIEW_IDS[m]) el.setAttribute("lockable", "true");
				}
				m++;
			}
		} 
		// Writes the finished document under fName through the surface.
		XmlUtils.exportDocument(surface, doc, fName);
	}
	
	/**
	 * A Handler subclass relaying messages to onMessage().
	 */
	protected class MessageHandler extends Handler {
		
		/**
		 * The no-argument Handler constructor binds to the Looper of the creating thread, so the
		 * handler must be created on a thread that has one.
		 */
		MessageHandler() {
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Runs on that Looper's thread and passes the message on to the overridable onMessage.
			DawMapper.this.onMessage(msg);
		}
	}
}

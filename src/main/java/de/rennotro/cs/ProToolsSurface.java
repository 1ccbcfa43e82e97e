/*
 * Translates control-surface input into device commands for a DAW remote protocol, and repaints
 * buttons, LEDs and text displays from what the host sends back. Input arrives through handleKey,
 * handleTriple, handleSwitch, handleFaderTouch and the smaller overrides, which call
 * setCommandState, setChannelState, setParam or setInput on device. Replies arrive through
 * handleStatus, handlePage, selectPage, handleText, handleLabel, handleLines and handleNames,
 * which update surface. surfaceMode chooses between the two main layouts, 0 and 6, which use
 * different display and button targets. The flags sendsActive and editingPlugin form a shared
 * send/plugin sub-mode: the plugin page key or the send button enters it, exitPluginMode or
 * exitSendsMode leaves it, and getDefaultValue, scrollTracks and supportsPair read it. Most
 * multi-step sequences sleep on the calling thread between steps, while scrolling and automation
 * cycling start their own threads.
 */
package de.rennotro.cs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.device.protocol.DeviceController;

import de.rennotro.android.widget.music.Encoder;

/**
 * Fields such as dawName, buttonIds, faderIds, knobIds, encoderIds, labelTable, groupTable,
 * touchFlags, layout, pendingValue and surfaceMode are not declared here, so they come from
 * DawMapper; this class fills them in the constructor and reads them in its handlers.
 */
class ProToolsSurface extends DawMapper {
	
	private boolean hasMarker;
	/**
	 * Toggled by csf_replace. It swaps the command codes that marker, nudge, cycle and drop send.
	 * It also chooses which status codes in handleStatus may repaint those buttons.
	 */
	private boolean replaceMode;
	/**
	 * Flipped on each csf_send press. While true, handleStatus lets status codes 541, 547 and 546
	 * light f6, f7 and f8.
	 */
	private boolean sendToggle;
	/**
	 * When true, sendAutomation takes the per-channel path: one channel-256 call for each selected
	 * buttonState entry, between the mode code's press and release.
	 */
	private boolean holdMode;
	/**
	 * Toggled by csf_plugin. While true, g1..g5 select send pages instead of sending automation
	 * codes, g6 sends 317 and g7 sends 573. In surfaceMode 6, selectPage then lights the g buttons
	 * for pages 203..207, and handlePage skips its group LED repaint.
	 */
	private boolean pluginMode;
	/**
	 * Cleared at the start of every selectPage call. It becomes true only when a page from 203 to
	 * 207 is switched on, and then picks LED value 9 and the "Sends" name.
	 */
	private boolean sendSelect;
	/**
	 * Copy of the last trackIsTouched value seen by handleFaderTouch.
	 */
	private boolean touchDown;
	/**
	 * True from the first fader touch until the next untouch, so code 421 is set to 1 once per
	 * touch and reset to 0 once.
	 */
	private boolean touchHeld;
	/**
	 * Mirrors handlePage code 570 (data[1] > 0). While it is true, handleHalfPot leaves the value
	 * display alone.
	 */
	private boolean assigned;
	/**
	 * Set by handleLabel type 2 when the text holds "Snd". The next type 0 label on a send page
	 * uses it once to parse row 3 and show that track's name, then clears it.
	 */
	private boolean isSendName;
	/**
	 * True while the send/plugin sub-mode is open. It is set by the plugin page key and by
	 * showSendsDisplay, and cleared by exitPluginMode and exitSendsMode. getDefaultValue gives it
	 * priority over editingPlugin.
	 */
	private boolean sendsActive;
	/**
	 * editingPlugin is set by handleSwitch data 3 and by status 540 during sends. flipActive
	 * follows status 317 and drives g6 in applyGroupMask. In mode 6 it also keeps page 202 from
	 * repainting csf_track.
	 */
	private boolean editingPlugin, flipActive;
	/**
	 * handleNames fills these from eight 7-character cells. A cell that parses as a float goes to
	 * channelValues, any other cell goes to channelLabels, and the other array keeps its previous
	 * entry for that channel.
	 */
	private String[] channelValues = new String[8], channelLabels = new String[8];
	/**
	 * Last pan label, "PN" or "PR", seen by handleText mode 2. exitSendsMode puts it back on the
	 * assignment display when the page is 202.
	 */
	private String panAssign = "PN";
	
	/**
	 * Wraps within 0..7. tp_in and bt_locl step it down, tp_out and bt_locr step it up, and the
	 * code sent is 471 + inputBank, so it ranges over 471..478.
	 */
	private int inputBank;
	/**
	 * Last g1..g5 key pressed, as 0..4.
	 */
	private int groupIndex;
	/**
	 * Moves through 0, 1 and 2 on each scrub release. At 0 a 440 pulse is sent, at 1 a 441 pulse,
	 * and at 2 nothing is sent and the counter goes back to 0.
	 */
	private int scrubStep;
	/**
	 * Bitmask of checked automation targets, where bit i matches entry i in showAutomationDialog.
	 * It stays -1 until code 442 arrives or the dialog changes it, and the rec key cycles targets
	 * first while it is negative.
	 */
	private int automationFlags = -1;
	/**
	 * Track on which the plugin page key last inserted a plugin. It starts at 0, so track 0 is
	 * treated as already used the first time.
	 */
	private int lastPluginTrack;
	/**
	 * Bits 0..4 stand for send pages 203..207 and are kept by selectPage in surfaceMode 0.
	 * applyGroupMask(false) shows them on g1..g5.
	 */
	private int sendMask;
	/**
	 * Set one-hot by handlePage codes 423..427 in surfaceMode 6; for example 424 on gives 2 and
	 * 423 off gives 32. applyGroupMask(true) shows bits 0..5 on g1..g6.
	 */
	private int pluginMask;
	/**
	 * Time of the constructor call or the last isConnected call. handleLabel measures its 5 s
	 * window from it.
	 */
	private long lastTime;
		
	/**
	 * Indexed by sendAutomation: 0..4 come from g1..g5 and 5 from g6. The values match the
	 * handlePage cases that repaint the group LEDs.
	 */
	private int[] buttonCodes = new int[] {
			423, 424, 426, 427, 425, 443
	};	
	
	/**
	 * Only [2][2] and [2][3] are used. They hold the last states of status 468 and 469, so
	 * toggling replaceMode can restore the cycle and drop LEDs.
	 */
	private int[][] sendGrid = new int[3][8];

	/**
	 * Created on first use in handleLines and cleared before each use. It holds the eight line
	 * cells joined together, with a null cell written as ten spaces.
	 */
	private StringBuffer displayBuffer;
	/**
	 * Last "Page n/m" line captured in handleLines during the sub-mode. handleSwitch restores it
	 * to pNameDisplay when a touch ends.
	 */
	private String savedName;
	/**
	 * Source of spaces for centring and right-padding. Callers take substrings of up to 56
	 * characters from it, so it must be at least that long.
	 */
	private String padding = "                                                                        ";
	
	/**
	 * Dialog currently on screen, or null. showPromptDialog and onInit dismiss it, and its dismiss
	 * listener clears it.
	 */
	private AlertDialog promptDialog;
	
	/**
	 * Fills the tables that the handlers index, so their lengths and orders must stay in step with
	 * the code that reads them.
	 */
	ProToolsSurface(DeviceController activity, ControlSurface surface) {
		super(activity, surface);
		dawName = "ProTools";
		
		touchFlags = 0;
		// touchFlags starts at 0, so the first mode-key press moves to index 1 of buttonIds, code
		// 423.
		mode = 3;
		// handleKey indexes this with touchFlags after wrapping it to 0..3, so the mode key
		// cycles through these four codes.
		buttonIds = new int[] {443, 423, 424, 426};		
		// Indexed by touchFlags in refreshLeds and handlePage, and paired entry by entry with
		// knobIds. handlePage sets touchFlags from 0 to 4, which covers all five entries.
		faderIds = new int[] {Drawables.off_0, Drawables.read_0, Drawables.write_1, Drawables.touch_0, Drawables.latch_1};			
		// LED value selectors passed to getLedValue, one for each faderIds entry.
		knobIds = new int[] {8, 9, 9, 9, 9};		
		// Page targets per page-button group, indexed by the group handleKey picks: pan 202, eq
		// -1, send 207, plugin -2, instr 201, track 200. The negative entries are not pages: -2
		// starts the plugin-insert path and -1 the scroll path. refreshLeds lights pageIds[i]
		// when the current page equals encoderIds[i], so pageIds must follow this order.
		encoderIds = new int[] {202, -1, 207, -2, 201, 200};
		
		// Default soft labels. updateSoftLabels restores [2][5..7], [4][0..6] and [7][0..3] when
		// an alternate label set is switched off.
		labelTable = new String[][] {
				{"Mode",	"Tool",		"V-Sel",	"Copy"},
				{"Pan",		"Plugin",	"Assign",	"Send",		"Input",	"Output"},
				{"Mix",		"Edit",		"Transp.",	"MemLoc",	"AltView",	"Cut",		"Seperate",	"Paste"},
				{"L_ Page",	"Page _R",	"L_ Bank ",	" Bank _R"},
				{"Read",	"Write",	"Touch",	"Latch",	"Trim",		"Off",		"Auto",		"Default"},
				{"Shift",	"Option",	"Fader",	"Mute",		"Plugin",	"Save",		"Undo"},
				{"Ctrl",	"Alt",		"Pan",		"Send",		"Snd Mute",	"Cancel",	"Enter"},
				{"In",		"Out",		"Loop",		"Online",	"Transp.",	"Cue Mgr",	"Suspend"}				
		};
		
		// Each row has the same length as the matching labelTable row.
		groupTable = new int[][] {						
				{0, 0, 1, 1},							// fader section										
				{1, 1, 0, 1, 1, 1},						// pan page		
				{2, 2, 2, 2, 2, 1, 1, 1},				// eq page
				{0, 0, 0, 0},							// track dpy				
				{2, 2, 2, 2, 2, 2, 2, 1},				// r1-3
				{0, 0, 2, 2, 2, 0, 0},					// side keys left
				{0, 0, 2, 2, 2, 0, 0},					// side keys right
				{2, 2, 0, 0, 0, 2, 1}					// transport block				
		};

		lockableIds = new int[] {
			ViewIds.csf_flip, ViewIds.csf_shift, ViewIds.csf_alt, ViewIds.csf_control, ViewIds.csf_option, ViewIds.csf_click,			
			ViewIds.csf_g1, ViewIds.csf_g2, ViewIds.csf_g3, ViewIds.csf_g4, ViewIds.csf_g5, ViewIds.csf_g6
		};
				
		// Starts the 5 s window in handleLabel during which pendingValue is not reselected.
		lastTime = System.currentTimeMillis();
	}
	
	/**
	 * Skips all table setup and lastTime. lastTime therefore stays 0, so the 5 s window in
	 * handleLabel has already passed.
	 */
	ProToolsSurface() { 
		super();		
	}
	
	/**
	 * Clears pluginMode and zeroes the states of csf_plugin and g1..g6 without changing their
	 * labels. handleKey calls it just before applyGroupMask(true) when plugin mode is switched
	 * off.
	 */
	private void  resetPluginSlots() {
		try {
			pluginMode = false;				
			surface.setButton(ViewIds.csf_plugin, null, -1, 0);
			surface.setButton(ViewIds.csf_g1, null, -1, 0);		
			surface.setButton(ViewIds.csf_g2, null, -1, 0);
			surface.setButton(ViewIds.csf_g3, null, -1, 0);
			surface.setButton(ViewIds.csf_g4, null, -1, 0);
			surface.setButton(ViewIds.csf_g5, null, -1, 0);
			surface.setButton(ViewIds.csf_g6, null, -1, 0);				
		} catch (Exception npe) { npe.printStackTrace(); }
	}
	
	/**
	 * reset true latches g1..g6 and shows pluginMask bits 0..5 on them. reset false unlatches
	 * g1..g6, shows sendMask bits 0..4 on g1..g5 and flipActive on g6. Exceptions are printed and
	 * the method stops.
	 */
	private void applyGroupMask(boolean reset) {
		try {
			surface.setLatched(ViewIds.csf_g1, reset);
			surface.setLatched(ViewIds.csf_g2, reset);
			surface.setLatched(ViewIds.csf_g3, reset);
			surface.setLatched(ViewIds.csf_g4, reset);
			surface.setLatched(ViewIds.csf_g5, reset);
			surface.setLatched(ViewIds.csf_g6, reset);				
			
			if (!reset) {
				for (int i = 0; i < 5; i++) {
					boolean value = (sendMask & (1 << i)) != 0 ;							
					// The cases fall through, so pass i writes its bit to every button from g(i+1)
					// to g5, and the last pass to reach a button decides it. For sendMask 0b00101:
					// pass 0 sets g1..g5 to 1, pass 1 sets g2..g5 to 0, pass 2 sets g3..g5 to 1,
					// pass 3 sets g4 and g5 to 0, and pass 4 sets g5 to 0. The result is g1=1,
					// g2=0, g3=1, g4=0, g5=0, one bit for each button.
					switch (i) {
						case 0: 
							surface.setButton(ViewIds.csf_g1, null, -1, value ? 1 : 0);
						case 1:
							surface.setButton(ViewIds.csf_g2, null, -1, value ? 1 : 0);
						case 2:
							surface.setButton(ViewIds.csf_g3, null, -1, value ? 1 : 0);
						case 3:
							surface.setButton(ViewIds.csf_g4, null, -1, value ? 1 : 0);
						case 4: {
							surface.setButton(ViewIds.csf_g5, null, -1, value ? 1 : 0);
								break;
						}
					}						
				}
				surface.setButton(ViewIds.csf_g6, null, -1, flipActive ? 1 : 0);								
			} else {				
				if (reset) {					
					// Uses the same fall-through as the first loop, extended to g6 for bit 5.
					for (int i = 0; i < 6; i++) {
						boolean value = (pluginMask & (1 << i)) != 0 ;							
						switch (i) {
							case 0: 
								surface.setButton(ViewIds.csf_g1, null, -1, value ? 1 : 0);
							case 1:
								surface.setButton(ViewIds.csf_g2, null, -1, value ? 1 : 0);
							case 2:
								surface.setButton(ViewIds.csf_g3, null, -1, value ? 1 : 0);
							case 3:
								surface.setButton(ViewIds.csf_g4, null, -1, value ? 1 : 0);
							case 4:
								surface.setButton(ViewIds.csf_g5, null, -1, value ? 1 : 0);
							case 5: {
								surface.setButton(ViewIds.csf_g6, null, -1, value ? 1 : 0);
									break;
							}
						}						
					}						
				}	
			}
		} catch (Exception npe) { npe.printStackTrace(); }
	}

	
	private void showSendsDisplay(boolean restore) {
		try {
			surface.getViewText(ViewIds.upperDisplay);
			sendsActive = true;							
			if (restore) {
				surface.setButton(ViewIds.csf_send, null, -1, 1);
				surface.setStripMode(1, 1);
			}
			
			for (int i = 0; i < 4; i++) surface.setStripIcon(i, 0, 38);
			surface.setStripIcon(4, 0, 40); surface.setStripIcon(5, 0, 42); surface.setStripIcon(6, 0, 41); surface.setStripIcon(7, 0, 38);				
			for (int i = 0; i < 8; i++)	surface.setStripIcon(i, 3, 35);
			
			surface.setDisplayText(ViewIds.csf_assign, "PL");

			// When port 0 is enabled it returns before the upper and lower displays are touched,
			// so they keep what they showed.
			if (surface.isPortEnabled(0)) 
				return;			
			surface.setDisplayText(ViewIds.upperDisplay, ObjectTunnel.getLine(2));					
			surface.setDisplayText(ViewIds.lowerDisplay, ObjectTunnel.getLine(3));

		} catch (Exception enp) { }		
	}
	
	/**
	 * Sends automation mode buttonCodes[index] (index 0..5) for a press (value 1) or release
	 * (value 0). It returns true even when the Automation feature check fails, so callers treat
	 * the key as handled.
	 */
	private boolean sendAutomation(int value, int index) {
		if (!checkFeature("Automation", value)) return true; 
		
		// In hold mode, each buttonState entry above zero sends one channel switch 256 on
		// layout, between the mode code's press and its release.
		if (holdMode) {			
			// The mode code is set to 1 before the per-channel calls and reset to 0 after them,
			// with 100 ms gaps, so the host sees the code held across the channel calls.
			if (value == 1) {
				device.clearPending();
				
				device.setCommandState(buttonCodes[index], value);
				try  { Thread.currentThread().sleep(100); } catch (InterruptedException ine) { }
			}
			for (int i = 0; i < buttonState.length; i++) {
				if (buttonState[i] > 0) device.setChannelState(layout, 256, value);
			}
			try  { Thread.currentThread().sleep(100); } catch (InterruptedException ine) { }
										
			if (value == 0) {
				try  { Thread.currentThread().sleep(100); } catch (InterruptedException ine) { }
				device.setCommandState(buttonCodes[index], value);
				device.commitChanges();
			}						
			return true;
		}

		// Non-hold path. A press clears pending changes and sets strip -1 row 3 to icon 37; a
		// release resets row 3 of all eight strips to icon 32 and commits. The cast means surface
		// must be a TabletView here, and otherwise the exception reaches the caller.
		if (value == 1) {
			device.clearPending();
			((TabletView)surface).setStripIcon(-1, 3, 37);
		}
				
		device.setCommandState(buttonCodes[index], value);
		if (value == 0) {
			for (int i = 0; i < 8; i++) ((TabletView)surface).setStripIcon(i, 3, 32);			
			device.commitChanges();
		}	
		
		return true;
	}
	
	/**
	 * Sends a 64 pulse, 10 ms wide, on channel index. During plugin editing (getDefaultValue 2) it
	 * first sends a 1024 pulse like openPluginEditor. Any exception is ignored.
	 */
	private void insertPlugin(int index) {
		try {			
			if (getDefaultValue() == 2) {
				DebugLog.log(1, "select plugin for editing");
				device.setChannelState(index, 1024, 1);
				try { Thread.currentThread().sleep(10); }
				catch (InterruptedException e) { }
				device.setChannelState(index, 1024, 0);
			}			
			
			DebugLog.log(1, "sending insert for plugin");			
			device.setChannelState(index, 64, 1);
			try { Thread.currentThread().sleep(10); }
			catch (Exception e) { }
			device.setChannelState(index, 64, 0);		
			
		} catch (Exception e) {  } 
	}
	
	/**
	 * Handles three encoder-like controls: code -1 moves banks, code 0 steps the track within the
	 * bank, and code 1 steps through pan with page 202 forced. It returns true when the code is
	 * handled, and false for other codes, a refused edge jump or an exception.
	 */
	@Override
	boolean handleTriple(int code, int value, int type) {
		try {
			// Any type 1 event from these controls closes the send/plugin sub-mode first, so
			// navigation always lands in the normal view.
			if ((sendsActive || editingPlugin) && type == 1) exitPluginMode();
	
			// The sign of value picks input 310 or 311, and type is passed through as the press
			// state.
			if (code == -1) {
				device.setInput(value < 0 ?
						310 : 311, type);
				// Only the first release records pendingValue, so it keeps the track from before
				// the navigation.
				if (type == 0 && pendingValue < 0) pendingValue = layout;
				return true;
			}
			if (code == 0) {
				// Stepping inside the bank only selects a neighbour, on type 0. For example, track
				// 3 with value -1 selects track 2. At an edge, a type 1 event shifts the bank with
				// a press and release of code -1. It sets pendingValue to the opposite edge, 7
				// when leaving 0 and 0 when leaving 7, so the track after the jump is the adjacent
				// one.
				if ((value < 0 && layout > 0) || (value > 0 && layout < 7)) {
					if (type == 0) {
						setButtonState(layout + value, false);
					}
					return true;
				} if (type == 1) {
					// An edge jump that is already pending blocks another one, and returning false
					// reports this event as not handled.
					if (pendingValue >= 0) return false;
					pendingValue = (layout == 7 ? 0 : 7);
					// Press then release of code -1 in the same direction. The release branch sets
					// pendingValue only when it is negative, so the edge value set just above
					// survives.
					handleTriple(-1, value, 1);
					handleTriple(-1, value, 0);									
				}
				return true;
			} else if (code == 1) {
				// On a press it resets selectedIndex and selectedGroup. If the surface is not
				// already on page 202, it sends setParam(202, -1) first.
				if (type > 0) {
					selectedIndex = selectedGroup = 0;
					if (surface.getPage() != 202)
						device.setParam(202, -1);
				}
				device.setInput(value < 0 ?
						312 : 313, type);
				
				// On release it shows the current track's name from label row 0. After 30 ms it
				// reselects the same track so the host follows.
				if (type == 0) {
					try {
						surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[layout]);
					} catch (Exception e) { 
						e.printStackTrace();
					}
					try { Thread.currentThread().sleep(30); } 
					catch (Exception e) { }
					setButtonState(layout, false);
				}										
				return true;
			}									
		}  catch (Exception npe) { npe.printStackTrace(); }
		return false;		
	}
	
	/**
	 * Returns 1 for sends, 2 for plugin editing and -1 for neither. When both flags are set, sends
	 * wins.
	 */
	@Override
	protected int getDefaultValue() {
		if (sendsActive) return 1;
		else if (editingPlugin) return 2;
		else return -1;		
	}
	
	@Override
	protected void applyMode(int id) {
		try {
			super.applyMode(id);			
			// Mode 0 also repaints the page_eq LED with the down arrow after the base class has
			// applied the mode.
			if (id == 0)
				surface.setLed(ViewIds.page_eq, Drawables.m_down_single_1, -1);

		} catch (Exception npe) { }		
	}
	
	/**
	 * Codes 0..3 follow getOptions: Save, Undo, Enter, Cancel. Save presses 421, then 429,
	 * and releases them together. Enter and Cancel are held for 1 s, blocking the caller. Other
	 * codes do nothing but still return true.
	 */
	@Override
	protected boolean runPulseSequence(int code) {
		try {
			switch (code) {
				case 0: {
					device.clearPending();
					device.setCommandState(421, 1);
					try { Thread.currentThread().sleep(100); }
					catch (InterruptedException ine) { }
					device.setCommandState(429, 1);
					try { Thread.currentThread().sleep(20); }
					catch (InterruptedException ine) { }
					device.sendTimedCommand(429, 0, 421);
					device.commitChanges();
					
					break;
				}
				// Undo sets 430 to 1 and then 0 with no delay between them, unlike the other
				// options.
				case 1: {
					device.setCommandState(430, 1);
					device.setCommandState(430, 0);
					break;
				}
				case 2: {
					device.setCommandState(480, 1);
					try {
						Thread.currentThread().sleep(1000);
					} catch (InterruptedException ie) { }
					device.setCommandState(480, 0);
					break;
				}
				case 3: {
					device.setCommandState(481, 1);
					try {
						Thread.currentThread().sleep(1000);
					} catch (InterruptedException ie) { }
					device.setCommandState(481, 0);		
					break;
				}
			}
		} catch (Exception ie) { }
		return true;
	}
	
	/**
	 * Returns true for the timecode and value displays. The assignment display also returns true,
	 * and tapping it sends a 570 pulse when it reads "ASGN" or a 317 pulse when it reads "FLIP".
	 */
	@Override
	protected boolean isTimecode(int id) {
		// PT extensions
		if (id == ViewIds.assignmentDisplay) {
			if (surface.getViewText(id).equals("ASGN")) {
				device.setCommandState(570, 1);
				device.setCommandState(570, 0);
			} else if (surface.getViewText(id).equals("FLIP")) {
				device.setCommandState(317, 1);
				device.setCommandState(317, 0);
			}				
			return true;
		}
		return id == ViewIds.timecode
			|| id == ViewIds.tp_timecode
			|| id == ViewIds.bt_tc
			|| id == ViewIds.valueDisplay;			
	}
	
	/**
	 * In surfaceMode 6 it sets code 560 to 1. Otherwise it clears the assignment display if it
	 * still shows the "NC" placed by handleLines. It returns false only if an exception occurs.
	 */
	@Override
	protected boolean isReady() {
		try {
			if (surfaceMode == 6) device.setCommandState(560, 1);
			else if (surface.getViewText(ViewIds.assignmentDisplay).indexOf("NC") != -1)
				surface.setDisplayText(ViewIds.assignmentDisplay, "");									
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Sends 313 on and off and then 312 on and off, 50 ms apart, blocking for about 150 ms. Mode 2
	 * skips the pulses and still returns true; the method returns false only when device is null.
	 */
	protected boolean nudgeZoom(int err) {
		if (device == null) return false;
		
		if (surfaceMode == 2) return true;
		
		device.setCommandState(313, 1);

		try { Thread.sleep(50); }
		catch (InterruptedException ie) { }
		device.setCommandState(313, 0);

		try { Thread.sleep(50); }
		catch (InterruptedException ie) { }
		device.setCommandState(312, 1);
		
		try { Thread.sleep(50); }
		catch (InterruptedException ie) { }
		device.setCommandState(312, 0);		
		
		return true;
	}
	
	/**
	 * Sends a 1024 pulse, 10 ms wide, on channel index. handleSwitch data 3 calls it before
	 * setting editingPlugin.
	 */
	protected void openPluginEditor(int index) {
		try {
			device.setChannelState(index, 1024, 1);
			try { Thread.currentThread().sleep(10); }
			catch (InterruptedException ex) { }
			device.setChannelState(index, 1024, 0);
						
		} catch (Exception npe) {}		
	}	
	
	// "scroll" in send mode, else jump to page / bank
	protected boolean scrollTracks(int dir) {
		// In the sub-mode, the dir sign only decides whether to scroll (0 means no). The direction
		// comes from port 1: -1 when it is enabled, otherwise 1. The pulses are channel 12, the
		// same channel supportsPair uses for id 4.
		if (sendsActive || editingPlugin) {
			if (dir == 0) return true;
			Runnable scroll = new Runnable() {
				@Override
				public void run() {
					// 10 steps while editing a plugin and 15 in sends, 5 ms apart, on a new thread
					// so the caller does not block.
					for (int i = 0; i < (editingPlugin ? 10 : 15); i++) {
						device.setChannelOnce(12, surface.isPortEnabled(1) ? -1 : 1);
						try { Thread.sleep(5); } catch (InterruptedException ie) { }
					}					
				}
			};
			new Thread(scroll).start();	
			return true;
		}
		
		int p = surface.getPage();
		// On send pages it steps one page down and wraps to 207 below the lower bound, which is
		// 203 normally and 206 when ObjectTunnel.isFree. For example, normally page 203 gives 202,
		// which is below 203, so it wraps to 207; with isFree, 207 gives 206 and 206 gives 207.
		if (p >= 203) {
			p = surface.getPage() - 1;
			if (p < (ObjectTunnel.isFree ? 206 : 203)) {
				p = 207;
			}
			device.setParam(p, dir);
		} else {
			device.setParam(surface.getPage(), dir);
		}
		return true;
	}
		
	/**
	 * Leaves the sub-mode. It sends a 1024 pulse on channel 7, 20 ms wide, resets the plugin and
	 * eq LEDs and both flags, returns strips to mode 0, and rebuilds the device list and track
	 * name from label row 0.
	 */
	protected void exitPluginMode () {
		try {				
			device.setChannelState(7, 1024, 1);
			try  { Thread.currentThread().sleep(20); }
			catch (InterruptedException ine) { }						
			device.setChannelState(7, 1024, 0);
			surface.setLed(ViewIds.page_plugin, Drawables.plugin_0, 0);			
			surface.setLed(ViewIds.page_eq, Drawables.m_down_single_1, -1);
			
			editingPlugin = false;
			sendsActive = false;

			surface.setStripMode(1, 0);
			surface.onDeviceMoved(-1, 0);
			surface.handleDeviceList(0, null, surface.getLabelRow(0), layout);
			surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[layout]);											
		} catch (Exception e) { }
	}
	
	/**
	 * Called when the send button is toggled off. It first puts the page's assignment letter back,
	 * then does the same channel 7 release as exitPluginMode and clears the send-mode icons, lines
	 * and f6..f8.
	 */
	protected void exitSendsMode () {
		try {		
			// If the page matches none of these branches, placeholder keeps its previous value.
			// This first try block is separate, so a failure here does not stop the rest of the
			// exit.
			if (surface.getPage() == 200) {
				placeholder = "O";				
			} else if (surface.getPage() == 201) {
				placeholder = "I";
			} else if (surface.getPage() == 202) {
				placeholder = panAssign;
			} else if (surface.getPage() >= 203) {
				placeholder = "S";
			}								
			surface.setDisplayText(surfaceMode == 0 ?
				ViewIds.assignmentDisplay : ViewIds.csf_assign, placeholder);
		}  catch (Exception e) { }

		try {			
			device.setChannelState(7, 1024, 1);
			try  { Thread.currentThread().sleep(20); }
			catch (InterruptedException ine) { }						
			device.setChannelState(7, 1024, 0);
			surface.setButton(ViewIds.csf_send, null, -1, 0);
			
			editingPlugin = false;
			sendsActive = false;
		
			surface.setStripMode(1, 0);
			surface.onDeviceMoved(-1, 0);
			
			for (int i = 0; i < 8; i++) surface.setStripIcon(i, 0, 32);				
			for (int i = 0; i < 8; i++) surface.setStripIcon(i, 3, 32);
			
			if (!surface.isPortEnabled(0)) {
				surface.setDisplayText(ViewIds.upperDisplay, ObjectTunnel.getLine(0));					
				surface.setDisplayText(ViewIds.lowerDisplay, "");
			}
						
			surface.setButton(ViewIds.csf_f6, null, -1, 0);
			surface.setButton(ViewIds.csf_f7, null, -1, 0);			
			surface.setButton(ViewIds.csf_f8, null, -1, 0);
			
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * On a new thread, sends code 442 with each of the six target values twice, 50 ms apart,
	 * taking about 600 ms. The values and their order match codes in showAutomationDialog.
	 */
	protected void cycleAutomationTargets() {
		if (device == null) return;
				
		final int[] order = new int[] {6, 2, 4, 1, 5, 3};
		Runnable cycler = new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < order.length; i++) {
					device.setCommandState(442, order[i]);
					try { Thread.currentThread().sleep(50); }
					catch (InterruptedException ie) { }
					device.setCommandState(442, order[i]);
					try { Thread.currentThread().sleep(50); }
					catch (InterruptedException ie) { }
				}
			}			
		};
		
		Thread r = new Thread(cycler);
		r.start();			
	}
	
	/**
	 * Swaps one label group: 0 is f6..f8 for sends, 1 is g1..g7 for plugin mode and 2 is the four
	 * transport keys for replace mode. what 1 picks the alternate labels, and any other value
	 * restores the labelTable defaults.
	 */
	void updateSoftLabels(int group, int what) {
		switch (group) {
			case 0: {
				surface.setButton(ViewIds.csf_f6, what == 1 ? "PL.ASSIGN" : labelTable[2][5], -1, -1);
				surface.setButton(ViewIds.csf_f7, what == 1 ? "COMPARE" : labelTable[2][6], -1, -1);
				surface.setButton(ViewIds.csf_f8, what == 1 ? "BYPASS" : labelTable[2][7], -1, -1);	
				
				break;
			}
			case 1: {				
				surface.setButton(ViewIds.csf_g1, what == 1 ? "SEND A" : labelTable[4][0], -1, -1);
				surface.setButton(ViewIds.csf_g2, what == 1 ? "SEND B" : labelTable[4][1], -1, -1);
				surface.setButton(ViewIds.csf_g3, what == 1 ? "SEND C" : labelTable[4][2], -1, -1);
				surface.setButton(ViewIds.csf_g4, what == 1 ? "SEND D" : labelTable[4][3], -1, -1);
				surface.setButton(ViewIds.csf_g5, what == 1 ? "SEND E" : labelTable[4][4], -1, -1);
				surface.setButton(ViewIds.csf_g6, what == 1 ? "SHIFT" : labelTable[4][5], -1, -1);
				surface.setButton(ViewIds.csf_g7, what == 1 ? "SND MUTE" : labelTable[4][6], -1, -1);	
				
				break;
			}
			case 2: {
				surface.setButton(ViewIds.csf_marker, what == 1 ? "RTZ" : labelTable[7][0], -1, -1);
				surface.setButton(ViewIds.csf_nudge, what == 1 ? "END" : labelTable[7][1], -1, -1);
				surface.setButton(ViewIds.csf_cycle, what == 1 ? "PRE" : labelTable[7][2], -1, -1);
				surface.setButton(ViewIds.csf_drop, what == 1 ? "POST" : labelTable[7][3], -1, -1);	
				
				break;
			}
		}
	}
	
	/**
	 * Maps view ids to licence features. g1 and g2 are unrestricted in plugin mode. g3..g5 need
	 * Editor in plugin mode, matching the checkFeature call in handleKey. Ids not listed here are
	 * allowed.
	 */
	@Override
	protected boolean checkAllowed(int id, int type) {
		if (id == ViewIds.csf_send || id == ViewIds.csf_pan || id == ViewIds.csf_eq || id == ViewIds.csf_instr)
			return surface.canUseFeature("Editor", type);
		
		else if (id == ViewIds.csf_g1 || id == ViewIds.csf_g2) {
		 	if (pluginMode) return true;
		 	return surface.canUseFeature("Automation", type);
		}
		else if (id == ViewIds.csf_g3 || id == ViewIds.csf_g4 || id == ViewIds.csf_g5) {
		 	if (pluginMode) 
		 		return surface.canUseFeature("Editor", type);
		 	else 
		 		return surface.canUseFeature("Automation", type);
		}
		else if (id == ViewIds.csf_g6) { 
			return surface.canUseFeature("Automation", type);
		}
		else if (id == ViewIds.csf_read || id == ViewIds.csf_write
			|| id == ViewIds.csf_trim || id == ViewIds.csf_touch
			|| id == ViewIds.csf_latch || id == ViewIds.csf_group) {
			
			return surface.canUseFeature("Automation", type);			
		}	
		else if (id == ViewIds.csf_save) return surface.canUseFeature("Save functionality", type);								
		
		return true;
	}
	
	/**
	 * Restarts the 5 s window used by handleLabel, waits 150 ms and sends the nudgeZoom pulses. It
	 * returns false only if an exception occurs.
	 */
	@Override
	boolean isConnected() {
		try {																				
			lastTime = System.currentTimeMillis();

			try { Thread.sleep(150); }
			catch (InterruptedException ie) { }
			
			nudgeZoom(420);
			
			return true;
		} catch (Exception e) {
			return false;
		}				
	}
	
	/**
	 * In surfaceMode 0 it repaints the page LEDs and names and keeps sendMask. In mode 6 it maps
	 * pages to button states. It returns false for other modes, unlisted mode 6 pages or an
	 * exception.
	 */
	@Override
	boolean selectPage(int[] data, boolean onlyIfMiss, boolean interactive) {
		sendSelect = false;
		try {
			if (surfaceMode == 0) {
				switch (data[0]) {
					case 200: {
						panLabel = "Track Out";
						// data[1] == 1 picks the lit drawable and LED value 9; anything else picks
						// the dark drawable and value 8.
						surface.setLed(ViewIds.page_track, data[1] == 1 ? Drawables.track_1 : Drawables.track_0, surface.getLedValue(data[1] == 1 ? 9 : 8));															
						break;
					}
					case 201: {
						panLabel = "Track In";
						surface.setLed(ViewIds.page_instr, data[1] == 1 ? Drawables.instr_1 : Drawables.instr_0, surface.getLedValue(data[1] == 1 ? 9 : 8));									
						break;
					}
					case 202: {
						surface.setLed(ViewIds.page_pan, data[1] == 1 ? Drawables.pan_1 : Drawables.pan_0, surface.getLedValue(data[1] == 1 ? 9 : 8));
						if (data[1] > 0) panLabel = "Pan";
						break;
					}
					case 203:
					case 204:
					case 205:
					case 206:
					case 207: {
						if (data[1] > 0) {
							sendSelect = true;
							panLabel = "Sends";
						}
						break;
					}
				}
				// A send page reported off clears its sendMask bit, with bit = page - 203. For
				// example, page 205 off clears bit 2, and page 205 on sets it at the line further
				// down.
				if (data[1] <= 0 && data[0] >= 203 && data[0] <= 207) sendMask &= ~(1 << (data[0] - 203));
				if (data[1] > 0) {
					if (data[0] >= 203 && data[0] <= 207) {
						panLabel = "Sends";
						surface.setLed(ViewIds.page_send, Drawables.send_1,  surface.getLedValue(sendSelect ? 9 : 8));
						
						// Only one page LED stays lit, so the other page LEDs are switched off
						// when a send page turns on.
						for (int i = 0; i < pageIds.length; i++)
							if (pageIds[i] != ViewIds.page_send)				
								surface.setLed(pageIds[i], -1, 0);
						
						if (data[1] > 0) sendMask |= 1 << (data[0] - 203);
						else sendMask &= ~(1 << (data[0] - 203)); 
						
					} else {
						surface.setLed(ViewIds.page_send, Drawables.send_0,  surface.getLedValue(8));				
					}
					// During the sub-mode pNameDisplay shows the plugin/page name from
					// handleLines, so the page name is not written over it.
					if (!sendsActive && !editingPlugin)
						surface.setDisplayText(ViewIds.pNameDisplay, sendSelect ? "Sends" : panLabel);
				}
				
				return true;
			} else if (surfaceMode == 6) {
				switch (data[0]) {						
					case 200: {
						surface.setButton(ViewIds.csf_instr, null, -1, data[1]);
						return true;
					}
					case 201: {
						surface.setButton(ViewIds.csf_eq, null, -1, data[1]);
						return true;						
					}
					case 202: {
						if (flipActive) return true;
						surface.setButton(ViewIds.csf_track, null, -1, data[1]);
						return true;						
					}
					case 203: {
						// Pages 203..207 map to g5..g1, the reverse of handleKey's 207 -
						// groupIndex. The button is only updated in plugin mode, when those keys
						// stand for pages.
						if (pluginMode) surface.setButton(ViewIds.csf_g5, null, -1, data[1]);
						return true;	
					}
					case 204: {
						if (pluginMode) surface.setButton(ViewIds.csf_g4, null, -1, data[1]);
						return true;			
					}
					case 205: {
						if (pluginMode) surface.setButton(ViewIds.csf_g3, null, -1, data[1]);
						return true;			
					}
					case 206: {
						if (pluginMode) surface.setButton(ViewIds.csf_g2, null, -1, data[1]);
						return true;			
					}
					case 207: {
						if (pluginMode) surface.setButton(ViewIds.csf_g1, null, -1, data[1]);
						return true;			
					}
				}
			}
		} catch (Exception npe) {
			npe.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Keys 8, 32 and 64 are refused, keys 1 and 4 are accepted, and all other keys go to the base
	 * class.
	 */
	@Override
	protected boolean acceptsKey(int id) {
		if (id == 8 || id == 32 || id == 64)
			return false;
		if (id == 1 || id == 4)
			return true; 
		else
			return super.acceptsKey(id);
	}
		
	/**
	 * Touch and press handling for a channel strip; surfaceMode 6 is not handled here. Touch
	 * changes set code 600, and pages up to 201 add a 570 pulse. data 1 selects the channel, data
	 * 2 presses it, and data 3 opens its plugin editor.
	 */
	@Override
	protected boolean handleSwitch(int id, boolean trackIsTouched, int data) {	
		if (surfaceMode == 6) return false;
		
		this.surface.getPage();		
		if (!trackIsTouched) {
			// A touch that ends with data 1 restores savedName during sends. On pages up to 201 it
			// sends a 20 ms 570 pulse. In every mode it then resets code 600.
			if (data == 1) {
				if (surfaceMode == 0) {
					if (sendsActive && savedName != null)
						surface.setDisplayText(ViewIds.pNameDisplay, savedName);
					
					if (this.surface.getPage() <= 201) {
						device.setCommandState(570, 1);
						try  { Thread.currentThread().sleep(20); }
						catch (Exception e) { }					
						device.setCommandState(570, 0);
					}					
				}
				device.setCommandState(600, 0);
			}
		} else {								
			if (data == 0) {
				if (surfaceMode == 0) {
					device.setCommandState(600, 1) ;
					
					if (this.surface.getPage() <= 201) {
						device.setCommandState(600, 1) ;
						device.setCommandState(570, 1);
						try  { Thread.currentThread().sleep(20); }
						catch (Exception e) { }							
						device.setCommandState(570, 0);
						
					} else {
						// Scales the channel value into a meterPatterns index; for example 256 /
						// 51.2 gives 5. An index outside the array leaves the display unchanged.
						int value = (int) (ObjectTunnel.getChannelValue(id, true) / 51.2f);
						if (value >= 0 && value < meterPatterns.length)
							this.surface.setDisplayText(ViewIds.valueDisplay, meterPatterns[value]);
					}
				} else {
					device.setCommandState(600, 1) ;
				}
			} else if (data == 1) {				
				setButtonState(id, false);
				
			} else if (data == 2) {
				if (surfaceMode == 0 || !sendsActive) this.surface.onDeviceMoved(-1, 0);
				this.surface.pressButton(id, true);
									
			} else if (data == 3) {
				// data 3 shows the encoder's text as the track name, resets the device view and
				// opens the plugin editor on that channel. After that getDefaultValue reports 2.
				try {
					this.surface.setDisplayText(ViewIds.trackNameDisplay, this.surface.getEncoder(id).getText());
				} catch (Exception e) {  }
				this.surface.onDeviceMoved(-1, 0);		
				
				openPluginEditor(id);
				editingPlugin = true;			
			}
		}	
		return true;
	}
	
	/**
	 * In the sub-mode, ids 0..4 send setChannelOnce on channel id + 8 (id 2 gives 10), and ids
	 * above 4 are handled by doing nothing. Outside the sub-mode it returns false.
	 */
	@Override
	protected boolean supportsPair(int id, int value) {
		if (sendsActive || editingPlugin) {
			if (id > 4) return true;
			device.setChannelOnce(id + 8, value);
			return true;
		}
		return false;		
	}
	
	@Override
	protected boolean handleFaderTouch(int id, boolean trackIsTouched, int data) {
		if (trackIsTouched) {
			// The rise flag sits in bits 8 and up of data. For example, data 0x100 gives 1 and
			// sends a channel-8 pulse, followed by 20 ms, before the touch state.
			boolean rise = (data >> 8 == 1);
			if (rise) {
				device.setChannelState(id, 8, 1);			
				device.setChannelState(id, 8, 0);
				try  { Thread.currentThread().sleep(20); }
				catch (Exception e) { }
			}

			// 421 is pressed only on the first touch and released on the next untouch. touchDown
			// also blocks value display in handleHalfPot.
			if (!touchHeld) {
				touchHeld = true;
				device.setCommandState(421, 1) ;
			}
			// Channel state 512 follows the touch on every call, while code 421 only changes on
			// the first touch and the final untouch.
			device.setChannelState(id, 512, 1);
		} else {
			device.setChannelState(id, 512, 0);
			if (touchHeld) device.setCommandState(421, 0);
			touchHeld = false;
		} 
		this.touchDown = trackIsTouched;
		return true;
	}
	
	boolean isUsefulMessage(String s) {
		return s.indexOf("Pro Tools") < 0 
			&& s.indexOf("has a dial") < 0
			&& s.indexOf("Press a channel") < 0
			&& s.indexOf("to assign") < 0
			&& s.indexOf("Enter =") < 0
			&& s.indexOf("HUI") < 0
			&& s.indexOf("v1") < 0;
	}
	
	
	@Override
	protected void refreshLeds(int id, boolean trackIsTouched) {
		try {					
			// id 0 changes the page_eq arrow only during plugin editing. id 1 repaints the mix LED
			// for touchFlags. id 2 lights the page LED whose encoderIds entry equals the current
			// page and dims the rest.
			if (id == 0) {
				if (getDefaultValue() == 2) {	
					surface.setLed(ViewIds.page_eq, !trackIsTouched ?
							Drawables.m_down_single_0 : Drawables.m_up_single_0, 0);
				}	
			} else if (id == 1) {
				surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));									
			} else if (id == 2) {
				DebugLog.log(1, "current page is " + surface.getPage());
				for (int i = 0; i < encoderIds.length; i++) {
					if (surface.getPage() == encoderIds[i]) surface.setLed(pageIds[i], -1, surface.getLedValue(9));
					else surface.setLed(pageIds[i], -1, surface.getLedValue(8));
				
				}				
			}			
		} catch (Exception e) { }	
	}
	
	@Override
	boolean handleStatus(int[] data) {
		try {
			// Listed codes return true, except 512, which returns false without going to
			// handlePage. Unknown codes and exceptions go on to handlePage.
			switch (data[0]) {
				// Also keeps flipActive, which applyGroupMask and selectPage read.
				case 317: {
					flipActive = data[1] > 0;
					surface.setButton(ViewIds.csf_g6, null, -1, data[1]);
					return true;					
				}				
				// While replace mode has moved the drop key to code 469, status 508 no longer
				// lights it.
				case 508: {
					if (!replaceMode) surface.setButton(ViewIds.csf_drop, null, -1, data[1]);
					return true;
				}
				case 512:
					return false;
				case 570: {	
					surface.setButton(ViewIds.csf_pan, null, -1, data[1]);
					return true;
				}
				case 572:
					surface.setButton(ViewIds.csf_solo, null, -1, data[1]);
					return true;
				case 455: {
					if (!replaceMode) surface.setButton(ViewIds.csf_marker, null, -1, data[1]);
					return true;
				}
				case 456: {
					if (!replaceMode) surface.setButton(ViewIds.csf_nudge, null, -1, data[1]);
					return true;
				}
				case 468: {
					// Stored even when replaceMode is off, so csf_replace can show the latest
					// state when it is switched on.
					sendGrid[2][2] = data[1];
					if (replaceMode) surface.setButton(ViewIds.csf_cycle, null, -1, data[1]);
					return true;
				}				
				case 469: {
					sendGrid[2][3] = data[1];
					if (replaceMode) surface.setButton(ViewIds.csf_drop, null, -1, data[1]);
					return true;
				}	
				case 541: {
					if (sendToggle) surface.setButton(ViewIds.csf_f6, null, -1, data[1]);
					return true;					
				}	
				case 547: {
					if (sendToggle) surface.setButton(ViewIds.csf_f7, null, -1, data[1]);
					return true;
				}	
				case 546: {
					if (sendToggle) surface.setButton(ViewIds.csf_f8, null, -1, data[1]);
					return true;
				}	
				// Applies only during sends. It switches into or out of plugin editing, and the
				// assignment shows "PE" or "PL".
				case 540: {
					if (!sendsActive) return true;
					editingPlugin = data[1] > 0;
					try {
						surface.setDisplayText(surfaceMode == 0 ?
							ViewIds.assignmentDisplay : ViewIds.csf_assign, data[1] > 0 ? "PE" : "PL");
					} catch (Exception npe) { }
					return true;					
				}
			}			
		} catch (Exception e) { }
		return handlePage(data, false, false);
	}
	
	/**
	 * Handles only state 16 with flags 2. It schedules a channel-8 pulse on keyCode, 20 ms wide,
	 * to start 50 ms later, and returns true. All other inputs return false.
	 */
	@Override
	protected boolean handleCode(final int keyCode, int state, int flags) {
		if (state == 16 && flags == 2) {
			final Runnable release = new Runnable() {
				@Override
				public void run() {
					try {
						device.setChannelState(keyCode, 8, 1);
						try { Thread.currentThread().sleep(20); }
						catch (Exception e) { }
						device.setChannelState(keyCode, 8, 0);				
					} catch (Exception e) { }					
				}					
			};
			surface.schedule(release, 50);
			return true;
		}
		return false;
	}
	
	/**
	 * Main key dispatcher. It returns true when a key is fully handled, and false when the base
	 * class should also see it, when the id is unknown or when an exception occurs.
	 */
	@Override
	boolean handleKey(int id, int data, boolean pressed, boolean released) {
		try {
			// Solo, mute and arm act only on a press. They send a timed channel command with bit
			// 2, 4 or 1 on the current track together with code 422.
			if (id == ViewIds.solo)
				if (!pressed) return false;
				else {
					device.sendTimedChannel(layout, 2, data, 422);	
					return true;
				}
			else if (id == ViewIds.mute)
				if (!pressed) return false;
				else {
					device.sendTimedChannel(layout, 4, data, 422);	
					return true;
				}
			else if (id == ViewIds.arm) {
				if (released || !pressed) {
					return false;
				} else {
					device.sendTimedChannel(layout, 1, data, 422);	
					return true;
				}			
			} else if (id == ViewIds.mix || id == ViewIds.fa2 || id == ViewIds.fa3) {
				if (released || id == ViewIds.fa3) {
					
					if (!checkFeature("Automation", data)) return true;
					
					if (data == 1) {
						if (pressed) device.setCommandState(422, 1);
						try { Thread.currentThread().sleep(100); }
						catch (InterruptedException ine) { }

						device.clearPending();
						touchFlags++;
						if (touchFlags > 3) touchFlags = 0;
						device.setCommandState(buttonIds[touchFlags], data);
						try  { Thread.currentThread().sleep(100); }
						catch (InterruptedException ine) { }
					}	
					
					device.setChannelState(layout, 256, data);
					try  { Thread.currentThread().sleep(100); }
					catch (InterruptedException ine) { }	
									
					if (data == 0) {
						try  { Thread.currentThread().sleep(100); }
						catch (InterruptedException ine) { }
						device.setCommandState(buttonIds[touchFlags], data);
						device.commitChanges();
						if (pressed) device.setCommandState(422, 0);
					}
					return true;
				} else {				
					// surfaceToggle flips only on data 1, so the release with data 0 goes to the
					// same code, 514 or 515, as its press.
					if (data == 1) surfaceToggle = !surfaceToggle;
					device.setCommandState(surfaceToggle ? 514 : 515, data);		
				}
				return true;
			} else if (id == ViewIds.rec) {
				if (released || !pressed) return false;
				else if (!checkFeature("Automation", data))
						return true;
							
				if (data > 0) {
					// When the targets are not known yet, it cycles through all of them. The
					// dialog still opens at once with flags -1, and since every bit of -1 is set,
					// every entry starts checked.
					if (automationFlags < 0) cycleAutomationTargets();
					showAutomationDialog(getContext(), device, automationFlags);
				}
				
				return true;
			}
			
			else if (id == ViewIds.page_send || id == ViewIds.page_plugin
					|| id == ViewIds.page_pan || id == ViewIds.page_eq
					|| id == ViewIds.page_instr || id == ViewIds.page_track)
			{				
				// Group 5, the track page, is the fallback. For example, page_pan gives group 0
				// and page 202, page_send gives group 2 and page 207, page_eq gives -1 (scroll)
				// and page_plugin gives -2 (plugin insert).
				int group = 5;
				
				// Pressing the send key while already on a send page sends 570 instead of changing
				// page.
				if (id == ViewIds.page_send && pressed && surface.getPage() >= 203) {
					device.setCommandState(570, data);			
					return true;
				}
				
				if (data == 1) {
					if (id == ViewIds.page_eq)
						group = 1;
					else if (id == ViewIds.page_send)
						group = 2;
					else if (id == ViewIds.page_plugin)
						group = 3;
					else if (id == ViewIds.page_instr)
						group = 4;
					else if (id != ViewIds.page_track)
						group = 0;
					surface.setTargetPage(encoderIds[group]);
				}
				
				// A negative target is not a page. -2 inserts a plugin, and -1 scrolls within the
				// sub-mode unless ObjectTunnel.isFree is set.
				if (surface.getTargetPage() < 0) {
					if (surface.getTargetPage() == -2) {
						if (!surface.checkDemoLimit(203, data)) return true;
						
						// The plugin key pressed during sends resets the device view and sends
						// 541, the same code f6 sends during sends.
						if (pressed && sendsActive) {							
							surface.onDeviceMoved(-1, 0);
							device.setCommandState(541, data);
							
							return true;
						}
						if (data == 0) return true;
						
						if (sendsActive || editingPlugin) exitPluginMode();
						
						// When the plugin key is used again on the same track, it first inserts on
						// a neighbour, the next track or track 6 when on track 7, and waits 100 ms
						// before inserting on the current track.
						if (lastPluginTrack == layout) {
							insertPlugin(layout < 7 ? layout + 1 : layout - 1);
							
							try  { Thread.currentThread().sleep(100); }
							catch (Exception e) { }
						}
						
						surface.clearSelection();
						insertPlugin(layout);						

						// Only sendsActive is set here, so getDefaultValue reports 1.
						// handleStatus code 540 can then switch to plugin editing and the
						// "PE" label.
						sendsActive = true;		
						lastPluginTrack = layout;
						
						surface.setStripMode(1, 1);						
						surface.handleDeviceList(0, null, null, layout);						
						surface.onDeviceMoved(-1, 3);
						
						surface.setLed(ViewIds.page_plugin, Drawables.plugin_1, surface.getLedValue(9));			
						surface.setLed(ViewIds.page_eq, Drawables.m_down_single_0, -1);
						
						surface.setDisplayText(ViewIds.pNameDisplay, "Plugin");		
						
					} else if (surface.getTargetPage() == -1) {
						if ((sendsActive || editingPlugin) && data != 0 && !ObjectTunnel.isFree) {							
							scrollTracks(1);
						}
					}
					return true;
				}
				
				if (sendsActive || editingPlugin) exitPluginMode();
				
				// Unless ObjectTunnel.isFree is set, a release on pages up to 201 is handled
				// without sending anything.
				if (!ObjectTunnel.isFree && surface.getTargetPage() <= 201 && data == 0)
					return true;
				if (surface.getPage() >= 203 && surface.getTargetPage() >= 203) {
					scrollTracks(data);
					return true;
				}
					
				if (!surface.checkDemoLimit(surface.getTargetPage(), data)) return true;
				// Pressing the key of the current page scrolls. A release scrolls with 0 only when
				// the previous page was also this page. Otherwise the new page is selected.
				if (surface.getPage() == surface.getTargetPage() && (data != 0 || surface.getPreviousPage() == surface.getPage()))  {
					scrollTracks(data);
				} else {
					if (data > 0) {
						selectedGroup = selectedIndex = 0;	
						if (flipActive) setPending(-1);
					}
					// A release with target page 0 resends the current page instead of page 0.
					int target = data == 0 && surface.getTargetPage() == 0 ?
							surface.getPage() : surface.getTargetPage();
					
					device.setParam(target, data);
					if (data > 0) {
						surface.handleDeviceList(0, null, null, layout);
						surface.onDeviceMoved(-1, 0);
					}
				}
			
				return true;
			} else if (id == ViewIds.alt) {				
				if (editingPlugin && data == 1) {
					surface.setLed(ViewIds.page_eq, pressed ? Drawables.m_down_single_0 : Drawables.m_up_single_0, 0);
				}
				// Returns false even after repainting, so the base class still handles alt.
				return false;
			}
			
			else if (id == ViewIds.tp_locl || id == ViewIds.fa1 || id == ViewIds.ft1) {
				// Press states (pressed or not, but not released) send 465, and the released form
				// sends 460. The same pattern with 466 and 461 is used for the right locate keys.
				if (!released)
					device.setCommandState(465, data);
				else device.setCommandState(460, data);
				return true;
			} else if (id == ViewIds.tp_locr || id == ViewIds.fa4 || id == ViewIds.ft5) {
				if (!released)
					device.setCommandState(466, data);
				else device.setCommandState(461, data);
				return true;
			} else if (id == ViewIds.tp_in) {
				if (!released)
					device.setCommandState(455, data);
				else {
					// A release with data 1 steps inputBank down, from 0 to 7 at the bottom. It
					// sends 470, the bank code and 470 as pulses, then commits. For example,
					// inputBank 0 becomes 7 and sends 478.
					if (data == 1) {
						inputBank--;
						if (inputBank < 0) inputBank = 7;
						device.clearPending();
						device.setCommandState(470, 1);
						device.setCommandState(470, 0);
						device.setCommandState(471 + inputBank, 1);
						device.setCommandState(471 + inputBank, 0);
						device.setCommandState(470, 1);
						device.setCommandState(470, 0);
						device.commitChanges();
					}
				}
				return true;
			} else if (id == ViewIds.tp_out) {
				if (!released) device.setCommandState(456, data);
				else {
					if (data == 1) {
						inputBank++;
						if (inputBank > 7) inputBank = 0;
						device.clearPending();
						device.setCommandState(470, 1);
						device.setCommandState(470, 0);
						device.setCommandState(471 + inputBank, 1);
						device.setCommandState(471 + inputBank, 0);
						device.setCommandState(470, 1);
						device.setCommandState(470, 0);
						device.commitChanges();
					}
				}
				return true;
			} else if (id == ViewIds.tp_bta) {
				if (!released) device.setCommandState(450, data);
				else {
					// Only the released form needs the marker feature and sends 506.
					if (!checkFeature("Setting markers", data))
						return true;
					device.setCommandState(506, data);
				}
				return true;
			}
			
			else if (id == ViewIds.tp_win) {
				if (released) return false;

				if (data == 1) {
					// Same press-only toggle as the mix key, so press and release reach the same
					// code.
					surfaceToggle = !surfaceToggle;
				}
				device.setCommandState(surfaceToggle ? 514 : 515, data);					
				
				return true;
			} else if (id == ViewIds.tp_scrub || id == ViewIds.csf_scrub || id == 512) {
				device.setChannelOn(512, data);
				// Channel 512 follows data on every event. Only releases move the three-step scrub
				// cycle.
				if (data == 0) {
					if (scrubStep == 0) {
						scrubStep++;
						
						device.setChannelOn(440, 1);
						try  { Thread.currentThread().sleep(50); }
						catch (Exception e) { }						
						device.setChannelOn(440, 0);
						
					} else if (scrubStep == 1) {
						device.setChannelOn(441, 1);
						try  { Thread.currentThread().sleep(50); }
						catch (Exception e) { }	
						device.setChannelOn(441, 0);

						scrubStep++;
						
					} else {
						scrubStep = 0;						
					}					
				}
				return true;		
			}
			
			// translator buttons
			
			else if (id == ViewIds.bt_locl) {
				// Bank keys split on both flags: neither flag set sends 466 or 465, released alone
				// steps the bank, and pressed returns false for the base class.
				if (!pressed && !released) {
					device.setCommandState(465, data);
					return true;
				} else if (!pressed && released) {
					if (data == 1) {
						inputBank--;
						if (inputBank < 0) inputBank = 7;
						device.clearPending();
						device.setCommandState(470, 1);
						device.setCommandState(470, 0);
						device.setCommandState(471 + inputBank, 1);
						device.setCommandState(471 + inputBank, 0);
						device.setCommandState(470, 1);
						device.setCommandState(470, 0);
						device.commitChanges();
					}
					return true;
				} else return false;				
			} else if (id == ViewIds.bt_locr) {
				if (!pressed && !released) {
					device.setCommandState(466, data);
					return true;
				} else if (!pressed && released) {
					if (data == 1) {
						inputBank++;
						if (inputBank > 7) inputBank = 0;
						device.clearPending();
						device.setCommandState(470, 1);
						device.setCommandState(470, 0);
						device.setCommandState(471 + inputBank, 1);
						device.setCommandState(471 + inputBank, 0);
						device.setCommandState(470, 1);
						device.setCommandState(470, 0);
						device.commitChanges();
					}
					return true;
				} else return false;				
			} else if (id == ViewIds.csf_smpte_beats) {
				device.setCommandState(450, data);
				return true;							
			} else if (id == ViewIds.csf_name_value) {
				device.setCommandState(451, data);
				return true;							
			} else if (id == ViewIds.csf_flip) {
				for (int i = 0; i < 8; i++) {
					surface.setStripIcon(i, 3, data == 1 ? 36 : 32);
				}
				return true;														
			} else if (id == ViewIds.csf_global) {
				device.setCommandState(554, data);
				return true;
			} else if (id == ViewIds.csf_track) {
				device.setParam(202, data);
				return true;
			} else if (id == ViewIds.csf_send) {
				// Ignored on a ChannelStrip or without the Editor licence for page 203. Otherwise
				// each press toggles sendToggle, opening the sends view or leaving it, and f6..f8
				// are relabelled to match.
				if (!(this.surface instanceof ChannelStrip) && checkFeature("Editor", 203)) {
					if (data == 1) sendToggle = !sendToggle;
					if (sendToggle) {
						if (data == 1) { 
							this.surface.getViewText(ViewIds.upperDisplay);
							showSendsDisplay(true);
						}
					} else if (data == 1) {					
						exitSendsMode();
					}
					updateSoftLabels(0, sendToggle ? 1 : 0);
				}
				
				return true;
			} else if (id == ViewIds.csf_pan) {				
				device.setCommandState(401, data);
				return true;
			} else if (id == ViewIds.csf_plugin) {
				// Releases and ChannelStrip views are handled without effect. A press flips
				// pluginMode, relabels g1..g7 and redraws the group buttons.
				if (data == 0 ||  this.surface instanceof ChannelStrip) 
					return true;
				if (data == 1) {
					pluginMode = !pluginMode;
					updateSoftLabels(1, pluginMode ? 1 : 0);												
					surface.setButton(ViewIds.csf_plugin, null, -1, pluginMode ? 1 : 0);
				}
				
				if (!pluginMode) 	{
					if (data == 1) {
						resetPluginSlots();
						applyGroupMask(true);
					}
				} else {
					if (data == 1) applyGroupMask(false);					
					
					// In plugin mode the g key for the current send page is lit, g5 for 203
					// through g1 for 207.
					switch (surface.getPage()) {
						case 203:
							surface.setButton(ViewIds.csf_g5, null, -1, 1);
							break;
						case 204:
							surface.setButton(ViewIds.csf_g4, null, -1, 1);
							break;
						case 205:
							surface.setButton(ViewIds.csf_g3, null, -1, 1);
							break;
						case 206:
							surface.setButton(ViewIds.csf_g2, null, -1, 1);
							break;
						case 207:							
							surface.setButton(ViewIds.csf_g1, null, -1, 1);
							break;
					}					
				}						
				return true;
			} else if (id == ViewIds.csf_eq) {
				if (!checkFeature("Editor", 201)) return true;
				if (data == 1) device.setParam(201, data);
				return true;
			} else if (id == ViewIds.csf_instr) {
				if (!checkFeature("Editor", 200)) return true;
				if (data == 1) device.setParam(200, data);
				return true; 
			} else if (id == ViewIds.csf_f1) {
				device.setCommandState(514, data);
				return true;
			} else if (id == ViewIds.csf_f2) {
				device.setCommandState(515, data);
				return true;
			} else if (id == ViewIds.csf_f3) {
				device.setCommandState(516, data);
				return true;
			} else if (id == ViewIds.csf_f4) {
				device.setCommandState(517, data);
				return true;
			} else if (id == ViewIds.csf_f5) {
				device.setCommandState(518, data);
				return true;
			} else if (id == ViewIds.csf_f6) {
				// During sends f6..f8 send 541, 547 and 546, the codes that handleStatus reflects
				// back onto f6..f8 while sendToggle is on.
				if (sendsActive) device.setCommandState(541, data);
				else device.setCommandState(550, data);
				return true;
			} else if (id == ViewIds.csf_f7) {
				if (sendsActive) device.setCommandState(547, data);
				else device.setCommandState(555, data);
				return true;
			} else if (id == ViewIds.csf_f8) {
				if (sendsActive) device.setCommandState(546, data);
				else device.setCommandState(551, data);				
				return true;
			} else if (id == ViewIds.csf_g1 || id == ViewIds.csf_g2
					|| id == ViewIds.csf_g3 || id == ViewIds.csf_g4
					|| id == ViewIds.csf_g5)
			{
				// g1..g5 map to groupIndex 0..4. In plugin mode they select page 207 - groupIndex,
				// so g1 selects 207 and g5 selects 203. g3..g5 (pages 205..203) need the Editor
				// licence, matching checkAllowed. Outside plugin mode the index picks
				// buttonCodes for sendAutomation.
				if (id == ViewIds.csf_g1) groupIndex = 0;
				if (id == ViewIds.csf_g2) groupIndex = 1;
				if (id == ViewIds.csf_g3) groupIndex = 2;
				if (id == ViewIds.csf_g4) groupIndex = 3;
				if (id == ViewIds.csf_g5) groupIndex = 4;
				if (pluginMode) {
					// plugin slots here
					if (groupIndex > 1 && !checkFeature("Editor", 207 - groupIndex))
						return true;
					if (data == 1)
						device.setParam(207 - groupIndex, data);
					
				} else sendAutomation(data, groupIndex);
				return true;				 
			} else if (id == ViewIds.csf_g6) {
				// In plugin mode g6 sends the flip code 317, whose status comes back to g6 through
				// handleStatus.
				if (pluginMode) device.setCommandState(317, data);				
				else sendAutomation(data, 5);
				return true;
			} else if (id == ViewIds.csf_g7) {
				if (pluginMode) device.setCommandState(573, data);
				else device.setCommandState(563, data);
				return true;
			} else if (id == ViewIds.csf_g8) {
				device.setCommandState(571, data);
				return true;
			}
			
			else if (id == ViewIds.csf_read) {
				// Each automation key sends code 442 with a fixed value on press only. The values
				// are the same set that cycleAutomationTargets and showAutomationDialog use.
				if (data == 1) device.setCommandState(442, 2);
				return true;
			} else if (id == ViewIds.csf_write) {
				if (data == 1) device.setCommandState(442, 5);
				return true;
			} else if (id == ViewIds.csf_trim) {
				if (data == 1) device.setCommandState(442, 6);
				return true;
			} else if (id == ViewIds.csf_touch) {
				if (data == 1) device.setCommandState(442, 1);
				return true;
			} else if (id == ViewIds.csf_latch) {
				if (data == 1) device.setCommandState(442, 4);
				return true;
			} else if (id == ViewIds.csf_group) {
				if (data == 1) device.setCommandState(442, 3);
				return true;
			} else if (id == ViewIds.csf_save) {
				device.setCommandState(429, data);
				return true;
			} else if (id == ViewIds.csf_undo) {
				device.setCommandState(430, data);
				return true;
			} else if (id == ViewIds.csf_enter || id == ViewIds.csf_cancel) {
				// When a tablet releases either key while a dialog prompt is pending, the cached
				// normal or sends lines are restored after 500 ms and the pending flag is cleared.
				// Then the key's own code is sent.
				if (data == 0 && this.surface instanceof TabletView && ObjectTunnel.dialogPending) {
					this.surface.setDisplayTextDelayed(0, (CharSequence) ObjectTunnel.getLine(sendsActive ? 2 : 0), 500);
					this.surface.setDisplayTextDelayed(1, (CharSequence) ObjectTunnel.getLine(sendsActive ? 3 : 1), 500);
					ObjectTunnel.dialogPending = false;
				}				
				device.setCommandState(id == ViewIds.csf_enter ? 480 : 410, data);
				return true;
			} else if (id == ViewIds.csf_marker) {
				// Replace mode swaps the codes of marker, nudge, cycle and drop.
				// handleStatus gates their LEDs on the same flag.
				if (replaceMode)
					device.setCommandState(465, data);
				else
					device.setCommandState(455, data);
				return true;
			} else if (id == ViewIds.csf_nudge) {
				if (replaceMode)
					device.setCommandState(466, data);
				else
					device.setCommandState(456, data);
				return true;
			} else if (id == ViewIds.csf_cycle) {
				if (replaceMode)
					device.setCommandState(468, data);
				else device.setChannelOn(505, data);
				return true;
			} else if (id == ViewIds.csf_drop) {
				if (replaceMode)
					device.setCommandState(469, data);
				else
					device.setCommandState(467, data);
				return true;
			} else if (id == ViewIds.csf_replace) {
				if (data == 1) {
					// Toggles on press. On a ChannelStrip only the flag changes. Otherwise the
					// labels swap, cycle shows sendGrid or transport state 5, and drop shows
					// sendGrid or 0.
					replaceMode = !replaceMode;
					if (this.surface instanceof ChannelStrip) return true;
					
					updateSoftLabels(2, replaceMode ? 1 : 0);
					surface.setButton(ViewIds.csf_cycle, null, -1, replaceMode ? sendGrid[2][2]	: ObjectTunnel.transportStates[5]);
					surface.setButton(ViewIds.csf_drop, null, -1, replaceMode ? sendGrid[2][3] : 0);				
				}
				return true;
			} else if (id == ViewIds.csf_click) {
				if (this.surface instanceof ChannelStrip) return true;
				for (int i = 0; i < 8; i++) {
					surface.setStripIcon(i, 3, data == 1 ? 39 : 32);
				}
				return true;
			} else if (id == ViewIds.csf_solo) {
				device.setCommandState(444, data);
				return true;
			}			
	
		} catch (Exception npe) { npe.printStackTrace(); }		
		// Reached for unknown ids and after any exception caught above.
		return false;	
	}
	
	@Override
	boolean handlePage(int[] data, boolean sel, boolean interactive) {
		// Only code 421 with a non-zero touchState sets handled. Unknown codes return false, so
		// handleStatus reports them as unhandled.
		boolean handled = false;
		try {
			switch (data[0]) {
				case 421: {
					if (surface.touchState != 0) handled = true;
					break;
				}
				
				case 442 : {
					// In surfaceMode 6 each automation button shows one bit: read 2, write 16,
					// trim 1, touch 8, latch 4 and group 32.
					automationFlags = data[1];
					if (surfaceMode == 6) {
						surface.setButton(ViewIds.csf_read, null, -1, (automationFlags & 2) != 0 ? 1 : 0);
						surface.setButton(ViewIds.csf_write, null, -1, (automationFlags & 16) != 0 ? 1 : 0);
						surface.setButton(ViewIds.csf_trim, null, -1, (automationFlags & 1) != 0 ? 1 : 0);
						surface.setButton(ViewIds.csf_touch, null, -1, (automationFlags & 8) != 0 ? 1 : 0);
						surface.setButton(ViewIds.csf_latch, null, -1, (automationFlags & 4) != 0 ? 1 : 0);
						surface.setButton(ViewIds.csf_group, null, -1, (automationFlags & 32) != 0 ? 1 : 0);
					}
					return true;					
				}
				
				case 570: {
					assigned = data[1] > 0;
					return true;
				}
				
				// transportFlags bit 1 follows code 455 and bit 2 follows code 456. true is returned
				// only when the state went to the MIDI activity indicator: layout 1 with panel 0
				// closed.
				case 455: {
					if (data[1] > 0) transportFlags |= 1;
					else transportFlags &= ~1;
				
					if (midiActivity != null && surfaceMode == 1 && !midiActivity.isKeyAllowed(0)) {
						midiActivity.setButtonStyle(ViewIds.tp_in, -1, data[1]);
						return true;
					}
					return false;			
				}
				
				case 456: {
					if (data[1] > 0) transportFlags |= 2;
					else transportFlags &= ~2;
					
					if (midiActivity != null && surfaceMode == 1 && !midiActivity.isKeyAllowed(0)) {
						midiActivity.setButtonStyle(ViewIds.tp_out, -1, data[1]);
						return true;
					}
					return false;			
				}
				
				case 423 : {
					// Code 423 gives touchFlags 1 when on and 0 when off. In surfaceMode 6 it is
					// reassigned to 0 or 5 below.
					touchFlags = data[1] > 0 ? 1 : 0;
					if (surfaceMode == 0) {
						// In surfaceMode 0 a non-interactive call returns false without touching
						// the LED.
						if (!interactive) return false;
						surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
					} else if (surfaceMode == 6) {
						// In surfaceMode 6 the g buttons show a one-hot state, and each code keeps
						// pluginMask in step. For example, 423 off lights g6 and sets pluginMask
						// to 32, bit 5. Plugin mode keeps these buttons for pages, so the repaint
						// is skipped.
						if (pluginMode) return true;						
						touchFlags = data[1] > 0 ? 0 : 5;
						surface.setButton(ViewIds.csf_g1, null, -1, data[1]);
						surface.setButton(ViewIds.csf_g6, null, -1, data[1] > 0 ? 0 : 1);
						surface.setButton(ViewIds.csf_g2, null, -1, 0);
						surface.setButton(ViewIds.csf_g3, null, -1, 0);
						surface.setButton(ViewIds.csf_g4, null, -1, 0);
						surface.setButton(ViewIds.csf_g5, null, -1, 0);
						
						if (data[1] > 0) pluginMask = 1;
						else pluginMask = 32;						
					} else if (midiActivity != null && midiActivity.getFloatingPanel() != null) {
						midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
					}						
					return true;
				}
				case 424 : {
					touchFlags = 2;
					if (surfaceMode == 0) {
						if (!interactive) return false;
						surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
					} else if (surfaceMode == 6) {
						if (pluginMode) return true;
						surface.setButton(ViewIds.csf_g2, null, -1, data[1]);
						surface.setButton(ViewIds.csf_g1, null, -1, 0);
						surface.setButton(ViewIds.csf_g3, null, -1, 0);
						surface.setButton(ViewIds.csf_g4, null, -1, 0);
						surface.setButton(ViewIds.csf_g5, null, -1, 0);
						surface.setButton(ViewIds.csf_g6, null, -1, 0);
						
						// Off clears only this code's bit, so a mask set by another code is kept.
						if (data[1] > 0) pluginMask = 2;
						else pluginMask &= ~2;
					} else if (midiActivity != null && midiActivity.getFloatingPanel() != null) {
						midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
					}						
					return true;
				}
				case 425 : {
					if (surfaceMode == 6) {
						if (pluginMode) return true;
						surface.setButton(ViewIds.csf_g5, null, -1, data[1]);
						
						if (data[1] > 0) pluginMask = 16;
						else pluginMask &= ~16;
					}
					return true;
				}
				case 426 : {
					touchFlags = 3;
					if (surfaceMode == 0) {
						if (!interactive) return false;
						surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
					} else if (surfaceMode == 6) {
						if (pluginMode) return true;
						surface.setButton(ViewIds.csf_g3, null, -1, data[1]);
						surface.setButton(ViewIds.csf_g1, null, -1, 0);
						surface.setButton(ViewIds.csf_g2, null, -1, 0);
						surface.setButton(ViewIds.csf_g4, null, -1, 0);
						surface.setButton(ViewIds.csf_g5, null, -1, 0);
						surface.setButton(ViewIds.csf_g6, null, -1, 0);
						
						if (data[1] > 0) pluginMask = 4;
						else pluginMask &= ~4;
					} else if (midiActivity != null && midiActivity.getFloatingPanel() != null) {
						midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
					}						
					return true;
				}		
				case 427 : {
					touchFlags = 4;
					if (surfaceMode == 0) {
						if (!interactive) return false;
						surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
					} else if (surfaceMode == 6) {
						if (pluginMode) return true;
						surface.setButton(ViewIds.csf_g4, null, -1, data[1]);
						surface.setButton(ViewIds.csf_g1, null, -1, 0);
						surface.setButton(ViewIds.csf_g2, null, -1, 0);
						surface.setButton(ViewIds.csf_g3, null, -1, 0);
						surface.setButton(ViewIds.csf_g5, null, -1, 0);
						surface.setButton(ViewIds.csf_g6, null, -1, 0);
						
						if (data[1] > 0) pluginMask = 8;
						else pluginMask &= ~8;
					} else if (midiActivity != null && midiActivity.getFloatingPanel() != null) {
						midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
					}						
					return true;
				}
			}
			
		} catch (Exception e) { }
		return handled;
	}
	
	/**
	 * Routes host text by mode: 0 is the upper line, 1 is the lower line and 2 is the assignment
	 * label. It returns false for unknown modes, for long lower lines and after an exception.
	 */
	@Override
	boolean handleText(int mode, String value) {
		try {			
			switch (mode) {
				// to upper display
				case 0: {
					// Text marked "sd:" is an assignment label, not a line. "PanR" is checked
					// before "Pan" because it contains it. For "Snd", the character after it is
					// added, so text holding "SndB" gives "SB".
					if (value.indexOf("sd:") != -1) {
						if (value.indexOf("PanR") != -1)
							surface.setDisplayText(ViewIds.csf_assign, "PR");
						else if (value.indexOf("Pan") != -1)
							surface.setDisplayText(ViewIds.csf_assign, "PN");
						else if (value.indexOf("Inp") != -1)
							surface.setDisplayText(ViewIds.csf_assign, "I");
						else if (value.indexOf("Out") != -1)
							surface.setDisplayText(ViewIds.csf_assign, "O");
						else if (value.indexOf("FLIP") != -1) 
							surface.setDisplayText(ViewIds.csf_assign, "FL");
						else if (value.indexOf("ASGN") != -1) 
							surface.setDisplayText(ViewIds.csf_assign, "AN");
						else if (value.indexOf("Snd") != -1) 
							surface.setDisplayText(ViewIds.csf_assign, "S"
								+ value.substring(value.indexOf("Snd") + 3, value.indexOf("Snd") + 4));
						
						surface.setButton(ViewIds.csf_pan, null, -1, value.indexOf("ASGN") != -1 ? 1 : 0);						
						return true;
					}
					
					if (!surface.isDisplayLocked()) {
						// The cache is updated even during sends or when the display is locked, so
						// exitSendsMode can restore the latest normal line.
						if (isUsefulMessage(value)) ObjectTunnel.setLine(0, value);
						if (sendsActive) return true;
						surface.setDisplayText(ViewIds.upperDisplay, " " + value);
						if (isUsefulMessage(value)) surface.setDisplayText(ViewIds.lowerDisplay, "");
					} 
					return true;
				}
				case 1: {
					value = value.trim();
					if (value.length() == 0) {
						if (!surface.isDisplayLocked())
							surface.setDisplayText(ViewIds.lowerDisplay, "");
						return true;
					}
					// Centred within 56 columns with (56 - length) / 2 leading spaces; for
					// example, a 20-character line gets 18. Welcome text stays 15 s and other text
					// 5 s.
					if (value.length() < 56) {
						value = new String(padding.substring(0, (56 - value.length()) / 2)
							+ value);
						if (!surface.isDisplayLocked()) {
							surface.setDisplayText(ViewIds.lowerDisplay, value);
							surface.setDisplayTimeout(ViewIds.lowerDisplay, value.indexOf("Welcome")
								< 0 ? 5000 : 15000);	
						}
						return true;
					}
					// Lines of 56 characters or more are not shown. They are only checked for
					// session closing, and the method returns false.
					if (value.indexOf("Session closing") != -1) surface.onSessionStopped();
					break;
				}
				case 2: {
					// Same mapping as the "sd:" branch of mode 0, but the pan choice is also kept
					// in panAssign for exitSendsMode.
					if (value.indexOf("PanR") != -1) {
						surface.setDisplayText(ViewIds.csf_assign, "PR");
						panAssign = "PR";
					} else if (value.indexOf("Pan") != -1) {
						surface.setDisplayText(ViewIds.csf_assign, "PN");
						panAssign = "PN";
					} else if (value.indexOf("Inp") != -1) {
						surface.setDisplayText(ViewIds.csf_assign, "I");
					} else if (value.indexOf("Out") != -1) {
						surface.setDisplayText(ViewIds.csf_assign, "O");
					} else if (value.indexOf("FLIP") != -1) { 
						surface.setDisplayText(ViewIds.csf_assign, "FL");
					} else if (value.indexOf("ASGN") != -1) {
						surface.setDisplayText(ViewIds.csf_assign, "AN");
					} else if (value.indexOf("Snd") != -1) { 
						surface.setDisplayText(ViewIds.csf_assign, "S"
							+ value.substring(value.indexOf("Snd") + 3, value.indexOf("Snd") + 4));
					}
					
					return true;
				}
			}
			
		} catch (Exception e) { }		
		return false;
	}
	
	/**
	 * True for the host's own prompt text that lacks the marker excluded on the first line, or
	 * text holding "has a dial" or "Enter =". handleLines uses it to tell dialog prompts apart
	 * from plain display text.
	 */
	boolean isPromptMessage(String s) {
		if (s.indexOf("Pro Tools") != -1 && s.indexOf("HUI") == -1) return true;
		if (s.indexOf("has a dial") != -1) return true;
		if (s.indexOf("Enter =") != -1) return true;		
		return false;		
	}
	
	@Override
	boolean onTrackSelected(int[] data, boolean arg1, boolean arg2) {
		// Acts only when bit 8 of data[1] is set, and ignores negative tracks. The selection state
		// always goes into buttonState, which the hold path of sendAutomation reads. The method
		// always returns false.
		if ((data[1] & 8) != 0) {
			if (data[0] < 0) return false;
			if (data[2] > 0) {
				layout = data[0];
				
				try {
					if (surfaceMode == 0 && surface.getPage() >= 202)
					 surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[layout]);					
				} catch (Exception e) { }
			}
			buttonState[data[0]] = data[2];
		}
		return false;
	}
	
	@Override
	boolean handleHalfPot(int[] data) {
		// Only surfaceMode 0 and tracks 0..7 are used. The low nibble of data[1], minus one and
		// floored at 0, picks the meter pattern: 0x35 gives 4 and 0x30 gives 0.
		if (surfaceMode == 0) {
			if (data[0] > 7) return false;
			
			if (touchDown || assigned || surface.getPage() < 202) return false;
			// Only the current track or the selected port updates the value display.
			if (data[0] == layout || data[0] == surface.getSelectedPort())												
				this.surface.setDisplayText(ViewIds.valueDisplay, meterPatterns[Math.max(0, (data[1] & 15) - 1)]);
		}
		
		return false;		
	}
	
	@Override
	boolean handleLabel(int type, String value) {
		try {
			switch (type) {
				case 0: {
					// Row 4 is parsed first and kept in temp, so the selected port's value can be
					// shown whichever branch runs.
					this.surface.parseLabels(4, value, -1);
					String[] temp = this.surface.getLabelRow(4);
						
					// Labels without a ">" marker on pan or send pages update the names. Anything
					// else, including labels while a page change to 201 or lower is pending, goes
					// to row 3.
					if (this.surface.getPage() > 201
							&& (this.surface.getTargetPage() > 201
									|| this.surface.getTargetPage() == 0)
							&& value.indexOf(">") == -1)
					{
						if (this.surface.getPage() == 202
								|| this.surface.getTargetPage() == 202)
						{
							if (this.surface.getSelectedPort() == -1) {
								this.surface.parseLabels(0, value, -1);
								this.surface.setDisplayText(ViewIds.trackNameDisplay, this.surface.getLabelRow(0)[layout]);
								this.surface.showNames(this.surface.getLabelRow(0));
							}
							else 
								this.surface.setDisplayText(ViewIds.valueDisplay, value.substring(this.surface.getSelectedPort() * 7, this.surface.getSelectedPort() * 7 + 7));
						} else {
							if (this.surface.getPage() >= 203) {
								if (isSendName) {
									this.surface.parseLabels(3, value, -1);
									this.surface.setDisplayText(ViewIds.trackNameDisplay, this.surface.getLabelRow(3)[layout]);
									isSendName = false;
								} else {									
									this.surface.parseLabels(0, value, -1);
									this.surface.showNames(this.surface.getLabelRow(0));
								}
							}
						}
					}	else {
						this.surface.parseLabels(3, value, -1);
						this.surface.showNames(this.surface.getLabelRow(3));
						this.surface.setDisplayText(ViewIds.valueDisplay, this.surface.getLabelRow(3)[layout]);																	
					}

					if (this.surface.getSelectedPort() != -1) {
						try {
							this.surface.setDisplayText(ViewIds.valueDisplay, temp[this.surface.getSelectedPort()]);							
						} catch (Exception e) { }
					}	
					
					if (pendingValue != -1) {
						// Within 5 s of lastTime, set by the constructor and isConnected, the
						// pending track is not reselected.
						if (System.currentTimeMillis() - lastTime < 5000) return true;
						setButtonState(pendingValue, false);							
					} 
					return true;
				}
				// Opens the confirm dialog once when the prompt text first appears. On later
				// labels while it is pending, showPromptDialog(null) dismisses an open dialog or
				// returns false, which clears the pending flag.
				case 1: {
					// various actions
					try {
						if (value.indexOf("Pro Tools has a dialog onscreen!"
							+ "        Enter = OK, F8/Esc") != -1 && !ObjectTunnel.dialogPending) {
							ObjectTunnel.dialogPending = showPromptDialog(getContext());						
							return false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
					if (ObjectTunnel.dialogPending) {
						try {
							ObjectTunnel.dialogPending = showPromptDialog(null);
						} catch (Exception e) { }
					}
					return true;
				}
				case 2: {
					// Remembered for the next type 0 label on a send page.
					isSendName = value.indexOf("Snd") != -1;
					if (value.indexOf("Pan") != -1) 
						try {
							this.surface.setDisplayText(ViewIds.trackNameDisplay, this.surface.getLabelRow(0)[layout]);
						} catch (Exception e) { }											
					try {
						this.surface.setDisplayText(ViewIds.assignmentDisplay, value.trim());
					} catch (Exception e) { }											
					return true;
				}
			}	
		} catch (Exception npe) { npe.printStackTrace(); }
		return false;		
	}
	
	@Override
	boolean handleLines(String[] lines, int row) {
		try {
			if (surfaceMode == 6) {
				if (displayBuffer == null) displayBuffer = new StringBuffer();
				displayBuffer.delete(0, displayBuffer.length());
				for (int i = 0; i < 8; i++) {
					displayBuffer.append(lines[i] == null ? "          " : lines[i]);
				}
				if (this.surface.isDisplayLocked()) return true;
				
				String text = displayBuffer.toString();
				if (text.indexOf("Welcome") == -1 && text.indexOf("Session closing") == -1) {
					if (!isPromptMessage(text)) {
						if (isUsefulMessage(text)) {
							// Cached as the sends view's two lines, the first 40 characters and
							// the rest, padded so shorter text overwrites old content.
							ObjectTunnel.setLine(2, text.substring(0, 40) + "                ");
							ObjectTunnel.setLine(3, text.substring(40, text.length()) + "                                ");
						}
						if (sendsActive) {
							this.surface.setDisplayText(ViewIds.upperDisplay, text.substring(0, 40) + "                ");
							if (text.length() > 40) {
								this.surface.setDisplayText(ViewIds.lowerDisplay,
										text.substring(40, text.length()) + "                                ");
							} else {
								this.surface.setDisplayText(ViewIds.lowerDisplay, padding);
							}
						}
						return true;
					}
					if (sendsActive) return true;
					
					// Text holding "Insert" does not count as a dialog prompt.
					ObjectTunnel.dialogPending = text.indexOf("Pro Tools has a dialog onscreen") != -1 && text.indexOf("Insert") < 0;
					if (!ObjectTunnel.dialogPending) return true;
					
					this.surface.setDisplayText(ViewIds.upperDisplay, text.substring(0, 40) + "                ");
					if (text.length() > 40) {
						this.surface.setDisplayText(ViewIds.lowerDisplay, text.substring(40, text.length()) + "                                ");
					} else {
						this.surface.setDisplayText(ViewIds.lowerDisplay, padding);
					}
					
					// restore the previous lines once the prompt times out
					String upper = ObjectTunnel.getLine(!sendsActive ? 0 : 2);
					if (upper != null && upper.length() < 56) {
						upper = upper + padding.substring(0, 56 - upper.length());
					} else if (upper == null) {
						upper = padding;
					}
					this.surface.postDisplayText(ViewIds.upperDisplay, upper, 5000, true);
					
					String lower = ObjectTunnel.getLine(sendsActive ? 3 : 1);
					if (lower != null && lower.length() < 56) {
						lower = lower + padding.substring(0, 56 - lower.length());
					} else if (lower == null) {
						lower = padding;
					}
					this.surface.postDisplayText(ViewIds.lowerDisplay, lower, 5000, true);
					return true;
				}
				String trimmed = text.trim();
				this.surface.setDisplayText(ViewIds.lowerDisplay, padding.substring(0, (56 - trimmed.length()) / 2) + trimmed);
				this.surface.setDisplayTimeout(ViewIds.lowerDisplay, 5000);
				return true;
			}
			
			if (lines[0] != null && lines[1] != null) {
				if ((lines[0] + lines[1]).indexOf("Pro Tools has a dial") != -1 && !ObjectTunnel.dialogPending) {
					ObjectTunnel.dialogPending = showPromptDialog(getContext());
					return true;
				}
				if ((lines[0] + lines[1]).indexOf("Session closing") != -1 && surfaceMode == 0) {
					this.surface.setDisplayText(ViewIds.valueDisplay, "NC");
					return true;
				}
			}
			if (surfaceMode != 0) return true;
			
			if (sendsActive || editingPlugin) {
				// Parses a "Page g/i" header. For example, "Page 2/5" gives selectedGroup 2 and
				// selectedIndex 5. A saved name longer than nine characters is shortened, so "Page
				// 12/15" becomes "Pg. 12/15".
				if (lines[0] != null && lines[0].indexOf("Page") != -1) {
					try {
						selectedIndex = Integer.valueOf(lines[0].substring(lines[0].indexOf("/") + 1).trim());
						selectedGroup = Integer.valueOf(lines[0].substring(lines[0].indexOf(" ") + 1, lines[0].indexOf("/")).trim());
						savedName = lines[0];
						if (savedName.length() > 9) {
							savedName = savedName.replace("Page", "Pg.");
						}
						this.surface.setDisplayText(ViewIds.pNameDisplay, savedName);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				for (int i = 0; i < 4; i++) {
					try {
						Encoder encoder = this.surface.getEncoder(i);
						int index = i + 4;
						encoder.setText(lines[index]);
						if (this.surface.getSelectedPort() == i) {
							hasMarker = false;
							for (int j = 4; j < 8; j++) {
								if (lines[j] != null && lines[j].indexOf(">") != -1) {
									hasMarker = true;
									break;
								}
							}
							if (hasMarker) {
								this.surface.setValueText(lines[index]);
								continue;
							}
							// During plugin editing the selected line splits after four
							// characters: the head goes to pNameDisplay and the rest to the value
							// display.
							if (editingPlugin && (lines[index].indexOf(" ") != -1 || lines[index].indexOf("-") != -1)) {
								this.surface.setDisplayText(ViewIds.valueDisplay, lines[index].substring(4));
								this.surface.setDisplayText(ViewIds.pNameDisplay, lines[index].substring(0, 4));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) { }
		return true;
	}
	
	@Override
	protected boolean handleNames(int type, boolean[] flags, String value) {
		if (type == 0) {
			try {
				// Each of the eight 7-character cells is trimmed and parsed as a float, so "  -3.5
				// " is stored as "-3.5". Text marked "sd:" is skipped.
				if (value.indexOf("sd:") == -1) {
					for (int i = 0; i < 8; i++) {
						try {
							channelValues[i] = String.valueOf(Float.parseFloat(value.substring(i * 7, i * 7 + 7).trim()));
						} catch (NumberFormatException e) {
							channelLabels[i] = value.substring(i * 7, i * 7 + 7).trim();
						}
					}
				}
				if (value.indexOf("Session closing") != -1) midiActivity.closeSession();
				return true;
			} catch (Exception e) { }
		} else if (type == 1) {
			try {
				// Opens the confirm dialog once for prompt text. While one is pending, later calls
				// dismiss it through showPromptDialog(null), and the pending flag becomes false.
				if (value.indexOf("Pro Tools has a dial") != -1 && !ObjectTunnel.dialogPending) {
					ObjectTunnel.dialogPending = showPromptDialog(midiActivity.getAppContext());
					return false;
				}
				if (!ObjectTunnel.dialogPending) return true;
			} catch (Exception e) {
				return false;
			}
			try {
				ObjectTunnel.dialogPending = showPromptDialog(null);
			} catch (Exception e) { }
			return true;
		} else if (type == 2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Dismisses any dialog left open, so a re-initialised surface does not keep an old prompt.
	 */
	@Override
	protected void onInit() {
		if (promptDialog != null) {
			promptDialog.dismiss();
			promptDialog = null;
		}
	}
		
	/**
	 * Returns true only when it has just shown a new dialog, and callers store the result in
	 * ObjectTunnel.dialogPending. It does nothing when alerts are disabled or the surface is a
	 * TabletView. If a dialog is already open, the call closes it instead and returns false.
	 */
	protected boolean showPromptDialog(Context context) {		
		try {
			if (!ObjectTunnel.dialogAlertsEnabled) return false;
			if (surface != null && surface instanceof TabletView) return false;

			if (promptDialog != null) {
				promptDialog.dismiss();
				promptDialog = null;
				return false;
			}
			
			if (context == null || device == null) return false;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);							
			builder.setMessage("Pro Tools has a dialog.onscreen! Please confirm or cancel.");
			builder.setTitle("User action required");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The click handler runs on the main thread, so the 200 ms hold blocks the
						// UI. OK holds 480 and Cancel holds 481, the same codes runPulseSequence uses.
						device.setCommandState(480, 1);
						try  { Thread.currentThread().sleep(200); }
						catch (InterruptedException ine) { }
						device.setCommandState(480, 0);			
						ObjectTunnel.dialogPending = false;
					} catch (Exception e) { }			
				}			
			});				
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						device.setCommandState(481, 1);
						try  { Thread.currentThread().sleep(200); }
						catch (InterruptedException ine) { }
						device.setCommandState(481, 0);			
						ObjectTunnel.dialogPending = false;
					} catch (Exception e) { }					
				}				
			});			
			
			// The dismiss listener runs for both buttons and for outside dismissal, so pending
			// state is cleared and the surface is told however the dialog closes.
			promptDialog = builder.show();						
			promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dlg) {						
					try {
						ObjectTunnel.dialogPending = false;						
						promptDialog = null;
						surface.onDialogDismissed();						
					} catch (Exception e) { }	
				}									
			});
			return true;						
		} catch (Exception e) { return false; }		
	}
	
	/**
	 * Shows the six automation targets as checkboxes, checked from flags bit i. When OK is
	 * pressed, code 442 with codes[i] is sent once for each entry whose state differs from flags,
	 * and the same code is used whether the entry was turned on or off.
	 */
	protected void showAutomationDialog(final Context c, final DeviceController d, final int flags) {
		if (c == null || d == null) return;
		
		automationFlags = flags;
		
		final CharSequence[] names = new CharSequence[] {
			"Plugin", "Volume", "Send Volume", "Pan", "Mute", "Send Mute"
		};					
		final int[] codes = new int[] {6, 2, 4, 1, 5, 3};
		final boolean[] checked = new boolean[names.length];
		
		for (int i = 0; i < names.length; i++) 
			checked[i] = ((1 << i) & flags) != 0;
				
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle("Automation targets");
		builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which, boolean state) {
				// Rebuilt from the whole checked array on every click, so automationFlags always
				// matches the boxes.
				automationFlags = 0;
				if (checked != null) {
					checked[which] = state;
					for (int i = 0; i < checked.length; i++) {
						if (checked[i]) automationFlags |= (1 << i);
					}
				}				
			}
		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// check different states and update automation mode
					if (automationFlags != flags) {
						for (int i = 0; i < checked.length; i++) {
							if ((checked[i]
									&& ((flags & (1 << i)) == 0))
								|| (!checked[i]
									&& ((flags & (1 << i)) != 0)))
							{
								d.setCommandState(442, codes[i]);	
							}
						}						
					}
				} catch (Exception e) { }					
			}				
		});

		builder.show();
		
	}
	
	@Override
	protected int getStepCount() {
		return 10;
	}
	
	@Override
	protected String getDawName() {
		return "Pro Tools";
	}
	
	/**
	 * The order here matches runPulseSequence's codes 0..3.
	 */
	@Override
	protected CharSequence[] getOptions() {
		return new CharSequence[] {
			"Save", "Undo", "Enter", "Cancel"
		};
	}
	
	@Override
	float getScale() {
		return 0.725f;
	}


}

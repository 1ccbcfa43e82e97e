/*
 * Translates presses on the control surface into DAW commands sent through device. It also applies
 * the DAW's feedback (page ids, automation mode ids, label and value text, track selection) to the
 * surface's LEDs and displays. Outgoing actions mostly send press-then-release pairs. The mutable
 * state is shared among methods: layout is the selected channel 0..7 and is written by
 * onTrackSelected, pendingValue holds a wrap target that handleText applies, and touchFlags
 * indexes the automation arrays. isConnected pings the DAW until ObjectTunnel.connected is set,
 * then steps pages and banks into a fixed starting state.
 */
package de.rennotro.cs;

import app.device.protocol.DeviceController;

/**
 * This class defines the mapping between MIDI messages received from Studio One
 * and the UI elements of the control surface.
 */
class StudioOneSurface extends DawMapper {
	/**
	 * handlePage uses these to tell read from off, since both arrive as id 423. touchCount counts
	 * the automation messages since the last 423, and touchState records which mode was last
	 * reported on, or 1 if none.
	 */
	private int touchState, touchCount;
	/**
	 * When true, the next activation of the pan page rebuilds the device list from the track names
	 * before switching mode. Both selectPage and handleText clear it.
	 */
	private boolean needsPanReset;

	StudioOneSurface(DeviceController d, ControlSurface s) {
		super(d, s);
		dawName = "StudioOne";
		mode = 8;
		// handleKey indexes this by page button: 0 pan, 1 eq, 2 send, 3 plugin, 4 instr, 5
		// track. refreshLeds pairs each entry with the pageIds entry at the same index.
		encoderIds = new int[] {202, 204, 201, 203, 205, 200};
		// buttonIds, faderIds and knobIds are parallel arrays indexed by touchFlags 0..4, in the
		// order read, off, touch, latch, write. Read and off send the same id, 423. A knobIds
		// entry is passed to getLedValue to pick the LED level for that mode.
		buttonIds = new int[] {423, 423, 426, 427, 424};
		faderIds = new int[] {Drawables.read_0, Drawables.off_0, Drawables.touch_0, Drawables.latch_1, Drawables.write_1};
		knobIds = new int[] {9, 8, 9, 9, 9};
		lockableIds = new int[] {ViewIds.csf_shift, ViewIds.csf_option};
	}
	
	@Override
	protected boolean checkAllowed(int id, int state) {//============================================================
		// Each group of ids is gated by a named feature through surface.canUseFeature. An id
		// outside these groups is always allowed.
		if (id == ViewIds.csf_track || id == ViewIds.csf_send || id == ViewIds.csf_plugin) {
			return surface.canUseFeature("Editor", state);
		}
		if (id == ViewIds.csf_read || id == ViewIds.csf_write || id == ViewIds.csf_trim ||
			id == ViewIds.csf_touch || id == ViewIds.csf_latch) {
			return surface.canUseFeature("Automation", state);
		}
		if (id == ViewIds.csf_save || id == ViewIds.csf_undo) {
			return surface.canUseFeature("Save functionality", state);
		}
		return true;
	}
	
	@Override
	boolean handleTriple(int id, int val, int page) {//===================================================================
		try {
			switch (id) {
			// A bank scroll sends input 310 when val is negative and 311 otherwise, with page as
			// the press (1) or release (0) state.
			case -1:
				device.setInput(310 + ((val < 0) ? 0 : 1), page);
				// After a bank scroll with no target pending, channel 0 is selected once handleText
				// receives the new labels.
				if (page == 0 && pendingValue < 0) pendingValue = 0;
				return true;
			case 0:
				// With val of -1 or +1 the step stays inside 0..7; for example, layout 3 and val
				// +1 selects channel 4. The selection is sent only on the release (page 0).
				if ((val < 0 && layout > 0) || (val > 0 && layout < 7)) {
					if (page == 0) this.setButtonState(layout+val, false);
				} else {
					// At either end of the 0..7 range the selection wraps, 7 to 0 or 0 to 7,
					// through a bank scroll press and release. pendingValue holds the target until
					// handleText applies it. A second wrap is refused while one is pending.
					if (page == 1) {
						if (pendingValue >= 0) return false;
						pendingValue = (layout == 7) ? 0 : 7;
						// The press is sent before the release. The release call leaves
						// pendingValue alone because it is already set. Example: layout 7 with val
						// +1 sets pendingValue to 0 and pulses input 311.
						handleTriple(-1, val, 1);
						handleTriple(-1, val, 0);
					}								
				}
				return true;					
			case 1:
				device.setInput(312 + ((val< 0) ? 0 : 1), page);
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
	@Override
	boolean selectPage(int[] data, boolean doSet, boolean relative) {//========================================================
		// Page feedback is ignored in surfaceMode 6.
		if (surfaceMode == 6) return false;
		try {
			switch (data[0]) {			
			case 203:
				// data[0] is the page id and data[1] its state. The lit drawable is used only for
				// a state of exactly 1, but any positive state activates the page.
				surface.setLed(ViewIds.page_plugin, (data[1] == 1) ? Drawables.plugin_1 : Drawables.plugin_0, data[1]);
				if(data[1] > 0) {
					surface.setDisplayText(ViewIds.pNameDisplay, "Control Link");
					surface.setMode(203);
				}
				break;			
			case 205:
				surface.setLed(ViewIds.page_instr, (data[1] == 1) ? Drawables.instr_1 : Drawables.instr_0, data[1]);
				if(data[1] > 0) {
					surface.setMode(205);
					surface.onDeviceMoved(-1, 0);
				}
				break;			
			case 204:			
				if(data[1] > 0) {
					surface.setDisplayText(ViewIds.pNameDisplay, "FX Bypass");
					surface.setMode(204);
				}
				surface.setLed(ViewIds.page_eq, (data[1] == 1) ? Drawables.eq_1 : Drawables.eq_0, data[1]);
				break;			
			case 202:
				surface.setLed(ViewIds.page_pan, (data[1] == 1) ? Drawables.pan_1 : Drawables.pan_0, data[1]);
				if(data[1] > 0) {
					if (needsPanReset) {
						// The list starts at channel 4 when layout is 4..7 and at 0 otherwise, so
						// it covers the bank of four that holds the selected channel.
						surface.handleDeviceList((layout > 3) ? 4 : 0, ObjectTunnel.getTrackNames(true), surface.getLabelRow(0), layout);
					}
					needsPanReset = false;
					surface.setMode(202);
					surface.setDisplayText(ViewIds.pNameDisplay, "Pan");
				}
				break;
			case 201:
				surface.setLed(ViewIds.page_send, (data[1] == 1) ? Drawables.send_1 : Drawables.send_0, data[1]);
				if(data[1] > 0) {
					surface.setDisplayText(ViewIds.pNameDisplay, "Sends");
					surface.setMode(201);
				}
				break;
			case 200:
				surface.setLed(ViewIds.page_track, (data[1] == 1) ? Drawables.track_1 : Drawables.track_0, data[1]);				
				if(data[1] > 0) {
					surface.setMode(200);
					surface.setDisplayText(ViewIds.pNameDisplay, "Tr.Params");
				}
				break;
			}
			return true;
		} catch (Exception e) {}
		return false;		

	}
	
	@Override
	protected boolean acceptsKey(int key) {//====================================================================================
		// These two keys are accepted in addition to those the superclass accepts.
		if (key == 0x0002 ||
			key == 0x0100)
			return true;
		return super.acceptsKey(key);
	}
	
	@Override
	protected void applyMode(int mode) {//-----------------------------------------------------------------------------------------
		try {
			super.applyMode(mode);
			if (mode == 0) {
				// In mode 0 the instrument page LED is also lit, after the superclass has applied
				// the mode.
				surface.setLed(ViewIds.page_instr, Drawables.instr_1, -1);			
			}				
		} catch (Exception e) {}
	}

	@Override
	protected boolean runPulseSequence (int id) {//===================================================================================
		// id is the index into getOptions (Save, Undo, Cancel, Enter). Each id sends a press and
		// release of one command. An unknown id or a failure still returns true.
		try {
			switch (id) {
			case 0: //save
				device.setCommandState(429, 1);
				device.setCommandState(429, 0);
				break;
			case 1: //undo
				device.setCommandState(430, 1);
				device.setCommandState(430, 0);
				break;
			case 2: //cancel
				device.setCommandState(431, 1);
				device.setCommandState(431, 0);
				break;
			case 3: //enter
				device.setCommandState(432, 1);
				device.setCommandState(432, 0);
				break;
			}
		} catch (Exception e) {}
		return true;
	}

	@Override
	protected void resyncPage(int i) {//===================================================================================
		try {
			// Only request 2 acts, and only when the pan page is not already shown. It pulses page
			// 202 with a 20 ms hold and a 100 ms settle, which blocks the calling thread for about
			// 120 ms.
			if (i == 2 && surface.getPage() != 202) {
				device.setParam(202, 1);
				try {Thread.currentThread(); Thread.sleep(20);} catch (InterruptedException ex) {}
				device.setParam(202, 0);
				try {Thread.currentThread(); Thread.sleep(100);} catch (InterruptedException ex) {}
			}
		} catch (Exception e) {}
	}
	
	@Override
	boolean isConnected() {//==============================================================================================
		if (!(device != null)) return false;
		try {
			boolean isOn = false;
			int timeOut = 0;
			// ping the DAW until it answers, giving up after 31 tries
			while (!ObjectTunnel.connected) {
				// Channel 8 is toggled between 1 and 0 on each try. With 500 ms per try, the wait
				// lasts about 15.5 s before the alert.
				device.setChannelState(isOn ? 1 : 0, 8, 1);
				device.setChannelState(isOn ? 1 : 0, 8, 0);
				isOn ^=true;
				try{Thread.sleep(500);}catch(InterruptedException e){}
				if (++timeOut > 30) break;
			}
			if (timeOut > 30) {
				surface.showAlert("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
				return false;
			} else {
				// Pulsing the instrument page and then the pan page leaves pan selected. One 311
				// pulse, then four 310 pulses (the two bank-scroll inputs of handleTriple), then
				// selecting channel 0 put the surface at a known bank and channel.
				device.setParam(205, 1);
				try{Thread.sleep(20);}catch(InterruptedException e){}
				device.setParam(205, 0);
				try{Thread.sleep(100);}catch(InterruptedException e){}
				device.setParam(202, 1);
				try{Thread.sleep(20);}catch(InterruptedException e){}
				device.setParam(202, 0);
				surface.setDisplayText(ViewIds.assignmentDisplay, "PN");
				device.setInput(311, 1);
				device.setInput(311, 0);
				sendNudgePulses(-1);
				setButtonState(0, false);				
			}
		} catch (Exception e) {return false;}
		return true;
	}
	
	protected boolean sendNudgePulses(int which) {//==================================================================
		if (!(device != null)) return false;
		// In surfaceMode 2 nothing is sent, yet the call still reports success. Otherwise four 310
		// pulses go out with 100 ms after each, blocking for about 400 ms.
		if (surfaceMode == 2) return true;
		for (int i = 0; i < 4; i++) {
			device.setInput(310, 1);
			device.setInput(310, 0); 
			try{Thread.currentThread(); Thread.sleep(100);} catch (InterruptedException ex) {}
		}
		return true;
	}
	
	@Override
	int getBaseIndex() {//================================================================================================
		// On the pan page this is the first channel of the bank of four that holds layout: layout
		// 6 gives 4 and layout 3 gives 0. With flagY set, or on any other page, it is 0.
		return (flagY) ? 0 : (surface.getPage() == 202) ? ((layout / 4) * 4) : 0;
	}

	@Override
	protected boolean handleSwitch (int id, boolean shift, int down) {//================================================================
		
		if (surfaceMode == 6) return false;
		
		if (!shift) {
			try {
				// Without shift, a press on page 204 with port 1 enabled sends command 422 with
				// state 0. The call then returns true.
				if (down == 1 && surface.getPage() == 204 && surface.isPortEnabled(1)) {
					device.setCommandState(422, 0);
				}
			} catch (Exception e) {}
		} else {
			try {
				// With shift, down 0 stores the value display text in label, down 1 selects
				// channel id, and down 2 presses button id. A failure while reading the text still
				// counts as handled.
				if (down == 0) {
					label = surface.getViewText(ViewIds.valueDisplay);
					return true;
				}
			} catch (Exception e) {
				return true;
			}
			if (down == 1) {
				setButtonState(id, false);
			} else if (down == 2) {
				surface.onDeviceMoved(-1, 0);
				surface.pressButton(id, true);
			}
		}
		return true;
	}

	@Override
	boolean handlePage(int[] data, boolean shift, boolean option) {//===============================================================
		try {
			switch (data[0]) {
			case 508:
				// Styles are set only in surfaceMode 1 when key 0 is not allowed. Otherwise false
				// is returned directly, without reaching the superclass.
				if (midiActivity != null && surfaceMode == 1 && !midiActivity.isKeyAllowed(0)) {
					midiActivity.setButtonStyle(ViewIds.tp_in, -1, data[1]);
					return true;						
				}
				return false;
			case 510:
				if (midiActivity != null && surfaceMode == 1 && !midiActivity.isKeyAllowed(0)) {
					midiActivity.setButtonStyle(ViewIds.tp_out, -1, data[1]);
					return true;						
				}
				return false;
				
			case 423:
				// read and off share id 423; the messages following it tell them apart
				touchCount = 0;
				touchState = 1;
				// fall through
			case 424:
			case 426:
			case 427:
				touchCount++;				
				if (data[1] == 1) {
					 switch (data[0]) {
					 case 423: 
							touchFlags = 0;
							touchState = 0;
							break;
					 case 426:
							touchFlags = 2;
							touchState = 2;
							break;
					 case 427: 
							touchFlags = 3;
							touchState = 3;
							break;
					 case 424: 
							touchFlags = 4;
							touchState = 4;
							break;
					 }
				}				
				// Off is inferred when four messages have followed a 423 and none reported a mode
				// on. Example: 423, 424, 426 and 427 all with state 0 give touchCount 4 and
				// touchState 1, so touchFlags becomes 1. Any other release message changes no LED.
				if (touchCount == 4 && touchState == 1) {
					touchFlags = 1;
				} else if (data[1] == 0) return true;

				// In surfaceMode 0 the mix LED follows the mode only while option is held. In
				// other modes the floating panel's fa3 is updated.
				if (surfaceMode == 0) {
					if(option) {
						surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
					}
				} else {
					if (midiActivity != null && midiActivity.getFloatingPanel() != null) {
							midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
					}
				}		
				return true;
			}		
			
		} catch (Exception e) {}
		// Unmatched ids and exceptions are passed to the superclass.
		return super.handlePage(data, shift, option);
	}
	
	@Override
	boolean handleKey(int id, int state, boolean ctrl, boolean alt) {//==========================================================
		
		try {
		if(id == ViewIds.solo) {
			if(ctrl) {
				device.setCommandState(511, state);
				return true;
			}
		} else if(id == ViewIds.mute) {
			if(ctrl) {
				// Sends channel function 4 with command 422 for the selected channel in layout.
				device.sendTimedChannel(layout, 4, state, 422);
				return true;
			}
		} else if (id == ViewIds.fa2 || id == ViewIds.mix) { 

				if (id == ViewIds.mix) {
					if (ctrl && !alt) {
						device.setCommandState(404, state);
						return true;
					}
				}
				if (!alt) {
					device.setCommandState(405, state);
				} else {
					// If Automation is refused, the key is still consumed. A press advances
					// touchFlags and wraps 4 to 0, for example from write back to read (423). The
					// release then reuses the same buttonIds entry.
					if (!checkFeature("Automation", state)) return true;
					if (state == 1) {
						touchFlags++;
						if (touchFlags > 4) touchFlags = 0;
					}
					device.setCommandState(buttonIds[touchFlags], state);
				}
			return true;
			
		} else if (id == ViewIds.arm) {
			if(!alt&&ctrl) {
				device.sendTimedChannel(layout, 1, state, 422); 
			} else return false;
		return true;

		} else if (id == ViewIds.page_plugin || id == ViewIds.page_instr || id == ViewIds.page_eq ||
				   id == ViewIds.page_pan || id == ViewIds.page_send || id == ViewIds.page_track) {
			if (state == 1) {
				// Maps the page button to its encoderIds slot; for example, page_send gives index
				// 2, which is page 201.
				int id2 = (id == ViewIds.page_eq) ? 1 : (id == ViewIds.page_send) ? 2 : (id == ViewIds.page_plugin) ? 3 : (id == ViewIds.page_instr) ? 4 : (id == ViewIds.page_track) ? 5 : 0;
				surface.setTargetPage(encoderIds[id2]);
			}
			if (surface.checkDemoLimit(surface.getTargetPage(), state)) {
				// On a release with no target page, the state goes to the current page. A press
				// refused by the demo limit is still consumed.
				int page = (state == 0 && surface.getTargetPage() == 0) ? surface.getPage() : surface.getTargetPage();
				device.setParam(page, state);				
			} else return true;
			return true;
		} else if (id == ViewIds.tp_locl || id == ViewIds.fa1 || id == ViewIds.ft1) {
			// Command 500 is wrapped in a pulse of 506, or of 507 with alt. The pulse is sent
			// before the press and after the release, so the pulse comes both before and after the
			// hold. The locate, in, out and bta keys below follow the same pattern with their own
			// commands.
			if (!alt) {
				if (state == 1) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
				device.setCommandState(500, state);
				if (state == 0) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
			}
			else {
				if (state == 1) {
					device.setCommandState(507, 1);
					device.setCommandState(507, 0);
				}
				device.setCommandState(500, state);
				if (state == 0) {
					device.setCommandState(507, 1);
					device.setCommandState(507, 0);
				}
			} 
			return true;				
		} else if (id == ViewIds.tp_locr || id == ViewIds.fa4 || id == ViewIds.ft5) {
			if (!alt) {
				if (state == 1) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
				device.setCommandState(501, state);
				if (state == 0) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
			}
			else {
				if (state == 1) {
					device.setCommandState(507, 1);
					device.setCommandState(507, 0);
				}
				device.setCommandState(501, state);
				if (state == 0) {
					device.setCommandState(507, 1);
					device.setCommandState(507, 0);
				}
			}     
			return true;
		} else if (id == ViewIds.tp_in) {
			if (!alt) device.setCommandState(508, state);
			else {
				if (state == 1) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
				device.setCommandState(500, state);
				if (state == 0) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
			}
			return true;
		} else if (id == ViewIds.tp_out) {
			// This path uses setChannelOn instead of setCommandState for 510.
			if (!alt) device.setChannelOn(510, state);
			else {
				if (state == 1) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
				device.setCommandState(501, state);
				if (state == 0) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
			}
			return true;
		} else if (id == ViewIds.tp_bta) {
			// Without alt this sends 404, the same command as ctrl on the mix key.
			if (!alt)	device.setCommandState(404, state);
			else {
				if (state == 1) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
				device.setCommandState(504, state);
				if (state == 0) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
			}     
			return true;
		} else if (id == ViewIds.tp_win) {
			if (!alt) {
				device.setCommandState(405, state);
				return true;
			}
			else return false;
		} else if (id == ViewIds.fa3) {
			// Cycles touchFlags like the alt path on the mix key, but without the Automation
			// feature check.
			if (state == 1) {
				touchFlags++;
				if (touchFlags > 4) touchFlags = 0;
			}
			device.setCommandState(buttonIds[touchFlags], state);
			return true;}
		else if (id == ViewIds.bt_locl) {
			// Ctrl alone sends nothing but still returns true. Alt with ctrl is left unhandled.
			if (!alt && !ctrl) {
				if (state == 1) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
				device.setCommandState(500, state);
				if (state == 0) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
			}
			else if (alt && !ctrl) {
				if (state == 1) {
					device.setCommandState(507, 1);
					device.setCommandState(507, 0);
				}
				device.setCommandState(500, state);
				if (state == 0) {
					device.setCommandState(507, 1);
					device.setCommandState(507, 0);
				}
			} 
			else if (alt && ctrl) return false;
			return true;		
			
			}
		else if (id == ViewIds.bt_locr) {
			if (!alt && !ctrl) {
				if (state == 1) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
				device.setCommandState(501, state);
				if (state == 0) {
					device.setCommandState(506, 1);
					device.setCommandState(506, 0);
				}
			} else if (alt && !ctrl) {
				if (state == 1) {
					device.setCommandState(507, 1);
					device.setCommandState(507, 0);
				}
				device.setCommandState(501, state);
				if (state == 0) {
					device.setCommandState(507, 1);
					device.setCommandState(507, 0);
				}
			} else if (alt && ctrl) return false;
			return true;						
		}
		
		} catch (Exception e) {}
		return false;
	}

	@Override
	protected void refreshLeds(int dataId, boolean alt) {//=========================================================================	
		try {		
			if (dataId == 0) {
				// dataId 0 redraws the mix LED as mix or edit, dataId 1 shows the current
				// automation mode, and dataId 2 redraws the page buttons.
				surface.setLed(ViewIds.mix, (!alt) ? Drawables.mix_0 : Drawables.edit_0, 0);
			} else if (dataId == 1) {
					surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
			} else if (dataId == 2) {
				de.rennotro.cs.DebugLog.log(1, "current page is " + this.surface.getPage());
				// pageIds is walked in parallel with encoderIds. The button whose page is shown
				// gets getLedValue(9), and the others get getLedValue(8).
				for(int i = 0; i < encoderIds.length; i++) {
					if (surface.getPage() == encoderIds[i]) {
						surface.setLed(pageIds[i], -1, surface.getLedValue(9));
					} else surface.setLed(pageIds[i], -1, surface.getLedValue(8));
				}
			}
		} catch (Exception e) {}
	}
	
	@Override
	boolean onTrackSelected(int[] data, boolean isRemote, boolean sendDelta) {//=================================================

		// layout changes only when bit 0x08 of data[1] is set and data[2] is positive. The method
		// returns false in every case.
		if ((data[1] & 8) != 0) if (data[2] > 0) {
			layout = data[0];
		}
		return false;
	}

	@Override
	boolean handleText(int type, String text) {//============================================================================================
		try {
			if (type == 0) { //name-labels receiver
				// On the pan page, or when pan is the target, labels go to row 0 and the selected
				// channel's name is shown. The other listed pages use row 1. The list starts at
				// pendingId's bank of four while active is set, and at getBaseIndex otherwise.
				if (surface.getPage() == 202 || surface.getTargetPage() == 202) {
					surface.parseLabels(0, text, -1);
					surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[layout].trim());
					surface.handleDeviceList((active) ? (pendingId / 4) * 4 : getBaseIndex(), null, surface.getLabelRow(0), layout);
					needsPanReset = false;
				} else if (surface.getPage() == 200 || surface.getTargetPage() == 200 ||
						   surface.getPage() == 204 || surface.getTargetPage() == 204 ||
						   surface.getPage() == 201 || surface.getTargetPage() == 201 || 
						   surface.getPage() == 203 || surface.getTargetPage() == 203) {
					surface.parseLabels(1, text, -1);
					surface.handleDeviceList((active) ? (pendingId / 4) * 4 : getBaseIndex(), null, surface.getLabelRow(1), layout);
					needsPanReset = false;
				} 
				// Applies a wrap target set by handleTriple once the new bank's labels are in: its
				// name is shown and the channel is selected.
				if (pendingValue != -1) {
					surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[pendingValue]);					
					setButtonState(pendingValue, false);
				}
				return true;
			}
			else if (type == 1) {
				surface.parseLabels(2, text, -1);
				if(surface.getSelectedPort() != -1) {
					// Value text holds 7 characters per channel; for example, channel 2 shows
					// characters 14 to 20. pendingId is used while active is set, and the selected
					// port otherwise.
					int offset = active?pendingId:surface.getSelectedPort();
					int start = offset * 7;
					surface.setDisplayText(ViewIds.valueDisplay, text.substring(start, start + 7));
				}
				return true;
			}
		} catch (Exception e) {return false;} 
		// Type 2 text goes straight to the assignment display, outside the main try block. A
		// failure there is printed and still counts as handled.
		if (type == 2) {
			try {
				surface.setDisplayText(ViewIds.assignmentDisplay, text);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	@Override
	boolean handleTransport(int[] data, boolean shift, boolean option) {//=================================================================
		// Transport feedback is never consumed here.
		return false;
	}
	
	@Override
	protected String getDawName() {//==============================================================================
		return "Studio One";
	}
	
	@Override
	protected CharSequence[] getOptions() {//================================================================================================
		// The order must match the ids of runPulseSequence: 0 save, 1 undo, 2 cancel, 3 enter.
		return new CharSequence[] {"Save", "Undo", "Cancel", "Enter"};
	}

	@Override
	protected boolean isHandled(int key) {
		return false;
	}
}

/*
 * Connects a control-surface app to a Tracktion host. Button presses on the surface are turned
 * into device commands, inputs and params, and feedback from the host is turned back into LEDs,
 * button styles and display text. The handlers share this class's editValue and vlmTrack with the
 * inherited layout, touchFlags, transportFlags and pendingValue. Bank wrapping in handleTriple
 * leaves a slot in pendingValue, and handleText selects that slot when the next label row arrives.
 * isConnected must succeed first: it polls until the host answers, selects the pages, then sends
 * reset pulses.
 */
package de.rennotro.cs;

import app.device.protocol.DeviceController;

/**
 *	Control Surface mapping for a Tracktion DAW host.
 */
class TracktionSurface extends DawMapper{

	/**
	 * Last value reported by host command 400 in handlePage. A nonzero value lights the edit
	 * drawables and lets handleKey pass ids 300-303 to the device while shift is held.
	 */
	private int editValue = 0;
	
	/**
	 * Set by handleText when a label row on page 202 contains "Vlm &". While true, getBaseIndex
	 * returns 0 on that page.
	 */
	private boolean vlmTrack = false;
	
	TracktionSurface(DeviceController device, ControlSurface cs){
		super(device, cs);
		dawName = "Tracktion";
		mode = 13;
		
		// Order matters: slot index is the page-button slot used in handleKey and matches
		// pageIds in refreshLeds.
		encoderIds = new int[]{200, 203, 201, 202, 204, 205};
		
		buttonIds = new int[]{0, 430, 429, 423, 426, 427};
		// faderIds and knobIds are indexed by touchFlags, which stays in 0..3. For example,
		// touchFlags 2 picks Drawables.write_1 with LED value index 9, and touchFlags 0 picks
		// read_0 with index 8.
		faderIds = new int[]{Drawables.read_0, Drawables.read_1, Drawables.write_1, Drawables.latch_1, Drawables.off_0, Drawables.touch_0};
		knobIds = new int[]{8, 9, 9, 9, 9, 9};
		
	    labelTable = new String[][]{{"SMPTE", "Name", "Flip", "Edit"},
	    					  {"Pan", "Aux", "Plugin", "Markers", "L_Page", "Page_R"}, 
	    					  {"Filters", "Mst.Fil.", "_R Mark", "Mark L_", "Cut", "Copy", "Paste", "Delete"},
	    					  {"L_ Page", "Page _R", "L_ Bank ", " Bank _R"},
	    					  {"Fit All", "Zoom Out", "L_Mark", "Mark_R", "Tempo Ch.", "Projects", "Settings", "Edit"},
	    					  {"Shift", "Marker", "Meters", "Racks", "H-Def", "A.Rec", "A.Play"},
	    					  {"L_Nudge", "Nudge_R", "Save", "Undo", "Redo", "Clear", "Freeze"},
	    					  {"Loop", "Punch", "Click", "Snap", "|_R L_|", "Scroll", "Slave"}};
	    
	    // Each row has the same length as the matching row of labelTable.
	    groupTable = new int[][]{{0,0,0,0},{0,0,0,0,0,0},{1,1,0,0,2,2,2,2},{0,0,0,0},{1,1,0,0,2,2,2,2},{0,0,3,3,3,1,1},{2,2,1,1,1,2,2},{0,0,0,0,0,0,0}};
	    lockableIds = new int[]{ViewIds.csf_shift};
	    
	    // Starts on page 200, which selectPage shows as the Pan page.
	    surface.setMode(200);    
	}
	
	@Override
	protected boolean checkAllowed(int id, int ud){
		// Each group of ids is gated by a named feature check on the surface. Ids not listed here
		// are allowed.
		if(id == ViewIds.csf_pan || id == ViewIds.csf_plugin || id == ViewIds.page_eq || id == ViewIds.page_plugin) return surface.canUseFeature("Editor", ud);
		if(id == ViewIds.csf_touch) return surface.canUseFeature("Save functionality", ud);
		if(id == ViewIds.csf_save || id == ViewIds.csf_undo) return surface.canUseFeature("Automation", ud);
		return true;
	}
	
	@Override
	protected void applyMode(int m){
		try{
			// The parent's mode handling runs first, and the cases below then overwrite specific
			// LEDs or button styles. Any exception is swallowed.
			super.applyMode(m);
			switch(m){
			case 0:
				surface.setLed(ViewIds.page_instr, Drawables.m_up_single_0, -1);
				surface.setLed(ViewIds.page_track, Drawables.m_down_single_0, -1);
				break;
			case 1:
				// The edit style is lit only when editValue is nonzero and key 0 is not allowed.
				midiActivity.setButtonStyle(ViewIds.tp_bta, editValue > 0 && !midiActivity.isKeyAllowed(0) ? Drawables.edit_1 : Drawables.edit_0, editValue);
				break;
			}
		}catch(Exception e){}
	}
	
	/**
	 *	Triggers the command behind the entry at the given index of getOptions().
	 */
	@Override
	protected boolean runPulseSequence(int index){
		try{
			// Each entry sends a momentary pulse, 1 then 0, so the host sees one press. Save, Undo
			// and Redo map to 426, 427 and 428.
			switch(index){
			case 0:
				device.setCommandState(426, 1);
				device.setCommandState(426, 0);
				break;
			case 1:
				device.setCommandState(427, 1);
				device.setCommandState(427, 0);
				break;
			case 2:
				device.setCommandState(428, 1);
				device.setCommandState(428, 0);
				break;
			default:
				// The remaining options start at 407. For example, Cut at index 3 gives 407 and
				// Delete at index 6 gives 410.
				int command = index - 3 + 407;
				device.setCommandState(command, 1);
				device.setCommandState(command, 0);
				break;
			}
		}catch(Exception e){}
		return true;
	}
	
	protected String getDawName(){
		return "Tracktion";
	}
	
	protected CharSequence[] getOptions(){
		return new CharSequence[]{"Save", "Undo", "Redo", "Cut", "Copy", "Paste", "Delete"};
	}
	
	protected boolean usesAlternateLayout(){
		return true;
	}

	@Override
	protected boolean acceptsKey(int keyCode){
		// Key codes 2 and 256 are accepted on top of whatever the parent accepts.
		if(keyCode == 2 || keyCode == 256) return true;
		return super.acceptsKey(keyCode);
	}
	
	protected void setLayout(int newLayout){
		layout = newLayout;
		
		 // While active, the list starts at pendingId rounded down to a group of four, e.g. 6
		 // gives 4. Otherwise it starts at getBaseIndex.
		 surface.handleDeviceList((active ? pendingId / 4 * 4 : getBaseIndex()), null, surface.getLabelRow(0), layout);	
	}
	
	@Override
	boolean handleTriple(int endId, int value, int ud){
		try{
		switch(endId){
		case -1:
			// A negative value sends input 310, anything else sends 311. The release sets a
			// negative pendingValue to 0.
			device.setInput(value < 0 ? 310 : 311, ud);
			if(ud == 0 && pendingValue < 0) pendingValue = 0;
			return true;
		case 0:
			// Moves the selection inside the bank of slots 0..7. For example, with layout 3 and
			// value 1, the release selects slot 4.
			if((value < 0 && layout > 0) || (value > 0 && layout < 7)){
				if(ud == 0) setButtonState(layout + value, false);
				return true;
			}
			// first or last track reached
			if(ud == 1){
				// At an edge, a press is refused while a wrap is still pending. Otherwise
				// pendingValue is set to the opposite end of the next bank (7 when moving left
				// from 0, 0 when moving right from 7), and a full bank press and release is sent
				// through case -1.
				if(pendingValue >= 0) return false;
				pendingValue = layout == 7 ? 0 : 7;
				handleTriple(-1, value, 1);
				handleTriple(-1, value, 0);
			}
			return true;
		case 1:
			device.setInput(value < 0 ? 312 : 313, ud);
			return true;
		}}catch(Exception e){return false;}
		return false;
	}

	@Override
	boolean handleTransport(int[] comb, boolean isRef, boolean isPressed) {
		// Only command 505 is handled here; it updates the scrub style in surfaceMode 1. It counts
		// as handled unless surfaceMode is 6.
		if(comb[0] == 505){
			if(midiActivity != null && surfaceMode == 1) midiActivity.setButtonStyle(ViewIds.tp_scrub, -1, comb[1]);
			return surfaceMode != 6;
		}
		return false;
	}
	
	@Override
	boolean handlePage(int[] com, boolean isRef, boolean isPressed){
		try{
		// In surfaceMode 6 no page feedback is processed, not even by the parent.
		if(surfaceMode == 6) return false;
		switch(com[0]){
		case 400:
			editValue = com[1];
			if(midiActivity != null && surfaceMode == 1){
				// Bit value 4 of transportFlags mirrors the edit state. Bits 1 and 2 are set by
				// commands 507 and 508.
				if(com[1] > 0) transportFlags |= 4; else transportFlags &= ~4;
				if(!isPressed) midiActivity.setButtonStyle(ViewIds.tp_bta, editValue > 0 ? Drawables.edit_1 : Drawables.edit_0, com[1]); 
			}else if(!isPressed && isRef) surface.setLed(ViewIds.mix, editValue > 0 ? Drawables.edit_1 : Drawables.edit_0, editValue);
			return true; 
		case 429:
			// Command 429 drives bit 2 and command 430 drives bit 1 of touchFlags. Together they
			// give the 0..3 index used for faderIds and knobIds.
			if(com[1] > 0) touchFlags |= 2; else touchFlags &= ~2;
			if(midiActivity != null && midiActivity.getFloatingPanel() != null) midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
			else if(isPressed) surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
			return true; 
		case 430:
			if(com[1] > 0) touchFlags |= 1; else touchFlags &= ~1;
			if(midiActivity != null && midiActivity.getFloatingPanel() != null) midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
			else if(isPressed) surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
			return true; 
		case 506:
			if(midiActivity != null && surfaceMode == 1) midiActivity.setButtonStyle(ViewIds.tp_loop, -1, com[1]); 
			else if(midiActivity != null && midiActivity.getFloatingPanel() != null) midiActivity.getFloatingPanel().onLed(ViewIds.ft4, com[1], com[1] > 0 ? Drawables.loop_1 : Drawables.loop_0); 
			else if(surfaceMode == 0 && isPressed) surface.setLed(ViewIds.arm, com[1] > 0 ? Drawables.loop_1 : Drawables.loop_0, com[1]); 
			// Transport slot 5 records the loop state whichever view was updated.
			ObjectTunnel.transportStates[5] = com[1];
			return true; 
		case 507:			
			if(midiActivity != null && surfaceMode == 1){
				if(com[1] > 0) transportFlags |= 1; else transportFlags &= ~1;
				if(!midiActivity.isKeyAllowed(0)){
					midiActivity.setButtonStyle(ViewIds.tp_in, -1, com[1]); 
					return true;
				}
			}
			// When not shown on the transport panel, 507 and 508 return false without reaching the
			// parent handler.
			return false;
		case 508:
			if(midiActivity != null && surfaceMode == 1){
				if(com[1] > 0) transportFlags |= 2; else transportFlags &= ~2;
				if(!midiActivity.isKeyAllowed(0)){
					midiActivity.setButtonStyle(ViewIds.tp_out, -1, com[1]); 
					return true;
				}
			}
			return false;
		}
		}catch(Exception e){e.printStackTrace();}
		// Other commands, and any exception caught above, fall through to the parent handler.
		return super.handlePage(com, isRef, isPressed);
	}
	
	@Override
	boolean handleKey(int id, int ud, boolean isShift, boolean isOption) {
		try{
			// Ids 300-303 reach the device only with shift held and a nonzero editValue. Otherwise
			// false lets the key be handled elsewhere.
			if(id == 300 || id == 301 || id == 302 || id == 303){
				if(isShift && editValue != 0){
					device.setInput(id, ud);
					return true;
				}
				return false;
			}
			if(id == ViewIds.csf_rec || id == ViewIds.rec || id == ViewIds.tp_rec || id == ViewIds.bt_rec || id == ViewIds.ft3){ // toggle arm
				// A denied feature still returns true, so the key is consumed.
				if(!checkFeature("Recording", ud)) return true; 
				// On a press 504 is sent before 503; on a release 503 is sent before 504, so 504
				// brackets 503.
				if(ud == 1) device.setChannelOn(504, ud);
				device.setChannelOn(503, ud);
				if(ud == 0) device.setChannelOn(504, 0);
				return true;
			}
			if(id == ViewIds.arm){ // arm
				if(!isOption && isShift){
					// Shift alone sends a timed channel message for the current layout slot with
					// 419. Neither modifier leaves the key unhandled.
					device.sendTimedChannel(layout, 1, ud, 419);
				}else if(isOption){
					device.setCommandState(506, ud);					
					return true;
				}else return false;
				
				return true;
			}
			if(id == ViewIds.mix){
				if(isShift == false && isOption == false) device.setCommandState(423, ud);
				else if(isShift && isOption == false){
					device.setCommandState(400, ud);
				}else if(isOption && isShift == false){
					if(!checkFeature("Automation", ud)) return true;
					if(ud == 1){
						// Each press advances touchFlags 0, 1, 2, 3 and back to 0. The commands
						// sent are the bits that change between consecutive values: 430 for bit 1,
						// 429 for bit 2. From 1 to 2 both bits flip, so both commands are sent.
						// This keeps the host in step with handlePage's bit mapping.
						touchFlags++;
						if(touchFlags > 3) touchFlags= 0;
					}
					if(touchFlags == 1 || touchFlags == 3) device.setCommandState(430, ud);
					else if(touchFlags == 2){
						device.setCommandState(430, ud); device.setCommandState(429, ud);
					}
					else if(touchFlags == 0){
						device.setCommandState(429, ud); device.setCommandState(430, ud);
					}
				}
				return true; 
			}
			if(id == ViewIds.page_plugin || id == ViewIds.page_pan || id == ViewIds.page_send || id == ViewIds.page_eq){
				if(!checkAllowed(id, ud)) return true;
				if(ud == 1){
					// Maps the key to an encoderIds slot: eq to 1 (page 203), send to 2 (201),
					// plugin to 3 (202), pan to 0 (200).
					int page = id == ViewIds.page_eq ? 1 : id == ViewIds.page_send ? 2 : id == ViewIds.page_plugin ? 3 : id == ViewIds.page_instr ? 4 : id == ViewIds.page_track ? 5 : 0;
					page = encoderIds[page];
					surface.setTargetPage(page);
				}
				// On release with no target page set, the current page gets the release instead.
				int target = ud == 0 && surface.getTargetPage() == 0 ? surface.getPage() : surface.getTargetPage();
				device.setParam(target, ud);
				return true;
			}
			if(id == ViewIds.page_instr || id == ViewIds.page_track){
				// Instrument and track keys send params 204 and 205 directly, without changing the
				// target page.
				device.setParam(id == ViewIds.page_instr ? 204 : 205, ud);
				return true;
			}
			if(id == ViewIds.tp_locl){
				// Each locate, in and out key sends one command normally and a different one while
				// option is held.
				if(!isOption) device.setCommandState(405, ud);
				else device.setCommandState(421, ud);
				return true;
			}
			if(id == ViewIds.tp_locr){
				if(!isOption) device.setCommandState(406, ud);
				else device.setCommandState(422, ud);
				return true;
			}
			if(id == ViewIds.tp_in){
				if(!isOption) device.setCommandState(507, ud);
				else device.setCommandState(413, ud);
				return true;
			}
			if(id == ViewIds.tp_out){
				if(!isOption) device.setChannelOn(508, ud);
				else device.setCommandState(414, ud);
				return true;
			}
			if(id == ViewIds.tp_bta){
				if(!isOption){
					device.setCommandState(400, ud);
				}else{
					if(!checkFeature("Setting markers", ud)) return true;
					device.setCommandState(420, ud);
				}
				return true;
			}
			if(id == ViewIds.tp_win){
				if(!isOption) device.setCommandState(423, ud);
				else return false;
				return true;
			}
			if(id == ViewIds.tp_loop){
				device.setCommandState(506, ud);
				return true;
			}
			if(id == ViewIds.tp_scrub){
				device.setCommandState(505, ud);
				return true;
			}
			if(id == ViewIds.fa1 || id == ViewIds.ft1){
				// A full 1-then-0 pulse of 500 is sent on every call, whatever ud is.
				device.setCommandState(500, 1);
				device.setCommandState(500, 0);
				return true;
			}
			if(id == ViewIds.fa2){
				device.setCommandState(423, ud);
				return true;				
			}
			if(id == ViewIds.fa4 || id == ViewIds.ft5){
				device.setCommandState(414, ud);
				return true;
			}
			if(id == ViewIds.fa3){
				// Same four-step touchFlags cycle and bit-change commands as the mix key with
				// option.
				if(!checkFeature("Automation", ud)) return true;
				if(ud == 1){
					touchFlags++;
					if(touchFlags > 3) touchFlags= 0;
				}
				if(touchFlags == 1 || touchFlags == 3) device.setCommandState(430, ud);
				else if(touchFlags == 2){
					device.setCommandState(430, ud); device.setCommandState(429, ud);
				}
				else if(touchFlags == 0){
					device.setCommandState(429, ud); device.setCommandState(430, ud);
				}
				return true;
			}
			if(id == ViewIds.ft4){
				device.setCommandState(506, ud);
				return true;
			}
			if(id == ViewIds.bt_locl){
				// Shift without option sends nothing, but the key is still consumed.
				if(!isOption && !isShift) device.setCommandState(500, ud);
				else if(isOption && !isShift) device.setCommandState(413, ud);
				else if(isOption && isShift) device.setCommandState(421, ud);
				return true;
			}
			if(id == ViewIds.bt_locr){
				if(!isOption && !isShift) device.setCommandState(501, ud);
				else if(isOption && !isShift) device.setCommandState(414, ud);
				else if(isOption && isShift) device.setCommandState(422, ud);
				return true;
			}
		}catch(Exception e){}
		
		// Unmatched ids and any exception leave the key unhandled.
		return false;
	}
	
	
	@Override
	protected void refreshLeds(int control, boolean refresh) {
		try{
			if(control == 0){
				// With refresh false the mix LED shows the plain mix icon with value 0. Otherwise
				// it shows the edit state.
				if(!refresh) surface.setLed(ViewIds.mix, Drawables.mix_0, 0);
				else surface.setLed(ViewIds.mix, editValue > 0 ? Drawables.edit_1 : Drawables.edit_0, editValue);
			}else if(control == 1){
				surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
			}else if(control == 2){
				DebugLog.log(1, "current page is "+surface.getPage());
				// The page button whose encoderIds slot matches the current page gets LED value
				// index 9, and every other page button gets index 8. This relies on pageIds using
				// the same slot order.
				for(int e = 0; e < encoderIds.length; e++)
					if(surface.getPage() == encoderIds[e]) surface.setLed(pageIds[e], -1, surface.getLedValue(9));
					else surface.setLed(pageIds[e], -1, surface.getLedValue(8));
			}
		}catch(Exception e){}
	}
	
	@Override
	boolean selectPage(int[] com, boolean isRef, boolean isPressed) {
		if(surfaceMode == 6) return false;
		try{
		String current = "";
		// The command id is the page number. com[1] equal to 1 lights the button, and a positive
		// value switches the surface to that page. Pages 200 and 202 keep value text containing
		// "INIT" or "NC".
		switch(com[0]){
		case 200:
			surface.setLed(ViewIds.page_pan, com[1] == 1 ? Drawables.pan_1 : Drawables.pan_0, com[1]);
			if(com[1] > 0){
				surface.setMode(200);
				surface.setDisplayText(ViewIds.pNameDisplay, "Pan");
				current = surface.getViewText(ViewIds.valueDisplay);
				if(current.indexOf("INIT") < 0 && current.indexOf("NC") < 0) surface.setDisplayText(ViewIds.valueDisplay, "      ");
			}
			
			break;
		case 201:
			surface.setLed(ViewIds.page_send, com[1] == 1 ? Drawables.send_1 : Drawables.send_0, com[1]);
			if(com[1] > 0){
				surface.setDisplayText(ViewIds.pNameDisplay, "Sends");
				surface.setMode(201);
				surface.setDisplayText(ViewIds.valueDisplay, "      ");
						}
			
			break;
			
		case 202:
			surface.setLed(ViewIds.page_plugin, com[1] == 1 ? Drawables.plugin_1 : Drawables.plugin_0, com[1]);
			if(com[1] > 0){
				surface.setMode(202);
				surface.setDisplayText(ViewIds.pNameDisplay, "Plug-In");
				current = surface.getViewText(ViewIds.valueDisplay);
				if(current.indexOf("INIT") < 0 && current.indexOf("NC") < 0) surface.setDisplayText(ViewIds.valueDisplay, "      ");
			}
			
			break;
		case 203:
			surface.setLed(ViewIds.page_eq, com[1] == 1 ? Drawables.eq_1 : Drawables.eq_0, com[1]);
			if(com[1] > 0){
				surface.setDisplayText(ViewIds.pNameDisplay, "Markers");
				surface.setMode(203);
				surface.setDisplayText(ViewIds.valueDisplay, "      ");
			}
			
			break;
		default: 
			break;
		}
		}catch(Exception e){
			return false;
		}		
		// Unknown page ids still return true. Only surfaceMode 6 or an exception gives false.
		return true;
	}
	
	
	@Override
	protected boolean handleSwitch(int control, boolean isShift, int cmd){
		if(surfaceMode == 6) return false;
		if(isShift){
			if(cmd == 0){
				// The current value text is saved into label before the meter overwrites it.
				try{ label = surface.getViewText(ViewIds.valueDisplay); }catch(Exception e){}
				// Only on page 200: the meter pattern index is the channel value divided by 102.4,
				// rounded up. For example, 512 gives 5.
				try{ if(surface.getPage() == 200) surface.setDisplayText(ViewIds.valueDisplay, meterPatterns[(int)Math.ceil(ObjectTunnel.getChannelValue(control, true) / 102.4f)]);}catch(Exception e){}
			}else if(cmd == 1){
				setButtonState(control, false);
			}else if(cmd == 2){
				// The device position is reset before the button press is simulated.
				surface.onDeviceMoved(-1, 0);
				surface.pressButton(control, true);
			}
		}
		return true;
	}
	
	
	@Override
	protected int getBaseIndex() {
		// Rounds layout down to its group of four, e.g. 6 gives 4; the markers page and the plugin
		// page with vlmTrack always start at 0.
		return surface.getPage() == 203 || (surface.getPage() == 202 && vlmTrack) ? 0 : layout / 4 * 4;
	}
			
	@Override
	protected boolean isHandled(int m){
		// Always reports modes as unhandled.
		return false;
	}
	
	@Override
	boolean onTrackSelected(int[] value, boolean isRef, boolean isPressed){
		// Only updates carrying bit value 8 in value[1] with a positive value[2] move the layout
		// to slot value[0]. Returning false lets other handlers see the event too.
		if((value[1] & 8) != 0){
			if(value[2] > 0) layout = value[0];
		}
		return false;
	}
	
	protected boolean sendResetPulses(int m){
		if(device == null) return false;
	
		// Surface mode 2 skips the pulses but still reports success.
		if(surfaceMode == 2) return true;
		// Four press-and-release pairs of input 310, the same input handleTriple uses for a
		// negative bank step, sent 100 ms apart. This blocks the calling thread for about 400 ms.
		for(int i=0;i<4;i++){
			device.setInput(310, 1); device.setInput(310, 0);
			try{
				Thread.currentThread().sleep(100);
			}catch(InterruptedException ie){}
		}		
		return true;
	}
	
	boolean handleText(int which, String s){
		try{
			switch(which){
			case 0:
				surface.parseLabels(0, s, -1);
				// vlmTrack is recomputed from every new label row, so it never outlives the row
				// that set it.
				vlmTrack = false;
				if(surface.getPage() == 202 && s.indexOf("Vlm &") != -1){ 
					vlmTrack = true;
					surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[0].trim());
				}else if(surface.getPage() != 203) surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[layout].trim());
				surface.handleDeviceList((active ? pendingId / 4 * 4 : getBaseIndex()), null, surface.getLabelRow(0), layout);
				// A slot left by a bank wrap in handleTriple is named and selected as soon as the
				// new bank's labels arrive.
				if(pendingValue != -1){
					surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[pendingValue]);
					setButtonState(pendingValue, false);
				}
				
				break;
			case 1:
				surface.parseLabels(2, s, -1);
				if(surface.getSelectedPort() != -1){
					// Each column is 7 characters wide. For example, port 2 shows characters 14 to
					// 20 of s. While active, pendingId picks the column instead.
					surface.setDisplayText(ViewIds.valueDisplay, s.substring((active ? pendingId : surface.getSelectedPort()) * 7, (active ? pendingId : surface.getSelectedPort()) * 7 + 7));
				}
				
				break;
			case 2:
				surface.setDisplayText(ViewIds.assignmentDisplay, s);
				break;
			default:
				return false;
			}
		}catch(Exception e){
			return false;
		}
		return true;
	}

	@Override
	boolean handleHalfPot(int[] pos) {
		// Only in surfaceMode 0 and for slots 0..7.
		if(surfaceMode != 0) return false;
		if(pos[0] > 7) return false;
		if(surface.getPage() == 200 && (pos[0] == layout || pos[0] == surface.getSelectedPort())){
			// The meter pattern index is the low nibble minus 1, floored at 0. For example, 0x35
			// gives 4. The method returns false in every case.
			surface.setDisplayText(ViewIds.valueDisplay, meterPatterns[Math.max(0, (pos[1] & 0xf) - 1)]);
			return false;
		}
		return false;
	}
	
	boolean isConnected(){
		if(device == null) return false;
		int i = 0;
		
		try{
			int l = 0;
			// Alternates channel state 0 and 1 every 500 ms until ObjectTunnel.connected is set.
			// After 31 attempts, about 15 seconds, it gives up with an alert.
			while(!ObjectTunnel.connected){
				device.setChannelState(l != 0 ? 1 : 0, 8, 1);
				device.setChannelState(l != 0 ? 1 : 0, 8, 0);
				l ^= 1;
				try{
					Thread.sleep(500);
				}catch(InterruptedException ie){
					
				}
				i++;
				if(i > 30) break;
			}
			if(i > 30){
				 surface.showAlert("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
				return false;
			}
			
			// Pulses param 202 and then 200 with short pauses, so the surface ends up on page 200.
			// A bank step on input 311 follows.
			device.setParam(202, 1);
			try{
				Thread.sleep(20);
			}catch(InterruptedException ie){}
			device.setParam(202, 0);
			try{
				Thread.sleep(50);
			}catch(InterruptedException ie){}
			device.setParam(200, 1);
			try{
				Thread.sleep(20);
			}catch(InterruptedException ie){}
			device.setParam(200, 0);
			device.setInput(311, 1);
			device.setInput(311, 0);
			
			// The reset pulses follow, then slot 0 is selected.
			sendResetPulses(-1);
			setButtonState(0, false);
			
		}catch(Exception e){
			return false;
		}
		
		return true;
	}

}

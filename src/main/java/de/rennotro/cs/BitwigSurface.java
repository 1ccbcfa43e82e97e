/*
 * Maps a controller surface's keys, page buttons and stepping groups onto numbered DAW commands,
 * and turns messages coming back from the DAW into LED images, button styles and display texts.
 * Input arrives through the overridden handlers, each returning whether it took the event; all
 * outgoing traffic goes through the DeviceController passed to the constructor. isConnected waits
 * for ObjectTunnel.connected, then selects pages and asks for a refresh. Handlers share inherited
 * state such as layout, pendingValue, touchFlags and transportFlags, plus presetLoaded, which
 * handleText sets and which changes how handleKey treats page buttons.
 */
package de.rennotro.cs;

import app.device.protocol.DeviceController;

class BitwigSurface extends DawMapper {
    /**
     * Set by handleText whenever a row-0 text arrives, true when that text contains "preset" in
     * any case. While true, handleKey sends page buttons to the current page, or to 403/404 on
     * page 203.
     */
    private boolean presetLoaded;

    /**
     * Step position used by the mix and tp_win keys, kept between 0 and 3. A press advances it,
     * and the release reuses the same value so press and release go to the same command.
     */
    private int mixIndex;

    /**
     * The DAW name and mode are fixed here. The id tables below are read by the handlers, so their
     * lengths and orders are part of those handlers' rules.
     */
    BitwigSurface(DeviceController d2Out, ControlSurface cs)
    {
        super(d2Out, cs);
        dawName = "Bitwig";
        mode = 15;

        // buttonIds, faderIds and knobIds are read in parallel by touchFlags 0..3. handlePage's
        // cases 423, 424, 426 and 427 set touchFlags to the position of their id here, so the
        // three orders must match.
        buttonIds = new int[]{ 423, 424, 426, 427};
        // Indexed by touchFlags like buttonIds: faderIds gives the image for the mix LED, and
        // knobIds gives the LED value index passed to getLedValue. touchFlags 0 uses index 8, and
        // the other three use 9.
        faderIds =new int[]{ Drawables.off_0, Drawables.write_1, Drawables.touch_1, Drawables.latch_1};
        knobIds = new int[]{ 8, 9, 9, 9};
        // Eight rows of labels for the surface's buttons. The rows differ in length, from four
        // entries up to eight.
        labelTable = new String[][]{
                {"SMPTE", "Meters", "Flip", "-"},
                {"Track", "Send", "Pan", "Device", "L_Page", "Page_R"}, 
                {"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8"}, 
                {"L_ Ch.", "Ch. _R", "L_ Bank ", " Bank _R"}, 
                {"Note", "Autom.", "Devices", "Mixer", " ", " ", " ", "Browser"}, 
                {"Shift", " ", "Read", "Write", "Cl. Auto", " ", "Undo"},
                {"BTA", " ", "Touch", "Latch", "Group", "Cancel", "Enter"},
                {" ", " ", "Cycle", " ", "OVR", "Click", "Shuffle"}};
        
        // The order pairs with the page buttons in handleKey, and with pageIds index by index
        // in refreshLeds.
        encoderIds = new int[]{ 200, 202, 201, 203, 204, 205};

        // Only the shift control is listed as lockable.
        lockableIds = new int[]{	
                        ViewIds.csf_shift,
                     };
    }

    /**
     * Gates the device page button behind the "Editor" feature and the five automation buttons
     * behind "Automation". Every other channel is allowed without a check.
     */
    @Override
    protected boolean checkAllowed(int channel, int val) {
        if(channel == ViewIds.csf_plugin || channel == ViewIds.page_plugin) 
            return surface.canUseFeature("Editor", val);
        if(channel == ViewIds.csf_read || channel == ViewIds.csf_write || channel == ViewIds.csf_trim 
           || channel == ViewIds.csf_touch || channel == ViewIds.csf_latch)
            return surface.canUseFeature("Automation", val);
        return true;
    }

    /**
     * direction picks a button group (-1, 0, 1 or 2) and val gives the step sign. state is 1 for
     * press and 0 for release. An unknown direction or a thrown exception returns false.
     */
    @Override
    boolean handleTriple(int direction, int val, int state)
    {
        try {
            // Only a press on a group of -1, 0 or 1, while page 204 or 205 is shown and flagY is
            // set, gets this extra page command. Group 2 never triggers it.
            if(state == 1 && direction <= 1 &&
               (surface.getPage() == 204 || surface.getPage() == 205)
               && flagY) {
                // re-send the current page command first
                sendPageCommand(1);
                sendPageCommand(0);
                try {
                        // The 20 ms pause lets the page command go out before the group's own
                        // input is sent.
                        Thread.currentThread().sleep(20);
                    } catch(InterruptedException ie) {}
            }
        	switch(direction) {
                    case -1:
                    try {
                        // A negative val sends 310 and any other value sends 311. On release,
                        // pendingValue records the current slot only if nothing is pending yet, so
                        // a value set by case 0's wrap is kept.
                        device.setInput((val < 0)?310:311, state);
                        if(state == 0 && pendingValue < 0) pendingValue = layout;
                        return true;
                    } catch(Exception e) {e.printStackTrace(); return false;}

                    case 0:
                    try {
                        // Stepping stays inside slots 0..7, and the new slot is layout+val;
                        // for example, 3 with -1 selects 2. The button is only set on release.
                        if(val < 0 && layout > 0 || val > 0 && layout < 7) {
                            if(state == 0) setButtonState(layout+val, false);
                            return true;
                        } else if(state == 1) {
                            // At either end, a press wraps around. A second wrap while a value is
                            // still pending is refused with false.
                            if(pendingValue >= 0) return false;
                            // Wraps to the far slot: from 0 going down it becomes 7, and from 7
                            // going up it becomes 0.
                            pendingValue = (layout == 7)?0:7;
                            // Sends a full press and release through case -1. On the release,
                            // pendingValue is already set, so case -1 keeps the wrapped slot
                            // instead of overwriting it with layout.
                            handleTriple(-1, val, 1);
                            handleTriple(-1, val, 0);
                        }
                        return true;
                    } catch(Exception e) {e.printStackTrace(); return false;}

                    case 1:
                    try {
                        // A press clears the selection and, unless page 202 is already shown,
                        // sends 202 with -1 first.
                        if(state > 0) {
                            selectedIndex = selectedGroup = 0;
                            if(surface.getPage() != 202) device.setParam(202, -1);
                        }
                        device.setInput((val < 0)?312:313, state);
                        if(state == 0) {
                            // On release, the name for layout is shown from label row 0, and
                            // after 30 ms that slot's button is set again.
                            String t = (surface.getLabelRow(0))[layout];
                            try {
                                surface.setDisplayText(ViewIds.trackNameDisplay, t);
                            } catch(Exception e) {e.printStackTrace();}
                            try {
                                Thread.currentThread().sleep(30);
                            } catch(Exception ie) {}
                            setButtonState(layout, false);
                        }
                        return true;
                    } catch(Exception e) {e.printStackTrace(); return false;}

                    // The same sign rule as case -1, but using inputs 300 and 301. No state is
                    // changed.
                    case 2:
                    try {
                        device.setInput((val < 0)?300:301, state);
                        return true;
                    } catch(Exception e) {e.printStackTrace(); return false;}
            }
        } catch(Exception e) {e.printStackTrace();}
        return false;
    }

    /**
     * Disabled in surfaceMode 6. For pages 200 to 203, p[1] drives the matching page LED, with
     * value 1 picking the lit image. Any positive value also switches the surface mode and sets
     * the page name on the display.
     */
    @Override
    boolean selectPage(int[] p, boolean flagX, boolean flagY)
    {
       if(surfaceMode == 6)
           return false;
	try{
            switch(p[0]) {
                case(200):
                  // Page 200 belongs to page_pan, 201 to page_send, 202 to page_eq and 203 to
                  // page_plugin. This is the same pairing that handleKey uses through encoderIds.
                  surface.setLed(ViewIds.page_pan, (p[1] == 1) ? Drawables.track_1 : Drawables.track_0, p[1]);
                  if(p[1] > 0) {surface.setMode(200); surface.setDisplayText(ViewIds.pNameDisplay, "Track");}
                  break;
                case(201):
                  surface.setLed(ViewIds.page_send, (p[1] == 1) ? Drawables.send_1 : Drawables.send_0, p[1]);
                  if(p[1] > 0) {surface.setMode(201); surface.setDisplayText(ViewIds.pNameDisplay, "Sends");}
                  break;
                case(202):
                  surface.setLed(ViewIds.page_eq, (p[1] == 1) ? Drawables.pan_1 : Drawables.pan_0, p[1]);
                  if(p[1] > 0) {surface.setMode(202); surface.setDisplayText(ViewIds.pNameDisplay, "Pan");}
                  break;

                case(203):
                  surface.setLed(ViewIds.page_plugin, (p[1] == 1) ? Drawables.plugin_1 : Drawables.plugin_0, p[1]);
                  if(p[1] > 0) {surface.setMode(203); surface.setDisplayText(ViewIds.pNameDisplay, "Device");}
                  break;
            }
            // Any other page number is also reported as handled. Only a thrown exception returns
            // false.
            return true;
        } catch(Exception e) {return false;}
    }

    /**
     * Acts only while midiActivity is in mode 1. Inputs 500, 501 and 511 set or clear bits 1, 2
     * and 4 of transportFlags. For example, 501 with p[1]=0 clears bit 2 and restyles tp_out.
     */
    @Override
    boolean handleTransport(int[] p, boolean flagX, boolean flagY)
    {
        if(midiActivity != null && midiActivity.activityMode == 1) {
            if(p[0] == 500) {
                if(p[1] > 0) transportFlags |= 1;
                    else transportFlags &= ~1;
                midiActivity.setButtonStyle(ViewIds.tp_in, -1, p[1]);
                return true;
            } else if(p[0] == 501) {
                if(p[1] > 0) transportFlags |= 2;
                    else transportFlags &= ~2;
                midiActivity.setButtonStyle(ViewIds.tp_out, -1, p[1]);
                return true;
            } else if(p[0] == 511) {
                if(p[1] > 0) transportFlags |= 4;
                    else transportFlags &= ~4;
                // The bit is always updated, but tp_bta is restyled only when isKeyAllowed(0)
                // holds. handlePage covers the opposite case.
                if(midiActivity.isKeyAllowed(0))
                    midiActivity.setButtonStyle(ViewIds.tp_bta, -1, p[1]);
                return true;
             }
        }
        return false;
    }

    @Override
    protected boolean acceptsKey(int c)
    {
         // Codes 2 and 256 are always accepted. All others are left to the parent class.
         return (c == 2 || c == 256)?true: super.acceptsKey(c);
    }

    @Override
    protected void applyMode(int md)
    {
    	try{
           super.applyMode(md);
           // Mode 0 resets the four page LEDs to their off images. The value -1 is passed as each
           // LED's value.
           if(md == 0) {
                surface.setLed(ViewIds.page_pan, Drawables.track_0, -1);
                surface.setLed(ViewIds.page_eq, Drawables.pan_0, -1);
                surface.setLed(ViewIds.page_instr, Drawables.m_up_single_0, -1);
                surface.setLed(ViewIds.page_track, Drawables.m_down_single_0, -1);
           }
        } catch(Exception e) {}
    }

    @Override
    protected boolean runPulseSequence(int key)
    {
        try {
            switch(key) {
                case 0: device.setCommandState(430, 1);
                    device.setCommandState(430, 0);
                    break;
                // Key 1 sends 430 as timed commands with 419. Keys 0, 2 and 3 send an immediate
                // press and release of 430, 432 and 431.
                case 1: device.sendTimedCommand(430, 1, 419);
                    device.sendTimedCommand(430, 0, 419);
                    break;
                case 2:device.setCommandState(432, 1);
                    device.setCommandState(432, 0);
                    break;
                case 3: device.setCommandState(431, 1);
                    device.setCommandState(431, 0);
                    break;
                 }
         } catch(Exception e) {}
        // Returns true for every key, including unknown keys and failed sends.
        return true;
    }

    /**
     * Blocks the calling thread, for up to about 15.5 s while waiting and then at least another
     * 290 ms. It returns false on timeout or on any exception.
     */
    @Override
    boolean isConnected()
    {
        try {
		int toggle = 0;
		int loop = 0;
		// Pings channels 0 and 1 in turn every 500 ms until ObjectTunnel.connected is set. The break at
		// loop 31 allows about 15.5 s before the alert.
		while(!ObjectTunnel.connected) {
			device.setChannelState(toggle, 8, 1);
                        device.setChannelState(toggle, 8, 0);
			toggle ^= 1;
			try{Thread.sleep(500);} catch(InterruptedException ie) {}
			if(++loop > 30) break;
		}
		if(loop > 30) {surface.showAlert("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup."); return false;}

                // Presses and releases page 202 and then page 200, with short pauses between, so
                // page 200 ends up selected.
                device.setParam(202, 1);
                try{Thread.sleep(20);} catch(InterruptedException ie) {}
                device.setParam(202, 0);
                try{Thread.sleep(50);} catch(InterruptedException ie) {}
                device.setParam(200, 1);
                try{Thread.sleep(20);} catch(InterruptedException ie) {}
                device.setParam(200, 0);

                // A press and release of input 311, then a refresh and selection of slot 0, bring
                // the labels and the selected button into step with the DAW.
                device.setInput(311, 1);
                device.setInput(311, 0);
                
		sendRefresh(-1);

		setButtonState(0, false);

        } catch(Exception e) {return false;}
	return true;
    }

    /**
     * The argument is ignored. Without a device this returns false. In surfaceMode 2 it returns
     * true without sending anything.
     */
    protected boolean sendRefresh(int nothing)
    {
        if(device == null) return false;
        if(surfaceMode == 2) return true;

        // Sends two press-and-release pairs of input 310, each followed by a 100 ms pause, so the
        // call blocks for about 200 ms.
        for (int p = 0; p < 2; p++) {
                device.setInput(310, 1);
                device.setInput(310, 0);
                try{Thread.currentThread().sleep(100);} catch(InterruptedException ie) {}
        }
        return true;
    }

    /**
     * Sends set to whichever page the surface currently shows. Errors are swallowed, so the result
     * is always true.
     */
    protected boolean sendPageCommand(int set)
    {
    	try{device.setParam(surface.getPage(), set);} catch(Exception e) {}
    	return true;
    }

    @Override
    int getBaseIndex()
    {
        // Page 203 always starts at 0. Other pages round layout down to a multiple of four, so
        // 6 gives 4.
        return (surface.getPage() == 203)?0:((layout/4)*4);
    }

    /**
     * Returns true when the control was handled or deliberately consumed, and false when the
     * caller should treat it as unhandled. Any exception also gives false.
     */
    @Override
    boolean handleKey(int control, int val, boolean flagX, boolean flagY)
    {
	try{
            // rec with flagY is left unhandled, and a refused feature or a release is consumed.
            // ObjectTunnel.transportStates[4] then chooses between a 504 step and 503 with the pressed value.
            if(control == ViewIds.rec || control == ViewIds.tp_rec || control == ViewIds.bt_rec || control == ViewIds.ft3) {
                if(control == ViewIds.rec && flagY) return false;
                if(!checkFeature("Recording", val)) return true;
                if(val == 0) return true;
                if(ObjectTunnel.transportStates[4] <= 0) {device.setChannelOn(504, 1); device.setChannelOn(504, 0);}
                else {device.setChannelOn(503, val); device.setChannelOn(503, 0);}
                return true;
            } else if(control == 302) {
                // With flagY, 302 and 303 go out as timed commands with 419; otherwise they go out
                // as plain inputs.
                if(flagY) device.sendTimedCommand(302, val, 419);
                else device.setInput(302, val);
                return true;
            } else if(control == 303) {
                if(flagY) device.sendTimedCommand(303, val, 419);
                else device.setInput(303, val);
                return true;
            } else if(control == ViewIds.mix || control == ViewIds.fa2 || control == ViewIds.fa3) {
                // fa3 always takes the automation path. mix and fa2 take it only with flagY. A
                // press steps touchFlags through 0 to 3 and wraps, so from 3 it becomes 0, and the
                // command is buttonIds at that position.
                if(flagY || control == ViewIds.fa3) {
                    if(!checkFeature("Automation", val)) return true;
                    if(val == 1) {touchFlags = (touchFlags + 1)%4;}
                    device.setCommandState(buttonIds[touchFlags], val);
                } else if(flagX) device.setCommandState(421, val);
                    
                else {
                        // For example, with mixIndex 1 a press makes it 2 and sends 413, and the
                        // release sends 413 with 0. After 3 it wraps to 0.
                        if(val == 1) ++mixIndex;
                        if(mixIndex > 3) mixIndex = 0;
                        device.setCommandState((mixIndex == 0)?414:(mixIndex==1)?412:((mixIndex==2)?413:414), val);
                }
                return true;
            } else if(control == ViewIds.page_plugin || control == ViewIds.page_pan || control == ViewIds.page_eq
            	   || control == ViewIds.page_send || control == ViewIds.page_instr || control == ViewIds.page_track) {
                if(val == 1) {
                    // Maps the button to an encoderIds position: page_eq 1 (page 202), page_send 2
                    // (201), page_plugin 3 (203), page_instr 4 (204), page_track 5 (205), and
                    // page_pan 0 (200).
                    int s = (control == ViewIds.page_eq) ? 1 : ((control == ViewIds.page_send) ? 2 : 
                      ((control == ViewIds.page_plugin) ? 3 : ((control == ViewIds.page_instr) ? 4 : ((control == ViewIds.page_track) ? 5 : 0))));
                    surface.setTargetPage(encoderIds[s]);
                }
                // The target page is recorded before the permission check, so even a refused
                // button changes the target page.
                if(!checkAllowed(control, val)) return true;
                
                // Sends to the current page when a preset is loaded, or when the target is already
                // shown. A release does not count if the previous page differs, so that release
                // goes down the page-change branch instead.
                if(presetLoaded || (surface.getPage() == surface.getTargetPage()
                   && !(val == 0 && surface.getPreviousPage() != surface.getPage()))) {
                    if((control == ViewIds.page_instr  || control == ViewIds.page_track) && surface.getPage() == 203 && presetLoaded) {
                        device.setCommandState((control == ViewIds.page_instr) ? 403 : 404, val);
                        return true;
                    } else {
                        sendPageCommand(val);
                    }
                } else {
                    if(val > 0) {
                        selectedGroup = selectedIndex = 0;
                        if(active) setPending(-1);
                    }
                    // A release with target 0 is sent to the current page. Every other case goes
                    // to the target page. On a press, the device list and device position are then
                    // reset.
                    int page = (val == 0 && surface.getTargetPage() == 0) ? surface.getPage() : surface.getTargetPage();
                    device.setParam(page, val);
                    if(val > 0) {
                        surface.handleDeviceList(0, null, null, layout);
                        surface.onDeviceMoved(-1, 0);
                    }
                }
                return true;
            } else if(control == ViewIds.tp_locl) {
                device.setCommandState(509, val);
               return true;
            } else if(control == ViewIds.tp_locr) {
                device.setCommandState(510, val);
                return true;
            } else if(control == ViewIds.ft1 || control == ViewIds.fa1) {
                device.setChannelOn(500, val);
                return true;
            } else if(control == ViewIds.fa4 || control == ViewIds.ft5) {
                device.setChannelOn(501, val);
                return true;
            } else if(control == ViewIds.tp_in) {
                device.sendTimedCommand(500, val, 419);
                return true;
            } else if(control == ViewIds.tp_out) {
                device.sendTimedCommand(501, val, 419);
                return true;
            } else if(control == ViewIds.tp_bta) {
                // Without flagY, tp_bta sends 511. With flagY, it sends 421, the same command that
                // flagX sends for the mix keys.
                if(!flagY) device.setCommandState(511, val);
                else device.setCommandState(421, val);
                return true;
            } else if(control == ViewIds.tp_win) {
                if(val == 1) ++mixIndex;
                if(mixIndex > 3) mixIndex = 0;
                device.setCommandState((mixIndex == 0)?414:(mixIndex==1)?412:((mixIndex==2)?413:414), val);
                return true;
            } else if(control == ViewIds.tp_scrub) {
                device.setCommandState(419, val);
                return true;
            } else if(control == ViewIds.bt_locl) {
                // With neither flag, bt_locl and bt_locr send timed commands 500 and 501. With
                // flagY only, they send 509 and 510. With flagX, the control is left unhandled.
                if(!flagY && !flagX) device.sendTimedCommand(500, val, 419);
                else if(flagY && !flagX) device.setCommandState(509, val);
                else return false;
                return true;
            } else if(control == ViewIds.bt_locr) {
                if(!flagY && !flagX) device.sendTimedCommand(501, val, 419);
                else if(flagY && !flagX) device.setCommandState(510, val);
                else return false;
                return true;
            }
            return false;
        } catch(Exception e) {return false;}    
    }

    /**
     * Disabled in surfaceMode 6. Returns false for unknown page numbers, for touch cases in
     * surfaceMode 0 without flagY, and for 509, 510 and 511 outside activity mode 1.
     */
    @Override
    boolean handlePage(int[] p, boolean flagX, boolean flagY)
    {
        try{
            if(surfaceMode == 6) return false;
            switch(p[0]) {
                case 423: {
                    // Only a press changes touchFlags. A release still redraws using the mode
                    // already stored.
                    if(p[1] > 0) touchFlags = 0;
                    // In surfaceMode 0, the mix LED is redrawn only with flagY. In other modes,
                    // the floating panel's fa3 is updated only on a press.
                    if(surfaceMode == 0) {
                        if(!flagY) return false;
                        surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
                    } else {
                        if(midiActivity != null && midiActivity.getFloatingPanel() != null && p[1] > 0)
                            midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
                    }
                    return true;
                }
                case 424: {
                    if(p[1] > 0) touchFlags = 1;
                    if(surfaceMode == 0) {
                        if(!flagY) return false;
                        surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
                    } else {
                        if(midiActivity != null && midiActivity.getFloatingPanel() != null && p[1] > 0)
                            midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
                    }
                    return true;
                }
                case 426: {
                    if(p[1] > 0) touchFlags = 2;
                    if(surfaceMode == 0) {
                        if(!flagY) return false;
                        surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
                    } else {
                        if(midiActivity != null && midiActivity.getFloatingPanel() != null && p[1] > 0)
                            midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
                    }
                    return true;
                }
                case 427: {
                    if(p[1] > 0) touchFlags = 3;
                    if(surfaceMode == 0) {
                        if(!flagY) return false;
                        surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
                    } else {
                        if(midiActivity != null && midiActivity.getFloatingPanel() != null && p[1] > 0)
                            midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
                    }
                    return true;
                }
                // 509 and 510 only restyle the transport locate buttons, and only while the
                // activity is in mode 1.
                case 509: {
                    if(midiActivity != null && midiActivity.activityMode == 1) {
                        midiActivity.setButtonStyle(ViewIds.tp_locl, -1, p[1]);
                        return true;
                    } else return false;
                }
                case 510: {
                    if(midiActivity != null && midiActivity.activityMode == 1) {
                        midiActivity.setButtonStyle(ViewIds.tp_locr, -1, p[1]);
                        return true;
                    } else return false;
                }
                case 511:
                    if(midiActivity != null && midiActivity.activityMode == 1) {
                        if(p[1] > 0) transportFlags |= 4;
                           else transportFlags &= ~4;
                        // The tp_bta style is set here only while the transport screen's shift is off;
                        // handleTransport sets it only while shift is on.
                        if(!midiActivity.isKeyAllowed(0))
                            midiActivity.setButtonStyle(ViewIds.tp_bta, -1, p[1]);
                        return true;
                     } else return false;
            }                                 
        } catch(Exception e) {e.printStackTrace();}
	return false;
    }

    /**
     * row 0 draws the plain mix image or the font image, at LED value index 8. row 1 draws the
     * current touch mode. row 2 lights the current page's button.
     */
    @Override
    protected void refreshLeds(int row, boolean isFont)
    {
        try{
            if(row == 0) {
                surface.setLed(ViewIds.mix, isFont?Drawables.m_back_to:Drawables.mix_0, surface.getLedValue(8));
            } else if(row == 1) {
                 surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
            } else if(row == 2) {                
                 // pageIds is read at each encoderIds position, so it needs at least six entries.
                 // Otherwise the exception is swallowed and the remaining LEDs are skipped.
                 for(int e = 0; e < encoderIds.length; e++) {
                     if(surface.getPage() == encoderIds[e])
                         surface.setLed(pageIds[e], -1, surface.getLedValue(9));
                     else
                          surface.setLed(pageIds[e], -1, surface.getLedValue(8));
                 }
            }
        } catch(Exception e) {}
    }

    /**
     * Adopts p[0] as the current slot only when bit value 8 of p[1] is set and p[2] is positive.
     * It always returns false.
     */
    @Override
    boolean onTrackSelected(int[] p, boolean flagX, boolean flagY)
    {
        // For example, p = {5, 9, 1} sets layout to 5, while p = {5, 1, 1} leaves it unchanged.
        if(((p[1]) & 8) != 0 && p[2] > 0) {
            layout = p[0];
        }
        return false;
    }

    /**
     * idx 0 carries track labels, idx 1 carries values in 7-character fields, and idx 2 carries
     * assignment text. Any exception, such as an index beyond a label row or text, is swallowed
     * and returns false.
     */
    @Override
    boolean handleText(int idx, String text)
    {
        try{
            switch(idx) {
                case 0: {
                    surface.parseLabels(0, text, -1);
                    surface.setDisplayText(ViewIds.trackNameDisplay, (surface.getLabelRow(0))[layout].trim());
                    // While active, the list starts at pendingId rounded down to a multiple of
                    // four. Otherwise getBaseIndex decides the start.
                    surface.handleDeviceList((active)?((pendingId/4)*4):getBaseIndex(), null, surface.getLabelRow(0), layout);

                    // A pending slot overrides the display and button set just above.
                    if(pendingValue != -1) {
                        surface.setDisplayText(ViewIds.trackNameDisplay, (surface.getLabelRow(0))[pendingValue]);
                        setButtonState(pendingValue, false);
                    }
                    // The match ignores case. This flag changes how the page buttons act in
                    // handleKey.
                    presetLoaded = text.toLowerCase().indexOf("preset") != -1;
                    if(presetLoaded) {
                        // Shows the text after its first colon. If there is no colon, indexOf
                        // gives -1, so the whole text follows "Pr.:".
                        surface.setDisplayText(ViewIds.trackNameDisplay, "Pr.:"+ text.substring(text.indexOf(":")+1).trim());
                    }
                    // The session is stopped when the text contains this phrase in any case.
                    if(text.toLowerCase().indexOf("exit bitwig studio") != -1) surface.onSessionStopped();
                    return true;
                }
                case 1: {
                    surface.parseLabels(2, text, -1);
                    if(surface.getSelectedPort() != -1) {
                        // Field index times 7. For example, port 2 gives characters 14 to 20.
                        int st = ((active)?pendingId:surface.getSelectedPort())*7;
                        surface.setDisplayText(ViewIds.valueDisplay, text.substring(st,st+7));
                    }
                    return true;
                }
                case 2:  {
                    // Kept in placeholder as well as shown on the assignment display.
                    placeholder = text;
                    surface.setDisplayText(ViewIds.assignmentDisplay, placeholder);
                    return true;
                }
            }
        } catch(Exception e) {}
        return false;
    }

    /**
     * Four fixed option labels, the same for every state.
     */
    @Override
    protected CharSequence[] getOptions()
    {
         return new CharSequence[] {"Undo", "Redo", "Enter", "Cancel"};
    }

    /**
     * Never repeats, whatever index is passed.
     */
    @Override
    protected boolean isRepeating(int i)
    {
    	return false;
    }
}

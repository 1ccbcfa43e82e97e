/*
 * Translates control-surface input into device commands for a DAW, and turns the DAW's feedback
 * (page changes, automation modes, transport states and text lines) into LEDs, display text and
 * labels. Key and switch handlers share state with the feedback handlers: touchFlags picks the
 * automation mode, surfaceToggle alternates the mix command, layout holds the selected track
 * within a bank of eight, and pendingValue holds the track to select once new labels arrive.
 * isConnected must run first: it blocks while it pings the DAW, then selects the pan page and
 * requests a refresh. Most methods swallow exceptions and report the event as handled or not
 * through their boolean result.
 */
package de.rennotro.cs;

import app.device.protocol.DeviceController;

class MixbusMapper extends DawMapper {
    /**
     * When set, selecting the pan page rebuilds the device list from the track names. Both
     * selectPage and handleText clear it.
     */
    private boolean panPending;

    MixbusMapper(DeviceController midiActivity, ControlSurface controlSurface) {
        super(midiActivity, controlSurface);

        dawName = "Mixbus";
        mode = 0x10;

        // Order matters: handleKey picks from this array by index and refreshLeds pairs it
        // with pageIds.
        encoderIds = new int[] { 202, 204, 201, 203, 205, 200 };
        // Automation mode commands, indexed by touchFlags 0..3. handlePage maps feedback back to
        // the same index: 423 gives 0, 428 gives 1, 426 gives 2 and 424 gives 3.
        buttonIds = new int[] { 423, 428, 426, 424 };
        // Drawable for the mix LED for each automation mode. It runs parallel to buttonIds and is
        // indexed by touchFlags.
        faderIds = new int[] { Drawables.read_0, Drawables.off_0, Drawables.touch_0, Drawables.write_1 };
        // LED value keys, parallel to faderIds. They are passed to surface.getLedValue for the
        // same touchFlags index.
        knobIds = new int[] { 0x9, 0x8, 0x9, 0x9 };

        lockableIds = new int[] {
            ViewIds.csf_shift, ViewIds.csf_option, ViewIds.csf_alt, ViewIds.csf_control
        };
        groupTable[6][4] = 2;
    }
    
    @Override
    protected boolean acceptsKey(int keyCode) {
        switch (keyCode) {
            case 1 : return false;
            case 2 :
            case 256 : return true;
            default : return super.acceptsKey(keyCode);
        }
    }

    @Override
    @SuppressWarnings({"SimplifiableIfStatement"})
    protected boolean checkAllowed(int id, int value) {
        // Editor, automation and save ids are gated by the named feature. Any id not listed here
        // is allowed.
        if (id == ViewIds.csf_track || id == ViewIds.csf_send || id == ViewIds.csf_plugin
                || id == ViewIds.csf_instr) return surface.canUseFeature("Editor", value);
        if (id == ViewIds.csf_read || id == ViewIds.csf_write
                || id == ViewIds.csf_latch) return surface.canUseFeature("Automation", value);
        if (id == ViewIds.csf_save || id == ViewIds.csf_undo) return surface.canUseFeature("Save functionality", value);
        return true;
    }

    @Override
    boolean selectPage(int[] data, boolean relPos, boolean hasLabels) {
        // data[0] is the page command and data[1] its state. The "_1" drawable is used only when
        // data[1] is exactly 1, but any positive state switches the mode and display. For example
        // {202, 1} lights the pan LED, sets mode 202 and shows "Pan". An exception, such as data
        // having fewer than two entries, returns false.
        if (surfaceMode == 6) return false;
        try {
            switch (data[0]) {
                case 200:
                    surface.setLed(ViewIds.page_track, (data[1] == 1) ? Drawables.track_1 : Drawables.track_0, data[1]);
                    if (data[1] > 0) {
                        surface.setMode(200);
                        surface.setDisplayText(ViewIds.pNameDisplay, "Tr.Params");
                    }
                    break;
                case 201:
                    surface.setLed(ViewIds.page_send, (data[1] == 1) ? Drawables.send_1 : Drawables.send_0, data[1]);
                    if (data[1] > 0) {
                        surface.setDisplayText(ViewIds.pNameDisplay, "Sends");
                        surface.setMode(201);
                    }
                    break;
                case 202:
                    surface.setLed(ViewIds.page_pan, (data[1] == 1) ? Drawables.pan_1 : Drawables.pan_0, data[1]);
                    if (data[1] > 0) {
                        // The first argument is the start of layout's bank of four tracks, so
                        // layout 5 gives 4 and layout 2 gives 0.
                        if (panPending)
                            surface.handleDeviceList((layout > 3) ? 4 : 0, ObjectTunnel.getTrackNames(true),
                                    surface.getLabelRow(0), layout);
                        panPending = false;
                        surface.setMode(202);
                        surface.setDisplayText(ViewIds.pNameDisplay, "Pan");
                    }
                    break;
                case 203:
                    surface.setLed(ViewIds.page_plugin, (data[1] == 1) ? Drawables.plugin_1 : Drawables.plugin_0, data[1]);
                    if (data[1] > 0) {
                        surface.setDisplayText(ViewIds.pNameDisplay, " - ");
                        surface.setMode(203);
                    }
                    break;
                case 204:
                    if (data[1] > 0) {
                        surface.setDisplayText(ViewIds.pNameDisplay, "EQ");
                        surface.setMode(204);
                    }
                    surface.setLed(ViewIds.page_eq, (data[1] == 1) ? Drawables.eq_1 : Drawables.eq_0, data[1]);
                    break;
                case 205:
                    surface.setLed(ViewIds.page_instr, (data[1] == 1) ? Drawables.instr_1 : Drawables.instr_0, data[1]);
                    if (data[1] > 0) {
                        surface.setDisplayText(ViewIds.pNameDisplay, "Compressor");
                        surface.setMode(205);
                        // Only the compressor page resets the moved device.
                        surface.onDeviceMoved(-1, 0);
                    }
                    break;
                default:
                    break;
            }
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Exceptions from the base class or the LED call are dropped, so a failure here never reaches
     * the caller.
     */
    @Override protected void applyMode(int mode) {
        try {
            super.applyMode(mode);
            if (mode == 0) surface.setLed(ViewIds.page_instr, Drawables.instr_1, -1);
        } catch (Exception e) { } // ignore
    }

    protected boolean sendRefresh(final int ln) {
        // A missing device reports failure. Surface mode 2 reports success without sending
        // anything.
        if (device == null) return false;
        if (surfaceMode == 2) return true;
        // Pulses input 310 twice, each as a 20 ms press followed by a 100 ms pause, so the calling
        // thread blocks for about 240 ms.
        for (int i = 0; i < 2; i++) {
            device.setInput(310, 1);
            try { Thread.sleep(20); } catch (InterruptedException e) {} // ignore
            device.setInput(310, 0);
            try { Thread.currentThread().sleep(100); } catch (InterruptedException e) {} // ignore
        }
        return true;
    }

    @Override
    protected boolean runPulseSequence(int ln) {
        switch(ln){
            case 0 :
                try {
                    device.setCommandState(429, 1);
                    device.setCommandState(429, 0);
                } catch (Exception e) {
                } return true;
            case 1 :
                try {
                    device.setCommandState(430, 1);
                    device.setCommandState(430, 0);
                } catch (Exception e) {
                } return true;
            case 2 :
                try {
                    device.setCommandState(431, 1);
                    device.setCommandState(431, 0);
                } catch (Exception e) {
                } return true;
            case 3 :
                try {
                    device.setCommandState(432, 1);
                    device.setCommandState(432, 0);
                } catch (Exception e) {
                } return true;
            default : return true;
        }
    }

    /**
     * Returns true when the key was handled here and false when it was not. Any exception returns
     * false.
     */
    @Override boolean handleKey(final int id, int value, boolean global, boolean shift) {
        try {
            if (id == ViewIds.solo) {
                if (global) {
                    device.setCommandState(511, value);
                    return true;
                }
                return false;
            }
            if (id == ViewIds.fa2 || id == ViewIds.mix) {
                if (!shift) {

                    // The toggle flips only on press, so the matching release goes to the same
                    // command. Starting from false, a non-global press flips it to true and sends
                    // 403 with 1, and the release sends 403 with 0. A global press always uses
                    // 405.
                    if (value == 1) surfaceToggle = !surfaceToggle;
                    if (surfaceToggle)
                        device.setCommandState((global) ? 405 : 403, value);
                    else
                        device.setCommandState((global) ? 405 : 404, value);
                } else {
                    // A denied feature still counts as handled. Each press advances touchFlags
                    // 0→1→2→3→0, and the release sends the same buttonIds entry with 0.
                    if (!checkFeature("Automation", value)) return true;
                    if (value == 1) {
                        touchFlags++;
                        if (touchFlags > 3) touchFlags = 0;
                    }
                    device.setCommandState(buttonIds[touchFlags], value);
                }
                return true;
            }
            if (id == ViewIds.page_plugin || id == ViewIds.page_instr || id == ViewIds.page_eq
                    || id == ViewIds.page_pan || id == ViewIds.page_send || id == ViewIds.page_track) {
                // The pan page keeps idx 0. Through encoderIds each page gets its own command: pan
                // 202, eq 204, send 201, plugin 203, instr 205, track 200. These match the page
                // cases in selectPage.
                int idx = 0;
                if (value == 1) {
                    if (id == ViewIds.page_eq) idx = 1;
                    else if (id == ViewIds.page_send) idx = 2;
                    else if (id == ViewIds.page_plugin) idx = 3;
                    else if (id == ViewIds.page_instr) idx = 4;
                    else if (id == ViewIds.page_track) idx = 5;
                    surface.setTargetPage(encoderIds[idx]);
                }
                // A page blocked by the demo limit is swallowed as handled.
                if (!surface.checkDemoLimit(surface.getTargetPage(), value)) return true;
                // On release, a target page of 0 falls back to the current page, so the release
                // goes to the page that is active.
                if (value == 0 && surface.getTargetPage() == 0)
                    device.setParam(surface.getPage(), value);
                else device.setParam(surface.getTargetPage(), value);
                return true;
            } else if (id == ViewIds.tp_locl || id == ViewIds.fa1  || id == ViewIds.ft1) {
                if (!shift) {
                    // Command 507 is held around 500: it is set before the press and cleared after
                    // the release, so 500 is always sent while 507 is active.
                    if (value == 1) device.setCommandState(507, 1);
                    device.setCommandState(500, value);
                    if (value == 0) device.setCommandState(507, 0);
                } else
                    device.setCommandState(508, value);
                return true;
            }
            else if (id == ViewIds.tp_locr || id == ViewIds.fa4  || id == ViewIds.ft5) {
                if (!shift) {
                    if (value == 1) device.setCommandState(507, 1);
                    device.setCommandState(501, value);
                    if (value == 0) device.setCommandState(507, 0);
                } else
                    device.setCommandState(509, value);
                return true;
            }
            else if (id == ViewIds.tp_in) {
                if (!shift) {
                    device.sendTimedCommand(508, value, 419);
                } else {
                    // The same hold pattern as above, but with 506 as the held command.
                    if (value == 1) device.setCommandState(506, 1);
                    device.setCommandState(500, value);
                    if (value == 0) device.setCommandState(506, 0);
                }
                return true;
            }
            else if (id == ViewIds.tp_out) {
                if (!shift) {
                    device.sendTimedCommand(509, value, 419);
                } else {
                    if (value == 1) device.setCommandState(506, 1);
                    device.setCommandState(501, value);
                    if (value == 0) device.setCommandState(506, 0);
                }
                return true;
            }
            else if (id == ViewIds.tp_bta) {
                if (!shift) {
                    device.setCommandState(510, value);
                } else {
                    device.setCommandState(506, value);
                }
                return true;
            }
            else if (id == ViewIds.tp_win) {
                if (!shift) {
                    // Here the toggle flips on any positive value, and true maps to 404, the
                    // opposite of the mix key's non-global mapping.
                    if (value > 0) surfaceToggle = !surfaceToggle;
                    device.setCommandState((surfaceToggle) ? 404 : 403, value);
                } else {
                    // Shift+window is left unhandled so the caller can process it.
                    return false;
                }
                return true;
            }
            else if (id == ViewIds.fa3) {
                if (value == 1) {
                    touchFlags++;
                    if (touchFlags > 3) touchFlags = 0;
                }
                device.setCommandState(buttonIds[touchFlags], value);
                return true;
            }
            if (id == ViewIds.bt_locl) {
                // Without shift, 506 is held around 500; with shift, 507 is held. Global without
                // shift sends nothing but still returns true. Shift with global returns false.
                if (!shift && !global) {
                    if (value == 1) device.setCommandState(506, 1);
                    device.setCommandState(500, value);
                    if (value == 0) device.setCommandState(506, 0);
                } else if (shift && !global) {
                    if (value == 1) device.setCommandState(507, 1);
                    device.setCommandState(500, value);
                    if (value == 0) device.setCommandState(507, 0);
                } else if (shift && global) {
                    return false;
                }
                return true;
            }
            else if (id == ViewIds.bt_locr) {
                // The same branches as bt_locl, but the held command wraps 501.
                if (!shift && !global) {
                    if (value == 1) device.setCommandState(506, 1);
                    device.setCommandState(501, value);
                    if (value == 0) device.setCommandState(506, 0);
                } else if (shift && !global) {
                    if (value == 1) device.setCommandState(507, 1);
                    device.setCommandState(501, value);
                    if (value == 0) device.setCommandState(507, 0);
                } else if (shift && global) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) { /* ignore */ }
        return false;
    }

    @Override protected void resyncPage(int ln) {
        try {
            if (ln == 2 && surface.getPage() != 202) {
                device.setParam(202, 1);
                try { Thread.currentThread().sleep(20); } catch (InterruptedException e) {}
                device.setParam(202, 0);
                try { Thread.currentThread().sleep(100); } catch (InterruptedException e) {}
            }
        } catch (Exception e) {
        }
    }

    @Override
    boolean isConnected() {
        // Without a device the surface is never considered connected.
        if (device == null) return false;
        boolean on = false;
        int p = 0;
        try {
            // ping the DAW until it answers, giving up after 30 tries
            while (!ObjectTunnel.connected) {
                // Each pass sends a 1 then a 0 on channel 8, with a first argument that alternates
                // between 1 and 0. The loop ends after 31 passes (about 15.5 s) at most.
                device.setChannelState(on ? 1 : 0, 8, 1);
                device.setChannelState(on ? 1 : 0, 8, 0);
                on = !on;
                try { Thread.sleep(500);} catch (InterruptedException e) {}
                p++;
                if (p > 30) break;
            }
            // Only the try limit raises the alert. Leaving the loop because ObjectTunnel.connected
            // is set goes on with the setup steps.
            if (p > 30) {
                surface.showAlert("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
                return false;
            }
            try { Thread.sleep(50);} catch (InterruptedException e) {}

            // Once connected, the pan page param is pulsed and the assignment display shows "PN"
            // before input 311 is pulsed.
            device.setParam(202, 1);
            try { Thread.sleep(20); } catch (InterruptedException e) {}
            device.setParam(202, 0);

            surface.setDisplayText(ViewIds.assignmentDisplay, "PN");
            device.setInput(311, 1);
            try { Thread.sleep(20);} catch (InterruptedException e) {}
            device.setInput(311, 0);

            // The refresh's boolean result is ignored. setButtonState is then called with 1 and,
            // 50 ms later, with 0.
            sendRefresh(-1);
            setButtonState(1, false);
            try { Thread.sleep(50);} catch (InterruptedException e) {}
            
            setButtonState(0, false);
        } catch (Exception e) { return false; }

        return true;
    }

    @Override
    int getBaseIndex() {
        // On the pan page this gives the first track of layout's bank of four: layout 6 gives 4
        // and layout 3 gives 0. On every other page, or when flagY is set, it gives 0.
        if (flagY) return 0;
        if (surface.getPage() == 202) return layout / 4 * 4;
        else return 0;
    }

    @Override
    boolean handleTriple(int type, int delta, int value) {
        try {
            switch(type){
                case 1:
                    // Type 1 sends 312 for a negative delta and 313 otherwise.
                    device.setInput((delta < 0) ? 312 : 313, value);
                    return true;
                case 0:
                    // Inside the 0..7 bank, only the release moves the selection. For example,
                    // layout 3 with delta +1 selects track 4 on release.
                    if (delta < 0 && layout > 0 || delta > 0 && layout < 7) {
                        if (value == 0) setButtonState(layout + delta, false);
                    } else { // at the edge of the bank: wrap to the other end
                        // The wrap runs only on press. It returns false while an earlier wrap
                        // target is still pending.
                        if (value != 1) return true;
                        if (pendingValue >= 0) return false;
                        // Target track after the bank step: 0 when leaving track 7, 7 when leaving
                        // track 0; handleText selects it once new labels arrive.
                        pendingValue = (layout == 7) ? 0 : 7;
                        // Sends a full bank step (press then release) through the type -1 branch
                        // in delta's direction.
                        handleTriple(-1, delta, 1);
                        handleTriple(-1, delta, 0);
                    }
                    return true;
                case -1:
                    device.setInput((delta < 0) ? 310 : 311, value);
                    // A bank step with no pending target defaults the track to select to 0. A
                    // pending wrap target is left unchanged.
                    if (value == 0 && pendingValue < 0) pendingValue = 0;
                    return true;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    protected void refreshLeds(int type, boolean on) {
        try {
            // Type 0 shows edit or mix on the mix LED. Type 1 shows the current automation mode
            // using the touchFlags tables.
            if (type == 0) surface.setLed(ViewIds.mix, (on) ? Drawables.edit_0 : Drawables.mix_0, 0);
            else if (type == 1) surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
            else if (type == 2) {
                DebugLog.log(1, "current page is " + surface.getPage());
                // Lights the page LED whose paired encoderIds entry equals the current page with
                // the value for key 0x9, and every other page LED with the value for key 0x8.
                for (int i = 0; i < encoderIds.length; i++) {
                    if ((surface.getPage() == encoderIds[i])) surface.setLed(pageIds[i], -1, surface.getLedValue(0x9));
                    else surface.setLed(pageIds[i], -1, surface.getLedValue(0x8));
                }
            }
        } catch (Exception e) { /* ignore */ }
    }

    @Override protected boolean handleSwitch(int id, boolean down, int value) {
        if (surfaceMode == 6) return false;
        // A release always counts as handled. Command 422 is sent with 0 only for release value 1
        // on page 204 with port 1 enabled.
        if (!down) {
            try {
                if (value == 1 && surface.getPage() == 204 && surface.isPortEnabled(1))
                    device.setCommandState(422, 0);
            } catch (Exception e) { /* */ }
            return true;
        }
        try {
            if (surfaceMode == 6) return false;

            // A press with value 0 only stores the current value display text in label.
            if (value == 0) {
                label = surface.getViewText(ViewIds.valueDisplay);
                return true;
            }
        } catch (Exception e) { return true; }
        // Value 1 selects the switch through setButtonState. Value 2 resets the moved device and
        // then presses the button. Other values do nothing but return true.
        if (value == 1) {
            setButtonState(id, false);
        } else if (value == 2) {
            surface.onDeviceMoved(-1, 0);
            surface.pressButton(id, true);
        }
        return true;
    }

    @Override
    boolean handlePage(int[] data, boolean relPos, boolean hasLabels) {
        try {
            if (data[0] == 423 || data[0] == 424 || data[0] == 426
                    || data[0] == 428) {
                // Only the on state of automation feedback changes touchFlags; a release is
                // consumed.
                if (data[1] == 0) return true;
                touchFlags = (data[0] == 423) ? 0 : (data[0] == 424) ? 3 : (data[0] == 426) ? 2 : 1;
                // In surface mode 0 the mix LED is updated only when hasLabels is set. Other modes
                // update the floating panel's fa3 button instead, if that panel exists.
                if (surfaceMode == 0) {
                    if (hasLabels) surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
                } else {
                    if (midiActivity == null || midiActivity.getFloatingPanel() == null) return true;
                    midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
                }
                return true;
            } else
                switch(data[0]) {
                case 508 :
                case 509 :
                    // Returns false without falling back to the base class when there is no
                    // activity, the mode is not 1, or key 0 is allowed.
                    if (midiActivity == null || surfaceMode != 1 || midiActivity.isKeyAllowed(0)) return false;
                    midiActivity.setButtonStyle(data[0] == 508 ? ViewIds.tp_in : ViewIds.tp_out, -1, data[1]);
                    // 508 sets bit 1 and 509 sets bit 2. For example, 508 on then 509 on gives
                    // transportFlags 3, and 508 off then leaves 2.
                    if (data[1] > 0) transportFlags |= (data[0] == 508) ? 1 : 2;
                    else transportFlags &= ~((data[0] == 508) ? 1 : 2);
                    return true;
                case 510 :
                    if (midiActivity == null || surfaceMode != 1 || midiActivity.isKeyAllowed(0)) return false;
                    midiActivity.setButtonStyle(ViewIds.tp_bta, -1, data[1]);
                    // 510 keeps its state in bit 4.
                    if (data[1] > 0) transportFlags |= 4;
                    else transportFlags &= ~4;
                    return true;
            }
        } catch (Exception e) { /* ignore */ }
        // Unmatched commands, and any exception above, fall through to the base class.
        return super.handlePage(data, relPos, hasLabels);
    }

    @Override
    boolean onTrackSelected(int[] data, boolean relativePositions, boolean hasPosition) {
        // Adopts data[0] as the selected track only when bit 0x8 of data[1] is set and data[2] is
        // positive. It always returns false.
        if (((data[1] & 0x8) != 0) && data[2] > 0) layout = data[0];
        return false;
    }

    @Override
    boolean handleText(final int ln, String text) {
        try {
            if (ln == 0) {
                // When the pan page is current or targeted, the names go into label row 0 and the
                // track name display shows the entry for layout. Otherwise they go into row 1.
                if (surface.getPage() == 202 || surface.getTargetPage() == 202) {
                    surface.parseLabels(0, text, -1);
                    surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[layout].trim());
                    // While active, the bank start comes from pendingId: pendingId 6 gives 4.
                    surface.handleDeviceList((active) ? (pendingId / 4) * 4 : getBaseIndex(),
                            null, surface.getLabelRow(0), layout);
                    panPending = false;
                } else {
                    surface.parseLabels(1, text, -1);
                    surface.handleDeviceList((active) ? (pendingId / 4) * 4 : getBaseIndex(),
                            null, surface.getLabelRow(1), layout);
                    panPending = false;
                }
                // Selects the track chosen by a bank wrap in handleTriple (or 0 after a plain bank
                // step) once the new labels are parsed.
                if (pendingValue != -1) {
                    surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[pendingValue]);
                    setButtonState(pendingValue, false);
                }
            } else if (ln == 1) {
                surface.parseLabels(2, text, -1);
                if (surface.getSelectedPort() != -1) {
                    // Each value takes 7 characters, so port 2 shows characters 14 to 20. Text
                    // that is too short throws, and that is caught as a false result.
                    int add = (active) ? pendingId * 7 : surface.getSelectedPort() * 7;
                    surface.setDisplayText(ViewIds.valueDisplay, text.substring(add, add + 7));
                }
            } else if (ln == 2) {
                try {
                    surface.setDisplayText(ViewIds.assignmentDisplay, text);
                } catch (Exception e) {
                    // Errors from the display are printed and the line still counts as handled.
                    try { e.printStackTrace(); } catch (Exception f) { return false; }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected String getDawName() {
        return "Mixbus";
    }

    @Override
    protected boolean isRepeating(int command) {
        // No command repeats for this DAW.
        return false;
    }

    @Override
    protected CharSequence[] getOptions() {
        // Four fixed option labels, always in this order.
        return new CharSequence[] {
            "Save",
            "Undo",
            "Cancel",
            "Enter"
        };
    }

    /**
     * Reports every transport event as not handled here.
     */
    @Override boolean handleTransport(int[] data, boolean relPos, boolean hasLabels) {   return false;  }

}

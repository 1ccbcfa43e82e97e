/*
 * Translates control-surface input into device commands for the DAW this mapper names "Logic", and
 * turns the DAW's page, transport and display-text feedback into LEDs, labels and display strings.
 * Encoders, switches and keys arrive through handleTriple, handleSwitch and handleKey, which
 * mostly send commands as press/release pairs, sometimes with a short sleep between the halves.
 * Feedback arrives through selectPage, handlePage, handleText and handleNames. These share the
 * inherited channel index layout, the flagY flag that row-2 text sets when it holds a dot, and
 * touchFlags, which picks the fader LED drawable. Text row 0 must be handled before row 1, because
 * row 0 sets selectIndex, instrIndex and needsNameRead, which row 1 then reads.
 */
package de.rennotro.cs;

import app.device.protocol.DeviceController;
import de.rennotro.nmj.StateFlags;

/**
 * Subclass of DawMapper whose overrides supply the page, key and text handling for this DAW; the
 * class is package-private, so only code in this package can create it.
 */
class LogicPage extends DawMapper {

    /**
     * sendNumber is parsed from row-2 text after its first character. selectIndex is the column
     * whose label read "select"; it starts at 0, and the row-1 handlers reset it to -1 after use.
     * instrIndex is where "Instrument" sits in the last row-0 text, or -1 if it is absent.
     */
    private int sendNumber,
            selectIndex,
            instrIndex;
    /**
     * The channel command sent by play and ft2. It is chosen only on press (502 when
     * transportStates[3] is positive, otherwise 503) and kept for the release, so both halves of
     * one key stroke go to the same command.
     */
    private int recordCommand = 503;
    /**
     * The parameter name taken from row-0 text after "parameter: ". It stays null until such a
     * line has arrived.
     */
    private String paramName;
    /**
     * pendingSwitch links a switch release to the next switch touch. insertsActive and instrActive
     * are set by a switch press on page 203 or 205 and cleared by a page key press; while either
     * is set, row-0 labels go to label row 1. needsNameRead makes the next row-1 text call
     * showNames once more.
     */
    private boolean pendingSwitch,
            insertsActive,
            instrActive,
            needsNameRead;

    /**
     * touchFlags starts at 2, so the first fader LED drawn is faderIds[2]. faderIds has five
     * entries, so touchFlags must stay within 0 to 4; handleKey wraps it back to 0 after 4.
     */
    LogicPage(DeviceController dev, ControlSurface surf) {
        super(dev, surf);

        dawName = "Logic";
        touchFlags = 2;
        mode = 2;

        buttonIds = new int[]{};

        faderIds = new int[]{
                Drawables.read_0,
                Drawables.off_0,
                Drawables.write_1,
                Drawables.touch_0,
                Drawables.latch_1
        };

        knobIds = new int[]{
        };

        encoderIds = new int[]{
        };

        // The four modifier controls that the base class may hold locked; handleKey receives their
        // state as alt_locked and shift_locked.
        lockableIds = new int[]{
                ViewIds.csf_shift,
                ViewIds.csf_alt,
                ViewIds.csf_control,
                ViewIds.csf_option
        };

    }

    /**
     * Gives a short label for the current page number, used when a row-0 parameter name is just
     * "-". Pages 202 and 204, and any number outside 200 to 205, give an empty string.
     */
    private String pageTitle() {
        switch (this.surface.getPage()) {
            case 200:
                return "Track";
            case 201:
                return "Sends";
            case 202:
                return "";
            case 203:
                return "Plugin";
            case 204:
                return "";
            case 205:
                return "Instr";
        }

        return "";
    }

    /**
     * Groups controls under a feature name and lets surface.canUseFeature decide, passing the key
     * value along. Any control not listed here is always allowed.
     */
    @Override
    protected boolean checkAllowed(int ctrl, int value) {
        if (ctrl == ViewIds.csf_track
                || ctrl == ViewIds.csf_send
                || ctrl == ViewIds.csf_plugin
                || ctrl == ViewIds.csf_instr)
            return surface.canUseFeature("Editor", value);

        if (ctrl == ViewIds.csf_read
                || ctrl == ViewIds.csf_write
                || ctrl == ViewIds.csf_trim
                || ctrl == ViewIds.csf_touch
                || ctrl == ViewIds.csf_latch)
            return surface.canUseFeature("Automation", value);

        if (ctrl == ViewIds.csf_save)
            return surface.canUseFeature("Save functionality", value);

        return true;
    }

    /**
     * @param encNum number of the encoder turned
     * @param incDec direction of change
     * @param isTouched value of the touched sensor of the encoder
     */
    @Override
    boolean handleTriple(int encNum, int incDec, int isTouched) {
        // Runs a pre-step first: on page 204 or 205 with flagY set, touching encoder 0 or 1 (or
        // the internal -1) pulses the current page command. An exception in that pre-step drops
        // the whole event with false.
        try {
            // pulse the current page command when one of the first encoders is touched on the EQ or instrument page
            if (isTouched == 1 && encNum <= 1 && (((surface.getPage() == 204) || surface.getPage() == 205) && flagY)) {
                sendPageCommand(1);
                sendPageCommand(0);
                // Waits 20 ms after the page pulse before the encoder's own command is sent. An
                // interruption only cuts the wait short.
                try {
                    Thread.currentThread().sleep(20);
                } catch (InterruptedException ie) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // encNum -1 is not a physical encoder; case 0 calls it to send a bank step. Cases -1, 0
        // and 2 end in break if they throw, so they fall through to the final false.
        switch (encNum) {
            case -1:
                try {
                    // The touch value is the command state, so a touch and its release form the
                    // press and release of input 310 (negative turn) or 311.
                    device.setInput((incDec < 0) ? 310 : 311, isTouched);
                    // On release, records the current channel in pendingValue unless a value is
                    // already pending. handleText row 0 later passes it to setButtonState.
                    if (isTouched == 0 && pendingValue < 0) pendingValue = layout;
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 0://channels
                try {
                    // With a step of 1, moves within channels 0 to 7 on release. Example: layout 3
                    // and incDec +1 selects channel 4. A touch inside the range is accepted but
                    // does nothing else.
                    if ((incDec < 0 && layout > 0) || (incDec > 0 && layout < 7)) {
                        if (isTouched == 0) setButtonState(layout + incDec, false);
                        return true;
                    }
                    // At an edge, such as layout 7 turned up or layout 0 turned down, a touch
                    // wraps to the other end of the next bank instead of stepping.
                    if (isTouched == 1) {
                        // While an earlier wrap is still pending, further edge touches are
                        // refused.
                        if (pendingValue >= 0) return false;
                        else {
                            // Example: layout 7 turned up gives pendingValue 0 and pulses input
                            // 311. Because pendingValue is already 0 or more, the nested release
                            // call does not overwrite it with layout.
                            pendingValue = (layout == 7) ? 0 : 7;
                            handleTriple(-1, incDec, 1);
                            handleTriple(-1, incDec, 0);
                        }
                    }
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 1:
                try {
                    // A touch clears the inherited selection and, unless the surface is already on
                    // page 202, sends param 202 with state -1 before the input command.
                    if (isTouched > 0) {
                        selectedIndex = 0;
                        selectedGroup = 0;
                        if (surface.getPage() != 202)
                            device.setParam(202, -1);
                    }
                    device.setInput((incDec < 0) ? 312 : 313, isTouched);
                    // On release, copies the current channel's name from label row 0 to the track
                    // name display. It waits 30 ms, then reselects the channel. An out-of-range
                    // layout throws here and the outer catch returns false.
                    if (isTouched == 0) {
                        // track naming
                        String trackName = surface.getLabelRow(0)[layout];
                        try {
                            surface.setDisplayText(ViewIds.trackNameDisplay, trackName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Thread.currentThread().sleep(30);
                        } catch (Exception e) {
                        }
                        setButtonState(layout, false);
                    }
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            // Sends input 300 for a negative turn and 301 otherwise, with the touch value as the
            // state.
            case 2:
                try {
                    device.setInput((incDec < 0) ? 300 : 301, isTouched);
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        }
        return false;
    }

    /**
     * data[0] is the page number and data[1] its state. The LED drawable is the _1 variant only
     * when the state is exactly 1, while the raw state is passed as the LED value. For any
     * positive state, pages 201 to 204 also switch the surface mode to that page, page 205 calls
     * onDeviceMoved(-1, 0) instead, and page 200 only updates its LED. Unknown page numbers are
     * accepted with true; input shorter than two entries throws and returns false.
     */
    @Override
    boolean selectPage(int[] data, boolean animate, boolean touchrecv) {
        try {
            // Mode 6 refuses all page feedback. handlePage, handleSwitch and handleKey apply the
            // same guard.
            if (surfaceMode == 6) return false;

            switch (data[0]) {
                case 200:
                    surface.setLed(ViewIds.page_track, data[1] == 1 ? Drawables.track_1 : Drawables.track_0, data[1]);
                    break;
                case 201:
                    surface.setLed(ViewIds.page_send, data[1] == 1 ? Drawables.send_1 : Drawables.send_0, data[1]);
                    if (data[1] > 0) surface.setMode(201);
                    break;
                case 202:
                    surface.setLed(ViewIds.page_pan, data[1] == 1 ? Drawables.pan_1 : Drawables.pan_0, data[1]);
                    if (data[1] > 0) surface.setMode(202);
                    break;
                case 203:
                    surface.setLed(ViewIds.page_plugin, data[1] == 1 ? Drawables.plugin_1 : Drawables.plugin_0, data[1]);
                    if (data[1] > 0) surface.setMode(203);
                    break;
                case 204:
                    surface.setLed(ViewIds.page_eq, data[1] == 1 ? Drawables.eq_1 : Drawables.eq_0, data[1]);
                    if (data[1] > 0) surface.setMode(204);
                    break;
                case 205:
                    surface.setLed(ViewIds.page_instr, data[1] == 1 ? Drawables.instr_1 : Drawables.instr_0, data[1]);
                    if (data[1] > 0) surface.onDeviceMoved(-1, 0);
                    break;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the current page number as a param with the given state. Callers send 1 then 0 to
     * pulse it. Failures are swallowed and true is always returned.
     */
    protected boolean sendPageCommand(int state) {
        try {
            device.setParam(surface.getPage(), state);
        } catch (Exception ex) {
        }

        return true;
    }

    /**
     * Pulses the pan page command when the current assignment text contains a dot
     */
    @Override
    protected boolean isReady() {
        // In mode 6, the dot test reads the csf_assign view text. In mode 0 it reads placeholder,
        // which handleText row 2 stores. Any other mode sends nothing, and the method returns true
        // even if a send fails.
        try {
            if (surfaceMode == 6 && surface.getViewText(ViewIds.csf_assign).indexOf(".") != -1) {
                device.setParam(202, 1);
                Thread.currentThread().sleep(20);
                device.setParam(202, 0);
            } else if (surfaceMode == 0 && placeholder.indexOf(".") != -1) {
                device.setParam(202, 1);
                Thread.currentThread().sleep(20);
                device.setParam(202, 0);
            }
        } catch (Exception ex) {
        }

        return true;
    }

    /**
     * Pulses command 310 twice
     */
    protected boolean sendSyncPulses(int dawCommand) {
        if (device == null) return false;
        // Mode 2 counts as success without sending anything. A null device is the only case that
        // returns false.
        if (surfaceMode == 2) return true;

        // Each of the two pulses holds command 310 for about 30 ms before releasing it; 420 is
        // passed as the timing argument both times.
        for (int i = 0; i < 2; i++) {
            device.sendTimedCommand(310, 1, 420);
            try {
                Thread.currentThread().sleep(30);
            } catch (InterruptedException ie) {
            }
            device.sendTimedCommand(310, 0, 420);
        }

        return true;
    }

    /**
     * Without flagY, pages 202 and 203 round the channel down to a multiple of four. Example:
     * layout 6 gives 4, and layout 3 gives 0. All other cases give 0.
     */
    @Override
    int getBaseIndex() {
        if (flagY) return 0;
        else return (surface.getPage() == 202
                || surface.getPage() == 203) ? (layout / 4) * 4 : 0;
    }

    /**
     * Handshake sequence: an optional pairing wait, then a pulse of command 311, the sync pulses,
     * and a pulse of param 202 when page 202 is not already current. Any exception along the way
     * returns false.
     */
    @Override
    boolean isConnected() {
        try {
            long t0 = System.currentTimeMillis();
            // send and wait
            if (StateFlags.getMode(surface.getDefaultMode()) == 1) {
                // The pairing wait runs only when the default mode's StateFlags mode is 1 and
                // ObjectTunnel is not yet connected.
                if (!ObjectTunnel.connected) {
                    int attempts = 0;
                    // The attempt limit is 30 when StateFlags has no remote for the default mode,
                    // and 60 otherwise. With 500 ms per attempt and the break taken once attempts
                    // passes the limit, that is 31 or 61 rounds, or about 15.5 s or 30.5 s.
                    int maxAttempts = (StateFlags.getRemote(surface.getDefaultMode()) == null) ? 30 : 60;
                    int val = 0;
                    // The loop ends early only when ObjectTunnel.connected reads true at the check
                    // between rounds.
                    while (ObjectTunnel.connected != true) {
                        // The pair command alternates between 0 and 10 each round: the first round
                        // sends 0, the second 10, and so on.
                        device.setPairCommand(0, ((val != 0) ? 10 : 0));
                        val = (val == 0) ? 1 : 0;
                        try {
                            Thread.currentThread().sleep(500);
                        } catch (InterruptedException ie) {
                        }
                        attempts++;
                        if (attempts > maxAttempts) break;
                    }
                    // On timeout, shows the alert text and fails the handshake without sending the
                    // commands below.
                    if (attempts > maxAttempts) {
                        surface.showAlert("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
                        return false;
                    } else {
                        // After a successful pairing wait, posts four further showAlert strings
                        // before going on to the command pulses.
                        surface.showAlert("value_0.000");
                        surface.showAlert("assign_ ");
                        surface.showAlert("pName_ ");
                        surface.showAlert("progressDialog_");
                    }
                }
            }
            // Holds command 311 for about 30 ms, then releases it, before the sync pulses.
            device.setCommandState(311, 1);
            try {
                Thread.currentThread().sleep(30);
            } catch (InterruptedException ie) {
            }
            device.setCommandState(311, 0);
            sendSyncPulses(420);
            // Pulses param 202 for about 10 ms only when the surface is not already on page 202.
            if (surface.getPage() != 202) {
                device.setParam(202, 1);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                device.setParam(202, 0);
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Key ids 2 and 256 are always accepted here; every other id is left to the base class.
     */
    @Override
    protected boolean acceptsKey(int id) {
        if (id == 2 || id == 256) return true;
        return super.acceptsKey(id);
    }

    /**
     * Options 0 to 3 map to commands 429, 430, 432 and 431; note that options 2 and 3 are not in
     * numeric order. Each is a press immediately followed by a release, with no sleep between
     * them. Other option values send nothing, and true is always returned.
     */
    @Override
    protected boolean runPulseSequence(int option) {
        try {
            switch (option) {
                case 0:
                    device.setCommandState(429, 1);
                    device.setCommandState(429, 0);
                    break;
                case 1:
                    device.setCommandState(430, 1);
                    device.setCommandState(430, 0);
                    break;
                case 2:
                    device.setCommandState(432, 1);
                    device.setCommandState(432, 0);
                    break;
                case 3:
                    device.setCommandState(431, 1);
                    device.setCommandState(431, 0);
                    break;
            }
        } catch (Exception ex) {
        }

        return true;
    }

    /**
     * A release marks an encoder as armed; the next touch fires it and disarms all eight encoders.
     * Without an armed encoder, a touch acts on the control directly, depending on isSwitch. Apart
     * from the mode-6 refusal, the method always returns true.
     */
    @Override
    protected boolean handleSwitch(int ctrlId, boolean touch, int isSwitch) {
        if (surfaceMode == 6) return false;

        int currPage = surface.getPage();

        if (!touch) {
            // Arming happens only for isSwitch 1 on pages 201, 203 and 205. On page 200 it also
            // happens, but only for controls 2 to 5 while flagY is set.
            if (isSwitch == 1 && (currPage == 201 || currPage == 203 || currPage == 205 ||
                    (currPage == 200 && ctrlId >= 2 && ctrlId <= 5 && flagY))) {
                // Only the encoder whose ID equals ctrlId stays switchable, so the following touch
                // belongs to that encoder.
                for (int i = 0; i < 8; i++)
                    surface.getEncoder(i).setSwitchable(surface.getEncoder(i).getID() == ctrlId);

                pendingSwitch = true;
            }
        } else if (touch) {
            if (pendingSwitch) {
                try {
                    // isSwitch 2 pulses channel state 16 on channel ctrlId for 20 ms. It then
                    // records whether the surface is on the plugin or instrument page; either one
                    // also sets flagY.
                    if (isSwitch == 2) {
                        device.setChannelState(ctrlId, 16, 1);
                        Thread.currentThread().sleep(20);
                        device.setChannelState(ctrlId, 16, 0);
                        insertsActive = surface.getPage() == 203;
                        instrActive = surface.getPage() == 205;
                        if (instrActive || insertsActive) flagY = true;
                    } else if (isSwitch == 0) {
                        device.setCommandState(431, 1);
                        Thread.currentThread().sleep(20);
                        device.setCommandState(431, 0);
                    }
                } catch (Exception e) {
                }

                // The armed state is cleared and every encoder disarmed and refreshed, even when a
                // pulse above threw.
                pendingSwitch = false;

                for (int i = 0; i < 8; i++) {
                    surface.getEncoder(i).setSwitchable(false);
                    surface.onDeviceMoved(i, 0);
                }

            } else {
                // isSwitch 0 on pages 203 to 205 shows the label-row-1 name of the touched
                // control. An out-of-range ctrlId is ignored.
                if (isSwitch == 0) {
                    if (currPage == 205 || currPage == 203 || currPage == 204) {
                        // naming of plugins etc
                        try {
                            surface.setDisplayText(ViewIds.pNameDisplay, surface.getLabelRow(1)[ctrlId]);
                        } catch (Exception eee) {
                        }
                    }
                } else if (isSwitch == 1) setButtonState(ctrlId, false);
                else if (isSwitch == 2) {
                    // isSwitch 2 refreshes the device view with index -1 before pressing the
                    // button.
                    surface.onDeviceMoved(-1, 0);
                    surface.pressButton(ctrlId, true);
                }
            }
        }
        return true;
    }

    /**
     * data[0] selects the feedback kind and data[1] its state. Exceptions are printed and return
     * false.
     */
    @Override
    boolean handlePage(int[] data, boolean animate, boolean touchrecv) {
        try {
            if (surfaceMode == 6) return false;

            switch (data[0]) {
                // Code 317 changes nothing and only reports whether its state is exactly 1.
                case 317:
                    return (data[1] == 1);
                // Code 423 sets touchFlags to 0 when on and 1 when off. In surface mode 0 the mix
                // LED is redrawn, but only if touchrecv is set; otherwise false is returned. In
                // other modes the floating panel, if present, gets the LED instead.
                case 423:
                    touchFlags = (data[1] > 0) ? 0 : 1;
                    if (surfaceMode == 0) {
                        if (!touchrecv) return false;
                        surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
                        return true;
                    }
                    if (midiActivity != null && midiActivity.getFloatingPanel() != null)
                        midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
                    return true;
                // Codes 424, 426 and 427 set touchFlags to 2, 3 and 4 when on. When off, they
                // reset it to 1 only if it still holds their own value. Example: with touchFlags 3
                // from code 426, an off for 424 leaves it at 3.
                case 424:
                    if (data[1] > 0) touchFlags = 2;
                    else if (data[1] == 0 && touchFlags == 2)
                        touchFlags = 1;
                    if (surfaceMode == 0) {
                        if (!touchrecv) return false;
                        surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
                        return true;
                    }
                    if (midiActivity != null && midiActivity.getFloatingPanel() != null)
                        midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
                    return true;
                case 426:
                    if (data[1] > 0) touchFlags = 3;
                    else if (data[1] == 0 && touchFlags == 3)
                        touchFlags = 1;
                    if (surfaceMode == 0) {
                        if (!touchrecv) return false;
                        surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
                        return true;
                    }
                    if (midiActivity != null && midiActivity.getFloatingPanel() != null)
                        midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
                    return true;
                case 427:
                    if (data[1] > 0) touchFlags = 4;
                    else if (data[1] == 0 && touchFlags == 4)
                        touchFlags = 1;
                    if (surfaceMode == 0) {
                        if (!touchrecv) return false;
                        surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
                        return true;
                    }
                    if (midiActivity != null && midiActivity.getFloatingPanel() != null)
                        midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
                    return true;
                // Codes 508 and 509 keep bit 1 and bit 2 of transportFlags in step with the state.
                // The button style changes only with a midiActivity, surface mode 1 and key 0 not
                // allowed. Otherwise false is returned, even though the bit has already been
                // updated.
                case 508:
                    if (data[1] > 0) transportFlags |= 1;
                    else transportFlags &= ~1;
                    if (midiActivity != null && surfaceMode == 1 && !midiActivity.isKeyAllowed(0))
                        midiActivity.setButtonStyle(ViewIds.tp_in, -1, data[1]); else return false;
                    return true;
                case 509:
                    if (data[1] > 0) transportFlags |= 2;
                    else transportFlags &= ~2;
                    if (midiActivity != null && surfaceMode == 1 && !midiActivity.isKeyAllowed(0))
                        midiActivity.setButtonStyle(ViewIds.tp_out, -1, data[1]); else return false;
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each branch returns true when it handles the key. Branches whose modifier condition does not
     * match, such as solo without alt, fall through to the final false. Any exception is swallowed
     * and also returns false.
     */
    @Override
    boolean handleKey(int ctrlID, int value, boolean alt_locked, boolean shift_locked) {
        if (surfaceMode == 6) return false;

        try {
            // The four record controls share one handler. A release is consumed without sending
            // anything, and a press sends one press/release pulse.
            if (ctrlID == ViewIds.rec || ctrlID == ViewIds.tp_rec || ctrlID == ViewIds.bt_rec || ctrlID == ViewIds.ft3) {
                // rec with shift held is refused, while the other three record controls ignore
                // shift.
                if (ctrlID == ViewIds.rec && shift_locked == true) return false;
                // When the Recording feature is not allowed, the key is consumed rather than
                // refused.
                if (!checkFeature("Recording", value)) return true;
                if (value == 0) return true;
                // Pulses channel 504 when transportStates[4] is not positive, and channel 503
                // otherwise.
                if (ObjectTunnel.transportStates[4] <= 0) {
                    device.setChannelOn(504, 1);
                    device.setChannelOn(504, 0);
                } else {
                    device.setChannelOn(503, value);
                    device.setChannelOn(503, 0);
                }
                return true;
            } else if (ctrlID == 302) {
                // Control 302 sends input 301, and control 303 sends input 300. Both are refused
                // while port 8 is enabled or shift is held. Without flagY they are also refused
                // off page 200 unless alt is held. With flagY, alt and page 204, the timed command
                // with argument 422 is used instead of setInput.
                if (surface.isPortEnabled(8)) return false;
                if (shift_locked) return false;
                if (!flagY && surface.getPage() != 200 && !alt_locked)
                    return false;
                else if (flagY && (alt_locked) && surface.getPage() == 204)
                    device.sendTimedCommand(301, value, 422);
                else device.setInput(301, value);
                return true;
            } else if (ctrlID == 303) {
                if (surface.isPortEnabled(8)) return false;
                if (shift_locked) return false;
                if (!flagY && surface.getPage() != 200 && !alt_locked)
                    return false;
                else if (flagY && (alt_locked) && surface.getPage() == 204)
                    device.sendTimedCommand(300, value, 422);
                else device.setInput(300, value);
                return true;
            } else if (ctrlID == ViewIds.solo) {
                // With alt held, solo, mute and arm set channel states 2, 4 and 1 on the current
                // channel. Command 420 is turned on before the press and off after the release, so
                // it brackets the channel change. arm also needs shift released.
                if (alt_locked) {
                    if (value == 1) device.setCommandState(420, value);
                    device.setChannelState(layout, 2, value);										//solo
                    if (value == 0) device.setCommandState(420, value);
                    return true;
                }
            } else if (ctrlID == ViewIds.mute) {
                if (alt_locked) {
                    if (value == 1) device.setCommandState(420, value);
                    device.setChannelState(layout, 4, value);										//mute
                    if (value == 0) device.setCommandState(420, value);
                    return true;
                }
            } else if (ctrlID == ViewIds.arm) {
                if (!shift_locked && alt_locked) {
                    if (value == 1) device.setCommandState(420, value);
                    device.setChannelState(layout, 1, value);                             //rec
                    if (value == 0) device.setCommandState(420, value);
                    return true;
                }
            } else if (ctrlID == ViewIds.mix || ctrlID == ViewIds.fa2 || ctrlID == ViewIds.fa3) {
                // With shift held, or always for fa3, the key steps the automation mode; otherwise
                // it toggles between commands 403 and 404.
                if (shift_locked == true || ctrlID == ViewIds.fa3) {
                    if (!checkFeature("Automation", value)) return true;
                    if (value == 1) {
                        // Each press advances touchFlags; with alt held it skips 2. Past 4 it
                        // wraps to 0. Example: 1 with alt held goes to 3, and 4 goes to 0.
                        touchFlags++;
                        if (alt_locked && touchFlags == 2)
                            touchFlags++;
                        if (touchFlags > 4) touchFlags = 0;
                    }
                    if (alt_locked && value == 1)
                        device.setCommandState(420, value);
                    // The command sent is the buttonIds entry for the new touchFlags. With alt
                    // held, it is wrapped in command 420 as for solo.
                    device.setCommandState(buttonIds[touchFlags], value);
                    if (alt_locked && value == 0)
                        device.setCommandState(420, value);
                    return true;
                } else {
                    // The toggle flips only on press, so the release goes to the same 403 or 404
                    // command. Command 419 is pressed first and released last, so it brackets the
                    // other command.
                    if (value == 1) surfaceToggle = !surfaceToggle;
                    device.setCommandState((value == 1) ? 419 : ((surfaceToggle) ? 404 : 403), value);
                    device.setCommandState((value == 1) ? ((surfaceToggle) ? 404 : 403) : 419, value);
                    return true;
                }
            } else if (ctrlID == ViewIds.page_plugin || ctrlID == ViewIds.page_pan || ctrlID == ViewIds.page_eq || ctrlID == ViewIds.page_send || ctrlID == ViewIds.page_instr || ctrlID == ViewIds.page_track) {
                // On press, the page key picks an index into encoderIds to set the target page:
                // pan 0, eq 1, send 2, plugin 3, instr 4, track 5. Instr with shift targets 425
                // instead.
                if (value == 1) {
                    int page = (ctrlID == ViewIds.page_eq) ? 1 : (ctrlID == ViewIds.page_send) ? 2 : (ctrlID == ViewIds.page_plugin) ? 3 : (ctrlID == ViewIds.page_instr) ? 4 : (ctrlID == ViewIds.page_track) ? 5 : 0;
                    surface.setTargetPage(encoderIds[page]);
                    if (surface.getTargetPage() == 205 && shift_locked)
                        surface.setTargetPage(425);
                }

                // A key blocked by the demo limit is consumed with no command.
                if (!surface.checkDemoLimit(surface.getTargetPage(), value)) return true;

                int cmd = surface.getTargetPage();
                int status = value;

                // Pressing the key of the page already current only pulses that page's command.
                // The same holds for its release, unless the previous page differs from the
                // current one.
                if (surface.getPage() == surface.getTargetPage() && !((status == 0 && surface.getPreviousPage() != surface.getPage())))
                    sendPageCommand(status);
                else {
                    // Switching pages on press clears the selection and any pending assignment
                    // first.
                    if (status > 0) {
                        selectedGroup = 0;
                        selectedIndex = 0;
                        if (active) setPending(-1);
                    }

                    // A release with no target page is sent for the current page instead.
                    if (status == 0 && surface.getTargetPage() == 0)
                        cmd = surface.getPage();

                    device.setParam(cmd, status);
                    // After a press, the plugin and instrument flags are cleared and the device
                    // list is reset at offset 0 for the current channel.
                    if (status > 0) {
                        insertsActive = false;
                        instrActive = false;
                        surface.handleDeviceList(0, null, null, layout);
                        surface.onDeviceMoved(-1, 0);
                    }
                }
                return true;
            } else if (ctrlID == ViewIds.tp_locl) {
                // Without shift, command 508 brackets channel 501 for tp_locl and channel 500 for
                // tp_locr. With shift, the channels swap and command 507 is pulsed before the
                // press and after the release.
                if (shift_locked == false) {
                    if (value == 1) device.setCommandState(508, 1);
                    device.setChannelOn(501, value);
                    if (value == 0) device.setCommandState(508, 0);
                } else {
                    if (value == 1) {
                        device.setCommandState(507, 1);
                        device.setCommandState(507, 0);
                    }
                    device.setChannelOn(500, value);
                    if (value == 0) {
                        device.setCommandState(507, 1);
                        device.setCommandState(507, 0);
                    }
                }
                return true;
            } else if (ctrlID == ViewIds.tp_locr) {
                if (shift_locked == false) {
                    if (value == 1) device.setCommandState(508, 1);
                    device.setChannelOn(500, value);
                    if (value == 0) device.setCommandState(508, 0);
                } else {
                    if (value == 1) {
                        device.setCommandState(507, 1);
                        device.setCommandState(507, 0);
                    }
                    device.setChannelOn(501, value);
                    if (value == 0) {
                        device.setCommandState(507, 1);
                        device.setCommandState(507, 0);
                    }
                }
                return true;
            } else if (ctrlID == ViewIds.tp_in || ctrlID == ViewIds.ft1 || ctrlID == ViewIds.fa1) {
                // tp_in without shift goes straight to channel 508. Otherwise, for ft1, fa1 or
                // tp_in with shift, command 506 is pulsed before the press and after the release
                // of channel 500.
                if (shift_locked == false && ctrlID == ViewIds.tp_in)
                    device.setChannelOn(508, value);
                else {
                    if (ctrlID == ViewIds.bt_locl && alt_locked == true) return false;
                    if (value == 1) {
                        device.sendBytes(new byte[]{});
                        device.setCommandState(506, 1);
                        device.setCommandState(506, 0);
                    }
                    device.setChannelOn(500, value);
                    if (value == 0) {
                        device.setCommandState(506, 1);
                        device.setCommandState(506, 0);
                    }
                }
                return true;
            } else if (ctrlID == ViewIds.tp_out || ctrlID == ViewIds.fa4 || ctrlID == ViewIds.ft5) {
                // tp_out without shift sends command 509. Otherwise command 506 is pulsed around
                // channel 501, as for the in key.
                if (shift_locked == false && ctrlID == ViewIds.tp_out)
                    device.setCommandState(509, value);
                else {
                    if (value == 1) {
                        device.sendBytes(new byte[]{});
                        device.setCommandState(506, 1);
                        device.setCommandState(506, 0);
                    }
                    device.setChannelOn(501, value);
                    if (value == 0) {
                        device.setCommandState(506, 1);
                        device.setCommandState(506, 0);
                    }
                }
                return true;
            } else if (ctrlID == ViewIds.tp_bta) {
                // Without shift, tp_bta sends command 510. With shift, it needs the Setting
                // markers feature; on press, command 419 is held across a 506 pulse. Then channel
                // 5 gets state 16, followed by another 506 pulse after the release.
                if (shift_locked == false) device.setCommandState(510, value);
                else {
                    if (!checkFeature("Setting markers", value)) return true;
                    if (value == 1) {
                        device.setCommandState(419, 1);
                        device.setCommandState(506, 1);
                        device.setCommandState(506, 0);
                        device.setCommandState(419, 0);
                    }
                    device.setChannelState(5, 16, value);
                    if (value == 0) {
                        device.setCommandState(506, 1);
                        device.setCommandState(506, 0);
                    }
                }
                return true;
            } else if (ctrlID == ViewIds.tp_win) {
                // Same 403/404 toggle as the mix key without shift.
                if (value == 1) surfaceToggle = !surfaceToggle;
                device.setCommandState((value == 1) ? 419 : ((surfaceToggle) ? 404 : 403), value);
                device.setCommandState((value == 1) ? ((surfaceToggle) ? 404 : 403) : 419, value);
                return true;
            } else if (ctrlID == ViewIds.bt_locl) {
                // With neither modifier, bt_locl sends command 508 around channel 501 (channel 500
                // for bt_locr). With shift only, command 506 is pulsed around channel 500 (501 for
                // bt_locr). With alt held, the key falls through to false.
                if (alt_locked == false && shift_locked == false) {
                    if (value == 1) device.setCommandState(508, 1);
                    device.setChannelOn(501, value);
                    if (value == 0) device.setCommandState(508, 0);
                    return true;
                } else if (alt_locked == false && shift_locked == true) {
                    if (value == 1) {
                        device.sendBytes(new byte[]{});
                        device.setCommandState(506, 1);
                        device.setCommandState(506, 0);
                    }
                    device.setChannelOn(500, value);
                    if (value == 0) {
                        device.setCommandState(506, 1);
                        device.setCommandState(506, 0);
                    }
                    return true;
                }
            } else if (ctrlID == ViewIds.bt_locr) {
                if (alt_locked == false && shift_locked == false) {
                    if (value == 1) device.setCommandState(508, 1);
                    device.setChannelOn(500, value);
                    if (value == 0) device.setCommandState(508, 0);
                    return true;
                } else if (alt_locked == false && shift_locked == true) {
                    if (value == 1) {
                        device.sendBytes(new byte[]{});
                        device.setCommandState(506, 1);
                        device.setCommandState(506, 0);
                    }
                    device.setChannelOn(501, value);
                    if (value == 0) {
                        device.setCommandState(506, 1);
                        device.setCommandState(506, 0);
                    }
                    return true;
                }
            } else if (ctrlID == ViewIds.mb4) {
                // Command 419 is pressed before and released after command 317.
                if (value == 1) device.setCommandState(419, 1);
                device.setCommandState(317, value);
                if (value == 0) device.setCommandState(419, 0);
                return true;
            } else if (ctrlID == ViewIds.ft2) {
                if (value == 1) recordCommand = (ObjectTunnel.transportStates[3] > 0) ? 502 : 503;
                device.setChannelOn(recordCommand, value);
                return true;
            } else if (ctrlID == ViewIds.play) {
                // play with shift held is refused; ft2 has no such check.
                if (shift_locked) return false;
                if (value == 1) recordCommand = (ObjectTunnel.transportStates[3] > 0) ? 502 : 503;
                device.setChannelOn(recordCommand, value);
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Returns the index of the third double quote in the label, or -1 if there are fewer than
     * three. Example: in a"b"c"d the quotes are at 1, 3 and 5, so it returns 5. handleText takes
     * the six characters after it.
     */
    private int findQuotedEnd(String label) {
        int idx1 = label.indexOf("\"");

        if (idx1 != -1) idx1 = label.indexOf("\"", idx1 + 1);
        if (idx1 != -1) idx1 = label.indexOf("\"", idx1 + 1);

        return idx1;
    }

    /**
     * Mode 1 redraws only the mix LED for touchFlags. Mode 2 redraws every page LED: the one whose
     * encoderIds entry matches the current page gets LED value 9, and the rest get 8. Failures are
     * swallowed.
     */
    @Override
    protected void refreshLeds(int mode, boolean animate) {
        try {
            if (mode == 1) {
                surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
            } else if (mode == 2) {
                DebugLog.log(1, "current page is " + this.surface.getPage());

                for (int i = 0; i < encoderIds.length; i++) {
                    if (surface.getPage() == encoderIds[i])
                        surface.setLed(pageIds[i], -1, surface.getLedValue(9));
                    else surface.setLed(pageIds[i], -1, surface.getLedValue(8));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Updates the channel only when data[1] has the 8 bit set and data[2] is positive; lastIndex
     * is then reset to -1. It always returns false, even after an update.
     */
    @Override
    boolean onTrackSelected(int[] data, boolean animate, boolean touchrecv) {
        if ((data[1] & 8) != 0 && data[2] > 0) {
            layout = data[0];
            lastIndex = -1;
        }
        return false;
    }

    /**
     * Row 2 is assignment text, row 0 the upper label line and row 1 the lower one. Row 0 must
     * come before row 1, because row 1 reads the indexes and flags that row 0 leaves. Unknown rows
     * return false.
     */
    @Override
    boolean handleText(int row, String txt) {
        switch (row) {
            case 2:
                try {
                    placeholder = txt;
                    // A dot in the assignment text sets flagY and turns panel LED 1 on. Text
                    // without one clears flagY, turns the LED off and refreshes the device view.
                    // getBaseIndex, handleSwitch and handleKey all read flagY.
                    if (txt.indexOf(".") != -1) {
                        if (placeholder.equals("") || placeholder.equals("")) placeholder = "";
                        this.surface.setPanelLed(1, 1);
                        flagY = true;
                    } else {
                        if (placeholder.equals("") || placeholder.equals("")) placeholder = "";
                        this.surface.setPanelLed(1, 0);
                        flagY = false;
                        this.surface.onDeviceMoved(-1, 0);
                    }
                    // On the instrument target page, instrActive is the opposite of flagY.
                    if (this.surface.getTargetPage() == 205)
                        instrActive = !flagY;

                    // Text containing an underscore stops here, so the assignment display keeps
                    // its last text.
                    if (txt.indexOf("_") >= 0) return true;

                    this.surface.setDisplayText(ViewIds.assignmentDisplay, placeholder);

                    // When encoder 4's visibility value is 8, the device list is reloaded with
                    // track names from offset 0 (with flagY or channel below 4) or offset 4.
                    if (this.surface.getEncoder(4).getVisibility() == 8)
                        this.surface.handleDeviceList((flagY || layout < 4) ? 0 : 4, ObjectTunnel.getTrackNames(true), null, layout);
                    if (flagY) return true;

                    try {
                        // Parses the text after its first character. Example: "S12" gives 12, and
                        // with paramName "Sends" on page 201 the display shows "Send 12". Text
                        // that does not parse, or a null paramName, is silently dropped.
                        sendNumber = Integer.valueOf(txt.substring(1));
                        if (this.surface.getPage() == 201 && paramName.indexOf("Send") != -1)
                            this.surface.setDisplayText(ViewIds.pNameDisplay, paramName.substring(0, 4) + " " + String.valueOf(sendNumber));
                    } catch (Exception num) {
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;

            case 0:
                try {
                    // Label row 4 is parsed from this text first, and rows[layout] below is read
                    // from it.
                    this.surface.parseLabels(4, txt, -1);
                    String[] rows = this.surface.getLabelRow(4);

                    String lowerCase = txt.toLowerCase();
                    // Labels are seven characters wide, so the column is the match position
                    // divided by 7. Example: "select" at position 21 gives column 3.
                    if (lowerCase.indexOf("select") != -1)
                        lastIndex = lowerCase.indexOf("select") / 7;

                    if (lowerCase.indexOf("parameter:") != -1) {
                        // The name starts 11 characters after "parameter: ". Names longer than ten
                        // characters are cut to nine and trimmed, so "Frequency Band" becomes
                        // "Frequency".
                        paramName = txt.substring(txt.toLowerCase().indexOf("parameter: ") + 11).trim();
                        if (paramName.length() > 10)
                            paramName = paramName.substring(0, 9).trim();
                        else if (paramName.equals("-")) paramName = pageTitle();
                        this.surface.setDisplayText(ViewIds.pNameDisplay, paramName);
                    } else {
                        // When the current channel's label is "select", only selectIndex is set,
                        // and row 1 consumes it.
                        if (!rows[layout].equalsIgnoreCase("select")) {
                            // The page suffix is the text from five characters after "Page". Page
                            // 204 shows it alone, and page 201 prefixes it with "Sends".
                            if (this.surface.getPage() == 204 && txt.indexOf("Page ") != -1)
                                this.surface.setDisplayText(ViewIds.pNameDisplay, "" + txt.substring(txt.indexOf("Page") + 5));
                            else if (this.surface.getPage() == 201 && txt.indexOf("Page ") != -1)
                                this.surface.setDisplayText(ViewIds.pNameDisplay, "Sends  " + txt.substring(txt.indexOf("Page") + 5));
                            else if (this.surface.getPage() == 203) {
                                if (txt.indexOf("Inserts ") != -1)
                                    this.surface.setDisplayText(ViewIds.pNameDisplay, "Inserts");
                                else if (txt.indexOf("Page ") != -1) {
                                    // With a third quote present, the parameter display shows the
                                    // six characters after it plus the page suffix. If those
                                    // characters run past the end, the row throws and returns
                                    // false.
                                    int idx1 = findQuotedEnd(txt);
                                    if (idx1 != -1)
                                        this.surface.setDisplayText(ViewIds.pNameDisplay, txt.substring(idx1 + 1, idx1 + 7) + " " + txt.substring(txt.indexOf("Page") + 5));
                                } else this.surface.setDisplayText(ViewIds.pNameDisplay, "Inserts");
                            } else if (this.surface.getPage() == 205) {
                                if (txt.indexOf("Page") != -1) {
                                    int idx1 = findQuotedEnd(txt);
                                    if (idx1 != -1)
                                        this.surface.setDisplayText(ViewIds.pNameDisplay, txt.substring(idx1 + 1, idx1 + 7) + " " + txt.substring(txt.indexOf("Page") + 5));
                                } else this.surface.setDisplayText(ViewIds.pNameDisplay, "Instr");
                            }

                            // no name strip update while solo/mute/select, an empty label or temporary text is shown
                            if (rows[layout].toLowerCase().indexOf("solo") == -1 &&
                                    rows[layout].toLowerCase().indexOf("mute") == -1 &&
                                    rows[layout].toLowerCase().indexOf("select") == -1 &&
                                    !rows[layout].equalsIgnoreCase("-") &&
                                    rows[layout].length() > 0 && placeholder.indexOf("_") == -1) {
                                // Plugin and instrument views update label row 1. Otherwise label
                                // row 0 and the track name display show the current channel.
                                if (flagY || insertsActive || instrActive) this.surface.parseLabels(1, txt, -1);
                                else {
                                    this.surface.parseLabels(0, txt, -1);
                                    this.surface.setDisplayText(ViewIds.trackNameDisplay, rows[layout]);
                                }
                            }
                        } else selectIndex = layout;
                    }

                    // On page 205, needsNameRead is set when the text holds at least two double
                    // quotes. On pages other than 203 and 205 it keeps its previous value.
                    if (this.surface.getPage() == 203)
                        needsNameRead = (txt.indexOf("") != -1 && txt.indexOf("Page") != -1);
                    else if (this.surface.getPage() == 205)
                        needsNameRead = txt.indexOf("\"") != -1 && txt.indexOf("\"", txt.indexOf("\"") + 1) != -1;

                    instrIndex = txt.indexOf("Instrument");

                    // A channel recorded by handleTriple's bank stepping is selected once new
                    // upper-row text has arrived.
                    if (pendingValue != -1)
                        setButtonState(pendingValue, false);

                    return true;
                } catch (Exception e) {
                    return false;
                }

            case 1:
                try {
                    this.surface.parseLabels(5, txt, -1);
                    String[] externalrows = this.surface.getLabelRow(5);
                    // After a "select" label in row 0, that column of the lower row becomes the
                    // track name and is parsed into label row 0; the index is then consumed.
                    if (selectIndex != -1) {
                        this.surface.setDisplayText(ViewIds.trackNameDisplay, externalrows[selectIndex]);
                        this.surface.parseLabels(0, txt, selectIndex);
                        selectIndex = -1;
                    } else if (this.surface.getPage() != 205 || instrIndex == -1) {
                        try {
                            this.surface.showNames(externalrows);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Names are shown once more after a row-0 text that asked for it, and the flag
                    // is then cleared.
                    if (needsNameRead) {
                        try {
                            this.surface.showNames(externalrows);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        needsNameRead = false;
                    }

                    // Parameter and value displays are updated only when a port is selected.
                    int selChanIndex = this.surface.getSelectedPort();
                    if (selChanIndex != -1) {
                        try {
                            if (this.surface.getPage() == 203 && txt.indexOf("") != -1) {
                                int idx1 = selChanIndex * 7;
                                int idx2 = txt.indexOf("");
                                int offset = 1;
                                for (; idx1 > 0; idx1--) if (txt.substring(idx1, idx1 + offset).equals(" ")) {
                                    idx1 = idx1 + offset;
                                    break;
                                }

                                idx2 = (idx2 - idx1 > 20) ? idx1 + 20 : idx2;
                                this.surface.setParamText(txt.substring(idx1, idx2));
                            } else if (this.surface.getPage() == 205 && instrIndex != -1) {
                                // Around "Instrument", scans back to a run of three spaces and
                                // starts just after it, then scans forward to the next run. The
                                // result is capped at 20 characters. Example: spaces at 24 to 26
                                // and from 42 give the text from 27 to 42. A scan that runs off
                                // the end throws, and the update is skipped.
                                int idx1 = instrIndex, idx2 = instrIndex;
                                int offset = 3;

                                for (; idx1 > 0; idx1--)
                                    if (txt.substring(idx1, idx1 + offset).equals("   ")) {
                                        idx1 = idx1 + offset;
                                        break;
                                    }

                                for (int i = idx2; i < txt.length(); i++)
                                    if (txt.substring(i, i + offset).equals("   ")) {
                                        idx2 = i;
                                        break;
                                    }

                                idx2 = (idx2 - idx1 > 20) ? idx1 + 20 : idx2;
                                this.surface.setParamText(txt.substring(idx1, idx2));
                            } else {
                                // Outside those cases, the value and parameter displays show the
                                // selected column, or pendingId while an assignment is active.
                                this.surface.setDisplayText(ViewIds.valueDisplay, externalrows[active ? pendingId : ((selChanIndex != -1) ? selChanIndex : layout)]);
                                this.surface.setDisplayText(ViewIds.pNameDisplay, this.surface.getLabelRow(4)[active ? pendingId : ((selChanIndex == -1) ? layout : selChanIndex)]);
                            }
                        } catch (Exception tt) {
                        }
                    }

                    // Text containing "to save" ends the session on the surface.
                    if (txt.indexOf("to save") != -1) this.surface.onSessionStopped();

                    return true;
                } catch (Exception e) {
                    return false;
                }
        }
        return false;
    }

    /**
     * Row 0 fills pageNames and row 1 fills buttonLabels, both from seven-character columns; row 2
     * is accepted and ignored. Other rows and exceptions return false.
     */
    @Override
    protected boolean handleNames(int row, boolean[] mask, String txt) {
        try {
            switch (row) {
                case 0:
                    for (int i = 0; i < 8; i++) {
                        try {
                            // Text of 50 characters or fewer after trimming, or text containing "
                            // - ", skips every column.
                            if (txt.trim().length() <= 50 || txt.toLowerCase().indexOf(" - ") >= 0)
                                continue;

                            // Column i covers characters i*7 up to i*7+7; column 2, for example,
                            // covers 14 to 21.
                            int idx1 = i * 7, idx2 = idx1 + 7;
                            String activityName = txt.substring(idx1, idx2).trim();
                            // A "select" column is remembered for row 1; only columns without
                            // select, solo or mute go into pageNames.
                            if (activityName.toLowerCase().indexOf("select") != -1) selectIndex = i;
                            if (activityName.toLowerCase().indexOf("select") < 0 && activityName.toLowerCase().indexOf("solo") < 0 && activityName.toLowerCase().indexOf("mute") < 0)
                                pageNames[i] = activityName;		//fill page list
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;

                case 1:

                    // The lower row supplies the page name for the column that read "select". The
                    // index is cleared even when it is 8 or more and nothing is stored.
                    if (selectIndex != -1) {
                        if (selectIndex < 8) {
                            int idx1 = selectIndex * 7;
                            pageNames[selectIndex] = txt.substring(idx1, idx1 + 7).trim();
                        }
                        selectIndex = -1;
                    }
                    // Only columns whose mask entry is true get a new button label. A column that
                    // runs past the text is printed and skipped.
                    for (int i = 0; i < 8; i++) {
                        try {
                            if (mask[i]) {
                                int idx1 = i * 7;
                                buttonLabels[i] = txt.substring(idx1, idx1 + 7).trim();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return true;

                case 2:
                    return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Returns a new four-entry array of option labels, in a fixed order, on every call.
     */
    @Override
    protected CharSequence[] getOptions() {
        return new CharSequence[]{
                "Save",
                "Undo",
                "Enter",
                "Cancel"
        };
    }
}

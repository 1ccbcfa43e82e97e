/*
 * Maps a hardware control surface to a DAW's remote-control protocol by turning surface key,
 * encoder and page events into device inputs, params and command states, and turning the DAW's
 * feedback back into LEDs and display text. Incoming text lines update the current track name, and
 * that name decides whether drum or mixer handling applies and whether a parameter label row still
 * has to be copied. The flags needsParamCopy and drumOrMixerTrack are set in one handler and read
 * in others, so the order in which the DAW sends track, slot and label lines matters. The static
 * ObjectTunnel fields carry connection and modifier state.
 */
package de.rennotro.cs;

import app.device.protocol.DeviceController;

/**
 * Most feedback handlers return false without acting when surfaceMode is 6.
 */
class ReasonRemote extends DawMapper {
    /**
     * Holds the text after the "Track " prefix of the last track line. Substring checks on it
     * choose the mixer, drum and transport behaviour across several handlers.
     */
    private String trackName = "";
    /**
     * True when the track name contains "Mixer", "Drums" or one of two other device names. While
     * it is set, mute and solo keys and their LED feedback are handled only when bl2 is true.
     */
    private boolean drumOrMixerTrack;
    private boolean needsParamCopy;
    /**
     * Each modifier flag tracks one of the two modifier feedback ids (435 and 436), so
     * ObjectTunnel.modifierState goes to -1 only when both are released.
     */
    private boolean modifierOneHeld;
    private boolean modifierTwoHeld;
    /**
     * Shown as the eight channel names by onTrackSelected when a mixer track is active.
     */
    private String[] sendLabels = new String[]{"Send 1", "Send 2", "Send 3", "Send 4", "EQ on", "Treble", "Bass", "Pan"};

    /**
     * The surface starts on page 200, the page that selectPage pairs with the eq page LED.
     */
    ReasonRemote(DeviceController deviceController, ControlSurface controlSurface) {
        super(deviceController, controlSurface);
        this.dawName = "Reason";
        this.touchFlags = 2;
        this.mode = 6;
        // The order is fixed. handleKey maps page buttons to indexes (pan 0, eq 1, send 2,
        // plugin 3, instr 4, track 5), and refreshLeds pairs each entry with pageIds at the
        // same index.
        this.encoderIds = new int[]{202, 200, 201, 203, 204, 205};
        this.surface.setMode(200);
        this.surface.setTargetPage(200);
        // This class only ever sets modifierState to 1 here; after that, the modifier handlers in
        // handlePage set it to 0 or -1.
        ObjectTunnel.modifierState = 1;
        // The eight rows have 4, 6, 8, 4, 8, 7, 7 and 7 labels. Each groupTable row below has
        // exactly as many entries as the labelTable row at the same index, so the two must be
        // edited together.
        this.labelTable = new String[][]{{" ", "Dev.Param", "Flip", "Normal"}, {"Send 1", "Send 2", "Pan", "Aux Ret", "Treble", "Bass"}, {"Pat.1", "Pat.2", "Pat.3", "Pat.4", "Pat.5", "Pat.6", "Pat.7", "Pat.8"}, {"L_ Page", "Page _R", "L_ Bank ", " Bank _R"}, {"Bank A", "Bank B", "Bank C", "Bank D", "Run", " ", "L_ Patch", "Patch _R"}, {" ", " ", "Auto Res", " ", "Undo", "Mute def", "Solo def"}, {" ", " ", " ", " ", "Redo", "Tr.Mute", "Tr.Solo"}, {"L_ Loc", "Loc _R", "Song Pos", "L_ Pos", "Pos _R", "Loop", "Click"}};
        // Every entry is 0, 1 or 2.
        this.groupTable = new int[][]{{0, 1, 1, 1}, {0, 0, 0, 0, 0, 0}, {2, 2, 2, 2, 2, 2, 2, 2}, {0, 0, 0, 0}, {2, 2, 2, 2, 1, 0, 2, 2}, {0, 0, 1, 0, 2, 1, 1}, {0, 0, 0, 0, 2, 1, 1}, {1, 1, 0, 0, 0, 2, 2}};
    }

    /**
     * Gates the editor views (plugin, send, instr, eq), the trim and group views, and the read
     * view behind their named surface features. Any other view is allowed, so a view id missing
     * from these checks is never restricted.
     */
    @Override
    protected boolean checkAllowed(int n, int n2) {
        if (n == ViewIds.csf_plugin || n == ViewIds.csf_send || n == ViewIds.csf_instr || n == ViewIds.csf_eq) {
            return this.surface.canUseFeature("Editor", n2);
        }
        if (n == ViewIds.csf_trim || n == ViewIds.csf_group) {
            return this.surface.canUseFeature("Save functionality", n2);
        }
        if (n == ViewIds.csf_read) {
            return this.surface.canUseFeature("Automation", n2);
        }
        return true;
    }

    /**
     * Type -1 is a raw bank step on input 310 (left) or 311 (right). Type 0 steps the selected
     * channel within slots 0 to 7. Type 1 sends input 312 or 313. Any exception makes the result
     * false.
     */
    @Override
    boolean handleTriple(int type, int direction, int value) {
        try {
            if (type == -1) {
                this.device.setInput(direction < 0 ? 310 : 311, value);
                // A release clears a negative pendingValue to 0 but leaves a slot index set by the
                // wrap-around below untouched.
                if (value == 0 && this.pendingValue < 0) {
                    this.pendingValue = 0;
                }
                return true;
            }
            if (type == 0) {
                // Inside the range only the release does anything. For example, layout 3 with
                // direction +1 sends button state false for slot 4 when value is 0, and a press
                // just returns true.
                if ((direction < 0 && this.layout > 0) || (direction > 0 && this.layout < 7)) {
                    if (value == 0) {
                        this.surface.sendButtonState(this.layout + direction, false);
                    }
                    return true;
                }
                // at the edge of the channel range: wrap around via a bank step
                if (value == 1) {
                    // Set the target slot before the bank-step release below, because the release
                    // branch only resets pendingValue when it is negative. Stepping right from 7
                    // lands on slot 0 of the next bank, and stepping left from 0 lands on slot 7.
                    this.pendingValue = this.layout == 7 ? 0 : 7;
                    this.handleTriple(-1, direction, 1);
                    this.handleTriple(-1, direction, 0);
                }
                return true;
            }
            if (type == 1) {
                this.device.setInput(direction < 0 ? 312 : 313, value);
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Only a negative argument does anything: it sends command 400 with state 1 and returns true.
     * Zero or a positive value returns false without sending.
     */
    @Override
    boolean setPending(int n) {
        try {
            if (n < 0) {
                this.device.setCommandState(400, 1);
                return true;
            }
            return false;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * arrn[0] is a page id from encoderIds and arrn[1] its state. State 1 picks the lit drawable,
     * and any positive state also switches the surface mode to that page. Mixer tracks
     * additionally get a fixed parameter name for the page. Ids outside 200 to 205 are ignored but
     * still return true.
     */
    @Override
    boolean selectPage(int[] arrn, boolean bl, boolean bl2) {
        try {
            if (this.surfaceMode == 6) {
                return false;
            }
            switch (arrn[0]) {
                case 200:
                    this.surface.setLed(ViewIds.page_eq, arrn[1] == 1 ? Drawables.track_1 : Drawables.track_0, arrn[1]);
                    if (arrn[1] > 0) {
                        this.surface.setMode(200);
                        if (this.trackName.indexOf("Mixer") != -1) {
                            this.surface.setDisplayText(ViewIds.pNameDisplay, "Aux 1");
                        }
                    }
                    break;
                case 201:
                    this.surface.setLed(ViewIds.page_send, arrn[1] == 1 ? Drawables.send_1 : Drawables.send_0, arrn[1]);
                    if (arrn[1] > 0) {
                        this.surface.setMode(201);
                        if (this.trackName.indexOf("Mixer") != -1) {
                            this.surface.setDisplayText(ViewIds.pNameDisplay, "Aux 2");
                        }
                    }
                    break;
                case 202:
                    this.surface.setLed(ViewIds.page_pan, arrn[1] == 1 ? Drawables.pan_1 : Drawables.pan_0, arrn[1]);
                    if (arrn[1] > 0) {
                        this.surface.setMode(202);
                        if (this.trackName.indexOf("Mixer") != -1) {
                            this.surface.setDisplayText(ViewIds.pNameDisplay, "Pan");
                        }
                    }
                    break;
                case 203:
                    this.surface.setLed(ViewIds.page_plugin, arrn[1] == 1 ? Drawables.plugin_1 : Drawables.plugin_0, arrn[1]);
                    if (arrn[1] > 0) {
                        this.surface.setMode(203);
                        if (this.trackName.indexOf("Mixer") != -1) {
                            this.surface.setDisplayText(ViewIds.pNameDisplay, "Returns");
                        }
                    }
                    break;
                case 204:
                    this.surface.setLed(ViewIds.page_instr, arrn[1] == 1 ? Drawables.instr_1 : Drawables.instr_0, arrn[1]);
                    if (arrn[1] > 0) {
                        this.surface.setMode(204);
                        if (this.trackName.indexOf("Mixer") != -1) {
                            this.surface.setDisplayText(ViewIds.pNameDisplay, "Treble");
                        }
                    }
                    break;
                case 205:
                    this.surface.setLed(ViewIds.page_track, arrn[1] == 1 ? Drawables.eq_1 : Drawables.eq_0, arrn[1]);
                    if (arrn[1] > 0) {
                        this.surface.setMode(205);
                        if (this.trackName.indexOf("Mixer") != -1) {
                            this.surface.setDisplayText(ViewIds.pNameDisplay, "Bass");
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Blocks the calling thread. Each ping takes about 520 ms, and the loop gives up after 31
     * attempts (roughly 16 seconds) with an alert and false. Interrupts during the sleeps are
     * ignored.
     */
    @Override
    boolean isConnected() {
        try {
            // ping the DAW alternately on both inputs until it answers or we give up
            int i = 0;
            while (!ObjectTunnel.connected) {
                this.device.setInput(i % 2 == 0 ? 303 : 302, 1);
                try {
                    Thread.sleep(20);
                }
                catch (InterruptedException interruptedException) {
                    // empty catch block
                }
                this.device.setInput(i % 2 == 0 ? 303 : 302, 0);
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException interruptedException) {
                    // empty catch block
                }
                if (++i > 30) break;
            }
            // i only exceeds 30 when the break fired, so reaching this line with i at most 30
            // means the connected flag turned true.
            if (i > 30) {
                this.surface.showAlert("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
                return false;
            }
            // After connecting, 303 and then 302 are pulsed once each, with a 50 ms gap, before
            // the track name is checked.
            this.device.setInput(303, 1);
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException interruptedException) {
                // empty catch block
            }
            this.device.setInput(303, 0);
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException interruptedException) {
                // empty catch block
            }
            this.device.setInput(302, 1);
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException interruptedException) {
                // empty catch block
            }
            this.device.setInput(302, 0);
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException interruptedException) {
                // empty catch block
            }
            DebugLog.log(1, "device " + this.trackName);
            // A Transport track gets one more 303 pulse before the page request below.
            if (this.trackName.equalsIgnoreCase("Transport")) {
                this.device.setInput(303, 1);
                try {
                    Thread.sleep(20);
                }
                catch (InterruptedException interruptedException) {
                    // empty catch block
                }
                this.device.setInput(303, 0);
            }
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException interruptedException) {
                // empty catch block
            }
            // Pressing and releasing param 202 is the same param that handleKey sends for the pan
            // page button, so the session starts on the pan page.
            this.device.setParam(202, 1);
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException interruptedException) {
                // empty catch block
            }
            this.device.setParam(202, 0);
        }
        catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the key was consumed and false to let it fall through. The first argument
     * is matched against view ids, the second is the press state sent on, and bl and bl2 choose
     * between variants of a key. Any exception results in false.
     */
    @Override
    boolean handleKey(int n, int n2, boolean bl, boolean bl2) {
        try {
            // Keys 302 and 303 send command 418 or 417 only when bl is set. Without bl they return
            // false, after an onDeviceEvent(-1) call when a port is selected.
            if (n == 302 || n == 303) {
                if (bl2) {
                    return false;
                }
                if (bl) {
                    this.device.setCommandState(n == 302 ? 418 : 417, n2);
                    return true;
                }
                if (this.surface.getSelectedPort() == -1) return false;
                this.surface.onDeviceEvent(-1);
                return false;
            }
            if (n == ViewIds.solo) {
                // On drum or mixer tracks, solo is handled only when bl2 is set; handlePage
                // applies the same rule to the LED feedback.
                if (this.drumOrMixerTrack) {
                    if (!bl2) return false;
                }
                // Without bl this sends 432, with bl it sends 430. Both are shown on the solo LED
                // in handlePage.
                if (!bl) {
                    this.device.setCommandState(432, n2);
                    return true;
                }
                this.device.setCommandState(430, n2);
                return true;
            }
            if (n == ViewIds.mute) {
                if (this.drumOrMixerTrack) {
                    if (!bl2) return false;
                }
                // Without bl this sends 431, with bl it sends 429. Both are shown on the mute LED
                // in handlePage.
                if (!bl) {
                    this.device.setCommandState(431, n2);
                    return true;
                }
                this.device.setCommandState(429, n2);
                return true;
            }
            // Arm, loop and ft4 all toggle command 510, whose feedback handlePage shows on the
            // matching LED. Arm without bl2 instead sets channel state 8 on the current layout
            // slot when bl is set, or falls through when it is not.
            if (n == ViewIds.arm || n == ViewIds.tp_loop || n == ViewIds.ft4) {
                if (n == ViewIds.arm) {
                    if (!bl2) {
                        if (n == ViewIds.arm && bl) {
                            this.device.setChannelState(this.layout, 8, n2);
                            return true;
                        }
                        return false;
                    }
                }
                this.device.setCommandState(510, n2);
                return true;
            }
            if (n == ViewIds.mix) {
                this.device.setCommandState(415, n2);
                return true;
            }
            // Page keys map to an encoderIds index. For example, pressing page_send gives index 2
            // and target page 201, so param 201 is sent with 1, and the release sends param 201
            // with 0.
            if (n == ViewIds.page_plugin || n == ViewIds.page_instr || n == ViewIds.page_send || n == ViewIds.page_track || n == ViewIds.page_eq || n == ViewIds.page_pan) {
                // The pan and eq pages need no feature check. For the others, a failed "Editor"
                // check consumes the key without sending anything.
                if (n != ViewIds.page_pan && n != ViewIds.page_eq && !this.checkFeature("Editor", n2)) {
                    return true;
                }
                {
                    int n4;
                    if (n2 == 1) {
                        n4 = 0;
                        if (n == ViewIds.page_eq) {
                            n4 = 1;
                        } else if (n == ViewIds.page_send) {
                            n4 = 2;
                        } else if (n == ViewIds.page_plugin) {
                            n4 = 3;
                        } else if (n == ViewIds.page_instr) {
                            n4 = 4;
                        } else if (n == ViewIds.page_track) {
                            n4 = 5;
                        }
                        this.surface.setTargetPage(this.encoderIds[n4]);
                    }
                    // A release with no target page set sends the current page id instead, so a
                    // param is still sent even if no press set a target.
                    n4 = n2 == 0 && this.surface.getTargetPage() == 0 ? this.surface.getPage() : this.surface.getTargetPage();
                    this.device.setParam(n4, n2);
                    return true;
                }
            }
            // Three locator-left keys share command 506 and three locator-right keys share 507.
            // The bt_locl and bt_locr keys at the end map the same way, but only without bl.
            if (n == ViewIds.tp_locl || n == ViewIds.fa1 || n == ViewIds.ft1 || n == ViewIds.tp_locr || n == ViewIds.fa4 || n == ViewIds.ft5) {
                this.device.setCommandState(n == ViewIds.tp_locl || n == ViewIds.fa1 || n == ViewIds.ft1 ? 506 : 507, n2);
                return true;
            }
            if (n == ViewIds.tp_in) {
                if (n2 == 1) {
                    this.device.setCommandState(508, n2);
                    return true;
                }
                // On release the 508 release is sent first, then 505 is pulsed. The echoed 505
                // feedback is swallowed in handleTransport.
                this.device.setCommandState(508, n2);
                this.device.setCommandState(505, 1);
                this.device.setCommandState(505, 0);
                return true;
            }
            if (n == ViewIds.tp_out) {
                if (n2 == 1) {
                    this.device.setCommandState(509, n2);
                    return true;
                }
                this.device.setCommandState(509, n2);
                this.device.setCommandState(505, 1);
                this.device.setCommandState(505, 0);
                return true;
            }
            if (n == ViewIds.tp_bta) {
                this.device.setCommandState(511, n2);
                return true;
            }
            if (n == ViewIds.tp_win) {
                // With bl2 the window key is consumed without sending command 423.
                if (bl2) return true;
                this.device.setCommandState(423, n2);
                return true;
            }
            if (n == ViewIds.tp_scrub) {
                return true;
            }
            // mb4 works only while active is true. handlePage clears active when command 400 is
            // reported with a nonzero value, so the key stops acting until 400 reports 0.
            if (n == ViewIds.mb4) {
                if (!this.active) {
                    return false;
                }
                if (n2 == 0) {
                    return true;
                }
                // Sends command 400 with state 1 on press; the release is consumed without a
                // matching state-0 send.
                this.setPending(-1);
                return true;
            }
            if (n == ViewIds.fa3) {
                this.device.setChannelOn(504, n2);
                return true;
            }
            // Any key not matched above, and bt_locl or bt_locr with bl set, returns false.
            if (n != ViewIds.bt_locr && n != ViewIds.bt_locl) return false;
            if (bl) return false;
            {
                this.device.setCommandState(n == ViewIds.bt_locl ? 506 : 507, n2);
                return true;
            }
        }
        catch (Exception exception) {}
        return false;
    }

    /**
     * arrn[0] is a feedback id and arrn[1] its value. Id 304 is consumed silently, 400 sets
     * active, 435 and 436 track the modifiers, 429 to 432 drive the mute and solo LEDs, and 510
     * drives the loop LED. Any other id returns false.
     */
    @Override
    boolean handlePage(int[] arrn, boolean bl, boolean bl2) {
        try {
            if (this.surfaceMode == 6) {
                return false;
            }
            int n = arrn[0];
            if (n != 304) {
                if (n != 400) {
                    if (n != 510) {
                        // With modifier one pressed the state becomes 0. With both released it
                        // becomes -1. With modifier one released while two is still held, the
                        // state is left as it was.
                        if (n == 435) {
                            this.modifierOneHeld = arrn[1] > 0;
                            if (!this.modifierOneHeld && !this.modifierTwoHeld) {
                                ObjectTunnel.modifierState = -1;
                            } else if (this.modifierOneHeld) {
                                ObjectTunnel.modifierState = 0;
                            }
                            return true;
                        }
                        if (n != 436) {
                            switch (n) {
                                default: {
                                    return false;
                                }
                                // Ids 429 and 431 are the two mute commands handleKey sends. Ids
                                // 430 and 432 fall out of the switch into the solo LED code below,
                                // as do the solo commands.
                                case 429: 
                                case 431: {
                                    if (this.drumOrMixerTrack) {
                                        if (!bl2) return false;
                                    }
                                    this.surface.setLed(ViewIds.mute, arrn[1] == 1 ? Drawables.mute_1 : Drawables.mute_0, arrn[1]);
                                    return true;
                                }
                                case 430: 
                                case 432: 
                            }
                            if (this.drumOrMixerTrack) {
                                if (!bl2) return false;
                            }
                            this.surface.setLed(ViewIds.solo, arrn[1] == 1 ? Drawables.solo_1 : Drawables.solo_0, arrn[1]);
                            return true;
                        }
                        this.modifierTwoHeld = arrn[1] > 0;
                        if (!this.modifierOneHeld && !this.modifierTwoHeld) {
                            ObjectTunnel.modifierState = -1;
                        } else if (this.modifierTwoHeld) {
                            ObjectTunnel.modifierState = 0;
                        }
                        return true;
                    }
                    // Loop feedback goes to a different control per surface mode: the arm LED in
                    // mode 0 (only with bl2), the tp_loop button in mode 1, and the floating
                    // panel's ft4 in modes 3 and 4. Other modes just consume it.
                    if (this.surfaceMode == 0) {
                        if (bl2) {
                            this.surface.setLed(ViewIds.arm, arrn[1] == 1 ? Drawables.loop_1 : Drawables.loop_0, arrn[1]);
                        }
                        return true;
                    }
                    if (this.surfaceMode == 1) {
                        this.midiActivity.setButtonStyle(ViewIds.tp_loop, -1, arrn[1]);
                        return true;
                    }
                    // LED values 9 and 8 are the lit and unlit levels, the same pair that
                    // refreshLeds uses for page LEDs.
                    if ((this.surfaceMode != 3 && this.surfaceMode != 4) || this.midiActivity.getFloatingPanel() == null) return true;
                    {
                        this.midiActivity.getFloatingPanel().onLed(ViewIds.ft4, this.surface.getLedValue(arrn[1] > 0 ? 9 : 8), arrn[1] > 0 ? Drawables.loop_1 : Drawables.loop_0);
                        return true;
                    }
                }
                // Reached only for id 400: a value of 0 makes active true, and any other value
                // makes it false.
                this.active = arrn[1] == 0;
            }
            return true;
        }
        catch (Exception exception) {}
        return false;
    }

    @Override
    boolean handleText(int n, String string) {
        if (n == 0) {
            try {
                // A line containing "ReGroove" turns shift mode on with 8, and any other line
                // turns it off with -1.
                boolean bl = string.indexOf("ReGroove") != -1;
                this.surface.setShiftMode(bl, bl ? 8 : -1);
                // A line containing "Next 8 Remote" skips all parsing, resets button 0 and returns
                // false.
                if (string.indexOf("Next 8 Remote") == -1) {
                    this.surface.parseLabels(4, string, -1);
                    // Track mute, solo, target and loop status lines stop after the label parse.
                    // Time position lines are ignored.
                    if (string.indexOf("Track Mute") == -1 && string.indexOf("Track Solo") == -1 && string.indexOf("Target Track") == -1 && string.indexOf("Loop On") == -1) {
                        if (string.indexOf("Time position") != -1) return true;
                        if (string.indexOf("Propellerhead Software Remote Disconnected") != -1) {
                            if (this.surfaceMode == 0) {
                                this.surface.onSessionStopped();
                            }
                            return true;
                        }
                        // A track line has the "Track " prefix and no "=". For example, "Track
                        // Bass Synth" gives the name "Bass Synth", which is shown in full because
                        // it is under 14 characters.
                        if (string.indexOf("Track ") != -1 && string.indexOf("=") < 0) {
                            this.trackName = string.substring(6).trim();
                            this.drumOrMixerTrack = this.trackName.indexOf("Mixer") != -1 || this.trackName.indexOf("Drums") != -1 || this.trackName.indexOf("Kong") != -1 || this.trackName.indexOf("Redrum") != -1;
                            this.surface.setDisplayText(ViewIds.trackNameDisplay, this.trackName.length() > 14 ? this.trackName.substring(0, 14) : this.trackName);
                            if (this.trackName.equals("Transport")) {
                                this.surface.setDisplayText(ViewIds.pNameDisplay, "");
                                this.surface.showNames(new String[]{"", "", "", "", "", "", "", ""});
                                return true;
                            }
                            // For any track other than Transport, the label copy is armed and
                            // command 401 is pulsed so that the DAW sends the parameter line that
                            // the copy step below waits for.
                            this.needsParamCopy = true;
                            this.device.setCommandState(401, 1);
                            this.device.setCommandState(401, 0);
                            return true;
                        }
                        // "Rotaries = " is 11 characters, so "Rotaries = Filter" shows "Filter" as
                        // the parameter name.
                        if (string.indexOf("Rotaries = ") != -1) {
                            String rotaryName = string.substring(11).trim();
                            this.surface.setDisplayText(ViewIds.pNameDisplay, rotaryName);
                        }
                        // While a copy is pending, lines that contain the track name or are under
                        // 50 characters after trimming are skipped. The first longer line becomes
                        // label row 1 and the eight names, and the flag is cleared.
                        if (this.needsParamCopy) {
                            if (string.indexOf(this.trackName) != -1 || string.trim().length() < 50) return true;
                            DebugLog.log("copy parameters");
                            this.surface.parseLabels(1, string, -1);
                            this.surface.showNames(this.surface.getLabelRow(1));
                            this.needsParamCopy = false;
                        }
                        // Slots are 7 characters wide, so selected port 2 shows characters 14 to
                        // 20 of the line, trimmed.
                        if (this.surface.getSelectedPort() != -1) {
                            if (this.surface.getSelectedPort() != -1) {
                                this.surface.setDisplayText(ViewIds.pNameDisplay, string.substring(this.surface.getSelectedPort() * 7, this.surface.getSelectedPort() * 7 + 7).trim());
                            } else {
                                if (this.trackName.indexOf("Mixer") != -1) {
                                    this.surface.parseLabels(0, string, this.surface.getSelectedPort());
                                }
                                this.surface.setDisplayText(ViewIds.pNameDisplay, string.substring(this.surface.getSelectedPort() * 7, this.surface.getSelectedPort() * 7 + 7));
                            }
                        }
                    }
                    return true;
                }
                this.setButtonState(0, false);
            }
            catch (Exception exception) {}
            return false;
        }
        if (n == 1) {
            try {
                // With a port selected, the name comes from label row 4 and the value from that
                // port's 7-character slot of this line.
                if (this.surface.getSelectedPort() != -1) {
                    if (this.surface.getSelectedPort() != -1) {
                        this.surface.setDisplayText(ViewIds.pNameDisplay, this.surface.getLabelRow(4)[this.surface.getSelectedPort()]);
                        this.surface.setDisplayText(ViewIds.valueDisplay, string.substring(this.surface.getSelectedPort() * 7, this.surface.getSelectedPort() * 7 + 7).trim());
                    } else {
                        this.surface.setDisplayText(ViewIds.pNameDisplay, this.surface.getLabelRow(4)[this.surface.getSelectedPort()]);
                        this.surface.setDisplayText(ViewIds.valueDisplay, string.substring(this.surface.getSelectedPort() * 7, this.surface.getSelectedPort() * 7 + 7).trim());
                    }
                } else {
                    // a single character marks the selected slot; each slot is 7 characters wide
                    if (string.trim().length() == 1) {
                        // A '0' is looked for first and a '1' only if there is none. For example,
                        // a '1' at position 21 selects slot 3. A one-character line with neither
                        // digit changes nothing.
                        int index = string.indexOf("0");
                        if (index < 0) {
                            index = string.indexOf("1");
                        }
                        if (index < 0) {
                            return true;
                        }
                        this.surface.setSelectedIndex(index / 7);
                        return true;
                    }
                    if (this.trackName.equalsIgnoreCase("Drums") || this.trackName.indexOf("Kong") != -1 || this.trackName.indexOf("Redrum") != -1) {
                        this.surface.parseLabels(1, string, -1);
                        this.surface.showNames(this.surface.getLabelRow(1));
                        this.surface.parseLabels(0, string, this.surface.getSelectedPort());
                        this.surface.setDisplayText(ViewIds.trackNameDisplay, string.substring(this.layout * 7, this.layout * 7 + 7).trim());
                    }
                }
                return true;
            }
            catch (Exception exception) {
                return false;
            }
        }
        if (n != 2) return false;
        try {
            this.placeholder = string.indexOf(".") != -1 ? string.substring(0, string.indexOf(".")) : string;
        }
        catch (Exception exception) {
            return false;
        }
        try {
            // A leading 'C' or 'P' is stripped. For example, "C12.0" becomes "C12", giving layout
            // 11. "C12" is shown, layout wraps to 3 and slot 3 is selected. Text that does not
            // parse throws before layout is assigned, so layout keeps its old value.
            if (this.placeholder.indexOf("C") == 0 || this.placeholder.indexOf("P") == 0) {
                this.layout = Integer.valueOf(this.placeholder.substring(1).trim()) - 1;
            } else {
                this.layout = Integer.valueOf(this.placeholder.trim()) - 1;
            }
            // A number of 0 or below gives a negative layout and returns before the display,
            // selection or lastIndex is updated.
            if (this.layout < 0) return true;
            this.surface.setDisplayText(ViewIds.assignmentDisplay, this.placeholder);
            if (this.layout > 7) {
                this.layout %= 8;
            }
            this.lastIndex = this.layout;
            this.surface.setSelectedIndex(this.layout);
            if (this.trackName.indexOf("Mixer") != -1) {
                this.needsParamCopy = true;
            }
        }
        catch (Exception exception) {}
        return true;
    }

    /**
     * Request 0 pulses command 425 and request 1 pulses 428. Any other value does nothing. True is
     * returned in every case, even when sending fails.
     */
    @Override
    protected boolean runPulseSequence(int n) {
        if (n == 0) {
            try {
                this.device.setCommandState(425, 1);
                this.device.setCommandState(425, 0);
            }
            catch (Exception exception) {}
            return true;
        }
        if (n != 1) return true;
        try {
            this.device.setCommandState(428, 1);
            this.device.setCommandState(428, 0);
            return true;
        }
        catch (Exception exception) {
            return true;
        }
    }

    /**
     * The three timecode displays (main, transport and bt) are the only views treated as timecode.
     */
    @Override
    protected boolean isTimecode(int n) {
        if (n == ViewIds.timecode) return true;
        if (n == ViewIds.tp_timecode) return true;
        if (n == ViewIds.bt_tc) return true;
        return false;
    }

    /**
     * Only label 0 is read, and the result is always false, so the label is not treated as
     * consumed even after it updated state here.
     */
    @Override
    boolean handleLabel(int n, String string) {
        if (string == null) {
            return false;
        }
        if (n != 0) return false;
        if (string.indexOf("Disconnected") != -1) {
            this.surface.setDisplayText(ViewIds.upperDisplay, string);
            this.surface.onSessionStopped();
        }
        // Uses the same 6-character prefix cut as handleText, but without checking for "=" or
        // setting drumOrMixerTrack.
        if (string.indexOf("Track") == -1) return false;
        this.trackName = string.substring(6).trim();
        return false;
    }

    /**
     * Consumes the 505 echo that the punch-in and punch-out keys produce on release, and in
     * surface mode 1 colours the tp_bta button from command 511. Everything else, and any id while
     * surfaceMode is 6, returns false.
     */
    @Override
    boolean handleTransport(int[] arrn, boolean bl, boolean bl2) {
        if (this.surfaceMode != 6) {
            if (arrn[0] == 505) {
                return true;
            }
            if (arrn[0] == 511) {
                if (this.surfaceMode == 1) {
                    this.midiActivity.setButtonStyle(ViewIds.tp_bta, -1, this.surface.getResources().getColor(arrn[1] == 1 ? de.rennotro.cs.R.color.button_highlight : de.rennotro.cs.R.color.button_bg));
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Key 8 is refused and 256 is accepted. All other keys are decided by the base class.
     */
    @Override
    protected boolean acceptsKey(int n) {
        if (n == 8) return false;
        if (n != 256) return super.acceptsKey(n);
        return true;
    }

    /**
     * The result depends only on n: 16 for n equal to 1, otherwise 255.
     */
    @Override
    int getColor(int n, int n2) {
        if (n == 1) return 16;
        return 255;
    }

    @Override
    protected CharSequence[] getOptions() {
        return new CharSequence[]{"Undo", "Redo"};
    }

    /**
     * Acts only in surface mode 0 when bit 8 of arrn[1] is set and arrn[2] is positive. For
     * example, arrn[1] of 9 passes because 9 & 8 is 8. It always returns false.
     */
    @Override
    boolean onTrackSelected(int[] arrn, boolean bl, boolean bl2) {
        if (this.surfaceMode != 0) return false;
        if ((arrn[1] & 8) == 0) return false;
        if (arrn[2] <= 0) return false;
        this.layout = arrn[0];
        this.lastIndex = -1;
        // Only mixer tracks replace the names with sendLabels and re-arm the label copy. Other
        // tracks keep the new layout and the lastIndex of -1.
        if (this.trackName.indexOf("Mixer") == -1) return false;
        this.surface.showNames(this.sendLabels);
        this.needsParamCopy = true;
        return false;
    }

    /**
     * Modes 0 and 1 read up to eight 7-character slots of the string and store them in pageNames
     * or buttonLabels. Mode 2 reads the channel number. The loops reuse n as the slot counter
     * after the mode has been tested.
     */
    @Override
    protected boolean handleNames(int n, boolean[] arrbl, String string) {
        if (n == 0) {
            // Each slot is wrapped in its own try, so a short string only skips the slots past its
            // end and the loop goes on.
            for (n = 0; n < 8; ++n) {
                try {
                    if (arrbl[n]) {
                        this.pageNames[n] = string.substring(n * 7, n * 7 + 7).trim();
                    }
                }
                catch (Exception exception) {}
            }
            try {
                if (string.indexOf("Propellerhead Software Remote Disconnected") != -1) {
                    this.midiActivity.closeSession();
                }
                return true;
            }
            catch (Exception exception) {
                return false;
            }
        }
        // A flagged slot becomes a button label. An unflagged slot overwrites the page name only
        // when it has more than one character after trimming, so blank or single-mark slots keep
        // the previous name.
        if (n == 1) {
            for (n = 0; n < 8; ++n) {
                try {
                    if (arrbl[n]) {
                        this.buttonLabels[n] = string.substring(n * 7, n * 7 + 7).trim();
                        continue;
                    }
                    if (string.substring(n * 7, n * 7 + 7).trim().length() <= 1) continue;
                    this.pageNames[n] = string.substring(n * 7, n * 7 + 7).trim();
                }
                catch (Exception exception) {}
            }
            return true;
        }
        if (n != 2) return false;
        {
            try {
                // If taking the substring fails, the stack trace is printed and the call still
                // returns true.
                this.placeholder = string.indexOf(".") != -1 ? string.substring(0, string.indexOf(".")) : string;
            }
            catch (Exception exception) {
                try {
                    exception.printStackTrace();
                    return true;
                }
                catch (Exception nested) {
                    return false;
                }
            }
            try {
                // Unlike handleText, only a 'C' prefix is stripped here and the slot is not
                // wrapped to 0-7.
                if (this.placeholder.indexOf("C") == 0) {
                    this.layout = Integer.valueOf(this.placeholder.substring(1).trim()) - 1;
                } else {
                    this.layout = Integer.valueOf(this.placeholder.trim()) - 1;
                }
                // A negative layout, or a number that does not parse, returns true without calling
                // setTrack.
                if (this.layout < 0) return true;
                this.midiActivity.setTrack(this.layout);
                // Only surface mode 2 mirrors the channel on buttons 0 to 3. For example, layout 6
                // clears buttons 0, 1 and 3 and lights button 2, since 6 % 4 is 2.
                if (this.surfaceMode != 2) return true;
                n = 0;
                // Buttons 0-3 are cleared, except the one at layout % 4, before the button at
                // layout % 4 is lit.
                while (n < 4) {
                    if (n != this.layout % 4) {
                        this.midiActivity.setButtonStyle(n, -1, 0);
                    }
                    ++n;
                }
                this.midiActivity.setButtonStyle(this.layout % 4, -1, 1);
            }
            catch (Exception exception) {
                return true;
            }
            return true;
        }
    }

    /**
     * After the base mode change, mode 0 also resets the eq and track page LEDs with value -1. An
     * exception ends the call silently.
     */
    @Override
    protected void applyMode(int n) {
        try {
            super.applyMode(n);
            if (n != 0) return;
            this.surface.setLed(ViewIds.page_eq, Drawables.track_0, -1);
            this.surface.setLed(ViewIds.page_track, Drawables.eq_0, -1);
            return;
        }
        catch (Exception exception) {}
    }

    /**
     * Only request 2 does anything. Each encoderIds entry is paired with pageIds at the same
     * index, so pageIds must keep at least as many entries in the same order.
     */
    @Override
    protected void refreshLeds(int n, boolean bl) {
        if (n != 2) return;
        try {
            DebugLog.log(1, "current page is " + this.surface.getPage());
            int n2 = 0;
            // For example, current page 201 matches index 2, so pageIds[2] is set to LED value 9
            // and the other five are set to 8.
            while (n2 < this.encoderIds.length) {
                if (this.surface.getPage() == this.encoderIds[n2]) {
                    this.surface.setLed(this.pageIds[n2], -1, this.surface.getLedValue(9));
                } else {
                    this.surface.setLed(this.pageIds[n2], -1, this.surface.getLedValue(8));
                }
                ++n2;
            }
            return;
        }
        catch (Exception exception) {}
    }
}

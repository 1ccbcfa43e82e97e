/*
 * Maps a control surface onto FL Studio by extending DawMapper. Button, key and encoder events
 * become device calls (setInput, setParam, setCommandState, setGain, setChannelOn), and status,
 * page, text and label messages from the device update LEDs, display fields and label rows. The
 * selected channel is kept in `layout`, a pending bank-wrap target in `pendingValue`, and the
 * connection handshake in `awaitingSession` and `sessionValue`. isConnected and resetMode start
 * the handshake by arming `awaitingSession`. Each later session value report then runs one
 * pulseControls step, until a value of 1 or less finishes it and sets `ObjectTunnel.connected`.
 */
package de.rennotro.cs;

import app.device.protocol.DeviceController;

/**
 * Package-private subclass whose constructor passes the device and surface to DawMapper and then
 * fills the base tables that describe FL Studio.
 */
class FlStudioSurface extends DawMapper {

    // Mutable state — FL Studio specific
    private String[] eqBandNames = { "B1 freq", "B2 freq", "B3 freq", "B1 qual", "B2 qual", "B3 qual", "", "" };
    /**
     * Label row for the plugin page (203). handleText compares its first entry with label row 1 to
     * decide whether to reload the row.
     */
    private String[] fxSlotNames = { "FX 1", "FX 2", "FX 3", "FX 4", "FX 5", "FX 6", "FX 7", "FX 8" };
    /**
     * Label row for the free-controller page (205), which handleText reloads on every text message
     * while that page is shown.
     */
    private String[] freeSlotNames = { "Free 1", "Free 2", "Free 3", "Free 4", "Free 5", "Free 6", "Free 7", "Free 8" };
    /**
     * Counted down by message 317 in handleStatus and handlePage, and only while it is above 0, so
     * it never goes negative here.
     */
    private int pendingCount;
    /**
     * Press time shared by every tap-detecting key. A release within 500 ms of the last recorded
     * press adds one gain step, so overlapping presses on two such keys share a single timestamp.
     */
    private long lastPressTime;
    /**
     * True while the connection handshake is running. Set by isConnected, and by resetMode in
     * surface modes 0 and 6. Cleared when pulseControls finishes or when a reported value is 0 or
     * below.
     */
    private boolean awaitingSession;
    /**
     * Last session value parsed from a field-2 text or label. It starts at 99 and is shown after
     * the channel number in the assignment display.
     */
    private int sessionValue = 99;

    FlStudioSurface(DeviceController dev, ControlSurface cs) {
        super(dev, cs);
        dawName = "FL Studio";
        mode = 5;
        // Page ids indexed by page button: pan 0, EQ 1, sends 2, plugin 3, instr 4, track 5.
        // refreshLeds pairs entry i with pageIds[i], so keep both orders in step.
        encoderIds = new int[] { 200, 204, 202, 203, 205, 201 };
        // Eight rows of button captions. Each row has the same length as the matching row of
        // groupTable below (4, 6, 8, 4, 8, 7, 7, 7), so a caption added or removed here needs the
        // same change there.
        labelTable = new String[][] {
            { "SMPTE", "Meters", "Flip", "Smooth" },
            { "Pan", "Stereo", "Sends", "Effects", "EQ", "Free" },
            { "Cut", "Copy", "Paste", "Insert", "Delete", "Item", "Undo", "Redo" },
            { "L_ Page", "Page _R", "L_ Bank ", " Bank _R" },
            { "Pattern", "Mixer", "Channel", "Tempo", "Free", "Free", "Free", "Free" },
            { "L_ Move _R", "Link", "Browser", "Main", "Window", "Save", "Menu" },
            { "L_ Mark _R", "+Mark", "In", "Out", "Select", "Escape", "Enter" },
            { "Shift", "Edison", "Snap", "Click", "3.2.1", "Mode", "Pattern" }
        };
        groupTable = new int[][] { { 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 2, 2, 2, 2, 2, 0, 1, 1 },
            { 0, 0, 0, 0 }, { 2, 2, 2, 2, 2, 2, 2, 2 }, { 1, 1, 2, 2, 2, 1, 1 }, { 2, 2, 0, 0, 0, 1, 1 },
            { 1, 0, 0, 0, 0, 0, 2 } };
        lockableIds = new int[] { ViewIds.csf_f7, ViewIds.csf_g1, ViewIds.csf_g2, ViewIds.csf_g3, ViewIds.csf_g4, ViewIds.csf_g5,
            ViewIds.csf_g6, ViewIds.csf_g7, ViewIds.csf_g8, ViewIds.csf_shift, ViewIds.csf_trim, ViewIds.csf_marker };
    }

    // --- Session pulse ---

    private synchronized void pulseControls() {
        try {
            // Runs one handshake step per reported value. Above 12 pulses input 310, from 2 to 12
            // pulses input 312, and 1 or less finishes. Example: a report of 20 only pulses 310,
            // and the next step waits for the next reported value. The method is synchronized, so
            // two reports never interleave their pulses.
            if (sessionValue > 12) {
                // Every device pulse in this class is a press (1) followed at once by a release
                // (0).
                device.setInput(310, 1);
                device.setInput(310, 0);
                return;
            } else if (sessionValue > 1) {
                device.setInput(312, 1);
                device.setInput(312, 0);
                return;
            }
            // Finishing clears the wait and marks the DAW connected before the closing param
            // pulses. A report that arrives during those pulses therefore does not step again.
            awaitingSession = false;
            ObjectTunnel.connected = true;
            // Surface mode 2 skips the 204 pulse and sends only the 200 pulse.
            if (surfaceMode != 2) {
                // 204 and 200 are the EQ and pan page ids in encoderIds. Pulsing them in this
                // order leaves pan as the last page pulsed. The 20 ms sleeps space press from
                // release, and an interruption only shortens the wait.
                device.setParam(204, 1);
                try { Thread.sleep(20); } catch (InterruptedException ie) { }
                device.setParam(204, 0);
                try { Thread.sleep(20); } catch (InterruptedException ie) { }
            }
            device.setParam(200, 1);
            try { Thread.currentThread().sleep(10); } catch (InterruptedException ie) { }
            device.setParam(200, 0);
        } catch (Exception exc) { }
    }

    // --- Hooks ---

    @Override
    protected boolean checkAllowed(int controller, int value) {
        // Page buttons are gated by the "Editor" feature, F1 to F5 by "Editing", save by "Save
        // functionality" and alt by "Marker setting". Any other controller is always allowed.
        switch (controller) {
            case ViewIds.csf_send: case ViewIds.csf_pan: case ViewIds.csf_plugin: case ViewIds.csf_instr:
                return surface.canUseFeature("Editor", value);
            case ViewIds.csf_f1: case ViewIds.csf_f2: case ViewIds.csf_f3: case ViewIds.csf_f4: case ViewIds.csf_f5:
                return surface.canUseFeature("Editing", value);
            case ViewIds.csf_save:
                return surface.canUseFeature("Save functionality", value);
            case ViewIds.csf_alt:
                return surface.canUseFeature("Marker setting", value);
        }
        return true;
    }

    /**
     * Controller 0 steps the channel within a bank and wraps at the ends, while -1 and 1 pulse a
     * direction input. A negative relative picks the lower input of each pair (310 or 312) and any
     * other value picks the upper one (311 or 313).
     */
    @Override
    boolean handleTriple(int controller, int relative, int value) {
        return switch (controller) {
            case 0 -> {
                try {
                    // A step inside the range acts on release and updates the button for layout +
                    // relative. A step past either end acts on press and wraps. Example: layout 0
                    // with relative -1 sets pendingValue to 7 and pulses 310, and layout 7 with
                    // relative 1 sets it to 0 and pulses 311.
                    if (relative >= 0 || layout <= 0) {
                        if (relative > 0 && layout < 7) { if (value == 0) setButtonState(layout + relative, false); }
                        else if (value == 1) {
                            // While a wrap target is still pending, a second wrap is refused and
                            // false is returned.
                            if (pendingValue >= 0) yield false;
                            // wrap around at either end of the bank
                            pendingValue = (layout == 7) ? 0 : 7;
                            // Recursing through case -1 sends the press and then the release. On
                            // that release pendingValue is already set, so case -1 leaves it
                            // unchanged.
                            handleTriple(-1, relative, 1);
                            handleTriple(-1, relative, 0);
                        }
                    } else { if (value == 0) setButtonState(layout + relative, false); }
                    yield true;
                } catch (Exception exc) { }
                yield false;
            }
            case -1 -> {
                try {
                    device.setInput(relative < 0 ? 310 : 311, value);
                    // After a plain step with no wrap pending, the current layout is kept as the
                    // pending target. handleText later uses it to refresh the track name and
                    // button.
                    if (value == 0 && pendingValue < 0) pendingValue = layout;
                    yield true;
                }
                catch (Exception exc) { }
                yield false;
            }
            case 1 -> {
                // Sends the second input pair (312/313) with the raw value, which can be a press
                // or a release.
                try { device.setInput(relative < 0 ? 312 : 313, value); yield true; }
                catch (Exception exc) { }
                yield false;
            }
            default -> false;
        };
    }

    /**
     * Reacts to a page report, with the page id in data[0] and its state in data[1]. The page LED
     * takes the lit drawable only for state 1, while any positive state switches the mode. So a
     * state of 2 switches the page but shows the unlit drawable.
     */
    @Override
    boolean selectPage(int[] data, boolean newConfig, boolean bank2) {
        try {
            // Surface mode 6 leaves page handling to the caller by returning false.
            if (surfaceMode == 6) return false;

            // Encoder layout for the EQ and free-controller pages
            if (data[1] > 0) {
                // EQ (204) uses encoder layout 6 and free controllers (205) use layout 8. Every
                // other page passes false with layout -1.
                boolean isEffect = (data[0] == 204 || data[0] == 205);
                int layoutId = -1;
                if (isEffect) layoutId = (data[0] == 204) ? 6 : 8;
                surface.setEncoderLayout(isEffect, layoutId);
            }

            switch (data[0]) {
                case 200 -> {
                    surface.setLed(ViewIds.page_pan, (data[1] == 1) ? Drawables.pan_1 : Drawables.pan_0, data[1]);
                    if (data[1] > 0) {
                        surface.setMode(200);
                        surface.setDisplayText(ViewIds.pNameDisplay, "Pan");
                        // Pan labels start at the bank base 4 * (layout / 4). Example: layout 6
                        // gives 4, the same base that getBaseIndex returns for this page.
                        surface.handleDeviceList(4 * (layout / 4), null, surface.getLabelRow(0), layout);
                    }
                }
                case 201 -> {
                    surface.setLed(ViewIds.page_track, (data[1] == 1) ? Drawables.track_1 : Drawables.track_0, data[1]);
                    if (data[1] > 0) {
                        surface.setMode(201);
                        surface.setDisplayText(ViewIds.pNameDisplay, "Stereo");
                        surface.handleDeviceList(0, null, surface.getLabelRow(0), layout);
                    }
                }
                case 204 -> {
                    surface.setLed(ViewIds.page_eq, (data[1] == 1) ? Drawables.eq_1 : Drawables.eq_0, data[1]);
                    // The EQ page does not set the page-name field here; handleText sets it once
                    // EQ text arrives.
                    if (data[1] > 0) {
                        surface.setMode(204);
                        surface.handleDeviceList(0, null, eqBandNames, layout);
                    }
                }
                case 202 -> {
                    surface.setLed(ViewIds.page_send, (data[1] == 1) ? Drawables.send_1 : Drawables.send_0, data[1]);
                    if (data[1] > 0) {
                        surface.setMode(202);
                        surface.setDisplayText(ViewIds.pNameDisplay, "Sends");
                        // Sends shows the names from label row 0 without building a device list.
                        surface.showNames(surface.getLabelRow(0));
                    }
                }
                case 203 -> {
                    surface.setLed(ViewIds.page_plugin, (data[1] == 1) ? Drawables.plugin_1 : Drawables.plugin_0, data[1]);
                    if (data[1] > 0) {
                        surface.setMode(203);
                        surface.setDisplayText(ViewIds.pNameDisplay, "Plugin");
                        surface.handleDeviceList(0, null, fxSlotNames, layout);
                    }
                }
                case 205 -> {
                    surface.setLed(ViewIds.page_instr, (data[1] == 1) ? Drawables.instr_1 : Drawables.instr_0, data[1]);
                    if (data[1] > 0) {
                        surface.setMode(205);
                        surface.setDisplayText(ViewIds.pNameDisplay, "Free Ctrls");
                        surface.handleDeviceList(0, null, freeSlotNames, layout);
                    }
                }
            }
            // Returns true even for page ids that match no case.
            return true;
        } catch (Exception exc) { }
        return false;
    }

    /**
     * Handles only transport code 511, which reflects the loop state. Every other code returns
     * false.
     */
    @Override
    boolean handleTransport(int[] data, boolean newConfig, boolean bank2) {
        if (surfaceMode == 6) return false;
        try {
            if (data[0] == 511) {
                if (surfaceMode == 1) {
                    // Surface mode 1 colours the on-screen loop button with a highlight or
                    // background colour resource. If midiActivity is null here, the exception is
                    // caught and false is returned.
                    midiActivity.setButtonStyle(ViewIds.tp_loop, -1,
                            surface.getResources().getColor(data[1] == 1 ? de.rennotro.cs.R.color.button_highlight : de.rennotro.cs.R.color.button_bg));
                } else if (midiActivity != null && midiActivity.getFloatingPanel() != null) {
                    // Surface mode 2 shows the loop state on fa3 and other modes on ft4. LED
                    // states 9 and 8 are on and off, as in refreshLeds.
                    midiActivity.getFloatingPanel().onLed((surfaceMode == 2) ? ViewIds.fa3 : ViewIds.ft4,
                            surface.getLedValue(data[1] > 0 ? 9 : 8),
                            (data[1] > 0) ? Drawables.loop_1 : Drawables.loop_0);
                } else return false;
                return true;
            }
        } catch (Exception exc2) { }
        return false;
    }

    /**
     * Code 256 is always accepted and 512 always refused. Every other code is decided by
     * DawMapper.
     */
    @Override
    protected boolean acceptsCode(int code) {
        return switch (code) {
            case 256 -> true;
            case 512 -> false;
            default -> super.acceptsCode(code);
        };
    }

    @Override
    protected boolean runPulseSequence(int sub) {
        try {
            // Each sub index from 0 to 5 pulses one command: 429, 409, 410, 430, 431, 432. Any
            // other index sends nothing, and true is returned in every case, even when a call
            // throws.
            switch (sub) {
                case 0 -> { device.setCommandState(429, 1); device.setCommandState(429, 0); }
                case 1 -> { device.setCommandState(409, 1); device.setCommandState(409, 0); }
                case 2 -> { device.setCommandState(410, 1); device.setCommandState(410, 0); }
                case 3 -> { device.setCommandState(430, 1); device.setCommandState(430, 0); }
                case 4 -> { device.setCommandState(431, 1); device.setCommandState(431, 0); }
                case 5 -> { device.setCommandState(432, 1); device.setCommandState(432, 0); }
            }
        } catch (Exception exc) { }
        return true;
    }

    /**
     * Starts the handshake and returns true whether or not any device call succeeds.
     */
    @Override
    boolean isConnected() {
        try {
            // Set before any pulse, so a session value that arrives while the pulses below are
            // still being sent already drives pulseControls.
            awaitingSession = true;
            device.setParam(204, 1);
            try { Thread.sleep(20); } catch (InterruptedException ie) { }
            device.setParam(204, 0);
            try { Thread.sleep(20); } catch (InterruptedException ie) { }
            device.setParam(200, 1);
            try { Thread.currentThread().sleep(10); } catch (InterruptedException ie) { }
            device.setParam(200, 0);
            // After the same 204/200 page pulses that close pulseControls, pulses input 313 and
            // command 402.
            device.setInput(313, 1);
            device.setInput(313, 0);
            device.setCommandState(402, 1);
            device.setCommandState(402, 0);
        } catch (Exception exc) { }
        return true;
    }

    /**
     * Surface modes 0 and 6 restart the handshake and return false. Mode 2 pulses 313 and then 312
     * without arming the handshake and returns true. Any other mode sends nothing and returns
     * false. A null device returns false before the mode is checked.
     */
    protected boolean resetMode(int oldMode) {
        if (device == null) return false;
        switch (surfaceMode) {
            case 0, 6:
                awaitingSession = true;
                device.setInput(313, 1);
                device.setInput(313, 0);
                break;
            case 2:
                device.setInput(313, 1);
                device.setInput(313, 0);
                device.setInput(312, 1);
                device.setInput(312, 0);
                return true;
        }
        return false;
    }

    @Override
    int getBaseIndex() {
        // Plugin, EQ and free pages always start at index 0. Other pages round the channel down to
        // a bank of four, so layout 5 gives 4.
        return (surface.getPage() == 203 || surface.getPage() == 204 || surface.getPage() == 205) ?
                0 : 4 * (layout / 4);
    }

    @Override
    protected boolean handleSwitch(int id, boolean preserve, int event) {
        // Event 2 is always consumed. With preserve set, the surface is first told that the device
        // moved and then the button id is pressed. Other events and surface mode 6 return false.
        if (surfaceMode == 6) return false;
        if (event == 2) {
            if (preserve) { surface.onDeviceMoved(-1, 0); surface.pressButton(id, true); }
            return true;
        }
        return false;
    }

    // --- Messages ---

    @Override
    boolean handleStatus(int[] data) {
        try {
            // Pulses are counted down only while pendingCount is above 0. When the count reaches
            // exactly 1 with a positive data[1], the channel steps back; in all other cases the
            // mode is reset. Example: 2 then data[1] 3 steps back, while 3 resets. handlePage case
            // 317 repeats this logic, so keep the two the same.
            if (data[0] == 317 && pendingCount > 0) {
                // Always returns false after this, whether or not the count changed.
                pendingCount--;
                if ((pendingCount != 1) || data[1] <= 0) resetMode(-1);
                else surface.stepChannel(-1);
            }
        } catch (Exception exc) { } return false;
    }

    @Override
    boolean handleKey(int controller, int value, boolean upper, boolean longPress) {
        try {
            // Arm acts only on a long press, sending 511 as the loop keys do. A short press
            // returns false so it is not consumed.
            if (controller == ViewIds.arm) {
                if (longPress) { device.setCommandState(511, value); return true; } return false;
            }
            // Mix / F2
            if (controller == ViewIds.mix || controller == ViewIds.fa2) {
                // Four cases: a short lower press sends 425 and on press adds one gain step, a
                // short upper press sends 507, a long lower press sends 423 and a long upper press
                // sends 510.
                if (!longPress) {
                    if (!upper) {
                        if (value == 1) { device.setCommandState(425, 1); device.setGain(1); }
                        else device.setCommandState(425, 0);
                    } else device.setCommandState(507, value);
                } else if (!upper) device.setCommandState(423, value);
                else device.setCommandState(510, value);
                return true;
            }
            // Page buttons
            if (controller == ViewIds.page_plugin || controller == ViewIds.page_pan
                    || controller == ViewIds.page_eq || controller == ViewIds.page_send
                    || controller == ViewIds.page_instr || controller == ViewIds.page_track) {
                if (value == 1) {
                    // Converts the button into its encoderIds index: pan 0, EQ 1, sends 2, plugin
                    // 3, instr 4, track 5. Example: EQ gives index 1 and target page 204. A
                    // release keeps the target chosen on press.
                    int idx = (controller == ViewIds.page_eq) ? 1 : (controller == ViewIds.page_send) ? 2
                            : (controller == ViewIds.page_plugin) ? 3 : (controller == ViewIds.page_instr) ? 4
                            : (controller == ViewIds.page_track) ? 5 : 0;
                    surface.setTargetPage(encoderIds[idx]);
                }
                // If checkDemoLimit refuses, nothing is sent, but the key still counts as handled.
                if (surface.checkDemoLimit(surface.getTargetPage(), value)) {
                    // A release while the target page is 0 is sent to the current page instead, so
                    // the release reaches the page that is actually open.
                    int id = (value == 0 && surface.getTargetPage() == 0) ? surface.getPage() : surface.getTargetPage();
                    device.setParam(id, value);
                } return true;
            }
            // RUDE_SOLO
            if (controller == ViewIds.tp_loop) {
                device.setCommandState(511, value); return true;
            }
            // Transport L
            if (controller == ViewIds.tp_locl) {
                if (!longPress) {
                    // Press records the time and sets 419. A release sends gain -1 first if it
                    // comes within 500 ms. Example: releasing 300 ms after the press steps the
                    // gain, while 600 ms only clears 419. A long press sends 505 instead.
                    if (value == 1) { lastPressTime = System.currentTimeMillis(); device.setCommandState(419, 1); }
                    else { if ((System.currentTimeMillis() - lastPressTime) < 500) device.setGain(-1); device.setCommandState(419, 0); }
                } else device.setCommandState(505, value); return true;
            }
            // Transport R
            if (controller == ViewIds.tp_locr) {
                // Mirrors the left key with gain +1, and a long press sends 420.
                if (!longPress) {
                    if (value == 1) { lastPressTime = System.currentTimeMillis(); device.setCommandState(419, 1); }
                    else { if ((System.currentTimeMillis() - lastPressTime) < 500) device.setGain(1); device.setCommandState(419, 0); }
                } else device.setCommandState(420, value); return true;
            }
            // F1 / FTOG1 / Transport IN
            if (controller == ViewIds.fa1 || controller == ViewIds.ft1 || controller == ViewIds.tp_in) {
                // A short press on Transport IN switches channel 426. Every other case, including
                // F1, FTOG1 and a long IN press, taps command 421 with a gain -1 on a quick
                // release.
                if (!longPress && controller == ViewIds.tp_in) device.setChannelOn(426, value);
                else if (value == 1) { lastPressTime = System.currentTimeMillis(); device.setCommandState(421, 1); }
                else { if ((System.currentTimeMillis() - lastPressTime) < 500) device.setGain(-1); device.setCommandState(421, 0); }
                return true;
            }
            // F4 / FTOG5 / Transport OUT
            if (controller == ViewIds.fa4 || controller == ViewIds.ft5 || controller == ViewIds.tp_out) {
                // Mirrors the IN group: a short press on Transport OUT switches channel 427, and
                // the other cases tap 421 with gain +1.
                if (!longPress && controller == ViewIds.tp_out) device.setChannelOn(427, value);
                else if (value == 1) { lastPressTime = System.currentTimeMillis(); device.setCommandState(421, 1); }
                else { if ((System.currentTimeMillis() - lastPressTime) < 500) device.setGain(1); device.setCommandState(421, 0); }
                return true;
            }
            // Transport BTA
            if (controller == ViewIds.tp_bta) {
                // A short press sends command 428 and a long press switches channel 422.
                if (!longPress) device.setCommandState(428, value);
                else device.setChannelOn(422, value);
                return true;
            }
            // Transport WIN
            if (controller == ViewIds.tp_win && !longPress) {
                // A long press on WIN matches no later check, so the method returns false for it.
                if (value == 1) { lastPressTime = System.currentTimeMillis(); device.setCommandState(425, 1); }
                else { if ((System.currentTimeMillis() - lastPressTime) < 500) device.setGain(1); device.setCommandState(425, 0); }
                return true;
            }
            // FTOG3 / FTOG4 (loop control)
            if (controller == ViewIds.fa3 || controller == ViewIds.ft4) {
                device.setCommandState(511, value); return true;
            }
            // Bottom edit bar
            if (controller == ViewIds.bt_locl) {
                // Unlike the transport keys, these take no timing, so every release steps the
                // gain. A short upper press sends nothing but still returns true, and only a long
                // upper press returns false.
                if (!longPress && !upper) {
                    if (value == 1) device.setCommandState(419, 1);
                    else { device.setGain(-1); device.setCommandState(419, 0); }
                } else if (!upper && longPress) {
                    if (value == 1) device.setCommandState(421, 1);
                    else { device.setGain(-1); device.setCommandState(421, 0); }
                } else if (upper && longPress) return false;
                return true;
            }
            if (controller == ViewIds.bt_locr) {
                // Mirrors the left edit key with gain +1.
                if (!longPress && !upper) {
                    if (value == 1) device.setCommandState(419, 1);
                    else { device.setGain(1); device.setCommandState(419, 0); }
                } else if (!upper && longPress) {
                    if (value == 1) device.setCommandState(421, 1);
                    else { device.setGain(1); device.setCommandState(421, 0); }
                } else if (upper && longPress) return false;
                return true;
            }
        } catch (Exception exc) { }
        // Keys that match no branch, and any call that throws, return false.
        return false;
    }

    /**
     * Handles page messages 317, 437 and 511 itself. Everything else, and every exception, goes to
     * DawMapper's handlePage.
     */
    @Override
    boolean handlePage(int[] data, boolean dataDirty, boolean bank2) {
        try {
            if (surfaceMode == 6) return false;
            switch (data[0]) {
                case 317 -> {
                    // Same count-down rule as handleStatus. This case returns false directly and
                    // never reaches DawMapper.
                    if (pendingCount > 0) {
                        pendingCount--;
                        if ((pendingCount != 1) || data[1] <= 0) resetMode(-1);
                        else surface.stepChannel(-1);
                    } return false;
                }
                // Message 437 is consumed with no effect.
                case 437 -> { return true; }
                case 511 -> {
                    // Stored before the mode checks, so the loop state is kept even when DawMapper
                    // ends up handling the message.
                    ObjectTunnel.transportStates[5] = data[1];
                    // Mode 0 handles 511 only with bank2. Without bank2, or with no overlay in
                    // other modes, the base handler gets it after transportStates[5] has been stored.
                    if (surfaceMode == 0) {
                        // In surface mode 0 the state lights the arm LED and panel LED 1.
                        if (bank2) { surface.setLed(ViewIds.arm, -1, data[1]); surface.setPanelLed(1, data[1]); return true; }
                    } else if (surfaceMode == 1) {
                        // In surface mode 1 the raw state is passed as the button style of the
                        // on-screen loop button.
                        midiActivity.setButtonStyle(ViewIds.tp_loop, -1, data[1]);
                        return true;
                    } else if (midiActivity != null && midiActivity.getFloatingPanel() != null) {
                        System.out.println("RUDE_SOLO to fw");
                        midiActivity.getFloatingPanel().onLed((surfaceMode == 2) ? ViewIds.fa3 : ViewIds.ft4,
                                surface.getLedValue(data[1] > 0 ? 9 : 8), (data[1] > 0) ? Drawables.loop_1 : Drawables.loop_0);
                        return true;
                    }
                }
            }
        } catch (Exception exc) { exc.printStackTrace(); }
        // Reached for unhandled codes, for 511 in mode 0 without bank2, for other modes without a
        // floating panel, and after any exception.
        return super.handlePage(data, dataDirty, bank2);
    }

    /**
     * Field 0 watches for "session closed", and field 2 carries the session value for the
     * handshake. Always returns false.
     */
    @Override
    boolean handleLabel(int fieldId, String text) {
        if (text == null) return false;
        if (fieldId == 0) {
            if (text.indexOf("session closed") != -1) {
                // The closing message is shown as it arrived in the upper display before the
                // surface is told the session stopped.
                surface.setDisplayText(ViewIds.upperDisplay, text);
                surface.onSessionStopped();
            }
        } else if (fieldId == 2) {
            try {
                // A value that is not a number throws NumberFormatException, which is ignored and
                // leaves sessionValue and the handshake unchanged. This path does not refresh the
                // assignment display, unlike handleText.
                sessionValue = Integer.valueOf(text.trim());
                if (awaitingSession) {
                    // As in handleText, any value above 0 goes to pulseControls, so 1 runs the
                    // finishing step.
                    if (sessionValue > 0) pulseControls();
                    else awaitingSession = false;
                }
            } catch (NumberFormatException nfe) { }
            catch (Exception exc) { exc.printStackTrace(); }
        } return false;
    }

    /**
     * A value of 2 for leds relights the six page LEDs, and 0 sets the mix button's drawable for
     * the shift state. Any other value changes nothing.
     */
    @Override
    protected void refreshLeds(int leds, boolean isShift) {
        try {
            if (leds != 0) {
                if (leds == 2) {
                    DebugLog.log(1, "current page is " + surface.getPage());
                    for (int i = 0; i < encoderIds.length; i++) {
                        // Lights only the LED whose page id equals the current page. Example: page
                        // 202 lights pageIds[2] with LED state 9 and gives the others 8.
                        surface.setLed(pageIds[i], -1, (surface.getPage() == encoderIds[i]) ? surface.getLedValue(9) : surface.getLedValue(8));
                    }
                }
            } else surface.setLed(ViewIds.mix, (!isShift) ? Drawables.mix_0 : Drawables.edit_0, -1);
        } catch (Exception exc) { exc.printStackTrace(); }
    }

    /**
     * Adopts data[0] as the selected channel only when bit 8 of data[1] is set and data[2] is
     * positive. Example: {3, 9, 1} sets layout 3 and, in mode 0, shows "Ch4  |  99" before any
     * session value arrives. Always returns false.
     */
    @Override
    boolean onTrackSelected(int[] data, boolean dataDirty, boolean bank2) {
        try {
            if ((data[1] & 8) != 0 && data[2] > 0) {
                layout = data[0];
                if (surfaceMode == 0) surface.setDisplayText(ViewIds.assignmentDisplay, "Ch" + (layout + 1) + "  |  " + sessionValue);
            }
        } catch (Exception exc) { } return false;
    }

    /**
     * Field 0 carries value messages or a strip of channel names in 7-character cells, chosen by
     * the current page and by fragments in the text. Field 2 carries the session value, and field
     * 1 carries the channel name strip.
     */
    @Override
    boolean handleText(int fieldId, String text) {
        switch (fieldId) {
            case 0 -> {
                try {
                    if (text.indexOf("session closed") == -1) {
                        // Values are cut from two characters past the first colon. Example: "Ch -
                        // Vol: 78%" gives "78%". The end is the first '%' for volume, and '%' plus
                        // two characters for pan, so "20% left" becomes "20% L".
                        if ((surface.getPage() == 200 || surface.getPage() == 201 || surface.getPage() == 203)
                                && text.indexOf("- Vol") != -1) {
                            try {
                                surface.setDisplayText(ViewIds.valueDisplay, text.substring(text.indexOf(":") + 2, text.indexOf("%") + 1).trim());
                            } catch (Exception exc) { }
                        } else if (surface.getPage() == 200 && text.indexOf("Pan") != -1) {
                            try {
                                surface.setDisplayText(ViewIds.pNameDisplay, "Pan");
                                if (text.indexOf("- Pan") != -1)
                                    surface.setDisplayText(ViewIds.valueDisplay, text.substring(text.indexOf(":") + 2, text.indexOf("%") + 3).trim().toUpperCase());
                            } catch (Exception exc) { }
                        } else if (surface.getPage() == 201) {
                            try {
                                surface.setDisplayText(ViewIds.pNameDisplay, "Stereo");
                                if (text.indexOf("- Sep") != -1) {
                                    surface.setDisplayText(ViewIds.assignmentDisplay, "Sep.");
                                    surface.setDisplayText(ViewIds.valueDisplay, text.substring(text.indexOf(":") + 2, text.indexOf("%") + 3).trim().toUpperCase());
                                }
                                surface.showNames(surface.getLabelRow(0));
                            } catch (Exception exc) { }
                        } else if (surface.getPage() == 202) {
                            try {
                                if (text.indexOf("- To") != -1) {
                                    surface.setDisplayText(ViewIds.pNameDisplay, "Send to: ");
                                    // The send target is the seven characters at positions 7 to 13
                                    // of the text.
                                    surface.setDisplayText(ViewIds.assignmentDisplay, text.substring(7, 14));
                                    surface.setDisplayText(ViewIds.valueDisplay, text.substring(text.indexOf(":") + 2, text.indexOf("%") + 1).trim());
                                } else surface.setDisplayText(ViewIds.pNameDisplay, "Sends");
                                surface.setRowLabels(1, surface.getLabelRow(0), -1);
                                surface.showNames(surface.getLabelRow(0));
                            } catch (Exception exc) { }
                        } else if (surface.getPage() == 203) {
                            try {
                                if (text.indexOf("- Mix") != -1) {
                                    // The plugin name is the first 12 characters of the text.
                                    surface.setDisplayText(ViewIds.pNameDisplay, text.substring(0, 12));
                                    surface.setDisplayText(ViewIds.assignmentDisplay, "Mix");
                                    surface.setDisplayText(ViewIds.valueDisplay, text.substring(text.indexOf(":") + 2, text.indexOf("%") + 1).trim().toUpperCase());
                                }
                                // Row 1 is reloaded only when its first label differs, so repeated
                                // value messages do not redraw the names.
                                if (!surface.getLabelRow(1)[0].equalsIgnoreCase(fxSlotNames[0])) {
                                    surface.setRowLabels(1, fxSlotNames, -1);
                                    surface.showNames(fxSlotNames);
                                }
                            } catch (Exception exc) { }
                        } else if (surface.getPage() == 204 && text.indexOf("EQ") != -1) {
                            try {
                                // The selected port indexes eqBandNames. A port of -1 keeps the
                                // current name and shows no band, and the text inside the first
                                // parentheses is shown as the assignment.
                                if (text.indexOf("- EQ") != -1 && surface.getSelectedPort() != -1) {
                                    surface.setDisplayText(ViewIds.pNameDisplay, eqBandNames[surface.getSelectedPort()]);
                                    surface.setDisplayText(ViewIds.assignmentDisplay, text.substring(text.indexOf("(") + 1, text.indexOf(")")).trim());
                                } else if (text.indexOf("for selected") != -1) {
                                    surface.setDisplayText(ViewIds.pNameDisplay, "EQ ch. " + (layout + 1));
                                }
                                if (!surface.getLabelRow(1)[0].equalsIgnoreCase(eqBandNames[0])) {
                                    surface.setRowLabels(1, eqBandNames, -1);
                                    surface.showNames(eqBandNames);
                                }
                                // Level values are cut up to the last "dB" and frequencies up to
                                // the last "Hz", and width keeps everything after the colon.
                                if (text.indexOf("level") != -1)
                                    surface.setDisplayText(ViewIds.valueDisplay, text.substring(text.indexOf(":") + 2, text.lastIndexOf("dB") + 2).trim());
                                else if (text.indexOf("freq") != -1)
                                    surface.setDisplayText(ViewIds.valueDisplay, text.substring(text.indexOf(":") + 2, text.lastIndexOf("Hz") + 2).trim());
                                else if (text.indexOf("width") != -1)
                                    surface.setDisplayText(ViewIds.valueDisplay, text.substring(text.indexOf(":") + 2).trim());
                            } catch (Exception exc) { }
                        } else if (surface.getPage() == 205) {
                            // Not wrapped in its own try, so an exception here goes to the outer
                            // catch and skips the pending-target step below.
                            surface.setDisplayText(ViewIds.pNameDisplay, "Free Ctrls");
                            surface.setRowLabels(1, freeSlotNames, -1);
                            surface.showNames(freeSlotNames);
                            if (text.indexOf("Free slider") != -1 && surface.getSelectedPort() != -1)
                                surface.setDisplayText(ViewIds.valueDisplay, text.substring(text.indexOf(":") + 1).trim());
                        } else if ((text.indexOf("for selected") == -1) && (text.indexOf(" - ") == -1)
                                && (text.indexOf("press to") == -1) && (text.indexOf("arker") == -1)
                                && (text.indexOf("urrent") == -1) && (text.indexOf("umped to") == -1)
                                && (text.indexOf("armed") == -1) && (text.indexOf("recording") == -1)) {
                            // A first 7-character cell holding at most one character after
                            // trimming breaks out of the switch. This returns false and also skips
                            // the pending-target step.
                            if (text.substring(0, 7).trim().length() <= 1) break;
                            // The selected channel's name is cell `layout`. Example: layout 2
                            // takes characters 14 to 20.
                            surface.setDisplayText(ViewIds.trackNameDisplay, text.substring(layout * 7, (layout * 7 + 7)));
                            surface.parseLabels(0, text, -1);
                            if (surface.getPage() != 204) surface.parseLabels(1, text, -1);
                            else System.arraycopy(eqBandNames, 0, surface.getLabelRow(1), 0, 8);
                            surface.showNames(surface.getLabelRow(1));
                        }

                        // Any non-closing text that reaches this point finishes a pending bank
                        // wrap: it shows that channel's label and updates its button.
                        if (pendingValue != -1) {
                            surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[pendingValue]);
                            surface.parseLabels(0, text, -1);
                            setButtonState(pendingValue, false);
                        } return true;
                    } else surface.onSessionStopped();
                } catch (Exception exc) { }
                break;
            }
            case 2 -> {
                try {
                    // A parse failure is caught and printed, and the field still returns true. A
                    // value above 0 while awaiting runs one pulseControls step, and any other
                    // value ends the wait.
                    sessionValue = Integer.valueOf(text.trim());
                    surface.setDisplayText(ViewIds.assignmentDisplay, "Ch" + (layout + 1) + "  |  " + sessionValue);
                    if (awaitingSession) {
                        if (sessionValue > 0) pulseControls();
                        else awaitingSession = false;
                    }
                } catch (Exception exc) { exc.printStackTrace(); }
                return true;
            }
            case 1 -> {
                try {
                    // Row 0 is parsed before cell `layout` is cut from the strip. A pending wrap
                    // target then replaces that name with its own label.
                    surface.parseLabels(0, text, -1);
                    surface.setDisplayText(ViewIds.trackNameDisplay, text.substring(layout * 7, (layout * 7 + 7)));
                    if (pendingValue != -1) {
                        surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[pendingValue]);
                        setButtonState(pendingValue, false);
                    }
                    // Pan, stereo and sends pages show row 0 right away, while the other pages
                    // keep their own label rows.
                    if (surface.getPage() == 201 || surface.getPage() == 200 || surface.getPage() == 202)
                        surface.showNames(surface.getLabelRow(0));
                    return true;
                } catch (Exception exc) { }
                break;
            }
        } return false;
    }

    // --- Label parsing ---

    @Override
    protected boolean handleNames(int labelType, boolean[] bitmap, String text) {
        // Type 0 with "- " and ":" is a value, stored in buttonLabels for each flagged bitmap
        // index. Type 0 otherwise is either a session close or a name strip. A cell that runs past
        // the end of the text throws alone and is skipped.
        if (labelType == 0) {
            try {
                if (text.indexOf("- ") != -1 && text.indexOf(":") != -1) {
                    for (int i = 0; i < bitmap.length; i++) {
                        if (bitmap[i]) try {
                            this.buttonLabels[i] = text.substring(text.indexOf(":") + 2, text.indexOf("%") + 1).trim();
                        } catch (Exception exc) { }
                    } return true;
                } else if (text.indexOf("session closed") != -1) {
                    midiActivity.closeSession(); return true;
                } else {
                    for (int i = 0; i < 8; i++) {
                        try { this.pageNames[i] = text.substring((i * 7), (i * 7) + 7).trim(); }
                        catch (Exception exc) { }
                    }
                    try { surface.parseLabels(0, text, -1); }
                    catch (Exception exc) { } return true;
                }
            } catch (Exception exc) { exc.printStackTrace(); } return false;
        } else if (labelType == 1) {
            // Type 1 stores only cells that hold more than one character after trimming, and
            // parses row 0 only if at least one did. It returns true either way.
            boolean match = false;
            for (int i = 0; i < 8; i++) {
                try {
                    if (text.substring((i * 7), (i * 7) + 7).trim().length() > 1) {
                        this.pageNames[i] = text.substring((i * 7), (i * 7) + 7).trim();
                        match = true;
                    }
                } catch (Exception exc) { }
            }
            if (match) {
                try { surface.parseLabels(0, text, -1); }
                catch (Exception exc) { }
            } return true;
        } else if (labelType == 2) {
            // Type 2 stores the session value but, unlike handleLabel and handleText, does not
            // advance the handshake. It returns true even when parsing fails. Any other type
            // returns false.
            try { sessionValue = Integer.valueOf(text.trim()); return true; }
            catch (Exception exc) { exc.printStackTrace(); } return true;
        } return false;
    }

    @Override
    protected CharSequence[] getOptions() {
        // Builds a new array of six option captions on each call.
        return new CharSequence[] { "Save", "Undo", "Redo", "Menu", "Escape", "Enter" };
    }
}

/*
 * Translates control-surface events into commands for a DAW remote-control protocol, and turns the
 * DAW's text and LED feedback back into surface displays and button images. Key, switch and
 * encoder input arrives through handleKey, handleSwitch and handleTriple and leaves as setInput,
 * setCommandState, setParam and setChannelOn calls on the device. Incoming data comes back through
 * selectPage, handlePage, handleTransport, handleNames and handleText. These methods share state:
 * the selected channel in layout, the page-held flags that selectPage sets and handleKey reads,
 * and a plugin-name collection that selectPage or handleTriple arms and handleText fills from
 * row-1 text. isConnected sends a fixed sequence of parameter pulses, then polls
 * ObjectTunnel.connected until the DAW answers or about 15 seconds pass.
 */
package de.rennotro.cs;

import app.device.protocol.DeviceController;

/**
 * Overrides the DawMapper callbacks; layout, pendingValue, surfaceMode, surface, device and the
 * other unqualified fields it reads are inherited.
 */
class DawControlLayout
        extends DawMapper {
    /**
     * Counts the non-blank row-1 text lines seen since plugin-name collection last restarted;
     * handleText stores names only once this passes 1.
     */
    private int pluginLineCount;
    /**
     * One slot per 7-character column of row-1 text, with null for a blank column; handleKey
     * clears every slot when it switches page.
     */
    private String[] pluginNames = new String[8];
    /**
     * True while handleText should collect plugin names; selectPage and handleTriple set it, and
     * handleText clears it after the second non-blank line.
     */
    private boolean pluginNamesPending;
    /**
     * The pluginNames slot chosen by handleSwitch action 2, shown again on release while the page
     * is 203.
     */
    private int selectedPluginSlot;
    /**
     * Follows selectPage id 204 (data[1] > 0) and is cleared by handleKey when it changes page.
     */
    private boolean trackPageHeld;
    /**
     * Follows selectPage id 205 in the same way as trackPageHeld.
     */
    private boolean instrPageHeld;
    /**
     * Starts at 1 and flips sign on each isTimecode call for the value display, so it runs 1, -1,
     * 1.
     */
    private int valueInvert = 1;

    /**
     * Fills the tables the base mapper reads; it sends nothing to the device.
     */
    DawControlLayout(DeviceController device, ControlSurface surface) {
        super(device, surface);

        this.dawName = "Live";
        this.mode = 1;

        // This order is fixed by pageIndex in handleKey (pan, eq, send, plugin, instr, track).
        // Index i must also line up with pageIds[i] in refreshLeds.
        this.encoderIds = new int[]{202, 203, 201, 200, 205, 204};

        // Button captions, one row per button group.
        this.labelTable = new String[][]{
                {"SMPTE", "Name", "Flip", "Returns"},
                {"IO", "Sends", "Pan", "Plugin", "< Down", "Up >"},
                {"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8"},
                {"L_ Page", "Page _R", "L_ Bank ", " Bank _R"},

                {"F9", "F10", "F11", "F12", "F13", "F14", "F15", "F16"},
                {"Shift", "Option", "S/A", "Clip/Ch.", "Undo", "BTA", "Draw"},
                {"Ctrl", "Alt", "Browser", "Detail", "Redo", "Marker", "Follow"},
                {"L_ Loc.", "Loc. _R", "Loop", "L_ Punch", "Punch _R", "Home", "End"}};
        // Mirrors labelTable row by row and entry by entry (row lengths 4, 6, 8, 4, 8, 7, 7, 7),
        // giving each caption a value of 0, 1 or 2.
        this.groupTable = new int[][]{{0, 0, 1, 1}, {0, 0, 0, 0, 0, 0}, {2, 2, 2, 2, 2, 2, 2, 2},
                {0, 0, 0, 0}, {2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 2, 2, 0, 1, 1}, {1, 1, 2, 2, 0, 1, 1}, {2, 2, 0, 1, 1, 0, 0}};

        // The four modifier functions listed as lockable.
        this.lockableIds = new int[]{ViewIds.csf_alt, ViewIds.csf_shift, ViewIds.csf_control, ViewIds.csf_option};
    }

    @Override
    protected boolean checkAllowed(int function, int state) {
        if (function != ViewIds.csf_plugin && function != ViewIds.csf_track) {
            if (function == ViewIds.csf_undo) {
                return this.surface.canUseFeature("Marker setting", state);
            }
            return true;
        }
        return this.surface.canUseFeature("Editor", state);
    }

    @Override
    boolean handleTriple(int control, int direction, int state) {
        try {
            switch (control) {
                case -1:
                    this.device.setInput(direction < 0 ? 310 : 311, state);
                    // On release of a bank step, a negative pendingValue becomes 0, so handleText
                    // then selects channel 0 of the new bank.
                    if ((state == 0) && (this.pendingValue < 0)) this.pendingValue = 0;
                    break;
                case 1:
                    if (state == 0) {
                        try {
                            // The track name is the row-0 label at the current channel index.
                            this.surface.setDisplayText(ViewIds.trackNameDisplay, this.surface.getLabelRow(0)[this.layout]);
                        } catch (Exception nameException) {
                            nameException.printStackTrace();
                        }
                    }
                    this.device.setInput(direction < 0 ? 312 : 313, state);
                    break;
                case 0:
                    if (state != 0) {
                        // Moving the channel on pages 203-205 restarts plugin-name collection,
                        // because the DAW resends the names for the new channel.
                        if ((this.surface.getPage() == 203) || (this.surface.getPage() == 204) || (this.surface.getPage() == 205)) {
                            this.selectedIndex = 0;
                            this.pluginLineCount = 0;
                            this.pluginNamesPending = true;
                        }
                        // Inside the eight-channel bank, send a press and a release of the step
                        // command 20 ms apart. At either edge, step the bank instead and park the
                        // selection on the far channel of the new bank; handleText picks up
                        // pendingValue.
                        if (((direction < 0) && (this.layout > 0)) || ((direction > 0) && (this.layout < 7))) {
                            // Example: layout 3 with direction +1 sends 301 pressed, waits 20 ms,
                            // then sends 301 released; direction -1 uses 300 both times.
                            this.device.setInput(direction < 0 ? 300 : 301, 1);
                            try {
                                Thread.currentThread();
                                Thread.sleep(20L);
                            } catch (Exception sleepException) {
                            }
                            this.device.setInput(direction >= 0 ? 301 : 300, 0);
                        } else if ((this.layout == 7) && (direction > 0)) {
                            // At channel 7 stepping up, a full press and release of a bank step is
                            // sent, and pendingValue 0 parks the selection on the first channel of
                            // the next bank.
                            handleTriple(-1, 1, 1);
                            handleTriple(-1, 1, 0);
                            this.pendingValue = 0;
                        } else if ((this.layout == 0) && (direction < 0)) {
                            // At channel 0 stepping down, the bank steps back and pendingValue 7
                            // selects the last channel of the previous bank.
                            handleTriple(-1, -1, 1);
                            handleTriple(-1, -1, 0);
                            this.pendingValue = 7;
                        }
                    }
                    break;
                default:
                    return false;
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    boolean selectPage(int[] data, boolean flag, boolean shifted) {
        try {
            if (this.surfaceMode == 6) return false;
            switch (data[0]) {
                case 200:
                    // The lit image is chosen only when data[1] is exactly 1, while any positive
                    // level makes this the active page.
                    this.surface.setLed(ViewIds.page_plugin, data[1] == 1 ? Drawables.track_1 : Drawables.track_0, data[1]);
                    if (data[1] > 0) {
                        this.surface.setMode(200);
                        this.pluginNamesPending = false;
                        this.panLabel = "Track IO";
                        this.surface.setDisplayText(ViewIds.pNameDisplay, this.panLabel);
                    }
                    break;
                case 201:
                    this.surface.setLed(ViewIds.page_send, data[1] == 1 ? Drawables.send_1 : Drawables.send_0, data[1]);
                    if (data[1] > 0) {
                        this.surface.setMode(201);
                        this.pluginNamesPending = false;
                        // Send pages always list track names from index 0.
                        this.surface.handleDeviceList(0, ObjectTunnel.getTrackNames(true), null, this.layout);
                        this.panLabel = "Sends";
                        this.surface.setDisplayText(ViewIds.pNameDisplay, this.panLabel);
                    }
                    break;
                case 202:
                    this.surface.setLed(ViewIds.page_pan, data[1] == 1 ? Drawables.pan_1 : Drawables.pan_0, data[1]);
                    if (data[1] > 0) {
                        this.surface.setMode(202);
                        this.pluginNamesPending = false;
                        this.panLabel = "Pan";
                        this.surface.setDisplayText(ViewIds.pNameDisplay, this.panLabel);
                        // Pan pages list from the bank half that holds the channel: layout 5 gives
                        // a start of 4, and layout 2 gives 0.
                        this.surface.handleDeviceList(this.layout > 3 ? 4 : 0, ObjectTunnel.getTrackNames(true), null, this.layout);
                    }
                    break;
                case 203:
                    this.surface.setLed(ViewIds.page_eq, data[1] == 1 ? Drawables.plugin_1 : Drawables.plugin_0, data[1]);
                    if (data[1] > 0) {
                        this.surface.setMode(203);
                        this.panLabel = "Plugin";
                        this.surface.setDisplayText(ViewIds.pNameDisplay, this.panLabel);
                        // The device list is emptied before the plugin names arrive through
                        // handleText.
                        this.surface.handleDeviceList(0, null, null, this.layout);
                        // Restart plugin name collection; row-1 text in handleText refills
                        // pluginNames and selectedIndex.
                        this.pluginNamesPending = true;
                        this.selectedIndex = 0;
                        this.pluginLineCount = 0;
                    }
                    break;
                case 204:
                    // The held flags follow data[1] > 0 and gate the instr and track keys in
                    // handleKey.
                    this.trackPageHeld = (data[1] > 0);
                    // Here data[1] == 1 picks the _0 image, and the level is passed as -1.
                    this.surface.setLed(ViewIds.page_track, data[1] == 1 ? Drawables.m_down_single_0 : Drawables.m_down_single_1, -1);
                    break;
                case 205:
                    this.instrPageHeld = (data[1] > 0);
                    this.surface.setLed(ViewIds.page_instr, data[1] == 1 ? Drawables.m_up_single_0 : Drawables.m_up_single_1, -1);
                    break;
                default:
                    break;
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    boolean handleTransport(int[] data, boolean flag, boolean shifted) {
        int currentMode = this.surfaceMode;
        if (currentMode == 6) return false;
        int id = data[0];
        int onValue = 9;
        if (id == 511) {
            if (currentMode == 1) {
                this.midiActivity.setButtonStyle(ViewIds.tp_bta, -1, this.surface.getLedValue(data[1] != 1 ? 8 : onValue));
                return true;
            }
        } else if (data[0] == 504 && currentMode == 2) {
            if ((this.midiActivity != null) && (this.midiActivity.getFloatingPanel() != null)) {
                this.midiActivity.getFloatingPanel().onLed(ViewIds.fa3, this.surface.getLedValue(data[1] <= 0 ? 8 : onValue), data[1] > 0 ? Drawables.record_1 : Drawables.record_0);
                return true;
            }
        }
        return false;
    }

    @Override
    boolean isHandled(int option) {
        if (option != 2) {
            if (option != 128) {
                return super.isHandled(option);
            }
            return false;
        }
        return true;
    }

    @Override
    protected void applyMode(int newMode) {
        try {
            super.applyMode(newMode);
            switch (newMode) {
                case 0:
                    this.surface.setLed(ViewIds.page_eq, Drawables.plugin_0, -1);
                    this.surface.setLed(ViewIds.page_plugin, Drawables.track_0, -1);
                    this.surface.setLed(ViewIds.page_instr, Drawables.m_up_single_1, -1);
                    this.surface.setLed(ViewIds.page_track, Drawables.m_down_single_1, -1);
                    break;
                case 1:
                    this.midiActivity.setButtonStyle(ViewIds.tp_bta, Drawables.t_back_to, -1);
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected boolean runPulseSequence(int option) {
        try {
            switch (option) {
                case 0:
                    this.device.setCommandState(425, 1);
                    this.device.setCommandState(425, 0);
                    break;
                case 1:
                    this.device.setCommandState(428, 1);
                    this.device.setCommandState(428, 0);
                    break;
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    protected boolean isTimecode(int viewId) {
        if (viewId == ViewIds.valueDisplay) {
            this.valueInvert *= -1;
            return true;
        }
        return false;
    }

    /**
     * Returns false only when there is no device. In surface mode 2 it sends nothing but still
     * reports true. Otherwise it sends input 310 on and then off as timed commands with 419.
     */
    protected boolean sendHoldReset(int command) {
        if (this.device == null) return false;
        if (this.surfaceMode == 2) return true;
        this.device.sendTimedCommand(310, 1, 419);
        this.device.sendTimedCommand(310, 0, 419);
        return true;
    }

    @Override
    int getBaseIndex() {
        return ((this.surface.getPage() == 203) || (this.surface.getPage() == 201)) ? 0 : this.layout / 4 * 4;
    }

    @Override
    boolean isConnected() {
        try {
            this.device.setParam(201, 1);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            this.device.setParam(202, 1);
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
            this.device.setParam(202, 0);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            this.device.setChannelState(this.layout, 8, 1);
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
            this.device.setChannelState(this.layout, 8, 0);
            sendHoldReset(419);
            // wait up to about 15 seconds for the DAW to answer
            int attempts;
            // Each pass sleeps 500 ms. If connected turns true after the third sleep, attempts is
            // 3 and the result is true. If it never does, the loop ends when attempts reaches 31,
            // after about 15.5 s. Interrupted sleeps are swallowed, so polling carries on.
            for (attempts = 0; !ObjectTunnel.connected; ) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
                if (++attempts > 30)
                    break;
            }
            if (attempts > 30) {
                this.surface.showAlert("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
                return false;
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    protected boolean handleSwitch(int index, boolean pressed, int action) {
        if (this.surfaceMode == 6) return false;
        if (!pressed) {
            if (action == 1) {
                // On page 203 this shows the name stored at selectedPluginSlot, which may be null,
                // instead of panLabel.
                this.surface.setDisplayText(ViewIds.pNameDisplay, this.surface.getPage() == 203 ? this.pluginNames[this.selectedPluginSlot] : this.panLabel);
                this.surface.setDisplayText(ViewIds.valueDisplay, this.label);
            }
        } else if (pressed) {
            if (action == 0) {
                try {
                    this.label = this.surface.getViewText(ViewIds.valueDisplay);
                } catch (Exception e) {
                }
                // On the send page and on pages 203 and above, the switch's row-1 label
                // temporarily replaces the page name.
                if ((this.surface.getPage() == 201) || (this.surface.getPage() >= 203))
                    try {
                        this.surface.setDisplayText(ViewIds.pNameDisplay, this.surface.getLabelRow(1)[index]);
                    } catch (Exception e) {
                    }
            } else if (action == 1) setButtonState(index, false);
            else if (action == 2) {
                if (this.surface.getPage() == 203) {
                    // Setting ledOn moves the device-list refresh from row-1 text to row-0 text in
                    // handleText.
                    this.ledOn = true;
                    DebugLog.log(1, "plugin name " + this.pluginNames[index]);
                    this.selectedPluginSlot = index;
                    if (this.surfaceMode == 0) {
                        try {
                            this.surface.setDisplayText(ViewIds.pNameDisplay, this.pluginNames[index]);
                        } catch (Exception e) {
                        }
                    }
                }
                // The device-list highlight is reset before the pressed button is marked.
                this.surface.onDeviceMoved(-1, 0);
                this.surface.pressButton(index, true);
            }
        }
        return true;
    }

    @Override
    boolean handleKey(int key, int state, boolean alternate, boolean shifted) {
        try {
            if (key != 304 && key != ViewIds.csf_zoom) {
                // Shift takes precedence over alternate: shifted sends param 429, alternate sends
                // param 424, and a plain press sends command 423.
                if (key == ViewIds.mix) {
                    if (!shifted) {
                        if (!alternate) {
                            this.device.setCommandState(423, state);
                        } else this.device.setParam(424, state);
                    } else this.device.setParam(429, state);
                    return true;
                }
                if (key == ViewIds.csf_save) {
                    this.device.setParam(429, state);
                    return true;
                }
                // The six page keys share one path: pick the target page, filter out keys that may
                // not act, then either re-trigger the current page or switch to the target.
                if (key == ViewIds.page_plugin || key == ViewIds.page_instr || key == ViewIds.page_eq
                        || key == ViewIds.page_pan || key == ViewIds.page_send || key == ViewIds.page_track) {
                    if (state == 1) {
                        // pageIndex indexes encoderIds. For example, page_plugin gives index 3, so
                        // the target is 200, the same page whose LED selectPage draws on
                        // page_plugin; page_pan keeps index 0 and targets 202.
                        int pageIndex = 0;
                        if (key == ViewIds.page_eq) pageIndex = 1;
                        else if (key == ViewIds.page_send) pageIndex = 2;
                        else if (key == ViewIds.page_plugin) pageIndex = 3;
                        else if (key == ViewIds.page_instr) pageIndex = 4;
                        else if (key == ViewIds.page_track) pageIndex = 5;
                        this.surface.setTargetPage(this.encoderIds[pageIndex]);
                        // Only instrument and track targets (205, 204) keep ledOn.
                        if ((this.surface.getTargetPage() != 205) && (this.surface.getTargetPage() != 204)) {
                            this.ledOn = false;
                        }
                    }
                    // The instr and track keys act only while selectPage reports their page
                    // as held.
                    if (((key == ViewIds.page_instr) && (!this.instrPageHeld)) || ((key == ViewIds.page_track) && (!this.trackPageHeld)))
                        return true;
                    // From pages below 203, the instrument and track targets are ignored.
                    if ((this.surface.getPage() < 203) && (this.surface.getTargetPage() >= 204)) return true;
                    // On the plugin page, a press that targets 203 or 0 with neither page held
                    // switches the mode to 205 and keeps the target at 203.
                    if ((this.surface.getPage() == 203) && ((this.surface.getTargetPage() == 203) || (this.surface.getTargetPage() == 0))
                            && (!this.instrPageHeld) && (!this.trackPageHeld) && (state == 1)) {
                        this.surface.setMode(205);
                        this.surface.setTargetPage(203);
                    }
                    // A key refused by the demo limit is still consumed.
                    if (!this.surface.checkDemoLimit(this.surface.getTargetPage(), state)) return true;
                    // When the target is already the current page, a press (or a release with no
                    // page change since) re-sends that page's own command: 200 as a command, 205
                    // while the instrument page is held, or param 204 while the track page is
                    // held.
                    if ((this.surface.getPage() == this.surface.getTargetPage()) && ((state != 0) || (this.surface.getPreviousPage() == this.surface.getPage()))) {
                        if (this.surface.getPage() == 200) {
                            this.device.setCommandState(200, state);
                        } else if (this.instrPageHeld) {
                            this.device.setCommandState(205, state);
                        } else if (this.trackPageHeld) {
                            this.device.setParam(204, state);
                        }
                    } else {
                        // On press, the current page is remembered and selecting mode is turned
                        // off before the page change is sent.
                        if (state == 1) {
                            this.surface.setLastPage(this.surface.getPage());
                            this.surface.setSelecting(false);
                        }
                        // A release with target 0 sends the current page id instead, so the
                        // release matches the page that was left.
                        this.device.setParam((state == 0) && (this.surface.getTargetPage() == 0) ? this.surface.getPage() : this.surface.getTargetPage(), state);
                        if (state == 1) {
                            // A page switch drops both held flags and all stored plugin names, and
                            // clears the device list and its highlight.
                            this.instrPageHeld = false;
                            this.trackPageHeld = false;
                            this.surface.getTargetPage();
                            for (int j = 0; j < this.pluginNames.length; j++)
                                this.pluginNames[j] = null;
                            this.surface.handleDeviceList(0, null, null, this.layout);
                            this.surface.onDeviceMoved(-1, 0);
                        }
                    }
                    return true;
                }
                // The three locate-left keys share channel 510, and the locate-right keys below
                // share 511.
                if (key == ViewIds.tp_locl || key == ViewIds.fa1 || key == ViewIds.ft1) {
                    this.device.setChannelOn(510, state);
                    return true;
                }
                if (key == ViewIds.tp_locr || key == ViewIds.fa4 || key == ViewIds.ft5) {
                    this.device.setChannelOn(511, state);
                    return true;
                }
                // Unshifted sends channel 508 and shifted sends command 506, the same pair that
                // bt_locl uses with Shift.
                if (key == ViewIds.tp_in) {
                    if (!shifted) this.device.setChannelOn(508, state);
                    else this.device.setCommandState(506, state);
                    return true;
                }
                if (key == ViewIds.tp_out) {
                    if (!shifted) this.device.setCommandState(509, state);
                    else this.device.setCommandState(507, state);
                    return true;
                }
                // A shifted press refused by the "Setting markers" check is still consumed, and
                // command 431 is not sent.
                if (key == ViewIds.tp_bta) {
                    if (!shifted) this.device.setParam(429, state);
                    else {
                        if (!checkFeature("Setting markers", state)) return true;
                        this.device.setCommandState(431, state);
                    }
                    return true;
                }
                // tp_win acts only unshifted and tp_scrub only shifted; in the other case they
                // return false and the caller still sees the key.
                if (key == ViewIds.tp_win) {
                    if (!shifted) {
                        this.device.setCommandState(423, state);
                        return true;
                    }
                    return false;
                }
                if (key == ViewIds.tp_scrub) {
                    if (shifted) {
                        this.device.setCommandState(432, state);
                        return true;
                    }
                    return false;
                }
                if (key == ViewIds.fa2) {
                    this.device.setCommandState(423, state);
                    return true;
                }
                if (key == ViewIds.fa3) {
                    this.device.setCommandState(504, state);
                    return true;
                }
                // Plain sends 510, Shift alone sends 506, and Shift with alternate returns false.
                // Alternate without Shift sends nothing but still returns true.
                if (key == ViewIds.bt_locl) {
                    if ((!shifted) && (!alternate)) this.device.setChannelOn(510, state);
                    else if ((shifted) && (!alternate)) this.device.setChannelOn(506, state);
                    else if ((shifted) && (alternate)) return false;
                    return true;
                }
                if (key == ViewIds.bt_locr) {
                    if ((!shifted) && (!alternate)) this.device.setChannelOn(511, state);
                    else if ((shifted) && (!alternate)) this.device.setChannelOn(507, state);
                    else if ((shifted) && (alternate)) return false;
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    boolean handleStatus(int[] data) {
        if (data[0] == 429 && ObjectTunnel.isFree) {
            int state = data[1];
        }
        return false;
    }

    @Override
    boolean handlePage(int[] data, boolean flag, boolean shifted) {
        try {
            if (this.surfaceMode == 6) return false;
            if (data[0] == 429) {
                if (ObjectTunnel.isFree) {
                    int state = data[1];
                    int lampState = data[1];
                }
                if ((shifted) && (this.surfaceMode == 0))
                    this.surface.setLed(ViewIds.mix, -1, data[1]);
                if (this.surfaceMode == 1)
                    this.midiActivity.setButtonStyle(ViewIds.tp_bta, -1, data[1]);
                return true;
            }
            if (data[0] == 508) {
                // The mask -2 clears only bit 0, so flags 3 with 508 released become 2; 0xFFFFFFFD
                // clears bit 1 in the same way for 509.
                if (data[1] > 0) this.transportFlags |= 1;
                else this.transportFlags &= -2;
                // Returning false here skips super.handlePage; only unmatched ids and exceptions
                // reach it.
                if ((this.midiActivity == null) || (this.surfaceMode != 1) || (this.midiActivity.isKeyAllowed(0)))
                    return false;
                // Reached only with midiActivity present, surface mode 1 and key 0 not allowed.
                this.midiActivity.setButtonStyle(ViewIds.tp_in, -1, data[1]);
                return true;
            }
            if (data[0] == 509) {
                if (data[1] > 0) this.transportFlags |= 2;
                else this.transportFlags &= 0xFFFFFFFD;
                if ((this.midiActivity == null) || (this.surfaceMode != 1) || (this.midiActivity.isKeyAllowed(0)))
                    return false;
                this.midiActivity.setButtonStyle(ViewIds.tp_out, -1, data[1]);
                return true;
            }
        } catch (Exception e) {
        }
        // Only ids other than 429, 508 and 509, or an exception in the steps above, reach the base
        // handler.
        return super.handlePage(data, flag, shifted);
    }

    @Override
    boolean onTrackSelected(int[] data, boolean flag, boolean shifted) {
        if ((data[1] & 0x8) != 0 && data[2] > 0) {
            this.layout = data[0];
        }
        return false;
    }

    @Override
    boolean handleLabel(int type, String text) {
        if ((type == 2) && (text != null) &&
                (text.indexOf("@@") != -1))
            this.surface.showKeyScale();
        return false;
    }

    @Override
    protected void refreshLeds(int group, boolean editMode) {
        try {
            int offValue = 8;
            if (group == 0)
                this.surface.setLed(ViewIds.mix, editMode ? Drawables.edit_0 : Drawables.mix_0, this.surface.getLedValue(8));
            else if (group == 1)
                this.surface.setLed(ViewIds.mix, Drawables.m_back_to, this.surface.getLedValue(this.device.hasFeature(429) ? 9 : offValue));
            else if (group == 2) {
                DebugLog.log(1, "current page is " + this.surface.getPage());
                // Walks encoderIds in step with pageIds. Page 203 and pages 204 and 205 light
                // page_eq, page 200 lights page_plugin, and any other match lights pageIds[i].
                for (int i = 0; i < this.encoderIds.length; i++) {
                    if (this.surface.getPage() == this.encoderIds[i]) {
                        if (this.surface.getPage() == 203)
                            this.surface.setLed(ViewIds.page_eq, -1, this.surface.getLedValue(9));
                        else if (this.surface.getPage() == 200)
                            this.surface.setLed(ViewIds.page_plugin, -1, this.surface.getLedValue(9));
                        else if ((this.surface.getPage() != 205) && (this.surface.getPage() != 204))
                            this.surface.setLed(this.pageIds[i], -1, this.surface.getLedValue(9));
                        else this.surface.setLed(ViewIds.page_eq, -1, this.surface.getLedValue(9));
                    }
                    else this.surface.setLed(this.pageIds[i], -1, this.surface.getLedValue(8));
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected boolean handleNames(int row, boolean[] changed, String text) {
        int i;
        if (row == 0) {
            for (i = 0; i < 8; i++) {
                try {
                    this.pageNames[i] = text.substring(i * 7, i * 7 + 7).trim();
                } catch (Exception e) {
                }
            }
            return true;
        }
        if (row == 1) {
            try {
                // "offline" in row-1 text triggers a MIDI reconnect. Null text or a missing
                // midiActivity throws here and returns false before any label is updated.
                if (text.indexOf("offline") != -1) this.midiActivity.reconnectMidi();
            } catch (Exception e) {
                return false;
            }
            for (i = 0; i < 8; i++) {
                try {
                    if (changed[i]) {
                        this.buttonLabels[i] = text.substring(i * 7, i * 7 + 7).trim();
                    }
                } catch (Exception e) {
                }
            }
            return true;
        }
        return row == 2;
    }

    @Override
    boolean handleText(int row, String text) {
        if (row == 0) {
            try {
                // Only on the pan page, and only when the first column has more than three
                // non-space characters.
                if (this.surface.getPage() == 202 && text.substring(0, 7).trim().length() > 3) {
                    this.surface.setDisplayTextDelayed(0, text, -1);
                    // When active is true, pendingId picks the label instead of layout.
                    this.surface.setDisplayText(ViewIds.trackNameDisplay, this.surface.getLabelRow(0)[this.active ? this.pendingId : this.layout]);
                }
                // pendingValue is set by a bank step in handleTriple. It is not reset here, so
                // every later row-0 text selects that channel again until another assignment
                // changes it.
                if (this.pendingValue != -1) {
                    this.surface.setDisplayText(ViewIds.trackNameDisplay, this.surface.getLabelRow(0)[this.pendingValue]);
                    setButtonState(this.pendingValue, false);
                }
                this.surface.setDisplayTextDelayed(1, text, -1);
                // Reads as page 201, or ledOn with no selected port; row-1 text handles the
                // opposite case.
                if (this.surface.getPage() == 201 || this.ledOn && this.surface.getSelectedPort() == -1) {
                    this.surface.handleDeviceList(0, null, this.surface.getLabelRow(1), this.layout);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (row != 1) {
            if (row != 2) {
                return false;
            }
            try {
                // Empty text makes the first-byte lookup throw, so the method returns false.
                if (this.surface.getPage() == 200) {
                    this.surface.setDisplayText(ViewIds.pNameDisplay, "Track - " + text);
                } else if ((text.getBytes()[0] & 0xff) >= 48 && (text.getBytes()[0] & 0xff) <= 57) {
                    // the text starts with a digit: it carries the selected channel number
                    try {
                        // A leading '0' is dropped and the 1-based number is folded into the bank:
                        // "05" gives 4 and "12" gives 11 % 8 = 3. A non-numeric rest throws and
                        // leaves layout unchanged.
                        int channel = (Integer.parseInt(text.getBytes()[0] == 48 ? text.substring(1) : text) - 1) % 8;
                        if (channel != this.layout) {
                            this.layout = channel;
                            this.surface.setSelectedIndex(this.layout);
                        }
                        // The assignment display shows the channel 1-based, for example "Ch4" for
                        // layout 3.
                        this.placeholder = "Ch" + (this.layout + 1);
                        this.surface.setDisplayText(ViewIds.assignmentDisplay, this.placeholder);
                    } catch (Exception e) {
                    }
                } else if (text.indexOf("@@") != -1) {
                    this.surface.showKeyScale();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            try {
                // Blank lines are neither shown nor counted toward plugin-name collection.
                if (text.trim().length() == 0) {
                    return true;
                }
                if (this.pluginNamesPending) {
                    // The first non-blank line after a restart is only counted; the second fills
                    // all eight slots and then ends collection further down this branch.
                    this.pluginLineCount++;
                    for (int slot = 0; slot < 8; slot++) {
                        int start = slot * 7;
                        int end = start + 7;
                        try {
                            String name = text.substring(start, end).trim();
                            // Non-blank names are stored and counted in selectedIndex, and blank
                            // columns clear their slot. Columns past the end of a short text throw
                            // and keep their old names.
                            if (this.pluginNamesPending && this.pluginLineCount > 1) {
                                if (name != null && name.trim().length() > 0) {
                                    this.selectedIndex++;
                                    DebugLog.log(1, "store plugin name " + name);
                                    this.pluginNames[slot] = name;
                                } else {
                                    this.pluginNames[slot] = null;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                this.surface.setDisplayTextDelayed(2, text, -1);
                // Device-list refresh from row-1 values runs only when row 0 does not handle it.
                if (this.surface.getPage() != 201 && !this.ledOn && this.surface.getSelectedPort() == -1) {
                    this.surface.handleDeviceList(getBaseIndex(), null, this.surface.getLabelRow(2), this.layout);
                }
                if (this.pendingId != -1 || this.surface.getSelectedPort() != -1) {
                    try {
                        // The value shown is at pendingId when active, and otherwise at the
                        // selected port.
                        this.surface.setDisplayText(ViewIds.valueDisplay, this.surface.getLabelRow(2)[this.active ? this.pendingId : this.surface.getSelectedPort()]);
                        if (this.surface.getPage() == 202 || this.surface.getPage() == 200) {
                            // When active, the list starts at pendingId's bank half: pendingId 6
                            // gives 4.
                            this.surface.handleDeviceList(this.active ? this.pendingId / 4 * 4 : getBaseIndex(), null, this.surface.getLabelRow(2), this.layout);
                        }
                    } catch (Exception e) {
                    }
                }
                // Example: a second line with three non-blank names gives selectedIndex 3, so on
                // page 203 slots 0-2 get state 2 and slots 3-7 get state 0.
                if (this.pluginNamesPending && this.pluginLineCount > 1) {
                    this.pluginNamesPending = false;
                    if (this.surface.getPage() == 203) {
                        for (int slot = 0; slot < 8; slot++) {
                            this.surface.onDeviceMoved(slot, slot < this.selectedIndex ? 2 : 0);
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    @Override
    float getScale() {
        return 0.81F;
    }

    @Override
    protected CharSequence[] getOptions() {
        return new CharSequence[]{"Undo", "Redo"};
    }
}

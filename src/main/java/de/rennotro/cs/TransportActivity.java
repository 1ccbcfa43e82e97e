/*
 * Runs a transport screen that turns button, jog wheel, nav cross and function key input into
 * relay channel and command codes on keyboardSurface, and optionally into MMC keys through
 * mmcSender. Whether a press reaches the relay, MMC or both depends on mmcSendMode and the
 * shiftHeld latch. Device callbacks such as onValue, onEvent, onTextReceived and onTextCommand are
 * turned into Messages and drawn later in onUiMessage. loadBackground builds the layout for the
 * current orientation and screen size and must run before input arrives. openControls and onResume
 * attach the relay, function handler and MMC sender. Transport states are mirrored into
 * ObjectTunnel.transportStates so refreshTransportButtons can redraw from them.
 */
package de.rennotro.cs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.protocol.DeviceListener;

import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.ImageButton;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchHelper;
import de.rennotro.android.widget.music.JogShuttle;
import de.rennotro.android.widget.music.NavCross;

import java.nio.CharBuffer;

/**
 * Transport control screen: transport buttons, jog wheel, navigation cross,
 * timecode display and function keys.
 */
public class TransportActivity extends MIDISubActivity implements DeviceListener, ControlListener {

    /**
     * Only transport codes 500 to 505 fit in this array. The transport handler drops state for
     * codes above 505, and ObjectTunnel.transportStates is indexed the same way.
     */
    private int[] transportStates = new int[6]; // indexed by transport code - 500
    /**
     * Holds the timecode text across the layout rebuild in onConfigurationChanged, which reads it
     * from timecodeView before loadBackground and writes it back afterwards.
     */
    private CharSequence savedTimecode;
    /**
     * Display rows filled by onTextCommand at index a, created with 8 slots on first use. Case 9
     * of onUiMessage reads rows 0 and 1 together.
     */
    private String[] displayTexts;
    /**
     * sequencerMode comes from the "sequencer" preference in onResume and picks code variants: 4
     * sends loop as 510, 3 uses fixed function key codes, 5 changes shift+alt keys, 2 changes jog
     * sensitivity, 1 changes the bta icon. saveChoice is the save dialog index, wheelTicks is a
     * signed jog step count reset on each wheel touch change, timecodeLength is the shown
     * character count, and editSlot indexes keyTable during assignment.
     */
    private int sequencerMode, saveChoice, wheelTicks, wheelCounter, timecodeLength, editSlot;
    /**
     * Last scrub state received as code 512, reapplied to the scrub button and jog wheel by
     * refreshTransportButtons.
     */
    private int scrubState;
    /**
     * shiftHeld, ffShiftHeld and ffAltHeld are latches that flip on each press. scrubHeld is true
     * only while the shift button is physically down. windowActive comes from code 429 in
     * sequencer mode 3, navPressed from code 304, and playActive from codes 502 and 503.
     * wideLayout decides whether the F1 to F4 bar is shown.
     */
    private boolean shiftHeld, ffShiftHeld, ffAltHeld, recordToggled, windowActive, scrubHeld, navPressed, wideLayout, playActive;
    /**
     * False while loadBackground rebuilds the views. onTextReceived drops incoming timecode text
     * until it is true again.
     */
    private boolean ready;

    /**
     * Created in openControls or onResume only when mmcSendMode is above 0, and stays null
     * otherwise. Callers that use it without a check rely on caught exceptions.
     */
    protected MmcSender mmcSender;
    /**
     * mmcSendMode 1 sends MMC alongside relay codes. Mode 2 sends MMC only while shift is latched
     * and then skips the relay. mmcTarget is the device id, 127 by default or when the preference
     * is not a number.
     */
    private int mmcSendMode, mmcTarget;

    /**
     * Set from tp_scrubWheel in loadBackground. Refreshing and scrub messages pass the scrub state
     * to it through onScrollStep.
     */
    private JogShuttle jogShuttle;
    /**
     * Re-fetched on every loadBackground, so it always points at the current layout's timecode
     * view.
     */
    private TextView timecodeView;

    /**
     * Gives savedTimecode a zeroed starting value before any layout exists.
     */
    public TransportActivity() {
    	CharBuffer.allocate(16);
    	savedTimecode = "000.00.00.000";
    }

    /**
     * Update transport buttons according to current state and layout flags.
     */
    private void refreshTransportButtons() {
        // The first four buttons share one try block, so a missing view skips the rest of that
        // block but not the tunnel and scrub sections below, which have their own catches.
        try {
            // colors[9] is the active colour and colors[8] the idle one throughout this screen.
            ImageButton shiftBut = (ImageButton) findViewById(ViewIds.tp_shift);
            shiftBut.applyState(shiftHeld ? 1 : 0, shiftHeld ? colors[9] : colors[8]);

            // determine flags: default to full flags if handler not ready yet
            int flags = 0xff;
            // The getColor(1, 0) result is used as a bitmask: 4 enables tp_in, 8 tp_out, 0x10
            // tp_win and 0x20 tp_bta. For example 0x0c redraws only in and out. The 0xff default
            // enables all four when no handler is attached.
            if (functionHandler != null) flags = functionHandler.getColor(1, 0);

            // mode 17 uses text labels instead of icons
            boolean elem9mode = (functionHandler != null && functionHandler.getMode() == 17);

            // In handler mode 17 these buttons show text titles instead of icons, so the locate
            // buttons are retitled on every refresh.
            if (elem9mode) {
                // Ensure labels are set
                setTitleButton(ViewIds.tp_locl, "MARKER", -1);
                setTitleButton(ViewIds.tp_locr, "NUDGE", -1);
            }

            // With shift latched the in and out buttons become marker back and marker forward, or
            // GLOBAL and GROUP in text mode.
            if ((flags & 4) != 0) {
                ImageButton inBut = (ImageButton) findViewById(ViewIds.tp_in);
                if (!elem9mode) inBut.setImageResource((shiftHeld) ? Drawables.t_marker_rw : Drawables.t_in);
                else setTitleButton(ViewIds.tp_in, (shiftHeld ? "GLOBAL" : "DROP"), -1);
                // A handler state of -1, no handler or latched shift draws the button idle.
                // Otherwise the handler value is the button state, and any value above 0 gets the
                // active colour.
                if (shiftHeld || functionHandler == null || functionHandler.getTransportFlags(ViewIds.tp_in) == -1) inBut.applyState(0, colors[8]);
                else inBut.applyState(functionHandler.getTransportFlags(ViewIds.tp_in), functionHandler.getTransportFlags(ViewIds.tp_in) > 0 ? colors[9] : colors[8]);
            }
            if ((flags & 8) != 0) {
                ImageButton outBut = (ImageButton) findViewById(ViewIds.tp_out);
                if (!elem9mode) outBut.setImageResource((shiftHeld) ? Drawables.t_marker_fw : Drawables.t_out);
                else setTitleButton(ViewIds.tp_out, (shiftHeld ? "GROUP" : "REPLACE"), -1);
                if (shiftHeld || functionHandler == null || functionHandler.getTransportFlags(ViewIds.tp_out) == -1) outBut.applyState(0, colors[8]);
                else outBut.applyState(functionHandler.getTransportFlags(ViewIds.tp_out), functionHandler.getTransportFlags(ViewIds.tp_out) > 0 ? colors[9] : colors[8]);
            }

            if ((flags & 0x10) != 0) {
                ImageButton winBut = (ImageButton) findViewById(ViewIds.tp_win);
                // The window button turns into the save button under shift. It is lit only when
                // shift is latched and windowActive is set, which only case 429 in sequencer mode
                // 3 does.
                winBut.setImageResource((shiftHeld) ? Drawables.t_save : Drawables.t_window);
                winBut.applyState((shiftHeld && windowActive) ? 1 : 0, (shiftHeld && windowActive) ? colors[9] : colors[8]);
            }
            if ((flags & 0x20) != 0) {
                ImageButton btaBut = (ImageButton) findViewById(ViewIds.tp_bta);
                // Without shift the bta icon is back_to in sequencer mode 1 and edit in every
                // other mode. With shift it is set_marker.
                if (!elem9mode) ((ImageButton) findViewById(ViewIds.tp_bta)).setImageResource((shiftHeld) ? Drawables.t_set_marker : (sequencerMode == 1) ? Drawables.t_back_to : Drawables.t_edit);
                else setTitleButton(ViewIds.tp_bta, (shiftHeld ? "SOLO" : "CLICK"), -1);
                if (shiftHeld || functionHandler == null || functionHandler.getTransportFlags(ViewIds.tp_bta) == -1) btaBut.applyState(0, colors[8]);
                else btaBut.applyState(functionHandler.getTransportFlags(ViewIds.tp_bta), functionHandler.getTransportFlags(ViewIds.tp_bta) > 0 ? colors[9] : colors[8]);
            }
        } catch (Exception e) {
            // ignore missing views in layout
        }

        // transport state shared through ObjectTunnel
        final int[] incoming = ObjectTunnel.transportStates;
        // ObjectTunnel.transportStates uses the same code-minus-500 indexing as transportStates: slot 3 is play
        // (503), 4 is record (504) and 5 is loop (505). Stop is drawn as the inverse of play, not
        // from its own slot.
        if (incoming != null) {
            boolean play = incoming[3] > 0;
            try {
                ImageButton playBut = (ImageButton) findViewById(ViewIds.tp_play);
                playBut.applyState(play ? 1 : 0, play ? colors[9] : colors[8]);
            } catch (Exception e) {}
            try {
                ((ImageButton) findViewById(ViewIds.tp_stop)).applyState(play ? 0 : 1, (play == false) ? colors[9] : colors[8]);
            } catch (Exception e) {}
            try {
                ImageButton recBut = (ImageButton) findViewById(ViewIds.tp_rec);
                // The record state value goes straight to applyState, so values above 1 are passed
                // through unchanged.
                recBut.applyState(incoming[4], incoming[4] > 0 ? colors[9] : colors[8]);
                // The idle record image is the bitmap in ObjectTunnel.recordBitmap, the same one
                // loadBackground and the 504 transport branch use.
                if (incoming[4] > 0) recBut.setImageResource(Drawables.t_rec_1);
                else recBut.setImageBitmap(ObjectTunnel.recordBitmap);
            } catch (Exception e) {}
            try {
                ((ImageButton) findViewById(ViewIds.tp_loop)).applyState(incoming[5], incoming[5] > 0 ? colors[9] : colors[8]);
            } catch (Exception e) {}
        }

        // ensure nav and scrub visuals reflect internal state
        try {
            ((NavCross) findViewById(ViewIds.tp_navCross)).setFlags(16, navPressed ? 1 : 0);
            // Colour -1 is passed here, so only the state changes the scrub button's look.
            ImageButton scrubBut = (ImageButton) findViewById(ViewIds.tp_scrub);
            scrubBut.applyState(scrubState, -1);
            // The lit scrub image is used only when the state is exactly 1. A state of 2, for
            // example, gets t_scrub_0.
            scrubBut.setImageResource((scrubState > 0 && scrubState == 1) ? Drawables.t_scrub_1 : Drawables.t_scrub_0);
            // The same onScrollStep(64, state) call is made when a 512 message arrives, which
            // keeps the wheel in step with the scrub button.
            jogShuttle.onScrollStep(64, scrubState);
        } catch (Exception e) {}
    }

    /**
     * Opens a single-choice save dialog. The handler's getOptions replaces the five default
     * entries when a handler exists, and a null or empty list returns without showing anything.
     */
    private void showSaveMenu() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Save");

        CharSequence[] dialogOptions = new CharSequence[]{"Save", "Save backup", "Revert", "Undo", "Redo"};
        if (functionHandler != null) {
            dialogOptions = functionHandler.getOptions();
        }

        if (dialogOptions == null || dialogOptions.length == 0) return;

        // Reset so that pressing Ok without touching the list runs the preselected first entry,
        // index 0.
        saveChoice = 0;
        ad.setSingleChoiceItems(dialogOptions, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveChoice = i;
            }
        });

        ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both dialog buttons call applyImmersiveMode so the screen leaves the state the
                // dialog put it in. Ok then passes the chosen index to runPulseSequence, and the
                // result is ignored.
                applyImmersiveMode();
                if (functionHandler != null) {
                    if (functionHandler.runPulseSequence(saveChoice)) {
                    }
                }
            }
        });

        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                applyImmersiveMode();
            }
        });

        ad.show();
    }

    /**
     * The search key opens the function panel exactly like a tp_sc press and registers this
     * activity as a relay listener first.
     */
    @Override
    public boolean onSearchRequested() {
        // keyboardSurface is fetched lazily here because openControls() may not have run yet.
        if (keyboardSurface == null) keyboardSurface = ObjectTunnel.getDeviceController();
        if (keyboardSurface != null) keyboardSurface.addListener(this);
        // This uses the same offset as the tp_sc press: half the long side minus 45, for example
        // 355 when screenHeight is 800.
        showFunctionPanel((ViewGroup) findViewById(ViewIds.top), 0, screenHeight / 2 - 45);
        // Returning true tells Android the search request was handled, so no system search UI
        // opens.
        return true;
    }

    /**
     * Central dispatcher for control presses, with val 1 on press and 0 on release. Transport
     * buttons send relay codes 500 to 505, 510 and 512 through setChannelOn, and MMC keys go
     * through mmcSender.sendKey on press only. A handler that returns true from handleKey consumes
     * the event before the relay sees it. Any exception, including a null relay or sender, is
     * printed and the event is dropped.
     */
    @Override
    void handleButtonClick(int obj, int val, int extra) {
        try {
            if (obj == ViewIds.tp_play) {
                if (keyboardSurface != null) {
                    // Mode 2 with shift latched means MMC only, so the relay is skipped. In every
                    // other case the relay gets both press and release.
                    if (mmcSendMode != 2 || !shiftHeld) {
                        keyboardSurface.setChannelOn(503, val);
                    }
                }
                // MMC goes out on press only, because the release value 0 fails the val check.
                if (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld)) {
                    if (val == 1)
                        mmcSender.sendKey(2, 0, 0);
                }
            } else if (obj == ViewIds.tp_stop) {
                if (keyboardSurface != null) {
                    if (mmcSendMode != 2 || !shiftHeld) {
                        // When the handler claims stop, the return also skips the MMC send below.
                        if (functionHandler != null && functionHandler.handleKey(ViewIds.tp_stop, val, false, false))
                            return;
                        keyboardSurface.setChannelOn(502, val);
                    }
                }
                if (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld)) {
                    if (val == 1)
                        mmcSender.sendKey(9, 0, 0);
                }
            } else if (obj == ViewIds.tp_rec) {
                if (keyboardSurface != null) {
                    if (mmcSendMode != 2 || !shiftHeld) {
                        if (functionHandler != null && functionHandler.handleKey(ViewIds.tp_rec, val, false, false))
                            return;
                        // A false result from canUseFeature("Recording", val) drops the event
                        // entirely, MMC included.
                        if (!canUseFeature("Recording", val)) return;
                        keyboardSurface.setChannelOn(504, val);
                    }
                }
                if (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld)) {
                    if (val == 1) {
                        // Each press flips recordToggled, so MMC codes alternate 6, 7, 6 and so
                        // on. This does not follow the relay's record state.
                        recordToggled = !recordToggled;
                        mmcSender.sendKey(recordToggled ? 6 : 7, 0, 0);
                    }
                }
            } else if (obj == ViewIds.tp_loop) {
                // Loop sends MMC before asking the handler, unlike stop and record. The handler
                // also receives the shift latch here.
                if (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld)) {
                    if (val == 1)
                        mmcSender.sendKey(3, 0, 0);
                }
                if (keyboardSurface == null || (mmcSendMode == 2 && shiftHeld)) return;
                if (functionHandler != null && functionHandler.handleKey(obj, val, false, shiftHeld))
                    return;
                // Sequencer mode 4 sends loop as 510. Case 1 of onUiMessage maps an incoming 510
                // back to 505 in that mode.
                keyboardSurface.setChannelOn((sequencerMode == 4) ? 510 : 505, val);
            } else if (obj == ViewIds.tp_ffwd) {
                if (keyboardSurface != null) {
                    if (mmcSendMode != 2 || !shiftHeld) {
                        keyboardSurface.setChannelOn(501, val);
                    }
                }
                if (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld)) {
                    if (val == 1)
                        mmcSender.sendKey(4, 0, 0);
                }
            } else if (obj == ViewIds.tp_rew) {
                if (keyboardSurface != null) {
                    if (mmcSendMode != 2 || !shiftHeld) {
                        keyboardSurface.setChannelOn(500, val);
                    }
                }
                if (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld)) {
                    if (val == 1)
                        mmcSender.sendKey(5, 0, 0);
                }
            } else if (obj == ViewIds.tp_scrub) {
                // While the shift button is physically held, a scrub press calls onDetach and
                // nothing reaches the relay. The release only returns.
                if (scrubHeld && functionHandler != null) {
                    if (val == 1) functionHandler.onDetach();
                    return;
                }
                if (functionHandler != null && functionHandler.handleKey(obj, val, false, shiftHeld))
                    return;
                keyboardSurface.setChannelOn(512, val);
            } else if (obj == 300) { // nav cross buttons 300 - 304
                if (val == 1) tapKey(300);
            } else if (obj == 301) {
                if (val == 1) tapKey(301);
            } else if (obj == 302) {
                if (val == 1) tapKey(302);
            } else if (obj == 303) {
                if (val == 1) tapKey(303);
            } else if (obj == 304) {
                if (val == 1) tapKey(304);
            } else if (obj == ViewIds.tp_locl) {
                // Locate left sends MMC 68 on press. In MMC-only shift mode it returns before the
                // handler is asked.
                if (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld)) {
                    if (val == 1)
                        mmcSender.sendKey(68, 0, 0);
                    if (mmcSendMode == 2 && shiftHeld) return;
                }
                // Nothing goes to the relay directly for locl, locr, in, out or bta. Only the
                // handler acts on them, and it receives both edges.
                if (functionHandler != null && functionHandler.handleKey(obj, val, false, shiftHeld))
                    return;
            } else if (obj == ViewIds.tp_locr) {
                if (functionHandler != null && functionHandler.handleKey(obj, val, false, shiftHeld))
                    return;
            } else if (obj == ViewIds.tp_in) {
                // In sends MMC 6 without shift and 67 with parameter 0 with shift. Out sends 7, or
                // 67 with parameter 1.
                if (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld)) {
                    if (val == 1) {
                        if (!shiftHeld) mmcSender.sendKey(6, 0, 0);
                        else mmcSender.sendKey(67, 0, 0);
                    }
                    if (mmcSendMode == 2 && shiftHeld) return;
                }
                if (functionHandler != null && functionHandler.handleKey(obj, val, false, shiftHeld))
                    return;
            } else if (obj == ViewIds.tp_out) {
                if (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld)) {
                    if (val == 1) {
                        if (!shiftHeld) mmcSender.sendKey(7, 0, 0);
                        else mmcSender.sendKey(67, 1, 0);
                    }
                    if (mmcSendMode == 2 && shiftHeld) return;
                }
                if (functionHandler != null && functionHandler.handleKey(obj, val, false, shiftHeld))
                    return;
            } else if (obj == ViewIds.tp_bta) {
                if (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld)) {
                    if (val == 1)
                        mmcSender.sendKey(13, 0, 0);
                    if (mmcSendMode == 2 && shiftHeld) return;
                }
                if (functionHandler != null && functionHandler.handleKey(obj, val, false, shiftHeld))
                    return;
            } else if (obj == ViewIds.tp_win) {
                // The window button sends MMC 10. Without shift it goes to the handler. With shift
                // both edges pass canUseFeature, and only the release opens the save menu.
                if (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld)) {
                    if (val == 1)
                        mmcSender.sendKey(10, 0, 0);
                    if (mmcSendMode == 2 && shiftHeld) return;
                }
                if (!shiftHeld) {
                    if (functionHandler != null && functionHandler.handleKey(obj, val, false, shiftHeld)) {
                        return;
                    }
                } else {
                    if (!canUseFeature("Save functionality", val)) return;
                    if (val == 0) showSaveMenu();
                }
            } else if (obj == ViewIds.tp_shift) {
                // scrubHeld follows both edges of the shift button, while shiftHeld flips only on
                // press. So each press and release pair toggles the latch once.
                scrubHeld = (val == 1);
                if (val == 0) return;
                shiftHeld = !shiftHeld;
                ImageButton shiftBut = (ImageButton) findViewById(ViewIds.tp_shift);
                // This branch redraws the shift-dependent buttons like refreshTransportButtons but
                // with colour -1 and states clamped to 0 or 1. For example a handler state of 2
                // gives applyState(1, -1) here but applyState(2, colors[9]) in a refresh.
                shiftBut.applyState(shiftHeld ? 1 : 0, -1);

                int flags = 0xff;
                if (functionHandler != null) flags = functionHandler.getColor(1, 0);
                boolean elem9mode = (functionHandler != null && functionHandler.getMode() == 17);
                // Update labels/icons according to shift
                if (elem9mode) {
                    setTitleButton(ViewIds.tp_locl, "MARKER", -1);
                    setTitleButton(ViewIds.tp_locr, "NUDGE", -1);
                }
                if ((flags & 4) != 0) {
                    ImageButton inBut = (ImageButton) findViewById(ViewIds.tp_in);
                    if (!elem9mode) inBut.setImageResource((shiftHeld) ? Drawables.t_marker_rw : Drawables.t_in);
                    else setTitleButton(ViewIds.tp_in, (shiftHeld ? "GLOBAL" : "DROP"), -1);
                    if (shiftHeld || functionHandler == null || functionHandler.getTransportFlags(ViewIds.tp_in) == -1) inBut.applyState(0, -1);
                    else inBut.applyState(functionHandler.getTransportFlags(ViewIds.tp_in) > 0 ? 1 : 0, -1);
                }
                if ((flags & 8) != 0) {
                    ImageButton outBut = (ImageButton) findViewById(ViewIds.tp_out);
                    if (!elem9mode) outBut.setImageResource((shiftHeld) ? Drawables.t_marker_fw : Drawables.t_out);
                    else setTitleButton(ViewIds.tp_out, (shiftHeld ? "GROUP" : "REPLACE"), -1);
                    if (shiftHeld || functionHandler == null || functionHandler.getTransportFlags(ViewIds.tp_out) == -1) outBut.applyState(0, -1);
                    else outBut.applyState(functionHandler.getTransportFlags(ViewIds.tp_out) > 0 ? 1 : 0, -1);
                }
                if ((flags & 0x10) != 0) {
                    ImageButton winBut = (ImageButton) findViewById(ViewIds.tp_win);
                    winBut.setImageResource((shiftHeld) ? Drawables.t_save : Drawables.t_window);
                    winBut.applyState((shiftHeld && windowActive) ? 1 : 0, -1);
                }
                if ((flags & 0x20) != 0) {
                    ImageButton btaBut = (ImageButton) findViewById(ViewIds.tp_bta);
                    if (!elem9mode) ((ImageButton) findViewById(ViewIds.tp_bta)).setImageResource((shiftHeld) ? Drawables.t_set_marker : (sequencerMode == 1) ? Drawables.t_back_to : Drawables.t_edit);
                    else setTitleButton(ViewIds.tp_bta, (shiftHeld ? "SOLO" : "CLICK"), -1);	
                    if (shiftHeld || functionHandler == null || functionHandler.getTransportFlags(ViewIds.tp_bta) == -1) btaBut.applyState(0, -1);
                    else btaBut.applyState(functionHandler.getTransportFlags(ViewIds.tp_bta) > 0 ? 1 : 0, -1);
                }
            } else if (obj == ViewIds.tp_sc) {
                // Pressing tp_sc opens the function panel. Releasing it resends the panel modifier
                // states, but only the latched ones, so held shift or alt show lit in the new
                // panel.
                if (val == 1) {
                    if (keyboardSurface != null) keyboardSurface.addListener(this);
                    showFunctionPanel((ViewGroup) findViewById(ViewIds.top), 0, screenHeight / 2 - 45);
                } else {
                    if (floatingPanel != null) {
                        if (ffShiftHeld) floatingPanel.onKeyState(ViewIds.ff_shift, ffShiftHeld ? 1 : 0);
                        if (ffAltHeld) floatingPanel.onKeyState(ViewIds.ff_alt, ffAltHeld ? 1 : 0);
                    }
                }
            } else if (obj == ViewIds.ff_f1 || obj == ViewIds.ff_f2 || obj == ViewIds.ff_f3 || obj == ViewIds.ff_f4 || obj == ViewIds.ff_f5 || obj == ViewIds.ff_f6 || obj == ViewIds.ff_f7 || obj == ViewIds.ff_f8) {
                // Maps F1 to F8 to offsets 0 to 7, which select the codes below.
                int offset = 0;
                if (obj == ViewIds.ff_f1) offset = 0;
                else if (obj == ViewIds.ff_f2) offset = 1;
                else if (obj == ViewIds.ff_f3) offset = 2;
                else if (obj == ViewIds.ff_f4) offset = 3;
                else if (obj == ViewIds.ff_f5) offset = 4;
                else if (obj == ViewIds.ff_f6) offset = 5;
                else if (obj == ViewIds.ff_f7) offset = 6;
                else if (obj == ViewIds.ff_f8) offset = 7;

                if (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld)) {
                    if (val == 1) {
                        // MMC 66 gets offset plus 1 without panel shift, and 67 gets the bare
                        // offset with it. For example F3 sends 66 with 3 or 67 with 2.
                        if (!ffShiftHeld) mmcSender.sendKey(66, offset + 1, 0);
                        else mmcSender.sendKey(67, offset, 0);
                    }
                    if (mmcSendMode == 2 && shiftHeld) return;
                }
                // function key handling for Sequencer-like devices
                if (!(sequencerMode == 3)) {
                    // Outside sequencer mode 3 a single modifier wraps the key. On press the
                    // modifier code goes first, then a 30 ms sleep, then the key. On release the
                    // key goes first, then 30 ms, then the modifier. The sleeps block the calling
                    // thread.
                    if (val == 1) {
                        if (ffShiftHeld && !ffAltHeld)
                            keyboardSurface.setCommandState((sequencerMode == 0) ? 432 : 419, val);
                        if (ffAltHeld && !ffShiftHeld) keyboardSurface.setCommandState(422, val);
                        try {
                            Thread.currentThread().sleep(30);
                        } catch (Exception e) {
                        }
                    }
                    // With both modifiers held no modifier code is sent, and the key uses 411 plus
                    // offset instead of 403 plus offset. In mode 5 it uses 411 plus offset mod 4
                    // and sets gain 1 for F1 to F4 or -1 for F5 to F8. For example F6 gives 412
                    // and gain -1. Plain keys send 403 to 410.
                    if (ffShiftHeld && ffAltHeld) {
                        if (sequencerMode != 5) keyboardSurface.setCommandState(offset + 411, val);
                        else {
                            if (val == 1) {
                                keyboardSurface.setCommandState(offset % 4 + 411, 1);
                                keyboardSurface.setGain(offset >= 4 ? -1 : 1);
                            } else keyboardSurface.setCommandState(offset % 4 + 411, 0);
                        }
                    } else keyboardSurface.setCommandState(offset + 403, val);
                    if (val == 0) {
                        try {
                            Thread.currentThread().sleep(30);
                        } catch (Exception e) {
                        }
                        if (ffShiftHeld && !ffAltHeld)
                            keyboardSurface.setCommandState((sequencerMode == 0) ? 432 : 419, val);
                        if (ffAltHeld && !ffShiftHeld) keyboardSurface.setCommandState(422, val);
                    }
                    // The floating panel mirrors the key state it has just sent.
                    floatingPanel.onKeyState(obj, val);
                } else {
                    // Sequencer mode 3 uses fixed per-key codes with no modifier wrapping. Without
                    // panel shift, F4 to F8 go through sendTimedCommand with a second code of 421,
                    // or 422 for F7. With panel shift a separate table of plain command states is
                    // used.
                    if (!ffShiftHeld) {
                        if (offset == 0) keyboardSurface.setCommandState(405, val);
                        else if (offset == 1) keyboardSurface.setCommandState(406, val);
                        else if (offset == 2) keyboardSurface.setCommandState(407, val);
                        else if (offset == 3) keyboardSurface.sendTimedCommand(526, val, 421);
                        else if (offset == 4) keyboardSurface.sendTimedCommand(522, val, 421);
                        else if (offset == 5) keyboardSurface.sendTimedCommand(532, val, 421);
                        else if (offset == 6) keyboardSurface.sendTimedCommand(535, val, 422);
                        else if (offset == 7)
                            keyboardSurface.sendTimedCommand(531, val, 421);
                    } else if (offset == 0) keyboardSurface.setCommandState(450, val);
                    else if (offset == 1) keyboardSurface.setCommandState(451, val);
                    else if (offset == 2) keyboardSurface.setCommandState(467, val);
                    else if (offset == 3) keyboardSurface.setCommandState(468, val);
                    else if (offset == 4) keyboardSurface.setCommandState(530, val);
                    else if (offset == 5) keyboardSurface.setCommandState(531, val);
                    else if (offset == 6) keyboardSurface.setCommandState(532, val);
                    else if (offset == 7) keyboardSurface.setCommandState(561, val);
                    floatingPanel.onKeyState(obj, val);
                }
            } else if (obj == ViewIds.ff_shift) {
                // The panel shift and alt latches flip on press. Releases are ignored, and the
                // panel is told the new latched state.
                if (val == 0) return;
                ffShiftHeld = !ffShiftHeld;
                floatingPanel.onKeyState(ViewIds.ff_shift, ffShiftHeld ? 1 : 0);
            } else if (obj == ViewIds.ff_alt) {
                if (val == 0) return;
                ffAltHeld = !ffAltHeld;
                floatingPanel.onKeyState(ViewIds.ff_alt, ffAltHeld ? 1 : 0);
            } else if (ViewIds.msa_context == obj) {
                // While an assignment is being edited, a press on this button leaves assignment
                // mode and clears the edit mark. Otherwise it opens the context menu registered in
                // loadBackground.
                if (val == 0) return;
                if (assignIndex != -1) {
                    if (multitouch != null) multitouch.setEditMode(-1);
                    setAssignmentMode(-1);
                } else findViewById(ViewIds.msa_context).showContextMenu();
            } else {
                // Any other id is first offered to handleTouch on press, which consumes it only
                // during key assignment. Otherwise handleFunctionKey receives both edges.
                if (val == 1) {
                    if (handleTouch(-1, (MultitouchComponent) findViewById(obj))) return;
                }
                handleFunctionKey(obj, val);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only key 0 is answered, with the shift latch. Every other key is refused.
     */
    @Override
    protected boolean isKeyAllowed(int arg) {
        if (arg == 0) return shiftHeld;
        return false;
    }

    /**
     * Rebuilds the whole screen, from onCreate and from onConfigurationChanged. It picks the
     * orientation, inflates the layout, adapts sizes to the screen, wires listeners and then
     * redraws the buttons.
     */
    @Override
    protected void loadBackground() {
        super.loadBackground();
        ready = false;
        // or_lock 0 leaves orientation free, 1 forces portrait and 2 forces landscape.
        int orLock = Integer.valueOf(prefs.getString("or_lock", "0"));
        boolean isPortrait = false;
        if (orLock == 0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        if (screenWidth < screenHeight) isPortrait = true;
        // The landscape branch below runs whenever this one does not, because isPortrait is false
        // there.
        if ((isPortrait) || (orLock == 1)) {
            // Portrait counts as wide when the height is at least 782 or the aspect is above 1.7.
            // For 480x800 the height qualifies and the width stays below 540, so it is wide. For
            // 600x800 the next line turns it off again.
            wideLayout = (screenHeight >= 782 || ((float) screenHeight / (float) screenWidth > 1.7f));
            if ((screenHeight <= 854) && (screenWidth > 540)) wideLayout = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isPortrait = true;
        } else if ((orLock == 2) || (!isPortrait)) {
            wideLayout = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isPortrait = false;
        }

        // The layout is inflated only after the orientation request, and the skin is applied right
        // away so later size tweaks act on skinned views.
        setContentView(R.layout.transport);
        applySkin(ObjectTunnel.getSkin());

        // touchZones row 0 later gets this activity as ControlListener. extraTouchIds adds the
        // wheel, timecode and nav cross.
        touchZones = DebugLog.findIdGroups((ViewGroup) findViewById(ViewIds.top));
        extraTouchIds = new int[]{ViewIds.tp_scrubWheel, ViewIds.tp_timecode, ViewIds.tp_navCross};
        timecodeView = (TextView) findViewById(ViewIds.tp_timecode);
        // Small low-density landscape screens, with a long side under 340, get a 38 sp timecode
        // and 2 px side padding on the parent of every collected view.
        if ((!isPortrait) && (density < 1.0f) && (Math.max(screenWidth, screenHeight) < 340)) {
            timecodeView.setTextSize(38.0f);
            int[] tB = DebugLog.collectViewIds((ViewGroup) findViewById(ViewIds.top), null);
            for (int i = 0; i < tB.length; i++) {
                LinearLayout cont = (LinearLayout) findViewById(tB[i]).getParent();
                cont.setPadding(2, 0, 2, 0);
            }
        }

        // Small portrait screens, 320 high or 600x800 and below, move the nav cross to the front
        // of its parent with 12 px margins. At 320 or less the jog wheel also moves, with 9 px
        // margins, and the timecode shrinks to 28 sp.
        if (isPortrait && (screenHeight <= 320 || ((screenWidth == 600) && (screenHeight <= 800)))) {
            ViewGroup.LayoutParams param;
            LinearLayout.LayoutParams llParam;
            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            llParam = (LinearLayout.LayoutParams) param;
            llParam.setMargins(12, 0, 12, 0);
            ViewGroup p;
            View c;
            p = (ViewGroup) findViewById(ViewIds.tp_navCross).getParent();
            c = findViewById(ViewIds.tp_navCross);
            p.removeView(c);
            p.addView(c, 0, param);
            if (screenHeight <= 320) {
                timecodeView.setTextSize(28.0f);
                param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                llParam = (LinearLayout.LayoutParams) param;
                llParam.setMargins(9, 0, 9, 0);
                p = (ViewGroup) findViewById(ViewIds.tp_scrubWheel).getParent();
                c = findViewById(ViewIds.tp_scrubWheel);
                p.removeView(c);
                p.addView(c, 0, param);
            }
        }

        // Very tall portrait screens, for example 1080x2400 with a ratio of 2.22, give these
        // buttons wrap-content heights so they keep their natural size.
        if (isPortrait && ((float) screenHeight / (float) screenWidth) > 2.2f) {
            int[] dontStretch = new int[]{ViewIds.tp_locl, ViewIds.tp_locr, ViewIds.tp_in, ViewIds.tp_out, ViewIds.tp_win, ViewIds.tp_bta, ViewIds.tp_scrub, ViewIds.tp_shift};
            LinearLayout.LayoutParams p;
            for (int i = 0; i < dontStretch.length; i++) {
                p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                findViewById(dontStretch[i]).setLayoutParams(p);
            }
        }
        // The first matching rule sets the timecode size: narrow portrait gives 34 sp, then the
        // low byte of screenFlags 9 or 21, then large screens, which change only at density 3 or
        // more.
        if (isPortrait && screenWidth <= 480) {
            timecodeView.setTextSize(34.0f);
        } else if ((this.screenFlags & 0xff) == 9
        ) timecodeView.setTextSize(isPortrait ? 36.0f : 56.0f);
        else if ((this.screenFlags & 0xff) == 21)
            timecodeView.setTextSize(isPortrait ? 48.0f : 60.0f);
        else if ((isPortrait && (screenWidth >= 1400)) || (!isPortrait && (screenWidth > 2390))) {
            if (density >= 3.0f) timecodeView.setTextSize(isPortrait ? 36.0f : 60.0f);
        }


        ChangeListener li;
        li = new ChangeListener() {
            @Override
            public void onEvent(int obj, int value) {
                try {
                    // Nav cross indices 0 to 4 become 300 to 304, which handleButtonClick handles.
                    TransportActivity.this.handleButtonClick(obj + 300, value, 0); // emulate buttons for nav call up/down/...
                } catch (Exception ex) {
                }
            }

            // Value and touch-state callbacks from the nav cross are ignored. Only button events
            // are forwarded.
            @Override
            public void onValueChanged(int obj) {
            }

            @Override
            public void onTouchStateChanged(boolean firstWheel, int dir) {
            }
        };

        NavCross nd = (NavCross) findViewById(ViewIds.tp_navCross);
        if (nd != null) nd.addChangeListener(li);

        jogShuttle = (JogShuttle) findViewById(ViewIds.tp_scrubWheel);
        if (jogShuttle != null) {
            li = new ChangeListener() {
                @Override
                public void onValueChanged(int obj) {
                    // Each step counts as one tick in its direction, whatever the size of obj.
                    wheelTicks += (obj > 0) ? 1 : -1;

                    // In the free mode every 1001st wheel step shows the ad dialog and restarts
                    // the count.
                    if (ObjectTunnel.isFree) {
                        wheelCounter++;
                        if (wheelCounter > 1000) {
                            wheelCounter = 0;
                            showAdDialog();
                        }
                    }
                    // The raw step value goes to the relay as gain unless mode 2 with shift makes
                    // it MMC-only. A null relay is caught.
                    try {
                        if (mmcSendMode != 2 || !shiftHeld)
                            keyboardSurface.setGain(obj);
                    } catch (NullPointerException npe) {
                    }
                    // MMC 71 gets the tick count divided by 5 and truncated toward zero. For
                    // example 12 ticks send 2 and -7 send -1.
                    if (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld)) {
                        try {
                            mmcSender.sendKey(71, (int) (wheelTicks / 5f), 0);
                        } catch (NullPointerException npe) {
                        }
                    }
                }

                @Override
                public void onEvent(int obj, int value) {
                }

                @Override
                public void onTouchStateChanged(boolean onOff, int type) {
                    // Touching or releasing the wheel restarts the tick count. Releasing it in an
                    // MMC mode also sends MMC 9, the same code the stop button sends.
                    wheelTicks = 0;
                    if (!onOff && (mmcSendMode == 1 || (mmcSendMode == 2 && shiftHeld))) {
                        try {
                            mmcSender.sendKey(9, 0, 0);
                        } catch (NullPointerException npe) {
                        }
                    }
                    try {
                        functionHandler.handleFlag(onOff, type);
                    } catch (Exception ex) {
                    }
                }
            };
            jogShuttle.addChangeListener(li);
        }
        // Only views that are Buttons accept the listener. Other views throw a ClassCastException
        // that the inner catch absorbs, so the loop continues.
        int tmp = 0;
        try {
            for (tmp = 0; tmp < touchZones[0].length; tmp++) {
                View v = (View) findViewById(touchZones[0][tmp]);
                try {
                    ((Button) v).setControlListener(this);
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Labels the F1 to F4 bar from keyTable row 1, fetching the handler from ObjectTunnel if
        // openControls has not set it yet.
        if (wideLayout) {
            // function key labels
            try {
                if (functionHandler == null)
                    functionHandler = ObjectTunnel.currentDaw();
                if (functionHandler != null) {
                    loadUserKeys();
                }

                Button b;
                String label;
                int[] csFunctions = new int[]{ViewIds.csf_f1, ViewIds.csf_f2, ViewIds.csf_f3, ViewIds.csf_f4};
                for (int i = 0; i < csFunctions.length; i++) {
                    b = (Button) findViewById(csFunctions[i]);
                    b.setControlListener(this);
                    label = "";
                    if (functionHandler != null) {
                        // Values above 0 or at -8 and below are handler controls named by
                        // getControlName. Values from -7 to 0 index buttonIcons by their absolute
                        // value.
                        if (keyTable[1][i] > 0 || keyTable[1][i] <= -8)
                            label = functionHandler.getControlName(keyTable[1][i]);
                        else
                            label = ControlSurface.buttonIcons[Math.abs(keyTable[1][i])];
                    }
                    // Titles are cut at the first slash, so "Undo/Redo" shows "Undo". An empty
                    // label shows F1 to F4 and stores the button's own id in its keyTable slot.
                    b.setTitle((label != null && label.trim().length() > 0) ? ((label.indexOf("/") != -1) ? label.substring(0, label.indexOf("/")) : label) : "F" + (i + 1));
                    if (label == null || label.trim().length() == 0) {
                        keyTable[1][i] = csFunctions[i];
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Narrow layouts hide the function bar entirely.
            try {
                View fs = findViewById(ViewIds.tp_fbar);
                fs.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }

        getResources();
        Typeface t;

        // Typeface 0 is used for the timecode.
        t = ObjectTunnel.getTypeface(appContext, 0);

        timecodeView.setTypeface(t);
        // Sets the record button's idle image, the same bitmap the record refresh paths restore.
        try {
            ((ImageButton) findViewById(ViewIds.tp_rec)).setImageBitmap(ObjectTunnel.recordBitmap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Makes long presses on msa_context open the activity's context menu, which
            // handleButtonClick also opens directly.
            registerForContextMenu(findViewById(ViewIds.msa_context));
        } catch (Exception e) {
        }
        // Both orientation branches above force a fixed orientation, so lock 0 requests user
        // orientation again here.
        if (orLock == 0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        refreshTransportButtons();
        try {
            // Enlarges the context button's touch area by 10 within its container.
            DebugLog.expandTouchArea(findViewById(ViewIds.msa_context_container), findViewById(ViewIds.msa_context), 10);
        } catch (Exception ex) {
        }
        // Text updates are accepted again only now that timecodeView and all the listeners belong
        // to the new layout.
        ready = true;

    }

    /**
     * Attaches to the relay and the current function handler, loads the timecode length and
     * labels, and sets up MMC. A null relay returns early and skips all of this, including the
     * double tap.
     */
    @Override
    protected void openControls() {
        try {
            keyboardSurface = midiService.getRelay();
            if (keyboardSurface == null) return;
            keyboardSurface.addListener(this);
            functionHandler = ObjectTunnel.currentDaw();
            if (functionHandler != null) {
                // The handler is switched to the stored sequencer mode when it reports a different
                // one. It is then put in surface mode 1 and given this activity for MIDI.
                if (functionHandler.getMode() != sequencerMode)
                    setSequencer(sequencerMode);
                functionHandler.setSurfaceMode(1);
                functionHandler.attachMidi(this);
                // maxTCLength keeps the length in bits 4 to 7: a stored value of 0xB0 decodes to
                // 11. The default encodes getStepCount(), and a decoded 0 falls back to
                // getStepCount().
                timecodeLength = (prefs.getInt("maxTCLength", functionHandler.getStepCount() << 4) >> 4) & 0x0f;
                if (timecodeLength > 0)
                    ;
                else timecodeLength = functionHandler.getStepCount();
                // Repeats the function bar labelling from loadBackground, now that a handler is
                // surely attached.
                if (wideLayout) {
                    try {
                        loadUserKeys();

                        Button b;
                        String label;
                        int[] csFunctions = new int[]{ViewIds.csf_f1, ViewIds.csf_f2, ViewIds.csf_f3, ViewIds.csf_f4};
                        for (int i = 0; i < csFunctions.length; i++) {
                            b = (Button) findViewById(csFunctions[i]);
                            b.setControlListener(this);
                            label = "";
                            if (keyTable[1][i] > 0 || keyTable[1][i] <= -8) {
                                if (functionHandler != null)
                                    label = functionHandler.getControlName(keyTable[1][i]);
                            } else label = ControlSurface.buttonIcons[Math.abs(keyTable[1][i])];
                            b.setTitle((label != null && label.trim().length() > 0) ? ((label.indexOf("/") != -1) ? label.substring(0, label.indexOf("/")) : label) : "F" + (i + 1));
                            if (label == null || label.trim().length() == 0) {
                                keyTable[1][i] = csFunctions[i];
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                refreshTransportButtons();
            }
            // The sendMMC preference selects the MMC mode. Mode 0 leaves any existing sender
            // untouched.
            mmcSendMode = Integer.valueOf(prefs.getString("sendMMC", "0"));
            if (mmcSendMode > 0) {
                try {
                    // A target that is not a number falls back to 0x7f, the same as the default.
                    mmcTarget = Integer.valueOf(prefs.getString("mmcTarget", "127"));
                } catch (NumberFormatException nfe) {
                    mmcTarget = 0x7f;
                }
                // The sender is built once and later calls only hand it the new
                // midiService.getControlOutput() value.
                if (mmcSender == null) {
                    mmcSender = new MmcSender(mmcTarget, midiService.getControlOutput());
                    mmcSender.setListeners(null, TransportActivity.this);
                } else mmcSender.setOutput(midiService.getControlOutput());
                try {
                    mmcSender.setDeviceId(mmcTarget);
                } catch (Exception ex) {
                }
            }
            // Sends code 402 twice after attaching.
            sendDoubleTap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends two press and release pairs of code 402 through setInput, each held 10 ms with 30 ms
     * between them, which blocks the calling thread for about 50 ms. It does nothing in sequencer
     * mode 3, and errors are swallowed.
     */
    void sendDoubleTap() {
        if (sequencerMode == 3) return;
        try {
            keyboardSurface.setInput(402, 1);
            Thread.currentThread().sleep(10);
            keyboardSurface.setInput(402, 0);
            Thread.currentThread().sleep(30);

            keyboardSurface.setInput(402, 1);
            Thread.currentThread().sleep(10);
            keyboardSurface.setInput(402, 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends a single 402 press and release through setCommandState, 20 ms apart, except in
     * sequencer mode 3. onTouchDrag uses it for taps.
     */
    void sendTap() {
        if (sequencerMode == 3) return;
        try {
            keyboardSurface.setCommandState(402, 1);
            try {
                Thread.currentThread().sleep(20);
            } catch (Exception ex) {
            }
            keyboardSurface.setCommandState(402, 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Touches on the extra touch areas arrive here. Swipes resize the timecode, and plain touches
     * send a tap.
     */
    @Override
    protected void onTouchDrag(int obj, int state, MotionEvent e, int point) {
        try {
            if (touchPoint == null) touchPoint = new Point();
            // The start point is stored per pointer on pointer-down, and getSwipeDirection
            // compares against it with arguments 0 and 25.
            if (TouchHelper.isPointerDown(e, point))
                touchPoint.set((int) e.getX(point), (int) e.getY(point));
            // swipe gestures
            int gesture = TouchHelper.getSwipeDirection(e, point, touchPoint, 0, 25);

            // A swipe resizes the timecode from 9 to 13 characters. With no swipe and state 0, the
            // touch becomes a tap unless the handler claims obj through isTimecode.
            if (gesture != 0 || state != 0) {
                // A negative swipe adds one character, up to 13. The shown text gets "0", or ".0"
                // when the length reaches 11. For example 9 to 10 appends "0" and 10 to 11 appends
                // ".0".
                if (gesture < 0 && timecodeLength < 13) {
                    timecodeLength++;
                    if (!playActive) {
                        String bit = "0";
                        if (timecodeLength == 11) bit = ".0";
                        timecodeView.setText(timecodeView.getText() + bit);
                    }
                } else if (gesture > 0 && timecodeLength > 9) {
                    // A positive swipe removes one character, down to 9, and cuts the text to that
                    // length. While playing the text is left alone, and the next onTextReceived
                    // formats it at the new length.
                    timecodeLength--;
                    if (!playActive)
                        timecodeView.setText((String) timecodeView.getText().toString().substring(0, timecodeLength));
                }
                // Bits 4 to 7 of the stored value are replaced and bits 0 to 3 and 8 to 11 kept.
                // For example a stored 0xB0 with length 12 becomes 0xC0.
                saveIntPref("maxTCLength", prefs.getInt("maxTCLength", functionHandler.getStepCount()) & 0xf0f | (timecodeLength << 4));
            } else if (functionHandler == null || !functionHandler.isTimecode(obj))
                sendTap();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // activityMode is set before super.onCreate so the base class sees it.
        // requestWindowFeature must come before the setContentView inside loadBackground, as
        // Android requires.
        activityMode = 1;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        appContext = this;
        loadBackground();
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The sequencer mode is re-read on every resume. Mode 2 gives the jog wheel
            // sensitivity 2, and every other mode gives 0.
            sequencerMode = Integer.valueOf(prefs.getString("sequencer", "0"));
            ((JogShuttle) findViewById(ViewIds.tp_scrubWheel)).setSensitivity(
                    (sequencerMode == 2) ? 2 : 0, true);

            if (Integer.valueOf(prefs.getString("trackBallMode", "1")) > 0) {
            }

            // This repeats openControls()'s MMC setup, but the sender is only created once
            // midiService exists.
            mmcSendMode = Integer.valueOf(prefs.getString("sendMMC", "0"));
            if (mmcSendMode > 0) {
                try {
                    mmcTarget = Integer.valueOf(prefs.getString("mmcTarget", "127"));
                } catch (NumberFormatException nfe) {
                    mmcTarget = 0x7f;
                }
                // The sender is created here only when midiService exists. Otherwise setDeviceId
                // below throws on null and is caught.
                if (mmcSender == null &&
                        midiService != null) {
                    mmcSender = new MmcSender(mmcTarget, midiService.getControlOutput());
                    mmcSender.setListeners(null, TransportActivity.this);
                }
                try {
                    mmcSender.setDeviceId(mmcTarget);
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing dialogPending lets case 9 of onUiMessage forward dial display lines again.
        ObjectTunnel.dialogPending = false;
        updateMidiRelay();
    }

    /**
     * The listener is removed on both pause and stop, so it is removed whichever of the two runs.
     */
    @Override
    public void onPause() {
        if (keyboardSurface != null) keyboardSurface.removeListener(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        if (keyboardSurface != null) keyboardSurface.removeListener(this);
        super.onStop();
    }

    /**
     * Rebuilds the layout for the new configuration while keeping the shown timecode text, then
     * restores immersive mode.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (timecodeView != null) savedTimecode = timecodeView.getText();
            loadBackground();
            if (timecodeView != null) timecodeView.setText(savedTimecode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            applyImmersiveMode();
        } catch (Exception e) {
        }
    }

    @Override
    public void onTextReceived(CharBuffer p) {
        // Text arriving while loadBackground runs is dropped.
        if (p == null || !ready) return;
        if (functionHandler != null) {
            // build formatted time
            String s = functionHandler.formatTime(p, timecodeLength);
            // The handler formats the raw text at the current timecodeLength. Results of one
            // character or less are dropped. The update is posted as message 4 so the view changes
            // on the UI thread.
            if (s != null && s.length() > 1) {
                // reuse existing message type 4 to update timecode view
                sendStringMessage(4, "timecode", s);
            }
        }
    }

    @Override
    public void onTextCommand(int a, int b, String msg) {
        // Stores the row text and posts message 9 with the row index under "display_4". A null
        // uiHandler is caught and the message is lost.
        if (displayTexts == null) displayTexts = new String[8];
        displayTexts[a] = msg;
        Message mm = Message.obtain();
        mm.what = 9;

        Bundle b1 = new Bundle();
        b1.clear();
        b1.putInt("display_4", a);
        mm.setData(b1);
        try {
            uiHandler.sendMessage(mm);
        } catch (NullPointerException npe) {
        }
    }

    /**
     * Sent commands are forwarded to the UI thread as message 6 under "nav", where only code 304
     * is acted on.
     */
    @Override
    public void onCommandSent(int obj, int val) {
        sendIntMessage(6, "nav", obj, val, -1);
    }

    @Override
    public void onValue(int obj, int val) {
        // Codes above 505 go out as function keys in message 6, so 510, 511 and 512 reach case 6.
        // Codes 505 and below go out as transport in message 1.
        if (obj > 505) sendIntMessage(6, "functionKey", obj, val, -1);
        else sendIntMessage(1, "transport", obj, val, -1);
    }

    /**
     * Runs on the UI thread and applies device updates by message type: 6 for function keys and
     * nav, 7 for page state, 4 for timecode, 1 for transport and 9 for display lines. Any
     * exception is swallowed.
     */
    @Override
    void onUiMessage(Message msg) {
        try {
            Bundle b = msg.getData();
            switch (msg.what) {
                case 6:
                    int[] functionKey = b.getIntArray("functionKey");
                    if (functionKey != null) {
                        try {
                            setFunctionKeyState(mapCsfCode(functionKey[0]), functionKey[1]);
                            // The function key light is set first. If the handler claims the page,
                            // this break leaves the outer switch and the nav check below is
                            // skipped.
                            if (functionHandler != null && functionHandler.handlePage(functionKey, false, shiftHeld)) {
                                break;
                            }
                            switch (functionKey[0]) {
                                case 304:
                                    navPressed = (functionKey[1] > 0);
                                    ((NavCross) findViewById(ViewIds.tp_navCross)).setFlags(16, navPressed ? 1 : 0);
                                    break;
                                case 429:
                                    // Code 429 is used only in sequencer mode 3. It lights the
                                    // window button only while shift is latched, but always
                                    // records windowActive for later redraws.
                                    if (sequencerMode == 3) {
                                        if (shiftHeld)
                                            ((ImageButton) findViewById(ViewIds.tp_win)).applyState(functionKey[1], functionKey[1] > 0 ? colors[9] : colors[8]);
                                        windowActive = functionKey[1] > 0;
                                    }
                                    break;
                                case 510:
                                    if (functionHandler != null) functionHandler.handlePage(functionKey, false, shiftHeld);
                                    break;
                                // A handler that claims code 511 ends the whole message with
                                // return.
                                case 511:
                                    if (functionHandler != null && functionHandler.handleTransport(functionKey, false, shiftHeld))
                                        return;
                                    break;
                                // The scrub button, jog wheel and scrubState all follow code 512.
                                // In sequencer mode 2 the wheel sensitivity is 3 while scrubbing
                                // and 2 otherwise.
                                case 512:
                                    ImageButton scrubBut = (ImageButton) findViewById(ViewIds.tp_scrub);
                                    scrubBut.applyState(functionKey[1], functionKey[1] > 0 ? colors[9] : colors[8]);
                                    scrubBut.setImageResource((functionKey[1] > 0 && functionKey[1] == 1) ? Drawables.t_scrub_1 : Drawables.t_scrub_0);
                                    if (sequencerMode == 2) try {
                                        jogShuttle.setSensitivity((functionKey[1] > 0) ? 3 : 2, true);
                                    } catch (Exception e) {
                                    }
                                    jogShuttle.onScrollStep(64, functionKey[1]);
                                    scrubState = functionKey[1];
                                    break;
                                case 435:
                                    // 435 and 436 set ObjectTunnel.focusedSide on press only. Release leaves
                                    // it unchanged.
                                    if (functionKey[1] > 0) ObjectTunnel.focusedSide = 0;
                                    break;
                                case 436:
                                    if (functionKey[1] > 0) ObjectTunnel.focusedSide = 1;
                                    break;
                            }
                        } catch (Exception e) {
                        }
                    }
                    // A "nav" array with code 304 updates the nav cross centre highlight.
                    functionKey = b.getIntArray("nav");
                    if (functionKey != null && functionKey[0] == 304) {
                        navPressed = (functionKey[1] > 0);
                        ((NavCross) findViewById(ViewIds.tp_navCross)).setFlags(16, navPressed ? 1 : 0);
                    }
                    break;
                case 7:
                    int[] pageState = b.getIntArray("pageState");
                    if (pageState != null) {
                        setFunctionKeyState(mapCsfCode(pageState[0]), pageState[1]);
                    }
                    break;
                case 4: // update timecode shortcut
                    String tcs = b.getString("timecode");
                    if (tcs != null) timecodeView.setText(tcs);
                    break;
                case 5: // levels - no-op in this viewer
                    int[] levels = b.getIntArray("levels");
                    break;
                // Every transport code first sets its function key light. Codes 500 to 505 are
                // then stored in both state arrays and drawn here unless the handler claims them.
                // For example 503 with 1 lights play, clears stop and sets playActive, while 502
                // with 1 lights stop, clears play and clears playActive.
                case 1:
                    int[] transport = b.getIntArray("transport");
                    if (transport != null) {
                        setFunctionKeyState(mapCsfCode(transport[0]), transport[1]);
                        if (transport[0] - 500 >= 0) {
                            if (sequencerMode == 4 && transport[0] == 510)
                                transport[0] = 505;

                            // Codes above 505, such as 510 outside mode 4 with index 10, are
                            // dropped after the light update.
                            if (!(transport[0] - 500 > transportStates.length - 1)) {
                                transportStates[transport[0] - 500] = transport[1];
                                ObjectTunnel.transportStates[transport[0] - 500] = transport[1];
                                if (functionHandler == null || !functionHandler.handleTransport(transport, false, shiftHeld)) {
                                    if (transport[0] == 500) {
                                        ImageButton but = (ImageButton) findViewById(ViewIds.tp_rew);
                                        but.applyState(transportStates[transport[0] - 500], transportStates[transport[0] - 500] > 0 ? colors[9] : colors[8]);
                                        but.setImageResource(transportStates[transport[0] - 500] > 0 ? Drawables.t_rw_1 : Drawables.t_rw_0);
                                    } else if (transport[0] == 501) {
                                        ImageButton but = (ImageButton) findViewById(ViewIds.tp_ffwd);
                                        but.applyState(transportStates[transport[0] - 500], transportStates[transport[0] - 500] > 0 ? colors[9] : colors[8]);
                                        but.setImageResource(transportStates[transport[0] - 500] > 0 ? Drawables.t_ff_1 : Drawables.t_ff_0);
                                    } else if (transport[0] == 502) {
                                        ((ImageButton) findViewById(ViewIds.tp_stop)).applyState(transportStates[transport[0] - 500], transportStates[transport[0] - 500] > 0 ? colors[9] : colors[8]);
                                        if (transport[1] == 1) {
                                            ((ImageButton) findViewById(ViewIds.tp_play)).applyState(0, colors[8]);
                                            playActive = false;
                                        }
                                    } else if (transport[0] == 503) {
                                        ((ImageButton) findViewById(ViewIds.tp_play)).applyState(transportStates[transport[0] - 500], transportStates[transport[0] - 500] > 0 ? colors[9] : colors[8]);
                                        if (transport[1] == 1) {
                                            ((ImageButton) findViewById(ViewIds.tp_stop)).applyState(0, colors[8]);
                                        }
                                        playActive = (transport[1] == 1);
                                    } else if (transport[0] == 504) {
                                        ImageButton but = (ImageButton) findViewById(ViewIds.tp_rec);
                                        but.applyState(transportStates[transport[0] - 500], transportStates[transport[0] - 500] > 0 ? colors[9] : colors[8]);
                                        if (transportStates[transport[0] - 500] > 0)
                                            but.setImageResource(Drawables.t_rec_1);
                                        else
                                            but.setImageBitmap(ObjectTunnel.recordBitmap);
                                    } else if (transport[0] == 505 && sequencerMode != 5) {
                                        // Loop is not drawn in sequencer mode 5. Otherwise the
                                        // handler is asked again, with shift false, before the
                                        // default drawing.
                                        if (functionHandler != null && functionHandler.handleTransport(transport, false, false))
                                            break;
                                        ((ImageButton) findViewById(ViewIds.tp_loop)).applyState(transportStates[transport[0] - 500], transportStates[transport[0] - 500] > 0 ? colors[9] : colors[8]);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // This is forwarded only when rows 0 and 1 together contain the dial phrase and
                // ObjectTunnel.dialogPending is false.
                case 9:
                    // pass the Pro Tools dial display on to the function handler
                if (displayTexts[0] != null && displayTexts[1] != null
                    && (displayTexts[0] + displayTexts[1]).indexOf("Pro Tools has a dial") != -1
                    && !ObjectTunnel.dialogPending
                ) {
                    // The row that changed is passed to handleLines together with all rows. A true
                    // result ends the message.
                    final int i = b.getInt("display_4");
                    if (functionHandler != null && functionHandler.handleLines(displayTexts, i))
                        return;
                }
                    break;
            }
        } catch (Exception e) {
        }
    }


    /**
     * Used during key assignment. It marks the touched control as the one being edited, and for
     * assignIndex 0 shows a list of DAW functions whose choice is written into keyTable row 1 and
     * saved. Only assignIndex 0 returns true.
     */
    protected boolean handleTouch(int button, MultitouchComponent source) {
        // assignIndex -1 means no assignment editing, so the touch is not consumed.
        if (assignIndex == -1) return false;
        // A different control that was being edited loses its edit mark first.
        if (multitouch != null && !multitouch.equals(source)) multitouch.setEditMode(-1);
        if (source == null) return false;
        source.setEditMode(assignIndex);
        multitouch = (MultitouchComponent) source;
        // The slot is found by matching the view id in keyTable row 0, and the current assignment
        // by its code in CONTROL_VIEW_IDS. With no match, editSlot keeps its previous value and
        // selection 0 is preselected.
        if (assignIndex == 0) {
            int selected = 0;
            for (int i = 0; i < keyTable[0].length; i++) {
                if (multitouch.getId() == keyTable[0][i]) {
                    editSlot = i;
                    for (int o = 0; o < DawMapper.CONTROL_VIEW_IDS.length; o++) {
                        if (keyTable[1][editSlot] == DawMapper.CONTROL_VIEW_IDS[o]) {
                            selected = o;
                            break;
                        }
                    }
                    break;
                }
            }
            // The handler's labels come first, then a separator, then six fixed entries.
            String[] e = functionHandler.getLabels();
            // The list holds the handler's names, then a separator at index CONTROL_VIEW_IDS.length, then six
            // fixed entries.
            final String[] items = new String[e.length + 7];
            System.arraycopy(e, 0, items, 0, e.length);
            items[e.length] = "==========";

            items[e.length + 1] = "TouchDAW";
            items[e.length + 2] = "Mixer";
            items[e.length + 3] = "Keyboard";
            items[e.length + 4] = "XY Pads";
            items[e.length + 5] = "Big Time";
            items[e.length + 6] = "Setup";

            // Values -1 to -7 map to the fixed entries, and values at -3 or below skip one. So -1
            // selects CONTROL_VIEW_IDS.length+1 and -4 selects CONTROL_VIEW_IDS.length+3, which leaves -3 unused.
            if (keyTable[1][editSlot] < 0 && keyTable[1][editSlot] > -8)
                selected = DawMapper.CONTROL_VIEW_IDS.length + Math.abs(keyTable[1][editSlot] + ((keyTable[1][editSlot] <= -3) ? 1 : 0));
            // The dialog preselects the current assignment. Choosing a handler entry stores its
            // code, choosing a fixed entry stores a negative icon index, and choosing the
            // separator only restores immersive mode.
            DebugLog.showSingleChoice(appContext, "Select DAW Function", items, selected,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int selected) {
                            try {
                                dialog.dismiss();
                                // Indices below CONTROL_VIEW_IDS.length store the matching DawMapper.CONTROL_VIEW_IDS code.
                                if (selected < DawMapper.CONTROL_VIEW_IDS.length) {
                                    keyTable[1][editSlot] = DawMapper.CONTROL_VIEW_IDS[selected];
                                    String s = items[selected];
                                    if (s.indexOf("/") != -1) {
                                        s = s.substring(0, s.indexOf("/"));
                                    }
                                    ((Button) multitouch).setTitle(s);
                                    saveUserKeys();
                                    applyImmersiveMode();
                                } else if (selected != DawMapper.CONTROL_VIEW_IDS.length) {
                                    // This reverses the preselect mapping: CONTROL_VIEW_IDS.length+3 gives -3,
                                    // which then becomes -4.
                                    keyTable[1][editSlot] = (selected - DawMapper.CONTROL_VIEW_IDS.length) * -1;
                                    // For example the last fixed entry at CONTROL_VIEW_IDS.length
                                    // plus 6 stores -7 and shows buttonIcons[7].
                                    if (keyTable[1][editSlot] < -2) keyTable[1][editSlot] -= 1;
                                    ((Button) multitouch).setTitle(ControlSurface.buttonIcons[keyTable[1][editSlot] * -1]);
                                    saveUserKeys();
                                    applyImmersiveMode();
                                } else {
                                    // The separator stores nothing and leaves the button title
                                    // unchanged.
                                    try {
                                        applyImmersiveMode();
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
            // The touch counts as consumed because the dialog now handles the choice.
            return true;
        }
        return false;
    }

    /**
     * Sends one press and release of key through setInput, 20 ms apart, and blocks the caller for
     * that time. A null relay is swallowed, so the tap is lost.
     */
    void tapKey(int key) {
        try {
            keyboardSurface.setInput(key, 1);
            try {
                Thread.currentThread().sleep(20);
            } catch (Exception ex) {
            }
            keyboardSurface.setInput(key, 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Range changes are posted as message 7, whose pair lights the mapped function key.
     */
    @Override
    public void onRangeChanged(int a, int b) {
        Message mm = Message.obtain();
        mm.what = 7;

        Bundle b1 = new Bundle();
        b1.clear();
        b1.putIntArray("pageState", new int[]{a, b});
        mm.setData(b1);
        uiHandler.sendMessage(mm);
    }

    /**
     * Events are posted as message 6 function keys, the same path as onValue codes above 505.
     */
    @Override
    public void onEvent(int a, int b) {
        sendIntMessage(6, "functionKey", a, b, -1);
    }

    /**
     * These callbacks take no action on this screen.
     */
    @Override
    public void onToggle(int a1, boolean a2, int a3) {
    }

    @Override
    public void onChannelsChanged(int a) {
    }

    /**
     * Button presses from the ControlListener path go to handleButtonClick and always report as
     * handled.
     */
    @Override
    public boolean onControlChanged(int i, int j) {
        handleButtonClick(i, j, 0);
        return true;
    }

    @Override
    public void onModeChanged(int lcdIndex, int attr) {
    }

    @Override
    public void onTextSent(int lcdIndex, int attr, String text) {
    }

    @Override
    public void onLevelChanged(int lcdIndex, int attr) {
    }

    @Override
    public void onValuesReceived(int[] button) {
    }

    @Override
    public void onChannelSet(int a, int b, int c) {
    }

    @Override
    public void onChannelChanged(int index, int level, int clip) {
    }

    /**
     * Device 2 passes its new port to mmcSender as the MIDI output. Other ids are ignored, and a
     * failed cast is caught.
     */
    @Override
    protected void onPortChanged(int deviceId, final de.rennotro.nmj.MidiPort status) {
        try {
            switch (deviceId) {
                case 2:
                    if (mmcSender != null)
                        mmcSender.setOutput((de.rennotro.nmj.MidiOutput) status);
                    break;
            }
        } catch (Exception ex) {
        }
    }
}

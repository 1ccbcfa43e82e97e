/*
 * Translates between a Digital Performer remote-control protocol and a control surface. Text rows
 * from the DAW feed the name, value and assignment displays in handleText and handleNames, and
 * page reports drive LEDs and page names in selectPage. Surface presses are turned into device
 * commands in handleKey, handleTriple and handleSwitch. Flags such as pluginFocused,
 * pendingNameEdit, presetsOpen and touchFlags carry state between these callbacks. Automation-mode
 * reports from handlePage are posted through handler as a what-0 message with an autoMode key,
 * which onMessage reads. isConnected must succeed before the default pages are pulsed.
 */
package de.rennotro.cs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import app.device.protocol.DeviceController;

class DigitalPerformerSurface extends DawMapper {

	/**
	 * Set when shift plus page_instr presses command 400. While set, handleText puts row-0 names
	 * into label row 1. handleSwitch state 2 releases 400, and handlePage clears the flag when the
	 * DAW reports 400.
	 */
	private boolean pendingNameEdit;
	/**
	 * Set when meter plus page_instr presses command 204. handleSwitch state 2 releases 204 and
	 * clears this flag.
	 */
	private boolean pendingLatch;
	/**
	 * True while the DAW reports a value of 400 above zero on page 203 or 205. selectPage clears
	 * it once the page is neither of these.
	 */
	private boolean pluginFocused;
	/**
	 * Plugin name shown on page 203 and restored by handleSwitch. It is set only when a pending
	 * name edit commits.
	 */
	private String savedName = "";
	/**
	 * Set by "Preset for" text or a page-205 report. A page-key press while it is set sends 205
	 * off and clears it.
	 */
	private boolean presetsOpen;
	/**
	 * Set by "Select Effect" text. While it is set, row-0 text is dropped, until a row-1 parse
	 * reaches its reset.
	 */
	private boolean effectDialogOpen;
	/**
	 * The confirm dialog currently shown, or null when none is open.
	 */
	private AlertDialog alertDialog;
	/**
	 * touchFlags index whose command was last pressed, so onMessage can release
	 * buttonIds[lastAutoMode].
	 */
	private int lastAutoMode;
	/**
	 * Set by handleSwitch state 2 on page 200, so the next page-200 report skips one onDeviceMoved
	 * call.
	 */
	private boolean ioPageSwitched;
	/**
	 * True when the assignment row contains a dot. It lights panel LED 1 and forces handleText to
	 * show values instead of parameter names.
	 */
	private boolean dotShown;

	DigitalPerformerSurface(DeviceController device, ControlSurface view) {
		super(device, view);
		dawName = "Dig.Perf.";
		mode = 11;
		// Indexed by the page code computed in handleKey: 0 pan, 1 eq, 2 send, 3 plugin, 4 and 5
		// for instr and track.
		encoderIds = new int[]{202, 200, 201, 203, -1, 205};
		// Automation commands indexed by touchFlags; index 0 and 1 both hold 423. handlePage maps
		// reports 423..428 back to autoMode 1..6.
		buttonIds = new int[]{423, 423, 424, 425, 426, 427, 428};
		// LED drawables indexed by touchFlags, paired with the LED values from knobIds at the same
		// index.
		faderIds = new int[]{Drawables.off_0, Drawables.read_0, Drawables.touch_0, Drawables.touch_1,
				Drawables.write_0, Drawables.latch_1, Drawables.latch_0};
		knobIds = new int[]{8, 9, 9, 9, 9, 9, 9};
		handler = new MessageHandler();
		touchFlags = 0;
		surface.setMode(202);

		// Eight label rows of 4, 6, 8, 4, 8, 7, 7 and 7 entries.
		labelTable = new String[][]{
				{	"SMPTE","Meters",	"Flip",	"Edit"},
				{"Mode",	"Send",		"Pan",	"Effect",	"EQ",		"Preset"},
				{"Enter",	"Escape",	"Group","Ungroup",	"Suspend",	"Seq:Edit","Tracks",	"Mixer"},
				{ "L_ Page",	"Page _R",	"L_ Bank "," Bank _R"		},
				{"Click",	"Countoff","Overdub","Patch",	"Clear",	"Slave",	"Mem.Link",	"Preroll"},
				{"Shift",	"Ctrl",		"Read",		"Touch",	"Tr.Touch",	"Save",		"Audible"},
				{"Option",	"Cmd.",		"Write",	"Latch",	"Tr.Latch",	"Undo",		"Redo"},
				{"RTZ",		"L_ Mark _R","Grid",	"L_Cycle_R","L_Punch_R","L_ Sel _R","Solo"}
		};

		// Each row has the same length as the matching labelTable row, with values 0 to 2.
		groupTable = new int[][]{
				{1,		1,		2,		2},
				{0,		0,		0,		0,		0,		0},
				{2,		2,		0,		0,		0,		1,		1,		1},
				{0,		0,		0,		0},
				{2,		2,		2,		2,		2,		1,		1,		1},
				{0,		0,		1,		1,		1,		2,		2},
				{0,		0,		1,		1,		1,		2,		2},
				{1,		1,		0,		0,		0,		0,		0}
		};

		lockableIds = new int[]{ViewIds.csf_shift, ViewIds.csf_alt, ViewIds.csf_control, ViewIds.csf_option,
				ViewIds.csf_global, ViewIds.csf_read, ViewIds.csf_write, ViewIds.csf_trim, ViewIds.csf_latch,
				ViewIds.csf_touch, ViewIds.csf_group};
	}

	@Override
	protected boolean acceptsKey(int message) {
		// Keys 2 and 256 are accepted here; every other key is left to the superclass.
		switch(message) {
		case 2:; case 256:;
			return true;
		default:
			return super.acceptsKey(message);
		}
	}

	@Override
	protected void applyMode(int message) {
		// The superclass runs first, so for mode 0 these three LEDs override whatever it set. Any
		// exception is swallowed.
		try {
			super.applyMode(message);
			if(message == 0) {
				surface.setLed(ViewIds.page_eq, Drawables.track_0, -1);
				surface.setLed(ViewIds.page_instr, Drawables.blank, -1);
				surface.setLed(ViewIds.page_track, Drawables.m_down_single_1, -1);
			}
		} catch(Exception e) {}
	}

	@Override
	boolean handleText(int row, String text) {
		// Row 0 is checked for markers in order. The first three only set state and return,
		// without parsing the text as names.
		if(row == 0) {
			try {

				// ---- Global state changes ----
				if(text.indexOf("Preset for") != -1) {
					presetsOpen = true;
					return true;
				}
				if(text.indexOf("Select Effect") != -1) {
					effectDialogOpen = true;
					return true;
				}
				// A dialog is shown only when none is pending, and dialogPending records whether
				// showConfirmDialog actually opened one.
				if(text.indexOf("A modal dialog") != -1 && !ObjectTunnel.dialogPending) {
					ObjectTunnel.dialogPending = showConfirmDialog(getContext());
					return true;
				}
				if(effectDialogOpen) return true;

				// ---- Parse display rows ----
				if(!pluginFocused && !pendingNameEdit) {
					// Normally names go to label row 0, and the display shows the entry at index
					// layout. During plugin focus or a name edit they go to label row 1, so row 0
					// keeps the track names.
					surface.parseLabels(0, text, -1);
					surface.setDisplayText(ViewIds.trackNameDisplay,
							surface.getLabelRow(0)[layout].trim());
					// When active, the list base is pendingId rounded down to a multiple of four,
					// so pendingId 6 gives 4.
					surface.handleDeviceList(active ? pendingId/4*4 : getBaseIndex(), null,
							surface.getLabelRow(0), layout);
				} else {
					surface.parseLabels(1, text, -1);
					surface.handleDeviceList(active ? pendingId/4*4 : getBaseIndex(), null,
							surface.getLabelRow(1), layout);
				}

				// After a bank wrap, the strip chosen by handleTriple is selected and its name shown
				// once the new names arrive.
				if(pendingValue != -1) {
					surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[pendingValue]);
					setButtonState(pendingValue, false);
				}
				return true;
			} catch(Exception e) {return false;}
		}
		if(row == 1) {
			try {
				surface.parseLabels(2, text, -1);
				if(surface.getSelectedPort() != -1) {
					// 7 characters per channel strip
					int start = (active ? pendingId : surface.getSelectedPort()) * 7;
					// The raw value is shown except on pages 203 and 205 without the dot. enabled
					// records which branch ran, and handleSwitch reads it on release.
					if(surface.getPage() != 203 && surface.getPage() != 205 || dotShown) {
						// Example: with selected port 2, the value is characters 14 to 20 of the
						// row.
						surface.setDisplayText(ViewIds.valueDisplay, text.substring(start, start + 7));
						enabled = false;
					} else {
						int nameStart;
						if(text.indexOf(": ") != -1) {
							nameStart = text.indexOf(": ") + 2;
						} else {
							nameStart = 0;
						}
						enabled = true;
						// The name runs from just after ": " (or from 0) to the next double space.
						// With no double space, substring throws and row 1 returns false, leaving
						// effectDialogOpen set.
						String paramName = text.substring(nameStart, text.indexOf("  ", nameStart));
						String shortName = paramName.length() > 19 ? paramName.substring(0, 19) : paramName;
						surface.setParamText(shortName);
					}
				} else if((surface.getPage() == 203 || surface.getTargetPage() == 203) && text.indexOf("|") != -1 && !pluginFocused) {
					surface.showNames(surface.getLabelRow(2));
				}
				effectDialogOpen = false;
				return true;
			} catch(Exception e) {}
		} else if(row == 2) {
			try {
				surface.setDisplayText(ViewIds.assignmentDisplay, text);
				if(text.equals("PF")) {
					surface.onDeviceMoved(-1, 2);
				}
				// Recomputed on every row-2 text, so the LED follows the latest assignment string.
				dotShown = text.indexOf(".") != -1;
				surface.setPanelLed(1, dotShown ? 1 : 0);
				return true;
			} catch(Exception e) {}
		}
		return false;
	}

	@Override
	protected void refreshLeds(int index, boolean state) {
		try {
			// Index 0 shows the mix or edit drawable. Index 1 shows the current automation mode
			// from faderIds and knobIds. On pages 203 and 205 the instr LED is also updated.
			if(index == 0) {
				surface.setLed(ViewIds.mix, !state ? Drawables.mix_0 : Drawables.edit_0,  -1);
				surface.setLed(ViewIds.page_instr, Drawables.blank, 0);
				if(surface.getPage() == 203 || surface.getPage() == 205)
					surface.setLed(ViewIds.page_instr, (state ? Drawables.eq_0 : Drawables.blank),  0);
			}
			else if(index == 1){
				surface.setLed(ViewIds.mix, faderIds[touchFlags],  surface.getLedValue(knobIds[touchFlags]));
				if(surface.getPage() == 203 || surface.getPage() == 205)
					surface.setLed(ViewIds.page_instr, (state ? Drawables.eq_0 : Drawables.edit_0),  0);
			}
		} catch(Exception e) {}
	}

	@Override
	boolean handlePage(int[] value, boolean meter, boolean shft) {
		try {
			// Surface mode 6 returns false here without reaching the superclass.
			if(surfaceMode == 6) return false;
			switch(value[0]) {
				case 400:
					// A report of 400 ends any pending name edit. Only on plugin pages does it
					// also set pluginFocused, and losing focus calls onDeviceMoved(-1,0).
					pendingNameEdit = false;
					if(surface.getPage() == 203 || surface.getPage() == 205) {
						if(shft) surface.setLed(ViewIds.page_instr, -1, value[1]);
						pluginFocused = value[1] > 0;
						if(!pluginFocused)
							surface.onDeviceMoved(-1,0);
					}
					// The display background uses LED value 3 when 400 reads exactly 1, and 8
					// otherwise.
					surface.setViewBackground(ViewIds.assignmentDisplay, surface.getLedValue(value[1]==1?3:8));
					return true;
				case 423: case 424: case 425: case 426: case 427:case 428:
					DebugLog.log(1,"Auto " + value[0] + " " + value[1]);
					// Releases are consumed. A press becomes autoMode value minus 422, so report
					// 425 gives 3, and onMessage applies it later.
					if(value[1] == 0) return true;
					Message msg = Message.obtain();
					msg.what = 0;
					Bundle bundle = new Bundle();
					bundle.putInt("autoMode", value[0] - 423 + 1);
					msg.setData(bundle);
					handler.sendMessage(msg);
					return true;
				case 429:
					// Only in surface mode 1, when key 0 is not allowed, is the tp_win style
					// updated.
					if(surfaceMode == 1 && !midiActivity.isKeyAllowed(0))
						midiActivity.setButtonStyle(ViewIds.tp_win, -1, value[1]);
					return true;
			}
		} catch(Exception e) {}
		// Reached for unmatched ids and after any exception in the switch.
		return super.handlePage(value, meter, shft);
	}

	/**
	 * index -1 and 1 send the bank / channel step commands, index 0 steps the selected track
	 * and wraps into the neighbouring bank at the edges.
	 */
	@Override
	boolean handleTriple(int index, int adv, int shft) {
		if(index == -1) {
			try {
				device.setInput(adv < 0 ? 310 : 311, shft);
				// Once pendingValue is set, this line leaves it alone. A wrap started in handleTriple
				// index 0 keeps its target strip.
				if(shft == 0 && pendingValue < 0) pendingValue = 0;
				return true;
			} catch(Exception e) {}
		} else if(index == 0) {
			try {
				// Inside the bank, the selection moves by adv within strips 0 to 7, and only when
				// shft is 0. Shift presses there are consumed without effect.
				if(adv < 0 && layout > 0) {
					if(shft == 0)
						setButtonState(layout+adv, false);
					return true;
				}
				if(adv > 0 && layout < 7) {
					if(shft == 0)
						setButtonState(layout+adv, false);
					return true;
				}
				// At an edge with shft 1, the opposite edge strip becomes pendingValue and the
				// bank step is pressed and then released. Example: layout 7, adv +1 gives
				// pendingValue 0 and input 311 pressed then released. A second wrap while one is
				// pending returns false.
				if(shft == 1) {
					if(pendingValue >= 0) return false;
					pendingValue = layout == 7 ? 0 : 7;
					handleTriple(-1, adv, 1);
					handleTriple(-1, adv, 0);
				}
				return true;
			} catch(Exception e) {}
		} else if(index == 1) {
			try {
				device.setInput(adv < 0 ? 312 : 313, shft);
				return true;
			} catch(Exception e) {}
		}
		return false;
	}

	@Override
	boolean handleHalfPot(int[] val) {
		// While active, a channel-0 value falling from above 1 to 1 or below is swallowed, and
		// lastTrackValue is not updated for it.
		if(active && val[0] == 0) {
			if(lastTrackValue > 1 && val[1] <= 1) return true;
			lastTrackValue = val[1];
		}
		if(surfaceMode == 0 && surface.getPage() != 203 && surface.getPage() != 205)
			surface.setDisplayText(ViewIds.valueDisplay, meterPatterns[Math.max(0,(val[1]&0x0F)-1)]);
		return false;
	}

	@Override
	boolean handleKey(int index, int cmd, boolean meter, boolean shft) {
		try {
			// Solo and arm are reported handled only when they send. Mute sends with meter but
			// always returns false.
			if(index == ViewIds.solo) {
				if(meter) {
					device.sendTimedChannel(layout, 2, cmd, 420);
					return true;
				}
				return false;
			}
			if(index == ViewIds.mute) {
				if(meter) {
					device.sendTimedChannel(layout, 4, cmd, 420);
				}
				return false;
			}
			if(index == ViewIds.arm) {
				if(shft) {
					device.sendTimedCommand(508, cmd, 420);
					return true;
				} else if(!shft && meter) {
					device.sendTimedChannel(layout, 1, cmd, 421);
					return true;
				}
				return false;
			}
			if(index == ViewIds.rec) {
				// Shift plus rec acts only while transportStates[3] is 0; otherwise the key is
				// left unhandled.
				if(shft && ObjectTunnel.transportStates[3] == 0) {
					device.setCommandState(506, cmd);
					return true;
				}
				return false;
			}

			if(index == ViewIds.fa2 || index == ViewIds.mix) {
				if(index == ViewIds.mix && !shft && meter) {
					device.setCommandState(400, cmd);
					return true;
				}
				if(shft) {
					// A feature refusal still returns true, so the key counts as consumed.
					if(!checkFeature("Automation", cmd)) return true;
					// Meter presses wrap touchFlags above 1 back to 0, send buttonIds at the old
					// index and then increment. Starting at 0, presses send 423 twice and then
					// wrap.
					if(meter && cmd == 1) {
						if(touchFlags > 1) touchFlags = 0;
						lastAutoMode = touchFlags;
						DebugLog.log(1, "set auto " + touchFlags);
						device.setCommandState(buttonIds[touchFlags++], 1);
					} else if (!meter && cmd == 1) {
						// Other presses keep touchFlags in 2..6, wrapping 6 to 2: from 6 the next
						// press sends buttonIds[2], which is 424.
						if(touchFlags < 1) touchFlags = 1;
						touchFlags++;if(touchFlags >6) touchFlags = 2;
						lastAutoMode = touchFlags;
						DebugLog.log(1, "set auto " + touchFlags);
						device.setCommandState(buttonIds[touchFlags], 1);
					}
				} else {
					// The toggle flips only on press, so the release goes to the same command, 408
					// or 410, as the press before it.
					if(cmd == 1) surfaceToggle = !surfaceToggle;
					if(surfaceToggle)
						device.setCommandState(408, cmd);
					else 
						device.setCommandState(410, cmd);
				}

				return true;
			}

			if(index == ViewIds.page_pan || index == ViewIds.page_plugin || index == ViewIds.page_eq || index == ViewIds.page_send) {
				if(index == ViewIds.page_pan && cmd == 0) surface.onDeviceMoved(-1,0);
				// Each page key maps to an index into encoderIds. Example: page_send gives 2 and
				// so page 201.
				int ecode = index == ViewIds.page_eq ? 1 : index == ViewIds.page_send ? 2 : index == ViewIds.page_plugin ? 3 : 
					index == ViewIds.page_instr ? 4 : index == ViewIds.page_track ? 5 : 0;
				if(!surface.checkDemoLimit(encoderIds[ecode], cmd))
					return true;
				// A press closes an open preset list first, then records the current page as last
				// and sets the target page.
				if(cmd == 1) {
					if((index == ViewIds.page_pan || index == ViewIds.page_eq || index == ViewIds.page_send) && shft) surface.setDeviceFlag(0, false);
					if(presetsOpen) {
						device.setCommandState(205, 0);
						presetsOpen = false;
					}
					surface.setLastPage(surface.getPage());
					surface.setTargetPage(encoderIds[ecode]);
				} 

				// A release with no target page goes to the current page. Otherwise press and
				// release both go to the target: pan sends 202 on, then 202 off.
				ecode = cmd == 0 && surface.getTargetPage() == 0 ? surface.getPage() : surface.getTargetPage();
				device.setParam(ecode, cmd);

				// Releasing the plugin key while a plugin is focused pulses 400 press and release.
				if(cmd == 0 && index == ViewIds.page_plugin && pluginFocused) {
					device.setCommandState(400, 1);
					device.setCommandState(400, 0);
				}
				return true;
			}

			if(index == ViewIds.page_instr) {
				// A plain press toggles encoder 0 between modes 0 and 2. Shift or meter presses
				// start a name edit or a latch, which handleSwitch completes. Both are ignored
				// while ObjectTunnel.isFree is set.
				if(!shft && !meter) {
					if(cmd == 1)
						surface.onDeviceMoved(-1, surface.getEncoder(0).getMode() == 2 ? 0 : 2);
				} else if(shft && !meter) {
					if(cmd == 1) {
						if(ObjectTunnel.isFree) return true;
						device.setCommandState(400, cmd);
						surface.onDeviceMoved(-1, 2);
						pendingNameEdit = true;
					}
				} else if(!shft && meter && cmd == 1) {
					if(ObjectTunnel.isFree) return true;
					device.setCommandState(204, cmd);
					surface.onDeviceMoved(-1, 2);
					pendingLatch = true;
				}
				return true;
			}

			if(index == ViewIds.page_track) {
				if(ObjectTunnel.isFree) return true;
				if(cmd == 1) {
					// Each press asks for page 205 on when presets are closed, and off when they
					// are open.
					device.setParam(205, presetsOpen ? 0 : 1);
				}
				return true;
			}

			if(index == ViewIds.tp_locl || index == ViewIds.fa1 || index == ViewIds.ft1) {
				if(!shft)
					device.setCommandState(506, cmd);
				else
					device.sendTimedCommand(508, cmd, 419);
				return true;
			}

			if(index == ViewIds.tp_locr) {
				if(!shft) {
					device.sendTimedCommand(417, cmd, 422);
				} else {
					device.sendTimedCommand(508, cmd, 421);
				}
				return true;
			}

			// These keys are consumed without sending anything.
			if(index == ViewIds.fa4 || index == ViewIds.ft5) {
				return true;
			}

			if(index == ViewIds.tp_in) {
				if(!shft) 
					device.setCommandState(509, cmd);
				return true;
			}

			if(index == ViewIds.tp_out) {
				if(!shft) 
					device.sendTimedCommand(509, cmd, 419);
				return true;
			}

			if(index == ViewIds.tp_bta) {
				if(!shft)
					device.sendTimedCommand(509, cmd, 420);
				return true;
			}

			if(index == ViewIds.tp_win) {
				if(!shft) {
					if(cmd == 1) surfaceToggle = !surfaceToggle;
					if(surfaceToggle)
						device.setCommandState(408, cmd);
					else
						device.setCommandState(410, cmd);
					return true;
				}
				return false;
			}

			if(index == ViewIds.tp_loop) {
				device.sendTimedCommand(508, cmd, 420);
				return true;
			}

			if(index == ViewIds.fa3) {
				// Each press steps touchFlags through 0..4, wrapping 4 to 0, so press and release
				// both use the stepped index.
				if(cmd == 1) {
					touchFlags++;
					if(touchFlags > 4) 
						touchFlags = 0;
				}
				device.setCommandState(buttonIds[touchFlags], cmd);
				return true;
			}

			if(index == ViewIds.bt_locl) {
				// With meter but no shift, both bt_locl and bt_locr are consumed without sending.
				if(!shft && !meter) {
					device.setCommandState(506, cmd);
				} else if(shft && !meter){
					device.sendTimedCommand(508, cmd, 419);
				} else if (shft && meter) {
					return false;
				}
				return true;
			}

			if(index == ViewIds.bt_locr) {
				if(!shft && !meter) {
					device.sendTimedCommand(417, cmd, 422);
				} else if(shft && !meter){
					device.sendTimedCommand(508, cmd, 421);
				} else if(shft && meter) {
					return false;
				}
				return true;
			}

			return false;
		} catch(Exception e) {}
		return false;
	}
	/**
	 * Last channel-0 value seen by handleHalfPot while active; it starts at -1.
	 */
	int lastTrackValue = -1;

	@Override
	boolean handleTransport(int[] value, boolean meter, boolean shft) {return false;}

	@Override
	boolean selectPage(int[] values, boolean meter, boolean shft) {
		try {
			// Each case sets its page LED from values[1]. Only when values[1] is above zero does
			// it change mode and page name.
			if(surfaceMode == 6) return false;

			int encSet = 0;
			switch(values[0]) {
			case 200:
				surface.setLed(ViewIds.page_eq, values[1] == 1 ? 
						Drawables.track_1 : Drawables.track_0, values[1]);
							if(values[1] > 0) {
								surface.setMode(200);
								surface.setDisplayText(ViewIds.pNameDisplay, "IO");
								// ioPageSwitched suppresses one onDeviceMoved call and is reset on
								// every page-200 activation.
								if(!ioPageSwitched) surface.onDeviceMoved(-1, 2);
								ioPageSwitched = false;
							}
						break;
			case 202:
				if(values[1] == 1) 
					surface.setLed(ViewIds.page_pan, Drawables.pan_1, values[1]);
				else
					surface.setLed(ViewIds.page_pan, Drawables.pan_0, values[1]);
				if(values[1] > 0) {
					surface.setMode(202);
					surface.setDisplayText(ViewIds.pNameDisplay, "Pan");
					// Same list base as in handleText: pendingId rounded to four when active,
					// otherwise getBaseIndex.
					encSet = active ? pendingId/4*4 : getBaseIndex();
					surface.handleDeviceList(encSet,
							null, surface.getLabelRow(0), layout);
				}
				break;
			case 201:
				surface.setLed(ViewIds.page_send, values[1] == 1 ? 
						Drawables.send_1 : Drawables.send_0, values[1]);
							if(values[1] > 0) {
								surface.setDisplayText(ViewIds.pNameDisplay, "Aux Send");
								surface.setMode(201);
							}
						break;
			case 203:
				surface.setLed(ViewIds.page_plugin, values[1] == 1 ? 
						Drawables.plugin_1 : Drawables.plugin_0, values[1]);
							if(values[1] > 0) {
								// The saved plugin name, or "Plugin", is written only when
								// entering from another page, so a name shown on page 203 is not
								// overwritten.
								if(surface.getPage() != 203) surface.setDisplayText(ViewIds.pNameDisplay, savedName != null && savedName.length() > 0 ? savedName : "Plugin");
								surface.setMode(203);
							}
				surface.setLed(ViewIds.page_track, values[1] > 0 ? 
						Drawables.m_down_single_0 : Drawables.m_down_single_1, -1);
						break;	
			case 205:
				presetsOpen = values[1] > 0;
				// presetsOpen follows the report on any page, but the LED and the name change only
				// on plugin pages.
				if(surface.getPage() == 203 || surface.getPage() == 205) { //Only when plugin page active
					surface.setLed(ViewIds.page_track, values[1] == 1 ? 
							Drawables.m_up_single_0 : Drawables.m_down_single_0, 0);
					surface.setDisplayText(ViewIds.pNameDisplay, (presetsOpen ? "Presets" : "Plugin"));
				}
			}
			// These checks read the page after the switch has run, so the page just set decides
			// them.
			if(values[1] > 0 && surface.getPage() != 200) surface.onDeviceMoved(-1,0);
			if(values[1] > 0 && surface.getPage() != 203 && surface.getPage() != 205) pluginFocused = false;
		} catch(Exception e) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean runPulseSequence(int key) {
		try {
			// Each key presses and releases one command. Keys outside 0..4 send nothing, and the
			// result is always true.
			switch(key) {
			case 0:
				device.setCommandState(429, 1);
				device.setCommandState(429, 0);
				break;
			case 1:
				device.setCommandState(431, 1);
				device.setCommandState(431, 0);
				break;
			case 2:
				device.setCommandState(432, 1);
				device.setCommandState(432, 0);
				break;
			case 3:
				device.setCommandState(403, 1);
				device.setCommandState(403, 0);
				break;
			case 4:
				device.setCommandState(404, 1);
				device.setCommandState(404, 0);
				break;


			}
		} catch(Exception e) {
		}
		return true;
	}

	@Override
	protected boolean handleNames(int line, boolean[] ovMap, String newName) {
		try {
			if(line == 0) {
				// For text like " Track 12: \"Bass\"" with pageOffset 8, pageNames[4] becomes
				// Bass. The number is read between "Track " and the first colon.
				if(newName.indexOf(" Track") != -1 && newName.indexOf(": \"") != -1) {

					int track = Integer.valueOf(newName.substring(newName.indexOf("Track ") + 6, newName.indexOf(":")));
					pageNames[track - pageOffset] = newName.substring(newName.indexOf("\"") +1, newName.lastIndexOf("\""));
				}
				// Other text is split into eight 7-character fields, trimmed. A short row throws
				// for the missing fields, and each failure is caught and printed on its own.
				for(int i = 0; i < 8; i++) {
					if(newName.indexOf(" Track") == 0 || newName.indexOf("Pan") == 0) break;
					try {
						pageNames[i] = newName.substring(i*7, i*7+7).trim();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		} catch(Exception e) {}
		return true;
	}

	/**
	 * Briefly toggles the pan page when index 2 is requested while another page is shown.
	 */
	@Override
	protected void resyncPage(int index) {
		try {
			// The two sleeps, 20 ms between press and release and 100 ms after, block the calling
			// thread.
			if(index != 2 || surface.getPage() == 202) return;
			device.setParam(202, 1);
			try {
				Thread.currentThread().sleep(20);
			} catch(InterruptedException e) {}
			device.setParam(202, 0);
			try {
				Thread.currentThread().sleep(100);
			} catch(InterruptedException e) {}
		} catch(Exception e) {}
	}


	@Override
	protected boolean isTimecode(int id) {
		// Only the timecode id with port 0 enabled is handled, by pulsing command 402.
		if(id != ViewIds.timecode) return false; 
		if(!surface.isPortEnabled(0)) return false; 
		device.sendTimedCommand(402, 1, 419);
		device.sendTimedCommand(402, 0, 419);
		return true;

	}

	protected boolean pulseMessage(int area) {
		if(device == null) return false;
		// In surface mode 2 nothing is sent, yet true is returned.
		if(surfaceMode == 2) return true;
		device.sendTimedCommand(310, 1, area);
		device.sendTimedCommand(310, 0, area);
		return true; 
	}

	@Override
	protected boolean checkAllowed(int id, int value) {
		// Editor, save and automation controls are gated by feature checks; every other id is
		// allowed.
		if(id == ViewIds.csf_track || id == ViewIds.csf_eq || id == ViewIds.csf_plugin || id == ViewIds.csf_instr)
			return surface.canUseFeature("Editor", value);
		if(id == ViewIds.csf_save)
			return surface.canUseFeature("Save functionality", value);
		if(id == ViewIds.csf_read || id == ViewIds.csf_write || id == ViewIds.csf_touch || id == ViewIds.csf_latch
				|| id == ViewIds.csf_trim || id == ViewIds.csf_group)
			return surface.canUseFeature("Automation", value);
		return true;
	}

	@Override
	boolean isConnected() {
		if(device == null) return false;
		try {
			// Ping the DAW until it answers, then select the default pages
			int toggle = 0;
			int attempts = 0;
			// Each attempt pulses channel 8 on alternating channels 0 and 1 and then waits 500 ms.
			// After 31 unanswered attempts, about 15.5 s, an alert is shown and false is returned.
			while(!ObjectTunnel.connected) {
				device.setChannelState(toggle != 0 ? 1 : 0, 8, 1);
				device.setChannelState(toggle != 0 ? 1 : 0, 8, 0);
				toggle ^= 1;
				try {
					Thread.sleep(500);
				} catch(InterruptedException e) {}
				if(++attempts > 30) {
					surface.showAlert("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
					return false;
				}
			}
			// The start-up order is page 201, command 311, the 310 pulse, and finally page 202.
			device.setParam(201, 1);
			device.setParam(201, 0);
			device.setCommandState(311, 1);
			device.setCommandState(311, 0);
			pulseMessage(419);
			device.setParam(202, 1);
			device.setParam(202, 0);
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	@Override
	protected void onMessage(Message msg) {
		try {
			Bundle data = msg.getData();
			if(msg.what == 0) {
				// autoMode defaults to 0 when missing. The previous automation command is released
				// using lastAutoMode, which this method does not change.
				touchFlags = data.getInt("autoMode", 0);
				device.setChannelState(layout, 8, 1);
				device.setChannelState(layout, 8, 0);
				device.setCommandState(buttonIds[lastAutoMode], 0);
				// In surface mode 0 the mix LED shows the mode, and only while port 0 is enabled.
				// Otherwise the floating panel's fa3 LED is updated when that panel exists.
				if(surfaceMode == 0) {
					if(!surface.isPortEnabled(0)) return;
					surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
				} else if(midiActivity != null && midiActivity.getFloatingPanel() != null) {
					midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
				}
			}
		} catch(Exception e) {}
	}

	@Override
	protected void onDetach() {
		// Reading the field once keeps the dismiss and the reset on the same dialog.
		AlertDialog dialog = this.alertDialog;
		if(dialog != null) {
			dialog.dismiss();
			this.alertDialog = null;
		}
	}

	protected boolean showConfirmDialog(Context ctx) {
		try {
			// Returns true only when a new dialog is shown. If one is already open, it is
			// dismissed and false is returned.
			if(!ObjectTunnel.dialogAlertsEnabled) return false;
			if(surface != null && surface instanceof TabletView) return false;
			if(alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;
				return false;
			}

			if(ctx == null || device == null) return false;
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage("Digital Performer has a dialog.onscreen! Please confirm or cancel.");
			builder.setTitle("User action required");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try {
						device.setCommandState(403, 1);
						// Runs in the dialog click callback on the UI thread, which is blocked for
						// 200 ms between press and release. 403 and 404 are the same commands that
						// runPulseSequence keys 3 and 4 send.
						try{Thread.currentThread().sleep(200);} catch(InterruptedException e) {}
						device.setCommandState(403, 0);
						ObjectTunnel.dialogPending = false;
					} catch(Exception e) {}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try {
						device.setCommandState(404, 1);
						try{Thread.currentThread().sleep(200);} catch(InterruptedException e) {}
						device.setCommandState(404, 0);
						ObjectTunnel.dialogPending = false;
					} catch(Exception e) {}
				}
			});
			alertDialog = builder.show();
			// The dismiss listener clears the pending flag and the field, whichever button closed
			// the dialog.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					try {
						ObjectTunnel.dialogPending = false;
						alertDialog = null;
					} catch(Exception e) {}
				}
			});
			return true;
		} catch(Exception e) {}
		return false;
	}

	@Override
	protected String getDawName() {
		return "Digital Performer";
	}

	@Override
	protected CharSequence[] getOptions() {
		return new CharSequence[]{"Save", "Undo", "Redo", "Enter", "Escape"};
	}

	@Override
	int getColor(int mode, int index) {
		// Mode 1 gives 16 and every other mode gives 255; index does not affect the result.
		switch(mode) {
		case 1: return 16;
		default: return 255;
		}
	}

	@Override
	int getBaseIndex() {
		if(flagY) return 0;
		// On the pan page the base is the start of layout's group of four, so layout 6 gives 4. On
		// other pages, or when flagY is set, it is 0.
		return surface.getPage() == 202 ? layout/4*4 : 0;
	}

	@Override
	boolean onTrackSelected(int[] values, boolean btnState, boolean shift) {
		// values[0] becomes layout only when bit 0x08 of values[1] is set and values[2] is
		// positive; the result is always false.
		if((values[1] & 0x08) != 0 && values[2] > 0)
			layout = values[0];
		return false;
	}

	@Override
	protected boolean handleSwitch(int id, boolean push, int state) {
		if(surfaceMode == 6) return false;
		// On release only state 1 acts. It restores the timecode text if the parameter name was
		// shown, or otherwise the saved plugin name while a plugin is focused.
		if(!push) {
			if(state != 1) return true;
			if(enabled) {
				if(meterText != null)surface.setDisplayText((int)ViewIds.timecode, meterText);
				enabled = false;
			}
			else {
				if(pluginFocused)
					surface.setDisplayText((int)ViewIds.pNameDisplay, savedName);
			}
		} else if(push) {
			// State 0 saves the value and timecode texts for later restore, and shows the touched
			// encoder's text as the plugin name while focused.
			if(state == 0) {
				try {
					label = surface.getViewText(ViewIds.valueDisplay);
				}
				catch(Exception e) {}
				try {
					meterText = surface.getViewText((int)ViewIds.timecode);
				}
				catch(Exception e){}
				try {
					if(pluginFocused)
						surface.setDisplayText(ViewIds.pNameDisplay, surface.getEncoder(id).getText());
				}
				catch(Exception e) {}
			} else if(state == 1) {
				setButtonState(id, false);
			} else if(state == 2) {
				surface.onDeviceMoved(-1, 0);
				surface.pressButton(id, true);
				// The pending name edit commits by releasing 400. pendingNameEdit stays set until
				// the DAW reports 400 in handlePage, while pendingLatch is cleared here.
				if(pendingNameEdit) {
					savedName = surface.getEncoder(id).getText();
					surface.setDisplayText(ViewIds.pNameDisplay, savedName);
					device.setCommandState(400, 0);
				}
				if(pendingLatch) {
					device.setCommandState(204, 0);
				}
				if(surface.getPage() == 200) ioPageSwitched = true;
				pendingLatch = false;
			}

		}
		return true;
	}

}

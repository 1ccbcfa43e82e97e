/*
 * Maps a control surface's page buttons, jog wheel, transport keys and fader touches onto numbered
 * device commands for one DAW, and turns the device's replies back into LEDs and display text. The
 * constructor fills the command, label and page tables that the parent mapper reads, and primes
 * the eight encoders. Input reaches the device through handleKey, handleTriple, selectPage and
 * handleFaderTouch. Device messages come back through handlePage, onTrackSelected, handleText and
 * handleNames. These methods share mutable state: fxModeActive and shiftHeld are only ever set to
 * true, by selectPage, and send many handlers down the plugin-page (203) path, while
 * onTrackSelected records the selection indices and bitmasks that the page_instr and page_track
 * steps in handleKey read.
 */
package de.rennotro.cs;

import app.device.protocol.DeviceController;

/**
 * Reaper mapping for the control surface
 */
class ReaperSurface extends DawMapper {
	/**
	 * mixFocused and fxFocused are combined in handlePage into ObjectTunnel.focusedSide.
	 * skipChannelUpdate is cleared on every jog event and makes onTrackSelected stop before it
	 * moves layout. numberParseFailed is only read in handleText.
	 */
	private boolean mixFocused, fxFocused, numberParseFailed, skipChannelUpdate;
	/**
	 * Once shiftHeld is set, selectPage treats only a value of 2 as a press, and getLayerCount
	 * reports two layers.
	 */
	private boolean fxModeActive, shiftHeld;
	/**
	 * Each index/mask pair holds a slot index and a bitmask of slots reported by onTrackSelected:
	 * fxIndex/fxMask for flag bit 8, pair A for bit 2 and pair B for bit 4. markerIndex stays
	 * within 0..7 and is added to 403. armedChannel starts at 0 and is set back to -1 after
	 * handleTriple pulses it.
	 */
	private int fxIndex, fxMask, markerIndex, pendingIndexA, pendingMaskA,
			pendingIndexB, pendingMaskB, armedChannel;
	/**
	 * Selected flag for each of the eight channels, indexed by the channel number in bit-8
	 * messages. handleFaderTouch pulses every entry that is true.
	 */
	private boolean[] channelArmed = new boolean[8];
	/**
	 * Layout saved when the plugin page button is pressed in FX mode. selectPage pushes it back
	 * with flag 8 on the next page press made while off page 203, then sets it back to -1.
	 */
	private int savedChannelValue = -1;

	/**
	 * Parent constructor
	 * 
	 * @param controller
	 * @param controlSurface
	 */
	ReaperSurface(DeviceController controller, ControlSurface controlSurface) {
		super(controller, controlSurface);

		// touchFlags indexes buttonIds, faderIds and knobIds, so the starting value 2 selects
		// command 425 and the off drawable.
		dawName = "Reaper";
		touchFlags = 2;
		mode = 7;
		// 202 is encoderIds[0], the page that handleKey falls back to and that selectPage labels
		// "Pan".
		surface.setTargetPage(202);// pan page as default
		// Automation commands, one for each touchFlags value 0..4. handlePage gets these same
		// numbers back and maps them to an index with msg[0] - 423, so this order must match
		// faderIds and knobIds.
		buttonIds = new int[] { 423, 424, 425, 426, 427 };
		faderIds = new int[] { Drawables.read_0, Drawables.write_1,
				Drawables.off_0, Drawables.touch_0,
				Drawables.latch_1 };
		// Each entry is passed to surface.getLedValue for the mix LED. refreshLeds uses 9 for the
		// active page and 8 for the others, so index 2 (off) gets the inactive value.
		knobIds = new int[] { 9, 9, 8, 9, 9 };
		// Page numbers indexed by the page button order in handleKey's surfaceMode-0 branch. For
		// example, page_eq gives index 1 and page 204, and page_track gives index 5 and page 200.
		// refreshLeds pairs each entry with pageIds at the same index.
		encoderIds = new int[] { 202, 204, 201, 203, 205, 200 };
		// Eight rows of button captions. Their row lengths are 4, 6, 8, 4, 8, 7, 7 and 7.
		labelTable = new String[][] { { "SMPTE", "Name", "Flip", "Global" },
				{ "Track", "Send", "Pan", "Plugin", "EQ", "Instr" },
				{ "1", "2", "3", "4", "5", "6", "7", "8" },
				{ "L_ Page", "Page _R", "L_ Bank ", " Bank _R" },
				{ "Track", "Items", "Takes", "Create", "Project", "Mixer",
						"TrackFX", "Master" },
				{ "Shift", "Option", "Read", "Write", "Trim", "Save",
						"Undo" },
				{ "Ctrl", "Alt", "Touch", "Latch", "Group", "Cancel",
						"Enter" },
				{ "Marker", "Nudge", "Cycle", "Rec.Mode", " ", "Click",
						"Unsolo" } };
		// Gives each caption in labelTable a number from 0 to 2, entry for entry, with the same
		// row lengths as labelTable.
		groupTable = new int[][] { { 0, 0, 1, 1 }, { 0, 0, 0, 0, 0, 0 },
				{ 2, 2, 2, 2, 2, 2, 2, 2 }, { 0, 0, 0, 0 },
				{ 2, 2, 2, 2, 2, 2, 2, 2 }, { 1, 1, 2, 2, 2, 1, 1 },
				{ 1, 1, 2, 2, 0, 1, 1 }, { 2, 2, 0, 1, 1, 0, 0 } };
		lockableIds = new int[] { ViewIds.csf_eq, ViewIds.csf_shift,
				ViewIds.csf_alt, ViewIds.csf_control, ViewIds.csf_option,
				ViewIds.csf_marker };

		try {
			for (int i = 0; i < 8; i++) {
				// For each encoder, the 512 write with the true flag comes before the 0 write with
				// the false flag. An exception ends the loop for the remaining encoders, but it is
				// swallowed so construction still completes.
				ObjectTunnel.setEncoderValue(i, 512, true);
				ObjectTunnel.setEncoderValue(i, 0, false);
				surface.getEncoder(i).setIndexedValue(6, 10);
			}
		} catch (Exception e) {
		}

		// isConnected tests pageOffset >= 7, so with 10 the startup sequence uses input 312.
		// handleText later replaces the value with the channel number parsed from the device,
		// minus one.
		pageOffset = 10;
	}

	/**
	 * Always clears both pending selections. The FX selection is cleared only on a full reset, and
	 * handleKey's page change is the only caller here, passing true.
	 */
	private void resetState(boolean fullReset) {
		pendingMaskA = 0;
		pendingMaskB = 0;
		pendingIndexB = 0;
		pendingIndexA = 0;

		if (fullReset) {
			fxIndex = 0;
			fxMask = 0;
		}

		// LEDs are touched only in surfaceMode 0, where the arrows go back to the _1 drawables
		// that onTrackSelected switches to _0 once a mask is non-zero.
		if (surfaceMode != 0)
			return;

		try {
			surface.setLed(ViewIds.page_instr, Drawables.m_up_single_1, -1);
			surface.setLed(ViewIds.page_track, Drawables.m_down_single_1, -1);
		} catch (Exception e) {
		}
	}

	@Override
	protected boolean checkAllowed(int id, int value) {
		// Maps view ids to feature names and passes the button value through. Ids not listed here
		// are always allowed.
		if (id == ViewIds.csf_track || id == ViewIds.csf_eq
				|| id == ViewIds.csf_plugin || id == ViewIds.csf_instr) {
			return surface.canUseFeature("Editor", value);
		} else if (id == ViewIds.csf_save) {
			return surface.canUseFeature("Save functionality", value);
		} else if (id == ViewIds.csf_read || id == ViewIds.csf_write
				|| id == ViewIds.csf_touch || id == ViewIds.csf_latch
				|| id == ViewIds.csf_trim) {
			return surface.canUseFeature("Automation", value);
		}
		return true;
	}

	/**
	 * Jog turn
	 * 
	 * @param id
	 * @param direction
	 * @param value
	 * @return 'true' if the jog id was handled
	 */
	@Override
	boolean handleTriple(int id, int direction, int value) {
		try {
			// On a jog press outside FX mode, channel state 8 is pulsed on the last selected
			// channel. armedChannel is then set to -1, so this happens once for each selection.
			if (value > 0 && !fxModeActive && armedChannel != -1) {
				device.setChannelState(armedChannel, 8, 1);
				device.setChannelState(armedChannel, 8, 0);
				armedChannel = -1;
			}

			skipChannelUpdate = false;

			// Id -1 is the raw jog step: input 310 for a negative direction and 311 otherwise. On
			// release it resends the button state for pendingValue, or for layout if none is
			// pending, and then clears pendingValue.
			if (id == -1) {
				device.setInput(direction < 0 ? 310 : 311, value);
				if (value == 0) {
					if (pendingValue < 0)
						pendingValue = layout;

					try {
						// Thread.sleep is static, so this pauses the calling thread for 40 ms
						// before the button state is sent.
						Thread.currentThread().sleep(40);
					} catch (Exception e) {
					}
					surface.sendButtonState(pendingValue < 0 ? layout : pendingValue,
							false);
					pendingValue = -1;
				}
			} else if (id == 0) {
				// Moves layout one step within 0..7 on release, for example layout 3 with
				// direction +1 calls setButtonState(4, false). At an edge, a press wraps
				// pendingValue instead: layout 7 gives 0 and layout 0 gives 7.
				if (direction < 0 && layout > 0 || direction > 0 && layout < 7) {
					if (value == 0)
						setButtonState(layout + direction, false);
				} else if (value == 1) {
					if (pendingValue < 0) {
						pendingValue = layout == 7 ? 0 : 8 - 1;
						// A press and release of the raw jog in the same direction are replayed.
						// The release sleeps, sends the wrapped button state and clears
						// pendingValue. A second edge press while a value is still pending returns
						// false.
						handleTriple(-1, direction, 1);
						handleTriple(-1, direction, 0);
					} else
						return false;
				}
			} else if (id == 1) {
				// Pressing resets the parent's selection to index 0 in group 0 before the 312/313
				// input is sent.
				if (value > 0) {
					selectedIndex = 0;
					selectedGroup = 0;
				}

				device.setInput(direction < 0 ? 312 : 313, value);
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	@Override
	boolean selectPage(int[] msg, boolean hasPort, boolean isAlias) {
		try {
			// A value of 2 latches both shiftHeld and FX mode, and neither is cleared anywhere in
			// this class.
			if (msg[1] == 2) {
				shiftHeld = true;
				fxModeActive = true;
			}
			// In surfaceMode 6 only the FX flag is updated and no LEDs change. For page 203 the
			// cast to TabletView must hold, or the caught exception makes the method return false.
			if (surfaceMode == 6) {
				if (msg[1] > 0) {
					if (msg[0] == 204 || msg[0] == 201
							|| msg[0] == 203)
						fxModeActive = true;
					if (msg[0] == 203)
						((TabletView) surface).setChannelState(-1, 317, false);
				}
				return false;
			}

			// With shift latched, only msg[1] == 2 counts as a press. For example, msg[1] = 1
			// becomes 0 and the page LED is drawn off.
			int value = shiftHeld ? msg[1] == 2 ? 1 : 0 : msg[1];
			if (value == 1) {
				// Pages 204, 201 and 203 switch the surface's shift mode on with 8 and enter FX
				// mode. Any other page switches it off with -1.
				boolean useAction = msg[0] == 204
						|| msg[0] == 201 || msg[0] == 203;

				surface.setShiftMode(useAction, useAction ? 8
						: -1);

				if (useAction)
					fxModeActive = true;
			}

			switch (msg[0]) {
			case 200:
				surface
						.setLed(
								ViewIds.page_track,
								value == 1 ? Drawables.track_1
										: Drawables.track_0, value);
				break;
			case 201:
				surface.setLed(ViewIds.page_send, value == 1 ? Drawables.send_1
						: Drawables.send_0, value);
				if (value > 0) {
					surface.setMode(201);
					// The default "Sends Tr." label is written only when the name display shows
					// neither "Sends" nor "Receive", so a label already supplied by the device is
					// kept.
					if (surface.getViewText(ViewIds.pNameDisplay).indexOf(
							"Sends") < 0
							&& surface.getViewText(ViewIds.pNameDisplay)
									.indexOf("Receive") < 0)
						surface.setDisplayText(ViewIds.pNameDisplay, "Sends Tr.");
					fxModeActive = true;
				}
				break;
			case 202:
				surface.setLed(ViewIds.page_pan, value == 1 ? Drawables.pan_1
						: Drawables.pan_0, value);
				if (value > 0) {
					surface.setDisplayText(ViewIds.pNameDisplay, "Pan");
					surface.setMode(202);
				}
				break;
			case 203:
				surface.setLed(ViewIds.page_plugin,
						value == 1 ? Drawables.plugin_1
								: Drawables.plugin_0, value);
				if (value > 0) {
					surface.setMode(203);
					surface.setDisplayText(ViewIds.pNameDisplay, "Plugin");
					fxModeActive = true;
				}
				break;
			case 204:
				surface.setLed(ViewIds.page_eq, value == 1 ? Drawables.eq_1
						: Drawables.eq_0, value);
				if (value > 0) {
					surface.setMode(204);
					surface.setDisplayText(ViewIds.pNameDisplay, "Actions");
					fxModeActive = true;
				}
				break;
			case 205:
				surface.setLed(ViewIds.page_instr, value == 1 ? Drawables.instr_1
						: Drawables.instr_0, value);
				break;
			}
			// Runs after the switch, so the page pressed here has already been set. The saved
			// layout is restored only while the surface's page is not 203.
			if (fxModeActive && savedChannelValue != -1 && value > 0
					&& surface.getPage() != 203) {
				surface.setButtonFlag(savedChannelValue, 8, 1);
				savedChannelValue = -1;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	protected int getLayerCount() {
		return shiftHeld ? 2 : 1;
	}

	/**
	 * Determine if the view can receive that keystroke
	 * 
	 * @param key
	 *            key code
	 * @return true/false
	 */
	@Override
	protected boolean acceptsKey(int key) {
		// Key 16 is always accepted. Keys 1 and 32 are refused when FX mode is on and either the
		// current or the target page is 203, and key 1 is only refused that way in surfaceMode 0.
		// Key 256 is accepted only on page 202.
		switch (key) {
		case 16:
			return true;
		case 1:
			return surfaceMode == 0 && fxModeActive ? surface.getPage() != 203
					&& surface.getTargetPage() != 203 : true;
		case 32:
			return !fxModeActive || surface.getPage() != 203
					&& surface.getTargetPage() != 203;
		case 256:
			return surface.getPage() == 202;
		}

		return super.acceptsKey(key);
	}

	/**
	 * Return option labels
	 * 
	 * @return option label array
	 */
	@Override
	protected CharSequence[] getOptions() {
		return new CharSequence[] { "Save", "Undo", "Enter", "Cancel" };
	}

	@Override
	protected boolean runPulseSequence(int which) {
		try {
			// Indexes 0 to 3 each press and release one command. Any other index sends nothing,
			// and the method returns true in every case.
			switch (which) {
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
			}
		} catch (Exception e) {
		}

		return true;
	}

	/**
	 * Sends the initial command sequence to the device
	 * 
	 * @return true unless sending failed
	 */
	@Override
	boolean isConnected() {
		try {
			// Without a device nothing is sent. Otherwise a fixed startup sequence of
			// press/release pairs runs in order, and any exception turns the result into false.
			if (device == null)
				return false;

			System.currentTimeMillis();
			// Both lines pick the same input from pageOffset. With 10, input 312 is pressed and
			// then released.
			device.setInput(pageOffset >= 7 ? 312 : 310, 1);
			device.setInput(pageOffset < 7 ? 310 : 312, 0);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			device.setChannelState(0, 8, 1);
			device.setChannelState(0, 8, 0);
			// With 20 ms gaps, param 201 is pressed and released, then 204 only when
			// ObjectTunnel.isFree is false, then 202. Together with the first 50 ms pause, the
			// caller blocks for between 130 and 190 ms.
			device.setParam(201, 1);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			device.setParam(201, 0);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			if (!ObjectTunnel.isFree) {
				device.setParam(204, 1);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				device.setParam(204, 0);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
			device.setParam(202, 1);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			device.setParam(202, 0);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}

			if (surface.hasSpecialMode()) {
				device.setCommandState(317, 1);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				device.setCommandState(317, 0);
			}

			// The channel-0 select pulse is repeated at the end, after the optional 317 pulse.
			device.setChannelState(0, 8, 1);
			device.setChannelState(0, 8, 0);

			return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Can be overridden in subclasses to report whether editing functionality
	 * is based on temporarily assigned button/fader names
	 * 
	 * @return 'true' if in editing mode
	 */
	@Override
	boolean isBusy() {
		// Uses the same plugin-page test as acceptsKey, the 317 case in handlePage and
		// onTrackSelected.
		return fxModeActive
				&& (surface.getPage() == 203 || surface
						.getTargetPage() == 203);
	}

	@Override
	protected void applyMode(int which) {
		try {
			// The parent runs first. Mode 0 then restores the same arrow LEDs as resetState, and
			// exceptions from either step are swallowed.
			super.applyMode(which);
			if (which == 0) {
				surface.setLed(ViewIds.page_instr, Drawables.m_up_single_1, -1);
				surface.setLed(ViewIds.page_track, Drawables.m_down_single_1, -1);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Forwards selection messages to the FX selection handler
	 */
	@Override
	boolean handleTransport(int[] data, boolean hasPort, boolean isAlias) {
		// Only side bits 2 and 4 are forwarded. Bit-8 messages do not reach onTrackSelected through
		// here, and 'true' is always returned.
		if ((data[1] & 2) != 0
				|| (data[1] & 4) != 0)
			onTrackSelected(data, hasPort, isAlias);

		return true;
	}

	/**
	 * Reaper-specific button mapping
	 * 
	 * @param code
	 *            button code
	 * @param value
	 *            button/controller value
	 * @param hasPort
	 * @param isAlias
	 * @return 'true' if the button was handled
	 */
	@Override
	boolean handleKey(int code, int value, boolean hasPort, boolean isAlias) {
		try {
			// Solo is sent as command 2 only when a port is given. Otherwise false leaves the key
			// to other handling.
			if (code == ViewIds.solo) {
				if (hasPort) {
					device.setCommandState(2, value);
					return true;
				}
				return false;
			} else if (code == ViewIds.mix || code == ViewIds.fa2
					|| code == ViewIds.fa3) {
				// Plain mix and fa2 send command 508. Aliased mix and fa3 cycle the automation
				// mode instead.
				if ((code == ViewIds.mix && !isAlias) || code == ViewIds.fa2) {
					device.setCommandState(508, value);
					return true;
				} else if (checkFeature("Automation", value)) {
					// Each press advances touchFlags and wraps after 4. For example, 4 becomes 0,
					// which sends buttonIds[0] = 423.
					if (value == 1) {
						touchFlags++;
						if (touchFlags > 4)
							touchFlags = 0;
					}
					// With a port, 421 is held around the automation command: pressed before it
					// and released after it. The buttonIds command itself goes out on both press
					// and release whether or not a port is given.
					if (hasPort && value == 1)
						device.setCommandState(421, value);
						device.setCommandState(buttonIds[touchFlags], value);
					if (hasPort && value == 0)
						device.setCommandState(421, value);

					return true;
				} else
					return true;
			} else if (code == 304) {
				// Code 304 maps to command 400 only when a port is given.
				if (hasPort) {
					device.setCommandState(400, value);
					return true;
				}
				return false;
			} else if (code == ViewIds.page_plugin || code == ViewIds.csf_plugin
					|| code == ViewIds.page_eq || code == ViewIds.csf_eq
					|| code == ViewIds.csf_instr || code == ViewIds.page_send
					|| code == ViewIds.page_pan || code == ViewIds.csf_pan
					|| code == ViewIds.csf_send) {
				// Pan and send buttons need no feature. Other page buttons that are refused are
				// still reported as handled, and nothing is sent.
				if (code != ViewIds.csf_pan && code != ViewIds.csf_send
						&& code != ViewIds.page_pan && code != ViewIds.page_send
						&& !checkFeature("Editor", value))
					return true;

				// A plugin press while already on the plugin page in FX mode sends 317 instead of
				// changing page. Any other plugin press saves the layout, which selectPage
				// restores on the next page change off 203.
				if (code == ViewIds.page_plugin && fxModeActive) {
					if (surface.getPage() == 203) {
						device.setCommandState(317, value);
						return true;
					}

					if (value == 1)
						savedChannelValue = layout;
				}

				// On a press, surfaceMode 0 maps page_* ids through encoderIds and other modes map
				// csf_* ids through defaultIds. Ids that are not matched use index 0.
				if (value == 1) {
					if (surfaceMode == 0) {
						resetState(true);
						int newPage = 0;
						newPage = code == ViewIds.page_eq ? 1
								: code == ViewIds.page_send ? 2
										: code == ViewIds.page_plugin ? 3
												: code == ViewIds.page_instr ? 4
														: code == ViewIds.page_track ? 5
																: 0;
						surface.setTargetPage(encoderIds[newPage]);
					} else {
						int newPage = 0;
						newPage = code == ViewIds.csf_send ? 1
								: code == ViewIds.csf_pan ? 2
										: code == ViewIds.csf_plugin ? 3
												: code == ViewIds.csf_eq ? 4
														: code == ViewIds.csf_instr ? 5
																: 0;

						surface.setTargetPage(defaultIds[newPage]);
					}
				}

				// Press and release both send the target page as a param with the button value. A
				// release with no target page uses the current page instead.
				int base = value == 0 && surface.getTargetPage() == 0 ? surface
						.getPage()
						: surface.getTargetPage();
				device.setParam(base, value);

				return true;
			} else if (code == ViewIds.page_instr) {
				// On page 203 a press asks for the slot below the current index, but only if that
				// slot's bit is in the mask. For example, fxIndex 3 with fxMask 0b1101 pulses
				// channel 2, while 0b1001 sends nothing. The index itself changes only when
				// onTrackSelected gets the reply.
				if (surface.getPage() == 203) {
					if (value != 0) {
						if (hasPort) {
							// A port uses the FX pair with state 8, an alias uses pair A with
							// state 2, and otherwise pair B with state 4.
							if (fxIndex > 0 && (fxMask & (1 << (fxIndex - 1))) != 0) {
								device.setChannelState(fxIndex - 1,
										8, 1);
								device.setChannelState(fxIndex - 1,
										8, 0);
							}
						} else if (isAlias) {
							if (pendingIndexA > 0
									&& (pendingMaskA & (1 << (pendingIndexA - 1))) != 0) {
								device.setChannelState(pendingIndexA - 1,
										2, 1);
								device.setChannelState(pendingIndexA - 1,
										2, 0);
							}
						} else {
							if (pendingIndexB > 0
									&& (pendingMaskB & (1 << (pendingIndexB - 1))) != 0) {
								device.setChannelState(pendingIndexB - 1,
										4, 1);
								device.setChannelState(pendingIndexB - 1,
										4, 0);
							}
						}
					}
				}

				return true;
			} else if (code == ViewIds.page_track) {
				// This is the mirror of page_instr: it asks for the slot above, limited to indices
				// below 7.
				if (surface.getPage() == 203) {
					if (value != 0) {
						if (hasPort) {
							if (fxIndex < 7
									&& (fxMask & (1 << (fxIndex + 1))) != 0) {
								device.setChannelState(fxIndex + 1,
										8, 1);
								device.setChannelState(fxIndex + 1,
										8, 0);
							}
						} else if (isAlias) {
							if (pendingIndexA < 7
									&& (pendingMaskA & (1 << (pendingIndexA + 1))) != 0) {
								device.setChannelState(pendingIndexA + 1,
										2, 1);
								device.setChannelState(pendingIndexA + 1,
										2, 0);
							}
						} else {
							if (pendingIndexB < 7
									&& (pendingMaskB & (1 << (pendingIndexB + 1))) != 0) {
								device.setChannelState(pendingIndexB + 1,
										4, 1);
								device.setChannelState(pendingIndexB + 1,
										4, 0);
							}
						}
					}
				}

				return true;
			} else if (code == ViewIds.shift) {
				// Only port-less presses on page 203 reach here. The arrows show _0 when the
				// relevant pending mask is non-zero. False is returned so shift still goes on to
				// other handling.
				if (hasPort || surface.getPage() != 203 || value == 0)
					return false;

				try {
					if (!isAlias) {
						surface
								.setLed(
										ViewIds.page_instr,
										pendingMaskA != 0 ? Drawables.m_up_single_0
												: Drawables.m_up_single_1,
										-1);
						surface
								.setLed(
										ViewIds.page_track,
										pendingMaskA != 0 ? Drawables.m_down_single_0
												: Drawables.m_down_single_1,
										-1);
					} else {
						surface
								.setLed(
										ViewIds.page_instr,
										pendingMaskB != 0 ? Drawables.m_up_single_0
												: Drawables.m_up_single_1,
										-1);
						surface
								.setLed(
										ViewIds.page_track,
										pendingMaskB != 0 ? Drawables.m_down_single_0
												: Drawables.m_down_single_1,
										-1);
					}
				} catch (Exception e) {
				}

				return false;
			} else if (code == ViewIds.alt) {
				if (surface.getPage() != 203 || value == 0)
					return false;

				try {
					if (hasPort) {
						// Reuses the shift branch, passing isAlias as hasPort and false as
						// isAlias. The arrows therefore follow pendingMaskA, or stay as they are
						// when isAlias is set.
						return handleKey(ViewIds.shift, value, isAlias,
								false);
					} else {
						surface.setLed(
								ViewIds.page_instr,
								fxMask != 0 ? Drawables.m_up_single_0
										: Drawables.m_up_single_1, -1);
						surface.setLed(
								ViewIds.page_track,
								fxMask != 0 ? Drawables.m_down_single_0
										: Drawables.m_down_single_1, -1);
					}
				} catch (Exception e) {
				}

				return false;
			} else if (code == ViewIds.tp_locl || code == ViewIds.fa1
					|| code == ViewIds.ft1) {
				// In FX mode a timed 500 is sent, with 421 for aliases and 420 otherwise.
				// Otherwise tp_locl sends 403 or 407, and fa1 and ft1 step markerIndex down (not
				// below 0) on a press and send 403 + markerIndex. For example, index 2 sends 404
				// on both press and release.
				if (fxModeActive) {
					if (!isAlias) {
						device.sendTimedCommand(500, value, 420);
					} else {
						device.sendTimedCommand(500, value, 421);
					}
				} else {
					if (code == ViewIds.tp_locl) {
						int state = isAlias ? 407 : 403;
						device.setCommandState(state, value);
					} else {
						if (value > 0 && markerIndex > 0)
							markerIndex--;

						device.setCommandState(403 + markerIndex, value);
					}
				}

				return true;
			} else if (code == ViewIds.tp_locr || code == ViewIds.fa4
					|| code == ViewIds.ft5) {
				// Mirrors the left locator with 501, 404 and 408, and steps markerIndex up to at
				// most 7, which gives command 410.
				if (fxModeActive) {
					if (!isAlias) {
						device.sendTimedCommand(501, value, 420);
					} else {
						device.sendTimedCommand(501, value, 421);
					}
				} else {
					if (code == ViewIds.tp_locr) {
						int state = isAlias ? 408 : 404;
						device.setCommandState(state, value);
					} else {
						if (value > 0 && markerIndex < 7)
							markerIndex++;
						device.setCommandState(403 + markerIndex, value);
					}
				}

				return true;
			} else if (code == ViewIds.tp_in) {
				if (fxModeActive) {
					// In FX mode, command 506 is set before the main command on a press and
					// cleared after it on release, with a 20 ms pause in between. Aliases use
					// setChannelOn(500) instead of the timed command.
					if (value == 1)
						device.setCommandState(506, 1);

					try {
						Thread.currentThread().sleep(20);
					} catch (InterruptedException e) {
					}

					if (!isAlias) {
						device.sendTimedCommand(500, value, 422);
					} else {
						device.setChannelOn(500, value);
					}

					if (value == 0) {
						device.setCommandState(506, 0);
					}
				} else {
					int state = isAlias ? 409 : 405;
					device.setCommandState(state, value);
				}

				return true;
			} else if (code == ViewIds.tp_out) {
				// Same pattern as tp_in, using 501. Outside FX mode it sends 406, or 410 for an
				// alias.
				if (fxModeActive) {
					if (value == 1)
						device.setCommandState(506, 1);

					try {
						Thread.currentThread().sleep(20);
					} catch (InterruptedException e) {
					}

					if (!isAlias) {
						device.sendTimedCommand(501, value, 422);
					} else {
						device.setChannelOn(501, value);
					}

					if (value == 0) {
						device.setCommandState(506, 0);
					}
				} else {
					int state = isAlias ? 410 : 406;
					device.setCommandState(state, value);
				}

				return true;
			} else if (code == ViewIds.tp_bta) {
				if (!isAlias) {
					device.setCommandState(510, value);
				} else {
					// The aliased press advances markerIndex cyclically, 7 wraps to 0 and gives
					// 403. The release reuses the same index.
					if (!checkFeature("Setting markers", value))
						return true;

					if (value > 0 && ++markerIndex > 7)
						markerIndex = 0;

					device.sendTimedCommand(403 + markerIndex, value, 421);
				}

				return true;
			} else if (code == ViewIds.tp_win) {
				// Non-alias sends 508, like the mix button. The aliased key is left unhandled.
				if (!isAlias) {
					device.setCommandState(508, value);
				} else {
					return false;
				}

				return true;
			} else if (code == ViewIds.bt_locl) {
				// Without an alias or port it takes the fa1 route, stepping markerIndex down
				// because the code is not tp_locl. An alias without a port takes the aliased tp_in
				// route. A port without an alias returns true with nothing sent.
				if (!isAlias && !hasPort) {
					if (fxModeActive) {
						if (!isAlias) {
							device.sendTimedCommand(500, value, 420);
						} else {
							device.sendTimedCommand(500, value, 421);
						}
					} else {
						if (code == ViewIds.tp_locl) {
							int state = isAlias ? 407 : 403;
							device.setCommandState(state, value);
						} else {
							if (value > 0 && markerIndex > 0)
								markerIndex--;

							device.setCommandState(403 + markerIndex, value);
						}
					}
				} else if (isAlias && !hasPort) {
					if (fxModeActive) {
						if (value == 1)
							device.setCommandState(506, 1);

						try {
							Thread.currentThread().sleep(20);
						} catch (InterruptedException e) {
						}

						if (!isAlias) {
							device.sendTimedCommand(500, value, 422);
						} else {
							device.setChannelOn(500, value);
						}

						if (value == 0) {
							device.setCommandState(506, 0);
						}
					} else {
						int state = isAlias ? 409 : 405;
						device.setCommandState(state, value);
					}
				} else if (isAlias && hasPort) {
					return false;
				}
				return true;
			} else if (code == ViewIds.bt_locr) {
				// This is the mirror of bt_locl: the marker index moves up, and an alias without a
				// port takes the tp_out route with 501 or 410.
				if (!isAlias && !hasPort) {
					if (fxModeActive) {
						if (!isAlias) {
							device.sendTimedCommand(501, value, 420);
						} else {
							device.sendTimedCommand(501, value, 421);
						}
					} else {
						if (code == ViewIds.tp_locl) {
							int state = isAlias ? 408 : 404;
							device.setCommandState(state, value);
						} else {
							if (value > 0 && markerIndex < 7)
								markerIndex++;
							device.setCommandState(403 + markerIndex, value);
						}
					}
				} else if (isAlias && !hasPort) {
					if (fxModeActive) {
						if (value == 1)
							device.setCommandState(506, 1);

						try {
							Thread.currentThread().sleep(20);
						} catch (InterruptedException e) {
						}

						if (!isAlias) {
							device.sendTimedCommand(501, value, 422);
						} else {
							device.setChannelOn(501, value);
						}

						if (value == 0) {
							device.setCommandState(506, 0);
						}
					} else {
						int state = isAlias ? 410 : 406;
						device.setCommandState(state, value);
					}
				} else if (isAlias && hasPort) {
					return false;
				}
				return true;
			}
			// Unknown codes and exceptions both return false. Exceptions are printed first.
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reaper-specific channel mapping
	 * 
	 * @param offset
	 *            channel index
	 * @param isPort
	 * @param value
	 *            value
	 * @return 'true' if the channel press was handled
	 */
	@Override
	protected boolean handleFaderTouch(int offset, boolean isPort, int value) {
		try {
			if (surfaceMode == 2) {
				// Handled only in surfaceMode 2 outside FX mode, and only when value has bits
				// above the low eight. For example, 256 is handled and 255 is not.
				boolean handled = value >> 8 != 0;
				if (fxModeActive == false && handled) {
					if (isPort) {
						if (!fxModeActive) {
							// A touch first pulses select on every armed channel, then on the
							// touched channel unless it is already layout, and finally sets state
							// 32 on. A release only sets state 32 off.
							for (int i = 0; i < channelArmed.length; i++) {
								if (channelArmed[i]) {
									device.setChannelState(i,
											8, 1);
									device.setChannelState(i,
											8, 0);
								}
							}
						}
						if (layout != offset) {
							device.setChannelState(offset,
									8, 1);
							device.setChannelState(offset,
									8, 0);
						}

						device.setChannelState(offset,
								32, 1);
					} else {
						device.setChannelState(offset,
								32, 0);
					}
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Reaper-specific system value handler
	 * 
	 * @param msg
	 *            MIDI control change data
	 * @return 'false' always
	 */
	@Override
	boolean handleStatus(int[] msg) {
		try {
			// Returning false lets other handlers also see 511. handlePage reacts to it in the
			// same way.
			if (msg[0] == 511)
				surface.setPanelLed(0, msg[1] > 0 ? 1 : 0);
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Reaper-specific data messages
	 * 
	 * @param hasPort
	 * @param isAlias
	 * @param msg
	 *            MIDI control change data
	 * @return 'true' if the message was handled
	 */
	@Override
	boolean handlePage(int[] msg, boolean hasPort, boolean isAlias) {
		try {
			// In surfaceMode 6 nothing is done. Only 317 outside FX mode is claimed.
			if (surfaceMode == 6) {
				return msg[0] == 317 && !fxModeActive;
			}

			switch (msg[0]) {
			case 435:
				// focusedSide becomes 0 for FX focus, 1 for mix focus, and -1 when both flags are
				// clear. Each message only moves it toward its own side or to -1.
				fxFocused = msg[1] > 0;
				if (!fxFocused && !mixFocused) {
					ObjectTunnel.focusedSide = -1;
				} else if (fxFocused) {
					ObjectTunnel.focusedSide = 0;
				}
				break;
			case 436:
				mixFocused = msg[1] > 0;
				if (!fxFocused && !mixFocused) {
					ObjectTunnel.focusedSide = -1;
				} else if (mixFocused) {
					ObjectTunnel.focusedSide = 1;
				}
				break;
			case 437:
			case 511:
				surface.setPanelLed(0, msg[1] > 0 ? 1 : 0);
				break;
			case 317:
				// On the plugin page, msg[1] == 0 draws plugin_0 with value 2, and anything else
				// draws plugin_1 with value 1.
				if (fxModeActive && (surface.getPage() == 203
						|| surface.getTargetPage() == 203)) {
					boolean hasAutomation = msg[1] == 0;

					surface.setLed(ViewIds.page_plugin,
							hasAutomation ? Drawables.plugin_0
									: Drawables.plugin_1,
							hasAutomation ? 2 : 1);
					return true;
				}
				return false;
			case 423:
			case 424:
			case 425:
			case 426:
			case 427:
				// A zero value is consumed without change. Otherwise the id becomes the automation
				// index: for example, 426 gives 3, which is faderIds[3] with knob value 9.
				if (msg[1] == 0)
					return true;

				touchFlags = msg[0] - 423;

				// In surfaceMode 0 only aliased messages redraw the mix LED. Other modes forward
				// to the floating panel's fa3 view when one exists.
				if (surfaceMode == 0) {
					if (isAlias)
						surface.setLed(ViewIds.mix, faderIds[touchFlags], surface
								.getLedValue(knobIds[touchFlags]));
				} else if (midiActivity != null && midiActivity.getFloatingPanel() != null) {
					midiActivity.getFloatingPanel().onLed(ViewIds.fa3,
							surface.getLedValue(knobIds[touchFlags]),
							faderIds[touchFlags]);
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

	/**
	 * Updates LEDs for the given refresh type
	 * 
	 * @param val
	 */
	@Override
	protected void refreshLeds(int val, boolean isPort) {
		try {
			// Value 1 redraws the mix LED for the current automation index. Value 2 gives the page
			// button whose encoderIds entry matches the current page LED value 9 and gives the
			// rest 8.
			if (val == 1) {
				surface
						.setLed(
								ViewIds.mix,
								faderIds[touchFlags],
								surface
										.getLedValue(knobIds[touchFlags]));
			} else if (val == 2) {
				DebugLog.log(1, "current page is " + surface.getPage());
				for (int i = 0; i < encoderIds.length; i++) {
					if (surface.getPage() == encoderIds[i])
						surface.setLed(pageIds[i], -1, surface.getLedValue(9));
					else
						surface.setLed(pageIds[i], -1, surface.getLedValue(8));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Tracks FX and channel selection reported by the device
	 * 
	 * @param msg
	 *            MIDI control change data
	 * @return 'true' if the message was consumed
	 */
	@Override
	boolean onTrackSelected(int[] msg, boolean hasPort, boolean isAlias) {
		if (fxModeActive && (surface.getPage() == 203
				|| surface.getTargetPage() == 203)) {
			// msg holds the channel, the flag bits and the state. Only a positive state counts,
			// and a state of exactly 2 also moves the index.
			if (surfaceMode == 0) {
				if ((msg[1] & 8) != 0 && msg[2] > 0) {
					if (msg[2] == 2)
						fxIndex = msg[0];
					// Bit 0 is forced on once any bit is set. For example, channel 3 gives 0b1000,
					// which becomes 0b1001, so stepping down can always reach slot 0.
					fxMask = fxMask | (1 << msg[0]);

					if (fxMask > 0 && (fxMask & 1) == 0) {
						fxMask = fxMask | 1;
					}

					DebugLog.log(5, "currFX: " + fxIndex + " fx: " + fxMask);

					// When port 1 is off, the selection is still recorded and consumed, but the
					// LEDs are left unchanged.
					if (!surface.isPortEnabled(1))
						return true;

					if (fxMask != 0) {
						surface.setLed(ViewIds.page_instr, Drawables.m_up_single_0, -1);
						surface.setLed(ViewIds.page_track, Drawables.m_down_single_0, -1);
					}
					return true;
				} else if ((msg[1] & 2) != 0 && msg[2] > 0) {
					if (msg[2] == 2)
						pendingIndexA = msg[0];
					pendingMaskA = pendingMaskA | (1 << msg[0]);

					if (pendingMaskA > 0 && (pendingMaskA & 1) == 0) {
						pendingMaskA = pendingMaskA | 1;
					}

					if (!surface.isPortEnabled(0))
						return false;

					if (pendingMaskA != 0) {
						surface.setLed(ViewIds.page_instr, Drawables.m_up_single_0, -1);
						surface.setLed(ViewIds.page_track, Drawables.m_down_single_0, -1);
					}
				}

				if ((msg[1] & 4) != 0 && msg[2] > 0) {
					if (msg[2] == 2)
						pendingIndexB = msg[0];
					pendingMaskB = pendingMaskB | (1 << msg[0]);

					if (pendingMaskB > 0 && (pendingMaskB & 1) == 0) {
						pendingMaskB = pendingMaskB | 1;
					}

					if (!surface.isPortEnabled(0))
						return false;

					if (pendingMaskB != 0) {
						surface.setLed(ViewIds.page_instr, Drawables.m_up_single_0, -1);
						surface.setLed(ViewIds.page_track, Drawables.m_down_single_0, -1);
					}
				}
			}
		} else if ((msg[1] & 8) != 0) {
			try {
				// An out-of-range channel throws here. The exception is printed, and processing
				// continues.
				channelArmed[msg[0]] = msg[2] > 0;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (skipChannelUpdate)
				return true;

			// A positive state makes the channel current and armed. For example, channel 2 with
			// pageOffset 9 shows "Ch3  |  10".
			if (msg[2] > 0) {
				layout = msg[0];

				armedChannel = layout;

				try {
					if (surfaceMode == 0)
						surface.setDisplayText(ViewIds.assignmentDisplay, "Ch" + (layout + 1) + "  |  "
								+ (pageOffset + 1));
				} catch (Exception e) {
				}
			}
		}

		return false;
	}

	/**
	 * Parse Reaper text messages from displays and pass formatted strings for
	 * pan and plugin parameters
	 * 
	 * @param displayID
	 * @param text
	 * @return 'true' if successfully processed
	 */
	@Override
	boolean handleText(int displayID, String text) {
		try {
			switch (displayID) {
			case 0: // name display
				// Names arrive as 7-character columns, so layout 2 takes characters 14 to 21. On
				// target page 201, the first eight characters become the page name.
				if (surface.getTargetPage() == 202
						|| surface.getPage() == 202) {
					surface.parseLabels(0, text, -1);
					surface.setDisplayText(ViewIds.trackNameDisplay, text.substring(layout * 7,
							layout * 7 + 7));
					surface.showNames(surface.getLabelRow(0));
				} else if (surface.getTargetPage() == 201)
					surface.setDisplayText(ViewIds.pNameDisplay, text.substring(0, 8));

				if (surface.getPage() == 203
						&& surface.getSelectedPort() != -1) {
					// Characters 42 to 49 are the seventh column and are shown only when they are
					// not blank. Text that is too short throws, and the method then returns false
					// and skips the pending jog state below.
					String name = text.substring(42, 49);
					if (name.trim().length() > 0)
						surface.setDisplayText(ViewIds.pNameDisplay, name);
				}

				// A jog wrap that is still pending is sent once new names arrive.
				if (pendingValue != -1) {
					setButtonState(pendingValue, false);
				}

				return true;
			case 1: // value display
				// Labels in row 1 are parsed on target pages 201, 204 and 203, or on page 203 when
				// no target page is set.
				if (surface.getTargetPage() == 201
						|| surface.getTargetPage() == 204
						|| surface.getTargetPage() == 203
						|| (surface.getPage() == 203 && surface
								.getTargetPage() == 0)) {
					surface.parseLabels(1, text, -1);
					surface.showNames(surface.getLabelRow(1));
				}

				// On page 203 the seventh column is shown. Otherwise the selected port's column is
				// shown trimmed: for example, port 3 takes characters 21 to 28.
				if (surface.getPage() == 203 && surface.getSelectedPort() != -1)
					surface.setDisplayText(ViewIds.valueDisplay, text.substring(42,
							49));
				else if (surface.getSelectedPort() != -1)
					surface.setDisplayText(ViewIds.valueDisplay, text.substring(
							surface.getSelectedPort() * 7,
							surface.getSelectedPort() * 7 + 7).trim());

				// When the device asks for a selection, it gets a select pulse on channel 0.
				if (text.indexOf("You must select") != -1) {
					device.setChannelState(0, 8, 1);
					device.setChannelState(0, 8, 0);
				}

				return true;
			case 2: // channel number display
				// Cuts at the first dot and drops one leading zero. For example, "09.2" becomes
				// "9", which gives pageOffset 8 and, with shift latched, lastIndex 0.
				if (text.indexOf(".") != -1)
					placeholder = text.substring(0, text.indexOf("."));
				else
					placeholder = text;

				if (placeholder.indexOf("0") == 0 && placeholder.length() > 1)
					placeholder = placeholder.substring(1);

				try {
					pageOffset = Integer.valueOf(placeholder).intValue() - 1;

					if (shiftHeld)
						lastIndex = pageOffset % 8;
				} catch (Exception e) {
					// On a parse failure pageOffset is kept. The raw text is still shown unless
					// numberParseFailed is set.
					if (numberParseFailed)
						return true;
				}

				surface.setDisplayText(ViewIds.assignmentDisplay, "Ch" + (layout + 1) + "  |  "
						+ placeholder);
				surface.refreshEditDisplay(0);
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Extracts names from device responses.
	 * 
	 * @param portIndex
	 * @param nameFlags
	 * @param text
	 * @return true if the port index was handled
	 */
	@Override
	protected boolean handleNames(int portIndex, boolean[] nameFlags, String text) {
		switch (portIndex) {
		case 0:
			// Each of the eight 7-character columns is read separately. A column that runs past
			// the end of the text throws, and the old name for that slot is kept.
			for (int i = 0; i < 8; i++) {
				try {
					pageNames[i] = text.substring(i * 7, i
							* 7 + 7)
							.trim();
				} catch (Exception e) {
				}
			}
			return true;

		case 1:
			for (int i = 0; i < 8; i++) {
				try {
					// Only slots whose flag is set are overwritten. A flag array shorter than
					// eight throws for the missing slots, and those slots are skipped.
					if (nameFlags[i])
						buttonLabels[i] = text.substring(i
								* 7, i * 7
								+ 7).trim();
				} catch (Exception e) {
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Scale factor used by this mapping
	 */
	@Override
	float getScale() {
		return .765f;
	}
}

/*
 * Turns controller events into state on a tablet control surface: on-screen buttons, channel
 * strips, an LED panel and navigation controls. Function-key and fader events are not drawn here
 * but posted to `handler` as messages (what 6 and 2), while `handleControlKey` maps key codes to
 * buttons and applies their state. The `flipped`, `joined` and `flipBypassed` flags are set by the
 * flip key and decide how `onLevelChanged` forwards fader values. Button presses are also recorded
 * as bitmasks in the shared `ObjectTunnel.channelStates`.
 */
package de.rennotro.cs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import app.device.protocol.DeviceListener;
import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.ValueListener;

public class TabletView extends ControlSurface implements ControlListener, MidiListener,
		DeviceListener, ValueListener {
	protected ControlSurfaceChannel[] channels;
	private TabletChannelStrip channelStrip;
	private TabletLEDPanel ledPanel;

	private boolean dialogOpen;

	/**
	 * Passes 3 when `set` is true and -3 otherwise to the first eight channels, so `channels` must
	 * hold at least eight entries.
	 */
	private void adjustAllChannels(boolean set) {
		int m = set ? 3 : -3;
		for (int i = 0; i < 8; i++)
			channels[i].setChannelActive(m, false);
	}

	private void onChannelButton(int c, int id, int val) {
		try {
			channels[c].setButtonPressed(id, val);
			// Pressing button id 8 makes channel `c` the current mode. The assignment text shows
			// it 1-based (c = 2 shows "3") unless the controller uses the alternate layout.
			if (val > 0 && id == 8) {
				currentMode = c;

				if (!dawController.usesAlternateLayout())
					assignmentText.setText(String.valueOf(c+1));
			}

			// `id` is used as a bit mask: a press ORs it in and a release clears it, so with state
			// 0b0001, pressing id 8 gives 0b1001 and releasing it restores 0b0001.
			ObjectTunnel.channelStates[c] = val > 0 ? ObjectTunnel.channelStates[c] | id : ObjectTunnel.channelStates[c] & ~id;
			// The separate channel strip is mirrored only while the view is detached.
			if (detached && channelStrip != null)
				channelStrip.setButtonState(c, id, val);
		} catch (Exception e) {
		}
	}

	/**
	 * Edits the title (t == 0) or subtitle of channel `c`. For c = 2 and t = 1 the dialog is
	 * titled "Ch.3 SubTitle".
	 */
	private void showChannelTitleDialog(final int c, final int t) {
		final EditText value = new EditText(appContext);
		value.setText(channels[c].getTitleText(t));
		value.setMaxLines(1);
		value.setInputType(InputType.TYPE_CLASS_TEXT);

		final AlertDialog dialog = new AlertDialog.Builder(appContext).setTitle(
				"Ch." + (c + 1) + (t == 0 ? " Title" : " SubTitle")).setView(value).setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						channels[c].setTitleText(t, value.getText().toString());
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialogOpen = false;
			}
		}).show();

		// Enter commits the text just as Ok does and closes the dialog. Other keys return false,
		// so the EditText still handles them.
		value.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
					return false;

				channels[c].setTitleText(t, value.getText().toString());
				dialog.dismiss();
				return true;
			}
		});
	}

	/** Maps a control key code to its button and updates that button's state. */
	private void handleControlKey(int c, int state) {
		// `id` stays -1 for codes with no button (256, 1000, 437 or anything unmatched), and the
		// check below then returns before any view lookup.
		int id = -1;
		try {
			switch (c) {
			case 403:
				id = ViewIds.csf_f1;
				break;
			case 404:
				id = ViewIds.csf_f2;
				break;
			case 405:
				id = ViewIds.csf_f3;
				break;
			case 406:
				id = ViewIds.csf_f4;
				break;
			case 407:
				id = ViewIds.csf_f5;
				break;
			case 408:
				id = ViewIds.csf_f6;
				break;
			case 409:
				id = ViewIds.csf_f7;
				break;
			case 410:
				id = ViewIds.csf_f8;
				break;
			case 411:
				id = ViewIds.csf_g1;
				break;
			case 412:
				id = ViewIds.csf_g2;
				break;
			case 413:
				id = ViewIds.csf_g3;
				break;
			case 414:
				id = ViewIds.csf_g4;
				break;
			case 415:
				id = ViewIds.csf_g5;
				break;
			case 416:
				id = ViewIds.csf_g6;
				break;
			case 417:
				id = ViewIds.csf_g7;
				break;
			case 418:
				id = ViewIds.csf_g8;
				break;
			// Zoom also sets flag 16 on the nav control and, when detached, on the detached nav
			// cross. Each has its own try, so a failure on one still lets the button update.
			case 304:
				id = ViewIds.csf_zoom;
				try {
					if (navControl != null)
						navControl.setFlags(16, state);
				} catch (Exception ex) {
				}

				if (detached)
					try {
						((NavCross) findViewById(ViewIds.csf_navCross_t)).setFlags(16, state);
					} catch (Exception ex) {
					}
				break;
			case 512:
				id = ViewIds.csf_scrub;
				try {
					if (navControl != null)
						navControl.setFlags(64, state);
				} catch (Exception ex) {
				}
				break;
			case 400:
				id = ViewIds.csf_global;
				break;
			case 420:
				id = ViewIds.csf_option;
				break;
			case 421:
				id = ViewIds.csf_control;
				break;
			case 422:
				id = ViewIds.csf_alt;
				break;
			case 419:
				id = ViewIds.csf_shift;
				break;
			case 432:
				id = ViewIds.csf_enter;
				break;
			case 431:
				id = ViewIds.csf_cancel;
				break;
			case 429:
				id = ViewIds.csf_save;
				break;
			case 430:
				id = ViewIds.csf_undo;
				break;
			case 506:
				id = ViewIds.csf_marker;
				break;
			case 507:
				id = ViewIds.csf_nudge;
				break;
			case 505:
				id = ViewIds.csf_cycle;
				break;
			case 508:
				id = ViewIds.csf_drop;
				break;
			case 509:
				id = ViewIds.csf_replace;
				break;
			case 510:
				id = ViewIds.csf_click;
				break;
			case 511:
				id = ViewIds.csf_solo;
				break;
			case 256:
				DebugLog.log(1, "controller auto detected and connected");
				break;
			case 1000:
				handleExtendedKey();
				break;
			case 423:
				id = ViewIds.csf_read;
				break;
			case 424:
				id = ViewIds.csf_write;
				break;
			case 425:
				id = ViewIds.csf_trim;
				break;
			case 426:
				id = ViewIds.csf_touch;
				break;
			case 427:
				id = ViewIds.csf_latch;
				break;
			case 428:
				id = ViewIds.csf_group;
				break;
			case 200:
				id = ViewIds.csf_track;
				break;
			case 201:
				id = ViewIds.csf_send;
				break;
			case 202:
				id = ViewIds.csf_pan;
				break;
			case 203:
				id = ViewIds.csf_plugin;
				break;
			case 204:
				id = ViewIds.csf_eq;
				break;
			case 205:
				id = ViewIds.csf_instr;
				break;
			// A flip press or release clears `joined` and `flipBypassed`, so the next fader move
			// in `onLevelChanged` follows the new flip state. Channel state is pushed to all
			// channels (-1) only when the controller has flags 1 and 32.
			case 317:
				id = ViewIds.csf_flip;
				flipped = state > 0;
				joined = false;
				flipBypassed = false;
				if (dawController.hasFlag(1) && dawController.hasFlag(32))
					setChannelState(-1, 317, state > 0);
				break;
			// This code drives LED 0 on or off instead of a button, so `id` stays -1.
			case 437: {
				ledPanel.setLedState(0, state > 0 ? 1 : 0);
				break;
			}
			case 402:
				id = ViewIds.csf_smpte_beats;
				break;
			case 401:
				id = ViewIds.csf_name_value;
				break;
			}

			if (id < 0)
				return;
			((TitledButton) findViewById(id)).applyState(state, transportCode(state));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/** Posts a function key event with its value to the UI handler. */
	@Override
	public void onEvent(int c, int state) {
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.clear();

		msg.what = 6;

		// A flip event also switches the controller's active state when it has flag 1. This
		// happens before the message is posted.
		switch (c) {
		case 317:
			if (dawController != null && dawController.hasFlag(1)) {
				dawController.setActive(state > 0);
			}
			break;
		}

		b.putIntArray("functionKey", new int[] { c, state });
		msg.setData(b);

		try {
			handler.sendMessage(msg);
		} catch (NullPointerException e) {
		}
	}

	/** Posts a fader change to the UI handler and forwards it, flipped or not. */
	@Override
	public void onLevelChanged(int channel, int value) {
		// `suppressFaderMessages` skips only the UI message; the value is still forwarded below.
		if (!suppressFaderMessages) {
			Message msg = Message.obtain();
			msg.what = 2;

			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("fader", new int[] { channel, value });
			msg.setData(b);

			try {
				handler.sendMessage(msg);
			} catch (NullPointerException e) {
			}
		}

		try {
			// In effect the third argument is true exactly when (flipped or joined) and not
			// flipBypassed. For example, flipped = false and joined = true sends true, and any
			// case with flipBypassed = true sends false.
			if ((!flipped && !joined) || flipBypassed) {
				if (!flipped || flipBypassed)
					ObjectTunnel.setEncoderValue(channel, value, false);
			} else
				ObjectTunnel.setEncoderValue(channel, value, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onDeviceChanged(int devId, int what) {
		// Only device 3 triggers an update, which sets LED 1 to `colors[3]`.
		if (devId != 3)
			return;
		try {
			ledPanel.setLedValue(1, colors[3]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}

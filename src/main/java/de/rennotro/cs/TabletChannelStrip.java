/*
 * The single large channel strip of the portrait layouts tcs_left and tcs_right (view id
 * selectedChannel). It holds the controls of a bank strip (the ch_* views) and shows one channel
 * at a time: the channel last selected, or the master (8) after a long press on tcs_assign.
 * lastValue is the channel shown, so the strip's fader, encoder and buttons act on that channel
 * and the meter reads its level.
 */
package de.rennotro.cs;

import android.content.Context;
import android.util.AttributeSet;

public class TabletChannelStrip extends ControlSurfaceChannel {
	/** False while the strip stays on its channel instead of following the selection. */
	private boolean following = true;
	private int selection;

	public TabletChannelStrip(Context context) {
		super(context);
	}

	public TabletChannelStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A negative channel binds the strip to the channel selected on the mixer, or 0. */
	@Override
	protected void bindToSurface(ControlSurface surface, int x) {
		selection = x < 0 ? Math.max(0, ObjectTunnel.selectedChannel) : x;
		super.bindToSurface(surface, selection);
	}

	public int getTCSChannel() {
		return lastValue;
	}

	/**
	 * A button state the DAW reported for channel ch; selecting a channel (mask 8) brings it onto
	 * the strip while the strip follows the selection.
	 */
	public void setButtonState(int ch, int mask, int val) {
		if (mask == 8 && val > 0) {
			selection = ch;
			if (following) showChannel(ch);
		}
		if (ch == lastValue) setButtonPressed(mask, val);
	}

	public void setFaderValue(int ch, int val) {
		if (ch == lastValue) setFaderValue(val);
	}

	public void updateLevel(int ch, int level) {
		if (ch == lastValue) setLevel(level);
	}

	/**
	 * connect makes the strip show the selected channel again and follow the selection, or with
	 * master show the master and stay there; otherwise it stays on its channel. state is the strip
	 * state the surface keeps for that channel. Returns the channel shown.
	 */
	public int updateConnection(boolean connect, boolean master, int state) {
		following = connect && !master;
		if (connect) showChannel(master ? 8 : selection);
		return lastValue;
	}

	/** Puts channel ch on the strip with the values, button states and names held for it. */
	private void showChannel(int ch) {
		if (ch == lastValue) return;
		lastValue = ch;
		// The surface's controller may have been made after the strip was bound.
		if (listener == null) listener = surface.keyboardSurface;
		if (encoder != null) encoder.setIdAndValue(ch, -1);
		try {
			setChannelActive(0, true);
			setLabelText(0, ch < 8 ? ObjectTunnel.getTrackNames(true)[ch] : "Master");
			setLabelText(1, ch < 8 ? ObjectTunnel.getTrackNames(false)[ch] : null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

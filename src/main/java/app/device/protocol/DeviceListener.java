/*
 * Callbacks that DeviceController delivers to each registered listener, one method per fire
 * method. They are called in registration order on the firing thread.
 */
package app.device.protocol;

import java.nio.CharBuffer;

public interface DeviceListener {
	/**
	 * DeviceController sends eventId 256 with val 1 here once a host connection is established.
	 */
	abstract void onEvent(int eventId, int val);
	abstract void onChannelChanged(int ch, int status, int color);
	abstract void onCommandSent(int command, int val);
	abstract void onRangeChanged(int ch, int range);
	abstract void onChannelSet(int ch, int command, int val);
	public void onTextCommand(int topLabel, int bottomLabel, String message);
	public void onValuesReceived(int cchMap[]);
	public void onTextReceived(CharBuffer buff);
	public void onToggle(int ch, boolean muteEngaged, int val);
	public void onLevelChanged(int ch, int chVol);
	public void onTextSent(int byteUsed, int byteDivisor, String msg);
	public void onModeChanged(int newCount, int refState);
	public void onChannelsChanged(int numChans);
	public void onValue(int ch, int val);
}

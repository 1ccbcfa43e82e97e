/*
 * Sends MIDI Machine Control on the control output, as universal real-time SysEx F0 7F <device> 06
 * <command> [data] F7. The surfaces pass the MMC command numbers themselves: 2 play, 3 deferred
 * play, 4 fast forward, 5 rewind, 6 record strobe, 7 record exit, 9 pause, 10 eject, 13 reset,
 * 0x44 locate and 0x47 shuttle. Device 127 addresses every device.
 */
package de.rennotro.cs;

import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.MidiOutput;

public class MmcSender {
	private int deviceId;
	private MidiOutput output;

	public MmcSender(int deviceId, MidiOutput output) {
		setDeviceId(deviceId);
		this.output = output;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId & 0x7f;
	}

	/** The control output was opened again; later commands go to the new port. */
	public void setOutput(MidiOutput output) {
		this.output = output;
	}

	/** Hands the port to the surface or, without one, to the screen that sends on it. */
	public void setListeners(MidiListener surface, MidiListener screen) {
		if (output != null) output.setListener(surface != null ? surface : screen);
	}

	/**
	 * Commands below 0x40 carry no data. Locate (0x44) goes to general purpose register value
	 * (0 is the locate point), shuttle (0x47) runs at the signed speed value (-7..7). The other
	 * commands from 0x40 up carry value and, when not 0, extra as their data.
	 */
	public void sendKey(int command, int value, int extra) {
		byte[] data;
		if (command < 0x40) data = new byte[0];
		else if (command == 0x44) data = new byte[] {2, 0, (byte)(0x08 + (value & 0x07))};
		else if (command == 0x47) {
			int speed = Math.min(Math.abs(value), 7);
			data = new byte[] {3, (byte)((value < 0 ? 0x40 : 0) | speed), 0, 0};
		} else if (extra != 0) data = new byte[] {2, (byte)(value & 0x7f), (byte)(extra & 0x7f)};
		else data = new byte[] {1, (byte)(value & 0x7f)};

		byte[] msg = new byte[6 + data.length];
		msg[0] = (byte)0xf0;
		msg[1] = 0x7f;
		msg[2] = (byte)deviceId;
		msg[3] = 0x06;
		msg[4] = (byte)(command & 0x7f);
		System.arraycopy(data, 0, msg, 5, data.length);
		msg[msg.length - 1] = (byte)0xf7;
		// The callers run on the UI thread; the port's writer thread does the sending.
		if (output != null) output.sendAsync(msg);
	}
}

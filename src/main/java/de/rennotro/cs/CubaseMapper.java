package de.rennotro.cs;

import app.device.protocol.DeviceController;

/**
 * Cubase (sequencer 0): the plain Mackie Control mapping DawMapper gives. Nothing is mapped here,
 * so every key and step goes to the device unchanged.
 */
class CubaseMapper extends DawMapper {

	CubaseMapper(DeviceController dc, ControlSurface surf) {
		super(dc, surf);
		dawName = "Cubase";
		mode = 0;
	}

	@Override
	boolean handleKey(int key, int state, boolean alternate, boolean shifted) {
		return false;
	}

	@Override
	boolean handleTriple(int kind, int direction, int state) {
		return false;
	}

	/** The device's own handshake finds the DAW; this reports whether it has answered. */
	@Override
	boolean isConnected() {
		return ObjectTunnel.connected;
	}
}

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

	/**
	 * The free version's gate of the surface keys: the editor pages need "Editor", the automation
	 * modes "Automation", as with the other mappers; every other key passes.
	 */
	@Override
	protected boolean checkAllowed(int id, int state) {
		if (id == ViewIds.csf_track || id == ViewIds.csf_plugin) return surface.canUseFeature("Editor", state);
		if (id == ViewIds.csf_read || id == ViewIds.csf_write || id == ViewIds.csf_trim
				|| id == ViewIds.csf_touch || id == ViewIds.csf_latch) return surface.canUseFeature("Automation", state);
		return true;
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

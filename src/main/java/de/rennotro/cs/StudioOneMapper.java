package de.rennotro.cs;

import app.device.protocol.DeviceController;

/** Studio One at sequencer 9: the mapping of StudioOneSurface (8) under its own code. */
class StudioOneMapper extends StudioOneSurface {

	StudioOneMapper(DeviceController dc, ControlSurface surf) {
		super(dc, surf);
		mode = 9;
	}
}

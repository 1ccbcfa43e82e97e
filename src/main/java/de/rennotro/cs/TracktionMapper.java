package de.rennotro.cs;

import app.device.protocol.DeviceController;

/** Tracktion at sequencer 14: the mapping of TracktionSurface (13) under its own code. */
class TracktionMapper extends TracktionSurface {

	TracktionMapper(DeviceController dc, ControlSurface surf) {
		super(dc, surf);
		mode = 14;
	}
}

package de.rennotro.cs;

import app.device.protocol.DeviceController;

/** Digital Performer at sequencer 12: the mapping of DigitalPerformerSurface (11) under its own code. */
class DigitalPerformerMapper extends DigitalPerformerSurface {

	DigitalPerformerMapper(DeviceController dc, ControlSurface surf) {
		super(dc, surf);
		mode = 12;
	}
}

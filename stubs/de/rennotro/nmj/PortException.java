/*
 * Replacement written for this project, not the maker's library: de.rennotro.nmj can't be had, so
 * stubs/ holds a small working stand-in with only the types and members the app calls.
 */
package de.rennotro.nmj;

import java.io.IOException;

/**
 * Thrown when a channel can't be opened: "Invalid channel" (no such channel), "Channel not
 * configured for input/output" (the channel has no port for that direction) or "no connectivity"
 * (Bluetooth, USB, ADB and DSMI channels, which this replacement has no device for).
 */
public class PortException extends IOException {
	public PortException(String message) {
		super(message);
	}
}

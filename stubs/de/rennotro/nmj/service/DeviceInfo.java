/*
 * Replacement written for this project, not the maker's library: de.rennotro.nmj can't be had, so
 * stubs/ holds a small working stand-in with only the types and members the app calls.
 */
package de.rennotro.nmj.service;

/**
 * One device of Android's MIDI service (android.media.midi).
 */
public class DeviceInfo {
	/** 0x10000 | kind in bits 12 to 15 (1 USB, 2 virtual, 3 Bluetooth LE) | index */
	public int id;
	public String name;
	/** 5 USB, 8 virtual, 9 Bluetooth LE */
	public int type;
}

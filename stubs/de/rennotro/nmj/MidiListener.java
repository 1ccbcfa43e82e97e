/*
 * Replacement written for this project, not the maker's library: de.rennotro.nmj can't be had, so
 * stubs/ holds a small working stand-in with only the types and members the app calls.
 */
package de.rennotro.nmj;

/**
 * A party that opens ports (MIDIService, the screens). It is handed in when a port opens and set
 * or cleared with MidiPort.setListener; incoming MIDI goes to MidiInputCallback instead.
 */
public interface MidiListener {
}

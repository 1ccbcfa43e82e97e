/*
 * Replacement written for this project, not the maker's library: de.rennotro.nmj can't be had, so
 * stubs/ holds a small working stand-in with only the types and members the app calls.
 */
package de.rennotro.nmj;

/**
 * A screen that registers with NativeMidiJamaX while it is shown.
 */
public interface ValueListener {
}

/*
 * Replacement written for this project, not the maker's library: de.rennotro.nmj can't be had, so
 * stubs/ holds a small working stand-in with only the types and members the app calls.
 */
package de.rennotro.nmj;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the screens registered with the library while they are shown. ValueListener declares no
 * callback, so registration only records them.
 */
public final class NativeMidiJamaX {
	private static final CopyOnWriteArrayList<ValueListener> listeners = new CopyOnWriteArrayList<ValueListener>();

	private NativeMidiJamaX() {
	}

	public static void register(ValueListener listener) {
		listeners.addIfAbsent(listener);
	}

	public static void unregister(ValueListener listener) {
		listeners.remove(listener);
	}
}

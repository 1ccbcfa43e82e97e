/*
 * Replacement written for this project, not the maker's library: de.rennotro.nmj can't be had, so
 * stubs/ holds a small working stand-in with only the types and members the app calls.
 */
package de.rennotro.nmj;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The sending side of a channel. send writes on the calling thread (a network channel then throws
 * NetworkOnMainThreadException on Android's main thread); sendAsync queues the message for a
 * writer thread of its own, keeping the order.
 */
public abstract class MidiOutput extends MidiPort {
	private ExecutorService writer;

	protected MidiOutput(int port) {
		super(port);
	}

	public abstract void send(byte[] data) throws IOException;

	public void sendAsync(final byte[] data) {
		synchronized (this) {
			if (writer == null) writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "nmj-out-" + port);
					t.setDaemon(true);
					return t;
				}
			});
		}
		writer.execute(new Runnable() {
			public void run() {
				try {
					send(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void close(MidiListener listener) {
		synchronized (this) {
			if (writer != null) writer.shutdown();
			writer = null;
		}
		super.close(listener);
	}
}

/*
 * Replacement written for this project, not the maker's library: de.rennotro.nmj can't be had, so
 * stubs/ holds a small working stand-in with only the types and members the app calls.
 */
package de.rennotro.nmj;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Opens the channels of the StateFlags table. An open port is shared: opening the same channel
 * and direction again returns it until it is closed. Network channels (modes 0, 1, 6) use UDP,
 * virtual channels (mode 8) hand messages to the other channel of their pair (channel ^ 1) inside
 * the process, and the device modes fail with PortException("no connectivity").
 */
public class MidiPortProvider {
	private static MidiPortProvider instance;
	final HashMap<Integer, MidiInput> inputs = new HashMap<Integer, MidiInput>();
	final HashMap<Integer, MidiOutput> outputs = new HashMap<Integer, MidiOutput>();

	private MidiPortProvider() {
	}

	public static synchronized MidiPortProvider getInstance(Context ctx) {
		if (instance == null) instance = new MidiPortProvider();
		return instance;
	}

	/** The provider if one was made, else null. */
	static synchronized MidiPortProvider peek() {
		return instance;
	}

	public synchronized MidiInput openInput(int channel, MidiListener listener) throws IOException {
		MidiInput in = inputs.get(channel);
		if (in == null) {
			check(channel, 0);
			in = StateFlags.getMode(channel) == 8 ? new VirtualInput(channel) : new UdpInput(channel);
			inputs.put(channel, in);
		}
		in.setListener(listener);
		return in;
	}

	public synchronized MidiOutput openOutput(int channel, MidiListener listener) throws IOException {
		MidiOutput out = outputs.get(channel);
		if (out == null) {
			check(channel, 1);
			out = StateFlags.getMode(channel) == 8 ? new VirtualOutput(channel) : new UdpOutput(channel);
			outputs.put(channel, out);
		}
		out.setListener(listener);
		return out;
	}

	/** Closes every open port. */
	public void close() {
		MidiPort[] open;
		synchronized (this) {
			open = new MidiPort[inputs.size() + outputs.size()];
			int i = 0;
			for (MidiPort p : inputs.values()) open[i++] = p;
			for (MidiPort p : outputs.values()) open[i++] = p;
		}
		for (MidiPort p : open) p.close(null);
	}

	private synchronized void forget(MidiPort port) {
		if (inputs.get(port.port) == port) inputs.remove(port.port);
		if (outputs.get(port.port) == port) outputs.remove(port.port);
	}

	private static void check(int channel, int direction) throws PortException {
		if (channel < 0 || channel >= StateFlags.getNumChannels()) throw new PortException("Invalid channel " + channel);
		int mode = StateFlags.getMode(channel);
		if (mode != 0 && mode != 1 && mode != 6 && mode != 8) throw new PortException("no connectivity");
		int dir = StateFlags.getIODirection(channel);
		int port = direction == 1 ? remote(channel).getPort() : mode == 0 ? StateFlags.getPort(channel) : StateFlags.getLocalPort(channel);
		if ((dir != 2 && dir != direction) || (mode != 8 && port <= 0))
			throw new PortException("Channel not configured for " + (direction == 0 ? "input" : "output"));
	}

	/** Host and port a channel sends to; an address given as a URL (ws://host:port) brings its own port. */
	private static InetSocketAddress remote(int channel) {
		String ip = StateFlags.getIP(channel);
		int port = StateFlags.getPort(channel);
		if (ip == null) return InetSocketAddress.createUnresolved("127.0.0.1", port);
		if (ip.indexOf("://") != -1) {
			URI uri = URI.create(ip);
			return InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : port);
		}
		return InetSocketAddress.createUnresolved(ip, port);
	}

	private class UdpInput extends MidiInput implements Runnable {
		private final DatagramSocket socket;

		UdpInput(int channel) throws IOException {
			super(channel);
			InetAddress host = InetAddress.getByName(remote(channel).getHostString());
			int local = StateFlags.getMode(channel) == 0 ? StateFlags.getPort(channel) : StateFlags.getLocalPort(channel);
			// A channel on this machine listens on loopback only; one with a remote address on all interfaces.
			socket = new DatagramSocket(host.isLoopbackAddress() ? new InetSocketAddress(host, local) : new InetSocketAddress(local));
			Thread t = new Thread(this, "nmj-in-" + channel);
			t.setDaemon(true);
			t.start();
		}

		public void run() {
			byte[] buffer = new byte[65535];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			while (!socket.isClosed()) {
				try {
					packet.setLength(buffer.length);
					socket.receive(packet);
					deliver(Arrays.copyOf(buffer, packet.getLength()));
				} catch (IOException e) {
					if (!socket.isClosed()) e.printStackTrace();
				}
			}
		}

		@Override
		protected void release() {
			socket.close();
			forget(this);
		}
	}

	private class UdpOutput extends MidiOutput {
		private final DatagramSocket socket = new DatagramSocket();
		private final InetSocketAddress target;

		UdpOutput(int channel) throws IOException {
			super(channel);
			InetSocketAddress r = remote(channel);
			target = new InetSocketAddress(InetAddress.getByName(r.getHostString()), r.getPort());
		}

		@Override
		public void send(byte[] data) throws IOException {
			socket.send(new DatagramPacket(data, data.length, target));
			status = 2;
		}

		@Override
		protected void release() {
			socket.close();
			forget(this);
		}
	}

	private class VirtualInput extends MidiInput {
		VirtualInput(int channel) {
			super(channel);
		}

		@Override
		protected void release() {
			forget(this);
		}
	}

	private class VirtualOutput extends MidiOutput {
		VirtualOutput(int channel) {
			super(channel);
		}

		/** Delivers on the calling thread to the pair's other channel, if its input is open. */
		@Override
		public void send(byte[] data) throws IOException {
			if (status == 0) throw new IOException("port closed");
			MidiInput peer;
			synchronized (MidiPortProvider.this) {
				peer = inputs.get(port ^ 1);
			}
			status = 2;
			if (peer != null) peer.deliver(data.clone());
		}

		@Override
		protected void release() {
			forget(this);
		}
	}
}

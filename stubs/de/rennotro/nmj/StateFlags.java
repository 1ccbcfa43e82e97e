/*
 * Replacement written for this project, not the maker's library: de.rennotro.nmj can't be had, so
 * stubs/ holds a small working stand-in with only the types and members the app calls.
 */
package de.rennotro.nmj;

import android.content.Context;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * The channel table and the library's flags. A channel has a mode: 0 multicast, 1 RTP session,
 * 2 Bluetooth, 3 DSMI, 4 ADB, 5 USB host, 6 WebSocket, 7 USB serial, 8 virtual. The network modes
 * (0, 1, 6) carry MIDI in UDP datagrams, one message each, to the channel's address (127.0.0.1
 * while none is set): a channel receives on its local port (multicast: its port) and sends to its
 * port. Default channels:
 * <pre>
 *  0/1   multicast out/in, connection 1   ports 21928 / 21929
 *  2     RTP session 1                    receives on 5004, sends to 5005
 *  3     RTP session 2                    receives on 5006, sends to 5007
 *  4/5   multicast out/in, connection 2   ports 21930 / 21931
 *  6/7   Bluetooth, 8 USB host, 9 DSMI, 10/11 ADB
 *  12    WebSocket server 1               receives on 21932, sends to 21933
 *  13    WebSocket server 2               receives on 21934, sends to 21935
 *  14/15 virtual pair: what one sends, the other receives, inside the process
 * </pre>
 * Flags at index -1 are global: 0x20 no MIDI service, 0x40 port events, 0x1000/0x2000 remote
 * RTP options, 0x10000 reconnect. Per channel, flag 1 protects the session's name.
 */
public final class StateFlags {
	private static final String[] MODE_NAMES = {"Multicast", "RTP", "Bluetooth", "DSMI", "ADB", "USB", "WebSocket", "Serial", "Virtual"};
	private static final ArrayList<Channel> channels = new ArrayList<Channel>();
	private static final int[] parameters = new int[8];
	private static int globalFlags;
	private static String namePrefix = "nmj";

	private static class Channel {
		int mode, direction, port, localPort, adapter, flags;
		String name, ip, localName;

		Channel(int mode, int direction, int localPort, int port) {
			this.mode = mode;
			this.direction = direction;
			this.localPort = localPort;
			this.port = port;
		}
	}

	static {
		setDefaults();
	}

	private StateFlags() {
	}

	private static void setDefaults() {
		channels.clear();
		channels.add(new Channel(0, 1, 21928, 21928));
		channels.add(new Channel(0, 0, 21929, 21929));
		channels.add(new Channel(1, 2, 5004, 5005));
		channels.add(new Channel(1, 2, 5006, 5007));
		channels.add(new Channel(0, 1, 21930, 21930));
		channels.add(new Channel(0, 0, 21931, 21931));
		channels.add(new Channel(2, 2, 0, 0));
		channels.add(new Channel(2, 2, 0, 0));
		channels.add(new Channel(5, 2, 0, 0));
		channels.add(new Channel(3, 2, 0, 0));
		channels.add(new Channel(4, 2, 0, 0));
		channels.add(new Channel(4, 2, 0, 0));
		channels.add(new Channel(6, 2, 21932, 21933));
		channels.add(new Channel(6, 2, 21934, 21935));
		channels.add(new Channel(8, 2, 0, 0));
		channels.add(new Channel(8, 2, 0, 0));
	}

	/** reset brings back the default channel table; otherwise the table stays as it is. */
	public static synchronized void init(Context ctx, boolean reset) {
		if (reset) setDefaults();
	}

	/**
	 * Transports that can carry MIDI now: 1 (WiFi/LAN) while a network interface is up, which the
	 * loopback one counts for, and 0x200 (virtual) always. Bluetooth, USB and ADB are never reported.
	 */
	public static int getConnectivity(Context ctx) {
		int con = 0x200;
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e != null && e.hasMoreElements()) {
				if (e.nextElement().isUp()) {
					con |= 1;
					break;
				}
			}
		} catch (Exception ex) {
		}
		return con;
	}

	public static synchronized int getNumChannels() {
		return channels.size();
	}

	/** Adds an RTP channel with no address or ports yet and returns its number. */
	public static synchronized int createChannel() {
		channels.add(new Channel(1, 2, 0, 0));
		return channels.size() - 1;
	}

	public static synchronized int getMode(int ch) {
		return channels.get(ch).mode;
	}

	public static synchronized void setMode(int ch, int mode) {
		channels.get(ch).mode = mode;
	}

	/** The name set with setName, or a default of the name prefix, the mode and the channel. */
	public static synchronized String getName(int ch) {
		Channel c = channels.get(ch);
		if (c.name != null) return c.name;
		return namePrefix + " " + (c.mode < MODE_NAMES.length ? MODE_NAMES[c.mode] : "Channel") + " " + ch;
	}

	/** null brings back the default name. */
	public static synchronized void setName(int ch, String name) {
		channels.get(ch).name = name;
	}

	public static synchronized void setNamePrefix(String prefix) {
		namePrefix = prefix;
	}

	/** The address set for the channel, null for a local session (sent to 127.0.0.1). */
	public static synchronized String getIP(int ch) {
		return channels.get(ch).ip;
	}

	public static synchronized void setIP(int ch, String ip) {
		channels.get(ch).ip = ip;
	}

	/** The port the channel sends to (multicast: also receives on). */
	public static synchronized int getPort(int ch) {
		return channels.get(ch).port;
	}

	public static synchronized void setPort(int ch, int port) {
		channels.get(ch).port = port;
	}

	/** The port an RTP or WebSocket channel receives on. */
	public static synchronized int getLocalPort(int ch) {
		return channels.get(ch).localPort;
	}

	public static synchronized void setLocalPort(int ch, int port) {
		channels.get(ch).localPort = port;
	}

	/** The name a local session announces itself under. */
	public static synchronized void setLocalName(int ch, String name) {
		channels.get(ch).localName = name;
	}

	/** Network adapter index + 1 the channel is bound to, 0 for any. */
	public static synchronized int getNetworkAdapter(int ch) {
		return channels.get(ch).adapter;
	}

	public static synchronized void setNetworkAdapter(int ch, int adapter) {
		channels.get(ch).adapter = adapter;
	}

	/** 0 input only, 1 output only, 2 both. */
	public static synchronized int getIODirection(int ch) {
		return channels.get(ch).direction;
	}

	/** -1 gives the global flags, otherwise the channel's. */
	public static synchronized int getFlags(int ch) {
		return ch < 0 ? globalFlags : channels.get(ch).flags;
	}

	public static synchronized void setFlags(int ch, int flags) {
		if (ch < 0) globalFlags = flags;
		else channels.get(ch).flags = flags;
	}

	/** Library parameters by number, e.g. 1: the session timeout in ms. */
	public static synchronized void setParameter(int index, int value) {
		parameters[index] = value;
	}

	/** Port status (MidiPort.getStatus) to StateIndicator value: closed 0, open 16, active 32. */
	public static int toIndicatorState(int status) {
		return status <= 0 ? 0 : status == 1 ? 16 : 32;
	}

	/** The remote end of a channel that has an address set, null for a local one. */
	public static synchronized Object getRemote(int ch) {
		Channel c = channels.get(ch);
		return c.ip == null ? null : InetSocketAddress.createUnresolved(c.ip, c.port);
	}
}

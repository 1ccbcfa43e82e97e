package de.rennotro.cs;

import static org.junit.Assert.fail;

import de.rennotro.nmj.StateFlags;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.robolectric.shadows.ShadowLooper;

/**
 * The other end of a network channel of the MIDI transport (stubs/): a UDP socket on 127.0.0.1
 * that the channel sends to, and which sends to the free port the channel receives on. The DAW
 * on the data channel (2), a MIDI device or sequencer on the control channel (3).
 */
final class LoopbackPeer {
    private final DatagramSocket socket;
    private final int appPort;

    LoopbackPeer(int channel) throws Exception {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(100);
        DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        appPort = probe.getLocalPort();
        probe.close();
        StateFlags.setLocalPort(channel, appPort);
        StateFlags.setPort(channel, socket.getLocalPort());
    }

    void send(int... values) throws Exception {
        send(bytes(values));
    }

    void send(byte[] b) throws Exception {
        socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), appPort));
    }

    /** The next message, or null if none comes within three seconds; the main looper runs meanwhile. */
    byte[] receive() throws Exception {
        byte[] got = null;
        for (long end = System.currentTimeMillis() + 3000; got == null && System.currentTimeMillis() < end; ) got = poll();
        return got;
    }

    /** Skips other messages until one that starts with these bytes arrives; the main looper runs meanwhile. */
    byte[] expect(int... start) throws Exception {
        byte[] want = bytes(start);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            byte[] got = poll();
            if (got != null && got.length >= want.length && Arrays.equals(want, Arrays.copyOf(got, want.length))) return got;
        }
        fail("peer got no " + Arrays.toString(want));
        return null;
    }

    /** True if no message starting with these bytes arrives within a short wait. */
    boolean silent(int... start) throws Exception {
        byte[] want = bytes(start);
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            byte[] got = poll();
            if (got != null && got.length >= want.length && Arrays.equals(want, Arrays.copyOf(got, want.length))) return false;
        }
        return true;
    }

    /** Forgets what arrived so far. */
    void drain() throws Exception {
        while (poll() != null) {}
    }

    private byte[] poll() throws Exception {
        ShadowLooper.idleMainLooper();
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        try {
            socket.receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    void close() {
        socket.close();
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** Runs the main looper until check holds, up to three seconds. */
    static boolean await(java.util.concurrent.Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (check.call()) return true;
            Thread.sleep(10);
        }
        return false;
    }
}

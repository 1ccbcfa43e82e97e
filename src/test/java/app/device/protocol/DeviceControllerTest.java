/*
 * Drives DeviceController end to end over loopback UDP, with a socket in the test acting as the
 * DAW. connect reserves a free port for the app, points transport channel 2 at it and at the DAW
 * socket, and attaches a Recorder that turns each listener callback into a tagged string on a
 * queue. Tests then pair dawSends with expectEvent for feedback from the DAW, and controller calls
 * with expectDaw or expectDawSysex for what the app sends. resetTransport runs before and after
 * each test to close the shared provider and the DAW socket.
 */
package app.device.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import de.rennotro.nmj.MidiPortProvider;
import de.rennotro.nmj.StateFlags;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DeviceController with each protocol on channel 2 of the MIDI transport replacement (stubs/),
 * whose UDP ports on 127.0.0.1 are set to free ones; the test plays the DAW on the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private DatagramSocket daw;
    private int appPort;

    /** MCU: Mackie device id 0x14, bit 8 = no polling. HUI: connection type 3. */
    private DeviceController connect(int protocol, int flags) throws Exception {
        daw = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Each receive waits at most three seconds and then throws, which is what ends
        // expectDawSysex when nothing matches.
        daw.setSoTimeout(3000);
        // Binding to port 0 lets the system pick a free port; the probe is closed again so the
        // transport can bind that port itself.
        DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        appPort = probe.getLocalPort();
        probe.close();
        StateFlags.setLocalPort(2, appPort);
        StateFlags.setPort(2, daw.getLocalPort());
        MidiPortProvider ports = MidiPortProvider.getInstance(context);
        // The third argument is 3 only for HUI (protocol 1), the connection type named above.
        DeviceController dc = new DeviceController(0, protocol, protocol == 1 ? 3 : 0, flags, ports.openInput(2, null), ports.openOutput(2, null));
        dc.addListener(new Recorder());
        return dc;
    }

    /** Earlier tests in this JVM may have left channels open in the shared provider. */
    @Before
    @After
    public void resetTransport() {
        MidiPortProvider.getInstance(context).close();
        // JUnit makes a new instance for each test, so daw is null in the before run and is closed
        // by the after run.
        if (daw != null) daw.close();
        StateFlags.init(context, true);
    }

    @Test
    public void mcuFeedbackReachesListener() throws Exception {
        connect(0, 0x114);
        dawSends(0xE2, 0x40, 0x57);
        // The 14-bit bend value 0x57 << 7 | 0x40 = 11200 is expected as 700, one sixteenth; 2048
        // and 4096 below give 128 and 256 the same way.
        expectEvent("level 2 700");
        // running status: the second move keeps channel 3
        dawSends(0xE3, 0x00, 0x10);
        dawSends(0x00, 0x20);
        // Events are consumed in order, so 128 must arrive before 256.
        expectEvent("level 3 128");
        expectEvent("level 3 256");
        dawSends(0x90, 0x12, 0x7F);
        expectEvent("channel 2 4 1");
        dawSends(0xF0, 0, 0, 0x66, 0x14, 0x12, 0, 'H', 'e', 'l', 'l', 'o', 0xF7);
        expectEvent("text 0 0 Hello");
        dawSends(0xB0, 0x40, 0x35);
        expectEvent("time 000.00.00.005");
    }

    @Test
    public void mcuControlsReachDaw() throws Exception {
        DeviceController dc = connect(0, 0x114);
        dc.setChannelOn(503, 1);
        expectDaw(0x90, 0x5E, 0x7F);
        dc.setPairCommand(2, 700);
        expectDaw(0xE2, 0x40, 0x57);
        // text at column 4: the address byte holds the column, the text follows it at once
        dc.sendStringCommand(0, 4, "Hi");
        byte[] text = expectDawSysex(0x12);
        // The sysex starts F0 00 00 66 14 12, so index 6 holds the column and the text starts at
        // index 7.
        assertEquals(4, text[6]);
        assertEquals("Hi ", new String(text, 7, 3));
    }

    @Test
    public void mcuHandshakeAnswersHost() throws Exception {
        // Without bit 8 (0x14 instead of 0x114) the controller polls, so its query sysex 0x01
        // arrives first, with the device id at index 4.
        connect(0, 0x14);
        byte[] query = expectDawSysex(0x01);
        assertEquals(0x14, query[4]);
        dawSends(0xF0, 0, 0, 0x66, 0x14, 0x02, 0xF7);
        // The DAW's 0x02 reply is answered with 0x03, and the listener then gets event 256 with
        // value 1.
        expectDawSysex(0x03);
        expectEvent("event 256 1");
    }

    @Test
    public void huiFeedbackReachesListener() throws Exception {
        connect(1, 0x14);
        dawSends(0xB0, 0x02, 100);
        dawSends(0xB0, 0x22, 0x60);
        // The level goes out as two controllers, 0x02 and 0x22 for channel 2, before the event is
        // awaited.
        expectEvent("level 2 403");
        dawSends(0xB0, 0x0C, 2);
        dawSends(0xB0, 0x2C, 0x42);
        expectEvent("channel 2 4 1");
        dawSends(0xF0, 0, 0, 0x66, 0x05, 0, 0x10, 0, 'V', 'o', 'x', '1', 0xF7);
        // slot 0's label is reported on the third host ping
        for (int i = 0; i < 3; i++) dawSends(0x90, 0, 0);
        expectEvent("text 0 0 Vox1");
        dawSends(0xF0, 0, 0, 0x66, 0x05, 0, 0x11, 0, 5, 0xF7);
        expectEvent("time 0000.00.05");
        // zone 21 is a zone of its own, not a port of zone 15
        dawSends(0xB0, 0x0F, 21);
        dawSends(0xB0, 0x2F, 0x43);
        expectEvent("value 507 1");
    }

    @Test
    public void huiControlsReachDaw() throws Exception {
        DeviceController dc = connect(1, 0x14);
        dc.setChannelOn(503, 1);
        // A button goes to the DAW as a zone select (controller 0x0F) followed by a port message
        // (controller 0x2F), the same pair the feedback test sends.
        expectDaw(0xB0, 0x0F, 14);
        expectDaw(0xB0, 0x2F, 0x44);
        dc.setPairCommand(2, 413);
        expectDaw(0xB0, 0x02, 103);
        expectDaw(0xB0, 0x22, 0x10);
        // V-pot 0 and the jog wheel (13), as a surface sends them
        dc.setChannelOnce(0, 1);
        // The test expects a step of +1 as 0x41 and a step of -1 as 0x01.
        expectDaw(0xB0, 0x40, 0x41);
        dc.setChannelOnce(0, -1);
        expectDaw(0xB0, 0x40, 0x01);
        dc.setChannelOnce(13, 1);
        expectDaw(0xB0, 0x0D, 0x41);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private void dawSends(int... values) throws Exception {
        byte[] b = bytes(values);
        daw.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), appPort));
    }

    private byte[] dawReceives() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        daw.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    private void expectDaw(int... values) throws Exception {
        assertArrayEquals(bytes(values), dawReceives());
    }

    /** Skips other messages until a Mackie sysex with this command byte arrives. */
    private byte[] expectDawSysex(int command) throws Exception {
        while (true) {
            byte[] b = dawReceives();
            // b[5] is the command byte after F0, the header bytes 00 00 66 and the device id;
            // shorter packets and other messages are skipped.
            if (b.length > 6 && (b[0] & 0xFF) == 0xF0 && b[5] == command) return b;
        }
    }

    /** Waits for an event that starts with the given text, skipping others. */
    private void expectEvent(String start) throws Exception {
        // The three-second deadline covers all skipped events together, not each poll; poll
        // returns null once it passes.
        long end = System.currentTimeMillis() + 3000;
        String e;
        while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (e.startsWith(start)) return;
        }
        fail("no event " + start);
    }

    /**
     * Each callback becomes a string of a tag and its arguments; the tags, such as time for
     * onTextReceived and text for onTextSent, are what expectEvent matches by prefix.
     */
    private class Recorder implements DeviceListener {
        public void onEvent(int eventId, int val) { events.add("event " + eventId + " " + val); }
        public void onChannelChanged(int ch, int status, int color) { events.add("pot " + ch + " " + status + " " + color); }
        public void onCommandSent(int command, int val) { events.add("command " + command + " " + val); }
        public void onRangeChanged(int ch, int range) { events.add("range " + ch + " " + range); }
        public void onChannelSet(int ch, int command, int val) { events.add("channel " + ch + " " + command + " " + val); }
        public void onTextCommand(int topLabel, int bottomLabel, String message) { events.add("status " + message); }
        public void onValuesReceived(int[] cchMap) { events.add("meters " + Arrays.toString(cchMap)); }
        public void onTextReceived(CharBuffer buff) { events.add("time " + buff); }
        public void onToggle(int ch, boolean muteEngaged, int val) { events.add("toggle " + ch); }
        public void onLevelChanged(int ch, int chVol) { events.add("level " + ch + " " + chVol); }
        public void onTextSent(int byteUsed, int byteDivisor, String msg) { events.add("text " + byteUsed + " " + byteDivisor + " " + msg); }
        public void onModeChanged(int newCount, int refState) { events.add("touch " + newCount + " " + refState); }
        public void onChannelsChanged(int numChans) { events.add("jog " + numChans); }
        public void onValue(int ch, int val) { events.add("value " + ch + " " + val); }
    }
}

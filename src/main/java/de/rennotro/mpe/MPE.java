package de.rennotro.mpe;

import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Vector;

/**
 * MPE generator of the lower zone: channel 1 is the master channel, channels 2 to 16 the member
 * channels. Each finger that goes down gets the free member channel released longest ago (or,
 * with none free, the channel of the oldest note) and sends its bend, slide controller and
 * pressure there before the note-on. Moving the finger sideways bends the note by the semitones
 * it travelled (an octave width is twelve), its y on the key sets the slide controller and its
 * contact size the pressure. Lifting it sends the note-off and frees the channel.
 */
public class MPE implements MPEGenerator {

	/** Bend ranges in semitones, by index of the bend range setting. */
	public static int[] bendRanges = {2, 4, 8, 12, 24, 48, 96};

	/**
	 * The touch of one held note in view pixels: left/top where the finger went down,
	 * right/bottom where it is now. status is 1 while the bend stands at the end of its range.
	 */
	public static class MPERect extends RectF {
		public int ownerId, status, pointerId;
		public float pressure;
	}

	private static class Voice {
		int pointer, note, channel, keyHeight, lastBend = -1, lastSlide = -1, lastPressure = -1;
		float x0, octaveWidth;
		long started;
		MPERect rect;
	}

	private byte[] bendSetup, slideSetup, pressureSetup;
	private final float bendScale, slideScale, pressureScale, snap;
	private final int debug;
	private MPEListener listener;
	private int bendRange = 48, memberCount = 15;
	private final Voice[] voices = new Voice[16];
	private final long[] freedAt = new long[16];
	private long clock;
	private final int[][] rpn = new int[16][2];
	private final Vector<MPERect> rects = new Vector<MPERect>();

	/**
	 * @param setup {bend status, maximum LSB, maximum MSB}, {controller status, controller,
	 *  maximum} and the pressure: {0xD0, inverted, start value} for channel pressure, {0xA0,
	 *  inverted} for poly pressure or null for none
	 * @param params scale of the bend, of the slide and of the pressure (0 counts as 1), then
	 *  how far a bend is pulled to the nearest semitone (0 not, 1 fully)
	 * @param debug 1 logs every message
	 */
	public MPE(byte[][] setup, float[] params, int debug) {
		bendSetup = setup[0];
		slideSetup = setup[1];
		pressureSetup = setup.length > 2 ? setup[2] : null;
		bendScale = params.length > 0 && params[0] > 0 ? params[0] : 1f;
		slideScale = params.length > 1 && params[1] > 0 ? params[1] : 1f;
		pressureScale = params.length > 2 && params[2] > 0 ? params[2] : 1f;
		snap = params.length > 3 ? Math.max(0f, Math.min(1f, params[3])) : 0f;
		this.debug = debug;
	}

	public void setListener(MPEListener l) {
		listener = l;
	}

	/**
	 * The aftertouch setting: 0 and 1 channel pressure, 2 and 3 poly pressure (1 and 3
	 * inverted), others none.
	 */
	public synchronized void setAftertouchMode(int mode) {
		if (mode < 2) pressureSetup = new byte[] {(byte)0xD0, (byte)mode, 0};
		else if (mode < 4) pressureSetup = new byte[] {(byte)0xA0, (byte)(mode - 2)};
		else pressureSetup = null;
	}

	@Override
	public MPERect getTouchPoint(MotionEvent ev, int pointerIndex, int[] screenOffset, int radiusPx, int viewId) {
		MPERect r = new MPERect();
		float x = ev.getX(pointerIndex) - screenOffset[0], y = ev.getY(pointerIndex) - screenOffset[1];
		r.set(x, y, x, y);
		r.ownerId = viewId;
		r.pointerId = ev.getPointerId(pointerIndex);
		float size = ev.getTouchMajor(pointerIndex);
		// Screens without a contact size report only their pressure.
		r.pressure = size > 0 && radiusPx > 0 ? Math.min(1f, size / radiusPx) : Math.min(1f, ev.getPressure(pointerIndex));
		return r;
	}

	@Override
	public synchronized Vector<MPERect> update(int[] keyData, MPERect touch, int pointerId) {
		if (keyData == null) {
			for (int ch = 1; ch < 16; ch++) {
				if (voices[ch] != null && (pointerId < 0 || voices[ch].pointer == pointerId)) release(ch);
			}
		} else if ((keyData[1] == 2 || keyData[1] == 3) && touch != null) {
			// A finger still held here lost its up event.
			for (int ch = 1; ch < 16; ch++) {
				if (voices[ch] != null && voices[ch].pointer == touch.pointerId) release(ch);
			}
			start(keyData, touch);
		} else if (keyData[1] == 4) {
			for (int ch = 1; ch < 16; ch++) {
				if (voices[ch] != null && voices[ch].pointer == pointerId) {
					move(voices[ch], keyData, touch);
					break;
				}
			}
		}
		return new Vector<MPERect>(rects);
	}

	@Override
	public synchronized void processData(byte[] data) {
		if (data != null) track(data);
	}

	@Override
	public synchronized void sendMessage(byte[] msg) {
		if (msg == null || msg.length == 0) return;
		track(msg);
		send(msg);
	}

	private void start(int[] keyData, MPERect touch) {
		Voice v = new Voice();
		v.channel = allocate();
		v.pointer = touch.pointerId;
		v.note = keyData[0];
		v.x0 = keyData[2];
		v.octaveWidth = Math.max(1, keyData[5]);
		v.keyHeight = Math.max(1, keyData[7]);
		v.started = ++clock;
		v.rect = touch;
		voices[v.channel] = v;
		rects.add(touch);
		move(v, keyData, touch);
		send((byte)(0x90 | v.channel), (byte)v.note, (byte)Math.max(1, Math.min(127, keyData[4])));
	}

	private void move(Voice v, int[] keyData, MPERect touch) {
		if (touch != null) {
			v.rect.right = touch.right;
			v.rect.bottom = touch.bottom;
			v.rect.pressure = touch.pressure;
		}

		float semis = (keyData[2] - v.x0) * 12f / v.octaveWidth * bendScale;
		semis += (Math.round(semis) - semis) * snap;
		int maxBend = (bendSetup[1] & 0x7f) | (bendSetup[2] & 0x7f) << 7;
		int bend = Math.round(8192 + semis / bendRange * 8192);
		v.rect.status = bend <= 0 || bend >= maxBend ? 1 : 0;
		bend = Math.max(0, Math.min(maxBend, bend));
		if (bend != v.lastBend) {
			v.lastBend = bend;
			send((byte)((bendSetup[0] & 0xf0) | v.channel), (byte)(bend & 0x7f), (byte)(bend >> 7));
		}

		int slideMax = slideSetup[2] & 0x7f;
		int slide = Math.max(0, Math.min(slideMax, Math.round((float)keyData[3] / v.keyHeight * slideMax * slideScale)));
		if (slide != v.lastSlide) {
			v.lastSlide = slide;
			send((byte)((slideSetup[0] & 0xf0) | v.channel), slideSetup[1], (byte)slide);
		}

		if (pressureSetup == null) return;
		int pressure = Math.max(0, Math.min(127, Math.round(v.rect.pressure * 127 * pressureScale)));
		if (pressureSetup[1] != 0) pressure = 127 - pressure;
		if (pressure == v.lastPressure) return;
		v.lastPressure = pressure;
		if ((pressureSetup[0] & 0xf0) == 0xA0) send((byte)(0xA0 | v.channel), (byte)v.note, (byte)pressure);
		else send((byte)(0xD0 | v.channel), (byte)pressure);
	}

	private void release(int ch) {
		Voice v = voices[ch];
		voices[ch] = null;
		freedAt[ch] = ++clock;
		rects.remove(v.rect);
		send((byte)(0x80 | ch), (byte)v.note, (byte)0);
	}

	private int allocate() {
		int best = -1;
		for (int ch = 1; ch <= memberCount; ch++) {
			if (voices[ch] == null && (best < 0 || freedAt[ch] < freedAt[best])) best = ch;
		}
		if (best > 0) return best;
		for (int ch = 1; ch <= memberCount; ch++) {
			if (best < 0 || voices[ch].started < voices[best].started) best = ch;
		}
		release(best);
		return best;
	}

	/**
	 * Follows the RPN data entries: RPN 0 on a member channel is the bend range, RPN 6 on the
	 * master channel the number of member channels. An RPN counts as 0 until one is selected.
	 */
	private void track(byte[] m) {
		if (m.length < 3 || (m[0] & 0xf0) != 0xB0) return;
		int ch = m[0] & 0x0f, value = m[2] & 0x7f;
		if (m[1] == 101) rpn[ch][0] = value;
		else if (m[1] == 100) rpn[ch][1] = value;
		else if (m[1] == 6 && rpn[ch][0] == 0) {
			if (rpn[ch][1] == 0 && ch > 0 && value > 0) bendRange = value;
			else if (rpn[ch][1] == 6 && ch == 0) {
				memberCount = Math.max(1, Math.min(15, value));
				for (int i = memberCount + 1; i < 16; i++) {
					if (voices[i] != null) release(i);
				}
			}
		}
	}

	private void send(byte... msg) {
		if (debug > 0) Log.d("MPE", java.util.Arrays.toString(msg));
		if (listener != null) listener.onMpeMessage(msg);
	}
}

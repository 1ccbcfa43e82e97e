/*
 * Implements one channel strip of an on-screen control surface as a view that works in two modes.
 * When active, each control rewrites its own MIDI message template, built from the control
 * elements of an XML node in setMIDINode, and sends it through the surface's output device. When
 * inactive, the same gestures call channel-state, command and pair methods on the surface's
 * keyboardSurface listener, and button function modes choose among them. bindToSurface wires the
 * fader, encoder and buttons to listeners, ORs the strip index into channel-message status bytes
 * and sizes the text, so sending and touch handling expect it to have run first. Touches reach
 * controls through dispatchTouch, which lets the fader, encoder or button a pointer went down on
 * keep receiving that pointer until it goes up. A shared count bitmask tracks held buttons and
 * reports the first press and the last release to the surface.
 */
package de.rennotro.cs;

import android.content.Context;
import android.graphics.Typeface;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.device.protocol.DeviceController;
import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.TouchHelper;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.android.widget.music.TabletLevelMeter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One strip of the control surface: fader, encoder, four buttons, a level meter and two text
 * lines. Each of the seven control ids (0 encoder, 1 encoder push, 2-5 buttons, 6 fader) owns a
 * message template that is rewritten in place and sent. When active is set (MIDI mode), controls send those
 * raw templates; otherwise they drive the device controller.
 */
public class ControlSurfaceChannel extends ControllerChannel implements ControlListener {
	/**
	 * Owning surface, set in bindToSurface; it supplies the output device, the keyboardSurface
	 * listener, preferences and state-flag updates.
	 */
	protected ControlSurface surface;
	/**
	 * layoutApplied makes applyTextLayout run once; armHeld and selectHeld record whether arm and
	 * edit are held so a later return to mode 0 can relight them; mainThreadFallback, once set,
	 * routes every later send through sendAsync.
	 */
	private boolean layoutApplied, armHeld, selectHeld, meterTextMode, encoderTouched, toggleState, demoMode, untitled, editing, mainThreadFallback;
	/**
	 * encoderVelocity (0 to 3) multiplies encoder steps by 1, 2, 4 or 8; encoderResolution comes
	 * from encoder touch ids with bit 0x10 set and, when above 1, scales the multiplied step back
	 * down.
	 */
	private int encoderVelocity, encoderResolution;
	protected String title, subtitle;
	/**
	 * Upper and lower text shown on untitled strips after a fader or encoder send in active mode;
	 * cleared whenever a title or subtitle is set.
	 */
	private String cachedLowerText, cachedUpperText;
	/**
	 * Time of the last channel activation in demo mode; sendValue stops sending once more than
	 * 300000 ms, five minutes, have passed since it.
	 */
	protected long lastActivityTime;

	/**
	 * Ids of TitledButton children, collected in onLayout, that findViewAt2 checks first when
	 * hit-testing.
	 */
	private int[] buttonIds;
	protected String upperText, lowerText;
	protected TextView upperTextView, lowerTextView, spreaderTextView;
	/**
	 * Function mode per button, indexed 0 arm, 1 solo, 2 mute, 3 edit; the low nibble picks a
	 * function label, and a nonzero nibble makes handleButtonPress call dispatchFunction instead
	 * of setting the plain channel state.
	 */
	private int[] buttonModes = new int[4];

	/**
	 * Thirteen text-meter strings built lazily by initMeterLabels and indexed by meter level 0 to
	 * 12.
	 */
	protected String[] meterLabels;
	/**
	 * Text sizes in scaled points: applyTextLayout rewrites defaultTextSize, and meterTextSize is
	 * the largest size at which the fullest meter string fits the width of seven digits.
	 */
	protected float defaultTextSize = 24f;
	protected float meterTextSize = 14f;
	/**
	 * Component captured by each pointer id, so moves and the final up reach the control the
	 * pointer went down on even after it leaves that control; pointer ids 0 to 11 fit.
	 */
	protected MultitouchComponent[] activeTouchTargets = new MultitouchComponent[12];

	public ControlSurfaceChannel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ControlSurfaceChannel(Context context) {
		this(context, null);
	}

	/**
	 * Fetches the keyboardSurface listener from the surface again and resizes fader and encoder to
	 * its channel maximum; each resize has its own try so a missing encoder does not stop the
	 * fader.
	 */
	private void getController() {
		listener = surface.keyboardSurface;
		try {
			this.fader.setMaximum(listener.getMaxChannel());
		} catch (Exception re) {}
		try {
			this.encoder.setMaximum(listener.getMaxChannel());
		} catch (Exception re) {}
	}

	/**
	 * Sizes the two text lines and the spreader text once, in one of three branches: landscape
	 * widths other than 1280 dp scale 24 by width over 1280 px, portrait widths other than 800 dp
	 * or a nondefault portrait_layout scale a layout base by width over 800 px, and anything else
	 * keeps 24. Each branch divides by the system font scale.
	 */
	private void applyTextLayout() {
		if(layoutApplied)
			return;

		// portrait_layout is stored as a string preference; 0 is the default and 1 to 3 change the
		// portrait base size below.
		int writeMode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("portrait_layout", "0"));

		Typeface tf = ObjectTunnel.getTypeface(context, 2);
		upperTextView.setTypeface(tf);
		lowerTextView.setTypeface(tf);
		((TextView)findViewById(ViewIds.ch_text_spreader)).setTypeface(tf);

		// Portrait means the screen is narrower than tall; the branches compare the width in dp
		// with 1280 for landscape and 800 for portrait.
		boolean isPortrait = context.getResources().getDisplayMetrics().widthPixels < context.getResources().getDisplayMetrics().heightPixels;

		int width = context.getResources().getDisplayMetrics().widthPixels;
		float density = context.getResources().getDisplayMetrics().density;
		float textSize = 24;
		boolean nonStandardSize = false;

		// Example: an 800 px landscape screen at density 1.0 gives 800/1280*24/1 = 15, and because
		// it is at most 800 px wide at density 1 or less, the two text lines get 14.
		if(!isPortrait && width/density != 1280) {
			textSize = width/1280f * 24 / density;
			try {
				// setTextSize works in scaled points, so dividing by fontScale cancels the system
				// font size setting, which would otherwise enlarge the computed size a second
				// time.
				float systemFontScale = context.getResources().getConfiguration().fontScale;
				if(systemFontScale != 1.0f)
					textSize *= 1f/systemFontScale;
			} catch(Exception e) {}

			if(width <= 800 && density <= 1.0) {
				upperTextView.setTextSize(textSize-1);
				lowerTextView.setTextSize(textSize-1);
			} else {
				upperTextView.setTextSize(textSize);
				lowerTextView.setTextSize(textSize);
			}
			((TextView)findViewById(ViewIds.ch_text_spreader)).setTextSize(textSize);
			defaultTextSize = textSize;

			nonStandardSize = true;
		} else if(isPortrait && (width/density != 800 || writeMode != 0)) {
			int tsize = 24;
			if(writeMode == 1 || writeMode == 2)
				tsize = 18;
			else if(writeMode == 3) {
				// Layout 3 uses 27 at density 2 on widths up to 800 px and 28 otherwise; density
				// 1.5 or less on widths up to 600 px then overrides this with 26.
				tsize = density == 2 && width <= 800 ? 27 : 28;
				if(density <= 1.5 && width <= 600)
					tsize = 26;
			}

			textSize = tsize * (width/800f)/density;

			try {
				float systemFontScale = context.getResources().getConfiguration().fontScale;
				if(systemFontScale != 1.0f)
					textSize *= 1f/systemFontScale;
			} catch(Exception e) {}
			// Very small portrait screens, at most 480 px at density 1 or less, get one size less
			// for the two text lines; the spreader keeps the computed size.
			if(width <= 480 && density <= 1.0) {
				upperTextView.setTextSize(textSize-1);
				lowerTextView.setTextSize(textSize-1);
			} else {
				upperTextView.setTextSize(textSize);
				lowerTextView.setTextSize(textSize);
			}
			((TextView)findViewById(ViewIds.ch_text_spreader)).setTextSize(textSize);
			defaultTextSize = textSize;

			nonStandardSize = true;
		}

		// Used when the screen matches the reference width: 24 divided by the font scale, e.g.
		// fontScale 1.2 gives 20.
		if(!nonStandardSize){
			textSize = 24;
			try {
				float systemFontScale = context.getResources().getConfiguration().fontScale;
				if(systemFontScale != 1.0f)
					textSize = 1f/systemFontScale * 24;
			} catch(Exception e) {}
			upperTextView.setTextSize(textSize);
			lowerTextView.setTextSize(textSize);
			((TextView)findViewById(ViewIds.ch_text_spreader)).setTextSize(textSize);
			defaultTextSize = textSize;
		}

		// The sample string is the last meter label, measured against seven digits at the current
		// size; fitTextSize restores lowerTextView to defaultTextSize afterwards.
		meterTextSize = fitTextSize(lowerTextView, "1234567", "\u25a0\u25a0\u25a0\u25a0\u25a0\u25a4");

		// Set last, so an exception from a view lookup above leaves the layout to be tried again
		// on the next bind.
		layoutApplied = true;
	}

	/**
	 * Writes val into the sysex template of control hwin at the place and in the format given by
	 * routing[hwin]: element 0 enables it, element 1 is the byte index, element 2 packs the value
	 * kind in bits 0 to 2 and the format in bits 3 to 6. Kind 0 writes an absolute value, 1 an
	 * on/off code, 2 and 3 step the stored field up or down by one; any other kind returns at
	 * once. The result is then copied into matching templates of other controls.
	 */
	private void writeMidiValue(int hwin, int val) {
		byte byte1, mht;

		if(this.routing[hwin][0] > 0) {
			byte1 = this.routing[hwin][1]; 									// index of the value byte in the message
			mht = this.routing[hwin][2];
			int index = 0;													// index of a second value byte, if any
			// Example: a routing byte of 0x09 gives kind 1 (on/off) and format 1.
			int type = mht & 0x07;
			int vt = (mht & 0x78)>>3;

			if(type == 0) {								// absolute value
				switch(vt) {
				case 0:									// 7 bits
					this.messageTemplates[hwin][0][byte1] = (byte) (val & 0x7F);
					break;
				// Two-byte formats split val into 7-bit halves, e.g. 300 gives low 44 and high 2;
				// the length check skips the write when the second byte would land on the last
				// template byte.
				case 1:									// lsb, msb
					if(byte1 > this.messageTemplates[hwin][0].length-3)
						break;

					this.messageTemplates[hwin][0][byte1] = (byte) (val & 0x7F);
					index = byte1+1;
					this.messageTemplates[hwin][0][index] = (byte) ((val >> 7) & 0x7F);
					break;
				case 2:									// msb, lsb
					if(byte1 > this.messageTemplates[hwin][0].length-3)
						break;

					this.messageTemplates[hwin][0][byte1] = (byte) ((val >> 7) & 0x7F);
					index = byte1+1;
					this.messageTemplates[hwin][0][index] = (byte) (val & 0x7F);
					break;
				// Spaced formats put the second half two bytes after the first, so they need one
				// more byte of room.
				case 3:									// lsb, msb with one byte between
					if(byte1 > this.messageTemplates[hwin][0].length-4)
						break;

					this.messageTemplates[hwin][0][byte1] = (byte) (val & 0x7F);
					index = byte1+2;
					this.messageTemplates[hwin][0][index] = (byte) ((val >> 7) & 0x7F);
					break;
				case 4:									// msb, lsb with one byte between
					if(byte1 > this.messageTemplates[hwin][0].length-4)
						break;

					this.messageTemplates[hwin][0][byte1] = (byte) ((val >> 7) & 0x7F);
					index = byte1+2;
					this.messageTemplates[hwin][0][index] = (byte) (val & 0x7F);
					break;
				// Nibble formats keep the other half of the existing byte, e.g. val 5 written into
				// 0x03 as the high nibble gives 0x53.
				case 5:									// 4 bits, high nibble
					this.messageTemplates[hwin][0][byte1] = (byte) (((val & 0x0F) << 4) | (this.messageTemplates[hwin][0][byte1] & 0x0F));
					break;
				case 6:									// 4 bits, low nibble
					this.messageTemplates[hwin][0][byte1] = (byte) ((val & 0x0F) | (this.messageTemplates[hwin][0][byte1] & 0xF0));
					break;
				// The 3-bit form masks val to 0 to 7 but places it in the high nibble like format
				// 5.
				case 7:									// 3 bits, high nibble
					this.messageTemplates[hwin][0][byte1] = (byte) (((val & 0x07) << 4) | (this.messageTemplates[hwin][0][byte1] & 0x0F));
					break;
				}
			} else if(type == 1) {						// on / off
				// val counts as on when it is 1 or reaches the control's maximum level: format 0
				// writes 127 or 1, format 1 writes 65 for on and 63 for off, and format 2 writes
				// 65 or 1.
				if(vt == 0)
					this.messageTemplates[hwin][0][byte1] = (byte) (val == 1 || val >= maxLevels[hwin] ? 127 : 1);
				else if(vt == 1)
					this.messageTemplates[hwin][0][byte1] = (byte) (val != 1 && val < maxLevels[hwin] ? 63 : 65);
				else if(vt == 2)
					this.messageTemplates[hwin][0][byte1] = (byte) (val == 1 || val >= maxLevels[hwin] ? 65 : 1);
			} else if(type == 2) {						// increment
				// Increment stops at the maximum maxValueOf gives for the format; nibble formats
				// compare and step only their own field and keep the other nibble.
				int max = ControllerChannel.maxValueOf(vt);
				switch(vt) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					if(this.messageTemplates[hwin][0][byte1] < max)
						this.messageTemplates[hwin][0][byte1]++;
					break;
				case 5:
				case 7:
					if(this.messageTemplates[hwin][0][byte1] >> 4 < max)
						this.messageTemplates[hwin][0][byte1] = (byte) (((this.messageTemplates[hwin][0][byte1] >> 4) + 1) << 4 | (this.messageTemplates[hwin][0][byte1] & 0x0F));
					break;
				case 6:
					if((this.messageTemplates[hwin][0][byte1] & 0x0F) < max)
						this.messageTemplates[hwin][0][byte1] = (byte) (((this.messageTemplates[hwin][0][byte1] & 0x0F) + 1) | (this.messageTemplates[hwin][0][byte1] & 0xF0));
					break;
				}
			} else if(type == 3) {						// decrement
				// Decrement mirrors the increment and stops at zero.
				switch(vt) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					if(this.messageTemplates[hwin][0][byte1] > 0)
						this.messageTemplates[hwin][0][byte1]--;
					break;
				case 5:
				case 7:
					if(this.messageTemplates[hwin][0][byte1] >> 4 > 0)
						this.messageTemplates[hwin][0][byte1] = (byte) (((this.messageTemplates[hwin][0][byte1] >> 4) - 1) << 4 | (this.messageTemplates[hwin][0][byte1] & 0x0F));
					break;
				case 6:
					if((this.messageTemplates[hwin][0][byte1] & 0x0F) > 0)
						this.messageTemplates[hwin][0][byte1] = (byte) (((this.messageTemplates[hwin][0][byte1] & 0x0F) - 1) | (this.messageTemplates[hwin][0][byte1] & 0xF0));
					break;
				}
			} else
				return;

			// index stays 0 for single-byte formats, so no second byte is copied.
			propagateToOthers(hwin, byte1, this.messageTemplates[hwin][0][byte1], index, index > 0 ? this.messageTemplates[hwin][0][index] : (byte) 0);
		}
	}

	/**
	 * Handles a press or release (val) from one of the four buttons, identified by view id. In
	 * active mode it sends that button's template with its maximum level or 0 and returns;
	 * otherwise a nonzero function nibble routes through dispatchFunction, and mode 0 sets
	 * channel-state bit 1, 2, 4 or 8 for arm, solo, mute and select. Returns false only when no
	 * listener can be obtained.
	 */
	private boolean handleButtonPress(int id, int val) {
		// The listener may be unset when events arrive before bindToSurface; one retry through
		// getController is made before giving up.
		if(listener == null)
			getController();

		if(listener == null)
			return false;

		if(id == ViewIds.ch_arm) {
			if(active) {
				this.sendValue(2, val > 0
						? maxLevels[2]
								: 0);
				return true;
			} else if((buttonModes[0]&0x0F) > 0)
				dispatchFunction(buttonModes[0], val);
			else
				listener.setChannelState(lastValue, 1, val);

		} else if(id == ViewIds.ch_solo) {
			if(active) {
				this.sendValue(3, val > 0
						? maxLevels[3]
								: 0);
				return true;
			} else if((buttonModes[1]&0x0F) > 0)
				dispatchFunction(buttonModes[1], val);
			else
				listener.setChannelState(lastValue, 2, val);

		} else if(id == ViewIds.ch_mute) {
			if(active) {
				this.sendValue(4, val > 0
						? maxLevels[4]
								: 0);
				return true;
			} else if((buttonModes[2]&0x0F) > 0)
				dispatchFunction(buttonModes[2], val);
			else
				listener.setChannelState(lastValue, 4, val);

		} else if(id == ViewIds.ch_select) {
			if(active) {
				this.sendValue(5, val > 0
						? maxLevels[5]
								: 0);
				return true;
			} else if((buttonModes[3]&0x0F) > 0)
				dispatchFunction(buttonModes[3], val);
			else
				listener.setChannelState(lastValue, 8, val);
		}
		return true;
	}

	/**
	 * Runs the button function whose code is function, a full mode value such as 33 (0x21, whose
	 * low nibble 1 picks the label). Codes 33 to 38 set further channel-state bits for this strip,
	 * 39 sends a bracketed command sequence on press, 40 and 41 nudge channel 12 eight times from
	 * a background thread, and 42 passes val to command 540. Other codes do nothing.
	 */
	private void dispatchFunction(int function, int val) {
		if(listener == null)
			getController();

		switch(function) {

		case 33:
			listener.setChannelState(lastValue, 8, val);
			break;
		case 34:
			listener.setChannelState(lastValue, 16, val);
			break;
		case 35:
			listener.setChannelState(lastValue, 64, val);
			break;
		case 36:
			listener.setChannelState(lastValue, 128, val);
			break;
		case 37:
			listener.setChannelState(lastValue, 256, val);
			break;
		case 38:
			listener.setChannelState(lastValue, 1024, val);
			break;
		case 39:
			// Acts only on press; command 471 plus the strip index is pulsed between two pulses of
			// command 470, after clearPending and before commitChanges.
			if(val == 0) break;

			listener.clearPending();

			listener.setCommandState(470, 1);
			listener.setCommandState(470, 0);

			listener.setCommandState(lastValue + 471, 1);
			listener.setCommandState(lastValue + 471, 0);

			listener.setCommandState(470, 1);
			listener.setCommandState(470, 0);

			listener.commitChanges();
			break;
		case 40:
		case 41:
			// sign is -1 for code 40 and +1 for code 41.
			final int sign = function == 40 ? -1 : 1;

			// eight steps, 30 ms apart
			Runnable runnable = new Runnable(){
				@Override
				public void run() {
					for(int i=0; i<8; i++) {
						listener.setChannelOnce(12, sign);
						try {
							Thread.sleep(30);
						} catch(InterruptedException ie) {}
					}
				}
			};
			(new Thread(runnable)).start();
			break;
		case 42:
			listener.setCommandState(540, val);
			break;
		}
	}

	/**
	 * Drops the output device so the next sendValue fetches it again from the surface.
	 */
	public void releaseDevice() {
		this.device = null;
	}

	/**
	 * Writes value into the outgoing template of control id and sends it. (N)RPN templates go out
	 * as a series of three-byte controller messages, sysex templates are filled through
	 * writeMidiValue and dropped if a data byte has its top bit set, and fader or encoder channel
	 * messages are not resent when the value leaves the template unchanged. Exceptions are printed
	 * unless there is no device and ObjectTunnel.suppressErrors is set.
	 */
	protected void sendValue(int id, int value) {
		// In demo mode sending stops five minutes after the last activation recorded by
		// setChannelActive.
		if(demoMode && System.currentTimeMillis()-lastActivityTime > 300000L)
			return;

		// A control with no template, e.g. one absent from the XML node, sends nothing.
		if(this.messageTemplates[id][0] == null)
			return;

		try {
			// The device is fetched lazily from the surface and kept until releaseDevice.
			if(this.device == null)
				this.device = surface.getOutputDevice();

			int msgType = this.messageTemplates[id][0][0] & 0xF0;

			// (N)RPN: sent as a sequence of controller messages
			if(msgType == 0xB0 && this.messageTemplates[id][0].length > 3 &&
					(this.messageTemplates[id][0][1] == 0x65 || this.messageTemplates[id][0][1] == 0x63)) {
				// Byte 5 holding 0x60 or 0x61 marks a data increment or decrement template: the
				// value only chooses between them, below 0x40 giving 0x60, and byte 6 carries a
				// step of 1.
				if(this.messageTemplates[id][0][5] != 0x60 && this.messageTemplates[id][0][5] != 0x61) {
					// An 11-byte template carries only the data-entry MSB: buttons (ids 2 to 5)
					// send 0 or 0x41, unflagged controls the low seven bits of value, and flagged
					// controls switch byte 5 between controllers 0x06 and 0x26 by relativeMode.
					if(this.messageTemplates[id][0].length == 11) {
						if(id >= 2 && id <= 5)
							this.messageTemplates[id][0][6] = (byte)(value <= 0
									? 0x00
											: 0x41);
						else if((this.flags & (1<<id)) == 0)
							this.messageTemplates[id][0][6] = (byte) (value & 0x7F);
						else {
							this.messageTemplates[id][0][5] = (byte)(this.relativeMode ? 0x26 : 0x06);
							this.messageTemplates[id][0][6] = (byte) (value & 0x7F);

							// value is folded into the 14-bit encoderValue or faderValue: relative
							// mode replaces the low seven bits, otherwise value becomes the high
							// part. E.g. faderValue 0x0105 with value 3 gives 0x0103 in relative
							// mode and 0x0185 otherwise.
							if(id == 0)
								this.encoderValue = this.relativeMode ? (this.encoderValue & 0x3F80) | (value & 0x7F) : (value << 7) | (this.encoderValue & 0x7F);
							else if(id == 6)
								this.faderValue = this.relativeMode ? (this.faderValue & 0x3F80) | (value & 0x7F) : (value << 7) | (this.faderValue & 0x7F);
						}
					} else if(id >= 2 && id <= 5) {
						// Longer templates carry MSB and LSB: buttons send 0x41 or 0 with a zero
						// LSB, other controls split value, e.g. 1000 gives MSB 7 and LSB 104.
						this.messageTemplates[id][0][6] = (byte)(value <= 0
								? 0x00
										: 0x41);
						this.messageTemplates[id][0][8] = 0x00;
					} else {
						this.messageTemplates[id][0][6] = (byte) ((value >> 7) & 0x7F);
						this.messageTemplates[id][0][8] = (byte) (value & 0x7F);
					}
				} else {
					this.messageTemplates[id][0][5] = (byte)(value < 0x40 ? 0x60 : 0x61);
					this.messageTemplates[id][0][6] = 0x01;
				}
				// buffer is a reused message whose first byte is the shared status; each pass
				// overwrites its two data bytes.
				this.buffer[0] = this.messageTemplates[id][0][0];
				// Byte pairs after the status byte are sent one message each: an 11-byte template
				// gives five messages and any other length six, which reads bytes up to index 12.
				int len = this.messageTemplates[id][0].length == 11 ? 5 : 6;

				for(int i=0; i<len; i++) {
					this.buffer[1] = this.messageTemplates[id][0][i*2+1];
					this.buffer[2] = this.messageTemplates[id][0][i*2+2];
					sendMidiBytes(this.buffer);
				}
				return;
			}

			// Buttons and the encoder push (ids 1 to 5) send on every call: channel messages of
			// three or more bytes take value in byte 2, and sysex ones go through writeMidiValue
			// when routed.
			if(id != 6 && id != 0) {
				if((this.messageTemplates[id][0][0] & 0xFF) < 0xF0 && this.messageTemplates[id][0].length > 2)
					this.messageTemplates[id][0][2] = (byte)(value & 0x7F);
				else if((this.messageTemplates[id][0][0] & 0xFF) == 0xF0) {
					if(this.routing[id][0] > 0)
						writeMidiValue(id, value);

					// drop sysex messages that carry a status byte within their data
					for(int i=1; i<this.messageTemplates[id][0].length-1; i++)
						if((this.messageTemplates[id][0][i] & 0xF0) >= 0x80) {
							DebugLog.logBytes(-1, id + " dropping invalid sysex ", this.messageTemplates[id][0]);
							return;
						}
				}
			} else {
				int type = this.messageTemplates[id][0][0] & 0xF0;

				if(type == 0x80 || type == 0x90) {                         // note off / on
					// Note messages on the fader or encoder act as a switch: velocity 65 above
					// half the maximum level, 1 at or below it; an unchanged velocity is not
					// resent.
					byte state = (byte)(value <= maxLevels[id]/2 ? 1 : 65);
					if(this.messageTemplates[id][0][2] == state)
						return;

					this.messageTemplates[id][0][2] = state;
				} else if(type == 0xA0 || type == 0xB0) {                  // mono aftertouch + cc
					// Pitch-wheel emulation shifts a range below 127 up by half the gap so its
					// centre lands near 64, e.g. a maximum of 100 adds 13.
					if(this.fader.getPitchWheelEmulation()) {
						if(id == 6 && fader.getMaximum() < 0x7F)
							value += (0x7F-fader.getMaximum())/2;
						else if(id == 0 && encoder == null && maxLevels[0] != 0x7F)
							value += (0x7F-maxLevels[0])/2;
					}
					// An unchanged value returns without sending, so a held fader does not repeat
					// identical messages.
					if(this.messageTemplates[id][0][2] == (byte)(value & 0x7F))
						return;

					this.messageTemplates[id][0][2] = (byte)(value & 0x7F);
				} else if(type == 0xC0 || type == 0xD0) {                  // program change + channel pressure
					if(this.messageTemplates[id][0][1] == (byte)(value & 0x7F))
						return;

					this.messageTemplates[id][0][1] = (byte)(value & 0x7F);
				} else if(type == 0xE0) {                                  // pitch bend
					// In high-resolution mode value is a 10-bit number: its low three bits go to
					// the top of the LSB and the upper seven to the MSB, e.g. 1023 gives 0x70 and
					// 0x7F.
					if(this.highResolution) {
						this.messageTemplates[id][0][1] = (byte)((value & 0x07) << 4);
						this.messageTemplates[id][0][2] = (byte)((value & 0x3FF) >> 3);
					} else {
						if(this.fader.getPitchWheelEmulation()) {
							// Emulation centres ranges below 0x3FFC on 0x2000 by adding half the
							// gap to 0x4000, e.g. a maximum of 0x3000 adds 0x800.
							if(id == 6 && fader.getMaximum() < 0x3FFC)
								value += (0x4000-fader.getMaximum())/2;
							else if(id == 0 && encoder == null && maxLevels[0] < 0x3FFC)
								value += (0x4000-maxLevels[0])/2;
						}
						if(this.messageTemplates[id][0][2] == (byte)((value >> 7) & 0x7F) && this.messageTemplates[id][0][1] == (byte)(value & 0x7F))
							return;

						this.messageTemplates[id][0][2] = (byte)((value >> 7) & 0x7F);
						this.messageTemplates[id][0][1] = (byte)(value & 0x7F);
					}
				} else if(type != 0xF0 || (this.messageTemplates[id][0][0] & 0xFF) != 0xF0) {
					// Any other status byte: a channel message gets value in byte 2, and a routed
					// sysex template goes through writeMidiValue.
					if(this.messageTemplates[id][0][0] < 0xF0)
						this.messageTemplates[id][0][2] = (byte)(value & 0x7F);
				} else if(this.routing[id][0] > 0)
					writeMidiValue(id, value);
			}

			// The template itself is sent, so the bytes written above stay in it and serve as the
			// comparison for the next call.
			sendMidiBytes(this.messageTemplates[id][0]);

			// Untitled strips show the last fader or encoder message while not editing and not in
			// high resolution; with no encoder and the fader standing in for it, the encoder
			// template (id 0) is shown.
			if(!this.editing && (id == 0 || id == 6) && untitled && highResolution == false) {
				id = encoder == null && this.fallbackFader ? 0 : id;

				if((messageTemplates[id][0][0] & 0xF0) == 0xB0) {
					// Controller text is padded to a fixed width, e.g. controller 7 becomes "CC:7"
					// followed by three spaces.
					cachedUpperText = "CC:" + String.valueOf(messageTemplates[id][0][1]) + (((messageTemplates[id][0][1]&0xFF) < 10) ? "   " : ((messageTemplates[id][0][1]&0xFF) < 100) ? "  " : " ");
					cachedLowerText = "V: " + String.valueOf(messageTemplates[id][0][2]) + (((messageTemplates[id][0][2]&0xFF) < 10) ? "   " : ((messageTemplates[id][0][2]&0xFF) < 100) ? "  " : " ");
				} else if((messageTemplates[id][0][0] & 0xF0) == 0xE0) {
					cachedUpperText = "PB:" + String.valueOf((messageTemplates[id][0][0] & 0x0F)+1);
					// Pitch bend is rebuilt from MSB and LSB, e.g. 64 and 0 give 8192, shown as
					// "V: 8192"; values of 10000 and above drop the space.
					int pbv = (messageTemplates[id][0][2] << 7) | messageTemplates[id][0][1];
					cachedLowerText = ((pbv < 10000) ? "V: " : "V:") + String.valueOf(pbv);
				}
				updateLabels(cachedUpperText, cachedLowerText);
			}
		} catch(Exception e) {
			if(device == null && ObjectTunnel.suppressErrors)
				return;
			e.printStackTrace();
		}
	}

	/**
	 * Stores the function mode for button ID 0 to 3 and, outside active mode, applies it and
	 * retitles the button: nibble 0 uses the default name, one letter on mixer channels, otherwise
	 * the upper-cased function label. Other IDs are ignored; in active mode only the stored value
	 * changes, and setChannelActive reapplies the arm and edit modes when the strip leaves active
	 * mode.
	 */
	protected void setButtonMode(int ID, int value) {
		if(ID < 0 || ID > 3)
			return;

		buttonModes[ID] = value;

		if(active)
			return;

		boolean screenNames = this instanceof MixerChannel;

		if(ID == 0) {
			armButton.setButtonMode(value);

			armButton.setTitle((value & 0x0F) == 0
					? (screenNames ? "A" : "ARM")
							: ControlSurface.functionLabels[value & 0x0F].toUpperCase());

			// Returning arm to mode 0 while it is held relights it, because setButtonPressed does
			// not draw the held state while a function is assigned.
			if(value == 0 && armHeld)
				armButton.applyState(1, -1);

		} else if(ID == 1) {
			soloButton.setButtonMode(value);

			soloButton.setTitle((value & 0x0F) == 0
					? (screenNames ? "S" : "SOLO")
							: ControlSurface.functionLabels[value & 0x0F].toUpperCase());

		} else if(ID == 2) {
			muteButton.setButtonMode(value);

			muteButton.setTitle((value & 0x0F) == 0
					? (screenNames ? "M" : "MUTE")
							: ControlSurface.functionLabels[value & 0x0F].toUpperCase());

		} else if(ID == 3) {
			editButton.setButtonMode(value);
			String text;

			if((value & 0x0F) == 0)
				text = screenNames ? "E" : "EDIT";
			else
				text = ControlSurface.functionLabels[value & 0x0F].toUpperCase();

			// The locator function is shown with the strip number, e.g. strip index 2 gives
			// "LOC.3".
			if(text.equals("LOCATOR"))
				text = "LOC." + (lastValue+1);

			editButton.setTitle(text);

			if((value & 0x0F) == 0 && selectHeld)
				editButton.applyState(1, -1);
		}
	}

	/**
	 * Looks the encoder view up on first use; it stays null on layouts without one.
	 */
	protected Encoder getEncoder() {
		if(encoder == null)
			encoder = (Encoder)this.findViewById(ViewIds.ch_enc);
		return encoder;
	}

	/**
	 * Returns 0 before the strip is ready or when the meter is missing or fails.
	 */
	protected int getLevel() {
		if(!this.ready)
			return 0;

		int value = 0;

		try {
			value = (levelMeter).getLevel();
		} catch(Exception e) {}

		return value;
	}

	/**
	 * Outside active mode, shows id on the encoder and, when armed or touched, moves the fader's
	 * second parameter to the matching share of the channel maximum: low nibble 6 with maximum
	 * 1024 gives (6-1)*102.4 = 512.
	 */
	protected void showEncoderValue(int id, int value) {
		if(active)
			return;

		try	{
			encoder.setIndexedValue(id, 10);

			if(armed || encoderTouched)
				fader.setParameter(1, (int)(((id & 0x0F)-1) * (listener.getMaxChannel()/10f)));

		} catch (Exception e) {}
	}

	/**
	 * Moves the fader to val outside active mode unless the user is holding it; flag 256 forces
	 * the move. The encoder mirrors val when armed or touched.
	 */
	protected void applyFaderValue(int val, int flags) {
		if(active)
			return;

		try {
			if(!faderDown || (flags & 256) != 0)
				fader.setValue(val);
		} catch (Exception e) {}

		if(encoder != null && (armed || encoderTouched))
			encoder.setLevel(1, val, false);
	}

	/**
	 * Applies one numbered channel option: 0 fader jumps, 1 the offset read by fader touch and
	 * event handling, 2 button fill colours (skipped on mixer channels), 3 encoder acceleration 0
	 * to 3, 4 encoder sensitivity. Views are looked up here when still unset, and unknown params
	 * do nothing.
	 */
	protected void setChannelParam(int param, int value) {
		try {
			switch(param) {
			case 0: // fader jumps
				if(fader == null)
					fader = ((Fader)findViewById(ViewIds.ch_slider));
				fader.setAllowJumps(value > 0);
				break;
			case 1:
				// offset 1 makes a fader touch pulse channel-state bit 8, and offset 2 makes fader
				// event 16 do so; see the listeners in bindToSurface.
				offset = value;
				break;
			case 2: // button fill colours
				if(!(this instanceof MixerChannel)) {
					if(armButton == null)
						armButton = (TitledButton)findViewById(ViewIds.ch_arm);
					(armButton).setFillColor(value > 0 ? -9367283 : -1);

					if(soloButton == null)
						soloButton = (TitledButton)findViewById(ViewIds.ch_solo);
					(soloButton).setFillColor(value > 0 ? -13669336 : -1);

					if(muteButton == null)
						muteButton = (TitledButton)findViewById(ViewIds.ch_mute);
					(muteButton).setFillColor(value > 0 ? -7707639 : -1);
				}
				break;
			case 3: // encoder acceleration
				encoderVelocity = value;
				break;
			case 4:
				getEncoder().setSensitivity(1, value > 0);
				break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * text 0 or below targets the upper line and an absolute value of 1 the lower, so -1 changes
	 * both; color 0 or below deselects, 1 selects, and any value above 1 is used as the text
	 * colour.
	 */
	protected void setTextState(int text, int color) {
		if(text <= 0) {
			if(color <= 0)
				(upperTextView).setSelected(false);
			else if(color == 1)
				(upperTextView).setSelected(true);
			else
				(upperTextView).setTextColor(color);
		}
		if(Math.abs(text) == 1) {
			if(color <= 0)
				(lowerTextView).setSelected(false);
			else if(color == 1)
				(lowerTextView).setSelected(true);
			else
				(lowerTextView).setTextColor(color);
		}
	}

	/**
	 * Re-resolves the child views after each layout, except on mixer channels, and rebuilds the
	 * button id list used for hit-testing.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if(this instanceof MixerChannel)
			return;

		buttonIds = DebugLog.collectViewIds(this, "de.rennotro.android.widget.TitledButton");

		fader = ((Fader)findViewById(ViewIds.ch_slider));
		encoder = (Encoder)findViewById(ViewIds.ch_enc);

		editButton = ((TitledButton)findViewById(ViewIds.ch_select));
		armButton = ((TitledButton)findViewById(ViewIds.ch_arm));
		soloButton  = (TitledButton)findViewById(ViewIds.ch_solo);
		muteButton  = (TitledButton)findViewById(ViewIds.ch_mute);

		upperTextView = (TextView)findViewById(ViewIds.ch_text_upper);
		lowerTextView = (TextView)findViewById(ViewIds.ch_text_lower);
	}

	protected void setEditMode(boolean edit) {
		this.editing = edit;
	}

	/**
	 * Also sets ready, which gates meter updates and touches in the free version, and clears the
	 * meter when disabling; a missing view ends the remaining calls quietly through the catch.
	 */
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);

		try {
			this.ready = enable;
			(armButton).setEnabled(enable);
			(soloButton).setEnabled(enable);
			(muteButton).setEnabled(enable);
			(editButton).setEnabled(enable);
			if(encoder != null)
				(encoder).setEnabled(enable);
			(fader).setEnabled(enable);
			if(!enable)
				levelMeter.setLevelFromArray((int[]) null, lastValue);

		} catch(Exception e){}
	}

	/**
	 * Passes no flags, so a fader the user is holding is not moved.
	 */
	protected void setFaderValue(int val) {
		applyFaderValue(val, 0);
	}

	/**
	 * Shows this strip's entry of levels, picked by its index lastValue. In text mode the level
	 * indexes meterLabels, levels past its end are ignored and null blanks the text; nothing
	 * happens in active mode or before ready.
	 */
	protected void setLevel(int[] levels) {
		if(active || !ready)
			return;

		if(this.meterTextMode) {
			if(this.meterLabels == null)
				initMeterLabels();

			if(levels == null)
				setMeterText("");

			else if((levels[this.lastValue] < this.meterLabels.length))
				setMeterText(this.meterLabels[levels[this.lastValue]]);

		} else {
			try {
				levelMeter.setLevelFromArray(levels, this.lastValue);
			} catch(Exception e) {}
		}
	}

	/**
	 * Loads the active-mode setup from node. Each control child with an id in range gets a
	 * template from its nrpn, rpn or midi attribute, and the fader, encoder and buttons take
	 * ranges, inversion, start values (curr) and send modes from it. Controls the node does not
	 * mention are disabled afterwards, and the node's own title and subtitle go to the text lines.
	 * Flags, alternation and the stored 14-bit values are reset first.
	 */
	@Override
	public void setMIDINode(Element node) {
		this.midiNode = node;

		NodeList list = node.getElementsByTagName("control");
		int nums = list.getLength();
		int id, maxVal, mode;
		byte[] rpn, nrpn, midi;
		boolean hasData;

		this.title = "";
		this.subtitle = "";
		this.flags = 0;
		this.fader.setAlternating(0);
		if(encoder != null) encoder.setAlternating(0);
		this.faderValue = this.encoderValue = 0;
		Element currNode;
		int btF = 0;

		for(int i=0; i<nums; i++) {
			currNode = ((Element)list.item(i));
			id 	 = XmlUtils.getIntAttribute(currNode, "id");

			// Ids outside the template table are skipped and do not count as present.
			if(id < 0 || id > this.messageTemplates.length-1)
				continue;

			// btF records each id seen so the loop after this one can disable the controls the
			// node does not mention.
			btF |= 1<<id;

			// The nrpn attribute is read first, into rpn, and the rpn attribute into nrpn; once
			// one is found the later sources are not read.
			rpn 	 = XmlUtils.getEncodedBytesAttribute(currNode, "nrpn",  true);
			nrpn 	 = rpn == null ? XmlUtils.getEncodedBytesAttribute(currNode, "rpn",  true) : null;
			midi 	 = rpn == null && nrpn == null ? XmlUtils.getBytesAttribute(currNode, "midi") : null;
			int curr = XmlUtils.getIntAttribute(currNode, "curr");
			// A negative curr is clamped to 0.
			curr = curr < 0 ? 0 : curr;

			hasData =  rpn != null || nrpn != null || midi != null;

			// title holds the control's own title here, used for encoder and button labels; the
			// strip title is read from the node after the loop.
			this.title = currNode.getAttribute("title");
			// assignMessage fills the template and returns the control's maximum; a midi template
			// gets a fixed maximum of 127.
			if(rpn != null)
				maxVal = assignMessage(id, false, rpn);
			else if(nrpn != null)
				maxVal = assignMessage(id, true, nrpn);
			else {
				this.messageTemplates[id][0] = midi;
				maxVal = 127;
			}

			// Controls whose flags bit was set by assignMessage alternate between the two halves
			// of a 14-bit value and start from curr.
			if((this.flags & (1<<id)) != 0) {
				if(id == 0 && this.encoder != null) {
					encoder.setAlternating(this.relativeMode ? -1 : 1);
					this.encoderValue = curr;
				} else if(id == 6) {
					fader.setAlternating(this.relativeMode ? -1 : 1);
					this.faderValue = curr;
				}
			}

			// toggle takes precedence over mode; bit 1 is added below for program changes and for
			// sysex whose routing byte is at most 3, that is format 0.
			if(currNode.hasAttribute("toggle"))
				mode = XmlUtils.getBooleanAttribute(currNode, "toggle") ? 1 : 0;
			else
				mode = (currNode.hasAttribute("mode")) ? XmlUtils.getIntAttribute(currNode, "mode") : 0;

			// Sysex templates go through parseTemplate before routing is read below.
			if(midi != null && (this.messageTemplates[id][0][0] & 0xFF) == 0xF0)
				parseTemplate(id, this.messageTemplates[id][0]);

			if(this.messageTemplates[id][0] != null && ((this.messageTemplates[id][0][0] & 0xF0) == 0xC0 ||
					((this.messageTemplates[id][0][0] & 0xFF) >= 0xF0 && this.routing[id][2] <= 3)))
				mode |= 2;

			switch(id){
			case 6: 	// fader
				// When the fader stands in for a missing encoder, the fader entry is ignored.
				if(encoder == null && this.fallbackFader == true)
					break;

				fader.setEnabled(true);

				if(rpn != null) {
					// A maximum of 0 from assignMessage disables the fader.
					if(maxVal == 0)
						fader.setEnabled(false);
					else {
						fader.setMaximum(maxVal);
						fader.setInverted(XmlUtils.getBooleanAttribute(currNode, "inv"));

						// A 14-bit curr on a 7-bit control is reduced to its high part, e.g. curr
						// 8192 with maximum 127 shows 64; flagged controls show the half selected
						// by relativeMode.
						if((this.flags & (1<<6)) == 0) fader.setValue(rpn != null && maxVal <= 127 && curr > 127 ? curr >> 7 : curr);
						else fader.setValue(this.relativeMode ? this.faderValue & 0x7F : this.faderValue >> 7);
					}
				} else if(nrpn != null) {
					if(maxVal == 0)
						fader.setEnabled(false);

					else {
						fader.setMaximum(maxVal);
						fader.setInverted(XmlUtils.getBooleanAttribute(currNode, "inv"));

						if((this.flags & (1<<6)) == 0) fader.setValue(nrpn != null && maxVal <= 127 && curr > 127 ? curr >> 7 : curr);
						else fader.setValue(this.relativeMode ? this.faderValue & 0x7F : this.faderValue >> 7);
					}

				} else if(midi != null) {
					fader.setInverted(XmlUtils.getBooleanAttribute(currNode, "inv"));

					// For plain MIDI the fader maximum comes from the template's own data byte,
					// e.g. a controller template ending in 127 gives 127; pitch bend combines both
					// bytes unless high resolution fixes it at 1024.
					switch(this.messageTemplates[6][0][0] & 0xF0) {
					case 0x80:
					case 0x90:
						fader.setMaximum(messageTemplates[6][0][2]);
						break;
					case 0xC0:
					case 0xD0:
						fader.setMaximum(messageTemplates[6][0][1]);
						break;
					case 0xE0:
						if(this.highResolution)
							fader.setMaximum(1024);
						else
							fader.setMaximum(this.messageTemplates[6][0][2]<<7 | this.messageTemplates[6][0][1]);
						break;
					case 0xF0:
						if((this.routing[6][0] > 0)) {
							// Here the format is taken from bits 3 to 5 of the routing byte.
							int mht = (this.routing[6][2] & 0x38)>>3;
							fader.setMaximum(ControllerChannel.maxValueOf(mht));
						}
						break;
					default:
						fader.setMaximum(this.messageTemplates[6][0][this.messageTemplates[6][0].length-1]);
						break;
					}

					boolean pwEmulation = XmlUtils.getBooleanAttribute(currNode, "pwe");
					this.fader.setPitchWheelEmulation(pwEmulation);
					// With pitch-wheel emulation the fader starts centred instead of at curr.
					fader.setValue(pwEmulation ? this.fader.getMaximum()/2 : curr);
				} else{
					fader.setEnabled(false);
				}
				break;
			case 0: 	// encoder
				boolean encoderInv = XmlUtils.getBooleanAttribute(currNode, "inv");

				// Without an encoder view, the encoder entry drives the fader, and only when
				// fallbackFader is set.
				if(this.encoder == null) {
					// without an encoder the fader takes the encoder message
					if(!this.fallbackFader)
						break;

					if(rpn != null) {
						// index 1 marks a switch-like encoder whose moves are mapped through
						// mapEncoderValue; 0 sends the moved value as it is.
						index = Math.abs(maxVal) == 1 ? 1 : 0;

						if(index == 0) {
							if((this.flags & 1) == 0) fader.setValue(maxVal <= 127 && curr > 127 ? curr >> 7 : curr);
							else fader.setValue(this.relativeMode ? this.encoderValue & 0x7F : this.encoderValue >> 7);
						}
					} else if(nrpn != null) {
						if(maxVal == -1) {
							fader.setEnabled(false);
							break;
						}
						fader.setMaximum(maxVal);

						if((this.flags & 1) == 0) fader.setValue(maxVal <= 127 && curr > 127 ? curr >> 7 : curr);
						else fader.setValue(this.relativeMode ? this.encoderValue & 0x7F : this.encoderValue >> 7);
					} else if(midi != null) {
						// maxLevels[0] comes from the last data byte, or both bytes for pitch
						// bend, e.g. E0 00 40 gives 0x40<<7 = 8192.
						if(midi.length == 3) {
							if((midi[0] & 0xF0) != 0xE0) maxLevels[0] = midi[2];
							else maxLevels[0] = midi[2] << 7 | midi[1];
						} else if(midi.length == 2) maxLevels[0] = midi[1];

						fader.setInverted(encoderInv);
						fader.setMaximum(maxVal);
						fader.setValue(curr);
					}

					boolean pwEmulation = XmlUtils.getBooleanAttribute(currNode, "pwe");
					this.fader.setPitchWheelEmulation(pwEmulation);
					if(pwEmulation)
						fader.setValue(fader.getMaximum()/2);
					break;
				}

				// An encoder view exists from here on; it is enabled and labelled with the control
				// title.
				encoder.setEnabled(true);

				if(this.title != null)
					encoder.setText(this.title);
				else
					encoder.setText("");

				if(rpn != null) {
					if(maxVal == 0) {
						encoder.setEnabled(false);
						break;
					}
					// The first argument is true when the maximum exceeds 2 in magnitude; 1 or -1
					// makes the encoder switch-like (index 1).
					encoder.setRelativeMode(Math.abs(maxVal) > 2, maxVal, encoderInv);
					index = Math.abs(maxVal) == 1 ? 1 : 0;
					encoder.setMaximum(maxVal);

					if(index == 0) {
						if((this.flags & 1) == 0) encoder.setValue(rpn != null && maxVal <= 127 && curr > 127 ? curr >> 7 : curr);
						else encoder.setValue(this.relativeMode ? this.encoderValue & 0x7F : this.encoderValue >> 7);
					}
				} else if(nrpn != null) {
					if(maxVal == -1) {
						encoder.setEnabled(false);
						break;
					}
					encoder.setMaximum(maxVal);

					if((this.flags & 1) == 0)encoder.setValue(nrpn != null && maxVal <= 127 && curr > 127 ? curr >> 7 : curr);
					else encoder.setValue(this.relativeMode ? this.encoderValue & 0x7F : this.encoderValue >> 7);

				} else if(midi != null) {
					// Routed sysex encoders take mode and range from the routing byte through
					// rangeFor and skip the maxLevels setup.
					if((this.messageTemplates[id][0][0] & 0xFF) == 0xF0 && (this.routing[id][0] > 0)) {
						int mht = this.routing[id][2] & 7;
						int mdm = (this.routing[id][2] & 0x38)>>3;

						encoder.setRelativeMode(this.routing[id][0] == 0 || mht != 1, ControllerChannel.rangeFor(mht, mdm), encoderInv);
						index = 0;
						encoder.setValue(curr);
						break;
					}

					if(midi.length == 3) maxLevels[0] = midi[2];
					else if(midi.length == 2) maxLevels[0] = midi[1];

					// A last byte of 0 to 2 selects a step code of mapEncoderValue (index 1);
					// larger values are a maximum, and the encoder then sends its value directly.
					if(midi[midi.length-1] <= 2) {
						encoder.setRelativeMode(false, this.highResolution ? 1024 : midi[midi.length-1], encoderInv);
						index = 1;
					} else {
						encoder.setRelativeMode(true, this.highResolution ? 1024 : midi[midi.length-1], encoderInv);
						encoder.setMaximum(midi[midi.length-1]);
						index = 0;
						encoder.setValue(curr);
					}
				} else encoder.setEnabled(false);

				try {
					// midi_in goes into the encoder's second template slot; its own try keeps a
					// bad value from stopping the rest of the loading.
					midi = XmlUtils.getBytesAttribute(currNode, "midi_in");
					if(midi != null)
						this.messageTemplates[id][1] = midi;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:	// encoder push
				if(this.messageTemplates[id][0] != null) {
					// The encoder push level is the last data byte of a two- or three-byte
					// template.
					if(this.messageTemplates[id][0].length == 3) maxLevels[1] = this.messageTemplates[id][0][2];
					else if(this.messageTemplates[id][0].length == 2) maxLevels[1] = this.messageTemplates[id][0][1];
				}
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				// Buttons fall back to labels[id] when the control has no title and are enabled
				// only when a template source was found; a curr above 0 lights them.
				getButton(id).setTitle((this.title != null && this.title.length() > 0) ? this.title : this.labels[id]);
				getButton(id).setEnabled(hasData);
				getButton(id).setSendMode(mode);
				getButton(id).applyState(curr > 0 ? 1 : 0, -1);

				if(this.messageTemplates[id][0] != null) {
					// Routed sysex buttons use send mode 2; channel-message buttons take their on
					// level from the last data byte.
					if((this.messageTemplates[id][0][0] & 0xFF) == 0xF0) {
						if(this.routing[id][0] > 0)
							getButton(id).setSendMode(2);
					}
					else if(this.messageTemplates[id][0].length == 3) maxLevels[id] = this.messageTemplates[id][0][2];
					else if(this.messageTemplates[id][0].length == 2) maxLevels[id] = this.messageTemplates[id][0][1];
				}
				break;
			}
		}

		// Disables each control whose id was absent; the encoder is disabled only when neither its
		// turn (0) nor its push (1) was given.
		for(int i = 0; i < 7; i++){
			if((btF & (1<<i)) != 0) continue;

			switch(i){
			case 6:
				(fader).setEnabled(false);
				break;
			case 0:
			case 1:
				if((encoder != null) && (btF & 0x03) == 0) {
					(encoder).setEnabled(false);
				}
				break;
			case 2:
				armButton.setEnabled(false);
				break;
			case 3:
				soloButton.setEnabled(false);
				break;
			case 4:
				muteButton.setEnabled(false);
				break;
			case 5:
				editButton.setEnabled(false);
				break;
			}
		}

		// The node's title and subtitle replace the per-control title; empty ones leave the
		// current text shown.
		this.title = node.getAttribute("title");
		this.subtitle = node.getAttribute("subtitle");

		if(this.title != null && this.title.length() > 0) updateLabel(0, this.title);
		if(this.subtitle != null && this.subtitle.length() > 0) updateLabel(1, this.subtitle);

		// untitled lets sendValue show live message values on the text lines.
		this.untitled = (this.title == null || this.title.length() == 0) && (this.subtitle == null || this.subtitle.length() == 0);
	}

	/**
	 * Skips setText when the text is unchanged ignoring case.
	 */
	protected void setMeterText(String text) {
		if(!lowerTextView.getText().toString().equalsIgnoreCase(text))
			lowerTextView.setText(text);
	}

	protected void setSelectionMode(int mode) {
		encoder.setSelectionMode(mode);
	}

	@Override
	public String toString() {
		return "CSC, ch. " + lastValue+" "+hashCode();
	}

	/**
	 * Switches the lower line between normal text and the text meter. Returns 0 when isText
	 * matches the current mode, otherwise 2 on entering text mode and 1 on leaving it, with the
	 * text size switched to meterTextSize or defaultTextSize.
	 */
	protected int updateMeterMode(boolean isText, int sharedSettings) {
		int channelSettings = (sharedSettings & 4);
		int boundControls = (sharedSettings & 2);
		int mshare = (sharedSettings & 1);

		int result = 0;

		boolean setMeterMode = meterTextMode != isText;

		if(isText && meterLabels == null)
			initMeterLabels();

		// Entering text mode zeroes the bar meter; on leaving, meterLabels already exists because
		// text mode was on, and the lower line gets its first label.
		if(isText && setMeterMode)
			(levelMeter).setLevel(0);

		else if(!isText && setMeterMode)
			setMeterText(meterLabels[0]);

		meterTextMode = isText;

		if(setMeterMode) {
			if(meterTextMode) {
				lowerTextView.setTextSize(meterTextSize);
				setMeterText(meterLabels[0]);
			} else
				lowerTextView.setTextSize(defaultTextSize);
		}

		if(setMeterMode)
			result = meterTextMode ? 2 : 1;

		return result;
	}

	/**
	 * Centres the fader, sets the encoder to 32, darkens all four buttons and clears the meter; a
	 * missing view quietly ends the remaining steps.
	 */
	protected void resetControls() {
		try {
			fader.setValue(fader.getMaximum()/2);
			encoder.setIndexedValue(32, 10);

			armButton.applyState(0, -1);
			soloButton.applyState(0, -1);
			muteButton.applyState(0, -1);
			editButton.applyState(0, -1);

			levelMeter.setLevelFromArray((int[]) null, lastValue);
		} catch(Exception e) {}
	}

	/**
	 * val 2 marks the type bit as held in count and returns; any other val clears the bit and,
	 * outside active mode, is shown on the matching button, except on arm and edit while a
	 * function mode is set.
	 */
	protected void setButtonPressed(int type, int val) {
		if(val == 2) {
			// Only the change from no held buttons to one reports to the surface, e.g. pressing
			// arm then solo calls updateStateFlags once, and releasing both reports once at the
			// end.
			if(this.count == 0) {
				this.count |= type;
				surface.updateStateFlags(1<<lastValue, true, -1);
			}
			this.count |=  type;
			return;
		} else {
			if(this.count != 0) {
				this.count &= ~type;

				if(this.count == 0)
					surface.updateStateFlags(1<<lastValue, false, -1);
			}
			this.count &= ~type;
		}


		if(active)
			return;

		TitledButton o;

		switch(type) {
		case 0x01:
			o = (TitledButton) armButton;
			// armHeld is recorded even when a function mode suppresses the light, so setButtonMode
			// can relight the button later.
			armHeld = val > 0;
			if((this.buttonModes[0] & 0x0F) > 0)
				return;
			break;
		case 0x02:
			o = (TitledButton) soloButton;
			break;
		case 0x04:
			o = (TitledButton) muteButton;
			break;
		case 0x08:
			o = (TitledButton) editButton;
			selectHeld = val > 0;
			if((this.buttonModes[3] & 0x0F) > 0)
				return;
			break;
		// Type 0x80 lights the edit button with colour entry 6 of ObjectTunnel.getColors() when
		// the edit mode is 35, then returns without reaching the common path.
		case 0x80:
			if(this.buttonModes[3] == 35)
				(editButton).applyState(val, ObjectTunnel.getColors()[6]);
		default:
			return;
		}

		if(o == null)
			return;

		(o).applyState(val, -1);
	}

	/**
	 * Strips past index 7 keep their text; the lower line is left alone while it shows the text
	 * meter.
	 */
	protected void setLabelIfChanged(int to, String label) {
		if(lastValue > 7)
			return;

		if(to == 0 && !getDisplayText(0).equalsIgnoreCase(label)) {
			(upperTextView).setText(label);
		} else if(to == 1 && !this.meterTextMode && !getDisplayText(1).equalsIgnoreCase(label)) {
			(lowerTextView).setText(label);
		}
	}

	/**
	 * Attaches the strip to surface as strip x and wires its controls: the fader listener sends id
	 * 6 in active mode or a pair command otherwise, the encoder listener sends id 0 or a step, and
	 * the four buttons report to this object. It then adjusts meter margins, ORs x into
	 * channel-message status bytes, applies the text layout and pads wide low-density screens,
	 * each stage in its own try.
	 */
	protected void bindToSurface(ControlSurface surface, int x) {
		this.surface = surface;
		this.listener = this.surface.keyboardSurface;
		lastValue = x;

		try{
			if(fader == null) fader = ((Fader)findViewById(ViewIds.ch_slider));

			try {
				(this.fader).setMaximum(listener.getMaxChannel());
			} catch (Exception re) {}

			try {
				(this.fader).setOptionFlag(1, this instanceof MixerChannel);
				(this.fader).setOutsideMoveable(true);
				(this.fader).setChangeListener(new ChangeListener(){
					@Override
					public void onValueChanged(int value) {
						try {
							if(listener == null) getController();

							// Any value change marks the fader as held, so applyFaderValue leaves
							// it alone until touch release or an event.
							faderDown = true;

							// While the surface calibrates, the fader position is passed on as a
							// fraction of its maximum, e.g. 512 of 1024 gives 0.5.
							if(ControlSurfaceChannel.this.surface.calibrating)
								ControlSurfaceChannel.this.surface.setScale((float)value/fader.getMaximum());

							if(active) {
								sendValue(6, value);
								return;
							}

							listener.setPairCommand(lastValue, value);

							// When armed, the encoder mirrors the fader unless the mapper handles
							// code 256.
							if(armed && !handler.isHandled(256)) encoder.setLevel(1, value, false);

							ControlSurfaceChannel.this.surface.onDeviceStatus(lastValue, value);

						} catch (Exception e) {}
					}

					@Override
					public void onTouchStateChanged(boolean pressed, int value) {
						try {
							if(listener == null) getController();

							faderDown = pressed;
							ControlSurfaceChannel.this.surface.setChannelDown(lastValue, pressed, value);

							if(active)
								return;

							// The mapper may consume the touch; offset 1 adds bit 256 to the value
							// it receives.
							if(handler.handleFaderTouch(lastValue, pressed, (offset == 1 ? 256 | value : value) ))
								return;

							// With offset 1 a touch also pulses channel-state bit 8 with a 20 ms
							// gap, before the touch itself is reported through bit 32.
							if(offset == 1 && pressed) {
								listener.setChannelState(lastValue, 8, 1);
								try{Thread.sleep(20);} catch(Exception e){}
								listener.setChannelState(lastValue, 8, 0);
							}
							listener.setChannelState(lastValue, 32, pressed ? 1 : 0);

						} catch(NullPointerException e){}
					}

					@Override
					public void onEvent(int command, int value) {
						if(listener == null) getController();

						// Events end the held state; command 0x40 reaches the surface even in
						// active mode.
						faderDown = false;

						if(command == 0x40) ControlSurfaceChannel.this.surface.onDeviceConfigured(value);
						if(active) return;

						// Event 16 pulses bit 8 only with offset 2 and when the mapper does not
						// handle it.
						if(command == 16 && offset == 2) {
							if(handler.handleCode(lastValue, command, offset)) return;

							listener.setChannelState(lastValue, 8, 1);
							try{Thread.sleep(20);} catch(Exception e){}
							listener.setChannelState(lastValue, 8, 0);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				DebugLog.log(1, fader + " " + listener);
			}

			if(encoder == null)
				encoder = ((Encoder)findViewById(ViewIds.ch_enc));

			encoder.setIdAndValue(lastValue, -1);

			try {
				// The listener may be null before a keyboard surface exists; the
				// NullPointerException leaves the encoder maximum unset.
				encoderVelocity = surface.getIntPref("enc_velocity", 0);
				encoder.setMaximum(listener.getMaxChannel());
			} catch (NullPointerException e) {}

			encoder.setSensitivity(1, surface.prefs.getBoolean("dynEncRes", true));
			encoder.setVPotEnabled(0, true);
			encoder.setOptionFlag(1, false);

			encoder.setChangeListener(new ChangeListener(){
				@Override
				public void onValueChanged(int moved) {
					try {
						if (listener == null) getController();

						// Active mode sends raw values when index is 0, otherwise the step code
						// mapEncoderValue gives for maxLevels[0].
						if (active) {
							if (index == 0)
								sendValue(0, moved);
							else
								sendValue(0, mapEncoderValue(maxLevels[0], moved));
							return;
						}
						if(handler != null && handler.supportsPair(encoder.getID(), moved))
							return;

						// Example: velocity 2 turns a step of 3 into 12; encoderResolution 2
						// halves that to 6, and a resolution above 2 reduces the step to -1 when
						// negative and 1 otherwise.
						if(encoderVelocity == 1) moved *= 2;
						else if(encoderVelocity == 2) moved *= 4;
						else if(encoderVelocity == 3) moved *= 8;

						if(encoderVelocity >= 1 && encoderResolution > 1) {
							if(encoderResolution == 2) moved /= 2;
							else {
								if(moved < 0) moved = -1;
								else moved = 1;
							}
						}
						listener.setChannelOnce(encoder.getID(), moved);
					} catch(NullPointerException e) {}
				}

				@Override
				public void onTouchStateChanged(boolean pressed, int id) {
					try{
						if(active)
							return;

						if(listener == null)
							getController();

						// Touch ids with bit 0x10 carry a resolution in their low nibble instead
						// of a touch; any release resets it to 0.
						if((id&0x10) != 0) {
							encoderResolution = id&0x0F;
							return;
						}

						if(!pressed)
							encoderResolution = 0;

						if(handler != null && handler.handleSwitch(encoder.getID(), pressed, id))
							return;

						// Presses with id 2 act like an encoder push: selection mode 0 and a 10 ms
						// pulse of channel-state bit 16.
						if(pressed && id == 2) {
							encoder.setSelectionMode(0);
							listener.setChannelState(encoder.getID(), 16, 1);
							try{Thread.sleep(10);} catch(InterruptedException ie){}
							listener.setChannelState(encoder.getID(), 16, 0);
						}
					} catch(Exception e) {}
				}

				@Override
				public void onEvent(int action, int value) {
					try {
						if(action == 0) { // encoder push
							// The push is counted as held bit 0x10; in active mode it toggles
							// between maxLevels[1] and 0 on each push.
							setButtonHold(0x10, true);

							if(active) {
								toggleState = !toggleState;
								sendValue(1, toggleState ? maxLevels[1] : 0);

								return;
							}

							if(listener == null) getController();

							listener.setChannelState(encoder.getID(), 16, 1);
							try{Thread.sleep(10);} catch(InterruptedException ie){}
							listener.setChannelState(encoder.getID(), 16, 0);

						} else if(action == 8) {
							DebugLog.log(4, lastValue + " longClicked");
						}
					} catch(Exception e){}
				}
			});



			if(editButton == null)
				editButton = ((TitledButton)findViewById(ViewIds.ch_select));
			(editButton).setControlListener(this);
			(editButton).setParentID(lastValue);

			if(armButton == null)
				armButton = ((TitledButton)findViewById(ViewIds.ch_arm));
			(armButton).setControlListener(this);
			(armButton).setParentID(lastValue);

			// Each button reports to this strip through onControlChanged and carries the strip
			// index; solo also restores its light from bit 0x02 of ObjectTunnel.channelStates.
			if(soloButton == null)
				soloButton = ((TitledButton)findViewById(ViewIds.ch_solo));
			(soloButton).setControlListener(this);
			(soloButton).setParentID(lastValue);
			(soloButton).applyState(((ObjectTunnel.channelStates[lastValue] & 0x02) == 0 ? 0 : 1), -1);

			if(muteButton == null)
				muteButton = ((TitledButton)findViewById(ViewIds.ch_mute));
			(muteButton).setControlListener(this);
			(muteButton).setParentID(lastValue);

			this.levelMeter = (TabletLevelMeter)findViewById(ViewIds.ch_levelmeter);

			// demoMode follows ObjectTunnel.isFree and enables the five-minute send limit in
			// sendValue.
			this.demoMode = ObjectTunnel.isFree;

		} catch(Exception e) {}

		try {
			float density = getResources().getDisplayMetrics().density;
			int rMar, lMar;
			// Screen flag 0x20 narrows the meter margins to 1 and 3 dp.
			if((ObjectTunnel.getInstance().screenFlags & 0x20) != 0) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.levelMeter.getLayoutParams();
				lMar = (int)(1 * density);
				rMar = (int)(3 * density);
				params.setMargins(lMar, 0, rMar, 0);
				this.levelMeter.setLayoutParams(params);
			}
		} catch(Exception e) {

		}

		// put the channel number into the status bytes
		try {
			for(int i=0; i<this.messageTemplates.length; i++) {
				// ORs the channel number into the status byte of every channel message template.
				// The channel nibble must start at 0, and channel numbers above 15 would spill into
				// the message type. Empty slots and system messages are skipped.
				if(this.messageTemplates[i][0] == null || (this.messageTemplates[i][0][0] & 0xFF) >= 0xF0)
					continue;
				// Example: a controller template starting 0xB0 on strip 3 becomes 0xB3.
				this.messageTemplates[i][0][0] |= (byte)this.lastValue;
			}
		} catch(Exception e) {

		}

		try {
			upperTextView = ((TextView)findViewById(ViewIds.ch_text_upper));
			lowerTextView = ((TextView)findViewById(ViewIds.ch_text_lower));
			this.spreaderTextView = (TextView)findViewById(ViewIds.ch_text_spreader);

			// applyTextLayout runs once per strip; later binds keep the first sizes.
			applyTextLayout();

		} catch(Exception e) {}

		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Screens at least 1900 px wide at density 1 or less get fixed padding.
			if(dm.widthPixels >= 1900 && dm.density <= 1) {
				View v = findViewById(ViewIds.channelButtons);
				v.setPadding(4,2,4,0);
				v = findViewById(ViewIds.meterAndFader);
				v.setPadding(4,3,9,0);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the visible upper or lower text; strips past index 7 and a lower line in meter mode
	 * give an empty string, which keeps meter strings out of the label comparisons.
	 */
	protected String getDisplayText(int which) {
		if(lastValue > 7)
			return "";
		if(which == 0)
			return (upperTextView).getText().toString();
		else
			return !this.meterTextMode ? (lowerTextView).getText().toString() : "";
	}

	/**
	 * Single-value form of setLevel; unlike the array form it is not blocked in active mode.
	 */
	protected void setLevel(int value) {
		if(!this.ready)
			return;

		if(this.meterTextMode) {
			if(this.meterLabels == null)
				initMeterLabels();

			if(value < this.meterLabels.length)
				setMeterText(this.meterLabels[value]);
			return;
		}

		try {
			levelMeter.setLevel(value);
		} catch(Exception e) {}
	}

	/**
	 * After the first NetworkOnMainThreadException, all later sends use sendAsync. The message
	 * that failed is resent that way.
	 */
	void sendMidiBytes(byte[] bytes) {
		try {
			if(mainThreadFallback)
				device.sendAsync(bytes);
			else
				device.send(bytes);

		} catch(NetworkOnMainThreadException noe) {
			mainThreadFallback = true;
			noe.printStackTrace();
			try { device.sendAsync(bytes); } catch(Exception e3) { e3.printStackTrace(); }
		} catch(Exception e) {
			// Other failures, e.g. a null device, are printed and the message is not sent again.
			e.printStackTrace();
		}
	}

	/**
	 * -317 sets option flag 1 on fader and encoder, 0 records encoder touch, and 317 arms the
	 * strip: outside active mode the fader is flipped and the encoder gets the strip as its active
	 * value.
	 */
	public void setModeFlag(int whichFlag, boolean value) {
		switch(whichFlag) {
		case -317:
			(fader).setOptionFlag(1, value);
			if(encoder != null) (encoder).setOptionFlag(1, value);
			break;
		case 0:
			encoderTouched = value;
			break;
		case 317:
			armed = value;
			if(!active) {
				(fader).setFlipped(armed);
				if(encoder != null)
					(encoder).setActiveValue(armed, armed ? lastValue : -1, -1);
			}
			break;
		}
	}

	/**
	 * Switches or refreshes the mode from isAtemporal: 2 refreshes active controls, 3 and -3
	 * choose which half of 14-bit values is shown while active, and any other value sets active
	 * when positive, bit 4 selecting high resolution. Entering active mode clears button lights
	 * and modes; leaving it restores titles, lights from ObjectTunnel.channelStates and fader and
	 * encoder values. forceUpdate also refreshes the text selection.
	 */
	protected void setChannelActive(int isAtemporal, boolean forceUpdate) {
		// Activity is refreshed only while disabledFeatures bit 0x10 is clear.
		if(demoMode && (ObjectTunnel.disabledFeatures & 0x10) == 0)
			lastActivityTime = System.currentTimeMillis();

		if(isAtemporal == 2) {
			if(!this.active)
				return;

			if(midiNode != null)
				refreshControls();
			return;

		} else if(Math.abs(isAtemporal) == 3) {
			if(!this.active)
				return;

			// Example: -3 leaves relative mode, so an encoderValue of 0x0185 shows 3, its high
			// part.
			this.relativeMode = isAtemporal > 0;
			if(encoder != null && (this.flags & 0x01) != 0) {
				encoder.setValue(this.relativeMode ? this.encoderValue & 0x7F : this.encoderValue >> 7);
				encoder.setAlternating(this.relativeMode ? -1 : 1);
			}
			if((this.flags & 0x40) != 0) {
				fader.setValue(this.relativeMode ? this.faderValue & 0x7F : this.faderValue >> 7);
				fader.setAlternating(this.relativeMode ? -1 : 1);
			}
			return;
		}

		// wasAtemporal keeps the previous mode so leaving active mode can call refreshControls.
		boolean wasAtemporal = active;

		this.active = isAtemporal > 0;
		// e.g. 5 sets both active and high resolution, 1 only active, 0 neither.
		this.highResolution = (isAtemporal & 4) != 0;
		// Alternation is cleared here and set again by setMIDINode or a later 3 or -3 call.
		fader.setAlternating(0);
		if(encoder != null) encoder.setAlternating(0);

		if(active) {

			try{
				(this.fader).setFlipped(false);
				if(encoder != null)
					(encoder).setActiveValue(false, -1, -1);
			} catch(Exception e){}

			try {
				(armButton).setButtonMode(0);
				(editButton).setButtonMode(0);
				(armButton).applyState(0, -1);
				(soloButton).applyState(0, -1);
				(muteButton).applyState(0, -1);
				(editButton).applyState(0, -1);
				levelMeter.setLevelFromArray((int[]) null, lastValue);

			} catch(Exception e){
				e.printStackTrace();
			}

			// In the free version an activated strip becomes ready, so dispatchTouch accepts its
			// touches.
			if(ObjectTunnel.isFree && !this.ready)
				this.ready = true;

			if(!forceUpdate)
				return;

			(upperTextView).setSelected(false);
			(lowerTextView).setSelected(false);

			return;
		}

		if(wasAtemporal && midiNode != null)
			refreshControls();

		setEnabled(true);

		if(encoder != null) (encoder).setText("");

		boolean screenNames = this instanceof MixerChannel;

		(armButton).setButtonMode(buttonModes[0]);
		(armButton).setSendMode(0);

		armButton.setTitle((buttonModes[0] & 0x0F) == 0
				? (screenNames ? "A" : "ARM")
						: ControlSurface.functionLabels[buttonModes[0] & 0x0F].toUpperCase());

		// Arm and edit restore their lights from channel-state bits 0x01 and 0x08 only in mode 0;
		// solo and mute take bits 0x02 and 0x04 whatever their mode.
		if((buttonModes[0] & 0x0F) == 0)
			(armButton).applyState((ObjectTunnel.channelStates[lastValue] & 0x01) != 0 ? 1 : 0, -1);

		(soloButton).setTitle(screenNames ? "S" : "SOLO");
		(soloButton).setSendMode(0);
		(soloButton).applyState((ObjectTunnel.channelStates[lastValue] & 0x02) != 0 ? 1 : 0, -1);

		(muteButton).setTitle(screenNames ? "M" : "MUTE");
		(muteButton).applyState((ObjectTunnel.channelStates[lastValue] & 0x04) != 0 ? 1 : 0, -1);
		(muteButton).setSendMode(0);

		(editButton).setButtonMode(buttonModes[3]);
		(editButton).setSendMode(0);

		editButton.setTitle((buttonModes[3] & 0x0F) == 0
				? (screenNames ? "E" : "EDIT")
						: ControlSurface.functionLabels[buttonModes[3] & 0x0F].toUpperCase());

		if((buttonModes[3] & 0x0F) == 0)
			(editButton).applyState((ObjectTunnel.channelStates[lastValue] & 0x08) != 0 ? 1 : 0, -1);

		if(listener != null) {
			int maxVal = listener.getMaxChannel();

			(this.fader).setMaximum(maxVal);
			(this.fader).setInverted(false);
			(this.fader).setPitchWheelEmulation(false);

			// With a maximum of 512, a stored value at or above it is reset to 256 and written
			// back before the fader shows it.
			int vpVal = ObjectTunnel.getChannelValue(lastValue, armed);
			if(vpVal >= maxVal && maxVal == 512) {
				vpVal = 256;
				ObjectTunnel.setEncoderValue(lastValue, vpVal, armed);
			}
			(this.fader).setParameter(0, vpVal);

			(this.fader).setParameter(1, ObjectTunnel.getChannelValue(lastValue, !armed));
			(this.fader).setFlipped(armed);

			if(encoder != null) {
				(encoder).setRelativeMode(false, listener.getMaxChannel(), false);
				(encoder).setActiveValue(armed, armed ? lastValue : -1, -1);
				(encoder).setValue(ObjectTunnel.getChannelValue(lastValue, !armed));
			}
		}

		levelMeter.setLevelFromArray((int[]) null, lastValue);

		if(!forceUpdate)
			return;

		(upperTextView).setSelected(ObjectTunnel.selectedChannel == lastValue);
		(lowerTextView).setSelected(ObjectTunnel.selectedChannel == lastValue);
	}

	/**
	 * Thirteen labels, one per meter level 0 to 12; the last is the string fitTextSize measures in
	 * applyTextLayout.
	 */
	private void initMeterLabels() {
		meterLabels = new String[] {
				"       ",
				"\u25a1     ",
				"\u25a0    ",
				"\u25a0\u25a1    ",
				"\u25a0\u25a0    ",
				"\u25a0\u25a0\u25a1    ",
				"\u25a0\u25a0\u25a0   ",
				"\u25a0\u25a0\u25a0\u25a1  ",
				"\u25a0\u25a0\u25a0\u25a0   ",
				"\u25a0\u25a0\u25a0\u25a0\u25a1 ",
				"\u25a0\u25a0\u25a0\u25a0\u25a0 ",
				"\u25a0\u25a0\u25a0\u25a0\u25a0\u25a1",
				"\u25a0\u25a0\u25a0\u25a0\u25a0\u25a4"
		};
	}

	/**
	 * Sets the caption of control which: 0 the encoder, 2 to 5 the buttons, 8 and 9 the upper and
	 * lower lines, posted to the UI thread. Every call, other numbers included, is also passed to
	 * setControlTitle.
	 */
	public void setControlLabel(int which, String text) {
		try {
			switch(which){
			case 0:
				if(encoder != null)
					(encoder).setText(text);
				break;
			case 2:
				(armButton).setTitle(text);
				break;
			case 3:
				(soloButton).setTitle(text);
				break;
			case 4:
				(muteButton).setTitle(text);
				break;
			case 5:
				(editButton).setTitle(text);
				break;
			case 8:
			case 9:
				post(new Runnable() {
					@Override
					public void run() {
						try {
							updateLabel(which-8, text);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
				break;
			}
			setControlTitle(which, text);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 for numbers outside 0 to 3.
	 */
	protected int getButtonMode(int which) {
		if(which >= 0 && which <= 3)
			return buttonModes[which];
		return -1;
	}

	/**
	 * Forgets every pointer capture, so the next event of any pointer hit-tests again.
	 */
	protected void clearTouchTargets() {
		for(int i=0; i<activeTouchTargets.length; i++)
			activeTouchTargets[i] = null;
	}

	/**
	 * Null shows seven spaces; 0 and below target the upper line, 1 the lower.
	 */
	protected void setLabelText(int which, String text) {
		if(which <= 0)
			(upperTextView).setText(text == null ? "       " : text);
		else if(Math.abs(which) == 1)
			(lowerTextView).setText(text == null ? "       " : text);
	}

	/**
	 * Hit-tests screen coordinates in priority order: buttons from buttonIds, then fader, encoder
	 * and the two text lines, skipping hidden views. Buttons, fader and encoder are reported to
	 * surface.handleTouch before being returned; text lines are only returned. Returns null when
	 * nothing is hit.
	 */
	protected View findViewAt2(float x, float y) {
		for(int i=0; i<buttonIds.length; i++) {
			View v = findViewById(buttonIds[i]);
			if(v == null || v.getVisibility() == GONE) continue;

			v.getLocationOnScreen(location);
			// Edges count as inside because the tests are strict.
			if(x < location[0] || x > location[0]+v.getWidth() || y < location[1] || y > location[1]+v.getHeight())
				continue;

			surface.handleTouch(lastValue, (MultitouchComponent)v);

			return v;
		}

		if(fader == null)
			fader = (Fader)findViewById(ViewIds.ch_slider);
		if(fader != null && fader.getVisibility() == VISIBLE) {
			fader.getLocationOnScreen(location);
			if(x < location[0] || x > location[0]+fader.getWidth() || y < location[1] || y > location[1]+fader.getHeight())
				;

			else {
				surface.handleTouch(lastValue, fader);

				return fader;
			}
		}

		if(encoder == null)
			encoder = (Encoder)findViewById(ViewIds.ch_enc);
		if(encoder != null && encoder.getVisibility() == VISIBLE) {
			encoder.getLocationOnScreen(location);
			if(x < location[0] || x > location[0]+encoder.getWidth() || y < location[1] || y > location[1]+encoder.getHeight())
				;

			else {
				surface.handleTouch(lastValue, encoder);

				return encoder;
			}
		}

		if(upperTextView == null)
			upperTextView = (TextView)findViewById(ViewIds.ch_text_upper);
		if(upperTextView != null && upperTextView.getVisibility() == VISIBLE) {
			upperTextView.getLocationOnScreen(location);
			if(x < location[0] || x > location[0]+upperTextView.getWidth() || y < location[1] || y > location[1]+upperTextView.getHeight())
				;

			else {
				return upperTextView;
			}
		}

		if(lowerTextView == null)
			lowerTextView = (TextView)findViewById(ViewIds.ch_text_lower);
		if(lowerTextView != null && lowerTextView.getVisibility() == VISIBLE) {
			lowerTextView.getLocationOnScreen(location);
			if(x < location[0] || x > location[0]+lowerTextView.getWidth() || y < location[1] || y > location[1]+lowerTextView.getHeight())
				;

			else {
				return lowerTextView;
			}
		}

		return null;
	}

	/**
	 * Looks the meter up on each call and sets its colour slot 1 to v.
	 */
	public void setMeterValue(int which, int v) {
		try {
			LevelMeter levelMeter = (LevelMeter)findViewById(ViewIds.ch_levelmeter);
			levelMeter.setLevelColor(1, v);
		} catch(Exception e) {}
	}

	/**
	 * Installs mapper as the handler the fader and encoder listeners consult, and adjusts fader
	 * calibration, ranges and meter caps to it; strip 8 is zeroed and disabled when the mapper
	 * mode is 3.
	 */
	protected void attachMapper(DawMapper mapper, DeviceController c) {
		this.handler = mapper;

		try {
			this.fader.setCalibrationType(handler.getMode(), handler.getScale());

			if(this.listener != null) {
				this.fader.setMaximum(listener.getMaxChannel());

				if(this.encoder != null)
					encoder.setMaximum(listener.getMaxChannel());
			}

			if(lastValue == 8 && handler.getMode() == 3) {
				fader.setValue(0);
				fader.setEnabled(false);
			}

			levelMeter.setCaps(handler.isHandled(2) ? 32 : 0);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same counting as setButtonPressed, but which is passed to the surface and no button light
	 * changes.
	 */
	protected void setButtonHold(int which, boolean b) {
		if(b) {
			if(count == 0) {
				count |= which;
				surface.updateStateFlags(1<<lastValue, true, which);
			}
			count |= which;
			return;
		}

		if(count != 0) {
			count &= ~which;

			if(count == 0)
				surface.updateStateFlags(1<<lastValue, false, which);
		}
		count &= ~which;
	}

	protected void setDisplayTexts(String upper, String lower) {
		setLabelText(0, upper == null ? "       " : upper);
		setLabelText(1, lower == null ? "       " : lower);
	}

	/**
	 * Outside active mode, enables or disables the encoder's V-pot 0 as send says.
	 */
	protected void setEncoderTouch(boolean send, int mode) {
		if(active)
			return;

		try {
			encoder.setVPotEnabled(0, send);
		} catch(Exception e) {}
	}

	/**
	 * Removes curr from every control of the stored node, so the node no longer carries start
	 * values.
	 */
	protected void clearStoredValues() {
		Node node = midiNode;
		if(node == null) return;

		try {
			NodeList list = ((Element)node).getElementsByTagName("control");

			for(int i=0; i<list.getLength(); i++) {
				((Element)list.item(i)).removeAttribute("curr");
			}
		} catch(Exception e) {}
	}

	/**
	 * Shrinks tv one size at a time from defaultTextSize until text is no wider than width
	 * measured at the entry size, then restores defaultTextSize and returns the size found. E.g.
	 * width 100 px and text 120 px at 24 measure text again at 23, 22 and on until it fits; 0 is
	 * returned if it never does.
	 */
	protected float fitTextSize(TextView tv, String width, String text) {
		int wdt = measureTextWidth(tv, width);
		float grad = defaultTextSize;
		while(grad > 0 && measureTextWidth(tv, text) > wdt) {
			grad -= 1f;
			tv.setTextSize(grad);
		}
		tv.setTextSize(defaultTextSize);
		return grad;
	}

	protected String getTitleText(int which) {
		if(which == 0)
			return this.title;
		if(which == 1)
			return this.subtitle;
		return null;
	}

	/**
	 * Stores a title or subtitle cut to seven characters in both field and node, so a reload from
	 * the node keeps it, then clears the cached live text and redisplays; a null text or node ends
	 * in the catch.
	 */
	protected void setTitleText(int which, String text) {
		try {
			if(text.length() > 7) text = text.substring(0, 7);

			if(which == 0) {
				title = text;
				((Element)midiNode).setAttribute("title", text);
			} else if(which == 1) {
				subtitle = text;
				((Element)midiNode).setAttribute("subtitle", text);
			}

			cachedUpperText = null;
			cachedLowerText = null;

			if(title != null && title.length() > 0) updateLabel(0, title);
			if(subtitle != null && subtitle.length() > 0) updateLabel(1, subtitle);

		} catch(Exception e) {}
	}

	/**
	 * Sums per-character widths from the view's paint, truncating after each addition, e.g. widths
	 * 10.6 and 10.6 give 10 and then 20.
	 */
	protected int measureTextWidth(TextView tv, String text) {
		float[] widths = new float[text.length()];
		tv.getPaint().getTextWidths(text, widths);
		int result = 0;
		for(int i=0; i<text.length(); i++) result = (int)(result + widths[i]);
		return result;
	}

	@Override
	public boolean onControlChanged(int id, int value) {
		return handleButtonPress(id, value);
	}

	protected void setMeterScale(float scaleValue, boolean zeroCentered) {
		fader.setCalibration(scaleValue);
		levelMeter.setWarningLevel(scaleValue, zeroCentered);
	}

	/**
	 * Routes pointer pointerIndex of event to a control and returns whether it was consumed. A
	 * captured pointer keeps its control until it goes up or the event has edge flags; a new
	 * pointer is hit-tested, fader and encoder capture it, buttons capture only on down and ignore
	 * moves, and text lines go to the tablet view. In the free version an unready strip refuses
	 * touches, with a toast on the first down.
	 */
	boolean dispatchTouch(MotionEvent event, int pointerIndex) {
		View target = null;
		int pid = event.getPointerId(pointerIndex);

		if(ObjectTunnel.isFree && !ready) {
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				Toast.makeText(getContext(), "Demo mode - Channel temporarily disabled",  Toast.LENGTH_SHORT).show();

			return false;
		}

		if(activeTouchTargets[pid] != null) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			if(TouchHelper.isPointerUp(event, pointerIndex) || event.getEdgeFlags() != 0) {
				// For a pointer-up, bits 8 to 15 of the action hold the lifted pointer's index; if
				// another pointer went up, this one stays captured.
				int pi = (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP ? (event.getAction()>>8)&0xFF : -1;

				// another pointer went up
				if(pi >= 0 && pi != pointerIndex)
					return true;

				activeTouchTargets[pid].onTouch2(event, pointerIndex);
				activeTouchTargets[pid] = null;
				return true;
			} else {
				activeTouchTargets[pid].onTouch2(event, pointerIndex);
				return true;
			}
		} else {
			target = findViewAt2(event.getX(pointerIndex), event.getY(pointerIndex));

			if(target == null)
				return false;

			if(target instanceof Fader) {
				activeTouchTargets[pid] = (Fader)target;
				((Fader)target).setPointerID(pid);
				return ((Fader)target).onTouch2(event, pointerIndex);
			}

			if(target instanceof Encoder) {
				activeTouchTargets[pid] = (Encoder)target;
				return ((Encoder)target).onTouch2(event, pointerIndex);
			}

			if(target instanceof TitledButton) {
				int action = event.getAction() & MotionEvent.ACTION_MASK;

				if(action == MotionEvent.ACTION_MOVE) return false;

				// pi is 0 for an up, 1 for a down and -1 otherwise; only downs capture the button,
				// so its up arrives through the captured path.
				int pi = action == MotionEvent.ACTION_UP || action > MotionEvent.ACTION_MOVE && (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP ? 0
						: (action == MotionEvent.ACTION_DOWN || action > MotionEvent.ACTION_MOVE && (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN ? 1
								: -1);

				if(pi >= 0) {
					if(pi == 1) activeTouchTargets[pid] = (TitledButton)target;
					((TitledButton)target).onTouch2(event, pointerIndex);
					return true;
				}

			} else if(target instanceof TextView && surface instanceof TabletView) {
				return ((TabletView)surface).handleTouch(((TextView)target).getId(), event, pointerIndex, TouchHelper.isPointerDown(event, pointerIndex));
			}
		}

		return false;
	}

	/**
	 * Sets upperText or lowerText and, when the view differs ignoring case, shows it and records
	 * it through ObjectTunnel.setChannelText.
	 */
	protected void updateLabel(int which, String label) {
		if(which <= 0) {
			upperText = label == null ? "       " : label;

			if(!getDisplayText(0).equalsIgnoreCase(upperText)) {
				(upperTextView).setText(upperText);
				ObjectTunnel.setChannelText(0, lastValue, upperText);
			}
		} else if(Math.abs(which) == 1) {
			lowerText = label == null ? "       " : label;
			if(!getDisplayText(1).equalsIgnoreCase(lowerText)) {
				(lowerTextView).setText(lowerText);
				ObjectTunnel.setChannelText(1, lastValue, lowerText);
			}
		}
	}

	/**
	 * Maps control ids 2 to 5 to arm, solo, mute and edit; other ids give null.
	 */
	protected Button getButton(int which) {
		if(which == 2) return armButton;
		if(which == 3) return soloButton;
		if(which == 4) return muteButton;
		if(which == 5) return editButton;

		return null;
	}

	/**
	 * Outside active mode, lights or darkens each control whose bit is held in count, the encoder
	 * push (0x10) through its selection mode.
	 */
	public void setHoldLights(boolean on) {
		try {
			if(active)
				return;

			if((count & 0x01) != 0) (armButton).applyState(on ? 1 : 0, -1);
			if((count & 0x02) != 0) {
				(soloButton).applyState(on ? 1 : 0, -1);
			}
			if((count & 0x04) != 0) (muteButton).applyState(on ? 1 : 0, -1);
			if((count & 0x08) != 0) (editButton).applyState(on ? 1 : 0, -1);
			if((count & 0x10) != 0) (encoder).setSelectionMode(on ? 2 : 0);

		} catch(Exception e){}
	}

	// copies the written value bytes into other templates that match this one outside their value bytes
	private void propagateToOthers(int num, int msgIndex, byte msgByte, int byte1, byte byte2) {
		for(int i=0; i<7; i++) {
			if(i == num) continue;

			if(this.routing[i][0] == 0) continue;

			// Only targets with a two-byte format (1 to 4) get a second value position in max.
			int type = (int)((this.routing[i][2] & 0x38)>>3);
			// Bytes 1 to length-2 of the source are compared, leaving out the last byte.
			int iterMax = this.messageTemplates[num][0].length-1;
			int max = -1;

			switch(type) {
			case 1:
			case 2:
				max  = this.routing[i][1]+1;
				break;
			case 3:
			case 4:
				max = this.routing[i][1]+2;
				break;
			}

			for(int y=1; y<iterMax; y++) {
				if(this.messageTemplates[i] == null || this.messageTemplates[i][0] == null || y > this.messageTemplates[i][0].length-1)
					break;

				// Skips the source's written bytes and the target's own value bytes; a mismatch
				// elsewhere ends the check for this target.
				if(y != msgIndex && !(byte1 > 0 && y == byte1) && !(y == this.routing[i][1]) && !(max > 0 && y == max)) {
					if(this.messageTemplates[num][0][y] != this.messageTemplates[i][0][y])
						break;

					// The copy happens when the scan reaches the target's second-last byte at a
					// compared position, e.g. two 8-byte templates matching outside their value
					// bytes are written at y 6.
					if (y == this.messageTemplates[i][0].length-2) {
						this.messageTemplates[i][0][msgIndex] = msgByte;
						if(byte1 > 0) this.messageTemplates[i][0][byte1] = byte2;
					}
				}
			}
		}
	}

	protected void updateLabels(String upper, String lower) {
		updateLabel(0, upper == null ? "       " : upper);
		updateLabel(1, lower == null ? "       " : lower);
	}

	/**
	 * Turns an encoder move into a value for a switch-like encoder: maxVal 0 gives 1 or 65, 1
	 * gives 63 or 65, 2 gives 1 for a positive move and 127 otherwise, and larger maxVal gives
	 * maxVal for positive moves and 0 otherwise, e.g. 100 with move -2 gives 0.
	 */
	protected int mapEncoderValue(int maxVal, int moved) {
		switch(maxVal) {
		case 0:
			return moved <= 0 ? 1 : 65;
		case 1:
			return moved <= 0 ? 63 : 65;
		case 2:
			return moved > 0 ? 1 : 127;
		default:
			return moved > 0 ? maxVal : 0;
		}
	}
}

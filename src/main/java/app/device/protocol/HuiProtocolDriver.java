/*
 * Drives a control surface over MIDI, turning incoming bytes into DeviceController events and
 * building the byte pairs sent back to light its keys and move its faders and encoders.
 * onPacketReceived dispatches on the high nibble of the status byte to one of four branches: meter
 * peaks, control messages, system-exclusive text and time code, or pings. Control messages cover
 * faders, encoders and two-part key messages. A key message is a group select followed by a key
 * byte whose low nibble is the key and whose added 64 marks a press, and the build methods write
 * pairs of that same shape. Pings act as a clock: setHold and clearHold can delay the replies, and
 * each ping counts down deferred slot text and the flip state. A poll thread pings until the first
 * reply marks the device connected, and a Handler lowers the meter peaks every 180 ms.
 */
package app.device.protocol;

import android.os.Handler;
import android.os.Message;

import java.nio.CharBuffer;

/**
 * Translates between device MIDI traffic and DeviceController events. onPacketReceived parses incoming
 * messages. The build methods return reusable buffers (outputBuffer, faderBuffer, vpotBuffer)
 * that the next build call overwrites, so each result must be written out before another is built.
 */
class HuiProtocolDriver extends BaseProtocol {
   /**
    * Shared header for outgoing system-exclusive packets. buildTextPacket copies its first four
    * bytes, while buildClearPacket and getInitPacket copy all five. Byte 4 starts at 0 and stays
    * 20 once getInitPacket has run.
    */
   private byte[] sysexHeader = new byte[]{-16, 0, 0, 102, 0};
   /**
    * PollThread sends this once a second until a reply sets device.connected.
    */
   private byte[] pingMessage = new byte[]{-112, 0, 0};
   /**
    * Written back for each ping the parser answers, and by clearHold when a ping is pending.
    */
   private byte[] pingReply = new byte[]{-112, 0, 127};
   /**
    * Eight 7-byte slots of text. Each slot's 4 characters go to offset slot * 7, followed by 3
    * bytes of padding. The whole array is sent as one string, either at once or after
    * blankCountdown pings.
    */
   private byte[] displayText = new byte[56];
   /**
    * Copy of the first three bytes of the latest group-select message on channel 12 or 15.
    */
   private byte[] lastHeader = new byte[3];
   /**
    * Last low nibble received per channel. In variant 1, buildVpotPacket steps these within 1 to
    * 11.
    */
   private byte[] encoderStates = new byte[12];
   /**
    * Three spaces that fill out slots 0 to 6 of displayText after their 4 characters.
    */
   private byte[] padding = "   ".getBytes();
   /**
    * Returned by buildLevelPacket: a coarse and a fine controller message for one fader.
    */
   private byte[][] faderBuffer = new byte[2][3];
   /**
    * Returned by the page, transport, command, navigation, LED and button builders. Each call
    * rewrites the first two bytes of both messages. A command that no case handles leaves the
    * third bytes from the previous build.
    */
   private byte[][] outputBuffer = new byte[2][3];
   /**
    * Single message returned by buildVpotPacket.
    */
   private byte[][] vpotBuffer = new byte[1][3];
   /**
    * Toggle state for variant 1, indexed by strip 0 to 7 and by the button value itself.
    * toggleButton passes 1, 2, 4 or 8, which fit within the 12 columns.
    */
   private boolean[][] toggleStates = new boolean[8][12];
   /**
    * Set by buildLedMessage for button 512, with one entry per strip index.
    */
   private boolean[] ledOn = new boolean[9];
   /**
    * Direction of the last coarse change for each fader. The fine message rounds up when this is
    * true and down when it is false.
    */
   private boolean[] faderRising = new boolean[9];
   /**
    * Coarse fader position per channel: the coarse byte shifted left by 2, so a value from 0 to
    * 508.
    */
   private int[] faderLevels = new int[9];
   /**
    * Peak per meter, taken from the low nibble of the status-160 data byte. MessageHandler lowers
    * entries 0 to 7, while entry 8 changes only on input.
    */
   private int[] meterPeaks = new int[9];
   /**
    * Indexed by command - 471 for commands 471 to 478 in buildCommandPacket.
    */
   private int[] ledOffsets = new int[]{1, 3, 6, 2, 4, 7, 0, 1};
   /**
    * Pings counted since the flip key or a FLIP label last arrived. When it passes 1, the flip
    * ends.
    */
   private int flipTicks;
   /**
    * True while flip is on. Event 317 reports each change of this flag.
    */
   private boolean flipped;
   /**
    * 0 when idle, 1 after a SCRUB IN text and 2 after SHUTTLE. Each change is reported as value
    * 512.
    */
   private int scrubMode;
   /**
    * Placed in the high nibble of the variant-1 vpot data byte.
    */
   private int zone;
   /**
    * Pings left before the deferred displayText is sent. 0 means nothing is waiting.
    */
   private int blankCountdown;
   /**
    * Ten-character time display laid out as 0000.00.00. Digits sit at positions 0 to 3, 5 to 6 and
    * 8 to 9, with the dots fixed at 4 and 7. Time code messages overwrite digits in place.
    */
   private CharBuffer displayBuffer = CharBuffer.allocate(10);
   private HuiProtocolDriver.MessageHandler handler;
   /**
    * When true, slot text is sent at once instead of waiting for blankCountdown pings. Commands
    * 421 and 600 set it.
    */
   private boolean fastMode;
   /**
    * Set by command 563. While true, a label that handleTouchCommand recognises is still written
    * into displayText after its event fires.
    */
   private boolean meterHold;
   /**
    * Length of the current run of 11-byte time code messages, counted while the layout is not yet
    * known.
    */
   private int layoutProbeCount;
   /**
    * Turns on HuiLogger output for key and time code bytes that no branch handles.
    */
   private boolean debug = false;
   /**
    * Channel of the last kind-1 encoder message. Together with encoderStates it is used to drop an
    * exact repeat.
    */
   private int lastSlot;
   /**
    * Group from the first half of a key message. Groups 8 and up are reset to -1 after one key
    * byte, while a strip group 0 to 7 stays for further key bytes.
    */
   private int group;
   /**
    * Cleared by handler message 64.
    */
   private boolean blinkOff;
   /**
    * Bit set reported with event 442. It starts at 111, binary 1101111. Keys 0 to 5 of group 23
    * set or clear bits 1, 8, 2, 32, 4 and 16, and bit 64 is left as it is.
    */
   private int ledFlags = 111;
   private boolean holdingReplies;
   /**
    * Set by every ping and cleared only by clearHold, which then sends one extra reply.
    */
   private boolean pingPending;
   /**
    * Last label received for slot 8 or above. While it is ASGN or FLIP, later slot text is sent at
    * once.
    */
   private String currentText = "";
   private int heldPings;
   /**
    * When false, peak changes are still reported but no decay message is queued.
    */
   private boolean meterEnabled = true;

   /**
    * Sets the time display to 0000.00.00, starts the poll loop for role 1 only, and then creates
    * the handler.
    */
   HuiProtocolDriver(DeviceController controlDevice, int role, int deviceType) {
      super(controlDevice, role, 3, deviceType);
      CharBuffer.allocate(56);
      CharBuffer.allocate(56);

      // The same reset to 0000.00.00 is done by the group 22 branch of onPacketReceived.
      for(int index = 0; index < 10; ++index) {
         if (index != 4 && index != 7) {
            this.displayBuffer.put(index, '0');
         } else {
            this.displayBuffer.put(index, '.');
         }
      }

      // Only role 1 starts the poll loop, which ends once device.connected becomes true.
      if (role == 1) {
         (new HuiProtocolDriver.PollThread()).start();
      }

      // The no-argument Handler constructor binds to the Looper of the constructing thread. The
      // driver must therefore be built on a thread that has one, and the peak decay runs on that
      // thread.
      this.handler = new HuiProtocolDriver.MessageHandler();
   }

   /**
    * The parser reads mode in two ways. Below 2, it handles faders and encoders on channels 0 to
    * 11. Above 0, it ignores 10- to 12-byte time code.
    */
   @Override
   void setMode(int mode) {
      this.mode = mode;
   }

   /**
    * Commands 200 to 207 select group 11 and send key command - 200, adding 64 when state is
    * positive; 203 on gives 3 | 64 = 67. These are the same keys the parser turns into
    * fireRangeChanged(200 to 207).
    */
   @Override
   byte[][] buildPagePacket(int command, int state) {
      // As a byte, -80 is 176, the status the parser reads for control messages. The second
      // controller is the first plus 32: 12 becomes 44 and 15 becomes 47.
      this.outputBuffer[0][0] = this.outputBuffer[1][0] = this.outputBuffer[0][0] = -80;
      this.outputBuffer[0][1] = (byte)(this.variant == 1 ? 12 : 15);
      this.outputBuffer[1][1] = (byte)(this.variant == 1 ? 44 : 47);
      switch(command) {
      case 200:
      case 201:
      case 202:
      case 203:
      case 204:
      case 205:
      case 206:
      case 207:
         this.outputBuffer[0][2] = 11;
         this.outputBuffer[1][2] = (byte)(command - 200 | (state > 0 ? 64 : 0));
      }

      return this.outputBuffer;
   }

   @Override
   byte[][] buildTransportPacket(int command, int state) {
      this.outputBuffer[0][0] = this.outputBuffer[1][0] = this.outputBuffer[0][0] = -80;
      this.outputBuffer[0][1] = (byte)(this.variant == 1 ? 12 : 15);
      this.outputBuffer[1][1] = (byte)(this.variant == 1 ? 44 : 47);
      switch(command) {
      // 440 and 441 light keys 5 and 6 of group 13, written as 69 and 70 when on.
      case 440:
      case 441:
         this.outputBuffer[0][2] = 13;
         this.outputBuffer[1][2] = (byte)(state > 0 ? (command == 440 ? 69 : 70) : (command == 440 ? 5 : 6));
         break;
      case 500:
      case 501:
      case 502:
      case 503:
      case 504:
         this.outputBuffer[0][2] = 14;
         this.outputBuffer[1][2] = (byte)(state > 0 ? command - 500 + 1 | 64 : command - 500 + 1);
         break;
      case 505:
         this.outputBuffer[0][2] = 15;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 67 : 3);
         break;
      case 506:
         this.outputBuffer[0][2] = 21;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 67 : 3);
         break;
      case 507:
         this.outputBuffer[0][2] = 20;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
         break;
      // 512 writes the same pair as 502, group 14 key 3.
      case 512:
         this.outputBuffer[0][2] = 14;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 67 : 3);
      }

      return this.outputBuffer;
   }

   /**
    * Passes the driver's own buffer rather than a copy. Later time code messages overwrite that
    * same object.
    */
   private void refreshDisplay() {
      this.device.fireTextReceived(this.displayBuffer);
   }

   /**
    * Variant-1 handling of strip keys. Only presses act: each press flips the stored state, then
    * reports and lights the new state. Trace: the first press sends 1 and stores true, and the
    * second finds true, sends 0 and stores false. The LED pair is written at once, before another
    * build can overwrite outputBuffer.
    */
   private void toggleButton(int strip, int button, int state) {
      if (state != 0) {
         if (this.toggleStates[strip][button]) {
            state = 0;
         }

         this.toggleStates[strip][button] = !this.toggleStates[strip][button];
         this.device.fireChannelChanged(strip, button, state);
         byte[][] messages = this.buildLedMessage(strip, button, state);

         for(int index = 0; index < messages.length; ++index) {
            this.device.writeBytes(messages[index]);
         }
      }

   }

   @Override
   void setHold() {
      // While set, ping replies are held back. See the ping branch in onPacketReceived and clearHold.
      this.holdingReplies = true;
   }

   /**
    * Parses one incoming message. The high nibble of byte 0 picks the branch: 160 for meter peaks,
    * 176 for control messages, 240 for system-exclusive data and 144 for pings. Other statuses are
    * ignored. Anything thrown by a short or malformed array is caught at the end.
    */
   @Override
   void onPacketReceived(byte[] data) {
      try {
         if (data != null && data.length != 0) {
            int status = data[0] & 240;
            // Status 144 is handled in the last branch, the ping exchange.
            if (status != 144) {
               if (status == 160) {
                  // data[1] picks the meter, and the low nibble of data[2] is its peak; {160, 3,
                  // 28} sets peak 3 to 12. Only a change is reported. hasMessages(32) keeps at
                  // most one decay message queued at a time.
                  if (data[1] < this.meterPeaks.length && this.meterPeaks[data[1]] != (data[2] & 15)) {
                     this.meterPeaks[data[1]] = data[2] & 15;
                     this.device.fireValuesReceived(this.meterPeaks);
                     if (this.meterEnabled && !this.handler.hasMessages(32)) {
                        Message message = Message.obtain();
                        message.what = 32;
                        this.handler.sendMessageDelayed(message, 180L);
                     }
                  }

                  return;
               }

               if (status == 176) {
                  // The low nibble of data[1] is the channel and its high nibble the kind: 0 is a
                  // coarse fader, 2 a fine fader, 1 an encoder position and 4 an encoder step.
                  // Channels 12 and 15 carry key messages and channel 13 a relative step. In mode
                  // 2 and above, kinds 0 to 2 on channels 0 to 11 match no branch and are dropped.
                  int channel = data[1] & 15;
                  if (channel <= 11 && this.mode < 2) {
                     if (data[1] >> 4 == 0) {
                        // The coarse byte sets the level to data[2] * 4 and records whether it
                        // rose. An unchanged byte keeps the previous direction. Nothing is
                        // reported until the fine message arrives.
                        if ((data[2] & 255) << 2 != this.faderLevels[channel]) {
                           this.faderRising[channel] = (data[2] & 255) << 2 > this.faderLevels[channel];
                        }

                        this.faderLevels[channel] = (data[2] & 255) << 2;
                     } else if (data[1] >> 4 == 2) {
                        // The top bits of the fine byte give a value from 0 to 3. When rising, the
                        // level adds it; when falling, the level subtracts 4 minus it, floored at
                        // 0. Example: coarse 100 gives 400 and a fine byte of 64 gives 2, so the
                        // result is 402 when rising and 398 when falling.
                        if (this.faderRising[channel]) {
                           this.device.fireLevelChanged(channel, this.faderLevels[channel] + (data[2] >> 5));
                        } else {
                           this.device.fireLevelChanged(channel, Math.max(0, this.faderLevels[channel] - (4 - (data[2] >> 5))));
                        }
                     } else if (data[1] >> 4 == 1) {
                        // Drops a position whose low nibble repeats the stored one on the same
                        // channel as the previous message. The raw data[2] is reported, but only
                        // its low nibble is stored, both for this comparison and for
                        // buildVpotPacket.
                        if (this.lastSlot == (data[1] & 15) && (byte)(data[2] & 15) == this.encoderStates[data[1] & 15]) {
                           return;
                        }

                        this.device.fireChannelSet(data[1] & 15, data[2], 1);
                        this.encoderStates[data[1] & 15] = (byte)(data[2] & 15);
                        this.lastSlot = data[1] & 15;
                     } else if (data[1] >> 4 == 4) {
                        // One step per message: a non-zero high nibble in data[2] counts as +1,
                        // otherwise -1. The third argument to fireChannelSet differs per branch: 1
                        // for positions, 0 for these steps and 2 for the branch below.
                        this.device.fireChannelSet(data[1] & 15, data[2] >> 4 != 0 ? 1 : -1, 0);
                        this.encoderStates[data[1] & 15] = (byte)(data[2] & 15);
                     }
                  } else if (channel <= 15 && data[1] >> 4 == 4) {
                     // Kind-4 messages that the first block did not take are reported with their
                     // low nibble instead of a direction. These arrive on channels 12 to 15, or on
                     // any channel in mode 2 and above.
                     this.device.fireChannelSet(data[1] & 15, data[2] & 15, 2);
                     this.encoderStates[data[1] & 15] = (byte)(data[2] & 15);
                  } else if (channel == 13) {
                     // On channel 13, a data[2] up to 64 is one step down and anything above 64
                     // one step up, so 1 gives -1 and 65 gives +1.
                     this.device.fireChannelsChanged(data[2] <= 64 ? -1 : 1);
                  } else if (channel == 12 || channel == 15) {
                     if (data[1] >> 4 == 0) {
                        // first half of a switch message selects the button group
                        System.arraycopy(data, 0, this.lastHeader, 0, 3);
                        this.group = data[2];
                     } else if (data[1] >> 4 == 2) {
                        // In strip groups 0 to 7, keys 1, 2, 3 and 7 map to buttons 8, 4, 2 and 1,
                        // and keys 4, 5 and 6 map to 256, 128 and 64. buildLedMessage uses the
                        // same keys for those buttons. In variant 1, keys 1, 2, 3 and 7 become
                        // toggles through toggleButton.
                        if (this.group < 8) {
                           // channel strip buttons
                           if ((data[2] & 15) == 0) {
                              // Key 0 depends on the channel. On 12 it is command 303. On 15 it is
                              // a mode change for the group, counted as pressed when the high
                              // nibble is non-zero.
                              if (channel == 12) {
                                 this.device.fireCommandSent(303, (data[2] & 255) >= 64 ? 1 : 0);
                              } else if (channel == 15) {
                                 this.device.fireModeChanged(this.group, data[2] >> 4 > 0 ? 1 : 0);
                              }
                           } else if ((data[2] & 15) == 1) {
                              if (this.variant == 1) {
                                 this.toggleButton(this.group, 8, (data[2] & 255) > 64 ? 1 : 0);
                              } else {
                                 this.device.fireChannelChanged(this.group, 8, (data[2] & 255) > 64 ? 1 : 0);
                              }
                           } else if ((data[2] & 15) == 2) {
                              if (this.variant == 1) {
                                 this.toggleButton(this.group, 4, (data[2] & 255) > 64 ? 1 : 0);
                              } else {
                                 this.device.fireChannelChanged(this.group, 4, (data[2] & 255) > 64 ? 1 : 0);
                              }
                           } else if ((data[2] & 15) == 3) {
                              if (this.variant == 1) {
                                 this.toggleButton(this.group, 2, (data[2] & 255) > 64 ? 1 : 0);
                              } else {
                                 this.device.fireChannelChanged(this.group, 2, (data[2] & 255) > 64 ? 1 : 0);
                              }
                           } else if ((data[2] & 15) == 4) {
                              this.device.fireChannelChanged(this.group, 256, (data[2] & 255) > 64 ? 1 : 0);
                           } else if ((data[2] & 15) == 5) {
                              this.device.fireChannelChanged(this.group, 128, (data[2] & 255) > 64 ? 1 : 0);
                           } else if ((data[2] & 15) == 6) {
                              this.device.fireChannelChanged(this.group, 64, (data[2] & 255) > 64 ? 1 : 0);
                           } else if ((data[2] & 15) == 7) {
                              if (this.variant == 1) {
                                 this.toggleButton(this.group, 1, (data[2] & 255) > 64 ? 1 : 0);
                              } else {
                                 this.device.fireChannelChanged(this.group, 1, (data[2] & 255) > 64 ? 1 : 0);
                              }
                           }
                        } else {
                           // Group 8 keys map to events whose buildCommandPacket cases write group
                           // 8 with the same key. So key 3 reports 430, and command 430 lights key
                           // 3.
                           if (this.group == 8) {
                              if ((data[2] & 15) == 3) {
                                 this.device.fireEvent(430, (data[2] & 255) >= 64 ? 1 : 0);
                              } else if ((data[2] & 15) == 1) {
                                 this.device.fireEvent(419, (data[2] & 255) >= 64 ? 1 : 0);
                              } else if ((data[2] & 15) == 4) {
                                 this.device.fireEvent(421, (data[2] & 255) >= 64 ? 1 : 0);
                              } else if ((data[2] & 15) == 5) {
                                 this.device.fireEvent(420, (data[2] & 255) >= 64 ? 1 : 0);
                              } else if ((data[2] & 15) == 0) {
                                 this.device.fireEvent(422, (data[2] & 255) >= 64 ? 1 : 0);
                              } else if ((data[2] & 15) == 7) {
                                 this.device.fireEvent(429, (data[2] & 255) >= 64 ? 1 : 0);
                              } else if (this.debug) {
                                 HuiLogger.log("Unknown HUI, 0x08: ", data);
                              }
                           } else if (this.group != 9) {
                              // Group 10 keys 0 to 3 are commands 310, 312, 311 and 313, in that
                              // order.
                              if (this.group == 10) {
                                 if ((data[2] & 15) == 0) {
                                    this.device.fireCommandSent(310, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 1) {
                                    this.device.fireCommandSent(312, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 2) {
                                    this.device.fireCommandSent(311, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 3) {
                                    this.device.fireCommandSent(313, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if (this.debug) {
                                    HuiLogger.log("Unknown HUI, 0x0A: ", data);
                                 }
                              } else if (this.group == 11) {
                                 if ((data[2] & 15) == 0) {
                                    this.device.fireRangeChanged(200, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 1) {
                                    this.device.fireRangeChanged(201, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 2) {
                                    this.device.fireRangeChanged(202, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 3) {
                                    this.device.fireRangeChanged(203, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 4) {
                                    this.device.fireRangeChanged(204, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 5) {
                                    this.device.fireRangeChanged(205, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 6) {
                                    this.device.fireRangeChanged(206, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 7) {
                                    this.device.fireRangeChanged(207, (data[2] & 255) >= 64 ? 1 : 0);
                                 }
                              } else if (this.group == 12) {
                                 if ((data[2] & 15) == 0) {
                                    this.device.fireEvent(570, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 2) {
                                    this.device.fireEvent(572, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 3) {
                                    if ((data[2] & 255) >= 64) {
                                       this.flipTicks = 0;
                                       if (!this.flipped) {
                                          this.flipped = true;
                                          this.device.fireEvent(317, 1);
                                       }
                                    }
                                 } else if (this.debug) {
                                    HuiLogger.log("Unknown HUI, 0x0C: ", data);
                                 }
                              } else if (this.group == 13) {
                                 if ((data[2] & 15) == 0) {
                                    this.device.fireCommandSent(303, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 1) {
                                    this.device.fireCommandSent(300, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 2) {
                                    this.device.fireCommandSent(304, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 3) {
                                    this.device.fireCommandSent(301, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 4) {
                                    this.device.fireCommandSent(302, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) != 5 && (data[2] & 15) != 6 && this.debug) {
                                    HuiLogger.log("Unknown HUI, 0x0D: ", data);
                                 }
                              } else if (this.group == 14) {
                                 if ((data[2] & 15) == 1) {
                                    this.device.fireValue(500, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 2) {
                                    this.device.fireValue(501, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 3) {
                                    this.device.fireValue(502, (data[2] & 255) < 64 ? 0 : 1);
                                    if (this.scrubMode > 0 && (data[2] & 255) >= 64) {
                                       this.scrubMode = 0;
                                       this.device.fireValue(512, 0);
                                    }
                                 } else if ((data[2] & 15) == 4) {
                                    this.device.fireValue(503, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 5) {
                                    this.device.fireValue(504, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if (this.debug) {
                                    HuiLogger.log("Unknown HUI, 0x0E: ", data);
                                 }
                              } else if (this.group == 15) {
                                 if ((data[2] & 15) == 2) {
                                    this.device.fireEvent(508, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 3) {
                                    this.device.fireValue(505, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if (this.debug) {
                                    HuiLogger.log("Unknown HUI, 0x0F: ", data);
                                 }
                              } else if (this.group == 19) {
                                 this.device.fireValue(0, (data[2] & 255) < 64 ? 0 : 1);
                              } else if (this.group == 20) {
                                 int key = data[2] & 15;
                                 if (key == 0) {
                                    this.device.fireValue(4, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if (key == 1) {
                                    this.device.fireValue(506, (data[2] & 255) >= 64 ? 1 : 0);
                                 }
                              } else if (this.group == 21) {
                                 this.device.fireValue(507, (data[2] & 255) >= 64 ? 1 : 0);
                              } else if (this.group == 16) {
                                 if ((data[2] & 15) == 1) {
                                    this.device.fireEvent(468, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 2) {
                                    this.device.fireEvent(455, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 3) {
                                    this.device.fireEvent(456, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 4) {
                                    this.device.fireEvent(469, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if (this.debug) {
                                    HuiLogger.log("Unknown HUI, 0x10: ", data);
                                 }
                              } else if (this.group == 22) {
                                 // The whole byte 66 is tested before the low nibble 2, because 66
                                 // also ends in 2. A press of key 2 selects layout 1, and any
                                 // other byte ending in 2 selects layout 0. Both reset the digits
                                 // to 0000.00.00, report 435 and 436 as a pair with one at 1 and
                                 // the other at 0, and clear the probe count. Bytes 67 and 3
                                 // report key 3 as event 437.
                                 if ((data[2] & 255) == 66) {
                                    this.displayLayout = 1;

                                    for(int index = 0; index < 10; ++index) {
                                       if (index != 4 && index != 7) {
                                          this.displayBuffer.put(index, '0');
                                       } else {
                                          this.displayBuffer.put(index, '.');
                                       }
                                    }

                                    this.device.fireEvent(436, 1);
                                    this.device.fireEvent(435, 0);
                                    this.layoutProbeCount = 0;
                                 } else if ((data[2] & 15) == 2) {
                                    this.displayLayout = 0;

                                    for(int index = 0; index < 10; ++index) {
                                       if (index != 4 && index != 7) {
                                          this.displayBuffer.put(index, '0');
                                       } else {
                                          this.displayBuffer.put(index, '.');
                                       }
                                    }

                                    this.device.fireEvent(435, 1);
                                    this.device.fireEvent(436, 0);
                                    this.layoutProbeCount = 0;
                                 } else if ((data[2] & 255) != 67 && (data[2] & 255) != 3) {
                                    if (this.debug) {
                                       HuiLogger.log("Unknown HUI, 0x16: ", data);
                                    }
                                 } else {
                                    this.device.fireEvent(437, (data[2] & 255) == 67 ? 1 : 0);
                                 }
                              } else if (this.group == 23) {
                                 // Keys 0 to 5 each own one ledFlags bit: a non-zero high nibble
                                 // sets the bit, otherwise it is cleared. Example: from 111, byte
                                 // 3 clears bit 32 to give 79, and 67 sets it back. Keys 6 and 7
                                 // still report the flags, unchanged.
                                 if ((data[2] & 15) == 0) {
                                    if ((data[2] & 240) == 0) {
                                       this.ledFlags &= -2;
                                    } else {
                                       this.ledFlags |= 1;
                                    }
                                 } else if ((data[2] & 15) == 1) {
                                    if ((data[2] & 240) == 0) {
                                       this.ledFlags &= -9;
                                    } else {
                                       this.ledFlags |= 8;
                                    }
                                 } else if ((data[2] & 15) == 2) {
                                    if ((data[2] & 240) == 0) {
                                       this.ledFlags &= -3;
                                    } else {
                                       this.ledFlags |= 2;
                                    }
                                 } else if ((data[2] & 15) == 3) {
                                    if ((data[2] & 240) == 0) {
                                       this.ledFlags &= -33;
                                    } else {
                                       this.ledFlags |= 32;
                                    }
                                 } else if ((data[2] & 15) == 4) {
                                    if ((data[2] & 240) == 0) {
                                       this.ledFlags &= -5;
                                    } else {
                                       this.ledFlags |= 4;
                                    }
                                 } else if ((data[2] & 15) == 5) {
                                    if ((data[2] & 240) == 0) {
                                       this.ledFlags &= -17;
                                    } else {
                                       this.ledFlags |= 16;
                                    }
                                 }

                                 this.device.fireEvent(442, this.ledFlags);
                              } else if (this.group == 28) {
                                 // Keys 0, 1, 6 and 7 are events 540, 541, 546 and 547. Keys 2 to
                                 // 5 all report 1024, the button value that buildLedMessage writes
                                 // to group 28.
                                 if ((data[2] & 15) == 0) {
                                    this.device.fireEvent(540, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 1) {
                                    this.device.fireEvent(541, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) >= 2 && (data[2] & 15) < 6) {
                                    this.device.fireEvent(1024, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 6) {
                                    this.device.fireEvent(546, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if ((data[2] & 15) == 7) {
                                    this.device.fireEvent(547, (data[2] & 255) >= 64 ? 1 : 0);
                                 } else if (this.debug) {
                                    HuiLogger.log("Unknown HUI, 0x1C: ", data);
                                 }
                              }
                           }

                           this.group = -1;
                        }
                     }
                  }

                  return;
               }

               // Takes system-exclusive messages whose bytes 1 to 3 equal those of sysexHeader and
               // whose byte 5 is 0. Byte 6 picks the content: 16 for slot text, 18 for a longer
               // text line, 17 for time code digits. Byte 7 is the slot or position.
               if (status != 224 && status == 240 && data[1] == 0 && data[2] == 0 && (data[3] & 255) == 102) {
                  if (data[5] == 0 && data[6] == 16) {
                     // Slots 0 to 7 hold display text. A higher slot carries a 4-character label
                     // that also switches flip: FLIP turns it on. Any other label turns flip off
                     // and pauses the calling thread for 10 ms.
                     int slot = data[7] & 255;
                     if (slot > 7) {
                        if ((new String(data, 8, 4)).equalsIgnoreCase("FLIP")) {
                           this.flipped = true;
                           this.flipTicks = 0;
                           this.device.fireEvent(317, 1);
                        } else if (this.flipped) {
                           this.flipped = false;
                           this.device.fireEvent(317, 0);

                           try {
                              Thread.currentThread();
                              Thread.sleep(10L);
                           } catch (InterruptedException ignored) {
                           }
                        }

                        this.currentText = new String(data, 8, 4);
                        this.device.fireTextSent(8, 0, this.currentText);
                        return;
                     }

                     // Labels containing off, wrt, ltch, read or tch become events. They skip the
                     // display unless meterHold is set, in which case they are also written into
                     // the slot.
                     if (this.handleTouchCommand((new String(data, 8, 4)).toLowerCase(), slot) && !this.meterHold) {
                        return;
                     }

                     // Slot k fills displayText bytes 7k to 7k + 3. Slot 7 gets no padding, so
                     // bytes 53 to 55 keep their earlier contents.
                     System.arraycopy(data, 8, this.displayText, slot * 7, 4);
                     if (slot < 7) {
                        System.arraycopy(this.padding, 0, this.displayText, slot * 7 + 4, 3);
                     }

                     // Slots 0 to 5 wait (7 - slot) / 2 pings, giving 3, 3, 2, 2, 1, 1, so a burst
                     // of slot writes is sent once. Slots 6 and 7 send the whole text at once and
                     // cancel any wait. So do fast mode and an ASGN or FLIP label.
                     if (slot < 6 && !this.fastMode && !this.currentText.equalsIgnoreCase("ASGN") && !this.currentText.equalsIgnoreCase("FLIP")) {
                        this.blankCountdown = (7 - slot) / 2;
                     } else {
                        this.device.fireTextSent(0, 0, new String(this.displayText));
                        this.blankCountdown = 0;
                     }

                     return;
                  }

                  if (data[5] == 0 && data[6] == 18) {
                     // The length checks keep the String constructor inside the array. SCRUB IN
                     // and SHUTTLE set the scrub mode and stop here. Press only clears an active
                     // mode and still goes on to the text report.
                     if (data.length >= 16 && (new String(data, 8, 8)).equalsIgnoreCase("SCRUB IN")) {
                        this.scrubMode = 1;
                        this.device.fireValue(512, 1);
                        return;
                     }

                     if (data.length >= 15 && (new String(data, 8, 7)).equalsIgnoreCase("SHUTTLE")) {
                        this.scrubMode = 2;
                        this.device.fireValue(512, 2);
                        return;
                     }

                     if (data.length >= 13 && (new String(data, 8, 5)).equalsIgnoreCase("Press") && this.scrubMode > 0) {
                        this.scrubMode = 0;
                        this.device.fireValue(512, 0);
                     }

                     // Reports bytes 8 up to the one before the last, so a 20-byte message gives
                     // 11 characters.
                     this.device.fireTextCommand(data[7] & 255, 3, new String(data, 8, data.length - 9));
                     return;
                  }

                  if (data[5] == 0 && data[6] == 17) {
                     // time code display
                     if ((data[7] & 255) == 32) {
                        // A position byte of 32 is ignored.
                        return;
                     }

                     // While the layout is unknown, a run of 11-byte messages decides it. Three in
                     // a row choose layout 1, a 10-byte message after exactly two chooses layout
                     // 0, and any other length restarts the count. Example: lengths 11, 11, 10
                     // give layout 0, and 11, 11, 11 give layout 1.
                     if (this.displayLayout < 0) {
                        if (data.length == 11) {
                           ++this.layoutProbeCount;
                        } else {
                           if (this.layoutProbeCount == 2 && data.length == 10) {
                              this.displayLayout = 0;
                              this.device.fireEvent(436, 0);
                              this.device.fireEvent(435, 1);
                           }

                           this.layoutProbeCount = 0;
                        }

                        if (this.layoutProbeCount >= 3) {
                           this.displayLayout = 1;
                           this.device.fireEvent(436, 1);
                           this.device.fireEvent(435, 0);
                        }
                     }

                     // From 13 bytes on, the high nibble of data[12] can also switch the layout.
                     // Traced through both checks: a nibble of 2 moves any layout other than 1 to
                     // 1. Nibbles 0 and 1 change only a layout that is neither 0 nor 1, to 1 and 0
                     // respectively.
                     if (data.length >= 13 && data[12] >> 4 != this.displayLayout) {
                        if ((data[12] & 240) != 0 && (data[12] & 240) != 32 || this.displayLayout == 1) {
                           if ((data[12] & 240) == 16 && this.displayLayout != 0) {
                              this.device.fireEvent(436, 0);
                              this.device.fireEvent(435, 1);
                              this.displayLayout = 0;
                              this.layoutProbeCount = 0;
                           }
                        } else {
                           this.device.fireEvent(436, 1);
                           this.device.fireEvent(435, 0);
                           this.displayLayout = 1;
                           this.layoutProbeCount = 0;
                        }
                     }

                     // Digits arrive lowest first from byte 8, each taken as its low nibble plus
                     // 48, so 0 to 9 become '0' to '9'. Lengths 10 to 12 are skipped when mode is
                     // above 0, while lengths 13 to 16 are always applied.
                     if (data.length == 10) {
                        if (this.mode > 0) {
                           return;
                        }

                        char digit = (char)((data[8] & 15) + 48);
                        // An unchanged last digit causes no refresh.
                        if (digit == this.displayBuffer.get(9)) {
                           return;
                        }

                        this.displayBuffer.put(9, digit);
                        this.refreshDisplay();
                     } else if (data.length == 11) {
                        if (this.mode > 0) {
                           return;
                        }

                        this.displayBuffer.put(9, (char)((data[8] & 15) + 48));
                        this.displayBuffer.put(8, (char)((data[9] & 15) + 48));
                        this.refreshDisplay();
                     } else if (data.length == 12) {
                        if (this.mode > 0) {
                           return;
                        }

                        // Twelve bytes write only position 6, from byte 10, and zero the last two
                        // digits.
                        this.displayBuffer.put(6, (char)((data[10] & 15) + 48));
                        this.displayBuffer.put(8, '0');
                        this.displayBuffer.put(9, '0');
                        this.refreshDisplay();
                     } else if (data.length == 13) {
                        if (this.displayLayout == 0) {
                           this.displayBuffer.put(5, (char)((data[11] & 15) + 48));
                           this.displayBuffer.put(6, (char)((data[10] & 15) + 48));
                           this.displayBuffer.put(8, (char)((data[9] & 15) + 48));
                           this.displayBuffer.put(9, (char)((data[8] & 15) + 48));
                        } else if (this.displayLayout == 1) {
                           this.displayBuffer.put(3, (char)((data[11] & 15) + 48));
                           this.displayBuffer.put(6, (char)((data[10] & 15) + 48));
                           this.displayBuffer.put(8, (char)((data[9] & 15) + 48));
                           this.displayBuffer.put(9, (char)((data[8] & 15) + 48));
                        }

                        this.refreshDisplay();
                     } else if (data.length == 14) {
                        if (this.displayLayout == 0) {
                           this.displayBuffer.put(3, (char)((data[12] & 15) + 48));
                           this.displayBuffer.put(5, (char)((data[11] & 15) + 48));
                           this.displayBuffer.put(6, (char)((data[10] & 15) + 48));
                           this.displayBuffer.put(8, (char)((data[9] & 15) + 48));
                           this.displayBuffer.put(9, (char)((data[8] & 15) + 48));
                        } else if (this.displayLayout == 1) {
                           this.displayBuffer.put(2, (char)((data[12] & 15) + 48));
                           this.displayBuffer.put(3, (char)((data[11] & 15) + 48));
                           this.displayBuffer.put(6, (char)((data[10] & 15) + 48));
                           this.displayBuffer.put(8, (char)((data[9] & 15) + 48));
                           this.displayBuffer.put(9, (char)((data[8] & 15) + 48));
                        }

                        this.refreshDisplay();
                     } else if (data.length == 15) {
                        if (this.displayLayout == 0) {
                           this.displayBuffer.put(2, (char)((data[13] & 15) + 48));
                           this.displayBuffer.put(3, (char)((data[12] & 15) + 48));
                           this.displayBuffer.put(5, (char)((data[11] & 15) + 48));
                           this.displayBuffer.put(6, (char)((data[10] & 15) + 48));
                           this.displayBuffer.put(8, (char)((data[9] & 15) + 48));
                           this.displayBuffer.put(9, (char)((data[8] & 15) + 48));
                        } else if (this.displayLayout == 1) {
                           this.displayBuffer.put(1, (char)((data[13] & 15) + 48));
                           this.displayBuffer.put(2, (char)((data[12] & 15) + 48));
                           this.displayBuffer.put(3, (char)((data[11] & 15) + 48));
                           this.displayBuffer.put(6, (char)((data[10] & 15) + 48));
                           this.displayBuffer.put(8, (char)((data[9] & 15) + 48));
                           this.displayBuffer.put(9, (char)((data[8] & 15) + 48));
                        }

                        this.refreshDisplay();
                     } else if (data.length == 16) {
                        if (this.displayLayout == 0) {
                           this.displayBuffer.put(1, (char)((data[14] & 15) + 48));
                           this.displayBuffer.put(2, (char)((data[13] & 15) + 48));
                           this.displayBuffer.put(3, (char)((data[12] & 15) + 48));
                           this.displayBuffer.put(5, (char)((data[11] & 15) + 48));
                           this.displayBuffer.put(6, (char)((data[10] & 15) + 48));
                           this.displayBuffer.put(8, (char)((data[9] & 15) + 48));
                           this.displayBuffer.put(9, (char)((data[8] & 15) + 48));
                        } else if (this.displayLayout == 1) {
                           this.displayBuffer.put(0, (char)((data[14] & 15) + 48));
                           this.displayBuffer.put(1, (char)((data[13] & 15) + 48));
                           this.displayBuffer.put(2, (char)((data[12] & 15) + 48));
                           this.displayBuffer.put(3, (char)((data[11] & 15) + 48));
                           this.displayBuffer.put(6, (char)((data[10] & 15) + 48));
                           this.displayBuffer.put(8, (char)((data[9] & 15) + 48));
                           this.displayBuffer.put(9, (char)((data[8] & 15) + 48));
                        }

                        this.refreshDisplay();
                     } else if (this.debug) {
                        HuiLogger.log("HUI unknown", data);
                     }

                     return;
                  }
               }
            } else if (data[1] == 0 && data[2] == 0) {
               // ping from the host: answer unless held
               this.pingPending = true;
               // Ping reply. Without a hold every ping is answered at once. While held, three
               // pings go unanswered and the fourth is answered and ends the hold: heldPings goes
               // 0, 1, 2, 3 and then resets to 0.
               if (!this.holdingReplies || this.heldPings++ > 2) {
                  // Only the fourth held ping gets here with heldPings past 2. Without a hold, the
                  // short-circuit skips the increment, so heldPings stays 0.
                  if (this.heldPings > 2) {
                     this.holdingReplies = false;
                  }

                  this.device.writeBytes(this.pingReply);
                  this.heldPings = 0;
               }

               // Each ping counts down deferred slot text, and the ping that reaches 0 sends all
               // 56 bytes.
               if (this.blankCountdown > 0) {
                  --this.blankCountdown;
                  if (this.blankCountdown == 0) {
                     this.device.fireTextSent(0, 0, new String(this.displayText));
                  }
               }

               // Flip lasts two pings after the last flip press or FLIP label. The press sets
               // flipTicks to 0, the next ping makes it 1, and the one after makes it 2 and
               // reports 317 as 0.
               if (this.flipped) {
                  ++this.flipTicks;
                  if (this.flipTicks > 1) {
                     this.device.fireEvent(317, 0);
                     this.flipped = false;
                  }
               }
            } else if (data[1] == 0 && (data[2] & 255) == 127) {
               // the device's answer to the host's ping
               this.device.connected = true;
            }
         }
      } catch (Exception exception) {
         // The message is dropped at the point it failed. State changed before the throw stays
         // changed.
         exception.printStackTrace();
      }

   }

   /**
    * Splits a 10-bit position into a coarse byte on the channel's controller and a fine byte on
    * controller channel | 32. Example: position 402 on channel 1 gives {176, 1, 100} and {176, 33,
    * 32}, since 402 >> 2 is 100 and (402 & 3) << 4 is 32.
    */
   @Override
   byte[][] buildLevelPacket(int channel, int position) {
      this.faderBuffer[0][0] = this.faderBuffer[1][0] = -80;
      this.faderBuffer[0][1] = (byte)channel;
      this.faderBuffer[1][1] = (byte)(channel | 32);
      this.faderBuffer[0][2] = (byte)(position >> 2);
      this.faderBuffer[1][2] = (byte)((position & 3) << 4);
      return this.faderBuffer;
   }

   /**
    * Maps a command id to a group byte and a key byte in outputBuffer, with 64 added to the key
    * when state is positive. Example: 419 on gives {176, 15, 8} and {176, 47, 65} in variant 0.
    * Commands 421 and 563 also set fastMode and meterHold. Command 600 sets fastMode only and
    * leaves the third bytes from the previous build.
    */
   @Override
   byte[][] buildCommandPacket(int command, int state) {
      this.outputBuffer[0][0] = this.outputBuffer[1][0] = -80;
      this.outputBuffer[0][1] = (byte)(this.variant == 1 ? 12 : 15);
      this.outputBuffer[1][1] = (byte)((this.variant == 1 ? 12 : 15) | 32);
      switch(command) {
      case 300:
      case 301:
      case 302:
      case 303:
      case 304:
         // These commands are built by buildNavigationPacket, which rewrites the whole pair.
         return this.buildNavigationPacket(command, state);
      case 310:
      case 311:
      case 312:
      case 313:
         return this.buildNavigationPacket(command, state);
      // 317 lights group 12 key 3, the flip key the parser reads.
      case 317:
         this.outputBuffer[0][2] = 12;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 67 : 3);
         break;
      case 401:
      case 570:
         this.outputBuffer[0][2] = 12;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 64 : 0);
         break;
      case 402:
         this.outputBuffer[0][2] = 22;
         // 402 lights group 22 key 2 while the layout is 0, and key 0 otherwise.
         if (state > 0) {
            this.outputBuffer[1][2] = (byte)(Math.max(0, this.displayLayout == 0 ? 2 : 0) | 64);
         } else {
            this.outputBuffer[1][2] = (byte)Math.max(0, this.displayLayout == 0 ? 2 : 0);
         }
         break;
      case 403:
      case 404:
      case 405:
      case 406:
      case 407:
      case 408:
      case 409:
      case 410:
         this.outputBuffer[0][2] = 27;
         this.outputBuffer[1][2] = (byte)(state > 0 ? command - 403 + 64 : command - 403);
         break;
      case 419:
         this.outputBuffer[0][2] = 8;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
         break;
      case 420:
         this.outputBuffer[0][2] = 8;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 69 : 5);
         break;
      case 421:
         this.outputBuffer[0][2] = 8;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 4 : 68);
         this.fastMode = state > 0;
         break;
      case 422:
         this.outputBuffer[0][2] = 8;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 64 : 0);
         break;
      case 423:
         this.outputBuffer[0][2] = 24;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 2 : 66);
         break;
      case 424:
         this.outputBuffer[0][2] = 24;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 4 : 68);
         break;
      case 426:
         this.outputBuffer[0][2] = 24;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 69 : 5);
         break;
      case 427:
         this.outputBuffer[0][2] = 24;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
         break;
      case 429:
         this.outputBuffer[0][2] = 8;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 71 : 7);
         break;
      case 430:
         this.outputBuffer[0][2] = 8;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 3 : 67);
         break;
      case 432:
      case 480:
         this.outputBuffer[0][2] = 20;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 64 : 0);
         break;
      case 442:
         this.outputBuffer[0][2] = 23;
         // States -5 to 5 select key |state| of group 23, lit when positive: 3 gives 67 and -3
         // gives 3. Any larger magnitude falls back to key 0.
         if (Math.abs(state) < 6) {
            this.outputBuffer[1][2] = (byte)(state > 0 ? Math.abs(state) | 64 : Math.abs(state));
         } else {
            this.outputBuffer[1][2] = (byte)(state <= 0 ? 0 : 64);
         }
         break;
      case 443:
         this.outputBuffer[0][2] = 24;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 3 : 67);
         break;
      case 444:
      case 572:
         this.outputBuffer[0][2] = 12;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 2 : 66);
         break;
      case 450:
         this.outputBuffer[0][2] = 8;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 2 : 66);
         break;
      case 451:
         this.outputBuffer[0][2] = 8;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 70 : 6);
         break;
      case 455:
         this.outputBuffer[0][2] = 16;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 2 : 66);
         break;
      case 456:
         this.outputBuffer[0][2] = 16;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 3 : 67);
         break;
      case 460:
         this.outputBuffer[0][2] = 21;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 3 : 67);
         break;
      case 461:
         this.outputBuffer[0][2] = 20;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
         break;
      case 464:
         this.outputBuffer[0][2] = 15;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 4 : 68);
         break;
      case 465:
         this.outputBuffer[0][2] = 15;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 64 : 0);
         break;
      case 466:
         this.outputBuffer[0][2] = 15;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
         break;
      case 467:
         this.outputBuffer[0][2] = 15;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 2 : 66);
         break;
      case 468:
         this.outputBuffer[0][2] = 16;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
         break;
      case 469:
         this.outputBuffer[0][2] = 16;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 4 : 68);
         break;
      case 470:
         this.outputBuffer[0][2] = 19;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 69 : 5);
         break;
      // ledOffsets maps 471 to 476 to keys 1, 3, 6, 2, 4 and 7 of group 19, and 477 and 478 to
      // keys 0 and 1 of group 21. Example: 473 on gives 6 + 64 = 70.
      case 471:
      case 472:
      case 473:
      case 474:
      case 475:
      case 476:
         this.outputBuffer[0][2] = 19;
         this.outputBuffer[1][2] = (byte)(state > 0 ? this.ledOffsets[command - 471] + 64 : this.ledOffsets[command - 471]);
         break;
      case 477:
      case 478:
         this.outputBuffer[0][2] = 21;
         this.outputBuffer[1][2] = (byte)(state > 0 ? this.ledOffsets[command - 471] + 64 : this.ledOffsets[command - 471]);
         break;
      case 481:
         this.outputBuffer[0][2] = 27;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 71 : 7);
         break;
      case 505:
         this.outputBuffer[0][2] = 15;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 3 : 67);
         break;
      case 506:
         this.outputBuffer[0][2] = 20;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 64 : 0);
         break;
      case 514:
         this.outputBuffer[0][2] = 9;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 64 : 0);
         break;
      case 515:
         this.outputBuffer[0][2] = 9;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
         break;
      case 516:
         this.outputBuffer[0][2] = 9;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 2 : 66);
         break;
      case 517:
         this.outputBuffer[0][2] = 9;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 3 : 67);
         break;
      case 518:
         this.outputBuffer[0][2] = 9;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 69 : 5);
         break;
      case 519:
         this.outputBuffer[0][2] = 9;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 4 : 68);
         break;
      // Commands 520 to 527 are keys 0 to 7 of group 19, and 530 to 537 are keys 0 to 7 of group
      // 21.
      case 520:
      case 521:
      case 522:
      case 523:
      case 524:
      case 525:
      case 526:
      case 527:
         this.outputBuffer[0][2] = 19;
         this.outputBuffer[1][2] = (byte)(state > 0 ? command - 520 + 64 : command - 520);
         break;
      case 530:
      case 531:
      case 532:
      case 533:
      case 534:
      case 535:
      case 536:
      case 537:
         this.outputBuffer[0][2] = 21;
         this.outputBuffer[1][2] = (byte)(state > 0 ? command - 530 + 64 : command - 530);
         break;
      case 540:
         this.outputBuffer[0][2] = 28;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 64 : 0);
         break;
      case 541:
         this.outputBuffer[0][2] = 28;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
         break;
      case 546:
         this.outputBuffer[0][2] = 28;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 70 : 6);
         break;
      case 547:
         this.outputBuffer[0][2] = 28;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 71 : 7);
         break;
      case 550:
         this.outputBuffer[0][2] = 26;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
         break;
      case 551:
         this.outputBuffer[0][2] = 26;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 64 : 0);
         break;
      case 552:
         this.outputBuffer[0][2] = 26;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 2 : 66);
         break;
      case 553:
         this.outputBuffer[0][2] = 26;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 3 : 67);
         break;
      case 554:
         this.outputBuffer[0][2] = 26;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 4 : 68);
         break;
      case 555:
         this.outputBuffer[0][2] = 26;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 69 : 5);
         break;
      case 560:
         // 560 is group 27 key 3, built by buildButtonMessage. This is the same pair that 406
         // gives.
         return this.buildButtonMessage(27, 3, state);
      case 561:
         this.outputBuffer[0][2] = 25;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
         break;
      case 562:
         this.outputBuffer[0][2] = 29;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
         break;
      case 563:
         this.outputBuffer[0][2] = 25;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 2 : 66);
         this.meterHold = state > 0;
         break;
      case 565:
         this.outputBuffer[0][2] = 25;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 4 : 68);
         break;
      case 571:
         this.outputBuffer[0][2] = 12;
         this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
         break;
      case 573:
         this.outputBuffer[0][2] = 12;
         this.outputBuffer[1][2] = (byte)(state <= 0 ? 4 : 68);
         break;
      case 600:
         this.fastMode = state > 0;
         break;
      default:
         break;
      }

      return this.outputBuffer;
   }

   /**
    * Commands 300 to 304 are keys of group 13, and 310 to 313 are keys of group 10, each with 64
    * added when state is positive. 300 to 304 map to keys 1, 3, 4, 0 and 2, the same keys the
    * parser reports for them.
    */
   @Override
   byte[][] buildNavigationPacket(int command, int state) {
      this.outputBuffer[0][0] = this.outputBuffer[1][0] = -80;
      this.outputBuffer[0][1] = (byte)(this.variant == 1 ? 12 : 15);
      this.outputBuffer[1][1] = (byte)(this.variant == 1 ? 44 : 47);
      switch(command) {
      case 300:
      case 301:
      case 302:
      case 303:
      case 304:
         this.outputBuffer[0][2] = 13;
         if (command == 300) {
            this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
         } else if (command == 301) {
            this.outputBuffer[1][2] = (byte)(state <= 0 ? 3 : 67);
         } else if (command == 302) {
            this.outputBuffer[1][2] = (byte)(state > 0 ? 68 : 4);
         } else if (command == 303) {
            this.outputBuffer[1][2] = (byte)(state > 0 ? 64 : 0);
         } else if (command == 304) {
            this.outputBuffer[1][2] = (byte)(state <= 0 ? 2 : 66);
         }
         break;
      default:
         switch(command) {
         case 310:
         case 311:
         case 312:
         case 313:
            // Group 10 keys: 312 is 0, 313 is 2, 310 is 1 and 311 is 3.
            this.outputBuffer[0][2] = 10;
            if (command == 312) {
               this.outputBuffer[1][2] = (byte)(state > 0 ? 64 : 0);
            } else if (command == 313) {
               this.outputBuffer[1][2] = (byte)(state <= 0 ? 2 : 66);
            } else if (command == 310) {
               this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
            } else if (command == 311) {
               this.outputBuffer[1][2] = (byte)(state <= 0 ? 3 : 67);
            }
         }
      }

      return this.outputBuffer;
   }

   /**
    * Lights one strip button. The group byte is the strip, 16 for a negative strip, or 28 for
    * button 1024. Buttons 1, 2, 4, 8, 64, 128 and 256 use keys 7, 3, 2, 1, 6, 5 and 4, as in the
    * parser, and 16 shares key 5 with 128. Example: strip 2, button 4, on, variant 0 gives {176,
    * 15, 2} and {176, 47, 66}.
    */
   byte[][] buildLedMessage(int strip, int button, int state) {
      this.outputBuffer[0][0] = this.outputBuffer[1][0] = -80;
      this.outputBuffer[0][1] = (byte)(this.variant == 1 ? 12 : 15);
      this.outputBuffer[1][1] = (byte)(this.variant == 1 ? 44 : 47);
      if (button == 1024) {
         this.outputBuffer[0][2] = 28;
      } else {
         this.outputBuffer[0][2] = (byte)(strip >= 0 ? strip : 16);
      }

      if (button != 1) {
         if (button != 2) {
            if (button != 4) {
               if (button != 8) {
                  if (button != 16) {
                     if (button != 64) {
                        if (button != 128) {
                           if (button != 256) {
                              if (button != 512) {
                                 // Button 1024 uses group 28. Strips 0 to 3 take keys 2 to 5 and
                                 // strip 7 takes key 1. Other strips leave the key byte from the
                                 // previous build.
                                 if (button == 1024) {
                                    if (strip < 4) {
                                       this.outputBuffer[1][2] = (byte)(state > 0 ? strip + 66 : strip + 2);
                                    } else if (strip == 7) {
                                       this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
                                    }
                                 }
                              } else {
                                 // Button 512 is key 0, and its on state is kept in ledOn for the
                                 // strip.
                                 this.outputBuffer[1][2] = (byte)(state <= 0 ? 0 : 64);
                                 this.ledOn[strip] = state > 0;
                              }
                           } else {
                              this.outputBuffer[1][2] = (byte)(state > 0 ? 68 : 4);
                           }
                        } else {
                           this.outputBuffer[1][2] = (byte)(state > 0 ? 69 : 5);
                        }
                     } else {
                        this.outputBuffer[1][2] = (byte)(state > 0 ? 70 : 6);
                     }
                  } else {
                     this.outputBuffer[1][2] = (byte)(state > 0 ? 69 : 5);
                  }
               } else {
                  this.outputBuffer[1][2] = (byte)(state > 0 ? 65 : 1);
               }
            } else {
               this.outputBuffer[1][2] = (byte)(state <= 0 ? 2 : 66);
            }
         } else {
            this.outputBuffer[1][2] = (byte)(state > 0 ? 67 : 3);
         }
      } else {
         this.outputBuffer[1][2] = (byte)(state > 0 ? 71 : 7);
      }

      return this.outputBuffer;
   }

   @Override
   byte[] getInitPacket(int channel) {
      // This changes byte 4 of the shared header, which buildClearPacket copies in full.
      // buildTextPacket copies only the first 4 bytes and sets byte 4 itself.
      this.sysexHeader[4] = 20;
      // Eight bytes: the header, 26 at byte 5, byte 6 left at 0 and -9 at byte 7.
      byte[] message = new byte[8];
      System.arraycopy(this.sysexHeader, 0, message, 0, this.sysexHeader.length);
      message[5] = 26;
      message[7] = -9;
      return message;
   }

   /**
    * Builds one pair from an explicit group and key, adding 64 to the key when state is positive;
    * buildButtonMessage(27, 3, 1) gives 67 as the key byte.
    */
   byte[][] buildButtonMessage(int controller, int button, int state) {
      this.outputBuffer[0][0] = this.outputBuffer[1][0] = -80;
      this.outputBuffer[0][1] = (byte)(this.variant == 1 ? 12 : 15);
      this.outputBuffer[1][1] = (byte)(this.variant == 1 ? 44 : 47);
      this.outputBuffer[0][2] = (byte)controller;
      this.outputBuffer[1][2] = (byte)(state > 0 ? button | 64 : button);
      return this.outputBuffer;
   }

   /**
    * Searches a lowercased 4-character label and fires the matching event, returning true if one
    * matched. off and read both fire 423, with 0 and 1. ltch is tested before tch because it
    * contains it, so ltch gives 427 and a plain tch gives 426.
    */
   private boolean handleTouchCommand(String text, int slot) {
      if (text.indexOf("off") != -1) {
         this.device.fireEvent(423, 0);
         return true;
      } else if (text.indexOf("wrt") != -1) {
         this.device.fireEvent(424, 1);
         return true;
      } else if (text.indexOf("ltch") != -1) {
         this.device.fireEvent(427, 1);
         return true;
      } else if (text.indexOf("read") != -1) {
         this.device.fireEvent(423, 1);
         return true;
      } else if (text.indexOf("tch") != -1 && text.indexOf("ltch") < 0) {
         this.device.fireEvent(426, 1);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Ends a hold. If any ping has arrived since the last clearHold, answered or not, it sends one
    * reply and restarts the held-ping count.
    */
   @Override
   void clearHold() {
      this.holdingReplies = false;
      if (this.pingPending) {
         this.pingPending = false;
         this.device.writeBytes(this.pingReply);
         this.heldPings = 0;
      }

   }

   /**
    * States -1 and -2 force the LED on or off without touching the toggle state. Otherwise variant
    * 1 flips the stored state on every call, including state 0, and sends 0 when the state was on.
    * Two calls with state 1 therefore give on, then off. In that variant the strip must be below 8
    * and the button below 12.
    */
   @Override
   byte[][] buildBitPacket(int strip, int button, int state) {
      if (state == -1) {
         return this.buildLedMessage(strip, button, 1);
      } else if (state == -2) {
         return this.buildLedMessage(strip, button, 0);
      } else {
         if (this.variant == 1) {
            if (this.toggleStates[strip][button]) {
               state = 0;
            }

            this.toggleStates[strip][button] = !this.toggleStates[strip][button];
         }

         return this.buildLedMessage(strip, button, state);
      }
   }

   @Override
   byte[][] buildVpotPacket(int channel, int value) {
      // Variant 0 writes a value whose sign is carried by bit 64. Any other variant sets or steps
      // a position on controller channel | 16.
      if (this.variant == 0) {
         this.vpotBuffer[0][0] = -80;
         // Channel 13 clamps the magnitude to 14: -3 gives 3, and 20 gives 14 + 64 = 78.
         if (channel == 13) {
            this.vpotBuffer[0][1] = 13;
            this.vpotBuffer[0][2] = (byte)(value < 0 ? Math.min(14, Math.abs(value)) : Math.min(14, value) + 64);
            return this.vpotBuffer;
         }

         // A magnitude of 16 or more moves channels 0 to 7 up by 8. Example: channel 2 with value
         // 5 gives {176, 66, 69}, and with 20 it gives controller 10 | 64 = 74 and byte 84.
         int target = (Math.abs(value) & 240) != 0 && channel < 8 ? channel + 8 : channel;
         this.vpotBuffer[0][1] = (byte)(target | 64);
         this.vpotBuffer[0][2] = (byte)(value <= 0 ? Math.abs(value) : value + 64);
         return this.vpotBuffer;
      } else {
         this.vpotBuffer[0][0] = -80;
         this.vpotBuffer[0][1] = (byte)(channel | 16);
         // Bit 16 of the value marks an absolute position, so its low nibble is sent with zone in
         // the high nibble. Otherwise the stored position moves one step: a stored 11 with value 1
         // stays 11, and with -1 it becomes 10.
         if ((value & 16) != 0) {
            this.vpotBuffer[0][2] = (byte)(this.zone << 4 | value & 15);
         } else {
            // step the stored position, kept within 1..11
            if (value <= 0 && this.encoderStates[channel] > 1) {
               --this.encoderStates[channel];
            } else if (value > 0 && this.encoderStates[channel] < 11) {
               ++this.encoderStates[channel];
            }

            this.vpotBuffer[0][2] = (byte)(this.encoderStates[channel] | this.zone << 4);
         }

         return this.vpotBuffer;
      }
   }

   /**
    * Builds eight 16-byte messages, one for each slot 0 to 7, using the same byte 6 = 16 layout
    * that the parser reads for slot text. Each carries 4 bytes of the text from offset index * 4,
    * with spaces elsewhere.
    */
   @Override
   byte[][] buildTextPacket(int row, int offset, String text) {
      row = Math.min(4, (text.length() - offset) / 8);
      byte[][] messages = new byte[8][16];

      for(int index = 0; index < messages.length; ++index) {
         System.arraycopy(this.sysexHeader, 0, messages[index], 0, 4);
         messages[index][4] = 5;
         messages[index][5] = 0;
         messages[index][6] = 16;
         messages[index][7] = (byte)index;

         // Bytes 8 to 14 start as spaces and only bytes 8 to 11 receive text, so bytes 12 to 14
         // stay spaces.
         for(int position = 8; position < messages[index].length; ++position) {
            messages[index][position] = 32;
         }

         messages[index][messages[index].length - 1] = -9;

         // A slot past the end of the text throws here and is left as spaces. A last partial slot
         // takes only the characters that remain, and the rest of it stays spaces.
         try {
            // Slots split the encoded bytes, not characters: getBytes uses the default charset, so
            // a character encoded as several bytes can span two slots. Example: MIX  VOL puts MIX
            // in slot 0 and  VOL in slot 1, while slot 2 copies zero bytes.
            byte[] textBytes = text.getBytes();
            System.arraycopy(textBytes, index * 4, messages[index], 8, Math.min(4, textBytes.length - index * 4));
         } catch (Exception ignored) {
         }
      }

      return messages;
   }

   /**
    * Builds one 64-byte message: the five header bytes, 18 at byte 5, 56 at byte 6 for page 1 and
    * 0 otherwise, spaces through byte 62, and -9 at byte 63. Byte 4 is 0 or, after getInitPacket,
    * 20.
    */
   @Override
   byte[][] buildClearPacket(int page) {
      byte[][] messages = new byte[1][64];
      System.arraycopy(this.sysexHeader, 0, messages[0], 0, this.sysexHeader.length);
      messages[0][5] = 18;
      messages[0][6] = (byte)(page == 1 ? 56 : 0);

      for(int index = 7; index < messages[0].length; ++index) {
         messages[0][index] = 32;
      }

      messages[0][messages[0].length - 1] = -9;
      return messages;
   }

   /**
    * Runs on the Looper of the thread that built the driver. Message 32 lowers peaks and
    * reschedules itself, message 64 clears blinkOff, and exceptions are swallowed.
    */
   private class MessageHandler extends Handler {
      public MessageHandler() {
      }

      @Override
      public void handleMessage(Message message) {
         try {
            Message next;
            // Peak decay. onPacketReceived posts this when a peak changes, and it re-posts itself every
            // 180 ms while any of peaks 0 to 7 is above zero. The ninth peak is not lowered here.
            // A peak of 12 reaches 0 after 12 passes, about 2.2 s, and then the chain stops.
            if (message.what == 32) {
               // let the peak meters fall back one step at a time
               boolean changed = false;

               boolean decayed;
               // The update step copies decayed into changed, and decayed restarts from changed,
               // so once any peak drops, the flag stays true for the rest of the pass. A pass that
               // brings the last peak to 0 still reposts, and the next pass finds nothing to lower
               // and stops.
               for(int index = 0; index < 8; changed = decayed) {
                  decayed = changed;
                  if (HuiProtocolDriver.this.meterPeaks[index] > 0) {
                     int[] peaks = HuiProtocolDriver.this.meterPeaks;
                     peaks[index]--;
                     decayed = true;
                  }

                  ++index;
               }

               if (changed) {
                  HuiProtocolDriver.this.device.fireValuesReceived(HuiProtocolDriver.this.meterPeaks);
                  next = Message.obtain();
                  next.what = 32;
                  HuiProtocolDriver.this.handler.sendMessageDelayed(next, 180L);
               }
            } else if (message.what == 64) {
               HuiProtocolDriver.this.blinkOff = false;
            }
         } catch (Exception ignored) {
         }

      }
   }

   /**
    * Sleeps a second, then sends pingMessage, and repeats until device.connected is true. So the
    * first ping goes out after one second, and one more may follow the reply that sets the flag.
    */
   private class PollThread extends Thread {
      @Override
      public void run() {
         while(!HuiProtocolDriver.this.device.connected) {
            try {
               Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
            }

            HuiProtocolDriver.this.device.writeBytes(HuiProtocolDriver.this.pingMessage);
         }

      }
   }
}

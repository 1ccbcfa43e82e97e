/*
 * Implements a tablet control surface that reacts to host events delivered as Android Handler
 * messages. The inner MessageHandler reads each message's what code and Bundle, then updates
 * channel strips, transport buttons, text displays and the LED panel, often letting the DAW
 * controller consume the event first. Several codes re-post themselves with sendMessageDelayed and
 * so act as timers for LED fading, channel blinking, repeated value adjustment, MIDI-learn
 * feedback and intro paging. All updates run on the handler's thread, and nothing is processed
 * while configuring is set.
 */
package de.rennotro.cs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;
import app.device.protocol.DeviceListener;
import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.ValueListener;

import org.w3c.dom.Element;

public class TabletView extends ControlSurface implements ControlListener, MidiListener, DeviceListener, ValueListener {

	/**
	 * Last full upper display string, which case 3 slices into 7-character pieces, one per
	 * channel.
	 */
	private String cachedText2;
	/**
	 * Last full lower display string, sliced the same way as cachedText2.
	 */
	private String cachedText3;

	private TextView leftLabel;
	private TextView lowerTextView;
	private TextView displayText;

	private TransportButton playButton;
	private TransportButton stopButton;

	private TabletChannelStrip channelStrip;
	private TabletLEDPanel ledPanel;

	protected ControlSurfaceChannel[] channels;
	protected Fader masterFader;
	
	private int defaultPageMode = 2;
	
	/**
	 * active3 is recomputed from every stop (502) or play (503) transport message; blinkState
	 * flips on each 2048 tick so the flagged channels alternate.
	 */
	private boolean configuring, active3, blinkState;
	
	/**
	 * selectedChannel picks the channel whose MIDI node is refreshed when a learn result (16416)
	 * arrives.
	 */
	private int selectedChannel, bankOffset;
	
	private Element layoutElement;
	/**
	 * Bytes shown as the learned MIDI text in the 16416 overlay.
	 */
	private byte[] midiBytes;

	// Routes incoming host messages to the channel strips, transport buttons, displays and LED panel.
	private class MessageHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
            // Every code is dropped while configuring, including the self-rescheduling timer
            // codes, so those loops stop and are not re-posted.
            if(configuring) return;
			Bundle b = msg.getData();
			try {
				int ch, i;
				
				// Codes below 10, except display text (3) and levels (5), are also reported to
				// onHostMessage before the switch handles them.
				if(msg.what < 10 && msg.what != 3 && msg.what != 5) onHostMessage(msg.what);

				// Each step lowers the alpha byte of every visible LED colour by 0x11, so a fully
				// opaque 0xff alpha reaches 0 after 15 steps, one step every 10 seconds.
				if(msg.what == 8704) {
					// fade the LED colours one step towards transparent
					for(i = 0; i < colors.length; i++) {
						if((ObjectTunnel.getColors()[i] >> 24 & 0xff) > 0) ObjectTunnel.getColors()[i] -= 0x11000000;
					}
					Message fade = Message.obtain();
					fade.what = 8704;
					handler.sendMessageDelayed(fade, 10000);
					return;
				}
				if(msg.what == 8705) return;

                switch(msg.what) {
                    case 0:
                        // The first three entries of chState are passed on to onChannelButton
                        // after the controller has seen the whole array.
                        int[] chState = b.getIntArray("chState");
                        if(chState != null) {
                            dawController.onChannelState(chState, displayUpdated, lFlag);
                        	onChannelButton(chState[0], chState[1], chState[2]);
                        }
                        break;
                    case 1:
                    	int[] tpt = b.getIntArray("transport");	
                    	// tpt[0] is a transport code and tpt[1] its state; the code minus 500
                    	// indexes transportStates, so 503 writes slot 3.
                    	if(tpt != null && tpt[0]-500 <= 6) {
                            ObjectTunnel.transportStates[tpt[0]-500] = tpt[1];
                    		// When the controller reports the transport message as handled, the
                    		// return skips all button updates below.
                    		if(dawController != null && dawController.onTransportState(tpt, displayUpdated, lFlag)) return;
                    		// Stop (502) sets active3 while its state is 0; once stop is active,
                    		// slot 3 (play) is cleared so both are never marked running.
                    		if(tpt[0] == 502) {
                    			active3 = tpt[1] == 0;
                    			if(!active3) ObjectTunnel.transportStates[3] = 0;
                                // Transport buttons are looked up once and then cached in their
                                // fields.
                                if(stopButton == null) stopButton = (TransportButton)findViewById(ViewIds.csf_stop);
                                // State 1 paints the button with colors[9]; any other state uses
                                // colors[8].
                                stopButton.setButtonColor(tpt[1] == 1 ? colors[9] : colors[8]);
                                stopButton.applyState(tpt[1], -1);
                                break;
                            }
                    		else if(tpt[0] == 503) {
                    			// Play (503) marks active3 for any state above 0 and then clears
                    			// the stop slot in transportStates.
                    			active3 = tpt[1] > 0;
                    			if(active3) ObjectTunnel.transportStates[2] = 0;
                                if(playButton == null) playButton = (TransportButton)findViewById(ViewIds.csf_play);
                                playButton.setButtonColor(tpt[1] == 1 ? colors[9] : colors[8]);
                    			playButton.applyState(tpt[1], -1);
                    			// For DAW type 5, an active play also forces the stop button back
                    			// to colors[8].
                    			if(active3 && dawController != null && dawController.getDawType() == 5) {
                                    if(stopButton == null) stopButton = (TransportButton)findViewById(ViewIds.csf_stop);
                                    stopButton.setButtonColor(colors[8]);
                    			}
                                break;
                            }
                    		else if(tpt[0] == 504) {
                                TransportButton tb = (TransportButton)findViewById(ViewIds.csf_rec);
                        		// Record state 1 uses the csf_record_1 icon and the button's own
                        		// fill colour, falling back to colors[9] when the fill colour is
                        		// -1.
                        		if (tpt[1] == 1) tb.setImageResource(Drawables.csf_record_1); else tb.setImageBitmap(ObjectTunnel.recordBitmap);
                        		tb.setButtonColor(tpt[1] == 1 ? (tb.getFillColor() != -1 ? tb.getFillColor() : colors[9]) : colors[8]);
                        		tb.applyState(tpt[1], -1);
                                break;
                            }
                    		else if(tpt[0] == 500) {
                                TransportButton tb = (TransportButton)findViewById(ViewIds.csf_rew);
                        		tb.setButtonColor(tpt[1] == 1 ? colors[9] : colors[8]);
                        		tb.applyState(tpt[1], -1);
                                break;
                            }
                    		else if(tpt[0] == 501) {
                                TransportButton tb = (TransportButton)findViewById(ViewIds.csf_ffwd);
                        		tb.setButtonColor(tpt[1] == 1 ? colors[9] : colors[8]);
                        		tb.applyState(tpt[1], -1);
                                break;
                            }
                    		else if(tpt[0] == 505) {
                                TitledButton tb = (TitledButton)findViewById(ViewIds.csf_cycle);
                        		// The cycle button shows both the state and the text returned by
                        		// transportCode for it.
                        		tb.setTitledState(tpt[1], transportCode(tpt[1]));
                                break;
                            }
                    	}
                        break;
                    case 2:
                    	int[] fp = b.getIntArray("fader"); 
                    	if(fp == null) break;
                    	// While calibrating, the scale is the fader value over the master maximum;
                    	// with a maximum of 1023, a value of 1023 gives a scale of 1.0.
                    	if(calibrating) setScale(((float)fp[1]/(float)masterFader.getMaximum()));
                    	// Indices 0 to 7 are channel faders; any other index drives the master
                    	// fader, which is mirrored onto a detached channel strip.
                    	if(fp[0] < 8) setChannelFader(fp);
                    	else {
                            ((Fader)findViewById(ViewIds.csf_master)).setValue(fp[1]); 
                            if(detached && channelStrip != null) channelStrip.setFaderValue(fp[0], fp[1]);
                        }
                        break;
                    case 3:
                    	// The display keys are checked in order and each found key ends the case,
                    	// so one message updates only one of them.
                    	CharSequence disp = b.getCharSequence("display_1");
                    	if(disp != null) {
                    		// The text is dropped when the controller consumes it (flagY clear),
                    		// or when flagY is set and yTarget is -1.
                    		if((!flagY && dawController.onDisplayText(0, disp.toString())) || (flagY && yTarget == -1)) break;
                    		cachedText2 = disp.toString();
                    		for(i = 0; i < 8; i++) {
                    			// Channel i gets characters i*7 up to i*7+7; for a 20-character
                    			// text, channel 2 gets 14..20, and channel 3's start of 21 throws,
                    			// so it is blanked with seven spaces.
                    			try { channels[i].setLineText(0, cachedText2.substring(i*7, i*7+Math.min(7, cachedText2.length()-i*7))); }
                    			catch(StringIndexOutOfBoundsException sio) { channels[i].setLineText(0, "       "); }
                    			catch(Exception e) {}
                    		}
                    		break;
                    	}
                        disp = b.getCharSequence ("display_2");
                    	if(disp != null) {
                    		if((!flagY && dawController.onDisplayText(1, disp.toString())) || (flagY && yTarget == -1)) break;
                    		cachedText3 = disp.toString();
                    		for(i = 0; i < 8; i++) {
                    			try { channels[i].setLineText(1, cachedText3.substring(i*7, i*7+Math.min(7, cachedText3.length()-i*7))); }
                    			catch(StringIndexOutOfBoundsException sio) { channels[i].setLineText(1, "       "); }
                    			catch(Exception e) { e.printStackTrace(); }
                    		}
                    		break;
                    	}
                    	disp = b.getCharSequence ("display_3");
                    	// The assignment text lights LED 1 when it contains a dot and turns the
                    	// LED off otherwise.
                    	if(disp != null && disp.length() > 0) {
                    		if(dawController.onDisplayText(2, disp.toString())) break;
                            assignmentText.setText(disp.toString());
                    		if(disp.toString().indexOf(".") != -1) ledPanel.setLed(1, 1);
                    		else ledPanel.setLed(1, 0);
                    		break;
                    	}
                    	disp = b.getCharSequence ("display_4");
                    	if(disp != null) {
                    		// display_4 is only forwarded and its result ignored, so the clear
                    		// keys below are still checked in the same message.
                    		dawController.onDisplayText(3, disp.toString());
                    	}
                    	if(b.getCharSequence("clear_upper") != null) {
                    		for(i = 0; i < 8; i++) {
                    			try { channels[i].setLineText(0, "       "); } catch(Exception e) {}
                    		}
                    		break;
                    	}
                    	if(b.getCharSequence("clear_lower") != null) {
                    		for(i = 0; i < 8; i++) {
                    			try { channels[i].setLineText(1, "       "); } catch(Exception e) {}
                    		}
                    		break;
                    	}
                        break;
                    case 4:
                        disp = (CharSequence)b.getCharSequence("timecode");
                        if(disp != null)  displayText.setText(disp); 	
                        break;
                    case 5:
                        int[] vu = b.getIntArray("levels");
                        if(vu == null) break;
                        setLevels(vu);
                        break;
                    case 6:
                    case 7:
                        int[] state = b.getIntArray("functionKey");
                        if(state == null) state = b.getIntArray("pageState");
                        // A function key (6) reaches handleControlKey only when the controller
                        // does not consume it; a page state (7) always proceeds.
                        if(state != null && (msg.what == 7 || !dawController.onFunctionKey(state))) {
                    		if(msg.what == 7) {
                    			// A page state for the controller's current page makes state[0]
                    			// the default skin id.
                    			if(state[1] == dawController.getPage()) defaultSkinId = state[0];
                       			if(dawController.onPageState(state, false, false)) break;
                    		}
                    		handleControlKey(state[0], state[1]);
                    	}
                        break;
                    case 8:
                        int[] encoder = b.getIntArray("encoder");
                        if(encoder == null) break;
                        applyChannelValue(encoder);
                        break;
                    case 9:
                        // Here the display_4 key is read as an int strip mode, not as text.
                        int newMode = b.getInt("display_4");
                        if(dawController != null) dawController.onStripMode(labelStrings, newMode); 
                        break; 
                    case 10:
                    	disp = b.getCharSequence("display_1");
                        if(disp != null) {
                        	// The upper line is blanked only while the upper display still
                        	// contains the given trimmed text, so outdated clear requests leave
                        	// newer text untouched.
                        	if(getViewText(ViewIds.upperDisplay).trim().indexOf(disp.toString().trim()) != -1) {
                        		for(i = 0; i < 8; i++) {
                        			try { channels[i].setLineText(0, "       "); }catch(Exception e) { }
                        		}
                        	}
                        	break;
                        }
                        disp = b.getCharSequence("display_2");
                        if(disp != null) {
                        	if(getViewText(ViewIds.lowerDisplay).trim().indexOf(disp.toString().trim()) != -1) {
                               for(i = 0; i < 8; i++) {
                                	try { channels[i].setLineText(1, "       "); }catch(Exception e) { }
                                }
                            }
                            break;
                        }
                    	break;
	                // These codes are accepted and ignored.
	                case 32:
	                case 256:
	                case 512:
	                case 1024:
	                	break;
	                case 1280:
	                    byte[] mb = b.getByteArray("midi");
	                    if(mb != null) {
	                    	ch = b.getInt("channel");
	                    	// The bundle's channel value indexes the channels array directly.
	                    	channels[ch].processMidi(mb);
	                    	break;
	                    }
	                    int[] np = b.getIntArray("nrpn");
	                    if(np != null) {
	                    	// np[0] selects the channel, np[1] and np[2] are passed through, and
	                    	// np[3] above 0 becomes the boolean flag.
	                    	channels[np[0]].processNrpn(np[1], np[2], np[3] > 0 ? true : false);
	                    }
	                    break;
	                case 128:
	                	String text = b.getString("display");
	                    showAlert(text);
	                	break;
	                case 272:
	                	// double blink of key 402
	    				try {
		    				// Key 402 is sent on and off twice with 20, 60 and 20 ms pauses, which
		    				// blocks the handler thread for about 100 ms.
		    				controller.sendKey(402, 1);
	                        try {
	                            Thread.currentThread();
                            Thread.sleep(20);
	                        } catch(Exception ee) { }
		    				controller.sendKey(402, 0);
	                        try {
		                        Thread.currentThread();
	                            Thread.sleep(60);
	                        } catch(Exception ee) { }
		    				controller.sendKey(402, 1);
	                        try {
	                        	Thread.currentThread();
                            Thread.sleep(20);
	                        } catch(Exception ee) { }
		    				controller.sendKey(402, 0);
	    				} catch(Exception e) { }
	                    break;
	                case 65585:
	                	dismissDialogs();
	                    break;
	                case 16416:
	                    channels[selectedChannel].setMIDINode(channels[selectedChannel].getMIDINode());
	                    String m = hasFader ? DebugLog.formatBytes(midiBytes, " ", true) : DebugLog.formatBytesRaw(midiBytes, " ", true);
	                    // "MIDI learned:  " is split into two 7-character slices for channels 0
	                    // and 1, and the upper overlay of every other channel is cleared.
	                    for(i = 0; i < 2; i++) channels[i].setOverlayText(0, "MIDI learned:  ".substring(i*7, (i+1)*7));
	                    for(i = 2; i < channels.length; i++) channels[i].setOverlayText(0, null);
	                    // Up to three 7-character slices of the formatted bytes go to channels 0
	                    // to 2; a 20-character string gives 0..7, 7..14 and 14..20.
	                    for(i = 0; i < Math.min(m.length(), 3); i++) {
	                    	if(m.length() > i*7) channels[i].setOverlayText(1, m.substring(i*7, Math.min((i+1)*7, m.length())));
	                    }
                        // After 3 seconds, code 16417 sets edit level 2.
                        Message msgm = Message.obtain();
                        msgm.what = 16417;
                        handler.sendMessageDelayed(msgm, 3000);
	                    break;
	                case 16417:
	                	setEditLevel(2);
	                	break;
	                case 16418:
	                case 16419:
	                	// 16418 adds 1 and 16419 subtracts 1, and each re-posts its own code every
	                	// 50 ms so the adjustment repeats.
	                	adjustMidiValue(msg.what == 16418 ? 1 : -1);
                        Message msgabvd = Message.obtain();
                        msgabvd.what = msg.what;
	                	handler.sendMessageDelayed(msgabvd, 50);
	                	break;
	                case 8480:
	                	// The intro flipper advances every 12.5 seconds until it shows its last
	                	// child, then it is hidden and introShown is cleared, which ends the loop.
	                	if(introShown) {
	                		try {
		    					ViewFlipper vf = (ViewFlipper)findViewById(ViewIds.intro_flipper);
		    					if(vf.getDisplayedChild() < (vf.getChildCount()-1)) {
		    						vf.showNext();
			                        Message intm = Message.obtain();
			                        intm.what = 8480;
			                        handler.sendMessageDelayed(intm, 12500);
		    					}
		    					else {
			                        vf.setVisibility(View.GONE);
			                        introShown = false;
		                    	}
	                		} catch(Exception e) { }
	                	}
	                	break;
	                case 65584:
	                	powerMode = -1;
	                	// An unset power_management preference falls back to "6".
	                	setPowerMode(Integer.valueOf(prefs.getString("power_management", "6")));
	                	break;
	                case 64:
	                	int[] codes = b.getIntArray("confirm");
	                	if(codes != null) {
	                		// Sends a press on codes[0] (event type 16, value 1) and the matching
	                		// release 100 ms later, blocking the handler thread meanwhile.
	                		controller.sendEvent(codes[0], 16, 1);
	                        try { 
	                            java.lang.Thread.currentThread(); 
	                            java.lang.Thread.sleep(100); 
	                        } catch(InterruptedException ie) { }
	                		controller.sendEvent(codes[0], 16, 0);
	                	}
	                	break;
	                case 2160:
	                case 2161:
	                	String label = b.getString("display");
	                	if(label != null) {
		                	// Labels longer than 56 characters are cut to their first 56.
		                	label = label.length() > 56 ? label.substring(0, 56) : label;
	                		if(msg.what == 2160) leftLabel.setText(label);
	                		else lowerTextView.setText(label);
	                	}
	                	break;
	                case 2162:
	                	try {
	                		int displayId = b.getInt("displayID");
	                		// Displays other than the upper and lower ones get the text set
	                		// directly; those two go through setDisplayTextDelayed.
	                		if(displayId != ViewIds.upperDisplay && displayId != ViewIds.lowerDisplay) {
	                			((TextView)findViewById(displayId)).setText(b.getCharSequence("txt"));
	                		}
	                		else setDisplayTextDelayed(displayId, b.getCharSequence("txt"), 0);
	                	} catch(Exception e) { }
	                	break;
	                case 2048: {
	                	// toggle the highlight of all channels flagged in the blink mask
	                	if(blinkMask == 0) break;
	                	blinkState = !blinkState;
	                	for(i = 0; i < channels.length; i++) {
	                		if((blinkMask & 1 << i) != 0) channels[i].setHighlighted(blinkState);
	                	}
	                	Message next = Message.obtain();
	                	next.what = 2048;
	                	handler.sendMessageDelayed(next, 750);
	                	break;
	                }
	                // A single flash: the flagged channels are highlighted, and 200 ms later code
	                // 2050 runs with the same bundle.
	                case 2049: {
	                	if(blinkMask == 0) break;
	                	for(i = 0; i < channels.length; i++) {
	                		if((blinkMask & 1 << i) != 0) channels[i].setHighlighted(true);
	                	}
	                	Message off = Message.obtain();
	                	off.what = 2050;
	                	off.setData(b);
	                	handler.sendMessageDelayed(off, 200);
	                	break;
	                }
	                case 2050:
	                	if(blinkMask == 0) break;
	                	for(i = 0; i < channels.length; i++) {
	                		int bit = 1 << i;
	                		if((blinkMask & bit) != 0) {
	                			channels[i].setHighlighted(false);
	                			// Each flagged channel is restored with the bundle's osf value and
	                			// its bit cleared, which also stops a running 2048 blink for it.
	                			channels[i].restoreState(b.getInt("osf"), false);
	                			blinkMask &= ~bit;
	                		}
	                	}
	                	break;
	                case 288:
	                	dawController.resetAssignment();
	                	// An assignment display reading "NC" is cleared when the assignment is
	                	// reset.
	                	if(getViewText(ViewIds.csf_assign).equals("NC")) setDisplayText(ViewIds.csf_assign, ""); 
	                	setChannelState(-1, 317, false);
	                	break;
                    case 8452:
                    	handleTunnelOff();
                    	break;
                    case 8448:
                    	handleAssign();
                    	break;
                    case 8449:
                       	handleClear();
                    	break;
                    case 8450:
                    	handleTunnelRefresh();
                    	break;
	                case 8459:
	                	handleRecordTimeout();
	                	break;
	    			case 65536:
	    				// InitTask runs on its own thread, so the handler thread is not blocked
	    				// while it works.
	    				new Thread(new InitTask()).start();
	    				break;
    				case 65574:
                		final int hit = msg.getData().getInt("hit");
                    	// The pad index is split into column hit%8 and row hit/8, so hit 11
                    	// selects column 3, row 1.
                    	try { selectPad(hit%8, hit/8); } catch(Exception e) { e.printStackTrace(); }
                    	break;
                }
			} catch(Exception e) { e.printStackTrace(); }
		}
		
	}
		
}

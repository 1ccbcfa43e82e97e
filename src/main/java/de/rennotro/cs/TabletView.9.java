/*
 * Receives MIDI byte messages and turns them into updates of an on-screen control surface: channel
 * strips, a master fader, two text rows and an XML description of controls. sendRawBytes is the
 * entry point. It does one of three things: it records a single message for learning when yTarget
 * is 3; it assembles parameter-number and data-entry controllers per MIDI channel in ledStates and
 * passes them to routeToChannel; or it hands the message to handleSysex or handleMidiInput,
 * depending on displayLocked. While stripsActive is false, a match only writes the current value
 * into the XML elements through markControlCurrent; while it is true, the ControlSurfaceChannel
 * objects take the message. UI work is posted to handler as Messages, and findTouchedView
 * hit-tests screen coordinates against the visible views.
 */
package de.rennotro.cs;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import app.device.protocol.DeviceListener;
import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.ValueListener;
import java.nio.CharBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TabletView extends ControlSurface implements ControlListener, MidiListener, DeviceListener, ValueListener
{
        /**
         * Latched true once a message is captured in learn mode, so later messages skip the
         * capture branch and are handled normally until something clears it.
         */
        private boolean ignoreEvents;
        /**
         * Control elements of the loaded layout; routeToChannel treats the items from bankOffset2
         * to bankOffset2+7 as the banked strips, while handleSysex scans the first eight.
         */
        private NodeList controlNodes;
        private Element layoutElement;
        /**
         * Last captured message; it is the caller's array itself, edited in place.
         */
        private byte[] midiBytes;

        private SideBar sideBar;
        protected Fader masterFader;
        protected ControlSurfaceChannel[] channels;
        private int[] encoderModes;
        private StringBuffer displayBuffer;
        private boolean active3;
        private int bankOffset;
        private int bankOffset2;

        private int[] channelIds = {ViewIds.channel0, ViewIds.channel1, ViewIds.channel2, ViewIds.channel3, ViewIds.channel4, ViewIds.channel5, ViewIds.channel6, ViewIds.channel7};
        private int[] modeIds = {ViewIds.tcs_arm, ViewIds.tcs_solo, ViewIds.tcs_mute, ViewIds.tcs_slider, ViewIds.tcs_assign};
        /**
         * Scratch pair filled by getLocationOnScreen during hit testing; after each check it holds
         * the screen x and y of the last view looked up.
         */
        private int[] bankSlots = new int[2];

        /**
         * Selects which extra detached views findTouchedView checks: 3 for the handles and side
         * bar set, 4 for the jog wheel and the second navigation cross.
         */
        private int lastPortraitLayout;
        
        @Override
        void sendRawBytes(byte[] data)
        {
        	// Nothing can be matched or recorded until a layout has been loaded.
        	if(controlNodes == null) return;
        	
        	// sniffer
            if(yTarget == 3  && !ignoreEvents){
            	try
        		{
	            	// Set first so only one message is captured; later messages fall through to
	            	// normal handling.
	            	ignoreEvents = true;
	            	midiBytes = data;
	            	
	            	// Data bytes are forced to 127 so the stored pattern identifies the control
	            	// rather than its value. For status below 0xC0 (note and controller messages)
	            	// this is the third byte; for pitch bend it is both data bytes. Other statuses
	            	// are stored as received.
	            	if((midiBytes[0]&0xff)<0xc0) midiBytes[2] = (byte)127;
	            	else if((midiBytes[0]&0xf0)==0xe0) midiBytes[2] = midiBytes[1] = (byte)127;
	            	
	            	// The normalized bytes are stored as comma-separated text in the layout
	            	// element's midi attribute, and message 0x4020 is then posted to handler.
	            	layoutElement.setAttribute("midi", DebugLog.formatBytes(midiBytes, ",", true));
	
	            	Message m = Message.obtain();
	            	m.what = 0x4020;
	            	handler.sendMessage(m);
        		}
        		catch(Exception ex)
        		{
        			ex.printStackTrace();
        		}
            	// A captured message is not processed further.
            	return;
            }
            // keep track of extended parameters
            try
			{
                // Controller messages build a per-channel parameter state in ledStates. Bits 0-6
                // hold the parameter LSB (CC 98/100), bits 7-13 the MSB (CC 99/101), bits 16-22
                // the value LSB (CC 38) and bits 23 and up the value MSB (CC 6). Example: CC99=1
                // then CC98=5 gives parameter 133; CC6=64 then routes 64<<7 = 8192 plus any stored
                // LSB.
                if(data.length > 1 && (data[0]&0xf0) == 0xb0  && !displayLocked){
                	int channel = data[0]&0x0f;
                	boolean mapped = true;
                	if(data[1] == 99 || data[1] == 101)
                		ledStates[channel] = (data[2] << 7) | (ledStates[channel] & ~0x0000ff80);
                	else if(data[1] == 98 || data[1] == 100)
                		ledStates[channel] = data[2] | (ledStates[channel] & ~0x0000c07f);
                	else if(data[1] == 6 && ((ledStates[channel]&0x00003fff) != 0x00003fff)){
                		// Reached only while the parameter is not 0x3FFF, the RPN null value. The
                		// MSB path passes true as pA; the LSB path below passes false.
                		ledStates[channel] = (data[2] << 23) | (ledStates[channel]&0x007fffff);
                		routeToChannel(ledStates[channel]&0x00003fff, ledStates[channel]>>16, true);
                	}
                	else if(data[1] == 38 &&((ledStates[channel]&0x00003fff) != 0x00003fff)){
                		ledStates[channel] = (data[2] << 16) | (ledStates[channel] & ~0x007f0000);
                		routeToChannel(ledStates[channel]&0x00003fff, ledStates[channel]>>16, false);
                	}
                	else
                		mapped = false;
                	
                	// Parameter-number and data-entry controllers end here. Other controllers, and
                	// all controllers while displayLocked, continue below.
                	if(mapped) return;
                }
                // With displayLocked, messages longer than one byte go to handleSysex and
                // everything else goes to handleMidiInput; any exception thrown on either path is
                // printed and the message dropped.
                if(data.length > 1 && displayLocked) handleSysex(data);
                else handleMidiInput(data);
            }
            catch (Exception e){e.printStackTrace();}
        }

		/**
		 * Handles messages while the display is locked: SysEx display text, channel-pressure meter
		 * levels, and otherwise a search of the first eight strips for a matching control.
		 */
		private void handleSysex(byte[] bytes)
        {
        	switch(bytes[0]&0xff){
        	case 0xf0:
        		// SysEx display update
        		if(bytes.length > 7 && bytes[1] == 0 && bytes[2] == 0 && (bytes[3]&0xff) == 0x66 && bytes[5] == 0x12){
    				// Accepted only with at least eight bytes, bytes 00 00 66 after the status and
    				// 0x12 at index 5. Byte 6 is the character offset: 0-55 address the upper row,
    				// 56 and above the lower row.
    				int offs = bytes[6]&0xff;
        			boolean lower = (offs > 55);
    				offs -= (lower) ? 56 : 0;
    				CharBuffer refBuffer = (!lower) ? textBuffer : labelBuffer;
    				refBuffer.position(offs);
        			// The bound 63-offs keeps writes within the 56-character row, and length-1
        			// leaves out the final byte. Bytes 1-128 other than '?' (63) are copied; all
        			// others become spaces. Example: offset 60 selects the lower row at position 4
        			// and copies at most 52 characters.
        			for(int i=7;i< Math.min(63-offs, bytes.length-1); i++){
        				refBuffer.put(((bytes[i]&0xff)> 0 && (bytes[i]&0xff) <= 128 && (bytes[i]&0xff) != 63) ? (char)bytes[i] : ' ');
        			}
    				// Rewound so toString returns the whole row instead of only the part after the
    				// write position.
    				refBuffer.position(0);
        			if(!lower){
        				if(stripsActive) setDisplayTextDelayed(ViewIds.upperDisplay, refBuffer.toString().trim(), 1);
        			}
        			else if(stripsActive){
        				setDisplayTextDelayed(ViewIds.lowerDisplay, refBuffer.toString().trim(), 1);
        			}
        			// A message with more than 56 text characters also carries the lower row from
        			// byte 63 on. That row is copied into labelBuffer from its start and mirrored
        			// into the first 56 characters of displayBuffer.
        			if(bytes.length-7 > 56){
        				labelBuffer.position(0);
            			for(int i=63;i< bytes.length-1; i++){
            				labelBuffer.put((bytes[i]&0xff) != 0 && (bytes[i]&0xff) != 63 ? (char)bytes[i] : ' ');
            			}
        				labelBuffer.position(0);
        				if(stripsActive) setDisplayTextDelayed(ViewIds.lowerDisplay, labelBuffer.toString().trim(), 1);
        				displayBuffer.replace(0, 56, labelBuffer.toString().trim());
        			}
        		}
        		break;
            case 0xd0: // channel pressure: meter level
            	// The high nibble of the data byte selects the strip and the low nibble is the
            	// level, so 0x35 sets strip 3 to level 5.
            	if(stripsActive) channels[bytes[1]>>4].setLevel(bytes[1]&0x0f);
            	break;
            default:
            	// scan the channel strips
            	for(int j=0;j<8;j++){
            		if(!stripsActive){
            			// Without strips, cc becomes the value stored as curr and cv the data byte
            			// to match. For one-byte messages they fall back to 0 and -1.
            			int cc = (bytes.length > 1) ? bytes[1]&0xff : 0;
            			int cv = (bytes.length > 1) ? bytes[1]&0xff : -1;
                		if((bytes[0]&0xf0) == 0xe0){
                			// Pitch bend combines the top three bits of the LSB with the full MSB
                			// into a 10-bit value, and cv is set to -1. Example: LSB 0x70 with MSB
                			// 0x7F gives 7|1016 = 1023.
                			cc = bytes[1]>>4 | bytes[2]<<3;
                			cv = -1;
                		}
                		// The search stops at the first strip that claims the message.
                		if(markControlCurrent(false, bytes[0]&0xff, cv, cc, (Element)controlNodes.item(j))) break;
            		}
            		else{
            			int chIdx = channels[j].findControl(bytes);
            			if(chIdx != -1){
            				channels[j].handleMidi(chIdx, bytes);
            				break;
            			}
            		}
            	}
            	break;
            }
        }

        /**
         * Writes a 14-bit parameter value to the first matching control in each of three ranges of
         * controlNodes: before the banked strips, the eight strips from bankOffset2, and after
         * them. Each break leaves only its own loop, so one parameter can be marked in up to three
         * places. pA is passed only to setParameter.
         */
        private void routeToChannel(int cc, int val, boolean pA)
        {
        	for(int i=0; i<bankOffset2; i++)
        		if(markControlCurrent(true, cc, -1, val, (Element)controlNodes.item(i))) break;
        	for(int i=bankOffset2; i<bankOffset2+8; i++)
        		if(!stripsActive){
        			if(markControlCurrent(true, cc, -1, val, (Element)controlNodes.item(i))) break;
        		}
        		else{
        			// With active strips, subtracting bankOffset2 turns the node index back into a
        			// strip index.
        			int chIdx = channels[i-bankOffset2].findParameter(cc);
        			if(chIdx != -1){
        				channels[i-bankOffset2].setParameter(chIdx, val, pA);
        				break;
        			}
        		}
        	for(int i=bankOffset2+8; i<controlNodes.getLength(); i++)
        		if(markControlCurrent(true, cc, -1, val, (Element)controlNodes.item(i))) break;
        }

        @Override
        protected void setChannelDown(int channel, boolean b, int val)
		{
			super.setChannelDown(channel, b, val);
			// Bit 0x100 in val also marks the fader as pressed: channels 0-7 on their strip, any
			// higher channel on the master fader proxy. Exceptions here are ignored.
			if((val&0x100) != 0) try{
				if(channel < 8) channels[channel].setFaderDown(b);
				else masterFader.setProxyDown(b);
			}catch(Exception ex){}
		}

		/**
		 * params holds a channel and the two values passed to setState. Channels above 7 are
		 * reduced by 8 (9 becomes strip 1), but are dropped when the controller's default mode is
		 * 3 and no channel is selected. params[0] is changed in the caller's array, and exceptions
		 * are ignored.
		 */
		private void applyChannelValue(int[] params)
		{
			try{
            if(params[0] > 7){
            	if(dawController != null && dawController.getDefaultMode() == 3 && dawController.getSelectedChannel() < 0) return;
            	params[0] -= 8;
            }
            channels[params[0]].setState(params[1], params[2]);
			}catch(Exception ex){

			}
		}

        /**
         * Sets or clears the mask bits in ObjectTunnel.channelStates for the channel, then posts message 0
         * with a chState array of channel, mask and on. Example: mask 4 with on 0 clears bit 2. An
         * out-of-range channel skips the bit update but still sends the message; a null handler is
         * tolerated.
         */
        @Override
		public void onChannelSet(int channel, int mask, int on)
		{
			try
			{
				 ObjectTunnel.channelStates[channel] =  on > 0 ? ObjectTunnel.channelStates[channel] | mask : ObjectTunnel.channelStates[channel] &~ mask;
			}
			catch(Exception e){}

			Message m = Message.obtain();
			m.what = 0;
			Bundle state = new Bundle();
			state.clear();
			state.putIntArray("chState", new int[]{channel, mask, on});
			m.setData(state);
			try{handler.sendMessage(m);}catch(NullPointerException npe){}

		}

		/**
		 * Walks the control children of va in document order and asks XmlUtils.matchMidiElement
		 * whether each fits d1 and d2. Only the first fit gets |d3| stored as its curr attribute.
		 * Returns false when none fits, so callers move on to the next element.
		 */
		private boolean markControlCurrent(boolean analyze, int d1, int d2, int d3, Element va){
              NodeList hdls = va.getElementsByTagName("control");
              boolean found = false;
        	  for(int i = 0; i < hdls.getLength(); i++){
        		  Element hdl = (Element)hdls.item(i);
        		  if(XmlUtils.matchMidiElement(hdl, analyze, d1, d2) != null){
        			  found = true;
        			  hdl.setAttribute("curr", String.valueOf(Math.abs(d3)));
        			  break;
        		  }
        	  }
        	  return found;
        }


        /**
         * Returns the view under a screen point, checking candidates in a fixed order so the first
         * hit wins. The order is detached extras for layout 3 or 4, channel strips, knobs, faders,
         * encoder mode views, navigation cross, master, context container, and last the mode
         * buttons when detached. Returns null when nothing is hit.
         */
        private View findTouchedView(float x, float  y)
        {
        	if(detached){
        		// Layout 3 checks the handles first, then the contents of the side bar before the
        		// side bar itself, so controls on it take precedence.
        		if(lastPortraitLayout == 3){
		        	View v = findViewById(ViewIds.handle);
		        	if(v != null && v.getVisibility() == View.VISIBLE){
			        		v.getLocationOnScreen(bankSlots);
			    			if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
			    				if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
			    			}
		        	}
	            	v = findViewById(ViewIds.lefthandle);
		        	if(v != null && v.getVisibility() == View.VISIBLE){
		        		v.getLocationOnScreen(bankSlots);
		    			if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
		    				if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
		    			}
		        	}
		    		if(sideBar != null && sideBar.getVisibility() != View.GONE){
		    			 for(int j=0;j<dawKnobIds.length;j++){
			    			  v = findViewById(dawKnobIds[j]);
			    			  // detached is true here, so isTouchable alone decides whether a knob
			    			  // counts.
			    			  if(v != null && v.getVisibility() == View.VISIBLE
			    				&& (!detached || isTouchable(v))){
				          		v.getLocationOnScreen(bankSlots);
				      			if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
				              		if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
				      			}
			    			  }
		    			 }
		    			 for(int j=0;j<encoderModes.length;j++){
			    			  v = findViewById(encoderModes[j]);
			    			  if(v != null &&  v.getVisibility() != View.GONE){
			        				v.getLocationOnScreen(bankSlots);
			            			if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
			                    		if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
			            			}
			    			  }
		    			 }
		    			  v = findViewById(ViewIds.csf_navCross);
		    			 	if(v != null && v.getVisibility() == View.VISIBLE){
		    			 		v.getLocationOnScreen(bankSlots);
			    
		    			 		if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
		    			 			if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
			    			 	}
		    			}
		    			  v = findViewById(ViewIds.csf_master);
		    			 	if(v != null && v.getVisibility() == View.VISIBLE){
		    			 		v.getLocationOnScreen(bankSlots);
			    
		    			 		if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
		    			 			if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
			    			 	}
		    			}
		    			// sidebar itself
		    			sideBar.getLocationOnScreen(bankSlots);
		    			// Side bar bounds use strict comparisons, so its edge pixels fall through
		    			// to later checks. A touch more than 50 density-scaled pixels left of the
		    			// side bar hides it, measured from the side bar position still held in
		    			// bankSlots, and the search goes on.
		    			if(x > bankSlots[0] && x < bankSlots[0]+sideBar.getWidth()){
		    				if(y > bankSlots[1] && y < bankSlots[1]+sideBar.getHeight()) return sideBar;
		    			}
		    			// touched well left of the sidebar
		    			if(x < bankSlots[0]-(50*density))
		    				sideBar.hide();
		    		}
        		}
        		else if(lastPortraitLayout == 4){
        	           // Layout 4 checks only the jog wheel and the second navigation cross.
        	           View v = findViewById(ViewIds.csf_jogwheel);
        	           if(v != null && v.getVisibility() == View.VISIBLE){
        	           		v.getLocationOnScreen(bankSlots);
        	       			if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
        	               		if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
        	       			}
        	           }
        	           v = findViewById(ViewIds.csf_navCross_t);
        	           if(v != null && v.getVisibility() == View.VISIBLE){
        	           		v.getLocationOnScreen(bankSlots);
        	       			if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
        	               		if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
        	       			}
        	           }
        		}
        	}

            // Strips use strict comparisons like the side bar; all other views also accept points
            // on their edges.
            for(int j=0;j<channelIds.length;j++){
            	View v = findViewById(channelIds[j]);
	        	if(v != null && v.getVisibility() != View.GONE){
	        		v.getLocationOnScreen(bankSlots);
	    			if(x > bankSlots[0] && x < bankSlots[0]+v.getWidth()){
	            		if(y > bankSlots[1] && y < bankSlots[1]+v.getHeight()) return v;
	    			}
	        	}
            }
	 		
            // Knobs must be fully VISIBLE and, when detached, pass isTouchable; faders and encoder
            // mode views only need to be not GONE.
            for(int j=0;j<dawKnobIds.length;j++){
	    			  View v = findViewById(dawKnobIds[j]);
	    			  if(v != null && v.getVisibility() == View.VISIBLE
	    				&& (!detached || isTouchable(v))){
		          		v.getLocationOnScreen(bankSlots);
		      			if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
		              		if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
		      			}
	    			  }
            }

            for(int j=0;j<dawFaderIds.length;j++){
	    			  View v = findViewById(dawFaderIds[j]);
	    			  if(v != null && v.getVisibility() != View.GONE){
	        				v.getLocationOnScreen(bankSlots);
	            			if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
	                    		if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
	            			}
	    			  }

            }
            for(int j=0;j<encoderModes.length;j++){
	    			  View v = findViewById(encoderModes[j]);
	    			  if(v != null &&  v.getVisibility() != View.GONE){
	        				v.getLocationOnScreen(bankSlots);
	        			if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
	                		if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
	        			}
	    			  }

            }
            View v = findViewById(ViewIds.csf_navCross);
		 	if(v != null && v.getVisibility() == View.VISIBLE){
		 		v.getLocationOnScreen(bankSlots);
   
		 		if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
		 			if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
       			}
		 		}
			 	v = findViewById(ViewIds.csf_master);
			 	if(v != null && v.getVisibility() == View.VISIBLE){
			 		v.getLocationOnScreen(bankSlots);
   
			 		if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
			 			if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
       			}
		 		}
        		v = findViewById(ViewIds.csf_context_container);
        		if(v != null && v.getVisibility() == View.VISIBLE){
		 		v.getLocationOnScreen(bankSlots);
   
		 		if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
		 			if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
	            	}
        		}

            // Mode buttons are hit-tested only in the detached layout.
            if(!detached) return null;
           	for(int j=0;j<modeIds.length;j++){
    			  v = findViewById(modeIds[j]);
    			  if(v != null && v.getVisibility() == View.VISIBLE){
	        			v.getLocationOnScreen(bankSlots);
	            		if(x >= bankSlots[0] && x <= bankSlots[0]+v.getWidth()){
	                		if(y >= bankSlots[1] && y <= bankSlots[1]+v.getHeight()) return v;
	            		}
    			  }
            }
       	return null;
       }

}

/*
 * Tablet control surface holding eight channel strips, function and transport buttons, and an edit
 * mode that rewrites the MIDI mapping of one control. The edit methods keep a cursor (editField)
 * over the fields of editMidi and editElement. They step the chosen field, write it back as the
 * element's "midi", "inv", "pwe", "mode" or "title" attribute, reapply the channel's MIDI node and
 * redraw the display. saveState and restoreState form a pair: the first copies button, encoder,
 * nav and text states into fields, and the second puts them back. A timed handler message drives
 * disableRandomChannels, which rotates which three channel strips are disabled.
 */
package de.rennotro.cs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;
import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.StateFlags;
import de.rennotro.nmj.ValueListener;
import app.device.protocol.DeviceListener;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TabletView extends ControlSurface implements ControlListener, MidiListener, DeviceListener, ValueListener
{
	/**
	 * Two entries per channel: button 0 at i*2 and button 3 at i*2+1, filled only when the
	 * controller protocol is 3.
	 */
	private int[] savedChannelStates;
	private byte[] pendingMessage;
	private int pendingValue;
	private int pendingIndex;
	private long startTime;
	/**
	 * Remote states of the counted function buttons, one bit each; the low field holds bits 0 to
	 * 31 and the high field the rest.
	 */
	private long remoteStatesLow;
	private long remoteStatesHigh;
	/**
	 * Latch states, packed in the same bit order as remoteStatesLow and remoteStatesHigh but set
	 * only for latching buttons.
	 */
	private long latchStatesLow;
	private long latchStatesHigh;
	private String inputName;
	private String outputName;
	private String layoutName;
	private StringBuffer textBuffer;
	protected Fader masterFader;
	private TextView upperTextView;
	private TextView lowerTextView;
	private TextView infoView;
	private ViewFlipper viewFlipper;
	private Typeface typeface;
	private TabletLEDPanel ledPanel;
	private TransportButton leftTransportButton;
	private TransportButton rightTransportButton;
	private TabletChannelStrip channelStrip;
	private SideBar sideBar;
	private NodeList mappingNodes;
	/**
	 * Index into channels whose MIDI node is reapplied after each edit.
	 */
	private int editChannel;
	private boolean initialized;
	/**
	 * Edit cursor from 0 to 5. Field f is highlighted on channel label f%4, text row f/4, so
	 * fields 4 and 5 show on row 1 of labels 0 and 1.
	 */
	private int editField;
	private boolean attached;
	private long lastEventTime;
	private boolean paused;
	private MultitouchComponent editComponent;
	private boolean keepDisplay;
	private Element editElement;
	private boolean restoreRows;
	/**
	 * Bytes of the message being edited, stored back into editElement as a comma-separated string.
	 */
	private byte[] editMidi;
	private boolean dirty;
	private boolean reloading;
	private boolean locked;
	private boolean titleDialogShown;
	private int surfaceMode;
	private int columns;
	private int rows;
	private int[] channelMap;
	private int displayRows = 2;
	private int savedNavMode = 2;
	private int stripChannel = -1;
	/**
	 * View ids of the eight channel strips, indexed by channel number.
	 */
	private int[] channelIds = new int[] {ViewIds.channel0, ViewIds.channel1, ViewIds.channel2, ViewIds.channel3, ViewIds.channel4, 
				ViewIds.channel5, ViewIds.channel6, ViewIds.channel7};
	private int[] stripControlIds = new int[] {ViewIds.tcs_arm, ViewIds.tcs_solo, ViewIds.tcs_mute, ViewIds.tcs_slider, ViewIds.tcs_assign};
	private int[] position = new int[2];
	private int[] encoderModes = new int[8];
	/**
	 * Channel numbers of the disabled strips, -1 for none; disableRandomChannels writes only the
	 * first three slots.
	 */
	private int[] disabledChannels = new int[4];
	private int[][] rowRanges = new int[6][2];
	private int maxValue = 127;
	private String blankLine = "                                                                        ";
	private View[] toolbarViews = new View[12];
	String[] displayKeys = new String[]{"display_1", "display_2", "display_3", "display_4"};
	String placeholder = "x";
	
	public TabletView()
	{
	}

    /**
     * Steps the field under editField by delta, wrapping at each end. The title dialog and the
     * Fader toggles return early; every other path falls through to the shared write-back at the
     * end.
     */
    private void adjustMidiValue(int delta)
    {
    	if(editField == 0)
    	{
    		// Field 0 is the low nibble of the status byte, 0..15; e.g. 0x93 with delta +1 becomes
    		// 0x94, and 0x9F becomes 0x90.
    		int value = (editMidi[0]&0xf) + (delta);
    		if (value < 0) value = 15;
    		else if (value > 15) value = 0;
    		editMidi[0] = (byte) ( editMidi[0]&0xf0 | value);
    	}
    	else if(editField == 1)
    	{
    		// Field 1 is the high nibble, cycled through 9..14; e.g. 14 with delta +1 wraps to 9,
    		// and 9 with -1 wraps to 14.
    		int chan = ((editMidi[0]&0xf0)>>4) + delta;
    		if(chan < 9) chan = 14;
    		else if(chan > 14) chan = 9;
    		// A new type can change the message length: 12 and 13 get a zeroed two-byte array, 14
    		// and 11 get three-byte presets. Because the low nibble is then reread from the new
    		// array, the channel resets to 0; types 9 and 10 keep the current array.
    		if((chan == 12 || chan == 13) && editMidi.length != 2)
    			editMidi = new byte[2];
    		else if(chan == 14 && editMidi.length != 3)
    			editMidi = new byte[] {(byte)0xe0, (byte)0x7f, (byte)0x7f};
    		else if(chan == 11 && editMidi.length != 3)
    			editMidi = new byte[] {(byte)0xb0, (byte)0x07, (byte)0x7f};
    		editMidi[0] = (byte) ( editMidi[0]&0xf | chan<<4);
    	}
    	else if(editField < 4)
		{
			// Fields 2 and 3 are data bytes 1 and 2, kept in 0..127. Stepping 0 down gives -1,
			// which becomes 127; stepping 127 up gives the byte -128, whose unsigned value 128
			// exceeds 127, so it becomes 0.
			editMidi[editField-1] += (delta);
			if(editMidi[editField-1] == -1)
				editMidi[editField-1] = 127;
			else if((editMidi[editField-1]&0xff) > 127)
				editMidi[editField-1] = 0;
		}
    	else if(editField == 4)
    	{
    		// Field 4 flips "inv" on a Fader and saves at once; on other components it opens a
    		// dialog that edits the "title" attribute.
    		if(editComponent instanceof Fader)
    		{
    			boolean inv = !XmlUtils.getBooleanAttribute(editElement, "inv");
    			editElement.setAttribute("inv", String.valueOf(inv));
    			editElement.setAttribute("midi", DebugLog.formatBytes(editMidi, ",", true));
	    	    channels[editChannel].setMIDINode(channels[editChannel].getMIDINode());
	    	    updateSysExDisplay();
	    	    return;
    		}
    		else
    		{
        		// The flag stops a second dialog from opening while one is showing; Ok, Cancel and
        		// Enter all clear it.
        		if(titleDialogShown) return;
    			titleDialogShown = true;
    			final EditText edit = new EditText(appContext);
    			edit.setText(editElement.getAttribute("title"));
    			edit.setMaxLines(1);
    			edit.setInputType(InputType.TYPE_CLASS_TEXT);
    			final AlertDialog ad = new AlertDialog.Builder(appContext)
				.setTitle("Button Title")
				.setView(edit)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								editElement.setAttribute("title", edit.getText().toString());
								titleDialogShown = false;
								channels[editChannel].setMIDINode(channels[editChannel].getMIDINode());
								updateSysExDisplay();
								channels[editField%4].setTextState(editField/4, 1);
							}
					})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							titleDialogShown = false;
						}
					})
				.show();
    			
    			// Enter in the text field commits the title as Ok does, dismissing the dialog
    			// itself.
    			edit.setOnKeyListener(new View.OnKeyListener()
    	    	{
    	    		public boolean onKey(View view, int keyCode, KeyEvent event)
        	    	{
        	            if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) 
        	            {
        	            	ad.dismiss();
        	    			editElement.setAttribute("title", edit.getText().toString());
        	    			titleDialogShown = false;
        	    			channels[editChannel].setMIDINode(channels[editChannel].getMIDINode());
        	    			updateSysExDisplay();
        							channels[editField%4].setTextState(editField/4, 1);
        	                return true;
        	            }
        	            return false;
        	    	}
    			});
    			// Returns without the shared write-back, since the title is stored only when the
    			// dialog is confirmed.
    			return;
    		}
    		
    	}
    	else if(editField == 5)
    	{
    		if(editComponent instanceof Fader)
    		{
    			// Field 5 on a Fader toggles "pwe" and moves the fader to half its maximum when
    			// set, or to 0 when cleared; the MIDI bytes are not rewritten on this path.
    			boolean pweek = !XmlUtils.getBooleanAttribute(editElement, "pwe");
    			editElement.setAttribute("pwe", String.valueOf(pweek));
    			((Fader)editComponent).setValue(pweek ? ((Fader)editComponent).getMaximum()/2 : 0);
    			updateSysExDisplay();
    			return;
    		}
    		else if(editComponent instanceof Encoder)
    		{
    			boolean inv = !XmlUtils.getBooleanAttribute(editElement, "inv");
    			editElement.setAttribute("inv", String.valueOf(inv));
    		}
    		else
    		{
    			// A missing or unparsable "mode" counts as 0, so delta -1 on it gives 2 after
    			// wrapping within 0..2.
    			int mode = 0;
    			try
    			{
    				mode = Integer.parseInt(editElement.getAttribute("mode"));
    			}
    			catch(Exception e) {}
    			
    			mode += delta;
    			if(mode < 0) mode = 2;
    			else if(mode > 2) mode = 0;
    			editElement.setAttribute("mode", String.valueOf(mode));
    		}
    	}


		// Shared write-back: store the bytes, reapply the channel's MIDI node, redraw the display
		// and restore the highlight on the current field.
		editElement.setAttribute("midi", DebugLog.formatBytes(editMidi, ",", true));
		channels[editChannel].setMIDINode(channels[editChannel].getMIDINode());
		updateSysExDisplay();
		channels[editField%4].setTextState(editField/4, 1);
    }

	// picks a random channel 0..7 that is not in disabledChannels
	private int randomFreeChannel(int slot)
	{
		// Math.round over 0..7 gives 0 and 7 half the chance of the other values. A value found in
		// any of the four slots causes a fresh draw by recursion.
		int channel = (int)Math.round(Math.random() * 7.0);
		for(int i=0; i<4; i++)
		{
			if(disabledChannels[i] == channel)
				return randomFreeChannel(slot);
		}
		return channel;
	}

	/**
	 * Clears the highlight on the old field before moving, so only one field is marked at a time.
	 */
	private void moveEditField(int delta)
	{
		channels[editField%4].setTextState(editField/4, 0);
		editField += delta;
		// When the cursor lands below 3 but past the message length, it jumps to field 4; e.g.
		// with a one-byte message, moving from 1 to 2 lands on 4.
		if(editField < 3 && editField > editMidi.length)
			editField = 4;
		boolean isFader = editComponent instanceof Fader;
		int last = 5;
		// An Encoder whose element id is "1" stops at field 3, while all others stop at 5. Moving
		// past either end wraps, e.g. last +1 gives 0.
		if(editComponent instanceof Encoder && editElement.getAttribute("id").equals("1"))
			last = 3;
		if(editField < 0)
			editField = last;
		else if(editField > last)
			editField = 0;
		channels[editField%4].setTextState(editField/4, 1);
	}

	// after 20 minutes, three random channels are disabled
	private void disableRandomChannels()
	{
		// The start time is taken on the first call.
		if(startTime == 0L)
			startTime = System.currentTimeMillis();
		
		// Before 1,200,000 ms have passed, the code reposts message 65585 for the remaining time
		// and returns; e.g. a call 5 minutes in schedules the next one 15 minutes later. Removing
		// pending copies first leaves only one queued. If posting throws, the code falls through
		// and disables channels at once.
		if(System.currentTimeMillis() - startTime < 1200000L)
		{
			try
			{
				handler.removeMessages(65585);
				Message message = Message.obtain();
				message.what = 65585;
				handler.sendMessageDelayed(message, 1200000L - (System.currentTimeMillis() - startTime));
				return;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Previous picks are re-enabled and cleared before the new draw so they are not excluded.
		// Each new pick is stored before the next draw, so the three picks differ.
		for(int i=0; i<3; i++)
		{
			if(disabledChannels[i] != -1)
				((ControlSurfaceChannel)findViewById(channelIds[disabledChannels[i]])).setEnabled(true);
			disabledChannels[i] = -1;
		}
		for(int i=0; i<3; i++)
		{
			disabledChannels[i] = randomFreeChannel(i);
			((ControlSurfaceChannel)findViewById(channelIds[disabledChannels[i]])).setEnabled(false);
		}
	}

	private boolean isNarrowScreen()
	{
		// The cast to float avoids integer division. 1280x800 gives 1.6 and is not narrow, while
		// 1024x768 gives 1.33 and is; the listed layoutType values count as narrow whatever the
		// ratio.
		double ratio = (float)appContext.getResources().getDisplayMetrics().widthPixels
				/ appContext.getResources().getDisplayMetrics().heightPixels;
		if(ratio < 1.51)
			return true;
		return layoutType == 4 || layoutType == 17 || layoutType == 20 || layoutType == 26 || layoutType == 25;
	}

	private void saveState()
	{
		// Returns before clearing anything, so values from an earlier save stay in place.
		if(infoView == null) return;
		
		// Cleared first because the buttons are OR-ed in below.
		remoteStatesLow = 0L;
		remoteStatesHigh = 0L;
		latchStatesLow = 0L;
		latchStatesHigh = 0L;
		savedInfoText = infoView.getText();
		savedMessageText = messageView.getText();
		
		if(dawController != null && dawController.getProtocol() == 3)
		{
			// Allocated on first use: 16 entries for 8 channels.
			if(savedChannelStates == null)
				savedChannelStates = new int[16];
			for(int i=0; i<channels.length; i++)
			{
				savedChannelStates[i*2] = channels[i].getButtonState(0);
				savedChannelStates[i*2+1] = channels[i].getButtonState(3);
			}
		}
		
		// A null first encoder is taken to mean no encoders exist.
		if(encoders[0] != null)
		{
			for(int i=0; i<encoders.length; i++)
				encoderModes[i] = encoders[i].getVPotMode();
		}
		
		// button states are packed bitwise, 32 buttons per field
		int bit = 0;
		// Transport, bank, page and fader up/down buttons are skipped, and bit advances only for
		// buttons found in the view. restoreState walks buttonIds with the same exclusions and
		// lookups, so the bit positions line up.
		for(int i=0; i<buttonIds.length; i++)
		{
			int id = buttonIds[i];
			if(id != ViewIds.csf_fu && id != ViewIds.csf_fd && id != ViewIds.csf_b_up && id != ViewIds.csf_b_down
					&& id != ViewIds.csf_p_up && id != ViewIds.csf_p_down && id != ViewIds.csf_rew && id != ViewIds.csf_rec
					&& id != ViewIds.csf_stop && id != ViewIds.csf_play && id != ViewIds.csf_ffwd)
			{
				try
				{
					TitledButton button = (TitledButton)findViewById(id);
					if(button != null)
					{
						int remoteState = button.getRemoteState();
						// E.g. the 35th counted button, bit 34, is stored at position 2 of the
						// high fields.
						if(bit < 32)
						{
							remoteStatesLow |= (long)(remoteState << bit);
							if(button.isLockable())
								latchStatesLow |= (long)(button.getState() << bit);
						}
						else
						{
							remoteStatesHigh |= remoteState << (bit - 32);
							if(button.isLockable())
								latchStatesHigh |= (long)(button.getState() << (bit - 32));
						}
						bit++;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if(navCross != null)
			savedNavMode = navCross.getMode();
	}

	private void updateButtonTitles()
	{
		// Titles and groups come from dawController; without one, nothing changes.
		if(dawController == null) return;
		
		for(int i=0; i<buttonIds.length; i++)
		{
			try
			{
				String title = dawController.getButtonTitle(buttonIds[i]);
				// In compactMode the fader up/down buttons are skipped, as are titles containing
				// "Bank" or "Page" unless surfaceMode is 4.
				if(title != null && (!compactMode || buttonIds[i] != ViewIds.csf_fd && buttonIds[i] != ViewIds.csf_fu
						&& (surfaceMode == 4 || title.indexOf("Bank") == -1 && title.indexOf("Page") == -1)))
				{
					TitledButton button = (TitledButton)findViewById(buttonIds[i]);
					button.setTitle(null);
					button.setTitle(title.toUpperCase());
					button.setGroup(dawController.getButtonGroup(buttonIds[i]));
				}
			}
			catch(Exception e) {}
		}
	}

	/**
	 * Reverses saveState and relies on it having run: under protocol 3 it reads
	 * savedChannelStates, which saveState allocates.
	 */
	private void restoreState()
	{
		if(infoView == null) return;
		
		if(dawController != null && dawController.getProtocol() == 3)
		{
			for(int i=0; i<channels.length; i++)
			{
				channels[i].setButtonState(0, savedChannelStates[i*2]);
				channels[i].setButtonState(3, savedChannelStates[i*2+1]);
			}
		}
		
		int bit = 0;
		for(int i=0; i<buttonIds.length; i++)
		{
			int id = buttonIds[i];
			if(id != ViewIds.csf_fu && id != ViewIds.csf_fd && id != ViewIds.csf_b_up && id != ViewIds.csf_b_down
					&& id != ViewIds.csf_p_up && id != ViewIds.csf_p_down && id != ViewIds.csf_rew && id != ViewIds.csf_rec
					&& id != ViewIds.csf_stop && id != ViewIds.csf_play && id != ViewIds.csf_ffwd)
			{
				try
				{
					boolean remote;
					boolean latched;
					if(bit < 32)
					{
						// Masks follow the same bit numbering as saveState, counting only buttons
						// found in the view.
						long mask = 1 << bit;
						remote = (remoteStatesLow & mask) != 0L;
						latched = (latchStatesLow & mask) != 0L;
					}
					else
					{
						long mask = 1 << (bit - 32);
						remote = (remoteStatesHigh & mask) != 0L;
						latched = (latchStatesHigh & mask) != 0L;
					}
					TitledButton button = (TitledButton)findViewById(id);
					if(button != null)
					{
						button.applyState(remote ? 1 : 0, -1);
						if(latched)
							button.select();
						// Under protocol 3, a restored remote state on send, plugin or replace
						// also selects assign mode 0, 1 or 2 on the ProToolsSurface controller.
						if(dawController != null && dawController.getProtocol() == 3 && remote)
						{
							if(button.getId() == ViewIds.csf_send)
								((ProToolsSurface)dawController).setAssignMode(0, 1);
							else if(button.getId() == ViewIds.csf_plugin)
								((ProToolsSurface)dawController).setAssignMode(1, 1);
							else if(button.getId() == ViewIds.csf_replace)
								((ProToolsSurface)dawController).setAssignMode(2, 1);
						}
						bit++;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if(encoders[0] != null)
		{
			for(int i=0; i<encoders.length; i++)
				encoders[i].setVPotMode(encoderModes[i], true);
		}
		
		infoView.setText(savedInfoText);
		messageView.setText(savedMessageText);
		
		if(navCross != null)
			navCross.setMode(savedNavMode);
		
		// With keepDisplay set and yTarget not -1, the display texts, rows, indicators and compact
		// strip are left as they are.
		if(keepDisplay && yTarget != -1) return;
		
		// Display texts come from ObjectTunnel slots 0 and 1, through getMidiDisplayText with -1 when paged and
		// through getLine otherwise.
		setDisplayTextDelayed(ViewIds.upperDisplay, pagedDisplay ? (CharSequence)ObjectTunnel.getMidiDisplayText(0, -1) : (CharSequence)ObjectTunnel.getLine(0), 0);
		setDisplayTextDelayed(ViewIds.lowerDisplay, pagedDisplay ? (CharSequence)ObjectTunnel.getMidiDisplayText(1, -1) : (CharSequence)ObjectTunnel.getLine(1), 0);
		
		if(restoreRows)
		{
			for(int i=0; i<channels.length; i++)
				channels[i].refreshRow(true, 3);
		}
		
		try
		{
			// Bit 0x10000 in a state shows the session port mask instead, using bits 0x3 for input
			// and 0xc for output. Either maps to indicator value 32 if any bit is set, else 0; a
			// missing indicator view is ignored.
			if((inputState & 0x10000) != 0)
				((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(0, (3 & session.portMask) != 0 ? 32 : 0);
			else
				((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(0, StateFlags.toIndicatorState(inputState));
			
			if((outputState & 0x10000) != 0)
				((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(1, (session.portMask & 0xc) != 0 ? 32 : 0);
			else
				((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(1, StateFlags.toIndicatorState(outputState));
		}
		catch(Exception e) {}
		
		if(compactMode)
		{
			// In compact modes 1 and 2 the channel strip is shown again, with strip channel 8
			// meaning the selected channel, and the current bank and page are reselected.
			if(surfaceMode == 1 || surfaceMode == 2)
			{
				if(stripChannel != -1 && channelStrip != null)
					channelStrip.showChannel(stripChannel == 8 ? selectedChannel : stripChannel, 8, 1);
				selectBank(currentBank, currentPage);
			}
		}
	}
}

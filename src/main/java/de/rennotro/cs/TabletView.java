/*
 * Tablet control surface holding eight channel strips, function and transport buttons, and an edit
 * mode that rewrites the MIDI mapping of one control. The edit methods keep a cursor (editField)
 * over the fields of editMidi and layoutElement. They step the chosen field, write it back as the
 * element's "midi", "inv", "pwe", "mode" or "title" attribute, reapply the channel's MIDI node and
 * redraw the display. saveState and restoreState form a pair: the first copies button, encoder,
 * nav and text states into fields, and the second puts them back. A timed handler message drives
 * disableRandomChannels, which rotates which three channel strips are disabled.
 */
package de.rennotro.cs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.DragHandle;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.TouchHelper;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.music.TabletJogWheel;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.StateFlags;
import de.rennotro.nmj.ValueListener;
import app.device.protocol.DeviceListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Control surface activity laid out for tablets.
 * A Tablet-specific implementation of a control surface view.
 * Tablet control surface view.
 * <p>
 * Handles the channel strips, the displays and incoming MIDI.
 * </p>
 */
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
	private CharBuffer textBuffer = CharBuffer.allocate(56), labelBuffer = CharBuffer.allocate(56);
	/**
	 * Receives the meter calibration scale when a calibration run is confirmed with the
	 * csf_tdaw_alt key.
	 * The master fader.
	 */
	protected Fader masterFader;
	private TextView upperTextView;
	private TextView lowerTextView;
	private TextView infoView;
	private TabletLEDPanel ledPanel;
	/**
	 * Also dropped on every configuration change, together with skin.
	 * The channel strip.
	 */
	private TabletChannelStrip channelStrip;
	private SideBar sideBar;
	/**
	 * Index into channels whose MIDI node is reapplied after each edit.
	 * Indexes both encoders and channels when edit mode is restored, so it must stay within the
	 * bounds of both arrays.
	 * Index of the channel whose mapping is being edited.
	 * editChannel picks the channel whose MIDI node is refreshed when a learn result (16416)
	 * arrives.
	 */
	private int editChannel;
	private boolean initialized;
	/**
	 * Edit cursor from 0 to 5. Field f is highlighted on channel label f%4, text row f/4, so
	 * fields 4 and 5 show on row 1 of labels 0 and 1.
	 */
	private int editField;
	private boolean attached;
	private boolean paused;
	/**
	 * Control that is put back into edit mode after a configuration change; the "id" attribute of
	 * layoutElement selects it.
	 * Component currently in edit mode.
	 */
	private MultitouchComponent editComponent;
	private boolean keepDisplay;
	private boolean restoreRows;
	/**
	 * Bytes of the message being edited, stored back into layoutElement as a comma-separated string.
	 * Last captured message; it is the caller's array itself, edited in place.
	 * Bytes shown as the learned MIDI text in the 16416 overlay.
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
	 * View ids looked up in this order, so the position in the array is the channel index passed
	 * to bindToSurface.
	 */
	private int[] channelIds = new int[] {ViewIds.channel0, ViewIds.channel1, ViewIds.channel2, ViewIds.channel3, ViewIds.channel4, 
				ViewIds.channel5, ViewIds.channel6, ViewIds.channel7};
	private int[] encoderModes = new int[8];
	/**
	 * Channel numbers of the disabled strips, -1 for none; disableRandomChannels writes only the
	 * first three slots.
	 */
	private int[] disabledChannels = new int[4];
	private String blankLine = "                                                                        ";
	String[] displayNames = new String[]{"display_1", "display_2", "display_3", "display_4"};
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
    			boolean inv = !XmlUtils.getBooleanAttribute(layoutElement, "inv");
    			layoutElement.setAttribute("inv", String.valueOf(inv));
    			layoutElement.setAttribute("midi", DebugLog.formatBytes(editMidi, ",", true));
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
    			edit.setText(layoutElement.getAttribute("title"));
    			edit.setMaxLines(1);
    			edit.setInputType(InputType.TYPE_CLASS_TEXT);
    			final AlertDialog ad = new AlertDialog.Builder(appContext)
				.setTitle("Button Title")
				.setView(edit)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								layoutElement.setAttribute("title", edit.getText().toString());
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
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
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
        	    			layoutElement.setAttribute("title", edit.getText().toString());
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
    			boolean pweek = !XmlUtils.getBooleanAttribute(layoutElement, "pwe");
    			layoutElement.setAttribute("pwe", String.valueOf(pweek));
    			((Fader)editComponent).setValue(pweek ? ((Fader)editComponent).getMaximum()/2 : 0);
    			updateSysExDisplay();
    			return;
    		}
    		else if(editComponent instanceof Encoder)
    		{
    			boolean inv = !XmlUtils.getBooleanAttribute(layoutElement, "inv");
    			layoutElement.setAttribute("inv", String.valueOf(inv));
    		}
    		else
    		{
    			// A missing or unparsable "mode" counts as 0, so delta -1 on it gives 2 after
    			// wrapping within 0..2.
    			int mode = 0;
    			try
    			{
    				mode = Integer.parseInt(layoutElement.getAttribute("mode"));
    			}
    			catch(Exception e) {}
    			
    			mode += delta;
    			if(mode < 0) mode = 2;
    			else if(mode > 2) mode = 0;
    			layoutElement.setAttribute("mode", String.valueOf(mode));
    		}
    	}


		// Shared write-back: store the bytes, reapply the channel's MIDI node, redraw the display
		// and restore the highlight on the current field.
		layoutElement.setAttribute("midi", DebugLog.formatBytes(editMidi, ",", true));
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
		// When the cursor lands on a data field past the message length, it skips the missing
		// fields: forward to field 4, back to the last data field; e.g. with a two-byte message,
		// moving from 2 to 3 lands on 4 and moving from 4 to 3 lands on 2.
		if(editField < 4 && editField > editMidi.length)
			editField = delta > 0 ? 4 : editMidi.length;
		boolean isFader = editComponent instanceof Fader;
		int last = 5;
		// An Encoder whose element id is "1" stops at field 3, while all others stop at 5. Moving
		// past either end wraps, e.g. last +1 gives 0.
		if(editComponent instanceof Encoder && layoutElement.getAttribute("id").equals("1"))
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
		return layoutCode == 4 || layoutCode == 17 || layoutCode == 20 || layoutCode == 26 || layoutCode == 25;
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
		
		if(functionHandler != null && functionHandler.getMode() == 3)
		{
			// Allocated on first use: 16 entries for 8 channels.
			if(savedChannelStates == null)
				savedChannelStates = new int[16];
			for(int i=0; i<channels.length; i++)
			{
				savedChannelStates[i*2] = channels[i].getButtonMode(0);
				savedChannelStates[i*2+1] = channels[i].getButtonMode(3);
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
		for(int i=0; i<dawKnobIds.length; i++)
		{
			int id = dawKnobIds[i];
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
		// Titles and groups come from functionHandler; without one, nothing changes.
		if(functionHandler == null) return;
		
		for(int i=0; i<dawKnobIds.length; i++)
		{
			try
			{
				String title = functionHandler.getControlName(dawKnobIds[i]);
				// In compactMode the fader up/down buttons are skipped, as are titles containing
				// "Bank" or "Page" unless surfaceMode is 4.
				if(title != null && (!compactMode || dawKnobIds[i] != ViewIds.csf_fd && dawKnobIds[i] != ViewIds.csf_fu
						&& (surfaceMode == 4 || title.indexOf("Bank") == -1 && title.indexOf("Page") == -1)))
				{
					TitledButton button = (TitledButton)findViewById(dawKnobIds[i]);
					button.setTitle(null);
					button.setTitle(title.toUpperCase());
					button.setGroup(functionHandler.getButtonGroup(dawKnobIds[i]));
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
		
		if(functionHandler != null && functionHandler.getMode() == 3)
		{
			for(int i=0; i<channels.length; i++)
			{
				channels[i].setButtonMode(0, savedChannelStates[i*2]);
				channels[i].setButtonMode(3, savedChannelStates[i*2+1]);
			}
		}
		
		int bit = 0;
		for(int i=0; i<dawKnobIds.length; i++)
		{
			int id = dawKnobIds[i];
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
						if(functionHandler != null && functionHandler.getMode() == 3 && remote)
						{
							if(button.getId() == ViewIds.csf_send)
								((ProToolsSurface)functionHandler).updateSoftLabels(0, 1);
							else if(button.getId() == ViewIds.csf_plugin)
								((ProToolsSurface)functionHandler).updateSoftLabels(1, 1);
							else if(button.getId() == ViewIds.csf_replace)
								((ProToolsSurface)functionHandler).updateSoftLabels(2, 1);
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
				encoders[i].setState(encoderModes[i], true);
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
		setDisplayTextDelayed(ViewIds.upperDisplay, midiMapMode ? (CharSequence)ObjectTunnel.getMidiDisplayText(0, -1) : (CharSequence)ObjectTunnel.getLine(0), 0);
		setDisplayTextDelayed(ViewIds.lowerDisplay, midiMapMode ? (CharSequence)ObjectTunnel.getMidiDisplayText(1, -1) : (CharSequence)ObjectTunnel.getLine(1), 0);
		
		if(restoreRows)
		{
			for(int i=0; i<channels.length; i++)
				channels[i].updateMeterMode(true, 3);
		}
		
		try
		{
			// Bit 0x10000 in a state shows the session port mask instead, using bits 0x3 for input
			// and 0xc for output. Either maps to indicator value 32 if any bit is set, else 0; a
			// missing indicator view is ignored.
			if((inputState & 0x10000) != 0)
				((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(0, (3 & portMask) != 0 ? 32 : 0);
			else
				((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(0, StateFlags.toIndicatorState(inputState));
			
			if((outputState & 0x10000) != 0)
				((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(1, (portMask & 0xc) != 0 ? 32 : 0);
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
					channelStrip.setButtonState(stripChannel == 8 ? selectedChannel : stripChannel, 8, 1);
				selectBank(currentBank);
			}
		}
	}

	/*
	 * Fields and helpers shared by the handlers below.
	 */
	/** MIDI mode: the strips and the master fader send the messages of the MIDI map. */
	private boolean midiMapMode;
	/** The MIDI mode state shown by csf_tdaw_shift. */
	private boolean lFlag;
	/** Edit level of the MIDI map editor: -1 off, 0 pick a button, 1 edit, 2 learn, 3 armed. */
	private int yTarget = -1;
	/** Set while a detached portrait layout (1 to 4: channel strip, side bar, master) is shown. */
	private boolean detached;
	private boolean connected, foundDevice, displayUpdated, introShown, firstRun, dialogShown;
	private boolean flagA, flagQ, flagX, initialized2, initialized3, suppressFaderMessages, channelLocked;
	/** Option 317 (flip) of the strips when the mapper handles flags 1 and 32. */
	private boolean encoderOption;
	private MmcSender touchController;
	private NavCross navCross;
	/** The assignment display (csf_assign); "NC" while no DAW is connected. */
	private TextView assignmentText, messageView;
	private CharSequence savedInfoText, savedMessageText;
	/** View ids of the function and transport buttons, and of the bank switch image buttons. */
	private int[] dawKnobIds, dawFaderIds;
	/** Per MIDI channel: parameter number and data entry value of the RPN/NRPN being received. */
	private int[] ledStates = new int[16];
	private String[] labelStrings;
	/** Timecode digits shown, 9 to 13. */
	private int maxTcLength;
	/** The selected channel, -1 for none. */
	private int currentMode = -1;
	private int jogCount, freeJogCount, layoutState, defaultSkinId, currentBank, inputState, outputState, portMask;
	private int actionMode, actionValue, actionExtra;
	/** The "or_lock" preference the layout was built for. */
	private int orientationLock;
	private float knobScale;
	private long lastUpdate;
	private String mapFileName;
	/** Start points of swipes on the channel texts and on the timecode. */
	private Point cellSize, screenSize;

	/** Reads the calibration stored for the current DAW mapper, -1 for none. */
	private float getCalibratedZero() {
		try {
			return prefs.getFloat("calibratedFaderZero_" + String.valueOf(functionHandler.getMode() + functionHandler.getVersion()), -1f);
		} catch (Exception e) {
			return -1f;
		}
	}

	/** Drops the DAW feedback still queued for the handler (codes 0 to 10). */
	private void clearPendingMessages() {
		if (handler == null) return;
		for (int i = 0; i <= 10; i++) handler.removeMessages(i);
	}

	/** The DAW keeps sending its keep-alive: it is there. */
	private void handleExtendedKey() {
		ObjectTunnel.connected = true;
	}

	/**
	 * Blanks display id (upper or lower) after delay ms if it still shows text then, so that a
	 * newer text stays.
	 */
	private void sendDisplayText(int id, int delay, String text) {
		Message m = Message.obtain();
		m.what = 10;
		Bundle b = new Bundle();
		b.putCharSequence(id == ViewIds.upperDisplay ? "display_1" : "display_2", text);
		m.setData(b);
		handler.sendMessageDelayed(m, delay);
	}

	/** Opens the control input, on which MIDI mode receives. */
	private MidiInput createMidiInput() throws IOException {
		controlInput = midiService.openControlInput(Integer.valueOf(prefs.getString("C_MIDI_in", "3")).intValue(), midiListener);
		controlInPort = controlInput.getPort();
		return controlInput;
	}

	/** MIDI mode: what the control input receives goes to the strips on the UI thread. */
	@Override
	protected void onMidiInput(int index, int type, final byte[] data, long deltaTime) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sendRawBytes(data);
			}
		});
	}

	/**
	 * Parses MIDI map mapName from the maps folder (it becomes midiMapDoc) and returns its nodes
	 * at path, "parent/child". A missing file or a parse error is thrown to the caller.
	 */
	private NodeList findMidiNodes(String mapName, String path) throws SAXParseException, FileNotFoundException {
		if (mapName.indexOf(".xml") < 0) mapName += ".xml";
		File file = new File(new File(getExternalFilesDir(null), "midi_maps"), mapName);
		midiMapDoc = XmlUtils.loadDocumentFromFile(file);
		currentMapPath = file.getAbsolutePath();
		String[] p = path.split("/");
		return XmlUtils.getChildElements(midiMapDoc, p[0], p[1]);
	}

	/**
	 * Copies the asset set name (the MIDI maps and DAW profiles of the app variant) into the app's
	 * files folder; files already there are kept.
	 */
	private void copyAssets(String name) {
		try {
			String[] files = getAssets().list(name);
			if (files == null) return;
			for (String f : files) {
				String path = name + "/" + f;
				String[] sub = getAssets().list(path);
				if (sub != null && sub.length > 0) {
					copyAssets(path);
					continue;
				}
				File out = new File(getExternalFilesDir(null), path.substring(path.indexOf('/') + 1));
				if (out.exists()) continue;
				out.getParentFile().mkdirs();
				InputStream in = getAssets().open(path);
				try {
					OutputStream os = new FileOutputStream(out);
					try {
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
					} finally {
						os.close();
					}
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Lights LED 0 of the LED panel in palette colour value while on; value -1 turns it off. */
	@Override
	protected void setShiftMode(boolean on, int value) {
		try {
			if (on && value >= 0) ledPanel.setLedValue(0, colors[value]);
			ledPanel.setLed(0, on && value >= 0 ? 1 : 0);
		} catch (Exception e) {}
	}

	/** Gives the strip encoders the effect look layoutId, or back the mixer look (0). */
	@Override
	protected void setEncoderLayout(boolean effect, int layoutId) {
		for (int i = 0; i < encoders.length; i++) {
			try { encoders[i].setSkin(effect ? layoutId : 0); } catch (Exception e) {}
		}
	}

	/** Marks the assignment display as being edited (field 0 and up) or not (-1). */
	@Override
	protected void refreshEditDisplay(int field) {
		try { assignmentText.setSelected(field >= 0); } catch (Exception e) {}
	}

/*
 * Applies stored preferences and shared state to a tablet control surface: its channel strips,
 * master fader, optional channel strip and transport buttons. It also renders the bytes of a MIDI
 * message being edited as channel labels, and reacts to session start, stop and close.
 * loadPreferences reads prefs and the fader, button and transport state cached in ObjectTunnel,
 * then registers with controller and probes the sequencer. openControls repeats the MMC sender
 * setup after the base task. updateSysExDisplay needs editMidi, editComponent and layoutElement
 * set beforehand, and may rewrite legacy button attributes in layoutElement.
 */

	/**
	 * Cached text of the upper and lower display.
	 * Last full upper display string, which case 3 slices into 7-character pieces, one per
	 * channel.
	 * Last full lower display string, sliced the same way as cachedText2.
	 */
	private String cachedText2, cachedText3;
	private boolean playActive;
	/**
	 * Its "id" attribute is parsed as an int to pick the kind of control editComponent refers to.
	 * Mapping element currently loaded.
	 */
	private Element layoutElement;

	private boolean initializerRun;

	/**
	 * The whole body sits in one try, so an uncaught failure stops every later step after printing
	 * a stack trace; a non-numeric "mixer_selects" value, for example, throws
	 * NumberFormatException on the first channel.
	 */
	private void loadPreferences() {
	    try {
			float calibration = getCalibratedZero();
			boolean col_stc = prefs.getBoolean("calibrateMeters", false);
			for (int i = 0; i < channels.length; i++) {
				channels[i].setMeterValue(-1, colors[14]);
				channels[i].setChannelParam(0, prefs.getBoolean("allow_fader_jumps", false) ? 1 : 0);
				channels[i].setChannelParam(1, Integer.valueOf(prefs.getString("mixer_selects", "2")));
				channels[i].setEncoderTouch(prefs.getBoolean("mcu_led_ring", true), 0);
				channels[i].setChannelParam(2, prefs.getBoolean("trad_colors", true) ? 1 : 0);
				channels[i].setChannelParam(3, Integer.valueOf(prefs.getString("enc_velocity", "0")));
				channels[i].setChannelParam(4, prefs.getBoolean("dynEncRes", true) ? 1 : 0);

				 // A calibration of -1 skips meter scaling. The master fader call sits in its own
				 // try so that its failure cannot skip the channel setup, and it repeats once per
				 // channel.
				 if (calibration != -1) {
		          channels[i].setMeterScale(calibration, col_stc);
					try{masterFader.setCalibration(calibration);} catch (Exception e){}
				}

		    	// The fader is restored from ObjectTunnel only when midiMapMode is false.
		    	if (!midiMapMode) updateFader(new int[]{i, ObjectTunnel.getChannelValue(i, flagQ)});
				// Bits 0 to 3 of the stored state map to button masks 1, 2, 4 and 8, so a state of
				// 0b0101 presses masks 1 and 4 and releases 2 and 8.
				for (int p = 0; p < 4; p++) {  
					channels[i].setButtonPressed(1 << p, (ObjectTunnel.channelStates[i] >> p) & 0x01);
				}
				// Each of the first 8 channels shows its 7 character slice of the display text
				try {
					// The slice runs from 7*i to 7*i + min(7, length - 7*i); with a 45 character
					// text, channel 7 starts at 49, past the end. The resulting exception is
					// caught and the label is blanked with seven spaces, and a text containing
					// "TouchDAW" is never split.
					if (i < 8 && cachedText2 != null && cachedText2.indexOf("TouchDAW") < 0) channels[i].setLabelIfChanged(0, cachedText2.substring(7 *i, Math.min(7, cachedText2.length() - 7 * i) + 7 * i));
				}
				catch (Exception e) { channels[i].setLabelIfChanged(0, "       "); }
				try {
					// The second label row follows the same slicing, skipped when the text
					// contains "np 20".
					if (i < 8 && cachedText3 != null && cachedText3.indexOf("np 20") < 0) channels[i].setLabelIfChanged(1, cachedText3.substring(7 *i, Math.min(7, cachedText3.length() - 7 * i) + 7 * i));
				}
				catch (Exception e) {channels[i].setLabelIfChanged(1, "       "); }

				// This runs after the bit loop, so it forces mask 8 on for the channel whose index
				// equals currentMode, whatever bit 3 held.
				if (i == this.currentMode) {
					channels[i].setButtonPressed(8, 1);
				}
			}

			masterFader.setValue(ObjectTunnel.getChannelValue(8, false));
			masterFader.setAllowJumps(prefs.getBoolean("allow_fader_jumps", false));

			try {
				// A nonzero transportStates[3] lights play and clears stop, and index 4 drives
				// record the same way.
				int s = ObjectTunnel.transportStates[3];
				boolean playing = s > 0;
				((TransportButton)findViewById(ViewIds.csf_play)).applyState(playing ? 1 : 0, playing ? colors[3] : colors[8]);
				((TransportButton)findViewById(ViewIds.csf_stop)).applyState(playing ? 0 : 1, playing ? colors[8] : colors[3]);
				s = ObjectTunnel.transportStates[4];
				playing = s > 0;
				((TransportButton)findViewById(ViewIds.csf_rec)).applyState(playing  ? 1 : 0, -1);
			} catch (Exception e) {e.printStackTrace();}

			try {
				// A sendMMC value above zero enables MMC. The sender is created only when none
				// exists and midiService is present, and an unparsable mmcTarget keeps 127.
				controlMode = Integer.valueOf(prefs.getString("sendMMC", "0"));
				if (controlMode > 0) {
					int target = 127;
					try {target = Integer.valueOf(prefs.getString("mmcTarget", "127"));} catch (Exception e){}
					if (touchController == null && midiService != null) touchController = new MmcSender(target, midiService.openControlOutput(controlOutPort, this));
                    try {touchController.setDeviceId(target);} catch (Exception e) {}
				}
			} catch (IOException e) {
			    DebugLog.log(-1, "TV - setValues " + e.toString());
			    // An IOException whose message contains "no connectivity" sets the shared
			    // noConnectivity flag.
			    if (e.getMessage().indexOf("no connectivity") != -1) ObjectTunnel.noConnectivity = true;
			} catch (Exception e) {
			    DebugLog.log(-1, "TV - setValues " + e.toString());
			}

	        try {
	          if (prefs.getBoolean("trad_colors", true)) {
	            ((TransportButton)findViewById(ViewIds.csf_rec)).setFillColor(0xff91110d);
	            ObjectTunnel.recordBitmap = DebugLog.tintedDrawable(getResources(), Drawables.csf_record_0, 0xff91110d, screenWidth, density);
	          }
	          else {
	            ((TransportButton)findViewById(ViewIds.csf_rec)).setFillColor(0xffffffff);
	            ObjectTunnel.recordBitmap = DebugLog.tintedDrawable(getResources(), Drawables.csf_record_0, colors[3], screenWidth, density);          
	          } 
	          ((TransportButton)findViewById(ViewIds.csf_rec)).setImageBitmap(ObjectTunnel.recordBitmap);
	        } catch (Exception e) {e.printStackTrace();}
	        
			// The optional channel strip gets the same jump, colour and meter settings, but its
			// meter is reset only with no skin or the default one.
			if (channelStrip != null) {
				if (skin == null || skin.isDefault()) channelStrip.setMeterValue(-1, colors[14]);
				channelStrip.setChannelParam(0, prefs.getBoolean("allow_fader_jumps", false) ? 1 : 0);
				channelStrip.setChannelParam(2, prefs.getBoolean("trad_colors", true) ? 1 : 0);
				channelStrip.setMeterScale(getCalibratedZero(), prefs.getBoolean("calibrateMeters", false));
			}

			// Without a controller, listener registration and the sequencer probe are skipped.
			if (keyboardSurface == null) return;
			keyboardSurface.addListener(this);
			clearPendingMessages();
			if (isDeviceReachable(Integer.valueOf(prefs.getString("sequencer", "0")))) {
			  // The mask keeps the low four bits, so a stored 20 becomes 4.
			  maxTcLength = prefs.getInt("maxTCLength", functionHandler.getStepCount()) & 0x0f;
			}
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Update MIDI bytes display (labels on channel strips).
	 */
    private void updateSysExDisplay() {
		// The low nibble gives the 1-based channel. A high nibble of 8 maps to type index 0, and
		// higher nibbles to nibble minus 9, so 0x92 gives channel 3, type 0, and 0xB0 gives type
		// 2.
		int ch = ((editMidi[0] & 0x0f)+1);
		int dt = (editMidi[0] & 0xf0) >> 4;
		dt = dt == 8 ? 0 : (dt - 9);
		channels[0].setLabelText(0, "Ch: "+(ch));
		// Type indexes beyond the known message types fall back to a fixed non-editable SysEx
		// label set.
		if (dt >= SurfaceHost.messageTypes.length) {
			DebugLog.logBytes(1, editMidi);
			channels[1].setLabelText(0, "T:SysEx");
			channels[2].setLabelText(0, " Can't");
			channels[3].setLabelText(0, " edit");
			return;
		}

        if (SurfaceHost.messageTypes[dt].length() >= 4) channels[1].setLabelText(0, "T:"+SurfaceHost.messageTypes[dt]);
        else channels[1].setLabelText(0, "T: "+SurfaceHost.messageTypes[dt]);
		// Data bytes show as upper-case hex when hasFader is set and as decimal otherwise, so 0x40
		// reads "40" or "64". A missing byte clears the label.
		channels[2].setLabelText(0, editMidi.length < 2 ? null : " D1:"+(hexMixer ? DebugLog.hex(editMidi[1] & 0x7f).toUpperCase() : (editMidi[1] & 0x7f)));
		channels[3].setLabelText(0, editMidi.length < 3 ? null : " D2:"+(hexMixer ? DebugLog.hex (editMidi[2] & 0x7f).toUpperCase(): (editMidi[2] & 0x7f)));

		if (editComponent instanceof Fader) {
			channels[0].setLabelText(1, "Inv:"+(XmlUtils.getBooleanAttribute(layoutElement, "inv") ? "On" : "Off"));
			channels[1].setLabelText(1, "Pwe:"+(XmlUtils.getBooleanAttribute(layoutElement, "pwe") ? "On" : "Off"));
			for (int i=2; i<8; i++) channels[i].setLabelText(1, null);
			return;
		}
		// The element with id "1" gets an empty second row.
		if (layoutElement.getAttribute("id").equals("1")) {
			for (int i=0; i<8; i++) channels[i].setLabelText(1, null);
			return;
		}

        // The title is cut to three characters plus a period, so "Volume" shows "Ti:Vol.".
        channels[0].setLabelText(1, "Ti:"+(layoutElement.hasAttribute("title") ? 
        		layoutElement.getAttribute("title").substring(0, Math.min((layoutElement.getAttribute("title").length()), 3))+"." : "    "));
		int ix = 1;		
		if (editComponent instanceof Button) {
			try {
				// Legacy toggle and single attributes are turned into mode and removed, changing
				// layoutElement. Single is handled second, so it wins when both exist, and a
				// missing or out of range mode falls back to the first button mode in the catch.
				if (layoutElement.hasAttribute("toggle")) {
					int mode = Boolean.valueOf(layoutElement.getAttribute("toggle")) ? 1 : 0;
					layoutElement.setAttribute("mode", String.valueOf(mode));
					layoutElement.removeAttribute("toggle");
				}
				if (layoutElement.hasAttribute("single")) {
					int mode = Boolean.valueOf(layoutElement.getAttribute("single")) ? 2 : 0;
					layoutElement.setAttribute("mode", String.valueOf(mode));
					layoutElement.removeAttribute("single");
				}
				int md = Integer.parseInt(layoutElement.getAttribute("mode"));
				channels[1].setLabelText(1, "M: "+SurfaceHost.buttonModes[md]);
			} catch (Exception e) { channels[1].setLabelText(1, "M: "+SurfaceHost.buttonModes[0]); }
			// ix marks the first unused slot, and every slot from it to 7 is cleared below.
			ix = 2;
		}
		else if (editComponent instanceof Encoder) {
			channels[1].setLabelText(1, "Inv:"+(XmlUtils.getBooleanAttribute(layoutElement, "inv") ? "On" : "Off"));
			ix = 2;
		}
		for (int i=ix; i<8; i++) channels[i].setLabelText(1, null);
	}

    @Override
    protected void openControls() {
		// The sender setup here also registers this view as its listener. It does not check
		// midiService, so a null service ends up in the generic catch.
		super.openControls();
		loadPreferences();
		try {
			controlMode = Integer.valueOf(prefs.getString("sendMMC", "0"));
			if (controlMode <= 0) return;
			int target = 127;
			try {target = Integer.valueOf(prefs.getString("mmcTarget", "127"));} catch (Exception e){}
		    if (touchController == null) {touchController = new MmcSender(target, midiService.openControlOutput(controlOutPort, this)); touchController.setListeners(this,null);}
            try {touchController.setDeviceId(target);} catch (Exception e) {}
        } catch (IOException e) {DebugLog.log(-1, "TV - onBindService " + e.toString()); if(e.getMessage().indexOf("no connectivity") != -1) ObjectTunnel.noConnectivity = true;}
        catch (Exception e) {e.printStackTrace();}
	}

    @Override
    protected void closeSession() { 
        super.closeSession();
        // The connection state is cleared only when detached and a channel strip exists.
        try {if (detached && channelStrip != null)  {setConnectionState(false, false);}} catch (Exception e) {}
    }

	/**
	 * Drops the current DAW controller and sets it up again for the same sequencer.
	 */
    @Override
    protected void onSessionStarted() {
	    showNagDialog();
        // The sequencer id must be read before functionHandler is cleared, and initializerRun is
        // true only during the isDeviceReachable call.
        int si = functionHandler.getMode();
        functionHandler = null;
        initializerRun = true;
        isDeviceReachable(si);
        initializerRun = false;
		restoreState();
    }

	@Override
	protected void onSessionStopped() {
	    // A missing assignment text is ignored, so flagX and reset still run.
	    try {assignmentText.setText("NC");} catch (Exception e){}
		flagX = false;
		reset(true);
	}

	protected void leaveTdawMode() {
		// Bit 0x10 is set on every call, even when midiMapMode is false and the method returns early.
		ObjectTunnel.disabledFeatures |= 0x10;
		if (!midiMapMode)	return;
		if (yTarget != -1) setEditLevel(-1);
		setTouchEnabled(false);
		lFlag = false;
		try {
			((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).applyState(0, -1);
			showDemoDisabled("MIDI Mode");
			showNagDialog();
		} catch (Exception error) {}
	}


/*
 * Tablet control-surface activity that does its own multitouch routing. dispatchTouchEvent
 * hit-tests each pointer and records in buttonViews which view a pointer id has grabbed, so that
 * later moves and lifts of that pointer go back to the same view. The lifecycle callbacks rebuild
 * the surface through applyLayout and share state with it: skin, channels, connected and the
 * cached button fields. onConfigurationChanged and onResume tear the layout down and rebuild it,
 * then reapply edit mode, touch enabling and preferences. onCreate must create the handler and lay
 * out the views before the later steps look views up or post messages.
 */

	/**
	 * Counter readout; onCreate sets it to a zeroed counter string.
	 */
	private TextView displayText;


	/**
	 * Nulled in onConfigurationChanged before the layout is rebuilt, so no reference to a view of
	 * the discarded layout survives.
	 */
	private TransportButton playButton, stopButton;

	private int currentIndex;
	/**
	 * True only while onConfigurationChanged runs; it is reset at the end even when the rebuild
	 * throws, because every step is wrapped in a catch.
	 */
	private boolean configuring;

	/**
	 * Last "portrait_layout" preference applied; onResume rebuilds the layout only when the stored
	 * value differs from it.
	 * Holds the portrait layout index from the previous pass; a change resets the background and
	 * drops the skin.
	 * Selects which extra detached views findTouchedView checks: 3 for the handles and side
	 * bar set, 4 for the jog wheel and the second navigation cross.
	 */
	private int lastPortraitLayout;
	/**
	 * Steps 2, 0, 1, 2 on successive csf_navtog presses.
	 */
	private int defaultPageMode = 2;

	/**
	 * startupText holds the centred start-up text for the upper display; blankLine supplies its
	 * leading spaces.
	 */
	private String startupText;

	//views currently holding a pointer, indexed by pointer id
	/**
	 * Views touched so far.
	 */
	private View [] buttonViews = new View[12];

	/**
	 * Consumes every event (every path returns true) and hit-tests by itself, so child views only
	 * receive touches passed on from here.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {

		try {
			// While the intro shows, each down advances the flipper and nothing reaches the
			// surface; a down on the last page hides the intro.
			if(introShown) {
				try {
					if((e.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN) {
						ViewFlipper vFlip = (ViewFlipper)findViewById(ViewIds.intro_flipper);
						// The pending message is removed before being re-posted below, so only one
						// delayed 8480 message is queued at a time.
						handler.removeMessages(8480);
						if(vFlip.getDisplayedChild() == vFlip.getChildCount()-1) {
							// A view intent is started only if the last page's child consumes the
							// down; a failure to start it is ignored.
							if(vFlip.getChildAt(vFlip.getChildCount()-1).dispatchTouchEvent(e)) {
								Intent openWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/htools/touchdaw/quickstart.htm"));
								try {
									startActivity(openWeb);
								} catch(Exception ex){}
							}
							introShown = false;
							vFlip.setVisibility(View.GONE);
						} else {
							vFlip.showNext();
							Message m = Message.obtain();
							m.what = 8480;
							handler.sendMessageDelayed(m, 12500);
						}
					}
				} catch(Exception ex) {
					// If the flipper lookup or paging throws, the intro is hidden anyway so that
					// later touches reach the surface.
					try {
						this.findViewById(ViewIds.intro_flipper).setVisibility(View.GONE);
					} catch(Exception ignored) {};

					introShown = false;
				}
				return true;
			}

			int action = e.getAction() & MotionEvent.ACTION_MASK;

			// Only positive offset components are applied: {0, 48} adds 48 to every y, while {-10,
			// 0} leaves the event unchanged.
			int [] offF = getTopOffset();
			if(offF[0] != 0 || offF[1] != 0) {
				e.offsetLocation(offF[0] > 0 ? offF[0] : 0, offF[1] > 0 ? offF[1] : 0);
			}

			int lockIndex;
			// Downs and moves without edge flags skip the release block, and lockIndex -1 lets
			// every pointer through.
			if(!TouchHelper.isPointerUp(e, -1) && e.getEdgeFlags() == 0) {
				lockIndex = -1;
			} else {
				// On a pointer up, the pointer index sits in the bits above
				// ACTION_POINTER_ID_SHIFT; action 0x0106, for example, gives index 1.
				lockIndex = (action&MotionEvent.ACTION_POINTER_UP)==MotionEvent.ACTION_POINTER_UP ? e.getAction()>>MotionEvent.ACTION_POINTER_ID_SHIFT&0xFF : -1;
				//a view still held by a lifted pointer gets the event and is released
				for(int p = 0; p < e.getPointerCount(); p++) {
					int pId = e.getPointerId(p);
					// Because && binds tighter than ||, a pointer is skipped if a lock exists and
					// it is not the locked one, or if it holds no view.
					if(lockIndex >= 0 && p != lockIndex || buttonViews[pId] == null) continue;
					if(buttonViews[pId] instanceof MultitouchComponent) {
						((MultitouchComponent) buttonViews[pId]).onTouch2(e, p);
					} else if(buttonViews[pId] instanceof ControlSurfaceChannel) {
						((ControlSurfaceChannel) buttonViews[pId]).dispatchTouch(e, p);
					}
					// The held view gets this last event and its slot is cleared; the method
					// returns after the first such view, so at most one view is released per
					// event.
					buttonViews[pId] = null;
					return true;
				}
				// With no lock (a plain ACTION_UP or an edge-flagged event), releaseTouchedViews
				// handles whatever is still held.
				if(lockIndex < 0) releaseTouchedViews(e);
			}

			// Decoded the same way as lockIndex; for a plain DOWN, UP or MOVE it is 0.
			int upIndex = e.getAction()>>MotionEvent.ACTION_POINTER_ID_SHIFT&0xFF;

			int from = 0;
			for (int pointerIndex = from; pointerIndex < e.getPointerCount(); pointerIndex++) {
				if(lockIndex > -1 && pointerIndex != lockIndex) continue;
				// Only moves, or the pointer that the action refers to, are processed; the other
				// pointers of a POINTER_DOWN event are left alone.
				if(action == MotionEvent.ACTION_MOVE || pointerIndex == upIndex) {
					int pId = e.getPointerId(pointerIndex);
					// For a move upIndex is 0, so every pointer holding a view keeps feeding it.
					if(buttonViews[pId] != null	&& (upIndex == 0 || upIndex == pointerIndex)) {
						if(buttonViews[pId] instanceof MultitouchComponent) {
							((MultitouchComponent) buttonViews[pId]).onTouch2(e, pointerIndex);
						} else if(buttonViews[pId] instanceof ControlSurfaceChannel) {
							((ControlSurfaceChannel) buttonViews[pId]).dispatchTouch(e, pointerIndex);
						}
					} else {
						// A pointer that holds nothing is hit-tested at its own coordinates.
						View v = findTouchedView(e.getX(pointerIndex), e.getY(pointerIndex));
						if(v != null && v.getVisibility() == View.VISIBLE) {
							// A channel that declines the touch makes the pointer skip; one that
							// accepts grabs it, and the type checks below still run on the same
							// view.
							if(v instanceof ControlSurfaceChannel) {	//change in channel has priority
								if(!((ControlSurfaceChannel)v).dispatchTouch(e, pointerIndex))	continue;
								else buttonViews[pId] = (ControlSurfaceChannel)v;
							}

							// The branches of this chain are exclusive, so for a view matching
							// several types only the first matching check runs. Fader, jog wheel
							// and nav cross grab the pointer only when their onTouch returns true.
							if(v instanceof Fader) {
								if(((Fader)v).onTouch2(e, pointerIndex)) buttonViews[pId] = (Fader) v;
							} else if(v instanceof TabletJogWheel) {
								if(((TabletJogWheel)v).onTouch2(e, pointerIndex)) buttonViews[pId] = (TabletJogWheel) v;
							} else if(v instanceof NavCross) {
								if(((NavCross)v).onTouch2(e, pointerIndex)) buttonViews[pId] = (NavCross) v;
							} else if(v instanceof ImageButton) {
								ImageButton b = (ImageButton) v;
								// Image buttons react only to the acting pointer: 1 on DOWN or
								// POINTER_DOWN, 0 on UP or POINTER_UP, and no call otherwise.
								if(action == MotionEvent.ACTION_MOVE) {
									continue;
								}
								int stat = action == MotionEvent.ACTION_MOVE ? 2 : -1;
								if(pointerIndex == upIndex
									&& (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) {
									stat = 0;	//up
								} else if(pointerIndex == upIndex
									&& (action == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)) {
									stat = 1;	//pressed
								}

								if(stat >= 0) onControlChanged(b.getId(), stat);
							} else if(v instanceof TitledButton) {
								TitledButton b = (TitledButton) v;
								// Non-lockable titled buttons ignore moves; lockable ones also
								// receive them.
								if(action == MotionEvent.ACTION_MOVE
									&& !b.isLockable()
								) {
									continue;
								}
								int stat = -1;
								if(pointerIndex == upIndex
									&& (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) {
									stat = 0;	//up
								} else if(pointerIndex == upIndex
									&& (action == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)) {
									stat = 1;	//pressed
								}

								// Lockable buttons also get events whenever upIndex is 0, moves
								// included. Non-lockable ones grab the pointer on a press and free
								// it when the same view sees the up.
								if(stat >= 0 || (b.isLockable() &&  upIndex <= 0))	{
									if(!b.isLockable()) {
										if(stat == 1) buttonViews[pId] = v;
										else if(buttonViews[pId] != null && buttonViews[pId].equals(v)) buttonViews[pId] = null;
									}
									((TitledButton)v).onTouch2(e, pointerIndex);
								}
							} else if(v instanceof TransportButton) {
								TransportButton b = (TransportButton) v;
								if(action == MotionEvent.ACTION_MOVE) {
									continue;
								}
								int stat = action == MotionEvent.ACTION_MOVE ? 2 : -1;
								if(pointerIndex == upIndex
									&& (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) {
									stat = 0;	//up
								} else if(pointerIndex == upIndex
									&& (action == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)) {
									stat = 1;	//pressed
								}

								if(stat >= 0) ((TransportButton)v).onTouch2(e, pointerIndex);
							} else if(v instanceof TextView) { //"solo", "smpte"...
								// Text views get handleTouch with true on a down and false on an
								// up; the action > ACTION_MOVE guard comes before the pointer bit
								// tests.
								if(action == MotionEvent.ACTION_MOVE) {
									continue;
								} else if(action == MotionEvent.ACTION_DOWN
									|| (action > MotionEvent.ACTION_MOVE && (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)
								) {
									handleTouch(v.getId(), e,pointerIndex, true);
								} else if(action == MotionEvent.ACTION_UP
									|| (action > MotionEvent.ACTION_MOVE && (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)
								) {
									handleTouch(v.getId(), e, pointerIndex, false);
								}
							} else if(v instanceof LinearLayout) {
								// Layout rows are forwarded to handleButton by id, as 1 on a down
								// and 0 on an up.
								if(action == MotionEvent.ACTION_MOVE) {
									continue;
								} else if(action == MotionEvent.ACTION_DOWN
									|| (action > MotionEvent.ACTION_MOVE && (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)
								) {
									onControlChanged(v.getId(), 1);
								} else if(action == MotionEvent.ACTION_UP
									|| (action > MotionEvent.ACTION_MOVE && (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)
								) {
									onControlChanged(v.getId(), 0);
								}
							} else if(v instanceof DragHandle) {
								// Each down re-targets the handle at the control strip and grabs
								// the pointer until that pointer's up releases it.
								if(action == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
									((DragHandle) v).setDragTarget(this.findViewById(ViewIds.ctrlStrip));
									buttonViews[pId] = v;
								} else if((action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP)==MotionEvent.ACTION_POINTER_UP)) {
									if(buttonViews[pId]!=null	&& buttonViews[pId].equals(v)) buttonViews[pId] = null;
								}
								((DragHandle) v).onTouch2(e, pointerIndex);
							} else if(v instanceof SideBar) {
								((SideBar) v).handleSwipe(e, pointerIndex);
							}
						}
					}
				}
			}
		} catch(Exception ex) {
		}
		// Exceptions from any step above are swallowed, and the event still counts as consumed.
		return true;
	}

	/**
	 * Rebuilds the whole surface for the new configuration, then restores touch enabling, any
	 * active edit mode and the button states.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugLog.log(1, ">>> onConfigurationChanged " + newConfig);
		try{
			configuring = true;

			// Channels are deactivated before their views are dropped; a failing channel is
			// skipped so the rest are still processed.
			if(connected && channels!=null) {
				for(int i = 0; i<channels.length; i++) {
					try {
						channels[i].setChannelActive(2, false);
					} catch(Exception ex) {

					}
				}
			}

			playButton = stopButton = null;
			showNagDialog();

			skin = null;
			channelStrip = null;
			applyLayout(false);

			try {
				setTouchEnabled(connected);
				// A yTarget other than -1 means an edit level is active. The mapping is reloaded
				// and a control chosen by id: 0 or 1 picks an encoder, 2 arm, 3 solo, 4 mute, 5
				// select, 6 slider. Id "4" with editChannel 2, for example, picks channel 2's
				// mute button; other ids keep the previous editComponent.
				if(yTarget != -1) {
					setEditLevel(yTarget);
					loadMapping(layoutElement);
					switch(Integer.parseInt(layoutElement.getAttribute("id"))) {
						case 0:
						case 1:
							editComponent = encoders[editChannel];
							break;
						case 2:
							editComponent = (MultitouchComponent)channels[editChannel].findViewById(ViewIds.ch_arm);
							break;
						case 3:
							editComponent = (MultitouchComponent)channels[editChannel].findViewById(ViewIds.ch_solo);
							break;
						case 4:
							editComponent = (MultitouchComponent)channels[editChannel].findViewById(ViewIds.ch_mute);
							break;
						case 5:
							editComponent = (MultitouchComponent)channels[editChannel].findViewById(ViewIds.ch_select);
							break;
						case 6:
							editComponent = (MultitouchComponent)channels[editChannel].findViewById(ViewIds.ch_slider);
							break;
					}
					// findViewById may have found nothing, in which case no edit mode is set.
					if(editComponent!=null)	editComponent.setEditMode(yTarget);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			// Runs even if restoring the edit mode threw, because that block has its own catch.
			restoreState();
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		try {
			applyImmersiveMode();
		}catch(Exception ex) {}
		configuring = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// requestWindowFeature must run before any content view is set, hence before
			// applyLayout.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch(Exception ex) {
			//safely ignore
		}
		super.onCreate(savedInstanceState);
		currentMode = -1;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		appContext = this;

		try {
			Intent intent = getIntent();
			// The intent's string form picks the asset set: "tdawb" if it contains that text,
			// otherwise "tdf" or "tdaw" depending on ObjectTunnel.isFree.
			String app = intent.toString();
			if(app.indexOf("tdawb") == -1) app = ObjectTunnel.isFree ? "tdf" : "tdaw";
			else app = "tdawb";
			copyAssets(app);
		} catch(Exception bep) {
			bep.printStackTrace();
		}

		// Must exist before the messages posted further down in this method.
		handler = new MessageHandler();

		this.typeface = ObjectTunnel.getTypeface(appContext, 2);

		//button ids
		dawKnobIds = new int[] {ViewIds.csf_smpte_beats, ViewIds.csf_name_value,
			ViewIds.csf_flip, ViewIds.csf_global, ViewIds.csf_tdaw_alt, ViewIds.csf_tdaw_shift,
			ViewIds.csf_rew, ViewIds.csf_rec, ViewIds.csf_stop, ViewIds.csf_play, ViewIds.csf_ffwd,	ViewIds.csf_track,
			ViewIds.csf_send, ViewIds.csf_pan, ViewIds.csf_eq, ViewIds.csf_instr, ViewIds.csf_plugin,
			ViewIds.csf_fu, ViewIds.csf_fd, ViewIds.csf_b_up, ViewIds.csf_b_down, ViewIds.csf_p_up,	ViewIds.csf_p_down,
			ViewIds.csf_nudge, ViewIds.csf_marker, ViewIds.csf_cycle, ViewIds.csf_drop, ViewIds.csf_replace, ViewIds.csf_click,
			ViewIds.csf_solo, ViewIds.csf_scrub, ViewIds.csf_navtog, ViewIds.csf_zoom, ViewIds.csf_shift, ViewIds.csf_option,
			ViewIds.csf_read, ViewIds.csf_write, ViewIds.csf_trim, ViewIds.csf_save,
			ViewIds.csf_undo, ViewIds.csf_control, ViewIds.csf_alt, ViewIds.csf_touch, ViewIds.csf_latch, ViewIds.csf_group,
			ViewIds.csf_cancel, ViewIds.csf_enter,
			ViewIds.csf_f1, ViewIds.csf_f2, ViewIds.csf_f3, ViewIds.csf_f4, ViewIds.csf_f5, ViewIds.csf_f6, ViewIds.csf_f7, ViewIds.csf_f8,
			ViewIds.csf_g1, ViewIds.csf_g2, ViewIds.csf_g3, ViewIds.csf_g4, ViewIds.csf_g5, ViewIds.csf_g6, ViewIds.csf_g7, ViewIds.csf_g8
		};

		try {
			// Written only when the key is missing, so a value the user has set survives later
			// starts.
			if(!prefs.contains("show_bank_switches")) {
				setBooleanPref("show_bank_switches", DebugLog.isLargeDisplay());
			}
		} catch(Exception ex) {}

		//slots 0-7 get 512, slot 8 gets 768
		for(int i = 0; i<9; i++) {
			int n = i < 8 ? 512 : 768;
			try {
				ObjectTunnel.setEncoderValue(i, n, false);
			} catch(Exception ex) {
				// The first slot that fails stops the initialisation of all higher slots.
				break;
			}
		}

		// Builds the views that the findViewById casts below depend on.
		applyLayout(true);

		// trad_colors defaults to true; the tinted record icon is also stored in
		// ObjectTunnel.recordBitmap for other code to use.
		if(prefs.getBoolean("trad_colors", true)) {
			try {
				((TransportButton)findViewById(ViewIds.csf_rec)).setFillColor(-7270131);
				ObjectTunnel.recordBitmap = DebugLog.tintedDrawable(getResources(), Drawables.csf_record_0, -7270131, screenWidth, density);
				((TransportButton)findViewById(ViewIds.csf_rec)).setImageBitmap(ObjectTunnel.recordBitmap);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		//initial display info
		startupText = "TouchDAW ";
		try {
			String appId = getIntent().toString();
			// The beta id is tested first because the shorter id is a prefix of it and would also
			// match.
			if(appId.indexOf("de.rennotro.tdawb") != -1) {
				startupText += "beta ";
				startupText += getPackageManager().getPackageInfo("de.rennotro.tdawb", 0).versionName;
			} else if(appId.indexOf("de.rennotro.tdaw") != -1) {
				startupText += getPackageManager().getPackageInfo("de.rennotro.tdaw", 0).versionName;
			} else {
				startupText += getPackageManager().getPackageInfo("de.rennotro.tdf", 0).versionName;
			}
		}
		catch(Exception ex) {
		}
		try {
			// Centres the text in 56 columns: a 20-character string gets (56 - 20) / 2 = 18
			// leading spaces.
			int left = (56 - startupText.length() )/ 2;
			startupText = blankLine.substring(0, left) + startupText + "                      ";

			setDisplayText(ViewIds.upperDisplay, startupText);
			sendDisplayText(ViewIds.upperDisplay, 12000, startupText);
			setDisplayText(ViewIds.lowerDisplay, "                       jd 2011-20                             ");
			sendDisplayText(ViewIds.lowerDisplay, 12000, "jd 20");

			assignmentText.setText("NC");
			displayText.setText("000.00.00.000");
		} catch(Exception ignore) {}
		// Device connection starts only when initialized3 is already set.
		if(initialized3) reconnectMidi();

		try {
			Message m = Message.obtain();
			m.what = 65584;
			DebugLog.log(1, "schedule power mode change");
			// Handled one second after onCreate, once the layout exists.
			handler.sendMessageDelayed(m, 1000);
		} catch(Exception ex){}

		// Only for the free variant after the first run, and only when currentTimeMillis % 100 is
		// at most 75 (76 of the 100 values); the message fires after 600 seconds.
		if(ObjectTunnel.isFree && !firstRun && System.currentTimeMillis()%100 <= 75) {
			try {
				Message m = Message.obtain();
				m.what = 8448;
				handler.sendMessageDelayed(m, 600 * 1000);
			} catch(Exception ex){}
		}
	}

	/**
	 * Deactivates the first eight channels when connected and resets their senders; the loop stops
	 * at the first exception, for example when channels is null or shorter than eight.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		for(int i= 0; i<8; i++){
			try {
				if(connected) {
					channels[i].setChannelActive(2, false);
				}
				channels[i].releaseDevice();
			}
			catch(Exception ex){
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// A changed "or_lock" preference drops the skin and rebuilds the layout before the new
			// port is stored.
			if(orientationLock != Integer.valueOf(prefs.getString("or_lock", "0"))) {
				skin = null;
				applyLayout(false);
				orientationLock = Integer.valueOf(prefs.getString("or_lock", "0"));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		try {
			//narrow screens get the alternative layout
			boolean showSubstrip = !detached && ((float)appContext.getResources().getDisplayMetrics().widthPixels / appContext.getResources().getDisplayMetrics().heightPixels < 1.5);

			// Rebuilds when the bank switches disagree with their preference: without the
			// substrip, the view exists while the preference is off or vice versa; with it, the
			// view's visibility differs from the preference.
			if(!detached
				&& ((!showSubstrip && (prefs.getBoolean("show_bank_switches", false) && findViewById(ViewIds.tablet_bank_switches) == null
					|| !prefs.getBoolean("show_bank_switches", false) && findViewById(ViewIds.tablet_bank_switches) != null))
				|| (showSubstrip && findViewById(ViewIds.tablet_bank_switches).getVisibility() == View.VISIBLE != prefs.getBoolean(
					"show_bank_switches", false)))
				) {
				layoutState = 2;
				applyLayout(false);
			} else {
				// Otherwise a rebuild happens only when the portrait layout preference has
				// changed, and preferences are reloaded.
				int pl = Integer.parseInt(prefs.getString("portrait_layout", "0"));
				if(pl != lastPortraitLayout) {
					applyLayout(false);
					lastPortraitLayout = pl;
				}

				loadPreferences();
			}

			// Adopts the MIDI mode that ObjectTunnel reports (setTouchEnabled records it there) but
			// this activity has not yet recorded.
			if(!connected && ObjectTunnel.touchEnabled) connected = true;
			if(connected) {
				setTouchEnabled(connected);
				((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).applyState(1, -1);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		try {
			applyImmersiveMode();
		}catch(Exception ex) {}

		try {
			updateMidiRelay();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Simulates a press and release on pointer 0: p_down when inPort is positive, p_up for 0 or
	 * below.
	 */
	@Override
	protected void onDeviceConfigured(int inPort) {
		onControlChanged(inPort > 0 ? ViewIds.csf_p_down : ViewIds.csf_p_up, 1);
		onControlChanged(inPort > 0 ? ViewIds.csf_p_down : ViewIds.csf_p_up, 0);
	}

	/**
	 * Positive stat yields colors[9]; zero or negative yields colors[8].
	 */
	protected int transportCode(int stat) {
		return stat > 0 ? colors[9] : colors[8];
	}

	/**
	 * Pure id test: true for the f and g keys and for the listed transport and navigation ids,
	 * false for every other id.
	 */
	boolean loadMcuExtenderMap(int id) {
		return id == ViewIds.csf_f1 || id == ViewIds.csf_f2 || id == ViewIds.csf_f3	|| id == ViewIds.csf_f4 || id == ViewIds.csf_f5 || id == ViewIds.csf_f6
				|| id == ViewIds.csf_f7 || id == ViewIds.csf_f8 || id == ViewIds.csf_g1 || id == ViewIds.csf_g2 || id == ViewIds.csf_g3 || id == ViewIds.csf_g4
				|| id == ViewIds.csf_g5 || id == ViewIds.csf_g6 || id == ViewIds.csf_g7 || id == ViewIds.csf_g8 || id == ViewIds.csf_marker || id == ViewIds.csf_nudge
				|| id == ViewIds.csf_cycle || id == ViewIds.csf_drop || id == ViewIds.csf_scrub || id == ViewIds.csf_zoom || id == ViewIds.csf_rew
				|| id == ViewIds.csf_ffwd || id == ViewIds.csf_stop || id == ViewIds.csf_play || id == ViewIds.csf_rec;
	}

	/**
	 * Applies the mode to every channel; a null array or a failing channel ends the loop and
	 * prints the stack trace.
	 */
	protected void setChannelSelectionMode(int mode) {
		try {
			for(int i = 0; i<channels.length; i++) {
				channels[i].setSelectionMode(mode);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

/*
 * Builds the tablet control surface for the current screen. It first settles the orientation from
 * the "or_lock" preference and picks a content view from the aspect ratio or the "portrait_layout"
 * choice. It then scales the assign and timecode text against a reference width of 800 dp in
 * portrait or 1280 dp in landscape. After that it binds the eight channel strips, the master fader
 * and the navigation controls to the controllers, and it loads preferences. The fields portrait,
 * lastPortraitLayout, skin, sideBar, channelStrip, dataBytes and maxMidiValue link this pass to
 * the listener callbacks created here.
 */

	/**
	 * Current view flipper.
	 */
	private ViewFlipper flipper;
	private boolean setup;
	private int[] textDisplayIds;
	/**
	 * MIDI message the master fader sends in midiMapMode; data[0] is the status byte, and the fader
	 * value is written into data[1] and data[2].
	 * MIDI message the master fader listens to.
	 */
	private byte[] dataBytes;

	/**
	 * The start flag only matters at the end, where dialogs are dismissed on a re-layout (start
	 * false) in the free version.
	 */
	private void applyLayout(boolean start){
	
		// Lock 0 follows the device, 1 forces portrait and 2 forces landscape; any other number
		// leaves portrait as it was, and a non-numeric string makes Integer.valueOf throw.
		String s = prefs.getString("or_lock", "0");
		int lock = Integer.valueOf(s);
		
		if(lock == 0){
			// Orientation is released first, then portrait is read from the current pixel size and
			// the screen is pinned to it while the views are built.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			
			portrait = appContext.getResources().getDisplayMetrics().widthPixels < appContext.getResources().getDisplayMetrics().heightPixels;
			if(portrait){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if(lock == 1){
			portrait = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(lock == 2){
			portrait = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		screenFlags = DebugLog.computeFlags(display, getResources().getDisplayMetrics().density);
		DebugLog.log(1, "TabSize " + DebugLog.describeFlags(screenFlags) + ", SDK: " + Build.VERSION.SDK_INT + ", soft keys: " + DebugLog.hasSoftKeys());
		
		if(!portrait){
			int d = appContext.getResources().getDisplayMetrics().widthPixels,
			 d2 = appContext.getResources().getDisplayMetrics().heightPixels;
			// Takes the larger of the two aspect ratios, so rotation does not matter; for example,
			// 1024x768 gives 1.33 and selects the 4:3 layout, while 1280x800 gives 1.6 and does
			// not.
			if(Math.max(d / (float)d2, d2 / (float)d) < 1.5){
				try{
					setContentView(R.layout.tablet_uni_423);
					findViewById(ViewIds.tablet_bank_switches).setVisibility(prefs.getBoolean("show_bank_switches", true) ? View.VISIBLE : View.INVISIBLE);
				} catch (Exception e){
					e.printStackTrace();
					setContentView(R.layout.tablet_uni);
				}
			} else {
				// This default is false, while the 4:3 branch above defaults the same preference
				// to true.
				if(prefs.getBoolean("show_bank_switches", false)){
					try{
						setContentView(R.layout.tablet_uni_169plus);
					} catch (Exception e){
						setContentView(R.layout.tablet_uni);
					}
				} else {
					setContentView(R.layout.tablet_uni);
				}
			}
		} else {
			// Values outside 0..4 match no case, so no content view is set for them here.
			int portraitLayout = Integer.parseInt( prefs.getString("portrait_layout", "0"));

			// Both are cleared so that only the chosen layout fills its own view; later code tests
			// channel for null.
			sideBar = null;
			channelStrip = null;

			switch(portraitLayout){
				case 0:
					setContentView(R.layout.tablet_uni);
					break;
				case 1:
				case 2:
					setContentView((portraitLayout == 1) ? R.layout.tcs_left : R.layout.tcs_right);
					channelStrip = (TabletChannelStrip)findViewById(ViewIds.selectedChannel);
					break;
				case 3:
					setContentView(R.layout.extender);
					sideBar = (SideBar)findViewById(ViewIds.ctrlStrip);
					if(Build.VERSION.SDK_INT  >= 29){
						try{					
							List<Rect> list = new ArrayList<Rect>();
							// Two 40 dp wide, 200 dp tall rectangles at the bottom corners; at
							// density 2 each is 80x400 px, and system back gestures are excluded
							// there.
							list.add(new Rect(0, (int)(screenHeight - (200 * density)), (int)(40 * density), screenHeight));
							list.add(new Rect((int)(screenWidth - (40 * density)), (int)(screenHeight - (200 * density)), screenWidth, screenHeight));
							findViewById(ViewIds.top).setSystemGestureExclusionRects(list);
							findViewById(ViewIds.csf_channels).setSystemGestureExclusionRects(list);
							findViewById(ViewIds.handle).setSystemGestureExclusionRects(list);
							findViewById(ViewIds.lefthandle).setSystemGestureExclusionRects(list);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 4:
					setContentView(R.layout.tablet_master);
					break;
			}
			// lastPortraitLayout starts at 0, so the first pass with layout 0 does not reset the skin.
			if(portraitLayout != lastPortraitLayout){
				findViewById(ViewIds.top).setBackgroundColor(0xff1f1f1f);
				skin = null;
			}
			lastPortraitLayout = portraitLayout;
		}
		// Portrait layouts 1 to 4 show the channel strip, the side bar or the master apart from the bank.
		detached = portrait && lastPortraitLayout != 0;

		// flags == 0 or bit 0x20 swaps the keys and xy views for their text versions; views absent
		// from the layout throw and are skipped.
		if(screenFlags == 0 || (screenFlags & 0x20) != 0){
			try{
				findViewById(ViewIds.sc_keys).setVisibility(View.GONE);
				findViewById(ViewIds.sc_xy).setVisibility(View.GONE);
				findViewById(ViewIds.sc_keys_txt).setVisibility(View.VISIBLE);
				((TextView)findViewById(ViewIds.sc_xy_txt)).setTypeface(ObjectTunnel.getTypeface(this, 3));
				findViewById(ViewIds.sc_xy_txt).setVisibility(View.VISIBLE);
			} catch (Exception e){}
		}

		setScale(ObjectTunnel.getScale());
		
        // Knob ids missing from this layout return null, and the resulting NullPointerException is
        // swallowed.
        for(int i = 0; i < dawKnobIds.length; i++){
			try{
				((Button)findViewById(dawKnobIds[i])).setControlListener(this);
			} catch (NullPointerException ex){}
		}
		
		dawFaderIds = DebugLog.collectViewIds((ViewGroup)findViewById(ViewIds.top), "android.widget.ImageButton");
		textDisplayIds = DebugLog.collectViewIds((ViewGroup)findViewById(ViewIds.top), "android.widget.TextView/de.rennotro.android.widget.TextDisplay");

		ledPanel = (TabletLEDPanel)findViewById(ViewIds.csf_leds);
		ledPanel.setLedValue(1, colors[3]);
		playButton = (TransportButton)findViewById(ViewIds.csf_play);
		stopButton = (TransportButton)findViewById(ViewIds.csf_stop);

		// The stored action is reapplied only when mode, value or extra differ from the current
		// ones.
		if(ObjectTunnel.config[3] != actionMode || ObjectTunnel.config[4] != actionValue || ObjectTunnel.config[14] != actionExtra){
			setLed(ObjectTunnel.config[3], ObjectTunnel.config[4], ObjectTunnel.config[14]);
		}

		try{
			assignmentText = (TextView)findViewById(ViewIds.csf_assign);
			assignmentText.setTypeface(typeface);

			displayText = (TextView)findViewById(ViewIds.csf_tc);
			displayText.setTypeface(typeface);				

			// fs cancels the user's system font scale on the sp sizes below; for example, a
			// fontScale of 1.25 gives fs 0.8.
			float fs = 1;
			try{
				if(appContext.getResources().getConfiguration().fontScale != 1){
					fs = 1 /appContext.getResources().getConfiguration().fontScale;
					DebugLog.log(2, "User fontScale != 1, correct by " + fs);
				}
			}catch(Exception ex){}

			float sf = (skin != null) ? skin.getTextScale() : 1.0f;

			if(portrait){
				// Width in dp. Example: 1200 px at density 2 is 600 dp, so fac is 0.75 (with fs
				// and sf at 1), which gives assignmentText 27 and displayText 41.25.
				float xRat = appContext.getResources().getDisplayMetrics().widthPixels / appContext.getResources().getDisplayMetrics().density;
				int layout = Integer.parseInt(prefs.getString("portrait_layout", "0"));
				// Exactly 800 dp with layout 0 keeps the sizes from the XML.
				if(xRat != 800 || layout != 0){
					if(Integer.parseInt(prefs.getString("portrait_layout", "0")) == 0){
						float fac = appContext.getResources().getDisplayMetrics().widthPixels / 800f / appContext.getResources().getDisplayMetrics().density * fs * sf;
						assignmentText.setTextSize(36 * fac);

						displayText.setTextSize(55 * fac);
						// Screens of density 2 or more that are narrower than 720 px get a
						// slightly smaller timecode size.
						if((density >= 2f) && (appContext.getResources().getDisplayMetrics().widthPixels < 720)) 
							displayText.setTextSize(53 * fac);
						((TextView)findViewById(ViewIds.mst_text_spreader)).setTypeface(typeface);
						((TextView)findViewById(ViewIds.mst_text_spreader)).setTextSize(24 * (appContext.getResources().getDisplayMetrics().widthPixels / 800f / appContext.getResources().getDisplayMetrics().density) * fs);
					}else{ 
						if(Integer.parseInt(prefs.getString("portrait_layout", "0")) == 3){
							float fac =  appContext.getResources().getDisplayMetrics().widthPixels / 800f / appContext.getResources().getDisplayMetrics().density;

							assignmentText.setTextSize(34 * fac * fs * sf);

							// The timecode base size for layout 3 is 19 at densities up to 1.5 and
							// 21 above; with flag 0x20 at density 2 or more it drops back to 19.
							int px = (density <= 1.5) ? 19 : 21;
							if(((screenFlags & 0x20) != 0) && (density >= 2f)) 
								px = 19; 
							displayText.setTextSize(px * fac * fs * sf);
							
							// The side strip takes 20% of the display width (18% on wide
							// displays), or 80 dp with flag 0x20; for example, 1080 px gives 216
							// px, and the master fader then gets 72 px.
							px = (int)(display.getWidth() * (DebugLog.isWideDisplay(display) ? 0.18f : 0.2f));
							if((screenFlags & 0x20) != 0) 
								px = (int)(80 * density);
				
							FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams)sideBar.getLayoutParams();
					 		fp.width = px;
					 		sideBar.setLayoutParams(fp);
					
							LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)findViewById(ViewIds.csf_master).getLayoutParams();
							p.width = px / 3;
							findViewById(ViewIds.csf_master).setLayoutParams(p);
		
							p = (LinearLayout.LayoutParams)findViewById(ViewIds.csf_play).getLayoutParams();
							// The play button is 4.2% of the display height.
							p.height = (int)(0.042f * display.getHeight());
		
							findViewById(ViewIds.csf_play).setLayoutParams(p);
							
						} else if(Integer.parseInt(prefs.getString("portrait_layout", "0")) == 4){
							float fac =  appContext.getResources().getDisplayMetrics().widthPixels / 800f / appContext.getResources().getDisplayMetrics().density * fs * sf;
							assignmentText.setTextSize(36 * fac);
							displayText.setTextSize(88f * fac);
						} else if(layout == 1 || layout == 2){

							float fac =  appContext.getResources().getDisplayMetrics().widthPixels / 800f / appContext.getResources().getDisplayMetrics().density * fs;

							assignmentText.setTextSize(39 * fac * sf);
							((TextView)findViewById(ViewIds.tcs_assign)).setTextSize(42 * fac * sf);

							displayText.setTextSize(42 * fac * sf);
						}
					}
				}
			} else if(appContext.getResources().getDisplayMetrics().widthPixels / appContext.getResources().getDisplayMetrics().density != 1280f){
				// Same scaling as portrait layout 0, but against a 1280 dp reference width.
				float fac =  appContext.getResources().getDisplayMetrics().widthPixels / 1280f / appContext.getResources().getDisplayMetrics().density * fs * sf;
				assignmentText.setTextSize(36 * fac);

				displayText.setTextSize(55 * fac);
				((TextView)findViewById(ViewIds.mst_text_spreader)).setTypeface(typeface);
				((TextView)findViewById(ViewIds.mst_text_spreader)).setTextSize(24 * (appContext.getResources().getDisplayMetrics().widthPixels / 1280f / appContext.getResources().getDisplayMetrics().density) * fs);

				// Assumes the nine spreader ids follow mst_text_spreader1 consecutively; a missing
				// or mistyped view throws and is skipped.
				for(int i = 0; i < 9; i++){
					try{
						TextView spreader = (TextView)findViewById(ViewIds.mst_text_spreader1 + i);
						spreader.setTypeface(typeface);
						spreader.setTextSize(24 * (appContext.getResources().getDisplayMetrics().widthPixels / 1280f / appContext.getResources().getDisplayMetrics().density) * fs);
					} catch (Exception e){ }
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// Each strip gets its index, the shared channel colour and its encoder; option 317 is set
		// only when the DAW controller has both flag 1 and flag 32.
		for(int i = 0; i < channelIds.length; i++){
			channels[i] = (ControlSurfaceChannel)findViewById(channelIds[i]);
			channels[i].bindToSurface(this, i);
			channels[i].setMeterValue(-1, colors[14]);
			encoders[i] = channels[i].getEncoder();
			if(functionHandler != null && functionHandler.isHandled(1) && functionHandler.isHandled(32))
				channels[i].setModeFlag(317, encoderOption);
			if(functionHandler != null)
				channels[i].attachMapper(functionHandler, keyboardSurface);
		}

		if(portrait){
			if(channelStrip != null){
				// The single selected-channel strip of layouts 1 and 2 is initialised with index
				// -1, unlike the 0..7 bank strips.
				channelStrip.bindToSurface(this, -1);				
				if(functionHandler != null)
					channelStrip.attachMapper(functionHandler, keyboardSurface);
				((TextView)findViewById(ViewIds.tcs_assign)).setTypeface(typeface);
			}
		}

		masterFader = ((Fader)findViewById(ViewIds.csf_master));
		try{
			masterFader.setOutsideMoveable(true);
			// With controlCount 3 the master fader is zeroed and disabled; otherwise it restores
			// the stored value for index 8.
			if(sequencer != 3){
				masterFader.setValue(ObjectTunnel.getChannelValue(8, false));
			} else {
				masterFader.setValue(0);
				masterFader.setEnabled(false);
			}
			masterFader.setChangeListener(new ChangeListener(){
				@Override
				public void onValueChanged(int value) {
					try{
						// While calibrating, the fader position also sets the UI scale as a
						// fraction of its maximum.
						if(calibrating)
							setScale(value / (float)masterFader.getMaximum());

						// The normal path sends fader 8, mirrors the value onto the
						// selected-channel strip in portrait, and stores it.
						if(!midiMapMode || dataBytes == null){
							keyboardSurface.setPairCommand(8, value);
							if(portrait && channelStrip != null) 
								onDeviceStatus(8, value);
							ObjectTunnel.setEncoderValue(8, value, false);
						} else {
							// pitch bend carries a 14 bit value in two data bytes
							if((dataBytes[0] & 0xf0) == 224){	
								// Example: value 512 with maxMidiValue 16383 gives v 8191, so data[1] is
								// 127 and data[2] is 63.
								float f = value / 1024f;
								int v = (int)(maxMidiValue * f);
								dataBytes[1] = (byte) (v & 127);
								dataBytes[2] = (byte) (v >> 7);
							} else
								dataBytes[2] = (byte) (maxMidiValue * (value / 1024f));
							getOutputDevice().send(dataBytes);
						}
					} catch (Exception ex){}
				}

				@Override
				public void onTouchStateChanged(boolean tracking, int id) { 
				}

				@Override
				public void onEvent(int type, int i2) { }
			});
		} catch (Exception e){
			e.printStackTrace();
		}

		ChangeListener nav = new ChangeListener(){
			@Override
			public void onTouchStateChanged(boolean start, int i) {
				// Events with bit 16 set are ignored; only ids 0 and 1 reset jogCount, and on
				// release they send CC 9 with value 0 in the touch modes.
				if((i & 16) != 0)
					return;
				if(i <= 1){
					jogCount = 0;
					if(!start && (controlMode == 1
					 || (controlMode == 2 && lFlag)))
						try { 
							touchController.sendKey(9, 0x0, 0); 
						} catch (NullPointerException ex) {
						}
		
					try{
						functionHandler.handleFlag(start, i);
					} catch (Exception ex){}
				}
			}

			@Override
			public void onEvent(int type, int i2) {
				// In midiMapMode with target 1, only events with i2 equal to 1 act, moving the
				// selection or stepping the value; otherwise the button goes out as type + 300.
				if(midiMapMode && yTarget == 1){
					if(i2 != 1) return;
					switch(type){
						case 0:
							moveEditField(-1);
							break;
						case 1:
							moveEditField(1);
							break;
						case 2:
							adjustMidiValue(1);
							break;
						case 3:
							adjustMidiValue(-1);
							break;
					}
					return;
				}

				try{
					TabletView.this.keyboardSurface.setInput(type + 300, i2);
				} catch (Exception ex){}
			}
			@Override
			public void onValueChanged(int value){
				try{
					if(midiMapMode && yTarget == 1)			
						adjustMidiValue(value > 0 ? 1 : -1);
					else{
						// jogCount keeps only the direction of each event. In the free version,
						// more than 1000 jog events reset the counter and show the nag dialog.
						jogCount += (value > 0) ? 1 : -1;
						if(ObjectTunnel.isFree){
							freeJogCount++;
							if(freeJogCount > 1000){
								freeJogCount = 0;
								showNagDialog();
							}
						}
						try{
							if(controlMode != 2 || !lFlag)
								keyboardSurface.setGain(value);
						} catch (NullPointerException ex){ }
						if(controlMode == 1 || (controlMode == 2 && lFlag)){
							try { 
								// CC 71 carries a fifth of the net jog count; for example,
								// jogCount 12 sends 2.
								touchController.sendKey(71, (int)(jogCount / 5f), 0); 
							} catch (NullPointerException ex) {
							}
						}
					}
				} catch (Exception ex){}
			}
		};

		// The listener goes on the nav cross when the layout has one, otherwise on the touch
		// variant and the jog wheel, whichever exist.
		navCross = (NavCross)findViewById(ViewIds.csf_navCross);
		if(navCross != null)
			navCross.setChangeListener(nav);
		else {
			MultitouchComponent navCrossT = (NavCross)findViewById(ViewIds.csf_navCross_t);
			if(navCrossT != null)
				navCrossT.setChangeListener(nav);
			MultitouchComponent jogWheel = (MultitouchComponent)findViewById(ViewIds.csf_jogwheel);
			if(jogWheel != null)
				jogWheel.setChangeListener(nav);
		}

		// Flag 0x20 narrows the level meter margins to 1 dp and, on layout 0 screens taller than
		// twice their width, gives the nav cross a 4 dp right margin.
		if((screenFlags & 0x20) != 0){
			try{
				View v = findViewById(ViewIds.csf_levelmeter);
				LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)v.getLayoutParams();
				p.setMargins((int)density, 0, (int)density, 0);
				v.setLayoutParams(p);
			} catch (Exception ex){}

			if(navCross != null){
				try{
					if(Integer.parseInt(prefs.getString("portrait_layout", "0")) == 0
					 && (getResources().getDisplayMetrics().heightPixels / (float)getResources().getDisplayMetrics().widthPixels) > 2){
						LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						p.setMargins(0, 0, (int)(4 * density), 0);
						navCross.setLayoutParams(p);
					}
				} catch (Exception ex){}
			}
		}

		loadUserKeys();
		loadPreferences();

		// If csf_context is absent, the lookup yields null, registration throws, and the portrait
		// context view is tried instead.
		try{
			registerForContextMenu(findViewById(ViewIds.csf_context));
		} catch (Exception ex){
			try{
				registerForContextMenu(findViewById(ViewIds.csfp_context));
			} catch (Exception ex2){ex2.printStackTrace();}
		}

		try{
			((TransportButton)findViewById(ViewIds.csf_rec)).setImageBitmap(ObjectTunnel.recordBitmap);
		} catch (Exception ex){}

		if(portrait)
			flipper = (ViewFlipper)findViewById(ViewIds.csf_flipper);

		// With no lock, rotation is released again now that the views are built.
		if(lock == 0){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		// Cutout presence can only be read once the root view is attached; the listener removes
		// itself after the first attach.
		if(Build.VERSION.SDK_INT >= 28){
			try{
				findViewById(ViewIds.top).addOnAttachStateChangeListener(
						new View.OnAttachStateChangeListener(){
							@Override
							public void onViewAttachedToWindow(View v) {
								try {
									ObjectTunnel.hasCutout =  (v.getRootWindowInsets().getDisplayCutout() != null);
									v.removeOnAttachStateChangeListener(this);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onViewDetachedFromWindow(View v) {
							}				   
						});
			} catch (Exception e){
				e.printStackTrace();
			}
		}					
		ObjectTunnel.layoutPending = false;

		if(!start && ObjectTunnel.isFree)
			showNagDialog();

		try{
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Wide low-density screens (at least 1900 px wide, density at most 1) get fixed
			// padding around the meter and fader block.
			if(dm.widthPixels >= 1900 && dm.density <= 1f){
				findViewById(ViewIds.mst_meterAndFader).setPadding(2,3,8,0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

/*
 * Turns controller events into state on a tablet control surface: on-screen buttons, channel
 * strips, an LED panel and navigation controls. Function-key and fader events are not drawn here
 * but posted to `handler` as messages (what 6 and 2), while `handleControlKey` maps key codes to
 * buttons and applies their state. The `flipped`, `joined` and `flipBypassed` flags are set by the
 * flip key and decide how `onLevelChanged` forwards fader values. Button presses are also recorded
 * as bitmasks in the shared `ObjectTunnel.channelStates`.
 */

	private boolean dialogOpen;

	/**
	 * Passes 3 when `set` is true and -3 otherwise to the first eight channels, so `channels` must
	 * hold at least eight entries.
	 */
	private void adjustAllChannels(boolean set) {
		int m = set ? 3 : -3;
		for (int i = 0; i < 8; i++)
			channels[i].setChannelActive(m, false);
	}

	private void onChannelButton(int c, int id, int val) {
		try {
			channels[c].setButtonPressed(id, val);
			// Pressing button id 8 makes channel `c` the current mode. The assignment text shows
			// it 1-based (c = 2 shows "3") unless the controller uses the alternate layout.
			if (val > 0 && id == 8) {
				currentMode = c;

				if (!functionHandler.usesAlternateLayout())
					assignmentText.setText(String.valueOf(c+1));
			}

			// `id` is used as a bit mask: a press ORs it in and a release clears it, so with state
			// 0b0001, pressing id 8 gives 0b1001 and releasing it restores 0b0001.
			ObjectTunnel.channelStates[c] = val > 0 ? ObjectTunnel.channelStates[c] | id : ObjectTunnel.channelStates[c] & ~id;
			// The separate channel strip is mirrored only while the view is detached.
			if (detached && channelStrip != null)
				channelStrip.setButtonState(c, id, val);
		} catch (Exception e) {
		}
	}

	/**
	 * Edits the title (t == 0) or subtitle of channel `c`. For c = 2 and t = 1 the dialog is
	 * titled "Ch.3 SubTitle".
	 */
	private void showChannelTitleDialog(final int c, final int t) {
		final EditText value = new EditText(appContext);
		value.setText(channels[c].getTitleText(t));
		value.setMaxLines(1);
		value.setInputType(InputType.TYPE_CLASS_TEXT);

		final AlertDialog dialog = new AlertDialog.Builder(appContext).setTitle(
				"Ch." + (c + 1) + (t == 0 ? " Title" : " SubTitle")).setView(value).setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						channels[c].setTitleText(t, value.getText().toString());
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialogOpen = false;
			}
		}).show();

		// Enter commits the text just as Ok does and closes the dialog. Other keys return false,
		// so the EditText still handles them.
		value.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
					return false;

				channels[c].setTitleText(t, value.getText().toString());
				dialog.dismiss();
				return true;
			}
		});
	}

	/** Maps a control key code to its button and updates that button's state. */
	private void handleControlKey(int c, int state) {
		// `id` stays -1 for codes with no button (256, 1000, 437 or anything unmatched), and the
		// check below then returns before any view lookup.
		int id = -1;
		try {
			switch (c) {
			case 403:
				id = ViewIds.csf_f1;
				break;
			case 404:
				id = ViewIds.csf_f2;
				break;
			case 405:
				id = ViewIds.csf_f3;
				break;
			case 406:
				id = ViewIds.csf_f4;
				break;
			case 407:
				id = ViewIds.csf_f5;
				break;
			case 408:
				id = ViewIds.csf_f6;
				break;
			case 409:
				id = ViewIds.csf_f7;
				break;
			case 410:
				id = ViewIds.csf_f8;
				break;
			case 411:
				id = ViewIds.csf_g1;
				break;
			case 412:
				id = ViewIds.csf_g2;
				break;
			case 413:
				id = ViewIds.csf_g3;
				break;
			case 414:
				id = ViewIds.csf_g4;
				break;
			case 415:
				id = ViewIds.csf_g5;
				break;
			case 416:
				id = ViewIds.csf_g6;
				break;
			case 417:
				id = ViewIds.csf_g7;
				break;
			case 418:
				id = ViewIds.csf_g8;
				break;
			// Zoom also sets flag 16 on the nav control and, when detached, on the detached nav
			// cross. Each has its own try, so a failure on one still lets the button update.
			case 304:
				id = ViewIds.csf_zoom;
				try {
					if (navCross != null)
						navCross.setFlags(16, state);
				} catch (Exception ex) {
				}

				if (detached)
					try {
						((NavCross) findViewById(ViewIds.csf_navCross_t)).setFlags(16, state);
					} catch (Exception ex) {
					}
				break;
			case 512:
				id = ViewIds.csf_scrub;
				try {
					if (navCross != null)
						navCross.setFlags(64, state);
				} catch (Exception ex) {
				}
				break;
			case 400:
				id = ViewIds.csf_global;
				break;
			case 420:
				id = ViewIds.csf_option;
				break;
			case 421:
				id = ViewIds.csf_control;
				break;
			case 422:
				id = ViewIds.csf_alt;
				break;
			case 419:
				id = ViewIds.csf_shift;
				break;
			case 432:
				id = ViewIds.csf_enter;
				break;
			case 431:
				id = ViewIds.csf_cancel;
				break;
			case 429:
				id = ViewIds.csf_save;
				break;
			case 430:
				id = ViewIds.csf_undo;
				break;
			case 506:
				id = ViewIds.csf_marker;
				break;
			case 507:
				id = ViewIds.csf_nudge;
				break;
			case 505:
				id = ViewIds.csf_cycle;
				break;
			case 508:
				id = ViewIds.csf_drop;
				break;
			case 509:
				id = ViewIds.csf_replace;
				break;
			case 510:
				id = ViewIds.csf_click;
				break;
			case 511:
				id = ViewIds.csf_solo;
				break;
			case 256:
				DebugLog.log(1, "keyboardSurface auto detected and connected");
				break;
			case 1000:
				handleExtendedKey();
				break;
			case 423:
				id = ViewIds.csf_read;
				break;
			case 424:
				id = ViewIds.csf_write;
				break;
			case 425:
				id = ViewIds.csf_trim;
				break;
			case 426:
				id = ViewIds.csf_touch;
				break;
			case 427:
				id = ViewIds.csf_latch;
				break;
			case 428:
				id = ViewIds.csf_group;
				break;
			case 200:
				id = ViewIds.csf_track;
				break;
			case 201:
				id = ViewIds.csf_send;
				break;
			case 202:
				id = ViewIds.csf_pan;
				break;
			case 203:
				id = ViewIds.csf_plugin;
				break;
			case 204:
				id = ViewIds.csf_eq;
				break;
			case 205:
				id = ViewIds.csf_instr;
				break;
			// A flip press or release clears `joined` and `flipBypassed`, so the next fader move
			// in `onLevelChanged` follows the new flip state. Channel state is pushed to all
			// channels (-1) only when the controller has flags 1 and 32.
			case 317:
				id = ViewIds.csf_flip;
				flipped = state > 0;
				joined = false;
				flipBypassed = false;
				if (functionHandler.isHandled(1) && functionHandler.isHandled(32))
					setChannelState(-1, 317, state > 0);
				break;
			// This code drives LED 0 on or off instead of a button, so `id` stays -1.
			case 437: {
				ledPanel.setLed(0, state > 0 ? 1 : 0);
				break;
			}
			case 402:
				id = ViewIds.csf_smpte_beats;
				break;
			case 401:
				id = ViewIds.csf_name_value;
				break;
			}

			if (id < 0)
				return;
			((TitledButton) findViewById(id)).applyState(state, transportCode(state));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/** Posts a function key event with its value to the UI handler. */
	@Override
	public void onEvent(int c, int state) {
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.clear();

		msg.what = 6;

		// A flip event also switches the controller's active state when it has flag 1. This
		// happens before the message is posted.
		switch (c) {
		case 317:
			if (functionHandler != null && functionHandler.isHandled(1)) {
				functionHandler.setActive(state > 0);
			}
			break;
		}

		b.putIntArray("functionKey", new int[] { c, state });
		msg.setData(b);

		try {
			handler.sendMessage(msg);
		} catch (NullPointerException e) {
		}
	}

	/** Posts a fader change to the UI handler and forwards it, flipped or not. */
	@Override
	public void onLevelChanged(int channel, int value) {
		// `suppressFaderMessages` skips only the UI message; the value is still forwarded below.
		if (!suppressFaderMessages) {
			Message msg = Message.obtain();
			msg.what = 2;

			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("fader", new int[] { channel, value });
			msg.setData(b);

			try {
				handler.sendMessage(msg);
			} catch (NullPointerException e) {
			}
		}

		try {
			// In effect the third argument is true exactly when (flipped or joined) and not
			// flipBypassed. For example, flipped = false and joined = true sends true, and any
			// case with flipBypassed = true sends false.
			if ((!flipped && !joined) || flipBypassed) {
				if (!flipped || flipBypassed)
					ObjectTunnel.setEncoderValue(channel, value, false);
			} else
				ObjectTunnel.setEncoderValue(channel, value, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onDeviceChanged(int devId, int what) {
		// Only device 3 triggers an update, which sets LED 1 to `colors[3]`.
		if (devId != 3)
			return;
		try {
			ledPanel.setLedValue(1, colors[3]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


/*
 * Turns button, fader and navigation events on a tablet control surface into calls on the DAW
 * controller, the general controller and the touch controller, and pages eight channel strips
 * through a list of MIDI map nodes. onControl is the central dispatcher: it first offers each
 * event to functionHandler, then routes it by view id, with controlMode and lFlag deciding whether a
 * key goes to touchController, to controller, or to both. shiftBank keeps bankOffset so
 * that the eight channels always show a full window of controlNodes. The remaining overrides pass
 * status, selection, LED and level updates on to the channels, the LED panel and the strip, and
 * onRangeChanged hands page state to the UI handler.
 */




	

	/**
	 * MIDI map elements, shown eight at a time starting at bankOffset.
	 * Control elements of the loaded layout; routeToChannel treats the items from bankOffset
	 * to bankOffset+7 as the banked strips, while handleSysex scans the first eight.
	 * Mapping nodes that incoming MIDI is matched against. Entries bankOffset to bankOffset+7
	 * belong to the eight channels, and the others are checked before and after them.
	 */
	private NodeList controlNodes;
	
	/**
	 * Flipped on each record press, so that presses alternate between touch keys 6 and 7.
	 */
	private boolean recording;
	/**
	 * Takes the values 0, 1 and 2 here. At 0, a key the DAW controller handled is consumed. At 1,
	 * keys go to touchController and also to controller. At 2 with lFlag set, they go to
	 * touchController only.
	 * In the nav listener, type 1, or type 2 with lFlag, sends jog and touch CCs through
	 * touchController, and type 2 with lFlag also keeps jog away from controller.
	 */
	private int controlMode;
	/**
	 * Index of the first node in the visible window, kept between 0 and the node count minus 8 by
	 * shiftBank.
	 */
	private int bankOffset;
	
	
	/**
	 * Handles a state change of a surface control: the DAW controller gets the first chance to process it,
	 * then the control's own action or its MCU modifier key is triggered.
	 */
	protected boolean onControl(int id, int state, int velocity) {
		// The result decides both whether functionHandler sees the event and whether a handled event
		// ends processing.
		boolean extendMap = loadMcuExtenderMap(id);
		// Stays false unless functionHandler consumed the event. Later branches skip
		// controller.setCommandState when it is true.
		boolean b = false;
		// The empty catch means a failing functionHandler does not stop the surface's own handling
		// below.
		try {
			// free version: drop controls the tunnel does not pass
			if (ObjectTunnel.isFree && !functionHandler.checkAllowed(id, state)) return true;

			// in extender mode with modifier mode 2 active, the DAW controller is skipped
			if (!extendMap || controlMode < 2 || !lFlag) b = functionHandler.handleKey(id, state, false, false);
			// if DAW controller used the message, return or pass on
			if (b && (controlMode == 0 || !extendMap)) return true;

		} catch (Exception e) {}
		
		// The keyboard and the XY pad open on press only, when state is 1.
		try {
			if (id == ViewIds.sc_keys && state == 1) {
				openKeyboard();
			} else if (id == ViewIds.sc_xy && state == 1) {
				openXyPad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The first matching id wins. Any exception is swallowed at the end, and the method still
		// returns true.
		try {
			if (id == ViewIds.csf_track) {
				keyboardSurface.setParam(200, state);
			} else if (id == ViewIds.csf_send) {
				keyboardSurface.setParam(201, state);
			} else if (id == ViewIds.csf_pan) {
				keyboardSurface.setParam(202, state);
			} else if (id == ViewIds.csf_plugin) {
				keyboardSurface.setParam(203, state);
			} else if (id == ViewIds.csf_eq) {
				keyboardSurface.setParam(204, state);
			} else if (id == ViewIds.csf_instr) {
				keyboardSurface.setParam(205, state);

			} else if (id == ViewIds.csf_smpte_beats) {
				keyboardSurface.setCommandState(402, state);
			} else if (id == ViewIds.csf_name_value) {
				keyboardSurface.setCommandState(401, state);
			} else if (id == ViewIds.csf_flip) {
				if (functionHandler.isHandled(32)) {
					// Runs only when the DAW reports capability 32. All eight channels get mode
					// flag 0 set to the inverse of flagQ.
					for (int i = 0; i < 8; i++) channels[i].setModeFlag(0, !flagQ);
				}
				if (state > 0) {
					joined = !flagQ;
					initialized2 = flagQ;
				}
				keyboardSurface.setCommandState(317, state);
			} else if (id == ViewIds.csf_global) {
				keyboardSurface.setCommandState(400, state);
			} else if (id == ViewIds.csf_f1 || id == ViewIds.csf_f2 || id == ViewIds.csf_f3 || id == ViewIds.csf_f4 || id == ViewIds.csf_f5 ||	id == ViewIds.csf_f6 || id == ViewIds.csf_f7 || id == ViewIds.csf_f8) {
				// sel is the zero-based F key index. For example, csf_f3 gives sel 2 and command
				// 405.
				int sel = 0;
				if (id == ViewIds.csf_f2) sel = 1; else if (id == ViewIds.csf_f3) sel = 2; else if (id == ViewIds.csf_f4) sel = 3; 
				else if (id == ViewIds.csf_f5) sel = 4; else if (id == ViewIds.csf_f6) sel = 5; else if (id == ViewIds.csf_f7) sel = 6;
				else if (id == ViewIds.csf_f8) sel = 7;
				
				// in MCU modifier mode 2 the key only goes to the touch controller
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1 ) touchController.sendKey(67, sel, 0);
					if (controlMode == 2 && lFlag) return true;
				}
				if (!b) keyboardSurface.setCommandState(403+sel, state);
				
			} else if (id == ViewIds.csf_g1 || id == ViewIds.csf_g2 || id == ViewIds.csf_g3 || id == ViewIds.csf_g4 || id == ViewIds.csf_g5 || 
					id == ViewIds.csf_g6 || id == ViewIds.csf_g7 || id == ViewIds.csf_g8) {

				// For example, csf_g3 gives sel 2, touch key argument 3 and command 413.
				int sel = 0;
				if (id == ViewIds.csf_g2) sel = 1; else if (id == ViewIds.csf_g3) sel = 2; else if (id == ViewIds.csf_g4) sel = 3; 
				else if (id == ViewIds.csf_g5) sel = 4; else if (id == ViewIds.csf_g6) sel = 5; else if (id == ViewIds.csf_g7) sel = 6;
				else if (id == ViewIds.csf_g8) sel = 7;

				// in MCU modifier mode 2 the key only goes to the touch controller
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1 ) touchController.sendKey(66, sel+1, 0);
					if (controlMode == 2 && lFlag) return true;
				}
				if (!b) keyboardSurface.setCommandState(411+sel, state);


			} else if (id == ViewIds.csf_b_down || id == ViewIds.csf_bank_down) {
				// When midiMapMode is set and the display is unlocked, bank keys move the MIDI map
				// window by one channel and page keys by eight. Otherwise the keys go to
				// controller.setInput.
				if (midiMapMode && !displayLocked) {
					shiftBank(-1, state);
				} else keyboardSurface.setInput(312, state);
			} else if (id == ViewIds.csf_b_up || id == ViewIds.csf_bank_up) {
				if (midiMapMode && !displayLocked) {
					shiftBank(1, state);
					} else keyboardSurface.setInput(313, state);
			} else if (id == ViewIds.csf_p_down || id == ViewIds.csf_page_down) {
				if (midiMapMode && !displayLocked) {
					shiftBank(-8, state);
				} else keyboardSurface.setInput(310, state);
			} else if (id == ViewIds.csf_p_up || id == ViewIds.csf_page_up) {
				if (midiMapMode && !displayLocked) {
					shiftBank(8, state);
				} else keyboardSurface.setInput(311, state);
			} else if (id == ViewIds.csf_shift) {
				keyboardSurface.setCommandState(419, state);
			} else if (id == ViewIds.csf_option) {
				keyboardSurface.setCommandState(420, state);
			} else if (id == ViewIds.csf_read) {
				keyboardSurface.setCommandState(423, state);
			} else if (id == ViewIds.csf_write) {
				keyboardSurface.setCommandState(424, state);
			} else if (id == ViewIds.csf_trim) {
				keyboardSurface.setCommandState(425, state);
			} else if (id == ViewIds.csf_save) {
				keyboardSurface.setCommandState(429, state);
			} else if (id == ViewIds.csf_undo) {
				keyboardSurface.setCommandState(430, state);
			} else if (id == ViewIds.csf_control) {
				keyboardSurface.setCommandState(421, state);
			} else if (id == ViewIds.csf_alt) {
				keyboardSurface.setCommandState(422, state);
			} else if (id == ViewIds.csf_touch) {
				keyboardSurface.setCommandState(426, state);
			} else if (id == ViewIds.csf_latch) {
				keyboardSurface.setCommandState(427, state);
			} else if (id == ViewIds.csf_group) {
				keyboardSurface.setCommandState(428, state);
			} else if (id == ViewIds.csf_cancel) {
				keyboardSurface.setCommandState(431, state);
			} else if (id == ViewIds.csf_enter) {
				keyboardSurface.setCommandState(432, state);
			// in MCU modifier mode 2 these keys only go to the touch controller
			} else if (id == ViewIds.csf_marker) {
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1 ) touchController.sendKey(6, 0, 0);
					if (controlMode == 2 && lFlag) return true;
				}						
				if (!b) keyboardSurface.setCommandState(506, state);
			} else if (id == ViewIds.csf_nudge) {
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1 ) touchController.sendKey(7, 0, 0);
					if (controlMode == 2 && lFlag) return true;
				}			
				if (!b) keyboardSurface.setCommandState(507, state);
			} else if (id == ViewIds.csf_cycle) {
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1) touchController.sendKey(13, 0, 0);
					if (controlMode == 2 && lFlag) return true;
				}			
				if (!b) keyboardSurface.setCommandState(505, state);
			} else if (id == ViewIds.csf_drop) {
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1) touchController.sendKey(10, 0, 0);
					if (controlMode == 2 && lFlag) return true;
				}			
				if (!b) keyboardSurface.setCommandState(508, state);
			} else if (id == ViewIds.csf_replace) {
				keyboardSurface.setCommandState(509, state);
			} else if (id == ViewIds.csf_click) {
				keyboardSurface.setCommandState(510, state);
			} else if (id == ViewIds.csf_solo) {
				keyboardSurface.setCommandState(511, state);
			// transport keys
			} else if (id == ViewIds.csf_rew) {	
				// Transport keys reach controller unless mode 2 is active with lFlag. On press,
				// they also reach touchController in mode 1, or in mode 2 with lFlag, so mode 1
				// sends to both.
				if (keyboardSurface != null && (controlMode != 2 || !lFlag)) keyboardSurface.setChannelOn(500, state);
				if ((controlMode == 1 || (controlMode == 2 && lFlag)) && state == 1) touchController.sendKey(5, 0, 0);
			} else if (id == ViewIds.csf_ffwd)	    {	
				if (keyboardSurface != null && (controlMode != 2 || !lFlag)) keyboardSurface.setChannelOn(501, state);
				if ((controlMode == 1 || (controlMode == 2 && lFlag)) && state == 1) touchController.sendKey(4, 0, 0);
			} else if (id == ViewIds.csf_stop)	    {	
				if (keyboardSurface != null && (controlMode != 2 || !lFlag)){
					// Stop gets a second chance at functionHandler. If it handles the key,
					// controller is not told.
					if (functionHandler != null && functionHandler.handleKey(ViewIds.csf_stop, state, false, false)) return true;
					keyboardSurface.setChannelOn(502, state);
				}
				if ((controlMode == 1 || (controlMode == 2 && lFlag )) && state == 1 ) touchController.sendKey(9, 0, 0);
			} else if (id == ViewIds.csf_play)	    {	
				if (keyboardSurface != null && (controlMode != 2 || !lFlag)) keyboardSurface.setChannelOn(503, state);
				if ((controlMode == 1 || (controlMode == 2 && lFlag)) && state == 1) touchController.sendKey(2, 0, 0);
			} else if (id == ViewIds.csf_rec)	    {	
				if (controlMode != 2 || !lFlag){
					if (functionHandler != null && functionHandler.handleKey(ViewIds.csf_rec, state, false, false)) return true;
					// When canUseFeature refuses, processing ends, so no touch key is sent either.
					if (canUseFeature("Recording", state)) keyboardSurface.setChannelOn(504, state);
					else return true;
				}
				// successive presses alternate between the two record keys
				if ((controlMode == 1 || (controlMode == 2 && lFlag)) && state == 1) {
					// The first press sends key 6, the next sends 7, and so on.
					recording = !recording;
					touchController.sendKey((recording) ? 6 : 7, 0, 0);
				}
			// in MCU modifier mode 2 these keys only go to the touch controller
			} else if (id == ViewIds.csf_scrub) {
				// With midiMapMode and a yTarget set, scrub changes the edit level instead: yTarget 1 or
				// 3 selects level 2, and yTarget 2 selects level 1. A release is ignored.
				if ((midiMapMode && yTarget != -1)){
					if (state == 0) return true;
					if (yTarget == 1 || yTarget == 3) setEditLevel(2);
					else if (yTarget == 2) setEditLevel(1);
					return true;

				}
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1 ) touchController.sendKey(3, 0, 0);
					if (controlMode == 2 && lFlag) return true;
				}			
				if (!b) keyboardSurface.setChannelOn(512, state);
			} else if (id == ViewIds.csf_zoom) {
				if ((midiMapMode && yTarget != -1)){
					if (state == 1) {
						// In this mode, zoom clears every channel's values and opens the save
						// dialog with the stored map name, or default.xml if none is stored.
						for (int i = 0; i < channels.length; i++) channels[i].clearStoredValues();
						showSaveMapDialog(prefs.getString("midi_map", "default.xml"));
					} 
					return true;
				}
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1) touchController.sendKey(68, 0, 0);
					if (controlMode == 2 && lFlag) return true;
				}			
				if (!b) keyboardSurface.setInput(304, state);
			// actions of the surface's own controls
			} else if (id == ViewIds.csf_navtog) {
				if (state == 0) return true;
				// For example, a value of 2 becomes 3 and wraps to 0, so the cycle is 2, 0, 1.
				defaultPageMode++;
				if (defaultPageMode > 2) defaultPageMode = 0;
				if (navCross != null) navCross.setMode(defaultPageMode);
			} else if (id == ViewIds.csf_tdaw_alt) {
				if (state == 0) return true;
				// While calibrating, a press applies scale to the master fader and the eight
				// meters. It then stores scale under a key built from the model and variant,
				// resets the button and ends calibration.
				if (calibrating){
					try{
						boolean unityZero = prefs.getBoolean("calibrateMeters", false);
						masterFader.setCalibration(ObjectTunnel.getScale());
						for (int i = 0; i < 8; i++) channels[i].setMeterScale(ObjectTunnel.getScale(), unityZero);
						prefsEditor.putFloat("calibratedFaderZero_" + String.valueOf(functionHandler.getMode() + functionHandler.getVersion()), ObjectTunnel.getScale());
						prefsEditor.commit();
					}catch(Exception e){}
					((TitledButton)findViewById(ViewIds.csf_tdaw_alt)).applyState(0,-1);					
					calibrating = false;
					return true;
				}
				// Otherwise the press toggles displayUpdated. Without lFlag, this switches
				// selection mode between 0 and 2; with lFlag, it adjusts all channels.
				displayUpdated = !displayUpdated;
				((TitledButton)findViewById(ViewIds.csf_tdaw_alt)).applyState(displayUpdated ? 1 : 0, -1);
				if (!lFlag) setChannelSelectionMode((!displayUpdated) ? 0 : 2);
				else adjustAllChannels(displayUpdated);
			} else if (id == ViewIds.csf_tdaw_shift) {
				if (state == 0) return true;
				// In the free version with restriction bit 0x10 and no MIDI Mode access, this key
				// can only switch lFlag off, together with the button and any dialogs. It never
				// switches lFlag on.
				if (ObjectTunnel.isFree && (ObjectTunnel.disabledFeatures & 0x10) != 0 && !canUseFeatureSince("MIDI Mode", 0, 0L)){
					if (lFlag) {
						lFlag = false;
						((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).applyState(0, -1);
						showNagDialog();
					}
					return true;
				}
				// setTouchEnabled receives the toggled value. lFlag then takes midiMapMode's value,
				// which is what the button displays.
				lFlag = !lFlag;
				setTouchEnabled(lFlag);
				lFlag = midiMapMode;
				((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).applyState(lFlag ? 1 : 0, -1);
				setChannelSelectionMode(0);
			} else if (ViewIds.csf_context == id || ViewIds.csfp_context == id || ViewIds.csf_context_container == id) {
				if (state == 0) return true;
				// With midiMapMode and a yTarget set, the key leaves the edit level with -1 instead of
				// opening a menu.
				if (midiMapMode && yTarget != -1){
					setEditLevel(-1);
					return true;
				}
				// If csf_context is absent, the call throws and the csfp_context view's menu is
				// used instead.
				try {
					this.findViewById(ViewIds.csf_context).showContextMenu();
				} catch (Exception e){
					this.findViewById(ViewIds.csfp_context).showContextMenu();
				}
			} else if (id == ViewIds.csf_fd || id == ViewIds.csf_fu) {
				if (state == 0) return true;
				ViewFlipper vp = (ViewFlipper)findViewById(ViewIds.csf_flipper);
				// For example, with 3 pages and page 0 shown, csf_fd gives -1 and shows page 2.
				// With page 2 shown, csf_fu gives 3 and shows page 0.
				int np = vp.getDisplayedChild()+(id == ViewIds.csf_fd ? -1 : 1);
				// wrap around to the last page
				if (np < 0) vp.setDisplayedChild(vp.getChildCount()-1);
				// wrap around to the first page
				else if (np > vp.getChildCount()-1) vp.setDisplayedChild(0);
				else vp.setDisplayedChild(np);
				// On returning to page 0, when flag bit 0x20 is set and the API level is at least
				// 19, csf_mnu is moved to the front of csf_vft1 with its layout params kept. It
				// must be removed before it is added, because a view can have only one parent.
				if (vp.getDisplayedChild() == 0 && (screenFlags & 0x20) != 0 && Build.VERSION.SDK_INT >= 19) {
					ViewGroup vg = (ViewGroup)findViewById(ViewIds.csf_vft1);
					View cv = findViewById(ViewIds.csf_mnu);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)cv.getLayoutParams();
					vg.removeView(cv);
					vg.addView(cv, 0, lp);
				}
			}
		} catch (Exception e2){ 
			
		}
		// Every event is reported as handled, including ids that match no branch.
		return true;
	}
	
	/**
	 * Forwards a level update to the channel strip.
	 */
	@Override
	public void updateStripLevel(int id, int preNorm) {
		// channel strip may not exist yet
		if (detached && channelStrip != null) try{channelStrip.updateLevel(id, preNorm); } catch (Exception e){}
	}
	
	
	/**
	 * A system status of 1 with f equal to 1 drops every channel's cachedState.
	 */
	@Override
	protected void onSystemStatus(int systemStatus, int f){
		if (systemStatus == 1 && f == 1) for (int i = 0; i < channels.length; i++) channels[i].upperText = null;
	}
	
	
	/**
	 * A negative midiChan applies the mode to all channels. Otherwise midiChan must be a valid
	 * index into channels.
	 */
	@Override
	public void onModeChanged(int midiChan, int index){
		if (midiChan < 0) setChannelSelectionMode(index);
		else channels[midiChan].setSelectionMode(index);	
	}
	
	
	/**
	 * Any positive on lights LED led; zero or a negative on turns it off.
	 */
	@Override
	protected void setPanelLed(int led, int on){
		ledPanel.setLed(led, (on > 0) ? 1 : 0);
	}


	/**
	 * Shifts the bank of eight channels through the MIDI map nodes.
	 * @param offset	number of nodes to move by
	 * @param state  	button state, 0 is ignored
	 */
	public void shiftBank(int offset, int state) {
		
		try {
			// With eight nodes or fewer, everything fits in one window, so it never moves.
			if (state == 0 || controlNodes.getLength() <= 8) return;

			int i = 0;
			// Labels are cleared before the new nodes are attached.
			for (i = 0; i < 8; i++) channels[i].setDisplayTexts((String)null, (String)null);
	
			// offset eventually to prevent last bank being cut off
			if (offset < 0 && bankOffset > 0) {
				// For example, with 20 nodes and bankOffset at 12 (the last window, 12 to 19), a
				// step of -8 gives 12/8*8 = 8, which realigns the window to a multiple of eight.
				// Other steps simply add the offset, clamped at 0.
				if (bankOffset + 8 == controlNodes.getLength() && offset == -8) bankOffset = bankOffset/8*8;
				else bankOffset += offset;
				if (bankOffset < 0) bankOffset = 0;
			} else if (offset > 0 && bankOffset < controlNodes.getLength()) {
				bankOffset += offset;
				// For example, with 20 nodes, a step of 8 from 8 gives 16. Since 16+8 exceeds 20,
				// the value becomes 12, so the last window shows nodes 12 to 19 in full.
				if (bankOffset+8 > controlNodes.getLength()) bankOffset = controlNodes.getLength()-8;
			} 
	
			// Each channel is reset before its new node is attached.
			for (i = 0; i < 8; i++) channels[i].setChannelActive(2, false);
			// assign groups of 8 mappings
			for (i = 0; i < 8; i++) {
				// The clamping above keeps bankOffset+i within the node list.
				channels[i].setMIDINode((Element)controlNodes.item(bankOffset+i));	
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a message with what set to 7 and the pair [msb, lsb] under "pageState", so the handler
	 * applies the page state on its own thread.
	 */
	@Override
	public void onRangeChanged(int msb, int lsb) {
		Message msg = Message.obtain();
		msg.what = 7;
		Bundle data = new Bundle();
		data.clear();
		data.putIntArray("pageState", new int[] {msb, lsb});
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	

/*
 * Tablet control surface that binds a DAW mapper to eight channel strips and a master fader, and
 * drives the labels shown across those strips. isDeviceReachable either reconfigures the mapper
 * already in functionHandler or resets the surface and builds a new one through DawMapper.createMapper. It then
 * binds every channel view to it, sets up the master fader and sends the mapper name to the
 * display. onDeviceUpdated passes button states on to the strips. setEditLevel steps the UI
 * through its edit, learn and armed states by spreading text over the first four strips and
 * retitling the scrub and zoom buttons.
 */





	private boolean dawLoading;
	private boolean dawReady;


	
	// Returns false if the wanted DAW is already active, otherwise creates it and returns true
	@Override
	protected boolean isDeviceReachable(int devID){
		if(functionHandler != null) DebugLog.log(1, "CS: dawType "+functionHandler.getMode()+" wanted "+devID);
		
		boolean deviceWanted = false;
		if(functionHandler != null){
			// For types below 17 the type alone must match; above that the subtype must also equal
			// devID-17, so devID 20 needs type 20 with subtype 3.
			deviceWanted = functionHandler.getMode() < 17 ? functionHandler.getMode() == devID : (functionHandler.getMode() == devID && ((CustomMapper)functionHandler).getVersion() == devID-17);
			
			if(deviceWanted){
				functionHandler.setSurfaceMode(6);
				if(functionHandler.isConnected()){
					if(functionHandler.isHandled(1)){
						   try {
							   // Failures while re-sending the device event are swallowed so the
							   // bank-switch update below still runs.
							   onDeviceEvent(-1);
						   } catch (Exception ex) { }
					}
				}
				
				if(prefs.getBoolean("show_bank_switches", true)){
	    			try{
	    				for(View v : DebugLog.findViews((ViewGroup) this.findViewById(ViewIds.tablet_bank_switches), "android.widget.ImageButton")){
	    					if(v.getId() == ViewIds.csf_bank_down || v.getId() == ViewIds.csf_bank_up)
	    						v.setVisibility(devID == 14 ? View.GONE : View.VISIBLE);
	    				}
	    			} catch(Exception e){};
	            }
				return false;
			}
			else if(functionHandler.getMode() == 3){
				// Leaving a type-3 mapper for another type sets state 512 to false on all eight
				// tracks.
				for(int i=0; i<8; i++)
					ObjectTunnel.setEncoderValue(i, 512, false);
			}
		}
		// reset is true only on first creation; it skips reset(false) here and suppresses the
		// display texts at the end.
		boolean reset = functionHandler == null;
		
		if(!reset)reset(false);
		
		DebugLog.log(1, "TV: creating DAW "+devID);
		
		dawLoading = false;
		dawReady = false;
		
		if(devID == 3){
			if(maxTcLength > 10){
				maxTcLength = 10;
				// Keeps the pref's upper bits and writes 10 into the low four bits, which is the
				// part read back through the & 0xf mask further down; for example 0x3c becomes
				// 0x3a.
				try{prefsEditor.putInt("maxTCLength", (prefs.getInt("maxTCLength", functionHandler.getStepCount())&0xff0) | 0xa);
					prefsEditor.commit();} catch(Exception e){}
			}
			
			// Unless state was restored, any track state of 512 or more is lowered to 256.
			if(!ObjectTunnel.stateRestored) for(int i=0; i<8; i++) if(ObjectTunnel.getChannelValue(i, false) >= 512) ObjectTunnel.setEncoderValue(i, 256, false); 
		}
		ObjectTunnel.initialized = false;
		ObjectTunnel.stateRestored = false;
		
		flagX = false;
		defaultSkinId = 202;

		functionHandler = DawMapper.createMapper(devID, keyboardSurface, this);
		ObjectTunnel.setFunctionHandler(functionHandler);
		if(functionHandler != null){
			
			knobScale = functionHandler.getMode() == 3 ? 51.2f : 102.4f;
			
			for(int i=0; i<dawKnobIds.length; i++){
	           for(int j=0; j<dawKnobIds.length; j++){
	           	// A view that is not present makes the cast call throw NullPointerException, and
	           	// that id is skipped.
	           	try{
	           		((Button)this.findViewById(dawKnobIds[j])).setLockable(false);
	           	}
	           	catch(NullPointerException npe){}
	        	}
			}
			functionHandler.setSurfaceMode(6);
			
			// Starts at 16 for devID 2 and 20 otherwise; 0x100 is added when auto-detect is off.
			// The default for that pref comes from DawMapper.isSpecial.
			int flags = devID == 2 ? 16 : 20;
			if(!prefs.getBoolean("mcu_auto_detect", DawMapper.isSpecial(devID))) flags |= 0x100;

			if(keyboardSurface != null)
				keyboardSurface.setConnectionType(devID, flags);
			
			float zv = getCalibratedZero();
			boolean calibrateMeter = prefs.getBoolean("calibrateMeters", false);
			
			for(int i=0; i<channelIds.length; i++){
				
				ControlSurfaceChannel c = (ControlSurfaceChannel)findViewById(channelIds[i]);
				c.bindToSurface(this, i);
				c.attachMapper(functionHandler, keyboardSurface);

				// getCalibratedZero returns -1 when there is no calibration, and the meters then
				// keep their scale.
				if(zv != -1f) c.setMeterScale(zv, calibrateMeter);

				c.updateMeterMode(false, 0);
			}
			if(ObjectTunnel.isFree) showNagDialog();

	    	if(prefs.getBoolean("show_bank_switches", true)){
	    		try{
	    			for(View v : DebugLog.findViews((ViewGroup) this.findViewById(ViewIds.tablet_bank_switches), "android.widget.ImageButton")){
	    				if(v.getId() == ViewIds.csf_bank_down || v.getId() == ViewIds.csf_bank_up)
	    					v.setVisibility(devID == 14 ? View.GONE : View.VISIBLE);
	    			}
	    		} catch(Exception e){};
	    	}
			
			loadUserKeys();
			updateButtonTitles();

			// The fader is enabled before setValue and, unless the mapper has flag 64, disabled
			// only after calibration is applied. With the flag set, a master level of 100 gives
			// 80; without it the value is 0.
			masterFader.setCalibrationType(functionHandler.getMode(), functionHandler.getScale());

			boolean dyn = functionHandler.isHandled(64);

			if(dyn) masterFader.setEnabled(true);
			if(keyboardSurface != null) masterFader.setValue(dyn ? (int)(keyboardSurface.getMaxChannel() * 0.8f) : 0);

			masterFader.setCalibration(getCalibratedZero());
			
			if(!dyn) masterFader.setEnabled(false);
			
			maxTcLength = prefs.getInt("maxTCLength", functionHandler.getStepCount()) & 0xf;
	
	        if(keyboardSurface != null && flagA){
	        	 // The initializer thread starts only once per flagA and is skipped for devID 2
	        	 // when auto-detect is on.
	        	 if(!initializerRun && (devID != 2 || !prefs.getBoolean("mcu_auto_detect", DawMapper.isSpecial(devID)))){
	        		 DebugLog.log(2, "on createDAW, running initializer for "+functionHandler);
	        	 	 new Thread(new ControlSurface.DawInitTask()).start();
	        	 }
	        	 flagA = false;
	        }
	        if(this.channelStrip != null) this.channelStrip.attachMapper(functionHandler, keyboardSurface);
		}
		
		
		this.sequencer = devID;
		dialogShown = false;

		try{
			assignmentText.setText("NC");
			// If functionHandler is null this throws after the assignment text is set to "NC", and the catch
			// below ends the display update.
			int svrLen = functionHandler.getDawName().length();
			
			int dim = 56;
			// Centres the name in 56 columns and rounds up to an even count; a 9-character name
			// gives 23, which becomes 24. blankLine must hold at least that many characters.
			int fill = (int)((dim - svrLen) / 2.0f);
			if(fill%2 == 1) fill++;
			
			if(!reset) setDisplayTextDelayed(ViewIds.upperDisplay, startupText, 10);

			if(!midiMapMode && !reset){
				setDisplayTextDelayed(ViewIds.lowerDisplay, blankLine.substring(0, fill)+functionHandler.getDawName(), reset ? 3000 : 10);
				sendDisplayText(ViewIds.lowerDisplay, reset ? 6000 : 3010, functionHandler.getDawName());
			}
		}
		catch(Exception e){e.printStackTrace();};
		
		return true;
	}

	@Override
	protected void onDeviceUpdated(int chan, int value, int type){
		
		// A negative channel sends the state to every strip.
		if(chan<0){
			for(int i=0; i<channels.length; i++)
				channels[i].setButtonPressed(type, value);
		}
		else channels[chan].setButtonPressed(type, value);
	}

	@Override
	public void setEditLevel(int set){
		try{
			// Any level of 1 or more puts the strips into edit mode, and levels below 2 clear the
			// scrub button's state and icon.
			for(int i=0; i<channels.length; i++)
				channels[i].setEditMode(set >= 1 ? true : false);
			
			if(set < 2){
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).applyState(0, -1);
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).setIconAndTitle(-1, null);
			}
			
			yTarget = set;
			
			if(yTarget == 1){
				// Each strip shows a 7-character slice, so the four strips take characters 0 to
				// 28. The trailing spaces keep the text long enough for the last slice.
				String txt1 = "Touch control to edit         ";
				String txt2 = "Contextmenu to exit editing         ";
				for(int i=0; i<4; i++){
					int start = 7*i, end = start+7;
					channels[i].setDisplayTexts(txt1.substring(start,end), txt2.substring(start,end));
				}
				
				for(int i=4; i<8; i++)
					channels[i].setDisplayTexts(null, null);
				((TitledButton)this.findViewById(ViewIds.csf_zoom)).setIconAndTitle(Drawables.mm_save, "SAVE");
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).setIconAndTitle(-2, "LEARN");
			}
			else if(yTarget == 2){
				String txt1 = "MIDI learn, touch control to         ";
				String txt2 = "arm, record / menu to exit         ";
				for(int i=0; i<4; i++){
					channels[i].setTextState(-1, 0);
					int start = 7*i, end = start+7;
					channels[i].setDisplayTexts(txt1.substring(start,end), txt2.substring(start,end));
				}
				
				for(int i=4; i<8; i++)
					channels[i].setDisplayTexts(null, null);
				
				// On entering learn, the component being edited leaves edit mode and is released.
				if(editComponent != null){
					editComponent.setEditMode(-1);
					editComponent = null;
				}
				
				Bitmap b = BitmapFactory.decodeResource(this.getResources(), Drawables.csf_record_1);   
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).setImageBitmap(b);
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).setIconAndTitle(0, ObjectTunnel.learnLabel);

				((TitledButton)this.findViewById(ViewIds.csf_scrub)).activeBitmap = b;
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).applyState(2, -1);
			}
	 		else if(yTarget == 3){
				String txt1 = "Armed, waiting for MIDI         ";
				for(int i=0; i<4; i++){
					channels[i].setDisplayTexts(txt1.substring(7*i, 7*i+7), null);
				}
				
				for(int i=4; i<8; i++)
					channels[i].setDisplayTexts(null, null);
				
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).applyState(1, -1);
				// Arming clears ignoreEvents.
				this.ignoreEvents = false;
			}
			else if(yTarget == 0){
				// The first strip's text state is cleared even when the method returns early on
				// the next line.
				channels[0].setTextState(-1, 0);
				if(screenWidth > screenHeight && !prefs.getBoolean("mixer_sfk", false)) return;
				String txt1 = "Touch b";
				String txt2 = "utton ";
				// The arrow in the third strip depends on whether assignState is above
				// assignLimit.
				String txt3 = (screenHeight > screenWidth ? "\u25B2" : "\u25C0")+"  to";
				String txt4 = " edit";
				String txt5 = "Contextmenu to exit editing         ";
				String[] nodisp = {txt1, txt2, txt3, txt4};
				for(int i=0; i<4; i++){
					channels[i].setDisplayTexts(nodisp[i], txt5.substring(7*i, 7*i+7));
				}
				
				for(int i=4; i<8; i++)
					channels[i].setDisplayTexts(null, null);
			}
			else if(yTarget == -1){
				// Leaving edit mode restores the scrub and zoom titles, releases the edit
				// component, blanks all labels and turns touch back on. An exception anywhere
				// leaves the steps before it applied.
				for(int i=0; i<channels.length; i++){
					channels[i].setTextState(-1, 0);
				}
				
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).setIconAndTitle(-1, "SCRUB");
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).applyState(0, -1);
				((TitledButton)this.findViewById(ViewIds.csf_zoom)).setIconAndTitle(-1, "ZOOM");
				
				if(editComponent != null){
					editComponent.setEditMode(-1);
					editComponent = null;
				}
				
				for(int i=0; i<8; i++)
					channels[i].setDisplayTexts(null, null);
				
				setTouchEnabled(true);
			}
		}
		catch(Exception e){e.printStackTrace();}
	}
	

/*
 * Runs a tablet control surface that switches between a normal controller mode and a MIDI mode
 * driven by an XML map. It turns touches on the displays, timecode and assign areas into channel
 * selection, paging, nudge or command presses, and builds display text from eight channels.
 * setTouchEnabled(true) loads the map chosen in prefs, binds the eight channels to consecutive
 * channel nodes, reads the master fader's MIDI bytes and attaches a MIDI listener.
 * setTouchEnabled(false) reverts these steps. The master fader's position is swapped through
 * bankIndex and pageIndex, so each mode keeps its own level.
 */
	
	private int pageIndex;
	private int bankIndex;
	private boolean toggleState;
	private int[] savedValues;
	private int stepSize = 2;
	
	//////////////////////////////////////////
	//	toggle handling
	//////////////////////////////////////////
	
	@Override
	protected void setTouchEnabled(boolean b) {
		String lbl = null;
		NodeList s = null;
		try {
			// The shared flag is set first; the restricted branch below may set it back to false.
			ObjectTunnel.touchEnabled = b;
			if (!b) {
				if (yTarget > -1) setEditLevel(-1);
				midiMapMode = false;
				if (displayUpdated) onControl(ViewIds.csf_tdaw_alt, 1, 0);
				for (int i = 0; i < 8; i++) channels[i].setChannelActive(0, true);					
				// Keeps the MIDI-mode fader position in bankIndex and restores the normal position
				// only if a master mapping was found when MIDI mode was entered.
				bankIndex = masterFader.getValue();
				if (functionHandler != null && functionHandler.getMode() == 3) {
					masterFader.setEnabled(false);
				}
				else if (dataBytes !=null) masterFader.setValue(pageIndex);
				if (ObjectTunnel.isFree) showNagDialog();
			} else if (ObjectTunnel.inputLocked || ObjectTunnel.outputLocked) {
				// While input or output is locked, the method returns here, before any map is
				// loaded or a listener is attached.
				openMidiPicker();
				lFlag = false;
				((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).applyState(lFlag == true ? 1 : 0, -1);				
				return;
			}
			else {
				if (ObjectTunnel.isFree) {
					// With bit 0x010 set, enabling is refused and both flags are reset.
					if ((ObjectTunnel.disabledFeatures & 0x010) !=0) {
						ObjectTunnel.touchEnabled = false;
						midiMapMode = false;
						return;
					}
					else if (!handler.hasMessages(8450)) {
						Message msg = Message.obtain();
						msg.what = 8450;
						handler.sendMessageDelayed(msg, 900000);
					}
				}
				handler.removeMessages(3);					
				if (midiMapMode && displayUpdated) onControl(ViewIds.csf_tdaw_alt, 1, 0);				
			}						
		}
		catch (Exception e) { e.printStackTrace(); return; }
		if (b) {
			String mapName = "default.xml";
			try {
				mapName = prefs.getString("midi_map", mapName);
				if (mapName.toLowerCase().indexOf("_extender") != - 1 && functionHandler.getMode() == 3) {
					if (!displayLocked) showAlert("warningDialog_The extender MIDI mapping is not currently HUI compatible!");
				}
				DebugLog.log(2, "Loading MIDI map: "+mapName);
				// A non-null result means a map was freshly parsed, so banking restarts at the
				// first eight channel nodes.
				s = findMidiNodes(mapName, "mixer/channel");			
				if (s != null) {
					bankOffset = 0;
					controlNodes = s;
					ObjectTunnel.midiNodes = controlNodes;
					lbl = "MIDI map: "+prefs.getString("midi_map", "default.xml");
					if (lbl.indexOf(".xml") != -1) lbl = lbl.substring(0, lbl.indexOf(".xml"));
					// centre the label on the 56 characters of the upper display, 7 per channel
					lbl = blankLine.substring(0, (56-lbl.length())/2)+lbl;						
					for (int i = 0; i < 8; i++) {
						try {
							// Each channel shows its own 7-character slice. For example, "MIDI
							// map: default" (17 chars) gets 19 blanks, giving 36 chars. Channel 5
							// gets one char, and channel 6 throws because its start (42) passes
							// its end (36), so the catch blanks it.
							channels[i].setLabelIfChanged(0, lbl.substring(i*7, Math.min(7, lbl.length()-i*7)+i*7));
						} catch (Exception e) {
							channels[i].setLabelIfChanged(0, "       ");
						}
					}
				}
				// If parsing gave nothing, the nodes loaded earlier in ObjectTunnel are reused.
				if (controlNodes == null) {
					if (ObjectTunnel.midiNodes != null) controlNodes = ObjectTunnel.midiNodes;					
				}
				if (controlNodes != null) {
					for (int i = 0; i < 8; i++) {
						channels[i].setChannelActive(displayLocked ? 5 : 1, s == null);					
						// Channel i is bound to node bankOffset+i. Past the end of the list,
						// NodeList.item returns null.
						channels[i].setMIDINode((Element)controlNodes.item(bankOffset+i));
					}
				}
				midiMapMode = true;
				try {
					Element chElement = XmlUtils.findElement(midiMapDoc.getDocumentElement(), "mixer", -1);
					NodeList mstr = chElement.getElementsByTagName("master");
					if (mstr != null && mstr.getLength() > 0) {
						dataBytes = XmlUtils.getBytesAttribute((Element)mstr.item(0), "midi");
						// A status byte with high nibble 0xE (pitch bend) gives a 14-bit maximum
						// built from data bytes 1 (low) and 2 (high). For example, E0 7F 7F gives
						// 127 | 127<<7 = 16383. Any other status uses byte 2 alone.
						if ((dataBytes[0] & 0xf0) == 0xe0)  maxMidiValue = dataBytes[1] | (dataBytes[2] << 7);
						else maxMidiValue = dataBytes[2];
						masterFader.setEnabled(true);
						// This is the reverse of the disable branch: the normal-mode position is
						// saved and the stored MIDI-mode position is restored.
						pageIndex = masterFader.getValue();
						masterFader.setValue(bankIndex);
					}
					else dataBytes = null;
				}
				catch (Exception e) {}
				if (ObjectTunnel.isFree && (ObjectTunnel.disabledFeatures & 0x10) == 0) {
					System.currentTimeMillis();
				}
				if (s != null) {
					// Once a new map label is showing, blanking is scheduled 2500 ms later for the
					// label and immediately for the other target.
					if (getViewText(ViewIds.upperDisplay).indexOf("MIDI map") !=  -1) {
						setDisplayTextDelayed(-1, blankLine, 2500);
						setDisplayTextDelayed(-2, blankLine, 0);
					}
				}
			}
			catch (SAXParseException e) { 
				// Keeps only the text after the first ": " of the exception and drops any trailing
				// "in java" part before showing it.
				String xmlE = e.toString().substring(e.toString().indexOf(":")+2);
				if (xmlE.indexOf("in java") != -1) xmlE = xmlE.substring(0, xmlE.indexOf("in java"));
				DebugLog.showAlert(appContext, "Invalid XML!", xmlE, new XmlViewAction(appContext, xmlE), "Show XML", "Cancel");
				return;
			}
			catch (FileNotFoundException fnf) {
				String fE = fnf.toString().substring(fnf.toString().indexOf(":")+2);
				if (android.os.Build.VERSION.SDK_INT >= 23) {
					if (mapName.indexOf(".xml") < 0) mapName += ".xml";
					DebugLog.showAlert(appContext, "Can not access "+mapName+"!", "The file may be missing, the SD might be mounted PC-side or some unexpected permissions problem occured. Unable to enter MIDI mode!");
				}				
				else DebugLog.showAlert(appContext, "File not found!", fE);
				// Returning here leaves midiMapMode unchanged and attaches no MIDI listener.
				mapFileName = "";
				return;
			}
			catch (Exception e1) { e1.printStackTrace(); return; }
		}
		try {
			if (midiMapMode) {
				// Input and forwarder are created once and reused on later enables.
				if (controlInput == null) controlInput = createMidiInput();
				if (inputCallback == null) inputCallback = new MidiInputListener();
				controlInput.addInputListener(inputCallback);				
			}
			// After a new map label, the MIDI text is sent with a 5000 argument. Otherwise both
			// displays are refreshed at once with MIDI or normal text, depending on the mode.
			if (b && s != null && lbl != null) sendDisplayText(ViewIds.upperDisplay, 5000, ObjectTunnel.getMidiDisplayText(0, -1));
			else setDisplayTextDelayed(ViewIds.upperDisplay, midiMapMode ? ObjectTunnel.getMidiDisplayText(0, -1) :  ObjectTunnel.getLine(0), 0);
			setDisplayTextDelayed(ViewIds.lowerDisplay, midiMapMode ? ObjectTunnel.getMidiDisplayText(1, -1) : ObjectTunnel.getLine(1), 0);	
		}
		catch (Exception e1) { e1.printStackTrace(); }	
	}
	
	@Override
	public boolean onControlChanged(int id, int action) {
		// Bit 0x100 only refreshes the button. Bit 0x010 with a nonzero low nibble refreshes and
		// then forwards. The low nibble is the state passed on to onControl.
		if ((action & 0x100) !=0) {
			functionHandler.releaseLockables(id);
			return true;
		}
		if ((action & 0x010) != 0 && (action & 0x0f) > 0) functionHandler.releaseLockables(id);
		return onControl(id, action & 0x0f, 0);
	}
	
			
	boolean handleTouch(int pid, MotionEvent event, int index, boolean down) {
		int v;
		try {
			if (pid == ViewIds.sc_keys_txt && down) {
				openKeyboard();
			}
			else if (pid == ViewIds.sc_xy_txt && down) {
				openXyPad();
			}
		}
		catch (Exception e) {}
		try {		
			if (down) {
				// The down position becomes the origin that later swipes on the channel texts are
				// measured from.
				if (cellSize == null) cellSize = new Point();
				cellSize.set((int)event.getX(index), (int)event.getY(index));
			}			
			if (pid == ViewIds.csf_assign) {
				if (assignmentText.getText().toString().equalsIgnoreCase("NC")) {
					(new Thread(new DawInitTask())).start();		
				}								
			}
			else if (pid == ViewIds.csf_tc) {
				if (sequencer == 3) return true;
				if (screenSize == null) screenSize = new Point();
				if (TouchHelper.isPointerDown(event, index)) screenSize.set((int)event.getX(index), (int)event.getY(index));
				v = TouchHelper.getSwipeDirection(event, index, screenSize, 0, 25);
				if (v == 0) return true;				
				else if (v < 0 && maxTcLength < 13) {
					maxTcLength += maxTcLength == 9 ? 2 : 1;					
					if (!playActive) displayText.setText(displayText.getText()+ (maxTcLength == 11 ? ".0" : "0"));
				}
				else if (v > 0 && maxTcLength > 9) {
					--maxTcLength;
					if (displayText.getText().toString().lastIndexOf(".") == maxTcLength-1) --maxTcLength;
					if (!playActive) displayText.setText(displayText.getText().toString().substring(0, maxTcLength));
				}
				// The low four bits of the stored pref are replaced by maxTcLength (at most 13, so
				// it fits), and bits 4 to 11 are kept.
				saveIntPref("maxTCLength", maxTcLength | (prefs.getInt("maxTCLength", functionHandler.getStepCount()) & 0x0ff0));
			}
			else if (pid == ViewIds.ch_text_upper || pid == ViewIds.ch_text_lower) { 
				// In MIDI edit level 1, a press queues message 65574 after 600 ms. It carries the
				// channel hit, counted from channel 0's screen position, with 8 added for the
				// lower row.
				if (midiMapMode && yTarget == 1) {
					if (down) {
						lastUpdate = System.currentTimeMillis();
						if (yTarget == 1) {
							Message msg = Message.obtain();
							msg.what = 65574;				
							channels[0].getLocationOnScreen(bankSlots);
							int ch = (int)((event.getX()-bankSlots[0]) / channels[0].getWidth()) ;							
							if (ch > 7) return true;
							ch = pid == ViewIds.ch_text_lower ? ch+8 : ch;									
							Bundle b = new Bundle();
							b.putInt("hit", ch);
							msg.setData(b);
							handler.sendMessageDelayed(msg,600);
						}
					}
					else if (System.currentTimeMillis()-lastUpdate > 600) return true; 
					if (down) return true;					
					handler.removeMessages(65574);
					// A release within 600 ms cancels the long press and selects a channel
					// instead. Here x is not offset by screen position, only channels 0 to 3
					// qualify, and the lower row adds 4.
					int ch = (int)(event.getX() / channels[0].getWidth());
					if (ch < 4 && selectChannel(pid == ViewIds.ch_text_lower ? ch+4 :ch)) return true; 						
				}
				// A long swipe (70 threshold) shifts by 8 in MIDI mode, or else presses and
				// releases command 310 or 311 with a 20 ms sleep on the calling thread in between.
				if ((v = TouchHelper.getSwipeDirection(event, index, cellSize, 0, 70)) != 0) {
					if (midiMapMode && !displayLocked) {
						shiftBank(-v*8, 1);
						return true;
					}					
					else {
						keyboardSurface.setCommandState(v > 0 ? 310 : 311, 1);
						try {
							Thread.currentThread().sleep(20);
						} catch (InterruptedException e) {}
						keyboardSurface.setCommandState(v > 0 ? 310 : 311, 0);
					}
				}
				else if ((v = TouchHelper.getSwipeDirection(event, index, cellSize, 0, 20)) != 0) {
					// A short swipe (20 threshold) shifts by 1 in MIDI mode. Otherwise it nudges
					// the fader and falls back to command 312 or 313 when the nudge returns false.
					if (midiMapMode && !displayLocked) shiftBank(-v, 1);						
					else {
						if (!functionHandler.nudgeFader(v > 0 ? -1 : 1, 1)) keyboardSurface.setCommandState(v > 0 ? 312: 313, 1);
						try {
							Thread.currentThread().sleep(20);
						} catch (InterruptedException e) {}
						if (!functionHandler.nudgeFader(v > 0 ? -1 :1, 0)) keyboardSurface.setCommandState(v > 0 ? 312 : 313, 0);
					}
					return true;
				}
			} else if (pid == ViewIds.tcs_assign  && !down) { 
					// On release, the second argument is true only for a hold longer than 1000 ms
					// when getMode2() is not 3.
					setConnectionState(!channelLocked, ((event.getEventTime()-event.getDownTime()) > 1000L) && ((functionHandler==null || functionHandler.getMode() != 3)) ? true : false);
			}
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}
	
	private boolean selectChannel(int c) {
		// Only up to 3 is allowed for an encoder on a layout with id "1", otherwise up to 5. An
		// index maps to channel c % 4 and text row c / 4, so 5 means channel 1, row 1.
		if (c > (editComponent instanceof Encoder && layoutElement.getAttribute("id").equals("1") ? 3 : 5)) return false;
		channels[editField % 4].setTextState(editField / 4, 0);
		editField = c;
		channels[editField % 4].setTextState(editField / 4, 1);		
		// Selecting index 4 while editing anything other than a fader calls adjustMidiValue(0).
		if (editField == 4 && !(editComponent instanceof Fader)) adjustMidiValue(0);
		return true;
	}
	
	@Override
	protected String getViewText(int txtID) {
		if (txtID == ViewIds.csf_assign) return ((TextView)findViewById(ViewIds.csf_assign)).getText().toString();		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			try {
				// Each channel's text is padded to 7 chars (longer text is kept whole), and a
				// failing channel adds 7 blanks. With eight channels this normally gives the
				// 56-char line.
				String s = channels[i].getDisplayText(txtID == ViewIds.upperDisplay ? 0 : 1);
				sb.append(s);
				if (s.length() < 7) sb.append(blankLine.substring(0, 7-s.length())); 
			}
			catch (Exception e) { sb.append("       "); continue; }
		}		
		return sb.toString();		
	}

/*
 * Receives MIDI byte messages and turns them into updates of an on-screen control surface: channel
 * strips, a master fader, two text rows and an XML description of controls. sendRawBytes is the
 * entry point. It does one of three things: it records a single message for learning when yTarget
 * is 3; it assembles parameter-number and data-entry controllers per MIDI channel in ledStates and
 * passes them to routeToChannel; or it hands the message to handleSysex or handleMidiInput,
 * depending on displayLocked. While midiMapMode is false, a match only writes the current value
 * into the XML elements through markControlCurrent; while it is true, the ControlSurfaceChannel
 * objects take the message. UI work is posted to handler as Messages, and findTouchedView
 * hit-tests screen coordinates against the visible views.
 */
        /**
         * Latched true once a message is captured in learn mode, so later messages skip the
         * capture branch and are handled normally until something clears it.
         */
        private boolean ignoreEvents;

        private int[] encoderModeIds = new int[0];
        private StringBuffer displayBuffer = new StringBuffer();

        private int[] modeIds = {ViewIds.tcs_arm, ViewIds.tcs_solo, ViewIds.tcs_mute, ViewIds.tcs_slider, ViewIds.tcs_assign};
        /**
         * Scratch pair filled by getLocationOnScreen during hit testing; after each check it holds
         * the screen x and y of the last view looked up.
         */
        private int[] bankSlots = new int[2];
        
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
	            	editMidi = data;
	            	
	            	// Data bytes are forced to 127 so the stored pattern identifies the control
	            	// rather than its value. For status below 0xC0 (note and controller messages)
	            	// this is the third byte; for pitch bend it is both data bytes. Other statuses
	            	// are stored as received.
	            	if((editMidi[0]&0xff)<0xc0) editMidi[2] = (byte)127;
	            	else if((editMidi[0]&0xf0)==0xe0) editMidi[2] = editMidi[1] = (byte)127;
	            	
	            	// The normalized bytes are stored as comma-separated text in the layout
	            	// element's midi attribute, and message 0x4020 is then posted to handler.
	            	layoutElement.setAttribute("midi", DebugLog.formatBytes(editMidi, ",", true));
	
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
        				if(midiMapMode) setDisplayTextDelayed(ViewIds.upperDisplay, refBuffer.toString().trim(), 1);
        			}
        			else if(midiMapMode){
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
        				if(midiMapMode) setDisplayTextDelayed(ViewIds.lowerDisplay, labelBuffer.toString().trim(), 1);
        				displayBuffer.replace(0, 56, labelBuffer.toString().trim());
        			}
        		}
        		break;
            case 0xd0: // channel pressure: meter level
            	// The high nibble of the data byte selects the strip and the low nibble is the
            	// level, so 0x35 sets strip 3 to level 5.
            	if(midiMapMode) channels[bytes[1]>>4].setLevel(bytes[1]&0x0f);
            	break;
            default:
            	// scan the channel strips
            	for(int j=0;j<8;j++){
            		if(!midiMapMode){
            			// Without strips, cc becomes the value stored as curr and cv the data byte
            			// to match. When those bytes are absent they fall back to 0 and -1.
            			int cc = (bytes.length > 2) ? bytes[2]&0xff : 0;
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
            			int chIdx = channels[j].findControlIndex(bytes);
            			if(chIdx != -1){
            				channels[j].applyMidi(chIdx, bytes);
            				break;
            			}
            		}
            	}
            	break;
            }
        }

        /**
         * Writes a 14-bit parameter value to the first matching control in each of three ranges of
         * controlNodes: before the banked strips, the eight strips from bankOffset, and after
         * them. Each break leaves only its own loop, so one parameter can be marked in up to three
         * places. pA is passed only to setParameter.
         */
        private void routeToChannel(int cc, int val, boolean pA)
        {
        	for(int i=0; i<bankOffset; i++)
        		if(markControlCurrent(true, cc, -1, val, (Element)controlNodes.item(i))) break;
        	for(int i=bankOffset; i<bankOffset+8; i++)
        		if(!midiMapMode){
        			if(markControlCurrent(true, cc, -1, val, (Element)controlNodes.item(i))) break;
        		}
        		else{
        			// With active strips, subtracting bankOffset turns the node index back into a
        			// strip index.
        			int chIdx = channels[i-bankOffset].findControlByKey(cc);
        			if(chIdx != -1){
        				channels[i-bankOffset].setControlValue(chIdx, val, pA);
        				break;
        			}
        		}
        	for(int i=bankOffset+8; i<controlNodes.getLength(); i++)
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
            	if(functionHandler != null && functionHandler.getMode() == 3 && functionHandler.getLastIndex() < 0) return;
            	params[0] -= 8;
            }
            channels[params[0]].showEncoderValue(params[1], params[2]);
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
		    			 for(int j=0;j<encoderModeIds.length;j++){
			    			  v = findViewById(encoderModeIds[j]);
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
            // The selected-channel strip of the portrait layouts takes its touches as a bank strip.
            if(detached && channelStrip != null && channelStrip.getVisibility() == View.VISIBLE){
            	channelStrip.getLocationOnScreen(bankSlots);
            	if(x > bankSlots[0] && x < bankSlots[0]+channelStrip.getWidth() && y > bankSlots[1] && y < bankSlots[1]+channelStrip.getHeight()) return channelStrip;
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
            for(int j=0;j<encoderModeIds.length;j++){
	    			  View v = findViewById(encoderModeIds[j]);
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


/*
 * Turns callbacks from a DAW controller and raw MIDI input into updates for eight channel strips,
 * a master fader, two text displays and a timecode display. Most callbacks put their data in a
 * Bundle and send a handler message whose what code marks its kind: 1 transport, 3 display text, 4
 * timecode, 5 levels, 6 function key, 8 encoder, 9 label. Display text is cut into seven-character
 * slices, one per channel. When midiMapMode is set, channels parse MIDI themselves. Otherwise input is
 * matched against the mapping nodes in controlNodes, where bankOffset marks the first of the
 * eight channel-bank nodes. In edit mode, a touch loads the mapping element of the touched channel
 * control.
 */








	private boolean active;


	private long lastTouchTime;









	/**
	 * Holds what channelStrip.updateConnection returned on the last connection change. It stays -1
	 * until one is reported.
	 */
	private int pendingChannel=-1;

	/**
	 * Last key and value of each transport key.
	 */
	private int[][] routingTable = new int[6][2];

	/**
	 * Full-scale input value for the master fader. It is mapped onto the fader range of 0 to 1024.
	 * Full-scale value for midiMapMode fader output; the fader's 0..1024 range is mapped linearly
	 * onto 0..maxMidiValue.
	 */
	private int maxMidiValue;




	String separator;

	/**
	 * Exceptions are swallowed for the whole body, so a failure partway leaves the later steps,
	 * including the DAW flags, undone. When shutdown is true, a display whose current text
	 * contains one of the listed status words is left alone, so that message stays visible.
	 * Otherwise both displays are blanked with a delay of 10.
	 */
	protected void reset(boolean shutdown) {

		try {
			for (int i=0; i<channels.length; i++) channels[i].resetControls();
			for (int i=0; i<ObjectTunnel.channelValues.length; i++) ObjectTunnel.channelValues[i]=0;
			String tmp=getViewText(ViewIds.upperDisplay).toLowerCase();
			if (!shutdown || (tmp.indexOf("clos") < 0 && tmp.indexOf("disconnected") < 0 && tmp.indexOf("terminated") < 0 && tmp.indexOf("ableton") < 0)) setDisplayTextDelayed(ViewIds.upperDisplay, "", 10);
			tmp=getViewText(ViewIds.lowerDisplay).toLowerCase();
			if (!shutdown || (tmp.indexOf("clos") < 0 && tmp.indexOf("disconnected") < 0 && tmp.indexOf("offline") < 0 && tmp.indexOf("steinberg") < 0)) setDisplayTextDelayed(ViewIds.lowerDisplay, "", 10);
			Button b;
			for (int i=0; i<dawKnobIds.length; i++) {
				try {
					b=(Button)findViewById(dawKnobIds[i]);
					// A missing knob view gives a null that is caught per button, so the remaining
					// buttons still reset.
					b.applyState(0, -1);
				} catch (NullPointerException nre) {}
			}
			setDisplayText(ViewIds.csf_tc, "000.00.00.000");
			for (int i=0; i<8; i++) {
				// Each encoder is zeroed under both values of the boolean flag.
				ObjectTunnel.setEncoderValue(i, 0, true);
				ObjectTunnel.setEncoderValue(i, 0, false);
			}
			dawReady=false;
			dawLoading=false;
		} catch (Exception e) {}
	}

	/**
	 * Stores a channel label and posts it to the handler.
	 * @param command Index of the label.
	 * @param text The label text.
	 */
	@Override
	public void onTextCommand(int command, int value, String text) {

		// Only the index goes into the bundle, under key displayNames[3]; the handler reads the
		// text from labelStrings. command must be 0 to 7, because the array is created lazily with
		// eight slots.
		Message msg = Message.obtain();
		msg.what=9;
		if (labelStrings==null) labelStrings=new String[8];
		labelStrings[command]=text;
		Bundle b = new Bundle();
		b.clear();
		b.putInt(displayNames[3], command);
		msg.setData(b);
		try {
			handler.sendMessage(msg);
		} catch (NullPointerException npe) {}
	}

	/**
	 * Posts a function key (index above 505) or a transport key.
	 */
	@Override
	public void onValue(int key, int value) {

		Message msg = Message.obtain();
		// Keys 500 to 505 give routingTable rows 0 to 5. Keys above 505 are function keys, and so
		// are keys below 500.
		int index=key-500;
		if (index>5 || index<0) {
			Bundle b = new Bundle();
			b.clear();
			msg.what=6;
			b.putIntArray("functionKey", new int[]{key, value});
			msg.setData(b);
		} else {
			msg.what=1;
			routingTable[index][0]=key;
			routingTable[index][1]=value;
			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("transport", routingTable[index].clone());
			msg.setData(b);
		}
		handler.sendMessage(msg);
	}

	/**
	 * Sets a channel fader and mirrors it on the channel strip while that channel is not touched.
	 * @param values Channel index and fader value.
	 */
	private void updateFader(int[] values) {

		try {
			// The fader is set first. The strip mirrors it only while it shows this channel and
			// that channel is not touched, so a finger on the fader is not overridden.
			channels[values[0]].setFaderValue(values[1]);
		} catch (Exception e) {}
		if (detached && channelStrip!=null) {
			try {
				if (values[0]!=channelStrip.getTCSChannel()) return;
				if (channels[values[0]].isFaderDown()) return;
				channelStrip.setFaderValue(values[0], values[1]);
			} catch (Exception e) {}
		}
	}

	/**
	 * Display text update. Only rows 0, 1 and 8 are handled.
	 */
	@Override
	public void onTextSent(int row, int column, String text) {

		// Rows 0 and 1 are always stored in ObjectTunnel, but while midiMapMode is set only row 8 is
		// posted. Row 8 uses bundle key displayNames[2]; rows 0 and 1 use their own index.
		if (row>1 && row!=8) return;
		if (row<=1)  ObjectTunnel.setLine(row, text);
		if (midiMapMode && row!=8) return;
		Message msg = Message.obtain();
		msg.what=3;
		Bundle b = new Bundle();
		b.clear();
		b.putCharSequence(displayNames[row==8? 2 : row], text);
		msg.setData(b);
		try {
			handler.sendMessage(msg);
		} catch (NullPointerException npe) {}
	}

	@Override
	public void onCommandSent(int id, int val) {
		onEvent(id, val);
	}

	private void handleMidiInput(byte[] inBuffer) {

		int msg = (inBuffer[0]&0xff);

		// For SysEx with midiMapMode set, the first channel whose parseMidi returns other than -1
		// consumes the message. Otherwise a message with byte 1 equal to 0x7d, the four-character
		// tag and byte 7 equal to 0x41 sets text: byte 8 is the channel, byte 9 the line and byte
		// 10 the length, with text from byte 11. A length of 0 takes all remaining bytes but the
		// last: a 20-byte buffer gives 8 characters, bytes 11 to 18.
		if (msg == 0xf0) {

			if (!midiMapMode)  return;
			for (int i=bankOffset; i<bankOffset+8; i++) {

				// handle control surface text
				int t=channels[i-bankOffset].findControlIndex(inBuffer);
				if (t!=-1) {
					channels[i-bankOffset].applyMidi(t, inBuffer);
					return;
				}
			}

			if ((inBuffer[1]&0xff) == 0x7d && new String(inBuffer, 2, 4).equals("tdaw")) {
				if (inBuffer[7] == 0x41) channels[inBuffer[8]].updateLabel(inBuffer[9], new String(inBuffer, 11, inBuffer[10]==0 ? inBuffer.length-12 : 0xff & inBuffer[10]));
			}
			return;
		}
		else if (msg == 0xf1) return;
		else if (msg == 0xf8) return;

		// Pitch bend gets data1 of -1, so it is not compared on its low byte. A one-byte message
		// gets 0, and data2 is read unsigned, also 0 when absent.
		byte data1=inBuffer.length > 1 ? ((msg&0xf0) == 0xe0) ? (byte)-1 : inBuffer[1] : (byte)0;
		int data2=inBuffer.length > 2 ? inBuffer[2] & 0xff: 0;

		// controls before the channel bank
		for (int i=0; i<bankOffset; i++) {
			markControlCurrent(false, msg, data1, data2, (Element)controlNodes.item(i));
		}

		// controls of the channel bank
		for (int i=bankOffset; i<bankOffset+8; i++) {
			// Here break ends only the bank loop; the controls after the bank are still checked.
			if (midiMapMode) {
				int t=channels[i-bankOffset].findControlIndex(inBuffer);
				if (t!=-1) {
					channels[i-bankOffset].applyMidi(t, inBuffer);
					break;
				}
			} else markControlCurrent(false, msg, data1, data2, (Element)controlNodes.item(i));
		}

		// controls after the channel bank
		for (int i=bankOffset+8; i<controlNodes.getLength(); i++) {
			markControlCurrent(false, msg, data1, data2, (Element)controlNodes.item(i));
		}

		// check if master fader listens to input
		if (dataBytes!=null && inBuffer[0] == dataBytes[0]) {
			int value;
			if ((msg & 0xf0) == 0xe0) {
				value=inBuffer[1]|(inBuffer[2]<<7);
			} else {
				if (inBuffer[1]!=dataBytes[1]) return;
				value=inBuffer[2]&0xff;
			}
			masterFader.setValue((int)(((float)value/maxMidiValue)*1024));
		}
	}

	private void setLevels(int[] levels) {

		try {
			// While midiMapMode is set, channel meters are skipped and only the strip gets levels.
			if (!midiMapMode) for (int i=0; i<channels.length; i++) channels[i].setLevel(levels);
			if (channelStrip!=null) channelStrip.setLevel(levels);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encoder change. Posts the change and forwards the scaled value of the first eight encoders.
	 * @param i The encoder index.
	 */
	@Override
	public void onChannelChanged(int i, int val, int chan) {

		// Events with chan 0 are dropped. Only encoders 0 to 7 reach ObjectTunnel.
		if (chan == 0) return;

		if (!midiMapMode) {

			Message msg = Message.obtain();
			msg.what=8;
			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("encoder", new int[]{i, val, chan});
			msg.setData(b);
			try {
				handler.sendMessage(msg);
			} catch (NullPointerException npe) {}
		}

		if (i > 7) return;

		try {

			int t;
			// Only the low nibble t is used, with 0 mapping to 0. With knobScale 10 and val 0x15,
			// t is 5 and the value is 40. With flagQ or joined, the value is truncated and stored
			// under false, and only before initialized2. Otherwise it is rounded up and stored
			// under true.
			if (flagQ || joined) {
				if (!initialized2) {
					t = val & 0xf;
					t=t==0 ? 0 : (int) (knobScale*(t-1));
					ObjectTunnel.setEncoderValue(i,t,false);
					return;
				}
				return;
			}
			t = val & 0xf;
			ObjectTunnel.setEncoderValue(i, (int)(t != 0 ? Math.ceil(knobScale*(t-1)) : 0), true);

		} catch (Exception e) {}
	}

	/**
	 * Walks up the parents until the parent is a ViewFlipper, then compares that ancestor with the
	 * flipper's current page. If a parent is not a View, the cast fails and the method returns
	 * true.
	 */
	private boolean isTouchable(View v) {

		while (!(v.getParent() instanceof ViewFlipper)) {
			try { v=(View)v.getParent(); } catch (ClassCastException cce) { return true; }
		}
		return flipper.getCurrentView().equals(v);
	}

	/**
	 * Clears the touch targets of all previously touched views.
	 */
	private void releaseTouchedViews(MotionEvent e) {

		// Every slot is emptied; ControlSurfaceChannel entries also drop their touch targets
		// first.
		for (int c=0; c<buttonViews.length; c++) {
			if (buttonViews[c]!=null && buttonViews[c] instanceof ControlSurfaceChannel) ((ControlSurfaceChannel)buttonViews[c]).clearTouchTargets();
			buttonViews[c]=null;
		}
	}

	/**
	 * Sets a mode flag on one channel, or on all channels if channel is negative.
	 */
	@Override
	protected void setChannelState(int channel, int value, boolean set) {

		// An out-of-range channel throws inside the try and is ignored.
		try {
			if (channel < 0) {
				for (int i=0; i<channels.length; i++) channels[i].setModeFlag(value, set);
			} else channels[channel].setModeFlag(value, set);
		} catch (Exception e) {}

    }

	@Override
	protected void setConnectionState(boolean connect, boolean flag2) {

		try {
			if (connect) {
				connected=true;
				foundDevice=flag2;
				// A found device reads strip state column 8; otherwise currentMode is used, with a
				// negative mode clamped to 0. If channelStrip throws, connected and foundDevice
				// stay as already set.
				pendingChannel=channelStrip.updateConnection(true, foundDevice, ObjectTunnel.stripStates[0][foundDevice ? 8 : currentMode<0 ? 0 : currentMode]);
			} else {
				connected=false;
				foundDevice=false;
				pendingChannel=channelStrip.updateConnection(false, false, ObjectTunnel.stripStates[0][currentMode<0 ? 0 : currentMode]);
			}
		} catch (Exception e) {}
	}

	/**
	 * Posts meter levels unless the DAW is loading.
	 * @param levels The levels.
	 */
	@Override
	public void onValuesReceived(int[] levels) {

		// Levels are suppressed while the DAW is loading.
		if (levels!=null && handler!=null && !dawLoading) {
			Message msg = Message.obtain();
			msg.what=5;
			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("levels", levels);
			msg.setData(b);
			handler.sendMessage(msg);
		}

	}

	/**
	 * DAW state change. Derives the ready state from the DAW type and updates the channels when it changes.
	 * @param flag Reported flag.
	 * @param val Reported state.
	 */
	@Override
	public void onToggle(int idx, boolean flag, final int val) {

		try {

			// Each DAW type derives loading and ready from flag and val. Type 2 loads when flag is
			// set and val is 1, and is ready when flag is set with val bit 4. Type 5 loads when
			// flag is clear and val is 1, and is ready when flag is set and val is 3. Other types
			// never load, and are ready on 7 for type 12, 3 for type 4 and 6 for type 15. Zero
			// levels go out before dawLoading is set, because onValuesReceived drops them
			// afterwards.
			if (functionHandler!=null) {
				if (functionHandler.getMode()==2) {
					if (flag && val==1 && !dawLoading) onValuesReceived(new int[8]);
					dawLoading=flag && val==1;
					flag=flag && (val&4)!=0;
				}
				else if (functionHandler.getMode()==5) {
					if (!flag && val==1 && !dawLoading) onValuesReceived(new int[8]);
					dawLoading=!flag && val==1;
					flag=flag && val==3;
				}
				else {
					dawLoading=false;
					flag= functionHandler.getMode()==12 ? val==7 : functionHandler.getMode()==4 ? val==3 : functionHandler.getMode()==15 && val==6;

				}
			}

			// Only a change of ready state goes on, and a null controller returns here.
			if (flag==dawReady || functionHandler==null) return;
			dawReady=flag;
			// Runs on the handler thread. A channel whose setDawState returns 1 gets its
			// seven-character slice of display row 1 back; the first exception stops the loop.
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (int c=0; c<8; c++) {
						try {
							if (channels[c].updateMeterMode(dawReady, val)==1) channels[c].setLabelIfChanged(1, ObjectTunnel.getLine(1).substring(c*7, c*7+7));
						} catch (Exception e) {
							break;
						}
					}
				}
			});
		} catch (Exception ioae) {
			ioae.printStackTrace();
		}
	}

	/**
	 * Formats the timecode buffer and posts it for display.
	 * @param tc The timecode buffer.
	 */
	@Override
	public void onTextReceived(CharBuffer tc) {

		// Output shorter than two characters is ignored. With debug on, separator keeps the
		// previous output minus its last character, and a pending timecode message is dropped if
		// the new output contains it. A trailing dot is trimmed, so "01.02.03." shows as
		// "01.02.03".
		String tcOut=functionHandler.formatTime(tc, maxTcLength);
		if (tcOut!=null && tcOut.length()>1) {

			if (DebugLog.isEnabled(screenFlags)) {
				if (handler.hasMessages(4) && tcOut.indexOf(separator)!=-1) {
					handler.removeMessages(4);
				}
				separator=tcOut.substring(0, tcOut.length()-1);
			}
			Message msg = Message.obtain();
			msg.what=4;
			Bundle b = new Bundle();
			b.clear();
			b.putCharSequence("timecode", tcOut.lastIndexOf(".")==tcOut.length()-1 ? tcOut.substring(0, tcOut.length()-1) : tcOut);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}


	@Override
	void setDisplayTextDelayed(int id, CharSequence text, int del) {

		try {
			// Only a zero delay on the upper or lower display is split here; anything else, or an
			// exception, goes to postDisplayText. With 17 characters, channel 0 gets 0 to 6,
			// channel 1 gets 7 to 13 and channel 2 gets 14 to 16. Channel 3 computes substring(21,
			// 17), which throws and yields seven spaces.
			if (del==0 && (id==ViewIds.upperDisplay || id==ViewIds.lowerDisplay)) {
				// split the display text into 7 characters per channel
				if (id==ViewIds.upperDisplay) {
					cachedText2=text.toString();
					for (int i=0; i<8; i++) {
						try {
							channels[i].setLabelIfChanged(0, cachedText2.substring(i*7, i*7+Math.min(7, cachedText2.length()-i*7)));
						} catch (Exception sie) {
							channels[i].setLabelIfChanged(0, "       ");
						}
					}
				} else if (id==ViewIds.lowerDisplay)  {
					cachedText3=text.toString();
					for (int i=0; i<8; i++) {
						try {
							channels[i].setLabelIfChanged(1, cachedText3.substring(i*7, i*7+Math.min(7, cachedText3.length()-i*7)));
						} catch (Exception sie) {
							channels[i].setLabelIfChanged(1, "       ");
						}
					}
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.postDisplayText(id, text, del, false);
	}

	/**
	 * Puts the touched component into edit mode and loads the mapping of its control.
	 * @param channel The channel index
	 * @param b The touched component
	 * @return true if a mapping was loaded, false otherwise
	 */
	@Override
	protected boolean handleTouch(int channel, final MultitouchComponent b) {

		// A yTarget of -1 turns editing off. Touching the current encoder again within 400 ms
		// loads control type 1. Otherwise the previous component leaves edit mode, and for yTarget
		// 1 or 3 the component id picks control type 0 or 2 to 6. The method returns true even
		// when loading throws.
		if (yTarget==-1) return false;
		if (editComponent!=null) {
			if (editComponent.equals(b)) {
				if (editComponent.getId()==ViewIds.ch_enc) {
					if (System.currentTimeMillis()-lastTouchTime<400) loadMapping(XmlUtils.findElement(channels[channel].getMIDINode(), "control", 1));
					lastTouchTime=System.currentTimeMillis();
				}
				return false;
			}
			editComponent.setEditMode(-1);
		}
		if (yTarget==2) setEditLevel(3);
		b.setEditMode(yTarget);
		editComponent=b;
		if (yTarget==1 || yTarget==3) {
			int type=-1;
			if (editComponent.getId()==ViewIds.ch_enc) {
				lastTouchTime=System.currentTimeMillis();
				type=0;
			}
			else if (editComponent.getId()==ViewIds.ch_arm) type=2;
			else if (editComponent.getId()==ViewIds.ch_solo) type=3;
			else if (editComponent.getId()==ViewIds.ch_mute) type=4;
			else if (editComponent.getId()==ViewIds.ch_select) type=5;
			else if (editComponent.getId()==ViewIds.ch_slider) type=6;
			if (type>=0) {
				try {
					editChannel=channel;
					loadMapping(XmlUtils.findElement(channels[channel].getMIDINode(), "control", type));
				} catch (Exception npe) {}
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads a mapping element and updates the channels for it.
	 * @param node The mapping element.
	 */
	private void loadMapping(Element node) {

		// With no midi attribute, the first four channels get their params from SurfaceHost, and
		// an nrpn attribute sets their labels instead of clearing param 1. With midi bytes and
		// yTarget 1, the SysEx display updates and channel editField%4 gets text state editField/4 set to 1.
		layoutElement=node;
		editMidi = XmlUtils.getBytesAttribute(layoutElement, "midi");
		if (editMidi == null) {
			for (int i=0; i<4; i++) {
				channels[i].setLabelText(0, SurfaceHost.channelParams[i]);
				if (layoutElement!=null && layoutElement.hasAttribute("nrpn")) channels[i].setLabelText(1, SurfaceHost.nrpnLabels[i]);
				else channels[i].setLabelText(1, null);
			}
			return;
		}
		if (yTarget==1) {
			updateSysExDisplay();
			channels[editField%4].setTextState(editField/4, 1);
		}
	}

	/**
	 * Channel count and device status changes are ignored.
	 */
	@Override
	public void onChannelsChanged(int channelCount) {
	}

	@Override
	public void onDeviceStatus(int status, int count) {
		// A fader moved on the surface; the channel strip follows it while it shows that channel.
		if (channelStrip != null) channelStrip.setFaderValue(status, count);
	}


/*
 * Implements a tablet control surface that reacts to host events delivered as Android Handler
 * messages. The inner MessageHandler reads each message's what code and Bundle, then updates
 * channel strips, transport buttons, text displays and the LED panel, often letting the DAW
 * controller consume the event first. Several codes re-post themselves with sendMessageDelayed and
 * so act as timers for LED fading, channel blinking, repeated value adjustment, MIDI-learn
 * feedback and intro paging. All updates run on the handler's thread, and nothing is processed
 * while configuring is set.
 */





	
	
	/**
	 * playActive is recomputed from every stop (502) or play (503) transport message; blinkState
	 * flips on each 2048 tick so the flagged channels alternate.
	 */
	private boolean blinkState;
	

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
				if(msg.what < 10 && msg.what != 3 && msg.what != 5) onStatusMessage(msg.what);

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
                            functionHandler.onTrackSelected(chState, displayUpdated, lFlag);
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
                    		if(functionHandler != null && functionHandler.handleTransport(tpt, displayUpdated, lFlag)) return;
                    		// Stop (502) sets playActive while its state is 0; once stop is active,
                    		// slot 3 (play) is cleared so both are never marked running.
                    		if(tpt[0] == 502) {
                    			playActive = tpt[1] == 0;
                    			if(!playActive) ObjectTunnel.transportStates[3] = 0;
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
                    			// Play (503) marks playActive for any state above 0 and then clears
                    			// the stop slot in transportStates.
                    			playActive = tpt[1] > 0;
                    			if(playActive) ObjectTunnel.transportStates[2] = 0;
                                if(playButton == null) playButton = (TransportButton)findViewById(ViewIds.csf_play);
                                playButton.setButtonColor(tpt[1] == 1 ? colors[9] : colors[8]);
                    			playButton.applyState(tpt[1], -1);
                    			// For DAW type 5, an active play also forces the stop button back
                    			// to colors[8].
                    			if(playActive && functionHandler != null && functionHandler.getMode() == 5) {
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
                        		if (tpt[1] == 1) tb.setImageResource(Drawables.csf_record_1); else { tb.setImageResource(Drawables.csf_record_0); tb.setImageBitmap(ObjectTunnel.recordBitmap); }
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
                        		tb.applyState(tpt[1], transportCode(tpt[1]));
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
                    	if(fp[0] < 8) updateFader(fp);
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
                    		// The text is dropped when the controller consumes it (midiMapMode clear),
                    		// or when midiMapMode is set and yTarget is -1.
                    		if((!midiMapMode && functionHandler.handleText(0, disp.toString())) || (midiMapMode && yTarget == -1)) break;
                    		cachedText2 = disp.toString();
                    		for(i = 0; i < 8; i++) {
                    			// Channel i gets characters i*7 up to i*7+7; for a 20-character
                    			// text, channel 2 gets 14..20, and channel 3's start of 21 throws,
                    			// so it is blanked with seven spaces.
                    			try { channels[i].setLabelIfChanged(0, cachedText2.substring(i*7, i*7+Math.min(7, cachedText2.length()-i*7))); }
                    			catch(StringIndexOutOfBoundsException sio) { channels[i].setLabelIfChanged(0, "       "); }
                    			catch(Exception e) {}
                    		}
                    		break;
                    	}
                        disp = b.getCharSequence ("display_2");
                    	if(disp != null) {
                    		if((!midiMapMode && functionHandler.handleText(1, disp.toString())) || (midiMapMode && yTarget == -1)) break;
                    		cachedText3 = disp.toString();
                    		for(i = 0; i < 8; i++) {
                    			try { channels[i].setLabelIfChanged(1, cachedText3.substring(i*7, i*7+Math.min(7, cachedText3.length()-i*7))); }
                    			catch(StringIndexOutOfBoundsException sio) { channels[i].setLabelIfChanged(1, "       "); }
                    			catch(Exception e) { e.printStackTrace(); }
                    		}
                    		break;
                    	}
                    	disp = b.getCharSequence ("display_3");
                    	// The assignment text lights LED 1 when it contains a dot and turns the
                    	// LED off otherwise.
                    	if(disp != null && disp.length() > 0) {
                    		if(functionHandler.handleText(2, disp.toString())) break;
                            assignmentText.setText(disp.toString());
                    		if(disp.toString().indexOf(".") != -1) ledPanel.setLed(1, 1);
                    		else ledPanel.setLed(1, 0);
                    		break;
                    	}
                    	disp = b.getCharSequence ("display_4");
                    	if(disp != null) {
                    		// display_4 is only forwarded and its result ignored, so the clear
                    		// keys below are still checked in the same message.
                    		functionHandler.handleText(3, disp.toString());
                    	}
                    	if(b.getCharSequence("clear_upper") != null) {
                    		for(i = 0; i < 8; i++) {
                    			try { channels[i].setLabelIfChanged(0, "       "); } catch(Exception e) {}
                    		}
                    		break;
                    	}
                    	if(b.getCharSequence("clear_lower") != null) {
                    		for(i = 0; i < 8; i++) {
                    			try { channels[i].setLabelIfChanged(1, "       "); } catch(Exception e) {}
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
                        if(state != null && (msg.what == 7 || !functionHandler.handleStatus(state))) {
                    		if(msg.what == 7) {
                    			// A page state for the controller's current page makes state[0]
                    			// the default skin id.
                    			if(state[1] == getPage()) defaultSkinId = state[0];
                       			if(functionHandler.selectPage(state, false, false)) break;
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
                        if(functionHandler != null) functionHandler.handleLines(labelStrings, newMode); 
                        break; 
                    case 10:
                    	disp = b.getCharSequence("display_1");
                        if(disp != null) {
                        	// The upper line is blanked only while the upper display still
                        	// contains the given trimmed text, so outdated clear requests leave
                        	// newer text untouched.
                        	if(getViewText(ViewIds.upperDisplay).trim().indexOf(disp.toString().trim()) != -1) {
                        		for(i = 0; i < 8; i++) {
                        			try { channels[i].setLabelIfChanged(0, "       "); }catch(Exception e) { }
                        		}
                        	}
                        	break;
                        }
                        disp = b.getCharSequence("display_2");
                        if(disp != null) {
                        	if(getViewText(ViewIds.lowerDisplay).trim().indexOf(disp.toString().trim()) != -1) {
                               for(i = 0; i < 8; i++) {
                                	try { channels[i].setLabelIfChanged(1, "       "); }catch(Exception e) { }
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
	                    	channels[ch].dispatchMidi(mb);
	                    	break;
	                    }
	                    int[] np = b.getIntArray("nrpn");
	                    if(np != null) {
	                    	// np[0] selects the channel, np[1] and np[2] are passed through, and
	                    	// np[3] above 0 becomes the boolean flag.
	                    	channels[np[0]].updateFromMidi(np[1], np[2], np[3] > 0 ? true : false);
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
		    				keyboardSurface.setCommandState(402, 1);
	                        try {
	                            Thread.currentThread();
                            Thread.sleep(20);
	                        } catch(Exception ee) { }
		    				keyboardSurface.setCommandState(402, 0);
	                        try {
		                        Thread.currentThread();
	                            Thread.sleep(60);
	                        } catch(Exception ee) { }
		    				keyboardSurface.setCommandState(402, 1);
	                        try {
	                        	Thread.currentThread();
                            Thread.sleep(20);
	                        } catch(Exception ee) { }
		    				keyboardSurface.setCommandState(402, 0);
	    				} catch(Exception e) { }
	                    break;
	                case 65585:
	                	showNagDialog();
	                    break;
	                case 16416:
	                    channels[editChannel].setMIDINode(channels[editChannel].getMIDINode());
	                    String m = hexMixer ? DebugLog.formatBytes(editMidi, " ", true) : DebugLog.formatBytesRaw(editMidi, " ", true);
	                    // "MIDI learned:  " is split into two 7-character slices for channels 0
	                    // and 1, and the upper overlay of every other channel is cleared.
	                    for(i = 0; i < 2; i++) channels[i].setLabelText(0, "MIDI learned:  ".substring(i*7, (i+1)*7));
	                    for(i = 2; i < channels.length; i++) channels[i].setLabelText(0, null);
	                    // Up to three 7-character slices of the formatted bytes go to channels 0
	                    // to 2; a 20-character string gives 0..7, 7..14 and 14..20.
	                    for(i = 0; i < Math.min(m.length(), 3); i++) {
	                    	if(m.length() > i*7) channels[i].setLabelText(1, m.substring(i*7, Math.min((i+1)*7, m.length())));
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
	                		keyboardSurface.setChannelState(codes[0], 16, 1);
	                        try { 
	                            java.lang.Thread.currentThread(); 
	                            java.lang.Thread.sleep(100); 
	                        } catch(InterruptedException ie) { }
	                		keyboardSurface.setChannelState(codes[0], 16, 0);
	                	}
	                	break;
	                case 2160:
	                case 2161:
	                	String label = b.getString("display");
	                	if(label != null) {
		                	// Labels longer than 56 characters are cut to their first 56.
		                	label = label.length() > 56 ? label.substring(0, 56) : label;
	                		if(msg.what == 2160) upperTextView.setText(label);
	                		else lowerTextView.setText(label);
	                	}
	                	break;
	                case MSG_DISPLAY_TEXT:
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
	                	if(touchState == 0) break;
	                	blinkState = !blinkState;
	                	for(i = 0; i < channels.length; i++) {
	                		if((touchState & 1 << i) != 0) channels[i].setHoldLights(blinkState);
	                	}
	                	Message next = Message.obtain();
	                	next.what = 2048;
	                	handler.sendMessageDelayed(next, 750);
	                	break;
	                }
	                // A single flash: the flagged channels are highlighted, and 200 ms later code
	                // 2050 runs with the same bundle.
	                case 2049: {
	                	if(touchState == 0) break;
	                	for(i = 0; i < channels.length; i++) {
	                		if((touchState & 1 << i) != 0) channels[i].setHoldLights(true);
	                	}
	                	Message off = Message.obtain();
	                	off.what = 2050;
	                	off.setData(b);
	                	handler.sendMessageDelayed(off, 200);
	                	break;
	                }
	                case 2050:
	                	if(touchState == 0) break;
	                	for(i = 0; i < channels.length; i++) {
	                		int bit = 1 << i;
	                		if((touchState & bit) != 0) {
	                			channels[i].setHoldLights(false);
	                			// Each flagged channel is restored with the bundle's osf value and
	                			// its bit cleared, which also stops a running 2048 blink for it.
	                			channels[i].setChannelActive(b.getInt("osf"), false);
	                			touchState &= ~bit;
	                		}
	                	}
	                	break;
	                case 288:
	                	functionHandler.onInit();
	                	// An assignment display reading "NC" is cleared when the assignment is
	                	// reset.
	                	if(getViewText(ViewIds.csf_assign).equals("NC")) setDisplayText(ViewIds.csf_assign, ""); 
	                	setChannelState(-1, 317, false);
	                	break;
                    case 8452:
                    	disableMidiRelay();
                    	break;
                    case 8448:
                    	showNagDialog();
                    	break;
                    case 8449:
                       	clearPendingMessages();
                    	break;
                    case 8450:
                    	leaveTdawMode();
                    	break;
	                case 8459:
	                	disableComputerKeys();
	                	break;
	    			case 65536:
	    				// InitTask runs on its own thread, so the handler thread is not blocked
	    				// while it works.
	    				new Thread(new DawInitTask()).start();
	    				break;
    				case 65574:
                		final int hit = msg.getData().getInt("hit");
                    	// The pad index is split into column hit%8 and row hit/8, so hit 11
                    	// selects column 3, row 1.
                    	try { showChannelTitleDialog(hit%8, hit/8); } catch(Exception e) { e.printStackTrace(); }
                    	break;
                }
			} catch(Exception e) { e.printStackTrace(); }
		}
		
	}
		
}

/*
 * Turns a control surface's keys, page changes and incoming DAW text into remote-protocol messages
 * and display updates for Cakewalk. isConnected pings until ObjectTunnel reports a connection,
 * then pulses a fixed series of params and commands to request the first pages. Incoming text goes
 * through handleText and handleNames, which parse label rows, detect the selected track kind, and
 * set upperLevel and placeholder; refreshDisplay then picks which label row feeds handleDeviceList
 * on the current page. handleKey, handleTriple and handleSwitch send setParam, setCommandState,
 * setInput and channel messages, sharing layout, pendingValue, touchFlags and editMode with the
 * text handlers. Most messages are sent as a 1 followed by a 0, forming a press and a release.
 */
package de.rennotro.cs;

import app.device.protocol.DeviceController;

/**
 * Maps a control surface onto Cakewalk's remote protocol. Page ids 200–205 are the mixer pages and
 * 425, 429 and 430 are the instrument pages; touchFlags cycles 0 -> 1 -> 2 -> 0 and indexes
 * faderIds and knobIds.
 */
class CakewalkSurface extends DawMapper
{
	/**
	 * Set by handleText to the text after "Plugin: " when the selected strip parses as kind 0, or
	 * null when that marker is absent; selectPage falls back to "Plugin" while it is null.
	 */
	private String pluginName;
	/**
	 * Last kind stored from parseTrackKind: 0 track, 1 bus, 2 master. It starts at 0. handleKey
	 * uses it to choose the instrument page (0 gives 429, 1 gives 430, anything else 425), and any
	 * value above 0 paints the instr LED with colour 10.
	 */
	private int trackType;
	
	/**
	 * Time of the last completed connect sequence. It stays 0 until isConnected succeeds, and
	 * handleText only re-requests the pan page within 2000 ms of it.
	 */
	private long ts;
	/**
	 * Captured on press from transportStates[3]; on release it decides whether to send the 503
	 * pulse that matches the 502 pulse sent on press.
	 */
	private boolean automationWrite;
	/**
	 * Set when handlePage receives page 400 with a value above 0. It gates keys 302 and 303 in
	 * handleKey and the label pushes in handleText.
	 */
	private boolean editMode;
	
	/**
	 * Raised when handleText reads a track, bus or master header line. The next non-header line on
	 * text index 0 runs refreshDisplay once and clears it.
	 */
	private boolean refresh;
	/**
	 * Set from text index 2: true when that text contains '.', and in handleText also true when
	 * the text contains "F1". It chooses the label row and base index used for display updates.
	 */
	private boolean upperLevel;
	
	CakewalkSurface(DeviceController dev, ControlSurface cs)
	{
		super(dev, cs);
		
		dawName = "Cakewalk";
		mode = 4;
		
		// The order matters: handleKey maps pan, eq, send, plugin, instr, track to indexes
		// 0..5, and refreshLeds colours pageIds[i] for encoderIds[i], so both arrays must keep the
		// same order.
		encoderIds = new int[]{202, 204, 201, 203, 429, 200};
		// handlePage accepts 423 and 424 without passing them to the base class.
		buttonIds = new int[]{423, 424};
		// Indexed by touchFlags (0..2) as a colour index for getColor, paired with the drawable at
		// the same index in faderIds.
		knobIds = new int[]{8, 9, 9, 9, 9};
		faderIds = new int[]{Drawables.off_0, Drawables.arm_1, Drawables.write_1};
		
		labelTable = new String[][]{
				{"SMPTE", "Name", "Flip", "Edit"},
				{"Trk/Bus", "Send", "Pan", "Plugin", "EQ", "Dyn"},
				{"F1/Cut", "F2/Copy", "F3/Paste", "F4/Del.", "F5/Space", "F6/Alt", "F7/Tab", "F8/Back"},
				{"L_ Page", "Page _R", "L_ Bank ", " Bank _R"},
				{"New Audio", "New Midi", "Fit Tr.", "Fit Pr.", "OK", "Cancel", "Next Win", "Close Win"},
				{"M1", "M2", "Read", "Snapshot", "Track", "Aux", "Main"},
				{"M3", "M4", "Disarm", "Offset", "Save", "Undo", "Redo"},
				{"L_ Mark _R", "L_ Loop _R", "L_ Sel _R", "L_Punch_R", "Jog", "Loop", "Home"}};
		
		// Mirrors labelTable row by row and entry by entry (4, 6, 8, 4, 8, 7, 7, 7 entries), so a
		// caption added to one table needs an entry at the same place in the other.
		groupTable = new int[][]{{1,1,2,2},{0,0,0,0,0,0},{2,2,2,2,2,2,2,2},
				{0,0,0,0},{2,2,2,2,0,0,2,2},{0,0,2,2,1,1,1},{0,0,2,2,0,0,0},{1,1,1,1,2,1,1}};
		
		
		lockableIds = new int[]{ViewIds.csf_shift, ViewIds.csf_alt, ViewIds.csf_control, ViewIds.csf_option};
	}
	
	/**
	 * Picks which stored label row feeds handleDeviceList for the current page. It runs from
	 * handleText, once after a header line and at the end of every text index 2 update. Pages not
	 * listed leave the display unchanged.
	 */
	private void refreshDisplay()
	{
		switch(surface.getPage()) 
		{
		case 429: // instrument panels
		case 430:
			surface.handleDeviceList(0, null, surface.getLabelRow(4), layout);
			break;
		case 425: // instr
		case 200: // track
		case 201: // send
		case 205: // dyn
		case 202: // pan
		case 203: // plugin
			if(!upperLevel)
			{
				surface.setRowLabels(0, surface.getLabelRow(4), -1);
				// layout is the selected channel within the bank, so row 4 must hold at least
				// layout + 1 entries.
				surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(4)[layout]);
				
				// Row 4 counts as filled only when its first two labels are non-empty; otherwise
				// row 0 is listed.
				if(surface.getLabelRow(4)[0].length() > 0 && surface.getLabelRow(4)[1].length() > 0)
					surface.handleDeviceList(this.getBaseIndex(), null, surface.getLabelRow(4), layout);
			
				else
					surface.handleDeviceList(this.getBaseIndex(), null, surface.getLabelRow(0), layout);
			}
			else surface.handleDeviceList(0, null, surface.getLabelRow(4), layout);
			break;
		case 204: // eq
			// placeholder contains "F1" exactly when handleText switched shift mode on, and while
			// it does the EQ list is left alone.
			if(this.placeholder.indexOf("F1") != -1) return;
			
			if(!upperLevel)
				surface.handleDeviceList(0, null, surface.getLabelRow(5), layout);
			
			else surface.handleDeviceList(0, null, surface.getLabelRow(4), layout);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Commands not named here are always allowed. The others are checked against a named feature;
	 * for example csf_cancel and csf_enter share "Undo functionality", and the four automation
	 * modes share "Automation".
	 */
	@Override
	protected boolean checkAllowed(int cmd, int on_off)
	{
		if(cmd == ViewIds.csf_track
				|| cmd == ViewIds.csf_plugin
				|| cmd == ViewIds.csf_instr) return surface.canUseFeature("Editor", on_off);
		
		else if(cmd == ViewIds.csf_group) return surface.canUseFeature("Save functionality", on_off);
		
		else if(cmd == ViewIds.csf_cancel
				|| cmd == ViewIds.csf_enter) return surface.canUseFeature("Undo functionality", on_off);
		
		else if(cmd == ViewIds.csf_read
				|| cmd == ViewIds.csf_write
				|| cmd == ViewIds.csf_touch
				|| cmd == ViewIds.csf_latch) return surface.canUseFeature("Automation", on_off);
		
		return true;
	}
	
	/**
	 * id 0 steps the selected channel by val, id -1 sends a bank input and id 1 sends inputs 312
	 * or 313; data is 1 on press and 0 on release. Any exception returns false.
	 */
	@Override
	boolean handleTriple(int id, int val, int data)
	{	
		try
		{
			switch(id)
			{
			// step the selected channel, wrapping around at the bank edges
			case 0:
				// Inside the bank the step stays local: layout 3 with val -1 calls setButtonState
				// for channel 2, and only on release. The press returns true and sends nothing.
				if(val < 0 && layout > 0 || val > 0 && layout < 7)
				{
					if(data == 0) setButtonState(layout + val, false);
					return true;
				}
				
				else if(data == 1)
				{
					// A wrap that is still waiting for its label row blocks a second one.
					if(pendingValue >= 0) return false;
					// The selection wraps to the far edge of the next bank. For example, layout 7
					// stepping +1 gives pendingValue 0, then a bank press and release.
					// handleText applies pendingValue once the new label row arrives.
					pendingValue = layout == 7 ? 0 : 7;
					
					// Press then release of the bank input, in the direction of val; pendingValue
					// is already set, so the -1 case keeps it.
					handleTriple(-1, val, 1);
					handleTriple(-1, val, 0);
				}
				
				return true;
				
			case -1:
				// A plain bank press with no wrap pending remembers the current channel. For
				// example, layout 5 gives pendingValue 5, and handleText puts the selection back
				// on channel 5 of the new bank.
				if(data == 1 && pendingValue < 0) 
					pendingValue = layout;
				
				device.setInput(val < 0 ? 310 : 311, data);
				return true;
			
			case 1:
				device.setInput(val < 0 ? 312 : 313, data);
				return true;
				
			default:
				return false;
			}
		}
		catch(Exception e){return false;}
	}
	
	/**
	 * pg_id[0] is the page and pg_id[1] its state. Each known page lights its LED, using the _1
	 * drawable when the state is exactly 1 (pan when at least 1), and on a state above 0 it
	 * switches the surface mode and shows a title. Unknown ids still return true; surfaceMode 6
	 * and exceptions return false.
	 */
	@Override
	boolean selectPage(int[] pg_id, boolean DAWSetResponse, boolean commit)
	{
		if(surfaceMode == 6) return false;
		
		try
		{
			switch(pg_id[0])
			{
			case 200:
				surface.setLed(ViewIds.page_track, (pg_id[1] == 1 ? Drawables.track_1 : Drawables.track_0), pg_id[1]);
				if(pg_id[1] > 0)
				{
					surface.setMode(200);
					surface.setDisplayText(ViewIds.pNameDisplay, "Ch.Strip");
				}
				break;
				
			case 201:
				surface.setLed(ViewIds.page_send, (pg_id[1] == 1 ? Drawables.send_1 : Drawables.send_0), pg_id[1]);
				if(pg_id[1] > 0)
				{
					surface.setDisplayText(ViewIds.pNameDisplay, "Aux Send");
					surface.setMode(201);
				}
				break;
				
			case 202:
				surface.setLed(ViewIds.page_pan, (pg_id[1] >= 1? Drawables.pan_1 : Drawables.pan_0), pg_id[1]);
				if(pg_id[1] > 0)
				{
					surface.setMode(202);
					surface.setDisplayText(ViewIds.pNameDisplay, "Pan");
					
					// Lists track names starting at 4 when the selected channel is in the upper
					// half (4..7), else at 0, matching getBaseIndex on the pan page.
					surface.handleDeviceList(layout > 3 ? 4 : 0, ObjectTunnel.getTrackNames(true), null, layout);
				}
				break;
				
			case 203:
				surface.setLed(ViewIds.page_plugin, (pg_id[1] == 1 ? Drawables.plugin_1 : Drawables.plugin_0), pg_id[1]);
				if(pg_id[1] > 0)
				{
					surface.setDisplayText(ViewIds.pNameDisplay, pluginName != null ?  pluginName : "Plugin");
					surface.setMode(203);
				}
				break;
				
			case 425: 
				surface.setLed(ViewIds.page_instr, pg_id[1] == 1 ? Drawables.instr_1 : Drawables.instr_0, pg_id[1]);
				if(pg_id[1] > 0) surface.setMode(425);
				break;
				
			case 429: 
				// Pages 429 and 430 share the instr LED and always use instr_0; only the colour
				// changes, 10 when the state is 1 and 8 otherwise.
				surface.setLed(ViewIds.page_instr, Drawables.instr_0, surface.getLedValue(pg_id[1] == 1 ? 10 : 8));
				if(pg_id[1] > 0) surface.setMode(429);
				break;
				
			case 430: 
				surface.setLed(ViewIds.page_instr, Drawables.instr_0, surface.getLedValue(pg_id[1] == 1 ? 10 : 8));
				if(pg_id[1] > 0) surface.setMode(430);
				break;
		
			case 204:
				if(pg_id[1] > 0)
				{
					surface.setMode(204);
					surface.setDisplayText(ViewIds.pNameDisplay, "Chan.EQ");
				}
				surface.setLed(ViewIds.page_eq, (pg_id[1] == 1 ? Drawables.eq_1 : Drawables.eq_0), pg_id[1]);
				break;
				
			case 205:
				// The dynamics page reuses the plugin LED.
				surface.setLed(ViewIds.page_plugin, (pg_id[1] == 1 ? Drawables.plugin_1 : Drawables.plugin_0), pg_id[1]);
				if(pg_id[1] > 0)
				{
					surface.setDisplayText(ViewIds.pNameDisplay, "Dynamics");
					surface.setMode(205);
					surface.onDeviceMoved(-1, 0);
				}
				break;
				
			default: break;
			}
			
			return true;
		}
		catch(Exception e){return false;}
	}
	
	/**
	 * First channel shown in the device list. It is 0 when flagY is set or when not on the pan
	 * page; on pan, layout is rounded down to a multiple of 4, so layout 6 gives 4 and layout 3
	 * gives 0.
	 */
	@Override
	int getBaseIndex() {return flagY ? 0 : surface.getPage() == 202 ? (layout/4)*4 : 0;}
		
	@Override
	protected boolean runPulseSequence(int id) 
	{
		// Ids 0..6 map to commands 428, 431, 432, 415, 416, 411 and 412, each sent as 1 then 0.
		// Other ids send nothing, send failures are ignored, and the result is always true.
		switch(id)
		{
		case 0:
			try
			{
				device.setCommandState(428, 1);
				device.setCommandState(428, 0);
			}
			catch(Exception e){}
			break;
		case 1:
			try
			{
				device.setCommandState(431, 1);
				device.setCommandState(431, 0);
			}
			catch(Exception e){}
			break;
		
		case 2:
			try
			{
				device.setCommandState(432, 1);
				device.setCommandState(432, 0);
			}
			catch(Exception e){}
			break;
		
		case 3:
			try
			{
				device.setCommandState(415, 1);
				device.setCommandState(415, 0);
			}
			catch(Exception e){}	
			break;
		
		case 4:
			try
			{
				device.setCommandState(416, 1);
				device.setCommandState(416, 0);
			}
			catch(Exception e){}	
			break;
		
		case 5:
			try
			{
				device.setCommandState(411, 1);
				device.setCommandState(411, 0);
			}
			catch(Exception e){}	
			break;
			
		case 6:
			try
			{
				device.setCommandState(412, 1);
				device.setCommandState(412, 0);
			}
			catch(Exception e){}	
			break;
		}
		
		return true;
	}
	
	@Override
	protected void resyncPage(int level)
	{
		// Only level 2 resyncs. Off the pan page, param 202 is pulsed and the thread waits 100 ms;
		// at upper level it is pulsed again, so both steps can run and give two pulses.
		if(level != 2) return;
		
		try
		{
			if(surface.getPage() != 202)
			{
				device.setParam(202, 1);
				// Blocks the calling thread for the 20 ms gap between press and release.
				try{Thread.currentThread().sleep(20);} catch(InterruptedException in){}
				device.setParam(202, 0);
				try{Thread.currentThread().sleep(100);} catch(InterruptedException in){}
			}
			
			if(upperLevel)
			{
				device.setParam(202, 1);
				try{Thread.currentThread().sleep(20);} catch(InterruptedException in){}
				device.setParam(202, 0);
			}
		}
		catch(Exception e){}
	}
	
	@Override
	boolean isConnected()
	{
		// Returns false with no device, after a timeout (with an alert), or when any send throws.
		if(device == null) return false;
		
		int cnt = 0, on_off = 0;
		
		try
		{
			// ping until the DAW answers, give up after about 15 seconds
			while(!ObjectTunnel.connected)
			{	
				// The first argument alternates 0, 1, 0, 1 over the rounds: on_off starts at 0 and
				// is reset from the parity of cnt after each send.
				device.setChannelState(on_off == 1?1:0, 8, 1);
				device.setChannelState(on_off == 1?1:0, 8, 0);
				
				if(cnt % 2 == 0) on_off = 1;
				else on_off = 0;
				try{Thread.sleep(500);} catch(InterruptedException ie){}
				// Leaving with cnt at 31 is what the check below reads as a timeout, even if the
				// connection arrived during that last round.
				if(++cnt > 30) break;
			}

		}
		catch(Exception e){return false;}
		
		if(cnt > 30) 
		{
			surface.showAlert("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
			return false;
		}
		
		
		try
		{
			// Opening sequence: param 205, then 202, input 311, commands 430 and 425, then the
			// record pulse. Each is held 20 ms and followed by a 50 ms settle. Input 311 is the
			// same one handleTriple sends for a bank step with a positive val.
			device.setParam(205, 1);
			try{Thread.sleep(20);} catch(InterruptedException ie){}
			device.setParam(205, 0);
			try{Thread.sleep(50);} catch(InterruptedException ie){}
			device.setParam(202, 1);
			try{Thread.sleep(20);} catch(InterruptedException ie){}
			device.setParam(202, 0);
			
			device.setInput(311, 1);
			try{Thread.sleep(20);} catch(InterruptedException ie){}
			device.setInput(311, 0);
			try{Thread.sleep(50);} catch(InterruptedException ie){}
			
			device.setCommandState(430, 1);
			try{Thread.sleep(20);} catch(InterruptedException ie){}
			device.setCommandState(430, 0);
			try{Thread.sleep(50);} catch(InterruptedException ie){}
			
			device.setCommandState(425, 1);
			try{Thread.sleep(20);} catch(InterruptedException ie){}
			device.setCommandState(425, 0);
			try{Thread.sleep(50);} catch(InterruptedException ie){}
		
			pulseRecordMode(419);
			
			if(upperLevel || surface.getPage() != 202) // re-request the pan page
			{
				device.setParam(202, 1);
				try{Thread.sleep(20);} catch(InterruptedException ie){}
				device.setParam(202, 0);
			}
			
			try{Thread.sleep(100);} catch(InterruptedException ie){}
			
			// Starts the 2000 ms window that handleText checks.
			ts= System.currentTimeMillis();
		}
		catch(Exception e){return false;}
		
		return true;	
	}
	
	protected boolean pulseRecordMode(int chan)
	{
		// With surfaceMode 2 it reports success without sending; otherwise it sends 310 as 1 then
		// 0 through sendTimedCommand with 419.
		if(device == null) return false;
		if(surfaceMode == 2) return true;
		
		device.sendTimedCommand(310, 1, 419);
		device.sendTimedCommand(310, 0, 419);
		
		return true;
	}
	
	// cycles through the instrument pages 425 -> 429 -> 430 -> 425
	protected boolean routeInstrumentPage(int val)
	{
		// On a press (val 1) the next instrument page id is sent, so on page 429 the call sends
		// setParam(430, 1).
		int state = 0;
		
		if(surface.getPage() == 425
				|| surface.getPage() == 429
				|| surface.getPage() == 430)
		{
			if(val == 1)
			{
				if(surface.getPage() == 425) state = 429;
				else if(surface.getPage() == 429) state = 430;
				else if(surface.getPage() == 430) state = 425;
			}
			
			device.setParam(state, val);
		}
		
		else device.setParam(surface.getPage(), val);
	
		return true;
	}
	
	@Override
	protected boolean handleSwitch(int index, boolean shift, int method)
	{
		// surfaceMode 6 blocks switches; every other path returns true.
		if(surfaceMode == 6) return false;

		if(!shift)
		{
			try
			{
				// On the EQ page with port 1 enabled, a shifted method 0 sets command 422 to 1 and
				// an unshifted method 1 sets it back to 0.
				if(method == 1 && surface.getPage() == 204 && surface.isPortEnabled(1))
				{
					device.setCommandState(422, 0);
				}
			}
			catch(Exception e){}
		}
		
		else
		{	
			if(method == 0)
			{			
				try
				{
					// Kept in its own try so a failed read does not skip the page-name and 422
					// steps below.
					label = surface.getViewText(ViewIds.valueDisplay);
				}
				catch(Exception ie){}
				
				try
				{
					if(surface.getPage() != 202)
					{
						// Off the pan page, the touched encoder's text becomes the page name.
						surface.setDisplayText(ViewIds.pNameDisplay, surface.getEncoder(index).getText());
					}

					if(surface.getPage() == 204 && surface.isPortEnabled(1))
					{
						device.setCommandState(422, 1);
					}
				}
				catch(Exception e){}
			}
			
			else if(method == 1)
			{
				setButtonState(index, false);
			}
			
			else if(method == 2)
			{
				surface.onDeviceMoved(-1,0);
				surface.pressButton(index, true);
			}
		}
		
		
		return true;
	}
	
	@Override
	boolean handlePage(int[] val, boolean DAWSetResponse, boolean commit)
	{	
		try
		{
			// Handles pages 317, 400, 426, 510, 423 and 424 here. Anything else, a 426 that is not
			// a committed release, and any exception go to the base class.
			int p = val[0];
			
			if(p == 317)
			{
				// Only value 2 is turned into a 20 ms press/release of 317; other values return
				// false without reaching the base class.
				if(val[1] == 2)
				{
					device.setCommandState(317, 1);
					try{Thread.currentThread().sleep(20);} catch(InterruptedException ie){}
					device.setCommandState(317, 0);
					return true;
				}
				
				else return false;
			}
			
			else if(p == 400)
			{
				editMode = val[1] > 0;
				
				if(surfaceMode == 0) 
				{
					// In surfaceMode 0 the assignment display background uses colour 3 when the
					// state is 1 and 8 otherwise.
					surface.setViewBackground(ViewIds.assignmentDisplay, surface.getLedValue(val[1] == 1 ? 3 : 8));
					surface.setDeviceFlag(1, false);
				}
				return true;
			}
			
			else if(p == 426)
			{
				// A committed release resets the automation cycle to off and redraws its LED: the
				// mix LED in surfaceMode 0, the floating panel's fa3 button otherwise.
				if(val[1] <= 0 && commit)
				{
					touchFlags = 0;
					if(surfaceMode == 0)
						surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
					
					else if(midiActivity != null && midiActivity.getFloatingPanel() != null)
						midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
					
					return true;
				}
			}
			
			else if(p == 510)
			{
				// In surfaceMode 1 the state goes to the loop button; in modes 3 and 4 the fa3 LED
				// is redrawn for the current touchFlags. It returns true even without
				// midiActivity.
				if(midiActivity != null)
				{
					if(surfaceMode == 1) 
						midiActivity.setButtonStyle(ViewIds.tp_loop, -1, val[1]);	
					
					else if((surfaceMode == 3 || surfaceMode == 4) && midiActivity.getFloatingPanel() != null) 
						midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
				}
				return true;
			}
			
			else if(p == 423 || p == 424) return true;
		}
		catch(Exception e){}
		
		return super.handlePage(val, DAWSetResponse, commit);
	}
	
	@Override
	protected void refreshLeds(int op, boolean on)
	{
		try
		{
			// op 1 redraws the mix LED for the current automation step; op 2 recolours the page
			// LEDs; any other op does nothing.
			if(op == 1) surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
			
			else if(op == 2) 
			{
				// For each slot i the current page gets colour 9. On pages below 425 the other
				// slots get 8; on instrument pages they are left as they are, except the previous
				// page's slot, which gets 9. For example, on page 204 slot 1 (eq) gets 9 and the
				// rest get 8.
				for(int i = 0; i < encoderIds.length; i++)
				{
					if(surface.getPage() == encoderIds[i]) surface.setLed(pageIds[i], -1, surface.getLedValue(9));
					else if(surface.getPage() < 425) surface.setLed(pageIds[i], -1, surface.getLedValue(8));
					
					if(surface.getPage() >= 425 && surface.getPreviousPage() != 0 && surface.getPreviousPage() == encoderIds[i])
						surface.setLed(pageIds[i], -1, surface.getLedValue(9));
				}
				
				// Bus and master strips keep the instr LED at colour 10.
				if(trackType > 0) surface.setLed(ViewIds.page_instr, Drawables.instr_0, surface.getLedValue(10));
			}
		}
		catch(Exception e){}
	}
	
	
	
	/**
	 * p is the key and val 1 on press, 0 on release; instant and foot pick variants. true means
	 * handled, false passes the key on, and exceptions give false.
	 */
	@Override
	boolean handleKey(int p, int val, boolean instant, boolean foot)
	{
		try
		{
			if(p == 302)
			{
				// Keys 302 and 303 work only in edit mode with port 8 disabled; foot selects 313
				// or 312 instead of 311 or 310.
				if(surface.isPortEnabled(8)) return false;
				if(editMode)
				{
					if(instant) 
						device.sendTimedCommand(foot ? 313 : 311, val, 419);
					
					else device.setCommandState(foot ? 313 : 311, val);
				}
				
				else return false;
			}
			
			else if(p == 303)
			{
				if(surface.isPortEnabled(8)) return false;
				if(editMode)
				{
					if(instant) 
						device.sendTimedCommand(foot ? 312 : 310, val, 419);
					
					else device.setCommandState(foot ? 312 : 310, val);
				}
				
				else return false;
			}
			
			else if(p == 304)
			{
				// Command 400 is the same number handlePage reads back to set editMode.
				if(instant)
					device.setCommandState(400, val);
				
				else return false;
			}
			
			// solo
			else if(p == ViewIds.solo)
			{
				// Channel message type 2 is sent to the selected channel.
				if(instant)
					device.sendTimedChannel(layout, 2, val, 422);
				
				else return false;
			}
			
			// mute
			else if(p == ViewIds.mute)
			{
				if(instant)
					device.sendTimedChannel(layout, 4, val, 422);
				
				return false;
			}
			
			else if(p == ViewIds.mix || p == ViewIds.fa2)
			{
				if(!foot)
				{
					// Only a press flips surfaceToggle, so the press and its release go to the
					// same command. For example, with the toggle false a press sends 404 = 1 and
					// the release sends 404 = 0.
					if(val == 1) surfaceToggle = !surfaceToggle;
					
					if(surfaceToggle)
						device.setCommandState(404, val);
					else device.setCommandState(403, val);
				}
				
				else
				{
					// A refused feature consumes the key without sending.
					if(!checkFeature("Automation", val)) return true;
					
					if(!instant)
					{
						// Foot automation cycle: off (0), then arm (1), then write (2), then back
						// to off. Modes 0 and 2 hold 419 and the strip's channel state 1 across
						// press and release, and advance touchFlags on release.
						if(touchFlags == 0 || touchFlags == 2) 
						{
							if(val == 1)
							{
								automationWrite = ObjectTunnel.transportStates[3] == 1;
								if(automationWrite)
								{
									device.setChannelOn(502, 1);
									device.setChannelOn(502, 0);
								}
								
								device.setCommandState(419, 1);
								device.setChannelState(layout, 1, val);
							}
							else if(val == 0) 
							{		
								device.setChannelState(layout, 1, val);
								device.setCommandState(419, 0);
								
								touchFlags = touchFlags == 0 ? 1 : 0;
								surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
						
								if(automationWrite)
								{
									device.setChannelOn(503, 1);
									device.setChannelOn(503, 0);
								}
							}
						}
						
						else if(touchFlags == 1)
						{
							// In arm mode the key sends 504 with 419 held; the release moves to
							// write mode and shows its LED.
							device.sendTimedCommand(504, val, 419);
							if(val == 0)
							{
								surface.setLed(ViewIds.mix, faderIds[2], surface.getLedValue(knobIds[2]));
								touchFlags = 2;
							}
						}
					}
					
					else device.setCommandState(423, val);
				}
			}
			
			// arm
			else if(p == ViewIds.arm)
			{
				// Arm uses channel message type 1 on the selected channel, only for a non-foot
				// instant key.
				if(!foot && instant)
					device.sendTimedChannel(layout, 1, val, 422);
				
				else return false;
			}
			
			// rec
			else if(p == ViewIds.rec)
			{			
				if(instant)
				{
					if(!checkFeature("Automation", val)) return true;
					// Record is gated by the automation feature before command 424 is sent.
					device.setCommandState(424, val);
				}
				else return false;	
			}
			
			// pages
			else if(p == ViewIds.page_plugin
					|| p == ViewIds.page_instr
					|| p == ViewIds.page_eq
					|| p == ViewIds.page_pan
					|| p == ViewIds.page_send
					|| p == ViewIds.page_track)
			{
				
				// Only a press picks the target. Keys map to encoderIds slots pan 0, eq 1, send 2,
				// plugin 3, instr 4, track 5, so eq targets encoderIds[1] = 204.
				if(val == 1)	
				{
					int ix = 0;
					
					if(p == ViewIds.page_eq) ix = 1;
					else if(p == ViewIds.page_send) ix = 2;
					else if(p == ViewIds.page_plugin) ix = 3;
					else if(p == ViewIds.page_instr) ix = 4;
					else if(p == ViewIds.page_track) ix = 5;
					
					surface.setTargetPage(encoderIds[ix]);
					
					// In edit mode, pulses command 400 before a pan or instrument page is
					// requested.
					if(editMode && (surface.getTargetPage() == 202 || surface.getTargetPage() == 429))
					{
						device.setCommandState(400, 1);
						device.setCommandState(400, 0);
					}
				}
				
				// Already on an instrument page, the key cycles to the next one and stops.
				// Otherwise the instrument target follows trackType: 0 gives 429, 1 gives 430, and
				// anything else 425.
				if(surface.getTargetPage() == 425 || surface.getTargetPage() == 429
						|| surface.getTargetPage() == 430)
				{
					if(surface.getPage() == 425 || surface.getPage() == 429
							|| surface.getPage() == 430)
					{
						routeInstrumentPage(val);
						return true;
					}
					
					surface.setTargetPage(trackType == 0 ? 429 
							: (trackType == 1 ? 430 : 425));
				}
				
				// plugin page with foot set switches to the dynamics page
				else if(surface.getTargetPage() == 203)
				{
					if(foot) surface.setTargetPage(205);
				}
				
				// A refused demo limit consumes the key.
				if(!surface.checkDemoLimit(surface.getTargetPage(), val)) return true;
				
				// Pressing the page already shown, or releasing while the previous page equals the
				// current one, resends through routeInstrumentPage, which cycles on instrument
				// pages and otherwise repeats the current page.
				if(surface.getPage() == surface.getTargetPage()
						&& (val != 0 || surface.getPreviousPage() == surface.getPage()))
				{	
					routeInstrumentPage(val);
					return true;
				}
				
				else if (val == 1)
				{
					// A press towards a different page resets the selected group and index and
					// records the current page as the last page.
					selectedGroup = 0;
					selectedIndex = 0;
					surface.setLastPage(surface.getPage());
					surface.setSelecting(false);
				}
				
				// The target page is sent unless this is a release with target 0, in which case
				// the current page is used.
				int i = val != 0 || surface.getTargetPage() != 0 ? surface.getTargetPage() :  surface.getPage();
				
				device.setParam(i, val);	
				
				if(val == 1)
				{
					surface.handleDeviceList(0, null, null, layout);
					surface.onDeviceMoved(-1, 0);
				}
					
				return true;
			}
			
			// locate left
			else if(p == ViewIds.tp_locl
					|| p == ViewIds.fa1 || p == ViewIds.ft1)
			{
				// Without foot, the press holds 507; the release pulses 500, releases 507 and then
				// pulses 507 once more. With foot, 500 is sent with 419 held.
				if(!foot)
				{
					if(val == 1)
						device.setCommandState(507, val);
					else
					{
						device.setCommandState(500, 1);
						device.setCommandState(500, 0);
		
						device.setCommandState(507, 0);
						device.setCommandState(507, 1);
						device.setCommandState(507, 0);
					}
				}
				
				else
				{
					device.sendTimedCommand(500, val, 419);
				}
			}
			
			// locate right
			else if(p == ViewIds.tp_locr
					|| p == ViewIds.fa4|| p == ViewIds.ft5)
			{
				// Same sequence as locate left, with 501 in place of 500.
				if(!foot)
				{
					if(val == 1)
						device.setCommandState(507, val);
					else
					{
						device.setCommandState(501, 1);
						device.setCommandState(501, 0);
		
						device.setCommandState(507, 0);
						device.setCommandState(507, 1);
						device.setCommandState(507, 0);
					}
				}
				
				else
				{
					device.sendTimedCommand(501, val, 419);
				}
			}
			
			// IN
			else if(p == ViewIds.tp_in)
			{
				// Channel-on 500 is wrapped in command 508 (without foot) or 506 (with foot): the
				// command is set before the press and cleared after the release.
				if(!foot)
				{
					if(val == 1) device.setCommandState(508, 1);
					device.setChannelOn(500, val);
					if(val == 0) device.setCommandState(508, 0);
				}
				else
				{
					if(val == 1) device.setCommandState(506, 1);
					device.setChannelOn(500, val);
					if(val == 0) device.setCommandState(506, 0);	
				}
			}
			
			// OUT
			else if(p == ViewIds.tp_out)
			{
				// Same wrapping as IN, with channel-on 501.
				if(!foot)
				{
					if(val == 1) device.setCommandState(508, 1);
					device.setChannelOn(501, val);
					if(val == 0) device.setCommandState(508, 0);
				}
				else
				{
					if(val == 1) device.setCommandState(506, 1);
					device.setChannelOn(501, val);
					if(val == 0) device.setCommandState(506, 0);	
				}
			}
			
			else if(p == ViewIds.tp_bta)
			{
				if(foot)
				{
					// With foot, markers are gated by a feature; 419 then 506 are set on press and
					// cleared in reverse order on release around channel-on 500. Without foot,
					// command 414 follows the key.
					if(!checkFeature("Setting markers", val)) return true;
					if(val == 1) 
					{
						device.setCommandState(419, 1);
						device.setCommandState(506, 1);
					}
					device.setChannelOn(500, val);
					if(val == 0) 
					{
						device.setCommandState(506, 0);
						device.setCommandState(419, 0);
					}
				}
				else
				{
					device.setCommandState(414, val);	
				}
			}
			
			else if(p == ViewIds.tp_win)
			{		
				if(!foot)
				{
					// Same toggle between 404 and 403 as the mix key, for non-foot presses only.
					if(val == 1) surfaceToggle = !surfaceToggle;
					
					if(surfaceToggle) device.setCommandState(404, val);
					else device.setCommandState(403, val);
				}
				else return false;
			}
				
			else if(p == ViewIds.fa3)
			{				
				// Same off, arm, write cycle as the foot mix key, but without the automation
				// feature check, and the LED goes to the floating panel's fa3 button instead of
				// the mix LED.
				if(touchFlags == 0 || touchFlags == 2) 
				{	if(val == 1)
					{
						automationWrite = ObjectTunnel.transportStates[3] == 1;
						if(automationWrite)
						{
							device.setChannelOn(502, 1);
							device.setChannelOn(502, 0);
						}
						
						device.setCommandState(419, 1);
						device.setChannelState(layout, 1, val);
					}
					else if(val == 0) 
					{		
						device.setChannelState(layout, 1, val);
						device.setCommandState(419, 0);
						
						touchFlags = touchFlags == 0 ? 1 : 0;
						
						if(midiActivity != null && midiActivity.getFloatingPanel() != null) 
							midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);

						if(automationWrite)
						{
							device.setChannelOn(503, 1);
							device.setChannelOn(503, 0);
						}
					}
				}
				
				else if(touchFlags == 1)
				{
					device.sendTimedCommand(504, val, 419);
					if(val == 0)
					{
						if(midiActivity != null && midiActivity.getFloatingPanel() != null) 
							midiActivity.getFloatingPanel().onLed(ViewIds.fa3, surface.getLedValue(knobIds[2]), faderIds[2]);

						touchFlags = 2;
					}
				}
			}
			
			else if(p == ViewIds.bt_locl)
			{
				// Without instant, this follows locate left when foot is off and the foot IN
				// variant (506 around channel-on 500) when foot is on.
				if(!foot && !instant)
				{
					if(val == 1)
						device.setCommandState(507, val);
					else
					{
						device.setCommandState(500, 1);
						device.setCommandState(500, 0);
		
						device.setCommandState(507, 0);
						device.setCommandState(507, 1);
						device.setCommandState(507, 0);
					}
				}
				
				else if(foot && !instant)
				{
					if(val == 1) device.setCommandState(506, 1);
					device.setChannelOn(500, val);
					if(val == 0) device.setCommandState(506, 0);	
				}
				
				else if(instant && foot) return false;
			}
			
			else if(p == ViewIds.bt_locr)
			{
				// Mirrors bt_locl with 501 in place of 500.
				if(!foot && !instant)
				{
					if(val == 1)
						device.setCommandState(507, val);
					else
					{
						device.setCommandState(501, 1);
						device.setCommandState(501, 0);
		
						device.setCommandState(507, 0);
						device.setCommandState(507, 1);
						device.setCommandState(507, 0);
					}
				}
				
				else if(foot && !instant)
				{
					if(val == 1) device.setCommandState(506, 1);
					device.setChannelOn(501, val);
					if(val == 0) device.setCommandState(506, 0);	
				}
				
				else if(instant && foot) return false;
			}
			
			else return false;	
		}
		
		catch(Exception e){return false;}
		
		return true;
	}
	
	
	@Override
	protected boolean handleNames(int idx, boolean[] shift, String s)
	{
		// Always returns true. Index 0 fills the page names and label row 0 at lower level; index
		// 2 only updates upperLevel.
		switch(idx)
		{
		case 0:
			try{if(!upperLevel) 
				{	
					// Header-like lines are ignored: text starting with " Track", or containing ":
					// \"" or "%".
					if(s.indexOf(" Track") == 0
							|| s.indexOf(": \"") != -1
							|| s.indexOf("%") != -1) return true;
							
					for(int i = 0; i < 8; i++) 
					{
						// Slot i covers characters i*7 to i*7+6, so slot 2 is characters 14 to 20.
						// A short string throws only for the slots it cannot fill, and the earlier
						// slots keep their new text.
						try{pageNames[i] = s.substring(i*7, i*7 + 7).trim();} 
						catch(Exception e){e.printStackTrace();}
					}
					
					surface.parseLabels(0, s, -1);
				}} catch(Exception e){}
			break;
		
		case 2:
			try{upperLevel = s.indexOf(".") != -1;} catch(Exception e){}
			break;
				
		}
		
		return true;
	}
	
	int parseTrackKind(String value)
	{
		// Each keyword must start at index 0 or 1, which allows one leading character. Track also
		// needs ": \"", bus ": " and master ":". For example "Bus A: Out" gives 1. Null or fewer
		// than 3 characters gives -1.
		if(value == null || value.length() < 3) return -1;
		
		// track
		if(value.indexOf("Track") != -1 && value.indexOf("Track") <= 1
				&& value.trim().indexOf(": \"") != -1) return 0;
		
		// bus
		else if(value.indexOf("Bus") != -1 && value.indexOf(": ") != -1 && value.indexOf("Bus") <= 1) return 1;
		
		// master trk
		else if(value.indexOf("Master") != -1 && value.indexOf("Master") <= 1 && value.indexOf(":") != -1) return 2;
		
		return -1;
	}
	
	/**
	 * Status and transport data are never consumed here; both return false.
	 */
	@Override
	boolean handleStatus(int[] data) {return false;}
	@Override
	boolean handleTransport(int[] data, boolean DAWSetResponse, boolean commit) {return false;}
	
	@Override
	boolean onTrackSelected(int[] data, boolean DAWSetResponse, boolean commit)
	{		
		// Only when bit 8 of data[1] is set and data[2] is above 0 does data[0] become the
		// selected channel; lastIndex is reset so it is read again. The method always returns
		// false.
		if((data[1] & 8) != 0 && data[2] > 0)
		{
			layout = data[0];
			lastIndex = -1;
		}
		
		return false;
	}
	
	@Override
	boolean handleText(int idx, String s)
	{	
		// Index 0 carries labels or a track header, 1 the second label row (row 5), 2 the
		// assignment text. Handled text returns true; exceptions fall through to false.
		switch(idx)
		{
		case 0:
			try
			{	
				if(s.indexOf("Track") != -1 && s.indexOf(":") != -1)
				{
					// The number between "Track " and the first ':' becomes a zero-based index:
					// "Track 12: Bass" gives lastIndex 11.
					try{lastIndex = Integer.parseInt(s.substring(s.indexOf("Track ") + 6,
						s.indexOf(":")).trim()) - 1;} 
					catch(Exception e){e.printStackTrace();}
				}
						
				int kind = parseTrackKind(s);
				if(kind < 0)
				{	
					// Any non-header line is stored as label row 4.
					surface.parseLabels(4, s, -1);
					// A label line right after a header refreshes the display once.
					if(refresh) {refreshDisplay(); refresh = false;}
					else if(surface.getPage() == 202 && !upperLevel) 
					{
						surface.parseLabels(0, s, -1);
					}
					
					// Completes a bank wrap started in handleTriple by moving the
					// selection onto the new bank's labels.
					if(pendingValue >= 0)
					{
						surface.parseLabels(0, s, -1);
						surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[pendingValue]);
						surface.setSelectedIndex(pendingValue);
						layout = pendingValue;
						pendingValue = -1;
					}
					
					
					if(!upperLevel)
					{	
						if(surface.getSelectedPort() != -1)
						{	
							int offs = 0;
							if(active) offs = pendingId*7;
							else offs = (surface.getSelectedPort() != -1 ? surface.getSelectedPort() : layout)*7;
							// Shows one 7-character slot of the line; with selected port 2 and
							// active false, characters 14 to 20 are shown.
							surface.setDisplayText(ViewIds.valueDisplay, s.substring(offs, offs + 7));
						}
						
						// On the pan and instr pages the device list is rebuilt from row 0 at
						// getBaseIndex.
						if(surface.getPage() == 202
								|| surface.getPage() == 425)
							surface.handleDeviceList(getBaseIndex(), null, surface.getLabelRow(0), layout);
					}
					
					else if(editMode && (surface.getPage() == 204 
							|| surface.getPage() == 203
						|| surface.getPage() == 201
						|| surface.getPage() == 200
						|| surface.getPage() == 425)) 
					
						surface.handleDeviceList(0, null, surface.getLabelRow(4), layout);
					
					return true;
				}
			 
				else
				{
					trackType = kind;
					
					String tmp;
					try
					{
						// Bus and master names run from character 1 to the first ':'; track names
						// follow the last ':' with quotes removed. For example, " Track 3:
						// \"Vox\"" shows Vox.
						if(s.indexOf("Bus") != -1 || s.indexOf("Master") != -1)
							tmp = s.substring(1, s.indexOf(":")); 
						else
							tmp = s.substring(s.lastIndexOf(":") + 1);
						
						if(tmp.indexOf("\"") != -1) tmp = tmp.replace("\"", "");
						surface.setDisplayText(ViewIds.pNameDisplay, tmp.trim());
					}
					catch(Exception e)
					{	
					}
					
					// selected track's plugin name
					if(trackType == 0)
					{
						try
						{
							// Shown as the plugin page title in selectPage.
							pluginName = s.indexOf("Plugin: ") != -1 ? s.substring(s.indexOf("Plugin: ") + 8, s.trim().length()) : null;
						}
						catch(Exception e){}
					}
					
					// Off the instrument pages, a bus or master strip lights the instr LED with
					// colour 10.
					if(surface.getPage() != 425 && surface.getPage() != 429 && surface.getPage() != 430)
					{
						if(trackType > 0) surface.setLed(ViewIds.page_instr, Drawables.instr_0, surface.getLedValue(10));
					}
					
					refresh = true;
				}
			}
			catch(Exception e){}
			break;	
			
		case 1:
			try
			{
				// Row 5 is stored first. At upper level the value display shows a slot of it;
				// otherwise, in edit mode on the EQ, plugin and send pages, the device list shows
				// row 5.
				surface.parseLabels(5, s, -1);
				
				if(upperLevel)
				{	
					if(surface.getSelectedPort() != -1)
					{	
						int offs = 0;
						if(active) offs = pendingId*7;
						else offs = (surface.getSelectedPort() != -1 ? surface.getSelectedPort() : layout)*7;
						surface.setDisplayText(ViewIds.valueDisplay, s.substring(offs, offs + 7));
					}
				}
				
				else if(editMode && (surface.getPage() == 204 
						|| surface.getPage() == 203
						|| surface.getPage() == 201)) 
				
					surface.handleDeviceList(0, null, surface.getLabelRow(5), layout);
				
				return true;
			}
			catch(Exception e){}
			break;
			
		case 2:
			try
			{
				// Row 4 is read before this update, so the header test below uses the labels from
				// the previous index 0 line.
				String[] tmpLabels = surface.getLabelRow(4);
				try
				{
					boolean b = s.indexOf("F1") != -1;
					// "F1" in the text turns shift mode on with 4; without it, or on an exception,
					// shift mode is off with -1.
					surface.setShiftMode(b, b ? 4 : -1);
				}
				catch(Exception e)
				{
					surface.setShiftMode(false, -1);
				}
				
				if(s.indexOf(".") != -1) 
				{		
					// Text with a '.' is kept trimmed, lights panel LED 1 and sets upperLevel.
					placeholder = s.trim();
					surface.setPanelLed(1, 1);
					upperLevel = true;
					
					/* re-request the pan page shortly after connecting */
					if(ts != 0 && System.currentTimeMillis() - ts < 2000)
					{
						device.setParam(202, 1);
						try{Thread.sleep(20);} catch(InterruptedException ie){}
						device.setParam(202, 0);
					}
				}
				else 
				{		
					placeholder = s;
					surface.setPanelLed(1, 0);
					// Without a '.', upperLevel follows whether the text contains "F1".
					upperLevel = placeholder.indexOf("F1") != -1;
					
					// The first two row 4 labels are joined to test for a header. If they are not
					// a header and the surface is at lower level, the label at layout is shown and
					// row 4 is copied into row 0.
					int kind = parseTrackKind(tmpLabels[0] + tmpLabels[1]);
					if(kind < 0)
					{
						if(!upperLevel) 
						{
							surface.setDisplayText(ViewIds.trackNameDisplay, tmpLabels[layout]);
							surface.setRowLabels(0, tmpLabels, -1);
						}
						
						if(placeholder.equalsIgnoreCase("TR")
								|| placeholder.equalsIgnoreCase("PN")
								|| placeholder.equalsIgnoreCase("P1")
								|| placeholder.equalsIgnoreCase("E1")
								|| placeholder.equalsIgnoreCase("SE"))
						{
						}
								
					}
				}
				
				// Whichever branch ran, the assignment display shows the placeholder and the page
				// display is rebuilt.
				surface.setDisplayText(ViewIds.assignmentDisplay, placeholder);
				
				refreshDisplay();
				return true;
			}
			catch(Exception e){}
			
			break;
		}
				
		return false;
	}
	
	@Override
	protected CharSequence[] getOptions()
	{
		
		return new CharSequence[]{
				"Save", "Undo", "Redo", "Enter", "Cancel", 
				"New audio track", "New MIDI track"};
	}
	
	@Override
	float getScale() {return .765f;}
}

/*
 * Drives a control-surface protocol over a MIDI input and output pair. Incoming bytes go to a
 * protocol object, a DisplayProtocol or HuiProtocolDriver chosen by device ID or connection type.
 * The public set and send methods ask that object for packets and write them out through
 * writeBytes or writeFrames. The package-private fire methods relay events to every registered
 * DeviceListener. Startup needs both a source and an output. For non-HUI protocols, startup may
 * start a background thread that resends an init packet until connectionState is raised by
 * handleHostQuery or setControl.
 */
package app.device.protocol;

import android.os.NetworkOnMainThreadException;

import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiInputCallback;
import de.rennotro.nmj.MidiOutput;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.Vector;

public class DeviceController implements MidiInputCallback {

	private BaseProtocol commands;
	/**
	 * Last state per strip button. The row is command>>4 (8–15 gives 0, 16–31 gives 1, 32 gives 2)
	 * and the column is channel 0–7; only setChannelState reads or writes it.
	 */
	private int[][] channelStates = new int[3][8];
	private Vector listeners;
	private MidiInput source;
	private MidiOutput output;
	/**
	 * Set once a synchronous send throws NetworkOnMainThreadException and never cleared in this
	 * class, so all later writes use sendAsync.
	 */
	private boolean asyncWrites=false;
	
	private boolean dispatching;
	/**
	 * Volatile because the polling thread reads it on each loop while other threads write it
	 * through setControl and startPolling.
	 */
	private volatile boolean polling;
	private int connectionType, protocol, deviceType;
	/**
	 * flags keeps bits 8–15 of the caller's flags, and bit 0 of that byte suppresses polling.
	 * connectionState stays 0 until a host query advances it, and the poll loop stops once it
	 * reaches 1.
	 */
	private int flags, connectionState=0;
	volatile boolean connected;
	private int retryCount;
	
	public DeviceController(int category, int deviceID, int ctype, int flags, MidiInput source, MidiOutput sink){
		listeners = new Vector();
		deviceType = category;
		protocol = deviceID;
		connectionType = ctype;
		// Negative flags leave this.flags at 0; otherwise bits 8–15 are kept, e.g. 0x0301 gives 3.
		if(flags<0) connectionType = connectionType; else this.flags = flags>>8&255;
		if(source!=null) {
			this.source = source;
			this.source.addInputListener(this);
		}
		if(sink!=null) output = sink;
		
		// Only device IDs 0 and 1 create a protocol object here.
		if(deviceID==0) commands = new DisplayProtocol(this, category, ctype, flags);
		else
		if(deviceID==1) commands = new HuiProtocolDriver(this, category, flags);
		// Startup sends packets, so it waits until both ends exist; otherwise setSource or
		// setOutput runs it later.
		if(source!=null&&sink!=null) initialize();
	}
	
	/**
	 * Moves this callback from the old input to the new one, then reruns startup if an output is
	 * already set. src must not be null, since a method is called on it.
	 */
	public void setSource(MidiInput src){
		if(source!=null) source.removeInputListener(this);
		source = src;
		source.addInputListener(this);
		if(output!=null) initialize();
	}
	
	/**
	 * Each call made while a source is present runs the whole startup sequence again.
	 */
	public void setOutput(MidiOutput sink){
		output = sink;
		if(source!=null) initialize();
	}
		
	@Override
	public void onMidiInput(int port, int status, byte[] buffer, long time){
		try {
			commands.onPacketReceived(buffer);
		} catch (Exception e) {
		}	
	}
	
	public void addListener(DeviceListener listener)
	{
		// Duplicates are ignored, so each listener gets one call per event.
		if(!listeners.contains(listener))
		listeners.add(listener);
	}
	
	public void removeListener(DeviceListener listener)
	{
		if(listeners.contains(listener))
		listeners.remove(listener);
	}

	void resetState() {
		connectionState = 0;
	}

	/**
	 * connectionState and retryCount are reset before the running check. A call made while the
	 * poller is active therefore restarts its count of 100 tries without starting a second thread.
	 */
	private synchronized void startPolling() {
		resetState();
		retryCount = 0;

		if(polling) return;
		polling = true;
		Runnable runme = new Runnable() {
			public void run() {
				// Sends init packet 1 about once a second. It stops when polling is cleared, when
				// connectionState reaches 1 or more, or after 100 sends (retryCount 0 to 99),
				// roughly 100 seconds.
				while(polling && connectionState<1 && retryCount++<100) {
					try {
						writeBytes(commands.getInitPacket(1));
						try{
							Thread.currentThread().sleep(1000);	
						} catch (InterruptedException ie){};
					} catch (Exception e) {
						System.out.println(commands+" "+output);
						e.printStackTrace();
						try{
							Thread.currentThread().sleep(1000);	
						} catch (InterruptedException ie){};
					}
				}
				// Clearing the flag lets a later startPolling start a new thread.
				polling = false;
			}
		};
		Thread t = new Thread(runme);
		t.start();
	}

	public void setVolume(int vol){
		try {
			commands.setMode(vol);
		} catch(Exception e){
			
		}
	}
	
	public void setInput(int src, int incr) {
		writeFrames(commands.buildNavigationPacket(src, incr));
	}
	
	public void setParam(int ctrl, int val) {
		writeFrames(commands.buildPagePacket(ctrl, val));
	}
	
	public void setChannelOn(int ch, int on){	
		writeFrames(commands.buildTransportPacket(ch, on));
		
		// switch every other channel off
		if(deviceType==1 && ch<=503){	
			for(int i=0; i<504; i++){
				if(i!=ch)
					writeFrames(commands.buildTransportPacket(i,0));		
			}
		}
	}
	
	public void setConnectionType(int ctype, int flags){	
		connectionState = 0;
		// Unlike the constructor, zero or negative flags clear this.flags, while the protocol
		// objects still receive the raw flags.
		if(flags<=0) this.flags = 0; else this.flags = flags>>8&255;
		// Type 3 selects the HUI driver (protocol 1), which never polls. Leaving type 3 selects
		// the display protocol (protocol 0) and polls unless bit 0 is set. Staying on the same
		// side keeps the protocol object and only resets its display.
		if(ctype==3 && connectionType!=3) {
			connectionType = ctype;
			commands = new HuiProtocolDriver(this, this.deviceType, flags);
			protocol = 1;
		} else if(ctype!=3 && connectionType==3) {
			connectionType = ctype;
			commands = new DisplayProtocol(this, this.deviceType, connectionType, flags);
			protocol = 0;
			if((this.flags&1)==0) startPolling();
		} else {
			commands.resetDisplay(ctype, flags);		
			if((this.flags&1)==0) startPolling();
		}
	}
	
	/**
	 * Id 1 sets or clears polling; clearing it stops the poll loop at its next check, but setting
	 * it starts no thread. Id 2 writes connectionState directly, and any value of 1 or more also
	 * ends the poll loop.
	 */
	public void setControl(int ctrlId, int val) {
		if(ctrlId==1) {
			polling = val==1;
		} else if(ctrlId==2) {
			connectionState = val;
		}
	}
		
	public void setGain(int val){
		// Zero sends nothing. Otherwise command 13 is used for HUI and 8 for the display protocol.
		if(val==0) return;
			
		setChannelOnce((connectionType==3 || protocol==1)?13:8, val);
	}
	
	public int getMaxChannel(){
		return (protocol==1)?511:1023;
	}

	/**
	 * clearPending and commitChanges bracket a write with the protocol's hold, as setChannelOnce,
	 * setPairCommand and setChannelState do.
	 */
	public void clearPending() {
		commands.setHold();
	}

	public void commitChanges() {
		commands.clearHold();
	}
				
	/**
	 * Any error other than NetworkOnMainThreadException is printed and the message is dropped.
	 */
	void writeBytes(byte[] msg) {
		try {
			if(asyncWrites) output.sendAsync(msg);
			else output.send(msg);
			
		} catch (NetworkOnMainThreadException e2){
			// After this, every later write uses the asynchronous path. The message that raised it
			// is resent asynchronously.
			asyncWrites=true;
			e2.printStackTrace();
			try { output.sendAsync(msg); } catch (Exception e3) { e3.printStackTrace(); }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A single frame is sent as is. In a longer list, frames whose first byte is below 128 (no
	 * MIDI status bit) are skipped.
	 */
	void writeFrames(byte[][] frames) {
		try {
			if(frames.length==1)
			{
				if(asyncWrites) output.sendAsync(frames[0]);
				else output.send(frames[0]);
			} else {
				for(int i=0; i<frames.length; i++){
					if((frames[i][0]&0xff)<128) continue;
					if(asyncWrites) output.sendAsync(frames[i]);
					else output.send(frames[i]);
				}
			}
		} catch (NetworkOnMainThreadException e2){
			// The retry starts again at the first frame, now with asyncWrites set.
			asyncWrites=true;
			e2.printStackTrace();
			writeFrames(frames);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sendBytes(byte[] cmd) {
		writeBytes(cmd);
	}
	
	/**
	 * Only bit 0 of flagCode is tested and only the first frame of the clear packet is sent, so
	 * sendFlags(3) writes one packet.
	 */
	public void sendFlags(int flagCode){
		for(int i=1; i<2; i++){
			if((flagCode&i)!=0)	writeBytes(commands.buildClearPacket(i)[0]);
		}
	}

	/**
	 * Each frame goes through writeBytes, so unlike writeFrames no frame is skipped for its first
	 * byte.
	 */
	public void sendStringCommand(int line, int col, String val) {
		byte[][] cmds = commands.buildTextPacket(line, col, val);
		for(int i=0; i<cmds.length; i++) writeBytes(cmds[i]);
	}

	public void setChannelOnce(int cmd, int val) {
		// Suppressed while listeners are being notified in fireChannelSet, before clearPending
		// runs, so no hold is left set.
		if(dispatching) return;
		clearPending();
		writeFrames(commands.buildVpotPacket(cmd, val));
		commitChanges();
	}
	
	public void setPairCommand(int cmd, int val) {
		clearPending();
		writeFrames(commands.buildLevelPacket(cmd, val));
		commitChanges();
	}

	/**
	 * Only commands 8–32 are tracked. If the stored state already equals the new one, the opposite
	 * state is sent first. For example, with 1 stored and state 1, the recursive call sends 0 (it
	 * finds 1 ≠ 0 and does not recurse again), and then 1 is sent.
	 */
	public void setChannelState(int channel, int command, int state) {
		try {
			clearPending();
			if(command>=8&&command<=32) {
				if(channelStates[command>>4][channel]==state) {
					HuiLogger.log(256, "clearing unmatched "+command+" selection for ch "+channel+" cur. state "+channelStates[command>>4][channel]);
					setChannelState(channel, command, (state>0)?0:1);
				}
				channelStates[command>>4][channel] = state;
			}
			writeFrames(commands.buildBitPacket(channel, command, state));
			commitChanges();
		} catch(Exception e){
			HuiLogger.log("setChannelState "+e.toString());
		}
	}
	
	/**
	 * Returns false and changes nothing when the stored state is above val or equals 16, e.g.
	 * state 3 with val 1. Queries 1 and 16 resend init packet 1, and query 2 only records the
	 * state. Query 3 sends init packet 3 and fires event 256 with value 1, but a repeated 3
	 * returns false. Any other value is recorded with nothing sent.
	 */
	boolean handleHostQuery(int val) {
		try{
			if(connectionState>val || connectionState==16) return false;
			HuiLogger.log(3, "onHostConnectionQuery "+val);
		
			switch(val){
				case(1):
					{
						writeBytes(commands.getInitPacket(1));
					}
					break;
				case(2):
					break;
				case(16):
					writeBytes(commands.getInitPacket(1));
					break;
				case(3):
					if(connectionState!=3)
					{
						HuiLogger.log(3, "connection established");
						writeBytes(commands.getInitPacket(3));
						for(int i=0; i<listeners.size(); i++)
							((DeviceListener)listeners.get(i)).onEvent(256, 1);
					} else return false;
					break;
			}
			// Skipped if a write throws, though true is still returned.
			this.connectionState = val;
		} catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}
		
	/**
	 * The packet is built even for command 600, but nothing is sent for it.
	 */
	public void setCommandState(int command, int state){
		byte[][] cmd = commands.buildCommandPacket(command, state);
		if(command==600) return;
		writeFrames(cmd);
	}
	
	/**
	 * A press (state 1) sends antiCmd on, waits 30 ms, then sends cmd. A release (state 0) sends
	 * cmd off, waits 30 ms, then sends antiCmd off. Other states send cmd only, and the sleeps
	 * block the calling thread.
	 */
	public void sendTimedCommand(int cmd, int state, int antiCmd)
	{
		if(state==1)
		{
			setCommandState(antiCmd, 1);
			try{Thread.currentThread().sleep(30);} catch (InterruptedException ie){};
		}
		setCommandState(cmd, state);
		if(state==0)
		{
			try{Thread.currentThread().sleep(30);} catch (InterruptedException ie){};
			setCommandState(antiCmd, 0);			
		}
	}
	
	/**
	 * Uses the same timing as sendTimedCommand, with the middle step going through
	 * setChannelState.
	 */
	public void sendTimedChannel(int channel, int CmdCode, int val, int antiCmd)
	{
		if(val==1)
		{
			setCommandState(antiCmd, 1);
			try{Thread.currentThread().sleep(30);} catch (InterruptedException ie){};
		}
		setChannelState(channel, CmdCode, val);
		if(val==0)
		{
			try{Thread.currentThread().sleep(30);} catch (InterruptedException ie){};
			setCommandState(antiCmd, 0);			
		}
	}
	
	/**
	 * For each strip 0–7 it sets level 0, sets button bits 1, 2, 4 and 8 to -2 (only 8 lands in
	 * channelStates) and zeroes param i+200. Param 202 is then zeroed again. HUI (protocol 1) also
	 * sends value 22 with commands 0–7 through setChannelOnce.
	 */
	private void initChannels() {
		for(int i=0; i<8; i++){
			setPairCommand(i, 0);
			for(int j=0; j<4; j++){
				setChannelState(i, 1<<j, -2);
			}
			setParam(i+200, 0);
		}
		setParam(202, 0);			

		if(protocol==1)
			for(int i=0; i<8; i++){
				setChannelOnce(i, 22);
			}
	}
	
	/**
	 * Device type 1 gets its startup packets at once. Other types poll for a host unless the
	 * protocol is HUI or flag bit 0 is set.
	 */
	private void initialize() {
		if(deviceType==1){
			sendFlags(3);
			
				sendStringCommand(2, 10, "acme console, 1.0");
			
			for(int i=0; i<5; i++) setChannelOn(i, 0);
			// Turning channel 502 on also turns every other channel in 0–503 off through
			// setChannelOn.
			setChannelOn(502, 1);
			initChannels();
		} else {
			if(protocol!=1 && (flags&1)==0) startPolling();
		}
	}
	
	public boolean hasFeature(int feature) {
		return commands.isSegmentOn(feature);
	}
	
	/**
	 * The input's status takes precedence over the output's, and -1 means neither is set.
	 */
	public int getConnectionStatus(){
		if(source!=null) return source.getStatus();
		if(output!=null) return output.getStatus();
		return -1;
	}
	
	void fireChannelsChanged(int numChans) {
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onChannelsChanged(numChans);
	}

	void fireModeChanged(int cmd, int ring) {
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onModeChanged(cmd, ring);
	}

	void fireTextSent(int label, int mode, String text) {
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onTextSent(label, mode, text);
	}

	void fireLevelChanged(int fader, int state) {
		// Negative states are not reported to listeners.
		if(state<0) return;
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onLevelChanged(fader, state);
	}

	void fireToggle(int command, boolean muted, int mode) {
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onToggle(command, muted, mode);
	}

	void fireTextReceived(CharBuffer text) {
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onTextReceived(text);
	}

	void fireValuesReceived(int[] results) {
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onValuesReceived(results);
	}

	void fireTextCommand(int topLabel, int bottomLabel, String text) {
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onTextCommand(topLabel, bottomLabel, text);
	}

	void fireCommandSent(int command, int val) {
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onCommandSent(command, val);
	}

	// Strip button LEDs (channel, button bit, state): the listeners keep them in onChannelSet.
	void fireChannelChanged(int mode, int chNum, int val) {
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onChannelSet(mode, chNum, val);
	}

	void fireRangeChanged(int range, int mode) {
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onRangeChanged(range, mode);
	}
	
	void fireEvent(int type, int val) {
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onEvent(type, val);
	}

	void fireValue(int pos, int val) {
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onValue(pos, val);
	}

	void fireChannelSet(int ch, int mode, int val) {
		dispatching = true;
		// V-pot moves and rings (channel, value, kind): the listeners show them in onChannelChanged.
		for(int i=0; i<listeners.size(); i++)
			((DeviceListener)listeners.get(i)).onChannelChanged(ch, mode, val);
		dispatching = false;
	}
}

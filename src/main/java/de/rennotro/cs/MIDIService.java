/*
 * Runs as a bound Android service that owns two MIDI port pairs, a main input/output and a control
 * input/output, and handles opening, switching and closing them. Port numbers with bit 0x10000 set
 * are opened through the DeviceRegistry given to assignPortNames, using slot 0 for main ports and
 * slot 1 for control ports. All other numbers go through the MidiPortProvider singleton. Clients
 * reach the instance through LocalBinder, and virtualPorts stays null until assignPortNames has
 * run. A DeviceController relay wraps the main pair, and setRelay cross-links the two pairs, with
 * relayWanted letting openControlInput finish a link requested before a control input existed.
 */
package de.rennotro.cs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.device.protocol.DeviceController;

import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiPortProvider;
import de.rennotro.nmj.StateFlags;

import java.io.IOException;

public class MIDIService extends Service implements MidiListener {
	private final IBinder binder = new LocalBinder();
	private MidiInput midiInput;
    private MidiInput controlInput;
    private MidiOutput midiOutput;
    private MidiOutput controlOutput;
	private DeviceController relay;
	private MidiPortProvider portProvider;
	private DeviceRegistry virtualPorts;
	/**
	 * relayEnabled is true only while the last setRelay call made both links; relayWanted keeps
	 * the last requested state even when linking failed.
	 */
	private boolean relayEnabled;
	private boolean relayWanted;

	@Override
	public IBinder onBind(Intent intent) {
		DebugLog.log(1, "MidiService, bind request: "+intent);
		// The same binder instance is returned for every bind request.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DebugLog.log(1, "MidiService, onCreate");
		// The network and virtual channels open through the provider from the first binding on.
		portProvider = MidiPortProvider.getInstance(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.log(1, "MidiService, on destroy");
		// Releases all four ports and the provider when the system destroys the service.
		closePorts();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = super.onStartCommand(intent, flags, startId);
		DebugLog.log(1, "MidiService, onStartCommand "+intent+" "+flags);
		return ret;
	}

	protected void assignPortNames(Context c, boolean exclude_usb_midi, boolean exclude_midi_dev, DeviceRegistry devices) {
		portProvider = MidiPortProvider.getInstance(c);
		// Only these four channel indices are renamed; any index at or beyond the provider's
		// channel count is skipped.
		int[] portNums = new int[]{2, 3, 12, 13};
		StateFlags.setParameter(1, 6500);

		virtualPorts = devices;
        StateFlags.setNamePrefix("tdaw");

		// Renaming runs only when neither exclusion flag is set.
		if(!exclude_usb_midi && !exclude_midi_dev){
			int num_ports = StateFlags.getNumChannels();
			int i;
			for(i=0;i<portNums.length;i++){
				// Each port is handled in its own try, so an exception while renaming one port is
				// printed and the loop moves on to the next.
				try{
				String iface = null;
				String ntwk = null;
				if(portNums[i]>=num_ports) continue;
				String n = StateFlags.getName(portNums[i]);
				// Names containing emulator or bluestacks, in any letter case, are left as they
				// are.
				if(n.toLowerCase().indexOf("emulator")!=-1 || n.toLowerCase().indexOf("bluestacks")!=-1) continue; // omit ports
				// A session name from DebugLog takes priority: if the port already has it nothing
				// changes, and if it has no "???" marker it is written and the port is done.
				String forced = DebugLog.getSessionName(portNums[i], "tdaw (and_", StateFlags.getMode(portNums[i])==1 ? ") RTP " : ") WS ", i%2);
				if(n.equalsIgnoreCase(forced)) continue;
				if(forced.indexOf("???")==-1){
					DebugLog.log(1, "Forcing RTP name to "+forced+", was "+n);
					StateFlags.setName(portNums[i], forced);
					continue;
				}
				// A name without "unknown" is either one built here earlier, which holds "tdaw
				// (and_", or another name that gets rebuilt from the local address.
				if(n.indexOf("unknown")==-1){
					if(n.indexOf("tdaw (and_")!=-1){
						iface = DebugLog.getIPAddress(-1, false);
						// Keeps only the text between the first underscore and the first closing
						// parenthesis, so "tdaw (and_12) RTP 1" gives "12", the address octet
						// written last time.
						n = n.substring(n.indexOf("_")+1, n.indexOf(")")); //check ntwk addr
						String []addr_str = DebugLog.getInterfaceAddresses();
						if(addr_str!=null){
							for(int v=0;v<addr_str.length;v++){
								// Only WIFI, USB or P2P entries with a dot count; an entry whose
								// last octet equals n confirms the old name and ends the search,
								// otherwise ntwk takes that entry's last octet when the text after
								// its first space has no colon.
								if((addr_str[v].indexOf("WIFI")!=-1 || addr_str[v].indexOf("USB")!=-1 || addr_str[v].indexOf("P2P")!=-1) && addr_str[v].indexOf(".")!=-1){
									if(!addr_str[v].substring(addr_str[v].lastIndexOf(".")+1).equals(n)){
										if(addr_str[v].substring(addr_str[v].indexOf(" ")).indexOf(":")<0 && addr_str[v].indexOf(".")!=-1){
											// ntwk ends up as the last differing octet found, unless
											// an interface matched n.
											ntwk = addr_str[v].substring(addr_str[v].lastIndexOf(".")+1);
											if(i==0)DebugLog.log(1, "Updating RTP names to _"+ntwk+" ("+addr_str[v]+")");
										}
									}else {
										if(i==0)DebugLog.log(1, "Network check "+n+" found on "+addr_str[v]);
										ntwk = n;
										break;
									}
								}
							}
						}else DebugLog.log(2, "no iface IPs");
					}else{
						// Without a known local address the name is reset to null instead.
						if(DebugLog.getIPAddress(-1, false).indexOf("unknown")==-1) {
							iface = DebugLog.getIPAddress(-1, false);
							iface = iface.substring(iface.lastIndexOf(".")+1);
							// The suffix number is portNum % 10 - 1, so ports 2 and 12 get 1 and
							// ports 3 and 13 get 2, prefixed RTP when the mode is 1 and WS
							// otherwise.
							ntwk = (StateFlags.getMode(portNums[i]) == 1 ? "RTP " : "WS ") + String.valueOf(portNums[i] % 10 - 1);
							StateFlags.setName(portNums[i], "tdaw (and_"+iface+") "+ntwk);
						}else StateFlags.setName(portNums[i], null);
						continue;
					}
				}else{
					// An "unknown" name is rebuilt only when the local address is known; otherwise
					// it is left unchanged rather than reset.
					if(DebugLog.getIPAddress(-1, false).indexOf("unknown")==-1) {
						iface = DebugLog.getIPAddress(-1, false);
						iface = iface.substring(iface.lastIndexOf(".")+1);
						ntwk = (StateFlags.getMode(portNums[i]) == 1 ? "RTP " : "WS ") + String.valueOf(portNums[i] % 10 - 1);
						StateFlags.setName(portNums[i], "tdaw (and_"+iface+") "+ntwk);
					}
					continue;
				}

				// ntwk is still null when no interface addresses were returned or none qualified.
				if(ntwk==null){
					// no other network found, fall back to the local address
					if(iface!=null && iface.indexOf(":")<0 && iface.indexOf(".")!=-1){
						iface = iface.substring(iface.lastIndexOf(".")+1);
						String type = (StateFlags.getMode(portNums[i]) == 1 ? "RTP " : "WS ") + String.valueOf(portNums[i] % 10 - 1);
						if(!StateFlags.getName(portNums[i]).equals("tdaw (and_"+iface+") "+type)) {
							StateFlags.setName(portNums[i], "tdaw (and_" + iface + ") " + type);
						}
						continue;
					}
					DebugLog.log(1, "Can't determine address, setting default name");
					StateFlags.setName(portNums[i], null);
				}else{
					String type = (StateFlags.getMode(portNums[i]) == 1 ? "RTP " : "WS ") + String.valueOf(portNums[i] % 10 - 1);
					StateFlags.setName(portNums[i], "tdaw (and_"+ntwk+") "+type);
				}
				}catch(Exception ex) {ex.printStackTrace();}
			}
		}
	}

	protected void setPortFlag(boolean port_event){
		// Reads the global flags (index -1), sets or clears bit 0x40, and writes them back only
		// when the value actually changed.
		int flags = StateFlags.getFlags(-1);
		int oflags = flags;
		if(port_event)flags |= 0x40;
		else flags &= ~0x40;
		if(oflags!=flags){
			StateFlags.setFlags(-1, flags);
		}
	}
    
    protected MidiInput openMidiInput(int portNum, MidiListener listener) throws IOException{
    	// Overwrites midiInput without closing the previous input; changePorts closes it before
    	// reopening.
    	if((portNum & 0x10000)!=0) this.midiInput = virtualPorts.openInput(portNum, 0);
    	else this.midiInput = portProvider.openInput(portNum, listener);
        return this.midiInput;
    }

	protected MidiInput getMidiInput(){
		return midiInput;
	}

    protected MidiOutput getMidiOutput(){
        return this.midiOutput;
    }

    protected void closePorts() {
        // Each close has its own try, so a null or already closed port does not stop the remaining
        // ones from closing.
        try{ this.midiInput.close((MidiListener)null);
        }catch(Exception ex){}
        try{ this.midiOutput.close((MidiListener)null);
        }catch(Exception ex){}
        try{ this.controlOutput.close((MidiListener)null);
        }catch(Exception ex){}
        try{ this.controlInput.close((MidiListener)null);
        }catch(Exception ex){}
		// Clearing the relay lets a later createRelay build a new one.
		relay = null;
		try{
			portProvider.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }
    
    protected MidiOutput openMidiOutput(int portNum, MidiListener listener) throws IOException{
		if((portNum & 0x10000)!=0) {
			// A virtual output is reused when it already has that port number; provider outputs
			// are opened again on every call.
			if(this.midiOutput==null || this.midiOutput.getPort()!=portNum) this.midiOutput = virtualPorts.openOutput(portNum, 0);
			else return this.midiOutput;
		}else this.midiOutput = portProvider.openOutput(portNum, listener);
        return this.midiOutput;
    }

    protected MidiOutput openControlOutput(int portNum, MidiListener listener) throws IOException{
		// Opens only while controlOutput is null; later calls return the existing output whatever
		// portNum is, so closeDirection must clear it before another port can be chosen.
		if(this.controlOutput==null){
			if((portNum & 0x10000)!=0)this.controlOutput = virtualPorts.openOutput(portNum, 1);
			else this.controlOutput = portProvider.openOutput(portNum, listener);
			DebugLog.log(1, "Ctrl MIDI out opened: "+this.controlOutput);
			ObjectTunnel.controlOutputClosed = false;
		}
        return this.controlOutput;
    }

	protected MidiOutput getControlOutput(){
		return this.controlOutput;
	}
    
    protected MidiInput getControlInput(){
        return this.controlInput;
    }

	protected DeviceController createRelay(int midiin_out_pair, int type, int midi_in, int midi_out) throws IOException{
		// Built once from the main pair, opened with this service as listener; later calls return
		// the same relay until closePorts clears it. A pair value of 3 passes 1 instead of 0 as
		// the second constructor argument.
		if(relay==null){
			if(midiin_out_pair!=3)	relay = new DeviceController(0, 0, midiin_out_pair, type, openMidiInput(midi_in, this), openMidiOutput(midi_out, this));
			else relay = new DeviceController(0, 1, midiin_out_pair, type, openMidiInput(midi_in, this), openMidiOutput(midi_out, this));
		}
		return relay;
	}

	protected DeviceController getRelay(){
		return relay;
	}

    protected MidiInput openControlInput(int portNum, MidiListener listener) throws IOException{
		// Like the control output, the control input is opened only once until closeDirection
		// clears it.
		if(this.controlInput==null){
            if((portNum & 0x10000)!=0) this.controlInput = virtualPorts.openInput(portNum, 1);
            else this.controlInput = portProvider.openInput(portNum, listener);

            DebugLog.log(1, "Ctrl MIDI in opened: "+this.controlInput);
            ObjectTunnel.controlInputClosed = false;
            // Completes a relay that setRelay requested before any control input existed.
            if(relayWanted && !relayEnabled) setRelay(true);
        }
        return this.controlInput;
	}

    protected void changePorts(int new_in, int new_out, int new_out_ctrl, int new_in_ctrl, MidiListener listener) throws IOException{
		DebugLog.log(1, "change port "+DebugLog.hex(new_in)+" "+DebugLog.hex(new_out)+" "+DebugLog.hex(new_out_ctrl)+" "+DebugLog.hex(new_in_ctrl));

        // A value of -1 leaves that port untouched. Every selected port is closed before any is
        // reopened, and close errors, such as on a null port, are ignored.
        if(new_in!=-1){
        	ObjectTunnel.midiInputOpen = false;
			try{ this.midiInput.close((MidiListener)null);
			}catch(Exception ex){} //on close
        }
        if(new_out!=-1){
			try{ this.midiOutput.close((MidiListener)null);
			}catch(Exception ex){} //on close
        }
        if(new_out_ctrl!=-1){
			try{ this.controlOutput.close((MidiListener)null);
			}catch(Exception ex){} //on close
        }
        if(new_in_ctrl!=-1){
			try{ this.controlInput.close((MidiListener)null);
			}catch(Exception ex){} //on close
        }

        if(new_in!=-1) {
            if((new_in & 0x10000)!=0) this.midiInput = virtualPorts.openInput(new_in, 0);
            else this.midiInput = portProvider.openInput(new_in, listener);
			// The relay gets the new input, and an enabled relay link is remade from it, so
			// routing follows the switch.
			if(relay!=null)relay.setSource(this.midiInput);
			if(relayEnabled) {
				try {
					this.midiInput.connect(getControlOutput(), true);
				} catch (Exception ex) {
				}
			}
        }
        if(new_out!=-1) {
			if((new_out & 0x10000)!=0) this.midiOutput = virtualPorts.openOutput(new_out, 0);
			else this.midiOutput = portProvider.openOutput(new_out, listener);
			if(relay!=null)relay.setOutput(this.midiOutput);
			if(relayEnabled) {
				try {
					// Relinking errors are ignored and leave relayEnabled as it was.
					this.controlInput.connect(this.midiOutput, true);
				} catch (Exception ex) {
				}
			}
        }
        if(new_out_ctrl!=-1) {
			if((new_out_ctrl & 0x10000)!=0) this.controlOutput = virtualPorts.openOutput(new_out_ctrl, 1);
			else this.controlOutput = portProvider.openOutput(new_out_ctrl, listener);
            DebugLog.log(2, "c-midi out changed "+this.controlOutput);
            if(relayEnabled) {
				try {
					this.midiInput.connect(this.controlOutput, true);
				} catch (Exception ex) {
				}
            }
        }
        if(new_in_ctrl!=-1) {
			if((new_in_ctrl & 0x10000)!=0) this.controlInput = virtualPorts.openInput(new_in_ctrl, 1);
			else this.controlInput = portProvider.openInput(new_in_ctrl, listener);
            DebugLog.log(2, "c-midi in changed "+this.controlInput);
            if(relayEnabled) {
				try {
					this.controlInput.connect(this.midiOutput, true);
				} catch (Exception ex) {
				}
            }
        }
    }

	protected void closeDirection(int direction){
		// Direction 0 closes the main pair but keeps the field references, so openMidiOutput can
		// still compare port numbers; any other value closes the control pair and clears both
		// fields so the next control open starts afresh.
		if(direction==0){
			try{ this.midiInput.close((MidiListener)null);
			}catch(Exception ex){ ex.printStackTrace();} //on close
			try{ this.midiOutput.close((MidiListener)null);
			}catch(Exception ex){ ex.printStackTrace();} //on close
		}else{
			try{ this.controlOutput.close((MidiListener)null);
			}catch(Exception ex){ ex.printStackTrace();} //on close
			try{ this.controlInput.close((MidiListener)null);
			}catch(Exception ex){ ex.printStackTrace();} //on close
			this.controlOutput = null;
			this.controlInput = null;
		}
	}

	/**
	 * Returned from onBind so clients in the same process can get the service instance directly.
	 */
	public class LocalBinder extends Binder {
		MIDIService getService() {
			// Return this service so clients can call its methods
			return MIDIService.this;
		}
	}

	/**
	 * Links control in to MIDI out and MIDI in to control out. relayEnabled becomes true only if
	 * both links succeed; after a failure the first link may still be in place. A relay that is
	 * wanted while no control input is open is linked once openControlInput opens one.
	 */
	protected void setRelay(boolean set){
    	relayWanted = set;
    	DebugLog.log(2, "setting relay "+set);
		try {
    		getControlInput().connect(this.midiOutput, set);
			this.midiInput.connect(getControlOutput(), set);
			relayEnabled = set;
		} catch (Exception ex) {
			DebugLog.log("failed to link connections " + ex.toString());
			relayEnabled = false;
		}
	}
}

/*
 * Tablet control surface that binds a DAW mapper to eight channel strips and a master fader, and
 * drives the labels shown across those strips. isDeviceReachable either reconfigures the mapper
 * already in F1 or resets the surface and builds a new one through DawMapper.createMapper. It then
 * binds every channel view to it, sets up the master fader and sends the mapper name to the
 * display. onDeviceUpdated passes button states on to the strips. setEditLevel steps the UI
 * through its edit, learn and armed states by spreading text over the first four strips and
 * retitling the scrub and zoom buttons.
 */
package de.rennotro.cs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import app.device.protocol.DeviceListener;
import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.ValueListener;

public class TabletView extends ControlSurface implements ControlListener,
		MidiListener, DeviceListener, ValueListener {

	private MultitouchComponent editComponent;
	private TabletChannelStrip channelStrip;
	protected ControlSurfaceChannel[] channels;
	protected Fader masterFader;

	/**
	 * View ids looked up in this order, so the position in the array is the channel index passed
	 * to bindToSurface.
	 */
	private int[] channelIds = { ViewIds.channel0, ViewIds.channel1,
			ViewIds.channel2, ViewIds.channel3, ViewIds.channel4,
			ViewIds.channel5, ViewIds.channel6, ViewIds.channel7 };

	private boolean initializerRun;
	private String blankLine;
	private String cachedText1;

	private int bankOffset;

	private boolean active3;
	private boolean dawLoading;
	private boolean dawReady;

	private boolean ignoreEvents;

	private SideBar sideBar;
	
	// Returns false if the wanted DAW is already active, otherwise creates it and returns true
	@Override
	protected boolean isDeviceReachable(int devID){
		if(F1 != null) DebugLog.log(1, "CS: dawType "+F1.getType()+" wanted "+devID);
		
		boolean deviceWanted = false;
		if(F1 != null){
			// For types below 17 the type alone must match; above that the subtype must also equal
			// devID-17, so devID 20 needs type 20 with subtype 3.
			deviceWanted = F1.getType() < 17 ? F1.getType() == devID : (F1.getType() == devID && ((CustomMapper)F1).getVersion() == devID-17);
			
			if(deviceWanted){
				F1.setSurfaceMode(6);
				if(F1.isConnected()){
					if(F1.hasFlag(1)){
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
			else if(F1.getType() == 3){
				// Leaving a type-3 mapper for another type sets state 512 to false on all eight
				// tracks.
				for(int i=0; i<8; i++)
					ObjectTunnel.setEncoderValue(i, 512, false);
			}
		}
		// reset is true only on first creation; it skips reset(false) here and suppresses the
		// display texts at the end.
		boolean reset = F1 == null;
		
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
				try{prefsEditor.putInt("maxTCLength", (prefs.getInt("maxTCLength", F1.getDefaultTcLength())&0xff0) | 0xa);
					prefsEditor.commit();} catch(Exception e){}
			}
			
			// Unless state was restored, any track state of 512 or more is lowered to 256.
			if(!ObjectTunnel.stateRestored) for(int i=0; i<8; i++) if(ObjectTunnel.getChannelValue(i, false) >= 512) ObjectTunnel.setEncoderValue(i, 256, false); 
		}
		ObjectTunnel.initialized = false;
		ObjectTunnel.stateRestored = false;
		
		flagX = false;
		defaultSkinId = 202;

		F1 = DawMapper.createMapper(devID, G1, this);
		ObjectTunnel.setFunctionHandler(F1);
		if(F1 != null){
			
			knobScale = F1.getType() == 3 ? 51.2f : 102.4f;
			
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
			F1.setSurfaceMode(6);
			
			// Starts at 16 for devID 2 and 20 otherwise; 0x100 is added when auto-detect is off.
			// The default for that pref comes from DawMapper.isSpecial.
			int flags = devID == 2 ? 16 : 20;
			if(!prefs.getBoolean("mcu_auto_detect", DawMapper.isSpecial(devID))) flags |= 0x100;

			if(G1 != null)
				G1.setConnectionType(devID, flags);
			
			float zv = getCalibratedZero();
			boolean calibrateMeter = prefs.getBoolean("calibrateMeters", false);
			
			for(int i=0; i<channelIds.length; i++){
				
				ControlSurfaceChannel c = (ControlSurfaceChannel)findViewById(channelIds[i]);
				c.bindToSurface(this, i);
				c.bindToDaw(F1, G1);

				// getCalibratedZero returns -1 when there is no calibration, and the meters then
				// keep their scale.
				if(zv != -1f) c.setMeterScale(zv, calibrateMeter);

				c.updateMeterMode(false, 0);
			}
			if(ObjectTunnel.isFree) dismissDialogs();

	    	if(prefs.getBoolean("show_bank_switches", true)){
	    		try{
	    			for(View v : DebugLog.findViews((ViewGroup) this.findViewById(ViewIds.tablet_bank_switches), "android.widget.ImageButton")){
	    				if(v.getId() == ViewIds.csf_bank_down || v.getId() == ViewIds.csf_bank_up)
	    					v.setVisibility(devID == 14 ? View.GONE : View.VISIBLE);
	    			}
	    		} catch(Exception e){};
	    	}
			
			applyDefaultMidiConfig();

			// The fader is enabled before setValue and, unless the mapper has flag 64, disabled
			// only after calibration is applied. With the flag set, a master level of 100 gives
			// 80; without it the value is 0.
			masterFader.setCalibrationType(F1.getType(), F1.getFaderCalibration());

			boolean dyn = F1.hasFlag(64);

			if(dyn) masterFader.setEnabled(true);
			if(G1 != null) masterFader.setValue(dyn ? (int)(G1.getMasterLevel() * 0.8f) : 0);

			masterFader.setCalibration(getCalibratedZero());
			
			if(!dyn) masterFader.setEnabled(false);
			
			maxTcLength = prefs.getInt("maxTCLength", F1.getDefaultTcLength()) & 0xf;
	
	        if(G1 != null && flagA){
	        	 // The initializer thread starts only once per flagA and is skipped for devID 2
	        	 // when auto-detect is on.
	        	 if(!initializerRun && (devID != 2 || !prefs.getBoolean("mcu_auto_detect", DawMapper.isSpecial(devID)))){
	        		 DebugLog.log(2, "on createDAW, running initializer for "+F1);
	        	 	 new Thread(new ControlSurface.DawInitTask()).start();
	        	 }
	        	 flagA = false;
	        }
	        if(this.channelStrip != null) this.channelStrip.attachDaw(F1, G1);
		}
		
		
		this.controlCount = devID;
		dialogShown = false;

		try{
			assignmentText.setText("NC");
			// If F1 is null this throws after the assignment text is set to "NC", and the catch
			// below ends the display update.
			int svrLen = F1.getName().length();
			
			int dim = 56;
			// Centres the name in 56 columns and rounds up to an even count; a 9-character name
			// gives 23, which becomes 24. blankLine must hold at least that many characters.
			int fill = (int)((dim - svrLen) / 2.0f);
			if(fill%2 == 1) fill++;
			
			if(!reset) sendDisplayText("upper_"+cachedText1, 10);

			if(!flagY && !reset){
				sendDisplayText("lower_"+blankLine.substring(0, fill)+F1.getName(), reset ? 3000 : 10);
				showDisplayText(ViewIds.lowerDisplay, reset ? 6000 : 3010, F1.getName());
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
				channels[i].updateButtonState(value, type);
		}
		else channels[chan].updateButtonState(value, type);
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
					channels[i].setLabelTexts(txt1.substring(start,end), txt2.substring(start,end));
				}
				
				for(int i=4; i<8; i++)
					channels[i].setLabelTexts(null, null);
				((TitledButton)this.findViewById(ViewIds.csf_zoom)).setIconAndTitle(Drawables.mm_save, "SAVE");
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).setIconAndTitle(-2, "LEARN");
			}
			else if(yTarget == 2){
				String txt1 = "MIDI learn, touch control to         ";
				String txt2 = "arm, record / menu to exit         ";
				for(int i=0; i<4; i++){
					channels[i].setTextState(-1, 0);
					int start = 7*i, end = start+7;
					channels[i].setLabelTexts(txt1.substring(start,end), txt2.substring(start,end));
				}
				
				for(int i=4; i<8; i++)
					channels[i].setLabelTexts(null, null);
				
				// On entering learn, the component being edited leaves edit mode and is released.
				if(editComponent != null){
					editComponent.setEditMode(-1);
					editComponent = null;
				}
				
				Bitmap b = BitmapFactory.decodeResource(this.getResources(), Drawables.csf_record_1);   
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).setImageBitmap(b);
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).setIconAndTitle(0, ObjectTunnel.learnLabel);

				((TitledButton)this.findViewById(ViewIds.csf_scrub)).setStateIcon(1, b);
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).applyState(2, -1);
			}
	 		else if(yTarget == 3){
				String txt1 = "Armed, waiting for MIDI         ";
				for(int i=0; i<4; i++){
					channels[i].setLabelTexts(txt1.substring(7*i, 7*i+7), null);
				}
				
				for(int i=4; i<8; i++)
					channels[i].setLabelTexts(null, null);
				
				((TitledButton)this.findViewById(ViewIds.csf_scrub)).applyState(1, -1);
				// Arming clears ignoreEvents.
				this.ignoreEvents = false;
			}
			else if(yTarget == 0){
				// The first strip's text state is cleared even when the method returns early on
				// the next line.
				channels[0].setTextState(-1, 0);
				if(assignLimit > assignState && !prefs.getBoolean("mixer_sfk", false)) return;
				String txt1 = "Touch b";
				String txt2 = "utton ";
				// The arrow in the third strip depends on whether assignState is above
				// assignLimit.
				String txt3 = (assignState > assignLimit ? "\u25B2" : "\u25C0")+"  to";
				String txt4 = " edit";
				String txt5 = "Contextmenu to exit editing         ";
				String[] nodisp = {txt1, txt2, txt3, txt4};
				for(int i=0; i<4; i++){
					channels[i].setLabelTexts(nodisp[i], txt5.substring(7*i, 7*i+7));
				}
				
				for(int i=4; i<8; i++)
					channels[i].setLabelTexts(null, null);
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
					channels[i].setLabelTexts(null, null);
				
				setTouchEnabled(true);
			}
		}
		catch(Exception e){e.printStackTrace();}
	}
	
}

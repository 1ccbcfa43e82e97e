/*
 * Maps control-surface events to device commands for the SAWStudio host and keeps the surface's
 * LEDs, labels and displays in step with what the device reports. Presses arrive in handleKey,
 * handleSwitch and handleTriple and become command, parameter, channel or input pulses on the
 * device. Reports come back through handlePage, handleTransport, selectPage, handleText,
 * handleNames and onTrackSelected and update the surface. The solo, arm, BTA and in flags are set
 * only from those reports; for many keys they decide whether a latch pulse is sent before a press
 * (flag clear) or after a release (flag set). layout holds the selected track and drives bank
 * wrapping, solo and arm channels and the pan page base, while pendingValue carries a wrapped bank
 * index from handleTriple to handleText.
 */
package de.rennotro.cs;

import app.device.protocol.DeviceController;

/**
 * SawStudio-specific DAW mapper.
 */
class SawStudioSurface extends DawMapper {

    /**
     * The four held flags copy the device's latch states as reported to handleTransport and
     * handlePage, so handleKey knows whether to pulse a latch before a press or after a release.
     * pluginToggle flips on each release of the plug-in page key.
     */
    private boolean pluginToggle, btaHeld, soloHeld, armHeld, inHeld;

    /**
     * Fills the id, label and group tables the base mapper reads. Each groupTable row has the same
     * length as the matching labelTable row, so a label at row r, column c has its group at the
     * same position.
     */
    SawStudioSurface(DeviceController device, ControlSurface surface) {
        super(device, surface);
        dawName = "SAWStudio";
        mode = 10; touchFlags = 0;
        // Order matters: handleKey indexes this array by sub-page number. For example,
        // page_eq picks index 1 (204), page_send index 2 (201), page_instr index 4 (205),
        // page_track index 5 (200), and pan index 0 (202).
        encoderIds =new int[] {202, 204, 201, 203, 205, 200};
		// faderIds and knobIds are both indexed by touchFlags, so they must stay two entries long.
		// With touchFlags 0 the mix LED shows Drawables.off_0 with the LED value of id 8, and with
		// 1 it shows write_0 with the value of id 9.
		buttonIds = new int[] {0, 509};
		faderIds = new int[] {Drawables.off_0, Drawables.write_0};
        knobIds  = new int[] {8, 9};
        labelTable = new String[][] {
                {"Snapshot","Save","Sel.Ch","Mix/Edit"},
                {"Channel","Send","Pan","Plug-ins","EQ", "Dyn",},
                {"1","2","3","4","5","6","7","8"},
                {"L_ Page","Page _R","L_ Bank ", " Bank _R",},
                {"Split","Spli/Rem","Update","Move","Stretch", "Delete", "Retake","Un/Redo"},
                {"No","Clear SE","SoftEdge","Sel.Ext","View Fil.", "Zero Cr", "Clear"},
                {"Enter","Cancel","Locate","Select","Fade","_R Mark","Mark L_"},
                {"Shift","Ctrl","Alt","Sel.Mode","Auto","Offset","Auto Rew"} };
        groupTable = new int[][] {{1,1,2,2},
                {0,0,0,0,0,0},
                {2,2,2,2,2,2,2,2},
                {0,0,0,0},
                {2,2,1,1,1, 1, 1,1},
                {2,0,0,0,1, 2, 2},
                {2,2,0,0,1, 2, 2},
                {1,1,1,0,1, 2, 2} };
		lockableIds = new int[] {ViewIds.csf_marker, ViewIds.csf_nudge, ViewIds.csf_cycle};
    } 

    /**
     * Gates surface modes by feature name. The track, EQ, plug-in and instrument modes need
     * "Editor", the SMPTE/beats and name/value modes need "Save functionality", and trim, group
     * and replace need "Automation". Every other mode is allowed without a check.
     */
    @Override
    protected boolean checkAllowed(int mode, int page){
        if(mode == ViewIds.csf_track || mode == ViewIds.csf_eq || mode == ViewIds.csf_plugin|| mode == ViewIds.csf_instr){
            return surface.canUseFeature("Editor", page);       
        }else if(mode == ViewIds.csf_smpte_beats || mode == ViewIds.csf_name_value){
            return surface.canUseFeature("Save functionality", page);      
        }else if(mode == ViewIds.csf_trim  || mode == ViewIds.csf_group || mode == ViewIds.csf_replace){
            return surface.canUseFeature("Automation", page);      
        }else
            return true;
    }

    /**
     * Handles three-way moves. index gives the direction (negative for left) and on is 1 for press
     * and 0 for release. Mode -1 sends a raw bank input, mode 0 moves the track selection with
     * wrap-around, and mode 1 sends the page inputs. Unknown modes and any exception return false.
     */
    @Override
    boolean handleTriple(int mode, int index, int on){
        try{
            switch(mode){
            // Input 310 is used for a leftward move and 311 for a rightward one. Mode 0 reuses
            // this case to fake a full press and release.
            case -1:
                device.setInput(index<0 ? 310 : 311, on);
            	// On release this turns a negative pendingValue into 0, which handleText then
            	// treats as a pending track index.
            	if(on == 0&&pendingValue<0) pendingValue = 0; 
                return true;
            case 0:
                //at a bank edge: remember the wrapped index and switch banks
                if(!(index <0&&layout>0) && !(index>0&&layout<7)){
                	if(on==1){
                		// A wrap that is already pending (pendingValue 0 or above) refuses a
                		// second one until handleText consumes it.
                		if(pendingValue >=0) return false;
                		// For example, with layout 7 and index 1 this stores 0 and then pulses
                		// input 311. With layout 0 and index -1 it stores 7 and pulses input 310.
                		pendingValue = layout==7? 0: 7;
                        handleTriple(-1, index, 1);
                        handleTriple(-1, index, 0);                		
                	}
                }else{        			
                    // Inside the bank, only the release clears the button next to the current
                    // track. For example, layout 3 and index 1 clears button 4.
                    if(on == 0) setButtonState(layout+index, false);
                }
                return true;
            case 1:
                // Mode 1 maps left to input 312 and right to input 313.
                device.setInput(index<0 ? 312 : 313, on);
                return true;
            }
            return false;
        }catch(Exception e){}
        return false;
    }

    @Override
    boolean selectPage(int[] event, boolean isSAWstudio, boolean isSamplitude) {
        try{
            if(surfaceMode==6) return false;
            switch(event[0]){
            case 200:
            	panLabel = "I/O";
                surface.setLed(ViewIds.page_track, event[1]==1? 
                    Drawables.track_1: Drawables.track_0, event[1]);
                if(event[1]>0) surface.setMode(200);
                break;
            case 201:
                surface.setLed(ViewIds.page_send, event[1]==1? 
                        Drawables.send_1: Drawables.send_0, event[1]);
                if(event[1]>0) surface.setMode(201);
                break;
            case 204:
                if(event[1]>0) surface.setMode(204);
                surface.setLed(ViewIds.page_eq, event[1]==1? 
                        Drawables.eq_1: Drawables.eq_0, event[1]);
                break;
            case 202:
                surface.setLed(ViewIds.page_pan, event[1] == 1? 
                        Drawables.pan_1: Drawables.pan_0, event[1]); 
                if(event[1]>0){
                	surface.setMode(202);
                    panLabel = "Pan";
                    surface.setDisplayText(ViewIds.pNameDisplay, panLabel);
                    // The track list starts at 4 when the selected track is in the upper half of
                    // the bank (layout 4 to 7), and at 0 otherwise.
                    surface.handleDeviceList(layout>3? 4: 0, ObjectTunnel.getTrackNames(true), null, layout);
                }
                break;
            case 205: //instrument page
                surface.setLed(ViewIds.page_instr, event[1]==1? 
                        Drawables.instr_1: Drawables.instr_0, event[1]);
                if(event[1]>0){
                	surface.setMode(205);  
                    surface.onDeviceMoved(-1,0);
                }
                break;
            default:
                return true;
            }
            return true;
        }catch(Exception px){}
        return false;
    }

    @Override
    boolean handleTransport(int[] event, boolean isSAWstudio, boolean isSamplitude){
		if(surfaceMode==6) return false;
		try{
			switch(event[0]){
				case 505:
					armHeld = event[1]>0;
					return true;
				case 506:
					btaHeld = event[1]>0;
					return true;
				case 507:
					soloHeld = event[1]>0;
					return true;
				case 511:
					if(surface.isPortEnabled(0)){
						surface.setLed(ViewIds.arm, -1, event[1]);
						return true;
					}
					break;
				default:
			}
		}catch(Exception px){}
		return false;
	}
	
    /**
     * Gives the first channel shown in a bank of four. On the pan page layout is rounded down to a
     * multiple of four, so layout 6 gives 4 and layout 3 gives 0. It returns 0 on every other
     * page, and also whenever flagY is set.
     */
    @Override
    int getBaseIndex(){
    	if(flagY) return 0;
        return surface.getPage()==202? (layout/4*4): 0;
    }

    /**
     * Each status sends one press-and-release pulse of a command. Status 3 wraps command 418
     * between two 506 pulses. Unknown statuses send nothing, and the method returns true even if
     * the device throws.
     */
    @Override
    protected boolean runPulseSequence(int status){
        try{
            switch(status){
                case 0:
                    device.setCommandState(401, 1);
                    device.setCommandState(401 ,0);
                    break;
                case 1:
                    device.setCommandState(402, 1);
                    device.setCommandState(402 ,0);
                    break;
                case 2:
                    device.setCommandState(418, 1);
                    device.setCommandState(418 ,0);
                    break;
                case 3:
                	device.setCommandState(506, 1); //toggle BTA latch around the command
                	device.setCommandState(506, 0);
                    device.setCommandState(418, 1);
                    device.setCommandState(418 ,0);
                    device.setCommandState(506, 1);
                	device.setCommandState(506, 0);                	
                    break;
                case 4:
                    device.setCommandState(421, 1);
                    device.setCommandState(421, 0);
                    break;
                case 5:
                    device.setCommandState(422, 1);
                    device.setCommandState(422, 0);
                    break;
            }
        }catch(Exception e){}
        return true;
    }
    
    /**
     * Only pageId 2 does anything, and only when the surface is not already on page 202. It then
     * pulses parameter 202 and blocks the calling thread for about 120 ms while it waits.
     */
    @Override
    protected void resyncPage(int pageId){
        try{
            if(pageId == 2){
                if(surface.getPage()!= 202){
                    device.setParam(202, 1);
                    try{Thread.currentThread().sleep(20);}catch(InterruptedException ie){}                        
                    device.setParam(202, 0);
                    try{Thread.currentThread().sleep(100);}catch(InterruptedException ie){}
                }
            }
        }catch(Exception ix){}
    }

    @Override
    protected boolean isTimecode(int id){
        return id == ViewIds.timecode || id == ViewIds.tp_timecode || id == ViewIds.bt_tc;
    }

    /**
     * Reports the link as up if a 317 command pulse and a 202 parameter pulse can both be sent
     * without an exception. No reply is waited for; the 317 reply is simply consumed in
     * handlePage. The call blocks for about 140 ms.
     */
    @Override
    boolean isConnected(){
        if(device==null) return false;
        try{
            device.setCommandState(317, 1);
            try{Thread.currentThread().sleep(20);}catch(InterruptedException ie){}                
            device.setCommandState(317 ,0);
            try{Thread.currentThread().sleep(100);}catch(InterruptedException ie){}
            device.setParam(202, 1);
            try{Thread.currentThread().sleep(20);}catch(InterruptedException ie){}                        
            device.setParam(202, 0);
        }catch(Exception px){return false;}
        return true;
    }

    /**
     * Reacts to an encoder switch, returning false only in surface mode 6. For another host in
     * mode 0 it just shows panLabel. For SAWStudio, state 0 in mode 0 saves the value display into
     * label and shows the encoder's text. State 1 clears the button, and state 2 resets device
     * movement and presses the button. Each surface call has its own try so that one failure does
     * not skip the next.
     */
    @Override
    protected boolean handleSwitch(int id, boolean isSAWstudio, int on){
        int currentMode = surfaceMode;
        if(currentMode == 6) return false;
        if(!isSAWstudio){
            if(currentMode == 0){
                try{surface.setDisplayText(ViewIds.pNameDisplay, panLabel);}catch(Exception px){}
            }
        }else if(on == 0){
            if(currentMode == 0){
                try{label = surface.getViewText(ViewIds.valueDisplay);}catch(Exception px){}
                try{surface.setDisplayText(ViewIds.pNameDisplay,surface.getEncoder(id).getText());}catch(Exception px){}
            }
        }else if(on == 1){
            setButtonState(id, false);
        }else if(on == 2){
            surface.onDeviceMoved(-1,0);
            surface.pressButton(id, true);
        }
        return true;
    }

    /**
     * Consumes the device reports that this host handles itself and passes every other id, and any
     * case that throws, on to super.handlePage.
     */
    @Override
    boolean handlePage(int[] event, boolean isSAWstudio, boolean isSamplitude){
    	try{
    		switch(event[0]){
    		case 317: //reply to the connection query
                return true;
    		case 426: //in latch
    			inHeld = (event[1]>0);
    			return true;
    		case 509: //touch
    			// touchFlags takes the device value as is. Any value other than 0 or 1 makes the
    			// array lookups throw, and the event then goes on to super.handlePage.
    			touchFlags = event[1];
                if(surfaceMode == 0)
                    surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));
                else if(midiActivity!=null&&midiActivity.getFloatingPanel()!=null)
                    midiActivity.getFloatingPanel().onLed(ViewIds.fa3, 
                        surface.getLedValue(knobIds[touchFlags]), faderIds[touchFlags]);
    			return true;
            // The loop state goes to the arm LED on the main surface in mode 0 with port 0
            // enabled, or to the transport button style in mode 1. Otherwise it goes to the
            // floating panel, if one exists, and then breaks so the base class also sees the
            // event.
            case 511: //loop
                if(surfaceMode==0 && surface.isPortEnabled(0)){
                	surface.setLed(ViewIds.arm, event[1]>0? 
                			Drawables.loop_1: Drawables.loop_0, event[1]);
                	return true;
                }
                if(surfaceMode==1){
                	midiActivity.setButtonStyle(ViewIds.tp_loop, -1, event[1]);
                	return true;
                }
                if(midiActivity!=null&&midiActivity.getFloatingPanel()!=null) midiActivity.getFloatingPanel().onLed(ViewIds.ft4, event[1],-1);
                break;
            case 435:
            	System.out.println("SMPTE");
                return true;
            case 436:
            	System.out.println("BEATS");
                return true;
            case 506:
            	btaHeld = event[1]>0;
                return true;
            case 507:
            	soloHeld = event[1]>0;
                return true;
    		}
    	}catch(Exception px){}    	
    	return super.handlePage(event, isSAWstudio, isSamplitude);
    }
    
    @Override
    boolean handleKey(int id, int on, boolean isSAWstudio, boolean isSamplitude) {
        try{
        	if(id == ViewIds.solo){
        		if(isSAWstudio){
                	if(!soloHeld && on==1){ //latch solo unless already held
    					device.setCommandState(507, 1);
    					device.setCommandState(507, 0);
    					try{Thread.currentThread().sleep(100);}catch(InterruptedException ie){}
                	}
                    // Channel state 2 is sent for the selected track (layout), between the two
                    // optional latch pulses.
                    device.setChannelState(layout, 2, on);
                    if(soloHeld && on==0){ //restore the held latch
                    	device.setCommandState(507, 1);
                     	device.setCommandState(507, 0);
                    }
                    return true;
        		}
        		return false;
        	}else if(id == ViewIds.mute){
        		if(isSAWstudio){
        			// The timed mute message is sent, but false is still returned, so the caller
        			// also handles the key.
        			device.sendTimedChannel(layout, 4, on, 422);
                }
        		return false;
            }else if(id == ViewIds.arm){
                // SAWStudio without Samplitude uses the same latch pattern as solo, but with
                // command 505 and armHeld, around channel state 1 of the selected track.
                // Samplitude alone sends command 511, and any other host is not handled.
                if(isSAWstudio && !isSamplitude){
                	if(!armHeld && on==1){ //arm not already held
                		device.setCommandState(505, 1);
                		device.setCommandState(505, 0);
                		try{Thread.currentThread().sleep(100);}catch(InterruptedException ie){}
                	}
                	device.setChannelState(layout, 1, on);
                    if(armHeld && on==0){
                		device.setCommandState(505, 1);
                		device.setCommandState(505, 0);
                	}
                    return true;
                }
                if(isSamplitude){
                	device.setCommandState(511, on);
                	return true;
                }
                return false;
            }else if(id == ViewIds.mix || id == ViewIds.fa2){ //MIX
                if(!isSamplitude){
                    // The toggle flips only on a press, so the matching release goes to the same
                    // command. For example, starting false, a press flips it to true and sends 409
                    // on; the release then sends 409 off.
                    if(on==1) surfaceToggle = !surfaceToggle;
                    if(surfaceToggle) device.setCommandState(409, on);
                    else
                    	device.setCommandState(403, on);                        
                }else{
                	if(!checkFeature("Automation", on)) return true;
                	if(!isSAWstudio){
                		if(on==1){
                			// touchFlags cycles 0, 1, 0 with each press, which chooses the fader
                			// and knob entries used by the touch LED.
                			touchFlags++; if(touchFlags>1) touchFlags=0;
                		}
                		device.setCommandState(509, on);
                	}else if(touchFlags==1) device.setCommandState(428, on); 
                }
                return true;
            }else if(id == ViewIds.rec){
                // This only applies with Samplitude, on press, and while transportStates[3] is 0;
                // otherwise it returns false.
                if(isSamplitude && on == 1 && ObjectTunnel.transportStates[3]==0){
                    if(!soloHeld){
                        device.setCommandState(507, 1);
                        device.setCommandState(507, 0);
                        try{Thread.currentThread().sleep(100);}catch(InterruptedException ie){}
                    }
                    device.setChannelOn(500, 1);
                    device.setChannelOn(500, 0);
                    if(soloHeld){
                        device.setCommandState(507, 1);
                        device.setCommandState(507, 0);
                    }
                    return true;
                }
                return false;
            }else if(id == ViewIds.tp_rec || id == ViewIds.bt_rec || id == ViewIds.ft3){
                if(!checkFeature("Recording", on)) return true;
                // Releases are consumed without sending anything. The press picks 504 or 503
                // depending on transportStates[4].
                if(on == 0) return true;
                if(ObjectTunnel.transportStates[4] <= 0){
                    device.setChannelOn(504, 1);
                    device.setChannelOn(504, 0);
                }else{
                    device.setChannelOn(503, 1);
                    device.setChannelOn(503, 0);
                }
                return true;
            }else if(id == ViewIds.page_plugin){
            	// A blocked demo still consumes the key. Parameter 203 is wrapped in the same solo
            	// latch pattern as the transport keys.
            	if(!surface.checkDemoLimit(203, on)) return true;
            	if(!soloHeld && on==1){
					device.setCommandState(507, 1);
					device.setCommandState(507, 0);
					try{Thread.currentThread().sleep(100);}catch(InterruptedException ie){}
            	}
            	device.setParam(203, on);
                if(soloHeld && on==0){
                	device.setCommandState(507, 1);
                 	device.setCommandState(507, 0);
                }
        		if(on==0) pluginToggle = !pluginToggle;
        		return true;
            }else if(id == ViewIds.page_instr || id == ViewIds.page_eq || id == ViewIds.page_pan || 
                    id == ViewIds.page_send || id == ViewIds.page_track){
                // Each page key maps to an index into encoderIds. Any key that does not match a
                // later test keeps index 0, the pan page.
                if(on == 1){ //select encoder leftmost on pressdown
                    int subPageId = 0;
                    if(id == ViewIds.page_eq) subPageId = 1;
                    else if(id == ViewIds.page_send) subPageId = 2;
                    else if(id == ViewIds.page_plugin) subPageId = 3;
                    else if(id == ViewIds.page_instr) subPageId = 4;
                    else if(id == ViewIds.page_track) subPageId = 5;
                    surface.setTargetPage(encoderIds[subPageId]);
                }
                if(surface.checkDemoLimit(surface.getTargetPage(), on) ){
                	// The release goes to the target page unless that target has been reset to 0,
                	// in which case it goes to the current page. For example, a page_send press
                	// sends parameter 201 on, and its release sends 201 off.
                	int pid = on==0 && surface.getTargetPage()==0? 
                            surface.getPage(): surface.getTargetPage();
                	device.setParam(pid, on);
                }
                return true;
            }else if(id == ViewIds.tp_locl || id == ViewIds.fa1 || id == ViewIds.ft1){
                // Hosts other than Samplitude use the solo latch pattern around channel 500, with
                // a 20 ms gap inside the restoring pulse. Samplitude instead sends 426, and pulses
                // 507 both after the press and after the release, whatever soloHeld is.
                if(!isSamplitude){
                	if(!soloHeld && on==1){
    					device.setCommandState(507, 1);
    					device.setCommandState(507, 0);
    					try{Thread.currentThread().sleep(100);}catch(InterruptedException ie){}
                	}
                    device.setChannelOn(500, on);
                    if(soloHeld && on==0){
                    	device.setCommandState(507, 1);
                    	try{Thread.currentThread().sleep(20);}catch(InterruptedException ie){}
                     	device.setCommandState(507, 0);
                    }
                }else{
                    device.setCommandState(426, on);
                    if(on == 1){
                        device.setCommandState(507, 1);
                        device.setCommandState(507, 0);
                    }
                    device.setCommandState(500, on);
                    if(on == 0){
                        device.setCommandState(507, 1);
                        device.setCommandState(507, 0);
                    }
                }
                return true;
            }else if(id == ViewIds.tp_locr || id == ViewIds.fa4|| id == ViewIds.ft5){
                // Mirrors the left-locate branch above, but targets 501. The Samplitude path has
                // no 426 step.
                if(!isSamplitude){
                	if(!soloHeld && on==1){
    					device.setCommandState(507, 1);
    					device.setCommandState(507, 0);
    					try{Thread.currentThread().sleep(100);}catch(InterruptedException ie){}
                	}
                    device.setChannelOn(501, on);
                    if(soloHeld && on==0){
                    	device.setCommandState(507, 1);
                     	device.setCommandState(507, 0);
                    }
                }else{
                    if(on == 1){
                        device.setCommandState(507, 1);
                        device.setCommandState(507, 0);
                    }
                    device.setCommandState(501, on);
                    if(on == 0){
                        device.setCommandState(507, 1);
                        device.setCommandState(507, 0);
                    }
                }
                return true;
            }else if(id == ViewIds.tp_in){
				// Other hosts send 431. Samplitude sends 426 directly unless the in latch is held,
				// in which case 426 is wrapped in the solo latch pattern without the 100 ms wait.
				if(!isSamplitude){
					device.setCommandState(431, on);
                }else if(!inHeld){
					device.setCommandState(426, on);
                }else{
					if(!soloHeld && on==1){
						device.setCommandState(507, 1);
						device.setCommandState(507, 0);
					}
					device.setCommandState(426, on);
					if(soloHeld && on==0){
						device.setCommandState(507, 1);
						device.setCommandState(507, 0); 
					}
                }
				return true;
            }else if(id == ViewIds.tp_out){
                if(!isSamplitude) device.setChannelOn(432, on);
                else device.setCommandState(416, on);
                return true;
            }else if(id == ViewIds.tp_bta){
                // Samplitude wraps 426 in the same pattern as solo, but with command 506 and
                // btaHeld. Other hosts send 430 directly.
                if(!isSamplitude){
                	device.setCommandState(430, on);
                }else{
                	if(!btaHeld && on==1){ //bta not already held
    					device.setCommandState(506, 1);
    					device.setCommandState(506, 0);
                	}
            		device.setCommandState(426, on);
            		if(btaHeld && on==0){
            			device.setCommandState(506, 1);
    					device.setCommandState(506, 0);
    				}
                }
				return true;
            }else if(id == ViewIds.tp_win){ 
                if(!isSamplitude){
                	if(on==1) surfaceToggle = !surfaceToggle;
                	if(surfaceToggle)
                        device.setCommandState(409, on);
                    else device.setCommandState(403, on);                        
                	return true;
                }
                return false;
            }else if(id == ViewIds.tp_loop){
                device.setCommandState(511, on);
                return true;
            }else if(id == ViewIds.tp_stop){
            	// While transportStates[3] is nonzero, stop is left to the caller (returns false).
            	if(ObjectTunnel.transportStates[3]==0){
            		if(!soloHeld &&on==1){
    					device.setCommandState(507, 1);
    					device.setCommandState(507, 0);
    					try{Thread.currentThread().sleep(100);}catch(InterruptedException ie){}
            		}
                	device.setChannelOn(500, on);
                	if(soloHeld&&on==0){
                		device.setCommandState(507, 1);
                		device.setCommandState(507, 0);
                	}
                	return true;
            	}else return false;
            }else if(id == ViewIds.fa3){
                if(on == 1){
                    touchFlags++;
                    if(touchFlags>1) touchFlags = 0;
                }
                device.setCommandState(509, on);
                return true;
            }else if(id == ViewIds.bt_locl){
                // These bottom locate keys act only when neither host flag is set. If both are set
                // the key is left to the caller, and if exactly one is set it is consumed without
                // sending anything.
                if(!isSamplitude && !isSAWstudio){
                	if(!soloHeld && on==1){
    					device.setCommandState(507, 1);
    					device.setCommandState(507, 0);
    					try{Thread.currentThread().sleep(100);}catch(InterruptedException ie){}
                	}
                    device.setChannelOn(500, on);
                    if(soloHeld && on==0){
                    	device.setCommandState(507, 1);
                    	try{Thread.currentThread().sleep(20);}catch(InterruptedException ie){}
                     	device.setCommandState(507, 0);
                    }
                }else if(isSamplitude && isSAWstudio){
                	return false;
                }
                return true;
            }else if(id == ViewIds.bt_locr){
                if(!isSamplitude && !isSAWstudio){
                	if(!soloHeld && on==1){
    					device.setCommandState(507, 1);
    					device.setCommandState(507, 0);
    					try{Thread.currentThread().sleep(100);}catch(InterruptedException ie){}
                	}
                    device.setChannelOn(501, on);
                    if(soloHeld && on==0){
                    	device.setCommandState(507, 1);
                    	try{Thread.currentThread().sleep(20);}catch(InterruptedException ie){}
                     	device.setCommandState(507, 0);
                    }
                }else if(isSamplitude && isSAWstudio){
                	return false;
                }
                return true;
            }else if(id == ViewIds.ft4){
                device.setCommandState(511, on);
                return true;
            }
        }catch(Exception px){}
        return false;
    }

    /**
     * Only mode 1 redraws the mix LED from the current touchFlags entry. A touchFlags value
     * outside 0 and 1 throws, and that exception is ignored.
     */
    @Override
    protected void refreshLeds(int mode, boolean isSAWstudio){
        if(mode == 1){
            try{surface.setLed(ViewIds.mix, faderIds[touchFlags], surface.getLedValue(knobIds[touchFlags]));}
            catch(Exception cx){}
        }
    }
    
    /**
     * A status whose second entry has bit 8 set and whose third entry is positive makes status[0]
     * the selected track. false is returned in every case, so the caller still handles the
     * selection.
     */
    @Override
	boolean onTrackSelected(int[] status, boolean isSawStudio, boolean isProTools){
		if((status[1]&8)!=0 &&status[2]>0){
			layout = status[0];
		}
		return false;
	}

    @Override
    boolean handleText(int id, String message){
        try{
            switch(id){
            case 0:
                try{
                    surface.setDisplayTextDelayed(4, message, -1);
                    switch(surface.getPage()){
                    case 202: 
                        surface.setDisplayTextDelayed(0, message, -1);
                        surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[layout].trim());
                        break;
                    case 204:
                        // The EQ page name is chosen from the first matching marker in the text.
                        // If none matches, panLabel keeps its earlier value.
                        if(message.indexOf("Gain_1")!= -1){
                            panLabel = "EQ 1/4";
                        }else if(message.indexOf("Freq_1")!= -1){
                            panLabel = "EQ 2/4";
                        }else if(message.indexOf("_Q_1__")!= -1){
                            panLabel = "EQ 3/4";
                        }else if(message.indexOf("LO_Frq")!= -1){
                            panLabel = "EQ 4/4";
                        }
                        surface.setDisplayText(ViewIds.pNameDisplay, panLabel);
                        break;
                    }              
                    // An active encoder sets the base by rounding down to a multiple of four, for
                    // example pendingId 5 gives 4.
                    surface.handleDeviceList(active? pendingId/4*4: getBaseIndex(), null, surface.getLabelRow(4), layout);
                    // A pending wrapped index from handleTriple takes over the track name
                    // display and clears that button.
                    if(pendingValue!=-1){
                    	surface.setDisplayText(ViewIds.trackNameDisplay, surface.getLabelRow(0)[pendingValue]);
                    	setButtonState(pendingValue,false);
                    }
                    return true;
                }catch(Exception px){
                    return false;
                }
            case 1:
                switch(surface.getPage()){
                case 200: 
                    if(message.indexOf("I/O")!= -1){
                        panLabel = "I/O";
                    }
                    surface.setDisplayText(ViewIds.pNameDisplay, panLabel);
                    break;
                case 201:
                    if(message.indexOf("Aux_")!= -1){
                        // The send label takes the text from "Aux_" to the end of the line,
                        // trimmed, so for example "xx Aux_3 " gives "Aux_3".
                        this.panLabel = (message.substring(message.indexOf("Aux_"))).trim();
                        surface.setDisplayText(ViewIds.pNameDisplay, panLabel);
                    }
                    break;
                case 205:
                    if(message.indexOf("_Comp_")!= -1){
                        panLabel = "Comp.";
                    }
                    if(message.indexOf("_Gate_")!= -1){
                        panLabel = "Gate";
                    }
                    if(message.indexOf("_Key_")!= -1){
                        panLabel = "Key EQ";
                    }
                    surface.setDisplayText(ViewIds.pNameDisplay, panLabel);
                    break;
                }
                surface.setDisplayTextDelayed(2, message, -1);
                if(surface.getSelectedPort()!=-1){
                    // Each channel owns a 7-character column, so offset 2 shows characters 14 to
                    // 20. A line shorter than the slice throws and returns false.
                    int offset = active? pendingId: surface.getSelectedPort();
                    surface.setDisplayText(ViewIds.valueDisplay, message.substring(offset*7, offset*7+7));}
                return true;
            case 2: 
                return true;
            }
        }catch(Exception px){}
        return false;
    }

    /**
     * Row 0 stores channel names in pageNames and row 2 sets flagZ when the text contains a dot.
     * Every row returns true, even when parsing throws.
     */
    @Override
    protected boolean handleNames(int row, boolean[] flags, String message){
        try{
            switch(row){
            case 0:
                //parse the Track field for addressing pan when needed:
                int idx;
				if(message.indexOf(" Track")!= -1 && message.indexOf(": \"")!= -1){
                    // For a line such as Track 12: "Vox" with pageOffset 8, idx is 12 and "Vox" is
                    // stored in pageNames[4]. A non-numeric or out-of-range index throws and ends
                    // the method.
                    idx = Integer.valueOf(message.substring(message.indexOf("Track ")+6, message.indexOf(":")));
                    pageNames[idx-pageOffset] = message.substring(message.indexOf("\"")+1, message.lastIndexOf("\""));
                }
				// Each 7-character column i is stored trimmed in pageNames[i] unless the line
				// begins with " Track" or "Pan". A column past the end of the line throws, its
				// stack trace is printed, and that column is skipped.
				for(int i=0;i<8;i++){
					try{
						if(message.indexOf(" Track")!=0&&message.indexOf("Pan")!=0)
							pageNames[i] = message.substring(i*7,i*7+7).trim();
					}catch(Exception ez){ez.printStackTrace();}
				}
                return true;
            case 2:
                flagZ = (message.indexOf(".")!= -1);
                return true;
            }
        }catch(Exception px){}
        return true;
    }

    /**
     * Only flags 4, 16 and 64 are reported as handled here; every other flag, including 1 and 8,
     * returns false.
     */
    @Override
    boolean isHandled(int flag){
        switch(flag){
        case 1:
            return false;
        case 4:
        case 16:
        case 64:
            return true;
        case 8:
        default:
            return false;
        }
    }
    
    @Override
    protected CharSequence[] getOptions(){
        return new CharSequence[]{"Snapshot","Save", "Undo" ,"Redo","Enter", "Cancel"};
    }
    
    /**
     * A fixed scale factor used by this host's layout.
     */
    @Override
    float getScale(){
    	return 0.785f;
    }
}

/*
 * Builds a channel strip from a level meter, an optional encoder, a fader and arm, solo, mute and
 * edit buttons, and translates MIDI messages to and from those widgets. Each control index has a
 * message template in messageTemplates: index 0 is the encoder, 2 to 5 are the buttons and 6 is
 * the fader. Incoming plain messages are either handled by dispatchMidi or matched to an index by
 * findControlIndex and then applied through applyMidi. RPN and NRPN parameters are built by
 * assignMessage and later fed back through updateFromMidi or setControlValue. The templates, the
 * per-control bits in flags, routing, and the assembled encoderValue and faderValue are shared by
 * all of these paths, and refreshControls copies widget state into the XML control elements.
 */
package de.rennotro.cs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.protocol.DeviceController;
import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.LevelMeter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ControllerChannel extends LinearLayout {

   public LevelMeter levelMeter;
	public Button armButton, soloButton, muteButton, editButton;
	public Button[] buttons;

	protected Node midiNode;
	protected Context context;
	/**
	 * Text per control index; only indices 2 to 5, the buttons, carry a caption.
	 */
	protected final String[] labels = { "", "", "ARM", "SOLO", "MUTE", "EDIT" };


	/**
	 * Defaults: the encoder is controller 2 and the fader controller 7 on channel 1, and indices 1
	 * to 5 are notes 0x20 to 0x24 on channel 1. A secondary message of length 1 counts as absent,
	 * because every secondary match requires length greater than 1. assignMessage replaces a
	 * primary message with a longer RPN or NRPN sequence.
	 */
	public byte[][][] messageTemplates = {  // per control: { status, data1, data2 }, { secondary message }
											{{(byte)0xb0, 2, 0x7f}, {0}},  // encoder
			
											{{(byte)0x90, 0x20, 0x7f}, {0}},
											{{(byte)0x90, 0x21, 0x7f}, {0}}, // arm
											{{(byte)0x90, 0x22, 0x7f}, {0}}, // solo
											{{(byte)0x90, 0x23, 0x7f}, {0}}, // mute
											{{(byte)0x90, 0x24, 0x7f}, {0}}, // edit
											{{(byte)0xb0, 7, 0x7f}, {0}}  // fader
  						};
		 						
	protected DeviceController listener;
	protected de.rennotro.nmj.MidiOutput device;
	protected DawMapper handler;
	/**
	 * Scratch array reused for every getLocationOnScreen call in findViewAt.
	 */
	protected int[] location = new int[2];

	public byte[] buffer = new byte[3];
	
	/**
	 * Highest value per control index; parseTemplate lowers it to 65 for some value layouts.
	 */
	public int[] maxLevels = { 127, 127, 127, 127, 127, 127, 127 };
   /**
    * Per control: [0] is 1 when parseTemplate found a value marker, [1] is that marker's byte
    * offset, [2] is the marker with its high bit cleared.
    */
   public byte[][] routing = new byte[7][4];

	public Encoder encoder;
	public Fader fader;
	
	/**
	 * Bit n is set by assignMessage when control n was given a data value of 0. Bit 0 (encoder)
	 * and bit 6 (fader) then make values be assembled in encoderValue and faderValue from two
	 * separate updates.
	 */
	public int flags;
		
	public int lastValue;
	
	public int index;
	
	public boolean fallbackFader, faderDown, armed, relativeMode, highResolution, active;
	public int count, encoderValue, faderValue, offset;
	public boolean ready = true;
	
	  /**
	   * Hit-tests screen coordinates, edges inclusive, against the encoder, the fader, the buttons
	   * and, for a MixerChannel, the upper and lower text views, in that order. The first hit is
	   * returned and null means none. buttons must be non-null here.
	   */
	  public View findViewAt(float x, float y) {
      if(encoder!=null && encoder.getVisibility()==View.VISIBLE) {
          encoder.getLocationOnScreen(location);
          if(x>=location[0] && x<=location[0]+encoder.getWidth()) {
              if(y>=location[1] && y<=location[1]+encoder.getHeight()) return encoder;
          }
      }
      if(fader!=null && fader.getVisibility()==View.VISIBLE) {
          fader.getLocationOnScreen(location);
          if(x>=location[0] && x<=location[0]+fader.getWidth()) {
              if(y>=location[1] && y<=location[1]+fader.getHeight()) return fader;
          }
      }
      for(int i=0; i<buttons.length; i++) {
          buttons[i].getLocationOnScreen(location);
          if(x>=location[0] && x<=location[0]+buttons[i].getWidth()) {
              if(y>=location[1] && y<=location[1]+buttons[i].getHeight() && buttons[i].getVisibility()==View.VISIBLE) return buttons[i];
          }
      }
      if(!(this instanceof MixerChannel)) return null;
      TextView t =  (TextView) findViewById(ViewIds.ch_text_upper);
      t.getLocationOnScreen(location);
      if(x>=location[0] && x<=location[0]+t.getWidth()) {
          if(y>=location[1] && y<=location[1]+t.getHeight()) return t;
      }
      t =  (TextView) findViewById(ViewIds.ch_text_lower);
      t.getLocationOnScreen(location);
      if(x>=location[0] && x<=location[0]+t.getWidth()) {
          if(y>=location[1] && y<=location[1]+t.getHeight()) return t;
      }
		return null;
	}
	
	/**
	 * Stores v as the "curr" attribute of the control element that XmlUtils.findElement returns
	 * for index c. Any failure is printed and ignored.
	 */
	public void setControlAttribute(int c, int v) {
		try{ XmlUtils.findElement(midiNode, "control", c).setAttribute("curr", String.valueOf(v)); }
		catch(Exception e) { e.printStackTrace(); };
	}
	
	public Element getMIDINode() { return (Element)midiNode; 
	}
	
	public void setFaderDown(boolean b) { faderDown = b;
	}	
	
   /**
    * Index 0 stores the encoder, or the fader when there is no encoder and fallbackFader is set.
    * While flag bit 0 is set, it stores the assembled encoderValue instead of the widget value.
    * Index 6 is skipped in the fallback case, where the fader already stands for index 0. An
    * exception stops the loop, so later indices are not written.
    */
   public void refreshControls() {
       for(int i=0; i<messageTemplates.length; i++) {
               try {
                   switch(i) {
                   default: break;
                   case 0: if(encoder!=null) setControlAttribute((i),(flags & 0x0001)==0 ? encoder.getValue() : encoderValue);
                           else if (fallbackFader) setControlAttribute((i),(flags & 0x0001)==0? fader.getValue() : faderValue); break;
                   case 2: if(armButton!=null) setControlAttribute((i),armButton.getState()); break;
                   case 3: setControlAttribute((i),soloButton.getState()); break;
                   case 4: setControlAttribute((i),muteButton.getState()); break;
                   case 5: if(editButton!=null) setControlAttribute((i),editButton.getState()); break;
                   case 6: if(encoder!=null || !fallbackFader) setControlAttribute((i),(flags & 0x0040)==0 ? fader.getValue() : faderValue); break;
               }
               } catch(Exception e) { e.printStackTrace(); break; }
       }
   }
	 
	 public ControllerChannel(Context c) {
			super(c);
			context = c;
			ready = true;
		}
		
	 public ControllerChannel(Context c, AttributeSet attr) {
		super(c, attr);
		context = c;
		ready = true;
	}
	 
	 /**
	  * Applies an already-matched message to control index control. Pitch-bend values are 14-bit:
	  * data2 supplies bits 7 to 13 and data1 the low 7 bits, so {0xe0, 0x00, 0x40} gives 0x40<<7 =
	  * 8192.
	  */
	 public void applyMidi(int control, byte[] data) {
		 switch(control) {
		 default: break;
		 case 0:
			 if(encoder==null) {
				 if(fallbackFader) {
					 if((messageTemplates[0][0][0] & 0xf0)==0xe0 && messageTemplates[0][0][0]==data[0]) {
						 fader.setValue((( (data[2]&0xff) << 7) | (data[1]&0xff)));
					 } else if (messageTemplates[0][0][1]==data[1]) fader.setValue(data[2]);
					
				 } else setControlAttribute(0, data[2]);
			 }
			 else {
				// The secondary message is checked first, and only by data1.
				if(messageTemplates[0][1]!=null && messageTemplates[0][1].length>1 && messageTemplates[0][1][1]==data[1]) encoder.setIndexedValue(data[2], 10);
				else if (messageTemplates[0][0][1]==data[1]) encoder.setValue(data[2]);				 
			 }
			 break;
		 // A button goes off for a note off or a data2 of 64 or less, so 0x90 0x21 0x40 turns arm
		 // off and 0x41 turns it on.
		 case 2: 
			 if(armButton==null) break;
			 else armButton.applyState((data[0]&0xf0)==0x80 || (data[2]<=64) ? 0 : 1, -1);
			 break;
		 case 3: soloButton.applyState((data[0]&0xf0)==0x80 || (data[2]<=64) ? 0 : 1, -1); break;
		 case 4: muteButton.applyState((data[0]&0xf0)==0x80 || (data[2]<=64) ? 0 : 1, -1); break;
		 case 5: 
			if(editButton==null) break;
			else editButton.applyState((data[0]&0xf0)==0x80 || (data[2]<=64) ? 0 : 1, -1); 
			 break;
		 case 6: 
			 if(fallbackFader) {
				 if((messageTemplates[6][0][0] & 0xf0)==0xe0) setControlAttribute(6, (((int) (data[2]  & 0xff)) << 7) | (int)(data[1] & 0xff));
				 else if ((messageTemplates[6][0][0] & 0xf0) < 0xe0) setControlAttribute(6, data[2]);
			 } else {
				 // Sysex: routing[6][1] is the value offset and routing[6][0] picks the layout.
				 // Layout 0 is one byte, 1 and 3 put the low 7 bits first, 2 and 4 put them last,
				 // and 3 and 4 place the second byte two positions away. Example with layout 1,
				 // offset 5, data[5]=0x10 and data[6]=0x02: 0x10 | 0x100 = 272.
				 if((messageTemplates[6][0][0] & 0xf0)==0xf0) {
					 int off = routing[6][1]; 
					 if(routing[6][0]==0) fader.setValue(data[off]);
					 else if (routing[6][0]==1) fader.setValue(data[off] | (data[off+1] << 7));
					 else if (routing[6][0]==2) fader.setValue(data[off+1] | (data[off] << 7));
					 else if (routing[6][0]==3) fader.setValue(data[off] | (data[off+2] << 7));
					 else if (routing[6][0]==4) fader.setValue(data[off+2] | (data[off] << 7));
				 }
				 else if((messageTemplates[6][0][0] & 0xf0)==0xe0 && messageTemplates[6][0][0]==data[0]) {
					 // High resolution yields 10 bits, data2<<3 plus the top three bits of data1.
					 // data2=0x7f and data1=0x70 give 1016+7 = 1023.
					 if(highResolution) fader.setValue(((((int) (data[2]  & 0xff)) << 3) | (((int)(data[1] & 0xff)) >> 4)));
					 else fader.setValue(((((int) (data[2]  & 0xff)) << 7) | (((int)(data[1] & 0xff)))));
				 } else if (messageTemplates[6][0][1]==data[1]) fader.setValue(data[2]);
			 }
			 break;
		 case 7: levelMeter.setLevel(Math.min(12, (int) (data.length==2 ? data[1]&0xf : messageTemplates[7][0][1]==data[1] ? (float)data[2]/(float)messageTemplates[7][0][2]*12.0f : 0))); break;
		 }
	 }
	 
	 public boolean isFaderDown() { return faderDown;
	}	 
	 
	 /**
	  * Indices below 8 set the title of that control element, 8 sets the node title and 9 its
	  * subtitle. Other indices change nothing, and failures are printed and ignored.
	  */
	 public void setControlTitle(int control, String title) {
		 try {
			 if(control<8) XmlUtils.findElement(midiNode, "control", control).setAttribute("title", title);
			 else if(control==8) ((Element)midiNode).setAttribute("title", title);
			 else if(control==9) ((Element)midiNode).setAttribute("subtitle", title);
			 }
		 catch(Exception e) { e.printStackTrace(); };
	 }
	 
	 /*
	  * Builds an RPN (rpn == true) or NRPN message for the control.
	  * assign: channel, parameter MSB, parameter LSB, value [, value LSB]; a value of 0xff sends no data entry value
	  */
	 public int assignMessage(int type, boolean rpn, byte[] assign) {
		 // Any other length returns 0 and leaves the template and flags as they were.
		 if(assign.length<4 || assign.length>5) return 0;
		 // The template is one status byte followed by controller/value pairs sent under running
		 // status. The pairs are the parameter MSB (101 or 99), the parameter LSB (100 or 98),
		 // data entry (6), a data entry LSB (38) only for 5-byte assigns, and finally 101/127 and
		 // 100/127 to deselect the parameter. That gives 1+4+2+4 = 11 bytes, or 13 with the LSB
		 // pair.
		 messageTemplates[type][0] = new byte[assign.length==4 ? 11 : 13]; 
		 messageTemplates[type][0][0] = (byte) (0xb0 | (assign[0] & 0x0f));
		 messageTemplates[type][0][1] = (byte) (rpn ? 101 : 99);
		 messageTemplates[type][0][2] = (byte) (assign[1] & 0x7f);
		 messageTemplates[type][0][3] = (byte) (rpn ? 100 : 98);
		 messageTemplates[type][0][4] = (byte) (assign[2] & 0x7f);
		 // A real value gets data entry placeholders of 0, plus the LSB pair for 5-byte assigns.
		 if(((assign[3] & 0xff)!=0xff) && ((assign[3] & 0xff)!=0x00)) {
			 messageTemplates[type][0][5] = 6;
			 messageTemplates[type][0][6] = 0;
			 if(assign.length==5) { messageTemplates[type][0][7] = 38; messageTemplates[type][0][8] = 0; }
		 } else {
			 // A value of 0 marks the control in flags so its values are assembled from two
			 // updates. A value of 0xff uses controller 0x60, data increment, instead of data
			 // entry.
			 if((assign[3] & 0xff)!=0xff) {
				 flags |= (1<<type);
				 messageTemplates[type][0][5] = 6;
				 messageTemplates[type][0][6] = 0;
			 } else {
				 messageTemplates[type][0][5] = 0x60;
				 messageTemplates[type][0][6] = 0x00;
			 }
		 }
		 messageTemplates[type][0][7 + (assign.length-4)*2] = 101;
		 messageTemplates[type][0][8 + (assign.length-4)*2] = 127;
		 messageTemplates[type][0][9 + (assign.length-4)*2] = 100;
		 messageTemplates[type][0][10 + (assign.length-4)*2] = 127;
		 // Returns the initial value. It is 127 when the flag bit is set, 14-bit for 5 bytes
		 // ({1,0,7,0x40,0x01} gives 8193), -1 for 0xff, and otherwise the 7-bit value. For
		 // example, assignMessage(6, false, {1,0,7,0x40}) builds 0xb1 99 0 98 7 6 0 101 127 100
		 // 127 and returns 64.
		 if((flags & (1<<type))!=0) return 127;
		 else if(assign.length==5) return (((assign[3] & 0x7f) << 7) | (assign[4] & 0x7f));
		 else return (assign[3] & 0xff)==0xff ? -1 : assign[3] & 0x7f;
	 }
	 
	 /**
	  * Without the flag bit, a 14-bit value to a template under 12 bytes, which has no LSB pair,
	  * is shifted down 7 bits. With the flag bit, the widget is set only when exactly one of lsb
	  * and relativeMode is true. When lsb is true, the low 7 bits are kept and val is placed from
	  * bit 7 up; otherwise bits 7 to 13 are kept and val is ORed into the low bits. From 0: lsb
	  * with 3 gives 384, then non-lsb with 5 gives 389.
	  */
	 public void setControlValue(int control, int val, boolean lsb) {
		 switch(control) {
		 default:break;
		 case 0:
			 if(encoder!=null) {
				 if((flags & 0x0001)==0) {
					if(lsb && messageTemplates[0][0].length<12) encoder.setValue(val >> 7);
					else encoder.setValue(val);
				 } else {
					 if((!relativeMode & lsb)||(!lsb & relativeMode)) encoder.setValue(val);
					 encoderValue &= lsb ? 127 : 0x3f80;
					 encoderValue |= lsb ? (val << 7) : val;
				 }
			 }
			 break;
		 // Buttons turn on only for values above 1.
		 case 2: if(armButton!=null) armButton.applyState(val>1 ? 1 : 0, -1); break;
		 case 3: soloButton.applyState(val>1 ? 1 : 0, -1); break;
		 case 4: muteButton.applyState(val>1 ? 1 : 0, -1); break;
		 case 5: if(editButton!=null) editButton.applyState(val>1 ? 1 : 0, -1); break;
		 case 6: 
				 if((flags & 0x0040)==0) {
					 if(lsb && messageTemplates[6][0].length<12) this.fader.setValue(val >> 7);
					 else this.fader.setValue(val);
				 } else {
					 if((!relativeMode & lsb) || (!lsb & relativeMode)) this.fader.setValue(val);
					 faderValue &= lsb ? 127 : 0x3f80;
					 faderValue |= lsb ? (val << 7) : val;
				 }
			 break;
		}
	}

   /**
    * Does nothing while the channel is inactive. Every matching index is handled, since the scan
    * does not stop at the first match, and data needs three bytes for the value reads.
    */
   public void dispatchMidi(byte[] data) {
       if(!active) return;
       try {
           for(int i=0; i<messageTemplates.length; i++) {
               if(messageTemplates[i][0]==null) continue;
               // A message matches on equal status, or on a note off whose channel equals a
               // template status of a note on, or on the status of a secondary message.
               // Any exception ends the whole scan.
               if(messageTemplates[i][0][0]==data[0] || ((data[0] & 0xf0)==0x80 && (messageTemplates[i][0][0] & 0xf0)==0x90 && (data[0] & 0x0f)==(messageTemplates[i][0][0] & 0x0f)) || (messageTemplates[i].length>1 && messageTemplates[i][1].length>1 && messageTemplates[i][1][0]==data[0])) {
                   switch(i) {
                   default: break;
                   case 0:
                     if(encoder!=null) {
                           if(messageTemplates[0][1]!=null && messageTemplates[0][1].length>1 && messageTemplates[0][1][1]==data[1]) encoder.setIndexedValue(data[2], 10);
                           else if (messageTemplates[0][0][1]==data[1]) encoder.setValue(data[2]);
                       } break;
                   case 2: if(armButton!=null && messageTemplates[i][0][1]==data[1]) armButton.applyState((data[0]&0xf0)==0x80 || (data[2]<=64) ? 0 : 1, -1); break;
                   case 3: if(messageTemplates[i][0][1]==data[1]) soloButton.applyState((data[0]&0xf0)==0x80 || (data[2]<=64) ? 0 : 1, -1); break;
                   case 4: if(messageTemplates[i][0][1]==data[1]) muteButton.applyState((data[0]&0xf0)==0x80 || (data[2]<=64) ? 0 : 1, -1); break;
                   case 5: 
                       if(editButton!=null && messageTemplates[i][0][1]==data[1]) editButton.applyState((data[0]&0xf0)==0x80 || (data[2]<=64) ? 0 : 1, -1); 
                        break;
                   case 6: 
                       if((messageTemplates[6][0][0] & 0xf0)==0xe0 && messageTemplates[6][0][0]==data[0]) {
                           fader.setValue((((int)(data[2] & 0xff) ) << 7) | (int)(data[1]  & 0xff));
                       } else if(messageTemplates[6][0][1]==data[1]) fader.setValue(data[2]);
                       break;
                   case 7:
                       int l = data.length==2 ? data[1]&0xf : messageTemplates[7][0][1]==data[1] ? (int)((float)data[2]/(float)messageTemplates[7][0][2]*12.0f) : 0;
                       levelMeter.setLevel(Math.min(12, l));
                       break;
                   }
               }
           }
       } catch(Exception e){e.printStackTrace();}
   }

   public void setMIDINode(Element midi) {
   }

   /**
    * Returns the first matching control index, or -1. Program change and channel pressure match on
    * status alone, other channel messages below 0xe0 also need equal data1, and pitch bend matches
    * on status alone.
    */
   public int findControlIndex(byte[] data) {
		for(int i=0; i<messageTemplates.length; i++) {
            if(messageTemplates[i][0]==null) continue;
            if((messageTemplates[i][0][0]==data[0]) || ((data[0] & 0xf0)==0x80 && (messageTemplates[i][0][0] & 0xf0)==0x90 && (data[0] & 0xf)==(messageTemplates[i][0][0] & 0xf))) {
            		if((data[0] & 0xf0)==0xd0 || (data[0] & 0xf0)==0xc0) return i;
                                  		else if ((data[0] & 0xff) < 0xe0 && data.length>1 && messageTemplates[i][0][1]==data[1]) return i;
                                  else if ((data[0] & 0xff) >= 0xe0 && (data[0] & 0xff)<=0xef) return i;
                                  else if(data[0] == (byte)0xf0) {
                                  	// sysex: compare with the template, skipping the value bytes
                                  	if(routing[i][0]==0) continue;
                                  	// Sysex compares bytes up to the shorter length, skipping the
                                  	// value byte and, for layout 2, the byte after it. A match
                                  	// returns only on reaching data's last byte, so data longer
                                  	// than the template never matches.
                                  	for(int j=0; j<messageTemplates[i][0].length && j<=data.length-1; j++) {
                                  		if(j==routing[i][1] || (routing[i][0]==2 && j==routing[i][1]+1)) continue;
                                  		else if (data[j]!=messageTemplates[i][0][j]) break;
                                  		else if(j==data.length-1) return i;
                                  	}
                                  	continue;
                                  }
            }
                 // Fallback match on the secondary message's status and data1.
                 if(messageTemplates[i].length>1 && messageTemplates[i][1].length!=0 && messageTemplates[i][1][0]!=0x0 && messageTemplates[i][1]!=null && data.length>1 && messageTemplates[i][1][0]==data[0] && messageTemplates[i][1][1]==data[1] ) return i;
        }
		return -1;
	}
	
	/**
	 * ctrl is the parameter number (MSB<<7)|LSB from bytes 2 and 4 of a template that
	 * assignMessage built, so MSB 0 and LSB 7 finds 7. Plain 3-byte templates are skipped, and RPN
	 * versus NRPN is not compared.
	 */
	public int findControlByKey(int ctrl) {
		for(int i=0; i<messageTemplates.length; i++) {
			if(messageTemplates[i][0]==null || messageTemplates[i][0].length<=3) continue;
			if(((messageTemplates[i][0][2]<<7) | messageTemplates[i][0][4])==ctrl) return i;
		}
		return -1;
	}
	
	/**
	 * Routes a parameter value to each control whose parameter number equals ctrl, by the same
	 * rules as setControlValue, so several controls can react to one number. Any exception ends
	 * processing silently.
	 */
	public void updateFromMidi(int ctrl, int val, boolean lsb) {
		if(!active) return;
		try {
		if(encoder!=null && messageTemplates[0][0].length>3) {
			if(((messageTemplates[0][0][2]<<7) | messageTemplates[0][0][4])==ctrl) {
				 if((flags & 0x0001)==0) {
					if(lsb && messageTemplates[0][0].length<12) encoder.setValue(val >> 7);
					else encoder.setValue(val);
				 } else {
					 if((!relativeMode & lsb)||(!lsb & relativeMode)) encoder.setValue(val);
					 encoderValue &= lsb ? 127 : 0x3f80;
					 encoderValue |= lsb ? (val << 7) : val;
				 }
			}
		}
		if(messageTemplates[6][0].length>3) {
			if(((messageTemplates[6][0][2]<<7) | messageTemplates[6][0][4])==ctrl) {
				 if((flags & 0x0040)==0) {
					 if(lsb && messageTemplates[6][0].length<12) this.fader.setValue(val >> 7);
					 else this.fader.setValue(val);
				 } else {
					 if((!relativeMode & lsb) || (!lsb & relativeMode)) this.fader.setValue(val);
					 faderValue &= lsb ? 127 : 0x3f80;
					 faderValue |= lsb ? (val << 7) : val;
				 }
			}
		}
		if(armButton!=null && messageTemplates[2][0].length>3) {
			if(((messageTemplates[2][0][2]<<7) | messageTemplates[2][0][4])==ctrl) armButton.applyState(val>1 ? 1 : 0, -1);
		}
		if(messageTemplates[3][0].length>3) {
			if(((messageTemplates[3][0][2]<<7) | messageTemplates[3][0][4])==ctrl) soloButton.applyState(val>1 ? 1 : 0, -1);
		}
		if(messageTemplates[4][0].length>3) {
			if(((messageTemplates[4][0][2]<<7) | messageTemplates[4][0][4])==ctrl) muteButton.applyState(val>1 ? 1 : 0, -1);
		}
		if(editButton!=null && messageTemplates[5][0].length>3) {
			if(((messageTemplates[5][0][2]<<7) | messageTemplates[5][0][4])==ctrl) editButton.applyState(val>1 ? 1 : 0, -1);
		}
		} catch(Exception e){}
	}
	
	 // Finds the first byte with the high bit set and records its position and routing for the control
	 protected void parseTemplate(int control, byte[] assign) {
		 boolean valid = false;
		 byte dest,type;
		 byte value;
		 for(int i=1; i<assign.length-1; i++) {
			 if((assign[i] & 0x80)!=0) {
				 value = (byte)(assign[i] & 0x7f);
				 routing[control][2] = value;
				 routing[control][1] = (byte)i;
				 type = (byte)(value & 0x07);
				 dest = (byte)((value & 0x78) >> 3);
				 switch(type) {
					default: break;
					// Type 1 puts placeholder 1 at the marker. Destination 1 changes it to 63, and
					// destinations 1 and 2 limit the range to 65 values.
					case 1: messageTemplates[control][0][i] = 1; 
									if(dest==0) maxLevels[control] = 127;
									else if (dest==1) { 
										messageTemplates[control][0][i] = 64-1;
										maxLevels[control] = 128-64+1;
									} else if (dest==2) {
		 								maxLevels[control] = 128-64+1;
									}
		 								break;
					case 2: 
					// Types 2 and 3 put placeholder 64 at the marker, or at one or two bytes after
					// it for destinations 1 and 3.
					case 3: if(dest==0) {
		 									messageTemplates[control][0][i] = 64;
		 									maxLevels[control] = 127;
		 								}
									 else if (dest==1) messageTemplates[control][0][i+1] = 64;
									 else if (dest==3) messageTemplates[control][0][i+2] = 64;
									else if (dest==2 || dest==4) messageTemplates[control][0][i] = 64;
									break;
								 }
				 valid = true;
				 break;
			 }
		 }
		 // The found flag is what findControlIndex checks before comparing sysex bytes.
		 routing[control][0] = (byte)(valid ? 1 : 0);
	 }

	 /**
	  * Looks up the range by message type alone, with data0 fixed to 0.
	  */
	 protected static int maxValueOf(int messageType) {
		 return rangeFor(0, messageType);
	 }
	 
	 /**
	  * A data0 of 1 always gives 127. Otherwise types 1 to 4 are 14-bit (16383), 5 and 6 give 15,
	  * 7 gives 7, and 0 or any other type gives 127.
	  */
	 protected static int rangeFor(int data0, int data1) {
		if(data0==1) return 127;
		switch(data1) {
			default:
			case 0: return 127;
			case 1: 
			case 2:
			case 3:
			case 4: return 16383;
			case 5:
			case 6: return 15;
			case 7: return 7;
			
		}
	 }
}

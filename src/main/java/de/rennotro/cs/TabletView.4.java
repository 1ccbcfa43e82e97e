/*
 * Builds the tablet control surface for the current screen. It first settles the orientation from
 * the "or_lock" preference and picks a content view from the aspect ratio or the "portrait_layout"
 * choice. It then scales the assign and timecode text against a reference width of 800 dp in
 * portrait or 1280 dp in landscape. After that it binds the eight channel strips, the master fader
 * and the navigation controls to the controllers, and it loads preferences. The fields portrait,
 * lastLayout, skin, strip, channel, data and mxv link this pass to the listener callbacks created
 * here.
 */
package de.rennotro.cs;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.ValueListener;
import app.device.protocol.DeviceListener;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class TabletView extends ControlSurface implements ControlListener, MidiListener, DeviceListener, ValueListener {

	protected Fader masterFader;
	private TextView tc;
	/**
	 * Filled by index from channelIds, so it and encoders must already hold at least eight slots
	 * before applyLayout runs.
	 */
	protected ControlSurfaceChannel[] channels;
	private ViewFlipper flipper;
	private Typeface typeface;
	private TabletChannelStrip channel;
	private TabletLEDPanel leds;
	private TransportButton play, stop;
	private SideBar strip;
	private boolean active3;
	private int bankOffset;
	private boolean setup;
	private Element element;
	/**
	 * Holds the portrait layout index from the previous pass; a change resets the background and
	 * drops the skin.
	 */
	private int lastLayout;
	/**
	 * In the nav listener, type 1, or type 2 with secondaryMode, sends jog and touch CCs through
	 * touchController, and type 2 with secondaryMode also keeps jog away from controller.
	 */
	private int type;
	private int[] textDisplayIds;
	/**
	 * MIDI message the master fader sends in midiMode; data[0] is the status byte, and the fader
	 * value is written into data[1] and data[2].
	 */
	private byte[] data;
	/**
	 * Full-scale value for midiMode fader output; the fader's 0..1024 range is mapped linearly
	 * onto 0..mxv.
	 */
	private int mxv;
	private int[] channelIds = {R.id.channel0, R.id.channel1, R.id.channel2, R.id.channel3, R.id.channel4, R.id.channel5, R.id.channel6, R.id.channel7};
	String[] displayNames;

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

		flags = DebugLog.computeFlags(display, getResources().getDisplayMetrics().density);
		DebugLog.log(1, "TabSize " + DebugLog.describeFlags(flags) + ", SDK: " + Build.VERSION.SDK_INT + ", soft keys: " + DebugLog.hasSoftKeys());
		
		if(!portrait){
			int d = appContext.getResources().getDisplayMetrics().widthPixels,
			 d2 = appContext.getResources().getDisplayMetrics().heightPixels;
			// Takes the larger of the two aspect ratios, so rotation does not matter; for example,
			// 1024x768 gives 1.33 and selects the 4:3 layout, while 1280x800 gives 1.6 and does
			// not.
			if(Math.max(d / (float)d2, d2 / (float)d) < 1.5){
				try{
					setContentView(R.layout.tablet_uni_423);
					findViewById(R.id.tablet_bank_switches).setVisibility(prefs.getBoolean("show_bank_switches", true) ? View.VISIBLE : View.INVISIBLE);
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
			strip = null;
			channel = null;

			switch(portraitLayout){
				case 0:
					setContentView(R.layout.tablet_uni);
					break;
				case 1:
				case 2:
					setContentView((portraitLayout == 1) ? R.layout.tcs_left : R.layout.tcs_right);
					channel = (TabletChannelStrip)findViewById(R.id.selectedChannel);
					break;
				case 3:
					setContentView(R.layout.extender);
					strip = (SideBar)findViewById(R.id.ctrlStrip);
					if(Build.VERSION.SDK_INT  >= 29){
						try{					
							List<Rect> list = new ArrayList<Rect>();
							// Two 40 dp wide, 200 dp tall rectangles at the bottom corners; at
							// density 2 each is 80x400 px, and system back gestures are excluded
							// there.
							list.add(new Rect(0, (int)(screenHeight - (200 * density)), (int)(40 * density), screenHeight));
							list.add(new Rect((int)(screenWidth - (40 * density)), (int)(screenHeight - (200 * density)), screenWidth, screenHeight));
							findViewById(R.id.top).setSystemGestureExclusionRects(list);
							findViewById(R.id.csf_channels).setSystemGestureExclusionRects(list);
							findViewById(R.id.handle).setSystemGestureExclusionRects(list);
							findViewById(R.id.lefthandle).setSystemGestureExclusionRects(list);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 4:
					setContentView(R.layout.tablet_master);
					break;
			}
			// lastLayout starts at 0, so the first pass with layout 0 does not reset the skin.
			if(portraitLayout != lastLayout){
				findViewById(R.id.top).setBackgroundColor(0xff1f1f1f);
				skin = null;
			}
			lastLayout = portraitLayout;
		}

		// flags == 0 or bit 0x20 swaps the keys and xy views for their text versions; views absent
		// from the layout throw and are skipped.
		if(flags == 0 || (flags & 0x20) != 0){
			try{
				findViewById(R.id.sc_keys).setVisibility(View.GONE);
				findViewById(R.id.sc_xy).setVisibility(View.GONE);
				findViewById(R.id.sc_keys_txt).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.sc_xy_txt)).setTypeface(ObjectTunnel.getTypeface(this, 3));
				findViewById(R.id.sc_xy_txt).setVisibility(View.VISIBLE);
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
		
		dawFaderIds = DebugLog.collectViewIds((ViewGroup)findViewById(R.id.top), "android.widget.ImageButton");
		textDisplayIds = DebugLog.collectViewIds((ViewGroup)findViewById(R.id.top), "android.widget.TextView/de.rennotro.android.widget.TextDisplay");

		leds = (TabletLEDPanel)findViewById(R.id.csf_leds);
		leds.setColor(1, colors[3]);
		play = (TransportButton)findViewById(R.id.csf_play);
		stop = (TransportButton)findViewById(R.id.csf_stop);

		// The stored action is reapplied only when mode, value or extra differ from the current
		// ones.
		if(ObjectTunnel.config[3] != actionMode || ObjectTunnel.config[4] != actionValue || ObjectTunnel.config[14] != actionExtra){
			applyAction(ObjectTunnel.config[3], ObjectTunnel.config[4], ObjectTunnel.config[14]);
		}

		try{
			tv = (TextView)findViewById(R.id.csf_assign);
			tv.setTypeface(typeface);

			tc = (TextView)findViewById(R.id.csf_tc);
			tc.setTypeface(typeface);				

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
				// and sf at 1), which gives tv 27 and tc 41.25.
				float xRat = appContext.getResources().getDisplayMetrics().widthPixels / appContext.getResources().getDisplayMetrics().density;
				int layout = Integer.parseInt(prefs.getString("portrait_layout", "0"));
				// Exactly 800 dp with layout 0 keeps the sizes from the XML.
				if(xRat != 800 || layout != 0){
					if(Integer.parseInt(prefs.getString("portrait_layout", "0")) == 0){
						float fac = appContext.getResources().getDisplayMetrics().widthPixels / 800f / appContext.getResources().getDisplayMetrics().density * fs * sf;
						tv.setTextSize(36 * fac);

						tc.setTextSize(55 * fac);
						// Screens of density 2 or more that are narrower than 720 px get a
						// slightly smaller timecode size.
						if((density >= 2f) && (appContext.getResources().getDisplayMetrics().widthPixels < 720)) 
							tc.setTextSize(53 * fac);
						((TextView)findViewById(R.id.mst_text_spreader)).setTypeface(typeface);
						((TextView)findViewById(R.id.mst_text_spreader)).setTextSize(24 * (appContext.getResources().getDisplayMetrics().widthPixels / 800f / appContext.getResources().getDisplayMetrics().density) * fs);
					}else{ 
						if(Integer.parseInt(prefs.getString("portrait_layout", "0")) == 3){
							float fac =  appContext.getResources().getDisplayMetrics().widthPixels / 800f / appContext.getResources().getDisplayMetrics().density;

							tv.setTextSize(34 * fac * fs * sf);

							// The timecode base size for layout 3 is 19 at densities up to 1.5 and
							// 21 above; with flag 0x20 at density 2 or more it drops back to 19.
							int px = (density <= 1.5) ? 19 : 21;
							if(((flags & 0x20) != 0) && (density >= 2f)) 
								px = 19; 
							tc.setTextSize(px * fac * fs * sf);
							
							// The side strip takes 20% of the display width (18% on wide
							// displays), or 80 dp with flag 0x20; for example, 1080 px gives 216
							// px, and the master fader then gets 72 px.
							px = (int)(display.getWidth() * (DebugLog.isWideDisplay(display) ? 0.18f : 0.2f));
							if((flags & 0x20) != 0) 
								px = (int)(80 * density);
				
							FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams)strip.getLayoutParams();
					 		fp.width = px;
					 		strip.setLayoutParams(fp);
					
							LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)findViewById(R.id.csf_master).getLayoutParams();
							p.width = px / 3;
							findViewById(R.id.csf_master).setLayoutParams(p);
		
							p = (LinearLayout.LayoutParams)findViewById(R.id.csf_play).getLayoutParams();
							// The play button is 4.2% of the display height.
							p.height = (int)(0.042f * display.getHeight());
		
							findViewById(R.id.csf_play).setLayoutParams(p);
							
						} else if(Integer.parseInt(prefs.getString("portrait_layout", "0")) == 4){
							float fac =  appContext.getResources().getDisplayMetrics().widthPixels / 800f / appContext.getResources().getDisplayMetrics().density * fs * sf;
							tv.setTextSize(36 * fac);
							tc.setTextSize(88f * fac);
						} else if(layout == 1 || layout == 2){

							float fac =  appContext.getResources().getDisplayMetrics().widthPixels / 800f / appContext.getResources().getDisplayMetrics().density * fs;

							tv.setTextSize(39 * fac * sf);
							((TextView)findViewById(R.id.tcs_assign)).setTextSize(42 * fac * sf);

							tc.setTextSize(42 * fac * sf);
						}
					}
				}
			} else if(appContext.getResources().getDisplayMetrics().widthPixels / appContext.getResources().getDisplayMetrics().density != 1280f){
				// Same scaling as portrait layout 0, but against a 1280 dp reference width.
				float fac =  appContext.getResources().getDisplayMetrics().widthPixels / 1280f / appContext.getResources().getDisplayMetrics().density * fs * sf;
				tv.setTextSize(36 * fac);

				tc.setTextSize(55 * fac);
				((TextView)findViewById(R.id.mst_text_spreader)).setTypeface(typeface);
				((TextView)findViewById(R.id.mst_text_spreader)).setTextSize(24 * (appContext.getResources().getDisplayMetrics().widthPixels / 1280f / appContext.getResources().getDisplayMetrics().density) * fs);

				// Assumes the nine spreader ids follow mst_text_spreader1 consecutively; a missing
				// or mistyped view throws and is skipped.
				for(int i = 0; i < 9; i++){
					try{
						TextView spreader = (TextView)findViewById(R.id.mst_text_spreader1 + i);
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
			channels[i].init(this, i);
			channels[i].setColor(-1, colors[14]);
			encoders[i] = channels[i].getEncoder();
			if(dawController != null && dawController.hasFlag(1) && dawController.hasFlag(32))
				channels[i].setOption(317, encoderOption);
			if(dawController != null)
				channels[i].attach(dawController, controller);
		}

		if(portrait){
			if(channel != null){
				// The single selected-channel strip of layouts 1 and 2 is initialised with index
				// -1, unlike the 0..7 bank strips.
				channel.init(this, -1);				
				if(dawController != null)
					channel.attach(dawController, controller);
				((TextView)findViewById(R.id.tcs_assign)).setTypeface(typeface);
			}
		}

		masterFader = ((Fader)findViewById(R.id.csf_master));
		try{
			masterFader.setOutsideMoveable(true);
			// With controlCount 3 the master fader is zeroed and disabled; otherwise it restores
			// the stored value for index 8.
			if(controlCount != 3){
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
						if(!midiMode || data == null){
							controller.sendFader(8, value);
							if(portrait && channel != null) 
								onDeviceStatus(8, value);
							ObjectTunnel.setEncoderValue(8, value, false);
						} else {
							// pitch bend carries a 14 bit value in two data bytes
							if((data[0] & 0xf0) == 224){	
								// Example: value 512 with mxv 16383 gives v 8191, so data[1] is
								// 127 and data[2] is 63.
								float f = value / 1024f;
								int v = (int)(mxv * f);
								data[1] = (byte) (v & 127);
								data[2] = (byte) (v >> 7);
							} else
								data[2] = (byte) (mxv * (value / 1024f));
							getMidiOutput().send(data);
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
					if(!start && (type == 1
					 || (type == 2 && secondaryMode)))
						try { 
							touchController.sendControlChange(9, 0x0, 0); 
						} catch (NullPointerException ex) {
						}
		
					try{
						dawController.onNavTouch(start, i);
					} catch (Exception ex){}
				}
			}

			@Override
			public void onEvent(int type, int i2) {
				// In midiMode with target 1, only events with i2 equal to 1 act, moving the
				// selection or stepping the value; otherwise the button goes out as type + 300.
				if(midiMode && midiModeTarget == 1){
					if(i2 != 1) return;
					switch(type){
						case 0:
							moveSelection(-1);
							break;
						case 1:
							moveSelection(1);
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
					TabletView.this.controller.sendButton(type + 300, i2);
				} catch (Exception ex){}
			}
			@Override
			public void onValueChanged(int value){
				try{
					if(midiMode && midiModeTarget == 1)			
						adjustMidiValue(value > 0 ? 1 : -1);
					else{
						// jogCount keeps only the direction of each event. In the free version,
						// more than 1000 jog events reset the counter and call onFreeLimitReached.
						jogCount += (value > 0) ? 1 : -1;
						if(ObjectTunnel.isFree){
							freeJogCount++;
							if(freeJogCount > 1000){
								freeJogCount = 0;
								onFreeLimitReached();
							}
						}
						try{
							if(type != 2 || !secondaryMode)
								controller.sendJog(value);
						} catch (NullPointerException ex){ }
						if(type == 1 || (type == 2 && secondaryMode)){
							try { 
								// CC 71 carries a fifth of the net jog count; for example,
								// jogCount 12 sends 2.
								touchController.sendControlChange(71, (int)(jogCount / 5f), 0); 
							} catch (NullPointerException ex) {
							}
						}
					}
				} catch (Exception ex){}
			}
		};

		// The listener goes on the nav cross when the layout has one, otherwise on the touch
		// variant and the jog wheel, whichever exist.
		navCross = (NavCross)findViewById(R.id.csf_navCross);
		if(navCross != null)
			navCross.setChangeListener(nav);
		else {
			MultitouchComponent navCrossT = (NavCross)findViewById(R.id.csf_navCross_t);
			if(navCrossT != null)
				navCrossT.setChangeListener(nav);
			MultitouchComponent jogWheel = (NavCross)findViewById(R.id.csf_jogwheel);
			if(jogWheel != null)
				jogWheel.setChangeListener(nav);
		}

		// Flag 0x20 narrows the level meter margins to 1 dp and, on layout 0 screens taller than
		// twice their width, gives the nav cross a 4 dp right margin.
		if((flags & 0x20) != 0){
			try{
				View v = findViewById(R.id.csf_levelmeter);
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

		applyDefaultMidiConfig();
		loadPreferences();

		// If csf_context is absent, the lookup yields null, registration throws, and the portrait
		// context view is tried instead.
		try{
			registerForContextMenu(findViewById(R.id.csf_context));
		} catch (Exception ex){
			try{
				registerForContextMenu(findViewById(R.id.csfp_context));
			} catch (Exception ex2){ex2.printStackTrace();}
		}

		try{
			((TitledButton)findViewById(R.id.csf_rec)).setImageBitmap(ObjectTunnel.recordBitmap);
		} catch (Exception ex){}

		if(portrait)
			flipper = (ViewFlipper)findViewById(R.id.csf_flipper);

		// With no lock, rotation is released again now that the views are built.
		if(lock == 0){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		// Cutout presence can only be read once the root view is attached; the listener removes
		// itself after the first attach.
		if(Build.VERSION.SDK_INT >= 28){
			try{
				findViewById(R.id.top).addOnAttachStateChangeListener(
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
			dismissDialogs();

		try{
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Wide low-density screens (at least 1900 px wide, density at most 1) get fixed
			// padding around the meter and fader block.
			if(dm.widthPixels >= 1900 && dm.density <= 1f){
				findViewById(R.id.mst_meterAndFader).setPadding(2,3,8,0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

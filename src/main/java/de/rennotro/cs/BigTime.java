/*
 * Drives a full-screen timecode display that also acts as a small MIDI control surface for a
 * sequencer. MIDI input, relay and function-handler callbacks arrive outside the UI thread, so
 * each one packs its data into a Bundle and posts it to uiHandler, and onUiMessage then changes
 * the views. When MTC mode is on, quarter-frame and full-frame SysEx bytes are decoded here into
 * hours, minutes, seconds and frames. Otherwise the time text comes from
 * functionHandler.formatTime. The visible part of the time string is the slice startOffset..tcEnd.
 * Swipes change this slice, it is saved in prefs, and the text size is scaled so that a shorter
 * slice fills about the same width. loadBackground inflates the layout and binds every view field,
 * so it must run before any message touches timecodeView or the meters.
 */
package de.rennotro.cs;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.protocol.DeviceListener;
import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.ImageButton;
import de.rennotro.android.widget.TouchHelper;

import java.io.File;
import java.nio.CharBuffer;

/**
 * Full-screen timecode view with transport buttons, 8 channel buttons and two pitch-bend level
 * meters. It decodes MIDI time code itself when "bt_mtc" is on. Listener callbacks post to
 * uiHandler by what code (0 channel, 1 transport, 4 text time, 6 track colour, 20 MTC, 21 level),
 * and onUiMessage applies them to the views.
 */
public class BigTime extends MIDISubActivity implements DeviceListener, ControlListener {
	private TextView timecodeView;

	/**
	 * These are the two meter bars, whose width follows the level, and their end caps, which show
	 * only above a small level. All four are bound again each time loadBackground inflates the
	 * layout.
	 */
	private View levelLeftBar, levelRightBar, levelLeftCap, levelRightCap;
	/**
	 * meterWidth is the pixel width of a full-scale meter. A value of zero or below means it must
	 * be measured again. orientationLock caches the "or_lock" preference so that onResume can
	 * detect a change.
	 */
	private int startOffset, meterWidth, orientationLock;
	/**
	 * playing follows the play and pause values from the relay. It chooses which transport button
	 * gets the highlight colour in onColorsChanged. It also blocks the immediate redraw of the
	 * template after a swipe.
	 */
	private boolean upperVisible, mtcMode=false, streamersActive = false, playing;
	private byte mtcByte, mtcRateByte;
	/**
	 * The *Low fields keep the low nibble sent by an even quarter-frame piece until the matching
	 * odd piece brings the high nibble.
	 */
	private int mtcHours, mtcMinutes, mtcSeconds, mtcFrames,
	mtcHourLow, mtcMinuteLow, mtcSecondLow, mtcFrameLow, smpteType;
	private int mtcHourValue, mtcMinuteValue, mtcSecondValue, mtcFrameValue, lastQuarterFrame;
	/**
	 * quarterFrameFlag marks that the running frame count reached the last frame of a second.
	 * quarterFrameDone marks that piece 7 was decoded. Together they decide when piece 1 advances
	 * the seconds.
	 */
	private boolean quarterFrameFlag, quarterFrameDone;
	/**
	 * buttonMode cycles 0, 1, 2. It selects arm, solo or mute for the eight channel buttons and
	 * the alternate icons for the locate buttons. dragStartX is -1 while no gain drag is active.
	 */
	private int buttonMode = 0, dragStartX, timecodeFormat, textBaseSize;
	private boolean trackColorActive;
	/**
	 * pendingChars holds the last raw time text, so a swipe can re-format it with the new slice
	 * bounds without waiting for new input.
	 */
	private CharBuffer pendingChars;
	/**
	 * lastTimecode is the last formatted string that was posted. Identical output is not posted
	 * again.
	 */
	private String lastTimecode;
	private String[] displayTexts;
	private Point touchPoint;
	private int tcEnd = 11;
	/**
	 * lastStreamTime stays at -1 until the first level message, which then stamps the start of the
	 * metered period.
	 */
	private long lastStreamTime = -1, lastTapTime, lastDragTime;
	private float[] meterLevels = new float[2];
	/**
	 * timecodeText is saved before a configuration change and written back after loadBackground
	 * recreates the view.
	 */
	private CharSequence timecodeText = "000.00.00.000";
	/**
	 * The templates have 13, 10 and 11 characters and are indexed by timecodeFormat: 0 is the
	 * default, 1 is function-handler mode 3, and 2 is MTC. These lengths are the values tcEnd is
	 * clamped to.
	 */
	private String[] timecodeFormats = new String[] {"000.00.00.000", "0000.00.00", "00.00.00.00"};
	/**
	 * armStates is indexed [channel][flag bit], where bit 0 is arm, bit 1 is solo and bit 2 is
	 * mute. The fourth slot is written only by a channel message whose flags include bit 3.
	 */
	private boolean[][] armStates = new boolean[8][4];
	private StringBuffer timecodeBuilder;
	/**
	 * mtcValues holds the last decoded hours, minutes, seconds, frames and rate type. Slot 5 holds
	 * a kind code: 0 for quarter frame, 1 for full frame and 2 for locate, with any device id
	 * shifted left by 8.
	 */
	private int[] mtcValues;
	private int[] frameRates = new int[] {2400, 2500, 2997, 3000};	//x100
	/**
	 * frameLimits gives frames per second by SMPTE rate type. Both 29.97 and 30 count 30 frames,
	 * so valid frames are 0 to limit-1.
	 */
	private int[] frameLimits = new int[] {24, 25, 30, 30};

	public BigTime() {
		timecodeBuilder = new StringBuffer();
		mtcValues = new int[6];
	}

	/**
	 * Carries a second into minutes and a minute into hours. For example, 00:59:59 becomes
	 * 01:00:00. Hours are not wrapped, so they can grow past 23.
	 */
	private void advanceSeconds() {
		if(this.mtcSeconds < 59) {
			this.mtcSeconds++;
		}
		else {
			this.mtcSeconds = 0;
			if(this.mtcMinutes < 59) {
				this.mtcMinutes++;
			}
			else {
				this.mtcMinutes = 0;
				this.mtcHours++;
			}
		}
	}

	/**
	 * Redraws the two locate icons and all eight channel buttons from armStates for the current
	 * buttonMode. The channel buttons are found as bt_arm0+i, which relies on their ids being
	 * consecutive. Any failed lookup aborts the rest of the redraw, and the exception is only
	 * printed.
	 */
	private void refreshButtons() {
		try {
			/*Transport*/
			switch(buttonMode) {
			case 0:
				((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_locl)).setImageResource(de.rennotro.cs.Drawables.t_loc_l);
				((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_locr)).setImageResource(de.rennotro.cs.Drawables.t_loc_r);
				break;
			case 1:
				((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_locl)).setImageResource(de.rennotro.cs.Drawables.t_marker_rw);
				((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_locr)).setImageResource(de.rennotro.cs.Drawables.t_marker_fw);
				break;
			case 2:
				((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_locl)).setImageResource(de.rennotro.cs.Drawables.m_up);
				((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_locr)).setImageResource(de.rennotro.cs.Drawables.m_down);
				break;

			}
			/*Channels*/
			for(int i=0; i<8; i++) {
				de.rennotro.android.widget.ImageButton im = (de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_arm0+i);
				switch(buttonMode) {
				case 0:
					im.setImageResource(armStates[i][0] ? de.rennotro.cs.Drawables.arm_1 :de.rennotro.cs.Drawables.arm_0);
					im.applyState(armStates[i][0] ? 1:0, -1);
					break;
				case 1:
					im.setImageResource(armStates[i][1] ? de.rennotro.cs.Drawables.solo_1 : de.rennotro.cs.Drawables.solo_0);
					im.applyState(armStates[i][1] ? 1:0, -1);
					break;
				case 2:
					im.setImageResource(armStates[i][2] ? de.rennotro.cs.Drawables.mute_1 : de.rennotro.cs.Drawables.mute_0);
					im.applyState(armStates[i][2] ? 1:0, -1);
					break;

				}
			}
		}
		catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * Sets the timecode font from "bt_tc_font". "Default" uses the shared typeface, and
	 * "Monospace" uses bold monospace. Any other value is taken as a file name in the "fonts"
	 * folder under the app's external files dir, and an unreadable file falls back to the shared
	 * typeface.
	 */
	@SuppressWarnings("deprecation")
	private void applyTimecodeStyle() {
		try {
			String s = prefs.getString("bt_tc_font", "Default");

			if( s.equalsIgnoreCase("Default")) {
				timecodeView.setTypeface(typeface);
			}
			else if(s.equalsIgnoreCase("Monospace")) {
				timecodeView.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
			}
			else {
				try {
					File base = getExternalFilesDir(null);
					base = new File(base, "fonts");

					File target = new File(base, s);
					timecodeView.setTypeface(Typeface.createFromFile(target));
				}
				catch(Exception e) {timecodeView.setTypeface(typeface);}
			}
			// The colour is parsed as a Long because a hex string such as "ff112233" is above
			// Integer.MAX_VALUE and Integer.parseInt would throw. The low 32 bits are then cast to
			// an ARGB int. While the track colour is active, colours[3] wins over the preference.
			long color = Long.parseLong(prefs.getString("bt_tc_color", String.format("%x", colors[6])), 16);
			timecodeView.setTextColor( trackColorActive ?  colors[3] : (int)(color&0xffffffff));
		}
		catch(Exception e) {
			timecodeView.setTypeface(typeface);
		}
	}

	protected void resetMtc() {
		mtcMode=false;
	}

	/*Helpers*/
	protected void refreshTimecode() {
		try {
			startOffset=0;

			tcEnd = 13;
			if(mtcMode || (functionHandler!=null && functionHandler.getMode()==3))
				tcEnd = mtcMode ? 11 : 10;

			int localTcEnd = tcEnd;

			saveIntPref("tcEnd", tcEnd);
			saveIntPref("tcStart", startOffset);

			timecodeView.setText(timecodeFormats[timecodeFormat]);

			//refresh size
			float rel = (float)13/(float)localTcEnd;
			rel = rel*((float)localTcEnd/(float)(tcEnd-startOffset));

			int magic = (int)(((float)textBaseSize)*rel);

			timecodeView.setTextSize(magic);

			//API 11 to 15: reapply the text as spannable
			if(Build.VERSION.SDK_INT>=11 && Build.VERSION.SDK_INT<=15) {
				timecodeView.setText(timecodeView.getText(), TextView.BufferType.SPANNABLE);
			}
		}
		catch(Exception e) {}
	}

	@Override
	void onUiMessage(Message m) {
		try {

			Bundle b = m.getData();

			// vals is {channel, flag mask, value}. Each set bit i in the mask sets
			// armStates[channel][i] to value>0. An icon is redrawn only when the changed bit is
			// the one the current mode shows. For example, {2, 5, 1} turns on arm and mute of
			// channel 2, and only mode 0 or mode 2 repaints the button.
			if(m.what==0) {
				int[] vals = b.getIntArray("chState");

				if(vals!=null) {
					for(int i=0; i<4; i++)
						if((vals[1]&(1<<i))!=0) armStates[vals[0]][i] = vals[2]>0?true:false;

					de.rennotro.android.widget.ImageButton im = (de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_arm0+vals[0]);

					if((vals[1]&1)!=0 && buttonMode==0) {
						im.setImageResource(vals[2]>0 ? de.rennotro.cs.Drawables.arm_1 : de.rennotro.cs.Drawables.arm_0);
						im.applyState(vals[2], -1);
					}
					if((vals[1]&2)!=0 && buttonMode==1) {
						im.setImageResource(vals[2]>0 ? de.rennotro.cs.Drawables.solo_1 : de.rennotro.cs.Drawables.solo_0);
						im.applyState(vals[2], -1);
					}
					if((vals[1]&4)!=0 && buttonMode==2) {
						im.setImageResource(vals[2]>0 ? de.rennotro.cs.Drawables.mute_1 : de.rennotro.cs.Drawables.mute_0);
						im.applyState(vals[2], -1);
					}
				}
			}
			else if(m.what==1) {
				int[] vals = b.getIntArray("transport");

				if(vals!=null) {
					// Pause, play and record arrive as 502, 503 and 504. Pause being on clears
					// playing, and play sets it to value==1. Resource id -2 is passed when record
					// is off.
					if(vals[0]==502) {
						((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_pause)).applyState(vals[1], -1);
						if(vals[1]==1) playing = false;
					}
					else if(vals[0]==503) {
						((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_play)).applyState(vals[1], -1);
						playing = vals[1]==1;
					}
					else if(vals[0]==504) {
						de.rennotro.android.widget.ImageButton im = (de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_rec);
						if(vals[1]>0) im.setImageResource(de.rennotro.cs.Drawables.t_rec_1); else im.setImageResource(-2);
						im.applyState(vals[1], -1);
					}
				}
			}
			else if(m.what==3) {
				String text = b.getString("display_2");

				if(text!=null) {
					// Hands the second display line to functionHandler as text slot 1. These
					// messages come from onTextSent only when sequencer is 3.
					functionHandler.handleText(1, text);
				}
			}
			else if( m.what==4 ) {
				String output = b.getString("timecode");

				if( output != null ) {
					if( sequencer==1 ) {
						// In sequencer 1, any text containing '@' is shown as zeros instead.
						if(output.indexOf("@")!=-1) {
							output = "00.00.00.00";
						}
					}
					timecodeView.setText(output);
				}
			}
			else if(m.what==6) {
				int[] funcKey = b.getIntArray("functionKey");

				if(funcKey!=null && funcKey[0]==512) {
					if(funcKey[1]>0)
						timecodeView.setTextColor(colors[funcKey[1]>0 ? 3 : 6]);
					else {
						try {
							String color = prefs.getString("bt_tc_color", String.format("%x", colors[6]));
							timecodeView.setTextColor((int) Long.parseLong(color, 16));
						}
						catch (Exception e) {}
					}
					// Remembered so applyTimecodeStyle and onColorsChanged keep the track colour.
					trackColorActive = funcKey[1] > 0;
				}
			}
			else if(m.what==272) {
				// Pulses command 402 on and off twice with sleeps of 20, 60 and 20 ms between the
				// states. This is triggered by the delayed 272 message that openControls queues.
				keyboardSurface.setCommandState(402, 1);
				try {
					Thread.currentThread();
					Thread.sleep(20);
				}
				catch(Exception e){}
				keyboardSurface.setCommandState(402, 0);
				try {
					Thread.currentThread();
					Thread.sleep(60);
				}
				catch(Exception e){}
				keyboardSurface.setCommandState(402, 1);
				try {
					Thread.currentThread();
					Thread.sleep(20);
				}
				catch(Exception e){}
				keyboardSurface.setCommandState(402, 0);
			}
			else if(m.what==16400) {
				// This is a self-repeating ramp. Each step moves "start" by 4 in the sign of
				// "dir", calls setGain(dir), and reposts the same bundle after 1000/|target-start|
				// ms. With target 100 and start 0, the delays are about 10 ms and the steps run
				// for start values 0 to 88. At 92 the gap is 8, which is 10 or less, so the bundle
				// is cleared and the ramp stops.
				int target = b.getInt("target");
				int start = b.getInt("start");
				int direction = b.getInt("dir");

				int rate = target-start;
				if(Math.abs(rate)>10) {
					b.putInt("start", start+(direction<0 ? -4 : 4));
					keyboardSurface.setGain(direction);
					Message m2 = Message.obtain();
					m2.what = 16400;
					m2.setData(b);
					int delay = (int)(1000f/((float)Math.abs(rate)));
					uiHandler.sendMessageDelayed(m2, delay);
				}
				else {
					b.clear();
				}
			}
			else if(m.what==20) {
				String tc = b.getString("mtc");
				if(tc!=null) {
					// Cuts the MTC string to the visible slice. The end is capped at the string
					// length, so a slice wider than the string does not throw. For example,
					// "01:02:03:04" with startOffset 3 and tcEnd 11 shows "02:03:04".
					timecodeView.setText(tc.substring(startOffset, Math.min(tcEnd, tc.length())));
				}
			}
			else if(m.what==21) {
				int streamer = b.getInt("str");
				float level = b.getFloat("val");

				// In the free build, streamers stay on for 570000 ms, which is 9.5 minutes, after
				// the first level message. After that they are switched off and this level is
				// forced to 0.5, which the next check turns into 0.
				if(ObjectTunnel.isFree) {
					if (lastStreamTime <= 0) lastStreamTime = System.currentTimeMillis();
					if (streamersActive && System.currentTimeMillis() - lastStreamTime > 570000) {
						streamersActive = false;
						canUseFeatureSince("Streamers", 0, 0L);
						level = 0.5f;
					}
				}


				// A level within 0.01 of the 0.5 centre is drawn as zero when it jumps there from
				// more than 0.1 away. For example, 0.8 followed by 0.5 empties the bar, while
				// small steps through the centre are drawn as they are.
				if(Math.abs(level-0.5)<0.01 && Math.abs(level-meterLevels[streamer])>0.1) level = 0;
				meterLevels[streamer] = level;

				// The meter width is taken from the measured cap view, and then falls back to the
				// screen width minus 60 dp. It is stored once and kept until a configuration
				// change or onResume sets it again.
				if(meterWidth<=0) {
					meterWidth = findViewById(de.rennotro.cs.ViewIds.bt_ustc).getMeasuredWidth();
					if(meterWidth<=0) {
						meterWidth = (int)(appContext.getResources().getDisplayMetrics().widthPixels-appContext.getResources().getDisplayMetrics().density*60);
					}
				}

				View lev = streamer==0 ? levelLeftBar : levelRightBar;
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)lev.getLayoutParams();
				// The bar width is proportional to the level. With meterWidth 1000 px and a level
				// of 0.25, the bar is 250 px wide.
				lp.width = (int)(((float)meterWidth)*level);
				lev.setLayoutParams(lp);

				// The cap only shows above a level of 0.015, and the visibility is only set when it
				// changes.
				if(level<=0.015) {
					View meterEnd = (streamer==0 ? levelLeftCap : levelRightCap);
					if(meterEnd.getVisibility()!=View.INVISIBLE) meterEnd.setVisibility(View.INVISIBLE);
				}
				else if(level>0.015) {
					View meterEnd = (streamer==0 ? levelLeftCap : levelRightCap);
					if(meterEnd.getVisibility()!=View.VISIBLE) meterEnd.setVisibility(View.VISIBLE);
				}
			}
		}
		catch(Exception e){}
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);

		try {
			timecodeText = timecodeView.getText();
		}
		catch(NullPointerException npe) {}

		meterWidth = -1;

		loadBackground();

		try {
			applyImmersiveMode();
		}
		catch(Exception e) {}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.activityMode = 5;

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		appContext = this;
		typeface = ObjectTunnel.getTypeface(appContext, 0);
		uiHandler = new MessageHandler();
		loadBackground();
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {keyboardSurface.removeListener(this);}
		catch(Exception e) {}
		try {
			controlInput.removeInputListener(inputCallback);
		}
		catch(Exception exc) {}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		try {
			if( orientationLock != Integer.valueOf(prefs.getString("or_lock", "0")) ) {
				loadBackground();
				orientationLock = Integer.valueOf(prefs.getString("or_lock", "0"));
			}
		}
		catch(Exception e) {e.printStackTrace();}
		try {
			mtcMode=prefs.getBoolean("bt_mtc", false);
			if(mtcMode) {
				if(timecodeFormat!=2) tcEnd = 11;
				if(tcEnd>11) tcEnd = 11;
				timecodeFormat = 2;
			}
			else if(functionHandler!=null && functionHandler.getMode()==3) {
				if(timecodeFormat!=1) tcEnd = 10;
				if(tcEnd>10) tcEnd = 10;
				timecodeFormat = 1;
			}
			else {
				if(timecodeFormat!=0) tcEnd = 13;
				timecodeFormat = 0;
			}

			// When streamers are off the caps are GONE. When they are on the caps are INVISIBLE,
			// so they keep their space until a level above the threshold shows them.
			streamersActive = prefs.getBoolean("bt_stre", false);
			findViewById(de.rennotro.cs.ViewIds.bt_ustc).setVisibility(streamersActive ? View.INVISIBLE : View.GONE);
			findViewById(de.rennotro.cs.ViewIds.bt_lstc).setVisibility(!streamersActive ? View.GONE : View.INVISIBLE);
			// This can read 0 before the layout is measured. In that case the first level message
			// measures it again.
			meterWidth = findViewById(de.rennotro.cs.ViewIds.bt_ustc).getMeasuredWidth();

			applyTimecodeStyle();

			//hide system bars in landscape
			if(!portrait && Build.VERSION.SDK_INT>=16)
				timecodeView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
						android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						android.view.View.SYSTEM_UI_FLAG_FULLSCREEN |
						android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		catch(Exception e) {}

		updateMidiRelay();
	}

	@Override
	public boolean onSearchRequested() {
		try {
			upperVisible = !upperVisible;

			findViewById(de.rennotro.cs.ViewIds.bt_upper).setVisibility(upperVisible ? View.VISIBLE : View.GONE);
			findViewById(de.rennotro.cs.ViewIds.bt_lower).setVisibility(!upperVisible ? View.GONE : View.VISIBLE);
		}
		catch(Exception e) {}

		return(true);
	}

	@Override
	@SuppressLint("NewApi")
	protected void loadBackground() {
		super.loadBackground();

		int or = Integer.valueOf(prefs.getString("or_lock", "0"));
		if(or==0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			portrait = appContext.getResources().getDisplayMetrics().widthPixels < appContext.getResources().getDisplayMetrics().heightPixels;

			if(portrait)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if(or==1) {
			portrait = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(or==2) {
			portrait = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		this.setContentView(R.layout.bigtime);

		applySkin(ObjectTunnel.getSkin());

		timecodeView = (TextView)findViewById(de.rennotro.cs.ViewIds.bt_tc);
		applyTimecodeStyle();
		try {
			String color = prefs.getString("bt_tc_color", String.format("%x", colors[6]));
			if(!trackColorActive) timecodeView.setTextColor( (int)(Long.parseLong(color, 16)) );
		}
		catch(Exception e) {}

		// In portrait this is the smaller screen side, and in landscape it is the larger one.
		int smallerDim = portrait ? Math.min(screenWidth, screenHeight) : Math.max(screenWidth, screenHeight);
		int maxCount = mtcMode ? 11 : (functionHandler!=null ? functionHandler.getMaxCount(1) : 13);

		// The base sizes are tuned for 800 dp wide in portrait and 1280 dp wide in landscape, and
		// are scaled by the real dp width. For example, a landscape screen 640 dp wide gives a
		// factor of 0.5, so 164 becomes 82.
		textBaseSize = portrait ? 96 : 164;

		//mono
		if(!portrait && maxCount>11 && prefs.getString("bt_tc_font", "Default").equalsIgnoreCase("Monospace")) textBaseSize = 156;

		if(!portrait && appContext.getResources().getDisplayMetrics().widthPixels/appContext.getResources().getDisplayMetrics().density!=1280) {
			float m = (((float)appContext.getResources().getDisplayMetrics().widthPixels)/1280f)/appContext.getResources().getDisplayMetrics().density;
			textBaseSize *= m;
		}
		else if(portrait && appContext.getResources().getDisplayMetrics().widthPixels/appContext.getResources().getDisplayMetrics().density!=800) {
			float m = (((float)appContext.getResources().getDisplayMetrics().widthPixels)/800f)/appContext.getResources().getDisplayMetrics().density;
			textBaseSize *= m;
		}
		// setTextSize works in sp, which the system multiplies by fontScale, so dividing by
		// fontScale keeps the physical size fixed. With fontScale 1.15 the base shrinks to about
		// 0.87 of its value.
		try {
			float locks = appContext.getResources().getConfiguration().fontScale;

			//compensate the system font scale
			if(locks!=1f) {
				textBaseSize*= (1f/locks);
			}
		}
		catch(Exception e) {}

		// The two factors reduce to 13/(tcEnd-startOffset). For example, a slice from 2 to 10 is 8
		// characters, giving 13/8 = 1.625, so a base of 164 becomes 266.
		float rel = (float)(13)/(float)(maxCount);
		rel = rel*((float)maxCount/(float)(tcEnd-startOffset));

		int magic = (int)(((float)textBaseSize)*rel);

		timecodeView.setTextSize(magic);
		timecodeView.setText(timecodeText);

		// On screens of 320 or less, or 800 or more, each channel button is removed and re-added
		// at the same index with wrap-content params. The right margin is 1 px when the width is
		// 320 or less, and 8 px otherwise.
		if(smallerDim<=320 || smallerDim>=800) {
			try {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, screenWidth<=320 ? 1 : 8, 0);
				ViewGroup cont = (ViewGroup) findViewById(de.rennotro.cs.ViewIds.bt_upper);

				de.rennotro.android.widget.ImageButton bt;
				for(int i=0; i<8; i++) {
					try {
						bt = (de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_arm0+i);
						cont.removeView(bt);
						cont.addView(bt, i, lp);
					}
					catch(Exception e) {}
				}
			}
			catch(Exception e) {}
		}

		// touchZones[0] lists the view ids found under bt_top. Each of them is an ImageButton that
		// reports to onControlChanged. The timecode view is kept apart in extraTouchIds.
		touchZones = DebugLog.findIdGroups( (ViewGroup) findViewById(de.rennotro.cs.ViewIds.bt_top));
		extraTouchIds = new int[] {de.rennotro.cs.ViewIds.bt_tc};
		
		for( int i = 0; i < touchZones[0].length; i++) {
			try {
				((de.rennotro.android.widget.ImageButton)findViewById(touchZones[0][i])).setControlListener(this);
			}
			catch(Exception e) {}
		}

		// Large screens at a density below 4 get minimum sizes. Densities of 4 or more get fixed
		// dp-based sizes instead.
		if( (screenWidth>1024 || screenHeight >1024) && density < 4f) {
			for( int i = 0; i < touchZones[0].length; i++) {
				try {
					findViewById(touchZones[0][i]).setMinimumWidth(70);
					findViewById(touchZones[0][i]).setMinimumHeight(37);
				}
				catch(Exception e) {e.printStackTrace();}
			}
		}
		else if(density >= 4f) {
			for( int i = 0; i < touchZones[0].length; i++) {
				try {
					View v = findViewById(touchZones[0][i]);
					// In portrait the first 8 buttons are 42 wide and the rest 50. In landscape
					// all are 60, times density.
					v.getLayoutParams().width = (int)(density * (portrait ? i<8 ? 42 : 50 : 60));
					v.getLayoutParams().height = (int)(density * (portrait ? 35 : 40));
				}
				catch(Exception e) {}
			}
		}

		double screenSize = DebugLog.getScreenInches(this);
		screenFlags = DebugLog.computeFlags(display, getResources().getDisplayMetrics().density);
		// Extra side padding is added in portrait when the low byte of the screen flags is 0x15,
		// or when the diagonal is between 6.5 and 7.8 inches.
		if( portrait && ((screenFlags & 0xff) == 0x15 || (screenSize>6.5 && screenSize<7.8)) ) {
			try {
				findViewById(de.rennotro.cs.ViewIds.bt_upper).setPadding(20, 0, 20, 0);
				findViewById(de.rennotro.cs.ViewIds.bt_lower).setPadding(70, 0, 70, 0);
			}
			catch(Exception e) {}
		}


		try {
			for(int i=0; i<8; i++) {
				// Bits 1, 2 and 4 of the shared channel state map to arm, solo and mute. For
				// example, a state of 5 turns on arm and mute.
				armStates[i][0] = (ObjectTunnel.channelStates[i]&1)!=0;
				armStates[i][1] = (ObjectTunnel.channelStates[i]&2)!=0;
				armStates[i][2] = (ObjectTunnel.channelStates[i]&4)!=0;
			}

			findViewById(de.rennotro.cs.ViewIds.bt_upper).setVisibility(upperVisible ? View.VISIBLE : View.GONE);
			findViewById(de.rennotro.cs.ViewIds.bt_lower).setVisibility(upperVisible ? View.VISIBLE : View.GONE);

			refreshButtons();
		}
		catch(Exception e) {}

		try {
			((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_rec)).setImageBitmap(ObjectTunnel.recordBitmap);
		}
		catch(Exception ex) {ex.printStackTrace();}

		try {
			// Slots 3 and 4 hold play and record, because onValue stores values 503 and 504 at
			// index value-500.
			boolean playb = ObjectTunnel.transportStates[3] > 0;
			((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_play)).applyState(playb ? 1 : 0, -1);
			((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_pause)).applyState(playb ? 0 : 1, -1);

			de.rennotro.android.widget.ImageButton im = (de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_rec);
			boolean record = ObjectTunnel.transportStates[4]>0;
			if(record) im.setImageResource(de.rennotro.cs.Drawables.t_rec_1); else im.setImageResource(-2);
			im.applyState(record ? 1 : 0, -1);
		}
		catch(Exception ex) {ex.printStackTrace();}

		levelLeftBar = findViewById(de.rennotro.cs.ViewIds.bt_ust);
		levelRightBar = findViewById(de.rennotro.cs.ViewIds.bt_lst);

		levelLeftCap = findViewById(de.rennotro.cs.ViewIds.bt_ustc);
		levelRightCap = findViewById(de.rennotro.cs.ViewIds.bt_lstc);

		// Releases the temporary lock taken for mode 0 now that the layout is built.
		if(or==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	@Override
	protected void openControls() {
		try {
			keyboardSurface = midiService.getRelay();
			if(keyboardSurface==null) return;

			keyboardSurface.addListener(this);
			if(controlInput!=null) {
				if(inputCallback==null) inputCallback = new MidiInputListener();

				controlInput.addInputListener(inputCallback);
			}

			functionHandler = ObjectTunnel.currentDaw();
			if(functionHandler!=null) {
				if(functionHandler.getMode()!=sequencer) {
					setSequencer(sequencer);
				}

				functionHandler.setSurfaceMode(5);
				functionHandler.attachMidi(this);

				tcEnd = prefs.getInt("tcEnd", functionHandler.getMaxCount(1));
				if( tcEnd <=0 ) tcEnd = functionHandler.getStepCount();

				startOffset = prefs.getInt("tcStart", 0);

				int localTcEnd = 13;
				if(functionHandler.getMode()==3 && !mtcMode) {
					timecodeFormat = 1;
					if(tcEnd>10) tcEnd = 10;
					localTcEnd = 10;
				}
				else if(mtcMode) {
					timecodeFormat = 2;
					if(tcEnd>11) tcEnd = 11;
					localTcEnd = 11;
				}

				try {
					// If the saved slice does not fit the template, substring throws. The text and
					// size then stay unchanged because the exception is caught.
					timecodeView.setText(timecodeFormats[timecodeFormat].substring(startOffset, tcEnd));
					float rel = (float)(13)/(float)(localTcEnd);
					rel = rel*((float)localTcEnd/(float)(tcEnd-startOffset));
					timecodeView.setTextSize(textBaseSize*rel);
				}
				catch(Exception e) {}

				// In the free build, a narrowed slice schedules message 8457 after 600000 ms. The
				// hasMessages check keeps at most one pending.
				if(ObjectTunnel.isFree &&
						(startOffset>0 || tcEnd<(timecodeFormat!=0 ? (timecodeFormat==1 ? 10 : 11) : 13)) &&
						(ObjectTunnel.disabledFeatures & 0X00000800)==0 &&
						!uiHandler.hasMessages(8457)) {
					Message m = Message.obtain();
					m.what = 8457;
					uiHandler.sendMessageDelayed(m, 600000);
				}
			}

			if (!functionHandler.isHandled(8)) return;

			// The 272 double pulse of command 402 is queued 100 ms later, but not for sequencer 7,
			// and only when the handler reports feature 8.
			if(sequencer != 7) sendDelayedMessage(272, 100, null, null);
		}
		catch(Exception e) {e.printStackTrace();}
	}

	@Override
	public boolean onControlChanged(int button, int state) {
		handleButtonClick(button, state, 0);
		return(true);
	}

	@Override
	void handleButtonClick(int button, int state, int par1) {
		try {
			if(functionHandler!=null && functionHandler.handleKey(button, state, buttonMode>1, buttonMode>0)) return;

			if(button==de.rennotro.cs.ViewIds.bt_locl) {
				// The locate buttons only act in mode 2, and send key 312 or 313 only when
				// handleTriple did not take the step.
				if(buttonMode==2 && !functionHandler.handleTriple(1, -1, state) ) keyboardSurface.setCommandState(312, state);
			}
			else if(button==de.rennotro.cs.ViewIds.bt_locr) {
				if(buttonMode==2 && !functionHandler.handleTriple(1, 1, state) ) keyboardSurface.setCommandState(313, state);
			}
			else if(button==de.rennotro.cs.ViewIds.bt_alt) {
				// A release (state 0) is ignored, so each press advances the mode once: 0, then 1,
				// then 2, then back to 0.
				if(state==0) return;
				buttonMode++;
				if(buttonMode>2) buttonMode=0;
				refreshButtons();
			}
			else if(button==de.rennotro.cs.ViewIds.bt_pause) {
				keyboardSurface.setChannelOn(502, state);
			}
			else if(button==de.rennotro.cs.ViewIds.bt_play) {
				keyboardSurface.setChannelOn(503, state);
			}
			else if(button==de.rennotro.cs.ViewIds.bt_rec) {
				if(!canUseFeature("Recording", state)) return;
				
				if(keyboardSurface!=null) keyboardSurface.setChannelOn(504, state);
			}
			else if(button == de.rennotro.cs.ViewIds.bt_arm0 || button == de.rennotro.cs.ViewIds.bt_arm1  || 
					button == de.rennotro.cs.ViewIds.bt_arm2 || button == de.rennotro.cs.ViewIds.bt_arm3 || 
					button == de.rennotro.cs.ViewIds.bt_arm4 || button == de.rennotro.cs.ViewIds.bt_arm5 || 
					button == de.rennotro.cs.ViewIds.bt_arm6 || button == de.rennotro.cs.ViewIds.bt_arm7 ) {
				if(buttonMode==0 && !canUseFeature("Recording", state)) return;

				int track = 0;
				if(button == de.rennotro.cs.ViewIds.bt_arm1 || button==de.rennotro.cs.ViewIds.bt_arm1) track = 1;
				else if(button == de.rennotro.cs.ViewIds.bt_arm2) track = 2;
				else if(button == de.rennotro.cs.ViewIds.bt_arm3) track = 3;
				else if(button == de.rennotro.cs.ViewIds.bt_arm4) track = 4;
				else if(button == de.rennotro.cs.ViewIds.bt_arm5) track = 5;
				else if(button == de.rennotro.cs.ViewIds.bt_arm6) track = 6;
				else if(button == de.rennotro.cs.ViewIds.bt_arm7) track = 7;

				// The mode is turned into the flag bit: 0 gives 1 for arm, 1 gives 2 for solo, and
				// 2 gives 4 for mute. These are the same bits onUiMessage decodes from channel
				// messages.
				keyboardSurface.setChannelState(
						track,
						buttonMode==0 ? 1 : (buttonMode==1 ? 2 : 4), state
				);
			}
		}
		catch(Exception e) {}
	}

	@Override
	void onTouchDrag(int id, int state, MotionEvent event, int fid) {
		try {
			// Any drag on the timecode field cancels a gain drag that was started below it.
			dragStartX = -1;

			if(downPoint==null) downPoint = new Point();
			if(touchPoint==null) touchPoint = new Point();

			if(TouchHelper.isPointerDown(event, fid))
				downPoint.set((int)event.getX(fid), (int)event.getY(fid));
			else if(TouchHelper.isPointerUp(event, fid)) {
				touchPoint.set((int)event.getX(fid), (int)event.getY(fid));

			}

			int leadDir = TouchHelper.getSwipeDirection(event, fid, downPoint, 0, portrait ? 15 : 25);

			if(leadDir != 0) {
				// In the free build with feature bit 0x800 disabled, swipes are ignored entirely.
				if(ObjectTunnel.isFree && (ObjectTunnel.disabledFeatures&0X00000800)!=0) return;

				int side = downPoint.x < screenWidth/2 ? -1 : 1;
				int maxCount = mtcMode ? 11 : functionHandler==null ? 13 : functionHandler.getMaxCount(1);
				int absoluteMax = mtcMode || functionHandler==null ? 5 : functionHandler.getMaxCount(0);

				boolean redraw =false;
				/*left half: scroll start*/
				if(side<0) {
					if(leadDir<0) {
						if(tcEnd-startOffset > absoluteMax) {
							redraw = true;
							startOffset++;
						}
					}
					else if(leadDir>0) {
						if(startOffset>0) {
							redraw = true;
							startOffset--;
						}
					}
				}
				else {
					if(leadDir<0) {
						if(tcEnd<maxCount) {
							redraw = true;
							tcEnd++;
						}
					}
					/*reduce from right edge*/
					else if(leadDir>0) {
						if(tcEnd-startOffset>absoluteMax) {
							redraw = true;
							tcEnd--;
						}
					}
				}

				// While stopped, the slice is redrawn at once from the pending text or the
				// template. During playback the next onTextReceived formats with the new bounds.
				if(!playing && redraw) {
					if( functionHandler!=null && pendingChars!=null )
						timecodeView.setText(functionHandler.formatTime(pendingChars, startOffset, tcEnd));
					else
						timecodeView.setText(timecodeFormats[timecodeFormat].substring(startOffset, tcEnd));
				}


				if(!redraw) return;

				float rel = (float)(13)/(float)(maxCount);
				rel = rel*((float)maxCount/(float)(tcEnd-startOffset));

				int ts = (int)(((float)textBaseSize)*rel);

				if(functionHandler != null && pendingChars!=null) timecodeView.setText(functionHandler.formatTime(pendingChars, startOffset, tcEnd));

				//cap the text size
				if(ts>320) ts = 320;

				timecodeView.setTextSize(ts);
				
				if(Build.VERSION.SDK_INT>=11&& Build.VERSION.SDK_INT<=15) {
					timecodeView.setText(timecodeView.getText(), TextView.BufferType.SPANNABLE);
				}

				if(ObjectTunnel.isFree &&
						(startOffset>0 || tcEnd< maxCount) && (ObjectTunnel.disabledFeatures&0X00000800)==0 &&
						!uiHandler.hasMessages(8457)) {
					Message m = Message.obtain();
					m.what = 8457;
					uiHandler.sendMessageDelayed(m, 600000);
				}

				// Saved so openControls and refreshTimecode restore the same window.
				saveIntPref("tcEnd", tcEnd);
				saveIntPref("tcStart", startOffset);
			}
			else if(!mtcMode && state==0) {
				// A release that is not a swipe, outside MTC mode, pulses command 402. The
				// exception is an id that functionHandler claims as a timecode target.
				if(functionHandler != null)	if(functionHandler.isTimecode(id)) return;

				keyboardSurface.setCommandState(402, 1);
				keyboardSurface.setCommandState(402, 0);
			}
		}
		catch(Exception e) {
		}
	}
	
	@Override
	void onTimecodeTouch(int id, MotionEvent event, int pointerId) {
		try {
			if(event.getY()>timecodeView.getBottom()) {
				if(id<0) {
					/*moving*/
					if(dragStartX>=0 && event.getX() != dragStartX) {
						try {
							keyboardSurface.setGain((event.getX() < dragStartX ? -1 : 1));
						} catch (NullPointerException npe) {
						}
						dragStartX = (int)event.getX();

						lastDragTime = System.currentTimeMillis();
					}
				}
				else if(id==1) {
					dragStartX = (int)event.getX();
					functionHandler.handleFlag(false, 0);

					//did double tap
					if(System.currentTimeMillis()-lastTapTime<300 && functionHandler.isHandled(128)) {
						if(!functionHandler.handleKey(512, 1, false, false)) {
							keyboardSurface.setCommandState(512, 1);
							try {
								Thread.currentThread();
								Thread.sleep(10);
							} catch (InterruptedException ie) {}
							keyboardSurface.setCommandState(512, 0);
						}
						else functionHandler.handleKey(512, 0, false, false);

						dragStartX = -1;
					}
					lastTapTime = System.currentTimeMillis();
				}
			}
			/*area above the timecode*/
			else if(event.getY()<timecodeView.getTop()) {
				// Only a new press that is not a move toggles the rows, so one touch toggles once.
				if(id==0 || TouchHelper.isMove(event, pointerId)) return;
				upperVisible =  !upperVisible;

				findViewById(de.rennotro.cs.ViewIds.bt_upper).setVisibility(upperVisible ? View.VISIBLE : View.GONE);
				findViewById(de.rennotro.cs.ViewIds.bt_lower).setVisibility(upperVisible ? View.VISIBLE : View.GONE);
			}
			/*timecode field touch*/
			else {
				onTouchDrag(de.rennotro.cs.ViewIds.bt_tc, id, event, pointerId);
			}
		}
		catch(Exception e) {
		}
	}
	@Override
	protected void onColorsChanged(int[] states, int[] lamps) {
		super.onColorsChanged(states, lamps);
		try {
			((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_rec)).setImageBitmap(ObjectTunnel.recordBitmap);

			if(trackColorActive) {
				timecodeView.setTextColor(colors[3]);
			}

			if(playing) {
				/*start*/
				((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_play)).setBackgroundColor(colors[9]);
			}
			else {
				/*stop/idle*/
				((de.rennotro.android.widget.ImageButton)findViewById(de.rennotro.cs.ViewIds.bt_pause)).setBackgroundColor(colors[9]);
			}
			
			refreshButtons();
		}
		catch(Exception e) {e.printStackTrace();}
	}

	@Override
	public void onChannelsChanged(int cntr) {}

	@Override
	protected void onMidiInput(int port, int cable, byte[] data, long timestamp) {
		/*Streamers*/
				if(streamersActive && (data[0]&0xff)>=0XEE && (data[0]&0xff)<=0XEF) {
					Message m = Message.obtain();
					m.what = 21;

					Bundle b = new Bundle();
					b.putInt("str", (data[0]&0x0f)-0x0e);
					b.putFloat("val", (float)((data[2]<<7)|data[1])/(float)(0x1<<14));
					m.setData(b);

					uiHandler.sendMessage(m);
				}
			
				/*MTC*/
				if(mtcMode && (data[0]&0XF0)==0XF0) {
					// In the free build, MTC is dropped when feature bit 0x200 is disabled.
					// Otherwise message 8455 is scheduled after 540000 ms, with at most one
					// pending.
					if(ObjectTunnel.isFree) {
						if((ObjectTunnel.disabledFeatures&0X00000200)!=0) return;
						if(!uiHandler.hasMessages(8455)) {
							Message m = Message.obtain();
							m.what = 8455;
							uiHandler.sendMessageDelayed(m, 540000);
						}
					}

		
					// 0xF1 is a quarter-frame message. SysEx with sub-ids 01 01 is an MTC full
					// frame, and 06 44 is a MIDI Machine Control locate.
					if((data[0]&0xff) == 0xf1) {
						handleQuarterFrame(data);
					}
					/*full timecode sysex*/
					else if((data[0]&0xff)==0XF0 && (data[3]==0X06 && data[4]==0X44 || data[3]==0X01 && data[4]==0X01))
						handleSysexMtc(data);
				}
	}

	@Override
	public void onToggle(int par1, boolean par2, int par3) {}

	@Override
	public void onChannelSet(int channel, int flags, int value) {
		Message m = Message.obtain();
		m.what = 0;

		Bundle b = new Bundle();
		b.clear();
		b.putIntArray("chState", new int[] {channel, flags, value});

		m.setData(b);
		try {uiHandler.sendMessage(m);}
		catch(NullPointerException npe){}
	}

	@Override
	public void onTextSent(int id, int len, String val) {
		// Only text slot 1 is forwarded, and only when sequencer is 3.
		if( id == 1 && sequencer==3 ) sendStringMessage(3, "display_2", val);
	}

	@Override
	public void onTextCommand(int id, int type, String txt) {
		if(displayTexts == null) displayTexts = new String[8];
		displayTexts[id] = txt;
		sendStringMessage(9, "display_4", String.valueOf(id));
	}

	@Override
	public void onValuesReceived(int[] par1) {	}

	@Override
	public void onValue(int par1, int value) {
		if(par1>=502 && par1<=504) {
			ObjectTunnel.transportStates[par1-500] = value;

			Message m = Message.obtain();
			m.what = 1;

			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("transport", new int[] {par1, value});

			m.setData(b);
			uiHandler.sendMessage(m);
		}
		/*trackmode*/
		else if(par1==512) {
			int tm = sequencer;

			Message m = Message.obtain();
			m.what = 6;

			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("functionKey", new int[]{512, value});

			m.setData(b);
			try {uiHandler.sendMessage(m);}
			catch(NullPointerException npe){}
		}
	}

	@Override
	public void onEvent(int desc, int value) {
		if(desc==0X1B3) {
			if(value>0) ObjectTunnel.scrollMode = 0;
		}
		else if(desc==0X1B4) {
			if(value>0) ObjectTunnel.scrollMode = 1;
		}
	}

	@Override
	public void onTextReceived(CharBuffer chars) {
		//ignored in MTC mode
		if(mtcMode || chars==null || functionHandler==null) return;
		pendingChars = chars;
		String output = functionHandler.formatTime(chars, startOffset, tcEnd);

		if(output==null || output.length()<=1 || output.equals(lastTimecode)) return;

		lastTimecode = output;

		Message m = Message.obtain();
		m.what = 4;

		Bundle b = new Bundle();
		b.clear();
		b.putCharSequence("timecode", output);

		m.setData(b);
		uiHandler.sendMessage(m);
	}

	@Override
	public void onModeChanged(int mode, int value) {}

@Override
public void onChannelChanged(int channel, int type, int value) {}

@Override
public void onRangeChanged(int desc, int value) {}

@Override
public void onLevelChanged(int channel, int level) {}

@Override
public void onCommandSent(int desc, int value) {}


/**
 * Builds a two-digit-padded time in one reused buffer, with separators chosen by smpteType: 0
 * gives "hh.mm.ss.ff", 1 gives "hh.mm.ss:ff", 2 gives "hh:mm:ss;ff", and 3 gives "hh:mm:ss:ff".
 * For example, type 2 with 1, 2, 3, 4 gives "01:02:03;04". Values of 100 or more print with three
 * digits.
 */
private String formatTimecode(int hours, int minutes, int seconds, int frames) {
		timecodeBuilder.delete(0, timecodeBuilder.length());

		if (hours < 10) { timecodeBuilder.append("0"); }
		timecodeBuilder.append(String.valueOf(hours));
		timecodeBuilder.append((smpteType < 2 ? "." : ":"));

		if (minutes < 10) { timecodeBuilder.append("0"); }
		timecodeBuilder.append(String.valueOf(minutes));
		timecodeBuilder.append((smpteType < 2 ? "." : ":"));

		if (seconds < 10) { timecodeBuilder.append("0"); }
		timecodeBuilder.append(String.valueOf(seconds));
		timecodeBuilder.append(smpteType != 0 ? (smpteType == 2 ? ";" : ":") : ".");

		if (frames < 10) { timecodeBuilder.append("0"); }
		timecodeBuilder.append(String.valueOf(frames));

		return timecodeBuilder.toString();
	}

	public void handleQuarterFrame(byte[] singleByte) {
		try {
			mtcByte = singleByte[1];

			// Bits 4 to 6 of the data byte give the piece number, 0 to 7, and the low nibble is
			// the payload. Even pieces store a low nibble, and odd pieces combine it with the high
			// nibble.
			switch ((mtcByte >> 4) & 0x07) {
				case 0:
					mtcFrameLow = mtcByte & 0x0f;
					break;
				case 1:
					mtcFrames = ((mtcByte & 0x0f) << 4) | mtcFrameLow;
					if (quarterFrameFlag && quarterFrameDone) {
						advanceSeconds();
					}
					quarterFrameFlag = false;
					quarterFrameDone = false;
					break;
				case 2:
					mtcSecondLow = mtcByte & 0x0f;
					break;
				case 3:
					mtcSeconds = ((mtcByte & 0x0f) << 4) | mtcSecondLow;
					break;
				case 4:
					mtcMinuteLow = mtcByte & 0x0f;
					break;
				case 5:
					mtcMinutes = ((mtcByte & 0x0f) << 4) | mtcMinuteLow;
					break;
				case 6:
					mtcHourLow = mtcByte & 0x0f;
					break;
				case 7:
					// Piece 7 carries the hour high bit in bit 0 and the rate type in bits 1 and
					// 2. For example, 0x76 gives hour bit 0 and type 3, which is 30 fps.
					mtcHours = ((mtcByte & 0x01) << 4) | mtcHourLow;
					smpteType = (mtcByte & 0x06) >> 1;
					int mtcRate = frameRates[(mtcByte & 0x06) >> 1];
					quarterFrameDone = true;

					// The frame count is moved one frame ahead at piece 7. At the last frame of a
					// second it wraps to 0 and advances the seconds. For example, at 25 fps, frame
					// 24 becomes 0 with one second added, while frame 23 becomes 24 and sets the
					// flag.
					if (mtcFrames >= frameLimits[smpteType] - 1) {
						mtcFrames = 0;
						advanceSeconds();
					} else {
						mtcFrames++;
						if (mtcFrames >= (frameLimits[smpteType] - 1)) {
							quarterFrameFlag = true;
						}
					}

					break;
			}

			// A piece that does not directly follow the previous one only resyncs the counter, and
			// nothing is posted. Piece 0 after piece 7 always takes this path.
			if (((mtcByte >> 4) & 0x07) != lastQuarterFrame + 1) {
				lastQuarterFrame = ((mtcByte >> 4) & 0x07);
				return;
			}

			lastQuarterFrame = ((mtcByte >> 4) & 0x07);
			// Because piece 0 returns before this line, quarterFrameDone is still set when the
			// following piece 1 is decoded. That lets the pending second be added.
			quarterFrameDone = lastQuarterFrame == 7;

			// The display is posted twice per eight pieces, at pieces 3 and 7, but only when they
			// arrive in order.
			if (lastQuarterFrame == 7 || lastQuarterFrame == 3) {
				mtcValues[0] = mtcHours;
				mtcValues[1] = mtcMinutes;
				mtcValues[2] = mtcSeconds;
				mtcValues[3] = mtcFrames;
				mtcValues[4] = smpteType;
				mtcValues[5] = 0;

				Message m = Message.obtain();
				m.what = 20;
				Bundle b = new Bundle();
				b.clear();
				b.putCharSequence("mtc", formatTimecode(mtcHours, mtcMinutes, mtcSeconds, mtcFrames));
				b.putInt("smpteType", smpteType);
				m.setData(b);
				uiHandler.sendMessage(m);
			}
		}
		catch(Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Both forms carry an absolute position. They clear the quarter-frame flags so that no pending
	 * second carry is applied afterwards. The hour byte holds hours in bits 0 to 4 and the rate
	 * type above them.
	 */
	public void handleSysexMtc(byte[] data) {
		try {
			if (!mtcMode) return;

			if (data[3] == 0x01 && data[4] == 0x01) {
				quarterFrameFlag = false;
				quarterFrameDone = false;

				mtcRateByte = data[5];
				mtcHourValue = mtcRateByte & 0x1F;
				smpteType = mtcRateByte >> 5;

				mtcMinuteValue = data[6];
				mtcSecondValue = data[7];
				mtcFrameValue = data[8];

				mtcValues[0] = mtcHourValue;
				mtcValues[1] = mtcMinuteValue;
				mtcValues[2] = mtcSecondValue;
				mtcValues[3] = mtcFrameValue;
				mtcValues[4] = smpteType;
				mtcValues[5] = 1 | (data[2] != 127 ? data[2] << 8 : 0); // message kind, device id from bit 8

				Message m = Message.obtain();
				m.what = 20;

				Bundle b = new Bundle();
				b.clear();
				b.putCharSequence("mtc", formatTimecode(mtcHourValue, mtcMinuteValue, mtcSecondValue, mtcFrameValue));
				b.putInt("smpteType", smpteType);
				m.setData(b);

				uiHandler.sendMessage(m);
			}
			else if (data[3] == 0x06 && data[4] == 0x44) {
				quarterFrameFlag = false;
				quarterFrameDone = false;

				mtcRateByte = data[7];
				mtcHourValue = mtcRateByte & 0x1F;
				smpteType = mtcRateByte >> 5;

				mtcMinuteValue = data[8];
				mtcSecondValue = data[9];
				mtcFrameValue = data[10];

				// A locate frame value of 32 or more has 32 subtracted. For example, 35 is shown
				// as frame 3.
				if (mtcFrameValue >= 32) mtcFrameValue -= 32;

				mtcValues[0] = mtcHourValue;
				mtcValues[1] = mtcMinuteValue;
				mtcValues[2] = mtcSecondValue;
				mtcValues[3] = mtcFrameValue;
				mtcValues[4] = smpteType;
				mtcValues[5] = 2 | (data[2] != 127 ? data[2] << 8 : 0); // message kind, device id from bit 8

				Message m = Message.obtain();
				m.what = 20;

				Bundle b = new Bundle();
				b.clear();
				b.putCharSequence("mtc", formatTimecode(mtcHourValue, mtcMinuteValue, mtcSecondValue, mtcFrameValue));
				b.putInt("smpteType", smpteType);
				m.setData(b);

				uiHandler.sendMessage(m);
			}
		} catch(Exception e) {}
	}
}

/*
 * Tablet control-surface activity that does its own multitouch routing. dispatchTouchEvent
 * hit-tests each pointer and records in buttonViews which view a pointer id has grabbed, so that
 * later moves and lifts of that pointer go back to the same view. The lifecycle callbacks rebuild
 * the surface through applyLayout and share state with it: skin, channels, connected and the
 * cached button fields. onConfigurationChanged and onResume tear the layout down and rebuild it,
 * then reapply edit mode, touch enabling and preferences. onCreate must create the handler and lay
 * out the views before the later steps look views up or post messages.
 */
package de.rennotro.cs;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import de.rennotro.android.widget.DragHandle;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.TouchHelper;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.music.TabletJogWheel;
import de.rennotro.android.widget.music.TransportButton;

import org.w3c.dom.Element;

/**
 *	<p> Control surface activity laid out for tablets.
 */

public class TabletView extends ControlSurface implements de.rennotro.android.widget.ControlListener, de.rennotro.nmj.MidiListener,
		app.device.protocol.DeviceListener, de.rennotro.nmj.ValueListener {

	/**
	 * Counter readout; onCreate sets it to a zeroed counter string.
	 */
	private TextView displayText;

	private Typeface typeface;

	/**
	 * Nulled in onConfigurationChanged before the layout is rebuilt, so no reference to a view of
	 * the discarded layout survives.
	 */
	private TransportButton playButton, stopButton;

	/**
	 * Also dropped on every configuration change, together with skin.
	 */
	private TabletChannelStrip channelStrip;
	/**
	 * Indexes both encoders and channels when edit mode is restored, so it must stay within the
	 * bounds of both arrays.
	 */
	private int selectedChannel;
	private boolean active3;
	private int currentIndex;
	/**
	 * Control that is put back into edit mode after a configuration change; the "id" attribute of
	 * layoutElement selects it.
	 */
	private MultitouchComponent editComponent;
	/**
	 * True only while onConfigurationChanged runs; it is reset at the end even when the rebuild
	 * throws, because every step is wrapped in a catch.
	 */
	private boolean configuring;
	/**
	 * Its "id" attribute is parsed as an int to pick the kind of control editComponent refers to.
	 */
	private Element layoutElement;

	/**
	 * Last "portrait_layout" preference applied; onResume rebuilds the layout only when the stored
	 * value differs from it.
	 */
	private int lastPortraitLayout;
	private int defaultPageMode = 2;

	/**
	 * cachedText1 holds the centred start-up text for the upper display; blankLine supplies its
	 * leading spaces.
	 */
	private String cachedText1, blankLine;

	//views currently holding a pointer, indexed by pointer id
	private View [] buttonViews;
	protected ControlSurfaceChannel[] channels;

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
								} catch(Exception arf){}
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
				} catch(Exception fuB) {
					// If the flipper lookup or paging throws, the intro is hidden anyway so that
					// later touches reach the surface.
					try {
						this.findViewById(ViewIds.intro_flipper).setVisibility(View.GONE);
					} catch(Exception aux) {};

					introShown = false;
				}
				return true;
			}

			int action = e.getAction() & MotionEvent.ACTION_MASK;

			// Only positive offset components are applied: {0, 48} adds 48 to every y, while {-10,
			// 0} leaves the event unchanged.
			int [] offF = getTopLocation();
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
			for (int fearHep = from; fearHep < e.getPointerCount(); fearHep++) {
				if(lockIndex > -1 && fearHep != lockIndex) continue;
				// Only moves, or the pointer that the action refers to, are processed; the other
				// pointers of a POINTER_DOWN event are left alone.
				if(action == MotionEvent.ACTION_MOVE || fearHep == upIndex) {
					int pId = e.getPointerId(fearHep);
					// For a move upIndex is 0, so every pointer holding a view keeps feeding it.
					if(buttonViews[pId] != null	&& (upIndex == 0 || upIndex == fearHep)) {
						if(buttonViews[pId] instanceof MultitouchComponent) {
							((MultitouchComponent) buttonViews[pId]).onTouch2(e, fearHep);
						} else if(buttonViews[pId] instanceof ControlSurfaceChannel) {
							((ControlSurfaceChannel) buttonViews[pId]).dispatchTouch(e, fearHep);
						}
					} else {
						// A pointer that holds nothing is hit-tested at its own coordinates.
						View v = findTouchedView(e.getX(fearHep), e.getY(fearHep));
						if(v != null && v.getVisibility() == View.VISIBLE) {
							// A channel that declines the touch makes the pointer skip; one that
							// accepts grabs it, and the type checks below still run on the same
							// view.
							if(v instanceof ControlSurfaceChannel) {	//change in channel has priority
								if(!((ControlSurfaceChannel)v).dispatchTouch(e, fearHep))	continue;
								else buttonViews[pId] = (ControlSurfaceChannel)v;
							}

							// The branches of this chain are exclusive, so for a view matching
							// several types only the first matching check runs. Fader, jog wheel
							// and nav cross grab the pointer only when their onTouch returns true.
							if(v instanceof Fader) {
								if(((Fader)v).onTouch2(e, fearHep)) buttonViews[pId] = (Fader) v;
							} else if(v instanceof TabletJogWheel) {
								if(((TabletJogWheel)v).onTouch2(e, fearHep)) buttonViews[pId] = (TabletJogWheel) v;
							} else if(v instanceof NavCross) {
								if(((NavCross)v).onTouch2(e, fearHep)) buttonViews[pId] = (NavCross) v;
							} else if(v instanceof ImageButton) {
								ImageButton b = (ImageButton) v;
								// Image buttons react only to the acting pointer: 1 on DOWN or
								// POINTER_DOWN, 0 on UP or POINTER_UP, and no call otherwise.
								if(action == MotionEvent.ACTION_MOVE) {
									continue;
								}
								int stat = action == MotionEvent.ACTION_MOVE ? 2 : -1;
								if(fearHep == upIndex
									&& (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) {
									stat = 0;	//up
								} else if(fearHep == upIndex
									&& (action == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)) {
									stat = 1;	//pressed
								}

								if(stat >= 0) handleButton(b.getId(), stat, fearHep);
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
								if(fearHep == upIndex
									&& (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) {
									stat = 0;	//up
								} else if(fearHep == upIndex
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
									((TitledButton)v).onTouch2(e, fearHep);
								}
							} else if(v instanceof TransportButton) {
								TransportButton b = (TransportButton) v;
								if(action == MotionEvent.ACTION_MOVE) {
									continue;
								}
								int stat = action == MotionEvent.ACTION_MOVE ? 2 : -1;
								if(fearHep == upIndex
									&& (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) {
									stat = 0;	//up
								} else if(fearHep == upIndex
									&& (action == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)) {
									stat = 1;	//pressed
								}

								if(stat >= 0) ((TransportButton)v).onTouch2(e, fearHep);
							} else if(v instanceof TextView) { //"solo", "smpte"...
								// Text views get handleTouch with true on a down and false on an
								// up; the action > ACTION_MOVE guard comes before the pointer bit
								// tests.
								if(action == MotionEvent.ACTION_MOVE) {
									continue;
								} else if(action == MotionEvent.ACTION_DOWN
									|| (action > MotionEvent.ACTION_MOVE && (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)
								) {
									handleTouch(v.getId(), e,fearHep, true);
								} else if(action == MotionEvent.ACTION_UP
									|| (action > MotionEvent.ACTION_MOVE && (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)
								) {
									handleTouch(v.getId(), e, fearHep, false);
								}
							} else if(v instanceof LinearLayout) {
								// Layout rows are forwarded to handleButton by id, as 1 on a down
								// and 0 on an up.
								if(action == MotionEvent.ACTION_MOVE) {
									continue;
								} else if(action == MotionEvent.ACTION_DOWN
									|| (action > MotionEvent.ACTION_MOVE && (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)
								) {
									handleButton(v.getId(), 1, fearHep);
								} else if(action == MotionEvent.ACTION_UP
									|| (action > MotionEvent.ACTION_MOVE && (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)
								) {
									handleButton(v.getId(), 0, fearHep);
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
								((DragHandle) v).onTouch2(e, fearHep);
							} else if(v instanceof SideBar) {
								((SideBar) v).handleSwipe(e, fearHep);
							}
						}
					}
				}
			}
		} catch(Exception foo) {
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
					} catch(Exception fux) {

					}
				}
			}

			playButton = stopButton = null;
			showErrorDialog();

			skin = null;
			channelStrip = null;
			applyLayout(false);

			try {
				setTouchEnabled(connected);
				// A yTarget other than -1 means an edit level is active. The mapping is reloaded
				// and a control chosen by id: 0 or 1 picks an encoder, 2 arm, 3 solo, 4 mute, 5
				// select, 6 slider. Id "4" with selectedChannel 2, for example, picks channel 2's
				// mute button; other ids keep the previous editComponent.
				if(yTarget != -1) {
					setEditLevel(yTarget);
					loadMapping(layoutElement);
					switch(Integer.parseInt(layoutElement.getAttribute("id"))) {
						case 0:
						case 1:
							editComponent = encoders[selectedChannel];
							break;
						case 2:
							editComponent = (MultitouchComponent)channels[selectedChannel].findViewById(ViewIds.ch_arm);
							break;
						case 3:
							editComponent = (MultitouchComponent)channels[selectedChannel].findViewById(ViewIds.ch_solo);
							break;
						case 4:
							editComponent = (MultitouchComponent)channels[selectedChannel].findViewById(ViewIds.ch_mute);
							break;
						case 5:
							editComponent = (MultitouchComponent)channels[selectedChannel].findViewById(ViewIds.ch_select);
							break;
						case 6:
							editComponent = (MultitouchComponent)channels[selectedChannel].findViewById(ViewIds.ch_slider);
							break;
					}
					// findViewById may have found nothing, in which case no edit mode is set.
					if(editComponent!=null)	editComponent.setEditMode(yTarget);
				}
			} catch(Exception fux) {
				fux.printStackTrace();
			}
			// Runs even if restoring the edit mode threw, because that block has its own catch.
			restoreButtonStates();
		} catch(Exception fux) {
			fux.printStackTrace();
		}

		try {
			applyImmersiveMode();
		}catch(Exception fuck) {}
		configuring = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// requestWindowFeature must run before any content view is set, hence before
			// applyLayout.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch(Exception noProb) {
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
				setBooleanPref("show_bank_switches", closeSubActivity());
			}
		} catch(Exception wherefore) {}

		//slots 0-7 get 512, slot 8 gets 768
		for(int i = 0; i<9; i++) {
			int n = i < 8 ? 512 : 768;
			try {
				ObjectTunnel.setEncoderValue(i, n, false);
			} catch(Exception goofy) {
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
				ObjectTunnel.recordBitmap = DebugLog.tintedDrawable(resources, Drawables.csf_record_0, -7270131, assignLimit, density);
				((TransportButton)findViewById(ViewIds.csf_rec)).setImageBitmap(ObjectTunnel.recordBitmap);
			} catch(Exception fux) {
				fux.printStackTrace();
			}
		}

		//initial display info
		cachedText1 = "TouchDAW ";
		try {
			String appId = getIntent().toString();
			// The beta id is tested first because the shorter id is a prefix of it and would also
			// match.
			if(appId.indexOf("de.rennotro.tdawb") != -1) {
				cachedText1 += "beta ";
				cachedText1 += getPackageManager().getPackageInfo("de.rennotro.tdawb", 0).versionName;
			} else if(appId.indexOf("de.rennotro.tdaw") != -1) {
				cachedText1 += getPackageManager().getPackageInfo("de.rennotro.tdaw", 0).versionName;
			} else {
				cachedText1 += getPackageManager().getPackageInfo("de.rennotro.tdf", 0).versionName;
			}
		}
		catch(Exception fuk) {
		}
		try {
			// Centres the text in 56 columns: a 20-character string gets (56 - 20) / 2 = 18
			// leading spaces.
			int left = (56 - cachedText1.length() )/ 2;
			cachedText1 = blankLine.substring(0, left) + cachedText1 + "                      ";

			setDisplayText(ViewIds.upperDisplay, cachedText1);
			sendDisplayText(ViewIds.upperDisplay, 12000, cachedText1);
			setDisplayText(ViewIds.lowerDisplay, "                       jd 2011-20                             ");
			sendDisplayText(ViewIds.lowerDisplay, 12000, "jd 20");

			connectionLabel.setText("NC");
			displayText.setText("000.00.00.000");
		} catch(Exception ignore) {}
		// Device connection starts only when initialized3 is already set.
		if(initialized3) connectDevices();

		try {
			Message m = Message.obtain();
			m.what = 65584;
			DebugLog.log(1, "schedule power mode change");
			// Handled one second after onCreate, once the layout exists.
			handler.sendMessageDelayed(m, 1000);
		} catch(Exception zauw){}

		// Only for the free variant after the first run, and only when currentTimeMillis % 100 is
		// at most 75 (76 of the 100 values); the message fires after 600 seconds.
		if(ObjectTunnel.isFree && !firstRun && System.currentTimeMillis()%100 <= 75) {
			try {
				Message m = Message.obtain();
				m.what = 8448;
				handler.sendMessageDelayed(m, 600 * 1000);
			} catch(Exception zauw){}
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
				channels[i].resetSender();
			}
			catch(Exception fuk){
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
			if(midiOutPort != Integer.valueOf(prefs.getString("or_lock", "0"))) {
				skin = null;
				applyLayout(false);
				midiOutPort = Integer.valueOf(prefs.getString("or_lock", "0"));
			}
		} catch(Exception oops) {
			oops.printStackTrace();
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

			// Adopts a connection that ObjectTunnel reports but this activity has not yet
			// recorded.
			if(!connected && ObjectTunnel.connected) connected = true;
			if(connected) {
				setTouchEnabled(connected);
				((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).applyState(1, -1);
			}
		} catch(Exception righteous1) {
			righteous1.printStackTrace();
		}

		try {
			applyImmersiveMode();
		}catch(Exception fuck) {}

		try {
			applyPreferences();
		} catch(Exception happy) {
			happy.printStackTrace();
		}
	}

	/**
	 * Simulates a press and release on pointer 0: p_down when inPort is positive, p_up for 0 or
	 * below.
	 */
	@Override
	protected void onDeviceConfigured(int inPort) {
		handleButton(inPort > 0 ? ViewIds.csf_p_down : ViewIds.csf_p_up, 1, 0);
		handleButton(inPort > 0 ? ViewIds.csf_p_down : ViewIds.csf_p_up, 0, 0);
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
		} catch(Exception fux) {
			fux.printStackTrace();
		}
	}
}

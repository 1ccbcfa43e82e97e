/*
 * Implements a multitouch panel for picking and sending bank select and program change values
 * across three pages. Page 0 holds a pad grid, page 1 the MSB, LSB and program displays, and page
 * 2 a SysEx library. onTouch2 routes each pointer to the pads, the SysEx list, the page indicator
 * or a text view, and handleKey turns text-view presses into edits, send-mode changes, SysEx
 * import or playback, and listener calls. The three values live both as display text and in
 * msbValue, lsbValue and programValue, and getCurrent and setLast pack and unpack them as one int.
 * The text-view and SysEx paths use fields that onLayout's deferred setup fills.
 */
package de.rennotro.android.widget.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.rennotro.android.widget.MultitouchContainer;
import de.rennotro.android.widget.TextDisplay;
import de.rennotro.android.widget.music.sysex.SysexLibrarian;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.Drawables;
import de.rennotro.cs.MIDISubActivity;
import de.rennotro.cs.ObjectTunnel;
import de.rennotro.cs.ViewIds;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class PrgChangeEntry extends MultitouchContainer {
	/**
	 * Receives a control index and a value: 0 program, 1 MSB, 2 LSB, and 4 or 5 with 1 on press
	 * and 0 on release of two pad buttons.
	 */
	public static interface ValueListener {
		public void onValueChanged(int ctrl, int value);
	}
	/**
	 * page is the visible page: 0 pads, 1 bank/program entry, 2 SysEx. It starts on the entry page
	 * and changes only through setPage.
	 */
	private int digitCount = 0, page = 1;
	private TextView numberDisplay;
	private RepeatHandler rh;
	/**
	 * A value of -1 means unset and is shown as "---". sendMode runs 0 to 2: 0 sends nothing on a
	 * step, 1 sends only the stepped control, and 2 sends every set value in MSB, LSB, program
	 * order.
	 */
	private int msbValue = -1, lsbValue = -1, programValue = -1, sendMode;
	private ValueListener l;
	/**
	 * Hundreds, tens and ones of a typed number, combined by composeValue.
	 */
	private int[] digits = new int[]{0,0,0};
	/**
	 * locked is set by reset and cleared nowhere here; once set, it blocks pad-next, the send-mode
	 * button and Send. hexMode switches the displays to 0x-prefixed upper-case hex. laidOut lets
	 * the posted setup finish only once.
	 */
	private boolean locked, hexMode, laidOut;
	/**
	 * Every TextView under this container, collected once in the posted setup. Each view's tag
	 * holds the id of the pointer pressing it, or -1 once released.
	 */
	private ArrayList<View> textViews;
	private SysexLibrarian sysexLib;
	
	public PrgChangeEntry(Context c) {
		this(c, null);
	}
	
	public PrgChangeEntry(Context c, AttributeSet attrs) {
		this(c, attrs, 0);
	}
	
	/**
	 * The labels array is built but not stored.
	 */
	public PrgChangeEntry(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);

		String[] labels = new String[]{"Program Change Number", "Bank Change MSB", "Bank Change LSB", "MIDI Channel"};

		try {
			// The no-argument Handler constructor binds to the calling thread's Looper. If it
			// throws, the catch lets construction finish and leaves rh null.
			rh = new RepeatHandler();
		} catch (Exception e) {
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (changed && !laidOut) {
			try {
				final Typeface scrollFont = ObjectTunnel.getTypeface(getContext(), 0);
				final Typeface fontAw = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");
				final View container = this;

				float dRatio = getContext().getResources().getDisplayMetrics().density;
				// DebugLog.computeFlags turns the default display and density into the flag word
				// tested below.
				int screenFlags = DebugLog.computeFlags(((WindowManager)((Activity)getContext()).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), dRatio);
				// The local flag only picks text sizes and margins. The grid shape and the page
				// preference key follow the inherited portrait field instead.
				final boolean largeScreen = screenFlags > 0 && (screenFlags & 0x20) == 0;

				// post runs the setup on the UI thread after this layout pass returns. By then the
				// child views can be found, and setGrid and setPage change layout outside
				// onLayout.
				post(new Runnable() {
					@Override
					public void run() {
						try {
							LaunchPad laPa = (LaunchPad)findViewById(ViewIds.pc_lp);
							// Portrait passes 8 and 3, landscape 4 and 6. Both pairs multiply to
							// 24.
							laPa.setGrid(PrgChangeEntry.this.portrait ? 8 : 4, PrgChangeEntry.this.portrait ? 3 : 6);
							laPa.setPadLayout(4);

							textViews = DebugLog.findViews((ViewGroup)container, "android.widget.TextView");
							for (View v : textViews) {
								TextView tx = (TextView)v;
								try {
									// Empty or whitespace-only text gets the scroll font.
									String tS = tx.getText().toString().trim();
									// icon glyphs (UTF-8 lead byte 0xEF) get the icon font
									if (tS.length() > 0 && (tS.getBytes()[0] & 0xFF) == 0xEF)
										tx.setTypeface(fontAw);
									else
										tx.setTypeface(scrollFont);
								} catch (Exception e) {
									e.printStackTrace();
								}

								// On large screens, page-indicator glyphs get 16, the SysEx label
								// 20, and every other text view 24.
								if (largeScreen) {
									if (((ViewGroup)tx.getParent()).getId() == ViewIds.pc_page)
										tx.setTextSize(16.0f);
									else {
										if (tx.getId() != ViewIds.pc_label_syx)
											tx.setTextSize(24.0f);
										else
											tx.setTextSize(20.0f);
									}
								}
							}

							if (largeScreen) {
								if (!PrgChangeEntry.this.portrait) {
									((LinearLayout.LayoutParams)findViewById(ViewIds.pc_bpc_land_upper).getLayoutParams()).setMargins(0, 0, 0, (int)(dRatio * 12f));
									((LinearLayout.LayoutParams)findViewById(ViewIds.pc_bpc_land_lower).getLayoutParams()).setMargins(0, (int)(dRatio * 12f), 0, 0);
									((LinearLayout.LayoutParams)findViewById(ViewIds.pc_page).getLayoutParams()).setMargins(0, 0, 0, (int)(dRatio * 12f));
								}

								((TextDisplay)findViewById(ViewIds.bpc_msbdisplay)).setTextSize(32.0f);
								((TextDisplay)findViewById(ViewIds.bpc_lsbdisplay)).setTextSize(32.0f);
								((TextDisplay)findViewById(ViewIds.bpc_pdisplay)).setTextSize(32.0f);
							}

							// Same key that setPage writes, so the last page is restored for each
							// value of the portrait field.
							setPage(getPref("pc_page_"+(PrgChangeEntry.this.portrait ? "p" : "l"), 1));

							// laidOut is set only here, inside the Runnable. A second changed
							// layout before this runs would post the setup again.
							laidOut = true;

							// A reset made before setup found no views by text, because textViews
							// was still null. Running it again now applies the dimmed colours.
							if (locked)
								reset();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Assigned at once, before the posted setup runs. So setPage and the touch paths
				// may see it set while textViews is still null.
				sysexLib = (SysexLibrarian)findViewById(ViewIds.pc_sysexlib);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only the Send path checks l for null. Every other call to l depends on it being set.
	 */
	public void setPBCListener(ValueListener l) {
		this.l = l;
	}
	
	/**
	 * Returns the first view in textViews order whose whole text matches, ignoring case, or null.
	 * It throws if setup has not yet filled textViews.
	 */
	private TextView findTextViewByText(String txt) {
		for (TextView v : (ArrayList<TextView>)(ArrayList)textViews) {
			if (v.getText().toString().equalsIgnoreCase(txt))
				return v;
		}
		return null;
	}

	/**
	 * A down press is tried, in order, on the pad grid, the SysEx list, the page indicator and
	 * then the text views; up and move skip the page indicator. Only a down on the page indicator
	 * leaves the switch and changes page. Any exception ends with false.
	 */
	@Override
	public boolean onTouch2(MotionEvent me, int ptrIdx) {
		int newPage;

		try {
			final int action = me.getAction();
			final int ptrID = me.getPointerId(ptrIdx);

			switch (action&255) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				LaunchPad lp = (LaunchPad)findViewById(ViewIds.pc_lp);

				if (lp.isShown() && isTouchOnView(lp, 1, me, ptrIdx))
					return lp.onTouch2(me, ptrIdx);

				ListView syxL = (ListView)findViewById(ViewIds.syx_list);

				if ((syxL.isShown()) && isTouchOnView(syxL, -1, me, ptrIdx)) {
					MotionEvent clone = MotionEvent.obtain(me);
					// The copy is shifted up by location[1], the y offset left in location by the
					// hit test just before. The list then gets coordinates relative to itself, and
					// the original event stays unchanged.
					clone.offsetLocation(0, -location[1]);
					// The librarian is told of list touches with 1 on down and 0 on up; moves go
					// only to the list.
					sysexLib.dispatchListTouch(clone, 1);

					return syxL.onTouchEvent(clone);
				}

				View v = findViewById(ViewIds.pc_page);

				// Outside the page indicator, the first text view that is hit, not already held
				// and accepted by handleKey is tagged with this pointer id. The matching up event
				// finds it by that tag. The bounds checks are strict, so a touch exactly on an
				// edge misses.
				if (!isTouchOnView(v, 1, me, ptrIdx)) {
					for (View b : textViews) {
						b.getLocationOnScreen(location);

						if (me.getX(ptrIdx) > location[0] && me.getX(ptrIdx) < location[0]+b.getWidth() &&
								me.getY(ptrIdx) > location[1] && me.getY(ptrIdx) < location[1]+b.getHeight() &&
								tagOf(b) == -1 && handleKey((TextView)b, 1)) {
							b.setTag(ptrID);
							return true;
						}
					}
					return false;
				}

				// page indicator: left, middle or right third
				newPage = me.getX(ptrIdx)-location[0] < v.getWidth()/3 ? 0 : me.getX(ptrIdx)-location[0] > v.getWidth()*0.66f ? 2 : 1;
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				lp = (LaunchPad)findViewById(ViewIds.pc_lp);

				if (isVisibleInHierarchy(lp) && isTouchOnView(lp, 1, me, ptrIdx))
					return lp.onTouch2(me, ptrIdx);

				syxL = (ListView)findViewById(ViewIds.syx_list);

				if (isVisibleInHierarchy(syxL) && isTouchOnView(syxL, -1, me, ptrIdx)) {
					MotionEvent clone = MotionEvent.obtain(me);
					clone.offsetLocation(0, -location[1]);
					sysexLib.dispatchListTouch(clone, 0);

					return syxL.onTouchEvent(clone);
				}

				// On release, only the view held by this pointer is handled, and its tag goes back
				// to -1. A pointer that pressed nothing finds no view and returns false.
				for (View b : textViews) {
					if (tagOf(b) == ptrID && handleKey((TextView)b, 0)) {
						b.setTag(-1);
						return true;
					}
				}

				return false;
			case MotionEvent.ACTION_MOVE:
				lp = (LaunchPad)findViewById(ViewIds.pc_lp);

				if (isVisibleInHierarchy(lp) && isTouchOnView(lp, 1, me, ptrIdx))
					return lp.onTouch2(me, ptrIdx);

				syxL = (ListView)findViewById(ViewIds.syx_list);

				if (isVisibleInHierarchy(syxL) && isTouchOnView(syxL, -1, me, ptrIdx)) {
					MotionEvent clone = MotionEvent.obtain(me);
					clone.offsetLocation(0, -location[1]);

					return syxL.onTouchEvent(clone);
				}

				return false;
			default:
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Reached only from a down on the page indicator. A setPage failure is swallowed and the
		// touch still counts as handled.
		try {
			setPage(newPage);
		} catch (Exception e) {
		}

		return true;
	}
	
	/**
	 * Packed layout: bits 16-23 MSB, 8-15 LSB, 0-7 program, with 255 meaning unset; bits 24-25
	 * sendMode; bit 26 hex mode. Example: 0x0100050A gives decimal mode, MSB 0, LSB 5, program 10,
	 * and send mode 1.
	 */
	public void setLast(int pc) {
		hexMode = ((pc >> 26) & 1) != 0;
		
		for (int i = 0; i < 3; i++) {
			int v = (pc >> (2-i)*8) & 255;
			
			try {
			((TextView)findViewById((i == 0 ? ViewIds.bpc_msbdisplay : i == 1 ? ViewIds.bpc_lsbdisplay : ViewIds.bpc_pdisplay))).setText(v == 255 ? "---" : hexMode ? (new StringBuilder().append("0x").append(v<16?"0":"").append(DebugLog.hex(v).toUpperCase()).toString()) : String.valueOf(v));
			if (i == 0) msbValue = v == 255 ? -1 : v; else if (i == 1) lsbValue = v == 255 ? -1 : v; else if (i == 2) programValue = v == 255 ? -1 : v;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The mode is read after the displays are filled. The colour below matches what the
		// send-mode button sets: 0xFF333333 for off, 0xFF555555 for mode 1, 0xFF777777 for mode 2.
		sendMode = (pc >> 24) & 3;
		
		try {
		((TextView)findViewById(ViewIds.pc_sos)).setTextColor(sendMode > 0 ? (sendMode == 1 ? 0xFF555555 : 0xFF777777) : 0xFF333333);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Rebuilds setLast's packed format from the display text, not from the value fields. Example
	 * in hex mode: "0x10", "---" and "5" give 16<<16 | 255<<8 | 5 | 1<<26. A display that fails to
	 * parse leaves its byte at 0.
	 */
	public int getCurrent() {
		int current = 0;
		
		for (int i = 0; i < 3; i++) {
			try {
				TextView txt = (TextView)findViewById((i == 0 ? ViewIds.bpc_msbdisplay : i == 1 ? ViewIds.bpc_lsbdisplay : ViewIds.bpc_pdisplay));
				String tS = txt.getText().toString();
				
				// Text is read as hex only when hex mode is on and it starts with "0x". Otherwise
				// it is parsed as decimal.
				current |= (tS.equals("---") ? 255 : hexMode && tS.startsWith("0x") ? Integer.parseInt(tS.substring(2), 16) : Integer.parseInt(tS)) << (2-i)*8;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		current |= sendMode << 24;
		
		if (hexMode) current |= (1 << 26);
		
		return current;
	}

	public int getPage() {
		return this.page;
	}

	/** Steps to the next page, after the last back to the first. */
	public void togglePage() {
		setPage((page + 1) % 3);
	}
	
	public void setSysexRow(int row) {
		try {
			((SysexLibrarian)findViewById(ViewIds.pc_sysexlib)).setSelectedRow(row);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns -1 if the librarian view is missing or throws.
	 */
	public int getSysexRow() {
		try {
			return ((SysexLibrarian)findViewById(ViewIds.pc_sysexlib)).getSelectedRow();
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * No range check is made. A value outside 0 to 2 hides all three pages and is still stored and
	 * saved.
	 */
	private void setPage(int pg) {
		page = pg;
		
		findViewById(ViewIds.pc_lp).setVisibility(page == 0 ? View.VISIBLE : View.GONE);
		findViewById(ViewIds.pc_bpc).setVisibility(page == 1 ? View.VISIBLE : View.GONE);
		findViewById(ViewIds.pc_sysex).setVisibility(page == 2 ? View.VISIBLE : View.GONE);
		
		if (portrait) {
			// On page 0, label0 stays INVISIBLE, keeping its space, while on page 2 it is GONE.
			findViewById(ViewIds.pc_label0).setVisibility(page == 1 ? View.VISIBLE : page == 2 ? View.GONE : View.INVISIBLE);
			findViewById(ViewIds.pc_label1).setVisibility(page == 1 ? View.VISIBLE : View.GONE);
			findViewById(ViewIds.pc_label_syx).setVisibility(page == 2 ? View.VISIBLE : View.GONE);
		}
		
		ViewGroup pagInd = (ViewGroup)findViewById(ViewIds.pc_page);
		// Each indicator child shows one glyph when its index is the current page and the other
		// otherwise. The whole row is darker on page 0.
		for (int i = 0; i < pagInd.getChildCount(); i++) {
			((TextView)pagInd.getChildAt(i)).setText(page == i ? "\uf111" : "\uf10c");
			((TextView)pagInd.getChildAt(i)).setTextColor(page == 0 ? 0xFF666666 : 0xFF888888);
		}

		// Saves the page under one key per orientation, the key the setup in onLayout reads back.
		putPref("pc_page_"+(portrait ? "p" : "l"), page);

		try {
			// Any page change stops SysEx playback. The try covers sysexLib being unset before
			// layout.
			sysexLib.stop();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Example: digits 1, 2, 7 give 127.
	 */
	private int composeValue() {
		return digits[0]*100+digits[1]*10+digits[2];
	}
	
	/**
	 * Repeats a held step button. schedule starts it, each handled message queues the next, and
	 * only removeMessages(888) on release in handleKey stops it.
	 */
	private class RepeatHandler extends Handler {
		private int delay;
		
		public RepeatHandler() {
			super();
		}
		
		void schedule(int id, int dir) {
			Message ms = Message.obtain();
			Bundle d = new Bundle();
			d.putInt("tvId", id);
			d.putInt("dir", dir);
			ms.setData(d);
			ms.what = 888;
			// Every new press restarts at 200 ms, and removeMessages(888) drops any repeat still
			// pending. So only one display repeats at a time.
			delay = 200;
			removeMessages(888);
			sendMessageDelayed(ms, delay);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 888) {
				try {
					int id = msg.getData().getInt("tvId");
					TextView tv = (TextView)findViewById(id);
					String tS = tv.getText().toString();
					// Re-reads the display, not the field, and adds the stored direction. "---"
					// counts as -1, and the result is clamped to -1..127.
					int v = DebugLog.clamp((hexMode && tS.startsWith("0x") ? Integer.parseInt(tS.substring(2), 16) : tS.equals("---") ? -1 : Integer.parseInt(tS)) + msg.getData().getInt("dir"), -1, 127, true);
					((TextView)findViewById(id)).setText(v < 0 ? "---" : hexMode ? (new StringBuilder().append("0x").append(v<16?"0":"").append(DebugLog.hex(v).toUpperCase()).toString()) : String.valueOf(v));
					Message n = Message.obtain(msg);
					// repeat accelerates down to 20 ms
					if (delay > 20) delay -= 20;
					if (id == ViewIds.bpc_pdisplay) programValue = v; else if (id == ViewIds.bpc_msbdisplay) msbValue = v; else if (id == ViewIds.bpc_lsbdisplay) lsbValue = v;
					// The next step is queued before the unset check below, so reaching "---" does
					// not stop the repeat. Delays run 200, 180, ..., 20 and then stay at 20.
					sendMessageDelayed(n, delay);

					if (v < 0) return;

					// Mode 1 sends only the stepped control, as 0 program, 1 MSB or 2 LSB. Mode 2
					// sends every set value in MSB, LSB, program order.
					if (sendMode == 1)
						l.onValueChanged(id != ViewIds.bpc_pdisplay ? (id == ViewIds.bpc_msbdisplay ? 1 : 2) : 0, v);
					else if (sendMode == 2) {
						if (msbValue >= 0) l.onValueChanged(1, msbValue);
						if (lsbValue >= 0) l.onValueChanged(2, lsbValue);
						if (programValue >= 0) l.onValueChanged(0, programValue);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Flips hexMode and redraws all three displays from the fields. Two calls restore the previous
	 * mode.
	 */
	public void refreshDisplays() {
		hexMode = !hexMode;

		try {
			((TextView)findViewById(ViewIds.bpc_pdisplay)).setText(programValue < 0 ? "---" : hexMode ? (new StringBuilder().append("0x").append(programValue<16?"0":"").append(DebugLog.hex(programValue).toUpperCase()).toString()) : String.valueOf(programValue));
			((TextView)findViewById(ViewIds.bpc_msbdisplay)).setText(msbValue < 0 ? "---" : hexMode ? (new StringBuilder().append("0x").append(msbValue<16?"0":"").append(DebugLog.hex(msbValue).toUpperCase()).toString()) : String.valueOf(msbValue));
			((TextView)findViewById(ViewIds.bpc_lsbdisplay)).setText(lsbValue >= 0 ? hexMode ? (new StringBuilder().append("0x").append(lsbValue<16?"0":"").append(DebugLog.hex(lsbValue).toUpperCase()).toString()) : String.valueOf(lsbValue) : "---");
		} catch (Exception e) {
		}
	}

	/**
	 * touchVal is 1 for press and 0 for release. Returning false tells onTouch2 the view did not
	 * take the touch, so it is not tagged and the search goes on.
	 */
	private boolean handleKey(TextView tv, int touchVal) {
		final int ID_IMPORT_SYX = 1, ID_MSB_ADD = 2, ID_MSB_SUB = 3, ID_LSB_ADD = 4, ID_LSB_SUB = 5,
				ID_PRG_ADD = 6, ID_PRG_SUB = 7, ID_SEND = 8, ID_PAD_CLEAR = 9, ID_PAD_NEXT = 11, ID_PAD_PREV = 12,
				ID_PAD_IMPORT = 13, ID_PLAY = 14;
		
		try {
			// A hidden view drops any pointer it held.
			if (!tv.isShown()) {
				tv.setTag(-1);
				return false;
			}
			
			String txt = tv.getText().toString();
			
			// A press on a value label toggles hex mode; a release on it does nothing but is
			// consumed.
			if (txt.startsWith("MSB") || txt.startsWith("Program") || txt.startsWith("P\nr\n") || txt.startsWith("B\na\n")) {
				if (touchVal == 1)
					refreshDisplays();

				return true;
			}
			
			// circle glyphs react only on the record button
			if (txt.indexOf("\uf10c") != -1 && tv.getId() != ViewIds.syx_record || txt.indexOf("\uf111") != -1 && tv.getId() != ViewIds.syx_record)
				return true;
			
			boolean plainText = true;
			// A view whose text holds none of these four glyphs counts as plain text and gets the
			// pressed and released border backgrounds.
			if (txt.indexOf("\uf0ad") >= 0 || txt.indexOf("\uf0e7") >= 0 || txt.indexOf("\uf001") >= 0 || txt.indexOf("\uf149") >= 0)
				plainText = false;
			
			if (touchVal == 1) {
				if (plainText)
					tv.setBackgroundResource(Drawables.layout_border_pressed);
				
				try {
					int digit = Integer.parseInt(txt);
					
					// With digitCount below 3, digits shift left and the new digit enters the ones
					// place. Example: 0,1,2 then 9 gives 1,2,9 = 129, above 127, so hundreds is
					// cleared to give 29.
					for (int i = digitCount < 3 ? 0 : 1; i < 2; i++) 
						digits[i] = digits[i+1];
					digits[2] = digit;
					
					if (digitCount < 3 && composeValue() > 127)
						digits[0] = 0;
					
					if (digitCount == 3 && composeValue() > 16)
						digits[1] = 1;
					
					numberDisplay.setText(String.valueOf(composeValue()));
				} catch (NumberFormatException nfe) {
					int op = -1;
					
					// Keys are matched by exact text. Identical arrow glyphs are told apart by
					// padding: one space each side for MSB, two for LSB, three for program.
					switch (txt) {
					case " \uf0d7 ":
						op = ID_MSB_SUB;
						break;
					case " \uf0d8 ":
						op = ID_MSB_ADD;
						break;
					case "  \uf0d7  ":
						op = ID_LSB_SUB;
						break;
					case "  \uf0d8  ":
						op = ID_LSB_ADD;
						break;
					case "   \uf0d7   ":
						op = ID_PRG_SUB;
						break;
					case "   \uf0d8   ":
						op = ID_PRG_ADD;
						break;
					case " Send ":
						op = ID_SEND;
						break;
					case "\uf149":
						op = ID_PLAY;
						break;
					case "\uf04b":
						op = ID_PAD_NEXT;
						break;
					case "\uf090":
						op = ID_IMPORT_SYX;
						break;
					case "\uf0e7":
						op = ID_IMPORT_SYX;
						break;
					case "\uf111":
						op = ID_PAD_CLEAR;
						break;
					case "\uf10c":
						op = ID_PAD_CLEAR;
						break;
					case "\uf001 ":
						op = ID_PAD_PREV;
						break;
					case " \uf001":
						op = ID_PAD_IMPORT;
						break;
					default:
					}
					
					// Controls 4 and 5 get 1 here; the release branch below sends them 0.
					if (op == ID_PAD_PREV) {
						l.onValueChanged(4, 1);
					} else if (op == ID_PAD_IMPORT) {
						l.onValueChanged(5, 1);
					} else if (op == ID_PAD_CLEAR) {
						((SysexLibrarian)findViewById(ViewIds.pc_sysexlib)).toggleRecord();
					} else {
						// Playback restarts from a stop. It is ignored once locked.
						if (op == ID_PAD_NEXT) {
							if (locked) return true;

							try {
								sysexLib.stop();
							} catch (Exception e) {
							}

							((SysexLibrarian)findViewById(ViewIds.pc_sysexlib)).play();
						} else {
							if (op != ID_SEND) {
								// Text that matches no key is refused, so onTouch2 can try the
								// next view.
								if (op == -1)
									return false;
								
								switch(op) {
								case ID_MSB_ADD:
									// Each step reads the display, so "---" parses as -1, adds 1
									// and clamps. Example: "---" becomes 0, and "0" minus 1
									// becomes -1, shown as "---" with nothing sent. The repeat
									// then starts in the same direction.
									txt = ((TextView)findViewById(ViewIds.bpc_msbdisplay)).getText().toString();
									msbValue = hexMode && txt.startsWith("0x") ? Integer.parseInt(txt.substring(2), 16) : txt.equals("---") ? -1 : Integer.parseInt(txt);
									msbValue = DebugLog.clamp(msbValue+1, -1, 127, true);
									((TextView)findViewById(ViewIds.bpc_msbdisplay)).setText(msbValue < 0 ? "---" : hexMode ? (new StringBuilder().append("0x").append(msbValue<16?"0":"").append(DebugLog.hex(msbValue).toUpperCase()).toString()) : String.valueOf(msbValue));
									// Sending happens after the repeat is scheduled. So an unset
									// result still leaves the repeat running until release.
									rh.schedule(ViewIds.bpc_msbdisplay, 1);
									if (msbValue < 0) return true;
									if (sendMode == 1)
										l.onValueChanged(1, msbValue);
									else if (sendMode == 2) {
										// In mode 2 the stepped value is always sent, and the
										// other two only when set, keeping MSB, LSB, program
										// order.
										l.onValueChanged(1, msbValue);
										if (lsbValue >= 0)
											l.onValueChanged(2, lsbValue);
										if (programValue >= 0)
											l.onValueChanged(0, programValue);
									};
									break;
								case ID_MSB_SUB:
									txt = ((TextView)findViewById(ViewIds.bpc_msbdisplay)).getText().toString();
									msbValue = hexMode && txt.startsWith("0x") ? Integer.parseInt(txt.substring(2), 16) : txt.equals("---") ? -1 : Integer.parseInt(txt);
									msbValue = DebugLog.clamp(msbValue-1, -1, 127, true);
									((TextView)findViewById(ViewIds.bpc_msbdisplay)).setText(msbValue < 0 ? "---" : hexMode ? (new StringBuilder().append("0x").append(msbValue<16?"0":"").append(DebugLog.hex(msbValue).toUpperCase()).toString()) : String.valueOf(msbValue));
									rh.schedule(ViewIds.bpc_msbdisplay, -1);
									if (msbValue < 0) return true;
									if (sendMode == 1)
										l.onValueChanged(1, msbValue);
									else if (sendMode == 2) {
										l.onValueChanged(1, msbValue);
										if (lsbValue >= 0)
											l.onValueChanged(2, lsbValue);
										if (programValue >= 0)
											l.onValueChanged(0, programValue);
									}
									break;
								case ID_LSB_ADD:
									txt = ((TextView)findViewById(ViewIds.bpc_lsbdisplay)).getText().toString();
									lsbValue = hexMode && txt.startsWith("0x") ? Integer.parseInt(txt.substring(2), 16) : txt.equals("---") ? -1 : Integer.parseInt(txt);
									lsbValue = DebugLog.clamp(lsbValue+1, -1, 127, true);
									((TextView)findViewById(ViewIds.bpc_lsbdisplay)).setText(lsbValue < 0 ? "---" : hexMode ? (new StringBuilder().append("0x").append(lsbValue<16?"0":"").append(DebugLog.hex(lsbValue).toUpperCase()).toString()) : String.valueOf(lsbValue));
									// The same step as the MSB keys, applied to the LSB display
									// and control 2.
									rh.schedule(ViewIds.bpc_lsbdisplay, 1);
									if (lsbValue < 0) return true;
									if (sendMode == 1)
										l.onValueChanged(2, lsbValue);
									else if (sendMode == 2) {
										if (msbValue >= 0)
											l.onValueChanged(1, msbValue);
										l.onValueChanged(2, lsbValue);
										if (programValue >= 0)
											l.onValueChanged(0, programValue);
									};
									break;
								case ID_LSB_SUB:
									txt = ((TextView)findViewById(ViewIds.bpc_lsbdisplay)).getText().toString();
									lsbValue = hexMode && txt.startsWith("0x") ? Integer.parseInt(txt.substring(2), 16) : txt.equals("---") ? -1 : Integer.parseInt(txt);
									lsbValue = DebugLog.clamp(lsbValue-1, -1, 127, true);
									((TextView)findViewById(ViewIds.bpc_lsbdisplay)).setText(lsbValue < 0 ? "---" : hexMode ? (new StringBuilder().append("0x").append(lsbValue<16?"0":"").append(DebugLog.hex(lsbValue).toUpperCase()).toString()) : String.valueOf(lsbValue));
									rh.schedule(ViewIds.bpc_lsbdisplay, -1);
									if (lsbValue < 0) return true;
									if (sendMode == 1)
										l.onValueChanged(2, lsbValue);
									else if (sendMode == 2) {
										if (msbValue >= 0)
											l.onValueChanged(1, msbValue);
										l.onValueChanged(2, lsbValue);
										if (programValue >= 0)
											l.onValueChanged(0, programValue);
									};
									break;
								// The same step applied to the program display and control 0. In
								// mode 2 the program is sent last.
								case ID_PRG_ADD:
									txt = ((TextView)findViewById(ViewIds.bpc_pdisplay)).getText().toString();
									programValue = hexMode && txt.startsWith("0x") ? Integer.parseInt(txt.substring(2), 16) : txt.equals("---") ? -1 : Integer.parseInt(txt);
									programValue = DebugLog.clamp(programValue+1, -1, 127, true);
									((TextView)findViewById(ViewIds.bpc_pdisplay)).setText(programValue < 0 ? "---" : hexMode ? (new StringBuilder().append("0x").append(programValue<16?"0":"").append(DebugLog.hex(programValue).toUpperCase()).toString()) : String.valueOf(programValue));
									rh.schedule(ViewIds.bpc_pdisplay, 1);
									if (programValue < 0) return true;
									if (sendMode == 1)
										l.onValueChanged(0, programValue);
									else if (sendMode == 2) {
										if (msbValue >= 0)
											l.onValueChanged(1, msbValue);
										if (lsbValue >= 0)
											l.onValueChanged(2, lsbValue);
										l.onValueChanged(0, programValue);
									}
									break;
								case ID_PRG_SUB:
									txt = ((TextView)findViewById(ViewIds.bpc_pdisplay)).getText().toString();
									programValue = hexMode && txt.startsWith("0x") ? Integer.parseInt(txt.substring(2), 16) : txt.equals("---") ? -1 : Integer.parseInt(txt);
									programValue = DebugLog.clamp(programValue-1, -1, 127, true);
									((TextView)findViewById(ViewIds.bpc_pdisplay)).setText(programValue < 0 ? "---" : hexMode ? (new StringBuilder().append("0x").append(programValue<16?"0":"").append(DebugLog.hex(programValue).toUpperCase()).toString()) : String.valueOf(programValue));
									rh.schedule(ViewIds.bpc_pdisplay, -1);
									if (programValue < 0) return true;
									if (sendMode == 1)
										l.onValueChanged(0, programValue);
									else if (sendMode == 2) {
										if (msbValue >= 0)
											l.onValueChanged(1, msbValue);
										if (lsbValue >= 0)
											l.onValueChanged(2, lsbValue);
										l.onValueChanged(0, programValue);
									}
									break;
								case ID_IMPORT_SYX:
									((MIDISubActivity)getContext()).setImportCallback(new MIDISubActivity.MapImportCallback() {
										@Override
										public void onImport(int ctrl, String name, InputStream is) {
											importSysex(name, is, false);
										}
									});

				        			Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
	      						    i.addCategory(Intent.CATEGORY_OPENABLE);
	      						    i.setType("*/*");
									try {
										sysexLib.stop();
									} catch (Exception e) {
									}
									((MIDISubActivity)getContext()).startActivityForResult(i, 0x4031);
									break;
								case ID_PLAY:
									if (locked) return true;
									// Advances the send mode, clamped to 0..2 through
									// DebugLog.clamp, and colours this button to match.
									sendMode = DebugLog.clamp(++sendMode, 0, 2, true);
									tv.setTextColor(sendMode > 0 ? (sendMode == 1 ? 0xFF555555 : 0xFF777777) : 0xFF333333);
									break;
								}
							} else {
								// Integer.decode reads both decimal and 0x-prefixed text, so Send
								// works in either mode. "---" throws NumberFormatException, and
								// that value is skipped. Values go out as MSB, LSB, program.
								if (locked || l == null) return true;
								
								int v = -1;
								try {
									v = Integer.decode(((TextView)findViewById(ViewIds.bpc_msbdisplay)).getText().toString());
									if (v != -1)
										l.onValueChanged(1, v);
								} catch (NumberFormatException e) {}
								
								try {
									v = Integer.decode(((TextView)findViewById(ViewIds.bpc_lsbdisplay)).getText().toString());
									if (v != -1)
										l.onValueChanged(2, v);
								} catch (NumberFormatException e) {}
								
								try {
									v = Integer.decode(((TextView)findViewById(ViewIds.bpc_pdisplay)).getText().toString());
									if (v != -1)
										l.onValueChanged(0, v);
								} catch (NumberFormatException e) {}
							}
						}
					}
				}
			} else {
				try {
					// Any release ends the step repeat, whichever key it was on.
					rh.removeMessages(888);
				} catch (Exception e) {}
				
				if (plainText)
					tv.setBackgroundResource(Drawables.layout_border_bright);

				if (txt.equals("\uf001 "))
					l.onValueChanged(4, 0);
				if (txt.equals(" \uf001"))
					l.onValueChanged(5, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}

	/**
	 * Hands the element and listener to the pad grid's loadPads with a first argument of 1, and
	 * returns its result.
	 */
	public byte[][] readPadData(Element e, GestureListener gl) {
		return ((LaunchPad)findViewById(ViewIds.pc_lp)).loadPads(1,
				e, gl);
	}
	
	private void importSysex(final String name, final InputStream is_old, boolean dontCheck) {
		try {
			// available() is only the stream's estimate of bytes readable without blocking. It is
			// compared with one twentieth of free heap: 100 MB free gives a 5 MB limit. Over the
			// limit, a dialog asks first and nothing is read yet.
			if (!dontCheck && is_old.available() > Runtime.getRuntime().freeMemory()/20l) {
				new AlertDialog.Builder(getContext())
				.setTitle("Memory Warning")
				.setMessage("The amount of data to be imported may exceed available memory. This might crash the app!")
				.setCancelable(false)
				.setPositiveButton("Nevermind", new DialogInterface.OnClickListener() {	        			
					@Override
					public void onClick(DialogInterface dlg, int item) {
						// Confirming calls again with the check skipped, on the same stream.
						// Cancel just closes the dialog.
						importSysex(name, is_old, true);
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
				return;
			}

			// The stream is read in chunks until it ends, then collected into one buffer.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			
			int rd;
			
			while ((rd = is_old.read(chunk)) != -1)
				bos.write(chunk, 0, rd);
			
			// Data that fails the check below is dropped without notice, and read errors are
			// swallowed too.
			byte[] buf = bos.toByteArray();
			 
			// only complete SysEx dumps (F0 ... F7) are accepted
			if (buf.length > 0 && (buf[0] & 0xFF) == 0xF0 && (buf[buf.length-1] & 0xFF) == 0xF7) {
				( (SysexLibrarian) findViewById(ViewIds.pc_sysexlib)).addSysex(name, buf);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Locks the panel: the send mode goes to 0, the pad grid gets removeAt(-2), the Send and
	 * send-mode views are dimmed, and the librarian is locked. Each step has its own try, so one
	 * failure does not skip the rest.
	 */
	public void reset() {
		locked = true;
		sendMode = 0;
		
		try {
			((LaunchPad)findViewById(ViewIds.pc_lp)).removeAt(-2);
		} catch (Exception e) {
		}
		
		try {
			// findTextViewByText returns null before setup. The resulting exception is caught, and
			// onLayout's setup calls reset again.
			findTextViewByText(" Send ").setTextColor(0xFF333333);
		} catch (Exception e) {
		}
		
		try {
			findTextViewByText("\uf149").setTextColor(0xFF333333);
		} catch (Exception e) {
		}
		
		try {
			((SysexLibrarian) findViewById(ViewIds.pc_sysexlib)).lock();
		} catch (Exception e) {
		}
	}
}

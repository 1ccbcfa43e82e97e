/*
 * Guides the user through a chain of Android dialogs that pick a transport and then a concrete
 * channel for one of two connections (index 0 or 1), and reports the outcome to the registered
 * ConnectionListener objects. openConnection reads the connectivity bitmask and the transport
 * preferences, settles some cases with no dialog at all, and otherwise shows a transport list.
 * showConnectionOptions then branches per transport into session, interface or device pickers, and
 * most of these end in showConfirmDialog, whose OK handler calls onConnect on every listener and
 * empties the list. Cancel handlers call reset on every listener and also empty the list. The
 * dialogs' callbacks share their state through fields: connectionIndex, selectedChannel and
 * fallbackChannel (reported as in and out channel), adapterRouting and the per-transport choice
 * codes. One instance is kept through getInstance, while the listener vector is static.
 */
package de.rennotro.cs;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import de.rennotro.nmj.ChannelState;
import de.rennotro.nmj.StateFlags;
import de.rennotro.nmj.service.DeviceInfo;

/**
 * Shows the dialogs used to choose how each of the app's two connections
 * (DAW control and MIDI utilities) is made.
 */
public class ConnectionManager {
	/**
	 * connectivity is the mask saved by openConnection just before the transport dialog and
	 * reported to listeners from the confirm dialog. selectedTransport holds a single connectivity
	 * bit, 1 shifted by the position of the chosen label in transportNames, and is -1 while
	 * nothing is chosen.
	 */
	private int connectivity, selectedTransport;
	/**
	 * connectionIndex is 0 or 1 and selects the slot of the in/out channel arrays being
	 * configured, with the other slot describing the other connection. selectedIndex is the
	 * checked row of the dialog currently open, and -1 means no row.
	 */
	private int connectionIndex, selectedIndex;
	/**
	 * These two values become the in and out channel passed to onConnect, and many paths set both
	 * to the same channel. A value with bit 0x10000 set is a device id from the device registry
	 * rather than a StateFlags channel index, and the code tests that bit before calling
	 * StateFlags.getName or getMode on it.
	 */
	private int selectedChannel, fallbackChannel;
	private SharedPreferences prefs;
	/**
	 * A single editor is reused for every preference write in this class, and each group of writes
	 * is followed by commit().
	 */
	private SharedPreferences.Editor prefsEditor;
	/**
	 * The caller's arrays are stored by reference, not copied, so the defaults written in
	 * openConnection reach the caller. The other connection's slot is read throughout to hide
	 * channels it already uses.
	 */
	private int[] inChannels, outChannels;
	/**
	 * Static, so listeners added through getInstance accumulate across calls. Each finished or
	 * cancelled flow notifies the listeners present at that moment and then removes them all, so
	 * every registration serves one flow.
	 */
	private static Vector<ConnectionListener> listener = new Vector<ConnectionListener>();
	/**
	 * interfaceChanged becomes true when the confirm dialog moves a channel to another network
	 * adapter, and is then reported as select flag 1 << connectionIndex. midiHubMode only adds
	 * extra hints to the multicast message. noMidiService is set by the constructor when API 23+
	 * reports no MIDI system service, which makes the USB code fall back to StateFlags channels.
	 */
	private boolean interfaceChanged, midiHubMode, noMidiService;
	private Context appContext;
	/**
	 * cDialog is the selection dialog shown most recently, cancelled when a new flow starts or by
	 * dismissAndClear. pDialog is the multicast port dialog, which the checkbox listener needs in
	 * order to change its window flags.
	 */
	private AlertDialog cDialog, pDialog;
	/**
	 * The WiFi, Bluetooth, virtual/LE and USB branches of showConnectionOptions keep their row
	 * labels here so that their click handlers and OK handlers can map a row back to its label.
	 */
	CharSequence[] choices;
	/**
	 * True when an entry of the "opt_tp" preference contains "3". It adds a "Manually enter URL"
	 * row to the RTP session list.
	 */
	private boolean manualUrlEnabled;
	/**
	 * Set on each openConnection call and queried for USB host, virtual and Bluetooth LE devices
	 * on API 23+.
	 */
	private DeviceRegistry deviceRegistry;
	/**
	 * connectivityMask starts as openConnection's con, and the USB branch clears bit 0x10 or 0x20
	 * when no free host or serial channel remains, which changes its single-option shortcut. The
	 * *Index fields are row positions in the USB list, -1 when the row is absent. rtpChoice and
	 * webSocketChoice use 0 for local, 1 for manual entry and 2 for a remote session, and
	 * remoteSelected uses 0 for a local and 1 for a remote tethered session.
	 */
	private int connectivityMask, adbIndex, rtpChoice, tetheringIndex, remoteSelected,
		usbMidiIndex, usbSerialIndex, peripheralIndex, usbHostChannel, usbSerialChannel, peripheralChannel, webSocketChoice;
	/**
	 * btMode is 0 for a local Bluetooth session, 1 for a remote Bluetooth device and 2 for RTP
	 * over the bt-pan adapter, with btChannel as its channel. transportFlags collects preference
	 * bits: 4 shows Bluetooth, 0x40 offers WebSockets and 8 offers the mode-3 WiFi row.
	 * adapterRouting holds a channel and the adapter index it should move to, both -1 when unset.
	 */
	private int btChannel, btMode, transportFlags, adapterRouting[];
	/**
	 * localAddress is read once, in the constructor, and only prefills the RTP host field.
	 * connectionMessage and statusMessage carry text to the confirm dialog.
	 */
	private String localAddress, connectionMessage, statusMessage;
	/** transport names, indexed by the bit position of the connectivity flag */
	public String transportNames[] = {"WiFi", "Usb", "Bluetooth", "Usb", "Usb", "Usb", "Bluetooth", "WiFi", "WiFi", "Virtual", "Mobile", "Bluetooth LE"};

	/**
	 * Built only through getInstance. It registers the first listener, marks every per-transport
	 * channel and index as -1 ("none found yet"), and on API 23+ records whether a MIDI system
	 * service exists, clearing bit 0x20 of the global StateFlags flags when the service is
	 * present.
	 */
	ConnectionManager(Context ctx, ConnectionListener conL) {
		appContext = ctx;
		// StateFlags must be initialised before the getFlags and setFlags calls further down.
		StateFlags.init(appContext, false);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	    prefsEditor = prefs.edit();
	    listener.add(conL);
	    usbMidiIndex = tetheringIndex = adbIndex = -1;

	    usbSerialIndex = peripheralIndex = -1;
	    // The USB and Bluetooth branches test these for < 0 to tell whether a single free channel
	    // was found.
	    usbHostChannel = usbSerialChannel = peripheralChannel = btChannel = btMode = -1;
	    transportFlags = 0;
	    // Element 0 is a channel and element 1 an adapter index. showConfirmDialog acts on the
	    // pair only when element 0 is >= 0 and element 1 is > 0.
	    adapterRouting = new int[] {-1, -1};
	    connectionMessage = statusMessage = "";

	    localAddress = DebugLog.getIPAddress(1, false);
	    
    	// Context.MIDI_SERVICE exists from API 23 on, so older platforms skip this check and keep
    	// noMidiService false.
    	if (Build.VERSION.SDK_INT >= 23) {
    		try {
	    		// getSystemService returns null on a device without the MIDI feature, and that
	    		// case is remembered so the USB pickers use StateFlags channels instead of the
	    		// device registry.
	    		if (appContext.getSystemService(Context.MIDI_SERVICE) == null) {
	    			noMidiService = true;
	    		} else if ((StateFlags.getFlags(-1) & 0x20) != 0) {
	    			StateFlags.setFlags(-1, (StateFlags.getFlags(-1) & ~0x20));
	    		}
    		} catch(Exception e) {}
    	}	   
	}
	
	/**
	 * Asks for a WebSocket server URL. A valid entry creates a new StateFlags channel of mode 6
	 * named after the URL, selects it for both directions and continues to the confirm dialog,
	 * while an invalid one keeps the dialog open with an error message.
	 */
	private void showWebSocketUrlDialog(Context ctx) {
		final EditText rtpAddress = new EditText(ctx);
		rtpAddress.setPadding(10, 0, 10, 0);
		rtpAddress.setText("ws://");
		rtpAddress.setSelection(5);
		
		final Context context = ctx;

		final AlertDialog dialog = new AlertDialog.Builder(ctx)
			.setTitle("WebSocket URL")
			.setMessage("Enter server URL (ws://host:port)")
			.setView(rtpAddress)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					// Placeholder so that the button is created. The real handler is attached
					// after show() because a handler set this way would let AlertDialog dismiss
					// the dialog even on invalid input.
					public void onClick(DialogInterface dialog, int whichButton) { }
			    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					  // Cancelling at this stage abandons the whole selection: every listener is
					  // reset and the list is emptied, so no onConnect follows.
					  public void onClick(DialogInterface dialog, int whichButton) {
						  try {
								Iterator<ConnectionListener> it = listener.iterator();
								while(it.hasNext()) {
									ConnectionListener next = it.next();
									next.reset();
								}
								listener.removeAllElements();
								ObjectTunnel.getInstance().refreshUi();
							} catch(Exception e) {}
					  }
			    }).show();
			
			// getButton returns null until the dialog is shown, so the validating handler can only
			// be attached after show().
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							try {
								String sSocket = rtpAddress.getText().toString();
								
								if(sSocket == null || sSocket.length() == 0 || sSocket.indexOf("ws://") < 0 || sSocket.indexOf(":", sSocket.indexOf("ws://") + 5) < 0) {
									dialog.setMessage("Invalid URL, should be ws://host:port");
									return;
								}
								// Each accepted URL creates a fresh channel, and name and IP both
								// hold the full URL text.
								int channel = StateFlags.createChannel();
								StateFlags.setMode(channel, 6);
								StateFlags.setName(channel, sSocket);
								StateFlags.setIP(channel, sSocket);
								// The same channel serves as input and output.
								fallbackChannel = selectedChannel = channel;
								String statusMessage = "Connecting to server at " + StateFlags.getIP(selectedChannel);
								
								
								showConfirmDialog(context, "WebSocket client mode.\n" + statusMessage);
								dialog.dismiss();
								ObjectTunnel.getInstance().refreshUi();
							} catch (Exception e) {e.printStackTrace();}
						}
					});
			
			// Enter on a hardware keyboard (IME_NULL with a key-down event) or the soft keyboard's
			// Done action clicks OK, so the same validation runs.
			rtpAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if ((event == null && actionId == EditorInfo.IME_ACTION_DONE) ||
							(actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
						return true;
					}
					return false;
				}
			});
	}
	
	
	/**
	 * Builds a two-column form, with address and network adapter on the left and port and an mDNS
	 * checkbox on the right. OK validates the address and port, creates a new mode 1 channel bound
	 * to the chosen adapter and continues to the confirm dialog, and Cancel abandons the
	 * selection.
	 */
	private void showRtpHostDialog(Context ctx) {
		LinearLayout view = new LinearLayout(ctx);
		view.setPadding(12, 12, 12, 12);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout column = new LinearLayout(ctx);
		column.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));
		column.setPadding(8, 8, 8, 8);
		column.setOrientation(LinearLayout.VERTICAL);
		TextView tName = new TextView(ctx);
		tName.setText("IP4 Address");
		tName.setGravity(Gravity.CENTER);
		column.addView(tName);
		final EditText rtpAddress = new EditText(ctx);
		rtpAddress.setSingleLine();
		rtpAddress.setText(localAddress.substring(0, localAddress.lastIndexOf(".") + 1) + "..");
		column.addView(rtpAddress);
		tName = new TextView(ctx);
		tName.setText("Network");
		tName.setGravity(Gravity.CENTER);
		column.addView(tName);

		final Spinner network =  new Spinner(ctx);
		// The spinner's rows come from listInterfaces, and their positions are used again on OK to
		// look up the adapter index.
		final Vector<InterfaceEntry> interfaces = listInterfaces();
		final ArrayAdapter<InterfaceEntry> adapter =  new ArrayAdapter<InterfaceEntry>(ctx, android.R.layout.simple_spinner_item, interfaces);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		network.setAdapter(adapter);
		// No break, so the last row whose label contains "wifi" becomes the preselected one.
		for(int i = 0; i < adapter.getCount(); i++) {
			if(((InterfaceEntry)adapter.getItem(i)).toString().toLowerCase().indexOf("wifi") != -1) {
				network.setSelection(i);
			}
		}
		
		network.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing a row rewrites the address field with a prefix that depends on the row
				// label (p2p, wifi, usb or bt). Other labels leave the field unchanged.
				if(adapter.getItem(position).toString().toLowerCase().indexOf("p2p") != -1) {
					rtpAddress.setText("192.168.49.1");
				} else if(adapter.getItem(position).toString().toLowerCase().indexOf("wifi") != -1) {
					rtpAddress.setText(localAddress.substring(0, localAddress.lastIndexOf(".") + 1) + "..");
				} else if(adapter.getItem(position).toString().toLowerCase().indexOf("usb") != -1) {
					rtpAddress.setText("192.168.42...");
				} else if(adapter.getItem(position).toString().toLowerCase().indexOf("bt") != -1) {
					rtpAddress.setText("192.168.43...");
				}
				rtpAddress.append("");
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});

		column.addView(network);
		view.addView(column);

		column = new LinearLayout(ctx);
		column.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));
		column.setPadding(8, 8, 8, 8);
		column.setOrientation(LinearLayout.VERTICAL);

		tName = new TextView(ctx);
		tName.setText("Port");
		tName.setGravity(Gravity.CENTER);
		column.addView(tName);
		final EditText rtpPort = new EditText(ctx);
		rtpPort.setInputType(InputType.TYPE_CLASS_NUMBER);
		rtpPort.setSingleLine();
		column.addView(rtpPort);
		tName = new TextView(ctx);
		tName.setGravity(Gravity.CENTER);
		tName.setText("(mDNS) protect");
		column.addView(tName);
		final CheckBox mdnsCB = new CheckBox(ctx);
		mdnsCB.setGravity(Gravity.CENTER_HORIZONTAL);
		column.addView(mdnsCB);
		view.addView(column);

		final Context context = ctx;

		final AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle("Define remote RTP host")
				.setView(view)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { }
						
			    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
						try {
								Iterator<ConnectionListener> it = listener.iterator();
								while(it.hasNext()) {
									ConnectionListener next = it.next();
									next.reset();
								}
								listener.removeAllElements();
								ObjectTunnel.getInstance().refreshUi();
							} catch(Exception e) {}
					  }
			    }).show();
		// Puts the cursor at the end of the prefilled address once the dialog exists.
		rtpAddress.setSelection(rtpAddress.getText().length(), rtpAddress.getText().length());
		
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						try {
							// Address and port are joined as "address:port". Both fields empty
							// gives ":", which the length check of 1 rejects.
							String sSocket = rtpAddress.getText().toString() + ":" + rtpPort.getText().toString();
							int port = 0;
							try {
								// An unparsable port leaves 0, which fails the 1024 to 65535 range
								// check below.
								port = Integer.parseInt(rtpPort.getText().toString());
							} catch(NumberFormatException e) {}
							if(sSocket == null || sSocket.length() == 1 || sSocket.split("\\.").length != 4 || port < 1024 || port > 65535) {
								Toast.makeText(context, "Invalid address, should be like AA.BB.CC.DD:xxxx. Portnumbers between 1024 and 65535", Toast.LENGTH_LONG).show();
								return;
							}							
							int channel = StateFlags.createChannel();
							// Mode 1 is the mode that the RTP session lists filter on, so this
							// channel appears there later.
							StateFlags.setMode(channel, 1);
							StateFlags.setName(channel, sSocket);
							// The IP is the text before the first colon and the port the text
							// after it, which the checks above already made numeric.
							StateFlags.setIP(channel, sSocket.substring(0, sSocket.indexOf(":")));
							StateFlags.setPort(channel, Integer.parseInt(sSocket.substring(sSocket.indexOf(":") + 1)));
							// The adapter is stored as the interface's enumeration position plus
							// one.
							StateFlags.setNetworkAdapter(channel, interfaces.get(network.getSelectedItemPosition()).index + 1);
							// The checkbox state is stored as channel flag value 1 or 0.
							StateFlags.setFlags(channel, mdnsCB.isChecked() ? 1 : 0);
							fallbackChannel =  selectedChannel = channel;
							
							String statusMessage = "\nConnecting to session host at\n\n" + sSocket;
							showConfirmDialog(context, "RTP client mode.\n" + statusMessage);
							dialog.dismiss();
							ObjectTunnel.getInstance().refreshUi();
						} catch (Exception e) {e.printStackTrace();}
					}
				});
		
		rtpAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((event == null && actionId == EditorInfo.IME_ACTION_DONE) || 
						(actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					return true;
				}
				return false;
			}
		});
	}
	
	
	/**
	 * Lists every StateFlags channel of mode 7 by name. The first one is selected up front so that
	 * OK works without a click, a click maps the row back by counting mode-7 channels again, and
	 * OK goes to the confirm dialog.
	 */
	private void showSerialDialog(final Context ctx) {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("Select Serial Interface");
			int cntChannels = 0;
			
			for(int i = 0; i < StateFlags.getNumChannels(); i++) {
				if(StateFlags.getMode(i) == 7) cntChannels++;	
			}
			
			// A first pass counts mode-7 channels to size the array, so the counting pass and the
			// filling pass must use the same test.
			final CharSequence[] choices = new CharSequence[cntChannels];
			int c = 0;

			for(int i = 0; i < StateFlags.getNumChannels(); i++) {
				if(StateFlags.getMode(i) == 7) {
					// The first mode-7 channel becomes both selected and fallback channel before
					// any click.
					if(c == 0) fallbackChannel = selectedChannel = i;
					choices[c++] = StateFlags.getName(i);
				}
			}
			
			int def = 0;

			// The checked row is the one whose name matches the current channel, compared ignoring
			// case. With duplicate names the last match wins, and with none row 0 stays checked.
			for(int i = 0; i < choices.length; i++)
				if(choices[i].toString().equalsIgnoreCase(StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel)))
					def = i;
			
			builder.setSingleChoiceItems(choices, def, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int cntChannel = 0;
					for(int i = 0; i < StateFlags.getNumChannels(); i++) {
						if(StateFlags.getMode(i) == 7) {
							// The comparison uses the count before incrementing, so row 0 maps to
							// the first mode-7 channel, row 1 to the second, and so on.
							if(cntChannel++ == which) {
								fallbackChannel = selectedChannel = i;
								return;
							}
						}
					}
				}
			});
			
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showConfirmDialog(ctx, "Using serial interface\n\n" + StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel)  + "\n\nfor in- and output.");
						}
					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int which) {
							try {
								Iterator<ConnectionListener> it = listener.iterator();
								while(it.hasNext()) {
									ConnectionListener next = it.next();
									next.reset();
								}
								listener.removeAllElements();
								ObjectTunnel.getInstance().refreshUi();
							} catch(Exception e) {}
						}
					});
	
			cDialog = builder.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Offers "Local Server" first, then each remote WebSocket session, then "Manually enter URL"
	 * last. OK either shows the local server's address, continues to the URL dialog for manual
	 * entry, or reports the chosen remote session in the confirm dialog.
	 */
	private void showWebSocketSessionDialog(Context ctx) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);	
			builder.setTitle("Select WebSocket Session");
			CharSequence[] choices;
			int choiceTally = 0;
			final Context context = ctx;

			// The other connection's input channel, kept out of the list so both connections
			// cannot pick the same session.
			int ownIndex = inChannels[connectionIndex == 0 ? 1 : 0];

			for(int i = 0; i < StateFlags.getNumChannels(); i++) {
				if(StateFlags.getMode(i) == 6 && StateFlags.getIP(i) != null && i != ownIndex && StateFlags.getName(i).indexOf(DebugLog.getIPAddress(-1, false).replace(".", "_")) < 0) {
					choiceTally++;	
				}
			}
			
			// Two extra slots hold the fixed first and last rows. The filling loop below repeats
			// the exact filter of the counting loop so the array has no gaps.
			choices = new CharSequence[choiceTally + 2];
			choices[0] = "Local Server";
			choices[choices.length - 1] = "Manually enter URL";
			
			choiceTally = 1;
			for(int i = 0; i < StateFlags.getNumChannels(); i++) {
				if(StateFlags.getMode(i) == 6 && StateFlags.getIP(i) != null && i != ownIndex && StateFlags.getName(i).indexOf(DebugLog.getIPAddress(-1, false).replace(".", "_")) < 0) {
					choices[choiceTally++] = StateFlags.getName(i);
				}
			}
			
			int def = 0;
			int current = selectedChannel < 0 ? fallbackChannel : selectedChannel;
			// Device ids (bit 0x10000) are skipped here because they are not StateFlags channels
			// and cannot be looked up by name.
			if((current & 0x10000) == 0) {
				for(int i = 1; i < choices.length; i++) {
					if(choices[i].toString().equalsIgnoreCase(StateFlags.getName(current)))
						def = i;
				}
			}
			
			// With no matching remote row the local server becomes the default, using channel 12
			// for connection 0 and 13 for connection 1.
			if(def == 0) {
				fallbackChannel = selectedChannel = connectionIndex == 0 ? 12 : 13;
			}
			// Only rows 0 and remote rows can be preselected, so the manual-entry code 1 is never
			// a default.
			webSocketChoice = def == 0 ? 0 : 2;
			
			final CharSequence[] options = choices;
			builder.setSingleChoiceItems(choices, def,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(which == 0) {
								webSocketChoice = 0;
								fallbackChannel = selectedChannel = connectionIndex == 0 ? 12 : 13;
							} else if(which == options.length - 1) {
								// The manual row only records the choice, and the URL dialog opens
								// when OK is pressed.
								webSocketChoice = 1;
							} else {
								// The row is mapped back by name among mode-6 channels with an IP,
								// ignoring ownIndex, so with duplicate names the first such
								// channel is taken.
								for(int i = 0; i < StateFlags.getNumChannels(); i++)
									if(StateFlags.getMode(i) == 6 && StateFlags.getIP(i) != null) {
										if(StateFlags.getName(i).equalsIgnoreCase(options[which].toString())) {
											webSocketChoice = 2;
											fallbackChannel = selectedChannel = i;
											break;
										}
									}
							}
						}
					});
			
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						if(connectionIndex == 0) {
							if(webSocketChoice == 0) {
								statusMessage = "Running local WebSocket server. Point clients to:\n ws://" + DebugLog.getIPAddress(-1, false) + ":" + StateFlags.getLocalPort(selectedChannel) + "\nor patch the MIDIHub channel named " + StateFlags.getName(selectedChannel) + " to the MIDI port used for DAW remote control";
							} else {
								if(webSocketChoice == 1) {
									// Returns before the confirm dialog, because the URL dialog
									// creates its channel and shows the confirm dialog itself.
									showWebSocketUrlDialog(context);
									return;
								}
								statusMessage = "Connecting to remote WebSocket server " + StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel);
							}
						} else {
							if(webSocketChoice == 0) {
								statusMessage = "Running local WebSocket server. Point clients to:\n ws://" + DebugLog.getIPAddress(-1, false) + ":" + StateFlags.getLocalPort(selectedChannel) + "\nor patch the MIDIHub channel named " + StateFlags.getName(selectedChannel) + " to a MIDI port you have set up for keyboard input";
							} else {
								if(webSocketChoice == 1) {
									showWebSocketUrlDialog(context);
									return;
								}
								statusMessage = "Connecting to remote WebSocket server " + StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel);
							}
						}
						
						showConfirmDialog(context, "Connecting via WebSockets.\n" + statusMessage);
						ObjectTunnel.getInstance().refreshUi();
					} catch (Exception e) {}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					try {
							Iterator<ConnectionListener> it = listener.iterator();
							while(it.hasNext()) {
								ConnectionListener next = it.next();
								next.reset();
							}
							listener.removeAllElements();
							ObjectTunnel.getInstance().refreshUi();
						} catch(Exception e) {}
				  }
		    });
			
			cDialog = builder.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Offers "Local Session" first, then the remote RTP sessions found in StateFlags, and
	 * "Manually enter URL" last when that option is enabled. Choosing a remote session renames it
	 * and may re-open it immediately, and OK either goes to the host dialog for manual entry or to
	 * the confirm dialog.
	 */
	private void showRtpSessionDialog(Context ctx) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);	
			builder.setTitle("Select RTP Session");
			CharSequence[] choices;
			final Context context = ctx;

			// The other connection's input channel, excluded from the remote list.
			int ownIndex = inChannels[connectionIndex == 0 ? 1 : 0];

			Vector<String> rtpHosts = new Vector<String>();

			for(int i = 0; i < StateFlags.getNumChannels(); i++) {
				// A remote row needs mode 1, a stored IP, an adapter passing hasAdapterFlag(...,
				// 1), a name without this device's address in underscore form, and a channel other
				// than the other connection's.
				if(StateFlags.getMode(i) == 1 && StateFlags.getIP(i) != null && DebugLog.hasAdapterFlag(StateFlags.getNetworkAdapter(i), 1) && StateFlags.getName(i).indexOf(DebugLog.getIPAddress(-1, false).replace(".", "_")) < 0 && i != ownIndex) {
					// On API 14+ a session whose adapter passes flag 256 is labelled with "
					// [P2P]", which is stripped again before names are compared.
					if(Build.VERSION.SDK_INT >= 14 && DebugLog.hasAdapterFlag(StateFlags.getNetworkAdapter(i), 256)) {
						rtpHosts.add(StateFlags.getName(i) + " [P2P]");
					} else {
						rtpHosts.add(StateFlags.getName(i));
					}
				}
			}

			// local session first, manual URL entry last when enabled
			choices = new CharSequence[rtpHosts.size() + (manualUrlEnabled ? 2 : 1)];

			choices[0] = "Local Session";
			
			if(manualUrlEnabled) {
				choices[choices.length - 1] = "Manually enter URL";
			}
			
			// Remote names fill positions 1 to n, between the local row and the optional manual
			// row.
			int index = 0, kdx = 1;
			while(index < rtpHosts.size())
				choices[kdx++] = rtpHosts.get(index++);
			
			int def = 0;
			for(int i = 1; i < choices.length; i++) {
				String stripped = choices[i].toString();
				// Cuts the label one character before "[" and trims it. Example: "Studio [P2P]"
				// has "[" at 7, so substring(0, 6) gives "Studio".
				if(stripped.indexOf("[") != -1) stripped = stripped.substring(0, stripped.indexOf("[") - 1).trim();
				if(stripped.equalsIgnoreCase(StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel)))
					def = i;
			}
			
			// rtpChoice is 0 for local, 1 for manual entry and 2 for a remote session. Manual
			// entry is always last, so position 1 is a remote session and is mapped to 2.
			rtpChoice = def;
			if(rtpChoice == 1) rtpChoice = 2;
			
			final CharSequence[] options = choices;
			builder.setSingleChoiceItems(choices, def,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								if(which == 0) {
									rtpChoice = 0;
									// The local session uses channel 2 for connection 0 and
									// channel 3 for connection 1.
									fallbackChannel = selectedChannel = connectionIndex == 0 ? 2 : 3;
								} else if(manualUrlEnabled && which == options.length - 1) {
									// Returns without touching the channels, because the host
									// dialog creates its own channel after OK.
									rtpChoice = 1;
									return;
								} else {
									rtpChoice = 2;
									for(int i = 0; i < StateFlags.getNumChannels(); i++) {
										String stripped = options[which].toString();
										if(stripped.indexOf("[") != -1) stripped = stripped.substring(0, stripped.indexOf("[") - 1).trim();

										// A label carrying " [P2P]" only matches a channel with an
										// adapter index above 0, which separates it from a
										// same-named session on another adapter.
										if(StateFlags.getMode(i) == 1 && StateFlags.getIP(i) != null && StateFlags.getName(i).equalsIgnoreCase(stripped) && (options[which].toString().indexOf("[") == -1 || StateFlags.getNetworkAdapter(i) > 0)) {
											fallbackChannel = selectedChannel = i;
											// An open channel is closed through the first
											// listener's onSelect(i, 0) before its local name and
											// port change and reopened with onSelect(i, 1)
											// afterwards, with channelSwitching set first.
											boolean wasOpen = ChannelState.getInstance().isOpen(-1, i);
						 					if(wasOpen) {
						 						ObjectTunnel.getInstance().channelSwitching = true;
						 						listener.get(0).onSelect(i, 0);
						 					}
											// The local name is the remote session's name with
											// "TouchDAW/" in front.
											StateFlags.setLocalName(i, "TouchDAW/" + StateFlags.getName(i));
							 				// When global flag 0x1000 is set, the remote channel
							 				// takes the local port of this connection's local
							 				// session channel, 2 or 3.
							 				if((StateFlags.getFlags(-1) & 0x1000) != 0) {
												StateFlags.setLocalPort(i, StateFlags.getLocalPort(connectionIndex == 0 ? 2 : 3));
											}
											if(wasOpen) listener.get(0).onSelect(i, 1);
											break;
										}
									}
								}
							} catch(Exception e) {}
						}
					});
			
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						if(rtpChoice == 0) {
							// For the local session the channel is queued to move to the wifi
							// adapter, and showConfirmDialog applies this only if the channel is
							// on another adapter and has no IP.
							adapterRouting[0] = selectedChannel < 0 ? fallbackChannel : selectedChannel;
							adapterRouting[1] = DebugLog.getAdapterIndex("wifi");
						}

						if(connectionIndex == 0) {
							if(rtpChoice == 0) {
								statusMessage = "In MIDIHub, rtpMIDI or OS X's MIDI Network connect\n\n" + StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel) + "\n\nto the port / session used for remote control IO in the DAW";
							} else {
								if(rtpChoice == 1) {
									// Manual entry opens the host dialog instead of the confirm
									// dialog, and returns so no confirm is shown twice.
									showRtpHostDialog(context);
									return;
								}
								// A session on the p2p adapter gets a peer-to-peer wording, and
								// any other remote session a "joining" wording.
								if(StateFlags.getNetworkAdapter(selectedChannel) == DebugLog.getAdapterIndex("p2p"))
									statusMessage = "Making peer to peer connection to\n\n" + StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel);
								else 
									statusMessage = "Joining remote session:\n\n" + StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel) + "\n\n(No more action to take on the PC side)";
							}
						} else {
							if(rtpChoice == 0) {
								statusMessage = "In MIDIHub, rtpMIDI or OS X's MIDI Network connect\n\n" + StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel) + "\n\nto the port / session used for non DAW control MIDI input";
							} else {
								if(rtpChoice == 1) {
									showRtpHostDialog(context);
									return;
								}
								if(StateFlags.getNetworkAdapter(selectedChannel) == DebugLog.getAdapterIndex("p2p"))
									statusMessage = "Making peer to peer connection to\n\n" + StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel);
								else
									statusMessage = "Joining remote session:\n\n" + StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel) + "\n\n(No more action to take on the PC side)";
							}
						}
						showConfirmDialog(context, "Connecting via RTP.\n\n" + statusMessage);
					} catch (Exception e) {e.printStackTrace();}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					try {
						Iterator<ConnectionListener> it = listener.iterator();
						while(it.hasNext()) {
							ConnectionListener next = it.next();
							next.reset();
						}
						listener.removeAllElements();
					} catch(Exception e) {}
				  }
		    });
			
			cDialog = builder.show();
		} catch(Exception e) {}
	}
	
	
	/**
	 * Holds the single instance created by getInstance.
	 */
	private static ConnectionManager instance = null;
	
	/**
	 * The first call builds the instance with ctx and conL, so appContext stays the first caller's
	 * context. Later calls ignore ctx and only add a non-null conL to the shared listener list.
	 */
	static ConnectionManager getInstance(Context ctx, ConnectionListener conL) {
		if(instance == null) {	
			instance = new ConnectionManager(ctx, conL);	
		} else {
			if(conL != null) listener.add(conL);
		}
		return instance;
	}
	
	/**
	 * Closes the current dialog and drops all listeners without calling reset or onConnect. A null
	 * cDialog throws, and the catch absorbs it.
	 */
	void dismissAndClear() {
		try {
			cDialog.cancel();
		} catch(Exception e) {}
		try {
			listener.removeAllElements();
		} catch(Exception e) {}
	}
	
	/**
	 * Method initiating connection selection
	 * @param ctx the activity's context
	 * @param conID index of the connection
	 * @param conNow connectivity found the last time, -1 if unknown
	 * @param inCh currently selected input channels
	 * @param outCh currently selected output channels
	 * @param devReg registry of Android MIDI devices
	 */
	public void openConnection(final Context ctx, int conID, int conNow, final int[] inCh, final int[] outCh, DeviceRegistry devReg) {
		try {
			// On the first call cDialog is still null, and the resulting exception is caught.
			cDialog.cancel();				// cancel currently open dialogs
		} catch(Exception e) {}
		// Routing left over from an earlier flow must not be applied to this one.
		adapterRouting[0] = adapterRouting[1] = -1;
		try {
			transportFlags = 0;
			manualUrlEnabled = false;
			// Each stored entry is scanned for digit characters: "0" sets 4 (show Bluetooth), "1"
			// sets 0x40 (offer WebSockets), "2" sets 8 (offer the mode-3 WiFi row) and "3" enables
			// manual URL entry. Any failure leaves the flags at 0.
			for(String r : prefs.getStringSet("opt_tp", new HashSet<String>())) {
				if(r.indexOf("0") != -1) transportFlags |= 4;
				if(r.indexOf("1") != -1) transportFlags |= 0x40;
				if(r.indexOf("2") != -1) transportFlags |= 8;
				if(r.indexOf("3") != -1) manualUrlEnabled = true;
			}
		} catch(Exception e) {transportFlags = 0;}

		connectionIndex = conID;

		int inCon = inCh[connectionIndex]; 		// current input connection
		int outCon = outCh[connectionIndex];	// current output connection

		interfaceChanged = false;
		// Stored as references, so later writes, such as the default channels 2 and 3 below, reach
		// the caller's arrays.
		inChannels = inCh;
		outChannels = outCh;

		// Only used to append extra hints to the multicast messages.
		midiHubMode = DebugLog.checkMidiHub(true);

		deviceRegistry = devReg;

		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		int con = StateFlags.getConnectivity(appContext);

		// Keeps bit 0x10 from the previous result when the fresh reading lost it and the last
		// connectivity check is under 5 s old. Example: conNow 0x11, con 0x01, check 2 s ago gives
		// con 0x11, so a brief gap does not count as a change.
		if(conNow > 0 && (conNow & 0x10) != 0 && (con & 0x10) == 0 && (System.currentTimeMillis() - ObjectTunnel.getInstance().connectivityCheckTime < 5000L)) {
			con |= 0x10;
		}
		
		// On API 23+ the device registry adds its own connectivity bits, and bit 0x400 is then
		// removed from the result.
		if(Build.VERSION.SDK_INT >= 23) con |= devReg.getConnectivity();
		con &= ~0x400;

		String hiddenNote;
		String enableSuffix;
		// Bluetooth alone while hidden by the preferences counts as no connectivity, and the
		// message says that Bluetooth exists but is hidden.
		if(con == 4 && (transportFlags & 4) == 0) {
			hiddenNote = "\n(Bluetooth is available, but hidden)";
			enableSuffix = " resp. make sure optional transports are shown, then";
			con = 0;
		} else {
			hiddenNote = "";
			enableSuffix = ",";
		}
		// A copy of con that the USB branch of showConnectionOptions may narrow.
		connectivityMask = con;
		DebugLog.log(1, "con " + DebugLog.hex(con) + " conBefore " + DebugLog.hex(conNow) + " currIn " + DebugLog.hex(inCh[connectionIndex]) + " currOut " + DebugLog.hex(outCh[connectionIndex]));

		// With no connectivity the dialog's OK calls onConnect(-2, -2, 0, 0, 0) on each listener
		// and empties the list.
		if(con <= 0) {
			builder.setTitle("No connectivity!");
			String message = "Neither WiFi or LAN nor Bluetooth, USB tethering or ADB seem to be enabled." + hiddenNote + "\nPlease enable at least one of them"
					+ enableSuffix + " restart the app and adjust MIDI ports in the setup.";
	        // The extra note on USB interfaces appears below API 23 or when global flag 0x20 is
	        // set.
	        builder.setMessage((Build.VERSION.SDK_INT < 23 || (StateFlags.getFlags(-1) & 0x20) != 0) ? message + "\n\n(Usb interfaces need to be present at launch. If you have connected one and just granted permission to access it, it should become available in a second)" : message);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						Iterator<ConnectionListener> it = listener.iterator();
						while(it.hasNext()) {
							ConnectionListener next = it.next();
							try {
								next.onConnect(-2, -2, 0, 0, 0);
							} catch(Exception e) {}
						}
						listener.removeAllElements();
					} catch(Exception e) {}
				}
			});
			cDialog = builder.show();
			return;
		}

		// Unchanged connectivity reports the current channels with select 0 and returns without
		// any dialog.
		if(conNow != -1 && con == conNow) {
			DebugLog.log(1, "no change in connectivity");
			Iterator<ConnectionListener> it = listener.iterator();
			while(it.hasNext()) {
				it.next().onConnect(con, 0, inCh[connectionIndex], outCh[connectionIndex], 0);
			}
			listener.removeAllElements();
			return;
		}

		// After a state without connectivity (-2 or 0), some masks are resolved at once. Bluetooth
		// alone assigns 6/7, WiFi with a current channel in 6..8 or 10..11 assigns 2/3, mask 8
		// alone assigns 10/11, mask 16 alone asks in the limited dialog, and WiFi with a channel
		// below 6 keeps the current channels.
		if(conNow == -2 || conNow == 0) {
			DebugLog.log(3, "was <= 0, now " + con);
			DebugLog.log(3, "previously: " + inCh[connectionIndex] + " " + outCh[connectionIndex]);
			if(con == 4) {
				// Both connections are reported to each listener, connection 0 first.
				Iterator<ConnectionListener> it = listener.iterator();
				while(it.hasNext()) {
					ConnectionListener next = it.next();
					next.onConnect(con, 0, 6, 6, 0);
					next.onConnect(con, 1, 7, 7, 0);
				}
				listener.removeAllElements();
				return;
			}
			// Testing the WiFi bit with == 1 works because 0x1 is the lowest bit.
			if((con & 0x1) == 1 && ((inCh[connectionIndex] >= 6 && inCh[connectionIndex] <= 8) || (inCh[connectionIndex] >= 10 && inCh[connectionIndex] <= 11))) {
				Iterator<ConnectionListener> it = listener.iterator();
				while(it.hasNext()) {
					ConnectionListener next = it.next();
					next.onConnect(con, 0, 2, 2, 0);
					next.onConnect(con, 1, 3, 3, 0);
				}
				listener.removeAllElements();
				return;
			}
			if(con == 8) {
				Iterator<ConnectionListener> it = listener.iterator();
				while(it.hasNext()) {
					ConnectionListener next = it.next();
					next.onConnect(con, 0, 10, 10, 0);
					next.onConnect(con, 1, 11, 11, 0);
				}
				listener.removeAllElements();
				return;
			}
			if(con == 16) {
				showLimitedConnectivityDialog(ctx, con, inCh);
				return;
			}
			// connectionIdx -1 is passed here, where the current channels are kept as they are.
			if(inCh[connectionIndex] < 6 && (con & 0x1) != 0) {
				Iterator<ConnectionListener> it = listener.iterator();
				while(it.hasNext()) {
					it.next().onConnect(con, -1, inCh[connectionIndex], outCh[connectionIndex], 0);
				}
				listener.removeAllElements();
				return;
			}
		}
		// Only reached when a dialog follows, and this value is what showConfirmDialog reports
		// later.
		connectivity = con;

		int c = inChannels[connectionIndex];
		// The other connection's input channel is the filter for isChannelAvailable, which decides
		// whether a single-channel class is free.
		int fC = inChannels[connectionIndex == 0 ? 1 : 0];// the other connection

		// choiceShort holds the rows offered, and choiceOff holds names listed in the title as
		// disabled or in use.
		Vector<CharSequence> choiceShort = new Vector<CharSequence>();	// available transports
		Vector<CharSequence> choiceOff = new Vector<CharSequence>();	// disabled or used transports

		if((con & 0x1) != 0) {
			choiceShort.add("WiFi");
		} else if((con & 0x400) != 0) {
			choiceShort.add("WiFi / Mobile");
		} else choiceOff.add("WiFi");

		// Bluetooth is considered when the preferences show it or bit 0x40 is set, and offered
		// when bit 0x04 or 0x40 is present.
		if((transportFlags & 4) != 0 || (con & 0x40) != 0) {
			if((con & 0x44) != 0) {
				choiceShort.add("Bluetooth");
			} else choiceOff.add("Bluetooth");
		}
		// 0x3A covers bits 0x02, 0x08, 0x10 and 0x20. Bits 0x02 or 0x08 add "Usb" directly.
		if((con & 0x3A) != 0) {
			int usbTether = con & 0xA;
			if(usbTether != 0) {
				choiceShort.add("Usb");
			}
			if((con & 0x30) != 0) {
				// isChannelAvailable(5, fC) is false when there are several class-5 channels or
				// the single one is not the other connection's. Example: two host channels give
				// false, so "Usb" is added. contains() keeps it from appearing twice.
				if(!isChannelAvailable(5, fC) && !choiceShort.contains("Usb")) choiceShort.add("Usb");
				else if(usbTether == 0) choiceOff.add("Usb");
			}
		} else choiceOff.add("Usb");
		int framework = con & 0x200;
		// Virtual (0x200) and Bluetooth LE (0x800) rows use the same test with classes 8 and 9.
		if(framework != 0 && !isChannelAvailable(8, fC)) {
			choiceShort.add("Virtual");
		}
		int btLe = con & 0x800;
		if(btLe != 0 && !isChannelAvailable(9, fC)) {
			choiceShort.add("Bluetooth LE");
		}
		
		// With con not equal to 16 the transport dialog always follows. With con exactly 16 it
		// follows only for two or more rows, or for no rows while isChannelAvailable(5, c) is
		// false, which shows the message just below. One row, or no rows with a true result, falls
		// through to the limited dialog at the end.
		if((choiceShort.size() != 1 && (choiceShort.size() != 0 || !isChannelAvailable(5, c))) || con != 16) {
			if(choiceShort.size() == 0 && con == 16) {
				builder.setTitle("No more connectivity");
				builder.setMessage("The only available interface is in use by the other connection.\n\nUse that port's menu to reassign it or enable other options on the system level.");
				builder.setPositiveButton("OK", null);
				listener.removeAllElements();
				showDialog(builder);
				return;
			}
			
			// a single USB, virtual or LE port used here may be released for the other connection
			boolean offerFreePort = false;
			// One row and none of bits 0x1 to 0x8 means this connection may be holding the only
			// port. Free Port is offered when the current channel is a mode-5 USB host channel or
			// a device id whose bits 12 to 15 equal 1, 2 or 3, the last two only together with the
			// virtual or LE bit.
			if(choiceShort.size() == 1 && (con & 0xF) == 0) {
				try {
					if((con & 0x10) != 0) {
						// Example: id 0x11000, as made by showLimitedConnectivityDialog, gives
						// (0x11000 >> 12) & 0xf = 1.
						if((c & 0x10000) == 0 && StateFlags.getMode(c) == 5) offerFreePort = true;
						else if((c >> 12 & 0xf) == 1) offerFreePort = true;
					}
					if(!offerFreePort && ((framework != 0 && (c >> 12 & 0xf) == 2) || (btLe != 0 && (c >> 12 & 0xf) == 3))) offerFreePort = true;
				} catch(Exception ee) {}
			} else if(choiceShort.size() == 0) {
				// Nothing left to offer, so only a message is shown and the listeners are dropped
				// without a callback.
				builder.setTitle("No more connectivity");
				builder.setMessage("Everything available seems to be in use. Please enable other options on the system level.");
				builder.setPositiveButton("OK", null);
				listener.removeAllElements();
				showDialog(builder);
				return;
			}

			final CharSequence[] choiceArray = new CharSequence[choiceShort.size()];
			choiceShort.copyInto(choiceArray);
			
			selectedTransport = -1;
			
			// The title names the connection and lists the disabled transports. Example: "DAW
			// Controller Connection:\n(Usb, Bluetooth disabled or in use)".
			StringBuilder title = new StringBuilder((conID == 0 ? "DAW Controller" : "MIDI Utilities") + " Connection:");
			if(choiceOff.size() > 0) {
				title.append("\n(");
				for(int i = 0; i < choiceOff.size(); i++) {
					title.append(choiceOff.get(i).toString());
					if(i < choiceOff.size() - 1) title.append(", ");
				}
				title.append(" disabled or in use)");
			}
			builder.setTitle(title.toString());
			
			// determine default that will be selected
			int current = inCh[connectionIndex] < 0 ? outCh[connectionIndex] : inCh[connectionIndex];
			// A channel index past the last StateFlags channel is replaced by 2 or 3 in both
			// caller arrays before its mode is read.
			if((current & 0x10000) == 0) {
				if(current >= StateFlags.getNumChannels()) {
					if(connectionIndex == 0) {
						outCh[connectionIndex] = inCh[connectionIndex] = 2;
					} else {
						outCh[connectionIndex] = inCh[connectionIndex] = 3;
					}
				}
				int channel = inCh[connectionIndex] < 0 ? outCh[connectionIndex] : inCh[connectionIndex];
				// The current channel's mode is mapped to a transport bit: 2 to 4, 0 to 1, 4 to 8,
				// 5 to 16, 7 to 32, 8 to 512. Other modes are judged by adapter name: usb or rndis
				// gives 2, bt-pan or bnep gives 4, anything else 1.
				if(StateFlags.getMode(channel) == 2) selectedTransport = 4;
				else if(StateFlags.getMode(channel) == 0) selectedTransport = 1;
				else if(StateFlags.getMode(channel) == 4) selectedTransport = 8;
				else if(StateFlags.getMode(channel) == 5) selectedTransport = 16;
				else if(StateFlags.getMode(channel) == 7) selectedTransport = 32;
				else if(StateFlags.getMode(channel) == 8) selectedTransport = 512;
				else {
					String adapterName = DebugLog.getAdapterName(StateFlags.getNetworkAdapter(inCh[connectionIndex] < 0 ? outCh[connectionIndex] : inCh[connectionIndex]));
					if(adapterName.indexOf("usb") == -1 && adapterName.indexOf("rndis") == -1) {
						if(adapterName.indexOf("bt-pan") == -1 && adapterName.indexOf("bnep") == -1) selectedTransport = 1;
						else selectedTransport = 4;
					} else selectedTransport = 2;
				}
			} else {
				// Device ids are mapped by device type instead: 8 to 512, 5 to 16, 9 to 2048. An
				// unknown device leaves -1.
				DeviceInfo device = devReg.getDevice(current, null);
				if(device != null) {
					if(device.type == 8) selectedTransport = 512;
					else if(device.type == 5) selectedTransport = 16;
					else if(device.type == 9) selectedTransport = 2048;
				}
			}
			
			// The preselection is dropped when its row is not offered: WiFi without a "WiFi" row,
			// bits 2, 8 or 16 without "Usb", or 4 without "Bluetooth".
			if(selectedTransport != 1 || choiceShort.contains("WiFi")) {
				if(((selectedTransport == 2 || selectedTransport == 8 || selectedTransport == 16) && !choiceShort.contains("Usb")) || (selectedTransport == 4 && !choiceShort.contains("Bluetooth"))) {
					selectedTransport = -1;
				}
			} else selectedTransport = -1;
			
			int def;
			if(selectedTransport != -1) {
				// falls back to the last entry when none matches
				def = -1;
				for(int i = 0; i < choiceShort.size(); i++) {
					// def is set before the tests, so without a match it ends on the last row.
					// Example: rows {"WiFi", "Usb"} with 512 give def 1.
					def = i;
					String item = choiceShort.get(i).toString();
					if(selectedTransport == 1 && item.equalsIgnoreCase("WiFi")) break;
					if((selectedTransport == 8 || selectedTransport == 2 || selectedTransport == 16 || selectedTransport == 32) && item.equalsIgnoreCase("Usb")) break;
					if(((selectedTransport == 4 || selectedTransport == 64) && item.equalsIgnoreCase("Bluetooth"))
							|| (selectedTransport == 512 && item.equalsIgnoreCase("Virtual"))
							|| (selectedTransport == 2048 && item.equalsIgnoreCase("Bluetooth LE"))) break;
				}
			} else if(choiceArray.length == 1) {
				// With one row and no preselection, the bit is derived from the row label, and a
				// "Usb" row takes the first present bit of 0x02, 0x08, 0x10 and 0x20, in that
				// order.
				if(choiceArray[0].toString().indexOf("WiFi") != -1) selectedTransport = 1;
				else if(choiceArray[0].toString().indexOf("Bluetooth LE") != -1) selectedTransport = 2048;
				else if(choiceArray[0].toString().indexOf("Bluetooth") != -1) selectedTransport = 4;
				else if(choiceArray[0].toString().indexOf("Virtual") != -1) selectedTransport = 512;
				else if((con & 2) != 0) selectedTransport = 2;
				else if((con & 8) != 0) selectedTransport = 8;
				else if((con & 0x10) != 0) selectedTransport = 16;
				else if((con & 0x20) != 0) selectedTransport = 32;
				def = 0;
			} else {
				// With several rows and no preselection, nothing is checked and OK refuses until a
				// row is chosen.
				def = -1;
			}

			builder.setSingleChoiceItems(choiceArray, def, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// The label is mapped back through the first matching entry of transportNames.
					// Example: "Usb" matches index 1 and gives 2 even for ADB or host USB, and
					// showConnectionOptions treats 2, 8, 16 and 32 alike. "Bluetooth LE" gives 1
					// << 11 = 2048.
					for(int i = 0; i < transportNames.length; i++) {
						if(choiceArray[arg1].toString().equalsIgnoreCase(transportNames[i])) {
							selectedTransport = 1 << i;
							break;
						}
					}
				}
			});
			
			// The button's View listener, attached after show() below, replaces this one, so this
			// handler does not run on a click.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						showConnectionOptions(ctx, selectedTransport, inCh[connectionIndex], outCh[connectionIndex]);
					} catch(Exception e) {}
					try {
						ObjectTunnel.getInstance().refreshUi();
					} catch(Exception e) {}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						Iterator<ConnectionListener> it = listener.iterator();
						while(it.hasNext()) {
							ConnectionListener next = it.next();
							next.reset();
						}
						listener.removeAllElements();
						ObjectTunnel.getInstance().refreshUi();
					} catch(Exception e) {}
				}
			});
			
			if(offerFreePort) {
				// Free Port releases this connection's port after a second confirmation.
				builder.setNeutralButton("Free Port", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int which) {
						try {
							new AlertDialog.Builder(ctx)
								.setTitle("Swap available ports?")
								.setMessage("This will close this connection's port. You can then assign it to the other connection and can afterwards use the other one's here")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int which) {
										try {
											// The port is closed, and then this connection is
											// reported on channel 2 or 3, so the freed port can be
											// assigned to the other connection.
											ObjectTunnel.getInstance().midiService.closeDirection(connectionIndex);
										} catch(Exception e) {}
										Iterator<ConnectionListener> it = listener.iterator();
										while(it.hasNext()) {
											ConnectionListener next = it.next();
											next.onConnect(connectivityMask, connectionIndex, 
														connectionIndex == 0 ? 2 : 3, 
														connectionIndex == 0 ? 2 : 3, 0);
										}
										listener.removeAllElements();
									}
								}).setNegativeButton("Cancel", null)
								.show();
							ObjectTunnel.getInstance().refreshUi();
						} catch(Exception e) {}
						
					}
				});
			} else {
				// Without a port to free, the neutral button opens the help text.
				builder.setNeutralButton("?", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
					try {
						showHelpDialog(ctx, 0);
					} catch(Exception e){}
					}});
			}

			// On the main thread the dialog is shown at once, from any other thread through the
			// handler; either way the OK handler below is replaced.
			{
				final Context context = ctx;
				
				// builder.show() needs the main thread, and the replacement OK listener must be
				// attached to the shown dialog, so both happen inside this runnable.
				Runnable showD = new Runnable() {
					public void run() {
						try {
							cDialog = builder.show();
							cDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
								new View.OnClickListener() {
									public void onClick(View v) {
										try {
											// OK stays open with a toast until a transport has
											// been chosen.
											if(selectedTransport < 0) {
												Toast.makeText(appContext, "Please make a selection", 3000).show();
												return;
											}
											// The transport dialog closes before the per-transport
											// dialog opens, so cDialog then points to that new
											// dialog.
											cDialog.dismiss();
											showConnectionOptions(context, selectedTransport, inCh[connectionIndex], outCh[connectionIndex]);
											ObjectTunnel.getInstance().refreshUi();
										} catch(Exception e) {}
									}
								});
						} catch(Exception e) {
							DebugLog.log(-1, e.toString());
						}
					}
				};
				
				if(Looper.myLooper() == Looper.getMainLooper()) showD.run();
				else ObjectTunnel.getInstance().handler.post(showD);
			}
			
			return;
		}

		// Reached only for mask 16 with one row, or with none while isChannelAvailable(5, c) is
		// true, as explained above.
		showLimitedConnectivityDialog(ctx, con, inCh);
	}

	
	/**
	 * Lists the local session and the remote RTP sessions reachable over the tethering adapter.
	 * tetherType 2 means USB and any other value means bt-pan, and callers pass 2 or 64. OK routes
	 * a local session to that adapter or reports the chosen remote session in the confirm dialog.
	 */
	private void showTetheredSessionDialog(final Context ctx, final int tetherType) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);	
			builder.setTitle("Select Tethered Session");
			CharSequence[] choices;

			int ownIndex = inChannels[connectionIndex == 0 ? 1 : 0];
			
			String sType = tetherType == 2 ? "usb" : "bt-pan";
			// Adapter index of the tether interface, compared below with each channel's stored
			// adapter.
			final int iType = DebugLog.getAdapterIndex(sType);

			Vector<String> rtpHosts = new Vector<String>();
			
			for(int i = 0; i < StateFlags.getNumChannels(); i++) {
				// A remote row needs mode 1, a stored IP, the tether adapter and a channel other
				// than the other connection's.
				if(StateFlags.getMode(i) == 1 && StateFlags.getIP(i) != null && StateFlags.getNetworkAdapter(i) == iType && i != ownIndex) {
					rtpHosts.add(StateFlags.getName(i));
				}
			}

			choices = new CharSequence[rtpHosts.size() + 1]; //+1 for the local session

			choices[0] = "Local Session";

			int index = 0, kdx = 1;
			
			int def = 0;

			for(int i = 1; i < choices.length; i++) {
				// Each label gets " [ USB ]" or " [ BT-pan ]". index has already been incremented
				// when the name is compared, so def equals the row position. Example: a match on
				// the second session gives index 2, which is that session's row.
				choices[kdx++] = rtpHosts.get(index++) + " [ " + (tetherType == 2 ? "USB" : "BT-pan") + " ]";
				if(rtpHosts.get(index - 1).equalsIgnoreCase(StateFlags.getName(inChannels[connectionIndex] < 0 ? outChannels[connectionIndex] : inChannels[connectionIndex])))
					def = index;
			}
			
			// OK only distinguishes 0 from non-zero, so any preselected remote row counts as
			// remote.
			remoteSelected = def;
			
			final CharSequence[] options = choices;
			builder.setSingleChoiceItems(choices, def,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(which == 0) {
								remoteSelected = 0;
								// The local session uses channel 2 or 3, the same as in the RTP
								// session dialog.
								fallbackChannel = selectedChannel = connectionIndex == 0 ? 2 : 3;
							} else {
								remoteSelected = 1;
								for(int i = 0; i < StateFlags.getNumChannels(); i++) {
									// Matches the decorated label exactly, so a name that is a
									// prefix of another one does not match.
									if(StateFlags.getMode(i) == 1 && StateFlags.getIP(i) != null && StateFlags.getNetworkAdapter(i) == iType && options[which].toString().equals(StateFlags.getName(i) + " [ " + (tetherType == 2 ? "USB" : "BT-pan") + " ]")) {
										fallbackChannel = selectedChannel = i;
										try {
											// As in the RTP dialog, the remote channel gets the
											// "TouchDAW/" local name and, under flag 0x1000, the
											// local session's port.
											StateFlags.setLocalName(i, "TouchDAW/" + StateFlags.getName(i));
											if((StateFlags.getFlags(-1) & 0x1000) != 0) {
												StateFlags.setLocalPort(i, StateFlags.getLocalPort(connectionIndex == 0 ? 2 : 3));
											}
										} catch(Exception e) {}
										return;
									}
								}
							}
						}
					});
			
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						boolean usb = tetherType == 2;
						if(remoteSelected == 0) {
							// The local session is queued to move to the tether adapter, and
							// showConfirmDialog applies the move and rewrites the session name in
							// the message.
							adapterRouting[0] = selectedChannel < 0 ? fallbackChannel : selectedChannel;
							adapterRouting[1] = DebugLog.getAdapterIndex(usb ? "usb" : "bt-pan");
							statusMessage = "In rtpMIDI connect\n\ntdaw (and_" + (usb ? "129" : "1") + ") RTP " + (connectionIndex + 1) + "\n\nto the port / session used for " + (connectionIndex == 0 ? "remote control IO in the DAW" : "MIDI controllers");
						} else {
							statusMessage = "On OS X make sure the DAW using\n\n" + StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel)  + "\n\nfor IO (or Audio MIDI Setup) is up an running before proceeding.";
						}
						showConfirmDialog(ctx, "Using RTP over tethered " + (usb ? "Usb" : "Bluetooth") + " connection\n\n" + statusMessage);
						ObjectTunnel.getInstance().refreshUi();
					} catch (Exception e) {}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					  try {
							Iterator<ConnectionListener> it = listener.iterator();
							while(it.hasNext()) {
								ConnectionListener next = it.next();
								next.reset();
							}
							listener.removeAllElements();
							ObjectTunnel.getInstance().refreshUi();
						} catch(Exception e) {}
				  }
		    });
			
			cDialog = builder.show();
		} catch(Exception e) {}
	}
	
	/**
	 * Enumerates the device's network interfaces and labels them P2P, USB, BT-pan or WiFi by name.
	 * A name containing "p2p-" is tested first, and the others by prefix. Unmatched interfaces get
	 * no entry, and a SocketException ends the scan with the entries collected so far.
	 */
	private Vector<InterfaceEntry> listInterfaces() {
		Vector<InterfaceEntry> interfaces = new Vector<InterfaceEntry>();
		try{
			int cntVolumes = 0;
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
	            NetworkInterface intf = en.nextElement();
	            
	            String name = intf.getName().toLowerCase();
	            if(name.indexOf("p2p-") != -1) {
	            	interfaces.add(new InterfaceEntry( intf, cntVolumes, "P2P"));
	            } else if(name.indexOf("usb") == 0 || name.indexOf("rndis") == 0) {
	            	interfaces.add(new InterfaceEntry(intf, cntVolumes, "USB"));
	            } else if(name.indexOf("bt-pan") == 0) {
	            	interfaces.add(new InterfaceEntry(intf, cntVolumes, "BT-pan"));
	            } else if (name.indexOf("eth") == 0 || name.indexOf("wlan") == 0 || name.indexOf("tiwlan") == 0 || name.indexOf("mlan") == 0 || name.indexOf("wifi") == 0 || name.indexOf("ra") == 0 || name.indexOf("ap0") == 0) {
	            	interfaces.add(new InterfaceEntry(intf, cntVolumes, "WiFi"));
	            }
	            
	            // Counts every interface, listed or not, so index is the enumeration position,
	            // which showRtpHostDialog stores as adapter index plus one.
	            cntVolumes++;
			}
	        
		} catch(SocketException e){}

		return interfaces;
	}
	
	/**
	 * A spinner row: the interface's enumeration position plus a display label.
	 */
	private class InterfaceEntry {
		private int index;
		private String label;
		/**
		 * ArrayAdapter shows toString(), and the spinner's label matching reads the same text.
		 */
		public String toString() {
			return label;
		}
		private InterfaceEntry(NetworkInterface intf, int index, String label) {
			this.index = index;
			this.label = label;
		}
	}
	
	/**
	 * con is the single transport bit from the transport dialog, and selchannel and fChannel are
	 * this connection's current in and out channels. After working out the row to preselect, it
	 * branches into WiFi (1), Bluetooth (4 or 64), virtual or LE (512 or 2048) and USB (2, 8, 16
	 * or 32). Any other value goes straight to a confirm dialog saying no connection is available.
	 */
	private void showConnectionOptions(final Context ctx, int con, int selchannel, int fChannel) {
		try {
			DebugLog.log(1, "idx " + connectionIndex + " req.connectivity " + con + " before " + selchannel + " " + fChannel);
			this.selectedChannel = selchannel;
			this.fallbackChannel = fChannel;

			int cChannel = selchannel < 0 ? fChannel : selchannel;
			if((cChannel & 0x10000) == 0) {
				// The channel's mode doubles as the WiFi row: 0 is Multicast, 1 RTP, 6 becomes row
				// 2 and mode 3 stays 3. Modes rejected by isSupportedMode give -1.
				selectedIndex = StateFlags.getMode(selchannel < 0 ? fChannel : selchannel);
				
				if(selectedIndex == 6)
					selectedIndex = 2;
				else if(selectedIndex == 3)
					selectedIndex = 3;
				else if(!DebugLog.isSupportedMode(selectedIndex)) selectedIndex = -1;
			} else if(con == 1) {
				// A device id has no WiFi row.
				selectedIndex = -1;
			} else {
				// For other transports the row comes from the low six bits of the device id.
				selectedIndex = (selchannel < 0 ? fChannel :selchannel) & 0x3F;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);	

			if(con == 1) {
				builder.setTitle("Select WiFi transport");

				if(connectionIndex == 0) {		// DAW Control
					// WebSockets is offered only with flag 0x40, and the mode-3 row only to
					// connection 1 with flag 8.
					if((transportFlags & 0x40) != 0) 
						choices = new CharSequence[] {"Multicast", "RTP", "WebSockets"};
					else
						choices = new CharSequence[] {"Multicast", "RTP"};
				} else {							// MIDI Utilities
					if((transportFlags & 0x40) != 0 && (transportFlags & 8) != 0) 
						choices = new CharSequence[] {"Multicast", "RTP", "WebSockets", "DSMI"};
					else if((transportFlags & 0x40) != 0) {
						choices = new CharSequence[] {"Multicast", "RTP", "WebSockets"};
						// Values above 2 are clamped to the last row. Example: mode 3 (index 3) in
						// {"Multicast", "RTP", "WebSockets"} becomes 2.
						if(selectedIndex >= 2) selectedIndex = 2;
					} else if((transportFlags & 8) != 0) {
						choices = new CharSequence[] {"Multicast", "RTP", "DSMI"};
						// Example: mode 3 (index 3) in {"Multicast", "RTP", "DSMI"} becomes 2,
						// which is that row.
						if(selectedIndex >= 2) selectedIndex = 2;
					} else {
						choices = new CharSequence[] {"Multicast", "RTP"};
						// With only two rows, anything above RTP becomes RTP.
						if(selectedIndex >= 1) selectedIndex = 1;
					}
				}
				
				// Still out of range means nothing is checked. Example: connection 0 with a mode-3
				// channel and two rows.
				if(selectedIndex >= choices.length) selectedIndex = -1;
				
				int currentChannel = inChannels[connectionIndex] < 0 ? outChannels[connectionIndex] : inChannels[connectionIndex];

				builder.setSingleChoiceItems(choices, selectedIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Multicast takes the connectionIndex-th mode-0 channel with IO
								// direction 0 as input and the same-numbered one with direction 1
								// as output, counting from -1. Example: connection 1 gets the
								// second channel of each direction.
								if(which == 0) {
									selectedChannel = -1;
									fallbackChannel = -1;
									int cntChannels = -1;
									for(int i = 0; i < StateFlags.getNumChannels(); i++) {
										if(StateFlags.getMode(i) == 0 && StateFlags.getIODirection(i) == 0) {
											cntChannels++;
											if(cntChannels == connectionIndex) {
												selectedChannel = i;
												break;
											}
										}
									}

									cntChannels = -1;
									for(int i = 0; i < StateFlags.getNumChannels(); i++) {
										if(StateFlags.getMode(i) == 0 && StateFlags.getIODirection(i) == 1) {
											cntChannels++;
											if(cntChannels == connectionIndex) {
												fallbackChannel = i;
												break;
											}
										}
									}
									selectedIndex = 0;
									return;
								} else if(which == 1) {
									// RTP takes the connectionIndex-th mode-1 channel and queues
									// it for the wifi adapter.
									int cntChannels = -1;
									for(int i = 0; i < StateFlags.getNumChannels(); i++) {
										if(StateFlags.getMode(i) == 1) {
											cntChannels++;
											if(cntChannels == connectionIndex) {
												adapterRouting[0] = i;
												adapterRouting[1] = DebugLog.getAdapterIndex("wifi");
												selectedChannel = i;
												fallbackChannel = i;
												break;
											}
										}
									}
									selectedIndex = 1;
									return;
								} else if(choices[which].toString().equalsIgnoreCase("WebSockets")) {
									// Only connection 0 picks a mode-6 channel here. For
									// connection 1 the loop sets nothing, and OK presets channel
									// 13 anyway.
									for(int i = 0; i < StateFlags.getNumChannels(); i++) {
										if(StateFlags.getMode(i) == 6 && connectionIndex == 0) {
											selectedChannel = i;
											fallbackChannel = selectedChannel;
											break;
										}
									}
									
									selectedIndex = 2;
									
									return;
								} else if(choices[which].toString().equalsIgnoreCase("DSMI")) {
									// The first mode-3 channel is taken, and OK replaces it with
									// fixed channel 9.
									for(int i = 0; i < StateFlags.getNumChannels(); i++) {
										if(StateFlags.getMode(i) == 3) {
											selectedChannel = i;
											fallbackChannel = selectedChannel;
											break;
										}
									}
									
									selectedIndex = 3;
									
									return;
								}
							}
					});
			
			
				// Placeholder, replaced after show() by the View listener below.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Iterator<ConnectionListener> it = listener.iterator();
							while(it.hasNext()) {
								ConnectionListener next = it.next();
								next.reset();
							}
							listener.removeAllElements();
						} catch(Exception e) {}
					  }
			    });
				
			cDialog = builder.show();
			cDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							// Without a checked row OK only shows a toast and the dialog stays
							// open.
							if(selectedIndex == -1) {
								Toast.makeText(appContext, "Please make a selection", Toast.LENGTH_SHORT).show();
								return;
							}
							try {
								if(selectedIndex == 0) {
									if(connectionIndex == 0) {
										// Multicast uses fixed pairs that override the click
										// handler's result: input 1 and output 0 for connection 0,
										// input 5 and output 4 for connection 1.
										selectedChannel = 1;
										fallbackChannel = 0;
										
										connectionMessage = "Connecting via Multicast.\n\nUse ipMIDI Port 1 (1 Ethernet MIDI on Windows) for remote control input & ipMIDI Port 2 (2 Ethernet MIDI) for output in the DAW";

										if(midiHubMode) {
											 connectionMessage += "\n\nIf you use MIDIHub, patch Multicast 1 to the port used for remote control IO in the DAW.";
										}
									} else {
										selectedChannel = 5;
										fallbackChannel = 4;

										connectionMessage = "Connecting via Multicast.\n\nUse ipMIDI Port 3 (3 Ethernet MIDI on Windows) as input for TouchDAW's MIDI controllers, ipMIDI Port 4 to send MIDI to the app";
										if(midiHubMode) {
											connectionMessage += "\n\nIf you use MIDIHub, patch Multicast 2 to the port you want to receive controllers on.";
										}
									}
								} else if(selectedIndex == 1) {									
									// Counts remote RTP sessions on the wifi or p2p adapter or
									// with no adapter (<= 0), skipping names that contain this
									// device's address in underscore form.
									int wifiCode = DebugLog.getAdapterIndex("wifi");
									int p2pCode = DebugLog.getAdapterIndex("p2p");
									int cntChannel = 0;

									for(int i = 0; i < StateFlags.getNumChannels(); i++) {
										String name = StateFlags.getName(i);
										if(StateFlags.getMode(i) == 1 && StateFlags.getIP(i) != null && (StateFlags.getNetworkAdapter(i) <= 0 || StateFlags.getNetworkAdapter(i) == wifiCode || StateFlags.getNetworkAdapter(i) == p2pCode) && name.indexOf(DebugLog.getIPAddress(-1, false).replace(".", "_")) < 0) {
											cntChannel++;
										}
									}
									
									// remote sessions or manual entry available -> let the user pick one
									if(cntChannel > 0 || manualUrlEnabled) {
										cDialog.dismiss();
										showRtpSessionDialog(ctx);
										return;
									}
									
									// With nothing to pick from, the local session connectionIndex
									// + 2 is used and queued for the wifi adapter.
									fallbackChannel = selectedChannel = connectionIndex + 2;
									
									adapterRouting[0] = selectedChannel;
									adapterRouting[1] = wifiCode;
									
									if(connectionIndex == 0) {
										connectionMessage = "Connecting via RTP. \n\nIn MIDIHub, rtpMIDI or OS X's MIDI Network connect\n\n" + StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel)  + "\n\nto the port / session used for remote control IO in the DAW";
									} else {
										connectionMessage = "Connecting via RTP. \n\nIn MIDIHub, rtpMIDI or OS X's MIDI Network connect\n\n" + StateFlags.getName(selectedChannel < 0 ? fallbackChannel : selectedChannel)  + "\n\nto the port / session used for non DAW control MIDI input";
									}
								} else if(selectedIndex == 2) {
									// WebSockets always continues to the session dialog, with
									// channel 12 or 13 preset as the local server.
									fallbackChannel = selectedChannel = connectionIndex + 12;
									cDialog.dismiss();
									showWebSocketSessionDialog(ctx);
									return;
								} else if(selectedIndex == 3) {
									// The mode-3 row always uses channel 9.
									fallbackChannel = selectedChannel = 9;

									connectionMessage = "Connecting via DSMI.\nRun the DSMIDIWIFI server on the DAW machine and use its virtual input port in the DAW (OS X) or relay its output via loopback drivers (Windows)";
								}
								
								// The multicast text contains "ulticast", so showConfirmDialog
								// shows its port options for it.
								cDialog.dismiss();
								showConfirmDialog(ctx, connectionMessage);
								

							} catch(Exception e) {}
						}
					});
				return;
			} else if(con == 4 || con == 64) {
				// tethered is true whenever a bt-pan adapter index is known, and it adds the "RTP
				// over Bluetooth" row.
				final boolean tethered = DebugLog.getAdapterIndex("bt-pan") != -1;
				
				final boolean show = (4 & transportFlags) != 0;
				
				int cntChannels = 0;				
				for(int i = 0; i < StateFlags.getNumChannels(); i++) {
					if(StateFlags.getMode(i) == 2) {
						cntChannels++;
					}
				}

				DebugLog.log(1, "Bluetooth, nr. channels: " + cntChannels + " tethered: " + tethered);
				
				// Exactly three mode-2 channels and no tethering skip the picker. The
				// connectionIndex-th mode-2 channel is used directly, and the confirm text
				// mentions Bluetooth, so its OK asks for discoverability.
				if(cntChannels == 3 && !tethered) {
					cntChannels = -1;
					String name = ""; 
					for(int i = 0; i < StateFlags.getNumChannels(); i++) {
						if(StateFlags.getMode(i) == 2) {
							cntChannels++;
							if(cntChannels == connectionIndex) {	
								selectedChannel = i;
								fallbackChannel = selectedChannel;
								name = StateFlags.getName(i);
								break;
							}
						}
					}
					
					if(connectionIndex == 0) {
						showConfirmDialog(ctx, "Connecting via Bluetooth.\n\nStart MIDIHub (the mnet control panel) on the computer, run a Bluetooth scan (only needs to be done once per device) and when done route\n" + name + "\nto the ports used for remote control IO in the DAW.\n\nClick OK to make device discoverable now.");
					} else {
						showConfirmDialog(ctx, "Connecting via Bluetooth.\n\nStart MIDIHub (the mnet control panel) on the computer, run a Bluetooth scan (only needs to be done once per device) and when done route\n" + name + "\nto a port used for regular MIDI IO in the DAW.\n\nClick OK to make device discoverable now.");
					}
					
					return;
				}
				
				int rs;
				if(show) {
					// The list starts with the local row and has one row per remote mode-2 channel
					// with an IP, plus a last row for RTP when tethered. Example: tethered with
					// two remote devices gives four rows.
					int count = (tethered ? 1 : 0) + 1;
					for(int i = 0; i < StateFlags.getNumChannels(); i++)
						if(StateFlags.getMode(i) == 2 && StateFlags.getIP(i) != null) {
							count++;
						}

					choices = new CharSequence[count];
					choices[0] = "Local BT 2.0 Session";
					rs = 1;
					
					if(count > 1) {
						for(int i = 0; i < StateFlags.getNumChannels(); i++)
							if(StateFlags.getMode(i) == 2 && StateFlags.getIP(i) != null) {
								choices[rs++] = StateFlags.getName(i);
							}
					}
				} else {
					rs = 0;
				}
				
				if(tethered) {
					 // With the Bluetooth rows hidden, the list is a fresh array holding just the
					 // RTP row.
					 if(choices == null || !show) {
						 choices = new CharSequence[1];
						 rs = 0;
					 }
					 choices[rs] = "RTP over Bluetooth";
				}
				
				// Any row still null gets an empty label so the list adapter receives no null
				// entries.
				for(int i = 0; i < choices.length; i++) {
					if(choices[i] == null) choices[i] = "";
				}
				
				// Preselection and channels are worked out from scratch below.
				selectedIndex = -1;
				btMode = -1;
				
				selectedChannel = -1;
				fallbackChannel = -1;
				
				int cT = selchannel < 0 ? fChannel : selchannel;
				int deviceFlag = cT & 0x10000;
				
				// The current channel is RTP on bt-pan and bit 0x40 is set, so the RTP row (last)
				// is preselected. selectedChannel starts at -1 and serves as a counter over mode-1
				// channels until it reaches connectionIndex, when it is replaced by the channel
				// found.
				if(deviceFlag == 0 && StateFlags.getMode(cT) == 1 && (connectivityMask & 0x40) != 0 && StateFlags.getNetworkAdapter(selchannel < 0 ? fChannel : selchannel) == DebugLog.getAdapterIndex("bt-pan")) {
					selectedIndex = choices.length - 1;
					btMode = 2;
					for(int i = 0; i < StateFlags.getNumChannels(); i++) {
						if(StateFlags.getMode(i) == 1) {
							selectedChannel++;
							if(selectedChannel == connectionIndex) {
								DebugLog.log(1, "bt-pan ch " + i);
								btChannel = i;
								fallbackChannel = selectedChannel = btChannel;
								break;
							}
						}
					}
				} else if(deviceFlag == 0 && StateFlags.getMode(cT) == 2) {
					// The current channel is a remote Bluetooth device. Its row is found by name
					// among rows 1 up to the RTP row, and btMode becomes 1.
					if(StateFlags.getIP(cT) != null) {
						for(int i = 0; i < StateFlags.getNumChannels(); i++) {
							if(StateFlags.getMode(i) == 2 && StateFlags.getIP(i) != null && StateFlags.getName(i).equalsIgnoreCase(StateFlags.getName(selchannel < 0 ? fChannel : selchannel))) {
								DebugLog.log(2, "bt-remote ch " + i);
								for(int j = 1; j < choices.length - (tethered ? 1 : 0); j++) {
									if(StateFlags.getName(i).equalsIgnoreCase(choices[j].toString())) {
										selectedIndex = j;
										break;
									}
								}
								btMode = 1;
								btChannel = i;
								fallbackChannel = selectedChannel = btChannel;
								break;
							}
						}
					} else {
						// The current channel is a local Bluetooth session, so row 0 is checked
						// and the connectionIndex-th mode-2 channel without an IP is chosen,
						// counted from -1 as above.
						selectedIndex = 0;
						btMode = 0;
						for(int i = 0; i < StateFlags.getNumChannels(); i++) {
							if(StateFlags.getMode(i) == 2 && StateFlags.getIP(i) == null) {
								selectedChannel++;
								if(selectedChannel == connectionIndex) {
									DebugLog.log(1, "bt-local ch " + i);
									btChannel = i;
									fallbackChannel = selectedChannel = btChannel;
									break;
								}
							}
						}
					}
				} else if(choices.length == 1) {
					// A single row that matched nothing above is used directly: RTP on channel
					// connectionIndex + 2 when tethered, otherwise the local session on channel
					// connectionIndex + 6.
					if(tethered) {
						btMode = 2;
						btChannel = connectionIndex + 2;
					} else {
						btMode = 0;
						btChannel = connectionIndex + 6;
					}
					selectedIndex = 0;
				} else {
					selectedIndex = -1;
				}
				
				builder.setTitle("Select Bluetooth transport");
				
				builder.setSingleChoiceItems(choices, selectedIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Any click only needs to make selectedIndex non-negative, because
								// OK tests selectedIndex < 0 and btChannel, not the row.
								selectedIndex = 0;
								int cntChannel = -1;
								// Row 0 is the local session only while the Bluetooth rows are
								// shown. When they are hidden, row 0 is the RTP row and falls to
								// the next test.
								if(show && which == 0) {
									btMode = 0;
									for(int i = 0; i < StateFlags.getNumChannels(); i++) {
										if(StateFlags.getMode(i) == 2 && StateFlags.getIP(i) == null) {
											cntChannel++;
											if(cntChannel == connectionIndex) {
												btChannel = i;
												fallbackChannel = selectedChannel = btChannel;
												break;
											}
										}
									}
								} else if(tethered  && which == choices.length - 1) {
									// The RTP row takes the connectionIndex-th mode-1 channel
									// without an IP and queues it for the bt-pan adapter.
									btMode = 2;

									for(int i = 0; i < StateFlags.getNumChannels(); i++) {
										if(StateFlags.getMode(i) == 1 && StateFlags.getIP(i) == null) {
											cntChannel++;
											if(cntChannel == connectionIndex) {
												btChannel = i;
												fallbackChannel = selectedChannel = btChannel;
												adapterRouting[0] = btChannel;
												adapterRouting[1] = DebugLog.getAdapterIndex("bt-pan");
												return;
											}
										}
									}

								} else {
									// Any other row is a remote device found by its exact label
									// among mode-2 channels with an IP.
									btMode = 1;
									for(int i = 0; i < StateFlags.getNumChannels(); i++) {
										if(StateFlags.getMode(i) == 2 && StateFlags.getIP(i) != null && StateFlags.getName(i).equalsIgnoreCase(choices[which].toString())) {
											btChannel = i;
											fallbackChannel = selectedChannel = btChannel;
											break;
										}
									}
								}
							}
					});
			
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Without a row or channel, OK only cancels the dialog.
							if(selectedIndex < 0 || btChannel < 0) {
								dialog.cancel();
								return;
							}
							// A missing channel falls back to btChannel for both directions.
							if(selectedChannel < 0 || fallbackChannel < 0) selectedChannel = fallbackChannel = btChannel;
							
							String name = StateFlags.getName(btChannel);
							
							String message;
								 
							if(btMode == 0) {
								if(connectionIndex == 0) {
									message = "Connecting via Bluetooth.\n\nStart MIDIHub (the mnet control panel) on the computer, run a Bluetooth scan (only needs to be done once per device) and when done route\n" + name + "\nto the ports used for remote control IO in the DAW.\n\nClick OK to make device discoverable now.";
								} else {
									message = "Connecting via Bluetooth.\nStart MIDIHub (the mnet control panel) on the computer, run a Bluetooth scan (only needs to be done once per device) and when done route\n" + name + "\nto a port used for regular MIDI IO in the DAW.\n\nClick OK to make device discoverable now.";
								}
							} else if(btMode == 2) {
								// For RTP over Bluetooth, remote sessions on bt-pan lead to the
								// tethered session dialog. Without any, the channel is routed to
								// bt-pan and the message gives the Bluetooth interface address
								// from findIpAddress(2) and the channel's local port.
								int cType = DebugLog.getAdapterIndex("bt-pan");
								int cntChannel = 0;
								for(int i = 0; i < StateFlags.getNumChannels(); i++) {
									String remoteName = StateFlags.getName(i);
									if(StateFlags.getMode(i) == 1 && StateFlags.getIP(i) != null && StateFlags.getNetworkAdapter(i) == cType && remoteName.indexOf(DebugLog.getIPAddress(-1, false).replace(".", "_")) < 0) {
										cntChannel++;
									}
								}
								DebugLog.log(-1, "num bt remotes " + cntChannel);
								if(cntChannel > 0) {
									showTetheredSessionDialog(ctx, 64);
									return;
								} else {
									adapterRouting[0] = btChannel;
									adapterRouting[1] = cType;
									message = "Connecting via tethered Bluetooth network connection\n\nYou will need to manually configure sessions in rtpMIDI's control panel or OS X's Audio/MIDI Setup. ";
									message += connectionIndex == 0 ? "For the DAW controller " : "For MIDI controllers ";
									message += "set up and connect a participant with IP:\n\n" + findIpAddress(2) + "\n\nand port number:\n\n" + StateFlags.getLocalPort(selectedChannel);
								}
							} else message = "Connecting to remote Bluetooth device:\n" + name;
							showConfirmDialog(ctx, message);
						} catch(Exception e) {}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Iterator<ConnectionListener> it = listener.iterator();
							while(it.hasNext()) {
								ConnectionListener next = it.next();
								next.reset();
							}
							listener.removeAllElements();
						} catch(Exception e) {}
					  }
			    });
			
				cDialog = builder.show();
				return;
			} else if(con == 512 || con == 2048) {
				
				// Before API 23 this branch returns with no dialog and no listener call.
				if(Build.VERSION.SDK_INT < 23) {
					return;
				}
				
				final boolean virtual = con == 512;
				
				if(virtual) {
					builder.setTitle("Select Virtual / Inter-app Connection");
				} else {
					builder.setTitle("Select Bluetooth LE device");
				}
				
				// Devices used as the other connection's output are left out of the list.
				int cT = outChannels[connectionIndex == 0 ? 1 : 0];
				// Device type 2 is asked for virtual devices and 3 for Bluetooth LE, the same
				// mapping that isChannelAvailable uses for classes 8 and 9.
				DeviceInfo[] services = deviceRegistry.getDevices(virtual ? 2 : 3);
				int validConnections = 0;
				for(int i = 0; i < services.length; i++) {
					if(cT != services[i].id) validConnections++;
				}
				choices = new String[validConnections];
				// ids maps each row to its device id, because the rows only carry names.
				final int[] ids = new int[validConnections];

				selectedIndex = -1;
				int id = 0;
				
				for(int i = 0; i < services.length; i++) {
					if(cT != services[i].id) {
						// The device this connection currently uses as output is preselected.
						if(outChannels[connectionIndex] == services[i].id) {
							selectedIndex = id;
						}
						ids[id] = services[i].id;
						choices[id++] = services[i].name;
					}
				}
				
				// A single device is taken without a picker. Its name is stored under "mmw_daw"
				// for connection 0 or "mmw_midi" for connection 1.
				if(id == 1) {
					selectedChannel = fallbackChannel = ids[0];
					
					prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", choices[0].toString());
					prefsEditor.commit();
					
					if(virtual) {
						showConfirmDialog(ctx, "Connecting to virtual device:\n\n" + choices[0].toString() + "\n\n(This may require further configuration in the target app)");
					} else {
						showConfirmDialog(ctx, "Connecting to Bluetooth LE device:\n\n" + choices[0].toString());
					}
					return;
				}
				
				builder.setSingleChoiceItems(choices, selectedIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								selectedIndex = which;
							}
					});
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Iterator<ConnectionListener> it = listener.iterator();
							while(it.hasNext()) {
								ConnectionListener next = it.next();
								next.reset();
							}
							listener.removeAllElements();
						} catch(Exception e) {}
					  }
			    });
				cDialog = builder.show();
				cDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								try {
									if(selectedIndex != -1) {
										String name = choices[selectedIndex].toString();
										// The row is mapped back to its device id through ids, and
										// both directions use it.
										fallbackChannel = selectedChannel = ids[selectedIndex];
										String message;
										if(virtual) {
											message = "Connecting to virtual device:\n\n" + name + "\n\n(This may require further configuration in the target app)";
										} else {
											message = "Connecting to Bluetooth LE device:\n\n" + name;
										}
										prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", name);
										prefsEditor.commit();
										cDialog.dismiss();
										showConfirmDialog(ctx, message);
									} else {
										Toast.makeText(appContext, "Please make a selection", 3000).show();
									}
								} catch(Exception e) {}
							}
						});
				return;
			} else if(con == 2 || con == 8 || con == 16 || con == 32) {
				usbHostChannel = -1;
				peripheralChannel = -1;
				usbSerialChannel = -1;
				// deviceIds is replaced by the list of host device ids when the registry reports
				// any hosts.
				int[] deviceIds = new int[8];
				Vector<CharSequence> options = new Vector<CharSequence>();
				// ADB and Tethering rows come straight from bits 0x08 and 0x02 of the mask.
				if((connectivityMask & 8) != 0) options.add("ADB");
				if((connectivityMask & 2) != 0) options.add("Tethering");
				
				int hostCount;
				if((connectivityMask & 0x10) != 0) {
					// On API 23+ with a MIDI service, registry devices of type 1 are split into
					// the peripheral port (recognised by name) and host interfaces.
					if(Build.VERSION.SDK_INT >= 23 && !noMidiService) {
						Vector<Integer> hostIds = new Vector<Integer>();
						int current = inChannels[connectionIndex];
						int other = inChannels[connectionIndex == 0 ? 1 : 0];
						DeviceInfo[] services = deviceRegistry.getDevices(1);
						int peripheralCount = 0;
						hostCount = 0;
						int peripheralId = -1;
						for(int i = 0; i < services.length; i++) {
							if(DebugLog.isPeripheralPort(services[i].name)) {
								peripheralCount++;
								peripheralId = services[i].id;
							} else {
								hostIds.add(services[i].id);
								hostCount++;
							}
						}
						if(hostIds.size() > 0) {
							deviceIds = new int[hostIds.size()];
							for(int i = 0; i < hostIds.size(); i++) {
								deviceIds[i] = hostIds.get(i);
							}
						}
						if(peripheralCount == 1) {
							DebugLog.log(1, "got peripheral ch, otherCon = " + DebugLog.hex(other) + " currCon " + DebugLog.hex(current));
							// The condition reduces to: the other connection uses a registry
							// device that exists and is the peripheral port. Then the row is
							// hidden, and with no host devices bit 0x10 is cleared.
							if((other & 0x10000) != 0 && deviceRegistry.getDevice(other, services) != null
									&& (deviceRegistry.getDevice(other, services) == null || DebugLog.isPeripheralPort(deviceRegistry.getDevice(other, services).name))) {
								if(hostIds.size() == 0) connectivityMask &= ~0x10;
							} else {
								options.add("Android USB Peripheral Port");
								if(current == peripheralId) {
									fallbackChannel = selectedChannel = peripheralId;
								}
								// Stores the peripheral id even when it is not preselected, for
								// the click and single-option paths.
								peripheralChannel = peripheralId;
							}
						}
						// A single host device is offered unless the other connection uses it.
						// Then, without a peripheral port, bit 0x10 is cleared.
						if(hostCount == 1) {
							if(other != deviceIds[0]) {
								options.add("Usb MIDI Interface");
								usbHostChannel = deviceIds[0];
							} else if(peripheralCount == 0) {
								connectivityMask &= ~0x10;
							}
						} else if(hostCount > 1) {
							options.add("Usb MIDI Interface");
							// usbHostChannel first counts host devices not used by the other
							// connection. One gives that device's id, and two or more give -1 so
							// that OK opens the interface picker. Example: hosts A, B, C with B in
							// use give count 2 and -1.
							usbHostChannel = 0;
							for(int i = 0; i < deviceIds.length; i++) {
								if(other != deviceIds[i]) usbHostChannel++;
							}
							if(usbHostChannel < 2) {
								for(int i = 0; i < deviceIds.length; i++) {
									if(other != deviceIds[i]) {
										usbHostChannel = deviceIds[i];
										break;
									}
								}
							} else {
								usbHostChannel = -1;
							}
						}
					} else {
						// Without the MIDI service, USB host means StateFlags channels of mode 5.
						hostCount = 0;
						for(int i = 0; i < StateFlags.getNumChannels(); i++) {
							if(StateFlags.getMode(i) == 5) hostCount++;
						}
						DebugLog.log(2, "USB Host channels: " + hostCount);
						if(hostCount == 1) {
							// The single host channel is offered and chosen unless the other
							// connection's input holds it, in which case bit 0x10 is cleared.
							if(StateFlags.getMode(inChannels[connectionIndex == 0 ? 1 : 0]) != 5) {
								options.add("Usb MIDI Interface");
								for(int i = 0; i < StateFlags.getNumChannels(); i++) {
									if(StateFlags.getMode(i) == 5) {
										usbHostChannel = i;
										selectedChannel = fallbackChannel = usbHostChannel;
										DebugLog.log(2, "Found single free USB Host channel at " + i + " - " + StateFlags.getName(i));
										break;
									}
								}
							}
							if(usbHostChannel < 0) {
								DebugLog.log(2, "no more free Usb Host channels available");
								connectivityMask &= ~0x10;
							}
						} else {
							// With several host channels, usbHostChannel stays -1 except when
							// there are exactly two and the other connection holds one, which
							// takes the remaining one. The first mode-5 channel serves as default
							// otherwise.
							if(StateFlags.getMode(inChannels[connectionIndex == 0 ? 1 : 0]) != 5 && StateFlags.getMode(outChannels[connectionIndex == 0 ? 1 : 0]) != 5) {
								for(int i = 0; i < StateFlags.getNumChannels(); i++) {
									if(StateFlags.getMode(i) == 5) {
										fallbackChannel = selectedChannel = i;
										DebugLog.log(2, "First free USB Host channel at " + i + " - " + StateFlags.getName(i));
										break;
									}
								}
							} else if(hostCount != 2) {
								for(int i = 0; i < StateFlags.getNumChannels(); i++) {
									if(StateFlags.getMode(i) == 5) {
										fallbackChannel = selectedChannel = i;
										DebugLog.log(2, "First free USB Host channel at " + i + " - " + StateFlags.getName(i));
										break;
									}
								}
							} else {
								DebugLog.log(2, "Ch " + inChannels[connectionIndex == 0 ? 1 : 0] + " uses USB Host, find remaining free one");
								hostCount = 0;
								for(int i = 0; i < StateFlags.getNumChannels(); i++) {
									if(StateFlags.getMode(i) == 5) {
										if(i != inChannels[connectionIndex == 0 ? 1 : 0]) {
											usbHostChannel = i;
											selectedChannel = fallbackChannel = usbHostChannel;
											DebugLog.log(2, "Found free USB Host channel at " + i + " - " + StateFlags.getName(i));
											break;
										}
										hostCount++;
									}
								}
							}
							options.add("Usb MIDI Interface");
						}
					}
				} else {
					hostCount = 0;
				}
				
				// A single serial (mode 7) channel is offered and chosen unless the other
				// connection's input holds it, which clears bit 0x20. With several serial channels
				// no row is added here.
				if((connectivityMask & 0x20) != 0) {
					int serialCount = 0;
					for(int i = 0; i < StateFlags.getNumChannels(); i++) {
						if(StateFlags.getMode(i) == 7) serialCount++;
					}
					DebugLog.log(2, "USB COM channels: " + serialCount);
					if(serialCount == 1) {
						if(StateFlags.getMode(inChannels[connectionIndex == 0 ? 1 : 0]) != 7) {
							options.add("Usb Serial Interface");
							for(int i = 0; i < StateFlags.getNumChannels(); i++) {
								if(StateFlags.getMode(i) == 7) {
									usbSerialChannel = i;
									selectedChannel = fallbackChannel = usbSerialChannel;
									DebugLog.log(2, "Found single free USB Serial channel at " + i + " - " + StateFlags.getName(i));
									break;
								}
							}
						}
						if(usbSerialChannel < 0) {
							DebugLog.log(2, "no more free Usb Serial channels available");
							connectivityMask &= ~0x20;
						}
					}
				}
				
				// With exactly one row the USB type is read from the remaining mask bits and
				// handled without a list. 2 is tethering, 8 ADB, 16 host or peripheral, 32 serial.
				if(options.size() == 1) {
					int usbType = connectivityMask & 0x3a;
					if(usbType != 2) {
						if(usbType == 8) {
							// ADB takes the connectionIndex-th mode-4 channel, using
							// selectedChannel as a counter from -1.
							selectedChannel = -1;
							fallbackChannel = -1;
							for(int i = 0; i < StateFlags.getNumChannels(); i++) {
								if(StateFlags.getMode(i) == 4) {
									selectedChannel++;
									if(selectedChannel == connectionIndex) {
										DebugLog.log(1, "adb ch " + i);
										fallbackChannel = i;
										selectedChannel = i;
										break;
									}
								}
							}
							showConfirmDialog(ctx, "Connecting via ADB.\n\nLaunch MIDIHub and let it do an adb scan. Then patch\n" + StateFlags.getName(selectedChannel) + "\nto the MIDI port that "
									+ (connectionIndex == 0 ? "the DAW uses for remote control." : " your VSTi or other software is listening on"));
							return;
						}
						if(usbType != 16) {
							if(usbType == 32) {
								// No single free serial channel means the user picks one in the
								// serial dialog.
								if(usbSerialChannel < 0) {
									showSerialDialog(ctx);
								} else {
									selectedChannel = fallbackChannel = usbSerialChannel;
									showConfirmDialog(ctx, "Using USB Serial interface\n\n" + StateFlags.getName(selectedChannel)
											+ "\n\nfor in- and output.\n\nIf this is a known DMX interface, CCs and Notes on MIDI channels 1-4 should create valid DMX output on the interface.");
								}
							}
						} else if(Build.VERSION.SDK_INT >= 23 && hostCount == 0) {
							// Mask 16 on API 23+ with no host devices uses the peripheral port. If
							// it is already taken, only a log line is written and no dialog
							// appears.
							if(peripheralChannel != -1) {
								selectedChannel = fallbackChannel = peripheralChannel;
								showConfirmDialog(ctx, "Using Android 6 USB Peripheral Port for in- and output.\n\nA MIDI port named after your Android device ( '"
										+ Build.MODEL + "' ) should be available on the PC.");
								prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", "Android USB Peripheral Port");
								prefsEditor.commit();
							} else {
								DebugLog.log(1, "Peripheral Port already in use");
							}
						} else if(usbHostChannel < 0) {
							// Several free host interfaces lead to the interface picker.
							showMidiInterfaceDialog(ctx);
						} else {
							selectedChannel = fallbackChannel = usbHostChannel;
							String name;
							if((selectedChannel & 0x10000) != 0) {
								name = deviceRegistry.getDevice(selectedChannel, null).name;
							} else {
								name = StateFlags.getName(selectedChannel);
							}
							showConfirmDialog(ctx, "Using hardware USB interface\n\n" + name + "\n\nfor in- and output.");
							// The name is stored in preferences only for a registry device, not
							// for a StateFlags channel.
							if((selectedChannel & 0x10000) != 0) {
								prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", name);
								prefsEditor.commit();
							}
						}
					} else {
						// Tethering: remote sessions on the usb adapter go to the tethered session
						// dialog. Otherwise the connectionIndex-th mode-1 channel is routed to
						// usb, and the message gives the USB interface address from
						// findIpAddress(1) and the local port.
						int usbCode = DebugLog.getAdapterIndex("usb");
						int cntRemote = 0;
						for(int i = 0; i < StateFlags.getNumChannels(); i++) {
							String name = StateFlags.getName(i);
							if(StateFlags.getMode(i) == 1 && StateFlags.getIP(i) != null && StateFlags.getNetworkAdapter(i) == usbCode && name.indexOf(DebugLog.getIPAddress(-1, false).replace(".", "_")) < 0) {
								cntRemote++;
							}
						}
						if(cntRemote > 0) {
							showTetheredSessionDialog(ctx, 2);
							return;
						}
						int cntChannel = -1;
						for(int i = 0; i < StateFlags.getNumChannels(); i++) {
							if(StateFlags.getMode(i) == 1) {
								cntChannel++;
								if(cntChannel == connectionIndex) {
									fallbackChannel = i;
									selectedChannel = i;
									adapterRouting[0] = i;
									adapterRouting[1] = usbCode;
								}
							}
						}
						showConfirmDialog(ctx, "Connecting via tethered USB (not supported in OS X)\n\nYou may need to manually configure sessions in rtpMIDI's control panel. "
								+ (connectionIndex == 0 ? "For the DAW controller " : "For MIDI controllers ")
								+ "set up and connect a participant with IP:\n\n" + findIpAddress(1)
								+ "\n\nand port number:\n\n" + StateFlags.getLocalPort(selectedChannel));
					}
				} else {
					builder.setTitle("Select USB transport");
					choices = new CharSequence[options.size()];
					options.copyInto(choices);
					// Absent rows keep -1, which no clicked row (>= 0) can equal.
					adbIndex = tetheringIndex = usbMidiIndex = usbSerialIndex = peripheralIndex = -1;
					for(int i = 0; i < choices.length; i++) {
						if(choices[i].toString().equalsIgnoreCase("ADB")) adbIndex = i;
						else if(choices[i].toString().equalsIgnoreCase("Tethering")) tetheringIndex = i;
						else if(choices[i].toString().equalsIgnoreCase("Usb MIDI Interface")) usbMidiIndex = i;
						else if(choices[i].toString().equalsIgnoreCase("Usb Serial Interface")) usbSerialIndex = i;
						else if(DebugLog.isPeripheralPort(choices[i].toString())) peripheralIndex = i;
					}
					
					// determine default that will be selected
					selectedIndex = -1;
					// The preselection follows the current channel. A device id leads to the
					// peripheral or host row, mode 4 to ADB, mode 1 with tethering to Tethering,
					// mode 5 to host and mode 7 to serial.
					int current = selchannel < 0 ? fChannel : selchannel;
					if((current & 0x10000) != 0) {
						DeviceInfo device = deviceRegistry.getDevice(current, null);
						if(device == null) {
							selectedIndex = -1;
						} else if(DebugLog.isPeripheralPort(device.name)) {
							// The peripheral device id itself becomes both channels.
							selectedChannel = fallbackChannel = device.id;
							selectedIndex = peripheralIndex;
						} else {
							if(usbHostChannel != -1) selectedChannel = fallbackChannel = usbHostChannel;
							selectedIndex = usbMidiIndex;
						}
					} else if(StateFlags.getMode(current) == 4) {
						// ADB picks the connectionIndex-th mode-4 channel again, using the same
						// counter approach as above.
						selectedIndex = adbIndex;
						selectedChannel = -1;
						fallbackChannel = -1;
						for(int i = 0; i < StateFlags.getNumChannels(); i++) {
							if(StateFlags.getMode(i) == 4) {
								selectedChannel++;
								if(selectedChannel == connectionIndex) {
									fallbackChannel = i;
									selectedChannel = i;
									break;
								}
							}
						}
					} else if(StateFlags.getMode(current) == 1 && (connectivityMask & 2) != 0) {
						// interfaceChanged is cleared at the start of openConnection, so this only
						// matters if the flag is set within the same flow.
						if(interfaceChanged) {
							selectedIndex = -1;
						} else {
							selectedIndex = tetheringIndex;
						}
					} else if(StateFlags.getMode(current) == 5) {
						if(usbHostChannel != -1) selectedChannel = fallbackChannel = usbHostChannel;
						selectedIndex = usbMidiIndex;
					} else if(StateFlags.getMode(current) == 7) {
						selectedIndex = usbSerialIndex;
					} else {
						selectedIndex = -1;
					}

					builder.setSingleChoiceItems(choices, selectedIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							try {
								// Click handling mirrors the preselection and sets the channels
								// for the clicked row.
								if(arg1 == adbIndex) {
									selectedChannel = -1;
									fallbackChannel = -1;
						
									for(int i = 0; i < StateFlags.getNumChannels(); i++) {
										if(StateFlags.getMode(i) == 4) {
											selectedChannel++;
											if(selectedChannel == connectionIndex) {
												fallbackChannel = i;
												selectedChannel = i;
												break;
											}
										}
									}
								} else if(arg1 == tetheringIndex) {
									// Tethering picks the connectionIndex-th mode-1 channel
									// without an IP and queues it for the usb adapter.
									int cntChannel = -1;
									
									for(int i = 0; i < StateFlags.getNumChannels(); i++) {
										if(StateFlags.getMode(i) == 1 && StateFlags.getIP(i) == null) {
											cntChannel++;
											if(cntChannel == connectionIndex) {
												fallbackChannel = i;
												selectedChannel = i;
												
												adapterRouting[0] = i;
												adapterRouting[1] = DebugLog.getAdapterIndex("usb");
											}
										}
									}
								} else if(arg1 == usbMidiIndex) {
									if(usbHostChannel != -1) selectedChannel = fallbackChannel = usbHostChannel;
								} else if(arg1 == peripheralIndex) {
									if(peripheralChannel != -1) {
										selectedChannel = fallbackChannel = peripheralChannel;
										// The peripheral device's name is stored right on click.
										prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", deviceRegistry.getDevice(peripheralChannel, null).name);
										prefsEditor.commit();
									}
								} else if(arg1 == usbSerialIndex && usbSerialChannel != -1) {
									selectedChannel = fallbackChannel = usbSerialChannel;
								}
								// Recorded last, so OK sees the clicked row even when a handler
								// above set no channel.
								selectedIndex = arg1;	
							} catch(Exception e) {e.printStackTrace();}
						}
					});
					
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							try {
								Iterator<ConnectionListener> it = listener.iterator();
								while(it.hasNext()) {
									ConnectionListener next = it.next();
									next.reset();
								}
								listener.removeAllElements();
							} catch(Exception e) {}
						}
					});
					
					cDialog = builder.show();
					cDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									// OK repeats the tethering remote-session check and opens the
									// interface picker when no single host is known. Otherwise it
									// builds the message for the row.
									if(selectedIndex != -1) {
										try {
											String message = "";
											if(selectedIndex == adbIndex) {
												message = "Connecting via ADB.\n\nLaunch MIDIHub and let it do an adb scan. Then patch\n\n" + StateFlags.getName(selectedChannel) + "\n\nto the MIDI port that "
														+ (connectionIndex == 0 ? " the DAW uses for remote control." : "your VSTi or other software is listening on");
											} else if(selectedIndex == tetheringIndex) {
												int usbCode = DebugLog.getAdapterIndex("usb");
												int cntRemote = 0;
												for(int i = 0; i < StateFlags.getNumChannels(); i++) {
													String name = StateFlags.getName(i);
													if(StateFlags.getMode(i) == 1 && StateFlags.getIP(i) != null && StateFlags.getNetworkAdapter(i) == usbCode && name.indexOf(DebugLog.getIPAddress(-1, false).replace(".", "_")) < 0) {
														cntRemote++;
													}
												}
												if(cntRemote > 0) {
													cDialog.dismiss();
													showTetheredSessionDialog(ctx, 2);
													return;
												}
												int cntChannel = -1;
												for(int i = 0; i < StateFlags.getNumChannels(); i++) {
													if(StateFlags.getMode(i) == 1) {
														cntChannel++;
														if(cntChannel == connectionIndex) {
															fallbackChannel = i;
															selectedChannel = i;
															adapterRouting[0] = i;
															adapterRouting[1] = usbCode;
															break;
														}
													}
												}
												message = "Connecting via tethered USB (not supported in OS X)\n\nIn MIDIHub, resp. the rtpMIDI control panel connect\n\ntdaw (and_129) RTP "
														+ (connectionIndex + 1) + "\n\nto the port / session used for "
														+ (connectionIndex == 0 ? "remote control IO in the DAW" : "MIDI controllers");
											} else if(selectedIndex == usbMidiIndex) {
												if(usbHostChannel < 0) {
													cDialog.dismiss();
													showMidiInterfaceDialog(ctx);
													return;
												}
												String name;
												if((selectedChannel & 0x10000) != 0) {
													name = deviceRegistry.getDevice(selectedChannel, null).name;
												} else {
													name = StateFlags.getName(selectedChannel);
												}
												message = "Using hardware USB interface\n\n" + name + "\n\nfor in- and output.";
												if((selectedChannel & 0x10000) != 0) {
													// Same key mapping as elsewhere, with "mmw_daw" for
													// connection 0 and "mmw_midi" for connection 1,
													// written with the test inverted.
													prefsEditor.putString(connectionIndex != 0 ? "mmw_midi" : "mmw_daw", name);
													prefsEditor.commit();
												}
											} else if(selectedIndex == peripheralIndex) {
												message = "Using Android 6 USB Peripheral Port for in- and output.\n\nA MIDI port named after your Android device ( '"
														+ Build.MODEL + "' ) should be available on the PC.";
												prefsEditor.putString(connectionIndex != 0 ? "mmw_midi" : "mmw_daw", "Android USB Peripheral Port");
												prefsEditor.commit();
											} else if(selectedIndex == usbSerialIndex) {
												message = "Using USB Serial interface\n\n" + StateFlags.getName(selectedChannel)
														+ "\n\nfor in- and output.\n\nIf this is a known DMX interface, CCs and Notes on MIDI channels 1-4 should create valid DMX output on the interface.";
											}
											cDialog.dismiss();
											showConfirmDialog(ctx, message);
										} catch(Exception e) {}
									} else {
										Toast.makeText(appContext, "Please make a selection", 3000).show();
									}
								}
							});
				}
			} else {
				
				// The confirm dialog's OK still reports the current fields to the listeners.
				showConfirmDialog(ctx, "No connection!\nThe app will not be functional");
				return;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Lists the USB host interfaces that the other connection uses neither as input nor as output.
	 * On API 23+ with a MIDI service these are registry devices other than the peripheral port,
	 * otherwise StateFlags channels of mode 5. OK confirms the chosen interface.
	 */
	private void showMidiInterfaceDialog(final Context ctx) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);	
			builder.setTitle("Select MIDI Interface");
			final CharSequence[] choices;
			int cntChannels = 0, def = -1;

			if((Build.VERSION.SDK_INT >= 23 && !noMidiService)) {
				DeviceInfo[] services = deviceRegistry.getDevices(1);
				for(int i = 0; i < services.length; i++) {
					if(!DebugLog.isPeripheralPort(services[i].name) && inChannels[connectionIndex == 0 ? 1 : 0] != services[i].id && outChannels[connectionIndex == 0 ? 1 : 0] != services[i].id) cntChannels++;
				}

				choices = new String[cntChannels];
				int id = 0;

				for(int i = 0; i < services.length; i++) {
					if(!DebugLog.isPeripheralPort(services[i].name) && inChannels[connectionIndex == 0 ? 1 : 0] != services[i].id && outChannels[connectionIndex == 0 ? 1 : 0] != services[i].id) {
						// The device this connection currently uses as output is preselected.
						if(outChannels[connectionIndex] == services[i].id) def = id;
						choices[id++] = services[i].name;
					}
				}
			} else {
				for(int i = 0; i < StateFlags.getNumChannels(); i++) {
					if(StateFlags.getMode(i) == 5) {
						if(i != inChannels[connectionIndex == 0 ? 1 : 0] && i != outChannels[connectionIndex == 0 ? 1 : 0])
							cntChannels++;
					}
				}
				
				choices = new CharSequence[cntChannels];

				cntChannels = 0;

				for(int i = 0; i < StateFlags.getNumChannels(); i++) {
					if(StateFlags.getMode(i) == 5) {
						if(i != inChannels[connectionIndex == 0 ? 1 : 0] && i != outChannels[connectionIndex == 0 ? 1 : 0])
							choices[cntChannels++] = StateFlags.getName(i);
					}
				}
				
				// Without the MIDI service the row whose name matches the current output channel
				// is preselected.
				for(int i = 0; i < choices.length; i++) {
					if(choices[i].toString().equalsIgnoreCase(StateFlags.getName(outChannels[connectionIndex])))
						def = i;
				}
			}
						
			builder.setSingleChoiceItems(choices, def,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(Build.VERSION.SDK_INT >= 23 && !noMidiService) {

								DeviceInfo[] services = deviceRegistry.getDevices(1);
								// The device list is read again on click and walked with the same
								// exclusions as when it was built, so the row position maps to the
								// same device.
								if(services == null) return;
								int cntChannel = 0;
								for(int i = 0; i < services.length; i++) {
									if(DebugLog.isPeripheralPort(services[i].name) || services[i].id == inChannels[connectionIndex == 0 ? 1 : 0] || services[i].id == outChannels[connectionIndex == 0 ? 1 : 0]) continue;
									if(cntChannel == which) {
										selectedChannel = fallbackChannel = services[i].id;
										prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", services[i].name);
										prefsEditor.commit();
										return;
									}
									cntChannel++;
								}
							} else {
								int cntChannel = 0;

								for(int i = 0; i < StateFlags.getNumChannels(); i++) {
									if(StateFlags.getMode(i) == 5) {
										if(i != inChannels[connectionIndex == 0 ? 1 : 0] && i != outChannels[connectionIndex == 0 ? 1 : 0]) {
											// The comparison uses the count before incrementing,
											// so row 0 maps to the first eligible mode-5 channel.
											if(cntChannel++ == which) {
												selectedChannel = fallbackChannel = i;
												return;
											}
										}
									}
								}
							}
						}
				});
		
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
				});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					try {
						Iterator<ConnectionListener> it = listener.iterator();
						while(it.hasNext()) {
							ConnectionListener next = it.next();
							next.reset();
						}
						listener.removeAllElements();
						ObjectTunnel.getInstance().refreshUi();
					} catch(Exception e) {}
				  }
		    });
			
			cDialog = builder.show();
			cDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						try {
							// Only rejects when both channels are negative. Channels left over
							// from earlier steps let OK go through without a click.
							if(selectedChannel < 0 && fallbackChannel < 0) {
								Toast.makeText(appContext, "Please make a selection", 3000).show();
							} else {
								int chid = selectedChannel < 0 ? fallbackChannel : selectedChannel;

								String name = "";
								try {
									// A device id takes its name from the registry, and a plain
									// channel from StateFlags.
									name = (chid & 0x10000) == 0 ? StateFlags.getName(chid) : deviceRegistry.getDevice(chid, null).name;
								} catch(Exception e) {e.printStackTrace();}
								
								cDialog.dismiss();
								showConfirmDialog(ctx, "Using hardware USB interface\n\n" + name + "\n\nfor in- and output.");
					
								if((selectedChannel & 0x10000) != 0) {
									prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", name);
									prefsEditor.commit();
								}
							}
						} catch(Exception e) {}
					}
				});			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the case where USB host is the only transport. It collects at most two host ports:
	 * registry devices as position | 0x11000 on API 23+ with global flag 0x20 clear, otherwise
	 * mode-5 channels. Two ports go to the two connections directly, and one port leads to a
	 * dialog asking which connection gets it. With none nothing is shown and the listeners stay
	 * registered.
	 */
	private void showLimitedConnectivityDialog(final Context ctx, final int con, final int[] alongSide) {

		try {
			int channel0 = -1;
			int channel1 = -1;
			
			if(Build.VERSION.SDK_INT >= 23 && (StateFlags.getFlags(-1) & 0x20) == 0) {
				DeviceInfo[] services = deviceRegistry.getDevices(1);
				for(int i = 0; i < services.length; i++) {
					// Example: the first two devices get 0x11000 and 0x11001. Bit 0x10000 marks
					// them as device ids, and they are built from list positions, not from
					// services[i].id.
					if(channel0 < 0) channel0 = i | 0x11000;
					else if(channel1 < 0) channel1 = i | 0x11000;
				}
			} else {
				for(int i = 0; i < StateFlags.getNumChannels(); i++) {
					if(StateFlags.getMode(i) == 5) {
						if(channel0 < 0) channel0 = i;
						else if(channel1 < 0) channel1 = i;
					}
				}
			}
			
			DebugLog.log(2, "Only USB_HOST available, " + channel0 + " " + channel1);

			// With two ports, the first serves connection 0 and the second connection 1, and both
			// are reported to every listener.
			if(channel0 >= 0 && channel1 >= 0) {
				Iterator<ConnectionListener> it = listener.iterator();
				
				while(it.hasNext()) {
					ConnectionListener next = it.next();
					if(channel0 != -1) next.onConnect(con, 0, channel0, channel0, 0);
					if(channel1 != -1) next.onConnect(con, 1, channel1, channel1, 0);
				}
				
				try {
					// A device's name is stored under "mmw_daw", and a channel's name under
					// "midiInName" and "midiOutName". The second port uses "mmw_midi" or the
					// "cMidi" keys.
					if((channel0 & 0x10000) != 0) {
						String name1 = deviceRegistry.getDevice(channel0, null).name;
						prefsEditor.putString("mmw_daw", name1);
						prefsEditor.commit();
					} else {
						prefsEditor.putString("midiInName", StateFlags.getName(channel0));
						prefsEditor.putString("midiOutName", StateFlags.getName(channel0));
						prefsEditor.commit();
					}
				} catch(Exception e){}
					
				try {
					if((channel1 & 0x10000) != 0) {
						String name2 = deviceRegistry.getDevice(channel1, null).name;
						prefsEditor.putString("mmw_midi", name2);
						prefsEditor.commit();
					} else {
						prefsEditor.putString("cMidiInName", StateFlags.getName(channel1));
						prefsEditor.putString("cMidiOutName", StateFlags.getName(channel1));
						prefsEditor.commit();
					}
				} catch(Exception e){}
					
				
				listener.removeAllElements();
			} else if(channel0 >= 0) {
				String name = "";
				if((channel0 & 0x10000) != 0) {
					try {
						name = deviceRegistry.getDevice(channel0, null).name;
					} catch(Exception e) {}
				}
				
				try {
					// Any open picker is closed before the question is asked.
					cDialog.cancel();
				} catch(Exception e) {}
				
				final int fChannel = channel0;
				
				// The wording depends on whether the device is the peripheral port, and a plain
				// channel leaves name empty.
				String mType = DebugLog.isPeripheralPort(name) ? "Only the single channel Android 6 Usb peripheral mode" : "Only a single channel Usb interface";

				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

				builder.setTitle("Limited Connectivity")
					.setMessage(mType + " is available.\n\nPlease select what to use it for:")
					.setPositiveButton("DAW Control", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							try {
								// "DAW Control": if connection 0 already uses this port, only the
								// ChannelListener instances get onConnect(-1, -1, -1, -1, 0).
								if(alongSide[0] == fChannel) {
									for(ConnectionListener mList : listener) {
										if(mList instanceof ChannelListener) {
											mList.onConnect(-1, -1, -1, -1, 0);
										}
									}
									return;
								}
								// If connection 1 holds the port, it is moved to channel 3. While
								// connection 0 is being configured this is done directly on the
								// MIDI service and the "C_MIDI" preferences, otherwise through
								// onConnect for connection 1.
								if(alongSide[1] == fChannel) {
									if(connectionIndex == 0) {
										try {
											ObjectTunnel.getInstance().midiService.closeDirection(1);
										} catch(Exception e) {}
										try {
											prefsEditor.putString("C_MIDI_in", "3");
											prefsEditor.putString("C_MIDI_out", "3");
											prefsEditor.commit();

											ObjectTunnel.getInstance().controlInPort = 3;
											ObjectTunnel.getInstance().controlOutPort = 3;
										} catch(Exception e) {}
									} else {
										Iterator<ConnectionListener> it = listener.iterator();
										while(it.hasNext()) {
											it.next().onConnect(con, 1, 3, 3, 0);
										}
									}
								}
								
								try {
									// The DAW name is stored and "mmw_midi" removed, so the port
									// is recorded for one connection only.
									if((fChannel & 0x10000) != 0) {
										String name1 = deviceRegistry.getDevice(fChannel, null).name;
										prefsEditor.remove("mmw_midi");
										prefsEditor.putString("mmw_daw", name1);
										prefsEditor.commit();
									} else {
										prefsEditor.putString("midiInName", StateFlags.getName(fChannel));
										prefsEditor.putString("midiOutName", StateFlags.getName(fChannel));
										prefsEditor.commit();
									}
								} catch(Exception e){}
								
								// While connection 0 is being configured the port is reported
								// through onConnect. Otherwise it is assigned directly as the
								// "MIDI" ports with midiMode 5, and only ChannelListener instances
								// are notified.
								if(connectionIndex == 0) {
									Iterator<ConnectionListener> it = listener.iterator();
									while(it.hasNext()) {
										it.next().onConnect(con, 0, fChannel, fChannel, 0);
									}
								} else {
									try {
										ObjectTunnel.getInstance().midiService.closeDirection(1);
									} catch(Exception e) {}
									try {
										ObjectTunnel.getInstance().midiService.changePorts(fChannel, fChannel, -1, -1, ObjectTunnel.getInstance());
									} catch(Exception e) {}
									
									
									try {
										prefsEditor.putString("MIDI_in", String.valueOf(fChannel));
										prefsEditor.putString("MIDI_out", String.valueOf(fChannel));
										prefsEditor.commit();

										ObjectTunnel.getInstance().midiInPort = fChannel;
										ObjectTunnel.getInstance().midiOutPort = fChannel;
										
										ObjectTunnel.getInstance().midiMode = 5;
										for(ConnectionListener mList : listener) {
											if(mList instanceof ChannelListener) {
												mList.onConnect(-1, -1, -1, -1, 0);
											}
										}
									} catch(Exception e) {}

								}
								
								// The new connectivity is recorded, the ports are marked as not
								// ready and not valid, and the mask is saved as
								// "lastConnectivity".
								ObjectTunnel.getInstance().connectivity = con;
								ObjectTunnel.getInstance().portsReady  = false;
								ObjectTunnel.getInstance().portsValid  = false;
								
								prefsEditor.putInt("lastConnectivity", con);
								prefsEditor.commit();

							} catch(Exception e) {}
						}
					}).setNegativeButton("MIDI Tools", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							try {
								// "MIDI Tools" mirrors the DAW branch with the roles of
								// connections 0 and 1 swapped and channel 2 as the place the DAW
								// connection is moved to.
								if(alongSide[1] == fChannel) {
									for(ConnectionListener mList : listener) {
										if(mList instanceof ChannelListener) {
											mList.onConnect(-1, -1, -1, -1, 0);
										}
									}
									return;
								}
								if(alongSide[0] == fChannel) {
									if(connectionIndex == 1) {
										try {
											ObjectTunnel.getInstance().midiService.closeDirection(0);
										} catch(Exception e) {}
										try {
											prefsEditor.putString("MIDI_in", "2");
											prefsEditor.putString("MIDI_out", "2");
											prefsEditor.commit();

											ObjectTunnel.getInstance().midiInPort = 2;
											ObjectTunnel.getInstance().midiOutPort = 2;
											
											// midiMode -1 goes with moving the DAW connection to
											// channel 2.
											ObjectTunnel.getInstance().midiMode = -1;
										} catch(Exception e) {}
									} else {
										Iterator<ConnectionListener> it = listener.iterator();
										while(it.hasNext()) {
											it.next().onConnect(con, 0, 2, 2, 0);
										}
									}
								}
								
								try {
									if((fChannel & 0x10000) != 0) {
										String name2 = deviceRegistry.getDevice(fChannel, null).name;
										prefsEditor.remove("mmw_daw");
										prefsEditor.putString("mmw_midi", name2);
										prefsEditor.commit();
									} else {
										prefsEditor.putString("cMidiInName", StateFlags.getName(fChannel));
										prefsEditor.putString("cMidiOutName", StateFlags.getName(fChannel));
										prefsEditor.commit();
									}
								} catch(Exception e){}
								
								if(connectionIndex == 1) {
									Iterator<ConnectionListener> it = listener.iterator();
									while(it.hasNext()) {
										it.next().onConnect(con, 1, fChannel, fChannel, 0);
									}
								} else {
									try {
										ObjectTunnel.getInstance().midiService.closeDirection(0);
									} catch(Exception e) {}
									try {
										ObjectTunnel.getInstance().midiService.changePorts(-1, -1, fChannel, fChannel, ObjectTunnel.getInstance());
									} catch(Exception e) {}
									
									try {
										prefsEditor.putString("C_MIDI_in", String.valueOf(fChannel));
										prefsEditor.putString("C_MIDI_out", String.valueOf(fChannel));
										prefsEditor.commit();

										ObjectTunnel.getInstance().controlInPort = fChannel;
										ObjectTunnel.getInstance().controlOutPort = fChannel;

										// The control ports are marked closed after their port
										// numbers change.
										ObjectTunnel.cMidiInOpen = false;
										ObjectTunnel.cMidiOutOpen = false;
										
										for(ConnectionListener mList : listener) {
											if(mList instanceof ChannelListener) {
												mList.onConnect(-1, -1, -1, -1, 0);
											}
										}
									} catch(Exception e) {}
								}
									
								ObjectTunnel.getInstance().connectivity = con;
								ObjectTunnel.getInstance().portsReady  = false;
								ObjectTunnel.getInstance().portsValid  = false;
								prefsEditor.putInt("lastConnectivity", con);
								prefsEditor.commit();
							} catch(Exception e) {}
						}
					});

				// showDialog takes care of the thread the dialog is shown from.
				showDialog(builder);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	

	/**
	 * AlertDialog.Builder.show() has to run on the main thread, so from any other thread it is
	 * posted to the shared handler. cDialog is then assigned later, once the runnable has run.
	 */
	private void showDialog(final AlertDialog.Builder builder) {
		try {
			if(Looper.myLooper() == Looper.getMainLooper()) {
				cDialog = builder.show();
			} else {
				Runnable showD = new Runnable() {
					public void run() {
						try {
							cDialog = builder.show();
						} catch(Exception e) {}
					}
				};
				
				ObjectTunnel.getInstance().handler.post(showD);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a fixed help text and turns the manual's address in it into a link. OK only refreshes
	 * the UI.
	 */
	private void showHelpDialog(Context ctx, int topic) {	
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

			builder.setTitle("Help");
			builder.setMessage("Only connectivity enabled on the system level and not already in use elsewhere will show up here.\n\n" +
					"Additionally, some rarely used or technically obsolete options are hidden by default since TouchDAW 1.6" +
							"\n\nPlease see the manual at docs.example/touchdaw/man_midi.htm for more details.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						ObjectTunnel.getInstance().refreshUi();
					} catch(Exception e) {}
				}
			});
			
			AlertDialog d = builder.show();
			
			Pattern pattern = Pattern.compile("docs.example/touchdaw/man_midi.htm");
			// Linkify matches the pattern in the message view and prefixes each match with the
			// given scheme to form the link target.
			Linkify.addLinks((TextView)d.findViewById(android.R.id.message), pattern, "http://www.");
		} catch(Exception e){e.printStackTrace();}
	
	}
	
	/**
	 * Scans the strings from getInterfaceAddresses for the tag of the requested type (0 WIFI, 1
	 * USB, 2 BT, 3 P2P) and returns the trimmed text after the first colon of the first match.
	 * Example: "USB: a.b.c.d" gives "a.b.c.d". No match or an exception gives "unknown IP".
	 */
	private String findIpAddress(int type) {
		try {
			String[] idx = DebugLog.getInterfaceAddresses();
			for(int i = 0; i < idx.length; i++) {
				if(type == 0 && idx[i].indexOf("WIFI") != -1) return idx[i].substring(idx[i].indexOf(":") + 1).trim();
				if(type == 1 && idx[i].indexOf("USB") != -1) return idx[i].substring(idx[i].indexOf(":") + 1).trim();
				if(type == 2 && idx[i].indexOf("BT") != -1) return idx[i].substring(idx[i].indexOf(":") + 1).trim();
				if(type == 3 && idx[i].indexOf("P2P") != -1) return idx[i].substring(idx[i].indexOf(":") + 1).trim();
			}
		} catch(Exception e) {}
		
		return "unknown IP";
	}
	
	
	/**
	 * Shows one of three final dialogs, chosen by the message text. A local RTP session with a P2P
	 * adapter present asks which network to use and then calls itself again with a reworded
	 * message. A multicast message adds single-port options. Anything else is a plain
	 * confirmation. The last two, on OK, report connectivity, connection index, selectedChannel,
	 * fallbackChannel and the interface flag to every listener and empty the list.
	 */
	private void showConfirmDialog(Context ctx, final String message) {
		final Context context = ctx;
		
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	
				// Applies only to messages containing "via RTP" while rtpChoice is 0 (local
				// session).
				if(Build.VERSION.SDK_INT >= 14 && message.indexOf("via RTP") != -1 && rtpChoice == 0) {
					// local RTP session while a P2P network is available -> ask where to run it
					if(StateFlags.getIP(selectedChannel) == null && DebugLog.getAdapterIndex("p2p") > 0) {
						final CheckBox label = new CheckBox(ctx);
						label.setPadding(8, 0, 8, 0);
						
						// Connected means the address lookup for type 1 does not return text
						// containing "unknown".
						boolean connected = DebugLog.getIPAddress(1, false).indexOf("unknown") == -1;
						if(connected)
							label.setText("Check to run this session on the P2P (aka WifiDirect) network. Leave unchecked to run on regular WiFi.");
						else
							label.setText("Not logged into a WiFi network, running session over P2P.");
						
						// Checked by default unless the device is connected and the channel is not
						// already on the p2p adapter.
						boolean checked = true;
						if(connected && StateFlags.getNetworkAdapter(selectedChannel) != DebugLog.getAdapterIndex("p2p-")) checked = false;
						label.setChecked(checked);
						// Without a WiFi connection the box stays checked and disabled, so P2P is
						// forced.
						if(!connected) label.setEnabled(false);
						
						builder.setTitle("Peer to Peer network available...");
						builder.setView(label);
						final boolean hasP2P = connected;
						final boolean checkedDefault = checked;
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
								try {
									String sMessage;
					        		
									if(!label.isChecked()) {// regular wifi
					        			// The new wording no longer contains "via RTP", so the
					        			// recursive call below shows a plain confirmation instead
					        			// of this dialog again.
					        			sMessage = message.replace("Connecting via RTP", "Using RTP over WiFi");
						        		if(checkedDefault) {
											// Replaces the text between the first "_" and the last
											// ")" with the current address suffix. Example: "tdaw
											// (and_X) RTP 1" becomes "tdaw (and_" + suffix + ")
											// RTP 1". The channel is then queued for wifi.
											int ds1 = sMessage.indexOf("_") + 1;
											int ds2 = sMessage.lastIndexOf(")");
											sMessage = sMessage.substring(0, ds1) + DebugLog.getAddressSuffix() + sMessage.substring(ds2);
											adapterRouting[0] = selectedChannel;
											adapterRouting[1] = DebugLog.getAdapterIndex("wifi");
						        		}
									} else {								//  P2P
										// P2P with a connection and default check uses
										// getSessionName for the advertised name. Otherwise the
										// name is built from the last octet of the P2P address.
										if(checkedDefault && hasP2P) {
											adapterRouting[0] = selectedChannel;
											adapterRouting[1] = DebugLog.getAdapterIndex("p2p");
							        		
											sMessage = "Running session on P2P network.\nOther peers should automatically discover it as:\n\n" + DebugLog.getSessionName(-adapterRouting[1], "tdaw (and_", ") RTP", connectionIndex) + "\n\n(Full address: " + DebugLog.getAdapterAddress(adapterRouting[1]) + ":" + StateFlags.getLocalPort(selectedChannel) + " )";
										} else {
											String p2p = DebugLog.getIPAddress(256, false);
							        		sMessage = "Running session on P2P network.\nOther peers should automatically discover it as:\n\ntdaw (and_" + p2p.substring(p2p.lastIndexOf(".") + 1) + ") RTP " + (connectionIndex + 1);
											sMessage += "\n\n(Full address: " + p2p + ":" + StateFlags.getLocalPort(selectedChannel) + " )";
											adapterRouting[0] = selectedChannel;
											adapterRouting[1] = DebugLog.getAdapterIndex("p2p");
							        	}
									}
									
									// The message starts with "Using RTP over WiFi" or "Running
									// session", so this call always ends in the plain
									// confirmation.
									showConfirmDialog(context, sMessage);
									
								} catch (Exception e) {e.printStackTrace();}
							}
					        });
					    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int whichButton) {
								try {
									Iterator<ConnectionListener> it = listener.iterator();
									while(it.hasNext()) {
										ConnectionListener next = it.next();
										next.reset();
									}
									listener.removeAllElements();
									ObjectTunnel.getInstance().refreshUi();
								} catch(Exception e) {}
							  }
					    });
					    
					    // The dialog cannot be cancelled with the back key, so one of the two
					    // buttons decides the outcome.
					    builder.setCancelable(false);
					    builder.show();
					    
					    return;
					}
				}
				
				if(message.indexOf("ulticast") != -1) {
					// offers to run the multicast in- and output over a single port
					try {
						
						// Connection 0's message names port "1 Ethernet" and uses channels 0 and
						// 1, while connection 1 uses channels 4 and 5.
						final int index = message.indexOf("1 Ethernet") != -1 ? 0 : 4;
						
						final float density = context.getResources().getDisplayMetrics().density;
						LinearLayout portLayout = new LinearLayout(context);
						portLayout.setOrientation(LinearLayout.VERTICAL);
						int pad = (int)(16 * density);
						portLayout.setPadding(pad, pad, pad, pad);
						
						TextView tv = new TextView(context);
						tv.setText(message);
						portLayout.addView(tv);
						tv.setTextSize(16);
						tv.setTextColor(Color.BLACK);

						LinearLayout lLayout11 = new LinearLayout(context);
						lLayout11.setOrientation(LinearLayout.VERTICAL);
						lLayout11.setBackgroundColor(0x66DDDDDD);

						LinearLayout lLayout1 = new LinearLayout(context);
						final CheckBox label = new CheckBox(context);
						try {
							// The box starts checked when both channels of the pair already share
							// one port.
							label.setChecked(StateFlags.getPort(index) == StateFlags.getPort(index + 1));
						} catch(Exception e) {}
						
						final EditText portNr = new EditText(context);
						label.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
								try {
									portNr.setEnabled(isChecked);
									// Unchecking restores the default port text, 21928 for pair 0
									// and 21930 for pair 4.
									if(!isChecked) portNr.setText(index == 0 ? "21928" : "21930");
									else {
										// Checking clears the window flags set at show() below so
										// the soft keyboard can appear for the port field.
										pDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
									}
								} catch(Exception e) {}
							}
						});
						label.setText("Run in- & output over one port:");
						lLayout1.addView(label, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.82f));
									
						portNr.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
						portNr.setTextSize(13);
						portNr.setGravity(Gravity.CENTER);
						portNr.setEnabled(label.isChecked());
						
						try {
							portNr.setText(String.valueOf(StateFlags.getPort(index)));
						} catch(Exception e) {
							e.printStackTrace();
						}
						
						lLayout1.addView(portNr, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, .18f));
						
						lLayout11.addView(lLayout1);
						
						tv = new TextView(context);
						tv.setText("( Mixbus / Ardour built-in ipMIDI )");
						tv.setTextSize(13);
						tv.setTextColor(0xFF333333);
						tv.setGravity(Gravity.CENTER);
						tv.setPadding(0, 0, 0, (int)(6 * density));
						lLayout11.addView(tv, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

						LayoutParams lParams1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						lParams1.setMargins(0, pad, 0, 0);
						portLayout.addView(lLayout11, lParams1);
						
						final int fIndex = index;
						
						builder.setView(portLayout);
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									int portCfg = -1;
									// portCfg is 0 to join the pair on one port, 1 to split it
									// again, and -1 when the checkbox matches the current state
									// and nothing changes.
									if(label.isChecked() && StateFlags.getPort(fIndex) != StateFlags.getPort(fIndex + 1)) portCfg = 0;
									else if(!label.isChecked() && StateFlags.getPort(fIndex) == StateFlags.getPort(fIndex + 1)) portCfg = 1;
									if(portCfg != -1) {
										// An open channel is closed through the first listener
										// before its ports change and reopened afterwards.
										boolean wasOpen = ChannelState.getInstance().isOpen(-1, fIndex);
					 					if(wasOpen) {
					 						ObjectTunnel.getInstance().channelSwitching = true;
					 						listener.get(0).onSelect(fIndex, 0);
					 					}

										if(portCfg == 1) {
											// Splitting restores fixed ports: 21928 and 21929 for
											// pair 0, 21930 and 21931 for pair 4.
											StateFlags.setPort(fIndex, fIndex != 0 ? 21930 : 21928);
											StateFlags.setPort(fIndex + 1, fIndex == 0 ? 21929 : 21931);
										} else {
											int fPort = fIndex != 0 ? 21930 : 21928;
											try {
												// Joining uses the typed port, and a parse failure
												// keeps the pair's default.
												fPort = Integer.parseInt(portNr.getText().toString().trim());
											} catch(Exception e) {}
											
											StateFlags.setPort(fIndex, fPort);
											StateFlags.setPort(fIndex + 1, fPort);
										}
				 						if(wasOpen) {
				 							ObjectTunnel.getInstance().channelSwitching = true;
				 							listener.get(0).onSelect(fIndex, 1);
				 						}
									}
								} catch(Exception e) {e.printStackTrace();}
						
								try {
									for(ConnectionListener mML : listener) {
			  							try {
			  								DebugLog.log(1, "CMgr " + connectionIndex + " - in: " + DebugLog.hex(selectedChannel) + " out: " + DebugLog.hex(fallbackChannel) + " change interface: " + interfaceChanged);
			  								// Reported like the plain confirmation, with select 1
			  								// << connectionIndex (1 or 2) when an interface
			  								// changed.
			  								mML.onConnect(connectivity, connectionIndex, selectedChannel, fallbackChannel, interfaceChanged ? 1 << connectionIndex : 0);
			  							} catch(Exception e) {};
			        				}
			  						
			        				listener.removeAllElements();
			        				ObjectTunnel.getInstance().refreshUi();
								} catch(Exception e) {}
							}
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									Iterator<ConnectionListener> it = listener.iterator();
									while(it.hasNext()) {
										ConnectionListener next = it.next();
										next.reset();
									}
									listener.removeAllElements();
									ObjectTunnel.getInstance().refreshUi();
								} catch(Exception e) {}
							}
						});
						
						builder.setCancelable(false);
				        pDialog = builder.show();
						try {
							// make sure the soft keyboard shows up
					        pDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
	        				    	  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					    } catch(Exception e) {}
					    
					    return;
					} catch(Exception e) {}
				}
				
				// A move is applied only when the routing names the selected or fallback channel,
				// the target adapter is above 0 and differs from the channel's current one, and
				// the channel has no IP (a local session).
				boolean fork = false;

				if(adapterRouting[0] >= 0 && (adapterRouting[0]  == selectedChannel || adapterRouting[0]  == fallbackChannel) && adapterRouting[1] > 0 
						&& StateFlags.getNetworkAdapter(adapterRouting[0]) != adapterRouting[1] && StateFlags.getIP(adapterRouting[0]) == null) {
					fork = true;
				}
				
				if(fork && message.indexOf("tdaw (and_") != -1) {
					try {	
						// The session name in the message is replaced with the one for the target
						// adapter. ds2 + 1 lies 7 characters past ") ", which skips ") RTP 1" (or
						// ") WS " and one more character). Example: "tdaw (and_X) RTP 1\n..."
						// keeps only the text from "\n" on.
						String fixAppended = DebugLog.getSessionName(-adapterRouting[1], "tdaw (and_", StateFlags.getMode(adapterRouting[0]) == 1 ? ") RTP " : ") WS ", connectionIndex);
						int ds1 = message.indexOf("tdaw (and_");
						int ds2 = message.indexOf(") ", ds1) + 6;
						builder.setMessage(message.substring(0, ds1) + fixAppended + message.substring(ds2 + 1, message.length()));
					} catch(Exception e) {}
				} else {
					builder.setMessage(message);
				}
				
				final boolean routedFlag = fork;
				
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	if(routedFlag) {
                    		try {
		                    	// The move happens on OK: the channel is closed if open, given the
		                    	// new adapter, and renamed for it. interfaceChanged then sets the
		                    	// select flag passed to the listeners.
		                    	interfaceChanged = true;
		                    	if(ChannelState.getInstance().isOpen(-1, adapterRouting[0])) {
		                    		ObjectTunnel.getInstance().channelSwitching = true;
		                    		listener.get(0).onSelect(adapterRouting[0], 0);
		                    	}
						 			
		                    	StateFlags.setNetworkAdapter(adapterRouting[0], adapterRouting[1]);

		                    	DebugLog.log(1, "Adapter after: " + StateFlags.getNetworkAdapter(adapterRouting[0]) + " adapter name " + DebugLog.getAdapterName(StateFlags.getNetworkAdapter(adapterRouting[0])));
		
		                    	// The new name comes from getSessionName with the channel index,
		                    	// while the message preview used the negated adapter index.
		                    	String fixAppended = DebugLog.getSessionName(adapterRouting[0], "tdaw (and_", StateFlags.getMode(adapterRouting[0]) == 1 ? ") RTP " : ") WS ", connectionIndex);
						 			
		                    	StateFlags.setName(adapterRouting[0], fixAppended);
                    		} catch(Exception e) {}
                    	}

                    	try {
	        				// Classic Bluetooth messages (mentioning Bluetooth but not "LE" or
	        				// tethering) request discoverability when the adapter is on and not
	        				// already discoverable.
	        				if(message.toLowerCase().indexOf("bluetooth") != -1 && message.indexOf("LE") < 0 && message.toLowerCase().indexOf("tethered") < 0) {
	        					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	        					
	        					if (adapter != null && adapter.isEnabled() && adapter.getScanMode() !=
	        						    BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
									 Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
									 // appContext need not be an Activity, and starting an
									 // activity from such a context requires
									 // FLAG_ACTIVITY_NEW_TASK.
									 discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									 // Asks for 300 seconds of discoverability.
									 discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
									 appContext.startActivity(discoverableIntent);
	        					}
	        				}

	        			} catch(Exception e) {}
                    					
	        			try {
	        				Iterator<ConnectionListener> it = listener.iterator();
	        				while(it.hasNext()) {
	        					ConnectionListener next = it.next();
	  							try {
	  								DebugLog.log(1, "CMgr " + connectionIndex + " - in: " + DebugLog.hex(selectedChannel) + " out: " + DebugLog.hex(fallbackChannel) + " change interface: " + interfaceChanged);
	  								// Each listener gets the same values, and an exception in one
	  								// listener does not stop the others.
	  								next.onConnect(connectivity, connectionIndex, selectedChannel, fallbackChannel, interfaceChanged ? 1 << connectionIndex : 0);
	  							} catch(Exception e) {};
	        				}
	        				listener.removeAllElements();
	        				ObjectTunnel.getInstance().refreshUi();
						} catch(Exception e) {}
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Iterator<ConnectionListener> it = listener.iterator();
							while(it.hasNext()) {
								ConnectionListener next = it.next();
								next.reset();
							}
							listener.removeAllElements();
							ObjectTunnel.getInstance().refreshUi();
						} catch(Exception e) {}
					}
			    });

	            builder.show();
			} catch(Exception e) {}
	}

	
	/**
	 * Despite the name, this returns true when there is no port of the class, or when the single
	 * one belongs to filter (the other connection). It returns false when there are several ports,
	 * or a single one filter does not hold. Classes map to device types as 5 to 1, 8 to 2 and any
	 * other to 3.
	 */
	private boolean isChannelAvailable(int channelClass, int filter) {
		// A device-id filter on API 23+ is judged by registry devices alone. Example: one device
		// with filter's id gives true, and two devices give false.
		if(Build.VERSION.SDK_INT >= 23 && (filter & 0x10000) != 0) {
			int deviceType = 2;
			if(channelClass == 5) deviceType = 1;
			else if(channelClass != 8) deviceType = 3;
			DeviceInfo[] services = deviceRegistry.getDevices(deviceType);
			if(services == null || services.length == 0) return true;
	        if(services.length > 1) return false;
	        return filter == services[0].id;
		}

		int nrChannel = 0;
		for(int i = 0; i < StateFlags.getNumChannels(); i++) {
			if(StateFlags.getMode(i) == channelClass) nrChannel++;
		}
		
		// On API 23+ registry devices add to the StateFlags count. Example: one mode-5 channel
		// plus one host device makes 2, so the result is false.
		if(Build.VERSION.SDK_INT >= 23) {
			int deviceType = 2;
			if(channelClass == 5) deviceType = 1;
			else if(channelClass != 8) deviceType = 3;
			DeviceInfo[] services = deviceRegistry.getDevices(deviceType);
			if(services != null) nrChannel += services.length;
		}
		
    	if(nrChannel == 0)
    		return true;
    	else if(nrChannel > 1) return false;
    		// Exactly one port: the result tells whether filter itself is a channel of that class.
    		return StateFlags.getMode(filter) == channelClass;
	}
	
	/**
	 * Callback set for the outcome of a selection flow.
	 */
	public interface ConnectionListener {
		/**
		 * Values seen in this class: (-2, -2, 0, 0, 0) for no connectivity, connectionIdx -1 to
		 * keep the current channels, all -1 for a port reassignment sent to ChannelListener
		 * instances, and select 1 << connectionIdx when a channel moved to another network
		 * adapter.
		 */
		void onConnect(int connectivity, int connectionIdx, int inChannel, int outChannel, int select);
		/**
		 * Called on the first registered listener with cycle 0 before a channel's port, name or
		 * adapter changes and with cycle 1 afterwards.
		 */
		void onSelect(int channel, int cycle);
		/**
		 * Called on every listener when the user cancels a selection dialog.
		 */
		void reset();
	}
	
	/**
	 * Marker type: the limited-connectivity dialog sends its all -1 onConnect only to listeners of
	 * this type.
	 */
	public interface ChannelListener extends ConnectionListener {};
}

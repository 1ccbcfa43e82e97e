package de.rennotro.cs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import de.rennotro.android.widget.MultitouchComponent;

import org.w3c.dom.Element;

/**
 * The mixer screen (activityMode 2): eight MixerChannel strips and a master in MIDI mode. Each
 * strip takes its controls from the "mixer/channel" node with its id in the current MIDI map (the
 * master from "mixer/master"), sends on the MIDI utilities output and follows the MIDI coming in
 * on the MIDI utilities input. The strips scroll sideways in m_scroll.
 */
public class Mixer extends MIDISubActivity {

	private final MixerChannel[] strips = new MixerChannel[9];
	private MidiInputListener inputListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		activityMode = 2;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		appContext = this;
		setContentView(R.layout.mixer);
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup channels = (ViewGroup)findViewById(ViewIds.mixer_channels);
		for (int i = 0; i < strips.length; i++) {
			ViewGroup parent = i < 8 ? channels : (ViewGroup)findViewById(ViewIds.mixer_master);
			strips[i] = (MixerChannel)inflater.inflate(R.layout.mixer_channel, parent, false);
			parent.addView(strips[i]);
		}
		touchZones = new int[][]{{ViewIds.msa_context}};
		registerForContextMenu(findViewById(ViewIds.msa_context));
	}

	/**
	 * Binds the strips to the map once the MIDI utilities ports are open.
	 */
	@Override
	protected void openControls() {
		Element mixer = null;
		if (loadMidiMap(prefs.getString("midi_map", null))) mixer = XmlUtils.findElement(midiMapDoc.getDocumentElement(), "mixer", -1);
		for (int i = 0; i < strips.length; i++) {
			try {
				strips[i].attach(ObjectTunnel.getInstance(), this, i);
				strips[i].setMIDIMode(1);
				Element node = mixer == null ? null : i < 8 ? XmlUtils.findElement(mixer, "channel", i) : XmlUtils.findElement(mixer, "master", -1);
				if (node != null) strips[i].setMIDINode(node);
			} catch (Exception ex) {ex.printStackTrace();}
		}
		try {
			if (inputListener == null) inputListener = new MidiInputListener();
			controlInput.addInputListener(inputListener);
		} catch (Exception ex) {}
	}

	@Override
	protected void onPause() {
		try { controlInput.removeInputListener(inputListener); } catch (Exception ex) {}
		super.onPause();
	}

	/**
	 * Incoming MIDI moves the strips' controls; views are only touched on the UI thread.
	 */
	@Override
	protected void onMidiInput(int index, int type, final byte[] data, long deltaTime) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				for (MixerChannel strip : strips) {
					if (strip != null) strip.dispatchMidi(data);
				}
			}
		});
	}

	@Override
	void handleButtonClick(int id, int isPress, int isMouse) {
		if (id == ViewIds.msa_context && isPress == 1) findViewById(ViewIds.msa_context).showContextMenu();
	}

	/**
	 * The strips share their view ids, so their controls are found by position: the innermost
	 * control of a strip under the point, else a view of touchZones.
	 */
	@Override
	protected View findViewAt(float x, float y, boolean ctrlZoneOnly) {
		for (MixerChannel strip : strips) {
			View v = strip == null ? null : controlAt(strip, x, y);
			if (v != null) return v;
		}
		return super.findViewAt(x, y, ctrlZoneOnly);
	}

	private View controlAt(View v, float x, float y) {
		if (v.getVisibility() != View.VISIBLE) return null;
		v.getLocationOnScreen(viewLocation);
		if (x < viewLocation[0] || x > viewLocation[0] + v.getWidth() || y < viewLocation[1] || y > viewLocation[1] + v.getHeight()) return null;
		if (v instanceof MultitouchComponent) return v;
		if (v instanceof ViewGroup) {
			for (int i = ((ViewGroup)v).getChildCount() - 1; i >= 0; i--) {
				View c = controlAt(((ViewGroup)v).getChildAt(i), x, y);
				if (c != null) return c;
			}
		}
		return null;
	}
}

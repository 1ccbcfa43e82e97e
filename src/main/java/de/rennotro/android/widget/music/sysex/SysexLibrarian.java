package de.rennotro.android.widget.music.sysex;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.rennotro.cs.MIDISubActivity;
import de.rennotro.cs.ViewIds;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * The SysEx page of the program changer: a list (syx_list) of the dumps in {@link SysexDatabase},
 * a record key (syx_record) and a status line (syx_entry), all children of this view in the
 * layout. The program changer hands it its touches and keys: a tap on a row selects it, play
 * sends the selected dump message by message, record collects the complete SysEx messages that
 * come in until it is pressed again and stores them as one dump. A locked librarian (demo)
 * neither plays, records nor stores.
 */
public class SysexLibrarian extends LinearLayout {
	/** Pause between two messages of a dump, for receivers that need time to store each. */
	private static final int MESSAGE_GAP_MS = 40;

	private ListView list;
	private TextView recordKey, status;
	private SimpleCursorAdapter adapter;
	private int selectedRow = -1, touchedRow = -1, messageCount;
	private boolean locked, recording, inMessage;
	private final ByteArrayOutputStream recorded = new ByteArrayOutputStream(), message = new ByteArrayOutputStream();
	private Thread player;

	public SysexLibrarian(Context context) {
		super(context);
	}

	public SysexLibrarian(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		try {
			list = (ListView)findViewById(ViewIds.syx_list);
			View v = findViewById(ViewIds.syx_record);
			if (v instanceof TextView) recordKey = (TextView)v;
			v = findViewById(ViewIds.syx_entry);
			if (v instanceof TextView) status = (TextView)v;
			adapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_single_choice,
					SysexDatabase.getInstance(getContext()).getEntries(), new String[] {"name"}, new int[] {android.R.id.text1}, 0);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					setSelectedRow(position);
				}
			});
			setSelectedRow(selectedRow);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSelectedRow(int row) {
		selectedRow = row;
		if (list == null || adapter == null) return;
		if (row >= 0 && row < adapter.getCount()) {
			list.setItemChecked(row, true);
			showStatus(null);
		} else list.clearChoices();
	}

	public int getSelectedRow() {
		return selectedRow;
	}

	/**
	 * A touch on the list, y relative to its top: down1up0 1 notes the row under the finger, 0
	 * selects it when the finger lifts on the same row.
	 */
	public void dispatchListTouch(MotionEvent ev, int down1up0) {
		if (list == null) return;
		float y = ev.getY(ev.getActionIndex());
		int row = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			View c = list.getChildAt(i);
			if (y >= c.getTop() && y < c.getBottom()) row = list.getFirstVisiblePosition() + i;
		}
		if (down1up0 == 1) touchedRow = row;
		else if (row >= 0 && row == touchedRow) setSelectedRow(row);
	}

	/** Ends playback, and a recording, which is stored. */
	public void stop() {
		if (player != null) player.interrupt();
		player = null;
		if (recording) toggleRecord();
	}

	public void toggleRecord() {
		if (locked) return;
		byte[] dump;
		synchronized (recorded) {
			recording = !recording;
			dump = recorded.toByteArray();
			recorded.reset();
			message.reset();
			inMessage = false;
			messageCount = 0;
		}
		if (recordKey != null) {
			recordKey.setText(recording ? "\uf111" : "\uf10c");
			recordKey.setTextColor(recording ? 0xFFCC2200 : 0xFF888888);
		}
		showStatus(recording ? "Recording" : null);
		if (!recording && dump.length > 0)
			addSysex("Recorded " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), dump);
	}

	/**
	 * Incoming MIDI. While recording, every complete F0..F7 message is kept; real-time bytes
	 * inside a message are skipped.
	 */
	public void onMidiInput(byte[] data) {
		if (!recording || data == null) return;
		synchronized (recorded) {
			for (byte b : data) {
				int v = b & 0xff;
				if (v >= 0xF8) continue;
				if (v == 0xF0) {
					message.reset();
					inMessage = true;
				}
				if (!inMessage) continue;
				message.write(b);
				if (v == 0xF7) {
					byte[] m = message.toByteArray();
					recorded.write(m, 0, m.length);
					inMessage = false;
					messageCount++;
				}
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (recording) showStatus("Recording: " + messageCount + " messages, " + recorded.size() + " bytes");
			}
		});
	}

	/** Sends the selected dump, one message after the other, on a thread of its own. */
	public void play() {
		if (locked || adapter == null || selectedRow < 0 || selectedRow >= adapter.getCount()) return;
		final byte[] data = SysexDatabase.getInstance(getContext()).getData(adapter.getItemId(selectedRow));
		if (data == null || !(getContext() instanceof MIDISubActivity)) return;
		final MIDISubActivity out = (MIDISubActivity)getContext();
		player = new Thread() {
			@Override
			public void run() {
				int start = 0;
				for (int i = 0; i < data.length && !isInterrupted(); i++) {
					if ((data[i] & 0xff) != 0xF7) continue;
					if ((data[start] & 0xff) == 0xF0) out.sendMidi(Arrays.copyOfRange(data, start, i + 1));
					start = i + 1;
					try {
						sleep(MESSAGE_GAP_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		player.start();
	}

	/** Stores a dump and selects it. */
	public void addSysex(String name, byte[] data) {
		if (locked) return;
		try {
			SysexDatabase db = SysexDatabase.getInstance(getContext());
			db.addEntry(name, data);
			if (adapter == null) return;
			adapter.changeCursor(db.getEntries());
			setSelectedRow(adapter.getCount() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Demo lock: ends playback and recording, and dims the record key. */
	public void lock() {
		stop();
		locked = true;
		if (recordKey != null) recordKey.setTextColor(0xFF333333);
	}

	/** The given text, or the size of the selected dump. */
	private void showStatus(String text) {
		if (status == null) return;
		if (text == null && adapter != null && selectedRow >= 0 && selectedRow < adapter.getCount()) {
			Cursor c = (Cursor)adapter.getItem(selectedRow);
			text = c.getString(c.getColumnIndexOrThrow("name")) + ": " + c.getBlob(c.getColumnIndexOrThrow("data")).length + " bytes";
		}
		status.setText(text == null ? "" : text);
	}
}

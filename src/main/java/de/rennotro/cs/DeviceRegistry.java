package de.rennotro.cs;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Handler;
import android.os.HandlerThread;

import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.service.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The devices of Android's MIDI service (android.media.midi, API 23). A device is known by its
 * id: 0x10000, its kind in bits 12 to 15 (1 USB, 2 virtual, 3 Bluetooth LE, the MidiDeviceInfo
 * types) and its position in the list of that kind. openInput and openOutput give the device's
 * ports as nmj ports; slot 0 is the DAW connection, slot 1 the MIDI utilities, and a device with
 * more than one port in that direction gives each slot a port of its own.
 */
public class DeviceRegistry {

	private final MidiManager manager;
	private final HashMap<Integer, MidiDevice> openDevices = new HashMap<Integer, MidiDevice>();
	private final HashMap<Integer, Integer> portCounts = new HashMap<Integer, Integer>();
	private Handler handler;

	public DeviceRegistry(Context context) {
		manager = (MidiManager)context.getSystemService(Context.MIDI_SERVICE);
	}

	/**
	 * Connectivity bits of the devices present: 0x10 USB, 0x200 virtual, 0x800 Bluetooth LE.
	 */
	public int getConnectivity() {
		int con = 0;
		if (getDevices(1).length > 0) con |= 0x10;
		if (getDevices(2).length > 0) con |= 0x200;
		if (getDevices(3).length > 0) con |= 0x800;
		return con;
	}

	/**
	 * The devices of one kind (1 USB, 2 virtual, 3 Bluetooth LE), ordered by the service's ids.
	 */
	public DeviceInfo[] getDevices(int kind) {
		MidiDeviceInfo[] found = infos(kind);
		DeviceInfo[] devices = new DeviceInfo[found.length];
		for (int i = 0; i < found.length; i++) {
			devices[i] = new DeviceInfo();
			devices[i].id = 0x10000 | (kind << 12) | i;
			devices[i].type = kind == 1 ? 5 : kind == 2 ? 8 : 9;
			String name = found[i].getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
			devices[i].name = name != null ? name : "MIDI device " + (i + 1);
		}
		return devices;
	}

	/**
	 * The entry for id, from list if one is given, else from the devices present; null if there
	 * is none.
	 */
	public DeviceInfo getDevice(int id, DeviceInfo[] list) {
		if (list == null) list = getDevices((id >> 12) & 0xf);
		for (DeviceInfo device : list) {
			if (device.id == id) return device;
		}
		return null;
	}

	/**
	 * The device's output port for this slot, delivering what the device sends.
	 */
	public MidiInput openInput(final int id, int slot) throws IOException {
		MidiDeviceInfo info = info(id);
		MidiDevice device = open(id, info);
		final MidiOutputPort devicePort = device.openOutputPort(Math.min(slot, Math.max(0, info.getOutputPortCount() - 1)));
		if (devicePort == null) {
			closed(id);
			throw new IOException("MIDI device output in use or missing");
		}
		MidiInput input = new MidiInput(id) {
			private final MidiReceiver receiver = new MessageSplitter() {
				@Override
				void message(byte[] msg) {
					deliver(msg);
				}
			};

			{
				devicePort.connect(receiver);
			}

			@Override
			protected void release() {
				devicePort.disconnect(receiver);
				try { devicePort.close(); } catch (IOException ex) {}
				closed(id);
			}
		};
		return input;
	}

	/**
	 * The device's input port for this slot, taking what is sent to the device.
	 */
	public MidiOutput openOutput(final int id, int slot) throws IOException {
		MidiDeviceInfo info = info(id);
		MidiDevice device = open(id, info);
		final MidiInputPort devicePort = device.openInputPort(Math.min(slot, Math.max(0, info.getInputPortCount() - 1)));
		if (devicePort == null) {
			closed(id);
			throw new IOException("MIDI device input in use or missing");
		}
		return new MidiOutput(id) {
			@Override
			public void send(byte[] data) throws IOException {
				devicePort.send(data, 0, data.length);
			}

			@Override
			protected void release() {
				try { devicePort.close(); } catch (IOException ex) {}
				closed(id);
			}
		};
	}

	private MidiDeviceInfo[] infos(int kind) {
		if (manager == null) return new MidiDeviceInfo[0];
		ArrayList<MidiDeviceInfo> list = new ArrayList<MidiDeviceInfo>();
		for (MidiDeviceInfo info : manager.getDevices()) {
			if (info.getType() == kind) list.add(info);
		}
		MidiDeviceInfo[] found = list.toArray(new MidiDeviceInfo[list.size()]);
		Arrays.sort(found, new Comparator<MidiDeviceInfo>() {
			@Override
			public int compare(MidiDeviceInfo a, MidiDeviceInfo b) {
				return a.getId() - b.getId();
			}
		});
		return found;
	}

	private MidiDeviceInfo info(int id) throws IOException {
		MidiDeviceInfo[] found = infos((id >> 12) & 0xf);
		if ((id & 0xfff) >= found.length) throw new IOException("no connectivity");
		return found[id & 0xfff];
	}

	/**
	 * Opens the device once for all its ports; the service answers on a thread of its own, so
	 * this may be called on the main thread.
	 */
	private synchronized MidiDevice open(int id, MidiDeviceInfo info) throws IOException {
		MidiDevice device = openDevices.get(id);
		if (device == null) {
			if (handler == null) {
				HandlerThread thread = new HandlerThread("midi-devices");
				thread.start();
				handler = new Handler(thread.getLooper());
			}
			final MidiDevice[] opened = new MidiDevice[1];
			final boolean[] gone = new boolean[1];
			final CountDownLatch latch = new CountDownLatch(1);
			manager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
				@Override
				public void onDeviceOpened(MidiDevice d) {
					synchronized (opened) {
						if (gone[0]) {
							if (d != null) try { d.close(); } catch (IOException ex) {}
							return;
						}
						opened[0] = d;
					}
					latch.countDown();
				}
			}, handler);
			try { latch.await(3, TimeUnit.SECONDS); } catch (InterruptedException ex) {}
			synchronized (opened) {
				device = opened[0];
				gone[0] = true;
			}
			if (device == null) throw new IOException("MIDI device could not be opened");
			openDevices.put(id, device);
		}
		Integer count = portCounts.get(id);
		portCounts.put(id, count == null ? 1 : count + 1);
		return device;
	}

	/**
	 * A port of the device closed; the device closes with its last port.
	 */
	private synchronized void closed(int id) {
		Integer count = portCounts.get(id);
		if (count == null) return;
		if (count > 1) {
			portCounts.put(id, count - 1);
			return;
		}
		portCounts.remove(id);
		MidiDevice device = openDevices.remove(id);
		try { device.close(); } catch (Exception ex) {}
	}

	/**
	 * Cuts the byte stream of a device into single messages: running status is filled in, system
	 * exclusive is collected up to F7 and real-time bytes pass through on their own.
	 */
	private abstract static class MessageSplitter extends MidiReceiver {
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		private int status, needed;

		abstract void message(byte[] msg);

		@Override
		public void onSend(byte[] data, int offset, int count, long timestamp) {
			for (int i = offset; i < offset + count; i++) {
				int b = data[i] & 0xff;
				if (b >= 0xf8) {
					message(new byte[]{(byte)b});
				} else if (b == 0xf0) {
					buffer.reset();
					buffer.write(b);
					status = b;
					needed = -1;
				} else if (b == 0xf7 && status == 0xf0) {
					buffer.write(b);
					message(buffer.toByteArray());
					buffer.reset();
					status = 0;
				} else if (b >= 0x80) {
					buffer.reset();
					buffer.write(b);
					status = b;
					needed = b < 0xf0 ? ((b & 0xf0) == 0xc0 || (b & 0xf0) == 0xd0 ? 1 : 2) : (b == 0xf1 || b == 0xf3 ? 1 : b == 0xf2 ? 2 : 0);
					if (needed == 0) {
						message(buffer.toByteArray());
						status = 0;
					}
				} else if (status != 0) {
					if (needed > 0 && buffer.size() == 0) buffer.write(status);
					buffer.write(b);
					if (needed > 0 && buffer.size() == needed + 1) {
						message(buffer.toByteArray());
						buffer.reset();
						if (status >= 0xf0) status = 0;
					}
				}
			}
		}
	}
}

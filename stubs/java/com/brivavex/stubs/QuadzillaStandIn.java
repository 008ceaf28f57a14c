package com.brivavex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/*
 * Stand-in for the Quadzilla unit, which can't be had here. It runs under Robolectric on the far end of the
 * shadow Bluetooth socket (ShadowBluetoothDevice hands the app and this class the same socket). It holds a table
 * of AID values read from a text file (stubs/quadzilla-aids.txt: "aid: hex bytes" a line), sends all of them as
 * 'V' frames a few times a second, answers 'R' with 'V', and stores each 'W' value (so it reports it next) and
 * answers it with 'K'. Frames: command, AID, length, data.
 * One thread does all the reading and writing (Robolectric's pipes want one long-lived thread a side); socket.close()
 * doesn't unblock the app's read, so when the link ends this closes the stream the app reads (its read gets -1),
 * drops the shadow socket and serves the next one.
 */
public class QuadzillaStandIn {

	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String NAME = "Quadzilla";

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final long TICK = 10;
	private static final int TICKS_PER_SEND = 25;

	private final Map<Integer, byte[]> values = new TreeMap<Integer, byte[]>();
	private BluetoothSocket socket;
	private Thread thread;
	private volatile boolean stopped;
	private volatile CountDownLatch breakDone;

	public QuadzillaStandIn() {
		this(new File("stubs/quadzilla-aids.txt"));
	}

	public QuadzillaStandIn(File table) {
		for (String line : readLines(table)) {
			int comment = line.indexOf('#');
			if (comment >= 0) {
				line = line.substring(0, comment);
			}
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			int colon = line.indexOf(':');
			String[] hex = line.substring(colon + 1).trim().split("\\s+");
			byte[] value = new byte[hex.length];
			for (int i = 0; i < hex.length; i++) {
				value[i] = (byte) Integer.parseInt(hex[i], 16);
			}
			values.put(Integer.parseInt(line.substring(0, colon).trim()), value);
		}
	}

	// Enables the adapter and makes the unit one of its paired devices
	public void pair() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
		shadowAdapter.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		if (adapter.getBondedDevices() != null) {
			bonded.addAll(adapter.getBondedDevices());
		}
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
	}

	public void start() {
		socket = takeSocket();
		thread = new Thread(this::serve, "QuadzillaStandIn");
		thread.start();
	}

	public void stop() {
		stopped = true;
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// The link drops: the app's read gets -1, and a reconnect gets a fresh socket
	public void breakLink() {
		CountDownLatch done = new CountDownLatch(1);
		breakDone = done;
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// What the unit holds now
	public byte[] value(int aid) {
		synchronized (values) {
			byte[] value = values.get(aid);
			return value != null ? value.clone() : null;
		}
	}

	private static List<String> readLines(File table) {
		try {
			return Files.readAllLines(table.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private BluetoothSocket takeSocket() {
		try {
			return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void serve() {
		try {
			while (!stopped) {
				// wait for the app to connect
				while (!stopped && breakDone == null && !socket.isConnected()) {
					Thread.sleep(TICK);
				}
				if (socket.isConnected()) {
					link();
				}
				shadowOf(socket).getInputStreamFeeder().close();
				if (stopped) {
					break;
				}
				ShadowBluetoothDevice.reset();
				socket = takeSocket();
				if (breakDone != null) {
					breakDone.countDown();
					breakDone = null;
				}
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	// Serves a connected socket until the app closes it, the link breaks or the stand-in stops
	private void link() throws InterruptedException {
		PipedInputStream in = shadowOf(socket).getOutputStreamSink();
		PipedOutputStream out = shadowOf(socket).getInputStreamFeeder();
		byte[] received = new byte[0];
		try {
			for (int tick = 0; !stopped && breakDone == null && socket.isConnected(); tick++) {
				int n = in.available();
				if (n > 0) {
					byte[] chunk = new byte[n];
					n = in.read(chunk);
					byte[] all = Arrays.copyOf(received, received.length + n);
					System.arraycopy(chunk, 0, all, received.length, n);
					received = answer(all, out);
				}
				if (tick % TICKS_PER_SEND == 0) {
					for (Map.Entry<Integer, byte[]> entry : snapshot().entrySet()) {
						out.write(frame('V', entry.getKey(), entry.getValue()));
					}
				}
				// wakes the app's read at once
				out.flush();
				Thread.sleep(TICK);
			}
		} catch (IOException e) {
			// the app's end is gone
		}
	}

	// Answers the whole frames in what the app sent; returns the rest
	private byte[] answer(byte[] received, PipedOutputStream out) throws IOException {
		int pos = 0;
		while (received.length - pos >= 3 && received.length - pos >= 3 + (received[pos + 2] & 0xFF)) {
			int command = received[pos];
			int aid = received[pos + 1] & 0xFF;
			byte[] data = Arrays.copyOfRange(received, pos + 3, pos + 3 + (received[pos + 2] & 0xFF));
			pos += 3 + data.length;
			if (command == 'R') {
				byte[] value = value(aid);
				if (value != null) {
					out.write(frame('V', aid, value));
				}
			} else if (command == 'W') {
				synchronized (values) {
					values.put(aid, data);
				}
				out.write(frame('K', aid, new byte[0]));
			}
		}
		return Arrays.copyOfRange(received, pos, received.length);
	}

	private Map<Integer, byte[]> snapshot() {
		synchronized (values) {
			return new TreeMap<Integer, byte[]>(values);
		}
	}

	private static byte[] frame(int command, int aid, byte[] data) {
		byte[] frame = new byte[3 + data.length];
		frame[0] = (byte) command;
		frame[1] = (byte) aid;
		frame[2] = (byte) data.length;
		System.arraycopy(data, 0, frame, 3, data.length);
		return frame;
	}
}

// Stand-in JSR-256 SensorConnection: every 100 ms, on its own thread, hands the listener one
// sample per channel from system property tilt = "x,y,z" (milli-g, default "0,0,1000" = flat),
// read again on each tick. Stops on removeDataListener or close.
package org.microemu.cldc.sensor;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

final class Accelerometer implements SensorConnection, Runnable {
	private static final int[] FLAT = { 0, 0, 1000 };

	private DataListener listener;
	private Thread thread;
	private boolean closed;

	/**
	 * bufferSize is ignored, so each Data carries one value per tick, whereas JSR-256 collects
	 * bufferSize values per channel before calling the listener.
	 */
	public synchronized void setDataListener(DataListener l, int bufferSize) {
		if (closed) {
			throw new IllegalStateException("connection closed");
		}
		if (l == null) {
			throw new NullPointerException();
		}
		listener = l;
		if (thread == null) {
			thread = new Thread(this, "sensor-stand-in");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public synchronized void removeDataListener() {
		listener = null;
		thread = null;
	}

	public synchronized void close() {
		closed = true;
		removeDataListener();
	}

	static int[] tilt() {
		String p = System.getProperty("tilt");
		if (p == null) {
			return FLAT;
		}
		String[] s = p.split(",");
		if (s.length != 3) {
			return FLAT;
		}
		int[] v = new int[3];
		try {
			for (int i = 0; i < 3; i++) {
				v[i] = (int) Math.round(Double.parseDouble(s[i].trim()));
			}
		} catch (NumberFormatException e) {
			return FLAT;
		}
		return v;
	}

	public void run() {
		while (true) {
			DataListener l;
			synchronized (this) {
				if (thread != Thread.currentThread()) {
					return;
				}
				l = listener;
			}
			int[] v = tilt();
			Data[] data = new Data[3];
			for (int i = 0; i < 3; i++) {
				data[i] = new Sample(AccelInfo.CHANNELS[i], v[i]);
			}
			l.dataReceived(this, data, false);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}

// Stand-in for MicroEmulator's missing "sensor:" protocol (JSR-256): ConnectorImpl loads
// org.microemu.cldc.<scheme>.Connection; this one opens the stand-in accelerometer.
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		if (!name.startsWith("sensor:acceleration")) {
			throw new ConnectionNotFoundException("no such sensor: " + name);
		}
		return new Accelerometer();
	}
}

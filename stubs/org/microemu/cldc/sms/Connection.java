// Stand-in for MicroEmulator's missing "sms://" protocol: ConnectorImpl loads
// org.microemu.cldc.<scheme>.Connection, which opens a loopback-only JSR-120 MessageConnection.
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		return new SmsConnection(name);
	}
}

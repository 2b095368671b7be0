// Stand-in for MicroEmulator's PushRegistryImpl: listConnections(false) lists one SMS push
// connection, "sms://:" + system property pas.port (default 5000); (true) lists none, as no
// input is pending at start. Everything else is minimal.
package org.microemu.cldc.sms;

import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.PushRegistryDelegate;

public class PushDelegate implements PushRegistryDelegate, Implementation {
	public String[] listConnections(boolean available) {
		if (available) {
			return new String[0];
		}
		return new String[] { "sms://:" + System.getProperty("pas.port", "5000") };
	}

	public void registerConnection(String connection, String midlet, String filter) {
	}

	public boolean unregisterConnection(String connection) {
		return false;
	}

	public String getMIDlet(String connection) {
		return null;
	}

	public String getFilter(String connection) {
		return null;
	}

	public long registerAlarm(String midlet, long time) {
		return 0;
	}
}

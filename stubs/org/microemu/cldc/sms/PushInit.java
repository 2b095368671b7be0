// Stand-in push setup for MicroEmulator (--impl org.microemu.cldc.sms.PushInit): registers
// PushDelegate so PushRegistry.listConnections lists the reply port "sms://:" + pas.port, and
// closes the reply connection when the MIDlet ends.
package org.microemu.cldc.sms;

import java.util.Map;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public class PushInit implements ImplementationInitialization {
	public void registerImplementation(Map parameters) {
		ImplFactory.register(PushRegistryDelegate.class, new PushDelegate());
	}

	public void notifyMIDletStart() {
	}

	/** The MIDlet's reply connection ends with it, so a restarted MIDlet can listen again. */
	public void notifyMIDletDestroyed() {
		SmsConnection.closeServers();
	}
}

// Stand-in for the licence server behind the SMS number: it ALWAYS refuses. It logs the plain
// header only, never reads the encrypted field, holds no key, and answers with the plain text
// "REFUSED" on the server-mode connection for port pas.port (default 5000), or stays silent.
package org.microemu.cldc.sms;

final class LicenceServer {
	static final String REFUSED = "REFUSED";

	private LicenceServer() {
	}

	static void request(String payload) {
		if (payload == null) {
			payload = "";
		}
		// Plain header: type (6, or 7 with a trailing space), device id 20, price 4, PID 8.
		int t = payload.length() > 6 && payload.charAt(6) == ' ' ? 7 : 6;
		if (payload.length() >= t + 32) {
			System.out.println("[licence stand-in] request type=" + payload.substring(0, t).trim()
					+ " id=" + payload.substring(t, t + 20) + " price=" + payload.substring(t + 20, t + 24)
					+ " pid=" + payload.substring(t + 24, t + 32));
		} else {
			System.out.println("[licence stand-in] request with short header, length " + payload.length());
		}
		final String port = System.getProperty("pas.port", "5000");
		Thread t1 = new Thread("licence-stand-in") {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
				boolean sent = SmsConnection.deliver(port, REFUSED);
				System.out.println("[licence stand-in] " + (sent ? "sent REFUSED to sms://:" + port
						: "no server connection on sms://:" + port + ", silence"));
			}
		};
		t1.setDaemon(true);
		t1.start();
	}
}

// Stand-in for a JSR-120 MessageConnection: "sms://host:port" is client mode (send, loopback
// hosts only, handed to LicenceServer in-process), "sms://:port" is server mode (receive,
// setMessageListener). Nothing leaves the machine.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

class SmsConnection implements MessageConnection {
	private static final String PREFIX = "sms://";
	/** Open server-mode connections by port. */
	private static final Hashtable<String, SmsConnection> servers = new Hashtable<String, SmsConnection>();

	private final String url;
	private final String port; // server mode when non-null
	private final Vector<Message> queue = new Vector<Message>();
	private MessageListener listener;
	private boolean closed;

	SmsConnection(String url) throws IOException {
		if (!url.startsWith(PREFIX)) {
			throw new IllegalArgumentException("not an sms URL: " + url);
		}
		this.url = url;
		if (url.startsWith(PREFIX + ":")) {
			port = url.substring(PREFIX.length() + 1);
			synchronized (servers) {
				if (servers.containsKey(port)) {
					throw new IOException("sms port " + port + " already in use");
				}
				servers.put(port, this);
			}
		} else {
			port = null;
		}
	}

	/** Queues text on the open server-mode connection for port, then notifies its listener. */
	static boolean deliver(String port, String text) {
		SmsConnection c = servers.get(port);
		if (c == null) {
			return false;
		}
		MessageListener l;
		synchronized (c) {
			if (c.closed) {
				return false;
			}
			c.queue.addElement(new SmsText("sms://127.0.0.1", text, new Date()));
			l = c.listener;
		}
		if (l != null) {
			l.notifyIncomingMessage(c);
		}
		return true;
	}

	/** Closes every server-mode connection, as the platform does when the MIDlet ends. */
	static void closeServers() {
		Vector<SmsConnection> open;
		synchronized (servers) {
			open = new Vector<SmsConnection>(servers.values());
		}
		for (SmsConnection c : open) {
			c.close();
		}
	}

	private static String host(String address) {
		String s = address.startsWith(PREFIX) ? address.substring(PREFIX.length()) : address;
		int colon = s.indexOf(':');
		return colon < 0 ? s : s.substring(0, colon);
	}

	public Message newMessage(String type) {
		return newMessage(type, port == null ? url : null);
	}

	public Message newMessage(String type, String address) {
		// Binary messages are refused here; JSR-120 also makes them and throws
		// IllegalArgumentException only for an unknown type.
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("stand-in supports text messages only");
		}
		return new SmsText(address, null, null);
	}

	public void send(Message msg) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		if (!(msg instanceof TextMessage)) {
			throw new IllegalArgumentException("stand-in sends text messages only");
		}
		String address = msg.getAddress() != null ? msg.getAddress() : url;
		String host = host(address);
		// Unlike JSR-120, only loopback hosts are accepted, and the text goes to LicenceServer
		// in-process, not out as an SMS.
		if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
			throw new IOException("stand-in sends to loopback only, not " + address);
		}
		LicenceServer.request(((TextMessage) msg).getPayloadText());
	}

	public synchronized Message receive() throws IOException {
		if (closed || port == null) {
			throw new IOException(closed ? "connection closed" : "not a server connection");
		}
		// An empty queue throws here, where JSR-120 receive blocks until a message arrives.
		if (queue.isEmpty()) {
			throw new IOException("no message");
		}
		Message m = queue.firstElement();
		queue.removeElementAt(0);
		return m;
	}

	public synchronized void setMessageListener(MessageListener l) throws IOException {
		if (closed || port == null) {
			throw new IOException(closed ? "connection closed" : "not a server connection");
		}
		listener = l;
	}

	/**
	 * Always 1; JSR-120 counts the segments a message needs, or gives 0 if it cannot be sent.
	 */
	public int numberOfSegments(Message msg) {
		return 1;
	}

	public void close() {
		synchronized (this) {
			closed = true;
			listener = null;
			queue.removeAllElements();
		}
		if (port != null) {
			synchronized (servers) {
				if (servers.get(port) == this) {
					servers.remove(port);
				}
			}
		}
	}
}

// Stand-in for the JSR-120 (WMA 1.1) interface javax.wireless.messaging.MessageConnection.
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

public interface MessageConnection extends javax.microedition.io.Connection {
	String TEXT_MESSAGE = "text";
	String BINARY_MESSAGE = "binary";

	Message newMessage(String type);

	Message newMessage(String type, String address);

	void send(Message msg) throws IOException, InterruptedIOException;

	Message receive() throws IOException, InterruptedIOException;

	void setMessageListener(MessageListener l) throws IOException;

	int numberOfSegments(Message msg);
}

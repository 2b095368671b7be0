// Stand-in for the JSR-120 (WMA 1.1) interface javax.wireless.messaging.MessageListener.
package javax.wireless.messaging;

public interface MessageListener {
	void notifyIncomingMessage(MessageConnection conn);
}

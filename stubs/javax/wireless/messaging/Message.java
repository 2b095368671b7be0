// Stand-in for the JSR-120 (WMA 1.1) interface javax.wireless.messaging.Message.
package javax.wireless.messaging;

public interface Message {
	String getAddress();

	void setAddress(String addr);

	java.util.Date getTimestamp();
}

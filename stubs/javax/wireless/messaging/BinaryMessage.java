// Stand-in for the JSR-120 (WMA 1.1) interface javax.wireless.messaging.BinaryMessage.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
	byte[] getPayloadData();

	void setPayloadData(byte[] data);
}

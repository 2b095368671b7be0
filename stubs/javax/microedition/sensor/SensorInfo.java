// Stand-in for the JSR-256 interface javax.microedition.sensor.SensorInfo (members used only).
package javax.microedition.sensor;

public interface SensorInfo {
	int CONN_EMBEDDED = 1;

	ChannelInfo[] getChannelInfos();

	int getConnectionType();

	String getContextType();

	String getDescription();

	int getMaxBufferSize();

	String getModel();

	Object getProperty(String name);

	String[] getPropertyNames();

	String getQuantity();

	String getUrl();

	boolean isAvailabilityPushSupported();

	boolean isAvailable();

	boolean isConditionPushSupported();
}

// Stand-in for the JSR-256 interface javax.microedition.sensor.SensorConnection (members used only).
package javax.microedition.sensor;

public interface SensorConnection extends javax.microedition.io.Connection {
	void setDataListener(DataListener listener, int bufferSize);

	void removeDataListener();
}

// Stand-in for the JSR-256 interface javax.microedition.sensor.DataListener.
package javax.microedition.sensor;

public interface DataListener {
	void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}

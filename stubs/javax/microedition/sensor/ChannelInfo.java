// Stand-in for the JSR-256 interface javax.microedition.sensor.ChannelInfo (members used only).
package javax.microedition.sensor;

public interface ChannelInfo {
	int TYPE_INT = 2;

	float getAccuracy();

	int getDataType();

	MeasurementRange[] getMeasurementRanges();

	String getName();

	int getScale();

	Unit getUnit();
}

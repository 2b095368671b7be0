// Stand-in for the JSR-256 interface javax.microedition.sensor.Data (members used only).
package javax.microedition.sensor;

public interface Data {
	ChannelInfo getChannelInfo();

	int[] getIntValues();
}

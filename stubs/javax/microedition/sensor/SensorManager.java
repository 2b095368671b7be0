// Stand-in for the JSR-256 class javax.microedition.sensor.SensorManager: knows one
// accelerometer (org.microemu.cldc.sensor.AccelInfo).
package javax.microedition.sensor;

import org.microemu.cldc.sensor.AccelInfo;

public final class SensorManager {
	private SensorManager() {
	}

	/** null quantity or contextType matches any. */
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		SensorInfo s = AccelInfo.INSTANCE;
		if ((quantity == null || quantity.equals(s.getQuantity()))
				&& (contextType == null || contextType.equals(s.getContextType()))) {
			return new SensorInfo[] { s };
		}
		return new SensorInfo[0];
	}
}

// Stand-in JSR-256 SensorInfo of the one stand-in accelerometer: quantity "acceleration",
// context "user", channels axis_x/axis_y/axis_z as ints, scale -3 of unit g (1000 = 1 g).
package org.microemu.cldc.sensor;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.SensorInfo;

public final class AccelInfo implements SensorInfo {
	public static final AccelInfo INSTANCE = new AccelInfo();

	static final Channel[] CHANNELS = { new Channel("axis_x"), new Channel("axis_y"), new Channel("axis_z") };

	private AccelInfo() {
	}

	public ChannelInfo[] getChannelInfos() {
		return CHANNELS.clone();
	}

	public int getConnectionType() {
		return CONN_EMBEDDED;
	}

	public String getContextType() {
		return "user";
	}

	public String getDescription() {
		return "stand-in accelerometer (system property tilt)";
	}

	public int getMaxBufferSize() {
		return 1;
	}

	public String getModel() {
		return "stand-in";
	}

	public Object getProperty(String name) {
		return null;
	}

	public String[] getPropertyNames() {
		return new String[0];
	}

	public String getQuantity() {
		return "acceleration";
	}

	public String getUrl() {
		return "sensor:acceleration;contextType=user;model=stand-in";
	}

	public boolean isAvailabilityPushSupported() {
		return false;
	}

	public boolean isAvailable() {
		return true;
	}

	public boolean isConditionPushSupported() {
		return false;
	}
}

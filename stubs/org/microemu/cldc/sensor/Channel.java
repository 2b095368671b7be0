// Stand-in JSR-256 ChannelInfo of one accelerometer axis: int data, scale -3 of unit g.
package org.microemu.cldc.sensor;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.MeasurementRange;
import javax.microedition.sensor.Unit;

final class Channel implements ChannelInfo {
	private final String name;

	Channel(String name) {
		this.name = name;
	}

	public float getAccuracy() {
		return 0;
	}

	public int getDataType() {
		return TYPE_INT;
	}

	public MeasurementRange[] getMeasurementRanges() {
		// Fixed single range: with scale -3, ints from -4000 to 4000 mean -4 g to 4 g.
		return new MeasurementRange[] { new MeasurementRange(-4000, 4000, 1) };
	}

	public String getName() {
		return name;
	}

	public int getScale() {
		return -3;
	}

	public Unit getUnit() {
		return Unit.getUnit("g");
	}
}

// Stand-in JSR-256 Data: one int sample of one channel.
package org.microemu.cldc.sensor;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;

final class Sample implements Data {
	private final ChannelInfo channel;
	private final int value;

	Sample(ChannelInfo channel, int value) {
		this.channel = channel;
		this.value = value;
	}

	public ChannelInfo getChannelInfo() {
		return channel;
	}

	public int[] getIntValues() {
		return new int[] { value };
	}
}

// Stand-in for a JSR-120 TextMessage implementation (plain fields, no segmentation).
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

class SmsText implements TextMessage {
	private String address;
	private String text;
	private Date time;

	SmsText(String address, String text, Date time) {
		this.address = address;
		this.text = text;
		this.time = time;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String addr) {
		address = addr;
	}

	public Date getTimestamp() {
		return time;
	}

	public String getPayloadText() {
		return text;
	}

	public void setPayloadText(String data) {
		text = data;
	}
}

package com.norbelio.pas.client;

import java.util.TimerTask;

/**
 * The resend timer task: each run counts one more attempt and runs the client again.
 */
class TTask extends TimerTask {

	private PASClient client;

	TTask(PASClient client) {
		this.client = client;
	}

	public void run() {
		client.resendAttempt++;
		client.run();
	}
}

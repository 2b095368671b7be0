/*
 * Loads resources on its own thread and reports through its public fields. Mode 0 converts tables
 * and loads packs, labels, graphics, audio and the menu handler; every mode then applies
 * HG.configureState, sets up the buffer, menu table and clock and sets progress to 100.
 */
package unnamed;

import hg.HG;

public final class InitThread extends Thread {

	public int mode;
	public int extraId;
	public int result;
	public int progress = 0;

	public InitThread(int mode, int extraId, int result) {
		this.mode = mode;
		this.extraId = extraId;
		this.result = result;
	}

	public final void run() {
		try {

			switch (mode) {

			case 0:
				HG.convertTables();
				Utils.initialize();
				Utils.loadPack("/gt");
				Utils.loadPack("/c");
				Utils.loadPack("/f");

				HG.inited = true;
				HG.loadLabels();
				Utils.loadGraphics();
				Utils.loadAudio();
				Menu.loadHandler();
				break;
			}

			int command;
			// A return of -1 keeps the result passed to the constructor.
			if ((command = HG.configureState(mode)) != -1) {
				result = command;
			}
			Utils.setReady(true);
			Utils.createBuffer();
			Menu.loadMenuTable();
			Utils.resetClock();
			progress = 100;
			HG.sleep(200L);
			System.gc();
			return;

		} catch (Throwable e) {
			// Any failure leaves progress unchanged and sets result to -1.
			result = -1;
			return;
		}
	}
}

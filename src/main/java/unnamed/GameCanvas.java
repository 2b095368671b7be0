/*
 * Full-screen canvas that hands painting and key presses and releases to HG. When hidden it pauses
 * through HG.instance, and when shown or resized it passes the current size to HG.
 */
package unnamed;

import hg.HG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

	public GameCanvas() {
		setFullScreenMode(true);
	}

	protected final void paint(Graphics g) {
		HG.paint(g);
	}

	protected final void keyPressed(int keyCode) {
		HG.onKey(keyCode, true);
	}

	protected final void keyReleased(int keyCode) {
		HG.onKey(keyCode, false);
	}

	protected final void hideNotify() {
		HG.instance.pauseApp();
	}

	protected final void showNotify() {
		HG.setScreenSize(getWidth(), getHeight());
	}

	protected final void sizeChanged(int w, int h) {
		HG.setScreenSize(w, h);
	}

}

package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Unactivated, the full-version menu's left key (action 3) offers the activation, then runs the poker demo. */
public class DemoTest {

	@Test
	public void fullVersionLeftKeyOffersActivationThenRunsPokerDemo() throws Exception {
		Emulator.startToMenu();
		// The command behind the help menu's "Full version" button.
		Emulator.call("hg.HG", "handleCommand", 0x4000 | 35, 0);
		Emulator.waitFor(() -> Emulator.sceneState() == 35);
		assertEquals(3, Emulator.get(Emulator.currentScene(), "leftKey"));

		final Displayable canvas = Emulator.current();
		Emulator.pressToLeaveTheCanvas(Emulator.SOFT_LEFT);
		assertEquals("Activate", Emulator.current().getTitle());
		Emulator.command("Cancel");

		Emulator.waitFor(() -> Emulator.current() == canvas && ((Boolean) Emulator.get("hg.HG", "paused")).booleanValue());
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(() -> (((Integer) Emulator.get("hg.HG", "stage")).intValue() & 0xf00) == 0x200
				&& ((Integer) Emulator.get("hg.HG", "state")).intValue() == 0);
		assertFalse(((Boolean) Emulator.get("unnamed.Utils", "compactLayout")).booleanValue());
	}
}

package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Unactivated, the full-version menu's left key (action 3) offers the activation, then runs the poker demo. */
public class DemoTest {

	@Test
	public void fullVersionLeftKeyOffersActivationThenRunsPokerDemo() throws Exception {
		Emulator.startToMenu();
		// The command behind the help menu's "Full version" button.
		Emulator.call("hg.HG", "handleCommand", 0x4000 | 35, 0);
		Emulator.waitFor(() -> Emulator.sceneState() == 35);
		assertEquals(3, Emulator.field(Emulator.type("unnamed.Menu"), "leftKey").get(Emulator.call("hg.HG", "currentScene")));

		final Displayable canvas = current();
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.SOFT_LEFT);
		Emulator.waitFor(() -> current() != canvas);
		assertEquals("Activate", current().getTitle());
		command("Cancel");

		Emulator.waitFor(() -> current() == canvas && ((Boolean) Emulator.get("hg.HG", "paused")).booleanValue());
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(() -> (((Integer) Emulator.get("hg.HG", "stage")).intValue() & 0xf00) == 0x200
				&& ((Integer) Emulator.get("hg.HG", "state")).intValue() == 0);
		assertFalse(((Boolean) Emulator.get("unnamed.Utils", "compactLayout")).booleanValue());
	}

	private static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** Fires the command with this label on the current screen and waits for the next one. */
	private static void command(String label) throws Exception {
		final Displayable d = current();
		for (Object c : (Vector) Emulator.invoke(d.getClass(), d, "getCommands")) {
			if (((Command) c).getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, d);
				Emulator.waitFor(() -> current() != d);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}
}

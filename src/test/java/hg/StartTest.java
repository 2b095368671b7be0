package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

	@Test
	public void startReachesEntryMenuWithTexts() throws Exception {
		Emulator.startToMenu();
		// The licence flag follows the activation client, which reports not activated.
		Object pas = Emulator.activationClient();
		assertEquals(Boolean.FALSE, Emulator.call(pas, "productIsActivated"));
		assertFalse(((Boolean) Emulator.get("unnamed.Utils", "compactLayout")).booleanValue());
		assertEquals(46, Emulator.sceneState());
		assertEquals("Loading...", Emulator.text(267));
		// The client read /config and the label file and made its record store: not started.
		assertEquals(Boolean.TRUE, Emulator.get(pas, "validJAD"));
		assertEquals(8001, Emulator.clientStatus());
	}
}

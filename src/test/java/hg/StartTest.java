package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

	@Test
	public void startReachesEntryMenuWithTexts() throws Exception {
		Emulator.startToMenu();
		// The licence flag follows the activation client, which reports not activated.
		Object pas = Emulator.get("hg.HG", "pas");
		assertEquals(Boolean.FALSE, Emulator.invoke(pas.getClass(), pas, "productIsActivated"));
		assertFalse(((Boolean) Emulator.get("unnamed.Utils", "compactLayout")).booleanValue());
		assertEquals(46, Emulator.sceneState());
		assertEquals("Loading...", Emulator.call("unnamed.Utils", "getString", 267));
		// The client read /config and the label file and made its record store: not started.
		assertEquals(Boolean.TRUE, Emulator.field(pas.getClass(), "validJAD").get(pas));
		assertEquals(8001, Emulator.invoke(pas.getClass(), pas, "pasClientStatus"));
	}
}

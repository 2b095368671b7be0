package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * What the client does with a bad /config. The emulator reads a copy of the shipped /config, put
 * ahead of the program's own on --appclasspath; each test changes the copy. The second test ends the
 * program, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigTest {

	@BeforeClass
	public static void start() throws Exception {
		String[] lines = Emulator.shippedConfig();
		lines[0] = "HGDEMO1"; // the PID must have 8 characters
		Emulator.launchWithConfig(lines);
	}

	@Test
	public void invalidConfigStartsWithAnInvalidClientAndNoRecordStore() throws Exception {
		Emulator.waitFor(() -> ((Integer) Emulator.get("hg.HG", "state")).intValue() == 8);
		Object pas = Emulator.activationClient();
		assertEquals("HGDEMO1", ((String[]) Emulator.get(pas, "PASConfig"))[0]);
		assertFalse(((Boolean) Emulator.get(pas, "validJAD")).booleanValue());
		assertFalse(((Boolean) Emulator.call("com.norbelio.pas.client.PASClient", "rsIsExist", "PARECORD")).booleanValue());
		assertFalse(((Boolean) Emulator.call(pas, "productIsActivated")).booleanValue());
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.sceneState() == 46);
	}

	@Test
	public void shortConfigAbortsTheStart() throws Exception {
		String[] lines = Emulator.shippedConfig();
		String[] shorter = new String[24]; // line 25, the first-restart flag, is read outside any try
		System.arraycopy(lines, 0, shorter, 0, 24);
		Emulator.writeConfigCopy(shorter);
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Emulator.call(before, "destroyApp", Boolean.FALSE);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);

		Class hg = Class.forName("hg.HG", false, MIDletResourceLoader.classLoader);
		assertTrue(hg != before.getClass());
		Object pas = field(hg, "pas");
		assertNotNull("the client was created", pas);
		assertEquals(24, ((String[]) Emulator.get(pas, "PASConfig")).length);
		Thread.sleep(500);
		assertEquals("no frame ran", 0, field(hg, "ticks"));
		assertFalse("the MIDlet is not running", hg.isInstance(MIDletBridge.getCurrentMIDlet()));
	}

	private static Object field(Class c, String name) throws Exception {
		Field f = Emulator.field(c, name);
		return f.get(null);
	}
}

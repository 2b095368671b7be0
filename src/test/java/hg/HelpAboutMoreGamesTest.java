/*
 * Drives the MIDlet through Emulator's key helpers from a main menu opened once for the class,
 * checking menu states and the texts of menu items. Both tests share that one session, so each
 * starts from main menu 0 and ends there again. The More games test swaps MIDletBridge's emulator
 * for a proxy that records platformRequest calls, and restores the real one in a finally block.
 */
package hg;

import static hg.Emulator.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** From the main menu: Help with the game rules, the key help (menu 4), About (menu 39) and More games. */
public class HelpAboutMoreGamesTest {

	@BeforeClass
	public static void startToMainMenu() throws Exception {
		Emulator.startToMainMenu();
	}

	@Test
	public void helpShowsRulesKeyHelpAndVersion() throws Exception {
		select(7);
		key(FIRE);
		assertEquals(3, sceneState());
		List<String> rules = new ArrayList<String>();
		// Text ids 460 to 464 must match the help screen's lines in this order.
		for (int id = 460; id <= 464; id++) {
			rules.add(text(id));
		}
		assertEquals(rules, lines());
		assertEquals("Pick your dice, then tilt the phone or press 1-9 to throw.", rules.get(4));

		key(FIRE);
		assertEquals(4, sceneState());
		assertEquals(Arrays.asList("Up, 2: Move", "Down, 8: Move", "Fire, 5: Select or throw", "Right soft key: Menu",
				"0: Pause", "1: Throw up-left", "2: Throw up", "3: Throw up-right", "4: Throw left", "5: Shake",
				"6: Throw right", "7: Throw down-left", "8: Throw down", "9: Throw down-right"), lines());

		// Soft right leaves the key help, and item 1 of the menu then shown opens About, menu 39.
		key(SOFT_RIGHT);
		select(1);
		key(FIRE);
		assertEquals(39, sceneState());
		String version = null;
		for (String line : Files.readAllLines(new File("src/main/resources/HG.jad").toPath())) {
			if (line.startsWith("MIDlet-Version:")) {
				// "MIDlet-Version:" is 15 characters long, so the substring is the value after the
				// key.
				version = line.substring(15).trim();
			}
		}
		assertEquals(Arrays.asList("HG dice games", "v" + version), lines());
		assertEquals("v1.0.0", "v" + version);
		key(SOFT_RIGHT);
		// The second soft right brings the test back to main menu 0, which the other test needs.
		key(SOFT_RIGHT);
		assertEquals(0, sceneState());
	}

	@Test
	public void moreGamesOpensTheAddressOfConfigLine8() throws Exception {
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		final List<Object> requests = new ArrayList<Object>();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
					// Only platformRequest is caught and recorded; every other call goes on to the
					// real emulator.
					if (method.getName().equals("platformRequest")) {
						requests.add(args[0]);
						return Boolean.FALSE;
					}
					return method.invoke(emulator, args);
				}));
		try {
			select(2);
			assertEquals("More games", text(item(2)[3]));
			key(FIRE);
		} finally {
			MIDletBridge.setMicroEmulator(emulator);
		}
		assertEquals(Arrays.asList(shippedConfig()[7]), requests);
		assertEquals("http://localhost/", requests.get(0));
		assertEquals(0, sceneState());
	}

	/** The lines the current menu shows for its text items (101 and 103), blank lines left out. */
	private static List<String> lines() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < itemCount(); i++) {
			if (item(i)[0] == 101 || item(i)[0] == 103) {
				StringBuilder b = new StringBuilder();
				// Each text item's lines are joined with spaces and trimmed into one string.
				for (String line : (String[]) call(currentScene(), "getItemText", i)) {
					b.append(line).append(' ');
				}
				lines.add(b.toString().trim());
			}
		}
		return lines;
	}
}

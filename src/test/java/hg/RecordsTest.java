package hg;

import static hg.Emulator.*;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The records menu 20 from record 2: written when a match ends (menus 42 and 41), read back after a
 * restart, cleared by its left key (action 13). The tests share one emulator and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {

	private static final List<String> NONE = Arrays.asList("Higher or Lower", "No record yet", "Poker Dice",
			"No record yet", "Dice Race", "No record yet", "Shape Match", "No record yet");

	@BeforeClass
	public static void startToMainMenu() throws Exception {
		Emulator.startToMainMenu();
	}

	@Test
	public void a_withoutRecordEachGameHasNone() throws Exception {
		openRecords();
		assertEquals(NONE, texts());
		assertEquals(-1, leftKey()); // nothing to clear
		key(SOFT_RIGHT);
		assertEquals(0, sceneState());
	}

	@Test
	public void b_recordsOfAMatchAreSavedShownAndKeptAfterRestartThenCleared() throws Exception {
		// A match in the dice roller; at its end the game leaves its records and opens menu 42.
		rollDice();
		set("hg.HG", "slot2Kind", 25);
		set("hg.HG", "slot2Name", "Eve");
		set("hg.HG", "slot3Kind", 2);
		set("hg.HG", "slot3Name", "Hugh");
		set("hg.HG", "slot3Name2", "1-3-5");
		set("hg.HG", "slot4Kind", 40);
		set("hg.HG", "slot4Name", "Hardy");
		call("hg.HG", "openScene", 42);
		assertEquals(42, sceneState());
		DataInputStream record = (DataInputStream) call("unnamed.Utils", "openReader", 2);
		assertEquals(0, record.readInt());
		assertEquals(0, record.readInt());
		assertEquals(25, record.readInt());
		assertEquals("Eve", record.readUTF());
		assertEquals(2, record.readInt());
		assertEquals("Hugh", record.readUTF());
		assertEquals("1-3-5", record.readUTF());
		assertEquals(40, record.readInt());
		assertEquals("Hardy", record.readUTF());
		for (int i = 5; i < 8; i++) {
			assertEquals(0, record.readInt());
		}
		assertEquals(-1, record.read());

		restart();
		toEntryMenu();
		toMainMenu();
		rollDice();
		call("hg.HG", "openScene", 42);
		select(2);
		key(FIRE);
		assertEquals(41, sceneState());
		key(FIRE);
		assertEquals(20, sceneState());
		assertEquals(Arrays.asList("Higher or Lower", "No record yet", "Poker Dice", "Biggest pot won", "Eve (25)",
				"Best losing hand", "Hugh (1-3-5)", "Dice Race", "Best turn score", "Hardy (40)", "Shape Match",
				"No record yet"), texts());

		key(SOFT_LEFT);
		assertEquals(20, sceneState());
		assertEquals(NONE, texts());
		assertEquals(-1, leftKey());
		record = (DataInputStream) call("unnamed.Utils", "openReader", 2);
		for (int i = 0; i < 8; i++) {
			assertEquals(0, record.readInt());
		}
		assertEquals(-1, record.read());
	}

	@Test
	public void c_cutRecordLeavesNoPartOfIt() throws Exception {
		DataOutputStream data = (DataOutputStream) call("unnamed.Utils", "openWriter", 2);
		data.writeInt(7); // a kind without its name
		call("unnamed.Utils", "commitRecords");
		set("hg.HG", "slot6Kind", 3);
		call("hg.HG", "loadSlots");
		assertEquals(0, get("hg.HG", "slot0Kind"));
		assertEquals(0, get("hg.HG", "slot6Kind"));
	}

	/**
	 * Main menu: the dice roller with one D4 until the throw is over (stage 0xd03, which no longer
	 * changes by itself). The left soft key ends a throw the stand-in sensor has not ended.
	 */
	private static void rollDice() throws Exception {
		startDiceRollerWithOneD4();
		for (int i = 0; i < 10 && (Integer) get("hg.HG", "stage") != 0xd03; i++) {
			key(SOFT_LEFT);
			frames(5);
		}
		assertEquals(0xd03, get("hg.HG", "stage"));
	}

	private static void openRecords() throws Exception {
		select(6);
		key(FIRE);
		assertEquals(20, sceneState());
	}

	/** The texts of menu 20's rows, spacers left out. */
	private static List<String> texts() throws Exception {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < itemCount(); i++) {
			if (item(i)[0] == 101) {
				texts.add(text(item(i)[3]));
			}
		}
		return texts;
	}

	private static int leftKey() throws Exception {
		return (Integer) get(currentScene(), "leftKey");
	}
}

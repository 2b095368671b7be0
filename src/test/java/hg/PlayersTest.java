package hg;

import static hg.Emulator.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Who plays (menu 5), the names (menu 6) and the name editor (menu 7, action 16) on the keys, with
 * record 1. The tests share one emulator and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayersTest {

	@BeforeClass
	public static void startToMainMenu() throws Exception {
		Emulator.startToMainMenu();
	}

	@Test
	public void a_withoutRecordTheDefaultNamesAllPlay() throws Exception {
		assertArrayEquals(new String[] {"Hugh", "Eve", "Hardy", "Madd"}, names());
		assertArrayEquals(new int[] {0, 1, 2, 3}, ranks());
	}

	@Test
	public void b_rankAndNameEditedAreSavedAndReadBackAfterRestart() throws Exception {
		select(3);
		key(FIRE);
		assertEquals(5, sceneState());
		select(4);
		key(RIGHT);
		key(RIGHT); // player 2: hard computer, then not playing
		select(1);
		key(FIRE); // Continue saves and shows the names of those who play
		assertEquals(6, sceneState());
		assertArrayEquals(new int[] {0, 1, 3}, nameRows());
		select(3);
		key(FIRE);
		assertEquals(7, sceneState());
		assertEquals(2, get("hg.HG", "nameCursor")); // on the last letter of "Eve"
		key(UP); // e -> d
		key(RIGHT);
		key(DOWN);
		key(DOWN); // blank -> A -> B
		key(SOFT_LEFT);
		assertEquals(6, sceneState());
		assertArrayEquals(new String[] {"Hugh", "EvdB", "Hardy", "Madd"}, names());

		DataInputStream record = (DataInputStream) call("unnamed.Utils", "openReader", 1);
		for (String name : new String[] {"Hugh", "EvdB", "Hardy", "Madd"}) {
			assertEquals(name, record.readUTF());
			record.readInt();
		}
		assertEquals(-1, record.read());

		restart();
		waitFor(() -> ((Integer) get("hg.HG", "state")).intValue() == 8); // loaded
		assertArrayEquals(new String[] {"Hugh", "EvdB", "Hardy", "Madd"}, names());
		assertArrayEquals(new int[] {0, 1, -1, 3}, ranks());
	}

	@Test
	public void c_blankNameFallsBackToTheDefault() throws Exception {
		key(FIRE);
		toMainMenu();
		select(3);
		key(FIRE);
		select(1);
		key(FIRE);
		select(3);
		key(FIRE);
		assertEquals(7, sceneState());
		// Every letter turned to the blank at the start of the alphabet.
		java.util.Arrays.fill((int[]) get("hg.HG", "nameChars"), 0);
		key(SOFT_LEFT);
		assertEquals(6, sceneState());
		assertEquals("Eve", names()[1]);
	}

	@Test
	public void d_continueNeedsAPlayerAndAnother() throws Exception {
		key(SOFT_RIGHT);
		assertEquals(5, sceneState());
		select(2);
		key(RIGHT); // player 0 becomes a computer: nobody plays by hand
		select(1);
		key(FIRE);
		assertEquals(5, sceneState());
		select(2);
		key(LEFT);
		select(1);
		key(FIRE);
		assertEquals(6, sceneState());
	}

	private static String[] names() throws Exception {
		return (String[]) get("hg.HG", "playerNames");
	}

	private static int[] ranks() throws Exception {
		return (int[]) get("hg.HG", "playerRanks");
	}

	/** The players of the name rows (206) in menu 6. */
	private static int[] nameRows() throws Exception {
		int n = itemCount();
		int[] players = new int[n - 2];
		for (int i = 2; i < n; i++) {
			int[] item = item(i);
			assertEquals(206, item[0]);
			players[i - 2] = item[3];
		}
		return players;
	}
}

package hg;

import static hg.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;



import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dice roller 0xd00 (unnamed.GameScene). The program offers it without activation, so it is
 * reached by keys from the entry menu.
 */
public class DiceRollerTest {

	private static final long SEED = 1;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startToMenu();
	}

	/**
	 * Not activated, "Play demo" leads to the main menu, whose game list keeps the four games
	 * disabled while the dice roller stays open. By keys: Options, throw by keys; Dice roller, two
	 * D4 and one D6 on the counters of menu 10; Roll (action 6) loads stage 0xd01. A seeded throw
	 * with key 5 in stage 0xd02 brings the chosen dice to rest in stage 0xd03.
	 */
	@Test
	public void rollsTheChosenDiceFromTheMainMenuByKeys() throws Exception {
		toMainMenu();
		select(65544, true); // Play, not activated
		waitScene(8);
		int disabled = 0;
		for (int[] item : items()) {
			disabled += item[0] == 201 && (item[2] & 1) != 0 ? 1 : 0;
		}
		assertEquals(4, disabled);
		Emulator.key(Emulator.SOFT_RIGHT);
		waitScene(0);
		select(403, true); // Options
		waitScene(19);
		select(452, true); // throw by keys
		Emulator.key(Emulator.SOFT_LEFT); // save
		waitScene(0);
		select(402, true); // Dice roller
		waitScene(10);
		clearCounters();
		select(343, false); // D4
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		select(344, false); // D6
		Emulator.key(Emulator.RIGHT);
		select(441, false); // Roll
		final boolean[] thrown = new boolean[1];
		drive(SEED, new Step() {
			int frame, entered;

			public boolean next() throws Throwable {
				if (++frame == 1) {
					press(Emulator.FIRE);
				}
				if (hg("stage") != 0xd02 || hg("transition") != 0) {
					entered = frame;
				} else if (frame - entered == 5) {
					press('5');
					thrown[0] = true;
				}
				return !(thrown[0] && hg("stage") == 0xd03 && atRest());
			}
		}, 30);
		Object[] dice = (Object[]) Emulator.get("unnamed.GameScene", "sprites");
		assertEquals(3, dice.length);
		int d4 = 0;
		for (Object die : dice) {
			int kind = ((Integer) get(die, "kind")).intValue();
			int face = ((Integer) get(die, "frame")).intValue();
			d4 += kind == 4 ? 1 : 0;
			assertTrue(kind + ": " + face, kind == 4 || kind == 6);
			assertTrue(kind + ": " + face, face >= 0 && face < kind);
		}
		assertEquals(2, d4);
		assertEquals(Boolean.FALSE, Emulator.get("unnamed.TiltSensor", "enabled"));
	}

	/**
	 * The counters of menu 10 add their dice to the total each time the menu is laid out, and
	 * leaving the main menu clears the total. So the total equals the counters whenever the menu
	 * opens, after going back as after a roll, and with every counter at 0 "Roll" is disabled.
	 */
	@Test
	public void theCountersTotalStaysRightWhenTheMenuOpensAgain() throws Exception {
		toMainMenu();
		select(402, true);
		waitScene(10);
		assertEquals(counted(), hg("diceCount"));
		select(343, false);
		Emulator.key(Emulator.RIGHT);
		assertEquals(counted(), hg("diceCount"));
		Emulator.key(Emulator.SOFT_RIGHT); // back
		waitScene(0);
		select(402, true);
		waitScene(10);
		assertEquals(counted(), hg("diceCount"));
		select(441, true); // Roll
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return hg("stage") == 0xd02 && hg("state") == 0;
			}
		});
		toMainMenu();
		select(402, true);
		waitScene(10);
		assertEquals(counted(), hg("diceCount"));
		clearCounters();
		assertEquals(0, hg("diceCount"));
		assertEquals(1, items()[findItem(441)][2] & 1);
	}

	/** From the entry menu through "Play demo" and the sound question, from a roll by quitting. */
	private static void toMainMenu() throws Exception {
		if (sceneState() == 46) {
			select(467, true);
			waitScene(18);
			select(408, true);
		} else if (sceneState() == -1) {
			Emulator.key(Emulator.SOFT_RIGHT);
			waitScene(17);
			select(443, true); // Main menu
			waitScene(40);
			select(408, true); // Yes
		}
		for (int i = 0; i < 5 && sceneState() != 0; i++) {
			Emulator.key(Emulator.SOFT_RIGHT); // back
		}
		waitScene(0);
	}

	/** Sets every counter of menu 10 back to 0 with the left key. */
	private static void clearCounters() throws Exception {
		int[][] items = items();
		for (int i = 0; i < items.length; i++) {
			if (items[i][0] == 208 && items[i][6] > 0) {
				select(items[i][3], false);
				for (int n = items[i][6]; n > 0; n--) {
					Emulator.key(Emulator.LEFT);
				}
			}
		}
	}

	private static int counted() throws Exception {
		int n = 0;
		for (int[] item : items()) {
			n += item[0] == 208 ? item[6] : 0;
		}
		return n;
	}

	private static boolean atRest() throws Exception {
		for (Object die : (Object[]) Emulator.get("unnamed.GameScene", "sprites")) {
			if (((Integer) get(die, "velX")).intValue() != 0 || ((Integer) get(die, "velY")).intValue() != 0) {
				return false;
			}
		}
		return true;
	}
}

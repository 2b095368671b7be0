package hg;

import static hg.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game 0x300, the push-your-luck race (unnamed.GameLogic). It is behind the licence check, so it
 * is started with HG's own menu actions, as the game list would start it.
 */
public class RaceTest {

	private static final long SEED = 17;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startToMenu();
	}

	/**
	 * Menu route a23 → m13 → a18 → m15 → a20 → m14 → a22 → m9 → a17: target 30, random bust face,
	 * no careful finish, four dice, one human and one computer. The human throws with key 5 and
	 * banks from 12 points on; the computer plays by its own rule. The seeded match ends with a
	 * winner, and menu 42 saves the human's records.
	 */
	@Test
	public void playsToAWinnerAndSavesTheRecords() throws Exception {
		final int[] expected = new int[2]; // the human's best kept turn (slot 4), lost turns (slot 5)
		final Object[] human = new Object[1];
		new PlayThrough(780) {
			protected void route() throws Throwable {
				RaceTest.route(4);
			}

			protected void entered(int stage) throws Throwable {
				Object player = Emulator.get("unnamed.GameLogic", "currentPlayer");
				if (stage == 770) {
					human[0] = player;
				} else if ((stage == 778 || stage == 779) && player == human[0]) {
					if (((Boolean) Emulator.get("unnamed.GameLogic", "playerTurn")).booleanValue()) {
						expected[0] = Math.max(expected[0], pending());
					} else {
						expected[1]++;
					}
				}
			}

			protected int key(int stage) throws Throwable {
				if (stage == 770 || stage == 778 || stage == 779 || stage == 780
						|| stage == 771 && hg("ticks") - hg("lastCommandTick") > 1000) {
					return Emulator.FIRE;
				} else if (stage == 772 && lastKey < entered) {
					return '5';
				} else if (stage == 775 && hg("sceneTop") >= 0) {
					// The dialog offers "throw again" (action 29) first and "bank" (action 30) second.
					Object menu = ((Object[]) Emulator.get("hg.HG", "scenes"))[0];
					int[] item = ((int[][]) get(menu, "items"))[((Integer) get(menu, "selected")).intValue()];
					return pending() >= 12 && item[4] == 29 ? Emulator.DOWN : Emulator.FIRE;
				}
				return 0;
			}
		}.play(SEED, "unnamed.GameLogic", "currentPlayer", 30, 770, 771, 772, 775, 773, 778, 779, 780);
		assertTrue("the human banked and lost a turn", expected[0] > 0 && expected[1] > 0);
		assertEquals(expected[0], Emulator.get("hg.HG", "slot4Kind"));
		assertEquals(expected[1], Emulator.get("hg.HG", "slot5Kind"));
		assertEquals(get(human[0], "label"), Emulator.get("hg.HG", "slot4Name"));
		assertEquals(get(human[0], "label"), Emulator.get("hg.HG", "slot5Name"));
	}

	/**
	 * Stage 774 scores once the dice rest: every die adds its face to the total and to the turn; a
	 * die on the bust face takes back all points of the turn. The human is then asked to throw
	 * again (the turn's points carry over) or to bank.
	 */
	@Test
	public void aThrowScoresItsFacesAndTheBustFaceTakesTheTurnBack() throws Exception {
		final Object[] human = new Object[1];
		scenarios(new Step() {
			public boolean next() throws Throwable {
				human[0] = throwNow(0, 5, false, 10, 6, 0, 2); // faces 1 and 3, 6 busts
				return true;
			}
		}, new Step() {
			public boolean next() throws Throwable {
				assertEquals(14, get(human[0], "bet"));
				assertEquals(10, pending());
				assertEquals(775, hg("stage"));
				int[][] items = (int[][]) get(((Object[]) Emulator.get("hg.HG", "scenes"))[0], "items");
				assertEquals(29, items[1][4]);
				assertEquals(30, items[2][4]);
				call("hg.HG", "handleAction", 29, 0); // throw again
				assertEquals(772, hg("stage"));
				assertEquals(10, pending());
				throwNow(0, 2, false, 14, 10, 2, 4); // faces 3 and 5, 3 busts
				return true;
			}
		}, new Step() {
			public boolean next() throws Throwable {
				assertEquals(4, get(human[0], "bet"));
				assertEquals(0, pending());
				assertEquals(775, hg("stage"));
				assertEquals(-1, hg("sceneTop"));
				Object[] hand = (Object[]) get(human[0], "hand");
				for (Object die : hand) {
					assertEquals(((Integer) get(die, "frame")).intValue() == 2, get(die, "finished"));
				}
				return true;
			}
		});
	}

	/**
	 * Reaching the target wins. With the careful finish (action 21) the total must land on the
	 * target: passing it, or stopping closer than the smallest throw, busts; with face 1 busting
	 * the smallest throw is two per die, and with face 2 busting one over the dice count cannot be
	 * thrown. The computer (rank 2) throws again while its turn is below 27 points and keeps its
	 * points when it stops.
	 */
	@Test
	public void theTargetWinsTheCarefulFinishAndTheComputersChoice() throws Exception {
		final int[][] cases = {
				// player, bust face, careful, total, turn, two faces (0 is face 1); total and stage after
				{0, 5, 0, 25, 0, 2, 1, 30, 779}, // 25 + 3 + 2 reaches 30
				{0, 5, 1, 25, 0, 3, 3, 25, 775}, // 25 + 4 + 4 passes 30
				{0, 5, 1, 24, 0, 2, 2, 30, 779}, // 24 + 3 + 3 lands on 30
				{1, 5, 1, 20, 0, 3, 4, 20, 778}, // 29 leaves 1, below two dice
				{1, 0, 1, 20, 0, 1, 4, 20, 778}, // 27 leaves 3, below 2 + 2 without ones
				{1, 1, 1, 20, 0, 2, 3, 20, 778}, // 27 leaves 3, which 2 dice without twos cannot make
				{1, 1, 1, 20, 0, 2, 2, 26, 773}, // 26 leaves 4; a turn of 6 throws again
				{1, 5, 0, 22, 22, 2, 2, 28, 778}, // a turn of 28 stops and keeps its points
		};
		final Object[] player = new Object[1];
		Step[] steps = new Step[cases.length + 1];
		for (int i = 0; i <= cases.length; i++) {
			final int[] before = i > 0 ? cases[i - 1] : null;
			final int[] now = i < cases.length ? cases[i] : null;
			steps[i] = new Step() {
				public boolean next() throws Throwable {
					if (before != null) {
						String which = java.util.Arrays.toString(before);
						assertEquals(which, before[7], get(player[0], "bet"));
						assertEquals(which, before[8], hg("stage"));
					}
					if (now != null) {
						player[0] = throwNow(now[0], now[1], now[2] == 1, now[3], now[4], now[5], now[6]);
					}
					return true;
				}
			};
		}
		scenarios(steps);
	}

	/**
	 * Every 5000 ticks of play HG writes the records (record 2) without a menu: a bank that sets
	 * the human's best turn is on record within that time.
	 */
	@Test
	public void autosaveWritesTheRecordsDuringPlay() throws Exception {
		final Object[] human = new Object[1];
		final int[] saved = {-1};
		scenarios(new Step() {
			public boolean next() throws Throwable {
				call("hg.HG", "clearSlots");
				human[0] = throwNow(0, 5, false, 0, 0, 4, 4);
				return true;
			}
		}, new Step() {
			public boolean next() throws Throwable {
				assertEquals(775, hg("stage"));
				call("hg.HG", "handleAction", 30, 0); // bank the turn's 10 points
				return true;
			}
		}, new Step() {
			int start;

			public boolean next() throws Throwable {
				if (start == 0) {
					assertEquals(778, hg("stage"));
					assertEquals(10, Emulator.get("hg.HG", "slot4Kind"));
					call("unnamed.Utils", "deleteRecord", 2);
					start = hg("ticks");
				} else if (((Boolean) call("unnamed.Utils", "hasRecord", 2)).booleanValue()) {
					saved[0] = hg("ticks") - start;
					call("hg.HG", "clearSlots");
					call("hg.HG", "loadSlots");
					return true;
				}
				return hg("ticks") - start > 6000;
			}
		});
		assertTrue("saved after " + saved[0] + " ticks", saved[0] >= 0 && saved[0] <= 5020);
		assertEquals(10, Emulator.get("hg.HG", "slot4Kind"));
		assertEquals(get(human[0], "label"), Emulator.get("hg.HG", "slot4Name"));
	}

	/** Sets the menu choices as actions 23, 18, 20 and 22 do, and action 17 loads the game. */
	private static void route(int dice) throws Throwable {
		call("hg.HG", "handleAction", 23, 3);
		call("hg.HG", "handleAction", 18, 30);
		call("hg.HG", "handleAction", 20, 6);
		call("hg.HG", "handleAction", 22, 0);
		call("hg.HG", "handleAction", 17, dice);
	}

	/** Starts a two-dice race as the menus do; each step then runs as Emulator.scenarios says. */
	private static void scenarios(Step... steps) throws Exception {
		Emulator.scenarios(SEED, 770, () -> {
			Emulator.set("hg.HG", "playerRanks", new int[] {0, 2, -1, -1});
			route(2);
			return false;
		}, steps);
	}

	/**
	 * Makes panel i the player whose dice now lie still with the given faces (0 is face 1), with
	 * the bust face (6 is random), the careful finish, its total and the turn's points so far, and
	 * enters stage 774, which scores on the next frame.
	 */
	private static Object throwNow(int i, int bustFace, boolean careful, int total, int turn, int... faces)
			throws Throwable {
		Object player = ((Vector) Emulator.get("unnamed.PlayerPanel", "panels")).elementAt(i);
		Emulator.set("unnamed.GameLogic", "currentPlayer", player);
		Emulator.set("unnamed.GameLogic", "pendingScore", turn);
		Emulator.set("hg.HG", "targetScore", 30);
		Emulator.set("hg.HG", "bustFace", bustFace);
		Emulator.set("hg.HG", "carefulFinish", careful);
		set(player, "bet", total);
		Object[] hand = (Object[]) get(player, "hand");
		for (int d = 0; d < hand.length; d++) {
			set(hand[d], "frame", faces[d]);
			set(hand[d], "finished", false);
			set(hand[d], "velX", 0);
			set(hand[d], "velY", 0);
			set(hand[d], "posX", (40 + 90 * d) * 65536);
			set(hand[d], "posY", (60 + 90 * d) * 65536);
		}
		call("hg.HG", "setStage", 774);
		return player;
	}

	private static int pending() throws Exception {
		return ((Integer) Emulator.get("unnamed.GameLogic", "pendingScore")).intValue();
	}
}

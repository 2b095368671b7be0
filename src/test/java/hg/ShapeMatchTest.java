package hg;

import static hg.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Vector;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game 0x400, shape matching (unnamed.GameScreen). It is behind the licence check, so it is
 * started with HG's own menu actions, as the game list would start it.
 */
public class ShapeMatchTest {

	private static final long SEED = 4;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startToMenu();
	}

	/**
	 * Menu route a23 → m12 → a18 → m9 → a17: three points to win, three dice, one human and one
	 * computer. Each player throws (the human with key 5) and scores the shapes that match the
	 * last player's dice, or loses a die. The seeded match ends with a winner, and menu 42 saves
	 * the human's records.
	 */
	@Test
	public void playsToAWinnerAndSavesTheRecords() throws Exception {
		final int[] expected = new int[2]; // matches of the human's full hand (slot 6), of its last die (slot 7)
		final Object[] human = new Object[1];
		new PlayThrough(1037) {
			protected void route() throws Throwable {
				ShapeMatchTest.route(3);
			}

			protected void entered(int stage) throws Throwable {
				Object left = Emulator.get("unnamed.GameScreen", "turnPlayer");
				if (stage == 1026) {
					human[0] = left;
				} else if (stage == 1027 && left == human[0]
						&& ((Boolean) Emulator.get("unnamed.GameScreen", "hasMatch")).booleanValue()) {
					int dice = ((Object[]) get(left, "hand")).length;
					expected[0] += dice == 3 ? 1 : 0;
					expected[1] += dice == 1 ? 1 : 0;
				}
			}

			protected int key(int stage) throws Throwable {
				int since = hg("ticks") - hg("lastCommandTick");
				if (stage == 1026 || stage == 1029 || stage == 1033 || stage == 1035 || stage == 1036 || stage == 1037
						|| (stage == 1028 || stage == 1034) && since > 1000) {
					return Emulator.FIRE;
				} else if (stage == 1030 && lastKey < entered) {
					return '5';
				}
				return 0;
			}
		}.play(SEED, "unnamed.GameScreen", "winner", 3, 1026, 1028, 1029, 1030, 1033, 1034, 1027, 1036, 1037);
		assertTrue("the human matched", expected[0] + expected[1] > 0);
		assertEquals(expected[0], Emulator.get("hg.HG", "slot6Kind"));
		assertEquals(expected[1], Emulator.get("hg.HG", "slot7Kind"));
	}

	/**
	 * Stage 1033 counts the thrower's shapes against the last player's dice; every matching pair
	 * scores, so one shape equal to two of the other's scores two. Leaving stage 1034 adds the
	 * score, or takes the thrower's last die after a miss. Reaching the target wins (stage 1036).
	 */
	@Test
	public void everyMatchingPairScoresAndAMissCostsADie() throws Exception {
		final Object[] players = new Object[2];
		scenarios(new Step() {
			public boolean next() throws Throwable {
				players[0] = player(0);
				players[1] = player(1);
				count(players[0], 0, new int[] {2, 5, 5}, players[1], new int[] {2, 2, 5});
				assertEquals(4, get(players[0], "bet")); // 2 with two 2s, 5 and 5 with one 5 each
				assertEquals(3, ((Object[]) get(players[0], "hand")).length);
				count(players[0], 4, new int[] {0, 1, 3}, players[1], new int[] {2, 4, 5});
				assertEquals(4, get(players[0], "bet"));
				assertEquals(2, ((Object[]) get(players[0], "hand")).length);
				count(players[1], 2, new int[] {3, 3, 4}, players[0], new int[] {3, 0});
				assertEquals(4, get(players[1], "bet"));
				return true;
			}
		}, wins(players, 1));
	}

	/**
	 * A miss with the last die eliminates the thrower (stage 1035): with no human left the game
	 * is over (menu 42); otherwise the last player standing wins (stage 1036).
	 */
	@Test
	public void aMissWithTheLastDieEliminatesThePlayer() throws Exception {
		final Object[] players = new Object[2];
		scenarios(new Step() {
			public boolean next() throws Throwable {
				players[0] = player(0);
				players[1] = player(1);
				count(players[0], 0, new int[] {0}, players[1], new int[] {1, 2, 3});
				assertEquals(1035, hg("stage"));
				call("unnamed.GameScreen", "handleKey", 6);
				assertEquals(42, sceneState());
				return true;
			}
		});
		scenarios(new Step() {
			public boolean next() throws Throwable {
				players[0] = player(0);
				players[1] = player(1);
				count(players[1], 0, new int[] {0}, players[0], new int[] {1, 2, 3});
				assertEquals(1035, hg("stage"));
				call("unnamed.GameScreen", "handleKey", 6);
				assertEquals(1, ((Vector) Emulator.get("unnamed.PlayerPanel", "panels")).size());
				assertEquals(1027, hg("stage"));
				return true;
			}
		}, wins(players, 0));
	}

	/** Waits out the turn change (1200 ticks); then players[i] has won (stage 1036). */
	private static Step wins(final Object[] players, final int i) {
		return new Step() {
			public boolean next() throws Throwable {
				if (hg("stage") == 1027) {
					return false;
				}
				assertEquals(1036, hg("stage"));
				assertSame(players[i], Emulator.get("unnamed.GameScreen", "winner"));
				return true;
			}
		};
	}

	/** Sets the menu choices as actions 23 and 18 do, and action 17 loads the game. */
	private static void route(int dice) throws Throwable {
		call("hg.HG", "handleAction", 23, 4);
		call("hg.HG", "handleAction", 18, 3);
		call("hg.HG", "handleAction", 17, dice);
	}

	/** Starts a three-dice match as the menus do; each step then runs as Emulator.scenarios says. */
	private static void scenarios(Step... steps) throws Exception {
		Emulator.scenarios(SEED, 1026, () -> {
			Emulator.set("hg.HG", "playerRanks", new int[] {0, 2, -1, -1});
			route(3);
			return false;
		}, steps);
	}

	private static Object player(int i) throws Exception {
		return ((Vector) Emulator.get("unnamed.PlayerPanel", "panels")).elementAt(i);
	}

	/**
	 * The thrower, with its total and the given faces (0 is face 1), against the last player's
	 * faces: enters stage 1033 (count), 1034 (show) and, as key 5 does there, 1027 or 1035.
	 */
	private static void count(Object thrower, int total, int[] faces, Object last, int[] lastFaces) throws Throwable {
		Emulator.set("unnamed.GameScreen", "turnPlayer", thrower);
		Emulator.set("unnamed.GameScreen", "previousPlayer", last);
		set(thrower, "bet", total);
		dice(thrower, faces);
		dice(last, lastFaces);
		call("hg.HG", "setStage", 1033);
		call("hg.HG", "setStage", 1034);
		call("unnamed.GameScreen", "handleKey", 6);
	}

	/** Gives the player as many of its dice as faces, showing those faces. */
	private static void dice(Object player, int[] faces) throws Exception {
		Object[] hand = (Object[]) get(player, "hand");
		Object[] dice = (Object[]) Array.newInstance(hand.getClass().getComponentType(), faces.length);
		for (int d = 0; d < faces.length; d++) {
			dice[d] = hand[d];
			set(dice[d], "frame", faces[d]);
			set(dice[d], "finished", false);
			set(dice[d], "removed", false);
		}
		set(player, "hand", dice);
	}
}

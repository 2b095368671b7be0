package hg;

import static hg.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game 0x200, poker dice with chips (RoundScene), started behind the licence check as menu 16
 * starts it (actions 23 and 19), and as the demo (action 3).
 */
public class PokerTest {

	private static final String R = "unnamed.RoundScene";

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startToMenu();
	}

	/**
	 * A match of two rounds on the keys, with two chips each (action 19 with value 2): the human
	 * throws by key, keeps all dice, asks the hint and checks in the menu RoundScene builds; before
	 * the last betting of each round both hands are scripted (five sixes against 1-2-3-4-6), so the
	 * human takes both pots and the computer player is out.
	 */
	@Test
	public void matchIsPlayedOnTheKeysToAWinnerAndItsRecordIsSaved() throws Exception {
		startGame(new int[] {0, 1, -1, -1}, 2);
		int hint = -1;
		int scripted = 0;
		for (long end = System.currentTimeMillis() + 120000; sceneState() != 42; Thread.sleep(20)) {
			assertTrue("stuck at stage " + stage(), System.currentTimeMillis() < end);
			int state = ((Integer) Emulator.get("hg.HG", "state")).intValue();
			int stage = stage();
			if (state == 1 && stage == 518) {
				if (hint == -1) {
					Emulator.key(Emulator.UP);
					Emulator.key(Emulator.FIRE);
					hint = ((int[][]) get(currentScene(), "items"))[itemCount() - 1][3];
					Emulator.key(Emulator.UP);
					Emulator.key(Emulator.UP);
				}
				Emulator.key(Emulator.FIRE);
				continue;
			}
			if (state != 0) {
				continue;
			}
			switch (stage) {
			case 516:
				if (scripted < ((Integer) get(R, "roundCount")).intValue() && onGame(() -> {
					Object[] human = hand(panels().get(0));
					Object[] computer = hand(panels().get(1));
					boolean locked = true;
					for (int i = 0; i < 5; i++) {
						locked &= (Boolean) get(human[i], "removed") && (Boolean) get(computer[i], "removed");
					}
					if (!locked && ((Integer) get(R, "attempts")).intValue() < 3) {
						return false;
					}
					for (int i = 0; i < 5; i++) {
						set(human[i], "frame", 5);
						set(computer[i], "frame", i == 4 ? 5 : i);
					}
					return true;
				}).booleanValue()) {
					scripted++;
				}
				break;
			case 525:
				for (int i = 0; i < 5; i++) {
					Emulator.key(Emulator.FIRE);
				}
				Emulator.key(Emulator.SOFT_LEFT);
				break;
			case 514:
			case 515:
			case 517:
			case 521:
			case 523:
			case 527:
			case 529:
			case 530:
			case 532:
				Object since = Emulator.get("hg.HG", "lastCommandTick");
				Emulator.key(Emulator.FIRE);
				awaitChange(since);
			}
		}
		assertTrue("hand text", hint >= 299 && hint <= 307);
		assertEquals(2, scripted);
		Object winner = get(R, "leadingPlayer");
		assertEquals("Hugh", get(winner, "label"));
		assertEquals(4, ((Integer) get(winner, "bet")).intValue() + ((Integer) get(winner, "bonus")).intValue());
		assertEquals("Eve", get(get(R, "removedPlayer"), "label"));
		assertEquals(2, Emulator.get("hg.HG", "slot2Kind"));
		assertEquals("Hugh", Emulator.get("hg.HG", "slot2Name"));
		DataInputStream saved = (DataInputStream) call("unnamed.Utils", "openReader", 2);
		assertEquals(0, saved.readInt());
		assertEquals(0, saved.readInt());
		assertEquals(2, saved.readInt());
		assertEquals("Hugh", saved.readUTF());
	}

	/**
	 * RoundScene.evaluateHand and the hand texts: five alike, four alike, the runs 2-6 and 1-5, full
	 * house, three alike, two pairs, a pair, nothing, each above the next, the higher pair before
	 * the lower, and only kept dice counted unless all are asked for.
	 */
	@Test
	public void handsRankByTheirCategory() throws Exception {
		int[] r = onGame(() -> {
			Emulator.set("hg.HG", "playerRanks", new int[] {0, 1, -1, -1});
			call("unnamed.PlayerPanel", "initPanels", 2);
			Object[] dice = hand(panels().get(0));
			int[][] hands = {{5, 5, 5, 5, 5}, {2, 2, 4, 2, 2}, {1, 5, 3, 2, 4}, {0, 1, 2, 3, 4}, {3, 0, 3, 0, 3},
					{1, 1, 4, 5, 1}, {5, 5, 0, 0, 2}, {4, 4, 3, 3, 5}, {5, 5, 0, 1, 2}, {4, 4, 3, 2, 5},
					{0, 1, 2, 3, 5}};
			List<Integer> out = new ArrayList<Integer>();
			for (int[] h : hands) {
				faces(dice, h);
				int value = ((Integer) call(R, "evaluateHand", dice, true)).intValue();
				out.add(value);
				out.add((Integer) call(R, "scoreToTextId", value));
			}
			faces(dice, 5, 5, 0, 1, 2);
			set(dice[0], "finished", true);
			set(dice[1], "removed", true);
			out.add((Integer) call(R, "evaluateHand", dice, false));
			return out.stream().mapToInt(Integer::intValue).toArray();
		});
		int[] texts = {303, 307, 304, 305, 302, 301, 300, 300, 299, 299, 306};
		for (int i = 0; i < texts.length; i++) {
			assertEquals("hand " + i, texts[i], r[2 * i + 1]);
			if (i > 0) {
				assertTrue("hand " + (i - 1) + " above hand " + i, r[2 * (i - 1)] > r[2 * i]);
			}
		}
		assertEquals("4,4,4,1,1", 0x040000 + 4 * 4096 + 256, r[8]);
		assertEquals("1,2,3,4,6", 1 + 16 + 81 + 256 + 1296, r[20]);
		assertEquals("kept pair of sixes", 0x010000 + 6 * 4096, r[22]);
	}

	/**
	 * Betting (RoundScene.call, raise, fold, actions 25-27): a call pays the
	 * gap to the stake, capped at the chips left (all in); with the stake met it is a check; a
	 * raise lifts the stake by one and hands the turn to the other player; at the ceiling a raise
	 * is a call; a fold by the last but one player ends the round (fade to stage 527).
	 */
	@Test
	public void betsMoveChipsToThePotAndAFoldEndsTheRound() throws Exception {
		startGame(new int[] {0, 1, -1, -1}, 10);
		Object[] r = onGame(() -> {
			Object human = panels().get(0);
			Object computer = panels().get(1);
			List<Object> out = new ArrayList<Object>();
			// tricks, chips, stake, ceiling, pot, then the action
			bet(out, human, 1, 9, 3, 4, 4, "call");
			bet(out, human, 1, 1, 4, 4, 4, "call");
			bet(out, human, 3, 5, 3, 4, 4, "call");
			set(computer, "tricks", 3);
			set(computer, "bet", 7);
			bet(out, human, 3, 5, 3, 4, 4, "raise");
			out.add(get(R, "currentPlayer"));
			out.add(stage());
			bet(out, computer, 3, 7, 4, 4, 4, "raise");
			bet(out, human, 3, 5, 3, 4, 4, "fold");
			out.add(get(human, "folded"));
			out.add(Emulator.get("hg.HG", "transitionCommand"));
			out.add(human);
			out.add(computer);
			return out.toArray();
		});
		List<Object> list = Arrays.asList(r);
		assertEquals("call", "[3, 7, 3, 6, Call]", list.subList(0, 5).toString());
		assertEquals("all in", "[2, 0, 4, 5, All in]", list.subList(5, 10).toString());
		assertEquals("check", "[3, 5, 3, 4, Check]", list.subList(10, 15).toString());
		assertEquals("raise", "[4, 4, 4, 5, Raise]", list.subList(15, 20).toString());
		assertSame("then the other player", r[35], r[20]);
		assertEquals(517, r[21]);
		assertEquals("a raise at the ceiling calls", "[4, 6, 4, 5, Call]", list.subList(22, 27).toString());
		assertEquals("fold", "[3, 5, 3, 4, Fold]", list.subList(27, 32).toString());
		assertEquals(Boolean.TRUE, r[32]);
		assertEquals(0x3000 | 527, r[33]);
	}

	/** Sets up a betting turn, runs the action and notes tricks, chips, stake, pot and label. */
	private static void bet(List<Object> out, Object player, int tricks, int chips, int stake, int ceiling, int pot,
			String action) throws Exception {
		set(R, "currentPlayer", player);
		set(player, "tricks", tricks);
		set(player, "bet", chips);
		set(player, "folded", false);
		set(R, "stake", stake);
		set(R, "budgetCap", ceiling);
		set(R, "pool", pot);
		((Stack) get(R, "pendingPlayers")).removeAllElements();
		call(R, action);
		out.add(get(player, "tricks"));
		out.add(get(player, "bet"));
		out.add(get(R, "stake"));
		out.add(get(R, "pool"));
		StringBuilder label = new StringBuilder();
		for (String line : (String[]) get(player, "textLines")) {
			label.append(label.length() == 0 ? "" : " ").append(line);
		}
		out.add(label.toString());
	}

	/**
	 * RoundScene.distributeBudget: the best hand takes a layer as deep as its own stake from every
	 * player, the rest goes to the next best; a folded player's stake feeds the pot but wins
	 * nothing; a tie splits the pot, and the odd chip goes to the first tied seat after the one
	 * who opened the round.
	 */
	@Test
	public void potGoesToTheBestHandInLayers() throws Exception {
		int[] r = onGame(() -> {
			Emulator.set("hg.HG", "playerRanks", new int[] {0, 1, 2, -1});
			call("unnamed.PlayerPanel", "initPanels", 2);
			List<?> p = panels();
			List<Integer> out = new ArrayList<Integer>();
			int[] fives = {5, 5, 5, 5, 5}, pair = {3, 3, 0, 1, 2}, nothing = {0, 1, 2, 3, 5};
			pot(out, p, 2, 12, 5, new int[][] {fives, pair, nothing}, new int[] {2, 5, 5}, new boolean[3]);
			pot(out, p, 0, 9, 3, new int[][] {pair, nothing, fives}, new int[] {3, 3, 3},
					new boolean[] {false, false, true});
			pot(out, p, 2, 7, 2, new int[][] {pair, pair, nothing}, new int[] {2, 2, 2}, new boolean[3]);
			return out.stream().mapToInt(Integer::intValue).toArray();
		});
		assertEquals("side layer", "[6, 6, 0, 0]", Arrays.toString(Arrays.copyOfRange(r, 0, 4)));
		assertEquals("folded", "[9, 0, 0, 0]", Arrays.toString(Arrays.copyOfRange(r, 4, 8)));
		assertEquals("split", "[4, 3, 0, 0]", Arrays.toString(Arrays.copyOfRange(r, 8, 12)));
	}

	/** Sets hands, stakes and folds of three players, pays the pot, notes the winnings and pot. */
	private static void pot(List<Integer> out, List<?> p, int opener, int pot, int stake, int[][] hands,
			int[] tricks, boolean[] folded) throws Exception {
		for (int i = 0; i < 3; i++) {
			faces(hand(p.get(i)), hands[i]);
			set(p.get(i), "tricks", tricks[i]);
			set(p.get(i), "folded", folded[i]);
			set(p.get(i), "bonus", 0);
		}
		set(R, "turnPlayer", p.get(opener));
		set(R, "pool", pot);
		set(R, "stake", stake);
		call(R, "distributeBudget");
		for (int i = 0; i < 3; i++) {
			out.add((Integer) get(p.get(i), "bonus"));
		}
		out.add((Integer) get(R, "pool"));
	}

	/**
	 * The demo (action 3, unactivated) opens the activation screens and loads the poker game; back
	 * in the game, it is dealt menu 16's first stake, ten chips each.
	 */
	@Test
	public void demoDealsTheChips() throws Exception {
		awaitNoTransition();
		onGame(() -> {
			call("hg.HG", "handleAction", 3, 0);
			return null;
		});
		// The activation screen hides the canvas, which pauses the game; back on the canvas the
		// clock stands still, so '0' (resume) is pressed by hand until the game runs again.
		waitFor(() -> ((Boolean) Emulator.get("hg.HG", "paused")).booleanValue(), 10);
		final Object canvas = Emulator.get("hg.HG", "canvas");
		display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
		waitFor(() -> display().getCurrent() == canvas, 10);
		for (int i = 0; i < 20 && ((Boolean) Emulator.get("hg.HG", "paused")).booleanValue(); i++) {
			press('0', 100);
		}
		awaitStage(514, 20);
		for (Object panel : panels()) {
			assertEquals(10, get(panel, "bet"));
		}
		assertEquals(2, Emulator.get("hg.HG", "gameKind"));
	}

	private static void startGame(int[] ranks, int chips) throws Exception {
		Emulator.startGame(ranks, 2, 514, 19, chips);
	}

	/** Waits for the next stage or fade: setStage stamps lastCommandTick. */
	private static void awaitChange(final Object since) throws Exception {
		waitFor(() -> !since.equals(Emulator.get("hg.HG", "lastCommandTick"))
				|| ((Integer) Emulator.get("hg.HG", "state")).intValue() != 0, 20);
	}

	private static void faces(Object[] dice, int... frames) throws Exception {
		for (int i = 0; i < dice.length; i++) {
			set(dice[i], "frame", frames[i]);
			set(dice[i], "removed", false);
			set(dice[i], "finished", false);
		}
	}
}

package hg;

import static hg.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game 0x100, the higher-or-lower duel (GameScreen2 with PlayerPanel), started behind the licence
 * check as menus 11 and 9 start it (actions 23, 18 and 17).
 */
public class HigherLowerTest {

	private static final String G = "unnamed.GameScreen2";

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startToMenu();
	}

	/**
	 * One match on the keys: the opponent's dice on the table are scripted to all ones, so the
	 * human who guesses "higher" and throws by key scores whatever the dice show; one point wins
	 * (action 18 with value 1), and menu 42 saves the record.
	 */
	@Test
	public void matchIsPlayedOnTheKeysToAWinnerAndItsRecordIsSaved() throws Exception {
		startGame(new int[] {0, 1, 2, 3}, 1, 2);
		Emulator.key(Emulator.FIRE);
		awaitStage(260, 20);
		Emulator.key(Emulator.FIRE);
		awaitStage(259, 20);
		// The opponent's dice, shown while the human guesses, are all ones.
		onGame(() -> {
			for (Object die : hand(get(G, "otherPlayer"))) {
				set(die, "frame", 0);
			}
			return null;
		});
		Emulator.key(Emulator.UP);
		assertEquals(1, get(G, "guessDirection"));
		Emulator.key(Emulator.FIRE);
		awaitStage(261, 20);
		Emulator.frames(30);
		Emulator.key(Emulator.FIRE);
		awaitStage(262, 20);
		Emulator.key(Emulator.FIRE);
		awaitStage(264, 30);
		awaitStage(267, 20);
		assertEquals(2, get(G, "otherTotal"));
		assertTrue(((Integer) get(G, "playerTotal")).intValue() >= 2);
		Emulator.frames(30);
		Emulator.key(Emulator.FIRE);
		awaitStage(268, 20);
		Emulator.frames(30);
		Emulator.key(Emulator.FIRE);
		awaitStage(271, 20);
		Object winner = get(G, "winner");
		assertEquals("Hugh", get(winner, "label"));
		assertEquals(1, get(winner, "bet"));
		Emulator.frames(30);
		Emulator.key(Emulator.FIRE);
		waitFor(() -> sceneState() == 42, 10);
		assertEquals(1, Emulator.get("hg.HG", "slot0Kind"));
		assertEquals("Hugh", Emulator.get("hg.HG", "slot0Name"));
		DataInputStream saved = (DataInputStream) call("unnamed.Utils", "openReader", 2);
		assertEquals(1, saved.readInt());
		assertEquals("Hugh", saved.readUTF());
	}

	/** PlayerPanel.evaluateHand: a computer player guesses from the average of the shown dice. */
	@Test
	public void computerGuessesHigherAgainstLowDiceAndLowerAgainstHighDice() throws Exception {
		int[][] results = onGame(() -> {
			Emulator.set("hg.HG", "playerRanks", new int[] {0, 1, 2, 3});
			Emulator.set("hg.HG", "diceCount", 3);
			call("unnamed.PlayerPanel", "initPanels", 1);
			int[][] faces = {{0, 0, 0}, {1, 1, 1}, {0, 2, 4}, {1, 3, 5}, {4, 4, 4}, {5, 5, 5}};
			int[][] guesses = new int[4][faces.length];
			for (Object panel : panels()) {
				Object[] dice = hand(panel);
				for (int f = 0; f < faces.length; f++) {
					for (int i = 0; i < dice.length; i++) {
						set(dice[i], "frame", faces[f][i]);
					}
					guesses[((Integer) get(panel, "strategy")).intValue()][f] =
							((Integer) call(panel, "evaluateHand", (Object) dice)).intValue();
				}
			}
			return guesses;
		});
		// averages 10, 20, 30, 40, 50, 60; 0 marks a coin flip here
		assertEquals("human", "[0, 0, 0, 0, 0, 0]", Arrays.toString(results[0]));
		assertEquals(1, results[1][0]);
		assertEquals(1, results[1][1]);
		assertEquals(-1, results[1][4]);
		assertEquals(-1, results[1][5]);
		for (int strategy = 2; strategy <= 3; strategy++) {
			assertEquals(1, results[strategy][2]);
			assertEquals(-1, results[strategy][3]);
		}
	}

	/**
	 * GameScreen2.announceResult after recountSlots: a right guess scores a point, equal totals
	 * score a point and cost the opponent a life, a wrong guess costs the guesser a life.
	 */
	@Test
	public void guessScoresOrCostsALife() throws Exception {
		startGame(new int[] {0, 1, -1, -1}, 3, 2);
		int[] r = onGame(() -> {
			Object current = get(G, "currentPlayer");
			Object other = get(G, "otherPlayer");
			List<Integer> out = new ArrayList<Integer>();
			int[][] rallies = {{1, 5, 4, 0, 1}, {-1, 5, 4, 0, 1}, {1, 0, 1, 1, 0}, {-1, 0, 0, 2, 2}};
			for (int[] rally : rallies) {
				set(G, "guessDirection", rally[0]);
				set(hand(current)[0], "frame", rally[1]);
				set(hand(current)[1], "frame", rally[2]);
				set(hand(other)[0], "frame", rally[3]);
				set(hand(other)[1], "frame", rally[4]);
				call(G, "recountSlots");
				call(G, "announceResult");
				out.add((Integer) get(current, "bet"));
				out.add((Integer) get(current, "lives"));
				out.add((Integer) get(other, "lives"));
			}
			return out.stream().mapToInt(Integer::intValue).toArray();
		});
		assertEquals("right: point", "[1, 3, 3]", Arrays.toString(Arrays.copyOfRange(r, 0, 3)));
		assertEquals("wrong: life", "[1, 2, 3]", Arrays.toString(Arrays.copyOfRange(r, 3, 6)));
		assertEquals("tie: point, opponent's life", "[2, 2, 2]", Arrays.toString(Arrays.copyOfRange(r, 6, 9)));
		assertEquals("right lower guess", "[3, 2, 2]", Arrays.toString(Arrays.copyOfRange(r, 9, 12)));
	}

	/**
	 * GameScreen2.resolveRally and advanceTurn: an open rally passes the turn to the next panel
	 * (stage 270, rotated on leaving it); a lost last life puts the player out (stage 273, where a
	 * human's knock-out is recorded with the rounds played); the one left wins (fade to stage 271).
	 */
	@Test
	public void rallyPassesTheTurnOrPutsAPlayerOutAndTheLastOneWins() throws Exception {
		startGame(new int[] {0, 1, -1, -1}, 3, 2);
		Object[] r = onGame(() -> {
			Object human = get(G, "currentPlayer");
			Object computer = get(G, "otherPlayer");
			call(G, "resolveRally");
			int open = stage();
			call("hg.HG", "setStage", 269);
			Object next = get(G, "currentPlayer");
			Object nextOther = get(G, "otherPlayer");
			set(human, "lives", 0);
			call(G, "resolveRally");
			Object out = get(G, "eliminatedPlayer");
			int outStage = stage();
			int left = panels().size();
			call(G, "advanceTurn");
			return new Object[] {human, computer, open, next, nextOther, out, outStage, left, get(G, "winner"),
					Emulator.get("hg.HG", "transitionCommand")};
		});
		assertEquals(270, r[2]);
		assertSame("the turn passes", r[1], r[3]);
		assertSame(r[0], r[4]);
		assertSame("out", r[0], r[5]);
		assertEquals(273, r[6]);
		assertEquals(1, r[7]);
		assertEquals("after one round", 1, Emulator.get("hg.HG", "slot1Kind"));
		assertEquals("Hugh", Emulator.get("hg.HG", "slot1Name"));
		assertSame("the winner", r[1], r[8]);
		assertEquals(0x3000 | 271, r[9]);
	}

	/**
	 * GameScreen2.advanceTurn when the current player is put out: the turn goes to the panel that
	 * sat after it, which resolveRally has already taken out of the list.
	 */
	@Test
	public void aCurrentPlayerPutOutPassesTheTurnToThePanelAfterIt() throws Exception {
		startGame(new int[] {0, 1, 1, -1}, 3, 2);
		Object[] r = onGame(() -> {
			List<?> seats = new ArrayList<Object>(panels());
			set(G, "currentPlayer", seats.get(1));
			call(G, "selectOtherPlayer");
			set(seats.get(1), "lives", 0);
			call(G, "resolveRally");
			call(G, "advanceTurn");
			return new Object[] {seats.get(2), get(G, "currentPlayer"), seats.get(0), get(G, "otherPlayer")};
		});
		assertSame("the panel after the one put out", r[0], r[1]);
		assertSame(r[2], r[3]);
	}

	private static void startGame(int[] ranks, int target, int dice) throws Exception {
		Emulator.startGame(ranks, 1, 258, 18, target, 17, dice);
	}
}

/*
 * Runs a table game of dice and chips as one static scene. Players pay an ante into a shared pool,
 * bet in rounds with raise, call and fold, and between betting rounds each player throws a hand of
 * dice, keeping some of them for later throws. Stage numbers passed to HG.setStage drive the flow:
 * enterState prepares a stage, updateState advances it on each update, handleKey reacts to keys
 * and paintState draws it, and all of them read and write the same static fields. pendingPlayers
 * queues whoever still has to act, and checkRoundEnd and resolveNextPlayer pop it to choose the
 * next stage. At the show-down distributeBudget ranks hands with evaluateHand and splits the pool,
 * with side layers for players who could not match the stake; advanceTurn then removes broke
 * players or starts the next round.
 */
package unnamed;

import hg.HG;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The class has only static members and a private constructor, so its state is the static fields,
 * which every stage handler shares and which keep their values between rounds unless a reset
 * method clears them.
 */
public final class RoundScene
{
	/** The player currently taking their turn in the betting phase. */
	static PlayerPanel currentPlayer;

	/** The player who opens the current round. */
	static PlayerPanel turnPlayer;

	/** The player whose hand is on display while the dice round plays out. */
	static PlayerPanel drawnPlayer;

	/** The player eliminated after running out of chips. */
	static PlayerPanel removedPlayer;

	/** The sole winner of the last show-down, or the last player left in the game. */
	static PlayerPanel leadingPlayer;

	/** Preview of the current player's dice, shown while the hint is on. */
	static SpriteBatch overlay;

	/** The chip-stack marker whose size reflects the current pool. */
	static SpriteBatch marker = new SpriteBatch();

	/** The puck currently chosen on the board as the cursor. */
	static Puck selectedPiece;

	/** Copy of the thrown hand, shown in the header bar. */
	static Puck[] boardSlots = new Puck[5];

	/** Betting order queue — players waiting their turn in the current step. */
	static Stack pendingPlayers = new Stack();

	/** Scatter animation batches: particles flying between points during transitions. */
	static Vector effects = new Vector();

	/** Decorations scattered on the table. */
	static Vector tokens = new Vector();

	/** Players still in the round, best hand first. */
	static Vector rankedPlayers = new Vector();

	/** Players sharing the pot in the current payout step. */
	static Vector tiedPlayers = new Vector();

	/** Horizontal cursor position, easing toward the selected puck. */
	static int cursorX;

	/** Vertical cursor position, easing toward the selected puck. */
	static int cursorY;

	/** Number of rounds started. */
	public static int roundCount;

	/** Centered lines rendered in the upper part of the screen. */
	static String[] headerLines;

	/** Centered lines rendered in the lower part of the screen. */
	static String[] footerLines;

	/** Whether the hand-value hint and dice preview are shown. */
	static boolean hintShown;

	/** Current stake every player has to match. */
	public static int stake;

	/** Absolute ceiling — stake cannot exceed this number. */
	public static int budgetCap;

	/** Chips in the pot. */
	public static int pool;

	/** Number of throws made in the current round. */
	public static int attempts;

	/** How far the stake ceiling rises each betting round. */
	private static int stepSize = 4;

	/** Text id naming the value of the displayed hand. */
	static int handScore;

	/** How many dice show each face in the hand being scored. */
	static int[] faceCounts = new int[6];

	/** Time of the last chip transfer tick. */
	static int lastTickTime;

	/**
	 * Sets up a throw for currentPlayer: makes it the player shown on the board, resets the tilt
	 * sensor, scatters its dice and mirrors them into boardSlots for the header bar. It is entered
	 * for stages 523 and 526, and both callers reset the tilt sensor again right after.
	 */
	private static void prepareRound()
	{
		drawnPlayer = currentPlayer;
		TiltSensor.reset();
		Puck.scatter(currentPlayer.hand);

		// boardSlots receives the same Puck objects, not copies, so later changes to removed or
		// finished on the hand show in the header bar without copying again. Clearing finished
		// leaves only dice kept from earlier throws (removed) in the score.
		for (int i = 0; i < currentPlayer.hand.length; i++)
		{
			boardSlots[i] = currentPlayer.hand[i];
			currentPlayer.hand[i].finished = false;
		}

		// Only the boardSlots array is reordered here; the hand keeps its own order.
		Puck.sortByDepth(boardSlots);
		// evaluateHand with false scores only removed or finished dice, so right after the reset
		// above the header names the category of the dice already kept.
		handScore = scoreToTextId(evaluateHand(boardSlots, false));
		selectedPiece = null;
	}

	/**
	 * Places the panels in equal columns across the board width, each centred in its column at the
	 * board top. On a 240-pixel-wide screen with two panels, the board is 216 wide and each column
	 * 108, so baseX is 12 + 54 = 66 and the panels sit at x 66 and 174. It ends by laying out the
	 * table decorations, which use the same geometry.
	 */
	private static void layoutPlayers()
	{
		int columnWidth = getBoardWidth() / PlayerPanel.panels.size();
		int baseX = (Utils.screenWidth - getBoardWidth()) / 2 + columnWidth / 2;

		for(int i = 0; i < PlayerPanel.panels.size(); i++)
		{
			PlayerPanel player = ((PlayerPanel)PlayerPanel.panels.elementAt(i));

			int spreadDelta = 0;
			// Only layouts with three or four panels move any seat: the middle seats are lifted so
			// the row curves over the oval table. On a 320-pixel-high screen the tray is 80, so
			// three panels lift seat 1 by 80 / 2 / 3 = 13 pixels, and four panels lift seats 1 and
			// 2 by 10.
			switch (PlayerPanel.panels.size())
			{
				case 3:
					switch (i)
					{
						case 1: spreadDelta = 0 - getTrayHeight() / 2 / 3; break;
					}
					break;
				case 4:
					switch (i)
					{
						case 1:
						case 2: spreadDelta = 0 - getTrayHeight() / 2 / 4; break;
					}
					break;
			}
			player.setPosition(baseX + i * columnWidth, getBoardTop() + spreadDelta);

			// The first half of the seats, by integer division, gets highlight 1 and the rest get
			// 0. With three panels 3 / 2 = 1, so only seat 0 is highlighted.
			if (i < PlayerPanel.panels.size() / 2)
				player.highlight = 1;
			else
				player.highlight = 0;
		}

		layoutTokens();
	}

	/**
	 * Rebuilds the six table decorations, frames 110 to 115. Each new sprite is inserted at
	 * Utils.random(size + 1), which mixes the frame order. The sprites are then placed around the
	 * table centre, each at its own angle, and sorted by y.
	 */
	private static void layoutTokens()
	{
		tokens.removeAllElements();

		for (int count=0; count < 6; count++)
		{
			SpriteBatch token = new SpriteBatch();
			token.addSpriteFrame(110 + count);
			tokens.insertElementAt(token, Utils.random(tokens.size() + 1));
		}

		// place the decorations around the centre of the table
		{
			for(int count=0; count<6; count++)
			{
				int centerX = Utils.screenWidth / 2;
				int centerY = getBoardTop() + getTrayHeight() / 2 + getBorderWidth();

				// Angles are spread 42 apart starting at 64, with a random jitter of
				// Utils.random(21) on each, so every decoration keeps its own slice of the
				// ellipse.
				int degrees = 64 + 42 * count + Utils.random(21);

				int distX = (getBoardWidth() - getBorderWidth()) / 4;
				int distY = (getTrayHeight() - getBorderWidth()) / 4;

				// Utils.sin and Utils.cos results are scaled by 65536, so the products are divided
				// back to pixels. The extra Utils.random(4) nudges x to the right and y upward.
				int tokenX = centerX + (Utils.cos(degrees) * distX + Utils.sin(degrees) * distX) / 65536 + Utils.random(4);
				int tokenY = centerY + (Utils.sin(degrees) * distY - Utils.cos(degrees) * distY) / 65536 - Utils.random(4);

				((SpriteBatch)tokens.elementAt(count)).setPosition(tokenX, tokenY);
			}
		}

		// After sorting, the lower sprites come later in the list, and drawTokens paints in list
		// order, so they cover the higher ones.
		sortSpritesByY(tokens);
	}

	/**
	 * Starts a new game with two panels, and the first panel opens. roundCount and pool go to
	 * zero, and beginTurn then raises roundCount to 1 and clears each panel's round state.
	 */
	private static void initGame()
	{
		PlayerPanel.initPanels(2);
		overlay = new SpriteBatch();

		roundCount=0;
		pool=0;

		// Replaces the field's starting value of 4. This is integer division, so 30 starting chips
		// give a step of 7.
		stepSize = HG.startChips / 4;

		turnPlayer = ((PlayerPanel)PlayerPanel.panels.firstElement());
		currentPlayer = turnPlayer;
		Utils.playSound(8);
		beginTurn();
	}

	/**
	 * Clears the per-round state: stake, the throw count, the ceiling, and the eliminated and
	 * leading players. On each panel it clears the chips put in this round (tricks), the fold
	 * flag, the score in wins and the flags on every die.
	 */
	private static void beginTurn()
	{
		roundCount++;
		stake=0;
		attempts =0;
		budgetCap=0;

		removedPlayer=null;
		leadingPlayer=null;

		for(int i=0; i < PlayerPanel.panels.size(); i++)
		{
			PlayerPanel panel = ((PlayerPanel)PlayerPanel.panels.elementAt(i));
			panel.setStage(0);
			// Winnings still waiting in bonus, which tickRegen moves into bet one chip at a time,
			// are added to bet in one go before bonus is zeroed below. That way no chips are lost
			// when the next round starts before the transfer ends.
			panel.bet += panel.bonus;
			panel.tricks = 0;
			panel.folded=false;
			panel.bonus=0;
			panel.wins =0;

			for(int card=0; card < panel.hand.length; card++)
			{
				panel.hand[card].removed = false;
				panel.hand[card].finished = false;
			}
		}
	}

	/**
	 * Places the chip-stack marker two thirds of the way down the tray and picks its frame from
	 * pool: 0 for an empty pool, 1 for 1 to 4 chips, 2 for 5 to 9, and 3 for 10 or more.
	 */
	private static void updateMarker()
	{
		marker.setPosition(Utils.screenWidth / 2, getBoardTop() + getTrayHeight() * 2 / 3 - getBorderWidth());
		marker.clear();

		if (pool == 0)
			marker.addSpriteAt(95, 0);
		else if (pool < 5)
			marker.addSpriteAt(95, 1);
		else if (pool < 10)
			marker.addSpriteAt(95, 2);
		else
			marker.addSpriteAt(95, 3);
	}

	/**
	 * Fills batch with one row showing a player's dice, placed relative to the batch position:
	 * left cap 91, then a slot 92 and a die 94 for each die, then right cap 93. With showName it
	 * also adds the portrait and a badge. Dice that are removed or finished show frame + 1, the
	 * others the blank frame 0, the same rule drawHeaderBar uses.
	 */
	private static void buildPlayerLayout(SpriteBatch batch, PlayerPanel player, boolean showName)
	{
		batch.clear();

		// The unary minus binds before the division, so five dice 16 wide give -5 / 2 * 16 = -2 *
		// 16 = -32, and the slots run -32, -16, 0, 16, 32 around the batch centre.
		int nameX = -player.hand.length / 2 * Utils.imageWidth(94);

		int slotX = nameX;
		nameX -= Utils.imageWidth(94) / 2 + Utils.imageWidth(player.portraitSprite) / 2;
		if (showName)
			slotX += Utils.imageWidth(player.portraitSprite) / 2;// make room for the name

		batch.addSprite(91, 0, slotX - Utils.imageWidth(94) / 2, 0);

		for (int card = 0; card < player.hand.length; card++)
		{
			batch.addSprite(92, 0, slotX, 0);

			if (player.hand[card].removed || player.hand[card].finished)
				batch.addSprite(94, player.hand[card].frame + 1, slotX, 0);
			else
				batch.addSprite(94, 0, slotX, 0);

			slotX += Utils.imageWidth(94);
		}

		batch.addSprite(93, 0, slotX - Utils.imageWidth(94) / 2, 0);

		if (showName)
		{
			// A player with pending winnings gets badge 109 above the row and a chip 106 after the
			// right cap. Otherwise a player with no chips left in bet gets badge 108.
			if (player.bonus > 0)
			{
				batch.addSprite(109, 0, Utils.imageWidth(player.portraitSprite) / 2, -Utils.imageWidth(92));
				batch.addSprite(106, 0, slotX, 0);
			}
			else if (player.bet == 0)
				batch.addSprite(108, 0, Utils.imageWidth(player.portraitSprite) / 2, -Utils.imageWidth(92));

			batch.addSprite(player.portraitSprite, 0, nameX, 0);
		}
	}

	/**
	 * Refills pendingPlayers with the players who still have to answer a bet. It walks the seats
	 * from currentPlayer's index plus start, wrapping round, until currentPlayer comes up again.
	 * With start 0 the do-while checks currentPlayer itself first; with start 1, as after a raise,
	 * currentPlayer is left out. Each match is inserted at the bottom of the stack, so pop returns
	 * the players in seat order.
	 */
	private static void collectLiveTargets(int start)
	{
		pendingPlayers.removeAllElements();
		int opponentIndex = PlayerPanel.panels.indexOf(currentPlayer) + start;
		PlayerPanel opponent = ((PlayerPanel)PlayerPanel.panels.elementAt(opponentIndex % PlayerPanel.panels.size()));
		do
		{
			// A player is queued only if not folded, still holding chips in bet, and with tricks
			// not equal to budgetCap.
			if (!opponent.folded && opponent.tricks != budgetCap && opponent.bet!=0)
				pendingPlayers.insertElementAt(opponent, 0);

			opponentIndex++;
		}
		while((opponent = ((PlayerPanel)PlayerPanel.panels.elementAt(opponentIndex % PlayerPanel.panels.size()))) != currentPlayer);
	}

	/**
	 * Uses the same seat walk and stack order as collectLiveTargets, but queues players who have
	 * not folded and for whom allPlayed() is false, for the dice phase of stage 520.
	 */
	private static void collectFreeTargets(int start)
	{
		pendingPlayers.removeAllElements();
		int opponentIndex = PlayerPanel.panels.indexOf(currentPlayer) + start;
		PlayerPanel opponent = ((PlayerPanel)PlayerPanel.panels.elementAt(opponentIndex % PlayerPanel.panels.size()));
		do
		{
			if (!opponent.folded && !opponent.allPlayed())
				pendingPlayers.insertElementAt(opponent, 0);

			opponentIndex++;
		}
		while((opponent = ((PlayerPanel)PlayerPanel.panels.elementAt(opponentIndex % PlayerPanel.panels.size()))) != currentPlayer);
	}

	/**
	 * Builds one named row per ranked player for the show-down screen. Rows are spaced evenly at
	 * (rank + 1) * screenHeight / (count + 1), so two players on a 320-pixel screen land at 106
	 * and 213. Even ranks slide in from two screen widths to the left and odd ranks from the
	 * right.
	 */
	private static void buildRankedSprites()
	{
		effects.removeAllElements();

		for (int rank=0; rank<rankedPlayers.size(); rank++)
		{
			PlayerPanel winner = ((PlayerPanel)rankedPlayers.elementAt(rank));
			SpriteBatch batch = new SpriteBatch(); buildPlayerLayout(batch, winner, true);

			int direction = rank % 2 == 1 ? +2 : -2;
			batch.setPositionAndTarget(Utils.screenWidth * direction, ((rank+1)* Utils.screenHeight / (rankedPlayers.size()+1)), Utils.screenWidth / 2, ((rank+1)* Utils.screenHeight / (rankedPlayers.size()+1)));
			batch.setTimer(200, 1000);

			effects.addElement(batch);
		}
	}

	/**
	 * Creates one flying chip per unit of bonus on every panel, each starting near the marker and
	 * ending near that panel. The delay grows by 200 for every chip across all panels, so the
	 * chips leave one after another. The marker is appended last, so updateEffects steps it and
	 * drawEffects paints it over the chips.
	 */
	private static void buildScoreParticles()
	{
		int delay=0;
		effects.removeAllElements();

		for (int index=0; index<PlayerPanel.panels.size(); index++)
		{
			PlayerPanel holder = ((PlayerPanel)PlayerPanel.panels.elementAt(index));

			for(int count=0; count < holder.bonus; count++)
			{
				delay += 200;
				SpriteBatch mark = new SpriteBatch();
				mark.addSpriteFrame(106);
				int targetX = holder.getPanelX() + Utils.randomRange(-Utils.screenWidth / 20, +Utils.screenWidth / 20);
				int targetY = holder.getPanelY() + Utils.randomRange(-Utils.screenWidth / 20, +Utils.screenWidth / 20);
				mark.setPositionAndTarget(marker.posX + Utils.randomRange(-Utils.screenWidth / 10, +Utils.screenWidth / 10), marker.posY + Utils.randomRange(-Utils.screenHeight / 10, +Utils.screenHeight / 10), targetX, targetY);
				mark.setTimer(delay, Utils.randomRange(500, 1000));

				effects.addElement(mark);
			}
		}

		effects.addElement(marker);
	}

	/**
	 * Rains leadingPlayer's bonus plus bet chips, from one screen height above the top, onto the
	 * upper part of the table. Each chip's first timer value is picked at random between a tenth
	 * of the running delay and the delay itself.
	 */
	private static void buildDropParticles()
	{
		int delay=0;
		effects.removeAllElements();

		for(int count=0; count < leadingPlayer.bonus + leadingPlayer.bet; count++)
		{
			delay += 200;
			SpriteBatch mark = new SpriteBatch();
			mark.addSpriteFrame(106);
			mark.setPositionAndTarget(Utils.screenWidth * Utils.randomRange(-2, +2), -Utils.screenHeight, Utils.screenWidth / 2 + Utils.randomRange(-Utils.screenWidth / 5, +Utils.screenWidth / 5), getBoardTop() + Utils.randomRange(getBorderWidth() * 2, Utils.screenWidth / 10));
			mark.setTimer(Utils.randomRange(delay / 10, delay), Utils.randomRange(1000, 2000));

			effects.addElement(mark);
		}
	}

	/**
	 * Sends one chip per panel from near that panel to near the marker, each 200 later than the
	 * one before. The marker is appended last, as in buildScoreParticles.
	 */
	private static void buildAnteParticles()
	{
		int delay=0;
		effects.removeAllElements();

		for (int index=0; index<PlayerPanel.panels.size(); index++)
		{
			PlayerPanel holder = ((PlayerPanel)PlayerPanel.panels.elementAt(index));

			delay += 200;
			SpriteBatch mark = new SpriteBatch();
			mark.addSpriteFrame(106);
			mark.setPositionAndTarget(holder.getPanelX() + Utils.randomRange(-Utils.screenWidth / 20, +Utils.screenWidth / 20), holder.getPanelY() + Utils.randomRange(-Utils.screenWidth / 20, +Utils.screenWidth / 20), marker.posX + Utils.randomRange(-Utils.screenWidth / 20, +Utils.screenWidth / 20), marker.posY + Utils.randomRange(-Utils.screenWidth / 20, +Utils.screenWidth / 20));
			mark.setTimer(delay, Utils.randomRange(500, 1000));

			effects.addElement(mark);
		}

		effects.addElement(marker);
	}

	/**
	 * A bubble sort by posY, smallest first. Whenever a sprite is above its predecessor, it is
	 * removed and reinserted at the predecessor's index, which swaps the two. Passes repeat until
	 * one makes no change. Equal y values never swap, so their order is kept.
	 */
	private static void sortSpritesByY(Vector list)
	{
		boolean changed;
		do
		{
			changed=false;
			for(int count=1; count<list.size(); count=count+1)
			{
				SpriteBatch current = (SpriteBatch)list.elementAt(count);
				SpriteBatch previous = (SpriteBatch)list.elementAt(count-1);

				if (current.posY < previous.posY)
				{
					list.removeElement(current);
					list.insertElementAt(current, list.indexOf(previous));
					changed=true;
				}
			}
		}
		while (changed);
	}

	/**
	 * Returns true once at most one panel has not folded; with three panels and two folds, 2 >= 3
	 * - 1.
	 */
	private static boolean isRoundOver()
	{
		int foldedCount=0;
		for (int count=0; count < PlayerPanel.panels.size(); count++)
			if (((PlayerPanel)PlayerPanel.panels.elementAt(count)).folded)
				foldedCount++;

		if (foldedCount >= PlayerPanel.panels.size() - 1)
			return true;

		return false;
	}

	/**
	 * Returns true when every other panel has folded or has no chips left in bet, so nobody could
	 * answer a raise; showRoundSummary then offers no raise entry.
	 */
	private static boolean isLastStanding(PlayerPanel player)
	{
		int count=0;
		PlayerPanel other;

		for (int index=0; index < PlayerPanel.panels.size(); index++)
		{

			if ((other = (PlayerPanel)PlayerPanel.panels.elementAt(index)) != player && (other.folded || other.bet == 0))
				count++;
		}

		if (count >= PlayerPanel.panels.size() - 1)
			return true;

		return false;
	}

	/**
	 * Returns true only when every die of every panel, folded panels included, is marked removed.
	 * A single open die anywhere returns false at once.
	 */
	private static boolean allPiecesLocked()
	{
		for(int count=0; count<PlayerPanel.panels.size(); count++)
		{
			PlayerPanel player = ((PlayerPanel)PlayerPanel.panels.elementAt(count));

			for (int piece=0; piece < player.hand.length; piece++)
			{
				if (player.hand[piece].removed == false)
					return false;
			}
		}

		return true;
	}

	/**
	 * Called on a key in stages 529 and 532. A panel with no chips and no pending bonus is removed
	 * and shown at stage 532. Only one panel is removed per call, and a key there calls this
	 * method again, so several broke players leave one screen at a time. Otherwise, a single
	 * remaining panel wins the game (stage 530), or a new round starts with the turn moved one
	 * seat on (stage 515).
	 */
	private static void advanceTurn()
	{
		PlayerPanel player;

		for (int count=0; count < PlayerPanel.panels.size(); count++)
			if ((player = (PlayerPanel)PlayerPanel.panels.elementAt(count)).bet == 0  && player.bonus == 0)
			{
				// The method returns right after removing, so changing the Vector inside the loop
				// skips nothing.
				PlayerPanel.panels.removeElement(player);

				removedPlayer = player;
				HG.setStage(532);
				return;
			}

		if (PlayerPanel.panels.size() <= 1)
		{
			leadingPlayer = ((PlayerPanel)PlayerPanel.panels.firstElement());
			HG.setStage(530);
			return;
		}

		beginTurn();
		// If turnPlayer was the panel removed, indexOf returns -1 and the turn goes to seat 0.
		int index = (PlayerPanel.panels.indexOf(turnPlayer) + 1) % PlayerPanel.panels.size();
		turnPlayer = ((PlayerPanel)PlayerPanel.panels.elementAt(index));
		HG.setStage(515);
	}

	/**
	 * Hands the dice phase to the next queued player. Outside stage 520, where nobody has thrown
	 * yet, it first labels currentPlayer with how many dice it kept: text 310 for none, 311 with
	 * kept_count for one to four, and 309 for five or more. When the queue is empty, attempts
	 * rises and play returns to betting.
	 */
	private static void resolveNextPlayer()
	{
		if (HG.getStage() != 520)
		{
			String advice;
			int keptCount = Puck.countKept(currentPlayer.hand);

			if(keptCount == 0)
			{
				advice = Utils.getString(310);
				Utils.playEffect(11);
			}
			else if (keptCount < 5)
			{
				HG.variables.put("kept_count", String.valueOf(keptCount));
				advice = Utils.formatText(Utils.getString(311), HG.variables);
				Utils.stopSound(23);
				Utils.playSound(23);
			}
			else
				{advice = Utils.getString(309);
					Utils.stopSound(23);
					Utils.playSound(23);
				}

			currentPlayer.setLabel(advice, 1500, Utils.screenWidth / 2);
		}

		if (pendingPlayers.size()>0)
		{
			PlayerPanel prevPlayer = currentPlayer;
			currentPlayer = ((PlayerPanel)pendingPlayers.pop());

			// The transition with a sound is used only when the player who just acted is human and
			// the call did not come from stage 520 or 526. Otherwise stage 521 starts at once.
			if (HG.getStage() != 520 && HG.getStage() != 526 && prevPlayer.isHuman())
			{
				HG.startTransition(444, 12809);
				Utils.playSound(10);
			}
			else
				HG.setStage(521);
		}
		else
		{
			// Apart from beginTurn's reset, this is the only place attempts changes, so it counts
			// completed dice phases, not single dice.
			attempts++;
			if (currentPlayer.isHuman())
			{
				HG.startTransition(444, 12804);
				Utils.playSound(10);
			}
			else
				HG.setStage(516);
		}
	}

	/**
	 * Chooses what follows a betting action. It clears the hint and every panel's stage, then pops
	 * the next bettor if one is queued. That bettor gets stage 517, unless at most one unfolded
	 * player is left, in which case the 12815 transition starts. With the queue empty, betting is
	 * finished: if at least two players remain and some die is still open, attempts of 0, 1 or 2
	 * lead to the dice phase at stage 520, and a higher count leads to the 12815 transition.
	 */
	private static void checkRoundEnd()
	{
		hintShown = false;
		for (int pos=0; pos<PlayerPanel.panels.size(); pos++)
			((PlayerPanel)PlayerPanel.panels.elementAt(pos)).setStage(0);

		if (pendingPlayers.size()>0)
		{
			currentPlayer = ((PlayerPanel)pendingPlayers.pop()); currentPlayer.setStage(1);

			if (isRoundOver() == false)
				HG.setStage(517);
			else
			{
				HG.startTransition(444, 12815);
				Utils.playSound(9);
			}
		}
		else
		{
			if (!isRoundOver() && !allPiecesLocked())
				if (attempts <=2)
					HG.setStage(520);
				else
				{
					HG.startTransition(444, 12815);
					Utils.playSound(9);
				}
			else
			{
				HG.startTransition(444, 12815);
				Utils.playSound(9);
			}
		}
	}

	/**
	 * Scores every unfolded panel's full hand and builds rankedPlayers with the best first. Each
	 * player is inserted before the first entry with a lower score, so equal scores keep seat
	 * order.
	 */
	private static void rankPlayers()
	{
		rankedPlayers.removeAllElements();

		for (int count=0; count < PlayerPanel.panels.size(); count++)
		{
			PlayerPanel player = ((PlayerPanel)PlayerPanel.panels.elementAt(count));
			if (player.folded==false)
			{
				Puck.sortByDepth(player.hand);
				// distributeBudget runs lockAllPieces before this, so with false every die still
				// counts.
				player.wins = evaluateHand(player.hand, false);

				int rank;
				for (rank=0; rank < rankedPlayers.size(); rank++)
					if (((PlayerPanel)rankedPlayers.elementAt(rank)).wins < player.wins)
						break;
				rankedPlayers.insertElementAt(player, rank);
			}
		}
	}

	/**
	 * Picks each panel's stage from the payout. Folded panels stay at 0 and panels receiving
	 * winnings get 2. The others get 3 for a score of 0x040000 or more, which in evaluateHand
	 * covers three plus two, both runs, four alike and five alike, and 4 below that.
	 */
	private static void applyPlayerStyles()
	{
		for(int count=0; count < PlayerPanel.panels.size(); count++)
		{
			PlayerPanel player = ((PlayerPanel)PlayerPanel.panels.elementAt(count));
			player.setStage(0);

			if (player.folded)
				continue;
			else if (player.bonus > 0)
				player.setStage(2);
			else if (player.wins >= 0x040000)
				player.setStage(3);
			else
				player.setStage(4);
		}
	}

	/**
	 * Marks every die of every panel removed, so the show-down scores whole hands and
	 * allPiecesLocked becomes true.
	 */
	private static void lockAllPieces()
	{
		for(int count=0; count<PlayerPanel.panels.size(); count++)
		{
			PlayerPanel player = ((PlayerPanel)PlayerPanel.panels.elementAt(count));

			for (int piece=0; piece < player.hand.length; piece++)
				player.hand[piece].removed = true;
		}
	}

	/**
	 * Pays out the pool at the show-down. Each pass takes the best-scoring players among those
	 * with chips in play (tricks above zero). If their smallest contribution equals stake, they
	 * split what is left of the pool and the loop ends. Otherwise only a side layer is paid and
	 * another pass follows. Folded players are not ranked, but their tricks still feed each layer.
	 * A leftover that cannot be split goes to one winner chosen by seat.
	 */
	private static void distributeBudget()
	{
		lockAllPieces();
		rankPlayers();

		boolean done=false;
		while (pool > 0 && !done)
		{
			int tricksRequired = Integer.MAX_VALUE;
			tiedPlayers.removeAllElements();
			int bestHand = -1;

			for(int count=0; count < rankedPlayers.size(); count++)
			{
				PlayerPanel player = ((PlayerPanel)rankedPlayers.elementAt(count));
				// rankedPlayers is sorted best first. Once the first contributor sets bestHand,
				// only later players with the same score pass bestHand <= wins, so tiedPlayers
				// ends up holding that tie.
				if (player.tricks > 0 && bestHand <= player.wins)
				{
					bestHand = player.wins;

					tiedPlayers.addElement(player);
					tricksRequired = Math.min(tricksRequired, player.tricks);
				}
			}

			// leadingPlayer is set only for a single winner; stage 529 reads null as a shared pot.
			if (tiedPlayers.size() == 1)
				leadingPlayer = (PlayerPanel)(tiedPlayers.firstElement());
			else
				leadingPlayer=null;

			int totalShares=0;
			// The best hand paid the full stake, so it is owed everything that is left.
			if (tricksRequired == stake)
			{
				done=true;

				// This is an integer split: a pool of 7 between two winners gives 3 each and
				// totalShares 6, and the pool keeps 1 for the seat loop below.
				int prize = pool / tiedPlayers.size();
				for(int count=0; count<tiedPlayers.size(); count++)
				{
					PlayerPanel player = (PlayerPanel)tiedPlayers.elementAt(count);
					player.bonus +=prize;
					totalShares+= prize;
				}
			}
			else
			{
				done= false;
				// Side layer: every player gives up at most tricksRequired. With stake 5,
				// the best hand at tricks 2 and two others at 5, the layer 2+2+2 = 6 goes to the
				// best hand. stake drops to 3 and the others keep 3 each for the next pass.
				stake-= tricksRequired;

				for(int count=0; count < PlayerPanel.panels.size(); count++)
				{
					PlayerPanel player = ((PlayerPanel)PlayerPanel.panels.elementAt(count));
					int shares = Math.min(tricksRequired, player.tricks);
					player.tricks -= shares;
					totalShares+= shares;
				}

				// Rounds the layer down to a multiple of the winner count. A layer of 7 for two
				// winners pays 3 each, and the odd chip stays in the pool for the next pass.
				totalShares = totalShares / tiedPlayers.size() * tiedPlayers.size();

				for(int count=0; count < tiedPlayers.size(); count++)
				{
					PlayerPanel player = ((PlayerPanel)tiedPlayers.elementAt(count));
					int prize = totalShares / tiedPlayers.size();
					player.bonus += prize;
				}
			}

			pool -= totalShares;
		}

		// The leftover goes to the first seat after turnPlayer that is in tiedPlayers, or to
		// turnPlayer itself if the search comes round to it. With three seats, turnPlayer at seat
		// 0 and the only tied player at seat 2, seat 1 is skipped and seat 2 gets the leftover.
		if (pool > 0)
		{
			int seatIndex = (PlayerPanel.panels.indexOf(turnPlayer) + 1) % PlayerPanel.panels.size();
			PlayerPanel player = ((PlayerPanel)PlayerPanel.panels.elementAt(seatIndex));

			for(;;)
			{
				if (player == turnPlayer)
					break;
				else if (tiedPlayers.contains(player))
					break;
				seatIndex = (seatIndex + 1) % PlayerPanel.panels.size();
				player = ((PlayerPanel)PlayerPanel.panels.elementAt(seatIndex));
			}
			player.bonus += pool;
			pool=0;
		}
	}

	/**
	 * Scores a set of dice as one int. The bits from 16 up hold the category, from 0 for no
	 * combination up to 8 for five alike, and the lower bits break ties, so a plain integer
	 * comparison orders hands. frame is the face minus one. With includeAll false, only removed or
	 * finished dice count, so partial hands are scored too, and a hand with no counted dice scores
	 * 0. The counts are kept in the shared static faceCounts.
	 */
	public static int evaluateHand(Puck[] puckSet, boolean includeAll)
	{
		int totalDice=0;
		for(int count=0; count<faceCounts.length; count++)
			faceCounts[count]=0;

		for(int count=0; count<puckSet.length; count++)
			if (includeAll || puckSet[count].removed || puckSet[count].finished)
			{
				faceCounts[puckSet[count].frame]++;
				totalDice++;
			}

		int topCount=-1;
		int secondCount=-1;
		int topFace=-1;
		int secondFace=-1;

		// Strict comparisons let the lower face win a tie for the most common count, and an equal
		// count found later moves into secondFace. With 2,2,5,5,3 this gives topFace 2 and
		// secondFace 5.
		for (int num=0; num<faceCounts.length; num++)
		{
			if (faceCounts[num] > topCount)
			{
				secondCount=topCount;
				secondFace=topFace;
				topCount=faceCounts[num];
				topFace = num+1;
			}
			else if (faceCounts[num] > secondCount)
			{
				secondCount=faceCounts[num];
				secondFace= num+1;
			}
		}

		// Only faces seen once add to these tie-breaks. kickerSum uses fourth powers, so the
		// highest single face outweighs all lower ones together: 6^4 = 1296 exceeds 1 + 16 + 81 +
		// 256 + 625 = 979. singleSum is a plain sum and is used only with two pairs, where one
		// single die remains.
		int singleSum=0;
		int kickerSum=0;
		for (int num=0; num<faceCounts.length; num++)
		{
			if (faceCounts[num]==1)
			{
				singleSum = singleSum + (num+1);
				kickerSum = kickerSum + (num+1) * (num+1) * (num+1) * (num+1);
			}
		}

		// Five distinct faces count as a run when either 1 or 6 is absent. With both present, a
		// middle face is missing, and the hand falls through to the kickerSum return at the end.
		if (totalDice==5 && topCount==1 && secondCount==1)
		{
			if (faceCounts[0]==0) // 2-6
				return 0x060000; // 393216
			else if (faceCounts[5]==0) // 1-5
				return 0x050000; //327680
		}

		// Four alike and three plus two weight the main face by 4096 and the other by 256. Two
		// pairs weight the higher pair (secondFace) by 4096, the lower by 256, and add the single
		// face. For example 2,2,5,5,3 gives 0x020000+512+20480+3 = 152067, and 4,4,4,1,1 gives
		// 0x040000+16384+256 = 278784.
		if (topCount==5)
			return 0x080000 + (topFace * topCount); // 524288
		else if (topCount==4)
			return 0x070000 + (topFace * 4096) + (secondFace*256); //458752
		else if (topCount==3)
			if (secondCount==2)
				return 0x040000 + (topFace * 4096) + (secondFace*256);
			else
				return 0x030000 + (topFace * 4096) + kickerSum;
		else if (topCount==2)
			if (secondCount==2)
				return 0x020000 + (topFace * 256) + (secondFace*4096)+singleSum;
			else
				return 0x010000 + (topFace * 4096) + kickerSum;

		// With no face counted more than once, the score is kickerSum alone. In every category the
		// lower bits stay under 0x10000; the largest, four sixes and a five, adds 6 * 4096 + 5 *
		// 256 = 25856. That is why scoreToTextId can mask the category out.
		return 000000 + kickerSum; // 000000
	}

	/**
	 * Maps the category bits of a score to a text id; category 0, a hand with no combination,
	 * falls through to 306.
	 */
	private static int scoreToTextId(int score)
	{
		switch(score & 0xF0000)
		{
			case 0x080000: return 303;
			case 0x070000: return 307;
			case 0x060000: return 304;
			case 0x050000: return 305;
			case 0x040000: return 302;
			case 0x030000: return 301;
			case 0x020000: return 300;
			case 0x010000: return 299;

		}

		return 306;
	}

	/**
	 * Ante: one chip from every player goes into the pool and the stake starts at 1.
	 * buildAnteParticles shows the matching one chip per player.
	 */
	private static void collectAnte()
	{
		for(int count=0; count<PlayerPanel.panels.size(); count++)
		{
			PlayerPanel player = ((PlayerPanel)PlayerPanel.panels.elementAt(count));

			pool++;
			player.tricks++;
			player.bet--;
		}
		stake=1;
	}
	
	public static void raise()
	{
		Utils.stopSound(23);
		Utils.playSound(23);
				
		// A raise needs more chips than the call costs, a stake below budgetCap, and
		// PlayerPanel.isSingleActive() false; otherwise the press becomes a call. With stake 3,
		// tricks 1 and bet 2, 2 is not above 2, so call puts in both chips.
		if (currentPlayer.bet > stake - currentPlayer.tricks && stake < budgetCap && PlayerPanel.isSingleActive() == false)
		{
			// The raise is one chip, and gain covers both the gap to the old stake and that chip.
			// With stake 3, tricks 1 and bet 4: stake becomes 4, gain is 3, bet drops to 1 and
			// label 316 shows.
			stake++;

			int gain = stake - currentPlayer.tricks;

			currentPlayer.bet -= gain;

			pool += gain;
			currentPlayer.tricks += gain;

			if (currentPlayer.bet > 0)
			{
				// gain is 1 only when the old stake had already been matched.
				if (gain == 1)
					currentPlayer.setLabel(Utils.getString(292), 1500, Utils.screenWidth / 2);
				else
					currentPlayer.setLabel(Utils.getString(316), 1500, Utils.screenWidth / 2);
			}
			else
				currentPlayer.setLabel(Utils.getString(291), 1500, Utils.screenWidth / 2);

			// A raise reopens betting, so everyone after currentPlayer who can still act is queued
			// again before checkRoundEnd pops the next one.
			collectLiveTargets(1);
			checkRoundEnd();
		}
		else
			call();
	}

	/**
	 * Calls by paying the gap to stake, capped at the chips in bet. An amount of 0 means the
	 * stake was already matched.
	 */
	public static void call()
	{
		Utils.stopSound(23);
		Utils.playSound(23);
		
		// When bet is smaller than the gap, the player puts in all remaining chips and stays below
		// stake; distributeBudget's side layers settle that case. With stake 5, tricks 1 and bet
		// 2, amount is 2 and tricks ends at 3.
		int amount = Math.min(stake - currentPlayer.tricks, currentPlayer.bet);

		currentPlayer.tricks += amount;
		currentPlayer.bet -= amount;
		pool+=amount;

		if (amount == 0)
			currentPlayer.setLabel(Utils.getString(294), 1500, Utils.screenWidth / 2);
		else if (currentPlayer.bet > 0)
			currentPlayer.setLabel(Utils.getString(293), 1500, Utils.screenWidth / 2);
		else
			currentPlayer.setLabel(Utils.getString(291), 1500, Utils.screenWidth / 2);
		checkRoundEnd();
	}

	/**
	 * Only the flag changes: the chips already in tricks stay and still feed distributeBudget's
	 * layers.
	 */
	public static void fold()
	{
		Utils.playEffect(11);
		
		currentPlayer.folded=true;
		currentPlayer.setLabel(Utils.getString(296), 1500, Utils.screenWidth / 2);
		checkRoundEnd();
	}

	/**
	 * Flips the hint and rewrites the text id of the last visible menu entry, which is the hint
	 * entry added last by showRoundSummary, then lays the menu out again. When on, it names the
	 * category of the dice currentPlayer has kept so far; when off, it restores 312. drawGame
	 * paints the overlay row only while hintShown is true.
	 */
	public static void toggleHint()
	{
		hintShown = !hintShown;
		Menu current = HG.currentScene();
		if(hintShown)
		{
			current.getItem(current.findLastVisible())[3] = scoreToTextId(evaluateHand(currentPlayer.hand, false));
			current.layout(false);
		}
		else
		{
			current.getItem(current.findLastVisible())[3] = 312;
			current.layout(false);
		}
	}

	private static void updatePlayers()
	{
		for (int count=0; count<PlayerPanel.panels.size(); count++)
		{
			PlayerPanel player = ((PlayerPanel)PlayerPanel.panels.elementAt(count));
			player.updatePositions();
		}
	}

	private static void updateEffects()
	{
		for (int count=0; count < effects.size(); count++)
		{
			SpriteBatch effect = ((SpriteBatch)effects.elementAt(count));
			effect.updatePositions();
		}
	}

	/**
	 * Moves winnings from bonus to bet, one chip per panel, each time more than 200 ticks have
	 * passed since the last move, so a bonus of 6 empties after six such steps.
	 */
	private static void tickRegen()
	{
		if (HG.ticks - lastTickTime > 200)
		{
			lastTickTime = HG.ticks;

			for(int count=0; count<PlayerPanel.panels.size(); count++)
			{
				PlayerPanel player = ((PlayerPanel)PlayerPanel.panels.elementAt(count));

				if (player.bonus > 0)
				{
					player.bet++;
					player.bonus--;
				}
			}
		}
	}

	private static void clearPlayerLabels()
	{
		for (int count=0; count < PlayerPanel.panels.size(); count++)
		{
			PlayerPanel player = ((PlayerPanel)PlayerPanel.panels.elementAt(count));
			player.setLabel(null, 0, 0);
		}
	}

	/**
	 * The menu entries repeat the conditions of raise and call, using the same
	 * text ids those methods set as labels, so both sides must change together. The fourth int of
	 * each entry is the text id that toggleHint rewrites.
	 */
	private static void showRoundSummary()
	{
		// Builds and pushes the betting menu for a human currentPlayer: a title naming the player,
		// the pay and raise entries, then fold and hint. The fifth value is 25 on every pay entry,
		// 26 on raise entries, 27 on fold and 28 on hint.
		clearPlayerLabels();
		hintShown = false;

		Menu options = new Menu();
		options.layout = 4;
		options.rightKey = -1;

		HG.variables.put("player_name", currentPlayer.label);
		String message = Utils.formatText(Utils.getString(314), HG.variables);
		options.addItem(new int[] { 102, 0, 0, Utils.codeOf(message), 1});

		// The stake is already matched, so the pay entry is 294, the text call shows for an amount
		// of 0. A raise is offered only if chips remain, the ceiling allows it and someone could
		// answer.
		if (currentPlayer.tricks == stake)
		{
			options.addItem(new int[] { 201, 0, 0, 294, 25, 0, 2});

			if (stake < budgetCap && currentPlayer.bet > 0 && isLastStanding(currentPlayer)==false)
				options.addItem(new int[] { 201, 0, 0, 292, 26, 0, 2});
		}
		else
		{
			// Paying the gap would leave chips, so the pay entry is 293, as in call. When the gap
			// takes all the chips or more, the only pay entry is 291.
			if (stake - currentPlayer.tricks < currentPlayer.bet)
			{
				options.addItem(new int[] { 201, 0, 0, 293, 25, 0, 2});

				if (isLastStanding(currentPlayer)==false && stake < budgetCap)
				{
					// The chips left after raising by one pick the label: above zero shows 316,
					// zero shows 291, as in raise.
					if (stake - currentPlayer.tricks + 1 < currentPlayer.bet)
						options.addItem(new int[] { 201, 0, 0, 316, 26, 0, 2});
					else
						options.addItem(new int[] { 201, 0, 0, 291, 26, 0, 2});
				}
			}
			else
				options.addItem(new int[] { 201, 0, 0, 291, 25, 0, 2});
		}

		options.addItem(new int[] { 201, 0, 0, 296, 27, 0, 2});
		options.addItem(new int[] { 201, 0, 0, 312, 28, 0, 2});
		options.rightKey = 20497;

		HG.pushScene(options);

		// The overlay repeats the player's dice without the name, for the hint, just under the
		// menu's bottom padding.
		buildPlayerLayout(overlay, currentPlayer, false);
		overlay.setPosition(Utils.screenWidth / 2, Utils.screenHeight - HG.currentScene().bottomPad + 20 + Utils.imageHeight(92) / 2);
	}

	/**
	 * Tiles sprite 81 over the whole screen, then draws one row of sprite 82 at a fifth of the
	 * height, shifted by posY.
	 */
	private static void drawBackground(Graphics graphics, int posY)
	{
		for(int x = 0; x < Utils.screenWidth; x += Utils.imageWidth(81))
			for(int y = 0; y < Utils.screenHeight; y += Utils.imageHeight(81))
				Utils.drawSprite(graphics, x, y, 81);

		for(int x = 0; x < Utils.screenWidth; x += Utils.imageWidth(82))
			Utils.drawSprite(graphics, x,  Utils.screenHeight / 5 + posY, 82);
	}

	/**
	 * Runs sprite 83 along the bottom edge and puts corner sprite 84 at x 0 and 85 at the right
	 * edge; posY shifts all of them.
	 */
	private static void drawGround(Graphics graphics, int posY)
	{
		for(int x = 0; x < Utils.screenWidth; x += Utils.imageWidth(83))
			Utils.drawSprite(graphics, x, Utils.screenHeight + posY, 83);

		Utils.drawSprite(graphics, 0, Utils.screenHeight + posY, 84);
		Utils.drawSprite(graphics, Utils.screenWidth, Utils.screenHeight + posY, 85);
	}

	/**
	 * Paints the panels first so the table is drawn over them. Then come the shadow ellipse, the
	 * rim, the felt inset by the border, the decorations and the marker. In stage 518 the marker
	 * shows the pool, or the pool plus the chips currentPlayer still owes: pool 6, stake 3 and
	 * tricks 1 give "6+2".
	 */
	private static void drawScene(Graphics graphics)
	{
		for (int index=0; index<PlayerPanel.panels.size(); index++)
		{
			PlayerPanel player = ((PlayerPanel)PlayerPanel.panels.elementAt(index));
			player.paint(graphics);
		}

		graphics.setColor(0x222224);
		graphics.fillArc((Utils.screenWidth - getInnerWidth()) / 2, getArcTop(), getInnerWidth(), getTrayHeight(), 0, 360);
		graphics.setColor(0x532E1B);
		graphics.fillArc((Utils.screenWidth - getBoardWidth()) / 2, getBoardTop(), getBoardWidth(), getTrayHeight(), 0, 360);
		graphics.setColor(0x984D23);
		graphics.fillArc((Utils.screenWidth - getBoardWidth()) / 2 + getBorderWidth() / 2, getBoardTop() + getBorderWidth() / 4, getBoardWidth() - getBorderWidth(), getTrayHeight() - getBorderWidth(), 0, 360);

		drawTokens(graphics);

		marker.paint(graphics);

		if (HG.getStage() == 518)
		{
			String depStr = (currentPlayer.tricks == stake) ? String.valueOf(pool) : String.valueOf(pool) + '+' + String.valueOf(stake - currentPlayer.tricks);
			Utils.drawText(graphics, marker.posX, marker.posY, depStr, 2, 17, 1, Utils.color(33), Utils.color(34));
		}
	}

	/**
	 * During stages 517 and 521, a human current player's label stays hidden until more than 1000
	 * ticks have passed since the last command. Every other label is drawn at once.
	 */
	private static void drawPlayers(Graphics graphics)
	{
		if (HG.getStage() == 517 || HG.getStage() == 521)
			for (int index=0; index<PlayerPanel.panels.size(); index++)
			{
				PlayerPanel player = (PlayerPanel)PlayerPanel.panels.elementAt(index);
				if (player == currentPlayer)
				{
					if (!currentPlayer.isHuman() || HG.ticks - HG.lastCommandTick > 1000)
						player.drawLabel(graphics);
				}
				else
					player.drawLabel(graphics);
			}
		else
			for (int index=0; index<PlayerPanel.panels.size(); index++)
				((PlayerPanel)PlayerPanel.panels.elementAt(index)).drawLabel(graphics);
	}

	/**
	 * Draws the table part of drawScene without panels or the amount text; the intro stage 514
	 * uses it.
	 */
	private static void drawBaseCircles(Graphics graphics)
	{
		graphics.setColor(0x222224);
		graphics.fillArc((Utils.screenWidth - getInnerWidth()) / 2, getArcTop(), getInnerWidth(), getTrayHeight(), 0, 360);
		graphics.setColor(0x532E1B);
		graphics.fillArc((Utils.screenWidth - getBoardWidth()) / 2, getBoardTop(), getBoardWidth(), getTrayHeight(), 0, 360);
		graphics.setColor(0x984D23);
		graphics.fillArc((Utils.screenWidth - getBoardWidth()) / 2 + getBorderWidth() / 2, getBoardTop() + getBorderWidth() / 4, getBoardWidth() - getBorderWidth(), getTrayHeight() - getBorderWidth(), 0, 360);

		drawTokens(graphics);

		marker.paint(graphics);
	}

	private static void drawEffects(Graphics graphics)
	{
		for (int count=0; count<effects.size(); count++)
		{
			SpriteBatch effect = ((SpriteBatch)effects.elementAt(count));
			effect.paint(graphics);
		}
	}

	private static void drawTokens(Graphics graphics)
	{
		for(int count=0; count<tokens.size(); count++)
		{
			SpriteBatch token = ((SpriteBatch)tokens.elementAt(count));
			token.paint(graphics);
		}
	}

	/**
	 * Draws the soft-key hints only when no menu scene is on top. buttonHeight is 0, so both
	 * buttons sit on the bottom edge.
	 */
	private static void drawControls(Graphics graphics)
	{
		if (HG.currentScene() != null)
			return;

		int buttonHeight = 0;
		int buttonY = Utils.screenHeight - buttonHeight;
		int buttonX1 = 16;
		int buttonX2 = Utils.screenWidth - 16 - Utils.imageWidth(8);
		int buttonY2 = Utils.screenHeight - buttonHeight;

		switch (HG.getStage())
		{
			case 518:
				break;
			case 523:
			case 524:
				Utils.drawSprite(graphics, buttonX2, buttonY2, 8, 4);
				break;
			case 525:
				Utils.drawSprite(graphics, buttonX1, buttonY, 8, 0);

				// The right button shows frame 2 exactly when key 8 in handleKey would take
				// effect: some die is picked and fewer than two dice phases have been completed.
				if (Puck.countFinished(currentPlayer.hand) > 0 && attempts < 2)
					Utils.drawSprite(graphics, buttonX2, buttonY2, 8, 2);
				else
					Utils.drawSprite(graphics, buttonX2, buttonY2, 8, 4);

				// While fewer than five dice are kept, sprite 113 blinks: HG.ticks / 250 % 2 is 0
				// for 250 ticks, then 1 for the next 250.
				if (Puck.countKept(currentPlayer.hand) < 5)
					if ((HG.ticks / 250 % 2) == 0)
						Utils.drawSprite(graphics, Utils.screenWidth / 2, Utils.screenHeight - Utils.imageHeight(113) / 2, 113);
				break;
			default:
				Utils.drawSprite(graphics, buttonX1, buttonY, 8, 0);
				Utils.drawSprite(graphics, buttonX2, buttonY2, 8, 4);
				break;
		}
	}

	/**
	 * Fills the left half with sprite 86 and the right half with 87, then draws a column of 88
	 * down the centre line.
	 */
	private static void drawTiles(Graphics graphics)
	{
		for(int y=0; y < Utils.screenHeight; y+= Utils.imageHeight(86))
		{
			for(int x=0; x < Utils.screenWidth / 2; x+= Utils.imageWidth(86))
				Utils.drawSprite(graphics, x, y, 86);

			for(int x=Utils.screenWidth / 2; x < Utils.screenWidth; x+= Utils.imageWidth(87))
				Utils.drawSprite(graphics, x, y, 87);
		}

		for(int y=0; y < Utils.screenHeight; y+= Utils.imageHeight(88))
			Utils.drawSprite(graphics, Utils.screenWidth / 2, y, 88);
	}

	/**
	 * Draws the dice bar, as tall as sprite 94, and below it a text bar naming handScore, then one
	 * die per boardSlots entry. Puck.minY is set in stage 513 from the same sizes plus 4, which
	 * keeps thrown dice below both bars.
	 */
	private static void drawHeaderBar(Graphics graphics)
	{
		int startPosition = 0;

		graphics.setColor(9981219);
		graphics.fillRect(0, startPosition, Utils.screenWidth, Utils.imageHeight(94));
		graphics.setColor(5451291);
		graphics.drawRect(0, startPosition, Utils.screenWidth, Utils.imageHeight(94));

		startPosition += Utils.imageHeight(94) + 2;

		graphics.setColor(9981219);
		graphics.fillRect(0, startPosition, Utils.screenWidth, Utils.lineHeight(1));
		graphics.setColor(5451291);
		graphics.drawRect(0, startPosition, Utils.screenWidth, Utils.lineHeight(1));
		Utils.drawText(graphics, Utils.screenWidth / 2, startPosition, Utils.getString(handScore), 1, 17, 1, 16777215, 0);

		int xPos = Utils.screenWidth / 2 - Utils.imageWidth(94) * 3 / 2;

		for (int pos=0; pos < boardSlots.length; pos++)
		{
			if (boardSlots[pos].removed || boardSlots[pos].finished)
				Utils.drawSprite(graphics, xPos, Utils.imageHeight(94) / 2, 94, boardSlots[pos].frame + 1);
			else
				Utils.drawSprite(graphics, xPos, Utils.imageHeight(94) / 2, 94, 0);

			xPos += Utils.imageWidth(94);
		}
	}

	private static void drawMessages(Graphics graphics)
	{
		if (HG.getStage() == 514)
		{
			if (footerLines != null)
			{
				int posY = Utils.lineHeight(5) * footerLines.length / -2;

				posY+= Utils.screenHeight * 3 / 4;

				for(int lines=0; lines < footerLines.length; lines++)
				{
					Utils.drawText(graphics, Utils.screenWidth / 2, posY, footerLines[lines], 5, 17, 1, Utils.color(29), Utils.color(30));

					posY += Utils.lineHeight(5);
				}
			}
		}
		else if (HG.getStage() == 525)
		{
			if (headerLines != null)
			{
				int posY = Utils.lineHeight(5) * headerLines.length / -2;

				posY+= Utils.screenHeight / 2;

				for(int lines=0; lines < headerLines.length; lines++)
				{
					Utils.drawText(graphics, Utils.screenWidth / 2, posY, headerLines[lines], 5, 17, 1, Utils.color(31), Utils.color(32));

					posY += Utils.lineHeight(5);
				}
			}
		}
		else
		{
			if (headerLines != null)
			{
				int posY = Utils.lineHeight(5) * headerLines.length / -2;

				posY+= Utils.screenHeight / 4;

				for(int lines=0; lines < headerLines.length; lines++)
				{
					Utils.drawText(graphics, Utils.screenWidth / 2, posY, headerLines[lines], 5, 17, 1, Utils.color(31), Utils.color(32));

					posY += Utils.lineHeight(5);
				}
			}

			if (footerLines != null)
			{
				int posY = Utils.lineHeight(5) * footerLines.length / -2;

				posY+= Utils.screenHeight * 3 / 4;

				for(int lines=0; lines < footerLines.length; lines++)
				{
					Utils.drawText(graphics, Utils.screenWidth / 2, posY, footerLines[lines], 5, 17, 1, Utils.color(33), Utils.color(34));

					posY += Utils.lineHeight(5);
				}
			}
		}
	}

	/**
	 * Paints the shown player's dice in three passes so the layers stack in order. First the
	 * ground marks (sprite 108 for finished dice, a shadow for the rest), then the unfinished
	 * dice, then their effects on top. Positions are 16.16 fixed point, divided by 0x10000 to get
	 * pixels.
	 */
	private static void drawBoardPieces(Graphics graphics)
	{
		for (int count=0; count < drawnPlayer.hand.length; count++)
		{
			if (drawnPlayer.hand[count].finished == true)
				Utils.drawSprite(graphics, drawnPlayer.hand[count].posX / 0x10000, drawnPlayer.hand[count].posY / 0x10000, 108);
			else
				drawnPlayer.hand[count].paintShadow(graphics);
		}

		int selected = -1;

		for (int count=0; count < drawnPlayer.hand.length; count++)
		{
			if (drawnPlayer.hand[count].finished == false)
				drawnPlayer.hand[count].paint(graphics);

			if (drawnPlayer.hand[count] == selectedPiece)
				selected = count;
		}

		for (int count=0; count < drawnPlayer.hand.length; count++)
			if (drawnPlayer.hand[count].finished == false)
				drawnPlayer.hand[count].paintEffect(graphics);

		if (selected !=-1)
		{
			// The cursor wobbles by up to a quarter of Puck.radius, at speeds that depend on the
			// die's index, so neighbouring dice wobble differently.
			int offsetX = Utils.mulFixed(Utils.sin(HG.ticks * (2+selected%3)/10), Puck.radius) / 4 / 0x10000;
			int offsetY = Utils.mulFixed(Utils.cos(HG.ticks * (3+selected%4)/10), Puck.radius) / 4 / 0x10000;

			if (!HG.paused)
			{
				// While the game is not paused, the cursor moves a fifth of the way to the
				// selected die each frame: from x 100 toward a die at 150 it goes to 110, then
				// 118.
				cursorX = (cursorX * 80 + ((drawnPlayer.hand[selected].posX / 0x10000) * 20)) / 100;
				cursorY = (cursorY * 80 + ((drawnPlayer.hand[selected].posY / 0x10000) * 20)) / 100;
			}

			Utils.drawSprite(graphics, cursorX + offsetX, cursorY + offsetY, 107);
		}
	}


	/**
	 * Table geometry scales with the screen. On 240 by 320, the border is 8, the board top 176,
	 * the shadow top 224, the tray 80, the board 216 wide and the shadow 192 wide.
	 */
	private static final int getBorderWidth()
	{
		return Utils.screenHeight / 40;
	}

	private static final int getBoardTop()
	{
		return Utils.screenHeight * 55 / 100;
	}

	private static final int getArcTop()
	{
		return Utils.screenHeight * 7 / 10;
	}

	private static final int getBoardWidth()
	{
		return Utils.screenWidth * 9 / 10;
	}

	private static final int getInnerWidth()
	{
		return Utils.screenWidth * 8 / 10;
	}

	private static final int getTrayHeight()
	{
		return Utils.screenHeight / 4;
	}

	private static void drawGame(Graphics graphics)
	{
		drawBackground(graphics, 0);
		drawScene(graphics);
		drawGround(graphics, 0);
		PlayerPanel.drawAllPanels(graphics, currentPlayer);
		drawPlayers(graphics);

		if (hintShown)
			overlay.paint(graphics);
	}

	/**
	 * The removed player is painted under a clip of screenHeight - boardTop + trayHeight, which is
	 * 224 on a 320-pixel screen, and the table is painted over it, so the player drops out of view
	 * as enterState 532 moves it down.
	 */
	private static void drawEliminationScreen(Graphics graphics)
	{
		drawBackground(graphics, 0);

		graphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight - getBoardTop() + getTrayHeight() );
		removedPlayer.paint(graphics);
		graphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
		drawScene(graphics);

		drawGround(graphics, 0);
		PlayerPanel.drawAllPanels(graphics, null);
		drawPlayers(graphics);
	}

	private static void drawResultScreen(Graphics graphics)
	{
		drawBackground(graphics, 0);
		drawScene(graphics);
		drawGround(graphics, 0);
		drawEffects(graphics);
		PlayerPanel.drawAllPanels(graphics, null);
		drawPlayers(graphics);
	}

	/**
	 * HG.paintIntro is drawn over the board until TiltSensor.triggered is set.
	 */
	private static void drawPlayScreen(Graphics graphics)
	{
		drawTiles(graphics);
		drawHeaderBar(graphics);
		drawBoardPieces(graphics);
		if (!TiltSensor.triggered)
			HG.paintIntro(graphics);
	}

	/**
	 * Here the dice are painted before the header bar, so rolling dice pass under it.
	 */
	private static void drawRollingScreen(Graphics graphics)
	{
		drawTiles(graphics);
		drawBoardPieces(graphics);
		drawHeaderBar(graphics);
	}

	private static void drawPlayingScreen(Graphics graphics)
	{
		drawTiles(graphics);
		drawHeaderBar(graphics);
		drawBoardPieces(graphics);
		drawControls(graphics);
	}

	private static void drawStandardScene(Graphics graphics)
	{
		drawBackground(graphics, 0);
		drawScene(graphics);
		drawGround(graphics, 0);
		PlayerPanel.drawAllPanels(graphics, currentPlayer);
		drawPlayers(graphics);
	}

	/**
	 * Paints the current stage, then draws the message lines and soft keys on top whatever the
	 * stage.
	 */
	public static void paintState(Graphics graphics)
	{
		switch (HG.getStage())
		{
			case 519:
			case 517:
			case 516:
			case 518:
					drawGame(graphics);
					break;
			case 520:
			case 521:
				drawStandardScene(graphics);
				break;

			case 529:
				drawBackground(graphics, 0);

				if (removedPlayer != null)
					removedPlayer.paint(graphics);
				drawScene(graphics);
				drawGround(graphics, 0);
				PlayerPanel.drawAllPanels(graphics, null);
				drawEffects(graphics);
				drawPlayers(graphics);
				break;

			case 515:
				drawBackground(graphics, 0);
				drawScene(graphics);
				drawGround(graphics, 0);
				drawEffects(graphics);
				PlayerPanel.drawAllPanels(graphics, null);
				drawPlayers(graphics);
				break;

			case 527:
				drawTiles(graphics);
				drawEffects(graphics);
				drawControls(graphics);
				break;

			case 528:
				drawBackground(graphics, 0);
				drawScene(graphics);
				drawGround(graphics, 0);
				PlayerPanel.drawAllPanels(graphics, null);
				drawPlayers(graphics);
				marker.paint(graphics);
				break;

			case 532:
				drawEliminationScreen(graphics);
				break;

			case 530:
			case 531:
				drawResultScreen(graphics);
				break;

			case 523:
				drawPlayScreen(graphics);
				break;

			case 524:
				drawRollingScreen(graphics);
				break;

			case 525:
				drawPlayingScreen(graphics);
				break;

			case 514:
			{
				drawBackground(graphics, 0);
				drawBaseCircles(graphics);
				drawGround(graphics, 0);

				// Sprite 90's height and the width of its sine swing come from Utils.interpolate
				// over the ticks since the last command: from -screenHeight / 3 to screenHeight /
				// 3 over 1000 for the height, and from screenWidth to 0 over 1500 for the swing.
				int circleY = Utils.interpolate(1, -Utils.screenHeight / 3, Utils.screenHeight / 3, HG.ticks - HG.lastCommandTick, 1000);
				int circleX = Utils.screenWidth / 2 + (Utils.sin(HG.ticks / 2) * Utils.interpolate(1, +Utils.screenWidth, 0, HG.ticks-HG.lastCommandTick, 1500)) / 0x10000;
				Utils.drawSprite(graphics, circleX, circleY, 90);
			}
			break;

		}

		drawMessages(graphics);
		drawControls(graphics);
	}

	public static void enterState(int state)
	{
		switch (state)
		{
			// When the game is won, the header names the winner, the winner's chips rain down and
			// its panel moves to the centre above the table.
			case 530:
				{
					HG.variables.put("player_name", leadingPlayer.label);
					String message = Utils.formatText(Utils.getString(70), HG.variables);
					headerLines = Utils.wrapText(message, Utils.getFont(5), Utils.screenWidth);
					buildDropParticles();
					leadingPlayer.setPositionAndTarget(leadingPlayer.posX, leadingPlayer.posY, Utils.screenWidth / 2, getBoardTop() - getTrayHeight() / 2 / 3);
					leadingPlayer.setTimer(0, 1000);
					leadingPlayer.setStage(2);
					leadingPlayer.setLabel(null, 0, 0);
					Utils.playSound(7);
				}
				break;

			// For a broke player, the header names it and its panel slides below the bottom edge
			// of the screen.
			case 532:
				{
					HG.variables.put("player_name", removedPlayer.label);
					String message = Utils.formatText(Utils.getString(68), HG.variables);
					headerLines = Utils.wrapText(message, Utils.getFont(5), Utils.screenWidth);
					removedPlayer.setPositionAndTarget(removedPlayer.posX, removedPlayer.posY, removedPlayer.posX, Utils.screenHeight + 56);
					removedPlayer.setTimer(1000, 4000);
					removedPlayer.setStage(4);
					Utils.playSound(6);
				}
				break;

			// After the payout, a single winner is announced on turnPlayer's label and a shared
			// pot in the header. The marker then shows the emptied pool while the chips fly to
			// their new owners.
			case 529:
				if (leadingPlayer != null)
				{
					HG.variables.put("player_name", leadingPlayer.label);
					String message = Utils.formatText(Utils.getString(71), HG.variables);
					turnPlayer.setLabel(message, 2000, Utils.screenWidth / 2);
				}
				else
					headerLines = Utils.wrapText(Utils.getString(321), Utils.getFont(5), Utils.screenWidth);
				updateMarker();
				buildScoreParticles();
				Utils.playSound(7);
				break;

			case 513:
				{
					Puck.initBounds();
					HG.shadowSpriteId = 89;

					// Sets Puck.minY in 16.16 fixed point from the heights of drawHeaderBar's two
					// bars plus a margin, so thrown dice stay below them.
					Puck.minY = (Utils.imageHeight(94) + Utils.lineHeight(1) + 4) * 0x10000;

					initGame();
					layoutPlayers();
				}
				updateMarker();
				break;

			case 514:
				footerLines = Utils.wrapText(Utils.getString(219), Utils.getFont(5), Utils.screenWidth);
				break;

			// updateMarker runs before collectAnte, so the marker still shows the pool as it was
			// before the ante while the ante chips fly in.
			case 515:
				clearPlayerLabels();
				turnPlayer.setLabel(Utils.getString(313), 2000, Utils.screenWidth / 2);
				updateMarker();
				collectAnte();
				buildAnteParticles();
				break;

			// currentPlayer goes back to turnPlayer. collectLiveTargets(0) checks turnPlayer's own
			// seat first, so turnPlayer can be the first bettor.
			case 516:
				updateMarker();
				currentPlayer = turnPlayer;
				// The ceiling rises by stepSize at every betting round. stepSize is HG.startChips /
				// 4, so 20 gives ceilings 5, 10, 15.
				budgetCap += stepSize;
				collectLiveTargets(0);
				break;

			case 517:
				updateMarker();

				if (currentPlayer.isHuman())
				{
					String message;
					HG.variables.put("player_name", currentPlayer.label);
					message = Utils.formatText(Utils.getString(Utils.randomRange(281, 285)), HG.variables);
					currentPlayer.setLabel(message, 5000, Utils.screenWidth * 2 / 3);
				}
				break;

			// Queues the players who still throw, counting from turnPlayer, and opens the dialog
			// if none is open; updateState pops the first player after 1000 ticks.
			case 520:
				updateMarker();
				currentPlayer = turnPlayer;
				collectFreeTargets(0);

				if (Utils.dialogOpen==false)
					Utils.openDialog();

				break;

			case 521:
				if (currentPlayer.isHuman())
				{
					String message;
					HG.variables.put("player_name", currentPlayer.label);
					message = Utils.formatText(Utils.getString(Utils.randomRange(286, 290)), HG.variables);
					currentPlayer.setLabel(message, 5000, Utils.screenWidth * 2 / 3);
				}
				currentPlayer.enterState(1);
				break;

			case 523:
				prepareRound();
				TiltSensor.reset();
				break;

			case 524:
				break;
			// Entered when the dice settle. With attempts at 2 this is the last throw: every die
			// not yet removed is picked at once, the header is rescored and text 297 is shown.
			// Otherwise text 295 asks for picks. The cursor starts on the die nextAlive returns
			// for null.
			case 525:
				{
					currentPlayer.enterState(0);

					if (attempts ==2)
					{
						for (int count=0; count < currentPlayer.hand.length; count++)
							if (currentPlayer.hand[count].removed == false)
								currentPlayer.hand[count].finished = true;

						Utils.stopSound(24);
						Utils.playSound(24);

						Puck.sortByDepth(boardSlots);
						handScore = scoreToTextId(evaluateHand(boardSlots, false));
						headerLines = Utils.wrapText(Utils.getString(297), Utils.getFont(5), (Utils.screenWidth * 9 / 10));
					}
					else
						headerLines = Utils.wrapText(Utils.getString(295), Utils.getFont(5), (Utils.screenWidth * 9 / 10));

					Puck.sortByDepth(currentPlayer.hand);
					selectedPiece = Puck.nextAlive(currentPlayer.hand, null);
				}
				break;

			case 526:
				prepareRound();
				TiltSensor.reset();
				break;

			// distributeBudget must come first. It sets bonus and wins, which applyPlayerStyles
			// and updateRecordHolders read, and builds the rankedPlayers that buildRankedSprites
			// draws.
			case 527:
				distributeBudget();
				applyPlayerStyles();
				updateRecordHolders();
				buildRankedSprites();
				break;
		}
	}

	/**
	 * Switches to stage dest and returns true once more than limit ticks have passed since the
	 * last command; otherwise it returns false and changes nothing.
	 */
	private static boolean checkTimeout(int dest, int limit)
	{
		if (HG.ticks - HG.lastCommandTick > limit)
		{
			HG.setStage(dest);

			return true;
		}
		return false;
	}

	/**
	 * Updates HG's record slots from human players only. A payout above slot2Kind replaces that
	 * record. A player with no payout whose score beats slot3Kind replaces the other record, with
	 * the faces listed as text: frames 0, 1, 1, 4, 5 give "1, 2, 2, 5, 6".
	 */
	private static void updateRecordHolders()
	{
		for (int count=0; count < PlayerPanel.panels.size(); count++)
		{
			PlayerPanel player = ((PlayerPanel)PlayerPanel.panels.elementAt(count));

			if (player.isHuman() == true)
			{
				if (player.bonus > HG.slot2Kind)
				{
					HG.slot2Kind = player.bonus;
					HG.slot2Name = player.label;
				}
				else if (player.bonus == 0)
					if (player.wins > HG.slot3Kind)
					{
						HG.slot3Kind = player.wins;
						HG.slot3Name = player.label;

						StringBuffer faceText = new StringBuffer();

						for(int index=0; index<player.hand.length; index++)
						{
							faceText = faceText.append(player.hand[index].frame + 1);

							if (index < player.hand.length - 1)
								faceText = faceText.append(',').append(' ');
						}

						HG.slot3Name2 = faceText.toString();
					}
			}
		}
	}

	public static void updateState(int state)
	{
		updatePlayers();

		switch (state)
		{
			case 513:
				HG.startTransition(1, 12802);
				break;

			case 527:
				updateEffects();
				break;

			case 515:
				updateEffects();
				break;

			// The opening bettor gets a pause of 1000 ticks before checkRoundEnd pops it.
			case 516:
				if (HG.ticks - HG.lastCommandTick > 1000)
					checkRoundEnd();
				else
					updatePlayers();

				break;


			// A human bettor gets the menu after 3000 ticks unless a key opened it earlier. A
			// computer bettor moves to stage 519 after 1500 ticks, where its chosen action is
			// passed to HG.handleAction.
			case 517:
				if (currentPlayer.isHuman())
				{
					if (checkTimeout(518, 3000))
						showRoundSummary();
					break;
				}
				else
				{
					checkTimeout(519, 1500);
					break;
				}

			case 519:
				HG.handleAction(currentPlayer.chooseAction(), 0);
				break;

			// Opens scene 47 when neither a dialog nor a menu is showing, and after 1000 ticks
			// hands the throw to the first queued player.
			case 520:
				if (Utils.dialogOpen == false && Utils.menuOpen==false)
					HG.openScene(47);
				if (HG.ticks - HG.lastCommandTick > 1000)
					resolveNextPlayer();
				else
					updatePlayers();
				break;

			case 521:
				if (!currentPlayer.isHuman())
					checkTimeout(526, 1000);
				break;

			case 523:
				Puck.simulate(currentPlayer.hand);
				HG.checkTiltReset(currentPlayer.hand, 524);
				break;

			case 524:
				Puck.simulate(currentPlayer.hand);

				if (Puck.allAtRest(currentPlayer.hand))
					HG.setStage(525);
				break;

			// On the last throw (attempts 2) every die is kept. Otherwise markCards picks dice,
			// and the picked ones become removed. finished is cleared on all dice afterwards,
			// because it marks picks within one throw only.
			case 526:
				currentPlayer.enterState(0);
				if (attempts ==2)
				{
					for (int count=0; count < currentPlayer.hand.length; count++)
						currentPlayer.hand[count].removed = true;
				}
				else
				{
					currentPlayer.markCards();
					for (int count=0; count < currentPlayer.hand.length; count++)
						if (currentPlayer.hand[count].finished == true)
							currentPlayer.hand[count].removed = true;
				}

				for (int count=0; count < currentPlayer.hand.length; count++)
					currentPlayer.hand[count].finished = false;

				resolveNextPlayer();
				break;

			case 528:
				HG.setStage(529);
				break;

			// tickRegen moves won chips into each panel's bet while the chip animation plays.
			case 529:
				updateEffects();
				tickRegen();
				break;

			case 530:
				tickRegen();
				updateEffects();
				leadingPlayer.updatePositions();
				break;

			case 532:
				tickRegen();
				updateEffects();
				removedPlayer.updatePositions();
				break;
		}
	}

	/**
	 * Clears the header and footer text; for stage 515 it also clears the labels and updates the
	 * marker.
	 */
	public static void resetOverlays(int stage)
	{
		footerLines = null;
		headerLines = null;

		switch (stage)
		{
			case 515:
				clearPlayerLabels();
				updateMarker();
				break;
		}
	}

	/**
	 * Reacts to a key in the current stage and returns whether the key was used. Codes 6 and 7
	 * confirm in most stages; stage 525 also uses code 8 and the direction codes 2 to 5.
	 */
	public static boolean handleKey(int code)
	{
		boolean handled = false;

		switch (HG.getStage())
		{
			case 514:
				if (code == 7 || code==6)
				{ HG.startTransition(444, 12803); handled = true; }
				break;

			case 515:
				if (code == 7 || code==6)
				{ HG.setStage(520); handled = true; }
				break;

			case 517:
				if (code == 7 || code==6)
				{
					if (currentPlayer.isHuman())
					{
						HG.setStage(518);
						showRoundSummary();
					}
					else
						HG.setStage(519);
					handled = true;
					break;
				}
				break;

			case 521:
				if (code == 6 || code==7)
				{
					if (currentPlayer.isHuman())
					{ HG.startTransition(444, 12811); Utils.playSound(9); }
					else
						HG.setStage(526);
					handled = true;
					break;
				}
				break;

			case 523:
				handled = TiltSensor.handleKey(code);
				break;

			case 525:
				// Key 6 picks the selected die and moves the cursor on. Picked (finished) dice
				// count in evaluateHand, so the header category updates at once.
				if (code == 6)
				{
					headerLines = null;

					if (selectedPiece != null)
					{
						selectedPiece.finished = true;

						selectedPiece = Puck.nextAlive(currentPlayer.hand, selectedPiece);

						Utils.stopSound(24);
						Utils.playSound(24);
					}

					handScore = scoreToTextId(evaluateHand(boardSlots, false));
					handled = true;
				}

				// Key 7 ends the turn: every picked die becomes removed, so it stays kept, and
				// resolveNextPlayer hands over.
				if (code == 7)
				{
					headerLines = null;

					for (int count=0; count < currentPlayer.hand.length; count++)
						if (currentPlayer.hand[count].finished == true)
							currentPlayer.hand[count].removed = true;

					resolveNextPlayer();
					handled = true;
				}

				// Key 8 clears all picks of this throw, under the same condition drawControls uses
				// for frame 2.
				if (code ==8)
				{
					if (Puck.countFinished(currentPlayer.hand) > 0 && attempts < 2)
					{
						headerLines = null;

						for (int count=0; count < currentPlayer.hand.length; count++)
							currentPlayer.hand[count].finished = false;

						Utils.stopSound(23);
						Utils.playSound(23);

						selectedPiece = Puck.nextAlive(currentPlayer.hand, null);

						handScore = scoreToTextId(evaluateHand(boardSlots, false));
						handled = true;
					}
				}

				if (code == 2 || code == 3)
				{
					headerLines = null;

					Utils.stopSound(23);
					Utils.playSound(23);

					selectedPiece = Puck.prevAlive(currentPlayer.hand, selectedPiece);
					handled = true;
				}

				if (code == 4 || code == 5)
				{
					headerLines = null;

					Utils.stopSound(23);
					Utils.playSound(23);
					
					selectedPiece = Puck.nextAlive(currentPlayer.hand, selectedPiece);
					handled = true;
				}

				break;

			case 527:
				if (code == 7 || code==6)
				{
					HG.startTransition(444, 12816);
					Utils.playSound(10);
					handled = true;
					break;
				}
				break;

			case 529:
				if (code == 7 || code==6)
				{
					advanceTurn();
					handled = true;
					break;
				}
				break;

			case 530:
				if (code == 7 || code==6)
				{
					HG.openScene(42);
					handled = true;
					break;
				}
				break;

			case 532:
				if (code == 7 || code==6)
				{
					// With no human players left the game ends with scene 42; otherwise
					// advanceTurn checks for the next broke player or starts a new round.
					if (PlayerPanel.noHumans())
						HG.openScene(42);
					else
						advanceTurn();
					handled = true;
					break;
				}
				break;
		}

		return handled;
	}

	private RoundScene() {}
}

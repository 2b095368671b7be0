/*
 * Runs one match as a chain of numbered states: enterState prepares sprites, players, messages and
 * sounds when a state begins, handleKey reacts to keys and moves to another state or screen, and
 * transitionAfter advances after a set time. All state lives in static fields shared by these
 * methods: the two players in play, the panel, backdrop and banner sprites, the list bounds from
 * layoutPlayerList, and the current selection. Order matters: state 257 (setupMatch) creates the
 * sprites that later states move, and state 267 (countUnits) fills the counts that
 * getUnitAdvantage and buildRoundMessage read in state 268. The draw methods repaint background,
 * ground, floor and units from HG's time on every call.
 */
package unnamed;

import hg.HG;

import javax.microedition.lcdui.Graphics;

///PROJECT-SPECIFIC///
// Object that handle the state of the MatchScreen.
//
public final class MatchScreen
{
/////FIELDS////
	public static Player activePlayer;
	/**
	 * The player just before activePlayer in Player.players, wrapping to the last one; rotateTurn
	 * sets it.
	 */
	public static Player opponent;
	/**
	 * Set in handleKey's state 268 when a player runs out of lives, then read in state 273 for the
	 * message, the fastest-defeat record and choosing the next turn.
	 */
	private static Player defeated;
	/**
	 * Set when the active player reaches HG.winsNeeded or is the last one left; states 271 and 272
	 * read it.
	 */
	public static Player winner;

	public static AnimatedSprite leftPanel;		// Represents the set of info about a player.
	public static AnimatedSprite rightPanel;   	// Represents the set of info about a player.
	public static AnimatedSprite topPanel;
	public static AnimatedSprite bottomPanel;

	public static AnimatedSprite backdrop;		// Represents parts of the great panorama in the background.
	public static AnimatedSprite banner;		// Represents the floating banner for big announcements.

	/**
	 * Offsets from the list's centre, written by each layoutPlayerList call: topListY is one row
	 * above the first unit row and bottomListY is just below the last one.
	 */
	public static int topListY;
	public static int bottomListY;
	/**
	 * Minus half a row of image 60; state 266 adds it to the panels' resting y.
	 */
	private static int slideOffset;

	/**
	 * Used to park sprites just off a screen edge, for example at x = -unitWidth.
	 */
	public static int unitWidth;				// Width of a player unit.

	/**
	 * Incremented in state 268 only when the first player in Player.players is active, and saved
	 * as HG.fastestDefeat in state 273.
	 */
	private static int turnCount;				// Number of turns.
	/**
	 * Weighted unit totals written only by countUnits; each unit counts as its level plus one.
	 */
	private static int opponentUnits;
	private static int playerUnits;
	/**
	 * 0 until the human picks: key 2 sets 1 and key 5 sets -1 in state 259. It is compared with
	 * getUnitAdvantage and reset to 0 when a round ends.
	 */
	public static int selection;

	public static String[] messageText;		// Main message.
	public static String[] subMessageText;		// Optional sub message.

/////INIT/////

	private MatchScreen() {}

/////METHODS////

	public static void restartMatch()
	{
		IntroScreen.init();
		// Reads activePlayer.units, so a match must already be set up.
		BattleScreen.setUnits(activePlayer.units);
	}

	private static void rotateTurn()
	{
		// activePlayer must be in Player.players. Example with three players and activePlayer at
		// index 0: i = 0, j = -1 wraps to 2, so the last player becomes the opponent.
		int i = Player.players.indexOf(activePlayer), j = i - 1;

		if (j < 0)
			j += Player.players.size();

		activePlayer = (Player)Player.players.elementAt(i);
		activePlayer.facing = 0;

		opponent = (Player)Player.players.elementAt(j);
		opponent.facing = 1;
		// Parks the opponent off the left edge so a later move can slide it in.
		opponent.setPosition(-unitWidth, Draw.screenHeight/3);
	}

	private static void setupMatch()
	{
		int i, j, left, top;

		Player.setupAll(1);
		turnCount = 0;

		// Reset data.
		selection = 0;

		// Create sprites.
		leftPanel = new AnimatedSprite();
		rightPanel = new AnimatedSprite();
		topPanel = new AnimatedSprite();
		bottomPanel = new AnimatedSprite();
		banner = new AnimatedSprite();
		banner.clearFrames();
		banner.addSimpleFrame(59);
		
		// Setup scrolling backdrop.
		backdrop = new AnimatedSprite();
		backdrop.clearFrames();
		
		for (i = 0; i < 3; i++)
		{
			for (j = 0; j < 3; j++)
			{
				// Lays out a 3 by 3 grid of image 76 with rows starting one step above 0. If that
				// width is 40: columns at 0, 42, 84 and rows at -38, 0, 38.
				left = i*(Draw.imageWidth(76) + 2);
				top = (j - 1)*(Draw.imageWidth(76) - 2);
				backdrop.addOffsetFrame(76, 0, left, top);
			}
		}
		unitWidth = Draw.imageWidth(66);
		
		// Setup players in match.
		{
			activePlayer = (Player)Player.players.firstElement();
			// The first player starts off the right edge; rotateTurn then makes the last player
			// the opponent and parks it off the left edge.
			activePlayer.setPosition(Draw.screenWidth + unitWidth, Draw.screenHeight/3);
			rotateTurn();
		}

		Draw.playSound(5);
	}

	private static void showResultMessage()
	{
		// Clears the main message and all player speech first, so only the new line stays on
		// screen.
		messageText = null;
		Player.clearMessages();

		// Only selection 1 gets text 333; both -1 and 0 get text 335.
		if (MatchScreen.selection == 1)
			activePlayer.showMessage(Draw.getText(333), 3000, Draw.screenWidth/2);
		else
			activePlayer.showMessage(Draw.getText(335), 3000, Draw.screenWidth/2);
	}

	//
	//	Builds a panel listing the units of a player.
	//
	public static void layoutPlayerList(AnimatedSprite spr, Player p)
	{
		int y, i;

		spr.clearFrames();

		// Set up list of units.
		y = - (p.units.length/2)*Draw.imageHeight(60) - (Draw.imageHeight(60)/2)*(p.units.length % 2);
		topListY = y - Draw.imageHeight(60);
		slideOffset = -(Draw.imageHeight(60)/2);

		// The header frame (63), the row backgrounds (64) and the footer frame (65) use flag -200,
		// so AnimatedSprite.draw animates or blinks them every 200 ticks.
		spr.addOffsetFrame(63, -200, 0, y - Draw.imageHeight(60)/2);
		for (i = 0; i < p.units.length; i++)
		{
			spr.addOffsetFrame(64, -200, 0, y);
			// The unit's level becomes the draw flag of image 60.
			spr.addOffsetFrame(60, p.units[i].level, 0, y);
			y += Draw.imageHeight(60);
		}
		spr.addOffsetFrame(65, -200, 0, y - Draw.imageHeight(60)/2);
		bottomListY = y;
	}

	//
	//	Prepare list of selections to show when the user has to choose one from a set.
	//
	private static void layoutPanels(int state, int t)
	{
		// Both panels are rebuilt from empty, so calling this again replaces their frames instead
		// of stacking them.
		topPanel.clearFrames();
		bottomPanel.clearFrames();

		switch (state)
		{
			case 259:
			case 269:
			case 270:
			{
				switch (selection)
				{
					// Selection -1 keeps the top panel steady and makes the bottom one blink every
					// 80 ticks; selection 1 does the reverse.
					case -1:
					{
						topPanel.addFrame(62, 0);
						bottomPanel.addFrame(61, -80);
					}
					break;

					case 1:
					{
						topPanel.addFrame(62, -80);
						bottomPanel.addFrame(61, 0);
					}
					break;

					default:
					{
						topPanel.addFrame(62, -200);
						// With the same 200-tick period, a phase of 100 puts the top panel's blink
						// 100 ticks out of step with the bottom panel's.
						topPanel.phase = 100;
						bottomPanel.addFrame(61, -200);
						bottomPanel.phase = 0;
					}
					break;
				}

				// The top panel slides down from the screen top and the bottom panel up from the
				// screen bottom, to the list's top and bottom edges around screen centre.
				topPanel.setMove(Draw.screenWidth/2, 0, Draw.screenWidth/2, Draw.screenHeight/2 + topListY);
				bottomPanel.setMove(Draw.screenWidth/2, Draw.screenHeight, Draw.screenWidth/2, Draw.screenHeight/2 + bottomListY);

				// handleKey passes Integer.MIN_VALUE so that a new pick only changes the frames;
				// the move keeps its earlier start time and duration.
				if (t > Integer.MIN_VALUE)
				{
					topPanel.scheduleMove(t, 400);
					bottomPanel.scheduleMove(t, 400);
				}
			}
			break;

			case 266:
			{
				topPanel.addFrame(62, 0);
				bottomPanel.addFrame(61, 0);

				// Both panels meet at two thirds of the screen height, shifted up by half a row,
				// and stay steady.
				topPanel.setMove(Draw.screenWidth/2, 0, Draw.screenWidth/2, (Draw.screenHeight << 1)/3 + slideOffset);
				bottomPanel.setMove(Draw.screenWidth/2, Draw.screenHeight, Draw.screenWidth/2, (Draw.screenHeight << 1)/3 + slideOffset);

				topPanel.scheduleMove(t, 400);
				bottomPanel.scheduleMove(t, 400);
			}
			break;
		}
	}

	//
	//	Vertical centre of the screen.
	//
	public static int getHalfHeight()
	{
		return Draw.screenHeight/2;
	}

	//
	//	Count units for advantage calculation.
	//
	private static void countUnits()
	{
		int i;

		opponentUnits = 0;
		playerUnits = 0;

		// Example: units at levels 0 and 2 give 1 + 3 = 4.
		for (i = 0; i < opponent.units.length; i++)
			opponentUnits += opponent.units[i].level + 1;

		for (i = 0; i < activePlayer.units.length; i++)
			playerUnits += activePlayer.units[i].level + 1;
	}

	//
	//	Sign of the difference between both armies' quantity.
	//
	public static int getUnitAdvantage()
	{
		return Draw.sign(playerUnits - opponentUnits);
	}

	private static void buildRoundMessage()
	{
		// A right pick adds a win; an even count also adds a win and costs the opponent a life;
		// otherwise the active player loses a life. It relies on counts from state 267's
		// countUnits.
		if (getUnitAdvantage() == selection)
		{
			HG.textParams.put("player_name", activePlayer.name);
			messageText = Draw.wrapText(Draw.formatText(Draw.getText(338), HG.textParams), Draw.getFont(2), Draw.screenWidth);
			activePlayer.wins++;
		}
		else if (getUnitAdvantage() == 0)
		{
			HG.textParams.put("player_name", activePlayer.name);
			HG.textParams.put("opponent_name", opponent.name);
			messageText = Draw.wrapText(Draw.formatText(Draw.getText(339), HG.textParams), Draw.getFont(2), Draw.screenWidth);
			activePlayer.wins++;
			opponent.lives--;
		}
		else
		{
			HG.textParams.put("player_name", activePlayer.name);
			messageText = Draw.wrapText(Draw.formatText(Draw.getText(334), HG.textParams), Draw.getFont(2), Draw.screenWidth);
			activePlayer.lives--;
		}
	}

	//
	//	Draws gradient and sea graphic.
	//
	public static void drawBackground(Graphics g)
	{
		int i, j;
	
		// Fills the screen with image 56 tiles, column by column.
		for (i = 0; i < Draw.screenWidth; i += Draw.imageWidth(56))
			for (j = 0; j < Draw.screenHeight; j += Draw.imageHeight(56))
				Draw.drawImage(g, i, j, 56);
		
		i = (HG.time/10);
		// A sine of time sets the strip's sideways sway.
		i = (((Draw.imageWidth(57)*Draw.sin(i))/65536)/8);
		
		// A positive offset is moved back by one tile width so the first tile starts at or left of
		// 0 and no gap shows at the left edge.
		if (i > 0)
			i -= Draw.imageWidth(57);
		
		j = i;	// Remember initial position.
		for (i = j; i < Draw.screenWidth; i+= Draw.imageWidth(57))
			Draw.drawImage(g, i, Draw.screenHeight/3, 57);
	}
	
	//
	//	Draws island floor.
	//
	public static void drawGround(Graphics g)
	{
		int i, j;
		j = (HG.time/50);
		
		// Scrolls with time and wraps at one tile width. Example with width 80 and time 5000: 100
		// % 80 = 20, moved to -60, so the first tile starts left of the screen.
		j %= (Draw.imageWidth(58));
		
		if (j > 0)
			j -= Draw.imageWidth(58);
		
		for (i = j; i < Draw.screenWidth; i+= Draw.imageWidth(58))
			Draw.drawImage(g, i, Draw.screenHeight, 58);
		
		// Drawn after the ground tiles so the players appear on top of them.
		Player.drawAll(g, activePlayer);
	}

	//
	//	Fills the screen with floor tiles.
	//
	public static void drawFloor(Graphics g)
	{
		int i, j;

		for (i = 0; i < Draw.screenHeight; i += Draw.imageHeight(77))
			for (j = 0; j < Draw.screenWidth; j += Draw.imageWidth(77))
				Draw.drawImage(g, j, i, 77);
	}

	public static void drawPlayers(Graphics g)
	{
		int i;

		// Draw the active player's units layer by layer.
		for (i = 0; i < activePlayer.units.length; i++)
			activePlayer.units[i].drawBack(g);
		// Three passes over all units: every back layer, then every body, then every front layer,
		// so no unit's back covers another unit's body.
		for (i = 0; i < activePlayer.units.length; i++)
			activePlayer.units[i].draw(g);
		for (i = 0; i < activePlayer.units.length; i++)
			activePlayer.units[i].drawFront(g);
	}
	
	//
	//	Initialises the specified state.
	//
	public static void enterState(int st)
	{
		// Every state starts with no text; only the cases below set new text.
		messageText = null;
		subMessageText = null;

		switch (st)
		{
			case 257:
			{
				BattleScreen.init();
				// setupMatch creates the sprites that every later state moves, so this state must
				// come first.
				setupMatch();
			}
			break;

			case 263:
			{
			}
			break;

			case 259:
			{
				layoutPlayerList(leftPanel, opponent);
				
				// The opponent's list drops from above the screen to its centre over 800; the
				// choice panels follow 500 later.
				leftPanel.setMove(Draw.screenWidth/2, -100, Draw.screenWidth/2, Draw.screenHeight/2);
				leftPanel.scheduleMove(0, 800);

				layoutPanels(st, 500);

				HG.textParams.put("player_name", activePlayer.name);
				
				messageText = Draw.wrapText(Draw.formatText(Draw.getText(336), HG.textParams), Draw.getFont(2), Draw.screenWidth);
				
				opponent.showMessage(null, 0, 0);
				activePlayer.showMessage(null, 0, 0);
				activePlayer.setAnimation(1);

				// moveTo starts from the banner's current position, so the move continues from
				// wherever the last one left it.
				banner.moveTo(banner.positionX + Draw.imageWidth(59), Draw.screenHeight + Draw.imageHeight(59));
				banner.scheduleMove(0, 1000);
			}
			break;

			case 260:
			{
				HG.textParams.put("player_name", activePlayer.name);
				messageText = Draw.wrapText(Draw.formatText(Draw.getText(280), HG.textParams), Draw.getFont(2), Draw.screenWidth);
				
				opponent.showMessage(null, 0, 0);
				activePlayer.showMessage(null, 0, 0);

				banner.moveTo(banner.positionX + Draw.imageWidth(59), Draw.screenHeight + Draw.imageHeight(59));
				banner.scheduleMove(0, 1000);
			}
			break;

			case 261:
			{
				// Sends the panels back to the screen edges and the list off the left edge; the
				// backdrop slides in from the right after a 1000 delay.
				topPanel.moveTo(Draw.screenWidth/2, 0);
				topPanel.scheduleMove(0, 500);
				bottomPanel.moveTo(Draw.screenWidth/2, Draw.screenHeight);
				bottomPanel.scheduleMove(0, 500);
				leftPanel.moveTo(-unitWidth, getHalfHeight());
				leftPanel.scheduleMove(0, 500);
				backdrop.setMove(Draw.screenWidth, getHalfHeight(), Draw.screenWidth/2, getHalfHeight());
				backdrop.scheduleMove(1000, 800);
				
				// Set up players to fight.
				opponent.moveTo(-unitWidth, getHalfHeight());
				opponent.scheduleMove(0, 400);

				activePlayer.moveTo(Draw.screenWidth/4, getHalfHeight());
				activePlayer.facing = 1;
				activePlayer.setAnimation(0);
				activePlayer.setMode(1);
				activePlayer.scheduleMove(500, 800);

				// Show result message.
				showResultMessage();
				
				// The banner rises from below the bottom-right corner after 1000 and takes 2000.
				banner.setMove(Draw.screenWidth + Draw.imageWidth(59), Draw.screenHeight + Draw.imageHeight(59), Draw.screenWidth + Draw.imageWidth(59)/4, Draw.screenHeight);
				banner.scheduleMove(1000, 2000);
			}
			break;

			case 262:
			{
				// Starts the intro again for the current active player's units.
				restartMatch();
			}
			break;

			case 258:
			{
				subMessageText = Draw.wrapText(Draw.getText(222), Draw.getFont(2), Draw.screenWidth);
			}
			break;

			case 264:
			{
				layoutPlayerList(rightPanel, activePlayer);

				// Slides the active player's list up from below the screen to two thirds of the
				// screen height.
				rightPanel.setMove(Draw.screenWidth/2, Draw.screenHeight + unitWidth, Draw.screenWidth/2, (Draw.screenHeight << 1)/3);
				rightPanel.scheduleMove(0, 1500);
			}
			break;

			case 265:
			{
				BattleScreen.setUnits(activePlayer.units);
				layoutPlayerList(rightPanel, activePlayer);

				// Same list, but it slides in from off the left edge.
				rightPanel.setMove(-unitWidth, (Draw.screenHeight << 1)/3, Draw.screenWidth/2, (Draw.screenHeight << 1)/3);
				rightPanel.scheduleMove(0, 1500);
			}
			break;

			case 266:
			{
				Draw.playSound(4);

				activePlayer.setPosition(Draw.screenWidth*3/4, getHalfHeight());
				activePlayer.facing = 0;
				activePlayer.setMode(0);

				opponent.setPosition(Draw.screenWidth/4, getHalfHeight());

				// The two lists part sideways by one width of image 64 each, the left one dropping
				// in from above.
				rightPanel.setMove(Draw.screenWidth/2, (Draw.screenHeight << 1)/3, Draw.screenWidth/2 + Draw.imageWidth(64), (Draw.screenHeight << 1)/3);
				rightPanel.scheduleMove(1000, 500);
				leftPanel.setMove(Draw.screenWidth/2 - Draw.imageWidth(64), -unitWidth, Draw.screenWidth/2 - Draw.imageWidth(64), (Draw.screenHeight << 1)/3);
				leftPanel.scheduleMove(500, 1000);

				// Uses slideOffset from the most recent layoutPlayerList call in state 264 or 265.
				layoutPanels(st, 1000);
			}
			break;
			

			case 267:
			{
				// Must come before getUnitAdvantage below and before state 268's
				// buildRoundMessage.
				countUnits();

				// The lists tilt like a scale: the side with more weighted units ends half a width
				// of image 64 lower, and an even count brings both to the middle.
				switch (getUnitAdvantage())
				{
					case -1:				
					{
						rightPanel.moveTo(Draw.screenWidth/2 + Draw.imageWidth(64), (Draw.screenHeight << 1)/3 + Draw.imageWidth(64)/2);
						leftPanel.moveTo(Draw.screenWidth/2 - Draw.imageWidth(64),  (Draw.screenHeight << 1)/3 - Draw.imageWidth(64)/2);
					}
					break;
					
					case 0:				
					{
						rightPanel.moveTo(Draw.screenWidth/2 + Draw.imageWidth(64)/2, (Draw.screenHeight << 1)/3);
						leftPanel.moveTo(Draw.screenWidth/2 - Draw.imageWidth(64)/2,  (Draw.screenHeight << 1)/3);
					}
					break;

					case 1:				
					{
						rightPanel.moveTo(Draw.screenWidth/2 + Draw.imageWidth(64),  (Draw.screenHeight << 1)/3 - Draw.imageWidth(64)/2);
						leftPanel.moveTo(Draw.screenWidth/2 - Draw.imageWidth(64), (Draw.screenHeight << 1)/3 + Draw.imageWidth(64)/2);
					}
					break;
				}
				
				rightPanel.scheduleMove(500, 1000);
				leftPanel.scheduleMove(500, 1000);

				// A right pick counts as a win. An even count counts too, and it also extends a
				// human's streak.
				if (selection == getUnitAdvantage())
				{
					// Player won the battle.
					if (activePlayer.isHuman())
					{
						// Pre-increment: the streak grows before it is compared with the record.
						if (++(activePlayer.streak) > HG.bestStreak)
						{
							HG.bestStreak = activePlayer.streak;
							HG.bestStreakName = activePlayer.name;
						}
					}

					HG.textParams.put("player_name", activePlayer.name);
					messageText = Draw.wrapText(Draw.formatText(Draw.getText(337), HG.textParams), Draw.getFont(2), Draw.screenWidth);
					Draw.playSound(19);

					activePlayer.setAnimation(2);
				}
				else if (getUnitAdvantage() == 0)
				{
					// Meet in the middle.
					if (activePlayer.isHuman())
					{
						if (++(activePlayer.streak) > HG.bestStreak)
						{
							HG.bestStreak = activePlayer.streak;
							HG.bestStreakName = activePlayer.name;
						}
					}

					HG.textParams.put("player_name", activePlayer.name);
					subMessageText = Draw.wrapText(Draw.formatText(Draw.getText(327), HG.textParams), Draw.getFont(2), Draw.screenWidth);

					HG.textParams.put("player_name", activePlayer.name);
					// A text id between 328 and 332 is picked by Draw.random for the player's
					// speech.
					activePlayer.showMessage(Draw.formatText(Draw.getText(Draw.random(328, 332)), HG.textParams), 5000, (Draw.screenWidth << 1)/3);
					Draw.playSound(21);

					activePlayer.setAnimation(2);
					opponent.setAnimation(3);
				}
				else
				{
					// Player lost
					HG.textParams.put("player_name", activePlayer.name);
					messageText = Draw.wrapText(Draw.formatText(Draw.getText(340), HG.textParams), Draw.getFont(2), Draw.screenWidth);
					Draw.playSound(22);

					activePlayer.setAnimation(4);
				}

				// Display results graphically.
				if (selection == getUnitAdvantage())
				{
					switch (selection)
					{
						case -1:
						{
							bottomPanel.clearFrames();
							bottomPanel.addFrame(61, -80);
						}
						break;		
						
						case 1:
						{
							topPanel.clearFrames();
							topPanel.addFrame(62, -80);
						}
						break;
					}
				}
				else if (getUnitAdvantage() == 0)
				{
					bottomPanel.clearFrames();
					bottomPanel.addFrame(61, -80);
					topPanel.clearFrames();
					topPanel.addFrame(62, -80);
					// Phase 0 on both panels with the same -80 period makes them blink together.
					bottomPanel.phase = 0;
					topPanel.phase = 0;
				}
				else
				{
					// Show wrong images in panel.
					switch (selection)
					{
						case -1:
							// Puts image 33 over the picked panel's half, blinking every 200
							// ticks.
							bottomPanel.addOffsetFrame(33, -200, 0, Draw.imageHeight(61)/2);
						break;

						case 1:
							topPanel.addOffsetFrame(33, -200, 0, -Draw.imageHeight(62)/2);
						break;			
					}
				}
			}
			break;

			case 268:
			{
				// Applies the round's wins and lives before handleKey's state 268 checks them.
				buildRoundMessage();

				topPanel.moveTo(Draw.screenWidth/2, 0);
				bottomPanel.moveTo(Draw.screenWidth/2, Draw.screenHeight);
				topPanel.scheduleMove(0, 500);
				bottomPanel.scheduleMove(0, 500);
				// The lists leave sideways and keep their current height.
				leftPanel.moveTo(-unitWidth, leftPanel.positionY);
				leftPanel.scheduleMove(0, 500);
				rightPanel.moveTo(Draw.screenWidth + unitWidth, rightPanel.positionY);
				rightPanel.scheduleMove(0, 500);
			}
			break;

			case 269:
			{
				Draw.playSound(19);
				// The active player enters from off the right edge after 500; the opponent follows
				// 100 later.
				activePlayer.setMove(Draw.screenWidth + unitWidth, Draw.screenHeight/3, Draw.screenWidth*3/4, getHalfHeight());
				activePlayer.scheduleMove(500, 900);
				activePlayer.facing = 0;
				opponent.moveTo(Draw.screenWidth/4, getHalfHeight());
				opponent.scheduleMove(600, 1100);
				opponent.facing = 1;
				opponent.setAnimation(0);

				banner.setMove(0, Draw.screenHeight, (Draw.screenWidth << 1)/3 + Draw.imageWidth(59), Draw.screenHeight);
				banner.scheduleMove(0, 2000);
			}
			break;

			case 270:
			{
				Draw.playSound(5);

				activePlayer.moveTo(Draw.screenWidth/4, getHalfHeight());
				activePlayer.scheduleMove(500, 700);
				activePlayer.setAnimation(0);
				activePlayer.facing = 0;
				opponent.moveTo(-unitWidth, getHalfHeight());
				opponent.scheduleMove(600, 500);
				opponent.facing = 1;

				opponent.setAnimation(0);

				opponent.showMessage(null, 0, 0);
				activePlayer.showMessage(null, 0, 0);
			}
			break;


			case 271:
			{
				// The winner walks in from off the right edge to screen centre.
				winner.setMove(Draw.screenWidth + unitWidth, Draw.screenHeight/3, Draw.screenWidth/2, getHalfHeight());
				winner.scheduleMove(600, 800);				
				winner.setAnimation(2);
				Draw.playSound(20);

				winner.showMessage(Draw.getText(Draw.random(322, 326)), 10000, (Draw.screenWidth << 1)/3);

				banner.setMove(Draw.screenWidth + Draw.imageWidth(59), Draw.screenHeight + Draw.imageHeight(59), Draw.screenWidth + Draw.imageWidth(59)/4, Draw.screenHeight);
				banner.scheduleMove(500, 1000);
			}
			break;


			case 272:
			{
				HG.textParams.put("player_name", winner.name);
				messageText = Draw.wrapText(Draw.formatText(Draw.getText(70), HG.textParams), Draw.getFont(2), Draw.screenWidth);
				winner.showMessage(null, 0, 0);
			}
			break;


			case 273:
			{
				// defeated was set by handleKey just before it entered this state.
				HG.textParams.put("player_name", defeated.name);
				messageText = Draw.wrapText(Draw.formatText(Draw.getText(68), HG.textParams), Draw.getFont(2), Draw.screenWidth);

				if (defeated.isHuman())
				{
					// Register the defeated player as the
					// 	player with the fastest defeat recorded.
					if (turnCount < HG.fastestDefeat || HG.fastestDefeat == 0)
					{
						// A record of 0 counts as none yet, so the first defeat is always stored.
						HG.fastestDefeat = turnCount;
						HG.fastestDefeatName = defeated.name;
					}
				}
			}
			break;

			default:
			break;
		}
	}
	
	//
	//	Callback for automatic transitions from current state to another after a 
	//		specific amount of time is elapsed.
	//
	public static void transitionAfter(int st, int t)
	{
		// Strict comparison; this checks only once per call, so the caller must keep calling it
		// until the state changes.
		if (HG.time - HG.stateTime > t)
			HG.setState(st);
	}
	
	//
	//	Handles controls from user based on the current state.
	//
	public static boolean handleKey(int key)
	{
		boolean handled = false;

		// Keys 6 and 7 are treated alike in every state; handled tells the caller whether this
		// screen used the key.
		switch (HG.getState())
		{
			case 258:
			{
				switch (key)
				{
					case 6:
					case 7:
					{
						handled = true;
						HG.startTransition(333, 12557);
					}
					break;
				}
			}
			break;

			case 260:
			{
				switch (key)
				{
					case 6:
					case 7:
					{
						handled = true;
						HG.setState(259);
					}
					break;
				}
			}
			break;
			
			case 271:
			{
				// Ignores keys for the first 500 of HG.time after the state began, so a key press
				// from the previous state can't skip this one.
				if (HG.time - HG.stateTime > 500)
				{
					switch (key)
					{
						case 6:
						case 7:
						{
							handled = true;
							HG.switchScreen(38);
						}
						break;
					}
				}
			}
			break;

			case 261:
			{
				if (HG.time - HG.stateTime > 500)
				{
					switch (key)
					{
						case 6:
						case 7:
						{
							// Moving on requires a pick; with selection 0 the key is not handled.
							if (selection != 0)
							{
								handled = true;
								if (activePlayer.isHuman())
									HG.startTransition(333, 12550);
								else
									HG.startTransition(333, 12553);
							}
						}
						break;

						case 8:
						{
							if (activePlayer.isHuman())
							{
								handled = true;
								HG.startTransition(333, 12557);
							}
						}
						break;
					}
				}
			}
			break;

			case 262:
			{
				// State 262 runs the intro, so its keys go to IntroScreen.
				handled = IntroScreen.handleKey(key);
			}
			break;


			case 267:
			{
				if (HG.time - HG.stateTime > 500)
				{
					switch (key)
					{
						case 6:
						case 7:
						{
							handled = true;
							HG.setState(268);
						}
						break;
					}
				}
			}
			break;


			case 268:
			{
				if (HG.time - HG.stateTime > 500)
				{
					switch (key)
					{
						case 6:
						case 7:
						{
							handled = true;
							MatchScreen.selection = 0;

							// Checked in this order: enough wins, opponent out of lives, active
							// player out of lives, one player left, and otherwise the next turn.
							if  (activePlayer.wins >= HG.winsNeeded)
							{
								// Player wins.
								winner = activePlayer;
								HG.startTransition(333, 12559);
							}
							else if (opponent.lives <= 0)
							{
								// Defeated opponent.
								defeated = opponent;
								opponent.moveTo(Draw.screenWidth/2, Draw.screenHeight/2);

								opponent.scheduleMove(300, 1000);

								opponent.setAnimation(4);
								// The loser leaves Player.players here, so state 273 and
								// rotateTurn only ever see the players still in the game.
								Player.players.removeElement(opponent);
								
								activePlayer.moveTo(Draw.screenWidth + unitWidth, Draw.screenHeight/2);
								activePlayer.scheduleMove(0, 500);

								Draw.playSound(22);
								HG.setState(273);
							}
							else if (activePlayer.lives <= 0)
							{
								// Defeated player.
								defeated = activePlayer;
								activePlayer.moveTo(Draw.screenWidth/2, Draw.screenHeight/2);

								activePlayer.scheduleMove(300, 2000);

								activePlayer.setAnimation(4);
								Player.players.removeElement(activePlayer);

								opponent.moveTo(-unitWidth, Draw.screenHeight/2);
								opponent.scheduleMove(0, 500);

								HG.setState(273);
							}
							else if (Player.players.size() == 1)
							{
								// The player that remains wins!
								winner = (Player)Player.players.firstElement();
								HG.startTransition(333, 12559);
							}
							else
							{
								// Continue battle.
								if (Player.players.indexOf(activePlayer) == 0)
									turnCount++;
								HG.setState(270);
							}
						}
						break;
					}
				}
			}
			break;


			case 259:
			{
				// Only a human active player can pick; keys 2 and 5 choose, and 6 or 7 goes on
				// once a pick exists.
				if (activePlayer.isHuman())
				{
					switch (key)
					{
						case 2:
						{
							selection = 1;
							showResultMessage();
							// Redraws the panels for the new pick without restarting their slide.
							layoutPanels(259, Integer.MIN_VALUE);
							handled = true;
						}
						break;

						case 5:
						{
							selection = -1;
							showResultMessage();
							layoutPanels(259, Integer.MIN_VALUE);
							handled = true;
						}
						break;

						case 6:
						case 7:
						{
							if (selection != 0)
							{
								handled = true;
								HG.setState(261);
							}
						}
						break;
					}
				}
			}
			break;
			
			case 273:
			{
				switch (key)
				{
					case 6:
					case 7:
					{
						handled = true;
						
						// One player left ends the match with that player as winner; otherwise
						// Player.isGameOver decides.
						if (Player.players.size() == 1)
						{
							// The player that remains wins!
							winner = (Player)Player.players.firstElement();
							HG.startTransition(333, 12559);
						}
						else if (Player.isGameOver())
							HG.switchScreen(38);
						else
						{
							if (defeated == activePlayer)
							{
								// The defeated player is no longer in the list, so indexOf gives
								// -1 and (-1 + 1) % size picks the first player.
								activePlayer = (Player)Player.players.elementAt(
									(Player.players.indexOf(activePlayer) + 1) % Player.players.size()
									);
							}								
							else
							{
								opponent = activePlayer;
								activePlayer = (Player)Player.players.elementAt(
									(Player.players.indexOf(activePlayer) + 1) % Player.players.size()
									);
							}
							
							// The new active player starts off the right edge; rotateTurn then
							// picks its opponent as the player before it in the list.
							activePlayer.setPosition(Draw.screenWidth + unitWidth, Draw.screenHeight/3);
							rotateTurn();
							HG.startTransition(333, 12557);
						}
					}
					break;
				}
			}
			break;
		}

		return handled;
	}
}

/*
 * Runs a turn-based scoring round among the PlayerPanel entries as numbered stages driven by HG,
 * which calls enterState and leaveState on stage changes, updateState each tick, paintState each
 * frame and handleKey for input. A turn starts in the intro stage 771 and is thrown either by tilt
 * (772, with 774 handed to HG.checkTiltReset) or automatically (773). updateTurn then scores the
 * hand and picks results (775 or 778), the lost-turn stages 776 and 777, or the winning stages 779
 * and 780. All state lives in static fields, and the camera fields are read by every world-space
 * draw helper.
 */
package unnamed;

import hg.HG;

import javax.microedition.lcdui.Graphics;

public final class GameLogic {

	// Runtime state

	static PlayerPanel currentPlayer;
	/**
	 * World-layer draw order built by buildSprites: scenery entries followed by the panels,
	 * painted in index order by drawSprites.
	 */
	static SpriteBatch[] sprites;
	/**
	 * One shared ball reused across turns; setupBall rebuilds its frames and each stage moves it.
	 */
	static SpriteBatch ball = new SpriteBatch();

	/**
	 * True while the current turn survives; updateTurn clears it when an entry matches the roll,
	 * and entering 771, leaving 772 or 777 and animation phase 20 set it back.
	 */
	static boolean playerTurn;

	/**
	 * Camera path in world x from prevTargetX to targetX over cameraDuration ticks counted from
	 * startTime, all four set together by updateCamera.
	 */
	static int targetX;
	static int prevTargetX;
	static int startTime;
	static int cameraDuration;
	/**
	 * Points gained in the current turn, kept so they can be taken back from bet when the turn is
	 * lost.
	 */
	static int pendingScore;
	static String[] infoLines;
	static String[] titleLines;

	/**
	 * Makes the 771 hint sound play once per intro; cleared on entering 771.
	 */
	static boolean hintShown = false;

	// --- Level lifecycle ---

	private static void initLevel() {
		// Order matters: panels must exist before buildSprites indexes them, and the first panel
		// opens the round.
		PlayerPanel.initPanels(3);
		buildSprites();
		setupBall();
		playerTurn = true;
		currentPlayer = (PlayerPanel) PlayerPanel.panels.firstElement();
	}

	private static void setupBall() {
		// Clears first so repeated calls do not keep adding frames; 145 is drawn with HG.bustFace.
		ball.clear();
		ball.addSpriteFrame(144);
		ball.addSpriteAt(145, HG.bustFace);
	}

	private static void buildSprites() {
		// Panels take the odd slots and scenery the even ones. With 3 panels there are 7 slots, x
		// runs from (0-3)*W/5 to (6-3)*W/5, and scenery frames cycle 120, 121, 122, 120. Panels
		// sit screenHeight/20 above the ground line.
		sprites = new SpriteBatch[PlayerPanel.panels.size() * 2 + 1];
		for (int i = 0; i < sprites.length; i++) {
			if (i % 2 == 1) {
				sprites[i] = (SpriteBatch) PlayerPanel.panels.elementAt(i / 2);
				sprites[i].setPosition((i - sprites.length / 2) * Utils.screenWidth / 5, groundY() - Utils.screenHeight / 20);
			} else {
				sprites[i] = new SpriteBatch();
				sprites[i].addSpriteFrame(120 + i / 2 % 3);
				sprites[i].setPosition((i - sprites.length / 2) * Utils.screenWidth / 5, groundY());
			}
		}
		// Move the panels behind the scenery entries so they are painted last
		boolean swapped;
		do {
			swapped = false;
			for (int i = 1; i < sprites.length; i++) {
				if (sprites[i - 1] instanceof PlayerPanel && !(sprites[i] instanceof PlayerPanel)) {
					swapped = true;
					SpriteBatch tmp = sprites[i];
					sprites[i] = sprites[i - 1];
					sprites[i - 1] = tmp;
				}
			}
		} while (swapped);
		// Both camera targets start on the last panel, so the first paint has no camera motion.
		targetX = prevTargetX = ((PlayerPanel) PlayerPanel.panels.lastElement()).posX;
	}

	/**
	 * Shown after a surviving human throw; string 37 gets the player's bet as current_score.
	 */
	private static void showScoreDialog() {
		Menu menu = new Menu();
		menu.layout = 5;
		menu.rightKey = -1;
		HG.variables.put("current_score", String.valueOf(currentPlayer.bet));
		String text = Utils.formatText(Utils.getString(37), HG.variables);
		menu.addItem(new int[] { 102, 0, 0, Utils.codeOf(text), 1 });
		menu.addItem(new int[] { 201, 0, 0, 31, 29, 0, 3 });
		menu.addItem(new int[] { 201, 0, 0, 47, 30, 0, 3 });
		menu.rightKey = 20497;
		HG.pushScene(menu);
	}


	public static void enterScreen() {
		ball.moveTo(Utils.screenWidth / 2, Utils.screenHeight * 2 / 3);
		ball.setTimer(100, 500);
		HG.startTransition(667, 13066);
	}

	public static void showMenu() {
		HG.setStage(772);
	}

	/**
	 * Clears every panel to stage 0 and state 0 before passing the turn on. The index wraps, so
	 * with 3 panels index 2 hands to index 0, and a currentPlayer missing from the list gives (-1
	 * + 1) % 3 = 0.
	 */
	private static void nextPlayer() {
		for (int i = 0; i < PlayerPanel.panels.size(); i++) {
			PlayerPanel panel;
			(panel = (PlayerPanel) PlayerPanel.panels.elementAt(i)).setStage(0);
			panel.enterState(0);
		}
		int next = (PlayerPanel.panels.indexOf(currentPlayer) + 1) % PlayerPanel.panels.size();
		currentPlayer = (PlayerPanel) PlayerPanel.panels.elementAt(next);
		HG.setStage(771);
	}

	/**
	 * Labels the current player with a random line: strings 32 to 36, panel stage 1 and sound 11
	 * while the turn survives, or strings 26 to 30, panel stage 4 and sound 12 after a loss. A
	 * surviving human also gets the ball dropped from two ball heights above the screen.
	 */
	private static void showResults() {
		currentPlayer.enterState(0);

		if (playerTurn) {
			HG.variables.put("player_name", currentPlayer.label);
			String text = Utils.formatText(Utils.getString(Utils.randomRange(32, 36)), HG.variables);
			currentPlayer.setLabel(text, 5000, Utils.screenWidth * 3 / 4);
			currentPlayer.setStage(1);
			setupBall();
			if (currentPlayer.isHuman()) {
				ball.setPositionAndTarget(Utils.screenWidth / 2, -Utils.imageHeight(144)
						* 2, Utils.screenWidth / 2, Utils.imageHeight(144) / 2);
				ball.setTimer(0, 500);
			}
			Utils.playSound(11);
		} else {
			HG.variables.put("player_name", currentPlayer.label);
			String text = Utils.formatText(Utils.getString(Utils.randomRange(26, 30)), HG.variables);
			currentPlayer.setLabel(text, 5000, Utils.screenWidth * 3 / 4);
			Utils.playSound(12);
			currentPlayer.setStage(4);
		}
	}

	private static void updateTurn() {
		// A bustFace of 6 draws the roll at random; any other value is used directly.
		int roll = HG.bustFace == 6
				? Utils.random(6) : HG.bustFace;

		playerTurn = true;
		// Every entry whose frame equals the roll ends the turn and is marked finished, which
		// paintState 775 uses to blink it.
		for (int i = 0; i < currentPlayer.hand.length; i++) {
			if (currentPlayer.hand[i].frame == roll) {
				playerTurn = false;
				currentPlayer.hand[i].finished = true;
			}
		}
		// Each entry adds frame + 1 to both totals, matched or not: frames 2, 4 and 5 add 3 + 5 +
		// 6 = 14.
		for (int i = 0; i < currentPlayer.hand.length; i++) {
			currentPlayer.bet += currentPlayer.hand[i].frame + 1;
			pendingScore += currentPlayer.hand[i].frame + 1;
		}
		// With HG.carefulFinish set and bet not equal to targetScore, extra rules can end the turn:
		// targetScore 30, three entries and bet 28 ends it, since 30 - 3 = 27 is below 28.
		if (HG.carefulFinish) {
			if (HG.targetScore != currentPlayer.bet) {
				if (HG.targetScore - currentPlayer.hand.length < currentPlayer.bet) {
					playerTurn = false;
				}
				if (HG.bustFace != 6) {
					switch (roll) {
						case 0:
							// Roll 0 also ends the turn when the gap to targetScore is under twice
							// the hand size: with three entries, a gap of 5 or less.
							if (HG.targetScore - currentPlayer.bet < currentPlayer.hand.length * 2) {
								playerTurn = false;
							}
							break;

						case 1:
							// Roll 1 ends the turn when the gap is exactly one more than the hand
							// size: with three entries, a gap of 4.
							if (HG.targetScore - currentPlayer.bet == currentPlayer.hand.length + 1) {
								playerTurn = false;
							}
							break;
					}
				}
			}
		}
		if (playerTurn) {
			// Reaching or passing targetScore finishes the round for this player.
			if (HG.targetScore <= currentPlayer.bet) {
				currentPlayer.setStage(2);
				ball.setPositionAndTarget(Utils.screenWidth / 2, -Utils.imageHeight(144)
						* 2, Utils.screenWidth / 2, Utils.imageHeight(144) / 2);
				ball.setTimer(0, 500);
				for (int i = 0; i < PlayerPanel.panels.size(); i++) {
					PlayerPanel panel;
					(panel = (PlayerPanel) PlayerPanel.panels.elementAt(i)).setStage(3);
					panel.enterState(0);
				}
				// The loop above also set the winner to stage 3, so its stage 2 is set again here.
				currentPlayer.setStage(2);
				HG.variables.put("player_name", currentPlayer.label);
				String text = Utils.formatText(Utils.getString(Utils.randomRange(49, 53)), HG.variables);
				currentPlayer.setLabel(text, 500000, Utils.screenWidth * 3 / 4);
				ball.moveTo(Utils.screenWidth / 2, Utils.screenHeight * 2 / 3);
				ball.setTimer(100, 500);
				if (currentPlayer.isHuman()) {
					// A human winner goes through transition 13067, any other winner straight to
					// 779.
					HG.startTransition(1, 13067);
					return;
				}
				HG.setStage(779);
				return;
			}
			else if (currentPlayer.isHuman()) {
				// A surviving human goes to the 775 results with the score dialog on top.
				HG.setStage(775);
				showScoreDialog();
				return;
			}
			else if (currentPlayer.wantsBid(currentPlayer.hand, pendingScore)) {
				currentPlayer.setLabel(Utils.getString(31), 500, Utils.screenWidth * 3 / 4);
				HG.setStage(773);
				return;
			} else {
				ball.moveTo(Utils.screenWidth / 2, Utils.screenHeight * 2 / 3);
				ball.setTimer(100, 500);
			}
		} else {
			// A lost turn removes all of this turn's points from bet, including those of earlier
			// throws in the same turn.
			currentPlayer.bet -= pendingScore;
			pendingScore = 0;
			if (currentPlayer.isHuman()) {
				HG.setStage(775);
				return;
			}
		}
		// Reached by a computer player that stops or loses.
		showResults();
		HG.setStage(778);
	}

	// --- Layout helpers ---

	private static int groundY() {
		// Top of the ground tiles, so scenery placed here rests on the strip drawn at horizonY.
		return horizonY() - Utils.imageHeight(142);
	}

	private static int horizonY() {
		// Seven eighths of the height: 280 on a 320-pixel screen.
		return Utils.screenHeight * 7 / 8;
	}

	// --- Drawing: background & ground ---

	private static void drawBackground(Graphics g) {
		// One row of tile 118 at the top, then rows of tile 119 from its bottom to the screen
		// edge, each tiled across the width.
		int y = 0;
		for (int x = 0; x < Utils.screenWidth; x += Utils.imageWidth(118)) {
			Utils.drawSprite(g, x, y, 118);
		}
		for (y += Utils.imageHeight(118); y < Utils.screenHeight; y += Utils.imageHeight(119)) {
			for (int x = 0; x < Utils.screenWidth; x += Utils.imageWidth(119)) {
				Utils.drawSprite(g, x, y, 119);
			}
		}
	}

	private static void drawGround(Graphics g) {
		for (int x = 0; x < Utils.screenWidth; x += Utils.imageWidth(142)) {
			Utils.drawSprite(g, x, horizonY(), 142);
		}
		// Camera position comes from prevTargetX and targetX, both scaled by 5/4, with the time
		// since startTime and cameraDuration; the translate puts it at screen centre. Sprites use scale 1
		// and the scene 6/4, so layers scroll at different rates.
		g.translate(-(Utils.interpolate(1, prevTargetX * 5 / 4, targetX * 5 / 4, HG.ticks - startTime, cameraDuration) - Utils.screenWidth / 2), 0);
		// The marker uses the same path starting 1000 ticks later, with cameraDuration / 2 in place of
		// cameraDuration.
		int markerX = Utils.interpolate(1, prevTargetX * 5 / 4, targetX * 5 / 4,
				HG.ticks - startTime - 1000, cameraDuration / 2);
		Utils.drawSprite(g, markerX, horizonY(), 138);
		// Overlay 139 while the turn survives, 140 otherwise.
		if (playerTurn) {
			Utils.drawSprite(g, markerX, horizonY(), 139);
		} else {
			Utils.drawSprite(g, markerX, horizonY(), 140);
		}
		// Removes the x translation so later screen-space drawing is not shifted.
		g.translate(-g.getTranslateX(), 0);
	}

	/**
	 * Same camera and marker path as drawGround, without ground tiles and always with overlay 140.
	 */
	private static void drawMarker(Graphics g) {
		g.translate(-(Utils.interpolate(1, prevTargetX * 5 / 4, targetX * 5 / 4, HG.ticks - startTime, cameraDuration) - Utils.screenWidth / 2), 0);
		int markerX = Utils.interpolate(1, prevTargetX * 5 / 4, targetX * 5 / 4,
				HG.ticks - startTime - 1000, cameraDuration / 2);
		Utils.drawSprite(g, markerX, horizonY(), 138);
		Utils.drawSprite(g, markerX, horizonY(), 140);
		g.translate(-g.getTranslateX(), 0);
	}

	/**
	 * Sprite 141 on the marker path under the 5/4 camera.
	 */
	private static void drawBadge(Graphics g) {
		g.translate(-(Utils.interpolate(1, prevTargetX * 5 / 4, targetX * 5 / 4, HG.ticks - startTime, cameraDuration) - Utils.screenWidth / 2), 0);
		Utils.drawSprite(g, Utils.interpolate(1, prevTargetX * 5 / 4, targetX * 5 / 4,
						HG.ticks - startTime - 1000, cameraDuration / 2),
				horizonY(), 141);
		g.translate(-g.getTranslateX(), 0);
	}

	// --- Drawing: entities ---

	private static void drawSprites(Graphics g) {
		// Unscaled camera, so panels and scenery move at exactly the camera target's rate.
		g.translate(-(Utils.interpolate(1, prevTargetX, targetX, HG.ticks - startTime, cameraDuration) - Utils.screenWidth / 2), 0);
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].paint(g);
		}
		g.translate(-g.getTranslateX(), 0);
	}

	/**
	 * Screen-space top sprite and ground fill, then the 6/4 parallax pair at plus and minus 5W/12,
	 * then the panels.
	 */
	private static void drawScene(Graphics g) {
		Utils.drawSprite(g, Utils.screenWidth / 2, 0, 135);
		g.setColor(2965293);
		g.fillRect(0, horizonY(), Utils.screenWidth, Utils.screenHeight - horizonY());
		g.translate(-(Utils.interpolate(1, prevTargetX * 6 / 4, targetX * 6 / 4, HG.ticks - startTime, cameraDuration) - Utils.screenWidth / 2), 0);
		Utils.drawSprite(g, -Utils.screenWidth * 5 / 12, horizonY(), 136);
		Utils.drawSprite(g, Utils.screenWidth * 5 / 12, horizonY(), 137);
		g.translate(-g.getTranslateX(), 0);
		PlayerPanel.drawAllPanels(g, currentPlayer);
		int offset;
		// offset is the camera's left edge; the text box appears only once the interpolated camera
		// equals targetX, and -offset lets it follow the camera.
		if ((offset = Utils.interpolate(1, prevTargetX, targetX, HG.ticks - startTime, cameraDuration)
		- Utils.screenWidth / 2) + Utils.screenWidth / 2 == targetX) {
			currentPlayer.drawTextBox(g, -offset);
		}
	}

	private static void drawBall(Graphics g) {
		ball.paint(g);
		// The bet is drawn at the ball's current position, so it travels with the ball.
		currentPlayer.drawBet(g, ball.posX, ball.posY);
	}

	// --- Drawing: controls ---

	private static void drawControls(Graphics g) {
		// No soft-key sprites while a scene such as the score dialog is open.
		if (HG.currentScene() != null) {
			return;
		}
		// Frames 0 and 4 of sprite 8 sit at the bottom corners; stages not handled below draw
		// both.
		int leftY = Utils.screenHeight;
		int rightX = Utils.screenWidth - 16 - Utils.imageWidth(8);
		int rightY = Utils.screenHeight;

		switch (HG.getStage()) {

			case 775:
				if (!playerTurn) {
					return;
				}
				break;

			case 771:
				// Controls appear only after the same 1000-tick wait that handleKey uses in 771.
				if (HG.ticks - HG.lastCommandTick > 1000) {
					break;
				}
				return;

			case 774:
			case 772:
				Utils.drawSprite(g, rightX, rightY, 8, 4);
				return;

			case 777:
			case 776:
				return;
		}

		Utils.drawSprite(g, 16, leftY, 8, 0);
		Utils.drawSprite(g, rightX, rightY, 8, 4);
	}

	// --- Drawing: environment ---

	private static void drawSky(Graphics g) {
		// Tile 123 fills the left half and 124 the right, in rows spaced by 124's height; tile 125
		// then runs down the centre line.
		for (int y = 0; y < Utils.screenHeight; y += Utils.imageHeight(124)) {
			for (int x = 0; x < Utils.screenWidth / 2; x += Utils.imageWidth(123)) {
				Utils.drawSprite(g, x, y, 123);
			}
			for (int x = Utils.screenWidth / 2; x < Utils.screenWidth; x += Utils.imageWidth(124)) {
				Utils.drawSprite(g, x, y, 124);
			}
		}
		for (int y = 0; y < Utils.screenHeight; y += Utils.imageHeight(125)) {
			Utils.drawSprite(g, Utils.screenWidth / 2, y, 125);
		}
	}

	// --- Drawing: text / UI ---

	private static void drawText(Graphics g) {
		// Each block is centred vertically on its anchor: 3 lines of height 12 at anchor 240 start
		// at 12*3/-2 + 240 = 222.
		if (HG.getStage() == 770) {
			if (titleLines != null) {
				int y = Utils.lineHeight(5) * titleLines.length / -2
						+ Utils.screenHeight * 3 / 4;
				for (int i = 0; i < titleLines.length; i++) {
					Utils.drawText(g, Utils.screenWidth / 2, y, titleLines[i], 5, 17, 1, Utils.color(35), Utils.color(36));
					y += Utils.lineHeight(5);
				}
			}
		} else {
			if (infoLines != null) {
				int y = Utils.lineHeight(5) * infoLines.length / -2
						+ Utils.screenHeight / 4;
				for (int i = 0; i < infoLines.length; i++) {
					Utils.drawText(g, Utils.screenWidth / 2, y, infoLines[i], 5, 17, 1, Utils.color(37), Utils.color(38));
					y += Utils.lineHeight(5);
				}
			}
			if (titleLines != null) {
				int y = Utils.lineHeight(5) * titleLines.length / -2
						+ Utils.screenHeight * 3 / 4;
				for (int i = 0; i < titleLines.length; i++) {
					Utils.drawText(g, Utils.screenWidth / 2, y, titleLines[i], 5, 17, 1, Utils.color(39), Utils.color(40));
					y += Utils.lineHeight(5);
				}
			}
		}
	}


	/**
	 * Three passes so every shadow lies under all pieces and every effect above them.
	 */
	private static void drawPlayers(Graphics g) {
		for (int i = 0; i < currentPlayer.hand.length; i++) {
			currentPlayer.hand[i].paintShadow(g);
		}
		for (int i = 0; i < currentPlayer.hand.length; i++) {
			currentPlayer.hand[i].paint(g);
		}
		for (int i = 0; i < currentPlayer.hand.length; i++) {
			currentPlayer.hand[i].paintEffect(g);
		}
	}


	/**
	 * Advances and draws the ball alone.
	 */
	public static void paintGame(Graphics g) {
		ball.updatePositions();
		drawBall(g);
	}

	/**
	 * The new path starts at the previous target. Panels left of the new target get highlight 1,
	 * the others 0.
	 */
	private static void updateCamera(int x, int duration) {
		prevTargetX = targetX;
		targetX = x;
		cameraDuration = duration;
		startTime = HG.ticks;
		for (int panelIdx = 0; panelIdx < PlayerPanel.panels.size(); panelIdx++) {
			PlayerPanel p;
			(p = (PlayerPanel) PlayerPanel.panels.elementAt(panelIdx)).highlight
					= p.posX < targetX ? 1 : 0;
		}
	}

	private static void drawProgress(Graphics g) {
		int elapsed;
		drawBackground(g);
		g.setColor(16777215);
		int barHalf;
		// Half-width grows from 0 to screenWidth/2 over 1000 ticks after the last command, so the
		// bar widens from the centre.
		g.fillRect(Utils.screenWidth / 2 - (barHalf = Utils.interpolate(1, 0, Utils.screenWidth / 2, elapsed = HG.ticks - HG.lastCommandTick, 1000)), Utils.screenHeight / 3 + Utils.imageHeight(116)
				/ 2, barHalf * 2, Utils.imageHeight(36));
		g.setColor(8388608);
		g.drawRect(Utils.screenWidth / 2 - barHalf, Utils.screenHeight / 3
				+ Utils.imageHeight(116) / 2, barHalf * 2 - 1, Utils.imageHeight(36) - 1);
		// The panel sprites rise from below the screen toward the bar.
		int spriteY = Utils.interpolate(1, Utils.screenHeight + Utils.imageHeight(116),
				Utils.screenHeight / 3 + Utils.imageHeight(116) / 2
				+ Utils.imageHeight(36) / 2, elapsed, 1000);
		// Portraits are spaced evenly: with 3 panels and width 240, at x 60, 120 and 180. Frame 0
		// is used for i below size/2 (only i = 0 with 3 panels), frame 1 for the rest.
		for (int i = 0; i < PlayerPanel.panels.size(); i++) {
			PlayerPanel panel = (PlayerPanel) PlayerPanel.panels.elementAt(i);
			Utils.drawSprite(g, Utils.screenWidth / (PlayerPanel.panels.size() + 1) * (i + 1), spriteY,
					panel.portraitSprite, i < PlayerPanel.panels.size() / 2 ? 0 : 1);
		}
		// Sprite 116 rises to a quarter of the height over 4000 ticks.
		spriteY = Utils.interpolate(1, Utils.screenHeight + Utils.imageHeight(116), Utils.screenHeight / 4, elapsed, 4000);
		Utils.drawSprite(g, Utils.screenWidth / 2, spriteY - 2, 116);
	}

	private static void drawPlaying(Graphics g) {
		drawSky(g);
		drawPlayers(g);
		// The intro overlay stays until the tilt sensor triggers.
		if (!TiltSensor.triggered) {
			HG.paintIntro(g);
		}
	}

	private static void drawAnimation(Graphics g) {
		// Each phase lasts 40 ticks; phases 1 to 20 show fills and partial scenes, and phase 0 or
		// any phase after 20 paints the full scene.
		switch ((HG.ticks - HG.lastCommandTick) / 40) {

			case 1:
				Utils.fillBackground(g, 16777215);
				drawBadge(g);
				return;

			case 2:
				Utils.fillBackground(g, 2105440);
				return;

			case 3:
				Utils.fillBackground(g, 32);
				drawSprites(g);
				drawGround(g);
				return;

			case 4:
				Utils.fillBackground(g, 16777215);
				drawBadge(g);
				return;

			case 5:
				Utils.fillBackground(g, 96);
				return;

			case 6:
				Utils.fillBackground(g, 0);
				return;

			case 7:
				Utils.fillBackground(g, 16777215);
				drawBadge(g);
				return;

			case 8:
				Utils.fillBackground(g, 64);
				return;

			case 9:
				Utils.fillBackground(g, 0);
				return;

			case 10:
				Utils.fillBackground(g, 0);
				return;

			case 11:
				Utils.fillBackground(g, 16777215);
				return;

			case 12:
				Utils.fillBackground(g, 64);
				return;

			case 13:
				Utils.fillBackground(g, 0);
				return;

			case 14:
				Utils.fillBackground(g, 0);
				drawMarker(g);
				return;

			case 15:
				Utils.fillBackground(g, 16777215);
				drawBadge(g);
				return;

			case 16:
				Utils.fillBackground(g, 64);
				return;

			case 17:
				Utils.fillBackground(g, 16777215);
				drawBadge(g);
				return;

			case 18:
				Utils.fillBackground(g, 2105408);
				return;

			case 19:
				Utils.fillBackground(g, 32);
				return;

			case 20:
				Utils.fillBackground(g, 0);
				// Restores playerTurn so the full paint that follows uses overlay 139.
				playerTurn = true;
				return;
		}
		drawBackground(g);
		drawSprites(g);
		drawGround(g);
		drawScene(g);
	}

	private static void advanceAll() {
		// Runs before the stage logic on every tick, so the panels and ball animate in every
		// stage.
		for (int i = 0; i < PlayerPanel.panels.size(); i++) {
			((PlayerPanel) PlayerPanel.panels.elementAt(i)).updatePositions();
		}
		ball.updatePositions();
	}

	/**
	 * Paints the stage's world or sky view, then controls and text on top in every stage.
	 */
	public static void paintState(Graphics g) {
		switch (HG.getStage()) {

			case 770:
				drawProgress(g);
				break;

			case 776:
				drawBackground(g);
				drawSprites(g);
				drawGround(g);
				drawScene(g);
				break;

			case 777:
				drawAnimation(g);
				break;

			case 778:
				drawBackground(g);
				drawSprites(g);
				drawGround(g);
				drawScene(g);
				if (playerTurn) {
					drawBall(g);
				}
				break;

			case 779:
			case 780:
				drawBackground(g);
				drawSprites(g);
				drawGround(g);
				drawScene(g);
				drawBall(g);
				break;

			case 775:
				drawSky(g);
				drawPlayers(g);
				if (playerTurn) {
					drawBall(g);
				} else {
					// After a lost turn, finished entries blink sprite 34, on and off for 100
					// ticks each; positions are 16.16 fixed point, hence the division by 65536.
					for (int i = 0; i < currentPlayer.hand.length; i++) {
						if (currentPlayer.hand[i].finished && HG.ticks
								/ 100 % 2 == 0) {
							Utils.drawSprite(g, currentPlayer.hand[i].posX
									/ 65536, currentPlayer.hand[i].posY
											/ 65536, 34);
						}
					}
				}
				break;

			case 774:
				drawSky(g);
				drawPlayers(g);
				break;

			case 771:
				drawBackground(g);
				drawSprites(g);
				drawGround(g);
				drawScene(g);
				break;

			case 772:
				drawPlaying(g);
				break;

			case 773:
				drawBackground(g);
				drawSprites(g);
				drawGround(g);
				drawScene(g);
				drawBall(g);
				break;
		}
		drawControls(g);
		drawText(g);
	}

	public static void enterState(int state, int prevState) {
		switch (state) {

			case 769:
				// Bounds first, then the level that lays out panels and sprites.
				Puck.initBounds();
				initLevel();
				break;

			case 770:
				Utils.playSound(13);
				titleLines = Utils.wrapText(Utils.getString(217), Utils.getFont(5),
						Utils.screenWidth);
				break;

			case 771:
				// Fresh turn: clears per-turn state and moves the camera to the current player
				// over 1000 ticks.
				hintShown = false;
				playerTurn = true;
				pendingScore = 0;
				HG.variables.put("player_name", currentPlayer.label);
				String text = Utils.formatText(Utils.getString(Utils.randomRange(42, 46)),
						HG.variables);
				currentPlayer.setLabel(text, 5000, Utils.screenWidth
						* 3 / 4);
				updateCamera(currentPlayer.posX, 1000);
				break;

			case 772:
				// Coming back from 775 keeps pendingScore, so the points of earlier throws stay at
				// risk.
				if (prevState != 775) {
					pendingScore = 0;
				}
				TiltSensor.reset();
				Puck.scatter(currentPlayer.hand);
				break;

			case 773:
				// Ball back to its rest spot, and the hand is scattered for the automatic throw
				// that updateState makes after 500 ticks.
				ball.moveTo(Utils.screenWidth / 2, Utils.screenHeight * 2 / 3);
				ball.setTimer(100, 500);
				TiltSensor.reset();
				Puck.scatter(currentPlayer.hand);
				break;

			case 775:
				showResults();
				break;

			case 778:
				if (currentPlayer.isHuman()) {
					// slot4Kind keeps the best pendingScore of a human turn still on; lostTurns is
					// incremented on each lost human turn and slot5Kind keeps its highest value.
					if (playerTurn && pendingScore > HG.slot4Kind) {
						HG.slot4Kind = pendingScore;
						HG.slot4Name = currentPlayer.label;
					}
					if (!playerTurn) {
						currentPlayer.lostTurns++;
						if (currentPlayer.lostTurns > HG.slot5Kind) {
							HG.slot5Kind = currentPlayer.lostTurns;
							HG.slot5Name = currentPlayer.label;
						}
					}
				}
				break;

			case 779:
				if (playerTurn && currentPlayer.isHuman() && pendingScore > HG.slot4Kind) {
					HG.slot4Kind = pendingScore;
					HG.slot4Name = currentPlayer.label;
				}
				Utils.playSound(14);
				break;

			case 776:
				Utils.playSound(26);
				break;

			case 777:
				Utils.playSound(25);
				Utils.vibrate(1000);
				break;

			case 780:
				// Clears the current player's label.
				currentPlayer.setLabel(null, 0, 0);
				break;

			case 774:
				break;
		}
	}

	private static void gotoAfterDelay(int targetState, int delay) {
		// Strictly later than delay: at exactly delay ticks the stage does not change yet.
		if (HG.ticks - HG.lastCommandTick > delay) {
			HG.setStage(targetState);
		}
	}

	public static void leaveState(int state) {
		// Leaving 772 or 777 restores playerTurn; leaving 770 drops the wrapped text.
		switch (state) {

			case 772:
				playerTurn = true;
				break;

			case 770:
				titleLines = null;
				infoLines = null;
				break;

			case 777:
				playerTurn = true;
				return;
		}
	}

	public static void updateState(int state) {
		advanceAll();
		switch (state) {

			case 769:
				HG.startTransition(1, 13058);
				break;

			case 770:
				break;

			case 771:
				// Hint sound once after 1000 ticks; from 1500 ticks the panel's state 1 is entered
				// again on every tick.
				if (!hintShown && HG.ticks - HG.lastCommandTick > 1000) {
					hintShown = true;
					Utils.playSound(27);
				}
				if (HG.ticks - HG.lastCommandTick > 1500) {
					currentPlayer.enterState(1);
				}
				break;

			case 772:
				Puck.simulate(currentPlayer.hand);
				HG.checkTiltReset(currentPlayer.hand, 774);
				break;

			case 776:
				gotoAfterDelay(777, 1200);
				break;

			case 777:
				if (HG.ticks - HG.lastCommandTick > 1500) {
					nextPlayer();
				}
				break;

			case 773:
				// After 500 ticks the hand is scattered and scored without input.
				if (HG.ticks - HG.lastCommandTick > 500) {
					Puck.scatter(currentPlayer.hand);
					Utils.playEffect(12);
					updateTurn();
				}
				break;

			case 774:
				Puck.simulate(currentPlayer.hand);
				// Scoring waits until Puck.allAtRest reports the hand settled.
				if (Puck.allAtRest(currentPlayer.hand)) {
					updateTurn();
				}
				break;

			case 775:
				// A lost turn moves on by itself after 1000 ticks; a surviving one waits for a
				// key.
				if (!playerTurn && HG.ticks - HG.lastCommandTick > 1000) {
					HG.startTransition(1, 13066);
				}
				break;
		}
	}

	/**
	 * Keys 6 and 7 advance most stages, and in 772 TiltSensor handles keys. In 770 and 777 the key
	 * acts but false is returned.
	 */
	public static boolean handleKey(int key) {
		boolean handled = false;
		switch (HG.getStage()) {

			case 770:
				if (key == 7 || key == 6) {
					HG.startTransition(1, 13059);
				}
				break;

			case 771:
				// A human goes through transition 13060, any other player straight to the
				// automatic throw in 773.
				if (HG.ticks - HG.lastCommandTick > 1000) {
					if (key == 6 || key == 7) {
						if (currentPlayer.isHuman()) {
							HG.startTransition(1, 13060);
						} else {
							HG.setStage(773);
						}
						handled = true;
					}
				}
				break;

			case 778:
				if (key == 6 || key == 7) {
					// After a surviving turn the next player starts; after a lost one the 776 and
					// 777 stages run first.
					if (playerTurn) {
						nextPlayer();
					} else {
						HG.setStage(776);
					}
					handled = true;
				}
				break;

			case 779:
				if (key == 6 || key == 7) {
					handled = true;
					HG.setStage(780);
				}
				break;

			case 780:
				if (key == 6 || key == 7) {
					handled = true;
					HG.openScene(42);
				}
				break;

			case 777:
				if (key == 6 || key == 7) {
					nextPlayer();
				}
				break;

			case 772:
				handled = TiltSensor.handleKey(key);
				break;

			case 775:
				if (key == 6 || key == 7) {
					HG.startTransition(1, 13066);
					handled = true;
				}
				break;

		}
		return handled;
	}

	/**
	 * No instances; every member is static.
	 */
	private GameLogic() {
	}
}

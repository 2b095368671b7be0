package unnamed;

import game.HG;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Contains all sprites and UI code concerning a player panel
 */
public final class PlayerPanel extends SpriteBatch {
	/**
	 * Order decides each player's screen corner. initPanels puts humans first.
	 */
	public static Vector panels;
	private int seat;
	public Puck[] hand;
	private int strategy; // AI, 0 = local player
	private int frameIdle, frameActive, altFrame, iconFrame, nextChange,
			avatarFrame, stateStart, blinkFrame, stage, kindOfPanel, offsetX,
			offsetY, stageStart;
	public int nameY;
	public int highlight, clickBonus, dropOut, lastMove, hoverBonus, state;
	public String label;
	public String[] textLines;
	public int textWidth, textHeight, startTime, expireTime;
	public int wins, bonus;
	public boolean folded;
	/**
	 * Eight bits, one per indicator frame drawn in drawIndicators.
	 */
	private int flags, nextFlagTime; // One bit per indicator
	public int bet, tricks;
	public int lives;
	static int markerX, markerY;
	/**
	 * Shared by drawEffects and drawStars, which both overwrite the positions.
	 */
	int particleX[] = new int[30], particleY[] = new int[30];

	/**
	 * Draw the special effects
	 */
	private void drawEffects(final Graphics graphics) {
		int i, f;
		switch (state) {
		case 2:
			// Particles keep respawning for 2400 ticks. After that each plays out its remaining
			// frames and is no longer drawn once f reaches the frame count.
			if (HG.ticks - stateStart < 2400)
				for (i = 0; i < particleX.length; i++) {
					// Offsetting each particle by i staggers the cycles, so particles respawn one
					// after another instead of all at once.
					f = ((HG.ticks - stateStart) / 40 + i)
							% GameUtil.frameCount(169, 2);
					// A particle gets a new random position only when its frame wraps to 0, and
					// never while paused, so paused particles keep their places.
					if (f == 0 && !HG.paused) {
						final int bumpW = GameUtil.imageWidth(157) / 5;
						final int bumpH = GameUtil.imageHeight(157)
								+ GameUtil.imageHeight(9);
						particleX[i] = postX
								+ GameUtil.tween(
										1,
										GameUtil.randomRange(-5, 5),
										GameUtil.randomRange(-bumpW, bumpW)
												+ GameUtil.randomRange(-bumpW, bumpW)
												+ GameUtil.randomRange(-bumpW, bumpW)
												+ GameUtil.randomRange(-10, 10),
										HG.ticks - stateStart - 1000, 1000);
						particleY[i] = GameUtil.tween(1,
								-bumpH + GameUtil.randomRange(-bumpH / 4, bumpH / 4),
								postY + GameUtil.randomRange(-bumpH / 2 - bumpH / 8,
										bumpH / 4), HG.ticks - stateStart - 500,
								500 + i * 10);
					}
					GameUtil.drawFrame(graphics, particleX[i], particleY[i],
							169, f);
				}
			else
				for (i = 0; i < particleX.length; i++) {
					f = (HG.ticks - stateStart - 2400) / 40 + i
							% GameUtil.frameCount(169, 2);
					if (f < GameUtil.frameCount(169, 2))
						GameUtil.drawFrame(graphics, particleX[i],
								particleY[i], 169, f);
				}
			break;
		case 3:
			if (HG.ticks - stateStart > 200)
				for (i = 0; i < particleX.length; i++) {
					f = ((HG.ticks - stateStart - 200) / 40 + i)
							% GameUtil.frameCount(169, 2);
					if (f == 0 && !HG.paused) {
						final int bumpW = GameUtil.imageWidth(157) / 5;
						final int bumpH = GameUtil.imageHeight(157)
								+ GameUtil.imageHeight(9);
						particleX[i] = postX
								+ GameUtil.tween(
										1,
										GameUtil.randomRange(-bumpW, bumpW)
												+ GameUtil.randomRange(-bumpW, bumpW)
												+ GameUtil.randomRange(-bumpW, bumpW)
												+ GameUtil.randomRange(-bumpW, bumpW),
										GameUtil.randomRange(-5, 5),
										HG.ticks - stateStart - 200, 500);
						particleY[i] = GameUtil.tween(
								1,
								postY
										+ GameUtil.randomRange(-bumpH / 2 - bumpH / 8,
												bumpH / 4),
								-bumpH + GameUtil.randomRange(-bumpH / 4, bumpH / 4),
								HG.ticks - stateStart - 500, 500 + i * 10);
					}
					GameUtil.drawFrame(graphics, particleX[i], particleY[i],
							169, f);
				}
			else
				for (i = 0; i < particleX.length; i++) {
					f = (HG.ticks - stateStart) / 40 + i
							% GameUtil.frameCount(169, 2);
					if (f < GameUtil.frameCount(169, 2))
						GameUtil.drawFrame(graphics, particleX[i],
								particleY[i], 169, f);
				}
			break;
		}
	}

	/**
	 * Draw stars scattered across the screen
	 */
	public final void drawStars(final Graphics graphics) {
		for (int i = 0; i < particleX.length; i++) {
			int f = ((HG.ticks - HG.lastCommandTick) / 40 + i)
					% GameUtil.frameCount(169, 2);
			if (f == 0 && !HG.paused) {
				particleX[i] = GameUtil.randomInt(GameUtil.screenWidth);
				particleY[i] = GameUtil.randomInt(GameUtil.screenHeight);
			}
			GameUtil.drawFrame(graphics, particleX[i], particleY[i],
					169, f);
		}
	}

	/**
	 * Draw the player panel body
	 */
	private void drawBody(final Graphics graphics) {
		// Body
		switch (highlight) {
		case 1:
			GameUtil.drawFrame(graphics, postX + offsetX, postY + offsetY,
					altFrame, frameActive);
			break;
		default:
			GameUtil.drawFrame(graphics, postX + offsetX, postY + offsetY,
					altFrame, frameIdle);
			break;
		}
	}

	/**
	 * Draw the player panel badge
	 */
	private void drawBadge(final Graphics graphics) {
		// Badge
		switch (kindOfPanel) {
		case 2:
			switch (seat) {
			case 0:
				GameUtil.drawFrame(graphics, postX + offsetX, postY + offsetY,
						96,
						highlight == 0 ? 16465
								: 16466);
				break;
			case 1:
				break;
			case 2:
				GameUtil.drawFrame(graphics, postX + offsetX, postY + offsetY,
						96,
						highlight == 0 ? 16467
								: 16468);
				break;
			case 3:
				GameUtil.drawFrame(graphics, postX + offsetX, postY + offsetY,
						97,
						highlight == 0 ? 16469
								: 16470);
				break;
			}
			break;
		case 3:
			switch (seat) {
			case 3:
				GameUtil.drawFrame(graphics, postX + offsetX, postY + offsetY,
						146,
						highlight == 0 ? 16473
								: 16474);
				break;
			case 1:
				GameUtil.drawFrame(graphics, postX + offsetX, postY + offsetY,
						147,
						highlight == 0 ? 16475
								: 16476);
				break;
			case 0:
			case 2:
				break;
			}
			break;
		case 4:
			switch (seat) {
			case 0:
				GameUtil.drawFrame(graphics, postX + offsetX, postY + offsetY,
						167,
						highlight == 0 ? 16487
								: 16488);
				break;
			case 1:
				GameUtil.drawFrame(graphics, postX + offsetX, postY + offsetY,
						168,
						highlight == 0 ? 16491
								: 16492);
				break;
			}
			break;
		}
	}

	/**
	 * Draw the player panel indicators
	 */
	private void drawIndicators(final Graphics graphics) {
		// Indicators
		switch (kindOfPanel) {
		case 1:
			GameUtil.drawSprite(graphics, postX, postY, 67);
			for (int i = 0; i < 3; i++)
				if (lives <= i)
					GameUtil.drawFrame(graphics, postX, postY, 68,
							16462 + i);
				else
					GameUtil.drawFrame(graphics, postX, postY, 68,
							16459 + i);
			break;
		case 4:
			GameUtil.drawSprite(graphics, postX, postY, 152);
			for (int i = 0; i < 8; i++)
				if ((flags & 1 << i) != 0)
					GameUtil.drawFrame(graphics, postX, postY, 153,
							16479 + i);
			break;
		}
	}

	/**
	 * Draw the player avatar
	 */
	private void drawIcon(final Graphics graphics) {
		// Player icon
		switch (state) {
		case 2:
		case 3:
			GameUtil.drawSprite(graphics, postX + offsetX, postY + offsetY,
					iconFrame);
			break;
		case 1:
			// Blinks for 1600 of every 2000 ticks, switching frames every 80 ticks, then shows
			// frame 0 for the last 400.
			if ((HG.ticks - stateStart) % 2000 < 1600)
				GameUtil.drawFrame(graphics, postX + offsetX, postY + offsetY,
						blinkFrame, HG.ticks / 80 % 2);
			else
				GameUtil.drawFrame(graphics, postX + offsetX, postY + offsetY,
						blinkFrame, 0);
			break;
		default:
			GameUtil.drawSprite(graphics, postX + offsetX, postY + offsetY,
					iconFrame);
			break;
		}
	}

	/**
	 * Draw player panel
	 */
	public final void paint(final Graphics graphics) {
		int panelW, panelH;
		switch (state) {
		case 1:
			drawIcon(graphics);
			drawBody(graphics);
			drawBadge(graphics);
			drawIndicators(graphics);
			break;
		case 2:
			// The opening starts after 1500 ticks. Height tweens from tick 1200 over 800 and width
			// from 1500 over 1000, and the clip box stays centred on the post.
			if (HG.ticks - stateStart > 1500) {
				panelW = GameUtil.tween(1, 0, GameUtil.imageWidth(157),
						HG.ticks - stateStart - 1500, 1000);
				panelH = GameUtil.tween(
						1,
						0,
						GameUtil.imageHeight(157)
								+ GameUtil.imageHeight(9) * 2,
						HG.ticks - stateStart - 1200, 800);
				// Nothing is drawn until both tweened sides are positive.
				if (panelW > 0 && panelH > 0) {
					graphics.setClip(postX - panelW / 2, postY - panelH / 2,
							panelW, panelH);
					drawIcon(graphics);
					drawBody(graphics);
					drawBadge(graphics);
					GameUtil.resetClip(graphics);
				}
			}
			drawEffects(graphics);
			drawIndicators(graphics);
			break;
		case 3:
			// Closing: width shrinks from tick 100 over 600 and height from tick 200 over 800.
			// After 2000 ticks the body is not drawn at all.
			if (HG.ticks - stateStart < 2000) {
				panelW = GameUtil.tween(1, GameUtil.imageWidth(157), 0,
						HG.ticks - stateStart - 100, 600);
				panelH = GameUtil.tween(
						1,
						GameUtil.imageHeight(157)
								+ GameUtil.imageHeight(9) * 2,
						0, HG.ticks - stateStart - 200, 800);
				if (panelW > 0 && panelH > 0) {
					graphics.setClip(postX - panelW / 2, postY - panelH / 2,
							panelW, panelH);
					drawIcon(graphics);
					drawBody(graphics);
					drawBadge(graphics);
					GameUtil.resetClip(graphics);
				}
			}
			drawEffects(graphics);
			drawIndicators(graphics);
			break;
		case 4:
			drawIndicators(graphics);
			break;
		default:
			drawIcon(graphics);
			drawBody(graphics);
			drawBadge(graphics);
			drawIndicators(graphics);
			break;
		}
		// Batch sprites are painted last, so they sit on top of the panel.
		super.paint(graphics);
	}

	/**
	 * Update sprites
	 */
	public final void updatePositions() {
		// Self controlled animation
		switch (kindOfPanel) {
		case 4:
			if (HG.ticks > nextFlagTime)
				if (state == 1) {
					nextFlagTime = HG.ticks + 120;
					// In state 1 the bound cycles with time through 0 to 256, so how many
					// indicators light up keeps changing.
					flags = GameUtil.randomInt((HG.ticks / 10) % 257);
				} else if (stage == 2) {
					nextFlagTime = HG.ticks + 120;
					// 256 covers the eight bits drawIndicators reads.
					flags = GameUtil.randomInt(256);
				} else if (stage == 4) {
					nextFlagTime = HG.ticks + GameUtil.randomRange(300, 600);
					flags = GameUtil.randomInt(256);
				} else {
					nextFlagTime = HG.ticks + GameUtil.randomRange(200, 600);
					flags = GameUtil.randomInt(256);
				}
			break;
		default:
			break;
		}

		moveOffsets();
		clearExpiredText();
		super.updatePositions();
	}

	/**
	 * Allows sprite to move within panel
	 */
	private void moveOffsets() {
		switch (stage) {
		case 2:
			// Multiplying before dividing keeps the fraction from being lost to integer division.
			offsetY = (GameUtil.sine(HG.ticks) * 2) / 65536;
			break;
		case 3:
			if (HG.ticks - stageStart < 1500) {
				offsetX = GameUtil.randomRange(-1, 1);
				offsetY = GameUtil.randomRange(-1, 1);
			}
			break;
		}
		switch (state) {
		case 1:
			offsetX = (GameUtil.sine(HG.ticks) * 2) / 65536;
			break;
		}
		// Stage 0 keeps re-rolling its frames, briefly using the alternate pair. Other stages set
		// their frames once and park nextChange at Integer.MAX_VALUE until setStage resets it.
		if (HG.ticks > nextChange)
			switch (stage) {
			case 0:
				switch (GameUtil.randomInt(5)) {
				case 1:
					// Each seat owns six consecutive frames. For example, seat 2 idle here is
					// 16394 + 12 = 16406.
					frameIdle = 16394 + 6 * seat;
					frameActive = 16418 + 6 * seat;
					nextChange = HG.ticks + GameUtil.randomRange(50, 100);
					break;
				default:
					frameIdle = 16393 + 6 * seat;
					frameActive = 16417 + 6 * seat;
					nextChange = HG.ticks + GameUtil.randomRange(200, 500);
					break;
				}
				break;
			case 1:
				frameIdle = 16395 + 6 * seat;
				frameActive = 16419 + 6 * seat;
				nextChange = Integer.MAX_VALUE;
				break;
			case 2:
				frameIdle = 16396 + 6 * seat;
				frameActive = 16420 + 6 * seat;
				nextChange = Integer.MAX_VALUE;
				break;
			case 3:
				frameIdle = 16398 + 6 * seat;
				frameActive = 16422 + 6 * seat;
				nextChange = Integer.MAX_VALUE;
				break;
			case 4:
				frameIdle = 16397 + 6 * seat;
				frameActive = 16421 + 6 * seat;
				nextChange = Integer.MAX_VALUE;
				break;
			}
	}

	/**
	 * Clear the label once it has expired
	 */
	private void clearExpiredText() {
		if (HG.ticks > expireTime)
			textLines = null;
	}

	/**
	 * Draw the label
	 */
	public final void drawLabel(final Graphics graphics) {
		drawTextBox(graphics, 0);
	}

	/**
	 * Draw text box on screen
	 */
	public final void drawTextBox(final Graphics graphics, final int offsetX) {
		// Place it on the best possible position
		int textX = postX + offsetX, textY = postY;
		if (textLines == null)
			return;
		// The label is hidden while the panel is still closed in state 2 and once it is closing in
		// state 3. States 0, 1 and above 3 always show it.
		if (state == 0 || state == 1)
			; // Draw anyway
		else if (state == 2 && HG.ticks - stateStart < 1500
				|| state == 3 && HG.ticks - stateStart > 500)
			return;
		int x = 0, y = textY - textHeight
				+ GameUtil.frameHeight(54, 16449);
		int border = 0;
		// Horizontal placement depends on HG.difficulty. Any other value leaves x at 0 before
		// clamping.
		switch (HG.difficulty) {
		case 1:
			x = textX - (textX < GameUtil.screenWidth / 2 ? 0 : textWidth);
			break;
		case 2:
			x = textX
					- (textX < GameUtil.screenWidth / 2 ? textWidth / 3 : 2 * textWidth
							/ 3);
			break;
		case 3:
			x = Math.max(0, GameUtil.screenWidth / 2 - textWidth);
			break;
		case 4:
			x = textX - (textX < GameUtil.screenWidth / 2 ? textWidth / 3 : 2
					* textWidth / 3);
			break;
		default:
			break;
		}
		final int x1 = Math.max(GameUtil.frameWidth(54, 16451), x);
		// The right-edge clamp is applied last, so it wins when the box cannot fit both edges.
		x = Math.min(x1, GameUtil.screenWidth - textWidth
				- GameUtil.frameWidth(54, 16453));
		switch (seat) {
		case 0:
			y -= 95;
			break;
		case 1:
			y -= 90;
			break;
		case 2:
			y -= 90;
			break;
		case 3:
			y -= 95;
			break;
		}
		final int unmargined = y;
		int h = textHeight;
		// When the box would rise above the frame art, it is pinned to the top and its height
		// changes by the overshoot. After 500 ticks the text shifts back and forth between 0 and
		// that overshoot.
		if (unmargined < GameUtil.imageHeight(54)) { // Move inside
			h += unmargined;
			y = GameUtil.frameHeight(54, 16452);
			int phase = HG.ticks - startTime - 500;
			if (phase > 0) {
				// Ping-pongs over 2000 ticks. For example, phase 1500 becomes 500.
				phase = phase % 2000;
				if (phase >= 1000)
					phase = 2000 - phase;
				border = GameUtil.tween(1, 0, unmargined, phase, 1000);
			}
		}
		// Fill the frame
		graphics.setClip(x, y, textWidth, h);
		for (int i = 0; i < textWidth; i += GameUtil.frameWidth(54, 16452))
			for (int j = 0; j < h; j += GameUtil.frameHeight(54, 16452))
				GameUtil.drawFrame(graphics, x + i, y + j, 54, 16452);
		GameUtil.resetClip(graphics);
		// Draw frame
		GameUtil.drawFrame(graphics, x, y, 54, 16448);
		GameUtil.drawFrame(graphics, x + textWidth, y, 54, 16450);
		GameUtil.drawFrame(graphics, x, y + h, 54, 16454);
		GameUtil.drawFrame(graphics, x + textWidth, y + h, 54, 16456);
		// Side edges are clipped to the box rows and top and bottom edges to its columns, so
		// neither overdraws the corners.
		graphics.setClip(0, y, GameUtil.screenWidth, h);
		for (int j = 0; j < h; j += GameUtil.frameHeight(54, 16451)) {
			GameUtil.drawFrame(graphics, x, y + j, 54, 16451);
			GameUtil.drawFrame(graphics, x + textWidth, y + j, 54, 16453);
		}
		graphics.setClip(x, 0, textWidth, GameUtil.screenHeight);
		for (int i = 0; i < textWidth; i += GameUtil.frameWidth(54, 16449)) {
			GameUtil.drawFrame(graphics, x + i, y, 54, 16449);
			GameUtil.drawFrame(graphics, x + i, y + h, 54, 16455);
		}
		graphics.setClip(x, y, textWidth, h);
		for (int i = 0; i < textLines.length; i++)
			GameUtil.drawText(graphics, x + textWidth / 2,
					border + y + i * GameUtil.fontHeight(1),
					textLines[i], 1, 17, 0,
					GameUtil.frameWidth(47), 0);
		GameUtil.resetClip(graphics);
		// The tail stays within the box width, and its frame depends on which side of the box
		// centre the panel lies.
		GameUtil.drawFrame(
				graphics,
				Math.min(Math.max(textX, x), x + textWidth),
				y + h,
				55,
				x + textWidth / 2 > textX ? 16457
						: 16458);
	}

	/**
	 * Reset labels on all panels
	 */
	public static void clearAllLabels() {
		for (int i = 0; i < panels.size(); i++)
			((PlayerPanel) panels.elementAt(i)).setLabel(null, 0, 0);
	}

	/**
	 * Draw the hand in a box above the panel
	 */
	public final void drawHand(final Graphics graphics) {
		int textX = postX, textY = postY;
		// One piece image wide per hand entry.
		final int w = GameUtil.imageWidth(174) * hand.length, h = GameUtil
				.imageHeight(174);
		int x = 0, y = 0;
		x = textX - (textX < GameUtil.screenWidth / 2 ? w / 3 : 2 * w / 3);
		final int x1 = Math.max(GameUtil.frameWidth(54, 16451), x);
		x = Math.min(x1, GameUtil.screenWidth - w
				- GameUtil.frameWidth(54, 16453));
		y = textY - h;
		switch (seat) {
		case 0:
			y -= 95;
			break;
		case 1:
			y -= 90;
			break;
		case 2:
			y -= 90;
			break;
		case 3:
			y -= 95;
			break;
		}
		// Keeps the box below the top frame edge.
		y = Math.max(
				y,
				GameUtil.frameHeight(54, 16452));
		// Fill the frame
		graphics.setClip(x, y, w, h);
		for (int i = 0; i < w; i += GameUtil.frameWidth(54, 16452))
			for (int j = 0; j < h; j += GameUtil.frameHeight(54, 16452))
				GameUtil.drawFrame(graphics, x + i, y + j, 54, 16452);
		GameUtil.resetClip(graphics);
		// Draw frame
		GameUtil.drawFrame(graphics, x, y, 54, 16448);
		GameUtil.drawFrame(graphics, x + w, y, 54, 16450);
		GameUtil.drawFrame(graphics, x, y + h, 54, 16454);
		GameUtil.drawFrame(graphics, x + w, y + h, 54, 16456);
		graphics.setClip(0, y, GameUtil.screenWidth, h);
		for (int j = 0; j < h; j += GameUtil.frameHeight(54, 16451)) {
			GameUtil.drawFrame(graphics, x, y + j, 54, 16451);
			GameUtil.drawFrame(graphics, x + w, y + j, 54, 16453);
		}
		graphics.setClip(x, 0, w, GameUtil.screenHeight);
		for (int i = 0; i < w; i += GameUtil.frameWidth(54, 16449)) {
			GameUtil.drawFrame(graphics, x + i, y, 54, 16449);
			GameUtil.drawFrame(graphics, x + i, y + h, 54, 16455);
		}
		GameUtil.resetClip(graphics);
		GameUtil.drawFrame(
				graphics,
				Math.min(Math.max(textX, x), x + w),
				y + h,
				55,
				x + w / 2 > textX ? 16457
						: 16458);
		for (int i = 0; i < hand.length; i++)
			GameUtil.drawFrame(graphics, x + i * GameUtil.imageWidth(174),
					y, 174, hand[i].frame + 1);
	}

	/**
	 * Draw all player panels on screen
	 */
	public static void drawAllPanels(final Graphics graphics,
			final PlayerPanel player) {
		for (int i = 0; i < panels.size(); i++) {
			final PlayerPanel oplayer = (PlayerPanel) panels.elementAt(i);
			oplayer.drawPlayerMarker(graphics, oplayer == player);
		}
	}

	/**
	 * Draw the bet value, capped at 99, as one or two digits
	 */
	public final void drawBet(final Graphics graphics, final int px, final int py) {
		// Bets over 99 show as 99. For example, 47 draws 4 and 7 half a digit width either side of
		// px.
		final int b = Math.min(bet, 99);
		if (b < 10)
			GameUtil.drawFrame(graphics, px, py, 52, b);
		else {
			final int high = b / 10, low = b % 10;
			GameUtil.drawFrame(graphics, px - GameUtil.imageWidth(52)
					/ 2, py, 52, high);
			GameUtil.drawFrame(graphics, px + GameUtil.imageWidth(52)
					/ 2, py, 52, low);
		}
	}

	/**
	 * Draw the corner avatar, badge and bet of a player; the active player
	 * also gets the moving marker.
	 */
	private void drawPlayerMarker(final Graphics graphics,
			final boolean isActive) {
		int px, py, px2, py2, px3, py3, f, f2, f3, px4, py4, numX, numY;
		// Screen corner follows the list position, while the artwork follows seat.
		final int index = panels.indexOf(this);
		switch (index) { // Place depending on where player sits
		case 1:
			px = px3 = GameUtil.screenWidth - GameUtil.imageWidth(48);
			py = py3 = GameUtil.imageHeight(48) / 2;
			f = 16442;
			px2 = px - GameUtil.imageWidth(40) / 2;
			py2 = py - GameUtil.imageHeight(40) / 2;
			f2 = 16445;
			// Numbers grow away from the screen edge. The shift depends on how many digits bet
			// has.
			if (bet >= 100)
				numX = px2;
			else if (bet >= 10)
				numX = px2 - GameUtil.imageWidth(52) / 2;
			else
				numX = px2 - GameUtil.imageWidth(52) * 1;
			numY = py2;
			py4 = py3;
			px4 = GameUtil.screenWidth - GameUtil.imageWidth(48) / 2;
			f3 = 16447;
			break;
		case 2:
			px = px3 = GameUtil.screenWidth - GameUtil.imageWidth(48);
			py = py3 = GameUtil.screenHeight - GameUtil.imageHeight(48)
					/ 2 - GameUtil.imageHeight(8);
			f = 16442;
			px2 = px - GameUtil.imageWidth(40) / 2;
			py2 = py + GameUtil.imageHeight(40) / 2;
			f2 = 16445;
			if (bet >= 100)
				numX = px2;
			else if (bet >= 10)
				numX = px2 - GameUtil.imageWidth(52) / 2;
			else
				numX = px2 - GameUtil.imageWidth(52) * 1;
			numY = py2;
			py4 = py3;
			px4 = GameUtil.screenWidth - GameUtil.imageWidth(48) / 2;
			f3 = 16447;
			break;
		case 3:
			px = px3 = GameUtil.imageWidth(48);
			py = py3 = GameUtil.screenHeight - GameUtil.imageHeight(48)
					/ 2 - GameUtil.imageHeight(8);
			f = 16441;
			px2 = px + GameUtil.imageWidth(40) / 2;
			py2 = py + GameUtil.imageHeight(40) / 2;
			f2 = 16444;
			if (bet >= 100)
				numX = px2;
			else if (bet >= 10)
				numX = px2 + GameUtil.imageWidth(52) / 2;
			else
				numX = px2 + GameUtil.imageWidth(52) * 1;
			numY = py2;
			py4 = py3;
			px4 = GameUtil.imageWidth(48) / 2;
			f3 = 16446;
			break;
		default: // Top left
			px = px3 = GameUtil.imageWidth(48);
			py = py3 = GameUtil.imageHeight(48) / 2;
			f = 16441;
			px2 = px + GameUtil.imageWidth(40) / 2;
			py2 = py - GameUtil.imageHeight(40) / 2;
			f2 = 16444;
			if (bet >= 100)
				numX = px2;
			else if (bet >= 10)
				numX = px2 + GameUtil.imageWidth(52) / 2;
			else
				numX = px2 + GameUtil.imageWidth(52) * 1;
			numY = py2;
			py4 = py3;
			px4 = GameUtil.imageWidth(48) / 2;
			f3 = 16446;
			break;
		}
		GameUtil.drawFrame(graphics, px2, py2, 40 + seat, f2);
		GameUtil.drawFrame(graphics, px4, py4, 48 + seat, f3);
		GameUtil.drawFrame(graphics, px3, py3, 36 + seat, f);
		GameUtil.drawNumber(graphics, numX, numY, bet, 3, 52);
		if (isActive) { // Marker
			if (!HG.paused) {
				// Moves the marker 15% of the remaining distance on each paint, so it eases into
				// the corner. For example, from 0 towards 100 it goes 0, 15, 27 with integer
				// division. It holds still while paused, and its speed follows the paint rate.
				markerX = (markerX * 85 + px4 * 15) / 100;
				markerY = (markerY * 85 + py4 * 15) / 100;
			}
			GameUtil.drawFrame(graphics, markerX, markerY, 44,
					(HG.ticks / 100)
							% GameUtil.frameCount(44, 2));
		}
	}

	/**
	 * Determine A.I. move
	 */
	public final int chooseAction() {
		final int value = RoundScene.evaluateHand(hand, true);
		// Until the first attempt, every AI returns only 25 or 27 whatever its strategy. A human
		// (strategy 0) falls through to 0.
		if (!isHuman() && RoundScene.attempts == 0) {
			if (RoundScene.turnCounter > tricks && tricks <= 1
					&& GameUtil.coinFlip())
				return 27;
			return 25;
		}
		switch (strategy) {
		case 1:
			if (tricks > bet)
				return 25;
			if (GameUtil.coinFlip())
				return 26;
			if (value > 131072)
				return 26;
			if (GameUtil.randomInt(3) == 0 && tricks != RoundScene.turnCounter)
				return 27;
			return 25;
		case 2:
			if (value > 196608)
				return 26;
			if (value > 131072 && RoundScene.attempts < 2
					|| tricks == RoundScene.turnCounter)
				return 25;
			else
				return 27;
		case 3:
			if (value >= 327680) {
				if (tricks < RoundScene.turnCounter)
					return 26;
				if (GameUtil.randomInt(4) == 0 && RoundScene.attempts != 2)
					return 25;
				else
					return 26;
			} else
				switch (value & 0xf0000) {
				case 131072:
					if (RoundScene.attempts < 1 && RoundScene.turnCounter < 4)
						return 26;
					if (RoundScene.turnCounter <= tricks + 1)
						if (tricks >= 3)
							return 25;
						else
							return 26;
					else
						return 27;
				case 196608:
					if (RoundScene.attempts <= 2 && RoundScene.turnCounter < 4)
						return 26;
					if (RoundScene.turnCounter <= tricks + 1)
						return 25;
					if (GameUtil.coinFlip())
						return 25;
					else
						return 27;
				case 262144:
					if (RoundScene.turnCounter < 8)
						return 26;
					else
						return 25;
				default:
					if (RoundScene.attempts >= 2
							&& RoundScene.turnCounter != tricks)
						return 27;
					else
						return 25;
				}
		default:
			return 0;
		}
	}

	/**
	 * Marks every remaining piece, then unmarks only the first remaining piece of the given rank.
	 * The return stops after one.
	 */
	private void markAllExceptRank(final int rank) {
		for (int i = 0; i < hand.length; i++)
			if (!hand[i].removed)
				hand[i].finished = true;
		for (int i = 0; i < hand.length; i++)
			if (!hand[i].removed && hand[i].frame == rank) {
				hand[i].finished = false;
				return;
			}
	}

	private void markAll() {
		for (int i = 0; i < hand.length; i++)
			if (!hand[i].removed)
				hand[i].finished = true;
	}

	private void markRank(final int rank) {
		for (int i = 0; i < hand.length; i++)
			if (!hand[i].removed && hand[i].frame == rank)
				hand[i].finished = true;
	}

	/**
	 * Automatically set marks based on the hand
	 */
	private void chooseMarks() {
		int i, value = 0;
		final int pattern[] = new int[6];
		for (i = 0; i < pattern.length; i++)
			pattern[i] = 0;
		// pattern is indexed by frame, so every frame must be 0 to 5. value ends equal to
		// hand.length.
		for (i = 0; i < hand.length; i++) {
			pattern[hand[i].frame]++;
			value++;
		}
		int mostFrame = -1, secondFrame = -1, mostRank = -1, secondRank = -1;
		// The strict > keeps the lower rank on ties.
		for (int j = 0; j < pattern.length; j++)
			if (pattern[j] > mostFrame) {
				secondFrame = mostFrame;
				mostFrame = pattern[j];
				mostRank = j;
			} else if (pattern[j] > secondFrame) {
				secondFrame = pattern[j];
				secondRank = j;
			}
		// Five pieces with no rank repeated and rank 0 or rank 5 absent means five consecutive
		// ranks. All pieces are marked.
		if (value == 5 && mostFrame == 1 && secondFrame == 1)
			if (pattern[0] == 0) {
				markAll();
				return;
			} else if (pattern[5] == 0) {
				markAll();
				return;
			}
		if (mostFrame == 5) {
			markAll();
			return;
		}
		if (mostFrame == 4) {
			markRank(mostRank);
			return;
		}
		if (mostFrame == 3) {
			if (secondFrame == 2) {
				markAll();
				return;
			}
			markRank(mostRank);
			return;
		}
		if (mostFrame == 2) {
			// A second pair is marked only from the second attempt on.
			if (secondFrame == 2) {
				markRank(mostRank);
				if (RoundScene.attempts >= 1)
					markRank(secondRank);
				return;
			}
			if (GameUtil.randomInt(4)==0){
				markAllExceptRank(mostRank);
				return;
			}
			markRank(mostRank);
			return;
		}
		// With no pair, one call in four marks all but one piece of rank 0.
		if (GameUtil.randomInt(4)==0){
			markAllExceptRank(0);
			return;
		}
		return;
	}

	/**
	 * Determine what to mark for the A.I.
	 */
	public final void markCards() {
		final int value = RoundScene.evaluateHand(hand, true);
		switch (strategy) {
		case 1:
			if (value > 131072)
			{
				for (int i = 0; i < hand.length; i++)
					hand[i].finished = true;
				break;
			}
			if (GameUtil.randomInt(3) == 0)
				chooseMarks();
			else
				for (int i = 0; i < hand.length; i++)
					hand[i].finished = false;
			break;
		case 2:
			chooseMarks();
			break;
		case 3:
			chooseMarks();
			break;
		}
	}

	/**
	 * Determine if a hand is low or high
	 */
	public final int evaluateHand(final Puck[] hand) {
		int value = 0;
		// Average of (1 + frame) * 10 over the hand. Frames 0, 2 and 4 give (10 + 30 + 50) / 3 =
		// 30. An empty hand divides by zero.
		for (int i = 0; i < hand.length; i++)
			value += (1 + hand[i].frame) * 10;
		value /= hand.length;
		switch (strategy) {
		case 1:
			if (value < 25)
				return 1;
			else if (value > 45)
				return -1;
			if (GameUtil.coinFlip())
				return 1;
			return -1;
		case 2:
			if (value < 31)
				return 1;
			else if (value > 39)
				return -1;
			if (GameUtil.coinFlip())
				return 1;
			return -1;
		case 3:
			// With the same threshold on both sides, only an exact average of 35 goes to the coin
			// flip.
			if (value < 35)
				return 1;
			else if (value > 35)
				return -1;
			if (GameUtil.coinFlip())
				return 1;
			return -1;
		}
		return 0;
	}

	/**
	 * Decide whether the A.I. wants to bid
	 */
	public final boolean wantsBid(final Puck[] hand, final int value) {
		switch (strategy) {
		case 1:
			return GameUtil.coinFlip();
		case 2:
			// 6 / hand.length is integer division. It is 1 for 4 to 6 pieces and 2 for 3 pieces,
			// and it divides by zero for more than 6. For example, with 5 pieces the strategy 2
			// threshold is 45*5/10 = 22.
			if ((value / (6 / hand.length)) < (45 * hand.length) / 10)
				return true;
			break;
		case 3:
			if ((value / (6 / hand.length)) < (35 * hand.length) / 10)
				return true;
			break;
		}
		return false;
	}

	/**
	 * Switch panel to a certain stage
	 */
	public final void setStage(final int s) {
		stageStart = HG.ticks;
		offsetY = 0;
		offsetX = 0;
		stage = s;
		// Zero makes the next moveOffsets call apply the new stage's frames at once.
		nextChange = 0;
	}

	public final void enterState(final int s) {
		setState(s, 0);
	}

	/**
	 * Enter a state if not already in it
	 */
	public final void setState(final int s, final int startHead) {
		// Re-entering the current state is ignored, so stateStart is not reset and a running
		// animation is not restarted.
		if (state == s)
			return;
		state = s;
		// startHead backdates the start so the animation begins part-way. For example, startHead
		// 500 makes stateStart = ticks - 500.
		stateStart = HG.ticks - startHead;
		if (s == 2 || s == 3)
			for (int i = 0; i < particleX.length; i++) {
				particleX[i] = GameUtil.screenWidth / 2;
				particleY[i] = -1000;
			}
	}

	/**
	 * Set label for a player
	 */
	public final void setLabel(final String text, final int time,
			final int length) {
		// Null clears the label at once and leaves the timings untouched.
		if (text == null) {
			textLines = null;
			return;
		}
		// The label is cleared by clearExpiredText on the first update after expireTime.
		expireTime = HG.ticks + time;
		startTime = HG.ticks;
		textLines = GameUtil.wrapText(text, GameUtil.getFont(1),
				length);
		int max = 0;
		for (int i = 0; i < textLines.length; i++) {
			final int tw = GameUtil.textWidth(textLines[i],
					GameUtil.getFont(1));
			max = Math.max(max, tw);
		}
		textWidth = max;
		textHeight = GameUtil.fontHeight(1) * textLines.length;
	}

	/**
	 * Is player a human player
	 */
	public final boolean isHuman() {
		if (strategy == 0)
			return true;
		else
			return false;
	}

	/**
	 * Is at most one player still in play?
	 */
	public static boolean isSingleActive() {
		int activePlayers = 0;
		for (int i = 0; i < panels.size(); i++) {
			final PlayerPanel opanel = (PlayerPanel) panels.elementAt(i);
			// Only a player who has not folded and has a positive bet counts as active.
			if (opanel.folded == false && opanel.bet > 0)
				activePlayers++;
		}
		if (activePlayers <= 1)
			return true;
		else
			return false;
	}

	/**
	 * Are there no human players?
	 */
	public static boolean noHumans() {
		int humans = 0;
		for (int i = 0; i < panels.size(); i++) {
			final PlayerPanel opanel = (PlayerPanel) panels.elementAt(i);
			if (opanel.isHuman())
				humans++;
		}
		if (humans == 0)
			return true;
		else
			return false;
	}

	/**
	 * Have all pieces of the hand been removed
	 */
	public final boolean allPlayed() {
		// An empty hand counts as all played.
		boolean result = true;
		for (int i = 0; i < hand.length; i++)
			result = hand[i].removed && result;
		return result;
	}

	/**
	 * Return X location of the player panel
	 */
	public final int getPanelX() {
		// Must match the corner positions drawPlayerMarker uses for the same index.
		switch (panels.indexOf(this)) {
		case 1:
			return GameUtil.screenWidth - GameUtil.imageWidth(48);
		case 2:
			return GameUtil.screenWidth - GameUtil.imageWidth(48);
		case 3:
			return GameUtil.imageWidth(48);
		default:
			return GameUtil.imageWidth(48);
		}
	}

	/**
	 * Return Y location of the player panel
	 */
	public final int getPanelY() {
		switch (panels.indexOf(this)) {
		case 1:
			return GameUtil.imageHeight(48) / 2;
		case 2:
			return GameUtil.screenHeight - GameUtil.imageHeight(48) / 2
					- GameUtil.imageHeight(8);
		case 3:
			return GameUtil.screenHeight - GameUtil.imageHeight(48) / 2
					- GameUtil.imageHeight(8);
		default:
			return GameUtil.imageHeight(48) / 2;
		}
	}

	/**
	 * Create panels for all players
	 */
	public static void initPanels(final int game) {
		// The marker starts at bottom centre and eases to the active player's corner.
		markerX = GameUtil.screenWidth / 2;
		markerY = GameUtil.screenHeight;
		// The list is created once and emptied on each call.
		if (panels == null)
			panels = new Vector(4);
		panels.removeAllElements();
		// Each new panel goes to a random index from 0 to size, so the seat order starts shuffled.
		for (int i = 0; i < HG.playerRanks.length; i++)
			if (HG.playerRanks[i] != -1)
				panels.insertElementAt(new PlayerPanel(game, HG.playerSlots[i],
						HG.playerRanks[i], HG.playerNames[i]),
						GameUtil.randomInt(panels.size() + 1));
		boolean changed;
		// Repeats passes until nothing moves. Each pass lifts a human panel to just before the
		// non-human panel ahead of it, so every human ends up before every AI.
		do { // Human is always first
			changed = false;
			for (int i = 1; i < panels.size(); i++) {
				final PlayerPanel panel = (PlayerPanel) panels.elementAt(i - 1);
				final PlayerPanel opanel = (PlayerPanel) panels.elementAt(i);
				if (!panel.isHuman() && opanel.isHuman()) {
					panels.removeElement(opanel);
					panels.insertElementAt(opanel, panels.indexOf(panel));
					changed = true;
				}
			}
		} while (changed);
		switch (game) {
		case 1:
			HG.spare = 79;
			break;
		case 2:
			HG.spare = 89;
			for (int i = 0; i < panels.size(); i++) {
				final PlayerPanel panel = (PlayerPanel) panels.elementAt(i);
				panel.bet = HG.selectedA;
			}
			break;
		case 3:
			HG.spare = 126;
			for (int i = 0; i < panels.size(); i++) {
				final PlayerPanel panel = (PlayerPanel) panels.elementAt(i);
				panel.bet = 0;
			}
			break;
		case 4:
			HG.spare = 155;
			for (int i = 0; i < panels.size(); i++) {
				final PlayerPanel panel = (PlayerPanel) panels.elementAt(i);
				panel.bet = 0;
			}
			break;
		}
	}

	/**
	 * Create the panel of one player
	 */
	private PlayerPanel(final int kind, final int s, final int st,
			final String n) {
		seat = s;
		label = n;
		strategy = st;
		altFrame = 9 + s;
		nameY = 36 + s;
		avatarFrame = 48 + s;
		frameIdle = 16393 + 6 * s;
		frameActive = 16417 + 6 * s;
		highlight = 0;
		nextChange = 0;
		stage = 0;
		state = 0;
		kindOfPanel = kind;
		switch (kind) {
		case 1:
			lives = 3;
			bet = 0;
			iconFrame = 69 + s;
			blinkFrame = 73 + s;
			// Kinds 1, 3 and 4 size the hand from HG.pendingValue, and kind 2 always holds 5
			// pieces.
			hand = new Puck[HG.pendingValue];
			for (int i = 0; i < hand.length; i++)
				hand[i] = new Puck(6);
			break;
		case 2:
			bet = 0;
			tricks = 0;
			iconFrame = 98 + s;
			blinkFrame = 102 + s;
			hand = new Puck[5];
			for (int i = 0; i < hand.length; i++)
				hand[i] = new Puck(6);
			break;
		case 3:
			bet = 0;
			tricks = 0;
			iconFrame = 127 + s;
			blinkFrame = 131 + s;
			hand = new Puck[HG.pendingValue];
			for (int i = 0; i < hand.length; i++)
				hand[i] = new Puck(6);
			break;
		case 4:
			bet = 0;
			tricks = 0;
			iconFrame = 156 + s;
			blinkFrame = 160 + s;
			hand = new Puck[HG.pendingValue];
			for (int i = 0; i < hand.length; i++)
				hand[i] = new Puck(6);
			break;
		}
	}

	private PlayerPanel() {
	}
}

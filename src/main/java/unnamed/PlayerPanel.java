/*
 * Keeps one animated on-screen panel per player and the shared list of all panels, which
 * initPanels fills in random order with human players moved to the front. Each frame,
 * updatePositions advances the panel's idle frames, kind-4 indicator bits, offsets and label
 * expiry. paint then draws icon, body, badge and indicators according to state, and states 2 and 3
 * add a growing or shrinking clip window with particle effects. Label boxes, hand boxes and corner
 * markers are drawn separately. The AI helpers chooseAction, markCards, evaluateHand and wantsBid
 * combine the panel's hand and strategy with the shared RoundScene counters. State and stage
 * changes must go through setState and setStage, because these reset the timers and particles that
 * the drawing code reads.
 */
package unnamed;

import hg.HG;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Contains all sprites and UI code concerning a player panel
 */
public final class PlayerPanel extends SpriteBatch {
	/**
	 * Filled only by initPanels and null before its first call, so every static helper needs
	 * initPanels to have run. A panel's index in this list, not its seat, picks its screen corner
	 * in drawPlayerMarker, getPanelX and getPanelY.
	 */
	public static Vector panels;
	private int seat;
	public Puck[] hand;
	/**
	 * isHuman tests for 0, and the AI methods switch on 1 to 3; any other value falls to their
	 * defaults, which return 0 or false or do nothing.
	 */
	private int strategy; // AI, 0 = local player
	/**
	 * moveOffsets picks frameIdle and frameActive from stage and seat, and nextChange is the tick
	 * at which it picks again. stateStart and stageStart are the ticks that the state and stage
	 * timers count from.
	 */
	private int frameIdle, frameActive, bodyFrame, iconFrame, nextChange,
			avatarFrame, stateStart, blinkFrame, stage, kindOfPanel, offsetX,
			offsetY, stageStart;
	public int portraitSprite;
	/**
	 * A highlight of 1 picks the active body frame, and any other value picks the idle one.
	 * drawBadge picks its first frame only when highlight is 0.
	 */
	public int highlight, singleDieMatches, dropCount, lostTurns, fullHandMatches, state;
	public String label;
	public String[] textLines;
	/**
	 * setLabel sets these fields: textWidth is the widest wrapped line, textHeight is the line
	 * count times lineHeight(1), and expireTime is the tick after which clearExpiredText drops the
	 * lines.
	 */
	public int textWidth, textHeight, startTime, expireTime;
	public int wins, bonus;
	public boolean folded;
	/**
	 * Only panels of kind 4 draw these eight bits, and updatePositions rerolls them whenever
	 * HG.ticks passes nextFlagTime.
	 */
	private int flags, nextFlagTime; // One bit per indicator
	public int bet, tricks;
	public int lives;
	/**
	 * Shared by all panels: the marker drifts toward the active player's corner in
	 * drawPlayerMarker, and initPanels puts it back at bottom centre.
	 */
	static int markerX, markerY;
	/**
	 * Thirty particle positions, overwritten by both drawEffects and drawStars. setState parks
	 * them at screen centre with y of -1000, off screen, until their first respawn.
	 */
	int particleX[] = new int[30], particleY[] = new int[30];

	/**
	 * Draw the special effects
	 */
	private void drawEffects(final Graphics graphics) {
		int i, f;
		// Only states 2 and 3 have effects, and every other state draws nothing here.
		switch (state) {
		case 2:
			// For the first 2400 ticks of state 2, each particle steps through sprite 169's frame
			// cycle once every 40 ticks, staggered by its index, and it gets a new position each
			// time its frame wraps to 0. While paused, particles keep their positions but still
			// animate.
			if (HG.ticks - stateStart < 2400)
				for (i = 0; i < particleX.length; i++) {
					f = ((HG.ticks - stateStart) / 40 + i)
							% Utils.imageInfo(169, 2);
					if (f == 0 && !HG.paused) {
						final int bumpW = Utils.imageWidth(157) / 5;
						final int bumpH = Utils.imageHeight(157)
								+ Utils.imageHeight(9);
						// X runs between a jitter of up to 5 around posX and a wide spread made of
						// three bumpW-sized random terms plus up to 10. Summing several random
						// terms clusters most particles near the centre. The move is timed from
						// tick 1000 over 1000 ticks.
						particleX[i] = posX
								+ Utils.interpolate(
										1,
										Utils.randomRange(-5, 5),
										Utils.randomRange(-bumpW, bumpW)
												+ Utils.randomRange(-bumpW, bumpW)
												+ Utils.randomRange(-bumpW, bumpW)
												+ Utils.randomRange(-10, 10),
										HG.ticks - stateStart - 1000, 1000);
						// Y runs between a point above the top (about -bumpH) and a spot near
						// posY. Each particle's timing is 500 plus 10 per index, so the particles
						// land at slightly different moments.
						particleY[i] = Utils.interpolate(1,
								-bumpH + Utils.randomRange(-bumpH / 4, bumpH / 4),
								posY + Utils.randomRange(-bumpH / 2 - bumpH / 8,
										bumpH / 4), HG.ticks - stateStart - 500,
								500 + i * 10);
					}
					Utils.drawSprite(graphics, particleX[i], particleY[i],
							169, f);
				}
			else
				for (i = 0; i < particleX.length; i++) {
					// After 2400 ticks no particle respawns: f keeps growing with time, offset by
					// the index reduced modulo the cycle length, and a particle is no longer drawn
					// once f reaches that length, so the burst dies out.
					f = (HG.ticks - stateStart - 2400) / 40 + i
							% Utils.imageInfo(169, 2);
					if (f < Utils.imageInfo(169, 2))
						Utils.drawSprite(graphics, particleX[i],
								particleY[i], 169, f);
				}
			break;
		case 3:
			// State 3 runs the spread in reverse. It starts 200 ticks in, scatters X from a wide
			// spread back toward posX over 500 ticks, and lifts Y from near posY to above the top.
			if (HG.ticks - stateStart > 200)
				for (i = 0; i < particleX.length; i++) {
					f = ((HG.ticks - stateStart - 200) / 40 + i)
							% Utils.imageInfo(169, 2);
					if (f == 0 && !HG.paused) {
						final int bumpW = Utils.imageWidth(157) / 5;
						final int bumpH = Utils.imageHeight(157)
								+ Utils.imageHeight(9);
						particleX[i] = posX
								+ Utils.interpolate(
										1,
										Utils.randomRange(-bumpW, bumpW)
												+ Utils.randomRange(-bumpW, bumpW)
												+ Utils.randomRange(-bumpW, bumpW)
												+ Utils.randomRange(-bumpW, bumpW),
										Utils.randomRange(-5, 5),
										HG.ticks - stateStart - 200, 500);
						particleY[i] = Utils.interpolate(
								1,
								posY
										+ Utils.randomRange(-bumpH / 2 - bumpH / 8,
												bumpH / 4),
								-bumpH + Utils.randomRange(-bumpH / 4, bumpH / 4),
								HG.ticks - stateStart - 500, 500 + i * 10);
					}
					Utils.drawSprite(graphics, particleX[i], particleY[i],
							169, f);
				}
			else
				for (i = 0; i < particleX.length; i++) {
					// During the first 200 ticks the particles keep their parked or previous
					// positions and only the frames still within the cycle are drawn.
					f = (HG.ticks - stateStart) / 40 + i
							% Utils.imageInfo(169, 2);
					if (f < Utils.imageInfo(169, 2))
						Utils.drawSprite(graphics, particleX[i],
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
			// Works like the effect loop but is timed from HG.lastCommandTick and respawns each
			// particle anywhere on screen when its frame wraps to 0. It writes the same arrays as
			// drawEffects.
			int f = ((HG.ticks - HG.lastCommandTick) / 40 + i)
					% Utils.imageInfo(169, 2);
			if (f == 0 && !HG.paused) {
				particleX[i] = Utils.random(Utils.screenWidth);
				particleY[i] = Utils.random(Utils.screenHeight);
			}
			Utils.drawSprite(graphics, particleX[i], particleY[i],
					169, f);
		}
	}

	/**
	 * Draw the player panel body
	 */
	private void drawBody(final Graphics graphics) {
		// Body
		switch (highlight) {
		// bodyFrame is sprite 9 plus the seat, set in the constructor, and moveOffsets picks the
		// frame.
		case 1:
			Utils.drawSprite(graphics, posX + offsetX, posY + offsetY,
					bodyFrame, frameActive);
			break;
		default:
			Utils.drawSprite(graphics, posX + offsetX, posY + offsetY,
					bodyFrame, frameIdle);
			break;
		}
	}

	/**
	 * Draw the player panel badge
	 */
	private void drawBadge(final Graphics graphics) {
		// Badge
		switch (kindOfPanel) {
		// The badge depends on both panel kind and seat. Kind 2 draws it for seats 0, 2 and 3,
		// kind 3 for seats 3 and 1, and kind 4 for seats 0 and 1. Kind 1 and all other
		// combinations draw no badge.
		case 2:
			switch (seat) {
			case 0:
				Utils.drawSprite(graphics, posX + offsetX, posY + offsetY,
						96,
						highlight == 0 ? 16465
								: 16466);
				break;
			case 1:
				break;
			case 2:
				Utils.drawSprite(graphics, posX + offsetX, posY + offsetY,
						96,
						highlight == 0 ? 16467
								: 16468);
				break;
			case 3:
				Utils.drawSprite(graphics, posX + offsetX, posY + offsetY,
						97,
						highlight == 0 ? 16469
								: 16470);
				break;
			}
			break;
		case 3:
			switch (seat) {
			case 3:
				Utils.drawSprite(graphics, posX + offsetX, posY + offsetY,
						146,
						highlight == 0 ? 16473
								: 16474);
				break;
			case 1:
				Utils.drawSprite(graphics, posX + offsetX, posY + offsetY,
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
				Utils.drawSprite(graphics, posX + offsetX, posY + offsetY,
						167,
						highlight == 0 ? 16487
								: 16488);
				break;
			case 1:
				Utils.drawSprite(graphics, posX + offsetX, posY + offsetY,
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
		// Kind 1 draws base sprite 67 and then three life slots, and slot i takes the lost frame
		// once lives is at most i. For example, with lives of 2, slots 0 and 1 draw normally and
		// slot 2 draws as lost.
		case 1:
			Utils.drawSprite(graphics, posX, posY, 67);
			for (int i = 0; i < 3; i++)
				if (lives <= i)
					Utils.drawSprite(graphics, posX, posY, 68,
							16462 + i);
				else
					Utils.drawSprite(graphics, posX, posY, 68,
							16459 + i);
			break;
		case 4:
			Utils.drawSprite(graphics, posX, posY, 152);
			// Each set bit i draws frame 16479 plus i. For example, flags of 5 sets bits 0 and 2,
			// which draws frames 16479 and 16481.
			for (int i = 0; i < 8; i++)
				if ((flags & 1 << i) != 0)
					Utils.drawSprite(graphics, posX, posY, 153,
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
			Utils.drawSprite(graphics, posX + offsetX, posY + offsetY,
					iconFrame);
			break;
		case 1:
			// In each 2000-tick cycle the icon alternates between frames 0 and 1 every 80 ticks
			// for 1600 ticks, then holds frame 0 for 400 ticks. For example, 2100 ticks into the
			// state gives 100, which is in the blinking part.
			if ((HG.ticks - stateStart) % 2000 < 1600)
				Utils.drawSprite(graphics, posX + offsetX, posY + offsetY,
						blinkFrame, HG.ticks / 80 % 2);
			else
				Utils.drawSprite(graphics, posX + offsetX, posY + offsetY,
						blinkFrame, 0);
			break;
		default:
			Utils.drawSprite(graphics, posX + offsetX, posY + offsetY,
					iconFrame);
			break;
		}
	}

	/**
	 * Draw player panel
	 */
	public final void paint(final Graphics graphics) {
		int panelW, panelH;
		// The icon is drawn before the body, so the body sprite lies over it, and super.paint runs
		// last so the batch's own sprites stay on top.
		switch (state) {
		case 1:
			drawIcon(graphics);
			drawBody(graphics);
			drawBadge(graphics);
			drawIndicators(graphics);
			break;
		case 2:
			// Appearing: the width opens from 0 over 1000 ticks starting 1500 ticks in, and the
			// height from 1200 ticks over 800. The panel shows only once both are positive,
			// clipped to a rectangle centred on posX and posY.
			if (HG.ticks - stateStart > 1500) {
				panelW = Utils.interpolate(1, 0, Utils.imageWidth(157),
						HG.ticks - stateStart - 1500, 1000);
				panelH = Utils.interpolate(
						1,
						0,
						Utils.imageHeight(157)
								+ Utils.imageHeight(9) * 2,
						HG.ticks - stateStart - 1200, 800);
				if (panelW > 0 && panelH > 0) {
					graphics.setClip(posX - panelW / 2, posY - panelH / 2,
							panelW, panelH);
					drawIcon(graphics);
					drawBody(graphics);
					drawBadge(graphics);
					Utils.resetClip(graphics);
				}
			}
			// Effects and indicators are drawn after the clip is reset, so they are not cut by the
			// opening window.
			drawEffects(graphics);
			drawIndicators(graphics);
			break;
		case 3:
			// Vanishing: the width closes over 600 ticks from tick 100 and the height over 800
			// from tick 200. After 2000 ticks the icon, body and badge are no longer drawn, while
			// effects and indicators still are.
			if (HG.ticks - stateStart < 2000) {
				panelW = Utils.interpolate(1, Utils.imageWidth(157), 0,
						HG.ticks - stateStart - 100, 600);
				panelH = Utils.interpolate(
						1,
						Utils.imageHeight(157)
								+ Utils.imageHeight(9) * 2,
						0, HG.ticks - stateStart - 200, 800);
				if (panelW > 0 && panelH > 0) {
					graphics.setClip(posX - panelW / 2, posY - panelH / 2,
							panelW, panelH);
					drawIcon(graphics);
					drawBody(graphics);
					drawBadge(graphics);
					Utils.resetClip(graphics);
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
		super.paint(graphics);
	}

	/**
	 * Update sprites
	 */
	public final void updatePositions() {
		// Self controlled animation
		switch (kindOfPanel) {
		case 4:
			// Only kind 4 rerolls indicator bits. In state 1 they change every 120 ticks with a
			// bound that cycles with the tick count, stage 2 also uses 120 ticks, stage 4 waits
			// 300 to 600 ticks, and all other cases wait 200 to 600.
			if (HG.ticks > nextFlagTime)
				if (state == 1) {
					nextFlagTime = HG.ticks + 120;
					flags = Utils.random((HG.ticks / 10) % 257);
				} else if (stage == 2) {
					nextFlagTime = HG.ticks + 120;
					flags = Utils.random(256);
				} else if (stage == 4) {
					nextFlagTime = HG.ticks + Utils.randomRange(300, 600);
					flags = Utils.random(256);
				} else {
					nextFlagTime = HG.ticks + Utils.randomRange(200, 600);
					flags = Utils.random(256);
				}
			break;
		default:
			break;
		}

		// Offsets and frames change first, then the label may expire, and the base batch update
		// runs last.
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
			// Stage 2 bobs the sprites vertically using Utils.sin of the tick count, scaled by 2
			// and divided by 65536.
			offsetY = (Utils.sin(HG.ticks) * 2) / 65536;
			break;
		case 3:
			// Stage 3 shakes both offsets by up to one pixel for 1500 ticks after setStage, after
			// which they keep their last random values.
			if (HG.ticks - stageStart < 1500) {
				offsetX = Utils.randomRange(-1, 1);
				offsetY = Utils.randomRange(-1, 1);
			}
			break;
		}
		switch (state) {
		case 1:
			// State 1 sways horizontally and overrides any X offset set by the stage.
			offsetX = (Utils.sin(HG.ticks) * 2) / 65536;
			break;
		}
		// Each seat has a stride of 6 frames; for example, seat 2 in stage 1 gets idle frame 16407
		// and active frame 16431. Stage 0 picks frames repeatedly at random intervals. Stages 1 to
		// 4 set nextChange to Integer.MAX_VALUE, so they pick once, until setStage resets
		// nextChange to 0.
		if (HG.ticks > nextChange)
			switch (stage) {
			case 0:
				// When Utils.random(5) returns 1, the alternate frame shows briefly for 50 to 100
				// ticks; otherwise the base frame holds for 200 to 500 ticks.
				switch (Utils.random(5)) {
				case 1:
					frameIdle = 16394 + 6 * seat;
					frameActive = 16418 + 6 * seat;
					nextChange = HG.ticks + Utils.randomRange(50, 100);
					break;
				default:
					frameIdle = 16393 + 6 * seat;
					frameActive = 16417 + 6 * seat;
					nextChange = HG.ticks + Utils.randomRange(200, 500);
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
		// setLabel with null clears the lines without touching expireTime, so this check only
		// removes a label that has timed out.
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
	public final void drawTextBox(final Graphics graphics, final int shiftX) {
		// Place it on the best possible position
		int textX = posX + shiftX, textY = posY;
		if (textLines == null)
			return;
		// States 0 and 1 always show the label. State 2 hides it until the panel has had 1500
		// ticks to appear, and state 3 hides it 500 ticks after the panel starts vanishing.
		if (state == 0 || state == 1)
			; // Draw anyway
		else if (state == 2 && HG.ticks - stateStart < 1500
				|| state == 3 && HG.ticks - stateStart > 500)
			return;
		// Starts the box so its bottom sits near posY, adjusted by the top-edge tile height.
		int x = 0, y = textY - textHeight
				+ Utils.imageHeight(54, 16449);
		int textShift = 0;
		// Horizontal placement depends on HG.gameKind. Any other value leaves x at 0 before
		// clamping.
		switch (HG.gameKind) {
		case 1:
			x = textX - (textX < Utils.screenWidth / 2 ? 0 : textWidth);
			break;
		case 2:
			x = textX
					- (textX < Utils.screenWidth / 2 ? textWidth / 3 : 2 * textWidth
							/ 3);
			break;
		case 3:
			x = Math.max(0, Utils.screenWidth / 2 - textWidth);
			break;
		case 4:
			x = textX - (textX < Utils.screenWidth / 2 ? textWidth / 3 : 2
					* textWidth / 3);
			break;
		default:
			break;
		}
		// Keeps the box and both side borders on screen. If the box is wider than the screen minus
		// the borders, the right limit wins.
		x = Math.min(Math.max(Utils.imageWidth(54, 16451), x), Utils.screenWidth - textWidth
				- Utils.imageWidth(54, 16453));
		// Seats 0 and 3 lift the box 95 pixels and seats 1 and 2 lift it 90; any other seat gets
		// no lift.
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
		// If the box would start above the top border's height, it is pinned to the top and h
		// changes by unmargined, which can shrink it. After a 500-tick delay, textShift swings
		// between 0 and unmargined and back every 2000 ticks, so the hidden lines scroll into
		// view. For example, 2000 ticks after the label starts, the phase is 1500, which folds to
		// 500, so the shift is halfway.
		if (unmargined < Utils.imageHeight(54)) { // Move inside
			h += unmargined;
			y = Utils.imageHeight(54, 16452);
			int phase = HG.ticks - startTime - 500;
			if (phase > 0) {
				phase = phase % 2000;
				if (phase >= 1000)
					phase = 2000 - phase;
				textShift = Utils.interpolate(1, 0, unmargined, phase, 1000);
			}
		}
		// Fill the frame
		graphics.setClip(x, y, textWidth, h);
		for (int i = 0; i < textWidth; i += Utils.imageWidth(54, 16452))
			for (int j = 0; j < h; j += Utils.imageHeight(54, 16452))
				Utils.drawSprite(graphics, x + i, y + j, 54, 16452);
		Utils.resetClip(graphics);
		// Draw frame
		Utils.drawSprite(graphics, x, y, 54, 16448);
		Utils.drawSprite(graphics, x + textWidth, y, 54, 16450);
		Utils.drawSprite(graphics, x, y + h, 54, 16454);
		Utils.drawSprite(graphics, x + textWidth, y + h, 54, 16456);
		// The side edges are clipped to the box height and the top and bottom edges to its width,
		// so edge tiles never run past the corners.
		graphics.setClip(0, y, Utils.screenWidth, h);
		for (int j = 0; j < h; j += Utils.imageHeight(54, 16451)) {
			Utils.drawSprite(graphics, x, y + j, 54, 16451);
			Utils.drawSprite(graphics, x + textWidth, y + j, 54, 16453);
		}
		graphics.setClip(x, 0, textWidth, Utils.screenHeight);
		for (int i = 0; i < textWidth; i += Utils.imageWidth(54, 16449)) {
			Utils.drawSprite(graphics, x + i, y, 54, 16449);
			Utils.drawSprite(graphics, x + i, y + h, 54, 16455);
		}
		graphics.setClip(x, y, textWidth, h);
		// Lines are centred at the middle of the box, one lineHeight(1) apart and offset by
		// textShift, and clipped to the box.
		for (int i = 0; i < textLines.length; i++)
			Utils.drawText(graphics, x + textWidth / 2,
					textShift + y + i * Utils.lineHeight(1),
					textLines[i], 1, 17, 0,
					Utils.color(47), 0);
		Utils.resetClip(graphics);
		// The pointer sits on the bottom edge at the panel's X, clamped to the box's span. Its
		// frame depends on whether the panel lies left or right of the box centre.
		Utils.drawSprite(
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
		// Passing null clears only the lines and leaves each panel's timers as they were.
		for (int i = 0; i < panels.size(); i++)
			((PlayerPanel) panels.elementAt(i)).setLabel(null, 0, 0);
	}

	/**
	 * Draw the hand in a box above the panel
	 */
	public final void drawHand(final Graphics graphics) {
		int textX = posX, textY = posY;
		// The box is exactly as wide as one piece image per hand slot and as high as one piece.
		final int w = Utils.imageWidth(174) * hand.length, h = Utils
				.imageHeight(174);
		int x = 0, y = 0;
		// The panel's X is placed a third of the way in from the near side. For example, a panel
		// on the left half puts the box's left edge w/3 to its left. Unlike the label box, this
		// box has no scrolling: its top is just clamped to the fill tile height.
		x = textX - (textX < Utils.screenWidth / 2 ? w / 3 : 2 * w / 3);
		x = Math.min(Math.max(Utils.imageWidth(54, 16451), x), Utils.screenWidth - w
				- Utils.imageWidth(54, 16453));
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
		y = Math.max(
				y,
				Utils.imageHeight(54, 16452));
		// Fill the frame
		graphics.setClip(x, y, w, h);
		for (int i = 0; i < w; i += Utils.imageWidth(54, 16452))
			for (int j = 0; j < h; j += Utils.imageHeight(54, 16452))
				Utils.drawSprite(graphics, x + i, y + j, 54, 16452);
		Utils.resetClip(graphics);
		// Draw frame
		Utils.drawSprite(graphics, x, y, 54, 16448);
		Utils.drawSprite(graphics, x + w, y, 54, 16450);
		Utils.drawSprite(graphics, x, y + h, 54, 16454);
		Utils.drawSprite(graphics, x + w, y + h, 54, 16456);
		graphics.setClip(0, y, Utils.screenWidth, h);
		for (int j = 0; j < h; j += Utils.imageHeight(54, 16451)) {
			Utils.drawSprite(graphics, x, y + j, 54, 16451);
			Utils.drawSprite(graphics, x + w, y + j, 54, 16453);
		}
		graphics.setClip(x, 0, w, Utils.screenHeight);
		for (int i = 0; i < w; i += Utils.imageWidth(54, 16449)) {
			Utils.drawSprite(graphics, x + i, y, 54, 16449);
			Utils.drawSprite(graphics, x + i, y + h, 54, 16455);
		}
		Utils.resetClip(graphics);
		Utils.drawSprite(
				graphics,
				Math.min(Math.max(textX, x), x + w),
				y + h,
				55,
				x + w / 2 > textX ? 16457
						: 16458);
		// Pieces are drawn last, over the frame, using the piece's frame plus 1, so a piece with
		// frame 0 shows image frame 1.
		for (int i = 0; i < hand.length; i++)
			Utils.drawSprite(graphics, x + i * Utils.imageWidth(174),
					y, 174, hand[i].frame + 1);
	}

	/**
	 * Draw all player panels on screen
	 */
	public static void drawAllPanels(final Graphics graphics,
			final PlayerPanel player) {
		// The active flag compares object identity, so only the panel passed in gets the moving
		// marker, and none gets it if that panel is not in the list.
		for (int i = 0; i < panels.size(); i++) {
			final PlayerPanel oplayer = (PlayerPanel) panels.elementAt(i);
			oplayer.drawPlayerMarker(graphics, oplayer == player);
		}
	}

	/**
	 * Draw the bet value, capped at 99, as one or two digits
	 */
	public final void drawBet(final Graphics graphics, final int px, final int py) {
		// For example, a bet of 37 draws 3 half a digit width left of px and 7 half a digit width
		// right of it, and any bet above 99 draws as 99.
		final int b = Math.min(bet, 99);
		if (b < 10)
			Utils.drawSprite(graphics, px, py, 52, b);
		else {
			final int high = b / 10, low = b % 10;
			Utils.drawSprite(graphics, px - Utils.imageWidth(52)
					/ 2, py, 52, high);
			Utils.drawSprite(graphics, px + Utils.imageWidth(52)
					/ 2, py, 52, low);
		}
	}

	/**
	 * Draw the corner avatar, badge and bet of a player; the active player
	 * also gets the moving marker.
	 */
	private void drawPlayerMarker(final Graphics graphics,
			final boolean isActive) {
		int px, py, betX, betY, portraitX, portraitY, portraitFrame, betFrame,
				cornerFrame, cornerX, cornerY, numX, numY;
		final int index = panels.indexOf(this);
		// List index 0, and any index outside 1 to 3, takes the top-left corner; 1 is top right, 2
		// bottom right and 3 bottom left. For bets below 100, the number is shifted inward by half
		// a digit or a full digit so that shorter numbers sit nearer the portrait.
		switch (index) { // Place depending on where player sits
		case 1:
			px = portraitX = Utils.screenWidth - Utils.imageWidth(48);
			py = portraitY = Utils.imageHeight(48) / 2;
			portraitFrame = 16442;
			betX = px - Utils.imageWidth(40) / 2;
			betY = py - Utils.imageHeight(40) / 2;
			betFrame = 16445;
			if (bet >= 100)
				numX = betX;
			else if (bet >= 10)
				numX = betX - Utils.imageWidth(52) / 2;
			else
				numX = betX - Utils.imageWidth(52) * 1;
			numY = betY;
			cornerY = portraitY;
			cornerX = Utils.screenWidth - Utils.imageWidth(48) / 2;
			cornerFrame = 16447;
			break;
		case 2:
			px = portraitX = Utils.screenWidth - Utils.imageWidth(48);
			py = portraitY = Utils.screenHeight - Utils.imageHeight(48)
					/ 2 - Utils.imageHeight(8);
			portraitFrame = 16442;
			betX = px - Utils.imageWidth(40) / 2;
			betY = py + Utils.imageHeight(40) / 2;
			betFrame = 16445;
			if (bet >= 100)
				numX = betX;
			else if (bet >= 10)
				numX = betX - Utils.imageWidth(52) / 2;
			else
				numX = betX - Utils.imageWidth(52) * 1;
			numY = betY;
			cornerY = portraitY;
			cornerX = Utils.screenWidth - Utils.imageWidth(48) / 2;
			cornerFrame = 16447;
			break;
		case 3:
			px = portraitX = Utils.imageWidth(48);
			py = portraitY = Utils.screenHeight - Utils.imageHeight(48)
					/ 2 - Utils.imageHeight(8);
			portraitFrame = 16441;
			betX = px + Utils.imageWidth(40) / 2;
			betY = py + Utils.imageHeight(40) / 2;
			betFrame = 16444;
			if (bet >= 100)
				numX = betX;
			else if (bet >= 10)
				numX = betX + Utils.imageWidth(52) / 2;
			else
				numX = betX + Utils.imageWidth(52) * 1;
			numY = betY;
			cornerY = portraitY;
			cornerX = Utils.imageWidth(48) / 2;
			cornerFrame = 16446;
			break;
		default: // Top left
			px = portraitX = Utils.imageWidth(48);
			py = portraitY = Utils.imageHeight(48) / 2;
			portraitFrame = 16441;
			betX = px + Utils.imageWidth(40) / 2;
			betY = py - Utils.imageHeight(40) / 2;
			betFrame = 16444;
			if (bet >= 100)
				numX = betX;
			else if (bet >= 10)
				numX = betX + Utils.imageWidth(52) / 2;
			else
				numX = betX + Utils.imageWidth(52) * 1;
			numY = betY;
			cornerY = portraitY;
			cornerX = Utils.imageWidth(48) / 2;
			cornerFrame = 16446;
			break;
		}
		// Sprite ids 40, 48 and 36 are each offset by the seat, matching portraitSprite and
		// avatarFrame set in the constructor.
		Utils.drawSprite(graphics, betX, betY, 40 + seat, betFrame);
		Utils.drawSprite(graphics, cornerX, cornerY, 48 + seat, cornerFrame);
		Utils.drawSprite(graphics, portraitX, portraitY, 36 + seat, portraitFrame);
		Utils.drawNumber(graphics, numX, numY, bet, 3, 52);
		if (isActive) { // Marker
			if (!HG.paused) {
				// Each unpaused frame moves the marker 15 percent of the way to the corner, using
				// integer division. For example, X at 100 heading to 0 becomes 85 and then 72.
				markerX = (markerX * 85 + cornerX * 15) / 100;
				markerY = (markerY * 85 + cornerY * 15) / 100;
			}
			Utils.drawSprite(graphics, markerX, markerY, 44,
					(HG.ticks / 100)
							% Utils.imageInfo(44, 2));
		}
	}

	/**
	 * Determine A.I. move
	 */
	public final int chooseAction() {
		// Returns one of the action codes 25, 26 or 27, or 0 when the strategy is not 1 to 3. The
		// value comes from RoundScene.evaluateHand, and RoundScene.attempts and stake are shared
		// round counters read here.
		final int value = RoundScene.evaluateHand(hand, true);
		// On the first attempt every AI chooses 25, unless the stake exceeds its tricks, it has at
		// most 1 trick, and a coin flip succeeds, in which case it chooses 27. A human on the
		// first attempt falls through to the switch and gets 0.
		if (!isHuman() && RoundScene.attempts == 0) {
			if (RoundScene.stake > tricks && tricks <= 1
					&& Utils.randomBool())
				return 27;
			return 25;
		}
		switch (strategy) {
		case 1:
			if (tricks > bet)
				return 25;
			if (Utils.randomBool())
				return 26;
			if (value > 131072)
				return 26;
			if (Utils.random(3) == 0 && tricks != RoundScene.stake)
				return 27;
			return 25;
		case 2:
			if (value > 196608)
				return 26;
			if (value > 131072 && RoundScene.attempts < 2
					|| tricks == RoundScene.stake)
				return 25;
			else
				return 27;
		case 3:
			// The thresholds are 2, 3, 4 and 5 times 65536, and the mask keeps bits 16 to 19, so
			// each case below handles one such band of hand values.
			if (value >= 327680) {
				if (tricks < RoundScene.stake)
					return 26;
				if (Utils.random(4) == 0 && RoundScene.attempts != 2)
					return 25;
				else
					return 26;
			} else
				switch (value & 0xf0000) {
				case 131072:
					if (RoundScene.attempts < 1 && RoundScene.stake < 4)
						return 26;
					if (RoundScene.stake <= tricks + 1)
						if (tricks >= 3)
							return 25;
						else
							return 26;
					else
						return 27;
				case 196608:
					if (RoundScene.attempts <= 2 && RoundScene.stake < 4)
						return 26;
					if (RoundScene.stake <= tricks + 1)
						return 25;
					if (Utils.randomBool())
						return 25;
					else
						return 27;
				case 262144:
					if (RoundScene.stake < 8)
						return 26;
					else
						return 25;
				default:
					if (RoundScene.attempts >= 2
							&& RoundScene.stake != tricks)
						return 27;
					else
						return 25;
				}
		default:
			return 0;
		}
	}

	/**
	 * Marks every remaining piece and then unmarks the first remaining piece whose frame equals
	 * rank, so at most one piece is spared. If no piece matches, all stay marked.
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
		int i, pieceCount = 0;
		final int pattern[] = new int[6];
		// Counts pieces per frame. The top-two search uses a strict greater-than test, so on equal
		// counts the lower frame is kept as most common.
		for (i = 0; i < pattern.length; i++)
			pattern[i] = 0;
		// pattern is indexed by frame, so every frame must be 0 to 5. pieceCount ends equal to
		// hand.length.
		for (i = 0; i < hand.length; i++) {
			pattern[hand[i].frame]++;
			pieceCount++;
		}
		int mostCount = -1, secondCount = -1, mostRank = -1, secondRank = -1;
		for (int j = 0; j < pattern.length; j++)
			if (pattern[j] > mostCount) {
				secondCount = mostCount;
				mostCount = pattern[j];
				mostRank = j;
			} else if (pattern[j] > secondCount) {
				secondCount = pattern[j];
				secondRank = j;
			}
		// Five different frames leave out exactly one of the six. Missing 0 or missing 5 means the
		// other five are consecutive, so all are marked.
		if (pieceCount == 5 && mostCount == 1 && secondCount == 1)
			if (pattern[0] == 0) {
				markAll();
				return;
			} else if (pattern[5] == 0) {
				markAll();
				return;
			}
		// Five of a kind and three plus two mark everything; four or three of a kind mark that
		// rank. Two pairs mark the first pair and the second only after an attempt. No branch
		// clears marks left from earlier, and with no pair only a 1-in-4 chance marks all but one
		// frame 0 piece.
		if (mostCount == 5) {
			markAll();
			return;
		}
		if (mostCount == 4) {
			markRank(mostRank);
			return;
		}
		if (mostCount == 3) {
			if (secondCount == 2) {
				markAll();
				return;
			}
			markRank(mostRank);
			return;
		}
		if (mostCount == 2) {
			if (secondCount == 2) {
				markRank(mostRank);
				if (RoundScene.attempts >= 1)
					markRank(secondRank);
				return;
			}
			if (Utils.random(4)==0){
				markAllExceptRank(mostRank);
				return;
			}
			markRank(mostRank);
			return;
		}
		if (Utils.random(4)==0){
			markAllExceptRank(0);
			return;
		}
		return;
	}

	/**
	 * Determine what to mark for the A.I.
	 */
	public final void markCards() {
		// Strategy 1 marks the whole hand when the value is above 2 times 65536. Otherwise it
		// auto-marks with a one-in-three chance or clears every mark. Strategies 2 and 3 always
		// auto-mark, and other strategies change nothing.
		final int value = RoundScene.evaluateHand(hand, true);
		switch (strategy) {
		case 1:
			if (value > 131072)
			{
				for (int i = 0; i < hand.length; i++)
					hand[i].finished = true;
				break;
			}
			if (Utils.random(3) == 0)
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
		// Averages (frame + 1) times 10 over the hand using integer division. For example, frames
		// 0 to 4 give 150 divided by 5, which is 30. The result is 1 below the strategy's low
		// bound, -1 above its high bound, a coin flip in between, and 0 for other strategies.
		int value = 0;
		for (int i = 0; i < hand.length; i++)
			value += (1 + hand[i].frame) * 10;
		value /= hand.length;
		switch (strategy) {
		case 1:
			if (value < 25)
				return 1;
			else if (value > 45)
				return -1;
			if (Utils.randomBool())
				return 1;
			return -1;
		case 2:
			if (value < 31)
				return 1;
			else if (value > 39)
				return -1;
			if (Utils.randomBool())
				return 1;
			return -1;
		case 3:
			if (value < 35)
				return 1;
			else if (value > 35)
				return -1;
			if (Utils.randomBool())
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
			return Utils.randomBool();
		case 2:
			// For a hand of 5, 6 divided by 5 is 1, so strategy 2 bids when the value is below 22
			// and strategy 3 when it is below 17. For a hand of 3, the value is halved first and
			// compared with 13 or 10.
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
		// Zeroing nextChange makes the next moveOffsets pick this stage's frames at once, and
		// clearing the offsets removes any leftover bob or shake.
		stageStart = HG.ticks;
		offsetY = 0;
		offsetX = 0;
		stage = s;
		nextChange = 0;
	}

	public final void enterState(final int s) {
		setState(s, 0);
	}

	/**
	 * Enter a state if not already in it
	 */
	public final void setState(final int s, final int startHead) {
		// Re-entering the current state is ignored, so its timer and particles are not restarted.
		// startHead backdates stateStart, so the animation begins that many ticks in.
		if (state == s)
			return;
		state = s;
		stateStart = HG.ticks - startHead;
		if (s == 2 || s == 3)
			for (int i = 0; i < particleX.length; i++) {
				particleX[i] = Utils.screenWidth / 2;
				particleY[i] = -1000;
			}
	}

	/**
	 * Set label for a player
	 */
	public final void setLabel(final String text, final int time,
			final int length) {
		// A null text only clears the lines. Otherwise the label lasts time ticks and is wrapped
		// to length with font 1, the font also used to measure its width.
		if (text == null) {
			textLines = null;
			return;
		}
		expireTime = HG.ticks + time;
		startTime = HG.ticks;
		textLines = Utils.wrapText(text, Utils.getFont(1),
				length);
		int max = 0;
		for (int i = 0; i < textLines.length; i++) {
			max = Math.max(max, Utils.stringWidth(textLines[i],
					Utils.getFont(1)));
		}
		textWidth = max;
		textHeight = Utils.lineHeight(1) * textLines.length;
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
		// Counts panels that have not folded and still have a positive bet. The result is true for
		// zero or one such panel, and an empty list also gives true.
		int activePlayers = 0;
		for (int i = 0; i < panels.size(); i++) {
			final PlayerPanel opanel = (PlayerPanel) panels.elementAt(i);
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
		// Uses the same corner rule as the portrait positions in drawPlayerMarker.
		switch (panels.indexOf(this)) {
		case 1:
			return Utils.screenWidth - Utils.imageWidth(48);
		case 2:
			return Utils.screenWidth - Utils.imageWidth(48);
		case 3:
			return Utils.imageWidth(48);
		default:
			return Utils.imageWidth(48);
		}
	}

	/**
	 * Return Y location of the player panel
	 */
	public final int getPanelY() {
		switch (panels.indexOf(this)) {
		case 1:
			return Utils.imageHeight(48) / 2;
		case 2:
			return Utils.screenHeight - Utils.imageHeight(48) / 2
					- Utils.imageHeight(8);
		case 3:
			return Utils.screenHeight - Utils.imageHeight(48) / 2
					- Utils.imageHeight(8);
		default:
			return Utils.imageHeight(48) / 2;
		}
	}

	/**
	 * Create panels for all players
	 */
	public static void initPanels(final int game) {
		// Clears and reuses the list. Each player whose rank is not -1 is inserted at a random
		// index, and that rank becomes the panel's strategy, so rank 0 makes a human.
		markerX = Utils.screenWidth / 2;
		markerY = Utils.screenHeight;
		if (panels == null)
			panels = new Vector(4);
		panels.removeAllElements();
		for (int i = 0; i < HG.playerRanks.length; i++)
			if (HG.playerRanks[i] != -1)
				panels.insertElementAt(new PlayerPanel(game, HG.playerOrder[i],
						HG.playerRanks[i], HG.playerNames[i]),
						Utils.random(panels.size() + 1));
		boolean changed;
		// Repeatedly swaps each AI-then-human pair of neighbours until none remain. This puts
		// humans first while keeping the random order within humans and within AIs.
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
		// Each game kind sets the shared shadow sprite id. Game 2 gives every panel HG.startChips
		// as its bet, and games 3 and 4 start bets at 0.
		switch (game) {
		case 1:
			HG.shadowSpriteId = 79;
			break;
		case 2:
			HG.shadowSpriteId = 89;
			for (int i = 0; i < panels.size(); i++) {
				final PlayerPanel panel = (PlayerPanel) panels.elementAt(i);
				panel.bet = HG.startChips;
			}
			break;
		case 3:
			HG.shadowSpriteId = 126;
			for (int i = 0; i < panels.size(); i++) {
				final PlayerPanel panel = (PlayerPanel) panels.elementAt(i);
				panel.bet = 0;
			}
			break;
		case 4:
			HG.shadowSpriteId = 155;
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
	private PlayerPanel(final int kind, final int seatIndex, final int playerStrategy,
			final String name) {
		// Sprite ids are derived from the seat. The kind chooses the icon and blink sprite bases
		// and the hand size, with every piece built as new Puck(6). A kind outside 1 to 4 leaves
		// hand null.
		seat = seatIndex;
		label = name;
		strategy = playerStrategy;
		bodyFrame = 9 + seatIndex;
		portraitSprite = 36 + seatIndex;
		avatarFrame = 48 + seatIndex;
		frameIdle = 16393 + 6 * seatIndex;
		frameActive = 16417 + 6 * seatIndex;
		highlight = 0;
		nextChange = 0;
		stage = 0;
		state = 0;
		kindOfPanel = kind;
		switch (kind) {
		case 1:
			lives = 3;
			bet = 0;
			iconFrame = 69 + seatIndex;
			blinkFrame = 73 + seatIndex;
			// Kinds 1, 3 and 4 size the hand from HG.diceCount, and kind 2 always holds 5
			// pieces.
			hand = new Puck[HG.diceCount];
			for (int i = 0; i < hand.length; i++)
				hand[i] = new Puck(6);
			break;
		case 2:
			bet = 0;
			tricks = 0;
			iconFrame = 98 + seatIndex;
			blinkFrame = 102 + seatIndex;
			hand = new Puck[5];
			for (int i = 0; i < hand.length; i++)
				hand[i] = new Puck(6);
			break;
		case 3:
			bet = 0;
			tricks = 0;
			iconFrame = 127 + seatIndex;
			blinkFrame = 131 + seatIndex;
			hand = new Puck[HG.diceCount];
			for (int i = 0; i < hand.length; i++)
				hand[i] = new Puck(6);
			break;
		case 4:
			bet = 0;
			tricks = 0;
			iconFrame = 156 + seatIndex;
			blinkFrame = 160 + seatIndex;
			hand = new Puck[HG.diceCount];
			for (int i = 0; i < hand.length; i++)
				hand[i] = new Puck(6);
			break;
		}
	}

	private PlayerPanel() {
	}
}

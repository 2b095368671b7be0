/*
 * Runs one match of a turn-based puck-matching game as a chain of numbered stages driven by the HG
 * stage machine, with all state kept in static fields. The host calls enterScreen on stage entry,
 * updateScreen each tick, leaveScreen on exit, handleKey for input and draw for painting, each
 * switching on the stage number. A turn moves through 1028 and 1029 to 1030 and 1032, where
 * turnPlayer's pucks are scattered and simulated until at rest. It then reaches 1033, where
 * countMatches compares their frames with previousPlayer's hand and buildPlayerBoard shows the
 * result, and then 1034, where a hit raises the bet and a miss shortens the hand. Stage 1027 then
 * calls advanceTurn, which picks the next panel or ends the match in 1036 and 1037, while stage
 * 1035 removes a player whose last puck missed.
 */
package unnamed;

import hg.HG;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static and the private constructor blocks instances, so the stage callbacks all
 * share one set of match state.
 */
public final class GameScreen {

    // player panels taking part in the current round
    static PlayerPanel turnPlayer;
    static PlayerPanel winner;
    /**
     * focusedPlayer is drawn next to winner in stages 1036 and 1037: previousPlayer when
     * turnPlayer's bet reaches the target, or turnPlayer when one panel is left.
     */
    static PlayerPanel focusedPlayer;
    /**
     * previousPlayer's hand is the reference that countMatches checks turnPlayer's pucks against.
     */
    static PlayerPanel previousPlayer;

    // per-lane background parallax animation data
    static int[] lanePositionX;
    /**
     * Five parallel arrays with one entry per pixel row of image 150; lanePositionX is in 16.16
     * fixed point (pixels times 65536), and laneY is the row offset inside the strip.
     */
    static int[] laneY;
    /**
     * laneSpeed is a divisor: a larger value moves the lane more slowly, draws shorter segments
     * and gives darker colors.
     */
    static int[] laneSpeed;
    static int[] laneColorA;
    /**
     * laneColorA colors the long segment and laneColorB the short segment drawn right after it.
     */
    static int[] laneColorB;

    // lane scroll speed scaling value
    static int scrollSpeed = 400;

    // animation frame counter for the miss animation
    static int animFrame = 0;

    // start point of the lines drawn towards the scoreboard on a miss
    static int targetX = 0;
    /**
     * On a miss stage 1033 snaps one of these two to a screen edge; drawAnimatedScreen checks
     * which edge to decide which way the five lines spread.
     */
    static int targetY = 0;

    // true if the last count found matching shapes between the players
    static boolean hasMatch;

    // ensures the miss sound plays only once per stage 1034
    static boolean missSoundPlayed;

    // overlay sprite batch updated and drawn by drawOverlay
    static SpriteBatch fadeOverlay = new SpriteBatch();

    // board showing the state of the player's hand
    static SpriteBatch scoreboard = new SpriteBatch();

    // text lines that describe the state of game
    static String[] topLabels;
    /**
     * enterScreen clears both on every stage entry; drawLabels centers each block vertically,
     * topLabels around a quarter of the screen height and bottomLabels around three quarters.
     */
    static String[] bottomLabels;



    // Helper functions ----------------------------------------------------------------------------------------------------------------

    // set up a match: initialize lane animation, create and position player panels
    private static void setupMatch() {
        // Lanes must be allocated here because updateScreen calls updateLanes on every tick,
        // whatever the stage.
        initLanes();
        // Panels are created before firstElement and lastElement read them below.
        PlayerPanel.initPanels(4);
        // turnPlayer takes the first panel and previousPlayer the last.
        turnPlayer = (PlayerPanel)PlayerPanel.panels.firstElement();
        previousPlayer = (PlayerPanel)PlayerPanel.panels.lastElement();
        // turnPlayer is placed at three quarters of the width, to the right of previousPlayer at one
        // quarter. Stage 1028 repeats this placement each turn.
        turnPlayer.setPosition(Utils.screenWidth *3 /4, Utils.screenHeight /2);
        previousPlayer.setPosition(Utils.screenWidth *1 /4, Utils.screenHeight /2);
        Utils.playSound(18);
    }


    // initialize all background parallax lanes for starting screen
    private static void initLanes() {
        // One lane per pixel row of the strip sprite, so the lane count follows image 150's
        // height.
        int h = Utils.imageHeight(150);
        lanePositionX = new int[h];
        laneY = new int[h];
        laneSpeed = new int[h];
        laneColorA = new int[h];
        laneColorB = new int[h];

        for (int i = 0; i < lanePositionX.length; i++) {
            // Integer.MAX_VALUE puts every lane past the right edge, so the updateLanes call below
            // takes the wrap branch for each one and gives it a speed and colors.
            lanePositionX[i] = Integer.MAX_VALUE;
            laneY[i] = i;
        }

        updateLanes();

        // set initial lane offsets so there are objects on screen at all times
        for (int i = 0; i < lanePositionX.length; i++) {
            // The wrap left every lane off screen to the left; this spreads them from -10 to
            // width+10 pixels, scaled by 65536 into fixed point.
            lanePositionX[i] = Utils.randomRange(-10, Utils.screenWidth +10) *65536;
        }
    }






    // rebuild the scoreboard sprites from the player's hand
    private static void buildPlayerBoard(PlayerPanel player) {
        // Clearing first matters because stage 1034 rebuilds the board every tick and the sprites
        // would otherwise pile up.
        scoreboard.clear();
        int cardW = Utils.imageWidth(173);
        // Centers the cards on the board origin, with -length /2 truncating toward zero; with
        // cardW 20, three cards give -20 + 0, so cards at -20, 0, 20; four cards give -40 + 10 =
        // -30, so cards at -30, -10, 10, 30.
        int startOffsetX = (-player.hand.length /2) *cardW + (player.hand.length +1) %2 *cardW /2;
        // Sprite 170 is an end cap half a card left of the first card; sprite 171 after the loop
        // is the matching cap, since startOffsetX is then one card past the last.
        scoreboard.addSprite(170, 0, startOffsetX - cardW /2, 0);
        for (int i = 0; i < player.hand.length; i++) {
            // A live puck shows its face (frame +1), a matched (finished) puck blinks its face,
            // and a removed puck that is not finished shows blank frame 0; finished is checked
            // first, so it wins if both flags are set.
            if (!player.hand[i].removed && !player.hand[i].finished) {
                scoreboard.addSprite(172, 0, startOffsetX, 0);
                scoreboard.addSprite(173, player.hand[i].frame +1, startOffsetX, 0);
            }
            else {
                if (player.hand[i].finished) {
                    scoreboard.addSprite(172, 0, startOffsetX, 0);
                    // HG.ticks /120 %2 flips every 120 ticks, switching between the face and frame
                    // 0.
                    scoreboard.addSprite(173, HG.ticks /120 %2 ==0 ? player.hand[i].frame +1 : 0, startOffsetX, 0);
                }
                else {
                    scoreboard.addSprite(172, 0, startOffsetX, 0);
                    scoreboard.addSprite(173, 0, startOffsetX, 0);
                }
            }
            startOffsetX += cardW;
        }
        scoreboard.addSprite(171, 0, startOffsetX - cardW /2, 0);
    }


    // Move to next player's turn
    private static void advanceTurn() {
        // Expects at least one panel: with one left, that panel wins without comparing bets.
        if (PlayerPanel.panels.size() <2) {
            winner = (PlayerPanel)PlayerPanel.panels.firstElement();
            winner.setStage(2);
            winner.enterState(2);
            // turnPlayer here was just removed in stage 1035, yet it is still painted beside the
            // winner.
            focusedPlayer = turnPlayer;
            HG.setStage(1036);
            return;
        }

        // End the match once turnPlayer's bet reaches the target value
        if (turnPlayer.bet >= HG.targetScore) {
            focusedPlayer = previousPlayer;
            winner = turnPlayer;
            winner.setStage(2);
            winner.setStage(2);
            winner.enterState(2);
            HG.setStage(1036);
            return;
        }

        // Reset all player stages
        for (int i = 0; i < PlayerPanel.panels.size(); i++) {
            PlayerPanel panel = (PlayerPanel)PlayerPanel.panels.elementAt(i);
            panel.setStage(0);
            panel.enterState(0);
            // Labels are cleared on every panel so no text from the last turn carries into the
            // next one.
            panel.setLabel(null, 0, 0);
        }

        // Select next player for turn
        int index;
        // turnPlayer is no longer in panels once stage 1035 removed it. In that case the turn goes
        // to the panel after previousPlayer, which is the one that followed the removed player,
        // because Vector shifts later elements down.
        if ((index = PlayerPanel.panels.indexOf(turnPlayer)) != -1) {
            // The player who just had the turn becomes previousPlayer, and the next panel in list
            // order, wrapping to the first, takes the turn.
            previousPlayer = turnPlayer;
            index = (index +1) % PlayerPanel.panels.size();
            turnPlayer = (PlayerPanel)PlayerPanel.panels.elementAt(index);
        }
        else {
            index = PlayerPanel.panels.indexOf(previousPlayer);
            index = (index +1) % PlayerPanel.panels.size();
            turnPlayer = (PlayerPanel)PlayerPanel.panels.elementAt(index);
        }

        HG.setStage(1028);
    }

    // checks and returns number of matching shapes between players
    private static int countMatches() {
        // Counts every equal pair, not distinct pucks: turnPlayer frames {2,2} against {2,5} give
        // 2, and {2} against {2,2} also gives 2.
        int match = 0;
        for (int i = 0; i < turnPlayer.hand.length; i++) {
            for (int j = 0; j < previousPlayer.hand.length; j++) {
                if (turnPlayer.hand[i].frame == previousPlayer.hand[j].frame) {
                    match++;
                    // A side effect that buildPlayerBoard reads for blinking; flags are only ever
                    // set here, and only stage 1030 clears them, so calling this again is
                    // harmless.
                    turnPlayer.hand[i].finished = true;
                }
            }
        }
        return match;
    }





    // Drawing functions ----------------------------------------------------------------------------------------------------------------

    // draw the shared background, lanes and play field
    private static void drawBackground(Graphics g) {
        int x = 0;
        int y = 0;
        g.setColor(0x273130);
        // Only the top third is filled; the lane strip and the lower fill cover the rest.
        g.fillRect(x, y, Utils.screenWidth, Utils.screenHeight /3);

        // The lane strip starts at a quarter of the height, overlapping the dark top band, and the
        // two image 150 sprites sit on it.
        y = Utils.screenHeight /4;
        drawLanes(g, y);

        Utils.drawSprite(g, Utils.screenWidth /5, y, 150);
        Utils.drawSprite(g, Utils.screenWidth *4 /5, y, 150);

        // y moves below the strip so the green fill and sprite 151 start under it.
        y += Utils.imageHeight(150);

        g.setColor(0x516457);
        g.fillRect(x, y, Utils.screenWidth, Utils.screenHeight - y);

        Utils.drawSprite(g, Utils.screenWidth /8, Utils.screenHeight /4, 149);

        Utils.drawSprite(g, Utils.screenWidth /2, y, 151);
    }

    // draw the horizontal row of parallax lane objects
    private static void drawLanes(Graphics g, int y) {
        g.setColor(0x1A2430);
        g.fillRect(0, y, Utils.screenWidth, Utils.imageHeight(150));
        for (int i = 0; i < lanePositionX.length; i++) {
            // Integer division sets segment length by speed: speed 1 gives 11 pixels, 4 gives 3, 9
            // gives 2.
            int laneWidth = 10 /laneSpeed[i] +1;
            int x1;
            // Dividing by 65536 turns the fixed-point position into pixels; the first segment runs
            // right from there.
            int x2 = (x1 = lanePositionX[i] /65536) +laneWidth;
            int posY = laneY[i] +y;
            g.setColor(laneColorA[i]);
            g.drawLine(x1, posY, x2, posY);

            // The short trailing segment: speed 1 gives 10 /1 /4 +1 = 3 pixels, speed 4 gives 10
            // /4 /4 +1 = 1.
            laneWidth = 10 /laneSpeed[i] /4 +1;
            x1 = x2;
            x2 = x1 +laneWidth;
            posY = laneY[i] +y;
            g.setColor(laneColorB[i]);
            g.drawLine(x1, posY, x2, posY);
        }
    }

    // draw the border frame and the player panels
    private static void drawFrame(Graphics g) {
        Utils.drawSprite(g, Utils.screenWidth /2, 0, 164);
        Utils.drawSprite(g, 0, Utils.screenHeight, 165);
        Utils.drawSprite(g, Utils.screenWidth, Utils.screenHeight, 166);
        PlayerPanel.drawAllPanels(g, turnPlayer);
    }




    // draw the soft key labels at the bottom of the screen
    private static void drawSoftKeys(Graphics g) {
        // While a scene is open no soft keys are drawn.
        if (HG.currentScene() != null) return;
        int x1 = 16;
        int y1 = Utils.screenHeight;
        // The right key sits 16 pixels plus the width of image 8 in from the right edge.
        int x2 = Utils.screenWidth -8*2 -Utils.imageWidth(8);
        int y2 = Utils.screenHeight;
        // Stage 1027 shows no keys, 1028 shows both only after 1000 ticks, 1030 and 1032 show only
        // the right key, and every other stage shows both.
        switch (HG.getStage()) {
            case 1027:
                return;
            case 1028:
                if (HG.ticks -HG.lastCommandTick > 1000) break;
                return;
            case 1030:
            case 1032:
                Utils.drawSprite(g, x2, y2, 8, 4);
                return;
        }
        Utils.drawSprite(g, x1, y1, 8, 0);
        Utils.drawSprite(g, x2, y2, 8, 4);
    }

    // draw a tiled background that drifts over time
    private static void drawTiledBackground(Graphics g) {
        int spacingX;
        // Tiling starts one tile left and up and shifts by scaled sine and cosine terms divided by
        // 65536; the divisors 13 and 17 make x and y drift at different rates.
        int startX = -(spacingX = Utils.imageWidth(154)) + Utils.sin((HG.ticks /13)) *Utils.imageWidth(154) /65536;
        int startY;
        int spacingY;
        for (int y = (startY = -(spacingY = Utils.imageHeight(154)) + Utils.cos(HG.ticks /17) *Utils.imageHeight(154) /65536); y < Utils.screenHeight; y += spacingY) {
            for (int x = startX; x < Utils.screenWidth; x += spacingX) {
                Utils.drawSprite(g, x, y, 154);
            }
        }
    }

    // draw the info labels that describe the current game state
    private static void drawLabels(Graphics g) {
        int posX;
        int posY;
        // The title stage shows only the bottom block, in colors 41 and 42 instead of the 45 and
        // 46 used elsewhere.
        if (HG.getStage() == 1026) {
            if (bottomLabels != null) {
                posX = Utils.screenWidth /2;
                // Starts half the block height above the anchor: with line height 10 and three
                // lines, 30 /-2 = -15, so the text starts 15 pixels above three quarters of the
                // height.
                posY = Utils.lineHeight(5)*bottomLabels.length /-2 +Utils.screenHeight *3 /4;
                for (int i = 0; i < bottomLabels.length; i++) {
                    Utils.drawText(g, posX, posY, bottomLabels[i], 5, Graphics.TOP | Graphics.HCENTER, 1, Utils.color(41), Utils.color(42));
                    posY += Utils.lineHeight(5);
                }
            }
            return;
        }
        if (topLabels != null) {
            posX = Utils.screenWidth /2;
            posY = Utils.lineHeight(5)*topLabels.length /-2 +Utils.screenHeight /4;


            for (int i = 0; i < topLabels.length; i++) {
                Utils.drawText(g, posX, posY, topLabels[i], 5, Graphics.TOP | Graphics.HCENTER, 1, Utils.color(43), Utils.color(44));
                posY += Utils.lineHeight(5);
            }
        }
        if (bottomLabels != null) {
            posX = Utils.screenWidth /2;
            posY = Utils.lineHeight(5)*bottomLabels.length /-2 +Utils.screenHeight *3 /4;

            for (int i = 0; i < bottomLabels.length; i++) {
                Utils.drawText(g, posX, posY, bottomLabels[i], 5, Graphics.TOP | Graphics.HCENTER, 1, Utils.color(45), Utils.color(46));
                posY += Utils.lineHeight(5);
            }
        }
    }

    // draw turnPlayer's hand with shadows and effects
    private static void drawPlayers(Graphics g) {
        // Only a human turnPlayer's hand is drawn; three full passes mean no shadow lands on top
        // of another puck's body and effects sit above all bodies.
        if (turnPlayer.isHuman()) {
            for (int i = 0; i < turnPlayer.hand.length; i++) {
                turnPlayer.hand[i].paintShadow(g);
            }
            for (int i = 0; i < turnPlayer.hand.length; i++) {
                turnPlayer.hand[i].paint(g);
            }
            for (int i = 0; i < turnPlayer.hand.length; i++) {
                turnPlayer.hand[i].paintEffect(g);
            }
        }
    }

    // update and draw the overlay sprite batch
    public static void drawOverlay(Graphics g) {
        // Positions advance in the paint call, so the overlay moves once per frame drawn rather
        // than per update.
        fadeOverlay.updatePositions();
        fadeOverlay.paint(g);
    }


    // draw game function updates ----------------------------------------------------------------------------------------------------------------
    private static void drawTitleScreen(Graphics g) {
        g.setColor(0x273130);
        g.fillRect(0, 0, Utils.screenWidth, Utils.screenHeight);

        for (int i = 0; i < PlayerPanel.panels.size(); i++) {
            PlayerPanel panel = (PlayerPanel)PlayerPanel.panels.elementAt(i);
            panel.drawStars(g);
        }

        // Both coordinates are interpolated from four times the screen size to half of it over
        // 3000 ticks, and the modulo wraps the early large values onto the screen until the sprite
        // settles at the center.
        int elapsed = HG.ticks -HG.lastCommandTick;
        int x = Utils.interpolate(1, Utils.screenWidth *4, Utils.screenWidth /2, elapsed, 3000);
        int y = Utils.interpolate(1, Utils.screenHeight *4, Utils.screenHeight /2, elapsed, 3000);
        Utils.drawSprite(g, x %Utils.screenWidth, y %Utils.screenHeight, 148);
    }

    /**
     * Used by stages 1027 and 1028; previousPlayer's label is drawn last so it stays on top of the
     * frame.
     */
    private static void drawRoundScreen(Graphics g) {
        drawBackground(g);
        turnPlayer.paint(g);
        previousPlayer.paint(g);
        scoreboard.paint(g);
        drawFrame(g);

        previousPlayer.drawLabel(g);
    }

    private static void drawTurnScreen(Graphics g) {
        drawBackground(g);
        turnPlayer.paint(g);
        previousPlayer.paint(g);
        drawFrame(g);
        turnPlayer.drawLabel(g);
        previousPlayer.drawHand(g);
    }

    private static void drawAnimatedScreen(Graphics g) {
        drawBackground(g);
        turnPlayer.paint(g);
        previousPlayer.paint(g);
        scoreboard.paint(g);

        // Only a miss animates, and only until animFrame /4 reaches the frame count that
        // imageInfo(17,2) gives, since each sprite frame is held for four draws.
        if (!hasMatch && animFrame /4 < Utils.imageInfo(17,2)) {
            if (!missSoundPlayed) {
                // missSoundPlayed limits the sound and the 800 delay to a single run even though
                // this check repeats every frame.
                if (HG.ticks -HG.lastCommandTick > 1800) {
                    missSoundPlayed = true;
                    Utils.playSound(29);
                    Utils.delay(800);
                }
            }

            if (HG.ticks -HG.lastCommandTick > 2000) {
                // The cross marks the middle puck, hand[length /2], which updateScreen marks
                // removed. With an even count that puck sits half a card right of the scoreboard
                // center, matching the buildPlayerBoard layout.
                int x = scoreboard.posX +(turnPlayer.hand.length +1) %2 *Utils.imageWidth(173) /2;
                int y = scoreboard.posY;
                // Red flickers as 255, 127, 85, 64 over each four frames, while green and blue
                // fade fast: 200, 66, 40, 28 for animFrame 0 to 3.
                g.setColor(Utils.rgb(Math.max(255 /(animFrame %4 +1), 64), 200 /(animFrame *2 +1), 200 /(animFrame *2 +1)));
                for (int i = 0; i < 5; i++) {
                    // A target not on the left or right edge lies on the top or bottom edge, so
                    // the five lines are spread sideways; otherwise they are spread vertically,
                    // and animFrame *2 shifts them each frame.
                    if (targetX != Utils.screenWidth && targetX != 0) {
                        g.drawLine(targetX +i +animFrame *2 -2, targetY, x +i -2, y);
                    }
                    else {
                        g.drawLine(targetX, targetY +i +animFrame *2 -2, x -2, y +i -2);
                    }
                }
                // Four short lines draw a star-shaped mark at the removed puck's spot.
                g.drawLine(x -5, y -5, x +5, y +5);
                g.drawLine(x -5, y +5, x +5, y -5);
                g.drawLine(x, y -5, x, y +5);
                g.drawLine(x -5, y, x +5, y);

                Utils.drawSprite(g, scoreboard.posX +(turnPlayer.hand.length +1) %2 *Utils.imageWidth(173) /2, scoreboard.posY, 17, animFrame /4);
                // animFrame advances per draw call, so the animation speed follows the paint rate.
                animFrame++;
            }
        }
        drawFrame(g);
        previousPlayer.drawLabel(g);
        turnPlayer.drawLabel(g);
        previousPlayer.drawHand(g);
    }

    /**
     * Used by stage 1035; the scoreboard is painted between the two players so previousPlayer
     * covers it.
     */
    private static void drawEndScreen(Graphics g) {
        drawBackground(g);
        turnPlayer.paint(g);
        scoreboard.paint(g);
        previousPlayer.paint(g);
        drawFrame(g);
        turnPlayer.drawLabel(g);
    }

    private static void drawGameplay(Graphics g) {
        drawTiledBackground(g);
        drawPlayers(g);
        // The intro overlay appears only for a human turnPlayer and only until the tilt sensor has
        // triggered.
        if (TiltSensor.triggered || !turnPlayer.isHuman()) return;
        HG.paintIntro(g);
    }

    // periodic game function updates ----------------------------------------------------------------------------------------------------------------

    // update all player panels
    private static void updatePlayers() {
        for (int i = 0; i < PlayerPanel.panels.size(); i++) {
            PlayerPanel panel = (PlayerPanel)PlayerPanel.panels.elementAt(i);
            panel.updatePositions();
        }
    }

    private static void updateLanes() {
        // move each lane right; lanes past the right edge restart left of the screen with new speed and colors
        for (int i = 0; i < lanePositionX.length; i++) {
            // A lane more than 10 pixels past the right edge respawns left of the screen with a
            // new speed and colors instead of moving.
            if (lanePositionX[i] > (Utils.screenWidth +10) *65536) {
                lanePositionX[i] = (-Utils.random(10) -10) *65536;
                // Product of two randomRange(1, 3) draws; darken grows with it, so slower lanes
                // are darker.
                laneSpeed[i] = Utils.randomRange(1, 3) *Utils.randomRange(1, 3);
                int darken = 16 *laneSpeed[i];
                // Clamps keep channels in range: at speed 9, darken is 144 and 160 -144 plus noise
                // drops below 32, so it clamps to 32 (64 for the second color).
                int r1 = Math.min(Math.max(160 -darken +Utils.randomRange(-16,16), 32), 255);
                int g1 = Math.min(Math.max(160 -darken +Utils.randomRange(-16,16), 32), 255);
                int b1 = Math.min(Math.max(200 -darken +Utils.randomRange(-16,16), 32), 255);
                laneColorA[i] = Utils.rgb(r1, g1, b1);

                int r2 = Math.min(Math.max(220 -darken +Utils.randomRange(-16,16), 64), 255);
                int g2 = Math.min(Math.max(220 -darken +Utils.randomRange(-16,16), 64), 255);
                int b2 = Math.min(Math.max(255 -darken +Utils.randomRange(-16,16), 64), 255);
                laneColorB[i] = Utils.rgb(r2, g2, b2);
                continue;
            }
            // Step is scrollSpeed *20 *65536 /1000 /laneSpeed in fixed point: at 400 that is
            // 524288 (8 pixels) for speed 1, 4 pixels for speed 2, under 1 pixel for speed 9; long
            // math keeps larger scrollSpeed values from overflowing int.
            lanePositionX[i] += scrollSpeed *20L *65536L /1000L /laneSpeed[i];
        }
    }



    // Stage entry points ----------------------------------------------------------------------------------------------------------------

    // draw the full game screen for current stage
    public static void draw(Graphics g) {
        // Each stage picks its painter; soft keys and labels are then drawn over every stage.
        switch (HG.getStage()) {
            case 1026:
                drawTitleScreen(g);
                break;

            case 1027:
            case 1028:
                drawRoundScreen(g);
                break;

            case 1029:
                drawTurnScreen(g);
                break;

            // Stage 1033 adds the scoreboard over the table while it rises into view.
            case 1033:
                drawTiledBackground(g);
                drawPlayers(g);
                scoreboard.paint(g);
                break;

            case 1032:
                drawTiledBackground(g);
                drawPlayers(g);
                break;

            case 1034:
                drawAnimatedScreen(g);
                break;

            case 1035:
                drawEndScreen(g);
                break;

            case 1030:
                drawGameplay(g);
                break;

            // winner and focusedPlayer are set only in advanceTurn, so it must have run
            // before stages 1036 and 1037 draw them.
            case 1036:
                drawBackground(g);
                winner.paint(g);
                focusedPlayer.paint(g);
                drawFrame(g);
                winner.drawLabel(g);
                break;

            case 1037:
                drawBackground(g);
                winner.paint(g);
                focusedPlayer.paint(g);
                drawFrame(g);
                break;
        }
        drawSoftKeys(g);
        drawLabels(g);
    }

    // run setup when entering a new stage
    public static void enterScreen(int stageID, int previousID) {
        // Labels are cleared on each entry, so a stage without its own text shows none.
        topLabels = null;
        bottomLabels = null;

        switch (stageID) {
            case 1025:
                // Puck bounds are set before the match starts, ahead of any later scatter or
                // simulate calls.
                Puck.initBounds();
                setupMatch();
                break;

            case 1026:
                bottomLabels = Utils.wrapText(Utils.getString(218), Utils.getFont(5), Utils.screenWidth);
                break;

            case 1027:
                // The scoreboard drops off screen over 500 while both panels switch to state 3,
                // previousPlayer after a 200 delay.
                scoreboard.moveTo(Utils.screenWidth /2, Utils.screenHeight +50);
                scoreboard.setTimer(0, 500);
                turnPlayer.setState(3, 0);
                previousPlayer.setState(3, 200);
                HG.variables.put("player_name", turnPlayer.label);
                // The score is counted again from the current hands, not taken from the 1033
                // result.
                HG.variables.put("match_score", String.valueOf(countMatches()));
                if (hasMatch) {
                    topLabels = Utils.wrapText(Utils.formatText(Utils.getString(179), HG.variables), Utils.getFont(5), Utils.screenWidth);
                    if (turnPlayer.isHuman()) {
                        if (turnPlayer.hand.length == 1) {
                            // Only a human turnPlayer who matched updates these records, and only
                            // when the new count beats the stored one.
                            if (++turnPlayer.singleDieMatches > HG.slot7Kind) {
                                HG.slot7Kind = turnPlayer.singleDieMatches;
                                HG.slot7Name = turnPlayer.label;
                            }
                        }
                        // This record counts only matches made while the hand length equals
                        // HG.diceCount.
                        if (turnPlayer.hand.length == HG.diceCount) {
                            if (++turnPlayer.fullHandMatches > HG.slot6Kind) {
                                HG.slot6Kind = turnPlayer.fullHandMatches;
                                HG.slot6Name = turnPlayer.label;
                            }
                        }
                    }
                }
                else {
                    // No miss message when the hand is empty.
                    if (turnPlayer.hand.length > 0) {
                        topLabels = Utils.wrapText(Utils.formatText(Utils.getString(178), HG.variables), Utils.getFont(5), Utils.screenWidth);
                    }
                }
                Utils.stopSound(28);
                // Stopping first restarts sound 28 from the beginning even if it is still playing.
                Utils.playSound(28);
                break;

            case 1028:
                HG.variables.put("player_name", turnPlayer.label);
                topLabels = Utils.wrapText(Utils.formatText(Utils.getString(69), HG.variables), Utils.getFont(5), Utils.screenWidth);
                // Each turn puts turnPlayer on the right and previousPlayer on the left, since
                // advanceTurn may have changed both.
                turnPlayer.setPosition(Utils.screenWidth *3 /4, Utils.screenHeight /2);
                previousPlayer.setPosition(Utils.screenWidth *1 /4, Utils.screenHeight /2);
                turnPlayer.setState(2, 0);
                previousPlayer.setState(2, 200);
                // Only previousPlayer is highlighted during the announcement.
                turnPlayer.highlight = 0;
                previousPlayer.highlight = 1;
                // Entering from 1027 skips the sound, because 1027 already restarted it.
                if (previousID != 1027) {
                    Utils.stopSound(28);
                    Utils.playSound(28);
                    break;
                }
                break;

            case 1029:
                turnPlayer.setState(1, 0);
                previousPlayer.setState(0, 200);
                break;

            case 1030:
                // The only place the removed and finished flags are cleared, right after the pucks
                // are scattered for a new roll.
                TiltSensor.reset();
                Puck.scatter(turnPlayer.hand);
                for (int i = 0; i < turnPlayer.hand.length; i++){
                    turnPlayer.hand[i].removed = false;
                    turnPlayer.hand[i].finished = false;
                }
                break;

            case 1031:
                break;

            case 1032:
                break;

            case 1033:
                buildPlayerBoard(turnPlayer);
                // hasMatch is kept for stage 1034's update, key and drawing logic.
                if ((hasMatch = countMatches() > 0)) {
                    turnPlayer.setStage(2);
                }
                else {
                    animFrame = 0;
                    // A random point is then snapped onto one edge: the first randomBool picks the
                    // axis and the second picks the side, so true, true gives the right edge at a
                    // random height.
                    targetX = Utils.random(Utils.screenWidth);
                    targetY = Utils.random(Utils.screenHeight);
                    if (Utils.randomBool()) {
                        if (Utils.randomBool()) {
                            targetX = Utils.screenWidth;
                        } else {
                            targetX = 0;
                        }
                    } else {
                        if (Utils.randomBool()) {
                            targetY = Utils.screenHeight;
                        } else {
                            targetY = 0;
                        }
                    }
                    turnPlayer.setStage(4);
                }
                // The board starts 100 below the screen and rises to two thirds of the height over
                // 1000.
                scoreboard.setPositionAndTarget(Utils.screenWidth /2, Utils.screenHeight +100, Utils.screenWidth /2, Utils.screenHeight *2 /3);
                scoreboard.setTimer(0, 1000);
                break;

            case 1034:
                // Reset on each entry so the miss sound can play once per visit.
                missSoundPlayed = false;
                if (hasMatch) {
                    // The result label is held for 2200 with matching sound 17; a miss uses string
                    // 190 and sound 16.
                    turnPlayer.setLabel(Utils.getString(189), 2200, Utils.screenWidth /2);
                    Utils.playSound(17);
                }
                else {
                    turnPlayer.setLabel(Utils.getString(190), 2200, Utils.screenWidth /2);
                    Utils.playSound(16);
                }
                break;

            case 1035:
                // turnPlayer is out: the board slides away, previousPlayer goes to state 3, and
                // the text from string 68 names the player.
                scoreboard.moveTo(Utils.screenWidth /2, Utils.screenHeight +50);
                scoreboard.setTimer(0, 500);
                previousPlayer.setState(3, 0);
                turnPlayer.setLabel(null, 0, 0);
                HG.variables.put("player_name", turnPlayer.label);
                topLabels = Utils.wrapText(Utils.formatText(Utils.getString(68), HG.variables), Utils.getFont(5), Utils.screenWidth);
                Utils.playSound(16);
                break;

            case 1036:
                scoreboard.moveTo(Utils.screenWidth /2, Utils.screenHeight +50);
                scoreboard.setTimer(0, 500);
                // One of the strings chosen by randomRange(184, 188) stays on the winner for
                // 15000.
                winner.setLabel(Utils.getString(Utils.randomRange(184, 188)), 15000, Utils.screenWidth *2 /3);
                Utils.playSound(18);
                break;

            case 1037:
                // The closing text names the winner and removes the panel label so the two do not
                // overlap.
                HG.variables.put("player_name", winner.label);
                topLabels = Utils.wrapText(Utils.formatText(Utils.getString(70), HG.variables), Utils.getFont(5), Utils.screenWidth);
                winner.setLabel(null, 0, 0);
                break;
        }
    }

    // move to a new stage after specified delay
    private static void gotoAfterDelay(int stageID, int delay) {
        // Delays are measured from HG.lastCommandTick, so they count from the last stage command,
        // not from this call.
        if (HG.ticks -HG.lastCommandTick > delay) {
            HG.setStage(stageID);
        }
    }

    // run periodic updates for current stage
    public static void updateScreen(int stageID) {
        // These three updates run before the stage switch on every tick, so lanes, panels and the
        // scoreboard keep moving in every stage.
        updatePlayers();
        updateLanes();
        scoreboard.updatePositions();

        // process current stage
        switch (stageID) {
            case 1025:
                // Stage 1025 does its setup on entry and starts its transition on the first tick.
                HG.startTransition(1, 13314);
                return;

            case 1033:
                if (HG.ticks -HG.lastCommandTick > 1000) {
                    HG.startTransition(1, 13322);
                    break;
                }
                return;

            case 1026:
                return;

            case 1027:
                // After 1200 advanceTurn picks the next stage: 1028 for a new turn or 1036 when
                // the match ends.
                if (HG.ticks -HG.lastCommandTick > 1200) {
                    advanceTurn();
                    break;
                }
                return;

            case 1028:
                gotoAfterDelay(1029, 3000);
                break;

            case 1030:
                // A computer turnPlayer skips the simulation and is scored with its scattered
                // pucks as placed.
                if (turnPlayer.isHuman()) {
                    Puck.simulate(turnPlayer.hand);
                    HG.checkTiltReset(turnPlayer.hand, 1032);
                    return;
                }
                else {
                    HG.setStage(1033);
                    return;
                }

            case 1032:
                Puck.simulate(turnPlayer.hand);
                // Simulation runs each tick until every puck is at rest, then the result is
                // scored.
                if (Puck.allAtRest(turnPlayer.hand)) {
                    HG.setStage(1033);
                    return;
                }
                return;

            case 1034:
                // On a hit the count and board are rebuilt each tick so the matched pucks keep
                // blinking.
                if (hasMatch) {
                    countMatches();
                    buildPlayerBoard(turnPlayer);
                    return;
                }
                else {
                    if (HG.ticks -HG.lastCommandTick > 2000) {
                        // Marks the middle puck (index 1 of 3, index 2 of 4) as removed so the
                        // board shows it blank; the hand itself only shrinks in leaveScreen.
                        turnPlayer.hand[turnPlayer.hand.length /2].removed = true;
                        buildPlayerBoard(turnPlayer);
                        break;
                    }
                    return;
                }
        }
    }

    // clean up state before leaving a stage
    public static void leaveScreen(int stageID) {
        switch (stageID) {
            case 1034:
                if (hasMatch) {
                    // bet grows by the pair count, and advanceTurn compares bet against
                    // HG.targetScore.
                    turnPlayer.bet += countMatches();
                }
                else {
                    // A miss shortens the hand by one by copying all but the last puck; this
                    // expects at least one puck in the hand.
                    Puck[] newHand = new Puck[turnPlayer.hand.length -1];
                    for (int j = 0; j < newHand.length; j++) {
                        newHand[j] = turnPlayer.hand[j];
                    }
                    turnPlayer.hand = newHand;
                }
            break;

            case 1035:
                break;

            case 1028:
                // The turn's animation states are set as the announcement ends, whether by timeout
                // or by key.
                turnPlayer.enterState(1);
                previousPlayer.enterState(0);
                break;

            case 1030:
                break;

            case 1032:
                break;

            case 1033:
                // Both panels go back to state 0 once the count is done.
                turnPlayer.enterState(0);
                previousPlayer.enterState(0);
                break;
        }
    }

    // handle a key press for the current stage; returns true if the key was consumed
    public static boolean handleKey(int keyCode) {
        // Only key codes 6 and 7 act, and only in the stages listed below; any other key returns
        // false.
        boolean keyHandled = false;
        switch (HG.getStage()) {
            case 1026:
                if (keyCode == 6 || keyCode == 7) {
                    HG.startTransition(1, 13316);
                    keyHandled = true;
                }
                break;

            case 1030:
                keyHandled = TiltSensor.handleKey(keyCode);
                break;

            case 1029:
                if (keyCode == 6 || keyCode == 7) {
                    HG.startTransition(1, 13318);
                    keyHandled = true;
                }
                break;

            case 1034:
                if (keyCode == 6 || keyCode == 7) {
                    // Play goes on while the player matched or still holds more than one puck; a
                    // miss on the last puck leads to elimination in 1035.
                    if (hasMatch || turnPlayer.hand.length > 1) {
                        HG.setStage(1027);
                    }
                    else {
                        HG.setStage(1035);
                    }
                    keyHandled = true;
                }
                break;

            case 1035:
                if (keyCode == 6 || keyCode == 7) {
                    // Removing turnPlayer here sends the next advanceTurn down its indexOf == -1
                    // branch.
                    PlayerPanel.panels.removeElement(turnPlayer);
                    // Play continues while a human panel remains; otherwise scene 42 opens.
                    if (!PlayerPanel.noHumans()) {
                        HG.setStage(1027);
                    }
                    else {
                        HG.openScene(42);
                    }
                    keyHandled = true;
                }
                break;

            case 1036:
                if (keyCode == 6 || keyCode == 7) {
                    keyHandled = true;
                    HG.setStage(1037);
                }
                break;

            case 1037:
                if (keyCode == 6 || keyCode == 7) {
                    keyHandled = true;
                    HG.openScene(42);
                }
                break;

            case 1033:
                if (keyCode == 6 || keyCode == 7) {
                    HG.startTransition(1, 13322);
                    keyHandled = true;
                }
                break;

            case 1028:
                // Keys are ignored for the first 800 ticks after the stage command.
                if (HG.ticks -HG.lastCommandTick > 800 && (keyCode == 6 || keyCode == 7)) {
                    HG.setStage(1029);
                    keyHandled = true;
                }
                break;
        }
        return keyHandled;
    }

    /**
     * Private so the class works only through its static entry points.
     */
    private GameScreen() {}
}

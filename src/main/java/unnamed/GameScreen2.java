/*
 * Runs a turn-based guessing match between PlayerPanel entries as a series of numbered stages
 * driven by HG. enterStage sets up sprites and messages when a stage begins, updateStage advances
 * animation each tick and moves on after timed delays, handleKey reacts to keys, exitStage runs on
 * leaving a stage, and paint draws the current stage's scene with the HUD and messages on top. All
 * state is static and shared by these entry points, chiefly currentPlayer and otherPlayer, the
 * guessed direction, and the slot columns built from each hand. A turn runs from the guess stage
 * 259, where the current player guesses whether its total will be higher or lower than the
 * opponent's shown hand, through the throw stages 262 to 265 and the comparison in 266 to 268. It
 * then goes either to elimination in 273 or through 270 and 269 back to 260. The match ends when
 * one panel is left or a player's bet reaches HG.targetScore.
 */
package unnamed;

import hg.HG;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {
    /**
     * Panel whose turn it is; its hand is thrown, and announceResult changes its bet and lives.
     */
    static PlayerPanel currentPlayer;
    /**
     * Opponent whose hand is shown as otherSlots; selectOtherPlayer sets it to the panel just
     * before currentPlayer in PlayerPanel.panels, wrapping at the start.
     */
    static PlayerPanel otherPlayer;
    /**
     * Panel last removed by resolveRally; stage 273 and advanceTurn read it, and nothing here
     * clears it afterwards.
     */
    static PlayerPanel eliminatedPlayer;
    /**
     * Set just before each end transition and read by the end, result and elimination-free
     * finishing scenes.
     */
    static PlayerPanel winner;
    /**
     * Vertical columns of slot sprites that layoutSlots rebuilds from the opponent's and the
     * current player's hands.
     */
    static SpriteBatch otherSlots;
    static SpriteBatch currentSlots;
    /**
     * Bat sprites that close on a slot column from above and below; updateBats and stage 267 fill
     * them according to the stage and the guess.
     */
    static SpriteBatch topBat;
    static SpriteBatch bottomBat;
    /**
     * A 3 by 3 grid of sprite 77 that slides in during stage 261; bannerSprite holds a single
     * frame of sprite 60.
     */
    static SpriteBatch shadowSprite;
    static SpriteBatch bannerSprite;
    /**
     * startY, endY and offsetY are written by every layoutSlots call and read by updateBats, so
     * they describe whichever column was laid out last.
     */
    static int startY;
    static int endY;
    static int offsetY;
    /**
     * Image width of sprite 67, used as the margin for parking panels and columns just past either
     * screen edge.
     */
    static int sideOffset;
    /**
     * Counts full rounds and is copied into HG.slot1Kind when a human is eliminated early enough.
     */
    public static int roundCount;
    /**
     * Sums of frame+1 over each hand, filled by recountSlots in stage 267 and read again by
     * announceResult in stage 268.
     */
    public static int otherTotal;
    public static int playerTotal;
    /**
     * Current guess: 1 or -1 once chosen, 0 while none is chosen; compared against slotBalance.
     */
    static int guessDirection;
    /**
     * currentMessage lines are drawn around a quarter of the screen height and titleMessage lines
     * around three quarters; enterStage sets both to null before each stage.
     */
    static String[] currentMessage;
    static String[] titleMessage;

    /**
     * Entry action of stage 262: the tilt sensor is reset and the current hand scattered, after
     * which updateStage simulates the pucks every tick.
     */
    private static void startThrow() {
        TiltSensor.reset();
        Puck.scatter(currentPlayer.hand);
    }

    /**
     * Re-reads currentPlayer's index and makes the panel before it the opponent, wrapping to the
     * end. With three panels and the current one at index 0, prev is -1 + 3 = 2. currentPlayer
     * must be in panels, or indexOf gives -1 and elementAt throws; with one panel the opponent is
     * the current panel itself.
     */
    private static void selectOtherPlayer() {
        int index = PlayerPanel.panels.indexOf(currentPlayer);
        int prev = index - 1;
        if (prev < 0) {
            prev += PlayerPanel.panels.size();
        }
        currentPlayer = (PlayerPanel) PlayerPanel.panels.elementAt(index);
        currentPlayer.highlight = 0;
        otherPlayer = (PlayerPanel) PlayerPanel.panels.elementAt(prev);
        otherPlayer.highlight = 1;
        // The opponent is parked one margin off the left edge at a third of the screen height.
        otherPlayer.setPosition(-sideOffset, Utils.screenHeight / 3);
    }

    /**
     * Builds a new match: panels created, counters zeroed, every sprite batch recreated, and
     * sideOffset measured before it is used to place the first panel off the right edge.
     */
    private static void initGame() {
        PlayerPanel.initPanels(1);
        roundCount = 0;
        guessDirection = 0;
        otherSlots = new SpriteBatch();
        currentSlots = new SpriteBatch();
        topBat = new SpriteBatch();
        bottomBat = new SpriteBatch();
        bannerSprite = new SpriteBatch();
        initBanner();
        shadowSprite = new SpriteBatch();
        buildShadowSprite();
        sideOffset = Utils.imageWidth(67);
        // The first panel is placed off the right edge before selectOtherPlayer picks the panel
        // before it as the opponent.
        currentPlayer = (PlayerPanel) PlayerPanel.panels.firstElement();
        currentPlayer.setPosition(Utils.screenWidth + sideOffset, Utils.screenHeight / 3);
        selectOtherPlayer();
        Utils.playSound(5);
    }

    /**
     * Lays out nine copies of sprite 77: x steps by the image width plus 2 per row, and y steps by
     * the image width minus 2 around a middle column at 0. For a width of 20, x takes 0, 22 and 44
     * and y takes -18, 0 and 18.
     */
    private static void buildShadowSprite() {
        shadowSprite.clear();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int x = row * (Utils.imageWidth(77) + 2);
                int y = (col - 1) * (Utils.imageWidth(77) - 2);
                shadowSprite.addSprite(77, 0, x, y);
            }
        }
    }

    private static void initBanner() {
        bannerSprite.clear();
        bannerSprite.addSpriteFrame(60);
    }

    /**
     * Drops any current message and all panel labels, then puts one of two strings on the current
     * player: string 333 when the guess is 1, string 335 for -1 and for 0.
     */
    private static void showTurnMessage() {
        currentMessage = null;
        PlayerPanel.clearAllLabels();
        if (guessDirection == 1) {
            currentPlayer.setLabel(Utils.getString(333), 3000, Utils.screenWidth / 2);
        } else {
            currentPlayer.setLabel(Utils.getString(335), 3000, Utils.screenWidth / 2);
        }
    }

    /**
     * Rebuilds a batch as a vertical column centred on its own origin: a top cap, then a
     * background and a slot sprite per puck (the slot's frame copied from the puck), then a bottom
     * cap.
     */
    private static void layoutSlots(SpriteBatch batch, PlayerPanel player) {
        batch.clear();
        // Start of the column. Unary minus binds before the division, so for 3 pucks of height 10
        // it is (-3/2)*10 - 5*1 = -15, giving slots at -15, -5 and 5 and endY 15; for 4 pucks it
        // is -20, giving -20 to 10 and endY 20.
        int y = -player.hand.length / 2 * Utils.imageHeight(61) - Utils.imageHeight(61) / 2 * (player.hand.length % 2);
        // startY is one slot above the first slot and offsetY half a slot up, both in column
        // coordinates; updateBats adds them to a screen y.
        startY = y - Utils.imageHeight(61);
        offsetY = -(Utils.imageHeight(61) / 2);
        batch.addSprite(64, -200, 0, y - Utils.imageHeight(61) / 2);
        for (int i = 0; i < player.hand.length; i++) {
            batch.addSprite(65, -200, 0, y);
            batch.addSprite(61, player.hand[i].frame, 0, y);
            y += Utils.imageHeight(61);
        }
        // The bottom cap sits half a slot above y, which by now is one slot below the last slot.
        batch.addSprite(66, -200, 0, y - Utils.imageHeight(61) / 2);
        endY = y;
    }

    /**
     * Stages 259, 269 and 270 aim the bats at the column centred at half the screen height, top
     * bat to screenHeight/2 + startY and bottom bat to screenHeight/2 + endY. Stage 266 sends both
     * to two thirds of the height plus offsetY. Any other state leaves both batches empty.
     */
    private static void updateBats(int state, int delay) {
        topBat.clear();
        bottomBat.clear();
        switch (state) {
            case 259:
            case 269:
            case 270:
                // The guess picks which bat gets the -80 argument and which gets 0. With no guess,
                // both take -200 and the top bat's baseTime is set to 100 against the bottom's 0.
                switch (guessDirection) {
                    case -1:
                        topBat.addSpriteAt(63, 0);
                        bottomBat.addSpriteAt(62, -80);
                        break;
                    case 1:
                        topBat.addSpriteAt(63, -80);
                        bottomBat.addSpriteAt(62, 0);
                        break;
                    default:
                        topBat.addSpriteAt(63, -200);
                        topBat.baseTime = 100;
                        bottomBat.addSpriteAt(62, -200);
                        bottomBat.baseTime = 0;
                        break;
                }
                topBat.setPositionAndTarget(Utils.screenWidth / 2, 0, Utils.screenWidth / 2, Utils.screenHeight / 2 + startY);
                bottomBat.setPositionAndTarget(Utils.screenWidth / 2, Utils.screenHeight, Utils.screenWidth / 2, Utils.screenHeight / 2 + endY);
                // Integer.MIN_VALUE, passed from handleKey when the guess changes, skips the
                // setTimer calls, so only the sprites and targets are replaced.
                if (delay > Integer.MIN_VALUE) {
                    topBat.setTimer(delay, 400);
                    bottomBat.setTimer(delay, 400);
                }
                break;
            // Both bats close to the same point, two thirds down the screen, shifted up by
            // offsetY.
            case 266:
                topBat.addSpriteAt(63, 0);
                bottomBat.addSpriteAt(62, 0);
                topBat.setPositionAndTarget(Utils.screenWidth / 2, 0, Utils.screenWidth / 2, Utils.screenHeight * 2 / 3 + offsetY);
                bottomBat.setPositionAndTarget(Utils.screenWidth / 2, Utils.screenHeight, Utils.screenWidth / 2, Utils.screenHeight * 2 / 3 + offsetY);
                topBat.setTimer(delay, 400);
                bottomBat.setTimer(delay, 400);
                break;
        }
    }

    private static int halfHeight() {
        return Utils.screenHeight / 2;
    }

    /**
     * Reached only from resolveRally when nobody was eliminated; a single remaining panel ends the
     * match instead of starting another hand-over.
     */
    private static void checkRoundEnd() {
        if (PlayerPanel.panels.size() == 1) {
            winner = (PlayerPanel) PlayerPanel.panels.firstElement();
            HG.startTransition(333, 12559);
            return;
        }
        // roundCount goes up only when the turn reaches panel 0, so it counts full rounds, not
        // single rallies.
        if (PlayerPanel.panels.indexOf(currentPlayer) == 0) {
            roundCount++;
        }
        HG.setStage(270);
    }

    /**
     * Settles a rally after the result was announced: the guess is cleared first, then a winning
     * bet, an empty opponent, an empty current player, or neither decides the next stage.
     */
    private static void resolveRally() {
        guessDirection = 0;
        // Reaching HG.targetScore wins the match at once, even if a player has also run out of
        // lives.
        if (currentPlayer.bet >= HG.targetScore) {
            winner = currentPlayer;
            HG.startTransition(333, 12559);
            return;
        }
        // The opponent is tested first, so at most one panel is removed per rally even if both
        // have no lives.
        if (otherPlayer.lives <= 0) {
            eliminatedPlayer = otherPlayer;
            otherPlayer.moveTo(Utils.screenWidth / 2, halfHeight());
            otherPlayer.setTimer(300, 1000);
            otherPlayer.setStage(4);
            // The loser goes to the screen centre with stage 4 and leaves panels before the
            // survivor slides off, so panels no longer holds it when advanceTurn runs from stage
            // 273.
            PlayerPanel.panels.removeElement(otherPlayer);
            currentPlayer.moveTo(Utils.screenWidth + sideOffset, halfHeight());
            currentPlayer.setTimer(0, 500);
            Utils.playSound(22);
            HG.setStage(273);
        } else if (currentPlayer.lives <= 0) {
            eliminatedPlayer = currentPlayer;
            currentPlayer.moveTo(Utils.screenWidth / 2, halfHeight());
            currentPlayer.setTimer(300, 2000);
            currentPlayer.setStage(4);
            PlayerPanel.panels.removeElement(currentPlayer);
            otherPlayer.moveTo(-sideOffset, halfHeight());
            otherPlayer.setTimer(0, 500);
            HG.setStage(273);
        } else {
            checkRoundEnd();
        }
    }

    /**
     * Runs when the elimination stage is dismissed. A single remaining panel wins, a match without
     * humans opens scene 42, and otherwise the turn passes on.
     */
    private static void advanceTurn() {
        if (PlayerPanel.panels.size() == 1) {
            winner = (PlayerPanel) PlayerPanel.panels.firstElement();
            HG.startTransition(333, 12559);
            return;
        }
        if (PlayerPanel.noHumans()) {
            HG.openScene(42);
            return;
        }
        // When the current player was the one eliminated, resolveRally has already removed it from
        // panels, so the turn passes to the panel after otherPlayer, the one before it. otherPlayer
        // is left as is here and is reset by selectOtherPlayer below.
        if (eliminatedPlayer == currentPlayer) {
            // Example: from [A, B, C] with current B eliminated and other A, panels is now [A, C],
            // indexOf(A) + 1 = 1, so C plays next and selectOtherPlayer makes A the opponent
            // again.
            currentPlayer = (PlayerPanel) PlayerPanel.panels.elementAt((PlayerPanel.panels.indexOf(otherPlayer) + 1) % PlayerPanel.panels.size());
        } else {
            // With the opponent eliminated, the turn moves to the panel after the current one.
            // From [A, B, C] with current B and A removed, [B, C] gives C, and B becomes the
            // opponent.
            otherPlayer = currentPlayer;
            currentPlayer = (PlayerPanel) PlayerPanel.panels.elementAt((PlayerPanel.panels.indexOf(currentPlayer) + 1) % PlayerPanel.panels.size());
        }
        // The new current player starts off the right edge, and selectOtherPlayer parks the
        // opponent off the left edge.
        currentPlayer.setPosition(Utils.screenWidth + sideOffset, Utils.screenHeight / 3);
        selectOtherPlayer();
        HG.startTransition(333, 12557);
    }

    /**
     * Each puck counts its frame plus one, so frame 0 is worth 1; frames 0, 2 and 5 sum to 1 + 3 +
     * 6 = 10.
     */
    private static void recountSlots() {
        otherTotal = 0;
        playerTotal = 0;
        for (int i = 0; i < otherPlayer.hand.length; i++) {
            otherTotal += otherPlayer.hand[i].frame + 1;
        }
        for (int i = 0; i < currentPlayer.hand.length; i++) {
            playerTotal += currentPlayer.hand[i].frame + 1;
        }
    }

    // Sign of the difference between the current and the other player's totals.
    private static int slotBalance() {
        return Utils.sign(playerTotal - otherTotal);
    }

    /**
     * Turns the comparison from stage 267 into bet and life changes. A correct guess raises the
     * bet, a tie after a wrong guess raises the bet and costs the opponent a life, and any other
     * result costs the current player a life.
     */
    private static void announceResult() {
        // The exact-match test comes before the tie test, so when guessDirection is 0 and the
        // totals are equal, this branch runs and no life is taken.
        if (slotBalance() == guessDirection) {
            // Message strings are filled from HG.variables, so player_name is set just before each
            // formatText call.
            HG.variables.put("player_name", currentPlayer.label);
            String text = Utils.formatText(Utils.getString(338), HG.variables);
            currentMessage = Utils.wrapText(text, Utils.getFont(5), Utils.screenWidth);
            currentPlayer.bet++;
        } else if (slotBalance() == 0) {
            HG.variables.put("player_name", currentPlayer.label);
            HG.variables.put("opponent_name", otherPlayer.label);
            String text = Utils.formatText(Utils.getString(339), HG.variables);
            currentMessage = Utils.wrapText(text, Utils.getFont(5), Utils.screenWidth);
            currentPlayer.bet++;
            otherPlayer.lives--;
        } else {
            HG.variables.put("player_name", currentPlayer.label);
            String text = Utils.formatText(Utils.getString(334), HG.variables);
            currentMessage = Utils.wrapText(text, Utils.getFont(5), Utils.screenWidth);
            currentPlayer.lives--;
        }
    }

    /**
     * Fills the screen with tiles of sprite 57, then draws a row of sprite 58 at a third of the
     * height, shifted sideways by a sine of HG.ticks / 10 scaled by the image width, divided by
     * 65536 and then by 8.
     */
    private static void drawBackdrop(Graphics graphics) {
        for (int x = 0; x < Utils.screenWidth; x += Utils.imageWidth(57)) {
            for (int y = 0; y < Utils.screenHeight; y += Utils.imageHeight(57)) {
                Utils.drawSprite(graphics, x, y, 57);
            }
        }
        int angle = HG.ticks / 10;
        int offset = Utils.imageWidth(58) * Utils.sin(angle) / 65536 / 8;
        // A positive shift is pulled back one image width so the row starts at or left of x = 0
        // and leaves no gap at the left edge.
        if (offset > 0) {
            offset -= Utils.imageWidth(58);
        }
        for (int x = offset; x < Utils.screenWidth; x += Utils.imageWidth(58)) {
            Utils.drawSprite(graphics, x, Utils.screenHeight / 3, 58);
        }
    }
    private static void drawFloor(Graphics graphics) {
        // The floor scrolls with time. For a width of 40 and ticks 2500, 2500/50 % 40 = 10,
        // shifted to -30, so tiles are drawn at -30, 10, 50 and so on.
        int offset = HG.ticks / 50 % Utils.imageWidth(59);
        if (offset > 0) {
            offset -= Utils.imageWidth(59);
        }
        for (int x = offset; x < Utils.screenWidth; x += Utils.imageWidth(59)) {
            Utils.drawSprite(graphics, x, Utils.screenHeight, 59);
        }
        // Panels are drawn here, after the floor, with currentPlayer passed to
        // PlayerPanel.drawAllPanels.
        PlayerPanel.drawAllPanels(graphics, currentPlayer);
    }

    /**
     * Draws the corner sprites of image 8 unless a scene is open: frame 0 at the left and, at the
     * right, frame 4 or frame 2 in stage 261 for a human. The listed stages show only the right
     * frame.
     */
    private static void drawHud(Graphics graphics) {
        if (HG.currentScene() != null) {
            return;
        }
        int bottom = Utils.screenHeight;
        int right = Utils.screenWidth - 16 - Utils.imageWidth(8);
        int bottomRight = Utils.screenHeight;
        switch (HG.getStage()) {
            case 257:
            case 262:
            case 263:
            case 264:
            case 266:
            case 269:
            case 270:
                Utils.drawSprite(graphics, right, bottomRight, 8, 4);
                return;
            case 259:
                // In the guess stage the left sprite and a blinking sprite 53 appear only after a
                // human has chosen a direction; the blink flips every 400 ticks.
                if (guessDirection != 0 && currentPlayer.isHuman()) {
                    Utils.drawSprite(graphics, 16, bottom, 8, 0);
                    Utils.drawSprite(graphics, Utils.screenWidth / 2, Utils.screenHeight, 53, HG.ticks / 400 % 2);
                }
                Utils.drawSprite(graphics, right, bottomRight, 8, 4);
                return;
            case 261:
                Utils.drawSprite(graphics, 16, bottom, 8, 0);
                if (currentPlayer.isHuman()) {
                    Utils.drawSprite(graphics, right, bottomRight, 8, 2);
                    return;
                }
                Utils.drawSprite(graphics, right, bottomRight, 8, 4);
                return;
            default:
                Utils.drawSprite(graphics, 16, bottom, 8, 0);
                Utils.drawSprite(graphics, right, bottomRight, 8, 4);
                return;
        }
    }

    /**
     * Covers the screen row by row with tiles of sprite 78 as the background of the throw stages.
     */
    private static void drawTiles(Graphics graphics) {
        for (int y = 0; y < Utils.screenHeight; y += Utils.imageHeight(78)) {
            for (int x = 0; x < Utils.screenWidth; x += Utils.imageWidth(78)) {
                Utils.drawSprite(graphics, x, y, 78);
            }
        }
    }

    /**
     * Stage 258 shows only the title text in colours 23 and 24. Other stages show currentMessage
     * and titleMessage in their own colour pairs.
     */
    private static void drawMessages(Graphics graphics) {
        if (HG.getStage() == 258) {
            if (titleMessage != null) {
                // The block is centred on its anchor: 3 lines of height 12 start 18 above it, so
                // on a 320 high screen the lines start at 222, 234 and 246 around 240.
                int y = Utils.lineHeight(5) * titleMessage.length / -2 + Utils.screenHeight * 3 / 4;
                for (int i = 0; i < titleMessage.length; i++) {
                    Utils.drawText(graphics, Utils.screenWidth / 2, y, titleMessage[i], 5, Graphics.TOP | Graphics.HCENTER, 1, Utils.color(23), Utils.color(24));
                    y += Utils.lineHeight(5);
                }
            }
            return;
        }
        if (currentMessage != null) {
            int y = Utils.lineHeight(5) * currentMessage.length / -2 + Utils.screenHeight / 4;
            for (int i = 0; i < currentMessage.length; i++) {
                Utils.drawText(graphics, Utils.screenWidth / 2, y, currentMessage[i], 5, Graphics.TOP | Graphics.HCENTER, 1, Utils.color(25), Utils.color(26));
                y += Utils.lineHeight(5);
            }
        }
        if (titleMessage != null) {
            int y = Utils.lineHeight(5) * titleMessage.length / -2 + Utils.screenHeight * 3 / 4;
            for (int i = 0; i < titleMessage.length; i++) {
                Utils.drawText(graphics, Utils.screenWidth / 2, y, titleMessage[i], 5, Graphics.TOP | Graphics.HCENTER, 1, Utils.color(27), Utils.color(28));
                y += Utils.lineHeight(5);
            }
        }
    }

    public static void paintCurrentSlots(Graphics graphics) {
        currentSlots.paint(graphics);
    }

    /**
     * Three passes over the hand draw every shadow, then every puck, then every effect, so no
     * shadow covers a puck and effects lie on top.
     */
    private static void drawPlayers(Graphics graphics) {
        for (int i = 0; i < currentPlayer.hand.length; i++) {
            currentPlayer.hand[i].paintShadow(graphics);
        }
        for (int i = 0; i < currentPlayer.hand.length; i++) {
            currentPlayer.hand[i].paint(graphics);
        }
        for (int i = 0; i < currentPlayer.hand.length; i++) {
            currentPlayer.hand[i].paintEffect(graphics);
        }
    }

    // The sprite spirals in toward the centre as time since the stage began grows.
    private static void drawServeScene(Graphics graphics) {
        drawBackdrop(graphics);
        int radius = Utils.screenWidth * 64;
        int elapsed = HG.ticks - HG.lastCommandTick;
        // elapsed counts ticks since HG.lastCommandTick; the angle grows at half that rate while
        // the distance from the centre, screenWidth * 64 times the sine or cosine over 65536, is
        // divided by elapsed.
        int dx = radius * Utils.sin(elapsed / 2) / elapsed / 65536;
        int dy = radius * Utils.cos(elapsed / 2) / elapsed / 65536;
        Utils.drawSprite(graphics, dx + Utils.screenWidth / 2, dy + halfHeight(), 56);
    }

    /**
     * The banner is drawn over both panels, and drawFloor paints the floor and all panels last.
     */
    private static void drawPlayScene(Graphics graphics) {
        drawBackdrop(graphics);
        currentPlayer.paint(graphics);
        otherPlayer.paint(graphics);
        bannerSprite.paint(graphics);
        drawFloor(graphics);
    }

    private static void drawRallyScene(Graphics graphics) {
        drawBackdrop(graphics);
        currentPlayer.paint(graphics);
        otherPlayer.paint(graphics);
        drawFloor(graphics);
    }

    /**
     * Draws only while the stage is 261; the shadow grid is painted over the bats and under the
     * banner.
     */
    private static void drawSpecialScene(Graphics graphics) {
        if (HG.getStage() != 261) {
            return;
        }
        drawBackdrop(graphics);
        currentPlayer.paint(graphics);
        otherPlayer.paint(graphics);
        otherSlots.paint(graphics);
        topBat.paint(graphics);
        bottomBat.paint(graphics);
        shadowSprite.paint(graphics);
        bannerSprite.paint(graphics);
        drawFloor(graphics);
        currentPlayer.drawLabel(graphics);
    }

    private static void drawTurnStartScene(Graphics graphics) {
        drawBackdrop(graphics);
        currentPlayer.paint(graphics);
        otherPlayer.paint(graphics);
        otherSlots.paint(graphics);
        topBat.paint(graphics);
        bottomBat.paint(graphics);
        bannerSprite.paint(graphics);
        drawFloor(graphics);
        currentPlayer.drawLabel(graphics);
    }

    private static void drawGuessScene(Graphics graphics) {
        drawBackdrop(graphics);
        currentPlayer.paint(graphics);
        otherPlayer.paint(graphics);
        otherSlots.paint(graphics);
        topBat.paint(graphics);
        bottomBat.paint(graphics);
        bannerSprite.paint(graphics);
        drawFloor(graphics);
        currentPlayer.drawLabel(graphics);
    }

    /**
     * Same layering as drawPlayers over the tile background, with the intro from HG drawn on top
     * until TiltSensor.triggered is set.
     */
    private static void drawThrowScene(Graphics graphics) {
        drawTiles(graphics);
        for (int i = 0; i < currentPlayer.hand.length; i++) {
            currentPlayer.hand[i].paintShadow(graphics);
        }
        for (int i = 0; i < currentPlayer.hand.length; i++) {
            currentPlayer.hand[i].paint(graphics);
        }
        for (int i = 0; i < currentPlayer.hand.length; i++) {
            currentPlayer.hand[i].paintEffect(graphics);
        }
        if (!TiltSensor.triggered) {
            HG.paintIntro(graphics);
        }
    }

    private static void drawRollingScene(Graphics graphics) {
        drawTiles(graphics);
        drawPlayers(graphics);
    }

    /**
     * Puck positions from the throw stay visible while the result column slides in on top.
     */
    private static void drawThrowResultScene(Graphics graphics) {
        drawTiles(graphics);
        drawPlayers(graphics);
        currentSlots.paint(graphics);
    }

    /**
     * The computer's throw shows only the column, since its pucks are not drawn.
     */
    private static void drawComputerThrowScene(Graphics graphics) {
        drawTiles(graphics);
        currentSlots.paint(graphics);
    }

    /**
     * Both columns and the bats are drawn before drawFloor, so the floor and panels painted there
     * lie over them.
     */
    private static void drawReadyScene(Graphics graphics) {
        drawBackdrop(graphics);
        currentPlayer.paint(graphics);
        otherPlayer.paint(graphics);
        currentSlots.paint(graphics);
        otherSlots.paint(graphics);
        topBat.paint(graphics);
        bottomBat.paint(graphics);
        drawFloor(graphics);
    }

    /**
     * Unlike drawReadyScene, the floor and panels go first and the columns, bats and the current
     * player's label are drawn over them.
     */
    private static void drawCountScene(Graphics graphics) {
        drawBackdrop(graphics);
        currentPlayer.paint(graphics);
        otherPlayer.paint(graphics);
        drawFloor(graphics);
        currentSlots.paint(graphics);
        otherSlots.paint(graphics);
        topBat.paint(graphics);
        bottomBat.paint(graphics);
        currentPlayer.drawLabel(graphics);
    }

    private static void drawEliminatedScene(Graphics graphics) {
        drawBackdrop(graphics);
        currentPlayer.paint(graphics);
        otherPlayer.paint(graphics);
        drawFloor(graphics);
    }

    /**
     * The winner's label appears only after more than 1500 ticks in the stage, and only while no
     * scene is open.
     */
    private static void drawEndScene(Graphics graphics) {
        drawBackdrop(graphics);
        winner.paint(graphics);
        bannerSprite.paint(graphics);
        drawFloor(graphics);
        if (HG.ticks - HG.lastCommandTick > 1500
                && HG.currentScene() == null) {
            winner.drawLabel(graphics);
        }
    }

    private static void drawResultScene(Graphics graphics) {
        drawBackdrop(graphics);
        winner.paint(graphics);
        bannerSprite.paint(graphics);
        drawFloor(graphics);
    }

    private static void drawSummaryScene(Graphics graphics) {
        drawBackdrop(graphics);
        currentPlayer.paint(graphics);
        otherPlayer.paint(graphics);
        currentSlots.paint(graphics);
        otherSlots.paint(graphics);
        topBat.paint(graphics);
        bottomBat.paint(graphics);
        drawFloor(graphics);
    }

    /**
     * Picks the scene for the current stage; stages without a case, such as 257, draw no scene.
     * The HUD and messages are drawn after every scene so they stay on top.
     */
    public static void paint(Graphics graphics) {
        switch (HG.getStage()) {
            case 258:
                drawServeScene(graphics);
                break;
            case 259:
                drawGuessScene(graphics);
                break;
            case 260:
                drawTurnStartScene(graphics);
                break;
            case 261:
                drawSpecialScene(graphics);
                break;
            case 262:
                drawThrowScene(graphics);
                break;
            case 263:
                drawRollingScene(graphics);
                break;
            case 264:
                drawThrowResultScene(graphics);
                break;
            case 265:
                drawComputerThrowScene(graphics);
                break;
            case 266:
                drawReadyScene(graphics);
                break;
            case 267:
                drawCountScene(graphics);
                break;
            case 268:
                drawSummaryScene(graphics);
                break;
            case 269:
                drawPlayScene(graphics);
                break;
            case 270:
                drawRallyScene(graphics);
                break;
            case 271:
                drawEndScene(graphics);
                break;
            case 272:
                drawResultScene(graphics);
                break;
            case 273:
                drawEliminatedScene(graphics);
                break;
        }
        drawHud(graphics);
        drawMessages(graphics);
    }

    public static void enterStage(int state) {
        // Both message arrays are cleared before every stage, so text shows only when the new
        // stage sets it.
        currentMessage = null;
        titleMessage = null;
        switch (state) {
            case 257:
                // Puck.initBounds runs before initGame.
                Puck.initBounds();
                initGame();
                return;
            case 258:
                titleMessage = Utils.wrapText(Utils.getString(222), Utils.getFont(5), Utils.screenWidth);
                return;
            case 259: {
                // The opponent's column is rebuilt from its hand and dropped from y = -100 to the
                // screen centre; the bats are aimed at that column because layoutSlots ran just
                // before updateBats.
                layoutSlots(otherSlots, otherPlayer);
                otherSlots.setPositionAndTarget(Utils.screenWidth / 2, -100, Utils.screenWidth / 2, Utils.screenHeight / 2);
                otherSlots.setTimer(0, 800);
                updateBats(state, 500);
                HG.variables.put("player_name", currentPlayer.label);
                String text = Utils.formatText(Utils.getString(336), HG.variables);
                currentMessage = Utils.wrapText(text, Utils.getFont(5), Utils.screenWidth);
                otherPlayer.setLabel(null, 0, 0);
                currentPlayer.setLabel(null, 0, 0);
                currentPlayer.setStage(1);
                // The banner moves one image width right and down past the bottom edge over 1000
                // ticks.
                bannerSprite.moveTo(bannerSprite.posX + Utils.imageWidth(60), Utils.screenHeight + Utils.imageHeight(60));
                bannerSprite.setTimer(0, 1000);
                return;
            }
            // Shows string 280 with the current player's name and moves the banner out as stage
            // 259 does.
            case 260: {
                HG.variables.put("player_name", currentPlayer.label);
                String text = Utils.formatText(Utils.getString(280), HG.variables);
                currentMessage = Utils.wrapText(text, Utils.getFont(5), Utils.screenWidth);
                otherPlayer.setLabel(null, 0, 0);
                currentPlayer.setLabel(null, 0, 0);
                bannerSprite.moveTo(bannerSprite.posX + Utils.imageWidth(60), Utils.screenHeight + Utils.imageHeight(60));
                bannerSprite.setTimer(0, 1000);
                return;
            }
            // The bats and the opponent's column leave and the opponent leaves to the left; the
            // shadow grid enters from the right after a 1000-tick delay, and the current player
            // moves to a quarter of the width.
            case 261:
                topBat.moveTo(Utils.screenWidth / 2, 0);
                topBat.setTimer(0, 500);
                bottomBat.moveTo(Utils.screenWidth / 2, Utils.screenHeight);
                bottomBat.setTimer(0, 500);
                otherSlots.moveTo(-sideOffset, halfHeight());
                otherSlots.setTimer(0, 500);
                shadowSprite.setPositionAndTarget(Utils.screenWidth, halfHeight(), Utils.screenWidth / 2, halfHeight());
                shadowSprite.setTimer(1000, 800);
                otherPlayer.moveTo(-sideOffset, halfHeight());
                otherPlayer.setTimer(0, 400);
                currentPlayer.moveTo(Utils.screenWidth / 4, halfHeight());
                currentPlayer.highlight = 1;
                currentPlayer.setStage(0);
                currentPlayer.enterState(1);
                currentPlayer.setTimer(500, 800);
                showTurnMessage();
                bannerSprite.setPositionAndTarget(Utils.screenWidth + Utils.imageWidth(60), Utils.screenHeight + Utils.imageHeight(60), Utils.screenWidth + Utils.imageWidth(60) / 4, Utils.screenHeight);
                bannerSprite.setTimer(1000, 2000);
                return;
            case 262:
                startThrow();
                return;
            case 263:
                return;
            // The current player's column rises from below the screen to two thirds of the height
            // over 1500 ticks.
            case 264:
                layoutSlots(currentSlots, currentPlayer);
                currentSlots.setPositionAndTarget(Utils.screenWidth / 2, Utils.screenHeight + sideOffset, Utils.screenWidth / 2, Utils.screenHeight * 2 / 3);
                currentSlots.setTimer(0, 1500);
                return;
            // The computer's hand is scattered and laid out at once, with no simulation stage
            // between, and its column slides in from the left.
            case 265:
                Puck.scatter(currentPlayer.hand);
                layoutSlots(currentSlots, currentPlayer);
                currentSlots.setPositionAndTarget(-sideOffset, Utils.screenHeight * 2 / 3, Utils.screenWidth / 2, Utils.screenHeight * 2 / 3);
                currentSlots.setTimer(0, 1500);
                return;
            // The current player moves to three quarters of the width and the opponent to a
            // quarter; the columns move apart by the width of sprite 65, the opponent's dropping
            // from above, and the bats close on the shared height.
            case 266:
                Utils.playSound(4);
                currentPlayer.setPosition(Utils.screenWidth * 3 / 4, halfHeight());
                currentPlayer.highlight = 0;
                currentPlayer.enterState(0);
                otherPlayer.setPosition(Utils.screenWidth / 4, halfHeight());
                currentSlots.setPositionAndTarget(Utils.screenWidth / 2, Utils.screenHeight * 2 / 3, Utils.screenWidth / 2 + Utils.imageWidth(65), Utils.screenHeight * 2 / 3);
                currentSlots.setTimer(1000, 500);
                otherSlots.setPositionAndTarget(Utils.screenWidth / 2 - Utils.imageWidth(65), -sideOffset, Utils.screenWidth / 2 - Utils.imageWidth(65), Utils.screenHeight * 2 / 3);
                otherSlots.setTimer(500, 1000);
                updateBats(state, 1000);
                return;
            case 267:
                recountSlots();
                // Higher total rises: when the current player's total is lower (-1) its column
                // moves down half a sprite 65 width and the opponent's up, 1 does the reverse, and
                // a tie pulls the columns to half a width from the centre.
                switch (slotBalance()) {
                    case -1:
                        currentSlots.moveTo(Utils.screenWidth / 2 + Utils.imageWidth(65), Utils.screenHeight * 2 / 3 + Utils.imageWidth(65) / 2);
                        otherSlots.moveTo(Utils.screenWidth / 2 - Utils.imageWidth(65), Utils.screenHeight * 2 / 3 - Utils.imageWidth(65) / 2);
                        break;
                    case 0:
                        currentSlots.moveTo(Utils.screenWidth / 2 + Utils.imageWidth(65) / 2, Utils.screenHeight * 2 / 3);
                        otherSlots.moveTo(Utils.screenWidth / 2 - Utils.imageWidth(65) / 2, Utils.screenHeight * 2 / 3);
                        break;
                    case 1:
                        currentSlots.moveTo(Utils.screenWidth / 2 + Utils.imageWidth(65), Utils.screenHeight * 2 / 3 - Utils.imageWidth(65) / 2);
                        otherSlots.moveTo(Utils.screenWidth / 2 - Utils.imageWidth(65), Utils.screenHeight * 2 / 3 + Utils.imageWidth(65) / 2);
                        break;
                }
                currentSlots.setTimer(500, 1000);
                otherSlots.setTimer(500, 1000);
                // A correct guess, which includes a tie when no guess was made, shows string 337
                // and puts the current player in stage 2.
                if (guessDirection == slotBalance()) {
                    if (currentPlayer.isHuman()) {
                        // Humans add to dropCount on a correct guess and on a tie, and
                        // HG.slot0Kind with slot0Name keeps the largest count reached. For
                        // example, a stored 4 is replaced when dropCount becomes 5.
                        currentPlayer.dropCount++;
                        if (currentPlayer.dropCount > HG.slot0Kind) {
                            HG.slot0Kind = currentPlayer.dropCount;
                            HG.slot0Name = currentPlayer.label;
                        }
                    }
                    HG.variables.put("player_name", currentPlayer.label);
                    String text = Utils.formatText(Utils.getString(337), HG.variables);
                    currentMessage = Utils.wrapText(text, Utils.getFont(5), Utils.screenWidth);
                    Utils.playSound(19);
                    currentPlayer.setStage(2);
                } else if (slotBalance() == 0) {
                    if (currentPlayer.isHuman()) {
                        currentPlayer.dropCount++;
                        if (currentPlayer.dropCount > HG.slot0Kind) {
                            HG.slot0Kind = currentPlayer.dropCount;
                            HG.slot0Name = currentPlayer.label;
                        }
                    }
                    HG.variables.put("player_name", currentPlayer.label);
                    String text = Utils.formatText(Utils.getString(327), HG.variables);
                    titleMessage = Utils.wrapText(text, Utils.getFont(5), Utils.screenWidth);
                    HG.variables.put("player_name", currentPlayer.label);
                    String banner = Utils.formatText(Utils.getString(Utils.randomRange(328, 332)), HG.variables);
                    currentPlayer.setLabel(banner, 5000, Utils.screenWidth * 2 / 3);
                    Utils.playSound(21);
                    currentPlayer.setStage(2);
                    otherPlayer.setStage(3);
                } else {
                    HG.variables.put("player_name", currentPlayer.label);
                    String text = Utils.formatText(Utils.getString(340), HG.variables);
                    currentMessage = Utils.wrapText(text, Utils.getFont(5), Utils.screenWidth);
                    Utils.playSound(22);
                    currentPlayer.setStage(4);
                }
                // The bats repeat the outcome: the guessed bat's sprite is swapped on a correct
                // guess, both are swapped on a tie, and a wrong guess adds sprite 34 half a bat
                // height outward on the guessed side.
                if (guessDirection == slotBalance()) {
                    switch (guessDirection) {
                        case -1:
                            bottomBat.clear();
                            bottomBat.addSpriteAt(62, -80);
                            break;
                        case 1:
                            topBat.clear();
                            topBat.addSpriteAt(63, -80);
                            break;
                    }
                } else if (slotBalance() == 0) {
                    bottomBat.clear();
                    bottomBat.addSpriteAt(62, -80);
                    topBat.clear();
                    topBat.addSpriteAt(63, -80);
                    bottomBat.baseTime = 0;
                    topBat.baseTime = 0;
                } else {
                    switch (guessDirection) {
                        case -1:
                            bottomBat.addSprite(34, -200, 0, Utils.imageHeight(62) / 2);
                            break;
                        case 1:
                            topBat.addSprite(34, -200, 0, -Utils.imageHeight(63) / 2);
                            break;
                    }
                }
                return;
            // announceResult reads the totals set by recountSlots in stage 267; afterwards the
            // bats, the opponent's column and the current column slide off in different directions
            // over 500 ticks.
            case 268:
                announceResult();
                topBat.moveTo(Utils.screenWidth / 2, 0);
                bottomBat.moveTo(Utils.screenWidth / 2, Utils.screenHeight);
                topBat.setTimer(0, 500);
                bottomBat.setTimer(0, 500);
                otherSlots.moveTo(-sideOffset, otherSlots.posY);
                otherSlots.setTimer(0, 500);
                currentSlots.moveTo(Utils.screenWidth + sideOffset, currentSlots.posY);
                currentSlots.setTimer(0, 500);
                return;
            // Runs after exitStage 270 has rotated the turn: the new current player enters from
            // the right to three quarters of the width, and the new opponent, last turn's player,
            // settles at a quarter.
            case 269:
                Utils.playSound(19);
                currentPlayer.setPositionAndTarget(Utils.screenWidth + sideOffset, Utils.screenHeight / 3, Utils.screenWidth * 3 / 4, halfHeight());
                currentPlayer.setTimer(500, 900);
                currentPlayer.highlight = 0;
                otherPlayer.moveTo(Utils.screenWidth / 4, halfHeight());
                otherPlayer.setTimer(600, 1100);
                otherPlayer.highlight = 1;
                otherPlayer.setStage(0);
                bannerSprite.setPositionAndTarget(0, Utils.screenHeight, Utils.screenWidth * 2 / 3 + Utils.imageWidth(60), Utils.screenHeight);
                bannerSprite.setTimer(0, 2000);
                return;
            // The player who just played moves to a quarter of the width while the opponent leaves
            // to the left; both labels are cleared.
            case 270:
                Utils.playSound(5);
                currentPlayer.moveTo(Utils.screenWidth / 4, halfHeight());
                currentPlayer.setTimer(500, 700);
                currentPlayer.setStage(0);
                currentPlayer.highlight = 0;
                otherPlayer.moveTo(-sideOffset, halfHeight());
                otherPlayer.setTimer(600, 500);
                otherPlayer.highlight = 1;
                otherPlayer.setStage(0);
                otherPlayer.setLabel(null, 0, 0);
                currentPlayer.setLabel(null, 0, 0);
                return;
            // The winner enters from the right to the centre with a label picked from strings
            // between 322 and 326, shown for 10000, and the banner slides in after 500 ticks.
            case 271:
                winner.setPositionAndTarget(Utils.screenWidth + sideOffset, Utils.screenHeight / 3, Utils.screenWidth / 2, halfHeight());
                winner.setTimer(600, 800);
                winner.setStage(2);
                Utils.playSound(20);
                winner.setLabel(Utils.getString(Utils.randomRange(322, 326)), 10000, Utils.screenWidth * 2 / 3);
                bannerSprite.setPositionAndTarget(Utils.screenWidth + Utils.imageWidth(60), Utils.screenHeight + Utils.imageHeight(60), Utils.screenWidth + Utils.imageWidth(60) / 4, Utils.screenHeight);
                bannerSprite.setTimer(500, 1000);
                return;
            case 272: {
                HG.variables.put("player_name", winner.label);
                String text = Utils.formatText(Utils.getString(70), HG.variables);
                currentMessage = Utils.wrapText(text, Utils.getFont(5), Utils.screenWidth);
                winner.setLabel(null, 0, 0);
                return;
            }
            // The eliminated panel's name fills string 68.
            case 273: {
                HG.variables.put("player_name", eliminatedPlayer.label);
                String text = Utils.formatText(Utils.getString(68), HG.variables);
                currentMessage = Utils.wrapText(text, Utils.getFont(5), Utils.screenWidth);
                // HG.slot1Kind keeps the lowest roundCount at which a human was eliminated. A
                // stored 0 counts as empty, so the first elimination is always recorded. For
                // example, stored 5 with roundCount 3 becomes 3.
                if (eliminatedPlayer.isHuman() && (roundCount < HG.slot1Kind || HG.slot1Kind == 0)) {
                    HG.slot1Kind = roundCount;
                    HG.slot1Name = eliminatedPlayer.label;
                }
                return;
            }
        }
    }

    /**
     * Called every tick from updateStage; the stage changes on the first tick when more than delay
     * ticks have passed since HG.lastCommandTick.
     */
    private static void switchAfterDelay(int state, int delay) {
        if (HG.ticks - HG.lastCommandTick > delay) {
            HG.setStage(state);
        }
    }

    /**
     * Per-tick update for the active stage: moves the sprites that stage shows and advances the
     * stage after timed delays or when the pucks come to rest. Stages 258, 267, 268, 271, 272 and
     * 273 only move sprites and wait for a key.
     */
    public static void updateStage(int state) {
        switch (state) {
            case 257:
                HG.startTransition(1, 12546);
                return;
            case 258:
                return;
            case 259:
                currentPlayer.updatePositions();
                otherPlayer.updatePositions();
                topBat.updatePositions();
                bottomBat.updatePositions();
                otherSlots.updatePositions();
                bannerSprite.updatePositions();
                // A computer player re-evaluates its guess against the opponent's hand on every
                // tick for the first 1200 ticks, keeps the last result, and enters stage 261 after
                // 1500.
                if (!currentPlayer.isHuman()) {
                    if (HG.ticks - HG.lastCommandTick < 1200) {
                        guessDirection = currentPlayer.evaluateHand(otherPlayer.hand);
                    }
                    switchAfterDelay(261, 1500);
                }
                return;
            case 260:
                currentPlayer.updatePositions();
                otherPlayer.updatePositions();
                topBat.updatePositions();
                bottomBat.updatePositions();
                otherSlots.updatePositions();
                bannerSprite.updatePositions();
                return;
            case 261:
                currentPlayer.updatePositions();
                otherPlayer.updatePositions();
                otherSlots.updatePositions();
                topBat.updatePositions();
                bottomBat.updatePositions();
                shadowSprite.updatePositions();
                bannerSprite.updatePositions();
                return;
            case 262:
                // The pucks are simulated every tick; HG.checkTiltReset is given stage 263 as the
                // next stage.
                Puck.simulate(currentPlayer.hand);
                HG.checkTiltReset(currentPlayer.hand, 263);
                return;
            case 263:
                Puck.simulate(currentPlayer.hand);
                // The throw ends only when every puck reports rest, then the result column is
                // shown in stage 264.
                if (Puck.allAtRest(currentPlayer.hand)) {
                    HG.setStage(264);
                }
                return;
            case 264:
                currentSlots.updatePositions();
                if (HG.ticks - HG.lastCommandTick > 1500) {
                    HG.startTransition(334, 12554);
                }
                return;
            case 265:
                currentSlots.updatePositions();
                if (HG.ticks - HG.lastCommandTick > 1500) {
                    HG.startTransition(334, 12554);
                }
                return;
            case 266:
                currentPlayer.updatePositions();
                otherPlayer.updatePositions();
                otherSlots.updatePositions();
                currentSlots.updatePositions();
                topBat.updatePositions();
                bottomBat.updatePositions();
                // Timed chain: 266 goes to 267 after 1500 ticks, 270 to 269 after 1500, and 269 to
                // 260 after 1200.
                switchAfterDelay(267, 1500);
                return;
            case 267:
                currentPlayer.updatePositions();
                otherPlayer.updatePositions();
                otherSlots.updatePositions();
                currentSlots.updatePositions();
                topBat.updatePositions();
                bottomBat.updatePositions();
                return;
            case 268:
                currentPlayer.updatePositions();
                otherPlayer.updatePositions();
                otherSlots.updatePositions();
                currentSlots.updatePositions();
                topBat.updatePositions();
                bottomBat.updatePositions();
                return;
            case 269:
                currentPlayer.updatePositions();
                otherPlayer.updatePositions();
                bannerSprite.updatePositions();
                topBat.updatePositions();
                bottomBat.updatePositions();
                otherSlots.updatePositions();
                switchAfterDelay(260, 1200);
                return;
            case 270:
                currentPlayer.updatePositions();
                otherPlayer.updatePositions();
                switchAfterDelay(269, 1500);
                return;
            case 271:
            case 272:
                winner.updatePositions();
                bannerSprite.updatePositions();
                return;
            case 273:
                currentPlayer.updatePositions();
                otherPlayer.updatePositions();
                return;
        }
    }

    /**
     * Leaving stage 261 clears all panel labels; leaving 270 passes the turn to the panel after
     * the current one, which becomes the opponent.
     */
    public static void exitStage(int state) {
        switch (state) {
            case 261:
                PlayerPanel.clearAllLabels();
                return;
            case 270:
                otherPlayer = currentPlayer;
                // With panels [A, B, C] and current C, index 2 + 1 wraps by modulo 3 to 0, so A
                // plays next with C as the opponent.
                currentPlayer = (PlayerPanel) PlayerPanel.panels.elementAt((PlayerPanel.panels.indexOf(otherPlayer) + 1) % PlayerPanel.panels.size());
                return;
        }
    }

    /**
     * Handles a key for the active stage and returns true only when the key was used; keys 6 and 7
     * confirm in most stages.
     */
    public static boolean handleKey(int key) {
        boolean handled = false;
        switch (HG.getStage()) {
            case 258:
                switch (key) {
                    case 6:
                    case 7:
                        handled = true;
                        HG.startTransition(333, 12557);
                        break;
                }
                break;
            case 259:
                // Only humans choose a guess: key 2 sets 1 and key 5 sets -1. Confirming is
                // refused until one is set, so the rally never starts here with guess 0.
                if (currentPlayer.isHuman()) {
                    switch (key) {
                        case 2:
                            guessDirection = 1;
                            showTurnMessage();
                            updateBats(259, Integer.MIN_VALUE);
                            handled = true;
                            break;
                        case 5:
                            guessDirection = -1;
                            showTurnMessage();
                            updateBats(259, Integer.MIN_VALUE);
                            handled = true;
                            break;
                        case 6:
                        case 7:
                            if (guessDirection != 0) {
                                handled = true;
                                HG.setStage(261);
                            }
                            break;
                    }
                }
                break;
            case 260:
                switch (key) {
                    case 6:
                    case 7:
                        handled = true;
                        HG.setStage(259);
                        break;
                }
                break;
            case 261:
                // In stages 261, 267, 268 and 271, keys are ignored for the first 500 ticks after
                // the stage began.
                if (HG.ticks - HG.lastCommandTick > 500) {
                    switch (key) {
                        case 6:
                        case 7:
                            if (guessDirection != 0) {
                                handled = true;
                                if (currentPlayer.isHuman()) {
                                    HG.startTransition(333, 12550);
                                } else {
                                    HG.startTransition(333, 12553);
                                }
                            }
                            break;
                        // Key 8 lets a human start the same transition used by stages 258 and 273.
                        case 8:
                            if (currentPlayer.isHuman()) {
                                handled = true;
                                HG.startTransition(333, 12557);
                            }
                            break;
                    }
                }
                break;
            case 262:
                // During the throw, keys go to TiltSensor, which decides whether they are used.
                handled = TiltSensor.handleKey(key);
                break;
            case 267:
                if (HG.ticks - HG.lastCommandTick > 500) {
                    switch (key) {
                        case 6:
                        case 7:
                            handled = true;
                            HG.setStage(268);
                            break;
                    }
                }
                break;
            case 268:
                if (HG.ticks - HG.lastCommandTick > 500) {
                    switch (key) {
                        case 6:
                        case 7:
                            handled = true;
                            // resolveRally picks the next stage itself: an end transition,
                            // elimination, or the hand-over through 270.
                            resolveRally();
                            break;
                    }
                }
                break;
            case 271:
                if (HG.ticks - HG.lastCommandTick > 500) {
                    switch (key) {
                        case 6:
                        case 7:
                            handled = true;
                            HG.openScene(42);
                            break;
                    }
                }
                break;
            case 273:
                switch (key) {
                    case 6:
                    case 7:
                        handled = true;
                        // Dismissing the elimination stage passes the turn on, or ends the match.
                        advanceTurn();
                        break;
                }
                break;
        }
        return handled;
    }

    /**
     * The class holds only static members, and this private constructor prevents instances.
     */
    private GameScreen2() {
    }
}

/*
 * Runs a dice round between activePlayer and waitingPlayer as a series of numbered states:
 * handleEvent takes a state, sets up players, dice columns and banner sprite groups, and starts
 * their slides with setPath or moveTo plus setTiming, while postEventAfterDelay moves to the next
 * state once enough time has passed. All state is static and shared. buildPlayerRow writes the
 * column extents that updateSprites reads, countTotals fills the totals that getRoundWinner
 * compares, and finishRound turns that result into wins, lives and message text. The paint methods
 * draw each frame from the same fields. State 257 has to come first, because it creates the sprite
 * groups that every other state uses.
 */
package unnamed;

import hg.HG;

import javax.microedition.lcdui.Graphics;

public final class GameManager {
    /**
     * The player whose dice are rolled, totalled into playerTotal and drawn by paintPlayers. It
     * must be present in Player.players when rotateActivePlayer runs, because its index there is
     * looked up.
     */
    public static Player activePlayer;
    /**
     * The opponent whose dice are totalled into opponentTotal and laid out in leftBanner.
     * rotateActivePlayer sets it to the entry just before activePlayer in Player.players.
     */
    public static Player waitingPlayer;
    /**
     * rivalPlayer is read only in state 273, and bossPlayer only in states 271 and 272, both
     * without a null check, so each must be assigned before its state runs.
     */
    public static Player rivalPlayer;
    public static Player bossPlayer;
    public static SpriteGroup leftBanner;
    public static SpriteGroup rightBanner;
    public static SpriteGroup topBanner;
    public static SpriteGroup bottomBanner;
    /**
     * Holds nine copies of sprite 76, laid out by setupRound and slid onto the screen in state
     * 261.
     */
    public static SpriteGroup gridSprites;
    public static SpriteGroup titleBanner;
    /**
     * Offsets from a column's center, written by buildPlayerRow: firstRowY sits one row above the
     * first die, lastRowY one row below the start of the last die, and bannerOffsetY is minus half
     * a row. updateSprites places the banners from these, so it reads whatever the most recent
     * buildPlayerRow call left.
     */
    private static int firstRowY;
    private static int lastRowY;
    private static int bannerOffsetY;
    /**
     * Set to the width of sprite 66; sprites moved to -slideOffset or to screenWidth + slideOffset
     * end up parked beyond the left or right edge.
     */
    public static int slideOffset;
    public static int turnCount;
    /**
     * Filled by countTotals: opponentTotal from the waiting player's dice and playerTotal from the
     * active player's dice.
     */
    private static int opponentTotal;
    private static int playerTotal;
    /**
     * Compared with getRoundWinner's sign, so the branches expect -1, 0 or 1; it decides which
     * banner animates and which result counts as a win.
     */
    public static int turnSide;
    /**
     * Wrapped text lines, or null when there is nothing to show; handleEvent resets both to null
     * before each state, so a message lasts only for the state that set it.
     */
    public static String[] messageLines;
    public static String[] subMessageLines;

    /**
     * Used by state 262: empties the Board and re-rolls the active player's dice for the next
     * throw.
     */
    private static void cleanUp() {
        Board.clear();
        DiceRoller.roll(GameManager.activePlayer.dice);
    }

    /**
     * Makes waitingPlayer the entry just before activePlayer, wrapping from the first entry to the
     * last; with three players and activePlayer at index 0, previousIndex is -1 + 3 = 2. The
     * waiting player is then parked beyond the left edge at a third of the screen height, facing
     * the other way.
     */
    public static void rotateActivePlayer() {

        int activeIndex = Player.players.indexOf(GameManager.activePlayer);
        int previousIndex = activeIndex - 1;

        if (previousIndex < 0) {
            previousIndex += Player.players.size();
        }

        // elementAt(activeIndex) returns the same player that indexOf found. With only one player
        // in the list, previousIndex wraps to 0 and both fields hold that player.
        GameManager.activePlayer = (Player) Player.players.elementAt(activeIndex);
        GameManager.activePlayer.facing = 0;
        GameManager.waitingPlayer = (Player) Player.players.elementAt(previousIndex);
        GameManager.waitingPlayer.facing = 1;
        GameManager.waitingPlayer.setPosition(-slideOffset, ScreenUtil.screenHeight / 3);
    }

    /**
     * Called from state 257 after DiceRoller.init. It resets the counters, rebuilds every sprite
     * group, places the first entry of Player.players just past the right edge as activePlayer,
     * and lets rotateActivePlayer choose the waiting player.
     */
    private static void setupRound() {
        Player.init(1);
        turnCount = 0;
        GameManager.turnSide = 0;
        leftBanner = new SpriteGroup();
        rightBanner = new SpriteGroup();
        topBanner = new SpriteGroup();
        bottomBanner = new SpriteGroup();
        GameManager.titleBanner = new SpriteGroup();
        GameManager.titleBanner.clear();
        // Sprite 59 shown at frame 0; later states slide this banner in and out around the
        // bottom-right corner.
        GameManager.titleBanner.addSpriteSimple(59);
        gridSprites = new SpriteGroup();
        gridSprites.clear();

        // 3x3 grid of cells
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                // Columns step right by the sprite width plus 2, and rows are spaced by the width
                // minus 2 starting at row -1, so the middle row sits on the group's origin. With a
                // width of 20, the x offsets are 0, 22 and 44 and the y offsets are -18, 0 and 18.
                int offsetX = col * (ScreenUtil.spriteWidth(76) + 2);
                int offsetY = (row - 1) * (ScreenUtil.spriteWidth(76) - 2);
                gridSprites.addSpriteWithOffset(76, 0, offsetX, offsetY);
            }
        }

        slideOffset = ScreenUtil.spriteWidth(66);
        GameManager.activePlayer = (Player) Player.players.firstElement();
        // Starts just past the right edge so that later paths can slide this player in.
        GameManager.activePlayer.setPosition(ScreenUtil.screenWidth + slideOffset, ScreenUtil.screenHeight / 3);
        rotateActivePlayer();
        ScreenUtil.playSound(5);
    }

    /**
     * Removes the current message and calls Player.clearAll. It then has the active player speak
     * text 333 when turnSide is 1, and text 335 for any other value, passing 3000 and screenWidth
     * / 2 to showSpeech.
     */
    public static void showRoundMessage() {
        messageLines = null;
        Player.clearAll();
        if (GameManager.turnSide == 1) {
            GameManager.activePlayer.showSpeech(ScreenUtil.getText(333), 3000, ScreenUtil.screenWidth / 2);
        } else {
            GameManager.activePlayer.showSpeech(ScreenUtil.getText(335), 3000, ScreenUtil.screenWidth / 2);
        }
    }

    /**
     * Lays out a vertical column of the player's dice around the group's origin: a top cap (63),
     * then for each die a frame (64) and the die face (60, using the die's value as the frame),
     * then a bottom cap (65). Caps and frames use period -200, so SpriteGroup.paint animates them.
     */
    private static void buildPlayerRow(SpriteGroup group, Player player) {
        group.clear();
        // Starts half the column's height above the origin, and unary minus binds before the
        // division. With row height h = 20 and 3 dice, y = (-3 / 2) * 20 - 10 * 1 = -30, so the
        // rows sit at -30, -10 and 10, firstRowY is -50 and lastRowY ends at 30. With 4 dice, y
        // starts at -40.
        int y = -player.dice.length / 2 * ScreenUtil.spriteHeight(60)
                - ScreenUtil.spriteHeight(60) / 2 * (player.dice.length % 2);
        firstRowY = y - ScreenUtil.spriteHeight(60);
        bannerOffsetY = -(ScreenUtil.spriteHeight(60) / 2);
        // Each cap is drawn half a row outside the first or last die row.
        group.addSpriteWithOffset(63, -200, 0, y - ScreenUtil.spriteHeight(60) / 2);

        for (int index = 0; index < player.dice.length; index++) {
            group.addSpriteWithOffset(64, -200, 0, y);
            group.addSpriteWithOffset(60, player.dice[index].value, 0, y);
            y += ScreenUtil.spriteHeight(60);
        }

        group.addSpriteWithOffset(65, -200, 0, y - ScreenUtil.spriteHeight(60) / 2);
        lastRowY = y;
    }

    /**
     * Rebuilds the top banner (sprite 62) and bottom banner (sprite 61) for the given state; any
     * state other than 259, 269, 270 and 266 leaves both empty.
     */
    public static void updateSprites(int state, int delay) {
        topBanner.clear();
        bottomBanner.clear();
        switch (state) {
            case 259:
            case 269:
            case 270:
                // For turnSide -1 the top banner stays on frame 0 and the bottom one animates
                // every 80 ticks, and for 1 it is the reverse. Otherwise both animate every 200
                // ticks, with topBanner's phase 100 ticks ahead.
                switch (GameManager.turnSide) {
                    case -1:
                        topBanner.addSprite(62, 0);
                        bottomBanner.addSprite(61, -80);
                        break;
                    case 1:
                        topBanner.addSprite(62, -80);
                        bottomBanner.addSprite(61, 0);
                        break;
                    default:
                        topBanner.addSprite(62, -200);
                        topBanner.timeOffset = 100;
                        bottomBanner.addSprite(61, -200);
                        bottomBanner.timeOffset = 0;
                        break;
                }

                // Both banners slide in from the top and bottom edges to the screen's vertical
                // center, offset by firstRowY above and lastRowY below the column laid out by the
                // last buildPlayerRow call.
                topBanner.setPath(ScreenUtil.screenWidth / 2, 0, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2
                        + firstRowY);
                bottomBanner.setPath(ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight, ScreenUtil.screenWidth / 2,
                        ScreenUtil.screenHeight / 2 + lastRowY);
                // Integer.MIN_VALUE acts as a value meaning "keep the current timing": passing it
                // sets the paths but leaves the previous start time and duration in place.
                if (delay > Integer.MIN_VALUE) {
                    topBanner.setTiming(delay, 400);
                    bottomBanner.setTiming(delay, 400);
                }
            // The first group falls through to here and stops; these states add no banner sprites.
            case 260:
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
            default:
                break;
            // Both banners show frame 0 and meet at two thirds of the screen height, raised by
            // half a row.
            case 266:
                topBanner.addSprite(62, 0);
                bottomBanner.addSprite(61, 0);
                topBanner.setPath(ScreenUtil.screenWidth / 2, 0, ScreenUtil.screenWidth / 2, (ScreenUtil.screenHeight << 1)
                        / 3 + bannerOffsetY);
                bottomBanner.setPath(ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight, ScreenUtil.screenWidth / 2,
                        (ScreenUtil.screenHeight << 1) / 3 + bannerOffsetY);
                topBanner.setTiming(delay, 400);
                bottomBanner.setTiming(delay, 400);
        }

    }

    public static int getCenterY() {
        return ScreenUtil.screenHeight / 2;
    }

    /**
     * Each die adds its value plus one, so a die whose value is 0 counts as 1; values 0, 5 and 2
     * give 1 + 6 + 3 = 10. This must run before getRoundWinner, which only reads these totals.
     */
    private static void countTotals() {
        opponentTotal = 0;
        playerTotal = 0;

        for (int index = 0; index < GameManager.waitingPlayer.dice.length; index++) {
            opponentTotal += GameManager.waitingPlayer.dice[index].value + 1;
        }

        for (int index = 0; index < GameManager.activePlayer.dice.length; index++) {
            playerTotal += GameManager.activePlayer.dice[index].value + 1;
        }

    }

    /**
     * Callers branch on this as -1, 0 or 1; it is the sign of the active player's total minus the
     * waiting player's total, so it is positive when the active player is ahead.
     */
    private static int getRoundWinner() {
        return ScreenUtil.sign(playerTotal - opponentTotal);
    }

    /**
     * Settles the round from the winner sign. If it equals turnSide, the active player gains a
     * win. Otherwise a tie gives the active player a win and costs the waiting player a life, and
     * any other result costs the active player a life. Each branch also writes its own wrapped
     * message, and a tie with turnSide 0 takes the first branch.
     */
    private static void finishRound() {
        if (getRoundWinner() == GameManager.turnSide) {
            HG.textParams.put("player_name", GameManager.activePlayer.name);
            messageLines = ScreenUtil.wrapText(
                    ScreenUtil.formatText(ScreenUtil.getText(338), HG.textParams),
                    ScreenUtil.getFont(3), ScreenUtil.screenWidth);
            GameManager.activePlayer.wins++;
        } else if (getRoundWinner() == 0) {
            HG.textParams.put("player_name", GameManager.activePlayer.name);
            // Keys put into HG.textParams are not removed here, so they stay available to later
            // texts.
            HG.textParams.put("opponent_name",
                    GameManager.waitingPlayer.name);
            messageLines = ScreenUtil.wrapText(
                    ScreenUtil.formatText(ScreenUtil.getText(339), HG.textParams),
                    ScreenUtil.getFont(3), ScreenUtil.screenWidth);
            GameManager.activePlayer.wins++;
            GameManager.waitingPlayer.lives--;
        } else {
            HG.textParams.put("player_name", GameManager.activePlayer.name);
            messageLines = ScreenUtil.wrapText(
                    ScreenUtil.formatText(ScreenUtil.getText(334), HG.textParams),
                    ScreenUtil.getFont(3), ScreenUtil.screenWidth);
            GameManager.activePlayer.lives--;
        }

    }

    /**
     * Tiles sprite 56 over the whole screen, then draws a row of sprite 57 at a third of the
     * height that sways sideways with HG.currentTime.
     */
    public static void paintBackground(Graphics g) {
        for (int x = 0; x < ScreenUtil.screenWidth; x += ScreenUtil.spriteWidth(56)) {
            for (int y = 0; y < ScreenUtil.screenHeight; y += ScreenUtil.spriteHeight(56)) {
                ScreenUtil.drawSprite(g, x, y, 56);
            }
        }

        int time = HG.currentTime / 10;

        // wave offset of the strip, taken from the sine of the time
        int offset = ScreenUtil.spriteWidth(57) * ScreenUtil.sin(time) / 65536 / 8;
        // After the product is divided by 65536 and then by 8, a positive offset is moved back one
        // sprite width, so the first tile starts at or left of x = 0 and covers the left edge.
        if (offset > 0) {
            offset -= ScreenUtil.spriteWidth(57);
        }

        for (int x = offset; x < ScreenUtil.screenWidth; x += ScreenUtil.spriteWidth(57)) {
            ScreenUtil.drawSprite(g, x, ScreenUtil.screenHeight / 3, 57);
        }
    }

    /**
     * Draws a strip of sprite 58 along y = screenHeight that scrolls over time, then draws the
     * players through Player.paintAll with activePlayer passed in.
     */
    public static void paintOverlay(Graphics g) {
        int time = HG.currentTime / 50;

        // For non-negative time, the remainder keeps the phase within one tile, and subtracting
        // the width brings it to zero or below so that the first tile covers x = 0. With a width
        // of 16 and currentTime 850, time is 17, the remainder is 1 and the start is -15; the
        // start then moves right one pixel per 50 units and wraps every 16.
        int offset = time % ScreenUtil.spriteWidth(58);
        if (offset > 0) {
            offset -= ScreenUtil.spriteWidth(58);
        }

        for (; offset < ScreenUtil.screenWidth; offset += ScreenUtil.spriteWidth(58)) {
            ScreenUtil.drawSprite(g, offset, ScreenUtil.screenHeight, 58);
        }

        Player.paintAll(g, GameManager.activePlayer);
    }

    /**
     * Tiles sprite 77 over the whole screen, row by row.
     */
    public static void paintFloor(Graphics g) {
        for (int y = 0; y < ScreenUtil.screenHeight; y += ScreenUtil.spriteHeight(77)) {
            for (int x = 0; x < ScreenUtil.screenWidth; x += ScreenUtil.spriteWidth(77)) {
                ScreenUtil.drawSprite(g, x, y, 77);
            }
        }
    }

    /**
     * Draws the active player's dice in three full passes: every back, then every body, then every
     * front. This way no die's back layer is painted over another die's body or front.
     */
    public static void paintPlayers(Graphics g) {
        int index;
        for (index = 0; index < GameManager.activePlayer.dice.length; ++index) {
            GameManager.activePlayer.dice[index].paintBack(g);
        }

        for (index = 0; index < GameManager.activePlayer.dice.length; ++index) {
            GameManager.activePlayer.dice[index].paint(g);
        }

        for (index = 0; index < GameManager.activePlayer.dice.length; ++index) {
            GameManager.activePlayer.dice[index].paintFront(g);
        }
    }

    // Clears the message lines and runs the action for the given state.
    public static void handleEvent(int state) {
        // Later states rely on earlier ones. Leftbanner is built from the waiting player only in
        // 259 and is slid back in by 266. Rightbanner is built in 264 or 265 before 266 and 267
        // move it. State 267 must come before 268, because finishRound reads the totals that only
        // 267 computes.
        messageLines = null;
        subMessageLines = null;
        String text;
        switch (state) {
            case 257:
                DiceRoller.init();
                setupRound();
                break;
            case 258:
                subMessageLines = ScreenUtil.wrapText(ScreenUtil.getText(222), ScreenUtil.getFont(3), ScreenUtil.screenWidth);
                break;
            case 259:
                // The waiting player's column is built before updateSprites, so the banner
                // positions come from this column's firstRowY and lastRowY. It then drops from 100
                // pixels above the top to the screen center over 800 ticks.
                buildPlayerRow(leftBanner, GameManager.waitingPlayer);
                leftBanner.setPath(ScreenUtil.screenWidth / 2, -100, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2);
                leftBanner.setTiming(0, 800);
                updateSprites(state, 500);
                HG.textParams.put("player_name", GameManager.activePlayer.name);
                text = ScreenUtil.formatText(ScreenUtil.getText(336), HG.textParams);
                messageLines = ScreenUtil.wrapText(text, ScreenUtil.getFont(3), ScreenUtil.screenWidth);
                GameManager.waitingPlayer.showSpeech((String) null, 0, 0);
                GameManager.activePlayer.showSpeech((String) null, 0, 0);
                GameManager.activePlayer.setAnimation(1);
                // Moves the title banner one sprite width to the right and off the bottom edge,
                // starting from wherever it is now.
                GameManager.titleBanner.moveTo(
                        GameManager.titleBanner.x + ScreenUtil.spriteWidth(59),
                        ScreenUtil.screenHeight + ScreenUtil.spriteHeight(59));
                GameManager.titleBanner.setTiming(0, 1000);
                break;
            case 260:
                HG.textParams.put("player_name", GameManager.activePlayer.name);
                text = ScreenUtil.getText(280);
                text = ScreenUtil.formatText(text, HG.textParams);
                messageLines = ScreenUtil.wrapText(text, ScreenUtil.getFont(3), ScreenUtil.screenWidth);
                GameManager.waitingPlayer.showSpeech((String) null, 0, 0);
                GameManager.activePlayer.showSpeech((String) null, 0, 0);
                GameManager.titleBanner.moveTo(
                        GameManager.titleBanner.x + ScreenUtil.spriteWidth(59),
                        ScreenUtil.screenHeight + ScreenUtil.spriteHeight(59));
                GameManager.titleBanner.setTiming(0, 1000);
                break;
            case 261:
                // Sends every column and banner off the screen and slides the grid in from the
                // right edge to the center after a 1000-tick delay. Meanwhile the active player
                // walks to a quarter of the width and the waiting player leaves to the left.
                topBanner.moveTo(ScreenUtil.screenWidth / 2, 0);
                topBanner.setTiming(0, 500);
                bottomBanner.moveTo(ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight);
                bottomBanner.setTiming(0, 500);
                leftBanner.moveTo(-slideOffset, getCenterY());
                leftBanner.setTiming(0, 500);
                gridSprites.setPath(ScreenUtil.screenWidth, getCenterY(), ScreenUtil.screenWidth / 2,
                        getCenterY());
                gridSprites.setTiming(1000, 800);
                GameManager.waitingPlayer.moveTo(-slideOffset, getCenterY());
                GameManager.waitingPlayer.setTiming(0, 400);
                GameManager.activePlayer.moveTo(ScreenUtil.screenWidth / 4, getCenterY());
                GameManager.activePlayer.facing = 1;
                GameManager.activePlayer.setAnimation(0);
                GameManager.activePlayer.setMode(1);
                GameManager.activePlayer.setTiming(500, 800);
                showRoundMessage();
                GameManager.titleBanner.setPath(ScreenUtil.screenWidth + ScreenUtil.spriteWidth(59),
                        ScreenUtil.screenHeight + ScreenUtil.spriteHeight(59),
                        ScreenUtil.screenWidth + ScreenUtil.spriteWidth(59) / 4, ScreenUtil.screenHeight);
                GameManager.titleBanner.setTiming(1000, 2000);
                break;
            case 262:
                // Falls through into the empty 263/default case.
                cleanUp();
            case 263:
            default:
                break;
            case 264:
                // Lays out the active player's current dice and slides the column up from below
                // the screen to two thirds of the height.
                buildPlayerRow(rightBanner, GameManager.activePlayer);
                rightBanner.setPath(ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight + slideOffset,
                        ScreenUtil.screenWidth / 2, (ScreenUtil.screenHeight << 1) / 3);
                rightBanner.setTiming(0, 1500);
                break;
            case 265:
                // The dice are re-rolled first, so the rebuilt column shows the new values; it
                // then slides in from beyond the left edge.
                DiceRoller.roll(GameManager.activePlayer.dice);
                buildPlayerRow(rightBanner, GameManager.activePlayer);
                rightBanner.setPath(-slideOffset, (ScreenUtil.screenHeight << 1) / 3,
                        ScreenUtil.screenWidth / 2, (ScreenUtil.screenHeight << 1) / 3);
                rightBanner.setTiming(0, 1500);
                break;
            case 266:
                // Both players take their places. The active player's column shifts right by one
                // frame width after 1000 ticks, while the waiting player's column from state 259
                // drops in just to the left of center. updateSprites(266) then brings the banners
                // to the same height.
                ScreenUtil.playSound(4);
                GameManager.activePlayer.setPosition(ScreenUtil.screenWidth * 3 / 4,
                        getCenterY());
                GameManager.activePlayer.facing = 0;
                GameManager.activePlayer.setMode(0);
                GameManager.waitingPlayer.setPosition(ScreenUtil.screenWidth / 4, getCenterY());
                rightBanner.setPath(ScreenUtil.screenWidth / 2, (ScreenUtil.screenHeight << 1) / 3,
                        ScreenUtil.screenWidth / 2 + ScreenUtil.spriteWidth(64), (ScreenUtil.screenHeight << 1) / 3);
                rightBanner.setTiming(1000, 500);
                leftBanner.setPath(ScreenUtil.screenWidth / 2 - ScreenUtil.spriteWidth(64), -slideOffset,
                        ScreenUtil.screenWidth / 2 - ScreenUtil.spriteWidth(64),
                        (ScreenUtil.screenHeight << 1) / 3);
                leftBanner.setTiming(500, 1000);
                updateSprites(state, 1000);
                break;
            case 267:
                countTotals();

                // Tilts the two columns by half a frame width, so the column with the higher total
                // ends higher on screen (smaller y). On a tie, both move in to half a width on
                // either side of the center.
                switch (getRoundWinner()) {
                    case -1:
                        rightBanner
                                .moveTo(
                                        ScreenUtil.screenWidth / 2 + ScreenUtil.spriteWidth(64),
                                        (ScreenUtil.screenHeight << 1) / 3
                                                + ScreenUtil.spriteWidth(64) / 2);
                        leftBanner.moveTo(ScreenUtil.screenWidth / 2 - ScreenUtil.spriteWidth(64),
                                (ScreenUtil.screenHeight << 1) / 3 - ScreenUtil.spriteWidth(64) / 2);
                        break;
                    case 0:
                        rightBanner.moveTo(ScreenUtil.screenWidth / 2 + ScreenUtil.spriteWidth(64) / 2,
                                (ScreenUtil.screenHeight << 1) / 3);
                        leftBanner.moveTo(ScreenUtil.screenWidth / 2 - ScreenUtil.spriteWidth(64) / 2, (ScreenUtil.screenHeight << 1) / 3);
                        break;
                    case 1:
                        rightBanner
                                .moveTo(
                                        ScreenUtil.screenWidth / 2 + ScreenUtil.spriteWidth(64),
                                        (ScreenUtil.screenHeight << 1) / 3
                                                - ScreenUtil.spriteWidth(64) / 2);
                        leftBanner.moveTo(ScreenUtil.screenWidth / 2 - ScreenUtil.spriteWidth(64),
                                (ScreenUtil.screenHeight << 1) / 3 + ScreenUtil.spriteWidth(64) / 2);
                }

                rightBanner.setTiming(500, 1000);
                leftBanner.setTiming(500, 1000);
                // A win that matches turnSide and a tie both extend a human active player's
                // streak. Because of the short-circuit, a non-human player's streak is not
                // incremented, and a new record stores its length and the player's name in HG. A
                // loss leaves the streak unchanged here.
                if (GameManager.turnSide == getRoundWinner()) {
                    if (GameManager.activePlayer.isHuman()
                            && ++GameManager.activePlayer.streak > HG.bestStreak) {
                        HG.bestStreak = GameManager.activePlayer.streak;
                        HG.bestStreakName = GameManager.activePlayer.name;
                    }

                    HG.textParams.put("player_name",
                            GameManager.activePlayer.name);
                    text = ScreenUtil.formatText(ScreenUtil.getText(337), HG.textParams);
                    messageLines = ScreenUtil
                            .wrapText(text, ScreenUtil.getFont(3), ScreenUtil.screenWidth);
                    ScreenUtil.playSound(19);
                    GameManager.activePlayer.setAnimation(2);
                } else if (getRoundWinner() == 0) {
                    if (GameManager.activePlayer.isHuman()
                            && ++GameManager.activePlayer.streak > HG.bestStreak) {
                        HG.bestStreak = GameManager.activePlayer.streak;
                        HG.bestStreakName = GameManager.activePlayer.name;
                    }

                    HG.textParams.put("player_name",
                            GameManager.activePlayer.name);
                    text = ScreenUtil.formatText(ScreenUtil.getText(327), HG.textParams);
                    subMessageLines = ScreenUtil
                            .wrapText(text, ScreenUtil.getFont(3), ScreenUtil.screenWidth);
                    HG.textParams.put("player_name",
                            GameManager.activePlayer.name);
                    // Picks one of texts 328 to 332 through ScreenUtil.random, to be spoken by the
                    // active player.
                    text = ScreenUtil.formatText(ScreenUtil.getText(ScreenUtil.random(328,
                            332)), HG.textParams);
                    GameManager.activePlayer.showSpeech(text, 5000,
                            (ScreenUtil.screenWidth << 1) / 3);
                    ScreenUtil.playSound(21);
                    GameManager.activePlayer.setAnimation(2);
                    GameManager.waitingPlayer.setAnimation(3);
                } else {
                    HG.textParams.put("player_name",
                            GameManager.activePlayer.name);
                    text = ScreenUtil.formatText(ScreenUtil.getText(340), HG.textParams);
                    messageLines = ScreenUtil
                            .wrapText(text, ScreenUtil.getFont(3), ScreenUtil.screenWidth);
                    ScreenUtil.playSound(22);
                    GameManager.activePlayer.setAnimation(4);
                }

                // Marks the result on the banners. A matching win makes the turnSide banner
                // animate every 80 ticks (bottom for -1, top for 1, none for 0). A tie makes both
                // animate in the same phase. A loss adds the animated sprite 33, half a banner
                // height out, to the bottom banner for -1 or the top banner for 1.
                if (GameManager.turnSide == getRoundWinner()) {
                    switch (GameManager.turnSide) {
                        case -1:
                            bottomBanner.clear();
                            bottomBanner.addSprite(61, -80);
                        // Case -1 falls through to here and stops.
                        case 0:
                        default:
                            break;
                        case 1:
                            topBanner.clear();
                            topBanner.addSprite(62, -80);
                    }
                } else if (getRoundWinner() == 0) {
                    bottomBanner.clear();
                    bottomBanner.addSprite(61, -80);
                    topBanner.clear();
                    topBanner.addSprite(62, -80);
                    bottomBanner.timeOffset = 0;
                    topBanner.timeOffset = 0;
                } else {
                    switch (GameManager.turnSide) {
                        case -1:
                            bottomBanner.addSpriteWithOffset(
                                    33,
                                    -200,
                                    0,
                                    ScreenUtil.spriteHeight(61) / 2);
                            break;
                        case 0:
                        default:
                            break;
                        case 1:
                            topBanner.addSpriteWithOffset(33, -200,
                                    0, -ScreenUtil.spriteHeight(62) / 2);
                    }
                }
                break;
            case 268:
                // Applies wins and lives for the result computed in state 267. It then sends both
                // banners to the screen edges, and both columns off the sides at their current
                // heights, over 500 ticks.
                finishRound();
                topBanner.moveTo(ScreenUtil.screenWidth / 2, 0);
                bottomBanner.moveTo(ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight);
                topBanner.setTiming(0, 500);
                bottomBanner.setTiming(0, 500);
                leftBanner.moveTo(-slideOffset, leftBanner.y);
                leftBanner.setTiming(0, 500);
                rightBanner.moveTo(ScreenUtil.screenWidth + slideOffset, rightBanner.y);
                rightBanner.setTiming(0, 500);
                break;
            case 269:
                ScreenUtil.playSound(19);
                // The active player re-enters from beyond the right edge to three quarters of the
                // width while the waiting player walks to a quarter. The two have different delays
                // and durations, so they arrive at different moments.
                GameManager.activePlayer.setPath(
                        ScreenUtil.screenWidth + slideOffset, ScreenUtil.screenHeight / 3,
                        ScreenUtil.screenWidth * 3 / 4, getCenterY());
                GameManager.activePlayer.setTiming(500, 900);
                GameManager.activePlayer.facing = 0;
                GameManager.waitingPlayer
                        .moveTo(ScreenUtil.screenWidth / 4, getCenterY());
                GameManager.waitingPlayer.setTiming(600, 1100);
                GameManager.waitingPlayer.facing = 1;
                GameManager.waitingPlayer.setAnimation(0);
                GameManager.titleBanner.setPath(0, ScreenUtil.screenHeight,
                        (ScreenUtil.screenWidth << 1) / 3 + ScreenUtil.spriteWidth(59), ScreenUtil.screenHeight);
                GameManager.titleBanner.setTiming(0, 2000);
                break;
            case 270:
                ScreenUtil.playSound(5);
                // The active player walks to a quarter of the width and the waiting player leaves
                // beyond the left edge.
                GameManager.activePlayer.moveTo(ScreenUtil.screenWidth / 4, getCenterY());
                GameManager.activePlayer.setTiming(500, 700);
                GameManager.activePlayer.setAnimation(0);
                GameManager.activePlayer.facing = 0;
                GameManager.waitingPlayer.moveTo(-slideOffset,
                        getCenterY());
                GameManager.waitingPlayer.setTiming(600, 500);
                GameManager.waitingPlayer.facing = 1;
                GameManager.waitingPlayer.setAnimation(0);
                GameManager.waitingPlayer.showSpeech((String) null, 0, 0);
                GameManager.activePlayer.showSpeech((String) null, 0, 0);
                break;
            case 271:
                // The boss enters from beyond the right edge to the screen center after 600 ticks
                // and says one of texts 322 to 326, with 10000 passed as the duration argument.
                bossPlayer.setPath(ScreenUtil.screenWidth + slideOffset,
                        ScreenUtil.screenHeight / 3, ScreenUtil.screenWidth / 2,
                        getCenterY());
                bossPlayer.setTiming(600, 800);
                bossPlayer.setAnimation(2);
                ScreenUtil.playSound(20);
                text = ScreenUtil.getText(ScreenUtil.random(322, 326));
                bossPlayer.showSpeech(text, 10000, (ScreenUtil.screenWidth << 1) / 3);
                GameManager.titleBanner.setPath(ScreenUtil.screenWidth + ScreenUtil.spriteWidth(59),
                        ScreenUtil.screenHeight + ScreenUtil.spriteHeight(59),
                        ScreenUtil.screenWidth + ScreenUtil.spriteWidth(59) / 4, ScreenUtil.screenHeight);
                GameManager.titleBanner.setTiming(500, 1000);
                break;
            case 272:
                HG.textParams.put("player_name", bossPlayer.name);
                text = ScreenUtil.getText(70);
                text = ScreenUtil.formatText(text, HG.textParams);
                messageLines = ScreenUtil.wrapText(text, ScreenUtil.getFont(3), ScreenUtil.screenWidth);
                bossPlayer.showSpeech((String) null, 0, 0);
                break;
            case 273:
                HG.textParams.put("player_name", rivalPlayer.name);
                text = ScreenUtil.getText(68);
                text = ScreenUtil.formatText(text, HG.textParams);
                messageLines = ScreenUtil.wrapText(text, ScreenUtil.getFont(3), ScreenUtil.screenWidth);
                // A record is kept only for a human rival. A HG.bestTurnCount of 0 means there is
                // no record yet, so the first finish sets it, and later finishes replace it only
                // with a lower turnCount.
                if (rivalPlayer.isHuman()
                        && (turnCount < HG.bestTurnCount || HG.bestTurnCount == 0)) {
                    HG.bestTurnCount = turnCount;
                    HG.bestTurnCountName = rivalPlayer.name;
                }
        }

    }

    /**
     * Changes state only once strictly more than delay has passed since HG.stateStartTime. With
     * stateStartTime 1000 and delay 500, nothing happens at currentTime 1500 and the state
     * switches at 1501 or later, so calling this each frame switches on the first frame past the
     * delay.
     */
    public static void postEventAfterDelay(int state, int delay) {
        if (HG.currentTime - HG.stateStartTime > delay) {
            HG.setState(state);
        }
    }

    /**
     * Private, so no instance is ever created; every member is static.
     */
    private GameManager() {
    }
}

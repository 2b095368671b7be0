/*
 * Runs the game's frame loop and the global state that all screens share. Each frame is held to at
 * least 20 ms, and the frame then picks a display state: message, pause, loading, splash, fade,
 * scene stack or stage. Raw key bits are then turned into action ids, the chosen state is advanced
 * and the canvas is asked to repaint. Commands are packed ints: the 0xf000 nibble chooses options
 * handling, loading, a stage change, a scene command or a scene push, and anything else becomes a
 * game action. Stages route by their 0x0f00 bits to the game modules for enter, exit, update, keys
 * and painting. Options, player names and save slots live in static fields and are kept in records
 * 0, 1 and 2 through Utils.
 */
package hg;

import com.norbelio.pas.client.PASClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.Menu;
import unnamed.TiltSensor;
import unnamed.Puck;
import unnamed.GameScreen2;
import unnamed.GameLogic;
import unnamed.Utils;
import unnamed.InitThread;
import unnamed.GameScene;
import unnamed.RoundScene;

/**
 * As its own Runnable, run() handles exactly one frame and then queues the next one through
 * Display.callSerially, so all frame work happens on the display's serial-call thread after the
 * first frame.
 */
public class HG extends MIDlet implements Runnable {
    /**
     * Set by the constructor; handleKeyPress and handleCommand use it to reach pauseApp and
     * destroyApp from static code.
     */
    public static HG instance;
    public static int ticks; //Game clock, advanced by 20 every frame while running
    /**
     * Created by reflection in initGame; run() repaints it every frame, and the PAS client uses it
     * as its parent menu.
     */
    private static Canvas canvas;
    private static Throwable lastError;
    /**
     * Non-null while a loading thread exists. updateState ranks it above the splash, transitions
     * and scenes, and run() clears it once the thread has finished and its result command has run.
     */
    private static InitThread loader;
    private static boolean started; //true if the game is between Start App and Destroy App
    public static boolean paused;
    //-1 re-evaluate, 0 stage, 1 scene stack, 2 paused, 3 transition, 5 loading, 8 splash images, 9 message
    private static int state;
    /**
     * Bits 0x0f00 choose the game module and a low byte of 1 adds the Menu handler hooks; during
     * the splash phase the same field counts the splash image number.
     */
    private static int stage;
    private static Image splash;
    /**
     * Counts down 20 per frame, so a value of 3000 keeps each splash image up for 150 frames.
     */
    private static int splashCounter;
    /**
     * Run by run() once a leftover splashCounter reaches zero in state 0; a value of -1 does
     * nothing in handleCommand.
     */
    private static int pendingCommand;
    private static byte transition; //1 fading out, -1 fading back in, 0 no transition
    /**
     * Command run when the fade-out ends; reset to -1 right after it runs.
     */
    private static int transitionCommand;
    private static int transitionMode;
    /**
     * Moves by the value of transition each frame: up during the fade-out, down to -1 during the
     * fade-in.
     */
    private static int transitionStep;
    private static int transitionLength;
    /**
     * Scene stack with index 0 at the bottom. sceneTop is the top index and -1 when empty;
     * topVisible is the lowest scene that gets painted.
     */
    private static Menu[] scenes;
    private static byte topVisible;
    private static byte sceneTop;
    public static boolean inited;
    /**
     * While paused, each digit action from 13 to 22 shifts in its value 0 to 9 as four bits, so
     * the last 16 digits fit in the long.
     */
    private static long keyBits;
    private static String[] messages;
    /**
     * Any value other than -1 makes updateState show the message screen, ahead of pause and
     * everything else.
     */
    private static int messageCommand;
    /**
     * When set, action 0 on the message screen ends the MIDlet instead of dismissing the message.
     */
    private static boolean canExit;
    private static boolean hasMessage;
    public static PASClient pas;
    /**
     * Loaded lazily by getOption; at least 12 bytes long, and only the first 12 are ever saved.
     */
    private static byte[] options;
    /**
     * Copy taken by backupOptions; command 4099 copies it back and then drops it.
     */
    private static byte[] savedOptions;
    long lastFrameTime;
    long frameStart;
    //Pairs of key code and the string id of its name
    public static int[] keyMap;
    //Rows: action id, trigger flags, tick of the last press, then the bound keys
    public static int[][] keyTable;
    /**
     * Rows of string ids, indexed by the effect argument of describeEntry.
     */
    public static int[][] labelTable;
    public static String[] menuNames;
    public static int[] menuFlags;
    /**
     * One bit per keyMap index for each key currently counted as down.
     */
    public static int keyMask;
    /**
     * keyMap bits pressed since the last updateInput; that call merges them into keyMask and
     * clears them.
     */
    public static int pressedNow;
    /**
     * keyMap bits to drop from keyMask at the next updateInput unless the key was pressed again
     * that frame. Releases and markPressed set them.
     */
    public static int holdMask;
    /**
     * One bit per keyTable row whose keys were down this frame, with activePrev holding the
     * previous frame's bits. With 29 rows, both fit in an int.
     */
    public static int activePressed;
    public static int activePrev;
    public static boolean tablesConverted;
    /**
     * Set to ticks on every stage entry.
     */
    public static int lastCommandTick;
    /**
     * Tick of the last autosave; updateScene saves again once more than 5000 ticks have passed.
     */
    public static int lastAutoSaveTick;
    /**
     * Wrapped by loadLabels to the screen width. statusLines shows on the loading screen;
     * headerLines and footerLines show on the pause screen.
     */
    public static String[] statusLines;
    public static String[] headerLines;
    public static String[] footerLines;
    public static int diceCount;
    public static int gameKind;
    public static int startChips;
    public static int targetScore;
    public static int bustFace;
    public static boolean carefulFinish = false;
    public static boolean introMusicPending = true;
    public static int nameCursor;
    public static int editedPlayer;
    /**
     * Six indices into charSetArr that action 16 joins into a player name.
     */
    public static int[] nameChars = new int[6];
    /**
     * charSet split into one-letter strings. Index 0 is the leading space that initText adds, so
     * unused positions become padding that trim removes.
     */
    public static String[] charSetArr;
    public static String charSet;
    public static int selectedChar;
    public static int shadowSpriteId;
    public static Hashtable variables = new Hashtable();
    /**
     * Defaults that loadNames replaces from record 1, or from strings 276 to 279 if that record
     * can't be read.
     */
    public static String[] playerNames = {"Hugh", "Eve", "Hardy", "Madd"};
    public static int[] playerOrder = {0, 1, 2, 3};
    public static int[] playerRanks = {0, 1, -1, 2};
    /**
     * Eight save slots, each a kind (0 means empty) and a name; slot 3 has a second name.
     * loadSlots and saveSlots read and write them in this order.
     */
    public static int slot0Kind = 0;
    public static String slot0Name = null;
    public static int slot1Kind = 0;
    public static String slot1Name = null;
    public static int slot2Kind = 0;
    public static String slot2Name = null;
    public static int slot3Kind = 0;
    public static String slot3Name = null;
    public static String slot3Name2 = null;
    public static int slot4Kind = 0;
    public static String slot4Name = null;
    public static int slot5Kind = 0;
    public static String slot5Name = null;
    public static int slot6Kind = 0;
    public static String slot6Name = null;
    public static int slot7Kind = 0;
    public static String slot7Name = null;

    static {
        lastCommandTick = 0;
        lastAutoSaveTick = 0;
        statusLines = null;
        headerLines = null;
        footerLines = null;
        keyMask = 0;
        pressedNow = 0;
        holdMask = 0;
        activePressed = 0;
        activePrev = 0;
        tablesConverted = false;
        // Codes 48 to 57, 42 and 35 equal the Canvas KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND
        // values. keyIndex returns the pair position, so 48 at offset 14 has index 7, and its name
        // string id is at offset 15.
        keyMap = new int[]{-6, 176, -7, 177, -1, 163, -3, 161, -4, 162, -2, 160, -5, 159, 48, 164, 49, 165, 50, 166, 51,
                167, 52, 168, 53, 169, 54, 170, 55, 171, 56, 172, 57, 173, 42, 175, 35, 174};
        // Flags in column 1: bit 1 fires on a new press, bit 2 fires again on every frame the key
        // stays down, and bit 4 lets a second press within 500 ticks count as a repeat. The bound
        // keys are raw codes until convertTables runs.
        keyTable = new int[][]{{0, 1, 0, -5, -6, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35}, {1, 1, 0, 48},
                {2, 3, 0, -1, 50}, {3, 3, 0, -3, 52}, {4, 3, 0, -4, 54}, {5, 3, 0, -2, 56}, {6, 3, 0, -5, 53},
                {7, 1, 0, -6}, {8, 1, 0, -7}, {9, 1, 0, 49}, {10, 1, 0, 50}, {11, 1, 0, 55}, {12, 1, 0, 57},
                {13, 1, 0, 48}, {14, 1, 0, 49}, {15, 1, 0, 50}, {16, 1, 0, 51}, {17, 1, 0, 52}, {18, 1, 0, 53},
                {19, 1, 0, 54}, {20, 1, 0, 55}, {21, 1, 0, 56}, {22, 1, 0, 57}, {23, 1, 0, 42}, {24, 1, 0, 35},
                {25, 1, 0, -1}, {28, 1, 0, -2}, {26, 1, 0, -3}, {27, 1, 0, -7}};
        labelTable = new int[][]{{5}, {10}, {10}, {5}, {4}, {4}, {1}, {11}, {6}, {7}, {4}, {4}, {8}, {11}, {22}, {9}, {9},
                {22}, {4}, {4}, {8}, {11}, {9}, {9}, {4}, {4}, {8}, {11}, {4}, {4}, {8}, {11}, {0}, {23}, {23}, {0},
                {12}, {12}, {8}, {11}, {16}, {19}, {13}, {18}, {20}, {14}, {21}, {15}, {17}, {3}, {8}, {11}};
        menuNames = new String[]{"MAIN", "MAIN_DEMO"};
        menuFlags = new int[]{1, 1};
        instance = null;
        inited = false;
        messages = null;
        messageCommand = -1;
        canExit = false;
        hasMessage = false;
        options = null;
        savedOptions = null;
    }

    public static byte getOption(int i) {
        if(options == null) {
            if(Utils.hasRecord(0)) {
                DataInputStream data;
                try {
                    data = Utils.openReader(0);

                    // The record starts with a length byte. A shorter record still gets a 12-byte
                    // buffer: a length of 8 fills bytes 0 to 7 and leaves 8 to 11 at 0.
                    byte len = data.readByte();
                    options = new byte[len < 12 ? 12 : len];
                    data.read(options, 0, len);
                    data.close();
                } catch(Throwable t) {
                    options = null;
                }

            }

            if(options == null) {
                options = Menu.newDefaultBuffer();
            }
        }

        return options[i];
    }

    /**
     * Loading first means a write always lands in the buffer that later reads use, rather than in
     * one a later lazy load would replace.
     */
    public static void setOption(int index, int value) {
        if(options == null) {
            getOption(index);
        }

        options[index] = (byte) value;
    }

    /**
     * Writes a length byte of 12 and the first 12 option bytes, the layout getOption reads back.
     * Any failure is dropped without a retry.
     */
    private static void saveOptions() {
        DataOutputStream data;
        try {
            data = Utils.openWriter(0);
            data.write(12);
            data.write(options, 0, 12);
            Utils.commitRecords();
            data.close();
        } catch(Throwable t) {
            return;
        }
    }

    /**
     * Needs options to be loaded already, because it copies the whole buffer; command 4099
     * restores from this copy.
     */
    public static void backupOptions() {
        if(savedOptions == null) {
            savedOptions = new byte[12];
        }
        System.arraycopy(options, 0, savedOptions, 0, options.length);
    }

    /**
     * Both timestamps start now, so the first throttleFrame measures its elapsed time from
     * construction.
     */
    public HG() {
        lastFrameTime = System.currentTimeMillis();
        frameStart = System.currentTimeMillis();
        instance = this;
    }

    /**
     * Resets every frame-loop field before the canvas exists, so the game starts from state -1
     * with an empty two-slot scene stack and no transition.
     */
    private void initGame() {
        inited = false;
        ticks = 0;
        canvas = null;
        lastError = null;
        loader = null;
        paused = false;
        state = -1;
        stage = -1;
        splash = null;
        splashCounter = 0;
        pendingCommand = -1;
        transition = 0;
        transitionCommand = -1;
        transitionMode = 0;
        transitionStep = 0;
        transitionLength = 0;
        scenes = new Menu[2];
        topVisible = -1;
        sceneTop = -1;
        keyBits = 0L;
        try {
            // The canvas class is loaded by name; any failure here ends the MIDlet.
            canvas = (Canvas) Class.forName("unnamed.GameCanvas").newInstance();
            Display.getDisplay(this).setCurrent(canvas);
            Utils.screenWidth = canvas.getWidth();
            Utils.screenHeight = canvas.getHeight();
        } catch(Exception e) {
            destroyApp(true);
        }
        pas = new PASClient();
        pas.initPASClient(this);
        pas.parentMenu = canvas;
        // Mode 0 shows the first splash image and starts the loader; its result of -1 means
        // loading ends with no follow-up command.
        Utils.loadResources();
        startLoading(0, 0, -1);
    }


    /**
     * The started flag makes later calls, such as a resume after pauseApp, do nothing. The first
     * call runs one frame directly, and run() queues all later frames itself.
     */
    protected final void startApp() {
        if(!started) {
            started = true;
            initGame();
            run();
        }
    }

    /**
     * Clearing started stops run() from queuing another frame.
     */
    protected final void destroyApp(boolean unconditional) {
        started = false;
        notifyDestroyed();
    }

    public final void pauseApp() {
        setPaused(true);
    }

    private static void resumeGame() {
        setPaused(false);
    }

    /**
     * Does nothing when already in the requested state. Pausing switches to state 2 at once, stops
     * audio and clears keyBits. Resuming only restores audio and leaves the state for updateState
     * to recompute on the next frame.
     */
    private static void setPaused(boolean pause) {
        if(HG.paused != pause) {
            HG.paused = pause;
            if(pause) {
                state = 2;
                Utils.pauseAudio();
                keyBits = 0L;
                return;
            }
            Utils.resumeAudio();
        }
    }

    /**
     * The order matters: the old module's exit hook sees the new stage number and the new module's
     * enter hook sees the old one. Only then is the scene stack emptied, and state -1 makes the
     * next frame recompute the state.
     */
    public static void setStage(int stage) {
        int oldStage = HG.stage;
        HG.stage = stage;
        exitState(oldStage, stage);
        enterState(stage, oldStage);
        for(int i = scenes.length; --i >= 0; ) {
            scenes[i] = null;
        }
        topVisible = -1;
        sceneTop = -1;
        state = -1;
    }

    public static int getStage() {
        return stage;
    }

    /**
     * With a scene on the stack, the state number goes to the top scene; with none, a new Menu for
     * that state is pushed.
     */
    public static final void openScene(int state) {
        sendToScene(state, -1, true);
    }

    /**
     * keepStack is passed to the top scene as its sendToParent argument.
     */
    public static final void showScene(int state, boolean keepStack) {
        sendToScene(state, -1, keepStack);
    }

    private static void sendCommand(int command, int param) {
        sendToScene(command, param, true);
    }

    /**
     * markPressed after forwarding makes keys held now count as released, so the key that caused
     * the change does not act again in the new state.
     */
    private static void sendToScene(int command, int param, boolean sendToParent) {
        if(sceneTop != -1) {
            scenes[sceneTop].setState(command, param, sendToParent);
            markPressed();
            return;
        }
        pushScene(new Menu(command));
    }

    /**
     * A full stack grows by one slot. topVisible walks down to the nearest scene with opaque set,
     * stopping at 0. Painting starts there, so the scenes below it are hidden.
     */
    public static final void pushScene(Menu scene) {
        if(sceneTop + 1 == scenes.length) {
            Menu[] newElements = new Menu[scenes.length + 1];
            System.arraycopy(scenes, 0, newElements, 0, scenes.length);
            scenes = newElements;
        }
        scenes[++sceneTop] = scene;
        topVisible = sceneTop;
        // Example: a stack of opaque, see-through, see-through gets sceneTop 2, and topVisible
        // walks from 2 through 1 to 0.
        while(!scenes[topVisible].opaque) {
            if(topVisible <= 0) {
                break;
            }
            topVisible--;
        }
        // The new scene lays itself out before the next paint, and state -1 makes run() recompute
        // the state in the same frame.
        scene.layout(false);
        markPressed();
        state = -1;
    }

    public static final boolean hasScene() {
        if(sceneTop > -1) {
            return true;
        }
        return false;
    }

    public static final Menu currentScene() {
        if(sceneTop > -1) {
            return scenes[sceneTop];
        }
        return null;
    }

    /**
     * Used before loading by actions 8 and 9, so that the follow-up command 16384 finds an empty
     * stack and pushes a fresh Menu.
     */
    public static final void clearScenes() {
        sceneTop = -1;
        for(int i = 0; i < scenes.length; i++) {
            scenes[i] = null;
        }
    }

    public static final void popScene() {
        if(sceneTop > -1) {
            // Menu.resetCounterIf receives the popped scene's state before its slot is cleared.
            Menu.resetCounterIf(scenes[sceneTop].state);
            scenes[sceneTop] = null;
            sceneTop--;
        }
        topVisible = sceneTop;
        // The topVisible > 0 test comes first, so an empty stack leaves topVisible at -1 without
        // reading any scene.
        while(topVisible > 0 && !scenes[topVisible].opaque) {
            topVisible--;
        }
        if(sceneTop > -1) {
            // The scene now on top restores itself, and state -1 then makes the next pass pick
            // state 1 or 0.
            scenes[sceneTop].restoreState(false);
        }
        markPressed();
        state = -1;
    }

    /**
     * Mode 0 also starts the splash sequence at /s0.png and uses stage as the image number; a
     * missing image is ignored. state -1 lets updateState pick state 5, because a live loader
     * ranks above splash, transition and scenes.
     */
    public static void startLoading(int mode, int value, int result) {
        if(mode == 0) {
            try {
                splash = Image.createImage("/s0.png");
                splashCounter = 3000;
                stage = 0;
            } catch(Exception e) {
            }
        }
        Utils.prepareLoading();
        loader = new InitThread(mode, value, result);
        loader.start();
        state = -1;
    }

    /**
     * paintLoading reads progress as a percentage. The yield gives other threads, such as the
     * frame thread, a chance to run.
     */
    public static void setLoadProgress(int progress) {
        if(loader != null) {
            loader.progress = progress;
            Thread.yield();
        }
    }

    /**
     * Splits the command into the 0xf000 category and a 12-bit id. 0x3101 gives setStage(0x101),
     * 0x2003 gives startLoading(3, value, -1) and 0x4000 gives sendCommand(0, value). Values below
     * 0x1000 and the categories not listed here go to handleAction. Every exception inside is
     * caught and dropped.
     */
    public static void handleCommand(int actionID, int value) {
        if(actionID != -1) {
            int category = actionID & 0xf000;
            int id = actionID & 0xfff;
            try {
                switch(category) {
                    case 0x1000:
                        switch(actionID) {
                            // Applies an options screen: each item of type 203 whose slot 5 names
                            // an option index writes its slot 6 value into that option. Sound and
                            // other settings are then applied and all 12 options saved.
                            case 4098: {
                                Menu scene = currentScene();
                                int i = scene.itemCount;
                                while(--i >= 0) {
                                    int values[] = scene.getItem(i);
                                    if(values[0] == 203 &&
                                            values[5] != -1) {
                                        setOption(values[5], values[6]);
                                    }
                                }

                                Utils.applySoundOptions();
                                Utils.applyOtherOptions();
                                saveOptions();
                                scene.popState();
                            }
                            return;
                            // Cancels an options screen by copying back the backup, so
                            // backupOptions must have run when the screen opened.
                            case 4099: {
                                System.arraycopy(savedOptions, 0, options, 0, savedOptions.length);
                                savedOptions = null;
                                Utils.applySoundOptions();
                                Utils.applyOtherOptions();
                                currentScene().popState();
                            }
                            return;
                            case 4100:
                                instance.destroyApp(false);
                                return;
                            case 4101:
                                if(sceneTop != -1) {
                                    scenes[sceneTop].popState();
                                    return;
                                }
                                return;
                            case 4103:
                            case 4104:
                                return;
                            // 6145 is 0x1801. It ends the splash phase and sets up text and the
                            // first scene through initText.
                            case 6145:
                                splash = null;
                                initText();
                                return;
                        }
                        return;
                    case 0x2000:
                        startLoading(id, value, -1);
                        return;
                    case 0x3000:
                        setStage(id);
                        return;
                    case 0x4000:
                        sendCommand(id, value);
                        return;
                    case 0x5000: {
                        Menu node = new Menu();
                        node.openWith(id, value);
                        pushScene(node);
                    }
                    return;
                    default:
                        // A scene with layout 3 is closed before the action runs, so handleAction
                        // sees the scene below it as current.
                        if(hasScene() && currentScene().layout == 3) {
                            popScene();
                        }
                        handleAction(actionID, value);
                        return;
                }
            } catch(Throwable e) {
            }
        }
    }

    /**
     * keyCode here is an action id from column 0 of keyTable, not a device key. The state decides
     * who gets it. Action 1 pauses in states 0 and 1; the stage modules or the top scene handle
     * the rest; state 3 swallows every key during a fade.
     */
    public static boolean handleKeyPress(int keyCode, boolean isRepeat, boolean fresh) {
        boolean handled;
        handled = false;
        try {
            switch(state) {
                case 0:
                    if(keyCode == 1) {
                        instance.pauseApp();
                        handled = true;
                        break;
                    }
                    handled = handleKey(keyCode, isRepeat, fresh);
                    break;

                case 1:
                    if(keyCode == 1) {
                        instance.pauseApp();
                        handled = true;
                        break;
                    }
                    handled = scenes[sceneTop].handleKey(keyCode, isRepeat, fresh);
                    break;

                case 2:
                    if(keyCode == 1) {
                        resumeGame();
                        handled = true;

                    } else if(keyCode >= 13 && keyCode <= 22) {
                        keyBits <<= 4;
                        keyBits |= keyCode - 13;

                    } else if(keyCode == 8) {
                        resumeGame();
                        handled = true;

                        if(!hasScene()) {
                            openScene(17);
                        }
                    }
                    if(!Utils.compactLayout && hasScene() && currentScene().state == 0) {
                        if((keyCode >= 25 && keyCode <= 28 || keyCode >= 13 && keyCode <= 24) && !fresh) {
                            pas.keyPressed(keyCode);
                            Utils.stopAll();
                            if(Utils.compactLayout) {
                                openScene(0);
                                resumeGame();
                            }
                        }
                    }
                    break;
                case 3:
                    handled = true;
                    break;
                // Action 0 skips the rest of the splash sequence at once.
                case 8:
                    if(keyCode == 0) {
                        handleCommand(6145, 0);
                        splash = null;
                    }
                    break;
                // Action 0 either ends the MIDlet when canExit is set or dismisses a pending
                // message.
                case 9:
                    if(keyCode == 0) {
                        if(canExit) {
                            handleCommand(4100, 0);
                        } else if(hasMessage) {
                            clearMessage();
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch(Throwable e) {
        }
        return handled;
    }

    /**
     * Releases reach a handler only in state 0, and keyReleaseHandled returns false, so
     * updateInput never stops its row scan on a release.
     */
    public static boolean handleKeyRelease(int keyCode) {
        boolean handled;
        handled = false;
        try {
            switch(state) {
                case 0:
                    handled = keyReleaseHandled();
                    break;
                default:
                    break;
            }
        } catch(Throwable e) {
        }
        return handled;
    }

    /**
     * The garbage collection runs before the new size is stored.
     */
    public static void setScreenSize(int width, int height) {
        System.gc();
        Utils.screenWidth = width;
        Utils.screenHeight = height;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch(Exception e) {
        }
    }

    /**
     * The fade-out length is 0 and plays sound 3. The first state-3 frame steps to 1, which is
     * past 0, so cmd runs and a 10-step fade-in starts.
     */
    public static void startTransition(int mode, int cmd) {
        transitionMode = mode;
        transitionCommand = cmd;
        transition = 1;
        transitionLength = transitionLength(transitionMode, transition);
        transitionStep = 0;
        state = -1;
    }

    /**
     * Sleeps for the rest of a 20 ms frame: a frame that took 7 ms sleeps 13 ms. lastFrameTime is
     * read after the sleep, so the next frame is measured from there.
     */
    private void throttleFrame() {
        frameStart = System.currentTimeMillis();
        final long elapsed;
        if((elapsed = frameStart - lastFrameTime) < 20L) {
            sleep(20L - elapsed);
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Messages win over pause, and neither advances ticks, so stage timers stop while either is
     * showing. Once state is 0 it stays 0 until other code sets -1, 2 or 9. Other states are
     * recomputed each frame in the order loading, splash, transition, scene stack, then stage;
     * states 6 and 7 are kept as they are.
     */
    private static void updateState() {
        if(messageCommand != -1) {
            state = 9;
            return;
        }
        if(paused) {
            state = 2;
            return;
        }
        // ticks rises by 20 per frame, matching the 20 ms floor, so at full speed it tracks
        // milliseconds and falls behind during slower frames.
        ticks += 20;
        if(state != 0) {
            if(state == 6) {
                return;
            }
            if(state == 7) {
                return;
            }
            if(loader != null) {
                state = 5;
                return;
            }
            if(splash != null) {
                // Every 150 frames the next image, /s1.png then /s2.png and so on, is loaded; the
                // first missing one ends the splash phase through command 6145.
                if((splashCounter -= 20) <= 0) {
                    splashCounter = 3000;
                    try {
                        splash = Image.createImage(new StringBuffer().append("/s").append(++stage).append(".png").toString());
                    } catch(Exception e) {
                        splash = null;
                        stage = -1;
                        handleCommand(6145, 0);
                        return;
                    }
                }
                state = 8;
                return;
            }
            if(paused) {
                state = 2;
                return;
            }
            if(transition != 0) {
                state = 3;
                return;
            }
            if(sceneTop != -1) {
                state = 1;
                return;
            }
            state = 0;
        }
    }

    /**
     * One frame: throttle, choose the state, read input, then advance. If state is still -1
     * afterwards, for example because a command pushed a scene, another frame runs at once by
     * recursion. Otherwise the next frame is queued and the canvas repainted. Exceptions are
     * dropped so that one bad frame does not stop the loop.
     */
    public final void run() {
        try {
            throttleFrame();
            updateState();
            updateInput();
            switch(state) {
                case 0:
                    // A non-zero splashCounter left over in state 0 keeps counting down 20 per
                    // frame. When it reaches zero, pendingCommand runs once; handleCommand ignores
                    // -1.
                    if(splashCounter != 0 && (splashCounter -= 20) <= 0) {
                        splashCounter = 0;
                        handleCommand(pendingCommand, 0);
                    }
                    updateScene();
                    break;

                case 3:
                    // Fade-in example: after the command runs, transitionStep is 10 and drops by 1
                    // per frame. Frames paint steps 10 down to 0, and the frame that reaches -1
                    // ends the transition.
                    transitionStep += transition;
                    if(transition == 1) {
                        if(transitionStep > transitionLength) {
                            handleCommand(transitionCommand, 0);
                            transitionCommand = -1;
                            transition = -1;
                            transitionStep = transitionLength = transitionLength(transitionMode, transition);
                        }
                    } else if(transitionStep < 0) {
                        transition = 0;
                    }
                    break;
                // The loader's result and extraId become the command and value, so a result of -1
                // ends the loading with no follow-up.
                case 5:
                    if(loader != null && !loader.isAlive()) {
                        handleCommand(loader.result, loader.extraId);
                        resumeGame();
                        loader = null;
                    }
                    break;
                default:
                    break;
            }
            Thread.yield();
        } catch(Throwable e) {
        }
        if(started) {
            if(state != -1) {
                Display.getDisplay(this).callSerially(this);
                canvas.repaint();
                return;
            }
            run();
        }
    }

    /**
     * States 4 and 6 paint nothing, state 7 paints like a scene, and a failure in any painter is
     * dropped.
     */
    public static void paint(Graphics graphics) {
        try {
            switch(state) {
                case 0:
                case 1:
                case 3:
                case 7:
                    paintScene(graphics);
                    break;

                case 2:
                    paintMenu(graphics);
                    break;

                case 4:
                case 6:
                    break;

                case 5:
                    if(loader != null) {
                        paintLoading(graphics, loader.mode, loader.progress);
                    }
                    break;

                case 8:
                    Utils.fillBackground(graphics, Utils.color(stage));
                    graphics.drawImage(splash, Utils.screenWidth / 2, Utils.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case 9:
                    paintMessage(graphics);
                    break;

                default:
                    break;
            }
        } catch(Throwable e) {
        }
    }

    /**
     * With no scenes, the stage paints itself. An opaque topVisible scene paints its own
     * background and hides the stage; a see-through bottom scene shows the stage behind it. Frames
     * are painted bottom up from topVisible, then the chrome of the top scene only, with any fade
     * over everything.
     */
    public static void paintScene(Graphics g) {
        if(sceneTop == -1) {
            paintForeground(g);
        } else {
            if(scenes[topVisible].opaque) {
                Menu.paintBackground(g, scenes[topVisible]);
            } else {
                paintForeground(g);
            }
            for(int i = topVisible; i <= sceneTop; i++) {
                Menu.paintFrame(g, scenes[i]);
            }
            Menu.paintChrome(g, scenes[sceneTop]);
        }
        if(transition != 0) {
            paintFade(g, transitionMode, transitionStep, transition);
        }
    }

    public static Image getSplash() {
        return splash;
    }

    private static void clearMessage() {
        messages = null;
        messageCommand = -1;
        hasMessage = false;
    }

    /**
     * The lines are centred as a block: 2 lines of 16 px on a 320 px screen start at y = (320 -
     * 32) / 2 = 144.
     */
    private static void paintMessage(Graphics g) {
        Utils.fillBackground(g, 0);
        if(messages != null) {
            int lineH = Font.getDefaultFont().getHeight();
            int y = ((Utils.screenHeight + ((-messages.length) * lineH)) / 2);
            for(int i = 0; i < messages.length; i++) {
                Utils.drawText(g, Utils.screenWidth / 2, y, messages[i], -1, 17, 1, 16777215, 0);
                y += lineH;
            }
        }
    }

    //Replaces the key codes in keyTable with their indices in keyMap
    public static void convertTables() {
        // A second conversion would look up indices as if they were key codes, so the flag makes
        // this run once.
        if(tablesConverted) {
            return;
        }
        tablesConverted = true;
        // Only columns from 3 onwards hold keys; the action id, flags and last-press tick stay as
        // they are. Example: {2, 3, 0, -1, 50} becomes {2, 3, 0, 2, 9}.
        for(int i = keyTable.length; --i >= 0; ) {
            int[] row;
            int j = (row = keyTable[i]).length;
            while(--j >= 3) {
                row[j] = keyIndex(row[j]);
            }
        }
    }

    public static void updateInput() {
        activePrev = activePressed;
        activePressed = 0;

        // Keys pressed since the last frame join the down set.
        keyMask |= pressedNow;
        // A key in holdMask that was not pressed again this frame is dropped from both masks. A
        // tap that presses and releases between two frames sets both pressedNow and holdMask, so
        // it counts as down for one frame and is dropped on the next.
        if(holdMask != 0) {
            holdMask &= keyMask;
            int releasedBits = holdMask & ~pressedNow;
            holdMask &= ~releasedBits;
            keyMask &= ~releasedBits;
        }
        pressedNow = 0;

        int downMask = keyMask;
        // Rows are scanned from last to first, and the scan stops at the first row whose handler
        // reports the key consumed. Later rows therefore win, and at most one action fires per
        // frame.
        for(int i = keyTable.length; --i >= 0; ) {
            boolean consumed = false;

            boolean pressed = false;
            // allowHold is true for a row that was already active on the previous frame, so the
            // key is being held rather than newly pressed. A row key still in holdMask has been
            // pressed anew since then.
            boolean allowHold = (activePrev & (1 << i)) != 0;
            final int[] row;
            final int repeatBits = (row = keyTable[i])[1];
            int j = row.length;
            // The row holds keyMap indices here, so convertTables must have run; the first bound
            // key that is down decides.
            while(--j >= 3) {
                if((downMask & (1 << row[j])) != 0) {
                    pressed = true;
                    allowHold &= (holdMask & (1 << row[j])) == 0;
                    break;
                }
            }

            if(pressed) {
                activePressed |= 1 << i;

                // A held row fires again only when flag 2 is set, and passes fresh as true.
                if(allowHold) {
                    if((repeatBits & 2) != 0) {
                        consumed = handleKeyPress(row[0], false, true);
                    }
                } else {
                    boolean isRepeat = false;
                    int now = ticks;
                    // Flag 4: a new press within 500 ticks (25 frames) of this row's previous
                    // press counts as a repeat; row[2] keeps the tick of that press.
                    if((repeatBits & 4) != 0) {
                        isRepeat = now - row[2] <= 500;
                    }
                    row[2] = now;

                    // A new press fires when flag 1 is set, or as a repeat on a row that has only
                    // flag 4.
                    if((repeatBits & 1) != 0 || isRepeat) {
                        consumed = handleKeyPress(row[0], isRepeat, false);
                    }
                }

            } else if(allowHold) {
                consumed = handleKeyRelease(row[0]);
            }

            // A consumed key is marked released so that it must be pressed again before it fires
            // as a new press.
            if(consumed) {
                markPressed();
                break;
            }
        }
    }

    /**
     * Scans the even positions from the end and returns the pair number, or -1 when the code is
     * not in keyMap. For 48, found at offset 14, the result is 7.
     */
    public static int keyIndex(int keyCode) {
        int i = keyMap.length;
        do {
            i -= 2;
            if(i < 0) {
                return -1;
            }
        } while(keyMap[i] != keyCode);
        return i >> 1;
    }

    /**
     * A press first marks every key down so far as released, so pressing a second key ends the
     * first at the next updateInput while the new key stays. A release only sets the hold bit, and
     * updateInput drops the key one frame later.
     */
    public static void onKey(int keyCode, boolean pressed) {
        int index = keyIndex(keyCode);
        if(pressed) {
            markPressed();
            pressedNow |= 1 << index;
            return;
        }
        holdMask |= 1 << index;
    }

    /**
     * Marks all keys that are down or newly pressed for removal at the next updateInput, unless
     * they are pressed again in that frame.
     */
    public static void markPressed() {
        holdMask |= keyMask | pressedNow;
    }

    /**
     * Builds a line of the form "key, key: label" ending in a newline, from the name string ids of
     * the row's keys and the effect's labels; needs convertTables. Each labelTable row holds one
     * id, so no slash is written.
     */
    public static String describeEntry(int index, int effect) {
        StringBuffer text = null;
        int keyset[] = keyTable[index];
        int labels[] = labelTable[effect];
        for(int i = 3; i < keyset.length; i++) {
            text = text == null ? new StringBuffer() : text.append(',').append(' ');
            text = text.append(Utils.getString(keyMap[(keyset[i] * 2) + 1]));
        }
        text = text.append(':').append(' ');
        for(int i = 0, j = labels.length; i < j; i++) {
            text = text.append(Utils.getString(labels[i])).append(' ');
            if((i + 1) < j) {
                text = text.append('/').append(' ');
            }
        }
        text = text.append('\n');
        return text.toString();
    }

    /**
     * Returns the name string id of the row's first bound key, or 0 when the row has no keys.
     * Needs converted rows: row 1 holds index 7, giving keyMap[15], which is 164.
     */
    public static int getEntryCode(int i) {
        int[] row = keyTable[i];
        return 3 < row.length ? keyMap[(row[3] * 2) + 1] : 0;
    }

    /**
     * Autosave runs once more than 5000 ticks, 250 frames at full speed, have passed. Stage 0x101
     * runs both GameScreen2.updateStage and, through its low byte 1, Menu.notifyHandlerDone.
     */
    public static void updateScene() {
        if((ticks - lastAutoSaveTick) > 5000) {
            Utils.autoSave(true);
            lastAutoSaveTick = ticks;
        }
        switch(getStage() & 0x0f00) {
            case 0x100:
                GameScreen2.updateStage(getStage());
                break;
            case 0x200:
                RoundScene.updateState(getStage());
                break;
            case 0x300:
                GameLogic.updateState(getStage());
                break;
            case 0x400:
                GameScreen.updateScreen(getStage());
                break;
            case 0xd00:
                GameScene.exitState(getStage());
                break;
        }
        TiltSensor.clearScaled();
        switch(getStage() & 0xff) {
            case 1:
                Menu.notifyHandlerDone();
                break;
        }
    }

    public static void initText() {
        try {
            TiltSensor.createInstance();
        } catch(Exception e) {
        }
        // A leading space is added so that index 0 of charSetArr is a blank.
        charSet = new StringBuffer().append(" ").append(Utils.getString(259).trim()).toString();
        charSetArr = new String[charSet.length()];

        for(int i = 0; i < charSetArr.length; i++) {
            charSetArr[i] = charSet.substring(i, i + 1);
        }
        setStage(0);

        // The compact layout opens scene 18; otherwise scene 46 opens.
        if(Utils.compactLayout) {
            openScene(18);
        } else {
            openScene(46);
        }
    }

    /**
     * Clears every flag, sets flags 1 and 16, then builds the layout for the mode. Returns a
     * setStage command for the module stage: 12545 is 0x3101, giving stage 0x101. Returns -1 when
     * there is no follow-up.
     */
    public static int configureState(int mode) {
        Utils.setFlag(16777215, false);
        Utils.setFlag(1, true);
        Utils.setFlag(16, true);
        switch(mode) {
            case 0:
                Utils.resetLayout();
                Utils.addPiece(2);
                loadNames();
                loadSlots();
                break;
            case 2:
                Menu.notifyHandlerShow();
                break;
            case 3:
                Utils.resetLayout();
                Utils.addPiece(2);
                Utils.addPiece(11);
                Utils.addPiece(3);
                Utils.addPiece(7);
                Utils.setFlag(32, true);
                Utils.setFlag(2, true);
                Utils.setFlag(4, true);
                return 12545;
            case 4:
                Utils.resetLayout();
                Utils.addPiece(2);
                Utils.addPiece(11);
                Utils.addPiece(4);
                Utils.addPiece(8);
                Utils.setFlag(64, true);
                Utils.setFlag(2, true);
                Utils.setFlag(4, true);
                // The other returns follow the same pattern: 12801 is 0x3201 (stage 0x201), 13057
                // is 0x3301, 13313 is 0x3401 and 15617 is 0x3D01. These are the same results
                // handleAction passes to startLoading for modes 4 to 7.
                return 12801;
            case 5:
                Utils.resetLayout();
                Utils.addPiece(2);
                Utils.addPiece(12);
                Utils.addPiece(5);
                Utils.addPiece(9);
                Utils.setFlag(128, true);
                Utils.setFlag(2, true);
                Utils.setFlag(4, true);
                return 13057;
            case 6:
                Utils.resetLayout();
                Utils.addPiece(2);
                Utils.addPiece(12);
                Utils.addPiece(6);
                Utils.addPiece(10);
                Utils.setFlag(256, true);
                Utils.setFlag(2, true);
                Utils.setFlag(4, true);
                return 13313;
            case 7:
                Utils.resetLayout();
                Utils.addPiece(2);
                Utils.addPiece(11);
                Utils.setFlag(512, true);
                Utils.setFlag(4, true);
                Utils.setFlag(8, true);
                Utils.setFlag(2, true);
                return 15617;
        }
        return -1;
    }

    /**
     * Record 1 holds four pairs of a UTF name and an int rank. Any exception while reading resets
     * all four, including pairs already read, to strings 276 to 279 with ranks 0 to 3.
     */
    public static void loadNames() {
        DataInputStream data = Utils.openReader(1);
        try {
            for(int i = 0; i < playerNames.length; i++) {
                playerNames[i] = data.readUTF();
                playerRanks[i] = data.readInt();
            }
            data.close();
        } catch(Exception e) {
            for(int i = 0; i < playerNames.length; i++) {
                playerNames[i] = Utils.getString(276 + i);
                playerRanks[i] = i;
            }
        } finally {
            if(data != null) {
                try {
                    data.close();
                } catch(Exception e) {
                }
            }
        }
    }

    /**
     * Deletes the record before writing so the new data replaces it. The commit runs whenever a
     * writer was opened, even after a write error.
     */
    public static void saveNames() {
        Utils.deleteRecord(1);
        DataOutputStream data = Utils.openWriter(1);
        try {
            for(int i = 0; i < playerNames.length; i++) {
                data.writeUTF(playerNames[i]);
                data.writeInt(playerRanks[i]);
            }
        } catch(Exception e) {
        } finally {
            if(data != null) {
                Utils.commitRecords();
                try {
                    data.close();
                } catch(Exception e) {
                }
            }
        }
    }

    public static void clearSlots() {
        slot0Kind = 0;
        slot0Name = null;
        slot1Kind = 0;
        slot1Name = null;
        slot2Kind = 0;
        slot2Name = null;
        slot3Kind = 0;
        slot3Name = null;
        slot3Name2 = null;
        slot4Kind = 0;
        slot4Name = null;
        slot5Kind = 0;
        slot5Name = null;
        slot6Kind = 0;
        slot6Name = null;
        slot7Kind = 0;
        slot7Name = null;
    }

    /**
     * Record 2 holds, for each slot in order, an int kind followed by its name only when the kind
     * is not 0; slot 3 stores two names. Any read error clears every slot, including those already
     * read.
     */
    public static void loadSlots() {
        DataInputStream data = Utils.openReader(2);
        try {
            slot0Kind = data.readInt();
            if(slot0Kind != 0) {
                slot0Name = data.readUTF();
            }
            slot1Kind = data.readInt();
            if(slot1Kind != 0) {
                slot1Name = data.readUTF();
            }
            slot2Kind = data.readInt();
            if(slot2Kind != 0) {
                slot2Name = data.readUTF();
            }
            slot3Kind = data.readInt();
            if(slot3Kind != 0) {
                slot3Name = data.readUTF();
                slot3Name2 = data.readUTF();
            }
            slot4Kind = data.readInt();
            if(slot4Kind != 0) {
                slot4Name = data.readUTF();
            }

            slot5Kind = data.readInt();
            if(slot5Kind != 0) {
                slot5Name = data.readUTF();
            }

            slot6Kind = data.readInt();
            if(slot6Kind != 0) {
                slot6Name = data.readUTF();
            }

            slot7Kind = data.readInt();
            if(slot7Kind != 0) {
                slot7Name = data.readUTF();
            }

            data.close();
        } catch(Exception e) {
            clearSlots();
        } finally {
            if(data != null) {
                try {
                    data.close();
                } catch(Exception e) {
                }
            }
        }
    }

    /**
     * Writes exactly the layout loadSlots reads, so the two methods must change together. The
     * record is deleted first and committed even after an error.
     */
    public static void saveSlots() {
        Utils.deleteRecord(2);
        DataOutputStream data = Utils.openWriter(2);
        try {
            data.writeInt(slot0Kind);
            if(slot0Kind != 0) {
                data.writeUTF(slot0Name);
            }
            data.writeInt(slot1Kind);
            if(slot1Kind != 0) {
                data.writeUTF(slot1Name);
            }
            data.writeInt(slot2Kind);
            if(slot2Kind != 0) {
                data.writeUTF(slot2Name);
            }
            data.writeInt(slot3Kind);
            if(slot3Kind != 0) {
                data.writeUTF(slot3Name);
                data.writeUTF(slot3Name2);
            }
            data.writeInt(slot4Kind);
            if(slot4Kind != 0) {
                data.writeUTF(slot4Name);
            }
            data.writeInt(slot5Kind);
            if(slot5Kind != 0) {
                data.writeUTF(slot5Name);
            }

            data.writeInt(slot6Kind);
            if(slot6Kind != 0) {
                data.writeUTF(slot6Name);
            }

            data.writeInt(slot7Kind);
            if(slot7Kind != 0) {
                data.writeUTF(slot7Name);
            }
            Utils.commitRecords();
        } catch(Exception e) {
            Utils.commitRecords();
        } finally {
            if(data != null) {
                try {
                    data.close();
                } catch(Exception e) {
                }
            }
        }
    }

    /**
     * Sound is stopped for every stage except 0. Stage 0 also resets gameKind.
     */
    public static void enterState(int entry, int last) {
        // lastCommandTick marks when the current stage began.
        lastCommandTick = ticks;
        if(entry != 0) {
            Utils.stopSound(-1); //Stop
        }
        switch(entry) {
            case 0:
                gameKind = 0;
                break;
        }
        // Bits 0x0f00 of the stage choose which module's enter hook runs, and the 0x300 and 0x400
        // modules also receive the previous stage.
        switch(entry & 0x0f00) {
            case 0x100:
                GameScreen2.enterStage(entry);
                break;
            case 0x200:
                RoundScene.enterState(entry);
                break;
            case 0x300:
                GameLogic.enterState(entry, last);
                break;
            case 0x400:
                GameScreen.enterScreen(entry, last);
                break;
            case 0xd00:
                GameScene.enterState(entry);
                break;
        }
    }

    /**
     * Only the modules for 0x100 to 0x400 get an exit call; each receives the stage being left.
     */
    public static void exitState(int oldStage, int newStage) {
        switch(oldStage & 0x0f00) {
            case 0x100:
                GameScreen2.exitStage(oldStage);
                break;
            case 0x200:
                RoundScene.resetOverlays(oldStage);
                break;
            case 0x300:
                GameLogic.leaveState(oldStage);
                break;
            case 0x400:
                GameScreen.leaveScreen(oldStage);
                break;
        }
    }

    /**
     * Every action is first passed to Menu.notifyHandler and then handled here. Game setup takes
     * several steps: 23 picks gameKind and its setup scene; 18, 20, 21 and 22 store settings and
     * open the next scene; 17 or 19 start the loading whose result stage begins play.
     */
    public static void handleAction(int actionID, int value) {
        Menu.notifyHandler(actionID, value);
        switch(actionID) {
            case 3:
                if(!Utils.compactLayout) {
                    Utils.openPurchase();
                    // The demo skips actions 23 and 19, so it sets their game kind and chips.
                    gameKind = 2;
                    startChips = 10;
                    startLoading(4, 0, 12801);
                    break;
                }
                break;
            case 6:
                startLoading(7, 0, 15617);
                break;
            case 8:
            case 9:
                // 16384 is 0x4000, so after loading, sendCommand(0, ...) finds the emptied stack
                // and pushes a new Menu(0).
                clearScenes();
                startLoading(1, 0, 16384);
                break;

            case 10:
                // 8195 to 8198 are 0x2003 to 0x2006: after the fade-out, handleCommand starts
                // loading modes 3 to 6 with no follow-up result.
                switch(gameKind) {
                    case 1:
                        startTransition(1, 8195);
                        break;
                    case 2:
                        startTransition(1, 8196);
                        break;
                    case 3:
                        startTransition(1, 8197);
                        break;
                    case 4:
                        startTransition(1, 8198);
                        break;
                }
                break;

            case 12:
                pushScene(new Menu(40));
                break;

            case 13:
                // Empties all slots, saves the empty record, and lets the current scene rebuild
                // itself from the cleared slots.
                clearSlots();
                saveSlots();
                currentScene().restoreState(false);
                break;
            case 14:
                saveNames();
                openScene(6);
                break;
            case 15:
                saveNames();
                openScene(8);
                break;
            case 16: {
                StringBuffer name = new StringBuffer();
                // Example: nameChars {1, 2, 0, 0, 0, 0} gives two letters followed by four spaces,
                // and trim leaves the two letters. An all-blank name falls back to the default
                // string for that player.
                for(int i = 0; i < nameChars.length; i++) {
                    name = name.append(charSetArr[nameChars[i]]);
                }
                playerNames[editedPlayer] = name.toString().trim();
                if(playerNames[editedPlayer].length() == 0) {
                    playerNames[editedPlayer] = Utils.getString(276 + editedPlayer);
                }
                saveNames();
                currentScene().popState();
            }
            break;
            case 17:
                // diceCount is stored for every kind, but kind 2 starts nothing here; it loads
                // through action 19 instead.
                diceCount = value;
                switch(gameKind) {
                    case 1:
                        startLoading(3, 0, 12545);
                        break;
                    case 3:
                        startLoading(5, 0, 13057);
                        break;
                    case 4:
                        startLoading(6, 0, 13313);
                        break;
                }
                break;
            case 18:
                switch(gameKind) {
                    case 1:
                        targetScore = value;
                        openScene(9);
                        break;
                    case 3:
                        targetScore = value;
                        openScene(15);
                        break;
                    case 4:
                        targetScore = value;
                        openScene(9);
                        break;
                }
                break;
            case 19:
                startChips = value;
                switch(gameKind) {
                    case 2:
                        startLoading(4, 0, 12801);
                        break;
                }
                break;

            case 20:
                bustFace = value;
                openScene(14);
                break;
            case 21:
                carefulFinish = true;
                openScene(9);
                break;
            case 22:
                carefulFinish = false;
                openScene(9);
                break;
            // Any value is stored as gameKind, but only 1 to 4 open a scene.
            case 23:
                gameKind = value;
                switch(value) {
                    case 1:
                        openScene(11);
                        break;
                    case 2:
                        openScene(16);
                        break;
                    case 3:
                        openScene(13);
                        break;
                    case 4:
                        openScene(12);
                        break;
                }
                break;
            case 24:
                openScene(10);
                break;
            case 25:
                RoundScene.call();
                // Call and fold close the current scene afterwards; raise and the hint toggle
                // leave it open.
                popScene();
                break;
            case 26:
                RoundScene.raise();
                break;
            case 27:
                RoundScene.fold();
                popScene();
                break;
            case 28:
                RoundScene.toggleHint();
                break;
            case 29:
                GameLogic.showMenu();
                break;
            case 30:
                GameLogic.enterScreen();
                break;
            case 31:
                // Options 1 and 2 end up 1 exactly when options 4 and 5 are non-zero. When both
                // are 0, they are first set to 100, so this case turns all four on.
                setOption(0, 0);
                if((getOption(4) == 0) && (getOption(5) == 0)) {
                    setOption(1, 1);
                    setOption(2, 1);

                    setOption(4, 100);
                    setOption(5, 100);
                } else {
                    if(getOption(4) != 0) {
                        setOption(1, 1);
                    } else {
                        setOption(1, 0);
                    }
                    if(getOption(5) != 0) {
                        setOption(2, 1);
                    } else {
                        setOption(2, 0);
                    }
                }
                if(currentScene() != null) {
                    currentScene().open(0, false);
                }
                break;
            case 32:
                // Sets option 0 to 1 and options 1, 2, 4 and 5 to 0. The current scene then
                // reopens at state 0 to show the new values.
                setOption(0, 1);
                setOption(1, 0);
                setOption(2, 0);
                setOption(4, 0);
                setOption(5, 0);
                if(currentScene() != null) {
                    currentScene().open(0, false);
                }
                break;
            case 33:
                openScene(46);
                break;
            case 34:
                openScene(46);
                break;
            case 35:
                if(currentScene() != null) {
                    currentScene().open(8, true);
                }
                break;
            case 36:
                // Unless scene 46 is already on top, the top scene goes to state 0 without passing
                // the change to its parent, before the PAS activation menu opens.
                if(currentScene().state != 46) {
                    showScene(0, false);
                }
                pas.showActivationMainMenu();
                break;
        }
    }

    /**
     * The stage module gets the key first, and action 8 left unhandled opens scene 17. For stages
     * whose low byte is 1, the result of Menu.handlerKey replaces the module's answer.
     */
    public static boolean handleKey(int keyCode, boolean isRepeat, boolean fresh) {
        boolean handled;
        handled = false;
        switch(getStage() & 0x0f00) {
            case 0x100:
                handled = GameScreen2.handleKey(keyCode);
                break;
            case 0x200:
                handled = RoundScene.handleKey(keyCode);
                break;
            case 0x300:
                handled = GameLogic.handleKey(keyCode);
                break;
            case 0x400:
                handled = GameScreen.handleKey(keyCode);
                break;
            case 0xd00:
                handled = GameScene.handleKey(keyCode);
                break;
        }
        if(!handled && keyCode == 8) {
            handled = true;
            openScene(17);
        }
        switch(getStage() & 0xff) {
            case 1:
                handled = Menu.handlerKey(keyCode, fresh);
                break;
        }
        return handled;
    }

    public static boolean keyReleaseHandled() {
        return false;
    }

    public static void paintForeground(Graphics g) {
        // This switch compares the whole stage with 1, so stage 0x101 skips the overlay and paints
        // only through GameScreen2.
        switch(getStage()) {
            case 1:
                Menu.handlerPaintOver(g);
                break;
        }
        switch(getStage() & 0x0f00) {
            case 0x100:
                GameScreen2.paint(g);
                break;
            case 0x200:
                RoundScene.paintState(g);
                break;
            case 0x300:
                GameLogic.paintState(g);
                break;
            case 0x400:
                GameScreen.draw(g);
                break;
            case 0xd00:
                GameScene.paint(g);
                break;
        }
    }

    /**
     * Fading out (direction > 0) lasts 0 steps and plays sound 3; fading back in lasts 10 steps.
     */
    public static int transitionLength(int mode, int direction) {
        int length = 0;
        if(direction > 0) {
            length = 0;
            Utils.playSound(3);
        } else {
            length = 10;
        }
        return length;
    }

    /**
     * While paused, the whole screen is black. A fade-out covers the screen in black. A fade-in
     * draws grey bars from top and bottom: step 10 gives white bars, each half the screen high;
     * step 5 on a 320 px screen gives bars of colour 127 on each channel, 80 px high. The
     * background and, for three modes, a module painter are drawn after the bars.
     */
    public static void paintFade(Graphics g, int mode, int step, int direction) {
        if(paused) {
            g.setColor(0);
            g.fillRect(0, 0, Utils.screenWidth, Utils.screenHeight);
            return;
        }
        switch(mode) {
            case 334: {
                if(direction > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, Utils.screenWidth, Utils.screenHeight);
                } else {
                    int v = (step * 255) / 10;
                    g.setColor((v << 16) + (v << 8) + v);
                    if(step > 0) {
                        int h = (step == 0) ? 0 : Utils.screenHeight / 2 * step / 10;
                        g.fillRect(0, 0, Utils.screenWidth, h);
                        g.fillRect(0, Utils.screenHeight - h, Utils.screenWidth, h);
                    }
                }
                Utils.resetClip(g);
                paintBackground(g);
                GameScreen2.paintCurrentSlots(g);
            }
            return;
            case 667: {
                if(direction > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, Utils.screenWidth, Utils.screenHeight);
                } else {
                    int v = (step * 255) / 10;
                    g.setColor((v << 16) + (v << 8) + v);
                    if(step > 0) {
                        int h = (step == 0) ? 0 : Utils.screenHeight / 2 * step / 10;
                        g.fillRect(0, 0, Utils.screenWidth, h);
                        g.fillRect(0, Utils.screenHeight - h, Utils.screenWidth, h);
                    }
                }
                Utils.resetClip(g);
                paintBackground(g);
                GameLogic.paintGame(g);
            }
            return;
            case 778: {
                if(direction > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, Utils.screenWidth, Utils.screenHeight);
                } else {
                    int v = (step * 255) / 10;
                    g.setColor((v << 16) + (v << 8) + v);
                    if(step > 0) {
                        int h = (step == 0) ? 0 : Utils.screenHeight / 2 * step / 10;
                        g.fillRect(0, 0, Utils.screenWidth, h);
                        g.fillRect(0, Utils.screenHeight - h, Utils.screenWidth, h);
                    }
                }
                Utils.resetClip(g);
                paintBackground(g);
                GameScreen.drawOverlay(g);
            }
            return;
            default: {
                if(direction > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, Utils.screenWidth, Utils.screenHeight);
                } else {
                    int v = (step * 255) / 10;
                    g.setColor((v << 16) + (v << 8) + v);
                    if(step > 0) {
                        int h = (step == 0) ? 0 : Utils.screenHeight / 2 * step / 10;
                        g.fillRect(0, 0, Utils.screenWidth, h);
                        g.fillRect(0, Utils.screenHeight - h, Utils.screenWidth, h);
                    }
                }
                Utils.resetClip(g);
                paintBackground(g);
            }
            break;
        }
    }

    public static void paintMenu(Graphics g) {
        if(inited) {
            paintScene(g);
            // The scene is painted first and then covered by fillArea, so the pause text sits over
            // the frozen game.
            Utils.fillArea(g, 0, 0, Utils.screenWidth, Utils.screenHeight);

            int lineY;
            if(headerLines != null) {
                // Header lines end at the vertical middle: 2 lines of 20 px on a 320 px screen
                // start at y 120. Footer lines start at the middle.
                lineY = ((Utils.lineHeight(5) * headerLines.length) * -1) + ((Utils.screenHeight / 2));

                for(int i = 0; i < headerLines.length; i++) {
                    Utils.drawText(g, Utils.screenWidth / 2, lineY, headerLines[i], 5, 17, 1, 16777215, 0);
                    lineY += Utils.lineHeight(5);
                }
            }
            if(footerLines != null) {
                lineY = Utils.screenHeight / 2;

                for(int i = 0; i < footerLines.length; i++) {
                    Utils.drawText(g, Utils.screenWidth / 2, lineY, footerLines[i], 1, 17, 1, 16777215, 0);
                    lineY += Utils.lineHeight(1);
                }
            }
        }
    }

    /**
     * The bar is two thirds of the width, centred, and fills by percentage: on a 240 px screen it
     * is 160 px wide from x 40, and progress 50 fills 80 px. Its outline sits 2 px outside the 8
     * px fill.
     */
    public static void paintLoading(Graphics g, int mode, int progress) {
        int filled;
        int y;
        int barLength = Utils.screenWidth * 2 / 3;
        int x = (Utils.screenWidth - barLength) / 2;
        y = (Utils.screenHeight * 2) / 3 - 8;
        filled = barLength * progress / 100;
        switch(mode) {
            case 0:
                Utils.fillBackground(g, 16777215);
                // In mode 0, nothing but the white fill is drawn until inited is set, and then the
                // splash is shown above the bar.
                if(inited) {
                    g.drawImage(getSplash(), Utils.screenWidth / 2, Utils.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    g.setColor(Utils.blendColor(16777215, 6916527, progress));
                    if(statusLines != null) {
                        for(int i = 0; i < statusLines.length; i++) {
                            Utils.drawText(g, Utils.screenWidth / 2, y, statusLines[i], 0, 17, 0, g.getColor(), g.getColor());
                            y += Utils.lineHeight(0);
                        }
                    }
                    y += 8;
                    g.drawRect(x - 2, y - 2, barLength + 3, 11);
                    g.fillRect(x, y, filled, 8);
                    break;
                }
                break;
            case 2:
                Menu.handlerPaintFront(g);
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, Utils.screenWidth, Utils.screenHeight);
                g.setColor(Utils.blendColor(16777215, 6916527, progress));
                if(statusLines != null) {
                    for(int i = 0; i < statusLines.length; i++) {
                        Utils.drawText(g, Utils.screenWidth / 2, y, statusLines[i], 0, 17, 0, g.getColor(), g.getColor());
                        y += Utils.lineHeight(0);
                    }
                }
                y += 8;
                g.drawRect(x - 2, y - 2, barLength + 3, 11);
                g.fillRect(x, y, filled, 8);
                break;
        }
    }

    /**
     * getEntryCode(1) needs converted key rows. The pause key's name goes into the variables
     * table, and formatText fills it into string 274.
     */
    public static void loadLabels() {
        headerLines = Utils.wrapText(Utils.getString(273), Utils.getFont(5), Utils.screenWidth);
        variables.put("pause_key", Utils.getString(getEntryCode(1)));
        footerLines = Utils.wrapText(Utils.formatText(Utils.getString(274), variables), Utils.getFont(1), Utils.screenWidth);
        statusLines = Utils.wrapText(Utils.getString(267), Utils.getFont(0), Utils.screenWidth);
    }

    public static void paintBackground(Graphics g) {
        // Seeding from the time in tenths of a second keeps the pattern the same for 100 ms, about
        // 5 frames, and then changes it.
        Utils.seedRandom(System.currentTimeMillis() / 100);
        int h;
        // Horizontal strips start at random heights; the gap to the next strip is based on the
        // height of the strip just drawn.
        for(int y = Utils.random(Utils.screenHeight / 4); y < Utils.screenHeight; y += Utils.randomRange(h + Utils.screenHeight / 10, Utils.screenHeight / 4)) {
            h = Utils.randomRange(1, Utils.imageHeight(33) * 2);
            int startX = -Utils.random(Utils.imageWidth(33));
            int startY = -Utils.random(Utils.imageHeight(33));
            // Each strip is clipped to its band and tiled with sprite 33 from a random negative
            // offset, so the tiles cover the band from its left edge.
            g.setClip(0, y, Utils.screenWidth, h);
            for(int x = startX; x < Utils.screenWidth; x += Utils.imageWidth(33)) {
                for(int py = startY; py < y + h; py += Utils.imageHeight(33)) {
                    Utils.drawSprite(g, x, py, 33);
                }
            }
        }
        Utils.resetClip(g);
    }

    /**
     * After a tilt trigger, the stage resets only once more than 120 ticks (6 frames) have passed
     * since Puck.lastHitTick. Each frame in which Puck.isMajorityMoving reports true refreshes that
     * tick and delays the reset.
     */
    public static void checkTiltReset(Puck[] pucks, int resetCmd) {
        if(TiltSensor.triggered && ticks - Puck.lastHitTick > 120) {
            TiltSensor.enabled = false;
            setStage(resetCmd);
            return;
        }

        if(Puck.isMajorityMoving(pucks)) {
            Puck.lastHitTick = ticks;
        }
    }

    /**
     * Offsets divide the result of Utils.sin by 65536, reading it as 16.16 fixed point. A value
     * of 65536 with sprite height 64 gives an 8 px offset. The sprite 45 frame changes every 100
     * ticks (5 frames).
     */
    public static void paintIntro(Graphics g) {
        // Option 9 set to 1 draws sprites 46 and 47 centred. Otherwise option 8 set to 1 draws
        // only sprite 45. With neither, all three are drawn, at one quarter, one quarter and three
        // quarters of the width.
        if(getOption(9) == 1) {
            Utils.drawSprite(g, Utils.screenWidth / 2, Utils.screenHeight / 2 + ((Utils.sin(ticks / 2) * Utils.imageHeight(46) / 8) / 65536), 46);
            // Sprite 47 uses different rates on x and y, 2/3 and 5/4 of ticks, so it traces a
            // curve instead of bobbing along one line.
            Utils.drawSprite(g, Utils.screenWidth / 2 + ((Utils.sin((ticks * 2) / 3) * Utils.imageHeight(47) / 3) / 65536), Utils.screenHeight / 2 + ((Utils.sin((ticks * 5) / 4) * Utils.imageHeight(47) / 3) / 65536), 47);
            return;
        }
        if(getOption(8) == 1) {
            Utils.drawSprite(g, Utils.screenWidth / 2, Utils.screenHeight / 2 + ((Utils.sin(ticks / 3) * Utils.imageHeight(45) / 2) / 65536), 45, (ticks / 100) % 3);
            return;
        }
        Utils.drawSprite(g, Utils.screenWidth / 4, Utils.screenHeight / 2 + ((Utils.sin(ticks / 2) * Utils.imageHeight(46) / 8) / 65536), 46);
        Utils.drawSprite(g, Utils.screenWidth / 4 + ((Utils.sin((ticks * 2) / 3) * Utils.imageHeight(47) / 3) / 65536), Utils.screenHeight / 2 + ((Utils.sin((ticks * 5) / 4) * Utils.imageHeight(47) / 3) / 65536), 47);
        Utils.drawSprite(g, (Utils.screenWidth * 3) / 4, Utils.screenHeight / 2 + ((Utils.sin(ticks / 3) * Utils.imageHeight(45) / 2) / 65536), 45, (ticks / 100) % 3);
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runnable lets one thread drive both phases of run(): the startup pass while enabledLevel is
 * below 1, and the per-frame loop afterwards. Most state is static, so a second instance shares
 * state, player, monsters, the inventories and the key tables with the first.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Two texts: entry 0 is shown by the first help item of the title menu and entry 1 by the
     * second, and processKey wraps them with wrapText at screenWidth - 20 pixels. The array is
     * final but its entries are not, which is what lets the constructor replace entry 0 on device
     * type 1.
     */
    static final String[] helpTexts;
    /**
     * Chosen in the constructor by deviceType. Its length bounds the wrap-around of the title
     * cursor in processKey, and the pixel width of entry 0 sizes the text slot between the two
     * arrows in paint.
     */
    static String[] mainMenuItems;
    /**
     * Entries of the in-game pause dialog (state 11). processKey sizes dialogWidth from their
     * widths and dialogHeight from their count, and drawMenu lists them lineHeight apart.
     */
    static String[] pauseMenuItems;
    /**
     * Measured by showResultMessage(3) to size the message box of state 28.
     */
    static final String boxFullMessage = "箱子已满！";

    /**
     * Both arrays get the entry count read from the first two bytes of /spr.spr, and
     * parseSpriteTable then fills them from the '|' separated text of /spr.sps.
     */
    public static String[] spriteNames;
    public static String[] spriteFiles;

    /**
     * Current screen of the state machine, shared by run(), processKey and paint. Values used
     * here: 1 splash, 2 title, 3 help text, 4 title menu, 6 (STATE_MAP) play, 8 conversation, 9
     * (STATE_LOADING) loading bar, 11 pause menu, 13 defeat, 15 game menu, 16 role sheet, 17
     * equipment, 18 equipment info, 19 goods, 20 goods info, 21 task, 22 and 23 shops, 24 sell and
     * 25 buy confirmation, 26 to 28 short messages, 29 saving, 30 victory.
     */
    static byte state;
    /**
     * Held-direction flag. processKey sets it in state 6 from the right key or keypad 6,
     * handleInput reads it each tick, and any keyReleased clears it together with the other held
     * flags.
     */
    boolean rightPressed;

    static final Font font;

    /**
     * Thread started by the no-argument constructor. The frame loop in run() keeps going while
     * this is non-null, so stopThread ends it by clearing the field; volatile makes that write
     * visible to the looping thread.
     */
    private volatile Thread worker;

    /**
     * Minimum length of one frame in milliseconds. run() yields until this much time has passed
     * since the frame began, so 80 caps the loop at 12.5 frames per second.
     */
    public static int frameDelay;

    /**
     * Sheet that loadSpriteTables and parseSpriteTable read from. loadLevel points it at the m.pak
     * sheet and unloadLevel clears it.
     */
    static SpriteSheet sheet;
    /**
     * Used by parseSpriteTable when sheet is null or holds no string at the requested path.
     */
    static SpriteSheet fallbackSheet;

    /**
     * Shown centred on white in state 1. It is logo.png from the constructor, replaced by sp.png
     * on the tenth tick, and dropped by initMainMenu.
     */
    static Image splashImage;
    /**
     * Two strips of 16-pixel-high frames drawn left and right of the selected title menu entry;
     * paint picks the frame with frameCounter % 4.
     */
    static Image[] arrowImages;

    /**
     * Image that drawTiledFrame cuts into a 3 x 3 grid of cells for dialog borders; it is loaded
     * on the fifth tick of the splash state.
     */
    static Image boxFrameImage;

    // Sound on (1) or off (0), kept in the "SND" record store
    static byte soundOn;

    public byte phase;
    /**
     * Raw bytes decompressed from /spr.spr. The first two bytes hold the big-endian record count
     * that loadSpriteTables reads.
     */
    public static byte[] spriteData;

    byte sceneCode;
    int speed;

    boolean firstFrame;
    /**
     * Ticks counted by run(), one per frame. Many screens reset it when they open, so splash
     * loading, the title animation, blinking cursors, the delay after defeat and the scrolling of
     * info text all time themselves from the moment their state began.
     */
    int frameCounter;
    /**
     * Cursor shared by the title menu (state 4) and the pause menu (state 11); each of those
     * screens resets it when it opens.
     */
    int menuIndex;

    /**
     * 0xFFFF00. Used with redColour as the fill and outline colours passed to drawText.
     */
    static final int yellowColour = 16776960;
    static final int redColour = 16711680;

    /**
     * Index of the current map. It selects the row of firstExitTiles, secondExitTiles and mapLinks
     * and the pair of arrivalCells entries. It also forms the file names /<mapId>.pak, .map and
     * .png that loadLevel reads.
     */
    public int mapId;
    /**
     * Per map, the (column, row) tiles of the first exit. loadLevel turns each into column + row *
     * mapCols in exitTileIndexes[0], and moveHero compares the tile under the player against those
     * numbers. Example: with mapCols 20, map 0's tile (9, 2) becomes 49.
     */
    public int[][][] firstExitTiles;
    /**
     * Second exit of each map, handled like firstExitTiles but stored in exitTileIndexes[1]. A map
     * without a second exit has the single entry (-1, -1), which gives the negative index -1 -
     * mapCols.
     */
    public int[][][] secondExitTiles;
    /**
     * mapLinks[mapId][layer] is the map reached through exit layer 0 or 1, and -1 stands where a
     * map has no such exit. Map 1, for example, leads back to map 0 through its first exit and on
     * to map 2 through its second.
     */
    public int[][] mapLinks;
    /**
     * Destination cell for leaving map m through layer k, stored at index m * 2 + k. The (-1, -1)
     * entries at indexes 1 and 7 sit exactly where mapLinks holds -1.
     */
    public int[][] arrivalCells;
    /**
     * Facing given to the player on arrival, indexed like arrivalCells; moveHero copies the chosen
     * value into arrivalFacing.
     */
    public byte[] arrivalFacings;
    public int[] cellSize;

    /**
     * Facing passed to player.setFacing once loadLevel has placed the view; moveHero sets it
     * before changing maps.
     */
    public byte arrivalFacing;

    /**
     * Key code after mapKeyCode, stored by keyPressed and consumed by processKey on the next tick.
     * Several processKey branches overwrite it with normalizeKey's result before testing it.
     */
    public int lastKey;
    /**
     * Created by loadMusic as a looping MIDI player. The music methods catch their own exceptions,
     * so a failed load leaves this null without stopping the game.
     */
    public Player musicPlayer;

    /**
     * 0, 1 or 2, picked from the screen height the constructor sees; 1 also switches on the key
     * translation in mapKeyCode. Code throughout checks for 3 to pick the menu layout without a
     * sound entry.
     */
    public static int deviceType;

    /**
     * Parallel tables: mapKeyCode finds a code in keyCodes and returns keyMapped at the same
     * index.
     */
    public static final byte[] keyCodes;
    public static final byte[] keyMapped;

    /**
     * 36 reserve equipment slots, each holding an equipTable row plus 1, or 0 when empty. The
     * equipment panel and the equipment shop show them through equipWindow.
     */
    public static byte[] spareEquips;
    /**
     * 36 goods slots using the same row-plus-1 encoding against goodsTable; the goods panel and
     * the goods shop show them through goodsWindow.
     */
    public static byte[] goods;
    public static byte[] skillSlots;

    public boolean canAct;
    /**
     * Vertical text offset in pixels used by drawPanel. The help screen moves it 2 pixels per
     * paint until the end of the text is reached, and item info panels move it by scrollSpeed
     * every other tick. showItemInfo and the help entries reset it to 0.
     */
    public int scrollOffset;
    /**
     * Step added to scrollOffset in item info panels; it is negative, so the text moves up.
     */
    public int scrollSpeed;

    /**
     * Frame handshake: the frame loop calls repaint(), spins until paint() sets this to 1, then
     * clears it. showNotify and hideNotify also set it, so the loop is not left waiting while the
     * canvas is not being painted.
     */
    public static volatile int paintedFlag;

    /**
     * While false, the frame loop keeps spinning without ticking or painting.
     */
    boolean active;
    /**
     * True until the first loadLevel finishes. While set, a new game gets freshly allocated
     * inventories, and the end of loadLevel allocates the equipment, goods and shop windows once
     * before clearing it.
     */
    boolean firstRun;

    /**
     * Twenty strings that every check depends on. loadResources fills them with the decimal text
     * of 20 big-endian ints from the payload. paint() then runs decodeString over one entry per
     * startup frame, and each check hashes one decoded entry.
     */
    private static String[] encodedStrings;
    /**
     * Length of one startup frame in milliseconds. It is also the amount added to keyOffset per
     * shown frame, so with bufferLimit 2048 the startup loop runs 32 shown frames.
     */
    private int blockLength;
    private long bufferLimit;
    /**
     * Counter of the startup loop, which every check also subtracts from its hash. It starts at 0
     * in GameCanvas(MIDlet) and grows in steps of 64 until it reaches bufferLimit, so it ends at
     * exactly 2048.
     */
    private static long keyOffset;
    private byte guardState = 2;
    /**
     * Third word of the SHA-1 state, used by initSha1, processBlock and finishDigest alongside
     * hash0, hash1, hash3 and hash4.
     */
    private int checkValue;
    private int hash3;
    private int guardValue;
    private int guardMask;
    /**
     * Run level. It is 0 during startup and incrementRunLevel raises it to 1 when the startup loop
     * ends. now(), openResource and currentDisplayable return 0 or null below 1, and the first
     * hideNotify at level 1 only raises it to 2.
     */
    private static int enabledLevel;

    // Expected values for the integrity checks at the start of each method
    private static int checkValue0 = -1484669029;
    /**
     * The constants mix int and long. The comparison still works because hashString(...) -
     * keyOffset is a long, so an int constant is widened before comparing.
     */
    private static long checkHashPaint = -1464659359;
    private static int checkHashRefresh = 19526;
    private static long checkHashStart = 554865183;
    private static int checkHashKey = -1327926318;
    private static long guardKey7 = -2120593996;
    private static int checkHashAi = -1906397700;
    private static long checkHashRepaint = 1331176088;
    private static int checkHashLoad = 330786884;
    private static long checkValue11 = 452455366;
    private static int checkHashSetup = 27195529;
    private static int checkHashTick = -1867857405;
    private static int checkValue16 = -1028706450;
    private static long checkValue19 = 3172465;

    /**
     * Builds the game itself; GameCanvas(MIDlet) only runs startup. It sets map tables and
     * defaults, fixes the logical screen size, picks the menus by device type, allocates
     * inventories and loads the logo. It starts the worker thread last, so run() sees every field
     * set above.
     */
    public GameCanvas() {
        phase = 0;
        sceneCode = 2;
        speed = 6;
        firstFrame = true;
        menuIndex = 0;
        firstExitTiles = new int[][][]{{{9, 1}, {9, 2}}, {{8, 1}, {9, 1}}, {{37, 3}, {37, 4}}, {{2, 1}, {3, 1}}};
        secondExitTiles = new int[][][]{{{-1, -1}}, {{25, 30}, {25, 31}}, {{4, 37}, {4, 38}}, {{-1, -1}}};
        mapLinks = new int[][]{{1, -1}, {0, 2}, {1, 3}, {2, -1}};
        arrivalCells = new int[][]{{8, 2}, {-1, -1}, {9, 3}, {35, 3}, {23, 30}, {6, 0}, {4, 34}, {-1, -1}};
        arrivalFacings = new byte[]{2, 2, 2, 3, 3, 4, 1, 2};
        // Seven box positions of the equipment panel, relative to its origin. Entries 0 to 3 are
        // the worn slots and 4 to 6 the three visible reserve entries in equipWindow.
        slotXs = new int[]{68, 21, 67, 114, 45, 74, 103};
        slotYs = new int[]{18, 48, 83, 46, 145, 145, 145};
        // Where drawPanelContent writes the name of the slot under the equipment cursor.
        labelX = 72;
        labelY = 55;
        canAct = true;
        scrollOffset = 0;
        scrollSpeed = -4;
        active = true;
        firstRun = true;

        // Full screen is requested before getHeight() so the height covers the whole display.
        setFullScreenMode(true);
        // Layout always assumes 176 pixels of width. The logical height is replaced for three
        // known reported heights: 182 becomes 204, 144 becomes 208 and 220 stays 220. Any other
        // height is kept as reported, and deviceType then keeps its previous value.
        screenWidth = 176;
        screenHeight = getHeight();
        if (screenHeight == 182) {
            deviceType = 1;
            screenHeight = 204;
        } else if (screenHeight == 144) {
            deviceType = 0;
            screenHeight = 208;
        } else if (screenHeight == 220) {
            deviceType = 2;
            screenHeight = 220;
        }

        if (deviceType == 3) {
            mainMenuItems = new String[]{"新的开始", "旧的回忆", "游戏帮助", "关于游戏", "退出游戏"};
            pauseMenuItems = new String[]{"返回游戏", "保存游戏", "退出游戏"};
        } else if (deviceType == 1) {
            // Device type 1 replaces the first help text with its own version.
            helpTexts[0] = "\n\u6545\u4e8b\u80cc\u666f\uff1a\u968b\u671d\u672b\u5e74\uff0c\u968b\u7080\u5e1d\u7a77\u5962\u6781\u6b32\uff0c\u7fdf\u8ba9\uff0c\u674e\u5bc6\u7387\u9886\u519c\u6c11\u8d77\u4e49\uff0c\u53cd\u5bf9\u66b4\u653f\uff0c\u5404\u8def\u8bf8\u4faf\u4e5f\u7eb7\u7eb7\u8d77\u5175\uff0c\u4e89\u593a\u738b\u6743\u3002\u540c\u65f6\uff0c\u6c5f\u6e56\u4e2d\u4eba\u4e5f\u79ef\u6781\u53c2\u4e0e\u5404\u8bf8\u4faf\u4e4b\u95f4\u7684\u6597\u4e89\uff0c\u5bfb\u627e\u4f20\u8bf4\u4e2d\u6768\u7d20\u6240\u57cb\u4e0b\u7684\u6768\u516c\u5b9d\u85cf\uff0c\u5984\u60f3\u5bfb\u5f97\u90aa\u738b\u820d\u5229\uff0c\u7ec3\u5c31\u7edd\u4e16\u6b66\u529f\uff0c\u79f0\u9738\u6b66\u6797\u3002\u5bc7\u4ef2\u548c\u5f90\u5b50\u96752\u4e2a\u5e74\u8f7b\u5c11\u5e74\uff0c\u4e8e\u65e0\u610f\u4e4b\u4e2d\u7ec3\u5c31\u4e86\u300a\u957f\u751f\u8bc0\u300b\u7684\u7edd\u4e16\u6b66\u529f\uff0c\u4e24\u4eba\u4e5f\u7531\u6b64\u5f00\u59cb\u4e86\u95ef\u8361\u6c5f\u6e56\uff0c\u5e76\u4e14\u53d1\u73b0\u4e86\u5b9d\u85cf\u7684\u79d8\u5bc6\uff0c\u5f00\u59cb\u4e86\u4ed6\u4eec\u7684\u5bfb\u5b9d\u65c5\u7a0b\u3002\n\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\n\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\nOk\u548c5\u952e\uff1a\u780d\u6740\n1\u952e:\u6c14\u69fd\u6ee1\u540e,\u5fc5\u6740\n";
        }
        // The other device types get the menus with the sound entry, which type 3 leaves out.
        if (deviceType != 3) {
            mainMenuItems = new String[]{"新的开始", "旧的回忆", "音乐", "游戏帮助", "关于游戏", "退出游戏"};
            pauseMenuItems = new String[]{"返回游戏", "音乐", "保存游戏", "退出游戏"};
        }

        cellSize = new int[2];
        cellSize[0] = 16;
        cellSize[1] = 14;
        arrivalFacing = 3;

        // Fresh, empty inventories. loadLevel allocates them again for a first new game, and
        // loadRole fills them from a save.
        equipSlots = new byte[4];

        spareEquips = new byte[36];
        goods = new byte[36];
        skillSlots = new byte[12];

        // Logo shown by state 1 until the splash image replaces it on tick 10.
        splashImage = loadImage("/logo.png");

        // State 1 makes the frame loop load the sound setting, the dialog frame and the splash
        // over its first ticks, then open the title menu once the tick count passes 20.
        state = 1;
        // monsters and effects are static, so entries left by an earlier instance are cleared here
        // before the loop can read them.
        for (int i = 0; i < monsters.length; i++) {
            monsters[i] = null;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }

        frameDelay = 80;
        // Started last so run() never sees a half-built object.
        worker = new Thread(this);
        worker.start();

    }

    /**
     * Called when the canvas becomes visible. Music resumes only from the title screen on (state 2
     * or later) and never on device type 3. paintedFlag is set so a frame loop waiting for a paint
     * while the canvas was hidden can continue.
     */
    protected void showNotify() {
        if (checkHashAi != hashString(encodedStrings[8]) - keyOffset) {
            return;
        }

        if (state >= 2
         && deviceType != 3) {
            startMusic();
        }
        paintedFlag = 1;
    }

    /**
     * Called when the canvas is hidden. The first call after startup (enabledLevel 1) only raises
     * enabledLevel to 2. Later calls stop the music, release the frame loop's paint wait and clear
     * all held keys through keyReleased.
     */
    protected void hideNotify() {
        if (checkHashKey != hashString(encodedStrings[4]) - keyOffset) {
            return;
        }

        if (enabledLevel == 1) {
            enabledLevel++;
        } else {
            if (state >= 2
             && deviceType != 3) {
                stopMusic();
            }
            paintedFlag = 1;
            keyReleased(lastKey);
        }
    }

    // Translates device specific key codes; -11 is treated as the right soft key
    public static int mapKeyCode(int keyCode) {
        if (checkHashLoad != hashString(encodedStrings[10]) - keyOffset) {
            return 0;
        }

        // Only device type 1 uses the table. The code is made positive and looked up, so a raw -20
        // becomes 20 and maps to keyMapped[4], which is -5. Codes not in the table fall through
        // with their sign removed.
        if (deviceType == 1) {
            keyCode = Math.abs(keyCode);
            for (int i = 0; i < keyCodes.length; i++) {
                if (keyCode == keyCodes[i]) {
                    return keyMapped[i];
                }
            }
        }
        if (keyCode == -11) {
            return -7;
        }
        return keyCode;
    }

    public void loadMusic() {
        if (checkHashTick != hashString(encodedStrings[14]) - keyOffset) {
            return;
        }

        // getClass() on a String literal gives the String class, which openResource uses to open
        // the absolute path /bg.mid from the jar.
        try {
            String path = "/bg.mid";
            Class resourceClass = path.getClass();

            // realize, an endless loop count (-1) and prefetch are done now, so startMusic only
            // has to call start(). Any failure is swallowed, and musicPlayer keeps whatever was
            // assigned before it.
            musicPlayer = Manager.createPlayer(openResource(resourceClass, path), "audio/midi");
            musicPlayer.realize();
            musicPlayer.setLoopCount(-1);
            musicPlayer.prefetch();
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the looping background music unless soundOn is 0. A null or unprepared player throws
     * inside the try and is ignored.
     */
    public void startMusic() {
        if (checkValue17 != hashString(encodedStrings[17]) - keyOffset) {
            return;
        }

        if (soundOn == 0) {
            return;
        }

        try {
            musicPlayer.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Stops the music unless soundOn is 0. Errors, including a null player, are ignored.
     */
    public void stopMusic() {
        if (checkHashKey != hashString(encodedStrings[4]) - keyOffset) {
            return;
        }

        if (soundOn == 0) {
            return;
        }
        try {
            musicPlayer.stop();
            musicPlayer.realize();
        } catch (Exception ex) {
        }
    }

    /**
     * Frees the player completely and drops the reference; stopThread calls this.
     */
    public void releaseMusic() {
        if (guardKey7 != hashString(encodedStrings[7]) - keyOffset) {
            return;
        }

        if (musicPlayer != null) {
            try {
                // stop() is called only on a playing player. Failures in
                // stop() are ignored, but deallocate() and close() run outside the try.
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }
            } catch (Exception ex) {
            }
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        }
    }

    /**
     * Flips soundOn between 1 and 0 and starts or stops the music to match. The new value is not
     * written to the SND store here; saveSound does that.
     */
    public void toggleSound() {
        if (guardKey7 != hashString(encodedStrings[7]) - keyOffset) {
            return;
        }

        if (soundOn == 0) {
            // soundOn is set before startMusic() because startMusic() returns early while it is
            // 0.
            soundOn = 1;
            startMusic();
        } else {
            // stopMusic() runs before soundOn is cleared because stopMusic() does nothing once
            // it is 0.
            stopMusic();
            soundOn = 0;
        }
    }

    /**
     * Frees the player like releaseMusic, but stops it only when sound is on. Any exception, such
     * as a null player, skips the remaining calls and leaves musicPlayer unchanged.
     */
    public void disposeMusic() {
        if (checkHashPaint != hashString(encodedStrings[1]) - keyOffset) {
            return;
        }

        try {
            if (soundOn == 1) {
                musicPlayer.stop();
            }
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the sound setting: 1 when the SND store is empty or cannot be read, otherwise the
     * first byte of record 1. drawMenu and the title menu index onOffSuffixes with it, so only 0
     * and 1 are usable values.
     */
    public void loadSound() {
        if (checkValue19 != hashString(encodedStrings[19]) - keyOffset) {
            return;
        }

        soundOn = 1;
        try {
            RecordStore store = RecordStore.openRecordStore("SND", true);
            if (store.getNumRecords() > 0) {
                soundOn = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes soundOn as a one-byte record 1 in the SND store, overwriting it when present. The
     * first record added to an empty store gets id 1, which is why loadSound can read record 1.
     */
    public void saveSound() {
        if (checkHashSetup != hashString(encodedStrings[12]) - keyOffset) {
            return;
        }

        byte[] data = new byte[1];
        data[0] = soundOn;
        try {
            RecordStore store = RecordStore.openRecordStore("SND", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes mapId as a single byte into record 1 of the ROLE store, the same record that saveRole
     * writes in full and loadRole reads. The (byte) cast keeps only the low 8 bits.
     */
    public void saveMapId() {
        if (checkHashRefresh != hashString(encodedStrings[2]) - keyOffset) {
            return;
        }

        try {
            RecordStore store = RecordStore.openRecordStore("ROLE", true);
            byte[] data = new byte[1];
            data[0] = (byte)mapId;

            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the first byte of ROLE record 1 into mapId, defaulting to 0 when the store is empty. A
     * printed error leaves mapId at 0 or at the value already read.
     */
    public void loadMapId() {
        if (checkHashRepaint != hashString(encodedStrings[9]) - keyOffset) {
            return;
        }

        mapId = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("ROLE", true);
            if (store.getNumRecords() > 0) {
                mapId = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decompresses /spr.spr from sheet, reads the entry count from its first two bytes and fills
     * spriteNames and spriteFiles from /spr.sps. Example: leading bytes 0x01 0x02 give 1 << 8 | 2
     * = 258 entries. sheet must be set first, as loadLevel does just before calling this.
     */
    public void loadSpriteTables() {
        if (checkValue16 != hashString(encodedStrings[16]) - keyOffset) {
            return;
        }

        spriteData = sheet.decompressFrame("/spr.spr");
        int count = spriteData[0] << 8 | spriteData[1] & 0xff;
        spriteNames = new String[count];
        spriteFiles = new String[count];
        parseSpriteTable("/spr.sps", count, spriteNames, spriteFiles);
    }

    // Splits a '|' separated text into alternating name and value entries
    private void parseSpriteTable(String path, int count, String[] names, String[] values) {
        if (checkHashKey != hashString(encodedStrings[4]) - keyOffset) {
            return;
        }

        // names and values need room for count entries each; a text with more name/value pairs
        // than count runs past their ends.
        String str = null;
        if (sheet != null) {
            str = sheet.getString(path);
        }
        if (str == null) {
            str = fallbackSheet.getString(path);
        }

        int segment = 0;
        int segmentStart = 0;
        // Segments alternate name, value, name, value. For example, "a|1|b|2|" fills names with
        // {"a","b"} and values with {"1","2"}. A segment is stored only when a '|' ends it, so text
        // after the last '|' is dropped.
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '|') {
                if (segment % 2 == 0) {
                    names[segment / 2] = new String(str.substring(segmentStart, i));
                } else {
                    values[segment / 2] = new String(str.substring(segmentStart, i));
                }
                segment++;
                segmentStart = i + 1;
            }
        }
    }

    /**
     * Loads an image from the jar by absolute path. A missing or undecodable file prints its path
     * and returns null, which callers store as is.
     */
    public Image loadImage(String path) {
        if (checkHashStart != hashString(encodedStrings[3]) - keyOffset) {
            return null;
        }

        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            System.out.println("Not find Image " + path);
            return null;
        }
    }

    /**
     * Opens the title screen. It drops the splash, loads the three title layers and the two arrow
     * strips, starts the music, refreshes saveExists and sets state 2. It is reached from the
     * splash after tick 20, from the pause menu's reset entry, and from paint after defeat or
     * victory; frameCounter is reset so the title animation replays each time.
     */
    public void initMainMenu() {
        if (checkHashKey != hashString(encodedStrings[4]) - keyOffset) {
            return;
        }

        frameCounter = 0;
        splashImage = null;
        titleImages = new Image[3];
        // Title layers are /m0.png to /m2.png read from the jar, not from a sheet.
        for (int i = 0; i < titleImages.length; i++) {
            titleImages[i] = loadImage("/m" + i + ".png");
        }
        arrowImages = new Image[2];
        arrowImages[0] = loadImage("/menu0.png");
        arrowImages[1] = loadImage("/menu1.png");

        startMusic();
        checkRoleRecord();
        // state 2 is set last, so the loading branch in run() stops calling initMainMenu().
        state = 2;
        System.out.println("state_main");
    }

    /**
     * Sets saveExists from whether the ROLE store holds any record. An exception leaves it
     * unchanged.
     */
    public void checkRoleRecord() {
        if (checkValue0 != hashString(encodedStrings[0]) - keyOffset) {
            return;
        }

        try {
            RecordStore store = RecordStore.openRecordStore("ROLE", true);
            // saveExists is true whenever the ROLE store holds any record, which is the store
            // written by saveRole().
            if (store.getNumRecords() > 0) {
                saveExists = true;
                System.out.println("haveRecord");
            } else {
                saveExists = false;
                System.out.println("NORecord");
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Draws image with its top-left corner at (x, y), clipped to the image's own bounds, then
     * restores the caller's clip. Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4), the anchor
     * used for most drawing in this class.
     */
    public void drawImageAt(Graphics g, Image image, int x, int y) {
        if (checkValue11 != hashString(encodedStrings[11]) - keyOffset) {
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(x, y, image.getWidth(), image.getHeight());
        g.drawImage(image, x, y, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Two different loops share this method. With enabledLevel below 1 it is the startup pass: it
     * shows frames until keyOffset reaches bufferLimit, raises the run level and calls startApp,
     * and then the thread ends. Otherwise it is the worker's game loop, running input, state
     * logic, panel cleanup and a waited paint every frame until worker is cleared.
     */
    public void run() {
        if (enabledLevel < 1) {
            while (keyOffset < bufferLimit) {
                // Frames are counted only while the canvas is shown; while it is hidden the loop
                // spins without advancing keyOffset.
                if (((Displayable)this).isShown()) {
                    long now = System.currentTimeMillis();
                    // serviceRepaints() makes paint() run now. Each paint in this phase decodes
                    // one encodedStrings entry, so the 32 shown frames cover all 20 entries before
                    // the checks are used.
                    emptyHook();
                    ((Canvas)this).repaint();
                    ((Canvas)this).serviceRepaints();

                    // Sleeps out the rest of the 64 ms frame. Both paths add blockLength, so
                    // keyOffset ends at 2048 whether or not a frame ran late.
                    int elapsed = (int)(System.currentTimeMillis() - now);
                    if (elapsed < blockLength) {
                        try {
                            Thread.sleep(blockLength - elapsed);
                        } catch (Exception ex) {
                        }
                        keyOffset += blockLength;
                        continue;
                    }
                    keyOffset += blockLength;
                }
            }
            // The run level must rise before startApp, because openResource, now() and the game
            // loop all test enabledLevel >= 1.
            incrementRunLevel();
            try {
                startApp();
            } catch (Exception ex) {
            }
        } else {
            // Runs until stopThread clears worker; the test happens once per frame.
            while (worker != null) {
                if (!active) {
                    continue;
                }
                long startTime = System.currentTimeMillis();

                // processKey handles the key pressed since the last tick before the state logic
                // runs, so the key's effect shows in this frame's paint.
                frameCounter++;
                processKey();
                switch (state) {
                    case 1:
                        // Loading is spread over ticks so state 1 keeps painting between steps:
                        // sound setting and music on tick 4, the dialog frame image on tick 5, the
                        // splash image on tick 10, and the title menu once the count passes 20.
                        // initMainMenu changes the state, so it runs once.
                        if (frameCounter == 4) {
                            if (deviceType != 3) {
                                loadSound();
                                loadMusic();
                            }
                        } else if (frameCounter == 5) {
                            boxFrameImage = loadImage("/box1.png");
                        } else if (frameCounter == 10) {
                            splashImage = loadImage("/sp.png");
                        } else if (frameCounter > 20) {
                            frameDelay = 80;
                            initMainMenu();
                            if (deviceType != 3) {
                                startMusic();
                            }
                        }
                        break;
                    case STATE_MAP:
                        // During play, held keys move the player first. Then each visible sprite
                        // that is not hidden has the effects tested against it, enemies of types 1
                        // to 9 take an AI step on even ticks, and every such sprite gets a chance
                        // to land an attack.
                        handleInput();
                        // Entries below monsterCount must be non-null here, since hidden is read
                        // without a null test.
                        for (int i = 0; i < monsterCount; i++) {
                            if (!monsters[i].hidden && overlapsView(monsters[i])) {
                                if (monsters[i].typeId > 0) {
                                    for (int j = 0; j < effectCount; j++) {
                                        if (effects[j] != null) {
                                            effects[j].checkHit(monsters[i]);
                                        }
                                    }
                                }
                                if (monsters[i].typeId != 0
                                 && monsters[i].typeId < 10
                                 && frameCounter % 2 == 0) {
                                    updateEnemy(monsters[i]);
                                }
                                attackTarget(monsters[i]);
                            }
                        }

                        // Finished effects are removed by nulling their slot, which addEffect
                        // later reuses; the others advance one step.
                        for (int i = 0; i < effectCount; i++) {
                            if (effects[i] != null) {
                                if (effects[i].done) {
                                    effects[i] = null;
                                } else {
                                    effects[i].update();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                // releasePanels runs after the state logic, so panels closed during this tick are
                // freed before the paint.
                releasePanels();
                repaint();
                // Waits until paint() has run for this frame, then yields until frameDelay
                // milliseconds have passed since the tick began. Example: if the work and the
                // paint took 30 ms, the loop waits about 50 more at the default 80.
                while (paintedFlag == 0) {
                    Thread.yield();
                }
                paintedFlag = 0;
                while (System.currentTimeMillis() - startTime < frameDelay) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Draws text with a one-pixel outline: four copies in bgColour shifted left, right, up and
     * down, then the text itself in fgColour on top. Anchor 20 puts (x, y) at the text's top-left
     * corner.
     */
    public static void drawText(Graphics g, String text, int x, int y, int bgColour, int fgColour) {
        if (seed15 != hashString(encodedStrings[15]) - keyOffset) {
            return;
        }

        g.setColor(bgColour);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(fgColour);
        g.drawString(text, x, y, 20);
    }

    /**
     * Breaks str into lines no wider than maxWidth pixels of font, also splitting at every
     * newline. A newline is appended first so the last line is always emitted. Returns null when
     * the check fails.
     */
    public static String[] wrapText(String str, int maxWidth) {
        if (checkValue17 != hashString(encodedStrings[17]) - keyOffset) {
            return null;
        }

        int start = 0;
        int lineNo = 0;
        int lineLength = 0;
        int lineCount = 0;
        Vector vector = new Vector();
        str = new StringBuffer().append(str).append('\n').toString();
        // Widths accumulate character by character. When the total reaches maxWidth, the line ends
        // before the current character, which then starts the next line. Example with 12-pixel
        // characters and maxWidth 100: eight characters reach 96 and the ninth makes 108, so the
        // line keeps eight characters and the ninth begins the next line. A leading or doubled
        // newline yields an empty line.
        for (int i = 0; i < str.length(); i++) {
            lineLength += font.charWidth(str.charAt(i));
            if (lineLength >= maxWidth || str.charAt(i) == '\n') {
                vector.addElement(new String(str.substring(start, i)));
                start = i;
                if (str.charAt(i) == '\n') {
                    start++;
                }
                lineCount++;
                lineLength = str.charAt(i) == '\n' ? 0 : font.charWidth(str.charAt(i));
            }
        }
        String[] strArray = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            strArray[i] = (String)vector.elementAt(i);
        }
        return strArray;
    }

    static final int[][] equipTable;
    static final int[][] goodsTable;
    /**
     * 22 while the goods shop is open, 23 for the equipment shop, and 0 after releasePanels closes
     * it. confirmChoice, showItemInfo and drawPanelContent branch on it.
     */
    static byte shopType;
    /**
     * Tile column and row where loadLevel positions the view and the player. New game, portals and
     * moveHero set it, and loadRole replaces it from a save.
     */
    public int[] startCell;
    /**
     * Equipment panel cursor: 0 to 3 are the worn slots, and 4 or more means the reserve list. In
     * the list, equipListCursor (0 to 35) is the absolute spareEquips index and equipListTop the
     * first of the three entries shown.
     */
    public static int equipCursor;
    public static int equipListCursor;
    public static int equipListTop;
    /**
     * goodsTop is the first visible row of the 3-column goods grid and goodsCursor the absolute
     * goods index, so goodsCursor - goodsTop * 3 is the cell in goodsWindow.
     */
    public static int goodsTop;
    public static int goodsCursor;
    /**
     * Selected option in the two-option dialogs: 0 is the action (use, unequip, buy or sell) and 1
     * is cancel. Left sets 0 and right sets 1.
     */
    public static int choice;
    /**
     * Cursor (an absolute index) and first visible row of the bag pane and of the catalogue pane
     * in a shop. Both panes are two columns wide, so cursor - top * 2 is the cell within the
     * six-entry window.
     */
    public static int bagCursor;
    public static int bagTop;
    public static int shopCursor;
    public static int shopTop;
    /**
     * Where the last portal item opened a portal: the map stored as mapId + 1, so 0 means none,
     * plus the tile. Taking that portal from map 0 goes back there and resets portalMap to 0.
     */
    public int portalMap;
    public int portalX;
    public int portalY;

    /**
     * Payload bytes. loadResources replaces them with the decrypted result of loadPayload and
     * clears the field once the strings and the logo are extracted.
     */
    private static byte[] data;
    /**
     * Owner MIDlet. It is used for the Display, for notifyDestroyed when the startup data cannot
     * be read, and cast to iApp in startApp.
     */
    private static MIDlet midlet;
    /**
     * Image decoded from the payload bytes after the first 80; paint() centres it during startup.
     */
    private Image logo;
    /**
     * Value the first payload byte must have for decryptPayload to accept the payload.
     */
    private byte marker = 2;
    /**
     * RC4 state: the 256-byte permutation plus the two indexes that carry over between rc4Crypt
     * calls.
     */
    private final byte[] sbox = new byte[256];
    private int sboxI;
    private int sboxJ;
    private int hash0;
    private int hash1;
    private int hash4;
    /**
     * Count of message bits already compressed; processBlock adds 512 for each 64-byte block.
     */
    private long byteCount;
    /**
     * Bytes waiting in block for the next 64-byte block, 0 to 63.
     */
    private int bufferedCount;
    private byte[] block;
    /**
     * SHA-1 message schedule of 80 words, reused for every block.
     */
    private int[] schedule;

    // Expected hashes of the decoded integrity strings
    private static int checkValue2 = 19526;
    private static long checkValue13 = 2075496678;

    /**
     * Carries out the action confirmed in a two-option dialog. Each case reads the item under the
     * cursor that opened the dialog, updates inventories and gold, refreshes the visible window,
     * and moves on to a panel or a message.
     */
    public void confirmChoice() {
        if (checkValue0 != hashString(encodedStrings[0]) - keyOffset) {
            return;
        }

        switch (state) {
        case 18:
            // choice of 0 confirms the action; any other value backs out without changes.
            if (choice == 0) {
                boolean moved = false;

                // Indices 0 to 3 are equipped slots in equipSlots; higher selections are reserve
                // items, offset by equipListTop.
                if (equipCursor < 4) {
                    moved = stashEquipped(equipCursor);
                } else {
                    moved = equipItem(equipListCursor - equipListTop);
                }

                if ( !moved) {
                    showResultMessage(2);
                } else {
                    state = 17;
                }
            } else {
                state = 17;
            }

            break;

        case 20:
            if (choice == 0) {
                // Item ids are 1-based and 0 marks an empty slot, so table lookups use id - 1.
                // Subtracting goodsTop * 3 makes the goods index page-relative.
                useGoods(goodsWindow[goodsCursor - (goodsTop * 3)] - 1);
                goods[goodsCursor] = 0;
                copyGoodsWindow(goodsTop * 3);
            }

            state = 19;

            break;

        case 24:
            if (choice == 0) {
                if (shopType == 22) {
                    player.gold += goodsTable[goods[bagCursor] - 1][5] / 2;
                    goods[bagCursor] = 0;
                    copyGoodsWindow(bagTop * 2);
                } else if (shopType == 23) {
                    player.gold += equipTable[spareEquips[bagCursor] - 1][5] / 2;
                    spareEquips[bagCursor] = 0;
                    copyEquipWindow(bagTop * 2);
                }
            }

            state = returnState;

            break;

        case 25:
            if (choice == 0) {
                int result = 0;
                boolean found = false;

                if (shopType == 22) {
                    int slot = 0;

                    // Buys into the first empty slot. result = 1 means too little gold, 2 no empty
                    // slot; a slot found with too little gold still counts as found.
                    do {
                        if (slot >= goods.length) {
                            break;
                        }

                        if (goods[slot] == 0) {
                            if (player.gold >= goodsTable[(shopWindow[shopCursor - (shopTop * 2)] - 1)][5]) {
                                goods[slot] = shopWindow[shopCursor - (shopTop * 2)];
                                player.gold -= goodsTable[(shopWindow[shopCursor - (shopTop * 2)] - 1)][5];
                            } else {
                                result = 1;
                            }

                            found = true;

                            break;
                        }

                        ++slot;
                    } while (true);

                    if (found) {
                        copyGoodsWindow(bagTop * 2);
                    } else {
                        result = 2;
                    }
                } else

                if (shopType == 23) {
                    int slot = 0;

                    do {
                        if (slot >= spareEquips.length) {
                            break;
                        }

                        if (spareEquips[slot] == 0) {
                            if (player.gold >= equipTable[(shopWindow[shopCursor - (shopTop * 2)] - 1)][5]) {
                                spareEquips[slot] = shopWindow[shopCursor - (shopTop * 2)];
                                player.gold -= equipTable[(shopWindow[shopCursor - (shopTop * 2)] - 1)][5];
                            } else {
                                result = 1;
                            }

                            found = true;

                            break;
                        }

                        ++slot;
                    } while (true);

                    if (found) {
                        copyEquipWindow(bagTop * 2);
                    } else {
                        result = 2;
                    }
                }

                if (result == 1) {
                    showResultMessage(1);
                } else

                if (result == 2) {
                    showResultMessage(3);
                } else {
                    state = returnState;
                }
            } else {
                state = returnState;
            }

            break;

        default:
            break;
        }
    }

    public boolean stashEquipped(int i) {
        if (checkValue19 != hashString(encodedStrings[19]) - keyOffset) {
            return false;
        }
        int slot = 0;
        boolean found = false;

        do {
            if (slot >= spareEquips.length) {
                break;
            }

            if (spareEquips[slot] == 0) {
                spareEquips[slot] = equipSlots[i];

                if (i == 1) {
                    player.weaponType = 0;
                }

                found = true;

                break;
            }

            ++slot;
        } while (true);

        if (found) {
            applyStats(equipSlots[i] - 1, -1);
            equipSlots[i] = 0;

            copyEquipWindow(equipListTop);
            return true;
        }

        return false;
    }

    public boolean equipItem(int i) {
        int r1 = 0;

        if (checkValue13 != hashString(encodedStrings[13]) - keyOffset) {
            return false;
        }

        // Column 0 is the item type and also the equipSlots index it equips into; column 6 is the
        // required level.
        int type = equipTable[(equipWindow[i] - 1)][0];

        if (player.level >= equipTable[(equipWindow[i] - 1)][6]) {
            if (equipSlots[type] == 0) {
                equipSlots[type] = equipWindow[i];
                spareEquips[equipListCursor] = 0;

                applyStats(equipSlots[type] - 1, 1);
            } else {
                byte equipped = equipSlots[type];

                applyStats(equipSlots[type] - 1, -1);
                equipSlots[type] = equipWindow[i];
                spareEquips[equipListCursor] = equipped;

                applyStats(equipSlots[type] - 1, 1);
            }

            if (type == 1) {
                if ((equipSlots[type] - 1) >= 5 && (equipSlots[type] - 1) <= 7) {
                    player.weaponType = equipSlots[type] - 1 - 4;
                }
            }

            copyEquipWindow(equipListTop);
            r1 = 1;
        }

        return r1 == 1;
    }

    public void applyStats(int i, int sign) {
        if (checkValue11 != hashString(encodedStrings[11]) - keyOffset) {
            return;
        }

        switch (equipTable[i][0]) {
        case 0:
        case 2:
        case 3:
            player.maxEnergy += sign * equipTable[i][1];
            player.defense += sign * equipTable[i][3];
            player.maxHealthBar += sign * equipTable[i][4];

            break;

        case 1:
            player.attack += sign * equipTable[i][2];

            break;

        default:
            break;
        }
    }

    public void useGoods(int i) {
        if (checkValue11 != hashString(encodedStrings[11]) - keyOffset) {
            return;
        }

        // Type 0 restores energy from column 1, type 1 health from column 4, type 3 places sprite
        // 17; other types do nothing, yet the caller still removes the item.
        switch (goodsTable[i][0]) {
        case 0:
            restoreEnergy(goodsTable[i][1]);

            break;

        case 1:
            restoreHealth(goodsTable[i][4]);

            break;

        case 3:
            // Pixel position to tile; if none of the four tiles is walkable, nothing is placed and
            // portalX and portalY keep their values.
            int x = player.posX / tileWidth;
            int y = player.posY / tileHeight;

            // Place the sprite on the first free tile two cells away
            if (isWalkable(x, y - 2)) {
                addSprite(17, 1, x, y - 2);
                portalX = x;
                portalY = y - 2;
                portalMap = mapId + 1;
            } else if (isWalkable(x, y + 2)) {
                addSprite(17, 1, x, y + 2);
                portalX = x;
                portalY = y + 2;
                portalMap = mapId + 1;
            } else if (isWalkable(x - 2, y)) {
                addSprite(17, 1, x - 2, y);
                portalX = x - 2;
                portalY = y;
                portalMap = mapId + 1;
            } else if (isWalkable(x + 2, y)) {
                addSprite(17, 1, x + 2, y);
                portalX = x + 2;
                portalY = y;
                portalMap = mapId + 1;
            }

            break;

        default:
            break;
        }
    }

    public void restoreEnergy(int i) {
        if (checkValue11 != hashString(encodedStrings[11]) - keyOffset) {
            return;
        }

        player.energy += i;

        if (player.energy > player.maxEnergy) {
            player.energy = player.maxEnergy;
        }
    }

    public void restoreHealth(int i) {
        if (checkHashLoad != hashString(encodedStrings[10]) - keyOffset) {
            return;
        }

        player.health += i;

        if (player.health > player.maxHealthBar) {
            player.health = player.maxHealthBar;
        }
    }

    public boolean addGoods(byte b) {
        if (checkHashRepaint != hashString(encodedStrings[9]) - keyOffset) {
            return false;
        }
        int i = 0;

        do {
            // Returns false when the goods box is full.
            if (i >= goods.length) {
                return false;
            }

            if (goods[i] == 0) {
                goods[i] = b;

                return true;
            }

            ++i;
        } while (true);
    }

    /**
     * When every slot is taken the item is dropped without notice.
     */
    public void addSpareEquip(byte b) {
        if (checkValue17 != hashString(encodedStrings[17]) - keyOffset) {
            return;
        }
        int i = 0;

        do {
            if (i >= spareEquips.length) {
                break;
            }

            if (spareEquips[i] == 0) {
                spareEquips[i] = b;

                break;
            }

            ++i;
        } while (true);
    }

    public int calcUpgradeCost(int lv) {
        if (checkHashTick != hashString(encodedStrings[14]) - keyOffset) {
            return 0;
        }

        if (lv <= 10) {
            return (lv + 1) * 20;
        } else

        if (lv <= 100) {
            return player.exp + (player.exp * (lv - ((lv / 10) * 10)) / 100);
        }

        return player.exp;
    }

    public boolean upgradeLevel(int i) {
        if (checkValue2 != hashString(encodedStrings[2]) - keyOffset) {
            return false;
        }
        int expNeeded = calcUpgradeCost(player.level);

        if (player.exp < expNeeded) {
            return false;
        }

        ++player.level;
        byte[] equippedIds = new byte[4];

        // Take equipment bonuses off while the base stats grow
        for (int k = 0; k < 4; k++) {
            equippedIds[k] = equipSlots[k];

            if (equipSlots[k] > 0) {
                applyStats(equipSlots[k] - 1, -1);
            }
        }

        if (i <= 100) {
            player.maxEnergy += 2;
            player.maxHealthBar++;
            player.attack++;
            player.defense++;

            if (player.maxEnergy > 200) {
                player.maxEnergy = 200;
            }

            if (player.maxHealthBar > 200) {
                player.maxHealthBar = 200;
            }

            if (player.attack > 150) {
                player.attack = 150;
            }

            if (player.defense > 100) {
                player.defense = 100;
            }

            player.energy = player.maxEnergy;
            player.health = player.maxHealthBar;
        }

        for (int m = 0; m < 4; m++) {
            if (equippedIds[m] > 0) {
                applyStats(equippedIds[m] - 1, 1);
            }
        }

        return true;
    }

    // RC4 key schedule
    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            sbox[i] = (byte)i;
        }

        int ki = 0;

        for (int i = 0; i < 256; i++) {
            ki = (ki + sbox[i] + key[i % key.length]) & 0xff;
            byte tmp = sbox[i];
            sbox[i] = sbox[ki];
            sbox[ki] = tmp;
        }

        sboxI = 0;
        sboxJ = 0;
    }

    private final static int hashString(String s) {
        byte[] b = s.getBytes();
        int v = 147;

        try {
            int i = b.length;
            while (i > 0)
                v = (v * 147) ^ (b[--i]);
        } catch (Exception ex) {}

        return v;
    }

    public static long now() {
        if (enabledLevel >= 1) {
            return System.currentTimeMillis();
        }

        return 0;
    }

    public static InputStream openResource(Class c, String resource) {
        if (enabledLevel >= 1) {
            if (c != null) {
                return c.getResourceAsStream(resource);
            } else {
                if ( !resource.startsWith("/")) {
                    resource = "/" + resource;
                }

                return "".getClass().getResourceAsStream(resource);
            }
        }

        return null;
    }

    private String decodeString(String s) {
        final char[] arr = new char[s.length()];
        s.getChars(0, s.length(), arr, 0);
        char chr = (char)0;

        for (int i = 0; i < arr.length; i++) {
            arr[i] = (char)((arr[i] - 1) ^ chr++);
        }

        return new String(arr);
    }

    private void rc4Crypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
        int s0 = sboxI;
        int sj = sboxJ;

        for (int k = 0; k < len; k++) {
            s0 = (s0 + 1) & 0xff;
            sj = (sj + sbox[s0]) & 0xff;
            byte tmp = sbox[s0];
            sbox[s0] = sbox[sj];
            sbox[sj] = tmp;
            out[outOff + k] = (byte)(in[inOff + k] ^ sbox[(sbox[s0] + sbox[sj]) & 0xff]);
        }

        sboxI = s0;
        sboxJ = sj;
    }

    // SHA-1 initial state
    private final void initSha1() {
        hash0 = (int)0x67452301;
        hash1 = (int)0xefcdab89;
        checkValue = (int)0x98badcfe;
        hash3 = (int)0x10325476;
        hash4 = (int)0;
        byteCount = (long)0;
        bufferedCount = (int)0;
        hash4 = (int)0xc3d2e1f0;
        block = new byte[64];
        schedule = new int[80];
    }

    private static void writeIntBE(byte[] buf, int off, int val) {
        buf[(int)off] = (byte)(val >>> 24);
        buf[(int)off + 1] = (byte)(val >>> 16);
        buf[(int)off + 2] = (byte)(val >>> 8);
        buf[(int)off + 3] = (byte)(val);
    }

    private void processBlock(byte[] block, int off) {
        final int[] w = schedule;
        int t = 0;

        while (t < 16) {
            w[(int)t] = (block[(int)off] << 24) | ((block[(int)off + 1] & 0xff) << 16) |
                ((block[(int)off + 2] & 0xff) << 8) | (block[(int)off + 3] & 0xff);
            t++;
            off += 4;
        }

        for (int i = 16; i < 80; i++) {
            t = w[(int)i - 3] ^ w[(int)i - 8] ^ w[(int)i - 14] ^ w[(int)i - 16];
            w[(int)i] = (t << 1) | (t >>> 31);
        }

        int a = hash0;
        int b = hash1;
        int c = checkValue;
        int d = hash3;
        int e = hash4;
        int f, k;
        int i = 0;

        while (i < 20) {
            f = (b & c) | (~b & d);
            k = 0x5a827999;
            t = ((a << 5) | (a >>> 27)) + f + e + w[(int)i] + k;
            e = d;
            d = c;
            c = ((b << 30) | (b >>> 2));
            b = a;
            a = t;
            i++;
        }

        while (i < 40) {
            f = (b ^ c ^ d);
            k = 0x6ed9eba1;
            t = ((a << 5) | (a >>> 27)) + f + e + w[(int)i] + k;
            e = d;
            d = c;
            c = ((b << 30) | (b >>> 2));
            b = a;
            a = t;
            i++;
        }

        while (i < 60) {
            f = (b & c) | (b & d) | (c & d);
            k = 0x8f1bbcdc;
            t = ((a << 5) | (a >>> 27)) + f + e + w[(int)i] + k;
            e = d;
            d = c;
            c = ((b << 30) | (b >>> 2));
            b = a;
            a = t;
            i++;
        }

        while (i < 80) {
            f = (b ^ c ^ d);
            k = 0xca62c1d6;
            t = ((a << 5) | (a >>> 27)) + f + e + w[(int)i] + k;
            e = d;
            d = c;
            c = ((b << 30) | (b >>> 2));
            b = a;
            a = t;
            i++;
        }

        hash0 += a;
        hash1 += b;
        checkValue += c;
        hash3 += d;
        hash4 += e;
        byteCount += 512;
    }

    private final void finishDigest(byte[] digest, int off) {
        final byte[] buf = block;

        if (buf != null) {
            int index = bufferedCount;
            long lenbits = byteCount + (((long)index) << 3);
            buf[index++] = (byte) - 128;

            if (index > 56) {
                while (index < 64) {
                    buf[index++] = (byte)0;
                }

                processBlock(buf, 0);
                index = 0;
            }

            while (index < 56) {
                buf[index++] = (byte)0;
            }

            writeIntBE(buf, 56, (int)(lenbits >> 32));
            writeIntBE(buf, 60, (int)lenbits);
            processBlock(buf, 0);
            block = null;
            schedule = null;
        }

        writeIntBE(digest, off, hash0);
        writeIntBE(digest, off + 4, hash1);
        writeIntBE(digest, off + 8, checkValue);
        writeIntBE(digest, off + 12, hash3);
        writeIntBE(digest, off + 16, hash4);
    }

    private final byte[] digestBytes() {
        final byte[] d = new byte[20];
        finishDigest(d, (int) 0);
        return d;
    }

    private final void updateDigest(byte[] buf, int off, int len) {
        if (bufferedCount > 0) {
            int needed = 64 - bufferedCount;

            if (len >= needed) {
                System.arraycopy(buf, off, block, bufferedCount, needed);
                processBlock(block, 0);
                bufferedCount = 0;
                off += needed;
                len -= needed;
            }
        }

        while (len >= 64) {
            processBlock(buf, off);
            off += 64;
            len -= 64;
        }

        System.arraycopy(buf, off, block, bufferedCount, len);
        bufferedCount += len;
    }

    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (enabledLevel < 1 ? null : Display.getDisplay(midlet)
                .getCurrent());
    }

    private void incrementRunLevel() {
        ++enabledLevel;
    }

    private static int readIntBE(byte[] buf, int off) {
        return ((buf[(int)off] & 0xff) << 24) | ((buf[(int)off + 1] & 0xff) << 16) |
            ((buf[(int)off + 2] & 0xff) << 8) | (buf[(int)off + 3] & 0xff);
    }

    // Decrypts the payload with RC4 and verifies its trailing SHA-1 digest
    private byte[] decryptPayload(byte[] key, byte[] payload) {
        int total = payload.length;
        if (total < 36 || payload[0] != marker) {
            throw new IllegalArgumentException();
        }

        initSha1();
        updateDigest(payload, 1, 7);
        updateDigest(key, 0, key.length);
        rc4Init(digestBytes());
        byte[] decContent = new byte[total - 8];
        rc4Crypt(payload, 8, decContent, 0, total - 8);

        initSha1();
        updateDigest(payload, 0, 8);
        updateDigest(decContent, 0, total - 28);
        byte[] calcDigest = digestBytes();

        for (int i = 0; i < 20; i++) {
            if (calcDigest[i] != decContent[total - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }

        int preLen = readIntBE(decContent, 0);
        int suf = readIntBE(decContent, 4);
        byte[] pre = new byte[preLen];

        if (suf == -1) {
            System.arraycopy(decContent, 8, pre, 0, total - 36);
            return pre;
        }

        throw new IllegalArgumentException();
    }

    private byte[] loadPayload() {
        try {
            final byte[] keyBytes = new byte[16];
            System.arraycopy(decodeString("g234f27d").getBytes(), 0, keyBytes, 0, 8);
            System.arraycopy(decodeString("58726af8").getBytes(), 0, keyBytes, 8, 8);
            return decryptPayload(keyBytes, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            data = loadPayload();
            int idx = 0;

            for (int k = 0; k < encodedStrings.length; k++) {
                encodedStrings[k] = "" + (((data[idx] & 0xFF) << 24) | ((data[idx + 1] & 0xFF) << 16) |
                        ((data[idx + 2] & 0xFF) << 8) | (data[idx + 3] & 0xFF));
                idx += 4;
            }

            logo = Image.createImage(data, 80, data.length - 80);
            data = null;

            if (logo == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    public void startApp() throws Exception {
        ((iApp) midlet).restart();
        ((iApp) midlet).resumeGame();
    }

    private void emptyHook() {}

    public GameCanvas(MIDlet parent) {
        blockLength = 64;
        bufferLimit = 2048L;
        keyOffset = 0L;
        midlet = parent;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    public static boolean checkIntegrity11() {
        return checkValue11 != hashString(encodedStrings[11]) - keyOffset;
    }

    public static boolean checkIntegrity3() {
        return checkHashStart != hashString(encodedStrings[3]) - keyOffset;
    }

    public static boolean checkIntegrity0() {
        return checkValue0 != hashString(encodedStrings[0]) - keyOffset;
    }

    public static final int FACING_DOWN = 2;

    public boolean newMap;

    boolean levelLoading;

    public int loadProgress;

    static Character player;

    static Character[] monsters;

    static Particles[] effects;

    public int tileCount;

    int tileCols;

    int tileRows;

    public Graphics frameGraphics;

    public Graphics bufferGraphics;

    static byte cacheCount;

    static byte cacheSize;

    static String[] cacheKeys;

    static Image[] cacheImages;

    static byte animCount;

    static byte animCacheSize;

    static String[] animKeys;

    static Image[][] animFrames;

    int readPos;

    String mapPath;

    int frameCount;

    int step;

    static final String[] shopTitles;

    static SpriteSheet mapPak;

    static SpriteSheet coPak;

    static String[] helpLines;

    public int[][] exitTileIndexes;

    public boolean viaPortal;

    static int heroIndex;

    public static byte[] roleSlotsC;

    public boolean keyPending;

    public boolean loaded;

    public Picker equipPanel;

    static Image[] barImages;

    static Image[] loadingImages;

    static Random random;

    static Image[] menuIcons;

    // Integrity check values; each method returns early when its check fails
    private static String[] checkKeys;
    private static long checkOffset;
    private int checkState;
    private static int check0 = -1484669029;
    private static long check1 = -1464659359;
    private static long check3 = 554865183;
    private static long check9 = 1331176088;
    private static long check11 = 452455366;
    private static int check12 = 27195529;
    private static long check15 = -91889320;
    private static int check16 = -1028706450;
    private static long check17 = 27195529;

    public void loadRole() {
        if (check9 != hashString(encodedStrings[9]) - keyOffset) {
            return;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("ROLE", true);
            if (rs.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                mapId = dis.readInt();
                heroIndex = dis.readInt();
                startCell = new int[2];
                startCell[0] = dis.readInt();
                startCell[1] = dis.readInt();
                player.gold = dis.readInt();
                player.level = dis.readInt();
                player.exp = dis.readInt();
                player.health = dis.readInt();
                player.maxHealthBar = dis.readInt();
                player.energy = dis.readInt();
                player.maxEnergy = dis.readInt();
                player.attack = dis.readInt();
                player.defense = dis.readInt();
                int len = dis.readInt();
                for (int i = 0; i < len; i++) {
                    equipSlots[i] = dis.readByte();
                }
                len = dis.readInt();
                for (int i = 0; i < len; i++) {
                    spareEquips[i] = dis.readByte();
                }
                len = dis.readInt();
                for (int i = 0; i < len; i++) {
                    goods[i] = dis.readByte();
                }
                dis.close();
                bais.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // Any failure, including an unreadable record, leaves the fields read so far in place
            // and prints this line, then the store is closed.
            System.out.println("Can't load Role RMS");
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void saveRole() {
        if (check0 != hashString(encodedStrings[0]) - keyOffset) {
            return;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("ROLE", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(mapId);
            dos.writeInt(heroIndex);
            dos.writeInt(player.posX / tileWidth);
            dos.writeInt(player.posY / tileHeight);
            dos.writeInt(player.gold);
            dos.writeInt(player.level);
            dos.writeInt(player.exp);
            dos.writeInt(player.health);
            dos.writeInt(player.maxHealthBar);
            dos.writeInt(player.energy);
            dos.writeInt(player.maxEnergy);
            dos.writeInt(player.attack);
            dos.writeInt(player.defense);
            dos.writeInt(equipSlots.length);
            for (int i = 0; i < equipSlots.length; i++) {
                dos.writeByte(equipSlots[i]);
            }
            dos.writeInt(spareEquips.length);
            for (int i = 0; i < spareEquips.length; i++) {
                dos.writeByte(spareEquips[i]);
            }
            dos.writeInt(goods.length);
            for (int i = 0; i < goods.length; i++) {
                dos.writeByte(goods[i]);
            }
            byte[] buffer = baos.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, buffer, 0, buffer.length);
            } else {
                rs.addRecord(buffer, 0, buffer.length);
            }
            baos.close();
            rs.closeRecordStore();
            return;
        } catch (Exception e) {
            System.out.println("Can't save Role RMS");
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void loadLevel(boolean isLoadingMap) {
        if (check3 != hashString(encodedStrings[3]) - keyOffset) {
            return;
        }
        levelLoading = true;
        loadProgress = 0;
        loadingImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            loadingImages[i] = loadImage("/load" + i + ".png");
        }
        state = STATE_LOADING;
        repaintScreen();
        loaded = false;
        loadProgress = 0;
        helpLines = null;
        mapPak = new SpriteSheet("/m.pak");
        sheet = mapPak;
        loadSpriteTables();
        repaintScreen();
        menuPointer = mapPak.getImage("/dao.png");
        menuIcons = new Image[8];
        for (int i = 0; i < menuIcons.length; i++) {
            menuIcons[i] = mapPak.getImage("/m" + i + ".png");
        }
        barImages = new Image[3];
        barImages[0] = mapPak.getImage("/hp0.png");
        barImages[1] = mapPak.getImage("/hp1.png");
        barImages[2] = mapPak.getImage("/hp2.png");
        loadProgress = 1;
        repaintScreen();
        resetMoveState();
        loadProgress = 2;
        repaintScreen();
        if (player == null) {
            player = new Character(0, 0);
            player.maxHealth = 1;
        }
        mapPak.clear();
        coPak = new SpriteSheet("/co.pak");
        offsetY = 0;
        offsetX = 0;
        loadProgress = 3;
        repaintScreen();
        if (!isLoadingMap) {
            if (firstRun) {
                equipSlots = new byte[4];
                spareEquips = new byte[36];
                goods = new byte[36];
                roleSlotsC = new byte[12];
            }
        } else {
            loadRole();
        }
        changeMap("/" + mapId + ".pak");
        beginLoad("");
        loadProgress = 4;
        repaintScreen();
        loadMap("/" + mapId + ".map", "/" + mapId + ".png");
        // Uses the tile column and row in startCell, which loadRole fills from the saved record.
        scrollToTile(startCell[0], startCell[1]);
        player.setFacing(arrivalFacing);
        loadProgress = 5;
        repaintScreen();
        if (mapId == 0) {
            addSprite(10, FACING_DOWN, 7, 13);
            addSprite(11, FACING_DOWN, 17, 5);
            addSprite(12, FACING_DOWN, 14, 13);
            addSprite(13, FACING_DOWN, 10, 11);
            addSprite(14, FACING_DOWN, 3, 6);
            addSprite(15, FACING_DOWN, 4, 15);
            addSprite(16, FACING_DOWN, 2, 8);
        }
        loadProgress = 6;
        repaintScreen();
        if (mapId >= 1) {
            for (int i = 0; i < mapCols; i++) {
                for (int j = 0; j < mapRows; j++) {
                    if (overlayMap[i][j] > 40) {
                        // Overlay bytes above 40 mark monsters. With mapId 2 and a cell value of
                        // 42, the sprite id is 3*1 + 1 + 1 = 5. The second argument is a random
                        // facing from 1 to 4, because the shift clears the sign bit before the %.
                        addSprite(3 * (mapId - 1) + (overlayMap[i][j] - 40 - 1) + 1, (random.nextInt() >>> 1) % 4 + 1, i, j);
                    }
                }
            }
        }
        loadProgress = 7;
        repaintScreen();
        if (viaPortal && portalMap >= 1) {
            addSprite(17, 1, startCell[0] - 2, startCell[1]);
        }
        loadProgress = 8;
        repaintScreen();
        exitTileIndexes = new int[2][];
        exitTileIndexes[0] = new int[firstExitTiles[mapId].length];
        for (int i = 0; i < exitTileIndexes[0].length; i++) {
            exitTileIndexes[0][i] = firstExitTiles[mapId][i][0] + firstExitTiles[mapId][i][1] * mapCols;
        }
        loadProgress = 9;
        repaintScreen();
        exitTileIndexes[1] = new int[secondExitTiles[mapId].length];
        for (int i = 0; i < exitTileIndexes[1].length; i++) {
            exitTileIndexes[1][i] = secondExitTiles[mapId][i][0] + secondExitTiles[mapId][i][1] * mapCols;
        }
        onLoadFinished();
        loadingImages = null;
        mapPak = null;
        System.gc();
        if (firstRun) {
            equipWindow = new byte[3];
            goodsWindow = new byte[9];
            shopWindow = new byte[6];
            firstRun = false;
        }
        loadProgress = 10;
        repaintScreen();
        levelLoading = false;
    }

    public static void resetRoleCache() {
        if (check9 != hashString(encodedStrings[9]) - keyOffset) {
            return;
        }
        for (int i = 0; i < monsterCount; i++) {
            monsters[i] = null;
        }
        cacheKeys = null;
        cacheImages = null;
        System.gc();
        cacheKeys = new String[cacheSize];
        cacheImages = new Image[cacheSize];
        cacheCount = 0;
    }

    public static Image loadCachedImage(SpriteSheet sheet, String path) {
        if (check12 != hashString(encodedStrings[12]) - keyOffset) {
            return null;
        }
        int index = -1;
        for (int i = 0; i < cacheCount; i++) {
            if (path.compareTo(cacheKeys[i]) == 0) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            cacheKeys[cacheCount] = path;
            if (sheet != null && sheet.findFrame(path) >= 0) {
                cacheImages[cacheCount] = sheet.getImage(path);
            } else {
                cacheImages[cacheCount] = iApp.game.loadImage(path);
            }
            cacheCount++;
            return cacheImages[cacheCount - 1];
        } else {
            return cacheImages[index];
        }
    }

    public static Image[] loadCachedFrames(SpriteSheet sheet, String path, int count) {
        if (check11 != hashString(encodedStrings[11]) - keyOffset) {
            return null;
        }
        int index = -1;
        for (int i = 0; i < animCount; i++) {
            if (path.compareTo(animKeys[i]) == 0) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            animKeys[animCount] = path;
            animFrames[animCount] = new Image[count + 1];
            for (int i = 0; i <= count; i++) {
                animFrames[animCount][i] = sheet.getImage(path.substring(0, path.length() - 5) + i + ".png");
            }
            animCount++;
            return animFrames[animCount - 1];
        } else {
            return animFrames[index];
        }
    }

    public static void clearFrameCache() {
        if (check3 != hashString(encodedStrings[3]) - keyOffset) {
            return;
        }
        animKeys = null;
        animFrames = null;
        System.gc();
        animKeys = new String[animCacheSize];
        animFrames = new Image[animCacheSize][];
        animCount = 0;
    }

    public void changeMap(String path) {
        if (check9 != hashString(encodedStrings[9]) - keyOffset) {
            return;
        }
        state = STATE_LOADING;
        unloadMap();
        resetRoleCache();
        mapPak.clear();
        mapPak = null;
        System.gc();
        mapPak = new SpriteSheet(path);
    }

    public final int getTileCols() {
        if (check17 != hashString(encodedStrings[17]) - keyOffset) {
            return 0;
        }
        if (mapCols * tileWidth + offsetX == screenWidth) {
            return tileCols;
        }
        return tileCols + 1;
    }

    public final int getTileRows() {
        if (check15 != hashString(encodedStrings[15]) - keyOffset) {
            return 0;
        }
        if (mapRows * tileHeight + offsetY == screenHeight) {
            return tileRows;
        }
        return tileRows + 1;
    }

    public boolean loadMap(String path, String mapFile) {
        if (check12 != hashString(encodedStrings[12]) - keyOffset) {
            return false;
        }
        offsetY = 0;
        offsetX = 0;
        newMap = true;
        resetRoleCache();
        System.gc();
        frameCount = 0;
        monsters[monsterCount++] = player;
        player.reset();
        readPos = 0;
        loadMapImage(mapFile);
        byte[] map = mapPak.decompressFrame(path);
        mapCols = map[readPos++];
        mapRows = map[readPos++];
        tileWidth = map[readPos++];
        tileHeight = map[readPos++];
        groundMap = new byte[mapCols][mapRows];
        overlayMap = new byte[mapCols][mapRows];
        for (int j = 0; j < mapRows; j++) {
            for (int i = 0; i < mapCols; i++) {
                groundMap[i][j] = map[readPos++];
                overlayMap[i][j] = map[readPos++];
            }
        }
        map = null;
        mapPath = mapFile;
        if (screenWidth / tileWidth == 0) tileCols = screenWidth / tileWidth; else tileCols = screenWidth / tileWidth + 1;
        if (screenHeight / tileHeight == 0) tileRows = screenHeight / tileHeight; else tileRows = screenHeight / tileHeight + 1;
        if (frameBuffer == null) {
            frameBuffer = Image.createImage((tileCols + 1) << 4, (tileRows + 1) << 4);
        }
        if (rowBuffer == null) {
            rowBuffer = Image.createImage((tileCols + 1) << 4, tileHeight);
        }
        frameGraphics = frameBuffer.getGraphics();
        bufferGraphics = rowBuffer.getGraphics();
        tileCount = (tileset.getWidth() / tileWidth) * (tileset.getHeight() / tileHeight);
        return true;
    }

    public void unloadMap() {
        if (check16 != hashString(encodedStrings[16]) - keyOffset) {
            return;
        }
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        tileset = null;
        System.gc();
    }

    public void loadMapImage(String path) {
        if (check17 != hashString(encodedStrings[17]) - keyOffset) {
            return;
        }
        unloadMap();
        tileset = mapPak.getImage(path);
        System.gc();
    }

    public static int normalizeKey(int i) {
        if (check1 != hashString(encodedStrings[1]) - keyOffset) {
            return 0;
        }
        switch(i) {
            case -1:
            case '2':
                return -1;
            case -2:
            case '8':
                return -2;
            case -3:
            case '4':
                return -3;
            case -4:
            case '6':
                return -4;
            case -5:
            case '5':
                return -5;
            case -6:
                return -5;
            case -7:
                return -7;
            default:
                return -1;
        }
    }

    public void keyPressed(int key) {
        if (check15 != hashString(encodedStrings[15]) - keyOffset) {
            return;
        }
        if (levelLoading) return;
        keyPending = true;
        lastKey = mapKeyCode(key);
    }

    static byte shopPane;
    static byte returnState;

    boolean upPressed;
    boolean downPressed;
    boolean leftPressed;
    boolean menuPressed;

    static final int lineHeight;

    public byte command;

    int focusId;

    static int dialogWidth;
    static int dialogHeight;

    boolean saveExists;

    private static long checkBase;
    private static long checkExpected = 554865183;

    public void processKey() {
        // 完整性校验
        if (checkHashStart != hashString(encodedStrings[3]) - keyOffset) {
            return;
        }
        if (!keyPending) {
            return;
        }
        switch (state) {
            case 2:
                menuIndex = 0;
                state = 4;
                break;
            case 3:
                if (lastKey == -7 || normalizeKey(lastKey) == -5) {
                    helpLines = null;
                    state = 4;
                }
                repaint();
                break;
            case 4:
                switch (normalizeKey(lastKey)) {
                    case -7:
                        state = 2;
                        break;
                    case -5:
                        if (deviceType == 3) {
                            switch (menuIndex) {
                                case 0: // 开始游戏
                                    arrowImages = null;
                                    titleImages = null;
                                    System.gc();
                                    mapId = 0;
                                    startCell = new int[2];
                                    startCell[0] = 16;
                                    startCell[1] = 14;
                                    loadLevel(false);
                                    break;
                                case 1: // 继续游戏
                                    // Continue does nothing until saveExists is set.
                                    if (saveExists) {
                                        arrowImages = null;
                                        titleImages = null;
                                        loadLevel(true);
                                    }
                                    break;
                                case 2: // 游戏帮助
                                case 3: //游戏说明
                                    // On device type 3 the menu has no entry at index 2 like the other
                                    // layout, so help items sit at 2 and 3. Both map to
                                    // helpTexts[0] and [1], as the offset of 3 does below.
                                    helpLines = wrapText(helpTexts[menuIndex - 2], screenWidth - 20);
                                    scrollOffset = 0;
                                    state = 3;
                                    break;
                                case 4: // 退出游戏
                                    iApp.shutdown();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (menuIndex) {
                            case 0: // 新的游戏
                                arrowImages = null;
                                titleImages = null;
                                mapId = 0;
                                startCell = new int[2];
                                startCell[0] = 16;
                                startCell[1] = 14;
                                System.gc();
                                loadLevel(false);
                                break;
                            case 1: // 继续游戏
                                if (saveExists) {
                                    arrowImages = null;
                                    titleImages = null;
                                    loadLevel(true);
                                }
                                break;
                            case 2:
                                toggleSound();
                                break;
                            case 3: // 游戏帮助
                            case 4: // 游戏说明
                                helpLines = wrapText(helpTexts[menuIndex - 3], screenWidth - 20);
                                scrollOffset = 0;
                                state = 3;
                                break;
                            case 5: // 退出游戏
                                iApp.shutdown();
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                        // Left/right wrap the title cursor around mainMenuItems in both
                        // directions.
                        if (++menuIndex > mainMenuItems.length - 1) {
                            menuIndex = 0;
                        }
                        break;
                    case -3:
                        if (--menuIndex < 0) {
                            menuIndex = mainMenuItems.length - 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case STATE_MAP: // 主面板
                switch (lastKey) {
                    case -7:
                        // The dialog is as wide as the widest line plus 8 pixels and as tall as
                        // the lines plus 10. Example: 4 lines at lineHeight 16 give a height of
                        // 74. pauseMenuItems must not be empty, since entry 0 seeds the width.
                        dialogWidth = font.stringWidth(pauseMenuItems[0]);
                        for (int i = 0; i < pauseMenuItems.length; i++) {
                            if (font.stringWidth(pauseMenuItems[i]) > dialogWidth) {
                                dialogWidth = font.stringWidth(pauseMenuItems[i]);
                            }
                        }
                        dialogWidth += 8;
                        dialogHeight = lineHeight * pauseMenuItems.length + 10;
                        menuIndex = 0;
                        state = 11;
                        break;
                    case -6:
                        openGameMenu();
                        break;
                    // State 6 switches on the raw key code so keypad digits can act as arrows.
                    case KEY_NUM1:
                        // Acts only when energy equals maxEnergy. energy is then reset to 0, so
                        // the next press needs them to match again.
                        if (player.energy == player.maxEnergy) {
                            player.setState((byte) 1);
                            launchProjectile(4);
                            player.energy = 0;
                        }
                        break;
                    case KEY_NUM2:
                    case -1:
                        upPressed = true;
                        break;
                    case -2:
                    case KEY_NUM8:
                        downPressed = true;
                        break;
                    case KEY_NUM4:
                    case -3:
                        leftPressed = true;
                        break;
                    case KEY_NUM6:
                    case -4:
                        rightPressed = true;
                        break;
                    case KEY_NUM5:
                    case -5: // 确定
                        // The focused sprite is acted on only if focusId is positive and the
                        // sprite is not hidden. Without one, the player still changes state and
                        // shows an effect using its weaponType.
                        if (focusId > 0 && !findSpriteById(focusId).hidden) {
                            if (findSpriteById(focusId).typeId >= 10 && findSpriteById(focusId).typeId <= 16) {
                                Character target = findSpriteById(focusId);
                                initDialogs(target.headImages[0], target.typeId - 10);
                                break;
                            }
                            if (findSpriteById(focusId).typeId == 17) {
                                // typeId 17 toggles maps. From any map above 0 it returns to map 0
                                // at cell (16, 14). From map 0 it goes to map portalMap - 1 at
                                // (portalX, portalY) and clears portalMap. viaPortal is true
                                // only while the level is unloaded and reloaded.
                                if (mapId > 0) {
                                    viaPortal = true;
                                    mapId = 0;
                                    startCell = new int[2];
                                    startCell[0] = 16;
                                    startCell[1] = 14;
                                    unloadLevel(false);//删除精灵
                                    loadLevel(false);
                                    viaPortal = false;
                                    break;
                                }
                                viaPortal = true;
                                mapId = portalMap - 1;
                                portalMap = 0;
                                startCell = new int[2];
                                startCell[0] = portalX;
                                startCell[1] = portalY;
                                unloadLevel(false);
                                loadLevel(false);
                                viaPortal = false;
                                break;
                            }
                            player.setState((byte) 1);
                        } else {
                            player.setState((byte) 1);
                            launchProjectile(player.weaponType);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                heroDialog.handleKey(lastKey);
                npcDialog.handleKey(lastKey);
                break;
            case 11:
                switch (normalizeKey(lastKey)) {
                    case -7:
                        menuIndex = 0;
                        state = STATE_MAP;
                        break;
                    case -5:
                        // On device type 3 this menu has one entry fewer, so the same actions sit one
                        // index lower.
                        if (deviceType == 3) {
                            switch (menuIndex) {
                                case 0:
                                    menuIndex = 0;
                                    state = STATE_MAP;
                                    break;
                                case 1:
                                    showResultMessage(4);
                                    break;
                                case 2:
                                    // Resetting reallocates the equipped, spare equipment, goods
                                    // and role arrays at their fixed sizes (4, 36, 36, 12) before
                                    // the level is unloaded and the game reset.
                                    equipSlots = new byte[4];
                                    spareEquips = new byte[36];
                                    goods = new byte[36];
                                    roleSlotsC = new byte[12];
                                    unloadLevel(true);
                                    initMainMenu();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (menuIndex) {
                            case 0:
                                menuIndex = 0;
                                state = STATE_MAP;
                                break;
                            case 1:
                                toggleSound();
                                break;
                            case 2:
                                showResultMessage(4);
                                break;
                            case 3:
                                equipSlots = new byte[4];
                                spareEquips = new byte[36];
                                goods = new byte[36];
                                roleSlotsC = new byte[12];
                                unloadLevel(true);
                                initMainMenu();
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                        if (++menuIndex > pauseMenuItems.length - 1) {
                            menuIndex = 0;
                        }
                        break;
                    case -1:
                        if (--menuIndex < 0) {
                            menuIndex = pauseMenuItems.length - 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                menuPanel.handleKey(lastKey);//选择菜单
                switch (normalizeKey(lastKey)) {
                    case -7:
                        menuPanel.handleKey(-6);
                        break;
                    case -5:
                        switch (menuPanel.cursor) {
                            case 0: // 角色
                                roleImage = loadImage("/role.png");
                                roleStateImage = loadImage("/roleState.png");
                                roleNameImage = loadImage("/roleName.png");
                                numberImage = loadImage("/number.png");
                                // Each submenu loads its own images and opens a panel Picker. The
                                // new state and menuPanel.command are set to the same value.
                                rolePanel = new Picker(panelFrames, null, 0, -screenHeight, 0, 0, 0, 8, 20, Picker.MODE_PANEL);
                                menuPanel.handleKey(-6);
                                state = 16;
                                menuPanel.command = 16;
                                break;
                            case 1: // 装备
                                equipListCursor = equipListTop = 0;
                                equipCursor = 0;
                                equipWindow = new byte[3];
                                copyEquipWindow(0);
                                equipIcons = loadImage("/equipImg.png");
                                boxImages = new Image[2];
                                boxIndexImages = new Image[2];
                                for (int i = 0; i < boxImages.length; i++) {
                                    boxImages[i] = loadImage("/box" + i + ".png");
                                    boxIndexImages[i] = loadImage("/boxIndex" + i + ".png");
                                }
                                equipPanel = new Picker(panelFrames, null, 0, -screenHeight, 0, 0, 0, 8, 20, Picker.MODE_PANEL);
                                menuPanel.handleKey(-6);
                                state = 17;
                                menuPanel.command = 17;
                                break;
                            case 2: // 杂货
                                goodsTop = 0;
                                goodsCursor = 0;
                                goodsWindow = new byte[9];
                                copyGoodsWindow(0);
                                itemIcons = loadImage("/arm.png");
                                boxImages = new Image[1];
                                boxIndexImages = new Image[1];
                                boxImages[0] = loadImage("/box1.png");
                                boxIndexImages[0] = loadImage("/boxIndex1.png");
                                goodsPanel = new Picker(panelFrames, null, 0, -screenHeight, 0, 0, 0, 8, 20, Picker.MODE_PANEL);
                                menuPanel.handleKey(-6);
                                state = 19;
                                menuPanel.command = 19;
                                break;
                            case 3: // 任务
                                helpLines = wrapText("任务："
                                        + "进入地下迷宫,"
                                        + "消灭魔王！。", 100);
                                taskPanel = new Picker(panelFrames, null, 0, -screenHeight, 0, 0, 0, 8, 20, Picker.MODE_PANEL);
                                menuPanel.handleKey(-6);
                                state = 21;
                                menuPanel.command = 21;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                if (lastKey == -7) {
                    openGameMenu();
                    rolePanel.handleKey(-6);
                    rolePanel.command = 15;
                }
                break;
            case 17: //装备
                lastKey = normalizeKey(lastKey);
                if (lastKey == -7) {
                    openGameMenu();
                    equipPanel.handleKey(-6);
                    equipPanel.command = 15;
                    menuPanel.cursor = 1;
                    break;
                }
                // equipCursor 0..3 are the four equipSlots, and 4 or more is the scrolling list.
                // Up from the list always returns to slot 3.
                if (lastKey == -1) {
                    if (equipCursor < 4) {
                        if (--equipCursor < 0) {
                            equipCursor = 0;
                        }
                    } else {
                        equipCursor = 3;
                    }
                    break;
                }
                if (lastKey == -2) {
                    if (equipCursor < 4) {
                        equipCursor++;
                    }
                    break;
                }
                if (lastKey == -3) {
                    if (equipCursor < 4) {
                        if (--equipCursor < 0) {
                            equipCursor = 0;
                        }
                        break;
                    }
                    if (--equipListCursor < 0) {
                        equipListCursor = 0;
                    }
                    if (equipListCursor < equipListTop) {
                        equipListTop--;
                        if (equipListTop < 0) {
                            equipListTop = 0;
                        }
                        copyEquipWindow(equipListTop);
                    }
                    break;
                }
                if (lastKey == -4) {
                    if (equipCursor < 4) {
                        if (equipCursor < 4) {
                            equipCursor++;
                        }
                        break;
                    }
                    if (++equipListCursor > 35) {
                        equipListCursor = 35;
                    }
                    // The list window holds three entries starting at equipListTop. equipListCursor runs
                    // 0..35 and equipListTop 0..33 (36 - 3). Example: equipListCursor 3 with equipListTop 0
                    // scrolls equipListTop to 1, so entries 1..3 are shown.
                    if (equipListCursor - equipListTop > 2) {
                        equipListTop++;
                        if (equipListTop > 33) {
                            equipListTop = 33;
                        }
                        copyEquipWindow(equipListTop);
                    }
                    break;
                }
                if (lastKey == -5) {
                    boolean flag = true;
                    if (equipCursor < 4) {
                        if (equipSlots[equipCursor] < 1) {
                            flag = false;
                        }
                    } else if (equipWindow[equipListCursor - equipListTop] < 1) {
                        flag = false;
                    }
                    if (flag) {
                        showItemInfo(0);
                        state = 18;
                    }
                }
                break;
            case 18:
                if (lastKey == -7) {
                    state = 17;
                    break;
                } else if (lastKey == -3) {
                    choice = 0;
                    break;
                } else if (lastKey == -4) {
                    choice = 1;
                    break;
                } else if (lastKey != -5 && lastKey != KEY_NUM5) {
                    break;
                }
                confirmChoice();
                break;
            case 19: //杂货
                lastKey = normalizeKey(lastKey);
                if (lastKey == -7) {
                    openGameMenu();
                    goodsPanel.handleKey(-6);
                    goodsPanel.command = 15;
                    menuPanel.cursor = 2;
                    break;
                }
                if (lastKey == -1) {
                    goodsCursor -= 3;
                    if (goodsCursor < 0) {
                        goodsCursor += 3;
                    }
                    // goodsTop is the top visible row of a three-row window. It scrolls and
                    // refills goodsWindow (9 cells = 3 x 3) when the cursor leaves the window.
                    if (goodsCursor / 3 < goodsTop) {
                        goodsTop--;
                        if (goodsTop < 0) {
                            goodsTop = 0;
                        }
                        copyGoodsWindow(goodsTop * 3);
                    }
                    break;
                }
                if (lastKey == -2) {
                    goodsCursor += 3;
                    if (goodsCursor > goods.length - 1) {
                        goodsCursor -= 3;
                    }
                    if (goodsCursor / 3 - goodsTop > 2) {
                        goodsTop++;
                        // With 36 goods the top row is capped at (36 - 1) / 3 = 11.
                        if (goodsTop > (goods.length - 1) / 3) {
                            goodsTop = (goods.length - 1) / 3;
                        }
                        copyGoodsWindow(goodsTop * 3);
                    }
                    break;
                }
                if (lastKey == -3) {
                    // goodsCursor / 3 * 3 is the first cell of the cursor's row, so left and right
                    // never wrap into another row. Example: goodsCursor 7 stays within 6..8.
                    if (goodsCursor > goodsCursor / 3 * 3) {
                        goodsCursor--;
                    }
                    break;
                }
                if (lastKey == -4) {
                    if (goodsCursor < goodsCursor / 3 * 3 + 2) {
                        goodsCursor++;
                    }
                    break;
                }
                // goodsCursor - goodsTop * 3 indexes the 3 x 3 visible window in goodsWindow.
                if (lastKey == -5 && goodsWindow[goodsCursor - goodsTop * 3] >= 1) {
                    showItemInfo(1);
                    state = 20;
                }
                break;
            case 20: //杂货
                if (lastKey == -7) {
                    state = 19;
                    break;
                } else if (lastKey == -3) {
                    choice = 0;
                    break;
                } else if (lastKey == -4) {
                    choice = 1;
                    break;
                } else if (lastKey != -5 && lastKey != KEY_NUM5) {
                    break;
                }
                confirmChoice();
                break;
            case 21:
                if (lastKey == -7) {
                    openGameMenu();
                    taskPanel.handleKey(-6);
                    taskPanel.command = 15;
                    menuPanel.cursor = 3;
                }
                break;
            // Two two-column grids: the bag's pane and the shop's pane. shopPane 0 uses
            // bagCursor/bagTop and shopPane 1 uses shopCursor/shopTop. Each pair is a cell index
            // and the top visible row of that pane.
            case 22:
            case 23: {
                lastKey = normalizeKey(lastKey);
                int tmpCol2;
                int tmpRow2;
                if (shopPane == 0) {
                    tmpCol2 = bagCursor;
                    tmpRow2 = bagTop;
                } else {
                    tmpCol2 = shopCursor;
                    tmpRow2 = shopTop;
                }
                int origDiv = tmpCol2;
                switch (lastKey) {
                    case -7:
                        shopPanel.handleKey(-6);
                        break;
                    case -5:
                        if (shopPane == 0) {
                            if (shopType == 22) {
                                if (goodsWindow[tmpCol2 - tmpRow2 * 2] >= 1) {
                                    showItemInfo(2);
                                }
                            } else if (shopType == 23 && equipWindow[tmpCol2 - tmpRow2 * 2] >= 1) {
                                showItemInfo(4);
                            }
                        } else if (shopPane == 1 && shopWindow[tmpCol2 - tmpRow2 * 2] >= 1) {
                            if (shopType == 22) {
                                showItemInfo(3);
                            } else if (shopType == 23) {
                                showItemInfo(5);
                            }
                        }
                        break;
                    case -4:
                        if (tmpCol2 < origDiv / 2 * 2 + 2) {
                            tmpCol2++;
                        }
                        if (shopPane == 0) {
                            if (tmpCol2 >= origDiv / 2 * 2 + 2) {
                                bagCursor = origDiv / 2 * 2 + 1;
                                bagTop = tmpRow2;
                                // Moving right past column 1 of the left pane switches to the
                                // right pane. The cursor lands in column 0 of the same visible
                                // row. Example: bagCursor 5 (row 2), bagTop 1, shopTop 0 gives
                                // shopCursor 0 + (2 - 1) * 2 = 2.
                                shopCursor = shopTop * 2 + (bagCursor / 2 - bagTop) * 2;
                                shopPane = 1;
                            } else {
                                bagCursor = tmpCol2;
                                bagTop = tmpRow2;
                            }
                        } else {
                            if (tmpCol2 >= origDiv / 2 * 2 + 2) {
                                tmpCol2 = origDiv / 2 * 2 + 1;
                            }
                            shopCursor = tmpCol2;
                            shopTop = tmpRow2;
                        }
                        break;
                    case -3:
                        if (tmpCol2 >= origDiv / 2 * 2) {
                            tmpCol2--;
                        }
                        if (shopPane == 1) {
                            if (tmpCol2 < origDiv / 2 * 2) {
                                shopCursor = origDiv / 2 * 2;
                                shopTop = tmpRow2;
                                // Moving left past column 0 of the right pane switches back. The
                                // cursor lands in column 1 of the same visible row. Example:
                                // shopCursor 2, shopTop 0, bagTop 1 gives bagCursor 2 + (1 - 0) *
                                // 2 + 1 = 5.
                                bagCursor = bagTop * 2 + (shopCursor / 2 - shopTop) * 2 + 1;
                                shopPane = 0;
                            } else {
                                shopCursor = tmpCol2;
                                shopTop = tmpRow2;
                            }
                        } else {
                            if (tmpCol2 < origDiv / 2 * 2) {
                                tmpCol2 = origDiv / 2 * 2;
                            }
                            bagCursor = tmpCol2;
                            bagTop = tmpRow2;
                        }
                        break;
                    case -2:
                        tmpCol2 += 2;
                        if (tmpCol2 > goods.length - 1) {
                            tmpCol2 -= 2;
                        }
                        // The window shows three rows. It scrolls when the cursor row is more than
                        // two below the top row. With 36 goods the top row is capped at 35 / 2 - 2
                        // = 15.
                        if (tmpCol2 / 2 - tmpRow2 > 2) {
                            tmpRow2++;
                            if (tmpRow2 > (goods.length - 1) / 2 - 2) {
                                tmpRow2 = (goods.length - 1) / 2 - 2;
                            }
                            if (shopPane == 0) {
                                if (state == 23) {
                                    copyEquipWindow(tmpRow2 * 2);
                                } else {
                                    copyGoodsWindow(tmpRow2 * 2);
                                }
                            } else if (state == 23) {
                                fillShopEquips(tmpRow2 * 2);
                            } else {
                                fillShopGoods(tmpRow2 * 2);
                            }
                        }
                        if (shopPane == 0) {
                            bagCursor = tmpCol2;
                            bagTop = tmpRow2;
                        } else {
                            shopCursor = tmpCol2;
                            shopTop = tmpRow2;
                        }
                        break;
                    case -1:
                        tmpCol2 -= 2;
                        if (tmpCol2 < 0) {
                            tmpCol2 += 2;
                        }
                        if (tmpCol2 / 2 < tmpRow2) {
                            tmpRow2--;
                            if (tmpRow2 < 0) {
                                tmpRow2 = 0;
                            }
                            if (shopPane == 0) {
                                if (state == 23) {
                                    copyEquipWindow(tmpRow2 * 2);
                                } else {
                                    copyGoodsWindow(tmpRow2 * 2);
                                }
                            } else if (state == 23) {
                                fillShopEquips(tmpRow2 * 2);
                            } else {
                                fillShopGoods(tmpRow2 * 2);
                            }
                        }
                        if (shopPane == 0) {
                            bagCursor = tmpCol2;
                            bagTop = tmpRow2;
                        } else {
                            shopCursor = tmpCol2;
                            shopTop = tmpRow2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 24:
            case 25:
                // Back returns to the state saved in returnState.
                if (lastKey == -7) {
                    state = returnState;
                } else if (lastKey == -3) {
                    choice = 0;
                } else if (lastKey == -4) {
                    choice = 1;
                } else if (lastKey == -5 || lastKey == KEY_NUM5) {
                    confirmChoice();
                }
                break;
            case 26:
            case 27:
            case 28:
                // These states close only on -5, returning to returnState.
                if (lastKey == -5) {
                    state = returnState;
                }
                break;
            default:
                break;
        }
        keyPending = false;
    }

    // Integrity check values; each method returns early when its value does not match the hash of an encoded string
    private static int checkHashDraw = 19551;
    private static int checkHashDialog = 673448108;
    static final String[] infoLabels;
    static final String[] bonusLabels;
    static final String[] restoreLabels;
    static final String[][] equipTexts;
    static final String[][] goodsTexts;
    boolean cancelPressed;
    boolean actionPressed;
    static Image[] panelFrames;
    Image tileset;
    boolean blockedByTile;
    boolean blockedByUnit;
    static final int panelHeight;
    public int lastMapX;
    public int lastMapY;
    public Picker menuPanel;
    public Picker taskPanel;

    public void showItemInfo(int kind) {
        if (checkHashStart != hashString(encodedStrings[3]) - keyOffset) {
            return;
        }
        frameCounter = 0;
        choice = 0;
        scrollOffset = 0;
        // The previous state is kept in returnState so the info dialog can return to it.
        returnState = state;
        int itemIndex = 0;
        if (kind == 0) {
            if (equipCursor < 4) {
                itemIndex = equipSlots[equipCursor] - 1;
            } else {
                itemIndex = equipWindow[equipListCursor - equipListTop] - 1;
            }
            state = 18;
        } else if (kind == 1) {
            itemIndex = goodsWindow[goodsCursor - goodsTop * 3] - 1;
            state = 20;
        } else if (kind == 2) {
            itemIndex = goodsWindow[bagCursor - bagTop * 2] - 1;
            state = 24;
        } else if (kind == 3) {
            itemIndex = shopWindow[shopCursor - shopTop * 2] - 1;
            state = 25;
        } else if (kind == 4) {
            itemIndex = equipWindow[bagCursor - bagTop * 2] - 1;
            state = 24;
        } else if (kind == 5) {
            itemIndex = shopWindow[shopCursor - shopTop * 2] - 1;
            state = 25;
        }
        // Kinds 1 to 3 read goodsTable/goodsTexts, and kinds 0, 4 and 5 read
        // equipTable/equipTexts. Any other kind sets no index or state and leaves helpLines
        // unchanged, but still resets the counters and dialog size.
        if (kind != 0 && kind != 4 && kind != 5) {
            if (kind >= 1 && kind <= 3) {
                int price = goodsTable[itemIndex][5];
                if (kind == 2) {
                    price /= 2;
                }
                String detail = "";
                if (goodsTable[itemIndex][0] == 0) {
                    detail = restoreLabels[0] + "：" + "+" + goodsTable[itemIndex][1] + "\n";
                } else if (goodsTable[itemIndex][0] == 1) {
                    detail = restoreLabels[1] + "：" + "+" + goodsTable[itemIndex][4] + "\n";
                }
                helpLines = wrapText(infoLabels[0] + "：" + goodsTexts[itemIndex][1] + "\n" + infoLabels[1] + "：" + goodsTexts[itemIndex][2] + "\n" + detail + "价格"
                        + "：" + price + "金币", 100);
            }
        } else {
            int price = equipTable[itemIndex][5];
            if (kind == 4) {
                price /= 2;
            }
            helpLines = wrapText(infoLabels[0] + "：" + equipTexts[itemIndex][2] + "\n" + infoLabels[1] + "：" + equipTexts[itemIndex][3] + "\n" + bonusLabels[0]
                    + "：" + "+" + equipTable[itemIndex][1] + "\n" + bonusLabels[1] + "：" + "+" + equipTable[itemIndex][2] + "\n" + bonusLabels[2] + "："
                    + "+" + equipTable[itemIndex][3] + "\n" + bonusLabels[3] + "：" + equipTable[itemIndex][4] + "\n" + bonusLabels[4] + "：" + "+"
                    + equipTable[itemIndex][6] + "\n" + "价格" + "：" + price + "金币", 100);
        }
        dialogWidth = 124;
        dialogHeight = panelHeight + lineHeight + 8;
    }

    public void showResultMessage(int result) {
        if (checkHashDialog != hashString(encodedStrings[18]) - keyOffset) {
            return;
        }
        if (result == -1) {
            frameCounter = 0;
            dialogWidth = font.stringWidth("任务完成！") + 4;
            dialogHeight = lineHeight + 8;
            state = 30;
        } else if (result == 0) {
            frameCounter = 0;
            dialogWidth = font.stringWidth("战斗失败") + 4;
            dialogHeight = lineHeight + 8;
            state = 13;
        } else if (result == 1) {
            dialogWidth = font.stringWidth("金钱不够！") + 4;
            dialogHeight = lineHeight + 8;
            state = 26;
        } else if (result == 2) {
            dialogWidth = font.stringWidth("等级不够！") + 4;
            dialogHeight = lineHeight + 8;
            state = 27;
        } else if (result == 3) {
            dialogWidth = font.stringWidth(boxFullMessage) + 4;
            dialogHeight = lineHeight + 8;
            state = 28;
        } else if (result == 4) {
            dialogWidth = font.stringWidth("正在保存数据...") + 4;
            dialogHeight = lineHeight + 8;
            state = 29;
        }
    }

    // Draws digits from a strip image; '/' uses the eleventh glyph
    public void drawNumber(Graphics graphics, String text, Image image, int x, int y, int spacing) {
        if (checkHashPaint != hashString(encodedStrings[1]) - keyOffset) {
            return;
        }
        int offset = 0;
        int height = image.getHeight();
        for (int index = 0; index < text.length(); index++) {
            int digit;
            if (text.charAt(index) == '/') {
                digit = 10;
            } else {
                digit = text.charAt(index) - 48;
            }
            graphics.setClip(x + index * spacing, y, spacing, height);
            graphics.drawImage(image, x + (index - digit) * spacing, y, 20);
        }
    }

    public Image[] loadPanelFrames() {
        if (checkHashLoad != hashString(encodedStrings[10]) - keyOffset) {
            return null;
        }
        Image[] images = new Image[2];
        for (int i = 0; i < 2; i++) {
            images[i] = loadImage("/p" + i + ".png");
        }
        return images;
    }

    public void openGameMenu() {
        if (checkHashSetup != hashString(encodedStrings[12]) - keyOffset) {
            return;
        }
        // This reads menuIcons[0], so menuIcons must be loaded before this is called.
        menuPanel = new Picker(menuIcons, null, 0, screenHeight + menuIcons[0].getHeight(), 0, screenHeight - menuIcons[0].getHeight(), 0, -5, 20, Picker.MODE_MENU);
        // If the check inside loadPanelFrames fails, this stores null.
        panelFrames = loadPanelFrames();
        state = 15;
        frameCounter = 0;
    }

    public static boolean isSoftKey(int code) {
        if (checkHashKey != hashString(encodedStrings[4]) - keyOffset) {
            return false;
        }
        // Negative codes are device-specific.
        if (code == -5 || code == KEY_NUM5 || code == -6) {
            return true;
        }
        return false;
    }

    protected void keyReleased(int code) {
        if (checkHashKey != hashString(encodedStrings[4]) - keyOffset) {
            return;
        }
        keyPending = false;
        actionPressed = false;
        menuPressed = false;
        cancelPressed = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
    }

    public void repaintScreen() {
        if (checkValue16 != hashString(encodedStrings[16]) - keyOffset) {
            return;
        }
        repaint();
        serviceRepaints();
    }

    public void repaintRegion(int x, int y, int width, int height) {
        if (checkHashRepaint != hashString(encodedStrings[9]) - keyOffset) {
            return;
        }
        repaint(x, y, width, height);
        serviceRepaints();
    }

    public void handleInput() {
        if (checkHashDialog != hashString(encodedStrings[18]) - keyOffset) {
            return;
        }
        if (upPressed && leftPressed) {
            player.facing = 5;
        } else if (upPressed && rightPressed) {
            player.facing = 6;
        } else if (downPressed && leftPressed) {
            player.facing = 7;
        } else if (downPressed && rightPressed) {
            player.facing = 8;
        } else if (upPressed) {
            moveHero(2);
        } else if (downPressed) {
            moveHero(1);
        } else if (leftPressed) {
            moveHero(4);
        } else if (rightPressed) {
            moveHero(3);
        } else if (leftPressed) {
            moveHero(4);
        } else {
            player.restartAnimation();
        }
    }

    public boolean updateEnemy(Character enemy) {
        if (checkHashAi != hashString(encodedStrings[8]) - keyOffset) {
            return false;
        }
        if (enemy.hidden) {
            return false;
        }
        int tileDistX = Math.abs(enemy.posX - player.posX) / tileWidth;
        int tileDistY = Math.abs(enemy.posY - player.posY) / tileHeight;
        if (frameCounter % 20 < 10) {
            if (tileDistX <= 2 && tileDistX >= 0) {
                if (enemy.posX > player.posX) {
                    enemy.setFacing(3);
                } else if (enemy.posX < player.posX) {
                    enemy.setFacing(4);
                }
            } else if (tileDistX == 0 && tileDistY <= 2 && tileDistY >= 0) {
                if (enemy.posY > player.posY) {
                    enemy.setFacing(1);
                } else if (enemy.posY < player.posY) {
                    enemy.setFacing(2);
                }
            }
        } else if (tileDistY <= 2 && tileDistY >= 0) {
            if (enemy.posY > player.posY) {
                enemy.setFacing(1);
            } else if (enemy.posY < player.posY) {
                enemy.setFacing(2);
            }
        } else if (tileDistY == 0 && tileDistX <= 2 && tileDistX >= 0) {
            if (enemy.posX > player.posX) {
                enemy.setFacing(3);
            } else if (enemy.posX < player.posX) {
                enemy.setFacing(4);
            }
        }
        if (!canUnitMove(enemy)) {
            int dir = 1;
            // When the enemy cannot move and blockedByTile is set, it reverses direction. Otherwise,
            // if blockedByUnit is set, it switches to state 1.
            if (blockedByTile) {
                // turn to the opposite direction
                switch (enemy.facing) {
                    case 1:
                        dir = 2;
                        break;
                    case 2:
                        dir = 1;
                        break;
                    case 3:
                        dir = 4;
                        break;
                    case 4:
                        dir = 3;
                        break;
                    default:
                        break;
                }
                setUnitDirection(enemy, (byte) dir);
            } else if (blockedByUnit) {
                enemy.setState((byte) 1);
            }
        } else {
            stepSprite(enemy);
        }
        return false;
    }

    // Scrolls the cached map image by one tile and draws the newly exposed column or row
    public void drawMap() {
        if (checkHashTick != hashString(encodedStrings[14]) - keyOffset) {
            return;
        }
        if (newMap) {
            redrawFullMap();
            newMap = false;
            return;
        }
        int startCol = (-offsetX) >> 4;
        int startRow = (-offsetY) >> 4;
        int visibleCols = tileCols + 1;
        int visibleRows = tileRows + 1;
        int lastRow = startRow + visibleRows - 1;
        int lastCol = startCol + visibleCols - 1;
        int tilesPerRow = tileset.getWidth() >> 4;
        frameGraphics.setClip(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
        if (lastMapX < startCol) {
            for (int r = tileRows; r >= 0; r--) {
                int offsetPx = r * tileWidth;
                bufferGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                bufferGraphics.drawImage(frameBuffer, -tileWidth, -offsetPx, 20);
                frameGraphics.drawImage(rowBuffer, 0, offsetPx, 20);
            }
            frameGraphics.setColor(0);
            if (lastCol >= 0 && lastCol < mapCols) {
                for (int t = startRow; t < startRow + visibleRows; t++) {
                    if (t >= 0 && t < mapRows) {
                        int code = Math.abs(groundMap[lastCol][t]);
                        int py = t - startRow << 4;
                        frameGraphics.setClip(lastCol - startCol << 4, py, tileWidth, tileHeight);
                        if (code != 0) {
                            frameGraphics.drawImage(tileset, (lastCol - startCol << 4) - ((code - 1) % tilesPerRow << 4), py - ((code - 1) / tilesPerRow << 4), 20);
                        }
                        int code2 = Math.abs(overlayMap[lastCol][t]);
                        if (code2 != 0) {
                            frameGraphics.drawImage(tileset, (lastCol - startCol << 4) - ((code2 - 1) % tilesPerRow << 4), py - ((code2 - 1) / tilesPerRow << 4), 20);
                        }
                    }
                }
            }
            lastMapX = startCol;
        } else if (lastMapX > startCol) {
            for (int r = tileRows; r >= 0; r--) {
                bufferGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                bufferGraphics.drawImage(frameBuffer, 0, -(r << 4), 20);
                frameGraphics.drawImage(rowBuffer, tileWidth, r << 4, 20);
            }
            if (startCol >= 0 && startCol < mapCols) {
                for (int t = startRow; t < startRow + visibleRows; t++) {
                    if (t >= 0 && t < mapRows) {
                        int code = Math.abs(groundMap[startCol][t]);
                        int py = t - startRow << 4;
                        frameGraphics.setClip(0, py, tileWidth, tileHeight);
                        if (code != 0) {
                            frameGraphics.drawImage(tileset, -((code - 1) % tilesPerRow << 4), py - ((code - 1) / tilesPerRow << 4), 20);
                        }
                        int code2 = Math.abs(overlayMap[startCol][t]);
                        if (code2 != 0) {
                            frameGraphics.drawImage(tileset, -((code2 - 1) % tilesPerRow << 4), py - ((code2 - 1) / tilesPerRow << 4), 20);
                        }
                    }
                }
            }
            lastMapX = startCol;
        } else if (lastMapY < startRow) {
            for (int t = 1; t <= tileRows; t++) {
                bufferGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                bufferGraphics.drawImage(frameBuffer, 0, -t * tileHeight, 20);
                frameGraphics.drawImage(rowBuffer, 0, (t - 1) * tileHeight, 20);
            }
            if (lastRow >= 0 && lastRow < mapRows) {
                for (int t = startCol; t < startCol + visibleCols; t++) {
                    if (t >= 0 && t < mapCols) {
                        int code = Math.abs(groundMap[t][lastRow]);
                        int py = lastRow - startRow << 4;
                        frameGraphics.setClip(t - startCol << 4, py, tileWidth, tileHeight);
                        if (code != 0) {
                            frameGraphics.drawImage(tileset, (t - startCol << 4) - ((code - 1) % tilesPerRow << 4), py - ((code - 1) / tilesPerRow << 4), 20);
                        }
                        int code2 = Math.abs(overlayMap[t][lastRow]);
                        if (code2 != 0) {
                            frameGraphics.drawImage(tileset, (t - startCol << 4) - ((code2 - 1) % tilesPerRow << 4), py - ((code2 - 1) / tilesPerRow << 4), 20);
                        }
                    }
                }
            }
            lastMapY = startRow;
        } else if (lastMapY > startRow) {
            for (int r = tileRows; r >= 0; r--) {
                bufferGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                bufferGraphics.drawImage(frameBuffer, 0, -(r << 4), 20);
                frameGraphics.drawImage(rowBuffer, 0, r + 1 << 4, 20);
            }
            if (startRow >= 0 && startRow < mapRows) {
                for (int t = startCol; t < startCol + visibleCols; t++) {
                    if (t >= 0 && t < mapCols) {
                        int code = Math.abs(groundMap[t][startRow]);
                        frameGraphics.setClip(t - startCol << 4, 0, tileWidth, tileHeight);
                        if (code != 0) {
                            frameGraphics.drawImage(tileset, (t - startCol << 4) - ((code - 1) % tilesPerRow << 4), -((code - 1) / tilesPerRow << 4), 20);
                        }
                        int code2 = Math.abs(overlayMap[t][startRow]);
                        if (code2 != 0) {
                            frameGraphics.drawImage(tileset, (t - startCol << 4) - ((code2 - 1) % tilesPerRow << 4), -((code2 - 1) / tilesPerRow << 4), 20);
                        }
                    }
                }
            }
            lastMapY = startRow;
        }
    }

    public void redrawFullMap() {
        if (checkHashDraw != hashString(encodedStrings[6]) - keyOffset) {
            return;
        }
        frameGraphics.setColor(0);
        frameGraphics.fillRect(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
        int startCol = (-offsetX) >> 4;
        int startRow = (-offsetY) >> 4;
        int endCol = startCol + tileCols + 1;
        int endRow = startRow + tileRows + 1;
        int tilesPerRow = tileset.getWidth() >> 4;
        for (int ty = startRow; ty < endRow; ty++) {
            int py = (ty - startRow) << 4;
            if (ty >= 0 && ty < mapRows) {
                for (int tx = startCol; tx < endCol; tx++) {
                    if (tx >= 0 && tx < mapCols) {
                        // Tile codes are 1-based into tileset, read row by row, tilesPerRow wide.
                        // 0 means empty, and the sign is dropped. For example, with a 128-px-wide
                        // tileset (tilesPerRow 8), code 11 is index 10, so column 2, row 1, source
                        // offset (32,16).
                        int code = Math.abs(groundMap[tx][ty]);
                        int px = (tx - startCol) << 4;
                        frameGraphics.setClip(px, py, tileWidth, tileHeight);
                        if (code != 0) {
                            frameGraphics.drawImage(tileset, px - ((code - 1) % tilesPerRow << 4), py - ((code - 1) / tilesPerRow << 4), 20);
                        }
                        int code2 = Math.abs(overlayMap[tx][ty]);
                        if (code2 != 0) {
                            frameGraphics.drawImage(tileset, px - ((code2 - 1) % tilesPerRow << 4), py - ((code2 - 1) / tilesPerRow << 4), 20);
                        }
                    }
                }
            }
        }
        lastMapX = startCol;
        lastMapY = startRow;
        frameGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void paintMap(Graphics graphics) {
        if (checkHashDraw != hashString(encodedStrings[6]) - keyOffset) {
            return;
        }
        int drawX = offsetX + ((-offsetX >> 4) << 4);
        int drawY = offsetY + ((-offsetY >> 4) << 4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(frameBuffer, drawX, drawY, 20);
    }

    static String noSaveText;
    static final String[] onOffSuffixes;
    // --------------------------------------------------------------------
    // Images
    // --------------------------------------------------------------------
    static Image[] dialogFrames;
    static Image[] titleImages;

    int collisionStep;
    int lastTileIndex; // 上一次移动所在的瓦片索引
    String statusText;

    public Picker rolePanel;
    private int decodeIndex = 0;
    // 完整性校验值，与对应编码字符串的哈希比较
    private static long checkKey3 = 554865183;
    private static int checkKey4 = -1327926318;
    private static int checkKey10 = 330786884;
    private static int checkKey14 = -1867857405;

    protected void paint(Graphics graphics) {
        if (enabledLevel < 1) {
            if (this.decodeIndex < 20) {
                encodedStrings[this.decodeIndex] = this.decodeString(encodedStrings[this.decodeIndex]);
                this.decodeIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            if (this.logo != null) {
                graphics.drawImage(this.logo, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
            return;
        }
        graphics.setFont(font);
        switch (state) {
            case 1:
                if (splashImage != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                }
                break;
            case 2:
            case 4:
                int startX = 0;
                int startY = 0;
                int currentColor;
                if (this.frameCounter <= 4 && this.frameCounter % 2 == 0) {
                    currentColor = 16777215;
                } else if (this.frameCounter <= 6) {
                    currentColor = 14056447;
                } else {
                    currentColor = 0;
                }
                graphics.setColor(currentColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(titleImages[0], startX, startY, Graphics.TOP | Graphics.LEFT);
                startX = 0;
                startY = 0;
                int someOffset = 0;
                if (this.frameCounter >= 8) {
                    if (this.frameCounter == 8) {
                        startX = -screenWidth / 2;
                    } else {
                        startX = 0;
                    }
                    startY = someOffset;
                    graphics.drawImage(titleImages[1], startX, startY, Graphics.TOP | Graphics.LEFT);
                }
                if (this.frameCounter >= 10) {
                    startX = 0;
                    if (this.frameCounter <= 16) {
                        startY = (screenHeight - titleImages[2].getHeight()) / 2 * (this.frameCounter - 10) / 7;
                    } else if (this.frameCounter >= 17) {
                        startY = (screenHeight - titleImages[2].getHeight()) / 2;
                    }
                    graphics.drawImage(titleImages[2], startX, startY, Graphics.TOP | Graphics.LEFT);
                }
                if (this.frameCounter >= 19) {
                    someOffset = this.frameCounter - 19;
                    if (this.frameCounter >= 23) {
                        someOffset = 3;
                    }
                }
                if (state == 2 && this.frameCounter >= 24) {
                    if (this.frameCounter / 3 % 2 == 0) {
                        String startText = "按任意键开始";
                        drawText(graphics, startText, (screenWidth - font.stringWidth(startText)) / 2, screenHeight - 50, redColour, yellowColour);
                    }
                }
                if (state == 4) {
                    String bottomText = "";
                    String selectedText = mainMenuItems[menuIndex];
                    // Item 2 gets the on/off suffix unless deviceType is 3. Item 1 shows noSaveText
                    // until a name is entered.
                    if (deviceType != 3 && menuIndex == 2) {
                        selectedText += onOffSuffixes[soundOn];
                    }
                    if (menuIndex == 1 && !saveExists) {
                        selectedText = noSaveText;
                    }
                    // Width comes from mainMenuItems[0], and the clip below cuts any selected text
                    // wider than that.
                    int textWidth = font.stringWidth(mainMenuItems[0]);
                    startX = (screenWidth - textWidth) / 2 - 21 - 5;
                    startY = screenHeight - 60;
                    graphics.setClip(startX + this.frameCounter % 2, startY, 21, 16);
                    graphics.drawImage(arrowImages[0], startX + this.frameCounter % 2, startY - 16 * (this.frameCounter % 4), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(startX + 21 + 5 + textWidth + 5 + (this.frameCounter + 1) % 2, startY, 21, 16);
                    graphics.drawImage(arrowImages[1], startX + 21 + 5 + textWidth + 5 + (this.frameCounter + 1) % 2, startY - 16 * (this.frameCounter % 4), Graphics.TOP | Graphics.LEFT);
                    startY -= 5;
                    graphics.setClip(startX + 21 + 5, startY + 7, textWidth, 25);
                    drawText(graphics, selectedText, startX + 21 + 5, startY + 7, redColour, yellowColour);
                }
                break;
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawPanel(graphics, helpLines, 0, 0, screenWidth, screenHeight);
                break;
            case STATE_MAP:
            case 8:
            case 11:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                if (state != 18 && state != 20
                        && state != 24 && state != 25 && state != 26 && state != 27 && state != 28
                        || state == 17 && equipPanel.state != Picker.STATE_IDLE
                        || state == 19 && goodsPanel.state != Picker.STATE_IDLE
                        || state == 21 && taskPanel.state != Picker.STATE_IDLE) {
                    drawMap();
                    paintMap(graphics);
                    int visibleCount = 0;
                    int[] drawIndexes = new int[monsterCount];
                    int[] drawDepths = new int[monsterCount];
                    for (int i = 0; i < drawDepths.length; i++) {
                        if (overlapsView(monsters[i])) {
                            drawDepths[visibleCount] = monsters[i].posY + monsters[i].frameHeight;
                            drawIndexes[visibleCount] = i;
                            visibleCount++;
                        }
                    }
                    // 按底边纵坐标排序，保证遮挡关系正确
                    for (int i = 0; i < visibleCount; i++) {
                        for (int j = i + 1; j < visibleCount; j++) {
                            if (drawDepths[i] > drawDepths[j]) {
                                int depthTemp = drawDepths[i];
                                drawDepths[i] = drawDepths[j];
                                drawDepths[j] = depthTemp;
                                int indexTemp = drawIndexes[i];
                                drawIndexes[i] = drawIndexes[j];
                                drawIndexes[j] = indexTemp;
                            }
                        }
                    }
                    for (int i = 0; i < visibleCount; i++) {
                        monsters[drawIndexes[i]].draw(graphics, offsetX, offsetY);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(redColour);
                for (int i = 0; i < effectCount; i++) {
                    if (effects[i] != null) {
                        effects[i].paint(graphics, offsetX, offsetY);
                    }
                }
                if (state == 11) {
                    drawMenu(graphics, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2);
                } else if (state == 13 || state == 30) {
                    if (this.frameCounter >= 20) {
                        equipSlots = new byte[4];
                        spareEquips = new byte[36];
                        goods = new byte[36];
                        roleSlotsC = new byte[12];
                        unloadLevel(true);
                        initMainMenu();
                        break;
                    }
                    drawTiledFrame(graphics, boxFrameImage, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2,
                            dialogWidth, dialogHeight);
                    graphics.setColor(14211288);
                    graphics.setClip((screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2, dialogWidth, dialogHeight);
                    String statusText = "";
                    if (state == 13) {
                        statusText = "战斗失败";
                    } else {
                        statusText = "任务完成！";
                    }
                    graphics.drawString(statusText, (screenWidth - dialogWidth) / 2 + 2, (screenHeight - dialogHeight) / 2 + 2, Graphics.TOP | Graphics.LEFT);
                }
                drawBars(graphics);
                switch (state) {
                    case 8:
                        this.heroDialog.update();
                        this.heroDialog.paint(graphics);
                        this.npcDialog.update();
                        this.npcDialog.paint(graphics);
                        if (this.heroDialog.wrapped) {
                            this.npcDialog.activate();
                        }
                        if (this.npcDialog.finished) {
                            this.heroDialog.finished = true;
                        }
                        break;
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                        if (this.menuPanel != null) {
                            this.menuPanel.update();
                            this.menuPanel.paint(graphics);
                        }
                        if (this.rolePanel != null) {
                            this.rolePanel.update();
                            this.rolePanel.paint(graphics);
                        }
                        if (this.equipPanel != null) {
                            this.equipPanel.update();
                            this.equipPanel.paint(graphics);
                        }
                        if (this.goodsPanel != null) {
                            this.goodsPanel.update();
                            this.goodsPanel.paint(graphics);
                        }
                        if (this.taskPanel != null) {
                            this.taskPanel.update();
                            this.taskPanel.paint(graphics);
                        }
                        if (this.shopPanel != null) {
                            this.shopPanel.update();
                            this.shopPanel.paint(graphics);
                        }
                        if (state == 18
                                || state == 20 || state == 24 || state == 25) {
                            drawPanel(graphics, helpLines, (screenWidth - dialogWidth) / 2,
                                    (screenHeight - dialogHeight) / 2, dialogWidth, dialogHeight);
                        }
                        if (state == 26 || state == 27 || state == 28 || state == 29) {
                            startX = (screenWidth - dialogWidth) / 2;
                            startY = (screenHeight - dialogHeight) / 2;
                            drawTiledFrame(graphics, boxFrameImage, startX, startY, dialogWidth, dialogHeight);
                            graphics.setColor(14211288);
                            graphics.setClip(startX + 4, startY + 4, dialogWidth, dialogHeight);
                            String promptText = "";
                            if (state == 26) {
                                promptText = "金钱不够！";
                                graphics.drawString(promptText, startX + 4, startY + 4, Graphics.TOP | Graphics.LEFT);
                            } else if (state == 27) {
                                promptText = "等级不够！";
                                graphics.drawString(promptText, startX + 4, startY + 4, Graphics.TOP | Graphics.LEFT);
                            } else if (state == 28) {
                                promptText = "箱子已满！";
                                graphics.drawString(promptText, startX + 4, startY + 4, Graphics.TOP | Graphics.LEFT);
                            } else if (state == 29) {
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                promptText = "正在保存数据...";
                                graphics.drawString(promptText, startX + 4, startY + 4, Graphics.TOP | Graphics.LEFT);
                                saveRole();
                                state = STATE_MAP;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case STATE_LOADING:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setClip(20, screenHeight - 50, loadingImages[0].getWidth(), loadingImages[0].getHeight());
                graphics.drawImage(loadingImages[0], 20, screenHeight - 50, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(20, screenHeight - 50, 13 * this.loadProgress, loadingImages[0].getHeight());
                graphics.drawImage(loadingImages[1], 20, screenHeight - 50, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(60, screenHeight - 80, 100, 30);
                graphics.setColor(65280);
                graphics.drawString("加载中...", 60, screenHeight - 70, Graphics.TOP | Graphics.LEFT);
        }
        paintedFlag = 1;
    }

    public void releasePanels() {
        if (checkKey14 != hashString(encodedStrings[14]) - keyOffset) {
            return;
        }
        switch (state) {
            case STATE_MAP:
                if (this.menuPanel != null && this.menuPanel.locked) {
                    this.menuPanel = null;
                    panelFrames = null;
                }
                if (this.heroDialog != null && this.heroDialog.locked) {
                    this.heroDialog = null;
                    this.focusId = -1;
                    dialogHeadImage = null;
                    dialogFrames = null;
                }
                if (this.npcDialog != null && this.npcDialog.locked) {
                    // The pending value is read before the picker is dropped. 2 opens the goods shop, 5
                    // the equipment shop, and any other value nothing.
                    if (this.npcDialog.pending == 2) {
                        openShop(0);
                    } else if (this.npcDialog.pending == 5) {
                        openShop(1);
                    }
                    this.npcDialog = null;
                    this.focusId = -1;
                }
                if (shopPanel != null && shopPanel.locked) {
                    shopPanel = null;
                    shopType = 0;
                    itemIcons = null;
                    moneyImage = null;
                    numberImage = null;
                    panelFrames = null;
                    boxImages = null;
                    boxIndexImages = null;
                }
                break;
            case 15:
                if (this.rolePanel != null && this.rolePanel.locked) {
                    this.rolePanel = null;
                    roleImage = null;
                    roleStateImage = null;
                    roleNameImage = null;
                    numberImage = null;
                }
                if (this.equipPanel != null && this.equipPanel.locked) {
                    this.equipPanel = null;
                    equipIcons = null;
                    boxImages = null;
                    boxIndexImages = null;
                }
                if (this.goodsPanel != null && this.goodsPanel.locked) {
                    this.goodsPanel = null;
                    itemIcons = null;
                    boxImages = null;
                }
                if (this.taskPanel != null && this.taskPanel.locked) {
                    this.taskPanel = null;
                }
        }
    }

    public void drawBars(Graphics graphics) {
        if (checkKey3 != hashString(encodedStrings[3]) - keyOffset) {
            return;
        }
        int startX = 2;
        int startY = 2;
        graphics.setClip(startX, startY, barImages[0].getWidth(), barImages[0].getHeight());
        graphics.drawImage(barImages[0], startX, startY, Graphics.TOP | Graphics.LEFT);
        int hpWidth = barImages[1].getWidth();
        int hpHeight = barImages[1].getHeight();
        graphics.setClip(startX + 39 + 2, startY + 24 + 2, player.health * hpWidth / player.maxHealthBar, hpHeight);
        graphics.drawImage(barImages[1], startX + 39 + 2, startY + 24 + 2, Graphics.TOP | Graphics.LEFT);
        int mpWidth = barImages[2].getWidth();
        int mpHeight = barImages[2].getHeight();
        // The second bar uses energy over maxEnergy in the same way, with a zero maxEnergy also
        // throwing.
        graphics.setClip(startX + 37 + 2, startY + 29 + 2, player.energy * mpWidth / player.maxEnergy, mpHeight);
        graphics.drawImage(barImages[2], startX + 37 + 2, startY + 29 + 2, Graphics.TOP | Graphics.LEFT);
    }

    public void onDelay(int delay) {
    }

    public void drawMenu(Graphics graphics, int passX, int passY) {
        if (checkKey4 != hashString(encodedStrings[4]) - keyOffset) {
            return;
        }
        drawTiledFrame(graphics, boxFrameImage, passX, passY, dialogWidth, dialogHeight);
        graphics.setClip(passX, passY, dialogWidth, dialogHeight);
        String extraText = "";
        for (int i = 0; i < pauseMenuItems.length; i++) {
            graphics.setColor(yellowColour);
            extraText = "";
            String menuText = pauseMenuItems[i];
            // Here item 1 gets the suffix unless deviceType is 3. The selected row uses the two-colour
            // text, and rows are lineHeight apart from 5 px down.
            if (deviceType != 3 && i == 1) {
                menuText += onOffSuffixes[soundOn];
            }
            if (i == menuIndex) {
                drawText(graphics, menuText, passX + 4, passY + 5 + i * lineHeight, redColour, yellowColour);
            } else {
                graphics.drawString(menuText, passX + 4, passY + 5 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void moveHero(int direction) {
        if (checkKey10 != hashString(encodedStrings[10]) - keyOffset) {
            return;
        }
        player.setDirection(direction);
        this.focusId = -1;
        int tileIndex = (player.posY + player.hitY + player.hitH / 2) / tileHeight * mapCols
                + (player.posX + player.hitX + player.hitW / 2) / tileWidth;
        boolean onSwitchTile = false;
        int layer = -1;
        for (int i = 0; i < exitTileIndexes.length; i++) {
            for (int j = 0; j < exitTileIndexes[i].length; j++) {
                if (tileIndex == exitTileIndexes[i][j]) {
                    onSwitchTile = true;
                    layer = i;
                    break;
                }
            }
        }
        if (onSwitchTile && lastTileIndex != tileIndex) {
            this.startCell = new int[2];
            this.startCell[0] = arrivalCells[mapId * 2 + layer][0];
            this.startCell[1] = arrivalCells[mapId * 2 + layer][1];
            this.arrivalFacing = arrivalFacings[mapId * 2 + layer];
            this.mapId = mapLinks[mapId][layer];
            unloadLevel(false);
            loadLevel(false);
        } else {
            this.lastTileIndex = tileIndex;
            if (canUnitMove(player)) {
                scrollByDirection(direction);
            }
        }
    }

    public boolean canUnitMove(Character unit) {
        if (checkKey4 != hashString(encodedStrings[4]) - keyOffset) {
            return false;
        }
        collisionStep = -1;
        blockedByTile = false;
        blockedByUnit = false;
        int workPhase = 0;
        int hitLeft = unit.posX + unit.hitX;
        int hitTop = unit.posY + unit.hitY;
        int nextX = unit.posX;
        int nextY = unit.posY;
        switch (unit.facing) {
            case 1:
                hitTop -= unit.stepSize;
                nextY -= unit.stepSize;
                break;
            case 2:
                hitTop += unit.stepSize;
                nextY += unit.stepSize;
                break;
            case 3:
                hitLeft -= unit.stepSize;
                nextX -= unit.stepSize;
                break;
            case 4:
                hitLeft += unit.stepSize;
                nextX += unit.stepSize;
        }
        // Bounds use the frame size, not the hitbox, and >= makes touching the far map edge count
        // as outside. For the player (id 0) the focus is cleared.
        if (nextX < 0 || nextY < 0 || nextX + unit.frameWidth >= mapCols * tileWidth
                || nextY + unit.frameHeight >= mapRows * tileHeight) {
            if (unit.id == 0) {
                focusId = -1;
            }
            return false;
        }
        collisionStep = workPhase;
        // Nine hitbox points are tested: the four corners, the four edge midpoints and the centre.
        // Any unwalkable tile blocks the move and sets blockedByTile.
        if (!isWalkable((hitLeft + unit.hitW / 2) / tileWidth, hitTop / tileHeight)) {
            blockedByTile = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable((hitLeft + unit.hitW / 2) / tileWidth, (hitTop + unit.hitH) / tileHeight)) {
            blockedByTile = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable(hitLeft / tileWidth, (hitTop + unit.hitH / 2) / tileHeight)) {
            blockedByTile = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable((hitLeft + unit.hitW) / tileWidth, (hitTop + unit.hitH / 2) / tileHeight)) {
            blockedByTile = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable(hitLeft / tileWidth, hitTop / tileHeight)) {
            blockedByTile = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable((hitLeft + unit.hitW) / tileWidth, hitTop / tileHeight)) {
            blockedByTile = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable((hitLeft + unit.hitW) / tileWidth, (hitTop + unit.hitH) / tileHeight)) {
            blockedByTile = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable(hitLeft / tileWidth, (hitTop + unit.hitH) / tileHeight)) {
            blockedByTile = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable((hitLeft + unit.hitW / 2) / tileWidth, (hitTop + unit.hitH / 2) / tileHeight)) {
            blockedByTile = true;
            return false;
        }
        boolean free = true;
        for (int i = 0; i < monsterCount; i++) {
            // Only units overlapping the view can block. The unit itself, and units two
            // or more whole tiles away on either axis, are ignored.
            if (overlapsView(monsters[i])) {
                int tileDx = Math.abs(monsters[i].posX - unit.posX) / tileWidth;
                int tileDy = Math.abs(monsters[i].posY - unit.posY) / tileHeight;
                if (monsters[i].id == unit.id || tileDx >= 2 || tileDy >= 2) {
                    continue;
                }
                if (monsters[i].hitTestHitbox(hitLeft, hitTop)) {
                    free = false;
                } else if (monsters[i].hitTestHitbox(hitLeft + unit.hitW, hitTop)) {
                    free = false;
                } else if (monsters[i].hitTestHitbox(hitLeft, hitTop + unit.hitH)) {
                    free = false;
                } else if (monsters[i].hitTestHitbox(hitLeft + unit.hitW, hitTop + unit.hitH)) {
                    free = false;
                } else if (monsters[i].hitTestHitbox(hitLeft + unit.hitW / 2, hitTop + unit.hitH / 2)) {
                    free = false;
                }
                if (!free) {
                    // A unit with maxHealth 1 focuses the live unit it hit. Otherwise, hitting
                    // unit 0 while still alive sets blockedByUnit and focuses the mover's own
                    // id. Either way the move fails.
                    if (unit.maxHealth == 1 && monsters[i].health > 0) {
                        this.focusId = monsters[i].id;
                    } else if (unit.maxHealth != 1 && i == 0 && unit.health > 0) {
                        blockedByUnit = true;
                        this.focusId = unit.id;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public void setUnitDirection(Character unit, byte direction) {
        if (checkKey14 != hashString(encodedStrings[14]) - keyOffset) {
            return;
        }
        switch (direction) {
            case 1:
                unit.setFacing(1);
                break;
            case 2:
                unit.setFacing(2);
                break;
            case 3:
                unit.setFacing(3);
                break;
            case 4:
                unit.setFacing(4);
        }
    }

    /* 游戏状态常量 */
    static final byte STATE_LOADING = 9;
    static final byte STATE_MAP = 6;

    /* 对话框相关菜单选项 */
    static final String[] equipSlotLabels;

    /* 图片资源 */
    public static int screenWidth,screenHeight;
    static Image menuPointer, dialogHeadImage;
    static Image roleImage, roleStateImage, roleNameImage, numberImage;
    static Image[] boxImages, boxIndexImages;
    static Image itemIcons, moneyImage, equipIcons;

    byte[][] groundMap,overlayMap;

    static int monsterCount,effectCount;

    int offsetX,offsetY,mapCols,mapRows,tileWidth,tileHeight;

    int lastSpriteId;
    boolean loaded2;

    public Image frameBuffer, rowBuffer;

    public Picker goodsPanel,shopPanel;

    /* 弹窗展示项 */
    public int[] slotXs,slotYs;
    public int labelX,labelY;

    public static byte[] equipSlots,equipWindow,goodsWindow,shopWindow;

    /* 完整性校验用的数据：校验不通过时各方法直接返回 */
    private static long guardKey5 = -1205560038;
    private static long seed15 = -91889320, checkValue17 = 27195529;

    public void stepSprite(Character character) {
        if (checkHashAi != hashString(encodedStrings[8]) - keyOffset) {
            return;
        }
        if (character == null) {
            return;
        }
        character.animFrame += 1;
        if (character.active) {
            switch (character.facing) {
                case 1:
                    character.posY -= character.stepSize;
                    return;
                case 2:
                    character.posY += character.stepSize;
                    return;
                case 3:
                    character.posX -= character.stepSize;
                    return;
                case 4:
                    character.posX += character.stepSize;
                    return;
            }
        }
    }

    public boolean isWalkable(int tx, int ty) {
        if (checkValue0 != hashString(encodedStrings[0]) - keyOffset) {
            return false;
        }
        if (tx >= 0 && tx < mapCols && ty >= 0 && ty < mapRows &&
                groundMap[tx][ty] > 0 && overlayMap[tx][ty] >= 0) {
            return true;
        }
        return false;
    }

    public boolean overlapsView(Character character) {
        if (checkValue17 != hashString(encodedStrings[17]) - keyOffset) {
            return false;
        }
        if (character != null && !character.hidden) {
            if (character.posX + character.frameWidth > Math.abs(offsetX) &&
                    character.posY + character.frameHeight > Math.abs(offsetY) &&
                    character.posX < screenWidth + Math.abs(offsetX) &&
                    character.posY < screenHeight + Math.abs(offsetY)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean isBeyondCenter(int facing) {
        if (checkValue17 != hashString(encodedStrings[17]) - keyOffset) {
            return false;
        }
        int ax = player.moveX + player.frameWidth / 2;
        int ay = player.moveY + player.frameHeight / 2;
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;

        if (facing == 3) {
            if (ax >= centerX) {
                return true;
            } else {
                return false;
            }
        } else if (facing == 4) {
            if (ax <= centerX) {
                return true;
            } else {
                return false;
            }
        } else if (facing == 1) {
            if (ay >= centerY) {
                return true;
            } else {
                return false;
            }
        } else if (facing == 2) {
            if (ay <= centerY) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first of the monsterCount live entries whose id matches. Negative ids never
     * match.
     */
    public Character findSpriteById(int instanceId) {
        if (seed15 != hashString(encodedStrings[15]) - keyOffset) {
            return null;
        }
        if (instanceId < 0) {
            return null;
        }
        for (int j = 0; j < monsterCount; j++) {
            if (monsters[j].id == instanceId) {
                return monsters[j];
            }
        }
        return null;
    }

    public boolean scrollView(int facing, int distance) {
        if (guardKey5 != hashString(encodedStrings[5]) - keyOffset) {
            return false;
        }
        switch (facing) {
            case 1:
                if (offsetY - distance > screenHeight - (mapRows * tileHeight) - distance) {
                    offsetY -= distance;
                    return true;
                } else {
                    return false;
                }
            case 2:
                if (offsetY < 0) {
                    offsetY += distance;
                    return true;
                } else {
                    return false;
                }
            case 3:
                if (offsetX - distance > screenWidth - (mapCols * tileWidth) - distance) {
                    offsetX -= distance;
                    return true;
                } else {
                    return false;
                }
            case 4:
                if (offsetX < 0) {
                    offsetX += distance;
                    return true;
                } else {
                    return false;
                }
            default:
                return true;
        }
    }

    private void scrollByDirection(int facing) {
        if (checkHashRepaint != hashString(encodedStrings[9]) - keyOffset) {
            return;
        }
        if (isBeyondCenter(facing)) {
            if (scrollView(facing, player.stepSize)) {
                player.stepInDirection(facing);
            } else {
                player.moveTowards(facing, 0, 0, screenWidth, screenHeight);
            }
        } else {
            player.moveTowards(facing, 0, 0, screenWidth, screenHeight);
        }
    }

    public void scrollToTile(int tileX, int tileY) {
        if (checkHashDraw != hashString(encodedStrings[6]) - keyOffset) {
            return;
        }
        offsetY = 0;
        offsetX = 0;
        player.reset();
        for (int step = 0; step < tileX * tileWidth; step += player.stepSize) {
            scrollByDirection(3);
        }
        for (int step = 0; step < tileY * tileHeight; step += player.stepSize) {
            scrollByDirection(1);
        }
    }

    public void unloadLevel(boolean dispPlayer) {
        if (guardKey5 != hashString(encodedStrings[5]) - keyOffset) {
            return;
        }
        if (dispPlayer) {
            player = null;
        }
        for (int n = 0; n < monsterCount; n++) {
            monsters[n] = null;
        }
        for (int k = 0; k < effectCount; k++) {
            effects[k] = null;
        }
        monsterCount = effectCount = 0;
        mapPath = null;
        tileset = null;
        barImages = null;
        frameBuffer = null;
        rowBuffer = null;
        dialogHeadImage = null;
        roleImage = null;
        roleStateImage = null;
        dialogFrames = null;
        menuIcons = null;
        menuPointer = null;
        resetRoleCache();
        clearFrameCache();
        overlayMap = groundMap = null;
        sheet = null;
        System.gc();
    }

    /**
     * lastSpriteId is incremented before use, so each sprite gets the next id after the last one issued.
     * There is no capacity check: monsters must have room for one more entry, or the store throws.
     */
    public Character addSprite(int creatureType, int facing, int tx, int ty) {
        if (guardKey7 != hashString(encodedStrings[7]) - keyOffset) {
            return null;
        }
        lastSpriteId++;
        Character character = new Character(creatureType, lastSpriteId);
        character.setFacing(facing);
        character.posX = tx * tileWidth;
        character.posY = ty * tileHeight;
        monsters[monsterCount] = character;
        monsterCount++;
        return character;
    }

    public void beginLoad(String text) {
        if (checkValue2 != hashString(encodedStrings[2]) - keyOffset) {
            return;
        }
        levelLoading = true;
        frameCounter = 0;
        statusText = text;
        loaded2 = false;
        state = STATE_LOADING;
    }

    public void onLoadFinished() {
        if (checkHashRepaint != hashString(encodedStrings[9]) - keyOffset) {
            return;
        }
        state = STATE_MAP;
        loaded2 = true;
        levelLoading = false;
        System.out.println("loadFinish");
    }

    public int oppositeDirection(int dir) {
        if (seed15 != hashString(encodedStrings[15]) - keyOffset) {
            return 0;
        }
        switch (dir) {
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 4;
            case 4:
                return 3;
            default:
                return 2;
        }
    }

    public static void drawTiledFrame(Graphics g, Image img, int x, int y, int width, int height) {
        if (checkHashPaint != hashString(encodedStrings[1]) - keyOffset) {
            return;
        }
        g.setClip(x, y, width, height);
        g.setColor(6437665);
        g.fillRect(x, y, width, height);
        int w = img.getWidth() / 3;
        int h = img.getHeight() / 3;

        for (int i = 0; i < ((width - 2 * w) / w + 1); i++) {
            g.setClip(x + w + w * i, y, w, h);
            g.drawImage(img, x + w + w * i - w, y, 20);

            g.setClip(x + w + w * i, y + height - h, w, h);
            g.drawImage(img, x + w + w * i - w, y + height - h - 2 * h, 20);
        }

        for (int j = 0; j < ((height - 2 * h) / h + 1); j++) {
            g.setClip(x, y + h + h * j, w, h);
            g.drawImage(img, x, y + h + h * j - h, 20);

            g.setClip(x + width - w, y + h + h * j, w, h);
            g.drawImage(img, x + width - w - 2 * w, y + h + h * j - h, 20);
        }

        g.setClip(x, y, w, h);
        g.drawImage(img, x, y, 20);
        g.setClip(x + width - w, y, w, h);
        g.drawImage(img, x + width - w - w * 2, y, 20);
        g.setClip(x, y + height - h, w, h);
        g.drawImage(img, x, y + height - h - 2 * h, 20);
        g.setClip(x + width - w, y + height - h, w, h);
        g.drawImage(img, x + width - w - 2 * w, y + height - h - 2 * h, 20);
    }

    public void drawPanel(Graphics g, Image[] imgs, int x, int y, int width, int height) {
        if (seed15 != hashString(encodedStrings[15]) - keyOffset) {
            return;
        }
        g.setColor(8474156);
        g.fillRect(x, y, width, height);

        int w1 = imgs[1].getWidth();
        int h1 = imgs[1].getHeight() / 4;

        for (int col = 0; col < width / w1; col++) {
            g.setClip(x + col * w1, y, w1, h1);
            g.drawImage(imgs[1], x + col * w1, y, 20);

            g.setClip(x + col * w1, y + height - h1, w1, h1);
            g.drawImage(imgs[1], x + col * w1, y + height - h1 - 3 * h1, 20);
        }

        int w2 = imgs[1].getWidth() / 2;
        int h2 = imgs[1].getHeight() / 2;

        for (int row = 0; row < height / h2; row++) {
            g.setClip(x, y + row * h2, w2, h2);
            g.drawImage(imgs[1], x, y + row * h2 - h2 / 2, 20);

            g.setClip(x + width - w2, y + row * h2, w2, h2);
            g.drawImage(imgs[1], x + width - w2 - w2, y + row * h2 - h2 / 2, 20);
        }

        int w3 = imgs[0].getWidth() / 2;
        int h3 = imgs[0].getHeight() / 2;

        g.setClip(x, y, w3, h3);
        g.drawImage(imgs[0], x, y, 20);
        g.setClip(x + width - w3, y, w3, h3);
        g.drawImage(imgs[0], x + width - w3 - w3, y, 20);
        g.setClip(x, y + height - h3, w3, h3);
        g.drawImage(imgs[0], x, y + height - h3 - h3, 20);
        g.setClip(x + width - w3, y + height - h3, w3, h3);
        g.drawImage(imgs[0], x + width - w3 - w3, y + height - h3 - h3, 20);

        drawPanelContent(g, x, y, width, height);
    }

    public void drawPanelContent(Graphics g, int x, int y, int width, int height) {
        if (checkHashAi != hashString(encodedStrings[8]) - keyOffset) {
            return;
        }
        int iconsPerRow = 0;
        switch (state) {
            case 16:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(roleImage, x + 10, y + (screenHeight - roleImage.getHeight()) / 2 - roleNameImage.getHeight() / 2, 20);
                g.drawImage(roleNameImage, x + 14, y + (screenHeight + roleImage.getHeight()) / 2 - roleNameImage.getHeight() / 2, 20);
                g.drawImage(roleStateImage, x + 18 + roleImage.getWidth(), y + (screenHeight - roleStateImage.getHeight()) / 2, 20);

                // numW is one eleventh of the numberImage width.
                int numW = numberImage.getWidth() / 11;
                int textStartX = x + 22 + roleImage.getWidth() + 30;
                int textStartY = y + (screenHeight - roleStateImage.getHeight()) / 2 + 7;
                int spacing = 19;

                drawNumber(g, "" + player.gold, numberImage, textStartX, textStartY, numW);
                drawNumber(g, "" + player.level, numberImage, textStartX, textStartY + spacing, numW);
                drawNumber(g, "" + player.exp, numberImage, textStartX, textStartY + spacing * 2, numW);
                drawNumber(g, "" + player.health + "/" + player.maxHealthBar, numberImage, textStartX, textStartY + spacing * 3, numW);
                drawNumber(g, "" + player.attack, numberImage, textStartX, textStartY + spacing * 4, numW);
                drawNumber(g, "" + player.defense, numberImage, textStartX, textStartY + spacing * 5, numW);
                drawNumber(g, "" + player.energy + "/" + player.maxEnergy, numberImage, textStartX, textStartY + spacing * 6, numW);
                break;

            case 17:
            case 27:
            case 18:
                int columnCount = equipIcons.getWidth() / 24;
                // Slots 0-3 use boxImages[0] and equipSlots. Later slots use boxImages[1] and
                // equipWindow[i-4], so equipWindow needs slotXs.length-4 entries. The clip is
                // square, sized by box width.
                for (int i = 0; i < slotXs.length; i++) {
                    int posX = x + slotXs[i];
                    int posY = y + slotYs[i];
                    int boxType = 0;
                    if (i >= 4) {
                        boxType = 1;
                    }
                    g.setClip(posX, posY, boxImages[boxType].getWidth(), boxImages[boxType].getWidth());
                    g.drawImage(boxImages[boxType], posX, posY, 20);
                    // The cursor shows only in state 17. Past the first four slots, its slot is 4
                    // plus equipListCursor minus equipListTop.
                    if (frameCounter / 2 % 2 == 0 && state == 17) {
                        if (equipCursor < 4 && i == equipCursor) {
                            g.drawImage(boxIndexImages[boxType], posX, posY, 20);
                        } else if (equipCursor >= 4 && i == 4 + (equipListCursor - equipListTop)) {
                            g.drawImage(boxIndexImages[boxType], posX, posY, 20);
                        }
                    }
                    int value = 0;
                    if ((i < 4 && equipSlots[i] >= 1) || (i >= 4 && equipWindow[i - 4] >= 1)) {
                        if (i < 4 && equipSlots[i] >= 1) {
                            value = equipSlots[i];
                        } else {
                            value = equipWindow[i - 4];
                        }
                        int finalValue = value - 1;
                        g.setClip(posX + (boxImages[boxType].getWidth() - 24) / 2, posY + (boxImages[boxType].getHeight() - 24) / 2, 24, 24);
                        g.drawImage(equipIcons, posX + (boxImages[boxType].getWidth() - 24) / 2 - 24 * (finalValue % columnCount), posY + (boxImages[boxType].getHeight() - 24) / 2 - 24 * (finalValue / columnCount), 20);
                    }
                }
                g.setClip(x + labelX, y + labelY, 50, 30);
                // Clamps equipCursor to the last label so a larger index still draws text.
                drawText(g, equipSlotLabels[equipCursor > equipSlotLabels.length - 1 ? equipSlotLabels.length - 1 : equipCursor], x + labelX, y + labelY, redColour, 0xFFFFFF);
                break;

            case 19:
            case 20:
                columnCount = itemIcons.getWidth() / 24;
                g.setClip(0, 0, screenWidth, screenHeight);
                iconsPerRow = 3;
                int startX = (screenWidth - boxImages[0].getWidth() * iconsPerRow) / 2;
                // Fixed 3x3 grid centred horizontally, so goodsWindow needs at least 9 entries. The
                // cursor shows only in state 19, on goodsCursor minus three per goodsTop.
                for (int i = 0; i < 9; i++) {
                    int posX = x + startX + boxImages[0].getWidth() * (i % iconsPerRow);
                    int posY = y + 60 + boxImages[0].getHeight() * (i / iconsPerRow);
                    g.setClip(posX, posY, boxImages[0].getWidth(), boxImages[0].getHeight());
                    g.drawImage(boxImages[0], posX, posY, 20);
                    if (state == 19 && goodsCursor - goodsTop * 3 == i && frameCounter / 2 % 2 == 0) {
                        g.drawImage(boxIndexImages[0], posX, posY, 20);
                    }
                    if (goodsWindow[i] >= 1) {
                        int finalValue = goodsWindow[i] - 1;
                        g.setClip(posX + (boxImages[0].getWidth() - 24) / 2, posY + (boxImages[0].getHeight() - 24) / 2, 24, 24);
                        g.drawImage(itemIcons, posX + (boxImages[0].getWidth() - 24) / 2 - 24 * (finalValue % columnCount), posY + (boxImages[0].getHeight() - 24) / 2 - 24 * (finalValue / columnCount), 20);
                    }
                }
                break;

            case 21:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(14211288);
                for (int i = 0; i < helpLines.length; i++) {
                    g.drawString(helpLines[i], x + (screenWidth - 100) / 2, y + (screenHeight - (lineHeight + 5) * helpLines.length) / 2 + i * (lineHeight + 5), 20);
                }
                break;

            case 25:
            case 24:
            case 23:
            case 26:
            case 22:
            case 28:
                columnCount = itemIcons.getWidth() / 24;
                int boxType = 0;
                g.setClip(x, y, screenWidth, 60);
                int strIndex = 0;
                // Any shopType other than 22 or 23 shows the first title, and the left grid then
                // stays empty.
                if (shopType == 22) {
                    strIndex = 0;
                } else if (shopType == 23) {
                    strIndex = 1;
                }
                drawText(g, shopTitles[strIndex], x + (screenWidth - font.stringWidth(shopTitles[strIndex])) / 2, y + 10, redColour, yellowColour);
                g.drawImage(moneyImage, x + 15, y + 40, 20);
                drawNumber(g, "" + player.gold, numberImage, x + 15 + moneyImage.getWidth() + 5, y + 42, 7);

                int slotW = boxImages[0].getWidth();
                int slotH = boxImages[0].getHeight();
                for (int i = 0; i < 6; i++) {
                    int posX = x + 10 + i % 2 * slotW;
                    int posY = y + 60 + i / 2 * slotH;
                    g.setClip(posX, posY, slotW, slotH);
                    g.drawImage(boxImages[0], posX, posY, 20);
                    // shopPane 0 puts the cursor in the left grid and 1 in the right one. Both
                    // grids are two columns by three rows, offset by bagTop or shopTop rows.
                    if ((state == 22 || state == 23) && shopPane == 0 && bagCursor - bagTop * 2 == i && frameCounter / 2 % 2 == 0) {
                        g.drawImage(boxIndexImages[0], posX, posY, 20);
                    }
                    if (shopType == 22) {
                        boxType = goodsWindow[i];
                    } else if (shopType == 23) {
                        boxType = equipWindow[i];
                    }
                    if (boxType >= 1) {
                        int finalValue = boxType - 1;
                        g.setClip(posX + (slotW - 24) / 2, posY + (slotH - 24) / 2, 24, 24);
                        g.drawImage(itemIcons, posX + (slotW - 24) / 2 - 24 * (finalValue % columnCount), posY + (slotH - 24) / 2 - 24 * (finalValue / columnCount), 20);
                    }
                }

                for (int i = 0; i < 6; i++) {
                    int posX = x + 100 + i % 2 * slotW;
                    int posY = y + 60 + i / 2 * slotH;
                    g.setClip(posX, posY, slotW, slotH);
                    g.drawImage(boxImages[0], posX, posY, 20);
                    if ((state == 22 || state == 23) && shopPane == 1 && shopCursor - shopTop * 2 == i && frameCounter / 2 % 2 == 0) {
                        g.drawImage(boxIndexImages[0], posX, posY, 20);
                    }
                    if (shopWindow[i] >= 1) {
                        int finalValue = shopWindow[i] - 1;
                        g.setClip(posX + (slotW - 24) / 2, posY + (slotH - 24) / 2, 24, 24);
                        g.drawImage(itemIcons, posX + (slotW - 24) / 2 - 24 * (finalValue % columnCount), posY + (slotH - 24) / 2 - 24 * (finalValue / columnCount), 20);
                    }
                }

                break;
        }
    }

    // 选项名称
    static final String[] buyLabels;
    static final String[] sellLabels;
    static final String[] useLabels;
    static final String[] unequipLabels;

    static final String[] npcLines;

    static final String[] heroNames;

    static final byte[] lootEquips;
    static final byte[] lootGoods;
    public Picker heroDialog, npcDialog;

    public static final byte[][] shopEquipSets;
    public static final byte[] shopGoods;

    // 完整性校验值，与 hashString(encodedStrings[n]) - keyOffset 比较
    private static int checkHashLevelSelect = 19526;

    public static int readInt(byte[] data) {
        if (checkValue11 != hashString(encodedStrings[11]) - keyOffset)
            return 0;
        return (data[0] << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8)
                | (data[3] & 0xFF);
    }

    public void drawPanel(Graphics cvs, String[] text, int x, int y,
            int width, int height) {
        if (checkHashLoad != hashString(encodedStrings[10]) - keyOffset)
            return;
        drawTiledFrame(cvs, boxFrameImage, x, y, width, height);
        int color = cvs.getColor();
        cvs.setColor(0xD8D8D8);
        if (state == 3) {
            cvs.setClip(x, y + 5, width, height - 10);
            int textY = 5 + 5 + lineHeight * text.length;
            if (textY > screenHeight - scrollOffset) {
                scrollOffset -= 2;
                if (textY <= screenHeight - scrollOffset) {
                    scrollOffset += 2;
                }
            }
            for (int i = 0; i < text.length; i++) {
                cvs.drawString(text[i], x + 4, y + scrollOffset + 5 + i
                        * lineHeight, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            cvs.setClip(x + 2, y + 26, width - 4, panelHeight - 26);
            if (frameCounter % 2 == 0) {
                scrollOffset = scrollOffset + scrollSpeed;
                if (helpLines.length * lineHeight <= panelHeight - 26) {
                    if (scrollOffset < -(panelHeight - 26)) {
                        scrollOffset = scrollOffset - scrollSpeed;
                    }
                } else if (scrollOffset < -helpLines.length * lineHeight) {
                    scrollOffset = scrollOffset - scrollSpeed;
                }
            }
            for (int i = 0; i < text.length; i++) {
                cvs.drawString(text[i], x + 5, y + panelHeight + scrollOffset
                        + i * lineHeight, Graphics.LEFT | Graphics.TOP);
            }
        }
        int max = 0;
        if (state == 18 || state == 20 || state == 24
                || state == 25) {
            cvs.setClip(x + 2, y + 2, 26, 26);
            cvs.setColor(yellowColour);
            cvs.fillRect(x + 2, y + 2, 24, 24);
            cvs.setColor(0x000FF);
            cvs.drawRect(x + 2, y + 2, 24, 24);
        }
        int id = 0;
        switch (state) {
            case 18:
                int columns = equipIcons.getWidth() / 24;
                // The first four positions read equipSlots. Later positions read equipWindow,
                // relative to equipListCursor - equipListTop.
                if (equipCursor < 4) {
                    id = equipSlots[equipCursor] - 1;
                } else {
                    id = equipWindow[equipListCursor - equipListTop] - 1;
                }
                // An empty slot gives id -1, and the equipTexts lookup then throws. These
                // states must only be entered with a filled slot under the cursor.
                cvs.drawImage(equipIcons, x + 2 - id % columns * 24, y + 2 - id
                        / columns * 24, Graphics.LEFT | Graphics.TOP);
                cvs.setClip(x, y, width, height);
                cvs.setColor(0x00FF00);
                cvs.drawString(equipTexts[id][1], x + 2 + 24 + 10, y + 2,
                        Graphics.LEFT | Graphics.TOP);
                int offsetY = 0;
                String[] labels = unequipLabels;
                if (equipCursor >= 4) {
                    labels = useLabels;
                }
                for (int i = 0; i < labels.length; i++) {
                    cvs.setColor(yellowColour);
                    offsetY = 0;
                    if (choice == i) {
                        cvs.setColor(redColour);
                        offsetY = frameCounter / 2 % 2;
                    }
                    cvs.drawString(labels[i], x
                            + 5
                            + i
                            * (width - font.stringWidth(labels[i]) - 5)
                            + offsetY, y + height - lineHeight - 4, Graphics.LEFT
                            | Graphics.TOP);
                }
                break;
            case 20:
                columns = itemIcons.getWidth() / 24;
                id = goodsWindow[goodsCursor - goodsTop * 3] - 1;
                cvs.drawImage(itemIcons, x + 2 - id % columns * 24, y + 2 - id
                        / columns * 24, Graphics.LEFT | Graphics.TOP);
                cvs.setClip(x, y, width, height);
                cvs.setColor(0x00FF00);
                cvs.drawString(goodsTexts[id][0], x + 2 + 24 + 10, y + 2,
                        Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < useLabels.length; i++) {
                    cvs.setColor(yellowColour);
                    offsetY = 0;
                    if (choice == i) {
                        cvs.setColor(redColour);
                        offsetY = frameCounter / 2 % 2;
                    }
                    cvs.drawString(useLabels[i], x
                            + 5
                            + i
                            * (width - font.stringWidth(useLabels[i]) - 5)
                            + offsetY, y + height - lineHeight - 4, Graphics.LEFT
                            | Graphics.TOP);
                }
                break;
            case 24:
            case 25:
                columns = itemIcons.getWidth() / 24;
                if (state == 24) {
                    if (shopType == 22) {
                        id = goodsWindow[bagCursor - bagTop * 2] - 1;
                    } else if (shopType == 23) {
                        id = equipWindow[bagCursor - bagTop * 2] - 1;
                    }
                } else if (state == 25) {
                    id = shopWindow[shopCursor - shopTop * 2] - 1;
                }
                cvs.drawImage(itemIcons, x + 2 - id % columns * 24, y + 2 - id
                        / columns * 24, Graphics.LEFT | Graphics.TOP);
                cvs.setClip(x, y, width, height);
                cvs.setColor(0x00FF00);
                // The name text is picked by shopType, not by state, so state 25 also follows the
                // current shop type.
                String infoStr = "";
                if (shopType == 22) {
                    infoStr = goodsTexts[id][0];
                } else if (shopType == 23) {
                    infoStr = equipTexts[id][1];
                }
                cvs.drawString(infoStr, x + 2 + 24 + 10, y + 2, Graphics.LEFT
                        | Graphics.TOP);
                labels = sellLabels;
                if (state == 25) {
                    labels = buyLabels;
                }
                for (int i = 0; i < labels.length; i++) {
                    cvs.setColor(yellowColour);
                    offsetY = 0;
                    if (choice == i) {
                        cvs.setColor(redColour);
                        offsetY = frameCounter / 2 % 2;
                    }
                    cvs.drawString(labels[i], x
                            + 5
                            + i
                            * (width - font.stringWidth(labels[i]) - 5)
                            + offsetY, y + height - lineHeight - 4, Graphics.LEFT
                            | Graphics.TOP);
                }
                break;
        }
        cvs.setColor(color);
    }

    public void attackTarget(Character attacker) {
        if (checkHashLoad != hashString(encodedStrings[10]) - keyOffset)
            return;
        if (attacker.typeId >= 10 || attacker.hidden) {
            return;
        }
        int attackX = 0;
        int attackY = 0;
        int attackW = 0;
        int attackH = 0;
        if (attacker.animState == 1) {
            attackX = attacker.posX + attacker.hitX;
            attackY = attacker.posY + attacker.hitY;
            for (int i = 0; i < monsterCount; i++) {
                if (monsters[i] != attacker && overlapsView(monsters[i])) {
                    boolean hit = false;
                    switch (attacker.facing) {
                        case 1:
                        case 2:
                            int targetRangePr = monsters[i].posX
                                    + monsters[i].hitX;
                            if (attacker.hitTestX(targetRangePr)
                                    || attacker.hitTestX(targetRangePr
                                            + monsters[i].hitW)
                                    || monsters[i].hitTestX(attackX)
                                    || monsters[i].hitTestX(attackX
                                            + attacker.hitW)) {
                                if (attacker.facing == 1) {
                                    if ((monsters[i].containsPoint(attacker.posX,
                                            attacker.posY)
                                            || monsters[i].containsPoint(
                                                    attacker.posX
                                                            + attacker.frameWidth,
                                                    attacker.posY)
                                            || monsters[i].containsPoint(
                                                    attacker.posX
                                                            + attacker.frameWidth
                                                            / 2, attacker.posY)
                                            || monsters[i].containsPoint(
                                                    attacker.posX
                                                            + attacker.frameWidth
                                                            / 2,
                                                    attacker.posY
                                                            + attacker.frameHeight
                                                            / 3))
                                            && monsters[i].typeId < 10) {
                                        // Damage is attack minus the target's defense. When
                                        // that is negative, it is replaced by a random 10 to 19,
                                        // because >>> 1 keeps nextInt non-negative. Example: 30 -
                                        // 45 gives -15, so the hit deals 10 to 19. A result of
                                        // exactly 0 stays 0.
                                        int damage = attacker.attack
                                                - monsters[i].defense;
                                        if (damage < 0) {
                                            damage = (random.nextInt() >>> 1)
                                                    % 10 + 10;
                                        }
                                        monsters[i].health = monsters[i].health
                                                - damage;
                                        hit = true;
                                    }
                                } else {
                                    if ((monsters[i].containsPoint(attacker.posX,
                                            attacker.posY
                                                    + attacker.frameHeight)
                                            || monsters[i].containsPoint(
                                                    attacker.posX
                                                            + attacker.frameWidth,
                                                    attacker.posY
                                                            + attacker.frameHeight)
                                            || monsters[i].containsPoint(
                                                    attacker.posX
                                                            + attacker.frameWidth
                                                            / 2,
                                                    attacker.posY
                                                            + attacker.frameHeight)
                                            || monsters[i].containsPoint(
                                                    attacker.posX
                                                            + attacker.frameWidth
                                                            / 2,
                                                    attacker.posY
                                                            + attacker.frameHeight
                                                            * 2 / 3))
                                            && monsters[i].typeId < 10) {
                                        int damage = attacker.attack
                                                - monsters[i].defense;
                                        if (damage < 0) {
                                            damage = (random.nextInt() >>> 1)
                                                    % 10 + 10;
                                        }
                                        monsters[i].health = monsters[i].health
                                                - damage;
                                        hit = true;
                                    }
                                }
                            }
                            break;
                        case 3:
                        case 4:
                            int targetPosY1 = monsters[i].posY
                                    + monsters[i].hitY;
                            if (attacker.hitTestY(targetPosY1)
                                    || attacker.hitTestY(targetPosY1
                                            + monsters[i].hitH)
                                    || monsters[i].hitTestY(attackY)
                                    || monsters[i].hitTestY(attackY
                                            + attacker.hitH)) {
                                if (attacker.facing == 3) {
                                    if ((monsters[i].containsPoint(attacker.posX,
                                            attacker.posY)
                                            || monsters[i].containsPoint(
                                                    attacker.posX,
                                                    attacker.posY
                                                            + attacker.frameHeight
                                                            / 2)
                                            || monsters[i].containsPoint(
                                                    attacker.posX, attacker.posY
                                                            + attacker.frameHeight))
                                            && monsters[i].typeId < 10) {
                                        int damage = attacker.attack
                                                - monsters[i].defense;
                                        if (damage < 0) {
                                            damage = (random.nextInt() >>> 1)
                                                    % 10 + 10;
                                        }
                                        monsters[i].health = monsters[i].health
                                                - damage;
                                        hit = true;
                                    }
                                } else {
                                    if ((monsters[i].containsPoint(attacker.posX
                                            + attacker.frameWidth,
                                            attacker.posY)
                                            || monsters[i].containsPoint(
                                                    attacker.posX
                                                            + attacker.frameWidth,
                                                    attacker.posY
                                                            + attacker.frameHeight
                                                            / 2)
                                            || monsters[i].containsPoint(
                                                    attacker.posX
                                                            + attacker.frameWidth,
                                                    attacker.posY
                                                            + attacker.frameHeight))
                                            && monsters[i].typeId < 10) {
                                        int damage = attacker.attack
                                                - monsters[i].defense;
                                        if (damage < 0) {
                                            damage = (random.nextInt() >>> 1)
                                                    % 10 + 10;
                                        }
                                        monsters[i].health = monsters[i].health
                                                - damage;
                                        hit = true;
                                    }
                                }
                            }
                            break;
                    }
                    if (hit) {
                        if (monsters[i].typeId != 0
                                && monsters[i].posX > 0
                                && (monsters[i].posX + monsters[i].frameWidth) < (mapCols
                                        * tileWidth - tileWidth)
                                && monsters[i].posY > 0
                                && (monsters[i].posY + monsters[i].frameHeight) < (mapRows
                                        * tileHeight - tileHeight)) {
                            int oldX = monsters[i].posX;
                            int oldY = monsters[i].posY;
                            switch (attacker.facing) {
                                case 1:
                                    monsters[i].posY = monsters[i].posY - 4;
                                    break;
                                case 2:
                                    monsters[i].posY = monsters[i].posY + 4;
                                    break;
                                case 3:
                                    monsters[i].posX = monsters[i].posX - 8;
                                    break;
                                case 4:
                                    monsters[i].posX = monsters[i].posX + 8;
                                    break;
                            }
                            if (!canUnitMove(monsters[i])) {
                                monsters[i].posX = oldX;
                                monsters[i].posY = oldY;
                            }
                        }
                        if (monsters[i].health < 0) {
                            monsters[i].health = 0;
                            if (monsters[i].typeId != 0) {
                                monsters[i].hidden = true;
                            }
                            if (attacker == player) {
                                dropLoot(monsters[i]);
                            }
                            if (monsters[i] == player) {
                                showResultMessage(0);
                            } else if (monsters[i].typeId == 9) {
                                showResultMessage(-1);
                            }
                        } else {
                            // A surviving target records the attacker's attack. Its fade
                            // restarts only if the previous one has finished (20 or more).
                            monsters[i].lastDamage = attacker.attack;
                            if (monsters[i].damageFade >= 20) {
                                monsters[i].damageFade = 0;
                            }
                        }
                        addEffect(new Particles(
                                5,
                                monsters[i].posX + monsters[i].frameWidth / 2,
                                monsters[i].posY + monsters[i].frameHeight / 2,
                                20, 20, 25, 4));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Kill reward. The player's exp grows by a tenth of the victim's attack, using
     * integer division (25 gives 2). Health is restored by maxEnergy / 5. Then one of five outcomes
     * is rolled: 0 gold, 1 a goods item, 2 a piece of equipment, 3 or 4 nothing.
     */
    public void dropLoot(Character killed) {
        if (checkHashLoad != hashString(encodedStrings[10]) - keyOffset)
            return;
        {
            boolean leveledUp = false;
            player.exp = player.exp + (killed.attack / 10);
            restoreHealth(player.maxEnergy / 5);
            int chance = Math.abs(random.nextInt()) % 5;
            if (chance == 0) {
                player.gold = player.gold + (killed.attack / 10);
                player.statusText = "得到金币 " + (killed.attack / 10);
            } else if (chance == 1) {
                int idx = Math.abs(random.nextInt()) % lootGoods.length;
                // Items are stored as id + 1 because 0 marks an empty slot. A full goods box keeps the
                // item out and reports it.
                if (addGoods((byte) (lootGoods[idx] + 1))) {
                    player.statusText = "得到" + goodsTexts[lootGoods[idx]][0];
                } else {
                    player.statusText = "箱子已满！";
                }
            } else if (chance == 2) {
                int idx = Math.abs(random.nextInt()) % lootEquips.length;
                // The result of addSpareEquip is not checked, so the "got item" text is shown
                // either way.
                addSpareEquip((byte) (lootEquips[idx] + 1));
                player.statusText = "得到" + equipTexts[lootEquips[idx]][1];
            }
            if (upgradeLevel(player.level)) {
                leveledUp = true;
            }
            if ((chance <= 2 || leveledUp) && player.statusFade >= 20) {
                player.statusFade = 0;
            }
        }
    }

    public void addEffect(Particles effect) {
        if (checkHashLevelSelect != hashString(encodedStrings[2]) - keyOffset)
            return;
        {
            boolean placed = false;
            for (int i = 0; i < effectCount; i++) {
                if (effects[i] == null) {
                    effects[i] = effect;
                    placed = true;
                    break;
                }
            }
            if (!placed) {
                effects[effectCount++] = effect;
            }
        }
    }

    /**
     * Launches the weapon image for weaponType 1 to 4 from weaponImages[weaponType - 1]. Other
     * values do nothing.
     */
    public void launchProjectile(int weaponType) {
        if (checkHashDialog != hashString(encodedStrings[18]) - keyOffset)
            return;
        if (weaponType <= 0 || weaponType > 4) {
            return;
        }
        int posX = 0;
        int posY = 0;
        int velX = 0;
        int velY = 0;
        switch (player.facing) {
            case 1:
                int correction = (player.frameWidth - player.weaponImages[weaponType - 1][player.facing - 1].getWidth()) / 2;
                posX = player.posX + correction;
                posY = player.posY - player.weaponImages[weaponType - 1][player.facing - 1].getHeight() / 2 + 10;
                velX = 0;
                velY = -10;
                break;
            case 2:
                correction = (player.frameWidth - player.weaponImages[weaponType - 1][player.facing - 1].getWidth()) / 2;
                posX = player.posX + correction;
                posY = player.posY + player.frameHeight / 2 - 10;
                velX = 0;
                velY = 10;
                break;
            case 3:
                correction = (player.frameHeight - player.weaponImages[weaponType - 1][player.facing - 1].getHeight()) / 2;
                posX = player.posX - player.weaponImages[weaponType - 1][player.facing - 1].getWidth() / 2 + 10;
                posY = player.posY + correction;
                velX = -10;
                velY = 0;
                break;
            case 4:
                correction = (player.frameHeight - player.weaponImages[weaponType - 1][player.facing - 1].getHeight()) / 2;
                posX = player.posX + player.frameWidth / 2 - 10;
                posY = player.posY + correction;
                velX = 10;
                velY = 0;
                break;
        }
        // Damage grows with attack. Type 4 hits 80 harder than the others; every shot lives 10 steps.
        int duration = player.attack + 20;
        if (weaponType == 4) {
            duration = player.attack + 100;
        }
        addEffect(new Particles(player.weaponImages[weaponType - 1][player.facing - 1],
                posX, posY, velX, velY, 10, duration));
    }

    /**
     * Sets up two sliding panels. The hero name comes in from the left at the bottom of the
     * screen, and the NPC's line comes in from the right at the top. Both texts are wrapped at
     * 110. Sets state 8 only after both panels exist.
     */
    public void initDialogs(Image npcHead, int npcIndex) {
        if (checkHashPaint != hashString(encodedStrings[1]) - keyOffset)
            return;
        dialogHeadImage = loadImage("/diaHead.png");
        dialogFrames = new Image[2];
        for (int i = 0; i < dialogFrames.length; i++) {
            dialogFrames[i] = loadImage("/dia" + i + ".png");
        }
        String npcLine = npcLines[npcIndex];
        heroDialog = new Picker(dialogFrames, wrapText(heroNames[heroIndex], 110),
                -screenWidth, screenHeight - dialogFrames[0].getHeight(), 0,
                screenHeight - dialogFrames[0].getHeight(), 1, 0, 20, Picker.MODE_TEXT);
        npcDialog = new Picker(dialogFrames, wrapText(npcLine, 110),
                screenWidth, 0, 0, 0, -1, 0, 20, Picker.MODE_TEXT);
        heroDialog.background = dialogHeadImage;
        heroDialog.startMode = Picker.defaultMode;
        heroDialog.activate();
        npcDialog.background = npcHead;
        npcDialog.startMode = Picker.altMode;
        npcDialog.pending = npcIndex;
        state = 8;
    }

    /**
     * Kind 0 opens the goods shop (state 22). Any other value opens the equipment shop (state 23).
     * Both reset the cursors and rebuild a fresh six-entry window from offset 0.
     */
    public void openShop(int shopKind) {
        if (guardKey5 != hashString(encodedStrings[5]) - keyOffset)
            return;
        shopPane = 0;
        bagTop = 0;
        bagCursor = 0;
        shopTop = 0;
        shopCursor = 0;
        if (shopKind == 0) {
            goodsWindow = new byte[6];
            copyGoodsWindow(0);
            fillShopGoods(0);
            itemIcons = loadImage("/arm.png");
            state = 22;
            shopType = 22;
        } else {
            equipWindow = new byte[6];
            copyEquipWindow(0);
            fillShopEquips(0);
            itemIcons = loadImage("/equipImg.png");
            state = 23;
            shopType = 23;
        }
        moneyImage = loadImage("/money.png");
        numberImage = loadImage("/number.png");
        panelFrames = loadPanelFrames();
        boxImages = new Image[1];
        boxIndexImages = new Image[1];
        boxImages[0] = loadImage("/box1.png");
        boxIndexImages[0] = loadImage("/boxIndex1.png");
        shopPanel = new Picker(panelFrames, null,
                0, -screenHeight, 0, 0, 0, 8, 20, Picker.MODE_PANEL);
        shopPanel.handleKey(-6);
    }

    /**
     * Copies equipWindow.length entries starting at offset. offset + 6 must not pass the end of
     * spareEquips, since there is no padding here. The same holds for copyGoodsWindow.
     */
    public void copyEquipWindow(int offset) {
        if (guardKey7 != hashString(encodedStrings[7]) - keyOffset)
            return;
        for (int i = 0; i < equipWindow.length; i++) {
            equipWindow[i] = spareEquips[offset + i];
        }
    }

    public void copyGoodsWindow(int offset) {
        if (checkHashPaint != hashString(encodedStrings[1]) - keyOffset)
            return;
        for (int i = 0; i < goodsWindow.length; i++) {
            goodsWindow[i] = goods[offset + i];
        }
    }

    public void fillShopGoods(int offset) {
        if (guardKey5 != hashString(encodedStrings[5]) - keyOffset)
            return;
        for (int i = 0; i < shopWindow.length; i++) {
            if (i + offset < shopGoods.length) {
                shopWindow[i] = (byte) (shopGoods[i + offset] + 1);
            } else {
                shopWindow[i] = 0;
            }
        }
    }

    public void fillShopEquips(int offset) {
        if (checkValue17 != hashString(encodedStrings[17]) - keyOffset)
            return;
        int idx = 0;
        // The second default set is used once level passes 5.
        if (player.level > 5) {
            idx = 1;
        }
        for (int i = 0; i < shopWindow.length; i++) {
            if (i + offset < shopEquipSets[idx].length) {
                shopWindow[i] = (byte) (shopEquipSets[idx][i + offset] + 1);
            } else {
                shopWindow[i] = 0;
            }
        }
    }

    // Small font of the floating "-N" and status texts, drawn fontAscent above the sprite.
    static final Font smallFont;
    static final int fontAscent;
    // Bytes per type record in spriteData: the 14 shorts that Character reads.
    static final int recordSize = 28;
    // Labels of the four entries of the in-game menu picker.
    static final String[] modeNames = {"角色", "装备", "杂货", "任务"};

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        fontAscent = smallFont.getHeight();
        // The header strip plus four text rows.
        panelHeight = 26 + 4 * lineHeight;
        encodedStrings = new String[20];
        random = new Random();
        monsters = new Character[100];
        effects = new Particles[40];
        cacheSize = 40;
        animCacheSize = 8;
        animKeys = new String[animCacheSize];
        animFrames = new Image[animCacheSize][];

        helpTexts = new String[]{"\n故事背景：隋朝末年，隋炀帝穷奢极欲，翟让，李密率领农民起义，反对暴政，各路诸侯也纷纷起兵，争夺王权。同时，江湖中人也积极参与各诸侯之间的斗争，寻找传说中杨素所埋下的杨公宝藏，妄想寻得邪王舍利，练就绝世武功，称霸武林。寇仲和徐子陵2个年轻少年，于无意之中练就了《长生诀》的绝世武功，两人也由此开始了闯荡江湖，并且发现了宝藏的秘密，开始了他们的寻宝旅程。\n\n按键帮助：\n方向键及2、4、6、8键: 四方向行走\n左软键：游戏菜单、确定\n右软键：系统菜单、取消\nOk和5键：砍杀\n1键:气槽满后,必杀\n",
                "\n关于游戏：\n动作角色扮演游戏\n版本 1.0\n"};
        // Device type 1 sends these codes (made positive) for up, down, left, right, fire and the
        // left and right soft keys; keyMapped holds the codes the game uses instead.
        keyCodes = new byte[]{1, 6, 2, 5, 20, 21, 22};
        keyMapped = new byte[]{-1, -2, -3, -4, -5, -7, -6};
        onOffSuffixes = new String[]{"：关", "：开"};
        noSaveText = "没有记录";
        shopTitles = new String[]{"杂货店", "装备店"};
        equipSlotLabels = new String[]{"头盔", "武器", "衣服", "饰品", "包裹"};
        infoLabels = new String[]{"类型", "说明"};
        bonusLabels = new String[]{"内力上限", "攻击", "防御", "生命上限", "需要等级"};
        restoreLabels = new String[]{"内力", "生命"};
        unequipLabels = new String[]{"卸下", "取消"};
        useLabels = new String[]{"使用", "取消"};
        sellLabels = new String[]{"出售", "取消"};
        buyLabels = new String[]{"购买", "取消"};
        // Columns: type (the equipSlots index), max energy, attack, defense, max hp, price, level.
        equipTable = new int[][]{
            {0, 5, 0, 2, 10, 50, 1}, {1, 0, 5, 0, 0, 60, 1}, {2, 5, 0, 5, 20, 80, 1}, {3, 10, 0, 1, 10, 100, 2},
            {1, 0, 10, 0, 0, 150, 3}, {1, 0, 15, 0, 0, 300, 5}, {1, 0, 20, 0, 0, 500, 8}, {1, 0, 30, 0, 0, 800, 12},
            {0, 10, 0, 5, 20, 300, 6}, {2, 10, 0, 10, 40, 400, 8}, {3, 20, 0, 3, 30, 500, 10}};
        equipTexts = new String[][]{
            {"", "布帽", "头盔", "普通的布帽"}, {"", "铁剑", "武器", "普通的铁剑"}, {"", "布衣", "衣服", "普通的布衣"},
            {"", "玉佩", "饰品", "能增加内力"}, {"", "钢刀", "武器", "锋利的钢刀"}, {"", "飞刀", "武器", "能发出飞刀"},
            {"", "飞镖", "武器", "能发出飞镖"}, {"", "长生剑", "武器", "能发出剑气"}, {"", "铁盔", "头盔", "结实的铁盔"},
            {"", "铁甲", "衣服", "结实的铁甲"}, {"", "护身符", "饰品", "能增加生命"}};
        // Columns: type (0 energy, 1 health, 3 portal), energy, -, -, health, price.
        goodsTable = new int[][]{{1, 0, 0, 0, 30, 20}, {1, 0, 0, 0, 80, 50}, {0, 30, 0, 0, 0, 20}, {0, 80, 0, 0, 0, 50},
            {3, 0, 0, 0, 0, 100}};
        goodsTexts = new String[][]{{"金创药", "药品", "恢复生命"}, {"大还丹", "药品", "恢复大量生命"}, {"清心丹", "药品", "恢复内力"},
            {"九转丹", "药品", "恢复大量内力"}, {"传送符", "道具", "打开回村的传送门"}};
        lootEquips = new byte[]{0, 1, 2, 3, 4};
        lootGoods = new byte[]{0, 1, 2, 3, 4};
        shopEquipSets = new byte[][]{{0, 1, 2, 3, 4, 8}, {5, 6, 7, 8, 9, 10}};
        shopGoods = new byte[]{0, 1, 2, 3, 4};
        // What the named characters of types 10 to 16 say; 2 opens the goods shop and 5 the
        // equipment shop.
        npcLines = new String[]{"村长：魔王就在地下迷宫的深处，快去消灭它！", "村民：迷宫里的怪物越来越多了。",
            "杂货店老板：要买些药品吗？", "村民：听说打败怪物能得到宝物。", "村民：气槽满后按1键可以使出必杀。",
            "铁匠：来看看我的兵器吧！", "村民：路上小心。"};
        heroNames = new String[]{"寇仲"};
    }

    // Clears the held keys and the tile and focus that moveHero remembers before a level loads.
    public void resetMoveState() {
        keyReleased(lastKey);
        lastTileIndex = -1;
        focusId = -1;
    }

    // Ends the run loop after its current frame and releases the music player.
    public void stopThread() {
        worker = null;
        releaseMusic();
    }
}

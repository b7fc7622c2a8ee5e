import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    static final String[] helpTexts;
    static String[] mainMenuItems;
    static String[] pauseMenuItems;
    static final String boxFullMessage = "箱子已满！";

    public static String[] spriteNames;
    public static String[] spriteValues;

    static byte state;
    boolean leftPressed;
    boolean menuPressedFlag;

    static final Font font;

    private Thread worker;

    public static int frameDelay;

    static SpriteSheet sheet;
    static SpriteSheet fallbackSheet;

    public static int screenWidth;
    public static int screenHeight;

    static Image backgroundImage;
    static Image splashImage;
    static Image[] menuImages;
    static Image[] menuFrames;

    static Image panelImage;
    static Image overlayImage;

    // Sound on (1) or off (0), kept in the "SND" record store
    static byte unitIndex;

    public byte phase;
    public static byte[] spriteData;

    static int monsterCount;
    static int effectCount;
    static Monster[] monsters;
    static Effect[] effects;

    byte sceneCode;
    int speed;

    int frameTick;

    boolean firstFrame;
    int frameCounter;
    int selectedIndex2;

    static final int idleState = 0;
    static final int yellowColour = 16776960;
    static final int redColour = 16711680;

    public int mapId;
    public int[][][] monsterSpawns;
    public int[][][] entryPoints;
    public int[][] mapLinks;
    public int[][] exitPoints;
    public byte[] exitDirections;
    public int[] cellSize;

    public byte moveDirection;

    public int lastKey;
    public Player musicPlayer;
    public int menuCursor;

    public static int deviceType;

    public static final byte[] keyCodes;
    public static final byte[] keyMapped;

    public Hero hero;
    public Hero companion;

    public int[] markerX;
    public int[] markerY;
    public int originX;
    public int originY;

    public static byte[] bagSlots;
    public static byte[] equipSlots;
    public static byte[] equipSource;
    public static byte[] boardCards;
    public static byte[] skillSlots;

    public boolean canAct;
    public int scrollOffset;
    public int scrollSpeed;

    public static int paintedFlag;

    boolean active;
    boolean firstRun;

    private static String[] encodedStrings;
    private int blockLength;
    private long bufferLimit;
    private static long keyOffset;
    private byte guardState = 2;
    private int checkValue;
    private int hash3;
    private int guardValue;
    private int guardMask;
    private static int enabledLevel;

    // Expected values for the integrity checks at the start of each method
    private static int checkValue0 = -1484669029;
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
    private static long seed15 = -91889320;
    private static int checkValue16 = -1028706450;
    private static long checkValue17 = 27195529;
    private static long checkValue19 = 3172465;

    public GameCanvas() {
        phase = 0;
        sceneCode = 2;
        speed = 6;
        firstFrame = true;
        selectedIndex2 = 0;
        monsterSpawns = new int[][][]{{{9, 1}, {9, 2}}, {{8, 1}, {9, 1}}, {{37, 3}, {37, 4}}, {{2, 1}, {3, 1}}};
        entryPoints = new int[][][]{{{-1, -1}}, {{25, 30}, {25, 31}}, {{4, 37}, {4, 38}}, {{-1, -1}}};
        mapLinks = new int[][]{{1, -1}, {0, 2}, {1, 3}, {2, -1}};
        exitPoints = new int[][]{{8, 2}, {-1, -1}, {9, 3}, {35, 3}, {23, 30}, {6, 0}, {4, 34}, {-1, -1}};
        exitDirections = new byte[]{2, 2, 2, 3, 3, 4, 1, 2};
        markerX = new int[]{68, 21, 67, 114, 45, 74, 103};
        markerY = new int[]{18, 48, 83, 46, 145, 145, 145};
        originX = 72;
        originY = 55;
        canAct = true;
        scrollOffset = 0;
        scrollSpeed = -4;
        active = true;
        firstRun = false;

        ((Canvas)this).setFullScreenMode(true);
        // Width is fixed at 176. Known heights map to a device type and a logical height: 182
        // gives type 1 and 204, 144 gives type 0 and 208, 220 gives type 2 and 220. Any other
        // height is kept as reported and deviceType is left unchanged.
        screenWidth = 176;
        screenHeight = ((Displayable)this).getHeight();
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
            helpTexts[0] = "\n\u6545\u4e8b\u80cc\u666f\uff1a\u968b\u671d\u672b\u5e74\uff0c\u968b\u7080\u5e1d\u7a77\u5962\u6781\u6b32\uff0c\u7fdf\u8ba9\uff0c\u674e\u5bc6\u7387\u9886\u519c\u6c11\u8d77\u4e49\uff0c\u53cd\u5bf9\u66b4\u653f\uff0c\u5404\u8def\u8bf8\u4faf\u4e5f\u7eb7\u7eb7\u8d77\u5175\uff0c\u4e89\u593a\u738b\u6743\u3002\u540c\u65f6\uff0c\u6c5f\u6e56\u4e2d\u4eba\u4e5f\u79ef\u6781\u53c2\u4e0e\u5404\u8bf8\u4faf\u4e4b\u95f4\u7684\u6597\u4e89\uff0c\u5bfb\u627e\u4f20\u8bf4\u4e2d\u6768\u7d20\u6240\u57cb\u4e0b\u7684\u6768\u516c\u5b9d\u85cf\uff0c\u5984\u60f3\u5bfb\u5f97\u90aa\u738b\u820d\u5229\uff0c\u7ec3\u5c31\u7edd\u4e16\u6b66\u529f\uff0c\u79f0\u9738\u6b66\u6797\u3002\u5bc7\u4ef2\u548c\u5f90\u5b50\u96752\u4e2a\u5e74\u8f7b\u5c11\u5e74\uff0c\u4e8e\u65e0\u610f\u4e4b\u4e2d\u7ec3\u5c31\u4e86\u300a\u957f\u751f\u8bc0\u300b\u7684\u7edd\u4e16\u6b66\u529f\uff0c\u4e24\u4eba\u4e5f\u7531\u6b64\u5f00\u59cb\u4e86\u95ef\u8361\u6c5f\u6e56\uff0c\u5e76\u4e14\u53d1\u73b0\u4e86\u5b9d\u85cf\u7684\u79d8\u5bc6\uff0c\u5f00\u59cb\u4e86\u4ed6\u4eec\u7684\u5bfb\u5b9d\u65c5\u7a0b\u3002\n\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\n\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\nOk\u548c5\u952e\uff1a\u780d\u6740\n1\u952e:\u6c14\u69fd\u6ee1\u540e,\u5fc5\u6740\n";
        }

        cellSize = new int[2];
        cellSize[0] = 16;
        cellSize[1] = 14;
        moveDirection = 3;

        bagSlots = new byte[4];

        equipSource = new byte[36];
        boardCards = new byte[36];
        skillSlots = new byte[12];

        splashImage = loadImage("/logo.png");

        state = 1;
        for (int i = 0; i < monsters.length; i++) {
            monsters[i] = null;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }

        // 80 ms per frame gives about 12.5 frames per second in the run loop.
        frameDelay = 80;
        worker = new Thread(this);
        worker.start();

    }

    protected void showNotify() {
        if (checkHashAi != hashString(encodedStrings[8]) - keyOffset) {
            return;
        }

        // Music is resumed only after loading is finished (state 1 is the loading phase) and never
        // on device type 3.
        if (state >= 2
         && deviceType != 3) {
            startMusic();
        }
        // Setting paintedFlag releases the run loop, which yields until the flag is non-zero.
        paintedFlag = 1;
    }

    protected void hideNotify() {
        if (checkHashKey != hashString(encodedStrings[4]) - keyOffset) {
            return;
        }

        // The first hide seen while enabledLevel is 1 only advances it to 2, so music is not
        // stopped and no key release is sent that time.
        if (enabledLevel == 1) {
            enabledLevel++;
        } else {
            if (state >= 2
             && deviceType != 3) {
                stopMusic();
            }
            paintedFlag = 1;
            // Sends a release for the last key so no key stays held while the canvas is hidden.
            keyReleased(lastKey);
        }
    }

    // Translates device specific key codes; -11 is treated as the right soft key
    public static int mapKeyCode(int keyCode) {
        // If the check fails, 0 is returned and no key is mapped.
        if (checkHashLoad != hashString(encodedStrings[10]) - keyOffset) {
            return 0;
        }

        // On device type 1 the code is made positive and looked up in keyCodes. A hit returns the
        // matching keyMapped entry. A miss falls through with the positive value, so the -11 rule
        // below can only match on other device types.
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

        try {
            String path = "/bg.mid";
            Class resourceClass = path.getClass();

            musicPlayer = Manager.createPlayer(openResource(resourceClass, path), "audio/midi");
            musicPlayer.realize();
            // A loop count of -1 repeats the MIDI file until the player is stopped.
            musicPlayer.setLoopCount(-1);
            musicPlayer.prefetch();
        } catch (Exception ex) {
        }
    }

    public void startMusic() {
        if (checkValue17 != hashString(encodedStrings[17]) - keyOffset) {
            return;
        }

        if (unitIndex == 0) {
            return;
        }

        // Any failure, including a player that was never created, is ignored and leaves music
        // silent.
        try {
            musicPlayer.start();
        } catch (Exception ex) {
        }
    }

    public void stopMusic() {
        if (checkHashKey != hashString(encodedStrings[4]) - keyOffset) {
            return;
        }

        if (unitIndex == 0) {
            return;
        }
        try {
            musicPlayer.stop();
            musicPlayer.realize();
        } catch (Exception ex) {
        }
    }

    public void releaseMusic() {
        if (guardKey7 != hashString(encodedStrings[7]) - keyOffset) {
            return;
        }

        if (musicPlayer != null) {
            try {
                // 400 is Player.STARTED, so stop() is called only on a playing player. Failures in
                // stop() are ignored, but deallocate() and close() run outside the try.
                if (musicPlayer.getState() == 400) {
                    musicPlayer.stop();
                }
            } catch (Exception ex) {
            }
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        }
    }

    public void toggleSound() {
        if (guardKey7 != hashString(encodedStrings[7]) - keyOffset) {
            return;
        }

        if (unitIndex == 0) {
            // unitIndex is set before startMusic() because startMusic() returns early while it is
            // 0.
            unitIndex = 1;
            startMusic();
        } else {
            // stopMusic() runs before unitIndex is cleared because stopMusic() does nothing once
            // it is 0.
            stopMusic();
            unitIndex = 0;
        }
    }

    public void disposeMusic() {
        if (checkHashPaint != hashString(encodedStrings[1]) - keyOffset) {
            return;
        }

        // The player is stopped only when sound is on. Any exception skips the remaining steps and
        // leaves musicPlayer set.
        try {
            if (unitIndex == 1) {
                musicPlayer.stop();
            }
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        } catch (Exception ex) {
        }
    }

    public void loadSound() {
        if (checkValue19 != hashString(encodedStrings[19]) - keyOffset) {
            return;
        }

        // Sound defaults to on when the store is empty or cannot be read. Only the first byte of
        // record 1 is used.
        unitIndex = 1;
        try {
            RecordStore store = RecordStore.openRecordStore("SND", true);
            if (store.getNumRecords() > 0) {
                unitIndex = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public void saveSound() {
        if (checkHashSetup != hashString(encodedStrings[12]) - keyOffset) {
            return;
        }

        byte[] data = new byte[1];
        data[0] = unitIndex;
        try {
            RecordStore store = RecordStore.openRecordStore("SND", true);
            // Record 1 is overwritten when it exists. Otherwise addRecord creates it, and the
            // first record in a new store gets id 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public void saveMapId() {
        if (checkHashRefresh != hashString(encodedStrings[2]) - keyOffset) {
            return;
        }

        try {
            RecordStore store = RecordStore.openRecordStore("ROLE", true);
            byte[] data = new byte[1];
            // mapId is stored as one signed byte, so values above 127 wrap: 200 is saved and read
            // back as -56.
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

    public void loadSpriteTables() {
        if (checkValue16 != hashString(encodedStrings[16]) - keyOffset) {
            return;
        }

        spriteData = sheet.decompressFrame("/spr.spr");
        // The record count is the first two bytes, high byte first. For example, bytes 0x01 and
        // 0x2C give 300 name/value pairs.
        int kvCount = spriteData[0] << 8 | spriteData[1] & 0xff;
        spriteNames = new String[kvCount];
        spriteValues = new String[kvCount];
        parseSpriteTable("/spr.sps", kvCount, spriteNames, spriteValues);
    }

    // Splits a '|' separated text into alternating name and value entries
    private void parseSpriteTable(String path, int kvCount, String[] kvTable, String[] count) {
        if (checkHashKey != hashString(encodedStrings[4]) - keyOffset) {
            return;
        }

        String str = null;
        // The text comes from sheet when it is present and yields a string. fallbackSheet is used
        // otherwise.
        if (sheet != null) {
            str = sheet.getString(path);
        }
        if (str == null) {
            str = fallbackSheet.getString(path);
        }

        int textLine = 0;
        int segmentStart = 0;
        // Segments alternate name, value, name, value. For example, "a|1|b|2|" fills kvTable with
        // {"a","b"} and count with {"1","2"}. A segment is stored only when a '|' ends it, so text
        // after the last '|' is dropped.
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '|') {
                if (textLine % 2 == 0) {
                    kvTable[textLine / 2] = new String(str.substring(segmentStart, i));
                } else {
                    count[textLine / 2] = new String(str.substring(segmentStart, i));
                }
                textLine++;
                segmentStart = i + 1;
            }
        }
    }

    public Image loadImage(String path) {
        if (checkHashStart != hashString(encodedStrings[3]) - keyOffset) {
            return null;
        }

        try {
            // A missing or unreadable image gives null, so callers get null rather than an
            // exception.
            return Image.createImage(path);
        } catch (Exception ex) {
            System.out.println("Not find Image " + path);
            return null;
        }
    }

    public void initMenu() {
        if (checkHashKey != hashString(encodedStrings[4]) - keyOffset) {
            return;
        }

        frameCounter = 0;
        // The splash image is released once the menu images take its place.
        splashImage = null;
        menuImages = new Image[3];
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = loadImage("/m" + i + ".png");
        }
        menuFrames = new Image[2];
        menuFrames[0] = loadImage("/menu0.png");
        menuFrames[1] = loadImage("/menu1.png");

        startMusic();
        checkRoleRecord();
        // state 2 is set last, so the loading branch in run() stops calling initMenu().
        state = 2;
        System.out.println("state_main");
    }

    public void checkRoleRecord() {
        if (checkValue0 != hashString(encodedStrings[0]) - keyOffset) {
            return;
        }

        try {
            RecordStore store = RecordStore.openRecordStore("ROLE", true);
            // firstRun is true whenever the ROLE store holds any record, which is the store
            // written by saveMapId().
            if (store.getNumRecords() > 0) {
                firstRun = true;
                System.out.println("haveRecord");
            } else {
                firstRun = false;
                System.out.println("NORecord");
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public void drawImageAt(Graphics g, Image image, int x, int y) {
        if (checkValue11 != hashString(encodedStrings[11]) - keyOffset) {
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // The clip is narrowed to the image bounds for the draw and then restored to the caller's
        // clip. Anchor 20 is TOP | LEFT.
        g.setClip(x, y, image.getWidth(), image.getHeight());
        g.drawImage(image, x, y, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void run() {
        // Below level 1, frames are paced by blockLength. keyOffset advances by blockLength per
        // shown frame until it reaches bufferLimit, and then the run level is raised and
        // startApp() is called.
        if (enabledLevel < 1) {
            while (keyOffset < bufferLimit) {
                if (((Displayable)this).isShown()) {
                    long now = System.currentTimeMillis();
                    emptyHook();
                    ((Canvas)this).repaint();
                    ((Canvas)this).serviceRepaints();

                    int elapsed = (int)(System.currentTimeMillis() - now);
                    // Only the remainder of the block is slept, so a frame that took longer than
                    // blockLength runs the next one at once.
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
            incrementRunLevel();
            try {
                startApp();
            } catch (Exception ex) {
            }
        } else {
            while (true) {
                if (!active) {
                    continue;
                }
                long startTime = System.currentTimeMillis();

                frameCounter++;
                menuPressed();
                switch (state) {
                    case 1:
                        // Loading is spread over frames so each frame does one step: sound and
                        // music at frame 4, the panel at 5, the splash at 10, and the menu once
                        // past 20.
                        if (frameCounter == 4) {
                            if (deviceType != 3) {
                                loadSound();
                                loadMusic();
                            }
                        } else if (frameCounter == 5) {
                            panelImage = loadImage("/box1.png");
                        } else if (frameCounter == 10) {
                            splashImage = loadImage("/sp.png");
                        } else if (frameCounter > 20) {
                            frameDelay = 80;
                            initMenu();
                            if (deviceType != 3) {
                                startMusic();
                            }
                        }
                        break;
                    case 6:
                        handleInput();
                        // Only visible monsters that overlap the view are processed. Effects are
                        // tested against every monster with typeId above 0.
                        for (int i = 0; i < monsterCount; i++) {
                            if (!monsters[i].hidden && overlapsView(monsters[i])) {
                                if (monsters[i].typeId > 0) {
                                    for (int j = 0; j < effectCount; j++) {
                                        if (effects[j] != null) {
                                            effects[j].hitPlayer(monsters[i]);
                                        }
                                    }
                                }
                                // Monsters with typeId 1 to 9 move on even frames only, at half
                                // the frame rate.
                                if (monsters[i].typeId != 0
                                 && monsters[i].typeId < 10
                                 && frameCounter % 2 == 0) {
                                    updateEnemy(monsters[i]);
                                }
                                attackTarget(monsters[i]);
                            }
                        }

                        for (int i = 0; i < effectCount; i++) {
                            if (effects[i] != null) {
                                // Finished effects are nulled in place without reducing
                                // effectCount, which is why every loop over effects skips null
                                // slots.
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

                releasePanels();
                ((Canvas)this).repaint();
                // The next frame waits until paintedFlag is set, then clears it, so the loop never
                // runs ahead of painting.
                while (paintedFlag == 0) {
                    Thread.yield();
                }
                paintedFlag = 0;
                // Busy-yields until frameDelay ms have passed since the frame began.
                while (System.currentTimeMillis() - startTime < frameDelay) {
                    Thread.yield();
                }
            }
        }
    }

    public static void drawOutlined(Graphics g, String text, int x, int y, int bgColour, int fgColour) {
        if (seed15 != hashString(encodedStrings[15]) - keyOffset) {
            return;
        }

        // The outline is drawn at four 1-pixel offsets first, so the foreground pass drawn last
        // sits on top.
        g.setColor(bgColour);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(fgColour);
        g.drawString(text, x, y, 20);
    }

    public static String[] wrapText(String str, int maxWidth) {
        // If the check fails, null is returned rather than an array.
        if (checkValue17 != hashString(encodedStrings[17]) - keyOffset) {
            return null;
        }

        int start = 0;
        int lineNo = 0;
        int lineLength = 0;
        int lineCount = 0;
        Vector vector = new Vector();
        // A trailing '\n' makes sure the last line is flushed. An empty input gives one empty
        // line.
        str = new StringBuffer().append(str).append('\n').toString();
        for (int i = 0; i < str.length(); i++) {
            lineLength += font.charWidth(str.charAt(i));
            // A line ends at a '\n' or once its summed character width reaches maxWidth. After a
            // width break the current character starts the next line. After a newline the '\n'
            // itself is skipped.
            if (lineLength >= maxWidth || str.charAt(i) == '\n') {
                vector.addElement(new String(str.substring(start, i)));
                start = i;
                if (str.charAt(i) == '\n') {
                    start++;
                }
                lineCount++;
                lineLength = 0;
            }
        }
        String[] strArray = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            strArray[i] = (String)vector.elementAt(i);
        }
        return strArray;
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth;

    public static int screenHeight;

    public static final int TYPE_DEFAULT = 2;

    public boolean firstRun;

    public boolean loading;

    boolean loading2;

    public int mapId;

    public int loadProgress;

    int mapCols;

    int mapRows;

    int tileWidth;

    int tileHeight;

    Image tileImage;

    public int[][][] spawnPoints;

    public int[][][] monsterSpawns;

    static Character player;

    static int monsterCount;

    static int effectCount;

    static Character[] monsters;

    static Particles[] effects;

    public int tileCount;

    byte[][] groundMap;

    int offsetX;

    int offsetY;

    static final byte MODE_A = 2;

    static final byte MODE_B = 19;

    static final byte MODE_C = 21;

    static final byte MODE_D = 25;

    static final byte MODE_E = 29;

    int tileCols;

    int tileRows;

    public Image frameBuffer;

    public Image rowBuffer;

    public Graphics frameGraphics;

    public Graphics bufferGraphics;

    public int[] cellBuffer;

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

    String message;

    static final String[] strings;

    static String[] textTable;

    static final String BAG_FULL = "\u7bb1\u5b50\u5df2\u6ee1\uff01";

    boolean active;

    static SpriteSheet mapPak;

    static SpriteSheet coPak;

    static String[] helpLines;

    public int[][] tileIndexLists;

    public int lastKey;

    public byte moveCounter;

    public static byte[] bagSlots;

    public static byte[] equipSource;

    public static byte[] boardCards;

    public static byte[] bonusTable;

    public int bonusCount;

    public boolean hasBonus;

    public static byte[] itemLevels;

    public static byte[] activeItems;

    static int heroIndex;

    byte[][] overlayMap;

    public byte moveDirection;

    public static byte[] roleSlotsC;

    public boolean keyPending;

    public boolean loaded;

    public Picker hero;

    public Picker diaTitle;

    public Picker bottomButton;

    public int selection;

    public int listOffset;

    static byte state;

    static Image backgroundImage;

    static Image[] barImages;

    static Image[] loadImages;

    static Random random;

    static Image[] mImages;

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
        // Reads record 1 in exactly the field order saveRole writes it, so any field added or
        // moved must change both methods together.
        if (check9 != hashString(checkKeys[9]) - checkOffset) {
            return;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("ROLE", true);
            if (rs.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                mapId = dis.readInt();
                heroIndex = dis.readInt();
                // The saved position is a tile column and row, not pixels, because saveRole
                // divides posX and posY by the tile size.
                cellBuffer = new int[2];
                cellBuffer[0] = dis.readInt();
                cellBuffer[1] = dis.readInt();
                player.maxSpeed = dis.readInt();
                player.moveSteps = dis.readInt();
                player.frameDelay = dis.readInt();
                player.health = dis.readInt();
                player.maxHealthBar = dis.readInt();
                player.anchorX = dis.readInt();
                player.anchorY = dis.readInt();
                player.attackRange = dis.readInt();
                player.cooldown = dis.readInt();
                // Each array length comes from the record, but the bytes go into the arrays that
                // already exist. A stored length longer than the array throws, and the catch below
                // ends the load.
                int len = dis.readInt();
                for (int i = 0; i < len; i++) {
                    bagSlots[i] = dis.readByte();
                }
                len = dis.readInt();
                for (int i = 0; i < len; i++) {
                    equipSource[i] = dis.readByte();
                }
                len = dis.readInt();
                for (int i = 0; i < len; i++) {
                    boardCards[i] = dis.readByte();
                }
                dis.close();
                bais.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // Any failure, including an unreadable record, leaves the fields read so far in place
            // and only prints this line.
            System.out.println("Can't load Role RMS");
        }
    }

    public void saveRole() {
        if (check0 != hashString(checkKeys[0]) - checkOffset) {
            return;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("ROLE", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(mapId);
            dos.writeInt(heroIndex);
            // Pixel position is stored as whole tiles. For example, posX 70 with 16-pixel tiles is
            // saved as column 4.
            dos.writeInt(player.posX / tileWidth);
            dos.writeInt(player.posY / tileHeight);
            dos.writeInt(player.maxSpeed);
            dos.writeInt(player.moveSteps);
            dos.writeInt(player.frameDelay);
            dos.writeInt(player.health);
            dos.writeInt(player.maxHealthBar);
            dos.writeInt(player.anchorX);
            dos.writeInt(player.anchorY);
            dos.writeInt(player.attackRange);
            dos.writeInt(player.cooldown);
            dos.writeInt(bagSlots.length);
            for (int i = 0; i < bagSlots.length; i++) {
                dos.writeByte(bagSlots[i]);
            }
            dos.writeInt(equipSource.length);
            for (int i = 0; i < equipSource.length; i++) {
                dos.writeByte(equipSource[i]);
            }
            dos.writeInt(boardCards.length);
            for (int i = 0; i < boardCards.length; i++) {
                dos.writeByte(boardCards[i]);
            }
            byte[] buffer = baos.toByteArray();
            // The store only ever holds record 1; the first save adds it and later saves overwrite
            // it.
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
        }
    }

    public void loadLevel(boolean isLoadingMap) {
        if (check3 != hashString(checkKeys[3]) - checkOffset) {
            return;
        }
        loading2 = true;
        loadProgress = 0;
        loadImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            loadImages[i] = loadImage("/load" + i + ".png");
        }
        state = 9;
        repaintScreen();
        loaded = false;
        loadProgress = 0;
        helpLines = null;
        mapPak = new SpriteSheet("/m.pak");
        repaintScreen();
        backgroundImage = mapPak.getImage("/dao.png");
        mImages = new Image[8];
        for (int i = 0; i < mImages.length; i++) {
            mImages[i] = mapPak.getImage("/m" + i + ".png");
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
                bagSlots = new byte[4];
                equipSource = new byte[36];
                boardCards = new byte[36];
                roleSlotsC = new byte[12];
            }
        } else {
            // Must run before changeMap and loadMap, because it sets mapId, and both file paths
            // are built from mapId.
            loadRole();
        }
        changeMap("/" + mapId + ".pak");
        beginLoad("");
        loadProgress = 4;
        repaintScreen();
        loadMap("/" + mapId + ".map", "/" + mapId + ".png");
        // Uses the tile column and row in cellBuffer, which loadRole fills from the saved record.
        scrollToTile(cellBuffer[0], cellBuffer[1]);
        player.setFacing(moveDirection);
        loadProgress = 5;
        repaintScreen();
        if (mapId == 0) {
            addSprite(10, TYPE_DEFAULT, 7, 13);
            addSprite(11, TYPE_DEFAULT, 17, 5);
            addSprite(12, TYPE_DEFAULT, 14, 13);
            addSprite(13, TYPE_DEFAULT, 10, 11);
            addSprite(14, TYPE_DEFAULT, 3, 6);
            addSprite(15, TYPE_DEFAULT, 4, 15);
            addSprite(16, TYPE_DEFAULT, 2, 8);
        }
        loadProgress = 6;
        repaintScreen();
        if (mapId >= 1) {
            for (int i = 0; i < mapCols; i++) {
                for (int j = 0; j < mapRows; j++) {
                    if (overlayMap[i][j] > 40) {
                        // Overlay bytes above 40 mark monsters. With mapId 2 and a cell value of
                        // 42, the sprite id is 3*1 + 1 + 1 = 5. The second argument ranges from 1
                        // to 536870912, because the shift clears the sign bit before the division
                        // by 4.
                        addSprite(3 * (mapId - 1) + (overlayMap[i][j] - 40 - 1) + 1, (random.nextInt() >>> 1) / 4 + 1, i, j);
                    }
                }
            }
        }
        loadProgress = 7;
        repaintScreen();
        if (hasBonus && bonusCount >= 1) {
            // Placed two tiles left of the saved position.
            addSprite(17, 1, cellBuffer[0] - 2, cellBuffer[1]);
        }
        loadProgress = 8;
        repaintScreen();
        tileIndexLists = new int[2][];
        tileIndexLists[0] = new int[spawnPoints[mapId].length];
        for (int i = 0; i < tileIndexLists[0].length; i++) {
            // Flattened tile index col + row * mapCols. For example, column 3, row 2 on a
            // 20-column map gives 43.
            tileIndexLists[0][i] = spawnPoints[mapId][i][0] + spawnPoints[mapId][i][1] * mapCols;
        }
        loadProgress = 9;
        repaintScreen();
        tileIndexLists[1] = new int[monsterSpawns[mapId].length];
        for (int i = 0; i < tileIndexLists[1].length; i++) {
            tileIndexLists[1][i] = monsterSpawns[mapId][i][0] + monsterSpawns[mapId][i][1] * mapCols;
        }
        onLoadFinished();
        loadImages = null;
        mapPak = null;
        System.gc();
        // Per-game arrays are created only once, on the first load, after which firstRun is
        // cleared.
        if (firstRun) {
            bonusTable = new byte[3];
            itemLevels = new byte[9];
            activeItems = new byte[6];
            firstRun = false;
        }
        loadProgress = 10;
        repaintScreen();
        loading2 = false;
    }

    public static void resetRoleCache() {
        if (check9 != hashString(checkKeys[9]) - checkOffset) {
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
        if (check12 != hashString(checkKeys[12]) - checkOffset) {
            return null;
        }
        int index = -1;
        for (int i = 0; i < cacheCount; i++) {
            // Linear search. A miss appends at cacheCount, so the number of distinct paths between
            // resets must stay within cacheSize.
            if (path.compareTo(cacheKeys[i]) == 0) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            cacheKeys[cacheCount] = path;
            // Falls back to a separate image file when the sheet is absent or lacks the frame.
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
        if (check11 != hashString(checkKeys[11]) - checkOffset) {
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
            // Holds count + 1 frames, numbered 0 through count.
            animFrames[animCount] = new Image[count + 1];
            for (int i = 0; i <= count; i++) {
                // Drops the last 5 characters, a digit plus ".png", and appends each frame number.
                // For example, "/a0.png" with count 2 loads "/a0.png", "/a1.png" and "/a2.png".
                animFrames[animCount][i] = sheet.getImage(path.substring(0, path.length() - 5) + i + ".png");
            }
            animCount++;
            return animFrames[animCount - 1];
        } else {
            return animFrames[index];
        }
    }

    public static void clearFrameCache() {
        if (check3 != hashString(checkKeys[3]) - checkOffset) {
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
        if (check9 != hashString(checkKeys[9]) - checkOffset) {
            return;
        }
        state = 9;
        unloadMap();
        resetRoleCache();
        // The old pack is released and collected before the new one is opened, so both are never
        // held at once.
        mapPak.clear();
        mapPak = null;
        System.gc();
        mapPak = new SpriteSheet(path);
    }

    public final int getTileCols() {
        if (check17 != hashString(checkKeys[17]) - checkOffset) {
            return 0;
        }
        // An extra column is drawn for a partly visible tile, unless the map's right edge sits
        // exactly on the screen edge.
        if (mapCols * tileWidth + offsetX == screenWidth) {
            return tileCols;
        }
        return tileCols + 1;
    }

    public final int getTileRows() {
        if (check15 != hashString(checkKeys[15]) - checkOffset) {
            return 0;
        }
        // The same rule as getTileCols, applied to rows and the bottom edge.
        if (mapRows * tileHeight + offsetY == screenHeight) {
            return tileRows;
        }
        return tileRows + 1;
    }

    public boolean loadMap(String path, String mapFile) {
        if (check12 != hashString(checkKeys[12]) - checkOffset) {
            return false;
        }
        offsetY = 0;
        offsetX = 0;
        loading = true;
        resetRoleCache();
        System.gc();
        frameCount = 0;
        // The player always takes the next monster slot on every map load.
        monsters[monsterCount++] = player;
        player.reset();
        readPos = 0;
        loadMapImage(mapFile);
        byte[] map = mapPak.decompressFrame(path);
        // Header: four signed bytes for columns, rows, tile width and tile height, so each is at
        // most 127.
        mapCols = map[readPos++];
        mapRows = map[readPos++];
        tileWidth = map[readPos++];
        tileHeight = map[readPos++];
        groundMap = new byte[mapCols][mapRows];
        overlayMap = new byte[mapCols][mapRows];
        // Cells are stored row by row, with each cell's ground byte and overlay byte next to each
        // other.
        for (int j = 0; j < mapRows; j++) {
            for (int i = 0; i < mapCols; i++) {
                groundMap[i][j] = map[readPos++];
                overlayMap[i][j] = map[readPos++];
            }
        }
        map = null;
        mapPath = mapFile;
        // One column is added for a partial tile, unless the screen is narrower than one tile. For
        // example, 176 / 16 = 11 gives 12.
        if (screenWidth / tileWidth == 0) tileCols = screenWidth / tileWidth; else tileCols = screenWidth / tileWidth + 1;
        if (screenHeight / tileHeight == 0) tileRows = screenHeight / tileHeight; else tileRows = screenHeight / tileHeight + 1;
        if (frameBuffer == null) {
            // Created only on the first call and sized in 16-pixel cells; later maps reuse it.
            frameBuffer = Image.createImage((tileCols + 1) << 4, (tileRows + 1) << 4);
        }
        if (rowBuffer == null) {
            rowBuffer = Image.createImage((tileCols + 1) << 4, tileHeight);
        }
        frameGraphics = frameBuffer.getGraphics();
        bufferGraphics = rowBuffer.getGraphics();
        // Number of tiles in the tile image. For example, a 128x64 image with 16x16 tiles holds 8
        // * 4 = 32.
        tileCount = (tileImage.getWidth() / tileWidth) * (tileImage.getHeight() / tileHeight);
        return true;
    }

    public void unloadMap() {
        if (check16 != hashString(checkKeys[16]) - checkOffset) {
            return;
        }
        // Clears the effect slots but leaves effectCount unchanged.
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        tileImage = null;
        System.gc();
    }

    public void loadMapImage(String path) {
        if (check17 != hashString(checkKeys[17]) - checkOffset) {
            return;
        }
        unloadMap();
        tileImage = mapPak.getImage(path);
        System.gc();
    }

    public static int mapKey(int i) {
        if (check1 != hashString(checkKeys[1]) - checkOffset) {
            return 0;
        }
        switch(i) {
            // Direction digits map to the same codes as the negative key codes. Unlisted keys also
            // return -1, which is the same result as '2'.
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
                // Shares -5 with the '5' key.
                return -5;
            case -7:
                return -7;
            default:
                return -1;
        }
    }

    public void keyPressed(int key) {
        if (check15 != hashString(checkKeys[15]) - checkOffset) {
            return;
        }
        // Key presses are dropped while a level is loading.
        if (loading2) return;
        keyPending = true;
        lastKey = getGameKey(key);
    }

}

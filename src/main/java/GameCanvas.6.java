import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen: holds level, sprite and popup state in mostly static fields and draws the map
 * frame, panels and popup contents.
 */
public class GameCanvas extends Canvas implements Runnable {
    /* 游戏状态常量 */
    static final byte loading = 9;
    static final byte start_result = 6;

    /* 对话框相关菜单选项 */
    static final String[] labels;

    /* 各弹窗标题 */
    static final String[] strings;

    static String[] menuItems;

    static byte menuState = 0;
    static byte bagType = 0;

    /* 游戏状态 */
    static byte state;

    /* 辅助变量 */
    static final byte MODE_A = 2;
    boolean loading2;

    /* 字体大小 */
    static final Font font;

    static final int lineHeight;

    /* 图片资源 */
    static SpriteSheet sheet;
    public static int screenWidth,screenHeight;
    static Image backgroundImage, bgImage;
    static Image[] bgFrames;
    static Image[] barImages;
    static Image[] mImages;
    static Image cachedImageOne, cachedImageTwo, cachedImageThree, cachedImageFour;
    static Image[] boxImages, boxIndexImages;
    static Image cachedIconA, cachedIconB, cachedIconC;

    byte[][] groundMap,overlayMap;

    Image levelMap;
    static Character player;
    static int monsterCount,effectCount;
    static Character[] monsters;
    static Particles[] effects;

    int offsetX,offsetY,mapCols,mapRows,tileWidth,tileHeight;
    String mapPath;

    int cursor;
    boolean loaded2;

    String statusText;

    int frameCounter;

    /* 帮助信息 */
    static String[] helpLines;

    public int[] cellBuffer;
    public Image frameBuffer, rowBuffer;

    public Picker diaTitle,bottomButton;

    /* 弹窗展示项 */
    public int[] slotXs,slotYs;
    public int labelX,labelY;

    public static byte[] bagSlots,bonusTable,itemLevels,activeItems;

    public static int selectedIndex;
    public static int pageBase;
    public static int cooldown;
    public static int cursorRow;
    public static int cursorIndex;
    public static int itemBase;
    public static int cursorRow2;
    public static int altIndex;
    public static int altStep;

    /* 完整性校验用的数据：校验不通过时各方法直接返回 */
    private static String[] encodedStrings;
    private static long keyOffset;
    private int guardState;
    private static int checkValue0 = -1484669029;
    private static long checkHashPaint = -1464659359;
    private static int checkValue2 = 19526;
    private static long guardKey5 = -1205560038;
    private static int checkHashDraw = 19551;
    private static long guardKey7 = -2120593996;
    private static int checkHashAi = -1906397700;
    private static long checkHashRepaint = 1331176088;
    private static long seed15 = -91889320, checkValue17 = 27195529;

    /**
     * Advances animFrame on every call, even for an inactive sprite. Only an active sprite moves,
     * by stepSize: facing 1 lowers posY, 2 raises posY, 3 lowers posX, 4 raises posX. Any other
     * facing leaves the position unchanged.
     */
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

    /**
     * The bounds test must come before the array reads so that an off-map tile returns false
     * instead of throwing. The maps are indexed [column][row]. A tile is walkable only when its
     * ground value is positive and its overlay value is non-negative.
     */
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

    /**
     * Treats the scroll offsets as distances by their absolute value. The inequalities are strict,
     * so a sprite whose edge only touches the view edge does not count. A null or hidden sprite
     * never overlaps.
     */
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

    /**
     * Compares ax and ay with the screen centre. Facing 3 passes at or past the centre, 4 at or
     * before it, 1 at or below it and 2 at or above it. Any other facing always passes.
     */
    public boolean isBeyondCenter(int facing) {
        if (checkValue17 != hashString(encodedStrings[17]) - keyOffset) {
            return false;
        }
        int ax = player.moveY + player.frameWidth / 2;
        int ay = player.moveX + player.frameHeight / 2;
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
     * Returns the first of the monsterCount live entries whose variant matches. Negative ids never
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
            if (monsters[j].variant == instanceId) {
                return monsters[j];
            }
        }
        return null;
    }

    /**
     * Offsets only move between 0 and screen size minus map size. For facing 1 and 3 the test
     * reduces to offset > screen - map. Example: screen 240, map 20 tiles of 16 = 320, limit -80.
     * With distance 8 from -72, the offset becomes -80 and the next call returns false. Facing 2
     * and 4 move back toward 0 while the offset is negative. An unknown facing returns true and
     * changes nothing.
     */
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

    /**
     * Only the view scrolls while the player is past the centre and the map still has room.
     * Otherwise the player walks within the screen rectangle instead.
     */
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

    /**
     * Requires a non-null player and a positive stepSize; a stepSize of 0 never ends the loops.
     * The view is rebuilt from the origin in stepSize increments. Example: tileX 5, tileWidth 16,
     * stepSize 4 gives 20 calls with facing 3.
     */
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

    /**
     * Drops level references so the images and maps can be collected. The slots are cleared before
     * the counts are zeroed because the loops read those counts. With dispPlayer false the player
     * is kept.
     */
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
        levelMap = null;
        barImages = null;
        frameBuffer = null;
        rowBuffer = null;
        bgImage = null;
        cachedImageOne = null;
        cachedImageTwo = null;
        bgFrames = null;
        mImages = null;
        backgroundImage = null;
        resetRoleCache();
        clearFrameCache();
        overlayMap = groundMap = null;
        sheet = null;
        System.gc();
    }

    /**
     * cursor is incremented before use, so each sprite gets the next id after the last one issued.
     * There is no capacity check: monsters must have room for one more entry, or the store throws.
     */
    public Character addSprite(int creatureType, int facing, int tx, int ty) {
        if (guardKey7 != hashString(encodedStrings[7]) - keyOffset) {
            return null;
        }
        cursor++;
        Character character = new Character(creatureType, cursor);
        character.setFacing(facing);
        // Converts tile coordinates to pixels, e.g. tile (3,2) with 16x16 tiles is (48,32).
        character.posX = tx * tileWidth;
        character.posY = ty * tileHeight;
        monsters[monsterCount] = character;
        monsterCount++;
        return character;
    }

    /**
     * Switches to the loading state and restarts frameCounter. The passed string becomes the
     * status text.
     */
    public void beginLoad(String biMapTable) {
        if (checkValue2 != hashString(encodedStrings[2]) - keyOffset) {
            return;
        }
        loading2 = true;
        frameCounter = 0;
        statusText = biMapTable;
        loaded2 = false;
        state = loading;
    }

    public void onLoadFinished() {
        if (checkHashRepaint != hashString(encodedStrings[9]) - keyOffset) {
            return;
        }
        state = start_result;
        loaded2 = true;
        loading2 = false;
        System.out.println("loadFinish");
    }

    /**
     * Pairs 1 with 2 and 3 with 4. An unknown direction yields 2; a failed check yields 0.
     */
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

    /**
     * img is a 3x3 grid of w x h cells: corners in the corner cells, edges tiled from the middle
     * cells. Each drawImage is shifted so the wanted cell lands inside the clip. Anchor 20 is
     * TOP|LEFT. Example: a 24x24 image with width 100 gives w 8 and (100-16)/8+1 = 11 top tiles.
     * The last tile may run under the corner, which is drawn afterwards. The clip is left on the
     * last corner cell.
     */
    public static void drawTiledFrame(Graphics g, Image img, int x, int y, int width, int height) {
        if (checkHashPaint != hashString(encodedStrings[1]) - keyOffset) {
            return;
        }
        g.setClip(x, y, width, height);
        g.setColor(6437665);
        g.fillRect(x, y, width, height);
        int w = img.getWidth() / 3;
        int h = img.getHeight() / 3;

        // The top edge uses the middle cell of row 0; the bottom edge is shifted up 2h to use row
        // 2.
        for (int i = 0; i < ((width - 2 * w) / w + 1); i++) {
            g.setClip(x + w + w * i, y, w, h);
            g.drawImage(img, x + w + w * i - w, y, 20);

            g.setClip(x + w + w * i, y + height - h, w, h);
            g.drawImage(img, x + w + w * i - w, y + height - h - 2 * h, 20);
        }

        // The left edge uses column 0; the right edge is shifted left 2w to use column 2.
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

    /**
     * imgs[1] is stacked in four strips of height h1: the top edge shows strip 0 and the bottom
     * edge strip 3. Its left and right halves form the sides. imgs[0] holds the four corners as a
     * 2x2 grid and is drawn last to cover the edge ends. Any width or height left over by the
     * integer division shows only the fill colour.
     */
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

        drawState(g, x, y, width, height);
    }

    /**
     * Icon sheets use 24x24 cells. A slot value v draws cell v-1, counting row by row across
     * columnCount columns. Example: 5 columns and v 8 give cell 7, so the sheet shifts 48 left and
     * 24 up. Values below 1 are empty slots. The highlight blinks two frames on and two off.
     */
    public void drawState(Graphics g, int x, int y, int width, int height) {
        if (checkHashAi != hashString(encodedStrings[8]) - keyOffset) {
            return;
        }
        int iconsPerRow = 0;
        switch (state) {
            case 16:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(cachedImageOne, x + 10, y + (screenHeight - cachedImageOne.getHeight()) / 2 - cachedImageThree.getHeight() / 2, 20);
                g.drawImage(cachedImageThree, x + 14, y + (screenHeight + cachedImageOne.getHeight()) / 2 - cachedImageThree.getHeight() / 2, 20);
                g.drawImage(cachedImageTwo, x + 18 + cachedImageOne.getWidth(), y + (screenHeight - cachedImageTwo.getHeight()) / 2, 20);

                // numW is one eleventh of the cachedImageFour width.
                int numW = cachedImageFour.getWidth() / 11;
                int textStartX = x + 22 + cachedImageOne.getWidth() + 30;
                int textStartY = y + (screenHeight - cachedImageTwo.getHeight()) / 2 + 7;
                int spacing = 19;

                drawNumber(g, "" + player.maxSpeed, cachedImageFour, textStartX, textStartY, numW);
                drawNumber(g, "" + player.moveSteps, cachedImageFour, textStartX, textStartY + spacing, numW);
                drawNumber(g, "" + player.frameDelay, cachedImageFour, textStartX, textStartY + spacing * 2, numW);
                drawNumber(g, "" + player.health + "/" + player.maxHealthBar, cachedImageFour, textStartX, textStartY + spacing * 3, numW);
                drawNumber(g, "" + player.attackRange, cachedImageFour, textStartX, textStartY + spacing * 4, numW);
                drawNumber(g, "" + player.cooldown, cachedImageFour, textStartX, textStartY + spacing * 5, numW);
                drawNumber(g, "" + player.anchorX + "/" + player.anchorY, cachedImageFour, textStartX, textStartY + spacing * 6, numW);
                break;

            case 17:
            case 27:
            case 18:
                int columnCount = cachedIconC.getWidth() / 24;
                int col1Offset = 0;
                int col2Offset = 0;
                int index = 0;
                // Slots 0-3 use boxImages[0] and bagSlots. Later slots use boxImages[1] and
                // bonusTable[i-4], so bonusTable needs slotXs.length-4 entries. The clip is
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
                    // plus pageBase minus cooldown.
                    if (frameCounter / 2 % 2 == 0 && state == 17) {
                        if (selectedIndex < 4 && i == selectedIndex) {
                            g.drawImage(boxIndexImages[boxType], posX, posY, 20);
                        } else if (selectedIndex >= 4 && i == 4 + (pageBase - cooldown)) {
                            g.drawImage(boxIndexImages[boxType], posX, posY, 20);
                        }
                    }
                    int value = 0;
                    if ((i < 4 && bagSlots[i] >= 1) || (i >= 4 && bonusTable[i - 4] >= 1)) {
                        if (i < 4 && bagSlots[i] >= 1) {
                            value = bagSlots[i];
                        } else {
                            value = bonusTable[i - 4];
                        }
                        int finalValue = value - 1;
                        g.setClip(posX + (boxImages[boxType].getWidth() - 24) / 2, posY + (boxImages[boxType].getHeight() - 24) / 2, 24, 24);
                        g.drawImage(cachedIconC, posX + (boxImages[boxType].getWidth() - 24) / 2 - 24 * (finalValue % columnCount), posY + (boxImages[boxType].getHeight() - 24) / 2 - 24 * (finalValue / columnCount), 20);
                    }
                }
                g.setClip(x + labelX, y + labelY, 50, 30);
                // Clamps selectedIndex to the last label so a larger index still draws text.
                drawText(g, labels[selectedIndex > labels.length - 1 ? labels.length - 1 : selectedIndex], x + labelX, y + labelY, 0xFF0000, 0xFFFFFF);
                break;

            case 19:
            case 20:
                columnCount = cachedIconA.getWidth() / 24;
                g.setClip(0, 0, screenWidth, screenHeight);
                iconsPerRow = 3;
                int col3Offset = 0;
                col2Offset = 0;
                index = 0;
                int startX = (screenWidth - boxImages[0].getWidth() * iconsPerRow) / 2;
                // Fixed 3x3 grid centred horizontally, so itemLevels needs at least 9 entries. The
                // cursor shows only in state 19, on cursorIndex minus three per cursorRow.
                for (int i = 0; i < 9; i++) {
                    int posX = x + startX + boxImages[0].getWidth() * (i % iconsPerRow);
                    int posY = y + 60 + boxImages[0].getHeight() * (i / iconsPerRow);
                    g.setClip(posX, posY, boxImages[0].getWidth(), boxImages[0].getHeight());
                    g.drawImage(boxImages[0], posX, posY, 20);
                    if (state == 19 && cursorIndex - cursorRow * 3 == i && frameCounter / 2 % 2 == 0) {
                        g.drawImage(boxIndexImages[0], posX, posY, 20);
                    }
                    if (itemLevels[i] >= 1) {
                        int finalValue = itemLevels[i] - 1;
                        g.setClip(posX + (boxImages[0].getWidth() - 24) / 2, posY + (boxImages[0].getHeight() - 24) / 2, 24, 24);
                        g.drawImage(cachedIconA, posX + (boxImages[0].getWidth() - 24) / 2 - 24 * (finalValue % columnCount), posY + (boxImages[0].getHeight() - 24) / 2 - 24 * (finalValue / columnCount), 20);
                    }
                }
                break;

            case 21:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(14211288);
                for (int i = 0; i < helpLines.length; i++) {
                    // Lines are spaced lineHeight+5 and centred vertically as a block. The x
                    // position centres a 100-pixel-wide column.
                    g.drawString(helpLines[i], x + (screenWidth - 100) / 2, y + (screenHeight - (lineHeight + 5) * helpLines.length) / 2 + i * (lineHeight + 5), 20);
                }
                break;

            case 25:
            case 24:
            case 23:
            case 26:
            case 22:
            case 28:
                columnCount = cachedIconA.getWidth() / 24;
                col3Offset = 0;
                col2Offset = 0;
                int boxType = 0;
                g.setClip(x, y, screenWidth, 60);
                int strIndex = 0;
                // Any bagType other than 22 or 23 shows the first title, and the left grid then
                // stays empty.
                if (bagType == 22) {
                    strIndex = 0;
                } else if (bagType == 23) {
                    strIndex = 1;
                }
                drawText(g, strings[strIndex], x + (screenWidth - font.stringWidth(strings[strIndex])) / 2, y + 10, 0xFF0000, 0xFFFF00);
                g.drawImage(cachedIconB, x + 15, y + 40, 20);
                drawNumber(g, "" + player.maxSpeed, cachedImageFour, x + 15 + cachedIconB.getWidth() + 5, y + 42, 7);

                int slotW = boxImages[0].getWidth();
                int slotH = boxImages[0].getHeight();
                for (int i = 0; i < 6; i++) {
                    int posX = x + 10 + i % 2 * slotW;
                    int posY = y + 60 + i / 2 * slotH;
                    g.setClip(posX, posY, slotW, slotH);
                    g.drawImage(boxImages[0], posX, posY, 20);
                    // menuState 0 puts the cursor in the left grid and 1 in the right one. Both
                    // grids are two columns by three rows, offset by cursorRow2 or altStep rows.
                    if ((state == 22 || state == 23) && menuState == 0 && itemBase - cursorRow2 * 2 == i && frameCounter / 2 % 2 == 0) {
                        g.drawImage(boxIndexImages[0], posX, posY, 20);
                    }
                    if (bagType == 22) {
                        boxType = itemLevels[i];
                    } else if (bagType == 23) {
                        boxType = bonusTable[i];
                    }
                    if (boxType >= 1) {
                        int finalValue = boxType - 1;
                        g.setClip(posX + (slotW - 24) / 2, posY + (slotH - 24) / 2, 24, 24);
                        g.drawImage(cachedIconA, posX + (slotW - 24) / 2 - 24 * (finalValue % columnCount), posY + (slotH - 24) / 2 - 24 * (finalValue / columnCount), 20);
                    }
                }

                for (int i = 0; i < 6; i++) {
                    int posX = x + 100 + i % 2 * slotW;
                    int posY = y + 60 + i / 2 * slotH;
                    g.setClip(posX, posY, slotW, slotH);
                    g.drawImage(boxImages[0], posX, posY, 20);
                    if ((state == 22 || state == 23) && menuState == 1 && altIndex - altStep * 2 == i && frameCounter / 2 % 2 == 0) {
                        g.drawImage(boxIndexImages[0], posX, posY, 20);
                    }
                    if (activeItems[i] >= 1) {
                        int finalValue = activeItems[i] - 1;
                        g.setClip(posX + (slotW - 24) / 2, posY + (slotH - 24) / 2, 24, 24);
                        g.drawImage(cachedIconA, posX + (slotW - 24) / 2 - 24 * (finalValue % columnCount), posY + (slotH - 24) / 2 - 24 * (finalValue / columnCount), 20);
                    }
                }

                break;
        }
    }
}

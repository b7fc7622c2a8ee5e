import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private static String[] encodedStrings;
    private static long keyOffset;
    private int checkValue;
    // Integrity check values; each method returns early when its value does not match the hash of an encoded string
    private static long checkHashPaint = -1464659359L;
    private static long checkHashStart = 554865183L;
    private static int checkHashKey = -1327926318;
    private static int checkHashDraw = 19551;
    private static int checkHashAi = -1906397700;
    private static long checkHashRepaint = 1331176088L;
    private static int checkHashLoad = 330786884;
    private static int checkHashSetup = 27195529;
    private static int checkHashTick = -1867857405;
    private static int checkHashRefresh = -1028706450;
    private static int checkHashDialog = 673448108;
    static final String boxFullMessage = "箱子已满！";
    static final String[] statLabels;
    static final String[] bonusLabels;
    static final String[] itemTypeNames;
    static final String[][] itemDescriptions;
    static final String[][] itemInfo;
    /**
     * Column 5 is the price. Columns 1 to 4 and 6 line up with bonusLabels 0 to 4.
     */
    static final int[][] itemTable;
    /**
     * Column 0 is the type, columns 1 and 4 are type-specific bonuses, and column 5 is the price.
     */
    static final int[][] itemStats;
    static byte phaseByte;
    static byte state;
    static final byte MODE_A = 2;
    boolean upPressed;
    boolean downPressed;
    boolean rightPressed;
    boolean leftPressed;
    boolean cancelPressed;
    boolean menuPressed;
    boolean actionPressed;
    static final Font font;
    static final int lineHeight;
    public static int screenWidth;
    public static int screenHeight;
    static Image[] menuImages;
    static Image[] cachedSprites;
    byte[][] groundMap;
    byte[][] overlayMap;
    Image levelMap;
    static Actor player;
    int offsetX;
    int offsetY;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int tileCols;
    int tileRows;
    boolean autoAttack;
    boolean blockedByUnit;
    int frameCounter;
    static String[] helpLines;
    static final int panelHeight;
    static int dialogWidth;
    static int dialogHeight;
    public int[] cellBuffer;
    public boolean keyPending;
    public Image frameBuffer;
    public Image rowBuffer;
    public Graphics frameGraphics;
    public Graphics bufferGraphics;
    public int lastMapX;
    public int lastMapY;
    public boolean loading;
    public Picker menuPanel;
    public Picker diaTitle;
    public Picker bottomButton;
    public Picker dialogPanel;
    public static byte[] bagSlots;
    public static byte[] bonusTable;
    public static byte[] itemLevels;
    public static byte[] activeItems;
    public static int selectedIndex;
    public static int pageBase;
    public static int cooldown;
    public static int cursorRow;
    public static int cursorIndex;
    public static int cursorIndex2;
    public static int itemBase;
    public static int cursorRow2;
    public static int altIndex;
    public static int altStep;
    public int scrollOffset;
    static final int idleState = 0;

    public void showItemInfo(int kind) {
        if (checkHashStart != hashString(encodedStrings[3]) - keyOffset) {
            return;
        }
        frameCounter = 0;
        cursorIndex2 = 0;
        scrollOffset = 0;
        // The previous state is kept in phaseByte so the info dialog can return to it.
        phaseByte = state;
        int itemIndex = 0;
        if (kind == 0) {
            if (selectedIndex < 4) {
                // Slots hold 1-based item ids. The selected slot must be non-zero, or the index
                // becomes -1.
                itemIndex = bagSlots[selectedIndex] - 1;
            } else {
                itemIndex = bonusTable[pageBase - cooldown] - 1;
            }
            state = 18;
        } else if (kind == 1) {
            itemIndex = itemLevels[cursorIndex - cursorRow * 3] - 1;
            state = 20;
        } else if (kind == 2) {
            itemIndex = itemLevels[itemBase - cursorRow2 * 2] - 1;
            state = 24;
        } else if (kind == 3) {
            itemIndex = activeItems[altIndex - altStep * 2] - 1;
            state = 25;
        } else if (kind == 4) {
            itemIndex = bonusTable[itemBase - cursorRow2 * 2] - 1;
            state = 24;
        } else if (kind == 5) {
            itemIndex = activeItems[altIndex - altStep * 2] - 1;
            state = 25;
        }
        int extra = 0;
        // Kinds 1 to 3 read itemStats/itemInfo, and kinds 0, 4 and 5 read
        // itemTable/itemDescriptions. Any other kind sets no index or state and leaves helpLines
        // unchanged, but still resets the counters and dialog size.
        if (kind != 0 && kind != 4 && kind != 5) {
            if (kind >= 1 && kind <= 3) {
                int price = itemStats[itemIndex][5];
                if (kind == 2) {
                    // Kinds 2 and 4 show half price, truncated, so 15 shows as 7.
                    price /= 2;
                }
                String detail = "";
                // Stat type 0 shows column 1 and type 1 shows column 4. Other types show no bonus
                // line.
                if (itemStats[itemIndex][0] == 0) {
                    detail = itemTypeNames[0] + "：" + "+" + itemStats[itemIndex][1] + "\n";
                } else if (itemStats[itemIndex][0] == 1) {
                    detail = itemTypeNames[1] + "：" + "+" + itemStats[itemIndex][4] + "\n";
                }
                // Text wraps at 100 px inside the 124-px dialog.
                helpLines = wrapText(statLabels[0] + "：" + itemInfo[itemIndex][1] + "\n" + statLabels[1] + "：" + itemInfo[itemIndex][2] + "\n" + detail + "价格"
                        + "：" + price + "金币", 100);
            }
        } else {
            int price = itemTable[itemIndex][5];
            if (kind == 4) {
                price /= 2;
            }
            helpLines = wrapText(statLabels[0] + "：" + itemDescriptions[itemIndex][2] + "\n" + statLabels[1] + "：" + itemDescriptions[itemIndex][3] + "\n" + bonusLabels[0]
                    + "：" + "+" + itemTable[itemIndex][1] + "\n" + bonusLabels[1] + "：" + "+" + itemTable[itemIndex][2] + "\n" + bonusLabels[2] + "："
                    + "+" + itemTable[itemIndex][3] + "\n" + bonusLabels[3] + "：" + itemTable[itemIndex][4] + "\n" + bonusLabels[4] + "：" + "+"
                    + itemTable[itemIndex][6] + "\n" + "价格" + "：" + price + "金币", 100);
        }
        dialogWidth = 124;
        dialogHeight = panelHeight + lineHeight + 8;
    }

    public void showResultMessage(int result) {
        if (checkHashDialog != hashString(encodedStrings[18]) - keyOffset) {
            return;
        }
        // Only the -1 and 0 results restart frameCounter. An unknown result changes nothing.
        if (result == -1) {
            frameCounter = 0;
            // The box is the text width plus 4 px and one line plus 8 px high.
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
                // 48 is '0', so '0'..'9' map to glyph 0..9.
                digit = text.charAt(index) - 48;
            }
            graphics.setClip(x + index * spacing, y, spacing, height);
            // Each character gets a clip one glyph wide, and the strip is shifted left by
            // digit*spacing so only that glyph shows. For example, '3' at index 1 with spacing 8
            // clips x+8..x+16 and draws the strip at x-16. Text must hold only digits and '/'. The
            // clip is left on the last glyph, so callers reset it.
            graphics.drawImage(image, x + (index - digit) * spacing, y, 20);
        }
    }

    public Image[] loadMenuImages() {
        if (checkHashLoad != hashString(encodedStrings[10]) - keyOffset) {
            return null;
        }
        Image[] images = new Image[2];
        for (int i = 0; i < 2; i++) {
            // Loads /p0.png and /p1.png.
            images[i] = loadImage("/p" + i + ".png");
        }
        return images;
    }

    public void initMenu() {
        if (checkHashSetup != hashString(encodedStrings[12]) - keyOffset) {
            return;
        }
        // This reads menuImages[0], so menuImages must be loaded before this is called.
        menuPanel = new Picker(menuImages, null, 0, screenHeight + menuImages[0].getHeight(), 0, screenHeight - menuImages[0].getHeight(), 0, -5, 20, (byte) 1);
        // If the check inside loadMenuImages fails, this stores null.
        cachedSprites = loadMenuImages();
        state = 15;
        frameCounter = 0;
    }

    public static boolean isSoftKey(int code) {
        if (checkHashKey != hashString(encodedStrings[4]) - keyOffset) {
            return false;
        }
        // 53 is Canvas.KEY_NUM5. Negative codes are device-specific.
        if (code == -5 || code == 53 || code == -6) {
            return true;
        }
        return false;
    }

    protected void keyReleased(int code) {
        if (checkHashKey != hashString(encodedStrings[4]) - keyOffset) {
            return;
        }
        // Any release clears every direction, so letting go of one key of a diagonal stops both.
        keyPending = false;
        actionPressed = false;
        menuPressed = false;
        cancelPressed = false;
        leftPressed = false;
        rightPressed = false;
        downPressed = false;
        upPressed = false;
    }

    public void repaintScreen() {
        if (checkHashRefresh != hashString(encodedStrings[16]) - keyOffset) {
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
        // Diagonals only set facing 5 to 8 and never call moveHero.
        if (upPressed && rightPressed) {
            player.facing = 5;
        } else if (upPressed && leftPressed) {
            player.facing = 6;
        } else if (downPressed && rightPressed) {
            player.facing = 7;
        } else if (downPressed && leftPressed) {
            player.facing = 8;
        } else if (upPressed) {
            moveHero(2);
        } else if (downPressed) {
            moveHero(1);
        } else if (rightPressed) {
            moveHero(4);
        } else if (leftPressed) {
            moveHero(3);
        } else if (rightPressed) {
            moveHero(4);
        } else {
            // With no direction held, the walk animation is restarted.
            player.restartAnimation();
        }
    }

    public boolean updateEnemy(Actor enemy) {
        if (checkHashAi != hashString(encodedStrings[8]) - keyOffset) {
            return false;
        }
        if (enemy.hidden) {
            return false;
        }
        // Distances are truncated to whole tiles, so "within 2" means less than three tile widths
        // apart.
        int tileDistX = Math.abs(enemy.posX - player.posX) / tileWidth;
        int tileDistY = Math.abs(enemy.posY - player.posY) / tileHeight;
        // Every 10 frames the check alternates between favouring the x axis and the y axis for
        // turning toward the player.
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
            // Facings outside 1 to 4 fall back to 1.
            int dir = 1;
            // When the enemy cannot move and autoAttack is set, it reverses direction. Otherwise,
            // if blockedByUnit is set, it switches to state 1.
            if (autoAttack) {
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
        // The enemy update ends with false on every path.
        return false;
    }

    // Scrolls the cached map image by one tile and draws the newly exposed column or row
    public void drawMap() {
        if (checkHashTick != hashString(encodedStrings[14]) - keyOffset) {
            return;
        }
        // The first frame after loading has no valid buffer to shift, so the whole view is drawn
        // instead.
        if (loading) {
            redrawFullMap();
            loading = false;
            return;
        }
        // The >>4 and <<4 arithmetic assumes 16-pixel tiles. Only one branch runs per call, so
        // when both axes change, x is handled now and y on the next call. Each branch shifts by
        // exactly one tile.
        int startCol = (-offsetX) >> 4;
        int startRow = (-offsetY) >> 4;
        int visibleCols = tileCols + 1;
        int visibleRows = tileRows + 1;
        int lastRow = startRow + visibleRows - 1;
        int lastCol = startCol + visibleCols - 1;
        int col = 0;
        int unusedFlag = 0;
        int tilesPerRow = levelMap.getWidth() >> 4;
        // Tile drawing leaves the clip on a single tile, so it must be widened before the whole
        // buffer is shifted.
        frameGraphics.setClip(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
        if (lastMapX < startCol) {
            for (int r = tileRows; r >= 0; r--) {
                int offsetPx = r * tileWidth;
                // Rows are copied through rowBuffer because MIDP leaves drawing an image onto its
                // own Graphics undefined. The fillRect clears the strip the copy leaves uncovered.
                bufferGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                bufferGraphics.drawImage(frameBuffer, -tileWidth, -offsetPx, 20);
                frameGraphics.drawImage(rowBuffer, 0, offsetPx, 20);
            }
            frameGraphics.setColor(0);
            // The newly exposed column is the rightmost one. Columns or rows outside the map are
            // skipped and keep the cleared background.
            if (lastCol >= 0 && lastCol < mapCols) {
                for (int t = startRow; t < startRow + visibleRows; t++) {
                    if (t >= 0 && t < mapRows) {
                        int code = Math.abs(groundMap[lastCol][t]);
                        int py = t - startRow << 4;
                        frameGraphics.setClip(lastCol - startCol << 4, py, tileWidth, tileHeight);
                        if (code != 0) {
                            frameGraphics.drawImage(levelMap, (lastCol - startCol << 4) - ((code - 1) % tilesPerRow << 4), py - ((code - 1) / tilesPerRow << 4), 20);
                        }
                        int code2 = Math.abs(overlayMap[lastCol][t]);
                        // The overlay is drawn after the ground, inside the same clip, so it
                        // covers it.
                        if (code2 != 0) {
                            frameGraphics.drawImage(levelMap, (lastCol - startCol << 4) - ((code2 - 1) % tilesPerRow << 4), py - ((code2 - 1) / tilesPerRow << 4), 20);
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
                            frameGraphics.drawImage(levelMap, -((code - 1) % tilesPerRow << 4), py - ((code - 1) / tilesPerRow << 4), 20);
                        }
                        int code2 = Math.abs(overlayMap[startCol][t]);
                        if (code2 != 0) {
                            frameGraphics.drawImage(levelMap, -((code2 - 1) % tilesPerRow << 4), py - ((code2 - 1) / tilesPerRow << 4), 20);
                        }
                    }
                }
            }
            lastMapX = startCol;
        } else if (lastMapY < startRow) {
            // Rows go top-down here, so row t moves to t-1 only after t-1 was read.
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
                            frameGraphics.drawImage(levelMap, (t - startCol << 4) - ((code - 1) % tilesPerRow << 4), py - ((code - 1) / tilesPerRow << 4), 20);
                        }
                        int code2 = Math.abs(overlayMap[t][lastRow]);
                        if (code2 != 0) {
                            frameGraphics.drawImage(levelMap, (t - startCol << 4) - ((code2 - 1) % tilesPerRow << 4), py - ((code2 - 1) / tilesPerRow << 4), 20);
                        }
                    }
                }
            }
            lastMapY = startRow;
        } else if (lastMapY > startRow) {
            // Rows go bottom-up, so row r moves to r+1 before row r+1 is used as a source. Going
            // top-down would smear the first row downward.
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
                            frameGraphics.drawImage(levelMap, (t - startCol << 4) - ((code - 1) % tilesPerRow << 4), -((code - 1) / tilesPerRow << 4), 20);
                        }
                        int code2 = Math.abs(overlayMap[t][startRow]);
                        if (code2 != 0) {
                            frameGraphics.drawImage(levelMap, (t - startCol << 4) - ((code2 - 1) % tilesPerRow << 4), -((code2 - 1) / tilesPerRow << 4), 20);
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
        // One extra column and row cover the partial tiles shown when the offset is not a multiple
        // of 16.
        int endCol = startCol + tileCols + 1;
        int endRow = startRow + tileRows + 1;
        int col = 0;
        int row = 0;
        int unusedFlag = 0;
        int tilesPerRow = levelMap.getWidth() >> 4;
        for (int ty = startRow; ty < endRow; ty++) {
            int py = (ty - startRow) << 4;
            if (ty >= 0 && ty < mapRows) {
                for (int tx = startCol; tx < endCol; tx++) {
                    if (tx >= 0 && tx < mapCols) {
                        // Tile codes are 1-based into levelMap, read row by row, tilesPerRow wide.
                        // 0 means empty, and the sign is dropped. For example, with a 128-px-wide
                        // tileset (tilesPerRow 8), code 11 is index 10, so column 2, row 1, source
                        // offset (32,16).
                        int code = Math.abs(groundMap[tx][ty]);
                        int px = (tx - startCol) << 4;
                        frameGraphics.setClip(px, py, tileWidth, tileHeight);
                        if (code != 0) {
                            frameGraphics.drawImage(levelMap, px - ((code - 1) % tilesPerRow << 4), py - ((code - 1) / tilesPerRow << 4), 20);
                        }
                        int code2 = Math.abs(overlayMap[tx][ty]);
                        if (code2 != 0) {
                            frameGraphics.drawImage(levelMap, px - ((code2 - 1) % tilesPerRow << 4), py - ((code2 - 1) / tilesPerRow << 4), 20);
                        }
                    }
                }
            }
        }
        // These record the tile origin of the buffer, and drawMap compares against them to decide
        // which way to scroll.
        lastMapX = startCol;
        lastMapY = startRow;
        // Restores a full-screen clip after the per-tile clips.
        frameGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void paintMap(Graphics graphics) {
        if (checkHashDraw != hashString(encodedStrings[6]) - keyOffset) {
            return;
        }
        // This is the sub-tile remainder of the offset. For example, offsetX -37 gives tile 2 (32
        // px), so the buffer is drawn at -5. Arithmetic shift floors, so offsetX 5 gives -11.
        int drawX = offsetX + ((-offsetX >> 4) << 4);
        int drawY = offsetY + ((-offsetY >> 4) << 4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(frameBuffer, drawX, drawY, 20);
    }

}

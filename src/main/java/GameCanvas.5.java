import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    // --------------------------------------------------------------------
    // Global state flags
    // --------------------------------------------------------------------
    static String menuTexts[];
    static String alternateText;
    static String[] menuItems;
    static final String[] unitSuffixes;
    static byte bagType;
    static byte mapType;
    static byte state;
    static final byte MODE_B = 19;
    // --------------------------------------------------------------------
    // Fonts & layout
    // --------------------------------------------------------------------
    static final Font font;
    static final int lineHeight;
    // --------------------------------------------------------------------
    // Screen size
    // --------------------------------------------------------------------
    public static int screenWidth;
    public static int screenHeight;
    // --------------------------------------------------------------------
    // Images
    // --------------------------------------------------------------------
    static Image bgImage;
    static Image[] bgFrames;
    static Image titleImage;
    static Image[] sceneImages;
    static Image[] arrowIcons;
    static Image[] cachedImages;
    static Image[] loadImages;
    static Image panelImage;
    static Image cachedImg;
    static Image itemIcon;
    static Image bottomImage;
    static Image cachedIcon;
    static Image[] avatarImages;
    static Image[] bagImages;
    static Image cachedIcon1;
    static Image cachedIcon2;
    static Image cachedIcon3;
    static Image[] panelIcons;
    // --------------------------------------------------------------------
    // Game entities
    // --------------------------------------------------------------------
    static byte suffixIndex;
    byte[][] mapLayer;
    // 可操作的角色
    static Character player;
    // 场上怪物的数量与数组
    static int monsterCount;
    static Character[] monsters;
    // 特效的数量与数组
    static int effectCount;
    static Effect[] effects;
    // 角色移动镜头的偏移量
    int offsetX;
    int offsetY;
    // 地图信息
    int mapCols; // 地图的列数
    int mapRows; // 地图的行数
    int tileWidth; // 地图图块宽
    int tileHeight; // 地图图块高
    // 临时数据
    int focusId;
    int collisionStep;
    boolean autoAttack;
    boolean blockedByUnit; // 是否被 0 号单位阻挡
    int blockDepth;
    int lastTileIndex; // 上一次移动所在的瓦片索引
    String statusText;
    int frameCounter;
    int selectedIndex;
    static final int idleState = 0;

    static String[] helpLines;
    static int dialogWidth;
    static int dialogHeight;

    public int mapId;
    public int loadProgress;
    public int[][] transitionTable;
    public int[][] tileIndexLists;
    public int[][] exitPoints;
    public byte[] exitDirections;
    public int[] cellBuffer;
    public byte moveDirection;
    public static int modeId;
    public static final int TYPE_DEFAULT = 2;
    public Picker diaHead;
    public Picker diaValue;
    public Picker menuPanel;
    public Picker bottomPanel;
    public Picker hero;
    public Picker diaTitle;
    public Picker bottomButton;
    public Picker dialogPanel;
    public int labelY;
    public static byte[] bagSlots;
    public static byte[] bonusTable;
    public static byte[] equipSource;
    public static byte[] boardCards;
    public static byte[] roleSlotsC;
    public static int paintedFlag;
    boolean nameEntered;
    private static String[] encodedStrings;
    private int decodeIndex = 0;
    private static long keyOffset;
    private Image logo;
    private int checkValue;
    private long byteCount;
    private static int enabledLevel;
    // 完整性校验值，与对应编码字符串的哈希比较
    private static long checkKey3 = 554865183;
    private static int checkKey4 = -1327926318;
    private static int checkKey10 = 330786884;
    private static int checkKey14 = -1867857405;

    protected void paint(Graphics graphics) {
        // Until enabledLevel reaches 1, each paint decodes one more of the first 20 encodedStrings
        // entries and shows only the centred logo on black. This branch returns early, so
        // paintedFlag is not set while the splash shows.
        if (enabledLevel < 1) {
            if (this.decodeIndex < 20) {
                // The decoded text replaces the entry in place, so each entry is decoded exactly
                // once. decodeIndex must never go back, or an entry would be decoded twice.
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
                if (titleImage != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2, 3);
                }
                break;
            case 2:
            case 4:
                int startX = 0;
                int startY = 0;
                int currentColor;
                // Frames 0, 2 and 4 are white, frames 1, 3, 5 and 6 use the second colour, and
                // frame 7 onward is black.
                if (this.frameCounter <= 4 && this.frameCounter % 2 == 0) {
                    currentColor = 16777215;
                } else if (this.frameCounter <= 6) {
                    currentColor = 14056447;
                } else {
                    currentColor = 0;
                }
                graphics.setColor(currentColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(sceneImages[0], startX, startY, Graphics.TOP | Graphics.LEFT);
                startX = 0;
                startY = 0;
                int someOffset = 0;
                if (this.frameCounter >= 8) {
                    // At frame 8 the second image is drawn half a screen to the left. From frame 9
                    // it sits at x = 0.
                    if (this.frameCounter == 8) {
                        startX = -screenWidth / 2;
                    } else {
                        startX = 0;
                    }
                    startY = someOffset;
                    graphics.drawImage(sceneImages[1], startX, startY, Graphics.TOP | Graphics.LEFT);
                }
                if (this.frameCounter >= 10) {
                    startX = 0;
                    if (this.frameCounter <= 16) {
                        // Image 2 slides down to the vertical centre over frames 10 to 16. For a
                        // height difference of 100 the centre is 50, so frame 13 gives 50*3/7 = 21
                        // and frame 16 gives 42. The multiply runs before the divide so small
                        // steps are not lost.
                        startY = (screenHeight - sceneImages[2].getHeight()) / 2 * (this.frameCounter - 10) / 7;
                    } else if (this.frameCounter >= 17) {
                        startY = (screenHeight - sceneImages[2].getHeight()) / 2;
                    }
                    graphics.drawImage(sceneImages[2], startX, startY, Graphics.TOP | Graphics.LEFT);
                }
                if (this.frameCounter >= 19) {
                    someOffset = this.frameCounter - 19;
                    if (this.frameCounter >= 23) {
                        someOffset = 3;
                    }
                }
                if (state == 2 && this.frameCounter >= 24) {
                    // Blinks with 3 frames shown and 3 hidden, starting at frame 24 and only in
                    // state 2.
                    if (this.frameCounter / 3 % 2 == 0) {
                        String startText = "按任意键开始";
                        drawText(graphics, startText, (screenWidth - font.stringWidth(startText)) / 2, screenHeight - 50, 16711680, 16776960);
                    }
                }
                if (state == 4) {
                    String bottomText = "";
                    String selectedText = menuTexts[selectedIndex];
                    // Item 2 gets the unit suffix unless modeId is 3. Item 1 shows alternateText
                    // until a name is entered.
                    if (modeId != 3 && selectedIndex == 2) {
                        selectedText += unitSuffixes[suffixIndex];
                    }
                    if (selectedIndex == 1 && !nameEntered) {
                        selectedText = alternateText;
                    }
                    // Width comes from menuTexts[0], and the clip below cuts any selected text
                    // wider than that.
                    int textWidth = font.stringWidth(menuTexts[0]);
                    // Leaves room for a 21 px arrow and a 5 px gap on the left. The right arrow
                    // starts 5 px after the text.
                    startX = (screenWidth - textWidth) / 2 - 21 - 5;
                    startY = screenHeight - 60;
                    graphics.setClip(startX + this.frameCounter % 2, startY, 21, 16);
                    // The arrow images hold 16 px frames stacked vertically, and frameCounter % 4
                    // picks one. Both arrows jitter by 1 px in opposite phase.
                    graphics.drawImage(arrowIcons[0], startX + this.frameCounter % 2, startY - 16 * (this.frameCounter % 4), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(startX + 21 + 5 + textWidth + 5 + (this.frameCounter + 1) % 2, startY, 21, 16);
                    graphics.drawImage(arrowIcons[1], startX + 21 + 5 + textWidth + 5 + (this.frameCounter + 1) % 2, startY - 16 * (this.frameCounter % 4), Graphics.TOP | Graphics.LEFT);
                    startY -= 5;
                    graphics.setClip(startX + 21 + 5, startY + 7, textWidth, 25);
                    drawText(graphics, selectedText, startX + 21 + 5, startY + 7, 16711680, 16776960);
                }
                break;
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawPanel(graphics, helpLines, 0, 0, screenWidth, screenHeight);
                break;
            case 6:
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
                // Since && binds tighter than ||, the first clause is already true for 17, 19 and
                // 21. So map and units are drawn in every state of this group except 18, 20 and 24
                // to 28.
                if (state != 18 && state != 20
                        && state != 24 && state != 25 && state != 26 && state != 27 && state != 28
                        || state == 17 && hero.state != 0
                        || state == 19 && diaTitle.state != 0
                        || state == 21 && dialogPanel.state != 0) {
                    drawMap();
                    paintMap(graphics);
                    int visibleCount = 0;
                    // Only units that overlap the view are collected. Depth is the bottom edge,
                    // posY + frameHeight.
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
                // Effects and bars start from a full-screen clip, whatever clip the map drawing
                // left.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16711680);
                for (int i = 0; i < effectCount; i++) {
                    if (effects[i] != null) {
                        effects[i].paint(graphics, offsetX, offsetY);
                    }
                }
                if (state == 11) {
                    drawMenu(graphics, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2);
                } else if (state == 13 || state == 30) {
                    // After 20 frames on the defeat or finish panel, the bag and equipment arrays
                    // are reset and the level is unloaded. This break leaves the outer switch, so
                    // bars and panels are skipped for that frame.
                    if (this.frameCounter >= 20) {
                        bagSlots = new byte[4];
                        equipSource = new byte[36];
                        boardCards = new byte[36];
                        roleSlotsC = new byte[12];
                        unloadLevel(true);
                        resetState();
                        break;
                    }
                    drawTiledFrame(graphics, panelImage, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2,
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
                // Bars are drawn after map, units and effects, so they stay on top in every state
                // of this group.
                drawBars(graphics);
                switch (state) {
                    case 8:
                        this.diaHead.update();
                        this.diaHead.paint(graphics);
                        this.diaValue.update();
                        this.diaValue.paint(graphics);
                        // Once the head picker wraps, the value picker starts. When the value
                        // picker finishes, the head picker is marked finished too.
                        if (this.diaHead.wrapped) {
                            this.diaValue.activate();
                        }
                        if (this.diaValue.finished) {
                            this.diaHead.finished = true;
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
                        // Pickers paint in this fixed order, each over the previous ones. Null
                        // pickers, for example after releasePanels, are skipped.
                        if (this.menuPanel != null) {
                            this.menuPanel.update();
                            this.menuPanel.paint(graphics);
                        }
                        if (this.bottomPanel != null) {
                            this.bottomPanel.update();
                            this.bottomPanel.paint(graphics);
                        }
                        if (this.hero != null) {
                            this.hero.update();
                            this.hero.paint(graphics);
                        }
                        if (this.diaTitle != null) {
                            this.diaTitle.update();
                            this.diaTitle.paint(graphics);
                        }
                        if (this.dialogPanel != null) {
                            this.dialogPanel.update();
                            this.dialogPanel.paint(graphics);
                        }
                        if (this.bottomButton != null) {
                            this.bottomButton.update();
                            this.bottomButton.paint(graphics);
                        }
                        if (state == 18
                                || state == 20 || state == 24 || state == 25) {
                            drawPanel(graphics, helpLines, (screenWidth - dialogWidth) / 2,
                                    (screenHeight - dialogHeight) / 2, dialogWidth, dialogHeight);
                        }
                        if (state == 26 || state == 27 || state == 28 || state == 29) {
                            startX = (screenWidth - dialogWidth) / 2;
                            startY = (screenHeight - dialogHeight) / 2;
                            drawTiledFrame(graphics, panelImage, startX, startY, dialogWidth, dialogHeight);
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
                                // The save runs inside paint, and state moves straight to 6, so it
                                // happens once per entry into state 29. The clip is widened first
                                // so the message is not cut by the panel clip.
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                promptText = "正在保存数据...";
                                graphics.drawString(promptText, startX + 4, startY + 4, Graphics.TOP | Graphics.LEFT);
                                saveRole();
                                state = 6;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setClip(20, screenHeight - 50, loadImages[0].getWidth(), loadImages[0].getHeight());
                graphics.drawImage(loadImages[0], 20, screenHeight - 50, Graphics.TOP | Graphics.LEFT);
                // The filled bar shows 13 px per loadProgress step, so a progress of 5 reveals 65
                // px.
                graphics.setClip(20, screenHeight - 50, 13 * this.loadProgress, loadImages[0].getHeight());
                graphics.drawImage(loadImages[1], 20, screenHeight - 50, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(60, screenHeight - 80, 100, 30);
                graphics.setColor(65280);
                graphics.drawString("加载中...", 60, screenHeight - 70, Graphics.TOP | Graphics.LEFT);
        }
        // Set only by paints that get past the splash screen.
        paintedFlag = 1;
    }

    public void releasePanels() {
        // The method does nothing unless checkKey14 equals the hash of encodedStrings[14] minus
        // keyOffset. Each check key must stay paired with its own index.
        if (checkKey14 != hashString(encodedStrings[14]) - keyOffset) {
            return;
        }
        switch (state) {
            case 6:
                // Panels are released only in states 6 and 15, and only once locked. Their images
                // go with them. Some image arrays are shared by several panels and get cleared by
                // whichever is released first.
                if (this.menuPanel != null && this.menuPanel.locked) {
                    this.menuPanel = null;
                    panelIcons = null;
                }
                if (this.diaHead != null && this.diaHead.locked) {
                    this.diaHead = null;
                    this.focusId = -1;
                    bgImage = null;
                    bgFrames = null;
                }
                if (this.diaValue != null && this.diaValue.locked) {
                    // The pending value is read before the picker is dropped. 2 starts mode 0, 5
                    // starts mode 1, and any other value starts nothing.
                    if (this.diaValue.pending == 2) {
                        initMode(0);
                    } else if (this.diaValue.pending == 5) {
                        initMode(1);
                    }
                    this.diaValue = null;
                    this.focusId = -1;
                }
                if (bottomButton != null && bottomButton.locked) {
                    bottomButton = null;
                    bagType = 0;
                    cachedIcon1 = null;
                    cachedIcon2 = null;
                    cachedIcon = null;
                    panelIcons = null;
                    avatarImages = null;
                    bagImages = null;
                }
                break;
            case 15:
                if (this.bottomPanel != null && this.bottomPanel.locked) {
                    this.bottomPanel = null;
                    cachedImg = null;
                    itemIcon = null;
                    bottomImage = null;
                    cachedIcon = null;
                }
                if (this.hero != null && this.hero.locked) {
                    this.hero = null;
                    cachedIcon3 = null;
                    avatarImages = null;
                    bagImages = null;
                }
                if (this.diaTitle != null && this.diaTitle.locked) {
                    this.diaTitle = null;
                    cachedIcon1 = null;
                    avatarImages = null;
                }
                if (this.dialogPanel != null && this.dialogPanel.locked) {
                    this.dialogPanel = null;
                }
        }
    }

    public void drawBars(Graphics graphics) {
        // Same check as above, using checkKey3 and entry 3. On a mismatch no bars are drawn.
        if (checkKey3 != hashString(encodedStrings[3]) - keyOffset) {
            return;
        }
        int startX = 2;
        int startY = 2;
        graphics.setClip(startX, startY, cachedImages[0].getWidth(), cachedImages[0].getHeight());
        graphics.drawImage(cachedImages[0], startX, startY, Graphics.TOP | Graphics.LEFT);
        int hpWidth = cachedImages[1].getWidth();
        int hpHeight = cachedImages[1].getHeight();
        // Clip width is health * width / maxHealthBar. For health 30 of 120 with an 80 px image,
        // that gives 20 px. A zero maxHealthBar throws ArithmeticException.
        graphics.setClip(startX + 39 + 2, startY + 24 + 2, player.health * hpWidth / player.maxHealthBar, hpHeight);
        graphics.drawImage(cachedImages[1], startX + 39 + 2, startY + 24 + 2, Graphics.TOP | Graphics.LEFT);
        int mpWidth = cachedImages[2].getWidth();
        int mpHeight = cachedImages[2].getHeight();
        // The second bar uses anchorX over anchorY in the same way, with a zero anchorY also
        // throwing.
        graphics.setClip(startX + 37 + 2, startY + 29 + 2, player.anchorX * mpWidth / player.anchorY, mpHeight);
        graphics.drawImage(cachedImages[2], startX + 37 + 2, startY + 29 + 2, Graphics.TOP | Graphics.LEFT);
    }

    public void onDelay(int delay) {
    }

    public void drawMenu(Graphics graphics, int passX, int passY) {
        if (checkKey4 != hashString(encodedStrings[4]) - keyOffset) {
            return;
        }
        drawTiledFrame(graphics, panelImage, passX, passY, dialogWidth, dialogHeight);
        graphics.setClip(passX, passY, dialogWidth, dialogHeight);
        String extraText = "";
        for (int i = 0; i < menuItems.length; i++) {
            graphics.setColor(16776960);
            extraText = "";
            String menuText = menuItems[i];
            // Here item 1 gets the suffix unless modeId is 3. The selected row uses the two-colour
            // text, and rows are lineHeight apart from 5 px down.
            if (modeId != 3 && i == 1) {
                menuText += unitSuffixes[suffixIndex];
            }
            if (i == selectedIndex) {
                drawText(graphics, menuText, passX + 4, passY + 5 + i * lineHeight, 16711680, 16776960);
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
        // Tile index of the hitbox centre, row * mapCols + col. With 16 px tiles, 20 columns and
        // centre (40,70), that is 4*20 + 2 = 82.
        int tileIndex = (player.posY + player.hitY + player.hitH / 2) / tileHeight * mapCols
                + (player.posX + player.hitX + player.hitW / 2) / tileWidth;
        boolean onSwitchTile = false;
        int layer = -1;
        for (int i = 0; i < tileIndexLists.length; i++) {
            for (int j = 0; j < tileIndexLists[i].length; j++) {
                if (tileIndex == tileIndexLists[i][j]) {
                    onSwitchTile = true;
                    layer = i;
                    // The break leaves only the inner loop, so a later list holding the same index
                    // overrides layer.
                    break;
                }
            }
        }
        // A switch fires only on entering the tile from a different one. lastTileIndex is not
        // updated here.
        if (onSwitchTile && lastTileIndex != tileIndex) {
            this.cellBuffer = new int[2];
            // Exit tables keep two rows per map, at mapId * 2 + layer, so layer must be 0 or 1.
            // They are read before mapId is replaced, and the level is unloaded before the new one
            // loads.
            this.cellBuffer[0] = exitPoints[mapId * 2 + layer][0];
            this.cellBuffer[1] = exitPoints[mapId * 2 + layer][1];
            this.moveDirection = exitDirections[mapId * 2 + layer];
            this.mapId = transitionTable[mapId][layer];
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
        // Flags are reset on every call. collisionStep stays -1 only when the map bounds test
        // fails.
        collisionStep = -1;
        autoAttack = false;
        blockedByUnit = false;
        int workPhase = 0;
        int msgID = unit.posX + unit.hitX;
        int userID = unit.posY + unit.hitY;
        int tempX = unit.posX;
        int tempY = unit.posY;
        // Works on the hitbox corner after one step. Facing 1 is up, 2 down, 3 left, 4 right, and
        // any other value tests the current spot.
        switch (unit.facing) {
            case 1:
                userID -= unit.stepSize;
                tempY -= unit.stepSize;
                break;
            case 2:
                userID += unit.stepSize;
                tempY += unit.stepSize;
                break;
            case 3:
                msgID -= unit.stepSize;
                tempX -= unit.stepSize;
                break;
            case 4:
                msgID += unit.stepSize;
                tempX += unit.stepSize;
        }
        // Bounds use the frame size, not the hitbox, and >= makes touching the far map edge count
        // as outside. For the player (variant 0) the focus is cleared.
        if (tempX < 0 || tempY < 0 || tempX + unit.frameWidth >= mapCols * tileWidth
                || tempY + unit.frameHeight >= mapRows * tileHeight) {
            if (unit.variant == 0) {
                focusId = -1;
            }
            return false;
        }
        collisionStep = workPhase;
        // Nine hitbox points are tested: the four corners, the four edge midpoints and the centre.
        // Any unwalkable tile blocks the move and sets autoAttack.
        if (!isWalkable((msgID + unit.hitW / 2) / tileWidth, userID / tileHeight)) {
            autoAttack = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable((msgID + unit.hitW / 2) / tileWidth, (userID + unit.hitH) / tileHeight)) {
            autoAttack = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable(msgID / tileWidth, (userID + unit.hitH / 2) / tileHeight)) {
            autoAttack = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable((msgID + unit.hitW) / tileWidth, (userID + unit.hitH / 2) / tileHeight)) {
            autoAttack = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable(msgID / tileWidth, userID / tileHeight)) {
            autoAttack = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable((msgID + unit.hitW) / tileWidth, userID / tileHeight)) {
            autoAttack = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable((msgID + unit.hitW) / tileWidth, (userID + unit.hitH) / tileHeight)) {
            autoAttack = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable(msgID / tileWidth, (userID + unit.hitH) / tileHeight)) {
            autoAttack = true;
            return false;
        }
        collisionStep = workPhase;
        if (!isWalkable((msgID + unit.hitW / 2) / tileWidth, (userID + unit.hitH / 2) / tileHeight)) {
            autoAttack = true;
            return false;
        }
        boolean myBoolean = true;
        for (int shopId = 0; shopId < monsterCount; shopId++) {
            // Only units overlapping the view can block. Units of the same variant, and units two
            // or more whole tiles away on either axis, are ignored.
            if (overlapsView(monsters[shopId])) {
                int tileDx = Math.abs(monsters[shopId].posX - unit.posX) / tileWidth;
                int tileDy = Math.abs(monsters[shopId].posY - unit.posY) / tileHeight;
                if (monsters[shopId].variant == unit.variant || tileDx >= 2 || tileDy >= 2) {
                    continue;
                }
                if (monsters[shopId].hitTestHitbox(msgID, userID)) {
                    myBoolean = false;
                } else if (monsters[shopId].hitTestHitbox(msgID + unit.hitW, userID)) {
                    myBoolean = false;
                } else if (monsters[shopId].hitTestHitbox(msgID, userID + unit.hitH)) {
                    myBoolean = false;
                } else if (monsters[shopId].hitTestHitbox(msgID + unit.hitW, userID + unit.hitH)) {
                    myBoolean = false;
                } else if (monsters[shopId].hitTestHitbox(msgID + unit.hitW / 2, userID + unit.hitH / 2)) {
                    myBoolean = false;
                }
                if (!myBoolean) {
                    // A unit with maxHealth 1 focuses the live unit it hit. Otherwise, hitting
                    // unit 0 while still alive sets blockedByUnit and focuses the mover's own
                    // variant. Either way the move fails.
                    if (unit.maxHealth == 1 && monsters[shopId].health > 0) {
                        this.focusId = monsters[shopId].variant;
                    } else if (unit.maxHealth != 1 && shopId == 0 && unit.health > 0) {
                        blockedByUnit = true;
                        this.focusId = unit.variant;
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
        // Only directions 1 to 4 are forwarded. Any other value leaves the facing unchanged.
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
}

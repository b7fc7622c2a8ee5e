import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    static final String[] subMenuNames;
    static String[] toStringArray;
    static String[] toStringArray2;
    static byte menuState;
    static byte bagType;
    static byte phaseByte;
    static byte state;
    static final byte MODE_A = 2;
    static final byte MODE_D = 25;

    boolean upPressed;
    boolean downPressed;
    boolean rightPressed;
    boolean leftPressed;
    boolean menuPressed;

    static final Font font;
    static final int lineHeight;

    static SpriteSheet pak;

    public static int screenWidth;
    public static int screenHeight;
    static Image image;
    static Image[] introImages;
    static Image[] arrowImages;
    static Image role;
    static Image roleState;
    static Image roleName;
    static Image number;
    static Image[] box;
    static Image[] boxIndex;
    static Image armor;
    static Image equipImg;
    static Image[] savedSprites;

    public byte command;
    static Character player;

    static final int frameDelay = 60;

    static int effectCount;
    int focusId;

    int selectedIndex2;

    static String[] helpLines;

    static int dialogWidth;
    static int dialogHeight;

    public int mapId;
    public int[] cellBuffer;
    public boolean keyPending;
    public int lastKey;
    public int stateValue;
    public int stepValue;

    public static int modeId;

    public Picker primaryPicker;
    public Picker secondaryPicker;
    public Picker menu;
    public Picker body;
    public Picker playerPanel;
    public Picker tips;
    public Picker bottomButton;
    public Picker panel;

    public static byte[] bagSlots;
    public static byte[] bonusTable;
    public static byte[] equipSource;
    public static byte[] itemLevels;
    public static byte[] boardCards;
    public static byte[] activeItems;
    public static byte[] roleSlotsC;
    public static int rolePage;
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

    boolean nameEntered;

    public int bonusCount;
    public int selectedX;
    public int selectedY;

    public boolean hasBonus;

    private static String[] checkKeys;
    private static long checkBase;
    private int checkState;
    private static long checkExpected = 554865183;

    public void processKey() {
        // 完整性校验
        if (checkExpected != checksum(checkKeys[3]) - checkBase) {
            return;
        }
        if (!keyPending) {
            return;
        }
        switch (state) {
            case 2:
                // Any key leaves state 2 for the title menu with the cursor on the first entry.
                selectedIndex2 = 0;
                state = 4;
                break;
            case 3:
                // Help closes on raw -7 or normalized -5. It repaints on any key so scrolling
                // changes show.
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
                        if (modeId == 3) {
                            switch (selectedIndex2) {
                                case 0: // 开始游戏
                                    // Title images are dropped before the level loads, so their
                                    // memory can be reclaimed.
                                    arrowImages = null;
                                    introImages = null;
                                    System.gc();
                                    mapId = 0;
                                    // A new game always starts on map 0 at cell (16, 14).
                                    cellBuffer = new int[2];
                                    cellBuffer[0] = 16;
                                    cellBuffer[1] = 14;
                                    loadLevel(false);
                                    break;
                                case 1: // 继续游戏
                                    // Continue does nothing until nameEntered is set.
                                    if (nameEntered) {
                                        arrowImages = null;
                                        introImages = null;
                                        loadLevel(true);
                                    }
                                    break;
                                case 2: // 游戏帮助
                                case 3: //游戏说明
                                    // In modeId 3 the menu has no entry at index 2 like the other
                                    // layout, so help items sit at 2 and 3. Both map to
                                    // subMenuNames[0] and [1], as the offset of 3 does below.
                                    helpLines = wrapText(subMenuNames[selectedIndex2 - 2], screenWidth - 20);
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
                        switch (selectedIndex2) {
                            case 0: // 新的游戏
                                arrowImages = null;
                                introImages = null;
                                mapId = 0;
                                cellBuffer = new int[2];
                                cellBuffer[0] = 16;
                                cellBuffer[1] = 14;
                                System.gc();
                                loadLevel(false);
                                break;
                            case 1: // 继续游戏
                                if (nameEntered) {
                                    arrowImages = null;
                                    introImages = null;
                                    loadLevel(true);
                                }
                                break;
                            case 2:
                                handleMenuChoice();
                                break;
                            case 3: // 游戏帮助
                            case 4: // 游戏说明
                                helpLines = wrapText(subMenuNames[selectedIndex2 - 3], screenWidth - 20);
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
                        // Left/right wrap the title cursor around toStringArray in both
                        // directions.
                        if (++selectedIndex2 > toStringArray.length - 1) {
                            selectedIndex2 = 0;
                        }
                        break;
                    case -3:
                        if (--selectedIndex2 < 0) {
                            selectedIndex2 = toStringArray.length - 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6: // 主面板
                switch (lastKey) {
                    case -7:
                        // The dialog is as wide as the widest line plus 8 pixels and as tall as
                        // the lines plus 10. Example: 4 lines at lineHeight 16 give a height of
                        // 74. toStringArray2 must not be empty, since entry 0 seeds the width.
                        dialogWidth = font.stringWidth(toStringArray2[0]);
                        for (int i = 0; i < toStringArray2.length; i++) {
                            if (font.stringWidth(toStringArray2[i]) > dialogWidth) {
                                dialogWidth = font.stringWidth(toStringArray2[i]);
                            }
                        }
                        dialogWidth += 8;
                        dialogHeight = lineHeight * toStringArray2.length + 10;
                        selectedIndex2 = 0;
                        state = 11;
                        break;
                    case -6:
                        initMenu();
                        break;
                    // State 6 switches on the raw key code so keypad digits can act as arrows. 49
                    // and 53 are the MIDP KEY_NUM1 and KEY_NUM5 codes.
                    case 49:
                        // Acts only when anchorX equals anchorY. anchorX is then reset to 0, so
                        // the next press needs them to match again.
                        if (player.anchorX == player.anchorY) {
                            player.setState((byte) 1);
                            showHitEffect(4);
                            player.anchorX = 0;
                        }
                        break;
                    case 50:
                    case -1:
                        upPressed = true;
                        break;
                    case -2:
                    case 56:
                        downPressed = true;
                        break;
                    case 52:
                    case -3:
                        rightPressed = true;
                        break;
                    case 54:
                    case -4:
                        leftPressed = true;
                        break;
                    case 53:
                    case -5: // 确定
                        // The focused sprite is acted on only if focusId is positive and the
                        // sprite is not hidden. Without one, the player still changes state and
                        // shows an effect using its stateTimer.
                        if (focusId > 0 && !findSpriteById(focusId).hidden) {
                            // typeId 10..16 pass typeId - 10 (0..6) to wrapText and end the key
                            // here.
                            if (findSpriteById(focusId).typeId >= 10 && findSpriteById(focusId).typeId <= 16) {
                                Character target = findSpriteById(focusId);
                                wrapText(target.texts[0], target.typeId - 10);
                                break;
                            }
                            if (findSpriteById(focusId).typeId == 17) {
                                // typeId 17 toggles maps. From any map above 0 it returns to map 0
                                // at cell (16, 14). From map 0 it goes to map bonusCount - 1 at
                                // (selectedX, selectedY) and clears bonusCount. hasBonus is true
                                // only while the level is unloaded and reloaded.
                                if (mapId > 0) {
                                    hasBonus = true;
                                    mapId = 0;
                                    cellBuffer = new int[2];
                                    cellBuffer[0] = 16;
                                    cellBuffer[1] = 14;
                                    // Sprites of the old map are removed before the new map loads.
                                    unloadLevel(false);//删除精灵
                                    loadLevel(false);
                                    hasBonus = false;
                                    break;
                                }
                                hasBonus = true;
                                mapId = bonusCount - 1;
                                bonusCount = 0;
                                cellBuffer = new int[2];
                                cellBuffer[0] = selectedX;
                                cellBuffer[1] = selectedY;
                                unloadLevel(false);
                                loadLevel(false);
                                hasBonus = false;
                                break;
                            }
                            player.setState((byte) 1);
                        } else {
                            player.setState((byte) 1);
                            showHitEffect(player.stateTimer);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                // Both pickers see every key in this state.
                primaryPicker.handleKey(lastKey);
                secondaryPicker.handleKey(lastKey);
                break;
            case 11:
                switch (normalizeKey(lastKey)) {
                    case -7:
                        selectedIndex2 = 0;
                        state = 6;
                        break;
                    case -5:
                        // In modeId 3 this menu has one entry fewer, so the same actions sit one
                        // index lower.
                        if (modeId == 3) {
                            switch (selectedIndex2) {
                                case 0:
                                    selectedIndex2 = 0;
                                    state = 6;
                                    break;
                                case 1:
                                    changeScreen(4);
                                    break;
                                case 2:
                                    // Resetting reallocates the bag, equipment, board and role
                                    // arrays at their fixed sizes (4, 36, 36, 12) before the level
                                    // is unloaded and the game reset.
                                    bagSlots = new byte[4];
                                    equipSource = new byte[36];
                                    boardCards = new byte[36];
                                    roleSlotsC = new byte[12];
                                    unloadLevel(true);
                                    resetGame();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (selectedIndex2) {
                            case 0:
                                selectedIndex2 = 0;
                                state = 6;
                                break;
                            case 1:
                                handleMenuChoice();
                                break;
                            case 2:
                                changeScreen(4);
                                break;
                            case 3:
                                bagSlots = new byte[4];
                                equipSource = new byte[36];
                                boardCards = new byte[36];
                                roleSlotsC = new byte[12];
                                unloadLevel(true);
                                resetGame();
                                break;
                            default:
                                break;
                        }
                        break;
                    // This list is vertical, so down/up step the cursor with wrap-around, unlike
                    // the left/right keys of the title menu.
                    case -2:
                        if (++selectedIndex2 > toStringArray2.length - 1) {
                            selectedIndex2 = 0;
                        }
                        break;
                    case -1:
                        if (--selectedIndex2 < 0) {
                            selectedIndex2 = toStringArray2.length - 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                // The menu first receives the raw key, then the normalized key picks the action.
                menu.handleKey(lastKey);//选择菜单
                switch (normalizeKey(lastKey)) {
                    case -7:
                        menu.handleKey(-6);
                        break;
                    case -5:
                        switch (menu.cursor) {
                            case 0: // 角色
                                role = loadImage("/role.png");
                                roleState = loadImage("/roleState.png");
                                roleName = loadImage("/roleName.png");
                                number = loadImage("/number.png");
                                // Each submenu loads its own images and opens a panel Picker. The
                                // new state and menu.command are set to the same value.
                                body = new Picker(savedSprites, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                menu.handleKey(-6);
                                state = 16;
                                menu.command = 16;
                                break;
                            case 1: // 装备
                                rolePage = 0;
                                selectedIndex = 0;
                                copyEquipSlots(0);
                                equipImg = loadImage("/equipImg.png");
                                // The equipment view uses box0/box1 and boxIndex0/boxIndex1. The
                                // goods view below loads only index 1.
                                box = new Image[2];
                                boxIndex = new Image[2];
                                for (int i = 0; i < box.length; i++) {
                                    box[i] = loadImage("/box" + i + ".png");
                                    boxIndex[i] = loadImage("/boxIndex" + i + ".png");
                                }
                                playerPanel = new Picker(savedSprites, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                menu.handleKey(-6);
                                state = 17;
                                menu.command = 17;
                                break;
                            case 2: // 杂货
                                cursorRow = 0;
                                cursorIndex = 0;
                                itemLevels = new byte[9];
                                copyItemSlots(0);
                                armor = loadImage("/arm.png");
                                box = new Image[1];
                                boxIndex = new Image[1];
                                box[0] = loadImage("/box1.png");
                                boxIndex[0] = loadImage("/boxIndex1.png");
                                tips = new Picker(savedSprites, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                menu.handleKey(-6);
                                state = 19;
                                menu.command = 19;
                                break;
                            case 3: // 任务
                                helpLines = wrapText("任务："
                                        + "进入地下迷宫,"
                                        + "消灭魔王！。", 100);
                                panel = new Picker(savedSprites, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                menu.handleKey(-6);
                                state = 21;
                                menu.command = 21;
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
                // Back closes the panel with -6 and marks it to return to the menu (15).
                if (lastKey == -7) {
                    initMenu();
                    body.handleKey(-6);
                    body.command = 15;
                }
                break;
            case 17: //装备
                lastKey = normalizeKey(lastKey);
                if (lastKey == -7) {
                    initMenu();
                    playerPanel.handleKey(-6);
                    playerPanel.command = 15;
                    // The menu cursor is restored to the entry that opened this view.
                    menu.cursor = 1;
                    break;
                }
                // selectedIndex 0..3 are the four bagSlots, and 4 or more is the scrolling list.
                // Up from the list always returns to slot 3.
                if (lastKey == -1) {
                    if (selectedIndex < 4) {
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                    } else {
                        selectedIndex = 3;
                    }
                    break;
                }
                if (lastKey == -2) {
                    if (selectedIndex < 4) {
                        // Down from slot 3 gives 4, which moves the cursor into the list.
                        selectedIndex++;
                    }
                    break;
                }
                if (lastKey == -3) {
                    if (selectedIndex < 4) {
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                        break;
                    }
                    if (--pageBase < 0) {
                        pageBase = 0;
                    }
                    // Stepping left past the first visible entry scrolls the window back by one
                    // and refills it.
                    if (pageBase < cooldown) {
                        cooldown--;
                        if (cooldown < 0) {
                            cooldown = 0;
                        }
                        copyEquipSlots(cooldown);
                    }
                    break;
                }
                if (lastKey == -4) {
                    if (selectedIndex < 4) {
                        if (selectedIndex < 4) {
                            selectedIndex++;
                        }
                        break;
                    }
                    if (++pageBase > 35) {
                        pageBase = 35;
                    }
                    // The list window holds three entries starting at cooldown. pageBase runs
                    // 0..35 and cooldown 0..33 (36 - 3). Example: pageBase 3 with cooldown 0
                    // scrolls cooldown to 1, so entries 1..3 are shown.
                    if (pageBase - cooldown > 2) {
                        cooldown++;
                        if (cooldown > 33) {
                            cooldown = 33;
                        }
                        copyEquipSlots(cooldown);
                    }
                    break;
                }
                if (lastKey == -5) {
                    boolean flag = true;
                    if (selectedIndex < 4) {
                        if (bagSlots[selectedIndex] < 1) {
                            flag = false;
                        }
                    } else if (bonusTable[pageBase - cooldown] < 1) {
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
                    cursorIndex2 = 0;
                    break;
                } else if (lastKey == -4) {
                    cursorIndex2 = 1;
                    break;
                } else if (lastKey != -5 && lastKey != 53) {
                    break;
                }
                updateState();
                break;
            case 19: //杂货
                lastKey = normalizeKey(lastKey);
                if (lastKey == -7) {
                    initMenu();
                    tips.handleKey(-6);
                    tips.command = 15;
                    menu.cursor = 2;
                    break;
                }
                if (lastKey == -1) {
                    // The grid has three columns. If moving up would go above row 0, the move is
                    // undone.
                    cursorIndex -= 3;
                    if (cursorIndex < 0) {
                        cursorIndex += 3;
                    }
                    // cursorRow is the top visible row of a three-row window. It scrolls and
                    // refills itemLevels (9 cells = 3 x 3) when the cursor leaves the window.
                    if (cursorIndex / 3 < cursorRow) {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 0;
                        }
                        copyItemSlots(cursorRow * 3);
                    }
                    break;
                }
                if (lastKey == -2) {
                    cursorIndex += 3;
                    if (cursorIndex > boardCards.length - 1) {
                        cursorIndex -= 3;
                    }
                    if (cursorIndex / 3 - cursorRow > 2) {
                        cursorRow++;
                        // With 36 cards the top row is capped at (36 - 1) / 3 = 11.
                        if (cursorRow > (boardCards.length - 1) / 3) {
                            cursorRow = (boardCards.length - 1) / 3;
                        }
                        copyItemSlots(cursorRow * 3);
                    }
                    break;
                }
                if (lastKey == -3) {
                    // cursorIndex / 3 * 3 is the first cell of the cursor's row, so left and right
                    // never wrap into another row. Example: cursorIndex 7 stays within 6..8.
                    if (cursorIndex > cursorIndex / 3 * 3) {
                        cursorIndex--;
                    }
                    break;
                }
                if (lastKey == -4) {
                    if (cursorIndex < cursorIndex / 3 * 3 + 2) {
                        cursorIndex++;
                    }
                    break;
                }
                // cursorIndex - cursorRow * 3 indexes the 3 x 3 visible window in itemLevels.
                if (lastKey == -5 && itemLevels[cursorIndex - cursorRow * 3] >= 1) {
                    showItemInfo(1);
                    state = 20;
                }
                break;
            case 20: //杂货
                if (lastKey == -7) {
                    state = 19;
                    break;
                } else if (lastKey == -3) {
                    cursorIndex2 = 0;
                    break;
                } else if (lastKey == -4) {
                    cursorIndex2 = 1;
                    break;
                } else if (lastKey != -5 && lastKey != 53) {
                    break;
                }
                updateState();
                break;
            case 21:
                if (lastKey == -7) {
                    initMenu();
                    panel.handleKey(-6);
                    panel.command = 15;
                    menu.cursor = 3;
                }
                break;
            // Two-column grid over boardCards split into two panes. menuState 0 uses
            // itemBase/cursorRow2 and menuState 1 uses altIndex/altStep. Each pair is a cell index
            // and the top visible row of that pane.
            case 22:
            case 23: {
                lastKey = normalizeKey(lastKey);
                int tmpCol2;
                int tmpRow2;
                if (menuState == 0) {
                    tmpCol2 = itemBase;
                    tmpRow2 = cursorRow2;
                } else {
                    tmpCol2 = altIndex;
                    tmpRow2 = altStep;
                }
                // origDiv keeps the starting index, so origDiv / 2 * 2 stays the first cell of the
                // starting row while tmpCol2 moves. Example: origDiv 5 gives row start 4, and
                // columns 4 and 5.
                int origDiv = tmpCol2;
                switch (lastKey) {
                    case -7:
                        bottomButton.handleKey(-6);
                        break;
                    case -5:
                        if (menuState == 0) {
                            if (bagType == 22) {
                                // tmpCol2 - tmpRow2 * 2 is the cell's position inside the visible
                                // window. Only cells with a value of at least 1 open the detail
                                // view.
                                if (itemLevels[tmpCol2 - tmpRow2 * 2] >= 1) {
                                    showItemInfo(2);
                                }
                            } else if (bagType == 23 && bonusTable[tmpCol2 - tmpRow2 * 2] >= 1) {
                                showItemInfo(4);
                            }
                        } else if (menuState == 1 && activeItems[tmpCol2 - tmpRow2 * 2] >= 1) {
                            if (bagType == 22) {
                                showItemInfo(3);
                            } else if (bagType == 23) {
                                showItemInfo(5);
                            }
                        }
                        break;
                    case -4:
                        if (tmpCol2 < origDiv / 2 * 2 + 2) {
                            tmpCol2++;
                        }
                        if (menuState == 0) {
                            if (tmpCol2 >= origDiv / 2 * 2 + 2) {
                                itemBase = origDiv / 2 * 2 + 1;
                                cursorRow2 = tmpRow2;
                                // Moving right past column 1 of the left pane switches to the
                                // right pane. The cursor lands in column 0 of the same visible
                                // row. Example: itemBase 5 (row 2), cursorRow2 1, altStep 0 gives
                                // altIndex 0 + (2 - 1) * 2 = 2.
                                altIndex = altStep * 2 + (itemBase / 2 - cursorRow2) * 2;
                                menuState = 1;
                            } else {
                                itemBase = tmpCol2;
                                cursorRow2 = tmpRow2;
                            }
                        } else {
                            if (tmpCol2 >= origDiv / 2 * 2 + 2) {
                                tmpCol2 = origDiv / 2 * 2 + 1;
                            }
                            altIndex = tmpCol2;
                            altStep = tmpRow2;
                        }
                        break;
                    case -3:
                        if (tmpCol2 >= origDiv / 2 * 2) {
                            tmpCol2--;
                        }
                        if (menuState == 1) {
                            if (tmpCol2 < origDiv / 2 * 2) {
                                altIndex = origDiv / 2 * 2;
                                altStep = tmpRow2;
                                // Moving left past column 0 of the right pane switches back. The
                                // cursor lands in column 1 of the same visible row. Example:
                                // altIndex 2, altStep 0, cursorRow2 1 gives itemBase 2 + (1 - 0) *
                                // 2 + 1 = 5.
                                itemBase = cursorRow2 * 2 + (altIndex / 2 - altStep) * 2 + 1;
                                menuState = 0;
                            } else {
                                altIndex = tmpCol2;
                                altStep = tmpRow2;
                            }
                        } else {
                            if (tmpCol2 < origDiv / 2 * 2) {
                                tmpCol2 = origDiv / 2 * 2;
                            }
                            itemBase = tmpCol2;
                            cursorRow2 = tmpRow2;
                        }
                        break;
                    case -2:
                        tmpCol2 += 2;
                        if (tmpCol2 > boardCards.length - 1) {
                            tmpCol2 -= 2;
                        }
                        // The window shows three rows. It scrolls when the cursor row is more than
                        // two below the top row. With 36 cards the top row is capped at 35 / 2 - 2
                        // = 15.
                        if (tmpCol2 / 2 - tmpRow2 > 2) {
                            tmpRow2++;
                            if (tmpRow2 > (boardCards.length - 1) / 2 - 2) {
                                tmpRow2 = (boardCards.length - 1) / 2 - 2;
                            }
                            // After a scroll, only the focused pane's visible cells are refilled
                            // from the new top row.
                            if (menuState == 0) {
                                if (state == 23) {
                                    copyEquipSlots(tmpRow2 * 2);
                                } else {
                                    copyItemSlots(tmpRow2 * 2);
                                }
                            } else if (state == 23) {
                                fillActiveFromDefaults(tmpRow2 * 2);
                            } else {
                                fillActiveFromSource(tmpRow2 * 2);
                            }
                        }
                        if (menuState == 0) {
                            itemBase = tmpCol2;
                            cursorRow2 = tmpRow2;
                        } else {
                            altIndex = tmpCol2;
                            altStep = tmpRow2;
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
                            if (menuState == 0) {
                                if (state == 23) {
                                    copyEquipSlots(tmpRow2 * 2);
                                } else {
                                    copyItemSlots(tmpRow2 * 2);
                                }
                            } else if (state == 23) {
                                fillActiveFromDefaults(tmpRow2 * 2);
                            } else {
                                fillActiveFromSource(tmpRow2 * 2);
                            }
                        }
                        if (menuState == 0) {
                            itemBase = tmpCol2;
                            cursorRow2 = tmpRow2;
                        } else {
                            altIndex = tmpCol2;
                            altStep = tmpRow2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 24:
            case 25:
                // Back returns to the state saved in phaseByte.
                if (lastKey == -7) {
                    state = phaseByte;
                } else if (lastKey == -3) {
                    cursorIndex2 = 0;
                } else if (lastKey == -4) {
                    cursorIndex2 = 1;
                } else if (lastKey == -5 || lastKey == 53) {
                    updateState();
                }
                break;
            case 26:
            case 27:
            case 28:
                // These states close only on -5, returning to phaseByte.
                if (lastKey == -5) {
                    state = phaseByte;
                }
                break;
            default:
                break;
        }
        // Clearing the flag here means each queued key is handled once, even in states with no
        // case. The early return above is the only path that leaves it set.
        keyPending = false;
    }
}

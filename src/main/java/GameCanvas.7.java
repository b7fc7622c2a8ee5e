import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    // 选项名称
    static final String[] equipNames;
    static final String[] itemNames;
    static final String[] lowerMenuLabels;
    static final String[] upperMenuLabels;

    static final String[] stageNames;

    static final String[] heroNames;

    static final String[][] itemDescriptions;
    static final String[][] itemInfo;
    static final byte[] chestItemIds;
    static final byte[] trapItemIds;
    // 菜单状态
    static byte menuState;
    static byte bagType;

    static byte state;
    static final byte MODE_A = 2;
    static final Font font;
    static final int lineHeight;
    static SpriteSheet mapPak;
    static public int screenWidth;
    static public int screenHeight;
    static Random random;
    static Image bgImage;
    static Image[] bgFrames;
    static Image panelImage;
    static Image cachedImageFour;
    static Image[] boxImages;
    static Image[] boxIndexImages;
    static Image cachedIconA;
    static Image cachedIconB;
    static Image cachedIconC;
    static Image[] cachedSprites;
    static Character player;
    static int monsterCount;
    static int effectCount;
    static Character[] monsters;
    static Particles[] effects;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int frameCounter;
    static final int colorRed = 0x00FF0000;
    static int heroIndex;
    static String[] helpLines;
    final static int panelHeight;
    public int[] cellBuffer;
    public Picker diaHead, diaValue;
    public Picker diaTitle, bottomButton;

    public static final byte[][] defaultItemSets;
    public static final byte[] sourceItems;
    public static byte[] bagSlots;
    public static byte[] bonusTable;
    public static byte[] equipSource;
    public static byte[] itemLevels;
    public static byte[] boardCards;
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
    public int scrollSpeed;

    private static String[] encodedStrings;
    private static long keyOffset;
    private int checkState;
    // 完整性校验值，与 hashString(encodedStrings[n]) - keyOffset 比较
    private static long checkHashPaint = -1464659359;
    private static int checkHashLevelSelect = 19526;
    private static long guardKey5 = -1205560038;
    private static long guardKey7 = -2120593996;
    private static int checkHashLoad = 330786884;
    private static long checkValue11 = 452455366;
    private static long checkValue17 = 27195529;
    private static int checkHashDialog = 673448108;

    /**
     * Big-endian read of the first four bytes, e.g. {0, 0, 1, 2} gives 258. The array needs at
     * least four bytes. A result of 0 can also mean the check above failed.
     */
    public static int readInt(byte[] data) {
        if (checkValue11 != hashString(encodedStrings[11]) - keyOffset)
            return 0;
        return (data[0] << 24) | (data[1] << 16) | (data[2] << 8)
                | (data[3] & 0xFF);
    }

    /**
     * Draws a framed text panel. In state 3, the text creeps up 2 px per call until its end is
     * about to fit. In other states, the help text moves by scrollSpeed on every second frame.
     * Item states also draw an icon, a name and a row of action labels. The caller's colour is
     * restored at the end, but the clip is not.
     */
    public void drawPanel(Graphics cvs, String[] text, int x, int y,
            int width, int height) {
        if (checkHashLoad != hashString(encodedStrings[10]) - keyOffset)
            return;
        drawTiledFrame(cvs, panelImage, x, y, width, height);
        int color = cvs.getColor();
        cvs.setColor(0xD8D8D8);
        if (state == 3) {
            cvs.setClip(x, y + 5, width, height - 10);
            // Example: screenHeight 200 and textY 210 make scrollOffset go 0, -2, ... -8. At -10
            // the check below undoes the step, so the offset settles where the text end is 2 px
            // short of fitting.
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
            // Leaves out the 26-pixel header strip and a 2-pixel border, so the scrolling text
            // never covers the title.
            cvs.setClip(x + 2, y + 26, width - 4, panelHeight - 26);
            if (frameCounter % 2 == 0) {
                scrollOffset = scrollOffset + scrollSpeed;
                // The stop limit is worked out from helpLines, not from the text argument. Short
                // help stops after one visible height (panelHeight - 26). Longer help stops once
                // all its lines have passed.
                if (helpLines.length * lineHeight <= panelHeight - 26) {
                    if (scrollOffset < -(panelHeight - 26)) {
                        scrollOffset = scrollOffset - scrollSpeed;
                    }
                } else if (scrollOffset < -helpLines.length * lineHeight) {
                    scrollOffset = scrollOffset - scrollSpeed;
                }
            }
            for (int i = 0; i < text.length; i++) {
                // Lines start at panelHeight below the top and only come into view as scrollOffset
                // goes negative.
                cvs.drawString(text[i], x + 5, y + panelHeight + scrollOffset
                        + i * lineHeight, Graphics.LEFT | Graphics.TOP);
            }
        }
        int max = 0;
        if (state == 18 || state == 20 || state == 24
                || state == 25) {
            // A 24x24 icon box sits in the top-left corner. The clip is 26 wide so the right and
            // bottom border lines still show.
            cvs.setClip(x + 2, y + 2, 26, 26);
            cvs.setColor(0xFFFF00);
            cvs.fillRect(x + 2, y + 2, 24, 24);
            cvs.setColor(0x000FF);
            cvs.drawRect(x + 2, y + 2, 24, 24);
        }
        int id = 0;
        switch (state) {
            case 18:
                // Icon sheets are grids of 24-pixel cells. Slots store item id + 1, with 0 meaning
                // empty, hence the - 1. The sheet is drawn shifted so that only cell id shows
                // inside the clip. Example: with 4 columns, id 5 is column 1, row 1, so the sheet
                // is drawn at (x + 2 - 24, y + 2 - 24).
                int columns = cachedIconC.getWidth() / 24;
                // The first four positions read bagSlots. Later positions read bonusTable,
                // relative to pageBase - cooldown.
                if (selectedIndex < 4) {
                    id = bagSlots[selectedIndex] - 1;
                } else {
                    id = bonusTable[pageBase - cooldown] - 1;
                }
                // An empty slot gives id -1, and the itemDescriptions lookup then throws. These
                // states must only be entered with a filled slot under the cursor.
                cvs.drawImage(cachedIconC, x + 2 - id % columns * 24, y + 2 - id
                        / columns * 24, Graphics.LEFT | Graphics.TOP);
                cvs.setClip(x, y, width, height);
                cvs.setColor(0x00FF00);
                cvs.drawString(itemDescriptions[id][1], x + 2 + 24 + 10, y + 2,
                        Graphics.LEFT | Graphics.TOP);
                int offsetY = 0;
                String[] labels = upperMenuLabels;
                if (selectedIndex >= 4) {
                    labels = lowerMenuLabels;
                }
                for (int i = 0; i < labels.length; i++) {
                    cvs.setColor(0xFFFF00);
                    offsetY = 0;
                    if (cursorIndex2 == i) {
                        cvs.setColor(0xFF0000);
                        // Makes the selected label shake by 1 px, switching every two frames.
                        offsetY = frameCounter / 2 % 2;
                    }
                    // Label 0 is left-aligned at x + 5. Label 1 is right-aligned, since x + 5 +
                    // (width - w - 5) = x + width - w. This layout only holds for two labels.
                    cvs.drawString(labels[i], x
                            + 5
                            + i
                            * (width - font.stringWidth(labels[i]) - 5)
                            + offsetY, y + height - lineHeight - 4, Graphics.LEFT
                            | Graphics.TOP);
                }
                break;
            case 20:
                columns = cachedIconA.getWidth() / 24;
                // Turns the absolute cursor into an index into the visible window, at 3 entries
                // per row. The bag states below use 2 per row.
                id = itemLevels[cursorIndex - cursorRow * 3] - 1;
                cvs.drawImage(cachedIconA, x + 2 - id % columns * 24, y + 2 - id
                        / columns * 24, Graphics.LEFT | Graphics.TOP);
                cvs.setClip(x, y, width, height);
                cvs.setColor(0x00FF00);
                cvs.drawString(itemInfo[id][0], x + 2 + 24 + 10, y + 2,
                        Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < lowerMenuLabels.length; i++) {
                    cvs.setColor(0xFFFF00);
                    offsetY = 0;
                    if (cursorIndex2 == i) {
                        cvs.setColor(0xFF0000);
                        offsetY = frameCounter / 2 % 2;
                    }
                    cvs.drawString(lowerMenuLabels[i], x
                            + 5
                            + i
                            * (width - font.stringWidth(lowerMenuLabels[i]) - 5)
                            + offsetY, y + height - lineHeight - 4, Graphics.LEFT
                            | Graphics.TOP);
                }
                break;
            case 24:
            case 25:
                columns = cachedIconA.getWidth() / 24;
                if (state == 24) {
                    if (bagType == 22) {
                        id = itemLevels[itemBase - cursorRow2 * 2] - 1;
                    } else if (bagType == 23) {
                        id = bonusTable[itemBase - cursorRow2 * 2] - 1;
                    }
                } else if (state == 25) {
                    id = activeItems[altIndex - altStep * 2] - 1;
                }
                cvs.drawImage(cachedIconA, x + 2 - id % columns * 24, y + 2 - id
                        / columns * 24, Graphics.LEFT | Graphics.TOP);
                cvs.setClip(x, y, width, height);
                cvs.setColor(0x00FF00);
                // The name text is picked by bagType, not by state, so state 25 also follows the
                // current bag type.
                String infoStr = "";
                if (bagType == 22) {
                    infoStr = itemInfo[id][0];
                } else if (bagType == 23) {
                    infoStr = itemDescriptions[id][1];
                }
                cvs.drawString(infoStr, x + 2 + 24 + 10, y + 2, Graphics.LEFT
                        | Graphics.TOP);
                labels = itemNames;
                if (state == 25) {
                    labels = equipNames;
                }
                for (int i = 0; i < labels.length; i++) {
                    cvs.setColor(0xFFFF00);
                    offsetY = 0;
                    if (cursorIndex2 == i) {
                        cvs.setColor(0xFF0000);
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

    /**
     * Only a unit with typeId below 10 that is not hidden can attack, and only while animState is
     * 1. Units with typeId 10 or more are never damaged. At most one target is hit per call,
     * because the loop breaks after the first hit.
     */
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
            attackY = attacker.posY + attacker.hitY;
            for (int i = 0; i < monsterCount; i++) {
                if (monsters[i] != attacker && overlapsView(monsters[i])) {
                    boolean hit = false;
                    // Facings 1 and 2 test points along the attacker's top or bottom edge. Facings
                    // 3 and 4 test its left or right edge. This matches the knockback below: up,
                    // down, left, right.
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
                                        // Damage is attackRange minus the target's cooldown. When
                                        // that is negative, it is replaced by a random 10 to 19,
                                        // because >>> 1 keeps nextInt non-negative. Example: 30 -
                                        // 45 gives -15, so the hit deals 10 to 19. A result of
                                        // exactly 0 stays 0.
                                        int damage = attacker.attackRange
                                                - monsters[i].cooldown;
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
                                        int damage = attacker.attackRange
                                                - monsters[i].cooldown;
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
                                        int damage = attacker.attackRange
                                                - monsters[i].cooldown;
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
                                        int damage = attacker.attackRange
                                                - monsters[i].cooldown;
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
                        // Knockback applies only to non-zero types lying fully inside the map with
                        // a one-tile margin. It is 4 px on the vertical axis and 8 px on the
                        // horizontal one, and it is undone when canUnitMove rejects the new
                        // position.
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
                        // Only health below zero counts as a kill. It is clamped to 0. A typeId 0
                        // unit is never hidden. Loot drops only when the player made the kill. A
                        // player death shows result 0, and a typeId 9 death shows -1.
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
                            // A surviving target records the attacker's attackRange. Its fade
                            // restarts only if the previous one has finished (20 or more).
                            monsters[i].levelNumber = attacker.attackRange;
                            if (monsters[i].levelFade >= 20) {
                                monsters[i].levelFade = 0;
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
     * Kill reward. The player's frameDelay grows by a tenth of the victim's attackRange, using
     * integer division (25 gives 2). Health is restored by anchorY / 5. Then one of five outcomes
     * is rolled: 0 gold, 1 a trap card, 2 a chest card, 3 or 4 nothing.
     */
    public void dropLoot(Character killed) {
        if (checkHashLoad != hashString(encodedStrings[10]) - keyOffset)
            return;
        {
            boolean hit = false;
            player.frameDelay = player.frameDelay + (killed.attackRange / 10);
            restoreHealth(player.anchorY / 5);
            int chance = Math.abs(random.nextInt()) % 5;
            if (chance == 0) {
                player.maxSpeed = player.maxSpeed + (killed.attackRange / 10);
                player.statusText = "得到金币 " + (killed.attackRange / 10);
            } else if (chance == 1) {
                int idx = Math.abs(random.nextInt()) % trapItemIds.length;
                // Cards are stored as id + 1 because 0 marks an empty slot. A full board keeps the
                // card out and reports it.
                if (addBoardCard((byte) (trapItemIds[idx] + 1))) {
                    player.statusText = "得到" + itemInfo[trapItemIds[idx]][0];
                } else {
                    player.statusText = "箱子已满！";
                }
            } else if (chance == 2) {
                int idx = Math.abs(random.nextInt()) % chestItemIds.length;
                // The result of addReserveCard is not checked, so the "got item" text is shown
                // either way.
                addReserveCard((byte) (chestItemIds[idx] + 1));
                player.statusText = "得到" + itemDescriptions[chestItemIds[idx]][1];
            }
            if (upgradeLevel(player.moveSteps)) {
                hit = true;
            }
            // The status text restarts its fade only when a message was set or a level was gained,
            // and only once the previous fade has finished.
            if ((chance <= 2 || hit) && player.statusFade >= 20) {
                player.statusFade = 0;
            }
        }
    }

    /**
     * Reuses the first null slot below effectCount, or else appends. Nothing checks the array
     * length, so effects must have room for the append.
     */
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
     * Launches the weapon image for typeId 1 to 4 from partImages[typeId - 1]. Other values do
     * nothing.
     */
    public void showHitEffect(int typeId) {
        if (checkHashDialog != hashString(encodedStrings[18]) - keyOffset)
            return;
        if (typeId <= 0 || typeId > 4) {
            return;
        }
        int posX = 0;
        int posY = 0;
        int velX = 0;
        int velY = 0;
        switch (player.facing) {
            case 1:
                // Centres the image across the direction of travel. It starts half an image behind
                // the player plus 10 px and moves at 10 px per step.
                int correction = (player.frameWidth - player.partImages[typeId - 1][player.facing - 1].getWidth()) / 2;
                posX = player.posX + correction;
                posY = player.posY - player.partImages[typeId - 1][player.facing - 1].getHeight() / 2 + 10;
                velX = 0;
                velY = -10;
                break;
            case 2:
                correction = (player.frameWidth - player.partImages[typeId - 1][player.facing - 1].getWidth()) / 2;
                posX = player.posX + correction;
                posY = player.posY + player.frameHeight / 2 - 10;
                velX = 0;
                velY = 10;
                break;
            case 3:
                correction = (player.frameHeight - player.partImages[typeId - 1][player.facing - 1].getHeight()) / 2;
                posX = player.posX - player.partImages[typeId - 1][player.facing - 1].getWidth() / 2 + 10;
                posY = player.posY + correction;
                velX = -10;
                velY = 0;
                break;
            case 4:
                correction = (player.frameHeight - player.partImages[typeId - 1][player.facing - 1].getHeight()) / 2;
                posX = player.posX + player.frameWidth / 2 - 10;
                posY = player.posY + correction;
                velX = 10;
                velY = 0;
                break;
        }
        // Lifetime grows with attackRange. Type 4 lives 80 steps longer than the others.
        int duration = player.attackRange + 20;
        if (typeId == 4) {
            duration = player.attackRange + 100;
        }
        addEffect(new Particles(player.partImages[typeId - 1][player.facing - 1],
                posX, posY, velX, velY, 10, duration));
    }

    /**
     * Sets up two sliding panels. The hero name comes in from the left at the bottom of the
     * screen, and the stage name comes in from the right at the top. Both texts are wrapped at
     * 110. Sets state 8 only after both panels exist.
     */
    public void initDialogs(Image level, int levelNum) {
        if (checkHashPaint != hashString(encodedStrings[1]) - keyOffset)
            return;
        bgImage = loadImage("/diaHead.png");
        bgFrames = new Image[2];
        for (int i = 0; i < bgFrames.length; i++) {
            bgFrames[i] = loadImage("/dia" + i + ".png");
        }
        String stageName = stageNames[levelNum];
        diaHead = new Picker(bgFrames, wrapText(heroNames[heroIndex], 110),
                -screenWidth, screenHeight - bgFrames[0].getHeight(), 0,
                screenHeight - bgFrames[0].getHeight(), 1, 0, 20, (byte) 0);
        diaValue = new Picker(bgFrames, wrapText(stageName, 110),
                screenWidth, 0, 0, 0, -1, 0, 20, (byte) 0);
        diaHead.background = bgImage;
        diaHead.startMode = Picker.defaultMode;
        diaHead.activate();
        diaValue.background = level;
        diaValue.startMode = Picker.altMode;
        diaValue.pending = levelNum;
        state = 8;
    }

    /**
     * Mode 0 opens the item bag (state 22). Any other value opens the equipment bag (state 23).
     * Both reset the cursors and rebuild a fresh six-entry window from offset 0.
     */
    public void initMode(int mode) {
        if (guardKey5 != hashString(encodedStrings[5]) - keyOffset)
            return;
        menuState = 0;
        cursorRow2 = 0;
        itemBase = 0;
        altStep = 0;
        altIndex = 0;
        if (mode == 0) {
            // A new array each time, so entries left over from an earlier visit never remain.
            itemLevels = new byte[6];
            copyItemSlots(0);
            fillActiveFromSource(0);
            cachedIconA = loadImage("/arm.png");
            state = 22;
            bagType = 22;
        } else {
            bonusTable = new byte[6];
            copyEquipSlots(0);
            fillActiveFromDefaults(0);
            cachedIconA = loadImage("/equipImg.png");
            state = 23;
            bagType = 23;
        }
        cachedIconB = loadImage("/money.png");
        cachedImageFour = loadImage("/number.png");
        cachedSprites = loadMenuImages();
        boxImages = new Image[1];
        boxIndexImages = new Image[1];
        boxImages[0] = loadImage("/box1.png");
        boxIndexImages[0] = loadImage("/boxIndex1.png");
        bottomButton = new Picker(cachedSprites, null,
                0, -screenHeight, 0, 0, 0, 8, 20, MODE_A);
        bottomButton.handleKey(-6);
    }

    /**
     * Copies bonusTable.length entries starting at offset. offset + 6 must not pass the end of
     * equipSource, since there is no padding here. The same holds for copyItemSlots.
     */
    public void copyEquipSlots(int offset) {
        if (guardKey7 != hashString(encodedStrings[7]) - keyOffset)
            return;
        for (int i = 0; i < bonusTable.length; i++) {
            bonusTable[i] = equipSource[offset + i];
        }
    }

    public void copyItemSlots(int offset) {
        if (checkHashPaint != hashString(encodedStrings[1]) - keyOffset)
            return;
        for (int i = 0; i < itemLevels.length; i++) {
            itemLevels[i] = boardCards[offset + i];
        }
    }

    /**
     * Entries past the end of the source are set to 0 (empty). The others are stored as id + 1.
     */
    public void fillActiveFromSource(int offset) {
        if (guardKey5 != hashString(encodedStrings[5]) - keyOffset)
            return;
        for (int i = 0; i < activeItems.length; i++) {
            if (i + offset < sourceItems.length) {
                activeItems[i] = (byte) (sourceItems[i + offset] + 1);
            } else {
                activeItems[i] = 0;
            }
        }
    }

    public void fillActiveFromDefaults(int offset) {
        if (checkValue17 != hashString(encodedStrings[17]) - keyOffset)
            return;
        int idx = 0;
        // The second default set is used once moveSteps passes 5.
        if (player.moveSteps > 5) {
            idx = 1;
        }
        for (int i = 0; i < activeItems.length; i++) {
            if (i + offset < defaultItemSets[idx].length) {
                activeItems[i] = (byte) (defaultItemSets[idx][i + offset] + 1);
            } else {
                activeItems[i] = 0;
            }
        }
    }
}

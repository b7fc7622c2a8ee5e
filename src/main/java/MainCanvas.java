import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainCanvas extends Canvas implements Runnable {
    static final int[][] itemTable;
    static final int[][] itemStats;
    static byte bagType;
    static byte returnState;
    static byte state;
    static final byte STEP = 2;
    static Image cachedImageThree;
    static Player player;
    int tileWidth;
    int tileHeight;
    static final int COLOR_RED = 16711680;
    public int mapId;
    public int[] cellBuffer;
    public Dialog diaTitle;
    public int labelY;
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
    public int bonusCount;
    public int selectedX;
    public int selectedY;

    private static String[] encodedStrings;
    private static byte[] data;
    private int blockLength;
    private long bufferLimit;
    private static long keyOffset;
    private static MIDlet midlet;
    private Image logo;
    private byte marker = 2;
    private final byte[] sbox = new byte[256];
    private int sboxI;
    private int sboxJ;
    private int hash0;
    private int hash1;
    private int checkValue;
    private int hash3;
    private int hash4;
    private long byteCount;
    private int bufferedCount;
    private byte[] block;
    private int[] schedule;
    private static int enabledLevel;

    // Expected hashes of the decoded integrity strings
    private static int checkValue0 = -1484669029;
    private static int checkValue2 = 19526;
    private static long checkHashStart = 554865183;
    private static long checkHashRepaint = 1331176088;
    private static int checkHashLoad = 330786884;
    private static long checkValue11 = 452455366;
    private static long checkValue13 = 2075496678;
    private static int checkHashTick = -1867857405;
    private static long checkValue17 = 27195529;
    private static long checkValue19 = 3172465;

    public void updateState() {
        // Each guard like this compares a hash of a string from the payload, less keyOffset, with
        // a stored constant; on mismatch the method does nothing, so it only works after
        // loadResources has filled encodedStrings.
        if (checkValue0 != hashString(encodedStrings[0]) - keyOffset) {
            return;
        }

        switch (state) {
        case 18:
            // cursorIndex2 of 0 confirms the action; any other value backs out without changes.
            if (cursorIndex2 == 0) {
                boolean moved = false;

                // Indices 0 to 3 are equipped slots in bagSlots; higher selections are reserve
                // items, offset by cooldown.
                if (selectedIndex < 4) {
                    moved = stashEquipped(selectedIndex);
                } else {
                    moved = equipItem(pageBase - cooldown);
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
            if (cursorIndex2 == 0) {
                // Item ids are 1-based and 0 marks an empty slot, so table lookups use id - 1.
                // Subtracting cursorRow * 3 makes the board index page-relative.
                useCard(itemLevels[cursorIndex - (cursorRow * 3)] - 1);
                boardCards[cursorIndex] = 0;
                copyItemSlots(cursorRow * 3);
            }

            state = 19;

            break;

        case 24:
            if (cursorIndex2 == 0) {
                if (bagType == 22) {
                    // Selling refunds half of column 5 with integer division, so a price of 15
                    // gives 7.
                    player.gold += itemStats[boardCards[itemBase] - 1][5] / 2;
                    boardCards[itemBase] = 0;
                    copyItemSlots(cursorRow2 * 2);
                } else if (bagType == 23) {
                    player.gold += itemTable[equipSource[itemBase] - 1][5] / 2;
                    equipSource[itemBase] = 0;
                    copyEquipSlots(cursorRow2 * 2);
                }
            }

            state = returnState;

            break;

        case 25:
            if (cursorIndex2 == 0) {
                int r = 0;
                boolean b = false;

                if (bagType == 22) {
                    int e = 0;

                    // Buys into the first empty slot. r = 1 means too little gold, r = 2 no empty
                    // slot; a slot found with too little gold still counts as found.
                    do {
                        if (e >= boardCards.length) {
                            break;
                        }

                        if (boardCards[e] == 0) {
                            if (player.gold >= itemStats[(activeItems[altIndex - (altStep * 2)] - 1)][5]) {
                                boardCards[e] = activeItems[altIndex - (altStep * 2)];
                                player.gold -= itemStats[(activeItems[altIndex - (altStep * 2)] - 1)][5];
                            } else {
                                r = 1;
                            }

                            b = true;

                            break;
                        }

                        ++e;
                    } while (true);

                    if (b) {
                        copyItemSlots(cursorRow2 * 2);
                    } else {
                        r = 2;
                    }
                } else

                if (bagType == 23) {
                    int e = 0;

                    do {
                        if (e >= equipSource.length) {
                            break;
                        }

                        if (equipSource[e] == 0) {
                            if (player.gold >= itemTable[(activeItems[altIndex - (altStep * 2)] - 1)][5]) {
                                equipSource[e] = activeItems[altIndex - (altStep * 2)];
                                player.gold -= itemTable[(activeItems[altIndex - (altStep * 2)] - 1)][5];
                            } else {
                                r = 1;
                            }

                            b = true;

                            break;
                        }

                        ++e;
                    } while (true);

                    if (b) {
                        copyEquipSlots(cursorRow2 * 2);
                    } else {
                        r = 2;
                    }
                }

                if (r == 1) {
                    showResultMessage(1);
                } else

                if (r == 2) {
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
        // Returns false when every reserve slot is taken, leaving the item equipped.
        if (checkValue19 != hashString(encodedStrings[19]) - keyOffset) {
            return false;
        }
        int e = 0;
        boolean b = false;

        do {
            if (e >= equipSource.length) {
                break;
            }

            if (equipSource[e] == 0) {
                equipSource[e] = bagSlots[i];

                // Slot 1 holds the weapon, so removing it resets weaponType.
                if (i == 1) {
                    player.weaponType = 0;
                }

                b = true;

                break;
            }

            ++e;
        } while (true);

        if (b) {
            applyStats(bagSlots[i] - 1, -1);
            bagSlots[i] = 0;

            copyEquipSlots(cooldown);
            return true;
        }

        return false;
    }

    public boolean equipItem(int i) {
        int r1 = 0;

        if (checkValue13 != hashString(encodedStrings[13]) - keyOffset) {
            return false;
        }

        // Column 0 is the item type and also the bagSlots index it equips into; column 6 is the
        // required level.
        int type = itemTable[(bonusTable[i] - 1)][0];

        if (player.level >= itemTable[(bonusTable[i] - 1)][6]) {
            if (bagSlots[type] == 0) {
                bagSlots[type] = bonusTable[i];
                equipSource[pageBase] = 0;

                applyStats(bagSlots[type] - 1, 1);
            } else {
                // Swap: the old item's stats come off before the new id is stored, and the old id
                // goes back to the reserve slot.
                byte equipped = bagSlots[type];

                applyStats(bagSlots[type] - 1, -1);
                bagSlots[type] = bonusTable[i];
                equipSource[pageBase] = equipped;

                applyStats(bagSlots[type] - 1, 1);
            }

            if (type == 1) {
                // Weapon rows 5 to 7 map to weaponType 1 to 3, e.g. row 6 gives 2; other weapons
                // leave weaponType unchanged.
                if ((bagSlots[type] - 1) >= 5 && (bagSlots[type] - 1) <= 7) {
                    player.weaponType = bagSlots[type] - 1 - 4;
                }
            }

            copyEquipSlots(cooldown);
            r1 = 1;
        }

        return r1 == 1;
    }

    /**
     * sign is +1 to add an item's bonuses and -1 to remove them; columns 1 to 4 are max energy,
     * attack, defense and max hp.
     */
    public void applyStats(int i, int sign) {
        if (checkValue11 != hashString(encodedStrings[11]) - keyOffset) {
            return;
        }

        switch (itemTable[i][0]) {
        case 0:
        case 2:
        case 3:
            player.maxEnergy += sign * itemTable[i][1];
            player.defense += sign * itemTable[i][3];
            player.maxHp += sign * itemTable[i][4];

            break;

        case 1:
            player.attack += sign * itemTable[i][2];

            break;

        default:
            break;
        }
    }

    public void useCard(int i) {
        if (checkValue11 != hashString(encodedStrings[11]) - keyOffset) {
            return;
        }

        // Type 0 restores energy from column 1, type 1 health from column 4, type 3 places sprite
        // 17; other types do nothing, yet the caller still removes the card.
        switch (itemStats[i][0]) {
        case 0:
            restoreEnergy(itemStats[i][1]);

            break;

        case 1:
            restoreHealth(itemStats[i][4]);

            break;

        case 3:
            // Pixel position to tile; if none of the four tiles is walkable, nothing is placed and
            // selectedX and selectedY keep their values.
            int x = player.posX / tileWidth;
            int y = player.posY / tileHeight;

            // Place the sprite on the first free tile two cells away
            if (isWalkable(x, y - 2)) {
                addSprite(17, 1, x, y - 2);
                selectedX = x;
                selectedY = y - 2;
                bonusCount = mapId + 1;
            } else if (isWalkable(x, y + 2)) {
                addSprite(17, 1, x, y + 2);
                selectedX = x;
                selectedY = y + 2;
                bonusCount = mapId + 1;
            } else if (isWalkable(x - 2, y)) {
                addSprite(17, 1, x - 2, y);
                selectedX = x - 2;
                selectedY = y;
                bonusCount = mapId + 1;
            } else if (isWalkable(x + 2, y)) {
                addSprite(17, 1, x + 2, y);
                selectedX = x + 2;
                selectedY = y;
                bonusCount = mapId + 1;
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

        // Clamped, so any amount past maxEnergy is lost.
        player.energy += i;

        if (player.energy > player.maxEnergy) {
            player.energy = player.maxEnergy;
        }
    }

    public void restoreHealth(int i) {
        if (checkHashLoad != hashString(encodedStrings[10]) - keyOffset) {
            return;
        }

        player.hp += i;

        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
    }

    public boolean addBoardCard(byte b) {
        if (checkHashRepaint != hashString(encodedStrings[9]) - keyOffset) {
            return false;
        }
        int i = 0;

        do {
            // Returns false when the board is full.
            if (i >= boardCards.length) {
                return false;
            }

            if (boardCards[i] == 0) {
                boardCards[i] = b;

                return true;
            }

            ++i;
        } while (true);
    }

    /**
     * When every slot is taken the card is dropped without notice.
     */
    public void addReserveCard(byte b) {
        if (checkValue17 != hashString(encodedStrings[17]) - keyOffset) {
            return;
        }
        int i = 0;

        do {
            if (i >= equipSource.length) {
                break;
            }

            if (equipSource[i] == 0) {
                equipSource[i] = b;

                break;
            }

            ++i;
        } while (true);
    }

    public int calcUpgradeCost(int lv) {
        if (checkHashTick != hashString(encodedStrings[14]) - keyOffset) {
            return 0;
        }

        // Examples: lv 3 costs 80; at lv 23 with 500 exp the cost is 500 + 500 * 3 / 100 = 515; at
        // lv 20, or above 100, it equals current exp.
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
        // The cost comes from the level before the increment.
        player.expNeeded = calcUpgradeCost(player.level);

        if (player.exp < player.expNeeded) {
            return false;
        }

        ++player.level;
        // The ids are copied so exactly the items removed here are added back after growth.
        byte[] equipSources = new byte[4];

        // Take equipment bonuses off while the base stats grow
        for (int k = 0; k < 4; k++) {
            equipSources[k] = bagSlots[k];

            if (bagSlots[k] > 0) {
                applyStats(bagSlots[k] - 1, -1);
            }
        }

        // The caps apply to base stats only, since equipment bonuses are off here; energy and hp
        // refill to the base maxima before bonuses return.
        if (i <= 100) {
            player.maxEnergy += 2;
            player.maxHp++;
            player.attack++;
            player.defense++;

            if (player.maxEnergy > 200) {
                player.maxEnergy = 200;
            }

            if (player.maxHp > 200) {
                player.maxHp = 200;
            }

            if (player.attack > 150) {
                player.attack = 150;
            }

            if (player.defense > 100) {
                player.defense = 100;
            }

            player.energy = player.maxEnergy;
            player.hp = player.maxHp;
        }

        for (int m = 0; m < 4; m++) {
            if (equipSources[m] > 0) {
                applyStats(equipSources[m] - 1, 1);
            }
        }

        return true;
    }

    // RC4 key schedule
    private void rc4Init(byte[] key) {
        // sbox entries are signed bytes, but masking the sum with 0xff gives the same index as
        // unsigned arithmetic. An empty key makes the modulo throw.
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

    /**
     * Hashes the platform-default bytes from last to first; a null string throws before the try.
     */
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

    /**
     * Returns 0 until incrementRunLevel has raised enabledLevel to at least 1; openResource and
     * currentDisplayable likewise return null before then.
     */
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
                // A null class falls back to an absolute lookup, which needs a leading slash.
                if ( !resource.startsWith("/")) {
                    resource = "/" + resource;
                }

                return "".getClass().getResourceAsStream(resource);
            }
        }

        return null;
    }

    /**
     * Each char becomes (c - 1) XOR its index, so the same text at another position decodes
     * differently.
     */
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
        // i and j persist in fields, so consecutive calls continue one keystream instead of
        // restarting it.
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
        // checkValue holds the third SHA-1 chaining word.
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

    /**
     * Reads 64 bytes from off as 16 big-endian words; the first byte needs no mask because its
     * sign bits are shifted out.
     */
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
        // Counts bits, not bytes: 512 per 64-byte block.
        byteCount += 512;
    }

    private final void finishDigest(byte[] digest, int off) {
        final byte[] buf = block;

        if (buf != null) {
            int index = bufferedCount;
            // Total length in bits, e.g. two full blocks plus 10 buffered bytes gives 1024 + 80 =
            // 1104.
            long lenbits = byteCount + (((long)index) << 3);
            buf[index++] = (byte) - 128;

            // Fewer than 8 bytes remain for the length after the 0x80 byte, so padding spills into
            // an extra block; 60 buffered bytes put 0x80 at 60 and need two final blocks.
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
            // Dropping the buffers makes the digest final; initSha1 must run again before more
            // updates.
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
        // Tops up a partial block first; if len still falls short, everything goes to the copy at
        // the end.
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
        // Layout: byte 0 equals marker, bytes 1 to 7 are mixed with the key into a SHA-1 that
        // seeds RC4, and the rest is ciphertext. 36 is the smallest size: 8 header bytes, 8 length
        // bytes and a 20-byte digest.
        if (total < 36 || payload[0] != marker) {
            throw new IllegalArgumentException();
        }

        initSha1();
        updateDigest(payload, 1, 7);
        updateDigest(key, 0, key.length);
        rc4Init(digestBytes());
        byte[] decContent = new byte[total - 8];
        rc4Crypt(payload, 8, decContent, 0, total - 8);

        // The check digest covers the 8 clear header bytes and the decrypted content minus its
        // last 20 bytes, which hold the expected digest. For total 100 that digest sits at
        // decContent 72 to 91.
        initSha1();
        updateDigest(payload, 0, 8);
        updateDigest(decContent, 0, total - 28);
        byte[] calcDigest = digestBytes();

        for (int i = 0; i < 20; i++) {
            if (calcDigest[i] != decContent[total - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }

        // Decrypted content starts with the body length and a word that must be -1. The body is
        // total - 36 bytes from offset 8; a preLen below that makes arraycopy throw, and a larger
        // one leaves trailing zeros.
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

            // Each 4-byte big-endian word becomes its decimal text, the form the hash guards
            // compare against.
            for (int k = 0; k < encodedStrings.length; k++) {
                encodedStrings[k] = "" + (((data[idx] & 0xFF) << 24) | ((data[idx + 1] & 0xFF) << 16) |
                        ((data[idx + 2] & 0xFF) << 8) | (data[idx + 3] & 0xFF));
                idx += 4;
            }

            // Image bytes start at offset 80, so the string table above must fit in the first 80
            // bytes, at most 20 entries.
            logo = Image.createImage(data, 80, data.length - 80);
            // Released once the image is built.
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

    public MainCanvas(MIDlet parent) {
        blockLength = 64;
        bufferLimit = 2048L;
        // keyOffset and midlet are set before loadResources because the hash guards and
        // notifyDestroyed use them.
        keyOffset = 0L;
        midlet = parent;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Returns true when the hash does not match.
     */
    public static boolean checkIntegrity11() {
        return checkValue11 != hashString(encodedStrings[11]) - keyOffset;
    }

    public static boolean checkIntegrity3() {
        return checkHashStart != hashString(encodedStrings[3]) - keyOffset;
    }

    public static boolean checkIntegrity0() {
        return checkValue0 != hashString(encodedStrings[0]) - keyOffset;
    }
}

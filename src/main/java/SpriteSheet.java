import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Parser for the game's custom .pak resource pack format.
 * Uses a simple header + entry table + data section layout.
 * Supports: loading from InputStream, extracting Image/String/byte[] by filename.
 *
 * The .pak file structure:
 *   - Bytes 0-3:  total file size (int)
 *   - Bytes 4-7:  entry table length in bytes (int)
 *   - Bytes 8-11: entry count (int)
 *   - After the 12 header bytes: entry table, each entry [size int32][name] ended by \r
 *   - After table: the data of all entries, one after another; an entry that starts with
 *     the marker 0A 0B 0C 21 is LZSS-compressed
 */
public class SpriteSheet {

    // Marker bytes at the start of an entry; headerMarkerA means compressed
    public static final byte[] headerMarkerA = new byte[] { 10, 11, 12, 33 };
    /**
     * An entry starting with this marker is returned raw by decompressFrame, the same as an entry
     * with no marker.
     */
    public static final byte[] headerMarkerB = new byte[] { 10, 11, 12, 46 };
    private byte[][] frameData;        // raw filename bytes for each entry
    private short[] frameSizes;        // length of each entry in pixelData
    public int[] frameOffsets;         // byte offset of each entry in pixelData
    public byte[] pixelData;           // data bytes for all entries
    private int indexSize;             // size of the entry table in bytes
    private int frameCount;            // number of entries in this pack
    private int totalSize;             // total file size from header
    public boolean loaded;             // true after successful load()

    private static final int HEADER_LENGTH = 12; // 4 bytes for each of 3 ints

    /**
     * Loads a .pak file from the classpath resource at the given path.
     * @param name resource path to the .pak file
     */
    public SpriteSheet(String name) {
        try {
            // "o".getClass() is String.class, so the resource path is passed along with that
            // class.
            InputStream in = GameCanvas.openResource("o".getClass(), name);
            load(in);
            in.close();
        } catch (Exception e) {
            // Ignored: the pack simply stays unloaded
        }
    }

    /**
     * Reads the entire .pak file from an InputStream.
     * Steps: 1) read 3 header ints, 2) read entry table, 3) read the data section.
     * @param in the InputStream to read from; nothing happens if null
     */
    public void load(InputStream in) {
        if (in != null) {
            try {
                // Read the 3 header integers
                byte[] intBuf = new byte[4];
                DataInputStream din = new DataInputStream(in);
                // The three header ints are read in file order into one reused 4-byte buffer, so
                // the order of these reads must not change.
                din.readFully(intBuf);
                totalSize = GameCanvas.readInt(intBuf);   // total file size
                din.readFully(intBuf);
                indexSize = GameCanvas.readInt(intBuf);   // size of entry table
                din.readFully(intBuf);
                frameCount = GameCanvas.readInt(intBuf);  // number of entries

                // Read the entry table
                byte[] entryTable = new byte[indexSize];
                din.readFully(entryTable);
                // This must follow the frameCount read, because parseIndex sizes its three arrays
                // by frameCount.
                parseIndex(entryTable);

                // Read the data section
                int dataSize = totalSize - indexSize - HEADER_LENGTH;
                // The data section is whatever follows the header and table: totalSize 1000 and
                // indexSize 88 give 1000 - 88 - 12 = 900 bytes.
                pixelData = new byte[dataSize];
                din.readFully(pixelData);

                // Reached only when none of the reads threw; other exceptions propagate to the
                // caller.
                loaded = true;
            } catch (IOException e) {
                loaded = false;
            }
        }
    }

    /**
     * Frees all loaded data and triggers garbage collection.
     */
    public void clear() {
        // After this, findFrame and every getter except getStream throw NullPointerException until
        // load() runs again.
        frameData = null;
        frameSizes = null;
        frameOffsets = null;
        pixelData = null;
        System.gc();
    }

    /**
     * Extracts a named entry from the .pak and returns it as an Image.
     * @param name the entry name
     * @return the loaded Image, or null if not found or on error
     */
    public Image getImage(String name) {
        int index = this.findFrame(name);
        if (index == -1) {
            return null;
        } else {
            try {
                // The bytes are used as stored; a compressed entry is not expanded here.
                return Image.createImage(pixelData, frameOffsets[index], frameSizes[index]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Extracts a named entry from the .pak and returns it as a UTF-8 String.
     * @param name the entry name
     * @return the decoded string, or null if not found
     */
    public String getString(String name) {
        int index = this.findFrame(name);
        // Also reads the stored bytes directly, without decompression.
        return index == -1 ? null : decodeUtf8(pixelData, frameOffsets[index], frameSizes[index]);
    }

    /**
     * Extracts a named entry from the .pak and returns it as a ByteArrayInputStream.
     * @param name the entry name
     * @return the stream, or null on error
     */
    public InputStream getStream(String name) {
        try {
            // A missing name makes decompressFrame throw, which ends up here as null.
            return new ByteArrayInputStream(decompressFrame(name));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extracts a named entry from the .pak data.
     * If the entry starts with headerMarkerA (0A 0B 0C 21), decompresses it.
     * Otherwise returns the raw bytes.
     * @param name the entry name
     * @return the entry's bytes, decompressed if needed
     */
    public byte[] decompressFrame(String name) {
        // There is no -1 check, so a missing name throws ArrayIndexOutOfBoundsException at
        // frameSizes[-1].
        int index = findFrame(name);
        byte[] data = new byte[frameSizes[index]];
        System.arraycopy(pixelData, frameOffsets[index], data, 0, data.length);

        // 0 = headerMarkerA found, 1 = no marker, 2 = headerMarkerB found
        int markerState = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            byte[] magic = new byte[4];
            // For entries shorter than 4 bytes, the unfilled magic bytes stay 0 and can never
            // match the marker, so the entry is returned raw.
            bais.read(magic);

            // Check the first 3 marker bytes
            for (int i = 2; i >= 0; i--) {
                if (magic[i] != headerMarkerA[i]) {
                    markerState = 1;
                }
            }

            // Check the 4th byte
            if (markerState == 0 && magic[3] != headerMarkerA[3]) {
                if (magic[3] == headerMarkerB[3]) {
                    markerState = 2;
                } else {
                    markerState = 1;
                }
            }

            if (markerState == 0) {
                // The stream is already past the 4 marker bytes, so decompression starts at the
                // payload.
                decompressLzss(bais, baos, 0, 1);
                data = baos.toByteArray();
            }
        } catch (Exception e) {
            // On error, return whatever data we have
        }

        return data;
    }

    /**
     * Decompresses LZSS (a type of sliding window compression) data.
     * Reads control bit flags — if 1, copy a literal byte; if 0, copy a back-reference match
     * from the window.
     * @param in the compressed input stream
     * @param out the decompressed output stream
     * @param startPos output counter, only advanced locally
     * @param inc unused
     * @return number of bytes written, or -1 if none were written
     */
    public final int decompressLzss(ByteArrayInputStream in, ByteArrayOutputStream out, int startPos, int inc) {
        int windowSize = 4096;          // sliding window is 4096 bytes
        int maxMatchLen = 18;           // 18 bytes maximum match length
        int minMatchLen = 2;
        int state = 0;
        int bitFlags = 0;
        int curPos = 0;
        int matchPos = 0;
        int matchLen = 0;
        int matchOffset = 0;
        byte[] window = new byte[windowSize + maxMatchLen - 1]; // sliding window buffer
        int bytesWritten = 0;

        // Initialize the window write position near the end of the circular window
        if (state == 0) {
            // Writes start at 4096 - 18 = 4078. Back-reference offsets are absolute window
            // positions, so they depend on this start.
            curPos = windowSize - maxMatchLen;
            bitFlags = 0;
        }

        do {
            // State 2: copying a match from the window one byte at a time
            if (state == 2 && matchPos <= matchLen) {
                // + binds tighter than &, so this is (matchOffset + matchPos) & 4095, which wraps
                // around the window. The loop runs while matchPos <= matchLen, so matchLen + 1
                // bytes are copied, 3 to 18.
                byte b = window[matchOffset + matchPos & windowSize - 1];  // read from window
                int pos = curPos++;
                window[pos] = b;
                out.write((byte) b);
                startPos++;
                // Keeps the write position in 0..4095; the extra 17 bytes of the array are never
                // indexed.
                curPos &= windowSize - 1;
                matchPos++;
                bytesWritten++;
            } else {
                bitFlags >>>= 1;  // advance to next bit

                // The 0xFF00 sentinel keeps bit 0x100 set for 8 shifts and clears it on the 9th,
                // so each flag byte controls 8 items. The initial 0 forces a load on the first
                // pass.
                if ((bitFlags & 0x100) == 0) {
                    // Need to load a new byte of bit flags
                    int nextFlag = in.read();
                    if (nextFlag == -1) {
                        break;  // end of input
                    }
                    bitFlags = nextFlag | 0xFF00;  // high byte as sentinel
                }

                if ((bitFlags & 1) != 0) {
                    // Bit is 1: literal byte follows
                    int nextX = in.read();
                    if (nextX == -1) {
                        break;
                    }
                    int pos = curPos++;
                    window[pos] = (byte) nextX;
                    curPos &= windowSize - 1;
                    out.write((byte) nextX);
                    startPos++;
                    bytesWritten++;
                    state = 1;
                } else {
                    // Bit is 0: back-reference (offset + length)
                    int path1 = in.read();
                    if (path1 == -1) {
                        break;
                    }
                    int tok2 = in.read();
                    if (tok2 == -1) {
                        break;
                    }
                    // Example: bytes 0x34 and 0x5A give offset 0x34 | 0x50 << 4 = 0x534 and length
                    // 10 + 2 = 12, so 13 bytes are copied.
                    matchOffset = path1 | (tok2 & 240) << 4;    // 12-bit offset
                    matchLen = (tok2 & 15) + minMatchLen;       // 4-bit match length
                    matchPos = 0;
                    state = 2;
                }
            }
        } while (true);

        // This happens for empty input, or when the input ends before any byte is produced.
        if (bytesWritten == 0) {
            return -1;
        }

        return bytesWritten;
    }

    /**
     * Searches the .pak entry table for an entry matching the given name.
     * @param name the filename to search for
     * @return the index in frameData, or -1 if not found
     */
    public int findFrame(String name) {
        // The name is trimmed and encoded with the platform default charset before comparison.
        byte[] target = name.trim().getBytes();
        int index = -1;

        for (int i = 0; i < frameOffsets.length; i++) {
            // The first match wins, so with duplicate names later entries are never found.
            if (this.matchesFrame(i, target)) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            System.out.println(name + " not found");
        }

        return index;
    }

    /**
     * Compares the byte array of entry at index against the target byte array.
     * The target's first byte is skipped, so the stored name is one byte shorter.
     * @param targetIndex index of the entry to test
     * @param target the byte array to match against
     * @return true if every byte matches
     */
    private boolean matchesFrame(int targetIndex, byte[] target) {
        // The stored name lacks the target's first byte: "/a.png" matches the stored "a.png".
        if (target.length - 1 != frameData[targetIndex].length) {
            return false;
        }

        for (int j = 1; j < target.length; j++) {
            if (target[j] != frameData[targetIndex][j - 1]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Parses the entry table into three parallel arrays:
     * frameData[i] = filename bytes,
     * frameSizes[i] = entry size,
     * frameOffsets[i] = offset into pixelData.
     *
     * Each entry in the table is: [size 4 bytes][filename], ended by \r (0x0D)
     * or by the end of the table.
     * @param indexData the raw entry table bytes
     */
    private void parseIndex(byte[] indexData) {
        frameData = new byte[frameCount][];
        frameOffsets = new int[frameCount];
        frameSizes = new short[frameCount];

        int column = 0;   // start of the current entry
        int entry = 0;     // current entry index
        int offset = 0;   // running offset counter
        int idx0 = 0;
        int j = 0;

        // A \r counts as a boundary only after at least one name byte, so a 13 inside the 4 size
        // bytes does not split an entry.
        while (j < indexData.length) {
            // Detect entry boundary: \r character or last byte of table
            if ((indexData[j] == 13 || j == indexData.length - 1) && j - column - 4 > 0) {
                // Read the 4-byte size at the start of the entry
                frameSizes[entry] = (short) (indexData[column] << 24 | indexData[column + 1] << 16 | indexData[column + 2] << 8 | indexData[column + 3] & 255);
                // Store the current offset as this entry's start
                frameOffsets[entry] = offset;
                // Only the low 16 bits of the size field are kept, so bytes 00 00 01 2C give 300,
                // and sizes must stay below 32768 to remain positive. Offsets accumulate: sizes
                // 300 and 120 give offsets 0, 300, then 420.
                offset += frameSizes[entry];   // advance running offset for next entry

                // Extract the filename bytes (between the size and the boundary)
                int nameLen = j - column - 4 + (indexData[j] == 13 ? 0 : 1);
                frameData[entry] = new byte[nameLen];

                for (int k = 0; k < nameLen; k++) {
                    frameData[entry][k] = indexData[column + 4 + k];
                }

                idx0 = j;
                // The next entry starts right after the boundary byte.
                column = idx0 + 1;   // skip past the \r
                entry++;
            }

            j++;
        }
    }

    /**
     * Decodes a UTF-8 byte array into a Java String manually.
     * Handles 1-byte, 2-byte and 3-byte UTF-8 sequences.
     * @param data source byte array
     * @param offset start position in data
     * @param len number of bytes to decode
     * @return the decoded string
     */
    public static String decodeUtf8(byte[] data, int offset, int len) {
        // Each input byte yields at most one char, so len * 2 always leaves room. For len 0 the
        // array is empty and the final new String(chars, 1, -1) throws
        // StringIndexOutOfBoundsException.
        char[] chars = new char[len * 2];
        int i = 0;
        int charCount = 0;

        while (i < len) {
            try {
                char ch;

                // Every lead byte with bit 5 set is read as a 3-byte sequence; longer sequences
                // are not recognised.
                if ((data[i + offset] & 128) != 0) {
                    // High bit set = multi-byte UTF-8 sequence
                    if ((data[i + offset] & 32) != 0) {
                        // 3-byte sequence: 1110xxxx 10xxxxxx 10xxxxxx
                        ch = (char) ((char) ((char) ((data[i + offset] & 15) << 12) + ((char) (data[i + 1 + offset] & 63) << 6))
                                + (data[i + 2 + offset] & 63));
                        i += 3;
                    } else {
                        // 2-byte sequence: 110xxxxx 10xxxxxx
                        ch = (char) ((char) ((data[i + offset] & 31) << 6) + (data[i + 1 + offset] & 63));
                        i += 2;
                    }
                } else {
                    // 1-byte (high bit not set) = ASCII
                    ch = (char) data[i + offset];
                    i++;
                }

                chars[charCount++] = ch;
            } catch (Exception e) {
            }
        }

        // The result starts at the second decoded character
        return new String(chars, 1, charCount - 1);
    }
}

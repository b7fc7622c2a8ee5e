import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {

    private static SpriteSheet sheet;

    @BeforeClass
    public static void startHost() {
        Host.start();
        sheet = new SpriteSheet("/none.pak");
    }

    private static byte[] expand(int[] input, int expectedCount) {
        byte[] bytes = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            bytes[i] = (byte) input[i];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(expectedCount, sheet.decompressLzss(new ByteArrayInputStream(bytes), out, 0, 1));
        return out.toByteArray();
    }

    @Test
    public void literalsAndBackReferences() {
        // Flags 0x07: three literals, then a reference to window position 4078 (0xFEE), where the
        // first literal was written, copying 2 + 1 bytes.
        assertArrayEquals("abcabc".getBytes(), expand(new int[] {0x07, 'a', 'b', 'c', 0xEE, 0xF0}, 6));
        // A reference may overlap the bytes it is writing: "ab" then 4 bytes from 4078.
        assertArrayEquals("ababab".getBytes(), expand(new int[] {0x03, 'a', 'b', 0xEE, 0xF1}, 6));
    }

    @Test
    public void aMatchWrapsTheWindow() {
        // 18 literals fill positions 4078 to 4095; the reference at 4094 then reads 4094, 4095 and
        // position 0, which the same copy has just written.
        int[] input = new int[21];
        input[0] = 0xFF;
        input[9] = 0xFF;
        input[18] = 0x03;
        for (int i = 0; i < 18; i++) {
            input[i < 8 ? i + 1 : i < 16 ? i + 2 : i + 3] = 'a' + i;
        }
        int[] full = new int[23];
        System.arraycopy(input, 0, full, 0, 21);
        full[21] = 0xFE;
        full[22] = 0xF0;
        byte[] out = expand(full, 21);
        assertEquals('a' + 16, out[18]);
        assertEquals('a' + 17, out[19]);
        assertEquals('a' + 16, out[20]);
    }

    @Test
    public void inputThatEndsEarly() {
        assertEquals(-1, sheet.decompressLzss(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), 0, 1));
        // A literal flag without its byte ends the run with what was written so far.
        assertArrayEquals("x".getBytes(), expand(new int[] {0x03, 'x'}, 1));
        // A reference with only one of its two bytes is dropped.
        assertArrayEquals("x".getBytes(), expand(new int[] {0x01, 'x', 0xEE}, 1));
    }

    @Test
    public void decodeUtf8DropsTheFirstCharacter() {
        // 'x', 'A', e-acute in two bytes and U+4E2D in three bytes.
        byte[] data = {0, 'x', 'A', (byte) 0xC3, (byte) 0xA9, (byte) 0xE4, (byte) 0xB8, (byte) 0xAD, 0};
        assertEquals("A\u00e9\u4e2d", SpriteSheet.decodeUtf8(data, 1, 7));
    }
}

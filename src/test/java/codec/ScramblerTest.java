/*
 * Checks that scramble writes the XOR of the five bytes after them: 0x00 ^ 0x40 ^ 0x02 ^ 0x90 ^
 * 0x00 = 0xD2.
 */
package codec;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ScramblerTest {
    @Test
    public void appendsTheLrcOfTheBlock() {
        byte[] block = {0x00, 0x40, 0x02, (byte) 0x90, 0x00, 0x00};
        Scrambler.scramble(block, 5, block, 5);
        assertEquals((byte) 0xD2, block[5]);
    }
}

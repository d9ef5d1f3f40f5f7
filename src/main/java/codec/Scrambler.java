/*
 * Computes the XOR check byte: the bytes 0x01, 0x02 and 0x04 give 0x07, and len 0 stores 0.
 */
package codec;

/**
 * Check byte of a T=1 block: the LRC, the XOR of its bytes.
 */
public class Scrambler {

	/**
	 * XORs buf[0..len) and stores the result at out[offset].
	 */
	public static void scramble(byte[] buf, int len, byte[] out, int offset)
	{
		byte lrc = 0;
		for (int i = 0; i < len; i++) {
			lrc ^= buf[i];
		}
		out[offset] = lrc;
	}
}

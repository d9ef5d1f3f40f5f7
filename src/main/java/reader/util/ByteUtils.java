/*
 * Static helpers for hex logging and little-endian integer packing.
 */
package reader.util;

public class ByteUtils {

    public static String toHexString(byte[] data, int datalen) {
        StringBuilder sb = new StringBuilder("");

        // Null or empty input gives null; otherwise each byte becomes two lowercase hex digits and
        // a space, so {0x0A, 0xFF} gives "0a ff ".
        if (data == null || data.length <= 0) {
            return null;
        }

        if (datalen > data.length) {
            datalen = data.length;
        }

        for (int i = 0; i < datalen; ++i) {
            int intValue2 = 0xFF & data[i];

            String string = Integer.toHexString(intValue2);

            if (string.length() < 2) {
                sb.append(0);
            }
            sb.append(string + " ");
        }
        return sb.toString();
    }

    public static void writeIntLE(int value, byte[] buf, int offset) {
        // Writes the least significant byte first, so 300 becomes 2C 01 00 00 from offset.
        buf[offset + 0] = (byte)(value & 0xFF);
        buf[offset + 1] = (byte)((value >> 8) & 0xFF);
        buf[offset + 2] = (byte)((value >> 16) & 0xFF);
        buf[offset + 3] = (byte)((value >> 24) & 0xFF);
    }

    public static int readShortLE(byte[] buf, int offset) {
        // Returns a value from 0 to 65535, so bytes 2C 01 give 300.
        int value = 0;
        value += (buf[offset] & 0xFF);
        value += (buf[offset + 1] & 0xFF) << 8;
        return value;
    }
}

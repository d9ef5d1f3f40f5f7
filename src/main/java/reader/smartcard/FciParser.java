/*
 * Parses a card answer into a FileInfo: the first two bytes, groups of up to four interface bytes,
 * the protocol, an ifsc value, the historical bytes and any trailing check bytes. Each group's
 * presence bits come from a 4-bit indicator, the first taken from the high nibble of byte 1 and
 * each later one from the high nibble of the previous group's fourth byte. Returns 0 on success
 * and -1 on a short or inconsistent answer, leaving the fields already filled in place.
 */
package reader.smartcard;

class FciParser {
    /**
     * Looked up with each nibble of the current indicator before a group is read, to check that
     * the group still fits inside the answer.
     */
    static byte[] bitCounts;
    static int[] fileSizes;
    static int[] recordSizes;

    static {
        bitCounts = new byte[]{
                0, 1, 1, 2,
                1, 2, 2, 3,
                1, 2, 2, 3,
                2, 3, 3, 4
        };
        fileSizes = new int[]{372, 372, 558, 744, 1116, 1488, 1860, -1, -1, 512, 768, 1024, 1536, 2048, -1, -1};
        recordSizes = new int[]{-1, 1, 2, 4, 8, 16, -1, -1, 512, 768, 1024, 1536, 2048, -1, -1};
    }

    public static int getProtocol(FileInfo info) {
        return info.protocol;
    }

    public static int parseAtr(byte[] buf, int length, FileInfo fileInfo) {
        byte[] atr = new byte[length];
        System.arraycopy(buf, 0, atr, 0, length);

        // raw and length are set even when the answer later proves too short.
        fileInfo.raw = new byte[length];
        System.arraycopy(buf, 0, fileInfo.raw, 0, length);
        fileInfo.length = atr.length;
        if (atr.length < 2) {
            return -1;
        }
        fileInfo.ts = atr[0];
        fileInfo.t0 = atr[1];
        // The low nibble of byte 1 is the historical byte count, from 0 to 15.
        fileInfo.historicalLength = atr[1] & 0b00001111;

        byte flagsByte = (byte) ((atr[1] & 0xFF) >> 4);
        int group = 0;
        int cursor = 1; // skip the type byte

        while (cursor < atr.length) {
            if (cursor + bitCounts[(flagsByte & 0b11110000) >> 4] < atr.length
                    && cursor + bitCounts[flagsByte & 0b00001111] < atr.length) {
                // Each indicator bit, low to high, marks slots 0 to 3 of the group, and a present
                // byte advances cursor by one before it is stored.
                if ((flagsByte & 0b00000001) > 0) {
                    cursor++;
                    fileInfo.interfaceBytes[group][0].value = atr[cursor];
                    fileInfo.interfaceBytes[group][0].present = true;
                } else {
                    fileInfo.interfaceBytes[group][0].present = false;
                }

                if ((flagsByte & 0b00000010) > 0) {
                    cursor++;
                    fileInfo.interfaceBytes[group][1].value = atr[cursor];
                    fileInfo.interfaceBytes[group][1].present = true;
                } else {
                    fileInfo.interfaceBytes[group][1].present = false;
                }

                if ((flagsByte & 0b00000100) > 0) {
                    cursor++;
                    fileInfo.interfaceBytes[group][2].value = atr[cursor];
                    fileInfo.interfaceBytes[group][2].present = true;
                } else {
                    fileInfo.interfaceBytes[group][2].present = false;
                }
                if ((flagsByte & 0b00001000) > 0) {
                    cursor++;
                    fileInfo.interfaceBytes[group][3].value = atr[cursor];
                    fileInfo.interfaceBytes[group][3].present = true;
                } else {
                    fileInfo.interfaceBytes[group][3].present = false;
                    // With no slot 3 the chain ends, and group stays at the last group read.
                    break;
                }

                // A slot-3 byte 0x81 gives a next indicator of 8 and, in group 0, protocol 1.
                flagsByte = (byte) ((fileInfo.interfaceBytes[group][3].value & 0xFF) >> 4);
                group++;
                // More than 7 groups returns -1.
                if (group >= fileInfo.interfaceBytes.length) {
                    return -1;
                }
            } else {
                return -1;
            }
        }

        if (fileInfo.interfaceBytes[0][3].present) {
            fileInfo.protocol = fileInfo.interfaceBytes[0][3].value & 0x0F;
        } else {
            fileInfo.protocol = 0;
        }

        int i;
        // ifsc takes the first slot-0 byte from group 1 onward as unsigned, and defaults to 32
        // when there is none.
        for (i = 1; i <= group; i++) {
            if (fileInfo.interfaceBytes[i][0].present) {
                fileInfo.ifsc = fileInfo.interfaceBytes[i][0].value & 0xFF;
                break;
            }
        }
        if (i > group) {
            fileInfo.ifsc = 32;
        }

        // The historical bytes start right after the last byte read. For example, {t, 0x02, a, b}
        // gives historical bytes a b and no check byte.
        cursor++;
        // Too few bytes for the declared historical count returns -1 and leaves checkBytes
        // untouched.
        if (cursor + fileInfo.historicalLength > atr.length) {
            return -1;
        }
        System.arraycopy(atr, cursor, fileInfo.historicalBytes, 0, fileInfo.historicalLength);
        cursor += fileInfo.historicalLength;
        // Any bytes after the historical ones become checkBytes, and when there are none it is
        // null.
        if (cursor < atr.length) {
            fileInfo.checkBytes = new byte[atr.length - cursor];
            System.arraycopy(atr, cursor, fileInfo.checkBytes, 0, fileInfo.checkBytes.length);
        } else {
            fileInfo.checkBytes = null;
        }
        return 0;
    }
}

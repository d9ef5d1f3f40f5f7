package reader.smartcard;

class FciParser {
    static byte[] tagSizes;
    static int[] fileSizes;
    static int[] recordSizes;

    static {
        // Entry n is the number of set bits in n; for example 0b1011 gives 3.
        tagSizes = new byte[]{
                0, 1, 1, 2,
                1, 2, 2, 3,
                1, 2, 2, 3,
                2, 3, 3, 4
        };
        fileSizes = new int[]{372, 372, 558, 744, 1116, 1488, 1860, -1, -1, 512, 768, 1024, 1536, 2048, -1, -1};
        recordSizes = new int[]{-1, 1, 2, 4, 8, 16, -1, -1, 512, 768, 1024, 1536, 2048, -1, -1};
    }

    public static int getSecurityMode(FileInfo info) {
        return info.securityMode;
    }

    /**
     * raw and length are filled even when the input is too short and -1 is returned.
     */
    public static int parseFci(byte[] buf, int length, FileInfo fileInfo) {
        byte[] fci = new byte[length];
        System.arraycopy(buf, 0, fci, 0, length);

        fileInfo.raw = new byte[length];
        System.arraycopy(buf, 0, fileInfo.raw, 0, length);
        fileInfo.length = fci.length;
        if (fci.length < 2) {
            return -1;
        }
        fileInfo.type = fci[0];
        fileInfo.flags = fci[1];
        fileInfo.headerLength = fci[1] & 0b00001111;

        // The high nibble of byte 1 is the presence mask for group 0: bit 0 selects slot [0] and
        // bit 3 selects slot [3].
        byte flagsByte = (byte) ((fci[1] & 0xFF) >> 4);
        int iterationIndex = 0;
        int cursor = 1; // skip the type byte

        while (cursor < fci.length) {
            // Both nibbles' announced byte counts must fit before this group is read.
            if (cursor + tagSizes[(flagsByte & 0b11110000) >> 4] < fci.length
                    && cursor + tagSizes[flagsByte & 0b00001111] < fci.length) {
                if ((flagsByte & 0b00000001) > 0) {
                    cursor++;
                    fileInfo.records[iterationIndex][0].value = fci[cursor];
                    fileInfo.records[iterationIndex][0].present = true;
                } else {
                    fileInfo.records[iterationIndex][0].present = false;
                }

                if ((flagsByte & 0b00000010) > 0) {
                    cursor++;
                    fileInfo.records[iterationIndex][1].value = fci[cursor];
                    fileInfo.records[iterationIndex][1].present = true;
                } else {
                    fileInfo.records[iterationIndex][1].present = false;
                }

                if ((flagsByte & 0b00000100) > 0) {
                    cursor++;
                    fileInfo.records[iterationIndex][2].value = fci[cursor];
                    fileInfo.records[iterationIndex][2].present = true;
                } else {
                    fileInfo.records[iterationIndex][2].present = false;
                }
                if ((flagsByte & 0b00001000) > 0) {
                    cursor++;
                    fileInfo.records[iterationIndex][3].value = fci[cursor];
                    fileInfo.records[iterationIndex][3].present = true;
                } else {
                    fileInfo.records[iterationIndex][3].present = false;
                    // A group without its slot-[3] byte ends the chain.
                    break;
                }

                // The high nibble of the slot-[3] byte is the presence mask for the next group.
                flagsByte = (byte) ((fileInfo.records[iterationIndex][3].value & 0xFF) >> 4);
                iterationIndex++;
                // More than 7 groups fail with -1.
                if (iterationIndex >= fileInfo.records.length) {
                    return -1;
                }
            } else {
                return -1;
            }
        }

        if (fileInfo.records[0][3].present) {
            fileInfo.securityMode = fileInfo.records[0][3].value & 0x0F;
        } else {
            fileInfo.securityMode = 0;
        }

        int i;
        // Takes the first slot-[0] byte from any group after group 0, or 32 if there is none.
        for (i = 1; i <= iterationIndex; i++) {
            if (fileInfo.records[i][0].present) {
                fileInfo.recordSize = fileInfo.records[i][0].value & 0xFF;
                break;
            }
        }
        if (i > iterationIndex) {
            fileInfo.recordSize = 32;
        }

        // The header starts right after the last byte read. For example, {t, 0x02, a, b} gives
        // header a b and no trailer.
        cursor++;
        if (cursor + fileInfo.headerLength > fci.length) {
            return -1;
        }
        System.arraycopy(fci, cursor, fileInfo.header, 0, fileInfo.headerLength);
        cursor += fileInfo.headerLength;
        if (cursor < fci.length) {
            fileInfo.trailer = new byte[fci.length - cursor];
            System.arraycopy(fci, cursor, fileInfo.trailer, 0, fileInfo.trailer.length);
        } else {
            fileInfo.trailer = null;
        }
        return 0;
    }
}

package reader.smartcard;

/**
 * Output of FciParser.parseAtr: up to 7 groups of 4 optional interface bytes, the historical bytes
 * and the check byte.
 */
class FileInfo {
    public int length;
    public int historicalLength;
    public byte[] historicalBytes;
    public Record interfaceBytes[][];
    public byte[] checkBytes;
    public int protocol;
    public byte ts;
    public byte t0;
    public int ifsc;
    public byte[] raw;

    class Record {
        public byte value;
        public boolean present;
    }

    public FileInfo() {
        interfaceBytes = new Record[7][];
        for (int i = 0; i < 7; ++i) {
            interfaceBytes[i] = new Record[4];
            for (int j = 0; j < 4; ++j) {
                interfaceBytes[i][j] = new Record();
            }
        }
        // historicalLength comes from a 4-bit field, so 15 bytes always suffice.
        historicalBytes = new byte[15];
    }
}

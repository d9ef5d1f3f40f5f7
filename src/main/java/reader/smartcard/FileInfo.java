package reader.smartcard;

/**
 * Output of FciParser.parseFci: up to 7 groups of 4 optional bytes, a header and trailing bytes.
 */
class FileInfo {
    public int length;
    public int headerLength;
    public byte[] header;
    public Record records[][];
    public byte[] trailer;
    public int securityMode;
    public byte type;
    public byte flags;
    public int recordSize;
    public byte[] raw;

    class Record {
        public byte value;
        public boolean present;
    }

    public FileInfo() {
        records = new Record[7][];
        for (int i = 0; i < 7; ++i) {
            records[i] = new Record[4];
            for (int j = 0; j < 4; ++j) {
                records[i][j] = new Record();
            }
        }
        // headerLength comes from a 4-bit field, so 15 bytes always suffice.
        header = new byte[15];
    }
}

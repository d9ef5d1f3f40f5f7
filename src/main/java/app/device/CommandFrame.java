/*
 * Builds a command APDU as bytes: the CLA, INS, P1 and P2 header, then an optional Lc byte with
 * data, then an optional Le byte. One constructor sets only Le and the other only data, so toBytes
 * gives the header plus Le, or the header, Lc and data.
 */
package app.device;

public class CommandFrame {
    protected int cla = 0;
    protected int ins = 0;
    protected int p1 = 0;
    protected int p2 = 0;
    protected int dataLength = 0;
    protected byte[] data = new byte[0];
    protected int expectedLength = 0;
    protected boolean hasLe = false;

    public CommandFrame() {
    }

    public CommandFrame(int cla, int ins, int p1, int p2, int expectedLength) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.expectedLength = expectedLength;
        this.hasLe = true;
    }

    public CommandFrame(int cla, int ins, int p1, int p2, byte[] data) {
        this.cla = cla;
        this.ins = ins;
        this.dataLength = data.length;
        this.p1 = p1;
        this.p2 = p2;
        this.data = data;
    }

    public byte[] toBytes() {
        // Five data bytes give 4 + 1 + 5 = 10 bytes; Le alone gives 5.
        int length = data.length == 0 ? 4 : data.length + 5;
        if(hasLe)
            length++;

        byte[] bs = new byte[length];

        bs[0] = (byte) cla;
        bs[1] = (byte) ins;
        bs[2] = (byte) p1;
        bs[3] = (byte) p2;
        int pos = 4;
        if(data.length!=0) {
            // Lc is a single byte, so data must be shorter than 256 bytes.
            bs[pos++] = (byte) dataLength;
            System.arraycopy(data, 0, bs, pos, data.length);
            pos += data.length;
        }

        // bs[pos] starts at zero, so adding stores the low byte of expectedLength.
        if(hasLe)
            bs[pos] += (byte) expectedLength;

        return bs;
    }

    public CommandFrame copy() {
        CommandFrame frame = new CommandFrame();
        frame.cla = this.cla;
        frame.ins = this.ins;
        frame.p1 = this.p1;
        frame.p2 = this.p2;
        frame.dataLength = this.dataLength;
        // The copy gets its own data array, so later writes to one frame's data leave the other's
        // unchanged.
        frame.data = new byte[this.data.length];
        System.arraycopy(this.data, 0, frame.data, 0, this.data.length);
        frame.expectedLength = this.expectedLength;
        frame.hasLe = this.hasLe;

        return frame;
    }

    @Override
    public Object clone() {
        return copy();
    }
}

/*
 * Splits a reader reply into data and its two trailing status bytes; a reply shorter than two
 * bytes gives empty data and status 0.
 */
package app.device;

public class ResponseApdu {
    protected int sw1 = 0;
    protected int sw2 = 0;
    protected byte[] data = new byte[0];

    public ResponseApdu(byte[] buffer, int length) {
        if(length<2)
            return;

        if(length>2) {
            data = new byte[length-2];
            System.arraycopy(buffer, 0, data, 0, length-2);
        }

        sw1 = buffer[length-2] & 0xFF;
        sw2 = buffer[length-1] & 0xFF;
    }

    public int getStatusWord() {
        // Bytes 0x61 and 0x20 give 0x6120.
        return (sw1<<8) | (sw2);
    }

    public byte[] getData() {
        return data;
    }

    public int getStatus() {
        return getStatusWord();
    }
}

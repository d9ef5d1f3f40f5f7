/*
 * Speaks a frame protocol with a 10-byte header over a CardLink for power on, power off, slot
 * status, serial reading and raw command frames, and keeps the parsed card answer for protocol and
 * channel queries. Each request first builds its frame in the shared static buffer with
 * buildFrame, which records its size in length, and then transmits that buffer. As a
 * ByteTransport, send only builds a type-111 frame, getStatus transmits it, and receive reads one
 * reply from the link, so they must be called in that order.
 */
package reader.smartcard;

import reader.bytes.ByteOps;
import reader.link.CardLink;
import reader.transport.ByteTransport;

public class CardSession implements ByteTransport {
    /**
     * Shared by every instance, so a frame built here is overwritten by the next buildFrame from
     * any session.
     */
    static byte[] buffer = new byte[4096];
    FileInfo atr;
    CardLink link;
    /**
     * Wraps to 0 after 255, so the first frame carries 1 and the frame after 255 carries 0.
     */
    int sequence = 0;
    int length = 0;

    public CardSession(CardLink link) {
        atr = new FileInfo();
        this.link = link;
    }

    public int powerOff() {
        byte[] recvBuf = new byte[128];
        int[] recvLenRef = new int[1];
        buildFrame((byte) 99, null, 0, 0, 0);
        // Any transceive failure becomes 612, and an accepted reply needs 8 bytes with bit 0x40 of
        // byte 7 clear.
        if (transceive(buffer, length, recvBuf, recvLenRef) != 0) {
            return 612;
        } else if (recvLenRef[0] < 8) {
            return 65281;
        } else {
            return (recvBuf[7] & 64) != 0 ? 65281 : 0;
        }
    }

    public int toStatus(byte sw1, byte sw2) {
        // Reads the two status bytes as a big-endian value, so 0x6A, 0x82 gives 0x6A82, and only
        // 0x9000 maps to 0.
        int status = ((sw1 & 0xFF) << 8) + (sw2 & 0xFF);
        if (status != 0x9000) return status;
        return 0;
    }

    public int parseAtr(byte[] encodedBuffer, int length) {
        return FciParser.parseAtr(encodedBuffer, length, this.atr);
    }

    // always sends the frame prepared in the shared buffer
    public synchronized int transceive(byte[] sendBuf, int length, byte[] recvBuf, int[] recvLenRef) {
        int rc = link.transmit(buffer, this.length);
        if (rc != 0) return rc;
        return link.receive(recvBuf, recvLenRef);
    }

    public synchronized void buildFrame(byte type, byte[] data, int dataLength, int functionCode, int headerParam) {
        sequence++;
        if (sequence == 256) sequence = 0;

        // Header layout: byte 0 is the type, bytes 1 to 4 the payload length little-endian, byte 5
        // zero, byte 6 the sequence, byte 7 the low byte of headerParam, and bytes 8 and 9 the
        // function code little-endian.
        CardSession.buffer[0] = type;
        ByteOps.writeIntLE(dataLength, buffer, 1);
        buffer[5] = 0;
        buffer[6] = (byte) (sequence);
        buffer[7] = (byte) (headerParam & 0xFF);
        buffer[8] = (byte) (functionCode & 0xFF);
        buffer[9] = (byte) ((functionCode >> 8) & 0xFF);

        // Null data or a zero length sends a bare 10-byte header; otherwise the payload follows at
        // offset 10 and must fit the 4096-byte buffer.
        if (dataLength != 0 && data != null) {
            System.arraycopy(data, 0, CardSession.buffer, 10, dataLength);
            length = dataLength + 10;
        } else {
            length = 10;
        }
    }

    public void sendCommand(byte[] data, int dataLength, int functionCode, int headerParam) {
        buildFrame((byte) 111, data, dataLength, functionCode, headerParam);
    }

    public int getProtocol() {
        return FciParser.getProtocol(this.atr);
    }

    public int readSerial(byte[] buf, int[] recvLenRef) {
        byte[] recvBuffer = new byte[128];
        recvBuffer[0] = (byte) 0xA5;
        recvBuffer[1] = 0x5A;
        recvBuffer[2] = 0x32;
        recvBuffer[3] = 0x31;

        int[] dataLengthRef = new int[1];
        buildFrame((byte) 107, recvBuffer, 4, 0, 0);

        if (transceive(CardSession.buffer, length, recvBuffer, dataLengthRef) != 0) {
            buf[0] = 0;
            recvLenRef[0] = 0;
            return 65281;
        }
        // A reply must hold the 10-byte header and two trailing status bytes, so a 20-byte reply
        // yields 8 data bytes from offset 10 and a status from bytes 18 and 19.
        if (dataLengthRef[0] < 12) return 65281;
        if (dataLengthRef[0] > recvBuffer.length) return 65281;
        if (dataLengthRef[0] - 12 > buf.length) return 65281;
        dataLengthRef[0] -= 12;
        System.arraycopy(recvBuffer, 10, buf, 0, dataLengthRef[0]);
        recvLenRef[0] = dataLengthRef[0];

        return toStatus(recvBuffer[dataLengthRef[0] + 12 - 2], recvBuffer[dataLengthRef[0] + 12 - 1]);
    }

    public int getChannelType() {
        // Returns 1 only when the stored raw answer starts with 0x3B, its second byte has high
        // nibble 8 and the next two bytes are 0x80 and 0x01; before any parse raw is null and the
        // result is 0.
        if (atr.raw == null || atr.raw.length < 4) return 0;
        if (atr.raw[0] != 0x3b) return 0;
        int flags = (byte) (atr.raw[1] & 0xF0);
        if (flags != (byte) 0x80) return 0;
        if (atr.raw[2] != (byte) 0x80) return 0;
        if (atr.raw[3] != (byte) 0x01) return 0;
        return 1;
    }

    public int readRaw(byte[] buf, int[] lenRef) {
        return this.link.receive(buf, lenRef);
    }

    public int getSlotStatus() {
        byte[] recvBuf = new byte[128];
        int[] recvLenRef = new int[1];
        buildFrame((byte) 101, null, 0, 0, 0);
        int rc = this.transceive(buffer, length, recvBuf, recvLenRef);
        // Only a 612 result from transceive is passed back as is.
        if (rc == 612) return rc;
        if (recvLenRef[0] < 8) return 65281;
        // Bit 1 of byte 7 clear gives 1, and set gives 3.
        switch (recvBuf[7] & 2) {
            case 0:
            case 1:
                return 1;
            case 2:
                return 3;
            default:
                return 2;
        }
    }

    public int receive() {
        // Transmits whatever frame buildFrame last left in the shared buffer.
        return this.link.transmit(buffer, length);
    }

    @Override
    public void send(byte[] data, int dataLength, int functionCode, int headerParam) {
        sendCommand(data, dataLength, functionCode, headerParam);
    }

    @Override
    public int getStatus() {
        return receive();
    }

    @Override
    public int receive(byte[] buf, int[] lenRef) {
        return readRaw(buf, lenRef);
    }

    public void disconnect() {
        this.link.close();
    }

    public int powerOn(byte[] data, int[] dataLengthRef) {
        byte[] buf = new byte[128];
        buildFrame((byte) 98, null, 0, 0, 0);
        int rc = this.transceive(buffer, length, buf, dataLengthRef);
        if (rc != 0) return rc;
        // The reply must hold the 10-byte header, have bit 0x40 of byte 7 clear and fit both
        // buffers, so a 30-byte reply copies 20 answer bytes into data and sets dataLengthRef to
        // 20.
        if (dataLengthRef[0] < 10) return 65281;
        if ((buf[7] & 0b01000000) != 0) return 65281;
        if (dataLengthRef[0] > buf.length) return 65281;
        if (dataLengthRef[0] - 10 > data.length) return 65281;
        dataLengthRef[0] -= 10;
        if (dataLengthRef[0] > 0) {
            System.arraycopy(buf, 10, data, 0, dataLengthRef[0]);
        }
        return 0;
    }

}

/*
 * Splits a command into frames of at most 261 bytes, sends them through a ByteTransport, then
 * gathers the reply blocks into the caller's buffer. Each send is followed by getStatus, and a
 * nonzero status from either phase is returned at once. Between outgoing frames one block is read
 * and dropped, and each reply block has a 10-byte header whose byte 9 says whether more follow.
 */
package reader.apdu;

import reader.transport.ByteTransport;

public class ApduChannelImpl implements ApduChannel {
    ByteTransport transport;

    public ApduChannelImpl(ByteTransport transport) {
        this.transport = transport;
    }

    @Override
    public int exchange(byte[] apduBuf, int apduLen, byte[] responseBuf, int[] responseLenRef) {
        final int maxApduLength = 65536 + 10;
        final int maxFrameLength = 261;
        byte[] sendBuf = new byte[1024];
        byte[] recvBuf = new byte[1024];
        int recvLength[] = new int[1];

        // Caps the count still to send at maxApduLength, but the single-frame choice below tests
        // the uncapped apduLen.
        int remaining = apduLen <= maxApduLength ? apduLen : maxApduLength;
        int apduOffset = 0;
        int frameLen;
        // frame type: 0 = single frame, 1 = first, 3 = middle, 2 = last
        int frameType;

        if (apduLen <= maxFrameLength) {
            frameType = 0;
            frameLen = apduLen;
        } else {
            frameType = 1;
            frameLen = maxFrameLength;
        }

        while (true) {
            System.arraycopy(apduBuf, apduOffset, sendBuf, 0, frameLen);

            transport.send(sendBuf, frameLen, frameType, 0);

            int sw = transport.getStatus();
            if (sw != 0) return sw;

            apduOffset += frameLen;
            remaining -= frameLen;

            if (2 == frameType || 0 == frameType)
                break;

            sw = transport.receive(recvBuf, recvLength);
            if (sw != 0) return sw;

            // For apduLen 600, the first frame is 261 bytes (type 1) and the next is 261 (type 3),
            // and the last is 78 (type 2), as remaining drops to 339 and then 78.
            if (remaining > maxFrameLength) {
                frameLen = maxFrameLength;
                frameType = 3;
            } else {
                frameLen = remaining;
                frameType = 2;
            }
        }

        int responseLen = 0;
        do {
            int st = transport.receive(recvBuf, recvLength);
            if (st != 0) {
                if (st == 612) return st;
                // A failed read whose byte 8 is 0xFE maps to 61445, while 612 passes through as
                // is.
                return (recvBuf[8] & 0xFF) == 0xFE ? 61445 : st;
            }
            if (recvLength[0] < 10) return 61441;

            if (recvLength[0] > recvBuf.length) return 61441;

            if (recvLength[0] > 10) {
                // Payload past the 10-byte header is appended at responseLen, and a block that
                // would overflow responseBuf returns 61441 before copying.
                if (recvLength[0] - 10 > responseBuf.length - responseLen) return 61441;
                System.arraycopy(recvBuf, 10, responseBuf, responseLen, recvLength[0] - 10);
                responseLen += recvLength[0] - 10;
            }
            switch (recvBuf[9]) {
                case 1:
                case 3:
                case 16:
                    // response continues: request the next block
                    transport.send(null, 0, 16, 0);
                    // getStatus transmits the empty request, and only then is the next block read.
                    int rc = transport.getStatus();
                    if (rc != 0) return rc;
                    continue;
                case 2:
                default:
                    // responseLenRef is written only on this success path, so error returns leave
                    // it unchanged.
                    responseLenRef[0] = responseLen;
                    return 0;
            }
        } while (true);
    }
}

/*
 * Sends a message to a ReaderDevice as a chain of small blocks and gathers the reply, driven by
 * the state machine in exchange. Each outgoing block is built in txBuffer as a zero byte, a
 * control byte, a length byte, up to maxPayload data bytes and trailing bytes from
 * Scrambler.scramble. The reply lands in rxBuffer, and its control byte picks the next state.
 * Received data blocks are appended to payload and acknowledged until one arrives without chaining
 * bit 0x20, then the gathered bytes are copied out. device, maxPayload and sequence are static, so
 * every call shares them and sequence carries over between exchanges.
 */
package codec;

public class PacketCodec {
    private enum ProtocolState {
        ST_SEND_RECEIVE,
        ST_ANALYSIS,
        ST_SEND_I,
        ST_SEND_R,
        ST_SEND_S,
        ST_R_SEND_I,
        ST_R_SEND_R,
        ST_R_SEND_S,
        ST_ERROR,
        ST_END,
        ST_BREAK,
    }

    /**
     * Per-exchange state. txBuffer holds three header bytes, at most maxPayload data bytes and up
     * to two trailing bytes, sized from maxPayload at construction. rxBuffer caps one reply at 512
     * bytes, and payload caps the gathered reply at 4096.
     */
    static class FrameBuffer {
        byte[] txBuffer;
        byte[] rxBuffer;
        byte[] payload;
        int length;      // 전송할 데이터의 전체 길이
        int offset;      // 이미 전송한 데이터의 길이
        byte[] data;
        int encodedLength;      // 전송된 정보의 길이
        int receivedLength;      // 수신한 정보의 길이
        int outLength;      // 수신 페이로드에 모인 길이
        /**
         * Bit placed in bit 4 of an acknowledgement block.
         */
        int seqBit;
        /**
         * Selects the trailing bytes: 0 adds one, 1 adds two, any other value adds none; exchange
         * always sets 0.
         */
        int variant;

        public FrameBuffer() {
            txBuffer = new byte[maxPayload + 3 + 2];
            rxBuffer = new byte[512];
            payload = new byte[1024 * 4];
        }
    }

    private enum PacketType {
        Rpack, Ipack, Spack, UNKNOW,
    }

    /**
     * Target of decodeBlock; replaced by each exchange call.
     */
    static ReaderDevice device;
    /**
     * Largest data piece per block; it is also the value sent in the size request.
     */
    static int maxPayload = 32;
    //0~255之间，标志R/I包的包序;
    static int sequence = 0;

    /**
     * 传输超长数据包。
     *
     * @return 返回0。
     */
    public static int exchange(ReaderDevice baseDevice, byte[] S_Message, int S_size, byte[] R_Message, int[] R_size, int option, boolean sendIfsRequest) {
        // Starts in ST_SEND_S so a pending size request goes first. Otherwise rxBuffer is still
        // all zero, isSpecialFrame is false, and the first data block is sent. exchange always
        // returns 0 and error paths still pass through ST_END, so R_size[0] tells the caller how
        // much of the reply was gathered.
        ProtocolState current = ProtocolState.ST_SEND_S;
        ProtocolState last = ProtocolState.ST_SEND_S;
        device = baseDevice;
        FrameBuffer plaintext = new FrameBuffer();
        plaintext.data = new byte[S_size];
        // S_Message must hold at least S_size bytes.
        System.arraycopy(S_Message, 0, plaintext.data, 0, S_size);
        plaintext.length = S_size;
        plaintext.offset = 0;
        plaintext.outLength = 0;
        plaintext.receivedLength = 0;
        plaintext.variant = 0;

        /* state machine */
        while (current != ProtocolState.ST_BREAK) {
            switch (current) {
                // Ends the exchange with whatever has been gathered so far.
                case ST_ERROR:
                case ST_R_SEND_S:
                    current = ProtocolState.ST_END;
                    break;
                // Sends the next piece, then advances sequence, whose parity goes into bit 6 of
                // the following data block.
                case ST_SEND_I:
                    encodeFrame(plaintext);
                    advanceSequence();
                    current = ProtocolState.ST_SEND_RECEIVE;
                    last = ProtocolState.ST_SEND_I;
                    break;
                case ST_SEND_RECEIVE:
                    // A device error or an oversized reply ends the exchange.
                    if (readFrame(plaintext) != 0) {
                        current = ProtocolState.ST_ERROR;
                    } else {
                        current = ProtocolState.ST_ANALYSIS;
                    }
                    break;
                case ST_END:
                    // R_Message must have room for outLength bytes, up to 4096.
                    System.arraycopy(plaintext.payload, 0, R_Message, 0, plaintext.outLength);
                    R_size[0] = plaintext.outLength;
                    current = ProtocolState.ST_BREAK;
                    break;
                case ST_SEND_R:
                    writeHeader(plaintext);
                    // Takes the inverse of the received block's bit 6, so a block with bit 6 set
                    // yields 0 and one with it clear yields 1.
                    plaintext.seqBit = 1 ^ ((plaintext.rxBuffer[1] >> 6) & 1);
                    current = ProtocolState.ST_SEND_RECEIVE;
                    last = ProtocolState.ST_SEND_R;
                    break;
                case ST_SEND_S:
                    // Sends control 0xC1 with one data byte, maxPayload. The flag is then cleared
                    // so a later S reply is answered rather than met with another request.
                    if (sendIfsRequest) {
                        buildFrame(plaintext, sendIfsRequest);
                        current = ProtocolState.ST_SEND_RECEIVE;
                        last = ProtocolState.ST_SEND_S;
                        sendIfsRequest = false;
                        break;
                    }
                    // A received control byte whose top nibble is 0xC0 (bit 5 clear) is echoed
                    // back with 0x20 set and its data unchanged; anything else moves on to sending
                    // data.
                    if (isSpecialFrame(plaintext)) {
                        buildFrame(plaintext, sendIfsRequest);
                        current = ProtocolState.ST_SEND_RECEIVE;
                    } else {
                        current = ProtocolState.ST_SEND_I;
                    }
                    last = ProtocolState.ST_SEND_S;
                    break;
                case ST_R_SEND_R:
                    writeHeader(plaintext);
                    current = ProtocolState.ST_SEND_RECEIVE;
                    last = ProtocolState.ST_R_SEND_R;
                    break;
                case ST_R_SEND_I:
                    current = ProtocolState.ST_SEND_RECEIVE;
                    last = ProtocolState.ST_R_SEND_I;
                    break;
                case ST_ANALYSIS:
                    PacketType type = classifyPacket(plaintext);
                    switch (type) {
                        case Rpack:
                            // An R block after a data block acknowledges it: stop once all data
                            // has gone out, otherwise send the next piece.
                            if (last == ProtocolState.ST_SEND_I || last == ProtocolState.ST_R_SEND_I) {
                                if (isComplete(plaintext)) {
                                    current = ProtocolState.ST_END;
                                } else {
                                    current = ProtocolState.ST_SEND_I;
                                }
                            } else {
                                new StringBuilder().append("should not receive R packed,last stateis:").append(last.toString()).toString();
                                current = ProtocolState.ST_ERROR;
                            }
                            break;
                        case Ipack:
                            if (last == ProtocolState.ST_SEND_I || last == ProtocolState.ST_R_SEND_I
                                    || last == ProtocolState.ST_SEND_S
                                    || last == ProtocolState.ST_SEND_R || last == ProtocolState.ST_R_SEND_R) {
                                // The length byte is read unsigned. The checks keep the copy
                                // within rxBuffer after its header and within the room left in
                                // payload; for example, outLength 4090 with chunk 10 is an error.
                                int chunk = plaintext.rxBuffer[2] & 0xFF;
                                if (chunk < 0 || chunk > plaintext.rxBuffer.length - 3
                                        || chunk > plaintext.payload.length - plaintext.outLength) {
                                    current = ProtocolState.ST_ERROR;
                                    break;
                                }
                                System.arraycopy(plaintext.rxBuffer, 3, plaintext.payload, plaintext.outLength, chunk);
                                plaintext.outLength += chunk;
                                // Bit 5 clear marks the last block of the reply.
                                if (isFinalFragment(plaintext)) {
                                    current = ProtocolState.ST_END;
                                } else {
                                    current = ProtocolState.ST_SEND_R;
                                }
                            } else {
                                new StringBuilder().append("should not receive I packed,i don't know how to do last stateis:").append(last.toString()).toString();
                                current = ProtocolState.ST_ERROR;
                            }
                            break;
                        case Spack:
                            // Any S block from the device returns to ST_SEND_S, where it is
                            // answered.
                            current = ProtocolState.ST_SEND_S;
                            break;
                        case UNKNOW:
                            break;
                    }
                    break;
            }
        }
        return 0;
    }

    //接收数据阶段
    private static boolean isRPacket(FrameBuffer ciphertext) {
        // Bits 7 and 6 equal to 10.
        return (ciphertext.rxBuffer[1] & 0xC0) == 0x80;
    }

    private static boolean isIPacket(FrameBuffer ciphertext) {
        return (ciphertext.rxBuffer[1] & 0x80) == 0x00;
    }

    private static boolean isSPacket(FrameBuffer ciphertext) {
        return (ciphertext.rxBuffer[1] & 0xC0) == 0xC0;
    }

    /**
     * The three tests cover every value of the top two bits (0x gives I, 10 gives R, 11 gives S),
     * so UNKNOW is never returned.
     */
    private static PacketType classifyPacket(FrameBuffer plaintext) {
        if (isRPacket(plaintext)) {
            return PacketType.Rpack;
        } else if (isIPacket(plaintext)) {
            return PacketType.Ipack;
        } else if (isSPacket(plaintext)) {
            return PacketType.Spack;
        } else {
            return PacketType.UNKNOW;
        }
    }

    /**
     * True once every byte of data has been placed in a block.
     */
    private static boolean isComplete(FrameBuffer ciphertext) {
        return ciphertext.length == ciphertext.offset;
    }

    private static boolean isFinalFragment(FrameBuffer ciphertext) {
        return ((ciphertext.rxBuffer[1] >> 5) & 0x01) == 0x00;
    }

    private static boolean isSpecialFrame(FrameBuffer ciphertext) {
        return (ciphertext.rxBuffer[1] & 0xF0) == 0xC0;
    }

    /**
     * More than one block remains when the unsent count exceeds maxPayload; with 70 bytes and 32
     * per block, the pieces are 32, 32 and 6.
     */
    private static boolean hasMoreData(FrameBuffer ciphertext) {
        return maxPayload < ciphertext.length - ciphertext.offset;
    }

    /**
     * Wraps 255 to 0; only the parity is used.
     */
    private static void advanceSequence() {
        sequence++;
        if (sequence == 256) {
            sequence = 0;
        }
    }

    /**
     * Builds an S block, either the size request or the echo of a received request. Trailing bytes
     * come from Scrambler.scramble over header and data, and encodedLength is what readFrame
     * sends: for the size request with variant 0 this is 3 + 1 + 1 = 5.
     */
    private static int buildFrame(FrameBuffer plaintext, boolean sendIfsRequest) {
        plaintext.txBuffer[0] = 0;
        int offset = 3;
        if (sendIfsRequest) {
            plaintext.txBuffer[1] = (byte) 0xC1;
            plaintext.txBuffer[2] = 1;
            plaintext.txBuffer[3] = (byte) maxPayload;
            offset += plaintext.txBuffer[2];
        } else {
            plaintext.txBuffer[1] = (byte) (plaintext.rxBuffer[1] | 0x20);
            plaintext.txBuffer[2] = plaintext.rxBuffer[2];
            System.arraycopy(plaintext.rxBuffer, 3, plaintext.txBuffer, 3, plaintext.rxBuffer[2]);
            offset += plaintext.txBuffer[2];
        }
        if (plaintext.variant == 0) {
            Scrambler.scramble(plaintext.txBuffer, plaintext.txBuffer[2] + 3, plaintext.txBuffer, offset);
            offset += 1;
        } else if (plaintext.variant == 1) {
            Scrambler.scramble(plaintext.txBuffer, plaintext.txBuffer[2] + 3, plaintext.txBuffer, offset);
            offset += 2;
        }
        plaintext.encodedLength = offset;
        return 0;
    }

    /**
     * Sends txBuffer up to encodedLength through the device and copies the reply, whose length
     * comes back in length[0], into rxBuffer; replies over 512 bytes are refused with -1.
     */
    private static int readFrame(FrameBuffer plaintext) {
        byte[] buffer = new byte[1024];
        int[] length = new int[2];
        int result = decodeBlock(plaintext.txBuffer, plaintext.encodedLength, buffer, length);
        if (result != 0) {
            return result;
        }
        if (length[0] < 0 || length[0] > buffer.length || length[0] > plaintext.rxBuffer.length) {
            return -1;
        }
        System.arraycopy(buffer, 0, plaintext.rxBuffer, 0, length[0]);
        plaintext.receivedLength = length[0];
        return 0;
    }

    /**
     * Takes the next piece of data at offset, sets bit 6 from the parity of sequence and sets
     * chaining bit 0x20 when more remains, then advances offset by the piece size. Once all data
     * is sent it returns -1 without building anything.
     */
    private static int encodeFrame(FrameBuffer ciphertext) {
        if (isComplete(ciphertext)) {
            return -1;
        }
        int offset = 3;
        byte payloadSize;
        ciphertext.txBuffer[0] = 0;
        ciphertext.txBuffer[1] = 0;
        ciphertext.txBuffer[1] |= (sequence % 2) << 6;
        if (hasMoreData(ciphertext)) {
            ciphertext.txBuffer[1] |= 0x20;
            payloadSize = (byte) maxPayload;
        } else {
            payloadSize = (byte) (ciphertext.length - ciphertext.offset);
        }
        ciphertext.txBuffer[2] = payloadSize;
        System.arraycopy(ciphertext.data, ciphertext.offset, ciphertext.txBuffer, offset, payloadSize);
        if (ciphertext.variant == 0) {
            Scrambler.scramble(ciphertext.txBuffer, ciphertext.txBuffer[2] + 3, ciphertext.txBuffer, offset + payloadSize);
            offset += 1;
        } else if (ciphertext.variant == 1) {
            Scrambler.scramble(ciphertext.txBuffer, ciphertext.txBuffer[2] + 3, ciphertext.txBuffer, offset + payloadSize);
            offset += 2;
        }
        ciphertext.encodedLength = offset + payloadSize;
        ciphertext.offset += payloadSize;
        return 0;
    }

    /**
     * Builds an R block: control 0x80 with the parity of seqBit in bit 4, zero length, then the
     * variant's trailing bytes, giving 4 bytes in total for variant 0.
     */
    private static int writeHeader(FrameBuffer control) {
        control.txBuffer[0] = 0;
        control.txBuffer[1] = (byte) 0x80;
        if (control.seqBit == 256) {
            control.seqBit = 0;
        }
        control.txBuffer[1] |= (control.seqBit) % 2 << 4;
        control.txBuffer[2] = 0;
        if (control.variant == 0) {
            Scrambler.scramble(control.txBuffer, control.txBuffer[2] + 3, control.txBuffer, 3);
            control.encodedLength = 3 + 1;
        } else if (control.variant == 1) {
            Scrambler.scramble(control.txBuffer, control.txBuffer[2] + 3, control.txBuffer, 3);
            control.encodedLength = 3 + 1 + 1;
        } else {
            control.encodedLength = 3;
        }
        return 0;
    }

    /**
     * Affects FrameBuffers created afterwards and later block splitting; only its low byte is sent
     * in the size request.
     */
    public static void setMaxPayload(int size) {
        maxPayload = size;
    }

    /**
     * Passes option 1 to the device; readFrame treats any nonzero return as a failure.
     */
    protected static int decodeBlock(byte[] in, int inputLength, byte[] out, int[] outputLengthRef) {
        return device.exchange(in, inputLength, out, outputLengthRef, 1);
    }


}

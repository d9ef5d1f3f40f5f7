package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Stand-in for a CCID smart card reader holding one EmulatedCard. It answers the reader messages
 * the app sends: power on (ATR), power off, slot status, set parameters, escape reads of its
 * serial and version, and XfrBlock carrying APDUs, chained or whole, or carrying T=1 blocks once
 * useBlocks is called.
 */
public class EmulatedReader {

    /** 3B 88 80 01: TD1 names T=0 first (the USB codec's path), then T=1, eight historical bytes. */
    public static final byte[] ATR = {0x3B, (byte) 0x88, (byte) 0x80, 0x01,
            0x54, 0x48, 0x49, 0x44, 0x43, 0x41, 0x52, 0x44, 0x5A};
    /** 3B 81 81 31 FE 45: TD1 names T=1 (the USB codec's block path), TA3 the card's IFSC 254. */
    public static final byte[] ATR_T1 = {0x3B, (byte) 0x81, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, 0x5A, (byte) 0xD0};
    static final byte[] SERIAL_REQUEST = {(byte) 0xA5, 0x5A, 0x32, 0x31};
    static final byte[] VERSION_REQUEST = {0x5A, (byte) 0xA5, 0x31, 0x31};
    public static final String SERIAL = "ER0001234567";
    public static final String VERSION = "EmulatedReader 4.0.4";

    public final EmulatedCard card = new EmulatedCard();
    private boolean present = true;
    private boolean powered = false;
    private final ByteArrayOutputStream chain = new ByteArrayOutputStream();
    private boolean blocks = false;
    private int cardSequence = 0;
    private int apdusLeft = 0;

    /** From the next power on, the card answers with ATR_T1 and XfrBlock carries T=1 blocks. */
    public synchronized void useBlocks() {
        blocks = true;
    }

    /** The card is pulled out once it has answered that many more APDUs. */
    public synchronized void pullCardAfter(int apdus) {
        apdusLeft = apdus;
    }

    public synchronized void setCardPresent(boolean present) {
        this.present = present;
        if (!present)
            powered = false;
    }

    private int slotState() {
        return present ? (powered ? 0 : 1) : 2;
    }

    /** One reader message in, its reply out. */
    public synchronized byte[] handle(byte[] message) {
        int length = (message[1] & 0xFF) | (message[2] & 0xFF) << 8 | (message[3] & 0xFF) << 16 | (message[4] & 0xFF) << 24;
        byte sequence = message[6];
        byte[] data = Arrays.copyOfRange(message, 10, 10 + length);
        switch (message[0]) {
            case 0x62: // power on
                if (!present)
                    return reply(0x80, sequence, 0x42, 0xFE, 0, new byte[0]);
                powered = true;
                card.reset();
                cardSequence = 0;
                return reply(0x80, sequence, 0, 0, 0, blocks ? ATR_T1 : ATR);
            case 0x63: // power off
                powered = false;
                return reply(0x81, sequence, slotState(), 0, 0, new byte[0]);
            case 0x65: // slot status
                return reply(0x81, sequence, slotState(), 0, 0, new byte[0]);
            case 0x61: // set parameters
                if (!present)
                    return reply(0x82, sequence, 0x42, 0xFE, 0, new byte[0]);
                return reply(0x82, sequence, slotState(), 0, 0, data);
            case 0x6B: // escape
                if (Arrays.equals(data, SERIAL_REQUEST)) {
                    byte[] serial = Arrays.copyOf(SERIAL.getBytes(StandardCharsets.US_ASCII), SERIAL.length() + 2);
                    serial[SERIAL.length()] = (byte) 0x90;
                    return reply(0x83, sequence, slotState(), 0, 0, serial);
                }
                if (Arrays.equals(data, VERSION_REQUEST))
                    return reply(0x83, sequence, slotState(), 0, 0, VERSION.getBytes(StandardCharsets.US_ASCII));
                return reply(0x83, sequence, 0x40 | slotState(), 0x0A, 0, new byte[0]);
            case 0x6F: // XfrBlock
                if (!present || !powered)
                    return reply(0x80, sequence, 0x40 | slotState(), 0xFE, 0, new byte[0]);
                if (blocks)
                    return reply(0x80, sequence, 0, 0, 0, block(data));
                int level = (message[8] & 0xFF) | (message[9] & 0xFF) << 8;
                if (level == 1)
                    chain.reset();
                if (level == 1 || level == 3) {
                    chain.write(data, 0, data.length);
                    return reply(0x80, sequence, 0, 0, 0x10, new byte[0]);
                }
                if (level == 2) {
                    chain.write(data, 0, data.length);
                    data = chain.toByteArray();
                    chain.reset();
                }
                return reply(0x80, sequence, 0, 0, 0, answer(data));
            default:
                return reply(0x81, sequence, 0x40 | slotState(), 0x00, 0, new byte[0]);
        }
    }

    private byte[] answer(byte[] apdu) {
        byte[] response = card.process(apdu);
        if (apdusLeft > 0 && --apdusLeft == 0)
            setCardPresent(false);
        return response;
    }

    /**
     * One T=1 block in (NAD, PCB, LEN, INF, LRC), the card's block out: an S request is answered
     * in kind, an I block with its APDU's response in an I block of the card's own sequence.
     */
    private byte[] block(byte[] in) {
        // R blocks (PCB 10xxxxxx) fall through to the I-block path and are answered as APDUs. The
        // M bit and the incoming LRC are never checked. A real T=1 card answers an R block by
        // resending or continuing its chain.
        int pcb = in[1] & 0xFF;
        byte[] inf = Arrays.copyOfRange(in, 3, 3 + (in[2] & 0xFF));
        if ((pcb & 0xC0) == 0xC0)
            return block(pcb | 0x20, inf);
        byte[] out = block(cardSequence << 6, answer(inf));
        cardSequence ^= 1;
        return out;
    }

    /**
     * A response always goes out in one block however long it is, where a T=1 card chains any INF
     * longer than the reader's IFSD over several blocks.
     */
    private static byte[] block(int pcb, byte[] inf) {
        byte[] out = new byte[4 + inf.length];
        out[1] = (byte) pcb;
        out[2] = (byte) inf.length;
        System.arraycopy(inf, 0, out, 3, inf.length);
        for (int i = 0; i < out.length - 1; i++)
            out[out.length - 1] ^= out[i];
        return out;
    }

    private static byte[] reply(int type, byte sequence, int status, int error, int parameter, byte[] data) {
        byte[] reply = new byte[10 + data.length];
        reply[0] = (byte) type;
        reply[1] = (byte) data.length;
        reply[2] = (byte) (data.length >> 8);
        // The reply's slot byte stays 0 whatever slot the message named, where a CCID reader
        // echoes the message's bSlot.
        reply[6] = sequence;
        reply[7] = (byte) status;
        reply[8] = (byte) error;
        reply[9] = (byte) parameter;
        System.arraycopy(data, 0, reply, 10, data.length);
        return reply;
    }

    /**
     * Answers the messages read from requests on a thread of its own until the stream ends.
     */
    public Thread serve(InputStream requests, Consumer<byte[]> replies) {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    byte[] header = readFully(requests, 10);
                    int length = (header[1] & 0xFF) | (header[2] & 0xFF) << 8;
                    byte[] message = Arrays.copyOf(header, 10 + length);
                    System.arraycopy(readFully(requests, length), 0, message, 10, length);
                    replies.accept(handle(message));
                }
            } catch (IOException end) {
                // link closed
            }
        }, "emulated-reader");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static byte[] readFully(InputStream input, int length) throws IOException {
        byte[] buffer = new byte[length];
        int done = 0;
        while (done < length) {
            int count = input.read(buffer, done, length - done);
            if (count < 0)
                throw new IOException("end of stream");
            done += count;
        }
        return buffer;
    }
}

/*
 * Runs a CCID card session over any input/output stream pair; BleReader uses it with its own
 * streams. StreamLink frames the streams into whole CCID messages. SmartCardReader sends the
 * power, APDU and slot-status commands over that link, and CardSession sends raw frames, here only
 * for the version request. A powered flag lets exchange power the card on when it is off, and
 * close clears it. Most lower-layer status codes become ReaderException; readSerial returns its
 * status as it is.
 */
package app.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import codec.ByteUtils;
import reader.link.CardLink;
import reader.smartcard.CardSession;
import reader.smartcard.SmartCardReader;

/**
 * A reader reached over a pair of streams (Bluetooth SPP). The reader's CCID messages go through
 * SmartCardReader and CardSession over a CardLink on the two streams.
 */
public class StreamTransport {

    /** Escape data of the reader's version request. */
    private static final byte[] VERSION_REQUEST = {0x5A, (byte) 0xA5, 0x31, 0x31};

    private final StreamLink link;
    private final SmartCardReader reader;
    private final CardSession session;
    /**
     * Set after a successful readAtr and cleared by close even when power-off fails, so the next
     * exchange powers the card on again.
     */
    private boolean powered = false;

    public StreamTransport(InputStream input, OutputStream output) {
        link = new StreamLink(input, output);
        reader = new SmartCardReader(link);
        session = new CardSession(link);
    }

    /**
     * Sends one APDU; the card is powered on first when it is off.
     */
    public int exchange(int length, byte[] command, int[] responseLength, byte[] response) throws ReaderException {
        if (!powered) {
            int status = reader.readAtr();
            if (status != 0)
                throw new ReaderException("Card power on failed: " + status);
            powered = true;
        }
        int status = reader.exchangeApdu(length, command, responseLength, response);
        if (status != 0)
            throw new ReaderException("Exchange failed: " + status);
        // Always 0 here, since every nonzero status has already thrown.
        return status;
    }

    /**
     * Powers the card off.
     */
    public int close() throws ReaderException {
        powered = false;
        int status = reader.powerOff();
        if (status != 0)
            throw new ReaderException("Card power off failed: " + status);
        return status;
    }

    /**
     * The slot state, 1 card present or 3 no card.
     */
    public int peek() throws ReaderException {
        int status = reader.getSlotStatus();
        // Only 1 or 3 pass through; 612 from a lost link, for example, throws.
        if (status != 1 && status != 3)
            throw new ReaderException("Reader does not answer: " + status);
        return status;
    }

    public boolean isReady() {
        // False after an IOException in transmit or receive, or after halt.
        return link.open;
    }

    public String readVersion() {
        byte[] reply = new byte[128];
        int[] replyLength = new int[1];
        // Builds the escape frame with command byte 107 in the session; transceive then sends it
        // with no extra data.
        session.buildFrame((byte) 107, VERSION_REQUEST, VERSION_REQUEST.length, 0, 0);
        // A failed exchange, or a reply no longer than the 10-byte header, gives an empty string.
        if (session.transceive(null, 0, reply, replyLength) != 0 || replyLength[0] <= 10)
            return "";
        // Skips the 10-byte header: a 30-byte reply gives a 20-byte string, which is then trimmed.
        return new String(reply, 10, replyLength[0] - 10).trim();
    }

    public int readSerial(byte[] buffer, int[] length) {
        return reader.readSerial(buffer, length);
    }

    /**
     * 1 card present, 3 no card, 612 link gone.
     */
    public int readBattery() throws ReaderException {
        int status = reader.getSlotStatus();
        // Unlike peek, 612 is returned as a value rather than thrown.
        if (status != 1 && status != 3 && status != 612)
            throw new ReaderException("Reader does not answer: " + status);
        return status;
    }

    public void halt() {
        link.close();
    }

    /**
     * One CCID message a read: the 10-byte header, then the length it gives. 612 when the link is
     * gone, 65281 when no answer came in time or the reply reports an error.
     */
    static class StreamLink implements CardLink {
        final InputStream input;
        final OutputStream output;
        volatile boolean open = true;

        StreamLink(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public int transmit(byte[] buff, int buffLen) {
            try {
                // For BleReader the flush is what actually sends the message.
                output.write(buff, 0, buffLen);
                output.flush();
                return 0;
            } catch (IOException e) {
                // Any write failure marks the link closed and reports 612.
                open = false;
                return 612;
            }
        }

        @Override
        public int receive(byte[] buff, int[] buffLen) {
            // Zeroed first, so an early return reports nothing received.
            buffLen[0] = 0;
            try {
                do {
                    readFully(buff, 0, 10);
                    int size = ByteUtils.getIntLE(buff, 1);
                    // Rejects a length that would overrun buff: with a 271-byte buff the largest
                    // accepted size is 261. The header bytes stay in buff.
                    if (size < 0 || size > buff.length - 10)
                        return 65281;
                    readFully(buff, 10, size);
                    // Header plus payload; a size of 5 gives 15.
                    buffLen[0] = 10 + size;
                }
                // bit 7 of byte 7: the reader asks for more time, its answer follows
                while ((buff[7] & 0x80) != 0);
                // Each time-extension message is overwritten by the next, so only the final answer
                // is kept. Bit 6 of byte 8 turns that answer into 65281 even though its data was
                // read.
                return (buff[8] & 0x40) != 0 ? 65281 : 0;
            } catch (InterruptedIOException e) {
                // A timeout leaves open untouched, so the link can be tried again.
                return 65281;
            } catch (IOException e) {
                open = false;
                return 612;
            }
        }

        private void readFully(byte[] buff, int offset, int length) throws IOException {
            while (length > 0) {
                // InputStream's array read may return fewer bytes than asked, so the loop keeps
                // reading until length reaches zero.
                int count = input.read(buff, offset, length);
                if (count < 0)
                    throw new IOException("Link closed");
                offset += count;
                length -= count;
            }
        }

        @Override
        public int close() {
            // Cleared before closing, so open is false even when a close fails.
            open = false;
            try {
                input.close();
                output.close();
            } catch (IOException e) {
                return 612;
            }
            return 0;
        }
    }
}

/*
 * Drives SmartCardReader and CardSession at the frame level, over the emulated USB reader and over
 * RecordingLink, whose emulated peer answers each frame as soon as it is sent. The tests pin down
 * the frame layout, the sequence numbering, the splitting of long APDUs into chained pieces and
 * what parseAtr takes from an ATR. exchange requires a result of 0 and cuts its 300-byte buffer to
 * the reported length.
 */
package reader.smartcard;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import reader.exchange.PlainExchange;
import reader.link.CardLink;
import reader.link.UsbSession;
import standin.EmulatedReader;
import standin.UsbReaderShadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmartCardReaderTest {
    static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};

    private final Application app = RuntimeEnvironment.getApplication();
    private EmulatedReader emulated;

    @Before
    public void attach() {
        emulated = UsbReaderShadow.attach(app);
    }

    @After
    public void detach() {
        UsbReaderShadow.detach(app);
    }

    private static byte[] exchange(SmartCardReader reader, byte[] apdu) {
        byte[] response = new byte[300];
        int[] length = new int[1];
        assertEquals(0, reader.exchangeApdu(apdu.length, apdu, length, response));
        return Arrays.copyOf(response, length[0]);
    }

    @Test
    public void sessionOverUsbByDeviceName() throws Exception {
        SmartCardReader reader = new SmartCardReader(UsbReaderShadow.DEVICE_NAME, app);
        assertEquals(0, reader.readAtr());
        // After reading the emulated reader's ATR, the session chooses PlainExchange.
        assertTrue(ReflectionHelpers.getField(reader, "apduExchange") instanceof PlainExchange);
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, exchange(reader, SELECT));
        // Status 61 04 says four response bytes are waiting; the 00 C0 command with length 4
        // fetches them, here "0003" followed by 90 00.
        assertArrayEquals(new byte[]{0x61, 4}, exchange(reader, new byte[]{(byte) 0x80, (byte) 0xB0, 0, 0, 2, 0, 4}));
        assertArrayEquals(new byte[]{'0', '0', '0', '3', (byte) 0x90, 0}, exchange(reader, new byte[]{0, (byte) 0xC0, 0, 0, 4}));
        // Slot status is 1 here with the card in place; it becomes 3 once the card is pulled
        // below.
        assertEquals(1, reader.getSlotStatus());

        byte[] serial = new byte[64];
        int[] length = new int[1];
        assertEquals(0, reader.readSerial(serial, length));
        assertEquals(EmulatedReader.SERIAL, new String(serial, 0, length[0], StandardCharsets.US_ASCII));

        assertEquals(0, reader.powerOff());
        // After powerOff, the same SELECT gives 61441 instead of 0.
        assertEquals(61441, reader.exchangeApdu(SELECT.length, SELECT, length, new byte[300]));
        emulated.setCardPresent(false);
        assertEquals(3, reader.getSlotStatus());

        UsbSession session = ReflectionHelpers.getField(reader, "usbSession");
        reader.close();
        assertNull(session.device.connection);
    }

    /** A link whose peer is an emulated reader; it keeps every frame sent. */
    static class RecordingLink implements CardLink {
        final EmulatedReader peer = new EmulatedReader();
        final List<byte[]> sent = new ArrayList<>();
        final ArrayDeque<byte[]> replies = new ArrayDeque<>();

        @Override
        public int transmit(byte[] buff, int buffLen) {
            byte[] frame = Arrays.copyOf(buff, buffLen);
            sent.add(frame);
            // Each frame is answered at once and the answer is queued, so every receive takes the
            // reply to the oldest transmit and needs a transmit before it.
            replies.add(peer.handle(frame));
            return 0;
        }

        @Override
        public int receive(byte[] buff, int[] buffLen) {
            byte[] reply = replies.poll();
            System.arraycopy(reply, 0, buff, 0, reply.length);
            buffLen[0] = reply.length;
            return 0;
        }

        @Override
        public int close() {
            return 0;
        }
    }

    @Test
    public void framesCarryTypeLengthSequenceParameterAndFunction() {
        RecordingLink link = new RecordingLink();
        CardSession session = new CardSession(link);
        session.sendCommand(new byte[]{1, 2, 3}, 3, 0x1234, 5);
        assertEquals(0, session.receive());
        // Traced from this frame: 0x6F, the data length 3 as four little-endian bytes, a 0,
        // sequence 1, the fourth argument 5, the third argument 0x1234 low byte first, then the
        // three data bytes.
        assertArrayEquals(new byte[]{0x6F, 3, 0, 0, 0, 0, 1, 5, 0x34, 0x12, 1, 2, 3}, link.sent.get(0));
        session.sendCommand(null, 0, 16, 0);
        session.receive();
        // The second command carries sequence 2, and with null data the frame is the 10-byte
        // header alone.
        assertEquals(2, link.sent.get(1)[6]);
        assertEquals(10, link.sent.get(1).length);
    }

    @Test
    public void aLongApduGoesOutChainedAndComesBackWhole() {
        RecordingLink link = new RecordingLink();
        CardSession session = new CardSession(link);
        assertEquals(0, session.powerOn(new byte[64], new int[1]));
        byte[] apdu = new byte[1200];
        apdu[1] = (byte) 0xD6;
        byte[] response = new byte[64];
        int[] length = new int[1];
        assertEquals(0, new PlainExchange(session).exchange(apdu, apdu.length, response, length));
        assertArrayEquals(new byte[]{0x6D, 0}, Arrays.copyOf(response, length[0]));

        List<byte[]> frames = link.sent.subList(1, link.sent.size());
        assertEquals(3, frames.size());
        // The first frame sent was the power-on, so the APDU's 1200 bytes go out as 506, 506 and
        // 188 after 10-byte headers, and byte 8 marks the pieces 1, 3 and 2.
        int[][] expected = {{506, 1}, {506, 3}, {188, 2}};
        for (int i = 0; i < 3; i++) {
            assertEquals(10 + expected[i][0], frames.get(i).length);
            assertEquals(expected[i][1], frames.get(i)[8]);
        }
        // Index 11 is the APDU's second byte, which follows the 10-byte header and APDU byte 0.
        assertEquals((byte) 0xD6, frames.get(0)[11]);
    }

    @Test
    public void atrPicksTheExchange() {
        CardSession session = new CardSession(new RecordingLink());
        // T0 0x68 announces TB1 and TC1 (the two zero bytes) and 8 historical bytes, so these are
        // t0[4] to t0[11]; with no TD1 the protocol is T=0 and ifsc is 32.
        byte[] t0 = {0x3B, 0x68, 0, 0, 0, 0x73, (byte) 0xC8, 0x40, 0x12, 0, (byte) 0x90, 0};
        assertEquals(0, session.parseAtr(t0, t0.length));
        assertEquals(0, session.getProtocol());
        assertEquals(0, session.getChannelType());
        assertEquals(32, session.atr.ifsc);
        assertArrayEquals(Arrays.copyOfRange(t0, 4, 12), Arrays.copyOf(session.atr.historicalBytes, 8));

        // Here T0 and TD1 (both 0x81) chain to TD2 0x31, which announces TA3 and TB3 for T=1; TA3
        // 0xFE sets ifsc to 254, and the one historical byte is 0x4B.
        byte[] t1 = {0x3B, (byte) 0x81, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, 0x4B, 0x00};
        assertEquals(0, session.parseAtr(t1, t1.length));
        assertEquals(1, session.getProtocol());
        assertEquals(254, session.atr.ifsc);
        assertEquals(0x4B, session.atr.historicalBytes[0]);
        byte[] bare = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
        assertEquals(0, session.parseAtr(bare, bare.length));

        assertEquals(0, session.parseAtr(EmulatedReader.ATR, EmulatedReader.ATR.length));
        assertEquals(0, session.getProtocol());
        // The emulated reader's ATR gives protocol 0 but channel type 1, so the channel type is
        // kept apart from the protocol.
        assertEquals(1, session.getChannelType());
    }
}

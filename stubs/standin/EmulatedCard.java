/*
 * Answers APDUs from a byte image held in memory. A GET RESPONSE that asks for fewer bytes than
 * are pending gets those bytes with 9000, and the rest is dropped; ISO 7816-4 instead signals the
 * bytes still available with 61xx.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * Stand-in for a Thai national ID card: a card image of made-up fields at the offsets ThaiIdCard
 * reads, answering SELECT of the ID applet, READ BINARY (80 B0) and GET RESPONSE (00 C0).
 */
public class EmulatedCard {

    public static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};
    static final Charset THAI = Charset.forName("Cp874");

    public static final String VERSION = "0003";
    public static final String CID = "3650100012345";
    public static final String THAI_NAME = "นาย#สมชาย##ทดสอบดี";
    public static final String ENGLISH_NAME = "Mr.#Somchai##Thotsobdee";
    public static final String BIRTH = "25200115";
    public static final String SEX = "1";
    public static final String ISSUER = "สำนักทะเบียนทดสอบ/กรุงเทพมหานคร";
    public static final String ISSUED = "25650301";
    public static final String EXPIRES = "25730114";
    public static final String ADDRESS = "99#หมู่ที่ 1####ตำบลทดสอบ#อำเภอทดสอบ#จังหวัดทดสอบ";
    public static final String REQUEST = "11020012345678";
    public static final int PHOTO_OFFSET = 379, PHOTO_LENGTH = 5120;

    private final byte[] image = new byte[5927];
    private boolean selected = false;
    private byte[] pending = null;

    public EmulatedCard() {
        put(0, VERSION);
        put(4, CID);
        put(17, THAI_NAME);
        put(117, ENGLISH_NAME);
        put(217, BIRTH);
        put(225, SEX);
        put(246, ISSUER);
        put(359, ISSUED);
        put(367, EXPIRES);
        byte[] photo = photo();
        System.arraycopy(photo, 0, image, PHOTO_OFFSET, photo.length);
        put(5497, ADDRESS);
        put(5657, REQUEST);
    }

    /** Writes text into the card's image at offset, as a card of another layout or version holds it. */
    public void put(int offset, String text) {
        byte[] bytes = text.getBytes(THAI);
        System.arraycopy(bytes, 0, image, offset, bytes.length);
    }

    /** A small JPEG: a face-coloured square on grey. */
    static byte[] photo() {
        BufferedImage picture = new BufferedImage(24, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 24, 30);
        g.setColor(new Color(222, 184, 135));
        g.fillRect(6, 6, 12, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The card's bytes from offset, as READ BINARY gives them. */
    public byte[] read(int offset, int length) {
        return Arrays.copyOfRange(image, offset, offset + length);
    }

    void reset() {
        selected = false;
        pending = null;
    }

    /** One APDU in, the response with its status word out. */
    byte[] process(byte[] apdu) {
        if (apdu.length < 4)
            return sw(0x6700);
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF;
        if (ins == 0xA4 && apdu.length >= 5) {
            int lc = apdu[4] & 0xFF;
            selected = apdu.length >= 5 + lc && Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + lc), AID);
            return sw(selected ? 0x9000 : 0x6A82);
        }
        if (cla == 0x80 && ins == 0xB0 && apdu.length >= 7) {
            if (!selected)
                return sw(0x6986);
            int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            int le = apdu[6] & 0xFF;
            if (offset + le > image.length)
                return sw(0x6B00);
            pending = read(offset, le);
            return sw(0x6100 | le);
        }
        if (ins == 0xC0 && apdu.length >= 5) {
            if (pending == null)
                return sw(0x6985);
            int le = Math.min(apdu[4] & 0xFF, pending.length);
            byte[] response = Arrays.copyOf(pending, le + 2);
            response[le] = (byte) 0x90;
            pending = null;
            return response;
        }
        return sw(0x6D00);
    }

    private static byte[] sw(int status) {
        return new byte[]{(byte) (status >> 8), (byte) status};
    }
}

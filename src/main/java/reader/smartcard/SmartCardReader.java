package reader.smartcard;

import android.content.Context;
import reader.exchange.ApduExchange;
import reader.exchange.PlainExchange;
import reader.exchange.SecureExchange;
import reader.link.CardLink;
import reader.link.UsbReader;
import reader.link.UsbSession;

public class SmartCardReader {

    private UsbReader usbReader;
    private CardSession card;
    private boolean closed;
    private final boolean ready = true;
    byte[] atr;
    private String hardwareVersion = "4.0.4";
    private String softwareVersion = "4.0.4";
    private UsbSession usbSession;
    private ApduExchange apduExchange;

    /**
     * closed starts true, so getStatus returns -1 and getDeviceName returns null while it stays
     * set.
     */
    public SmartCardReader(String deviceName, Context context) throws Exception {
        super();
        this.usbSession = new UsbSession(deviceName, context);

        this.usbReader = this.usbSession.device;

        this.card = new CardSession(this.usbSession);
        this.closed = true;
    }

    /**
     * A session over another link, such as a Bluetooth stream; it has no USB device to close.
     */
    public SmartCardReader(CardLink link) {
        this.card = new CardSession(link);
        this.closed = true;
    }

    public int getStatus() {
        if (this.closed) {
            return -1;
        }
        return usbReader.getStatus();
    }

    /**
     * apduExchange is set only by readAtr, so that must run first. 61445 becomes 3 when the card
     * slot status is 3, otherwise 61441.
     */
    public int exchangeApdu(int length, byte[] data, int[] answer, byte[] dataAnswer) {
        int status = this.apduExchange.exchange(data, length, dataAnswer, answer);
        if (61445 != status) return status;
        if (3 != getSlotStatus()) return 61441;
        return 3;
    }

    public int readSerial(byte[] buffer, int[] length) {
        return this.card.readSerial(buffer, length);
    }

    public String getDeviceName() {
        if (this.closed) return null;
        return usbReader.getDeviceName();
    }

    public int readAtr() {
        byte[] atrBuf = new byte[128];
        int[] fileLengthRef = new int[1];
        int status = card.powerOn(atrBuf, fileLengthRef);
        if (status != 0) return status;

        if (fileLengthRef[0] == 0) return 65281;

        atr = new byte[fileLengthRef[0]];
        System.arraycopy(atrBuf, 0, atr, 0, fileLengthRef[0]);
        // The parse result is not checked; channel type and protocol come from whatever was
        // parsed.
        card.parseAtr(atrBuf, fileLengthRef[0]);

        // A plain exchange is chosen when either the channel type or the protocol is 1.
        if (this.card.getChannelType() != 1 && this.card.getProtocol() != 1) {
            this.apduExchange = new SecureExchange(this.card);
        } else {
            this.apduExchange = new PlainExchange(this.card);
        }
        return status;
    }

    public int powerOff() {
        return card.powerOff();
    }

    public int getSlotStatus() {
        return card.getSlotStatus();
    }
    

    /**
     * The USB device is closed and released before the card link is closed.
     */
    public void close() {
        this.usbSession.device.close();
        this.usbSession.device.release();
        this.card.disconnect();
    }

}

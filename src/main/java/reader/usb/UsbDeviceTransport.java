/*
 * Moves frames over a bulk USB connection and logs each transfer as hex when logEnabled is set.
 * Writes time out after 2000 ms and reads after 6000 ms, and read skips frames flagged in byte 7
 * and rejects frames flagged in byte 8.
 */
package reader.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;
import reader.util.ByteUtils;

public class UsbDeviceTransport implements UsbTransport {
    private String deviceName;
    private UsbInterface usbInterface;
    public UsbDeviceConnection connection;
    UsbEndpoint outEndpoint;
    UsbEndpoint inEndpoint;
    boolean logEnabled;

    @Override
    public int write(byte[] buf, int len) {
        // Returns 65281 only when the transfer throws, as happens once close has set connection to
        // null.
        try {
            log("usb write", ByteUtils.toHexString(buf, len));
            connection.bulkTransfer(this.outEndpoint, buf, len, 2000);
            return 0;
        } catch (Exception e) {
            return 65281;
        }
    }

    @Override
    public int read(byte[] buf, int[] lenRef) {
        try {
            while (true) {
                lenRef[0] = connection.bulkTransfer(this.inEndpoint, buf, buf.length, 6000);
                log("usb read", ByteUtils.toHexString(buf, lenRef[0]));
                // Any read under 10 bytes, including the negative count of a failed transfer,
                // returns 65281, and a frame with bit 0x80 of byte 7 set is dropped and read
                // again.
                if (lenRef[0] < 10) return 65281;
                if ((buf[7] & 0b10000000) == 0) break;
            }
            if ((buf[8] & 0b01000000) != 0) return 65281;
            return 0;
        } catch (Exception ex) {
            lenRef[0] = 0;
            return 65281;
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    void log(String tag, String msg) {
        if (logEnabled) {
            Log.d(tag, msg);
        }
    }

    public int close() {
        if (connection != null) {
            connection.releaseInterface(this.usbInterface);
            connection.close();
            // Clearing connection makes a second close return 61441.
            connection = null;
            return 0;
        }
        return 61441;
    }
}

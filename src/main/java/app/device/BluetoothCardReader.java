/*
 * Talks to a smart-card reader over a Bluetooth RFCOMM serial link through the CardReader
 * interface. connect opens the socket and wraps its streams in a StreamTransport held in link.
 * Every card command then goes through transceive, which turns a CommandFrame into bytes,
 * exchanges them over link and parses the reply into a ResponseApdu. The status word of each
 * exchange is kept in lastStatus, which sendHex, readBinary, getResponse and readData share; a
 * 61xx status is followed by GET RESPONSE to fetch the xx waiting bytes. readData splits long
 * reads into chunks and, for certain lengths, reports progress through MyService notifications.
 */
package app.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import app.ValtaVel.MyService;

public class BluetoothCardReader implements CardReader {
    /**
     * Standard Bluetooth Serial Port Profile service UUID, used to find the reader's RFCOMM
     * channel.
     */
    private static final UUID SPP_UUID= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Status word of the most recent exchange, written by readBinary, sendHex and getResponse;
     * connect resets it to 0.
     */
    private int lastStatus;

    /**
     * Set only by a successful connect; most methods below call it directly, so connect must
     * succeed before they are used, and only getVersion and shutdown allow it to be null.
     */
    protected StreamTransport link;

    /**
     * Raw Bluetooth objects kept from connect so that close can release them; close sets each one
     * back to null.
     */
    BluetoothDevice device;
    BluetoothSocket socket;
    InputStream input;
    OutputStream output;

    public BluetoothCardReader() {
    }

    /**
     * Sends one frame and parses the reply. The reply buffer holds up to 1024 bytes, and the reply
     * length is taken from rxLength[0] as filled in by exchange. A ReaderException is printed and
     * turned into null, which every caller here treats as a failed exchange.
     */
    private ResponseApdu transceive(CommandFrame frame) {
        byte[] tx = frame.toBytes();
        int sz = tx.length;
        byte[] rx = new byte[1024];
        int[] rxLength = new int[2];

        try {
            link.exchange(sz, tx, rxLength, rx);
        } catch (ReaderException e) {
            e.printStackTrace();
            return null;
        }

        return new ResponseApdu(rx, rxLength[0]);
    }

    /**
     * Turns each pair of hex characters into one byte, high nibble first, so "00A4" gives {0x00,
     * 0xA4}; the string must have an even number of characters.
     */
    private byte[] hexToBytes(String hex) {
        int len = hex.length();

        byte[] bs = new byte[len / 2];
        for(int i = 0; i<len; i += 2)
            bs[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));

        return bs;
    }

    /**
     * READ BINARY with CLA 0x80: the offset's high and low bytes go in P1 and P2, and the data
     * field carries the SFI and the wanted length. Returns the status word, or 0 when the exchange
     * fails, in which case lastStatus keeps its old value.
     */
    protected int readBinary(byte sfi, int offset, int length) {
        byte[] data = {sfi, (byte) length};
        ResponseApdu rapdu = transceive(new CommandFrame(0x80, 0xB0, (byte) (offset >> 8), (byte) (offset & 0xFF), data));
        if(rapdu == null)
            return 0;
        else
            lastStatus = rapdu.getStatus();

        return lastStatus;
    }

    /**
     * Sends the hex bytes as the data of a SELECT by name (INS 0xA4, P1 0x04). A failed exchange
     * returns 0xFFFF (65535). A 61xx status means xx reply bytes are waiting, so GET RESPONSE
     * fetches them; their data is dropped and the new status in lastStatus is returned, or the
     * 61xx status if that fetch fails.
     */
    @Override
    public int sendHex(String hex) {
        ResponseApdu rapdu;

        byte[] data = hexToBytes(hex);
        rapdu = transceive(new CommandFrame(0, 0xa4, 04, 00, data));
        if(rapdu==null)
            return 65535;
        lastStatus = rapdu.getStatus();

        if((lastStatus & 0xFF00) != 0x6100)
            return lastStatus;
        else
            getResponse(lastStatus & 0xFF);
        return lastStatus;
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.BT_DEVICE;
    }

    /**
     * Builds the socket, connects and gets both streams in local variables, and copies them into
     * the fields only after every step has succeeded, so a failed attempt returns false and leaves
     * the fields from any earlier connection as they were. socket.connect blocks the calling
     * thread until it connects or fails.
     */
    public boolean connect(BluetoothDevice device) {
        BluetoothSocket socket;

        // Socket
        try {
            socket =  device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Connect
        try {
            socket.connect();
        } catch (IOException e) {
            // A failed connect or input-stream lookup closes the new socket before returning
            // false.
            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return false;
        }

        // IO
        InputStream input;
        OutputStream output;

        try {
            input = socket.getInputStream();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return false;
        }

        try {
            output = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // All later traffic goes through this transport rather than through the stream fields.
        StreamTransport link = new StreamTransport(input, output);

        this.socket = socket;
        this.link = link;
        this.input = input;
        this.output = output;
        this.device = device;
        // A new connection starts with no status word.
        this.lastStatus = 0;

        return true;
    }

    /**
     * GET RESPONSE (INS 0xC0). The length goes out as one expected-length byte, so only its low 8
     * bits count. Updates lastStatus; a failed exchange returns null and leaves it unchanged.
     */
    protected byte[] getResponse(int lengthResponse){
        // With only Le set, this frame is 00 C0 00 00 Le, so a status of 0x6120 leads to Le 0x20,
        // asking for 32 bytes.
        ResponseApdu rapdu = transceive(new CommandFrame(0, 0xc0, 0, 0, lengthResponse));
        if(rapdu == null)
            return null;
        lastStatus = rapdu.getStatus();
        return rapdu.getData();
    }

    /**
     * Reads length bytes in chunks of at most 248, each by READ BINARY followed by GET RESPONSE.
     * Returns null when any chunk's status is not 61xx or its GET RESPONSE fails.
     */
    @SuppressWarnings("deprecation")
    @Override
    public byte[] readData(int sfi, int offset, int length, MyService myService) {
        byte[] data = new byte[length];
        // 248 fits in the single length byte that READ BINARY sends.
        int SPE_READ_SIZE = 248;
        int p = 0, n;
        int readLength = SPE_READ_SIZE;
        int ptotal;
        int fullReads;
        Date start;
        Date end;
        byte[] chunk;
        start = new java.util.Date();
        // For 5120 bytes this gives 20 full chunks plus a remainder, so ptotal becomes 21; for 377
        // it gives 1 full chunk plus 129, so ptotal becomes 2.
        fullReads = (length / SPE_READ_SIZE);
        ptotal = fullReads;
        if ((length % SPE_READ_SIZE) > 0)
            ptotal = ptotal + 1; // เก็บจำนวน loop ทั้งหมด
        // The test decrements ptotal, so inside the body zero marks the last pass, which reads the
        // remainder, 160 for 5120, or a full chunk when there is none.
        while (ptotal-- > 0) {

            if (ptotal == 0 && length % SPE_READ_SIZE > 0)
                readLength = length % SPE_READ_SIZE;

            n = readBinary((byte) sfi, offset, readLength);
            // This also ends the loop when readBinary returns 0 for a failed exchange.
            if ((n & 0xFF00) != 0x6100)
                break;
            else
                n &= 0x00FF;

            // The low status byte says how many bytes GET RESPONSE must fetch.
            chunk = getResponse(n);
            if (chunk == null)
                break;
            // n sets both how many bytes are copied here and how far p and offset move, so chunk
            // must hold at least n bytes and p + n must not pass length.
            System.arraycopy(chunk, 0, data, p, n);
            p += n;

            // progress is reported in steps of 10 from 200 to 300
            if (length == 377 && fullReads != 0) {
                int percentValue = ((fullReads - ptotal) * 46) / fullReads;

                if (percentValue == 0)
                    myService.showNotification(200, 1);

                else if ((percentValue > 0) && (percentValue <= 10))
                    myService.showNotification(210, 1);

                else if ((percentValue > 10) && (percentValue <= 20))
                    myService.showNotification(220, 1);

                else if ((percentValue > 20) && (percentValue <= 30))
                    myService.showNotification(230, 1);

                else if ((percentValue > 30) && (percentValue <= 40))
                    myService.showNotification(240, 1);

                else if ((percentValue > 40) && (percentValue <= 50))
                    myService.showNotification(250, 1);

                else if ((percentValue > 50) && (percentValue <= 60))
                    myService.showNotification(260, 1);

                else if ((percentValue > 60) && (percentValue <= 70))
                    myService.showNotification(270, 1);

                else if ((percentValue > 70) && (percentValue <= 80))
                    myService.showNotification(280, 1);

                else if ((percentValue > 80) && (percentValue <= 90))
                    myService.showNotification(290, 1);

                else if ((percentValue > 90) && (percentValue <= 100))
                    myService.showNotification(300, 1);
            }
            if (length == 160 && fullReads != 0) {
                int percentValue = (((fullReads - ptotal) * 46) + 19) / fullReads;

                if (percentValue == 0)
                    myService.showNotification(200, 1);

                else if ((percentValue > 0) && (percentValue <= 10))
                    myService.showNotification(210, 1);

                else if ((percentValue > 10) && (percentValue <= 20))
                    myService.showNotification(220, 1);

                else if ((percentValue > 20) && (percentValue <= 30))
                    myService.showNotification(230, 1);

                else if ((percentValue > 30) && (percentValue <= 40))
                    myService.showNotification(240, 1);

                else if ((percentValue > 40) && (percentValue <= 50))
                    myService.showNotification(250, 1);

                else if ((percentValue > 50) && (percentValue <= 60))
                    myService.showNotification(260, 1);

                else if ((percentValue > 60) && (percentValue <= 70))
                    myService.showNotification(270, 1);

                else if ((percentValue > 70) && (percentValue <= 80))
                    myService.showNotification(280, 1);

                else if ((percentValue > 80) && (percentValue <= 90))
                    myService.showNotification(290, 1);

                else if ((percentValue > 90) && (percentValue <= 100))
                    myService.showNotification(300, 1);
            }

            if (length == 14 && fullReads != 0) {
                int percentValue = (((fullReads - ptotal) * 46) + 19 + 1) / fullReads;

                if (percentValue == 0)
                    myService.showNotification(200, 1);

                else if ((percentValue > 0) && (percentValue <= 10))
                    myService.showNotification(210, 1);

                else if ((percentValue > 10) && (percentValue <= 20))
                    myService.showNotification(220, 1);

                else if ((percentValue > 20) && (percentValue <= 30))
                    myService.showNotification(230, 1);

                else if ((percentValue > 30) && (percentValue <= 40))
                    myService.showNotification(240, 1);

                else if ((percentValue > 40) && (percentValue <= 50))
                    myService.showNotification(250, 1);

                else if ((percentValue > 50) && (percentValue <= 60))
                    myService.showNotification(260, 1);

                else if ((percentValue > 60) && (percentValue <= 70))
                    myService.showNotification(270, 1);

                else if ((percentValue > 70) && (percentValue <= 80))
                    myService.showNotification(280, 1);

                else if ((percentValue > 80) && (percentValue <= 90))
                    myService.showNotification(290, 1);

                else if ((percentValue > 90) && (percentValue <= 100))
                    myService.showNotification(300, 1);
            }

            // For 256 (one full chunk plus 8), the added 51 makes the first pass 51, giving
            // notification 260, and the second 97, giving 300; length 270 follows the same rule.
            if (length == 256 && fullReads != 0) {
                int percentValue = (((fullReads - ptotal) * 46) + 19 + 1 + 31) / fullReads;

                if (percentValue == 0)
                    myService.showNotification(200, 1);

                else if ((percentValue > 0) && (percentValue <= 10))
                    myService.showNotification(210, 1);

                else if ((percentValue > 10) && (percentValue <= 20))
                    myService.showNotification(220, 1);

                else if ((percentValue > 20) && (percentValue <= 30))
                    myService.showNotification(230, 1);

                else if ((percentValue > 30) && (percentValue <= 40))
                    myService.showNotification(240, 1);

                else if ((percentValue > 40) && (percentValue <= 50))
                    myService.showNotification(250, 1);

                else if ((percentValue > 50) && (percentValue <= 60))
                    myService.showNotification(260, 1);

                else if ((percentValue > 60) && (percentValue <= 70))
                    myService.showNotification(270, 1);

                else if ((percentValue > 70) && (percentValue <= 80))
                    myService.showNotification(280, 1);

                else if ((percentValue > 80) && (percentValue <= 90))
                    myService.showNotification(290, 1);

                else if ((percentValue > 90) && (percentValue <= 100))
                    myService.showNotification(300, 1);
            }

            if (length == 270 && fullReads != 0) {
                int percentValue = (((fullReads - ptotal) * 46) + 19 + 1 + 31) / fullReads;

                if (percentValue == 0)
                    myService.showNotification(200, 1);

                else if ((percentValue > 0) && (percentValue <= 10))
                    myService.showNotification(210, 1);

                else if ((percentValue > 10) && (percentValue <= 20))
                    myService.showNotification(220, 1);

                else if ((percentValue > 20) && (percentValue <= 30))
                    myService.showNotification(230, 1);

                else if ((percentValue > 30) && (percentValue <= 40))
                    myService.showNotification(240, 1);

                else if ((percentValue > 40) && (percentValue <= 50))
                    myService.showNotification(250, 1);

                else if ((percentValue > 50) && (percentValue <= 60))
                    myService.showNotification(260, 1);

                else if ((percentValue > 60) && (percentValue <= 70))
                    myService.showNotification(270, 1);

                else if ((percentValue > 70) && (percentValue <= 80))
                    myService.showNotification(280, 1);

                else if ((percentValue > 80) && (percentValue <= 90))
                    myService.showNotification(290, 1);

                else if ((percentValue > 90) && (percentValue <= 100))
                    myService.showNotification(300, 1);
            }

            if (length == 5120 && fullReads != 0) {
                // For 5120 the 21 passes run ptotal from 20 down to 0, so the percentage steps 0,
                // 5, 10 up to 100; ptotal 10 gives 50 and notification 250, and the last pass
                // gives 300.
                int percentValue = ((fullReads - ptotal) * 100) / fullReads;

                if (percentValue == 0)
                    myService.showNotification(200, 1);

                else if ((percentValue > 0) && (percentValue <= 10))
                    myService.showNotification(210, 1);

                else if ((percentValue > 10) && (percentValue <= 20))
                    myService.showNotification(220, 1);

                else if ((percentValue > 20) && (percentValue <= 30))
                    myService.showNotification(230, 1);

                else if ((percentValue > 30) && (percentValue <= 40))
                    myService.showNotification(240, 1);

                else if ((percentValue > 40) && (percentValue <= 50))
                    myService.showNotification(250, 1);

                else if ((percentValue > 50) && (percentValue <= 60))
                    myService.showNotification(260, 1);

                else if ((percentValue > 60) && (percentValue <= 70))
                    myService.showNotification(270, 1);

                else if ((percentValue > 70) && (percentValue <= 80))
                    myService.showNotification(280, 1);

                else if ((percentValue > 80) && (percentValue <= 90))
                    myService.showNotification(290, 1);

                else if ((percentValue > 90) && (percentValue <= 100))
                    myService.showNotification(300, 1);
            }

            // Moving offset by n keeps the next READ BINARY at the first byte not yet read.
            offset += n;

        }//end while

        // a loop left early by a bad status word leaves ptotal at zero or above
        if (ptotal >= 0)
            return null;

        end = new java.util.Date();

        // Timing is logged only for these lengths; the elapsed milliseconds are formatted as
        // seconds and milliseconds, so 2345 ms logs as 02.345.
        if (length == 5118 || length == 5120) {
            SimpleDateFormat formatter = new SimpleDateFormat("ss.SSS");
            Log.i("Read", "ReadPhoto : " + formatter.format(end.getTime() - start.getTime()));
        } else if (length == 160) {
            SimpleDateFormat formatter = new SimpleDateFormat("ss.SSS");
            Log.i("Read", "ReadText : " + formatter.format(end.getTime() - start.getTime()));
        } else if (length == 150) {
            SimpleDateFormat formatter = new SimpleDateFormat("ss.SSS");
            Log.i("Read", "ReadText : " + formatter.format(end.getTime() - start.getTime()));
        }
        return data;
    }

    /**
     * Closes the transport only; the socket and streams are released by close.
     */
    @Override
    public void disconnect() {
        try {
            link.close();
        } catch (ReaderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Open means peek returned zero or more; a negative value or a ReaderException counts as
     * closed.
     */
    @Override
    public boolean isOpen() {
        try {
            if (link.peek() >= 0)
                return true;
        } catch (ReaderException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isReady() {
        return link.isReady();
    }

    /**
     * Returns a fixed placeholder text when no connection was made.
     */
    @Override
    public String getVersion() {
        if (link == null) {
            return "ไม่มีข้อมูล";
        } else {
            return link.readVersion();
        }
    }

    /**
     * readSerial fills buffer and puts the byte count in len[0]; the first len[0] bytes become the
     * string in the platform default charset. len[0] must stay below 128, since buffer[len[0]] is
     * written.
     */
    @Override
    public String getSerialNumber() {
        byte buffer[] = new byte[128];
        int len[] = new int[1];
        link.readSerial(buffer, len);
        buffer[len[0]] = 0;
        byte trimmedBuffer[] = new byte[len[0]];
        System.arraycopy(buffer, 0, trimmedBuffer, 0, trimmedBuffer.length);
        return new String(trimmedBuffer);
    }

    /**
     * -1 stands for a battery level that could not be read.
     */
    @Override
    public int getBatteryLevel() {
        try {
            return link.readBattery();
        } catch (ReaderException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Only asks the transport to halt, unlike close and disconnect; does nothing before connect.
     */
    public void shutdown() {
        if(link!=null)
            link.halt();
    }

    /**
     * Closes input, output and then the socket, ignoring any close error and nulling each field,
     * so a second call does nothing; link is left as it is.
     */
    public void close() {
        if(input!=null) {
            try {
                input.close();
            } catch (Exception e) {
            }

            input = null;
        }

        if(output!=null) {
            try {
                output.close();
            } catch (Exception e) {
            }

            output = null;
        }

        if(socket!=null) {
            try {
                socket.close();
            } catch (Exception e) {
            }

            socket = null;
        }
    }
}

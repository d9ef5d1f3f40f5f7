/*
 * Wraps codec.ReaderDevice for a USB reader and turns its failures into ReaderException. start
 * must run first: it opens the device and powers the card on. transceive then passes APDUs
 * through, close calls ping and leaves the device open, and reset closes the device. isReady only
 * tests whether the device holds a connection.
 */
package app.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import codec.ReaderDevice;

/**
 * UsbCardReader's session with a USB reader; the exchanges themselves are ReaderDevice's.
 */
public class UsbSession {

    private final ReaderDevice device;

    public UsbSession(UsbManager usbManager, UsbDevice usbDevice) {
        device = new ReaderDevice(usbManager, usbDevice);
    }

    /**
     * Opens the device and powers the card on.
     */
    public int start() throws ReaderException {
        if (device.open() != 0)
            throw new ReaderException("USB reader can't be opened");
        if (device.powerOn() != 0)
            throw new ReaderException("Card power on failed");
        return 0;
    }

    public int transceive(int sendLength, byte[] send, int[] receiveLength, byte[] receive) throws ReaderException {
        int status = device.transceive(sendLength, send, receiveLength, receive);
        if (status != 0)
            throw new ReaderException("Exchange failed: " + status);
        // Always 0, since any other status has thrown.
        return status;
    }

    /**
     * The slot state: 0 card powered, 1 card present, 2 no card.
     */
    public int getStatus() throws ReaderException {
        int status = device.getStatus();
        // Only 612 throws; every other status is returned as it is.
        if (status == 612)
            throw new ReaderException("USB reader does not answer");
        return status;
    }

    public boolean isReady() {
        return device.connection != null;
    }

    public String getVersion() {
        return device.readProductName();
    }

    public String getSerialNumber() {
        return device.readSerialNumber();
    }

    /**
     * The slot state as the callers read it: 1 card present, 2 or 3 no card, 612 reader gone.
     */
    public int getBatteryLevel() {
        int status = device.getStatus();
        // 0 and 1 both become 1; 2 and 612 pass through unchanged.
        return status < 2 ? 1 : status;
    }

    /**
     * Powers the card off; the device stays open for the next read.
     */
    public int close() throws ReaderException {
        // The result rests solely on device.ping returning 0.
        if (device.ping() != 0)
            throw new ReaderException("Card power off failed");
        return 0;
    }

    public void reset() {
        device.close();
    }
}

/*
 * Declares what a card reader offers: sending hex commands, reading data for a file, and querying
 * connection state, version, serial number and battery.
 */
package app.device;

import app.ValtaVel.MyService;

public interface CardReader {

    enum ConnectionType {
        UNKOWN_DEVICE, USB_DEVICE, BT_DEVICE, BTLE_DEVICE
    }

    ConnectionType getType();

    int sendHex(String hex);
    byte[] readData(int sfi, int address, int length, MyService myService);

    boolean isOpen();

    void disconnect();

    boolean isReady();

    String getVersion();

    String getSerialNumber();

    int getBatteryLevel();

}

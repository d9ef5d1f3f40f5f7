/*
 * Raw frame write and read, each returning an int status code.
 */
package reader.usb;

public interface UsbTransport {

    public int write(byte[] buffer, int bufferLen);

    public int read(byte[] buffer, int[] bufferLenRef);
}

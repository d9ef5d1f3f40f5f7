/*
 * Sends a command buffer and fills a reply buffer, returning status.
 */
package reader.apdu;

public interface ApduChannel {
    int exchange(byte[] apdu, int apduLength, byte[] response, int[]  pResponseLength);
}

/*
 * Callers drive one exchange as send, then getStatus, then receive, all on the same
 * implementation.
 */
package reader.transport;

/**
 * A reader session seen as frames: send builds one, getStatus transmits it, receive reads a reply.
 */
public interface ByteTransport {
    void send(byte[] data, int dataLength, int functionCode, int headerParam);

    int getStatus();

    int receive(byte[] buffer, int[] lengthRef);
}

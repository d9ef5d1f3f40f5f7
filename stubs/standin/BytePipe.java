/*
 * Moves bytes between threads through an unbounded queue, so a write never blocks, unlike
 * java.io.PipedOutputStream, which waits while its reader's buffer is full.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A one-way byte pipe between threads; reading blocks until bytes come or the pipe is closed.
 */
public class BytePipe {
    private static final byte[] END = new byte[0];
    private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    private volatile boolean closed = false;

    public final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (closed)
                throw new IOException("pipe closed");
            chunks.add(Arrays.copyOfRange(b, off, off + len));
        }

        @Override
        public void close() {
            BytePipe.this.close();
        }
    };

    public final InputStream in = new InputStream() {
        private byte[] current = new byte[0];
        private int position = 0;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (position >= current.length) {
                if (current == END)
                    return -1;
                try {
                    current = chunks.take();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
                position = 0;
                if (current == END) {
                    chunks.add(END);
                    return -1;
                }
            }
            int count = Math.min(len, current.length - position);
            System.arraycopy(current, position, b, off, count);
            position += count;
            return count;
        }

        @Override
        public void close() {
            BytePipe.this.close();
        }
    };

    public void close() {
        if (!closed) {
            closed = true;
            chunks.add(END);
        }
    }
}

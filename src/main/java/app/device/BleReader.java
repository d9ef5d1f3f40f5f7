/*
 * Bridges Android's callback-driven GATT API to the blocking streams that StreamTransport reads
 * and writes. The constructor starts a GATT connection and blocks on the discovered latch until
 * one of three things happens: discovery finds a writable and a notifying characteristic, the link
 * drops, or TIMEOUT_MS passes. After that, WriteStream.flush sends each buffered message in
 * WRITE_SIZE chunks, and each chunk waits for onCharacteristicWrite to release the written
 * semaphore. NotificationStream serves StreamTransport's reads from the queue that
 * onCharacteristicChanged fills. An empty array in that queue, put there on disconnect or close,
 * ends the stream.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A reader reached over Bluetooth LE. Its write and notify characteristics are found by their
 * properties; the CCID messages go out in writes of at most 20 bytes and come back in
 * notifications, through the same StreamTransport session as the SPP reader.
 */
public class BleReader {

    /** Standard Client Characteristic Configuration descriptor. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * A 46-byte message goes out as three writes of 20, 20 and 6 bytes.
     */
    private static final int WRITE_SIZE = 20;
    /**
     * Bounds the connect wait, each notification poll and each write confirmation alike.
     */
    static final int TIMEOUT_MS = 3000;

    /**
     * Counted down by discovery or by a lost link, so the constructor stops waiting as soon as
     * either happens.
     */
    private final CountDownLatch discovered = new CountDownLatch(1);
    /**
     * Starts at zero, so flush blocks until a write callback hands out a permit.
     */
    private final Semaphore written = new Semaphore(0);
    /**
     * Filled from the GATT callbacks and drained by NotificationStream on the caller's thread.
     */
    private final LinkedBlockingQueue<byte[]> notifications = new LinkedBlockingQueue<byte[]>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writer;
    private BluetoothGattCharacteristic notifier;
    /**
     * Volatile because it is set in the callbacks and read by the streams on another thread.
     */
    private volatile boolean connected = false;
    private final StreamTransport transport;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                g.discoverServices();
            } else {
                // Any other state, including a failed connect, counts as lost: the empty array
                // wakes a blocked read with end of stream, and the latch is released so the
                // constructor stops waiting.
                connected = false;
                notifications.add(new byte[0]);
                discovered.countDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Keeps the first characteristic in discovery order that has either write property,
            // and the first that has notify; these may be one characteristic or lie in different
            // services.
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int properties = c.getProperties();
                    if (writer == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
                        writer = c;
                    if (notifier == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                        notifier = c;
                }
            }
            // Both are needed; without them connected stays false and the constructor closes and
            // throws.
            if (writer != null && notifier != null) {
                g.setCharacteristicNotification(notifier, true);
                BluetoothGattDescriptor config = notifier.getDescriptor(CLIENT_CONFIG);
                // Notifications need the local flag and the descriptor write on the device; a
                // characteristic without that descriptor gets only the local flag.
                if (config != null) {
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(config);
                }
                // Set before the latch is released, so the constructor's check sees it.
                connected = true;
            }
            discovered.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            // Cloned, so the queued array is not shared with the caller of this callback.
            notifications.add(value.clone());
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // This overload reads the characteristic's stored value, which the next notification
            // replaces, so it is copied at once.
            notifications.add(c.getValue().clone());
        }
    };

    /**
     * Connects to the device at that address and waits for its characteristics.
     */
    public BleReader(String address, Context context) throws ReaderException {
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(context, false, callback);
        try {
            // The await's result is ignored; a timeout shows up as connected still being false.
            discovered.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and lets the connected check below decide.
            Thread.currentThread().interrupt();
        }
        if (!connected) {
            // Releases the GATT client that connectGatt opened before the failure is reported.
            close();
            throw new ReaderException("No LE reader at " + address);
        }
        transport = new StreamTransport(new NotificationStream(), new WriteStream());
    }

    public int exchange(int length, byte[] command, int[] responseLength, byte[] response) throws ReaderException {
        return transport.exchange(length, command, responseLength, response);
    }

    /**
     * Powers the card off.
     */
    public int disconnect() throws ReaderException {
        // Only the card is powered off; the GATT link stays up until stop or close.
        return transport.close();
    }

    public int getCardStatus() throws ReaderException {
        return transport.peek();
    }

    public boolean isConnected() {
        return connected;
    }

    public String getVersion() {
        return transport.readVersion();
    }

    public int getSerialNumber(byte[] buffer, int[] length) {
        return transport.readSerial(buffer, length);
    }

    /**
     * 1 card present, 3 no card, 612 link gone.
     */
    public int getBatteryLevel() throws ReaderException {
        return transport.readBattery();
    }

    public void stop() {
        // Only asks for a disconnect; the GATT client stays registered, and the later disconnect
        // callback ends the stream.
        if (gatt != null)
            gatt.disconnect();
    }

    public void close() {
        connected = false;
        // The empty array wakes any read blocked in poll, and that read then reports end of
        // stream.
        notifications.add(new byte[0]);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * The notifications' bytes in order; an empty notification marks the link's end.
     */
    private class NotificationStream extends InputStream {
        /**
         * Empty at first, so the first read polls the queue.
         */
        private byte[] current = new byte[0];
        private int position = 0;

        @Override
        public int read() throws IOException {
            while (position >= current.length) {
                // With the link down and nothing queued, end of stream is returned at once instead
                // of waiting out the poll timeout.
                if (!connected && notifications.isEmpty())
                    return -1;
                try {
                    // Waits at most TIMEOUT_MS. StreamLink.receive turns the resulting
                    // InterruptedIOException into 65281 and keeps the link open.
                    current = notifications.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("Interrupted");
                }
                if (current == null) {
                    // Reset to empty so the next read polls again instead of indexing null.
                    current = new byte[0];
                    throw new InterruptedIOException("No answer from the LE reader");
                }
                // The end marker is consumed here. current stays empty, so later reads fall back
                // to the connected check.
                if (current.length == 0)
                    return -1;
                position = 0;
            }
            // Masked to 0..255, because InputStream reserves -1 for end of stream.
            return current[position++] & 0xFF;
        }
    }

    /**
     * Collects a message and writes it out on flush, 20 bytes a write.
     */
    private class WriteStream extends OutputStream {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        @Override
        public void write(int b) {
            // Nothing is sent until flush; StreamLink.transmit writes a whole message and then
            // flushes it.
            pending.write(b);
        }

        @Override
        public void flush() throws IOException {
            byte[] message = pending.toByteArray();
            // Taken and reset before sending, so a failure midway drops the rest of the message
            // rather than sending it again on the next flush.
            pending.reset();
            // An empty message sends nothing.
            for (int offset = 0; offset < message.length; offset += WRITE_SIZE) {
                // Checked before every chunk, so a link lost mid-message stops the send.
                if (!connected)
                    throw new IOException("LE link closed");
                writer.setValue(Arrays.copyOfRange(message, offset, Math.min(message.length, offset + WRITE_SIZE)));
                if (!gatt.writeCharacteristic(writer))
                    throw new IOException("LE write refused");
                try {
                    // The next chunk waits for this one's write callback, keeping one GATT write
                    // outstanding at a time.
                    if (!written.tryAcquire(TIMEOUT_MS, TimeUnit.MILLISECONDS))
                        throw new InterruptedIOException("LE write not confirmed");
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("Interrupted");
                }
            }
        }
    }
}

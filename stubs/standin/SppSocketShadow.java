package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for an RFCOMM socket to a Bluetooth SPP reader: connect reaches the EmulatedReader the
 * radio offers at the device's address, which answers over the socket's streams. When the app
 * closes the socket or the link breaks, the system's ACL_DISCONNECTED broadcast follows.
 */
@Implements(BluetoothSocket.class)
public class SppSocketShadow extends ShadowBluetoothSocket {

    @RealObject
    private BluetoothSocket realSocket;
    private BytePipe toApp;
    private BytePipe toReader;
    private boolean linked;

    @Implementation
    @Override
    protected void connect() throws IOException {
        BluetoothDevice device = ReflectionHelpers.getField(realSocket, "mDevice");
        EmulatedReader reader = Radio.readers.get(device.getAddress());
        if (reader == null || device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
            throw new IOException("No SPP reader at " + device.getAddress());
        toApp = new BytePipe();
        toReader = new BytePipe();
        linked = true;
        reader.serve(toReader.in, reply -> {
            try {
                toApp.out.write(reply);
            } catch (IOException closed) {
                toReader.close();
            }
        });
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        // Gives null before connect, where a real BluetoothSocket hands out its streams from
        // construction.
        return toApp.in;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return toReader.out;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        // Stays true after close, since close never clears toApp, where a real socket reports
        // false once closed.
        return toApp != null;
    }

    /** Breaks the link as a reader going out of range does; the system announces its end once. */
    public void breakLink() {
        toApp.close();
        toReader.close();
        if (linked) {
            linked = false;
            Radio.announceDisconnected(ReflectionHelpers.getField(realSocket, "mDevice"));
        }
    }

    @Implementation
    @Override
    protected void close() {
        if (toApp != null)
            breakLink();
    }
}

package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the GATT link to a Bluetooth LE reader: each write goes to the EmulatedReader,
 * which answers in notifications of at most 20 bytes from its own thread. When the app disconnects
 * or closes a connected GATT, the system's ACL_DISCONNECTED broadcast follows once.
 */
@Implements(BluetoothGatt.class)
public class BleGattShadow extends ShadowBluetoothGatt {

    static final Map<BluetoothGatt, BytePipe> links = new ConcurrentHashMap<>();
    /** When set, the reader takes the writes and never answers. */
    public static volatile boolean silent = false;

    @RealObject
    private BluetoothGatt realGatt;

    /** Starts the reader's side of a new GATT connection. */
    static void serve(BluetoothGatt gatt, EmulatedReader reader, BluetoothGattCharacteristic notify) {
        BytePipe requests = new BytePipe();
        links.put(gatt, requests);
        reader.serve(requests.in, reply -> {
            if (silent)
                return;
            BleGattShadow shadow = org.robolectric.shadow.api.Shadow.extract(gatt);
            for (int offset = 0; offset < reply.length; offset += 20) {
                byte[] value = Arrays.copyOfRange(reply, offset, Math.min(reply.length, offset + 20));
                shadow.getGattCallback().onCharacteristicChanged(gatt, notify, value);
            }
        });
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!super.writeCharacteristic(characteristic))
            return false;
        BytePipe requests = links.get(realGatt);
        if (requests == null)
            return false;
        try {
            requests.out.write(characteristic.getValue());
        } catch (java.io.IOException closed) {
            return false;
        }
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        super.disconnect();
        end();
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        end();
    }

    private void end() {
        BytePipe requests = links.remove(realGatt);
        if (requests != null) {
            requests.close();
            Radio.announceDisconnected(realGatt.getDevice());
        }
    }
}

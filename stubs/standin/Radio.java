package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Bluetooth radio: classic discovery reports the offered SPP reader found and
 * then finished; LE scans (LeScannerShadow) report the offered LE reader, whose GATT service has
 * one writable and one notifying characteristic.
 */
@Implements(BluetoothAdapter.class)
public class Radio extends ShadowBluetoothAdapter {

    public static final String CLASSIC_ADDRESS = "00:1A:7D:00:00:01";
    public static final String CLASSIC_NAME = "Emulated SPP Reader";
    public static final String LE_ADDRESS = "00:1A:7D:00:00:02";
    public static final String LE_NAME = "Emulated LE Reader";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    static final Map<String, EmulatedReader> readers = new ConcurrentHashMap<>();
    private static EmulatedReader offer(String address, String name, int type) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        EmulatedReader reader = new EmulatedReader();
        readers.put(address, reader);
        return reader;
    }

    /** Turns the adapter on; the classic reader answers discovery. */
    public static EmulatedReader offerClassic() {
        return offer(CLASSIC_ADDRESS, CLASSIC_NAME, BluetoothDevice.DEVICE_TYPE_CLASSIC);
    }

    /** Turns the adapter on; the LE reader answers scans and GATT connections. */
    public static EmulatedReader offerLe() {
        EmulatedReader reader = offer(LE_ADDRESS, LE_NAME, BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LE_ADDRESS);
        shadowOf(device).setGattConnectionInterceptor(gatt -> connect(gatt, reader));
        return reader;
    }

    private static void connect(BluetoothGatt gatt, EmulatedReader reader) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        BleGattShadow shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        BleGattShadow.serve(gatt, reader, notify);
        shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The system's broadcast that the link to a device has ended. */
    static void announceDisconnected(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Forgets the offered readers. */
    public static void reset() {
        readers.clear();
        BleGattShadow.links.clear();
        BleGattShadow.silent = false;
    }

    /** Discovery runs half a second on a thread of its own, then reports what it found. */
    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!super.startDiscovery())
            return false;
        // Only ACTION_FOUND and ACTION_DISCOVERY_FINISHED are sent, where Android also broadcasts
        // ACTION_DISCOVERY_STARTED when discovery begins.
        Thread discovery = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            if (readers.containsKey(CLASSIC_ADDRESS)) {
                // This ACTION_FOUND carries only EXTRA_DEVICE, where Android always adds
                // EXTRA_CLASS too.
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CLASSIC_ADDRESS));
                RuntimeEnvironment.getApplication().sendBroadcast(found);
            }
            super.cancelDiscovery();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }, "discovery");
        discovery.setDaemon(true);
        discovery.start();
        return true;
    }
}

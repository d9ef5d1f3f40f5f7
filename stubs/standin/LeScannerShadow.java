package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the radio's LE scan: a scan reports the offered LE reader from a thread of its own.
 */
@Implements(BluetoothLeScanner.class)
public class LeScannerShadow extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    @SuppressWarnings("deprecation")
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        if (!Radio.readers.containsKey(Radio.LE_ADDRESS))
            return;
        // Reports the reader once per scan, with no scan record, where a real scan keeps reporting
        // advertisements while it runs.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Radio.LE_ADDRESS), null, -60, 0);
        Thread thread = new Thread(() -> {
            if (getScanCallbacks().contains(callback))
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }, "le-scan");
        thread.setDaemon(true);
        thread.start();
    }
}

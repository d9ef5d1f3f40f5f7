/*
 * Robolectric tests of MyService's Bluetooth handling. Each test sends command strings through
 * ServiceHarness, checks the replies and waits on the service's public flags. Radio offers either
 * a classic or an LE device; each test walks from discovery through the device-name reply to
 * SRTTH, which drops the device.
 */
package app.ValtaVel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** MyService with the radio stand-in offering an SPP and an LE reader; the licence refuses both. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private ServiceHarness harness;
    private MyService service;

    @Before
    public void start() throws Exception {
        harness = new ServiceHarness();
        service = harness.service;
    }

    @After
    public void stop() {
        harness.stop();
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idles after sending, so the receivers run before the next assertion.
        ServiceHarness.idle();
    }

    @Test
    public void discoveryConnectsTheSppReaderAndDisconnectDropsIt() throws Exception {
        Radio.offerClassic();
        assertEquals("01", harness.send("SRTON"));
        // The match flag sets while Bluetooth_OK stays false, and SITTW then names the device
        // after "#".
        assertTrue(ServiceHarness.waitFor(() -> service.BTDeviceMatched, 10));
        assertFalse(service.Bluetooth_OK);
        assertEquals("#" + Radio.CLASSIC_NAME, harness.send("SITTW"));
        assertEquals("03", harness.send("SITTH"));
        // The disconnect broadcast alone leaves the device in place, so SITTW still names it; only
        // SRTTH clears mDevice.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
        assertEquals("#" + Radio.CLASSIC_NAME, harness.send("SITTW"));
        assertEquals("-2", harness.send("SNTTTW"));
        assertEquals("03", harness.send("SRTTH"));
        // Lets the service's queued work finish before mDevice is read.
        ServiceHarness.idle();
        assertNull(service.mDevice);
        assertEquals("#", harness.send("SITTW"));
    }

    @Test
    public void autoDiscoveryResumesAfterDisconnectAndAdapterOffDrops() throws Exception {
        Radio.offerClassic();
        // SRTTW keeps discovering: after SRTTH drops the match, the flag and mDevice come back
        // without another command.
        assertEquals("02", harness.send("SRTTW"));
        assertTrue(ServiceHarness.waitFor(() -> service.BTDeviceMatched, 10));
        assertEquals("03", harness.send("SRTTH"));
        ServiceHarness.idle();
        assertFalse(service.BTDeviceMatched);
        assertTrue(ServiceHarness.waitFor(() -> service.BTDeviceMatched && service.mDevice != null, 10));
        // Turning the adapter off clears the match at once.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(service.BTDeviceMatched);
    }

    @Test
    public void leScanConnectsTheLeReader() throws Exception {
        Radio.offerLe();
        // SRTFO takes the LE scan path and ends in the same replies as the classic one.
        assertEquals("01", harness.send("SRTFO"));
        assertTrue(ServiceHarness.waitFor(() -> service.BTDeviceMatched, 10));
        assertEquals("#" + Radio.LE_NAME, harness.send("SITTW"));
        assertEquals("03", harness.send("SITTH"));
        assertEquals("-2", harness.send("SNNTTW"));
        assertEquals("03", harness.send("SRTTH"));
        ServiceHarness.idle();
        assertEquals("#", harness.send("SITTW"));
    }
}

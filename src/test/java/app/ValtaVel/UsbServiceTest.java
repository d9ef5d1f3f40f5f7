/*
 * Runs MyService through ServiceHarness with an emulated USB reader attached and checks its socket
 * answers. Setup waits until the service's monitor has matched the device. Because the licence
 * download is refused, the reader connects but USB_OK stays false and the card commands answer -2.
 */
package app.ValtaVel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.UsbReaderShadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The USB monitor with the stand-in reader attached: the licence refuses it. */
@RunWith(RobolectricTestRunner.class)
public class UsbServiceTest {
    private ServiceHarness harness;

    @Before
    public void start() throws Exception {
        harness = new ServiceHarness();
        UsbReaderShadow.attach(RuntimeEnvironment.getApplication());
        assertTrue(ServiceHarness.waitFor(() -> harness.service.USBDeviceMatched, 20));
    }

    @After
    public void stop() {
        harness.stop();
    }

    @Test
    public void monitorConnectsTheReaderAndTheLicenceRefusesIt() throws Exception {
        assertFalse(harness.service.USB_OK);
        // SITTW answers with the product name, " - ", the USB serial and a closing "#"; with no
        // reader attached it answers only "#".
        assertEquals(UsbReaderShadow.PRODUCT + " - " + UsbReaderShadow.USB_SERIAL + "#", harness.send("SITTW"));
        assertEquals("30", harness.send("SITTH"));
        assertEquals("-2", harness.send("SNTTON"));
        assertEquals("-2", harness.send("SNNTON"));
        // This answer is binary (the bytes 0, 0, 0, 2, then 'E' and 0xFE), so it is compared as
        // bytes rather than as a string.
        assertArrayEquals(new byte[]{0, 0, 0, 2, 'E', (byte) 0xfe}, harness.sendBytes("SNPTON"));
    }

    @Test
    public void detachStartsTheMonitorAgain() throws Exception {
        UsbReaderShadow.detach(RuntimeEnvironment.getApplication());
        ServiceHarness.idle();
        // idle delivers the detach broadcast, which clears USBDeviceMatched before the next
        // request is sent.
        assertFalse(harness.service.USBDeviceMatched);
        assertEquals("#", harness.send("SITTW"));
        UsbReaderShadow.attach(RuntimeEnvironment.getApplication());
        assertTrue(ServiceHarness.waitFor(() -> harness.service.USBDeviceMatched, 20));
    }
}

/*
 * Robolectric tests of MyService's command interface, licence install and notifications.
 * ServiceHarness starts a fresh service for each test and stops it afterwards. harness.send passes
 * a command string and returns the reply as text, while sendBytes returns raw bytes. The tests pin
 * the exact reply codes, the licence file at ReaderConfig's path, the log file, and the
 * notifications with ids 0 and 1 posted by the service's status loop.
 */
package app.ValtaVel;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import card.CardOpener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private ServiceHarness harness;
    private ReaderConfig config;

    @Before
    public void start() throws Exception {
        harness = new ServiceHarness();
        config = ReaderConfig.getInstance();
    }

    @After
    public void stop() {
        harness.stop();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void startInstallsTheBundledLicenceAndNotifiesForTheHostApp() throws Exception {
        CardOpener licence = new CardOpener();
        // The licence installed at start loads with version 3, and its serials do not include this
        // one, so check returns -2.
        assertEquals(0, licence.load(config.getDlsPath(), config.getSeparator()));
        assertEquals(3, licence.getVersion());
        assertEquals("2026-08-01", new SimpleDateFormat("yyyy-MM-dd").format(licence.getDate()));
        assertEquals(-2, licence.check("SN0001234567"));
        Notification started = notifications().getNotification(0);
        assertEquals("ValtaVel for HostApp", shadowOf(started).getContentTitle());
        assertEquals("ValtaVel started", shadowOf(started).getContentText());
        // Both lifecycle calls leave a " : onCreate" or " : onStartCommand" line in the log.
        String log = Files.readString(new File(config.getBaseDir(), "logfile.txt").toPath());
        assertTrue(log.contains(" : onCreate") && log.contains(" : onStartCommand"));
    }

    @Test
    public void startReplacesAnOlderLicenceAndKeepsAnEqualOne() throws Exception {
        File dls = new File(config.getDlsPath());
        write(dls, "2,MS2020-01-01");
        // Runs onStartCommand again; a version 2 file is replaced by the bundled licence.
        harness.controller.startCommand(0, 2);
        assertEquals("3,MS2026-08-01", Files.readString(dls.toPath()).trim());

        write(dls, "3,MS2025-05-05");
        // A version 3 file is kept even though its date is earlier than the bundled one, so an
        // equal version is never replaced.
        harness.controller.startCommand(0, 3);
        assertEquals("3,MS2025-05-05", Files.readString(dls.toPath()).trim());
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    @Test
    public void answersVersionAndCopyright() throws Exception {
        assertEquals("1.0", harness.send("SV"));
        assertEquals("Copyright Sample Devices Inc.", harness.send("SCH"));
    }

    @Test
    public void schnMarksLaterIdAndDataAnswersWithNine() throws Exception {
        // Before SCHN this command answers -3; afterwards both data commands answer 93.
        assertEquals("-3", harness.send("SNNTON"));
        assertEquals("", harness.send("SCHN"));
        assertEquals("93", harness.send("SNNTON"));
        assertEquals("93", harness.send("SNTTON"));
    }

    @Test
    public void answersDeviceInfo() throws Exception {
        assertEquals("ValtaVel 1.0##Copyright Sample Devices Inc.", harness.send("SITZE"));
        assertEquals("HostApp", harness.send("SITON"));
        assertEquals("#", harness.send("SITTW"));
        assertEquals("00", harness.send("SITTH"));
        assertEquals(config.getBaseDir(), harness.send("SITFI"));
        assertEquals(config.getDlsPath() + "#2026-08-01", harness.send("SITFO"));
        // Once the licence file is deleted, SITFO answers -12.
        assertTrue(new File(config.getDlsPath()).delete());
        assertEquals("-12", harness.send("SITFO"));
    }

    @Test
    public void photoWithoutReaderAnswersAnErrorCode() throws Exception {
        // The first four bytes hold 2, the count of bytes after them.
        assertArrayEquals(new byte[]{0, 0, 0, 2, 'E', (byte) 0xfd}, harness.sendBytes("SNPTON"));
    }

    @Test
    public void notificationsStopAndResume() throws Exception {
        // SNTNI reports 01 while notifications are on. SNTZE turns them off and removes
        // notification 0, and SNTON brings back the standby notification.
        assertEquals("01", harness.send("SNTNI"));
        assertEquals("00", harness.send("SNTZE"));
        assertNull(notifications().getNotification(0));
        assertEquals("00", harness.send("SNTNI"));
        assertEquals("01", harness.send("SNTON"));
        assertTrue(ServiceHarness.waitFor(() -> notifications().getNotification(0) != null, 5));
        assertEquals("Standby, wait for smart card reader", shadowOf(notifications().getNotification(0)).getContentText());
    }

    /** The status loop's icon for USB only, Bluetooth only, both, and no reader. */
    @Test
    public void statusLoopPicksTheIconForTheMatchedReaders() throws Exception {
        MyService service = harness.service;
        service.USBDeviceMatched = true;
        service.USB_OK = false;
        // Each case polls because the status loop runs on its own schedule. USB matched but not OK
        // shows not_re_u on id 0 and nothing on id 1.
        assertTrue(ServiceHarness.waitFor(() -> icon(0) == R.drawable.not_re_u && notifications().getNotification(1) == null, 5));

        service.USBDeviceMatched = false;
        service.BTDeviceMatched = true;
        // Bluetooth alone uses id 1 and removes id 0.
        assertTrue(ServiceHarness.waitFor(() -> icon(1) == R.drawable.con_b && notifications().getNotification(0) == null, 5));

        service.USBDeviceMatched = true;
        service.USB_OK = true;
        assertTrue(ServiceHarness.waitFor(() -> icon(0) == R.drawable.con_u && icon(1) == R.drawable.con_b, 5));

        service.USBDeviceMatched = false;
        service.BTDeviceMatched = false;
        // With no reader matched, id 0 shows not_con and id 1 is gone.
        assertTrue(ServiceHarness.waitFor(() -> icon(0) == R.drawable.not_con && notifications().getNotification(1) == null, 5));
    }

    @SuppressWarnings("deprecation")
    private int icon(int id) {
        Notification notification = notifications().getNotification(id);
        // Returns 0 for a missing notification, so it never equals a drawable id.
        return notification == null ? 0 : notification.icon;
    }

    @Test
    public void discoveryStateWithoutReader() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // SRTNI answers 00 at first, 02 after SRTTW and 01 after SRTZE; with the adapter off, both
        // discovery starts answer -17.
        assertEquals("00", harness.send("SRTNI"));
        assertEquals("02", harness.send("SRTTW"));
        assertEquals("02", harness.send("SRTNI"));
        assertEquals("02", harness.send("SRTZE"));
        assertEquals("01", harness.send("SRTNI"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("-17", harness.send("SRTON"));
        assertEquals("-17", harness.send("SRTFO"));
    }

    @Test
    public void licenceUpdateAnswersTheRefusalOrNoNetwork() throws Exception {
        // With a network SSTTW answers -18; without one it answers -15.
        assertEquals("-18", harness.send("SSTTW"));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("-15", harness.send("SSTTW"));
    }

    @Test
    public void stopCommandStopsTheService() throws Exception {
        assertEquals("00", harness.send("SSTZE"));
        // SSTZE answers 00 and the service stops itself.
        assertTrue(shadowOf(harness.service).isStoppedBySelf());
    }
}

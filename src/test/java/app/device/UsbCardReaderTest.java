/*
 * Tests UsbCardReader against an emulated USB reader that is attached before each test and
 * detached after it, together with ThaiIdCard reading through that reader. Reads skip
 * ThaiIdCard.connect by handing the card the reader directly, and the licence check is tested
 * separately in licenceMissingOrNotALicence. DETAILS and progressIcon are shared with
 * BluetoothReadersTest, so the same card must give the same field string over either link.
 */
package app.device;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.ValtaVel.MyService;
import app.ValtaVel.R;
import app.ValtaVel.ReaderConfig;
import standin.EmulatedCard;
import standin.EmulatedReader;
import standin.UsbReaderShadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UsbCardReader over UsbSession over the USB stand-in, and ThaiIdCard behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class UsbCardReaderTest {
    /**
     * These are the fields in the order readCardDetails returns them, joined by "#" with no
     * trailing separator.
     */
    static final String DETAILS = String.join("#", EmulatedCard.CID, EmulatedCard.THAI_NAME, EmulatedCard.ENGLISH_NAME,
            EmulatedCard.ADDRESS, EmulatedCard.SEX, EmulatedCard.BIRTH, EmulatedCard.ISSUER, EmulatedCard.ISSUED,
            EmulatedCard.EXPIRES, EmulatedCard.REQUEST);

    private final Application app = RuntimeEnvironment.getApplication();
    private EmulatedReader emulated;
    private UsbManager manager;
    private UsbDevice device;
    private final UsbCardReader reader = new UsbCardReader();
    private MyService service;

    @Before
    public void attach() {
        // Clearing the ReaderConfig singleton means no setting from an earlier test, such as a
        // changed downloadUrl, carries over.
        ReflectionHelpers.setStaticField(ReaderConfig.class, "instance", null);
        emulated = UsbReaderShadow.attach(app);
        manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        device = manager.getDeviceList().get(UsbReaderShadow.DEVICE_NAME);
        // The service is built but never created; it serves only as the Context passed to the
        // reads.
        service = Robolectric.buildService(MyService.class).get();
    }

    @After
    public void detach() {
        UsbReaderShadow.detach(app);
    }

    /** Reads as the manager does: open powers the card on, release powers it off. */
    static ThaiIdCard behindTheCheck(CardReader reader) {
        ThaiIdCard card = new ThaiIdCard();
        // Setting device directly bypasses connect and its licence file check.
        card.device = reader;
        return card;
    }

    /** The icon of the read-progress notification with that id. */
    @SuppressWarnings("deprecation")
    static int progressIcon(int id) {
        // icon is read from the Notification the shadow recorded; that field is deprecated, which
        // is why the warning is suppressed.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id).icon;
    }

    @Test
    public void readsVersionDetailsIdAndPhoto() throws Exception {
        ThaiIdCard card = behindTheCheck(reader);
        assertTrue(reader.open(manager, device));
        assertEquals(0, card.readCardVersion(service));
        assertArrayEquals(emulated.card.read(0, 496), reader.readData(0, 0, 496, service));
        assertEquals(DETAILS, card.readCardDetails(service));
        card.release();

        assertTrue(reader.open(manager, device));
        assertEquals(0, card.readCardVersion(service));
        assertEquals(EmulatedCard.CID, card.readCardInfo(service).split("#")[0]);
        card.release();

        assertTrue(reader.open(manager, device));
        assertEquals(0, card.readCardVersion(service));
        InputStream photo = card.getPhotoStream(service);
        assertArrayEquals(emulated.card.read(EmulatedCard.PHOTO_OFFSET, EmulatedCard.PHOTO_LENGTH), photo.readAllBytes());
        card.release();
        // USB reads post their progress notification under id 0 and finish on the uhundred icon.
        assertEquals(R.drawable.uhundred, progressIcon(0));
        // A present card gives level 1; a pulled card gives 2, as aPulledCardGivesTheNoCardState
        // shows.
        assertEquals(1, card.getBatteryLevel());
    }

    /** The T=1 card's replies come in blocks of up to 254 bytes, after the IFS request. */
    @Test
    public void aT1CardIsReadThroughBlocks() throws Exception {
        // useBlocks switches the emulated card to block replies for the rest of this test.
        emulated.useBlocks();
        ThaiIdCard card = behindTheCheck(reader);
        assertTrue(reader.open(manager, device));
        // The first exchange runs on a daemon thread and is awaited for at most 60 seconds, so a
        // stalled block exchange fails the test instead of hanging the run.
        FutureTask<Integer> version = new FutureTask<>(() -> card.readCardVersion(service));
        Thread exchange = new Thread(version);
        exchange.setDaemon(true);
        exchange.start();
        assertEquals(0, (int) version.get(60, TimeUnit.SECONDS));
        assertEquals(DETAILS, card.readCardDetails(service));
    }

    /** A 0002 card has no address block; its fixed fields are read all the same. */
    @Test
    public void aVersion0002CardGivesItsDetails() {
        // Offset 0 holds the four-character version ("0003" in SmartCardReaderTest's read), so
        // this makes the card a 0002 card.
        emulated.card.put(0, "0002");
        ThaiIdCard card = behindTheCheck(reader);
        assertTrue(reader.open(manager, device));
        assertEquals(0, card.readCardVersion(service));
        String details = card.readCardDetails(service);
        assertTrue(details, details.startsWith(String.join("#", EmulatedCard.CID, EmulatedCard.THAI_NAME, EmulatedCard.ENGLISH_NAME)));
        // The leading "" puts a separator before EmulatedCard.SEX, so the address field comes out
        // empty, and the trailing "" leaves the last field empty, so the string ends in "#".
        assertTrue(details, details.endsWith(String.join("#", "", EmulatedCard.SEX, EmulatedCard.BIRTH, EmulatedCard.ISSUER,
                EmulatedCard.ISSUED, EmulatedCard.EXPIRES, "")));
    }

    @Test
    public void namesItselfFromItsDescriptors() {
        assertTrue(reader.open(manager, device));
        // The version and serial come from the USB device's product and serial strings.
        assertEquals(UsbReaderShadow.PRODUCT, reader.getVersion());
        assertEquals(UsbReaderShadow.USB_SERIAL, reader.getSerialNumber());
        assertTrue(reader.isReady());
    }

    @Test
    public void aPulledCardGivesTheNoCardState() {
        assertFalse(new UsbCardReader().isOpen());
        assertTrue(reader.open(manager, device));
        emulated.setCardPresent(false);
        // With the card pulled the level is 2, and open then fails.
        assertEquals(2, reader.getBatteryLevel());
        assertFalse(reader.open(manager, device));
    }

    @Test
    public void licenceMissingOrNotALicence() throws Exception {
        assertTrue(reader.open(manager, device));
        String dls = ReaderConfig.getInstance().getDlsPath();
        new File(dls).delete();
        // With no licence file connect gives -1; a file that does not parse as a licence gives -2.
        assertEquals(-1, new ThaiIdCard().connect(app, reader));
        try (FileWriter out = new FileWriter(dls)) {
            out.write("not a licence");
        }
        assertEquals(-2, new ThaiIdCard().connect(app, reader));
    }
}

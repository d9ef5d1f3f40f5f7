/*
 * Runs the SPP reader BluetoothCardReader and the LE reader BluetoothCardReader2 against emulated
 * readers offered by Radio. The same card is read through both, with the checks UsbCardReaderTest
 * uses for USB. Setup resets the ReaderConfig singleton, points its licence download at a refusing
 * URL and clears Radio. tearDown clears Radio again so that no offered reader carries into the
 * next test.
 */
package app.device;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import app.ValtaVel.BluetoothDeviceManager;
import app.ValtaVel.MyService;
import app.ValtaVel.R;
import app.ValtaVel.ReaderConfig;
import standin.BleGattShadow;
import standin.EmulatedCard;
import standin.EmulatedReader;
import standin.LicenseServer;
import standin.Radio;
import standin.SppSocketShadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** BluetoothCardReader (SPP) and BluetoothCardReader2 (LE) over the radio stand-in, behind the check. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReadersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MyService service;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(ReaderConfig.class, "instance", null);
        ReflectionHelpers.setField(ReaderConfig.getInstance(), "downloadUrl", LicenseServer.refusingUrl());
        Radio.reset();
        // Only startCommand is driven, not create, so onCreate does not run; the service serves
        // only as the Context the reads are given.
        service = Robolectric.buildService(MyService.class).startCommand(0, 1).get();
    }

    @After
    public void tearDown() {
        Radio.reset();
    }

    private static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Every read ends by powering the card off; the next exchange powers it on again. */
    private void readsTheCard(CardReader reader, EmulatedReader emulated) throws Exception {
        // The card is given the reader directly, so no licence check runs and the refused download
        // does not matter.
        ThaiIdCard card = UsbCardReaderTest.behindTheCheck(reader);
        assertEquals(0, card.readCardVersion(service));
        // The raw read of 496 bytes from offset 0 must equal the emulated card's first 496 bytes.
        assertArrayEquals(emulated.card.read(0, 496), reader.readData(0, 0, 496, service));
        assertEquals(UsbCardReaderTest.DETAILS, card.readCardDetails(service));
        card.release();
        assertEquals(0, card.readCardVersion(service));
        // readCardInfo begins with EmulatedCard.CID, the field before the first "#".
        assertEquals(EmulatedCard.CID, card.readCardInfo(service).split("#")[0]);
        card.release();
        assertEquals(0, card.readCardVersion(service));
        assertArrayEquals(emulated.card.read(EmulatedCard.PHOTO_OFFSET, EmulatedCard.PHOTO_LENGTH),
                card.getPhotoStream(service).readAllBytes());
        card.release();
        // The Bluetooth reads post their progress notification under id 1 and end on the bhundred
        // icon, where USB uses id 0.
        assertEquals(R.drawable.bhundred, UsbCardReaderTest.progressIcon(1));
        assertEquals(1, card.getBatteryLevel());
        assertEquals(0, card.readCardVersion(service));
        // After pullCardAfter(1) the raw read gives null, and once the card is marked absent
        // getBatteryLevel gives 3 instead of 1.
        emulated.pullCardAfter(1);
        assertNull(reader.readData(0, 0, 4, service));
        emulated.setCardPresent(false);
        assertEquals(3, card.getBatteryLevel());
    }

    @Test
    public void sppReaderReadsTheCard() throws Exception {
        EmulatedReader emulated = Radio.offerClassic();
        BluetoothCardReader reader = new BluetoothCardReader();
        assertTrue(reader.connect(device(Radio.CLASSIC_ADDRESS)));
        assertEquals(EmulatedReader.SERIAL, reader.getSerialNumber());
        assertEquals(EmulatedReader.VERSION, reader.getVersion());
        readsTheCard(reader, emulated);
    }

    @Test
    public void brokenSppLinkGives612AndConnectDeviceReconnects() throws Exception {
        Radio.offerClassic();
        // A fresh static reader keeps socket state from earlier tests out of the manager built on
        // the next line.
        ReflectionHelpers.setStaticField(BluetoothDeviceManager.class, "cardReader", new BluetoothCardReader());
        BluetoothDeviceManager manager = new BluetoothDeviceManager(service);
        // With the licence download refused, connectDevice gives -2 but still leaves a reader with
        // an open socket.
        assertEquals(-2, manager.connectDevice(device(Radio.CLASSIC_ADDRESS), service));
        BluetoothSocket first = manager.getReader().socket;
        ((SppSocketShadow) Shadow.extract(first)).breakLink();
        assertEquals(612, manager.getReader().getBatteryLevel());

        assertEquals(-2, manager.connectDevice(device(Radio.CLASSIC_ADDRESS), service));
        // A second connectDevice replaces the broken socket with a new one, and the level is 1
        // again.
        assertNotSame(first, manager.getReader().socket);
        assertEquals(1, manager.getReader().getBatteryLevel());
    }

    @Test
    public void leReaderReadsTheCardInNotificationsOfTwentyBytes() throws Exception {
        EmulatedReader emulated = Radio.offerLe();
        BluetoothCardReader2 reader = new BluetoothCardReader2();
        assertTrue(reader.connect(device(Radio.LE_ADDRESS), app));
        assertTrue(reader.isReady());
        // Unlike the SPP reader, which reports EmulatedReader.SERIAL, the LE reader reports its
        // serial as space-separated hex bytes.
        assertEquals("45 52 30 30 30 31 32 33 34 35 36 37", reader.getSerialNumber());
        readsTheCard(reader, emulated);
    }

    @Test
    public void silentLeReaderTimesOut() throws Exception {
        Radio.offerLe();
        BluetoothCardReader2 reader = new BluetoothCardReader2();
        assertTrue(reader.connect(device(Radio.LE_ADDRESS), app));
        // With silent set, the writes are taken but never answered, so the battery query gives -1
        // and the reader ends up closed.
        BleGattShadow.silent = true;
        assertEquals(-1, reader.getBatteryLevel());
        assertFalse(reader.isOpen());
    }

    @Test
    public void leConnectFailsWithoutAReader() {
        // Without Radio.offerLe no reader answers at that address, so connect fails.
        assertFalse(new BluetoothCardReader2().connect(device(Radio.LE_ADDRESS), app));
    }
}

package standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB CCID reader: the connection's bulk transfers go to an EmulatedReader, and its
 * descriptors give a product name and a serial. Attach and detach plug it in and pull it out.
 */
@Implements(UsbDeviceConnection.class)
public class UsbReaderShadow extends ShadowUsbDeviceConnection {

    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    public static final String MANUFACTURER = "Stand-in Devices";
    public static final String PRODUCT = "Emulated CCID Reader";
    public static final String USB_SERIAL = "SN0001234567";
    /** String descriptors by index: 1 manufacturer, 2 product, 3 serial. */
    static final String[] STRINGS = {null, MANUFACTURER, PRODUCT, USB_SERIAL};

    static final Map<String, EmulatedReader> readers = new ConcurrentHashMap<>();

    @RealObject
    private UsbDeviceConnection realConnection;
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();

    /** Attaches a new emulated reader with permission granted, and returns it. */
    public static EmulatedReader attach(Context context) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint interrupt = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10);
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[]{out, in, interrupt});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{ccid});
        IUsbSerialReader serialReader = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return USB_SERIAL;
            }
        };
        UsbDevice device = new UsbDevice.Builder(DEVICE_NAME, 0x1209, 0x0001, 0, 0, 0, MANUFACTURER, PRODUCT,
                "1.00", new UsbConfiguration[]{configuration}, USB_SERIAL, false, false, false, false, false)
                .build(serialReader);
        EmulatedReader reader = new EmulatedReader();
        readers.put(DEVICE_NAME, reader);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return reader;
    }

    /** Pulls the reader out; the system announces it with ACTION_USB_DEVICE_DETACHED. */
    public static void detach(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = manager.getDeviceList().get(DEVICE_NAME);
        readers.remove(DEVICE_NAME);
        if (device != null) {
            shadowOf(manager).removeUsbDevice(device);
            context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        }
    }

    private EmulatedReader reader() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return readers.get(device.getDeviceName());
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        EmulatedReader reader = reader();
        if (reader == null)
            return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] message = new byte[length];
            System.arraycopy(buffer, offset, message, 0, length);
            replies.add(reader.handle(message));
            return length;
        }
        // With no reply queued this returns -1 at once and timeout is never used, where a real
        // bulk IN transfer waits up to timeout for data.
        byte[] reply = replies.poll();
        if (reply == null)
            return -1;
        int count = Math.min(reply.length, length);
        System.arraycopy(reply, 0, buffer, offset, count);
        return count;
    }

    /** Device, configuration, interface and endpoint descriptors, in that order. */
    @Implementation
    protected byte[] getRawDescriptors() {
        return new byte[]{
                18, 1, 0x10, 0x01, 0, 0, 0, 64, 0x09, 0x12, 0x01, 0x00, 0x00, 0x01, 1, 2, 3, 1,
                9, 2, 39, 0, 1, 1, 0, (byte) 0x80, 50,
                9, 4, 0, 0, 3, 0x0B, 0, 0, 0,
                7, 5, 0x01, 2, 64, 0, 0,
                7, 5, (byte) 0x82, 2, 64, 0, 0,
                7, 5, (byte) 0x83, 3, 8, 0, 10};
    }

    /** GET_DESCRIPTOR of a string: [length, 3, UTF-16LE text]. */
    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        int stringIndex = value & 0xFF;
        // Index 0 gives -1 here, while a real device answers it with its list of language IDs. The
        // language ID in index is ignored.
        if (request != 0x06 || (value >> 8) != 3 || stringIndex == 0 || stringIndex >= STRINGS.length)
            return -1;
        byte[] text = STRINGS[stringIndex].getBytes(StandardCharsets.UTF_16LE);
        int count = Math.min(length, text.length + 2);
        byte[] descriptor = new byte[text.length + 2];
        descriptor[0] = (byte) descriptor.length;
        descriptor[1] = 3;
        System.arraycopy(text, 0, descriptor, 2, text.length);
        System.arraycopy(descriptor, 0, buffer, 0, count);
        return count;
    }
}

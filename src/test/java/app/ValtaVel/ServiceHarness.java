/*
 * Starts one MyService under Robolectric and talks to it over loopback TCP. The constructor resets
 * the ReaderConfig singleton and the managers' static readers before it builds the service,
 * because those statics outlive each test in the JVM. Each request opens its own connection and
 * reads until the service closes it. idle and waitFor drive the main looper, and stop ends the
 * service's loops afterwards.
 */
package app.ValtaVel;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.device.BluetoothCardReader;
import app.device.BluetoothCardReader2;
import app.device.ThaiIdCard;
import app.device.UsbCardReader;
import standin.LicenseServer;
import standin.Radio;
import standin.UsbReaderShadow;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MyService as the host runner does (intent with HostAppName, licence download pointed at
 * the refusing stand-in), on a free port, with the shared reader state of earlier tests cleared.
 */
class ServiceHarness {
    final ServiceController<MyService> controller;
    final MyService service;

    ServiceHarness() throws Exception {
        // A null instance makes getInstance build a fresh config, which is why downloadUrl is set
        // only after this.
        ReaderConfig.instance = null;
        ReaderConfig.getInstance().downloadUrl = LicenseServer.refusingUrl();
        // New reader and card objects replace whatever earlier tests left in the managers' private
        // static fields.
        ReflectionHelpers.setStaticField(UsbDeviceManager.class, "reader", new UsbCardReader());
        ReflectionHelpers.setStaticField(UsbDeviceManager.class, "idCard", new ThaiIdCard());
        ReflectionHelpers.setStaticField(BluetoothDeviceManager.class, "cardReader", new BluetoothCardReader());
        ReflectionHelpers.setStaticField(BluetoothDeviceManager.class, "idCard", new ThaiIdCard());
        ReflectionHelpers.setStaticField(BluetoothSessionManager.class, "cardReader", new BluetoothCardReader2());
        ReflectionHelpers.setStaticField(BluetoothSessionManager.class, "idCard", new ThaiIdCard());
        Radio.reset();
        Intent start = new Intent("rd.ValtaVel.MyService").putExtra("HostAppName", "HostApp");
        controller = Robolectric.buildService(MyService.class, start);
        service = controller.get();
        // Port 0 lets the system pick a free loopback port; the probe closes before the service
        // binds it, which leaves only a short gap.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            service.port = probe.getLocalPort();
        }
        controller.create().startCommand(0, 1);
    }

    /** One request line, the whole answer. */
    String send(String request) throws Exception {
        // ISO-8859-1 maps each byte to one char, so binary answers come through unchanged.
        return new String(sendBytes(request), StandardCharsets.ISO_8859_1);
    }

    byte[] sendBytes(String request) throws Exception {
        Socket socket = null;
        // Refused connections are retried every 100 ms while the service is not yet listening; the
        // refusal at i = 51 is rethrown, after about five seconds.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), service.port);
            } catch (java.net.ConnectException e) {
                if (i > 50)
                    throw e;
                Thread.sleep(100);
            }
        }
        try (Socket s = socket) {
            OutputStream out = s.getOutputStream();
            out.write((request + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // transferTo reads to the end of the stream, so this returns only once the service has
            // closed the connection.
            in.transferTo(answer);
            return answer.toByteArray();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most the given seconds. */
    static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The deadline is checked only between polls; false means the condition did not hold
        // within that time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            idle();
            Thread.sleep(50);
        }
        return true;
    }

    /** Ends the service's monitor and notification loops; it hears no more broadcasts. */
    void stop() {
        // Unregistering first means the USB detach broadcast sent below no longer reaches this
        // service's receiver.
        service.unregisterReceiver(ReflectionHelpers.getField(service, "mReceiver"));
        service.USBDeviceMatched = true;
        service.BTDeviceMatched = false;
        service.isRunning = false;
        UsbReaderShadow.detach(org.robolectric.RuntimeEnvironment.getApplication());
        Radio.reset();
    }
}

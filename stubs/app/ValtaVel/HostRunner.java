package app.ValtaVel;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.LicenseServer;
import standin.Radio;
import standin.UsbReaderShadow;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host: attaches the reader stand-ins, points the licence download at the
 * refusing stand-in, starts MyService as another app would, opens MainActivity and prints its
 * dialog, then keeps the main looper turning while the service serves 127.0.0.1:26483, until
 * SSTZE or -Dhost.seconds (default 600) pass.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {

    @Test
    public void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbReaderShadow.attach(app);
        Radio.offerClassic();
        Radio.offerLe();
        ReaderConfig.getInstance().downloadUrl = LicenseServer.refusingUrl();

        Intent start = new Intent("rd.ValtaVel.MyService").putExtra("HostAppName", "HostApp");
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, start).create().startCommand(0, 1);

        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.tv_AppName, R.id.tv_Copyright, R.id.versionName, R.id.weblink, R.id.PathDLAtv})
            System.out.println("dialog: " + ((TextView) dialog.findViewById(id)).getText());

        System.out.println("MyService serves 127.0.0.1:" + service.get().port + "; SSTZE stops it.");
        long end = System.currentTimeMillis() + Long.getLong("host.seconds", 600) * 1000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println(shadowOf(service.get()).isStoppedBySelf() ? "MyService stopped." : "Time is up.");
    }
}

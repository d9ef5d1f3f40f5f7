/*
 * Robolectric tests of the dialog that MainActivity shows on start, after ServiceHarness has
 * installed the licence file. setup runs the activity through to resumed, and the dialog it opens
 * is captured for every test. The tests check the fixed texts and that OK finishes the activity.
 * They also try the update button three ways: a plain click, a click with no network, and a long
 * press that asks for confirmation before a forced download. The download fails in each test, so
 * the error text is checked along with the licence line staying unchanged.
 */
package app.ValtaVel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The licence dialog as Robolectric opens MainActivity, after the service installed the licence. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ServiceHarness harness;
    private ActivityController<MainActivity> activity;
    private Dialog dialog;

    @Before
    public void open() throws Exception {
        harness = new ServiceHarness();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Every view lookup in the tests goes through this dialog.
        dialog = ShadowDialog.getLatestDialog();
    }

    @After
    public void stop() {
        harness.stop();
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String licenceLine() {
        // Built from the current DLS path, so the expectation follows wherever ReaderConfig puts
        // the file.
        return "DLS Info : <" + ReaderConfig.getInstance().getDlsPath() + ">  2026-08-01";
    }

    private void noNetwork() {
        // A null active network makes the update's connectivity check see no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void dialogShowsTheLicenceAndOkCloses() {
        assertTrue(dialog.isShowing());
        assertEquals("ValtaVel", text(R.id.tv_AppName));
        assertTrue(text(R.id.tv_Copyright).contains("Vendor Co"));
        assertEquals("1.0", text(R.id.versionName));
        assertEquals("www.vendor.example ", text(R.id.weblink));
        assertEquals(licenceLine(), text(R.id.PathDLAtv));
        dialog.findViewById(R.id.btn_ok_main_about).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void updateShowsTheDownloadResult() throws Exception {
        dialog.findViewById(R.id.btn_update).performClick();
        // The update finishes asynchronously, so the test polls for the result text and then for
        // the button to be enabled again.
        assertTrue(ServiceHarness.waitFor(() -> !text(R.id.txt_result).isEmpty(), 20));
        assertEquals("License file download error.", text(R.id.txt_result));
        assertTrue(ServiceHarness.waitFor(() -> dialog.findViewById(R.id.btn_update).isEnabled(), 5));
        // A failed download leaves the shown licence line as it was.
        assertEquals(licenceLine(), text(R.id.PathDLAtv));
    }

    @Test
    public void updateWithoutNetwork() throws Exception {
        noNetwork();
        dialog.findViewById(R.id.btn_update).performClick();
        assertTrue(ServiceHarness.waitFor(() -> !text(R.id.txt_result).isEmpty(), 20));
        assertEquals("Can't access Internet.", text(R.id.txt_result));
    }

    private AlertDialog confirmForcedDownload() throws Exception {
        // A long press opens a confirmation dialog instead of starting the download.
        dialog.findViewById(R.id.btn_update).performLongClick();
        assertTrue(ServiceHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Force to use license file from Internet.", shadowOf(confirm).getMessage().toString());
        return confirm;
    }

    @Test
    public void longPressConfirmsThenForcesTheDownload() throws Exception {
        confirmForcedDownload().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button before the result is read.
        ServiceHarness.idle();
        // The forced path's error text ends with a newline; the plain update's does not.
        assertEquals("License file download error.\n", text(R.id.txt_result));
        assertEquals(licenceLine(), text(R.id.PathDLAtv));
    }

    @Test
    public void forcedDownloadWithoutNetwork() throws Exception {
        noNetwork();
        confirmForcedDownload().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServiceHarness.idle();
        // The no-network text is the same for the forced and plain paths.
        assertEquals("Can't access Internet.", text(R.id.txt_result));
    }
}

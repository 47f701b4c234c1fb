/*
 * Checks the code dialog, SubscriptionDialogActivity, and SubscriptionService. press builds the
 * dialog activity afresh each time, types into its alert dialog and clicks a button. Most tests
 * then read what the app asked the host to start or stop from ShadowApplication's queues without
 * running it. The last two let Host.await carry the service through to the loopback server.
 */
package com.pelbera.easytec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelbera.easytec.Activity.MainActivity;
import com.pelbera.easytec.Extra.Consts;
import com.pelbera.easytec.Knox.license.LoginService;
import com.pelbera.easytec.Knox.license.SubscriptionDialogActivity;
import com.pelbera.easytec.Knox.license.SubscriptionService;
import com.pelbera.easytec.Knox.utils.ErrorDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private Context app;
    /**
     * The getNext calls remove each intent from its queue, so every started or stopped service can
     * be read once; peek leaves the queue as it is.
     */
    private ShadowApplication host;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = CustomDashboardApplication.getInstance();
        host = shadowOf(CustomDashboardApplication.getInstance());
    }

    /** Types the code into the code dialog and presses that button. */
    private void press(String code, int button) {
        // setup runs create, start and resume, which shows the dialog, so the latest alert dialog
        // afterwards belongs to this activity.
        Robolectric.buildActivity(SubscriptionDialogActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setText(code);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okStoresTheTrimmedCodeAndRegistersWhileBlankOnlyToasts() {
        // A code of spaces counts as empty: a toast appears, nothing is stored and no service is
        // started.
        press("   ", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please enter subscription code", ShadowToast.getTextOfLatestToast());
        assertEquals("", CustomDashboardApplication.getString(app, "subscription_code"));
        assertNull(host.peekNextStartedService());

        // The code is trimmed before it is stored, and OK both stops LoginService and starts
        // SubscriptionService.
        press(" 12-AB ", AlertDialog.BUTTON_POSITIVE);
        assertEquals("12-AB", CustomDashboardApplication.getString(app, "subscription_code"));
        assertEquals(LoginService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
        assertEquals(SubscriptionService.class.getName(), host.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cancelExitsTheApp() {
        // Cancel needs no code and relaunches MainActivity with exit_app true; the false default
        // makes a missing extra fail the test.
        press("", AlertDialog.BUTTON_NEGATIVE);
        Intent intent = host.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(Consts.exit_app, false));
    }

    @Test
    public void storedCodeSkipsTheDialog() {
        CustomDashboardApplication.setString(app, "subscription_code", "12-AB");
        // With a code already stored, the activity finishes during setup without showing a dialog
        // and starts SubscriptionService directly.
        SubscriptionDialogActivity activity = Robolectric.buildActivity(SubscriptionDialogActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(SubscriptionService.class.getName(), host.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusalClearsTheCodeAndProfileIdAndShowsTheErrorDialog() {
        // A status of 0 in the register answer is the refusal case.
        Host.answers.put("register/", "200 {\"status\":0,\"message\":\"Subscription code is not valid\"}");
        CustomDashboardApplication.setString(app, "subscription_code", "12-AB");
        app.startService(new Intent(app, SubscriptionService.class));
        // The record must end in a space, so this is a GET with an empty body; \w+ lets the first
        // segment vary while the hash, code and last segment are fixed.
        assertTrue(Host.request("register/").matches("GET register/\\w+/2b79936a158dbc64813f4f34a946c261/12-AB/12 "));
        assertTrue(Host.await(() -> Host.last(ErrorDialogActivity.class) != null));
        // A refusal resets the stored code to "" and the profile id to 0.
        assertEquals("", CustomDashboardApplication.getString(app, "subscription_code"));
        assertEquals(0, CustomDashboardApplication.getInt(app, Consts.profile_id));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("- Check network connection"));
    }

    @Test
    public void offlineRegistrationToasts() {
        Host.offline();
        CustomDashboardApplication.setString(app, "subscription_code", "12-AB");
        app.startService(new Intent(app, SubscriptionService.class));
        // Offline, the service only shows a toast and no request reaches the server, whose request
        // list Host.start cleared.
        assertTrue(Host.await(() -> "No Internet Connection".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Host.requests.isEmpty());
    }
}

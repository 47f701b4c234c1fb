/*
 * Checks LoginService against Host's loopback server. Each test seeds stored preferences, starts
 * the service, and lets Host.await run the started services and activities until the expected
 * token, screen or request appears. setUp gives default answers: authentication returns token
 * tok9, and the push-token and log posts succeed. Single tests override the authenticate answer or
 * take the device offline.
 */
package com.pelbera.easytec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pelbera.easytec.Extra.Consts;
import com.pelbera.easytec.Knox.license.LoginService;
import com.pelbera.easytec.Knox.license.SubscriptionDialogActivity;
import com.pelbera.easytec.Knox.license.TokenManager;
import com.pelbera.easytec.Knox.utils.ErrorDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = CustomDashboardApplication.getInstance();
        // Host matches answers by path prefix after stripping /api/v1/, so any authenticate/ path
        // gets status 200 and token tok9.
        Host.answers.put("authenticate/", "200 {\"token\":\"tok9\"}");
        Host.answers.put("fcm_token", "200 {\"status\":1}");
        Host.answers.put("log", "200 {\"status\":1}");
    }

    private void login() {
        app.startService(new Intent(app, LoginService.class));
    }

    @Test
    public void storedCodeKeepsTheTokenAndReportsTheDevice() throws Exception {
        CustomDashboardApplication.setString(app, "subscription_code", "12-AB");
        CustomDashboardApplication.setString(app, "firebase_token", "fb1");
        // Granted so the service may write the code to external storage, which the test reads back
        // below.
        shadowOf(CustomDashboardApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login();
        assertTrue(Host.await(() -> CustomDashboardApplication.getInt(app, Consts.is_logged_in) == 1));
        assertEquals("tok9", CustomDashboardApplication.getString(app, "token"));
        assertEquals("tok9", TokenManager.getToken());
        // The stored code is written to .easytec/subscription_code.txt as the exact text, with no
        // line end.
        assertEquals("12-AB", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), ".easytec/subscription_code.txt").toPath())));
        // Host records "METHOD path body"; a GET has an empty body, so the trailing space means
        // the hash must be the last path segment.
        assertTrue(Host.request("authenticate/").contains("/2b79936a158dbc64813f4f34a946c261 "));
        assertTrue(Host.request("fcm_token").endsWith("{\"token\":\"tok9\",\"firebase_token\":\"fb1\"}"));
        // The log posts are awaited on their own because nothing above waits for them.
        assertTrue(Host.await(() -> Host.requests.stream().anyMatch(r -> r.contains("Device added to system"))));
        assertTrue(Host.await(() -> Host.requests.stream().anyMatch(r -> r.contains("Device info: "))));
    }

    @Test
    public void noStoredCodeAsksForOne() {
        login();
        // With no stored code, the service opens SubscriptionDialogActivity and the login flag
        // stays 0.
        assertTrue(Host.await(() -> Host.last(SubscriptionDialogActivity.class) != null));
        assertEquals("Please enter the code you received", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0, CustomDashboardApplication.getInt(app, Consts.is_logged_in));
    }

    @Test
    public void errorAnswerRegistersTheStoredCode() {
        // A 500 answer to authenticate leads to a register/ call with the stored code, and the
        // device stays logged out.
        Host.answers.put("authenticate/", "500 {}");
        CustomDashboardApplication.setString(app, "subscription_code", "12-AB");
        login();
        assertNotNull(Host.request("register/"));
        assertEquals(0, CustomDashboardApplication.getInt(app, Consts.is_logged_in));
    }

    @Test
    public void offlineShowsTheErrorDialog() {
        // Every network is marked disconnected before the service starts; the error dialog's OK
        // button then finishes ErrorDialogActivity.
        Host.offline();
        CustomDashboardApplication.setString(app, "subscription_code", "12-AB");
        login();
        assertTrue(Host.await(() -> Host.last(ErrorDialogActivity.class) != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection error", shadowOf(dialog).getTitle());
        assertEquals("Check internet and try again or contact admin", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so anything the click queued on the main looper runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.last(ErrorDialogActivity.class).isFinishing());
    }
}

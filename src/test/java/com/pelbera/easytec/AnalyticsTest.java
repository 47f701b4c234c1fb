/*
 * Robolectric tests that drive MainActivity and ApplicationAnalytics end to end. Host is started
 * before each test. Tests give it answers keyed by API path, read back the requests it recorded,
 * and wait on it for asynchronous results. Sessions are seeded by writing appanalytics.dat the way
 * the app stores it. The checks read the visible rows, the empty view, settings counters and the
 * text of the requests sent.
 */
package com.pelbera.easytec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbera.easytec.Activity.ApplicationAnalytics;
import com.pelbera.easytec.Activity.MainActivity;
import com.pelbera.easytec.Extra.Consts;
import com.pelbera.easytec.Knox.license.LoginService;
import com.pelbera.easytec.Model.ApplicationTimerModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // The running application serves as the Context for settings and files.
        app = CustomDashboardApplication.getInstance();
    }

    /** Stores sessions in appanalytics.dat as the app keeps them; each is name, date, start, end. */
    private File store(String[]... sessions) throws Exception {
        ArrayList<ApplicationTimerModel> list = new ArrayList<>();
        for (String[] s : sessions) {
            ApplicationTimerModel model = new ApplicationTimerModel();
            model.setAppName(s[0]);
            // Package names are pkg. plus the app name; the time field is left null.
            model.setAppPackageName("pkg." + s[0]);
            model.setDate(s[1]);
            model.setStartTime(s[2]);
            model.setEndTime(s[3]);
            list.add(model);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(list);
        File file = new File(app.getFilesDir(), "appanalytics.dat");
        // Written with java.util.Base64, which adds no line breaks; the app's android.util.Base64
        // DEFAULT decoder accepts that.
        Files.write(file.toPath(), Base64.getEncoder().encode(bytes.toByteArray()));
        return file;
    }

    private static String[] session(String name, String start, String end) {
        // The same fixed date for every session; the upload test expects it to be sent as
        // 2024-03-05.
        return new String[]{name, "05-March-2024", start, end};
    }

    /** The app names in the list, as the rows show them. */
    private static String rows(ApplicationAnalytics screen) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Measured and laid out by hand so that the RecyclerView creates its row views; only rows
        // inside the 4000-pixel height are counted.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.tx_app_name)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    private void logIn() {
        // Sets is_logged_in to 1 and the token to tok1; the requests carry tok1 in their path or
        // body.
        CustomDashboardApplication.setInt(app, Consts.is_logged_in, 1);
        CustomDashboardApplication.setString(app, "token", "tok1");
    }

    @Test
    public void launcherStartsLoginAndOpensTheEmptyUsageScreen() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // LoginService must be the first service started.
        assertEquals(LoginService.class.getName(), shadowOf(CustomDashboardApplication.getInstance()).peekNextStartedService().getComponent().getClassName());
        Host.run();
        ApplicationAnalytics screen = Host.last(ApplicationAnalytics.class);
        TextView empty = screen.findViewById(R.id.tx_empty);
        // With no stored file, the empty message shows and the list is hidden.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No app usage recorded yet", empty.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void exitAppExtraClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent(app, MainActivity.class).putExtra(Consts.exit_app, true)).setup().get();
        assertTrue(main.isFinishing());
        // Nothing is started, because onCreate returns right after finishAffinity.
        assertNull(shadowOf(CustomDashboardApplication.getInstance()).peekNextStartedService());
        assertNull(shadowOf(CustomDashboardApplication.getInstance()).peekNextStartedActivity());
    }

    @Test
    public void storedSessionsShowInEndTimeOrder() throws Exception {
        // Late is stored first, but the expected order is Early Late: sorting by end time puts
        // 08:30:00 AM before 10:45:30 AM.
        store(session("Late", "10:15:00 AM", "10:45:30 AM"), session("Early", "08:00:00 AM", "08:30:00 AM"));
        ApplicationAnalytics screen = Robolectric.buildActivity(ApplicationAnalytics.class).setup().get();
        assertEquals("Early Late", rows(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.tx_empty).getVisibility());
    }

    @Test
    public void loggedInScreenAppendsServerSessionsAndKeepsTheProfileCounter() throws Exception {
        logIn();
        store(session("Local", "10:15:00 AM", "10:45:30 AM"));
        // Remote starts at 07:00:00 AM yet is expected after Local, so server sessions are added
        // after the sorted local ones.
        Host.answers.put("apps_analytics/", "200 {\"status\":1,\"data\":[{\"id\":5,\"app_name\":\"Remote\",\"package_name\":\"pkg.r\","
                + "\"open_date\":\"2024-03-05\",\"usage_time\":\"60000\",\"start_time\":\"07:00:00 AM\",\"end_time\":\"07:01:00 AM\"}]}");
        Host.answers.put("profile_counter/", "200 {\"status\":1,\"profile_counter\":7}");
        ApplicationAnalytics screen = Robolectric.buildActivity(ApplicationAnalytics.class).setup().get();
        // Server answers arrive through Retrofit callbacks after setup has returned, which is why
        // the test waits.
        assertTrue(Host.await(() -> rows(screen).equals("Local Remote")));
        assertTrue(Host.request("apps_analytics/").startsWith("GET apps_analytics/tok1"));
        // APIManager.getProfileCounter stores the answer's 7 under profile_counter.
        assertTrue(Host.await(() -> CustomDashboardApplication.getInt(app, "profile_counter") == 7));
        assertTrue(Host.request("profile_counter/").startsWith("GET profile_counter/tok1"));
    }

    @Test
    public void clearWipesTheLocalSessions() throws Exception {
        File file = store(session("Local", "10:15:00 AM", "10:45:30 AM"));
        // A leftover entry checks that clearing also empties the shared static list.
        MainActivity.currentApplicationModels.add(new ApplicationTimerModel());
        ApplicationAnalytics screen = Robolectric.buildActivity(ApplicationAnalytics.class).setup().get();
        screen.findViewById(R.id.iv_delete).performClick();
        // The file is deleted, not just emptied.
        assertFalse(file.exists());
        assertTrue(MainActivity.currentApplicationModels.isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tx_empty).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void uploadSendsStoredSessionsAndClearsThemOnlyOnStatusOne() throws Exception {
        File file = store(session("Local", "10:15:00 AM", "10:45:30 AM"));
        CustomDashboardApplication.setString(app, Consts.generated_serial_no, "GEN1");
        ApplicationAnalytics screen = Robolectric.buildActivity(ApplicationAnalytics.class).setup().get();
        View upload = screen.findViewById(R.id.select_btn);

        // The user is not logged in yet, so no request goes out, but the click still counts:
        // device_counter goes from 0 to 1.
        upload.performClick();
        Host.run();
        assertTrue(Host.requests.isEmpty());
        assertEquals(1, CustomDashboardApplication.getInt(app, Consts.device_counter));

        logIn();
        Host.answers.put("apps_analytics", "200 {\"status\":0}");
        upload.performClick();
        String sent = Host.request("apps_analytics");
        // The body fields come in the order token, device_serial_number (taken from
        // generated_serial_no, here GEN1), applications.
        assertTrue(sent, sent.startsWith("POST apps_analytics {\"token\":\"tok1\",\"device_serial_number\":\"GEN1\",\"applications\":[{"));
        assertTrue(sent, sent.contains("\"open_date\":\"2024-03-05\""));
        // 10:15:00 AM to 10:45:30 AM is 30 min 30 s, or 1830 s, which is sent as 1830000
        // milliseconds.
        assertTrue(sent, sent.contains("\"usage_time\":\"1830000\""));
        // A status-0 answer changes nothing the test could wait for, so a fixed pause lets the
        // answer arrive before the test checks that the file is kept.
        Thread.sleep(500);
        Host.run();
        assertTrue(file.exists());
        // The click counted once more, taking the counter from 1 to 2.
        assertEquals(2, CustomDashboardApplication.getInt(app, Consts.device_counter));

        Host.answers.put("apps_analytics", "200 {\"status\":1}");
        upload.performClick();
        // A status-1 answer deletes the stored file.
        assertTrue(Host.await(() -> !file.exists()));
        // This time the counter goes from 2 to 4, two more than before.
        assertEquals(4, CustomDashboardApplication.getInt(app, Consts.device_counter));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tx_empty).getVisibility());
    }

    @Test
    public void volumeKeysFollowTheSettingAndBackCloses() {
        // With allow_volume at 1, the screen consumes the volume keys, so onKeyDown returns true.
        CustomDashboardApplication.setInt(app, "allow_volume", 1);
        ActivityController<ApplicationAnalytics> controller = Robolectric.buildActivity(ApplicationAnalytics.class).setup();
        ApplicationAnalytics screen = controller.get();
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        CustomDashboardApplication.setInt(app, "allow_volume", 0);
        // The screen is expected to read allow_volume again on resume and pick up the new value 0.
        controller.pause().resume();
        // With 0, the keys are not consumed and pass on to the system.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(screen.isFinishing());
        // Back is consumed and finishes the screen.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.isFinishing());
    }
}

package com.pelbera.easytec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests and the runner: runs the services and activities that the app starts,
 * and idles the main looper while network answers arrive. Tests also get a server of their own on
 * loopback, which the easytec.api setting points the app at.
 */
public class Host {
    /** Requests the test server got, as "METHOD path body". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** The test server's answers by path prefix (under /api/v1/), as "code body". */
    public static final Map<String, String> answers = new ConcurrentHashMap<>();
    public static final List<Activity> activities = new ArrayList<>();
    private static HttpServer server;

    /** Starts the test server once, and forgets the last test's requests, answers and screens. */
    public static void start() throws Exception {
        requests.clear();
        answers.clear();
        activities.clear();
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().replace("/api/v1/", "");
            String body = read(exchange.getRequestBody());
            requests.add(exchange.getRequestMethod() + " " + path + " " + body);
            String answer = "404 {}";
            for (Map.Entry<String, String> e : answers.entrySet()) {
                if (path.startsWith(e.getKey())) {
                    answer = e.getValue();
                }
            }
            byte[] bytes = answer.substring(4).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("easytec.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/");
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The first request whose path starts with the prefix, waiting for it. */
    public static String request(String prefix) {
        String[] found = new String[1];
        await(() -> {
            for (String r : requests) {
                if (r.split(" ")[1].startsWith(prefix)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Does the host's part until the condition holds, 10 s at most; false if it never did. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs what the app started so far: each service's start command, then each activity. */
    @SuppressWarnings("unchecked")
    public static void run() {
        ShadowApplication app = shadowOf(CustomDashboardApplication.getInstance());
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            Robolectric.buildService((Class<? extends Service>) load(intent), intent).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = app.getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                continue; // the system's own screens, such as the permission request
            }
            activities.add(Robolectric.buildActivity((Class<? extends Activity>) load(intent), intent).setup().get());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Class<?> load(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the device off line. */
    public static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) CustomDashboardApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
    }

    /** The newest activity of that class that the host runs. */
    public static <T extends Activity> T last(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i))) {
                return type.cast(activities.get(i));
            }
        }
        return null;
    }
}

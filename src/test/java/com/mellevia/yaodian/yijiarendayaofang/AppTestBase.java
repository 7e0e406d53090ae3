/*
 * Base class for Robolectric tests of MainActivity and its helpers. start launches MainActivity,
 * accepts its first dialog and keeps the controller, so tearDown can take every started activity
 * to destroy. serve registers paths on one local HttpServer per test and records each request into
 * requests. Tests call idle or advance to run work posted to the main looper, while AsyncTasks run
 * inline.
 */
package com.mellevia.yaodian.yijiarendayaofang;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import com.yanzhenjie.permission.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app, answers permission requests, serves files on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity started through start is kept here so tearDown can take it through pause,
     * stop and destroy.
     */
    protected final List<ActivityController<?>> controllers = new ArrayList<>();
    /** Each request: "METHOD /path?query", then its body if any */
    protected final List<String> requests = new ArrayList<>();
    private HttpServer server;

    @Before
    public void runAsyncTasksInPlace() {
        // Runs each AsyncTask body inline on the thread that submits it, so its background work
        // has finished when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        controllers.forEach(controller -> controller.pause().stop().destroy());
        if (server != null) {
            server.stop(0);
        }
        // The map is static, so without clearing it would carry this test's folder roots into the
        // next test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots of this test's folders
    }

    protected MainActivity start(Intent intent) {
        controllers.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        // Answers the first dialog MainActivity shows on setup with its positive button. start
        // relies on that dialog being the latest one.
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Returns the activity just added, which is the last entry of controllers.
        return (MainActivity) controllers.get(controllers.size() - 1).get();
    }

    protected MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    protected static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    protected static void idle() {
        // Runs every task due now without moving the clock. advance also moves the clock by
        // millis, so delayed posts due by then run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static ShadowWebView web(MainActivity activity) {
        // webView is a wrapper whose getView returns the platform WebView, and that WebView is
        // what Robolectric shadows.
        return shadowOf((android.webkit.WebView) activity.webView.getView());
    }

    protected static String lastUrl(MainActivity activity) {
        return web(activity).getLastLoadedUrl();
    }

    protected static TWAPIContext twapi(MainActivity activity) {
        return (TWAPIContext) web(activity).getJavascriptInterface("TWAPI");
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Answers the permission request that activity started, as the user would. */
    protected void answerPermissions(Activity activity, boolean grant) {
        // Takes the next intent the activity started, which must be the permission library's
        // request carrying the permissions in the extra below.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] permissions = request.getStringArrayExtra("KEY_INPUT_PERMISSIONS");
        if (grant) {
            grant(permissions);
        }
        // PermissionActivity is launched by hand and given the results under its own request code:
        // 0 for granted, -1 for denied. Granting first makes later permission checks agree with
        // these results.
        Activity dialog = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? 0 : -1);
        dialog.onRequestPermissionsResult(shadowOf(dialog).getLastRequestedPermission().requestCode, permissions, results);
        // Moves the clock one second so callbacks that are posted after the result get to run.
        advance(1000);
    }

    /** Answers path with code and body; returns its URL. */
    protected String serve(String path, int code, byte[] body) throws Exception {
        // Created on first use on a free port (0) and shared by every path of the test. tearDown
        // stops it.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // The whole request body is read before answering. An empty body adds no second line
            // to the record.
            for (int b; (b = exchange.getRequestBody().read()) != -1; ) {
                received.write(b);
            }
            // Handlers run on the server's own threads, so appends to requests are synchronized.
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (received.size() > 0 ? "\n" + received : ""));
            }
            // A length of -1 tells HttpServer that no body follows. For example, a 404 with new
            // byte[0] sends headers only.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}

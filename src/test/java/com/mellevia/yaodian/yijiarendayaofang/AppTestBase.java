package com.mellevia.yaodian.yijiarendayaofang;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the app does and serves files from a local HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<ActivityController<?>> controllers = new ArrayList<>();
    /** "METHOD /path?query" then the request body, one entry per request */
    protected final List<String> requests = new ArrayList<>();
    protected final List<byte[]> bodies = new ArrayList<>();
    private HttpServer server;

    @Before
    public void runAsyncTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected MainActivity start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controllers.add(controller);
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        return controller.get();
    }

    protected MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    protected static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ShadowWebView web(MainActivity activity) {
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
    protected void answerPermissions(android.app.Activity activity, boolean grant) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] permissions = request.getStringArrayExtra("KEY_INPUT_PERMISSIONS");
        if (grant) {
            grant(permissions);
        }
        android.app.Activity dialog = Robolectric.buildActivity(com.yanzhenjie.permission.PermissionActivity.class, request).setup().get();
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, grant ? 0 : -1);
        dialog.onRequestPermissionsResult(shadowOf(dialog).getLastRequestedPermission().requestCode, permissions, results);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Answers path with code and body; returns the URL. */
    protected String serve(String path, int code, byte[] body) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; ) {
                received.write(b);
            }
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                bodies.add(received.toByteArray());
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the condition holds or 10 s pass. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }
}

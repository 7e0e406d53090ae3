/*
 * Tests the APK download and the long-press image saving in MainActivity. download fires the
 * WebView's download listener, grants storage and then runs UpdateService's onHandleIntent
 * directly on the test thread. During that run this test is registered on the default EventBus at
 * priority -1. It therefore receives each UpdateTipEvent after subscribers of default priority and
 * records the text the update dialog shows.
 */
package com.mellevia.yaodian.yijiarendayaofang;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;
import org.greenrobot.eventbus.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppTestBase {
    private final List<String> shown = new ArrayList<>();

    /** What the update dialog shows after each event. */
    @Subscribe(priority = -1)
    public void onUpdateEvent(UpdateTipEvent event) {
        // Records the dialog's content text at each event, so shown holds the progress messages in
        // order.
        shown.add(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
    }

    /** Follows a download link, grants storage, runs the service. */
    private void download(MainActivity activity, String url) {
        // Calls the listener as the WebView would for an APK link, passing an unknown content
        // length of 0.
        web(activity).getDownloadListener().onDownloadStart(url, "", "", "application/vnd.android.package-archive", 0);
        answerPermissions(activity, true);
        Intent service = shadowOf(app).getNextStartedService();
        EventBus.getDefault().register(this);
        // Calling onHandleIntent directly makes the whole download finish before this test
        // unregisters.
        Robolectric.buildService(UpdateService.class, service).create().get().onHandleIntent(service);
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void downloadLinkFetchesTheUpdateAndOpensTheInstaller() throws Exception {
        MainActivity activity = start();
        // The payload is seeded random bytes, so every run serves the same 300 KiB and the saved
        // file can be compared byte for byte.
        byte[] apk = new byte[300 * 1024];
        new Random(7).nextBytes(apk);
        download(activity, serve("/files/yaodian-2.0.apk", 200, apk));
        assertEquals("正在下载更新中，请稍等……1%", shown.get(0));
        assertEquals("正在下载更新中，请稍等……100%", shown.get(shown.size() - 1));
        // The dialog closes after a successful download. It stays open after a failure, as the
        // next test checks.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "yaodian-2.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", install.getAction() + " " + install.getType());
        assertTrue(install.getData().toString().endsWith("/yaodian-2.0.apk"));
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        MainActivity activity = start();
        download(activity, serve("/files/missing.apk", 404, new byte[0]));
        // A 404 with an empty body must end with the failure text.
        assertEquals(activity.getString(R.string.update_download_failed), shown.get(shown.size() - 1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void longPress(MainActivity activity, String imageUrl) {
        web(activity).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));
        // The long-click listener reads the hit-test result set just before, which reports an
        // image at imageUrl.
        shadowOf(activity.webView.getView()).getOnLongClickListener().onLongClick(activity.webView.getView());
        idle();
    }

    @Test
    public void longPressedImagesAreSaved() throws Exception {
        MainActivity activity = start();
        // The first press only requests storage permission. The second press, now with permission,
        // cannot fetch this URL and must show the failure toast. A served image is then written
        // under the public Download folder.
        longPress(activity, "http://127.0.0.1:1/none.png");
        answerPermissions(activity, true);
        longPress(activity, "http://127.0.0.1:1/none.png");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存失败！"));
        longPress(activity, serve("/img/a.png", 200, new byte[]{7}));
        File file = new File(Environment.getExternalStorageDirectory(), "Download/a.png");
        assertEquals("图片已保存至：" + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(file.toPath()));
    }
}

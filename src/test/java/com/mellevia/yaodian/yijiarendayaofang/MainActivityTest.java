/*
 * Tests the WebView shell of MainActivity. The tests cover the agreement dialog, the splash
 * countdown and the one-time guide, URL routing in the WebViewClient and geolocation prompts. They
 * also cover back-key handling, deep links passed in the SchemeUrl extra, the cookie bridge and
 * WebViewActivity. Most tests start through AppTestBase.start, which has already accepted the
 * agreement.
 */
package com.mellevia.yaodian.yijiarendayaofang;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import java.lang.reflect.Method;

import static com.mellevia.yaodian.yijiarendayaofang.utils.Constant.BASE_URL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void agreeingLoadsTheShopWithTheBridges() {
        MainActivity activity = start();
        assertEquals(BASE_URL, lastUrl(activity));
    }

    @Test
    public void decliningFinishesCleanly() {
        // Built without start so the agreement can be declined. This controller is not in
        // controllers, so it is destroyed here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void splashCountsDownThenGuideOnceThenWebView() {
        MainActivity activity = start();
        TextView countdown = activity.findViewById(R.id.tv_countdown);
        // The countdown starts at 3. Four seconds let it run out, after which a guide dialog of
        // four pages appears on the first run.
        assertEquals("跳过3", countdown.getText().toString());
        advance(4000);
        GuideImagesDialog2 guide = (GuideImagesDialog2) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 4; i++) {
            assertTrue(guide.isShowing());
            ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0).performClick();
        }
        idle();
        assertFalse(guide.isShowing());
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        // A second launch in the same app must not show the guide again. Clicking the countdown
        // skips straight to the WebView.
        MainActivity second = start();
        second.findViewById(R.id.tv_countdown).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof GuideImagesDialog2);
        assertEquals(View.VISIBLE, second.webView.getVisibility());
    }

    @Test
    public void webShellOpensOtherSchemesShowsFailPageAndHandlesBack() {
        MainActivity activity = start();
        WebView view = (WebView) activity.webView.getView();
        WebViewClient client = web(activity).getWebViewClient();
        // Site URLs stay in the WebView, so the method returns false. Other schemes go to an
        // ACTION_VIEW intent and the method returns true.
        assertFalse(client.shouldOverrideUrlLoading(view, BASE_URL + "/cart"));
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:4008001234"));
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:4008001234")).filterEquals(shadowOf(activity).getNextStartedActivity()));
        // With checkActivities on, Robolectric throws when no activity resolves an intent. The
        // call must still return true without throwing.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:4008001234"));
        // An error on the site URL switches the view to the bundled fail page.
        client.onReceivedError(view, -2, "offline", BASE_URL);
        assertEquals("file:///android_asset/fail.html", lastUrl(activity));
        StringBuilder allowed = new StringBuilder();
        // Only the exact site origin may be allowed. The look-alike host that merely starts with
        // BASE_URL must get false.
        for (String origin : new String[]{BASE_URL, BASE_URL + ".evil.example"}) {
            web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> allowed.append(allow));
        }
        assertEquals("truetruefalse", allowed.toString());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Keys other than back fall through and return false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, back));
        web(activity).setCanGoBack(true);
        // While the WebView can go back, back moves through history. Otherwise it asks for exit
        // confirmation, and accepting finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, web(activity).getGoBackInvocations());
        web(activity).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        click(exit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void schemeUrlOfTheSiteOpensOnColdStartAndWhileRunning() {
        Intent intent = new Intent(app, MainActivity.class);
        // One intent object is reused, and each putExtra replaces SchemeUrl. On cold start a
        // look-alike host is ignored and the home page loads.
        assertEquals(BASE_URL, lastUrl(start(intent.putExtra("SchemeUrl", BASE_URL + ".evil.example/x"))));
        MainActivity activity = start(intent.putExtra("SchemeUrl", BASE_URL + "/goods/1"));
        assertEquals(BASE_URL + "/goods/1", lastUrl(activity));
        // On the running activity newIntent loads a site URL. A foreign URL is ignored, leaving
        // the last page loaded.
        controllers.get(1).newIntent(intent.putExtra("SchemeUrl", BASE_URL + "/goods/2"));
        assertEquals(BASE_URL + "/goods/2", lastUrl(activity));
        controllers.get(1).newIntent(intent.putExtra("SchemeUrl", BASE_URL + ".evil.example/x"));
        assertEquals(BASE_URL + "/goods/2", lastUrl(activity));
    }

    @Test
    public void pageCanSaveTheSiteCookie() throws Exception {
        MainActivity activity = start();
        CookieManager.getInstance().setCookie(BASE_URL, "sid=42");
        // The method is found reflectively and made accessible. The annotation check confirms that
        // page scripts can call it.
        Object bridge = web(activity).getJavascriptInterface("CookieJsInterface");
        Method saveCookie = bridge.getClass().getMethod("saveCookie");
        assertTrue(saveCookie.isAnnotationPresent(JavascriptInterface.class));
        saveCookie.setAccessible(true);
        saveCookie.invoke(bridge);
        // The site's cookie must end up under "cookie" in the "config" preferences.
        assertEquals("sid=42", app.getSharedPreferences("config", 0).getString("cookie", null));
    }

    @Test
    public void webViewActivityLoadsTheGivenUrl() {
        MainActivity activity = start();
        WebViewActivity.showActivity(activity, BASE_URL + "/help", "帮助");
        // showActivity starts WebViewActivity, and the test builds that activity from the captured
        // intent.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        com.tencent.smtt.sdk.WebView view = page.findViewById(R.id.webView);
        assertEquals(BASE_URL + "/help", shadowOf((WebView) view.getView()).getLastLoadedUrl());
    }
}

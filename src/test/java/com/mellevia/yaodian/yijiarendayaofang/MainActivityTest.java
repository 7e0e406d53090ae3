package com.mellevia.yaodian.yijiarendayaofang;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.mellevia.yaodian.yijiarendayaofang.utils.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void agreeingLoadsTheShopWithTheBridges() {
        MainActivity activity = start();
        assertEquals(Constant.BASE_URL, lastUrl(activity));
        assertNotNull(web(activity).getJavascriptInterface("TWAPI"));
        assertNotNull(web(activity).getJavascriptInterface("AndroidFunction"));
        assertNotNull(web(activity).getJavascriptInterface("CookieJsInterface"));
    }

    @Test
    public void decliningFinishesCleanly() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void splashCountsDownThenGuideOnceThenWebView() {
        MainActivity activity = start();
        TextView countdown = activity.findViewById(R.id.tv_countdown);
        assertEquals("跳过3", countdown.getText().toString());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("跳过2", countdown.getText().toString());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        GuideImagesDialog2 guide = (GuideImagesDialog2) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 4; i++) {
            assertTrue(guide.isShowing());
            ((android.view.ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0).performClick();
        }
        idle();
        assertFalse(guide.isShowing());
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        MainActivity second = start();
        second.findViewById(R.id.tv_countdown).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof GuideImagesDialog2);
        assertEquals(View.VISIBLE, second.webView.getVisibility());
    }

    @Test
    public void webShellOpensOtherSchemesShowsFailPageAndHandlesBack() {
        MainActivity activity = start();
        android.webkit.WebView view = (android.webkit.WebView) activity.webView.getView();
        assertFalse(web(activity).getWebViewClient().shouldOverrideUrlLoading(view, Constant.BASE_URL + "/cart"));
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(view, "tel:4008001234"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("tel:4008001234"), opened.getData());

        web(activity).getWebViewClient().onReceivedError(view, -2, "offline", Constant.BASE_URL);
        assertEquals("file:///android_asset/fail.html", lastUrl(activity));

        web(activity).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web(activity).getGoBackInvocations());
        web(activity).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认退出", exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(exit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void schemeUrlOfTheSiteOpensOnColdStartAndWhileRunning() {
        String page = Constant.BASE_URL + "/goods/1";
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("SchemeUrl", page));
        assertEquals(page, lastUrl(activity));

        String other = Constant.BASE_URL + "/goods/2";
        controllers.get(0).newIntent(new Intent(app, MainActivity.class).putExtra("SchemeUrl", other));
        assertEquals(other, lastUrl(activity));
        controllers.get(0).newIntent(new Intent(app, MainActivity.class).putExtra("SchemeUrl", "https://elsewhere.example/x"));
        assertEquals(other, lastUrl(activity));
    }

    @Test
    public void pageCanSaveTheSiteCookie() throws Exception {
        MainActivity activity = start();
        android.webkit.CookieManager.getInstance().setCookie(Constant.BASE_URL, "sid=42");
        Object bridge = web(activity).getJavascriptInterface("CookieJsInterface");
        Method saveCookie = bridge.getClass().getMethod("saveCookie");
        assertTrue(saveCookie.isAnnotationPresent(JavascriptInterface.class));
        saveCookie.setAccessible(true);
        saveCookie.invoke(bridge);
        assertEquals("sid=42", app.getSharedPreferences("config", 0).getString("cookie", null));
    }

    @Test
    public void webViewActivityLoadsTheGivenUrl() {
        MainActivity activity = start();
        WebViewActivity.showActivity(activity, Constant.BASE_URL + "/help", "帮助");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        com.tencent.smtt.sdk.WebView view = page.findViewById(R.id.webView);
        assertEquals(Constant.BASE_URL + "/help", shadowOf((android.webkit.WebView) view.getView()).getLastLoadedUrl());
    }
}

/*
 * Shows one URL from its launch intent in a Tencent X5 WebView with JavaScript enabled, a progress
 * bar and an app version tag added to the user agent. showActivity puts url and title into the
 * intent, and onCreate loads the url through initWebView once the layout is set. The progress bar
 * appears when a page starts, follows load progress and hides when it finishes. Load errors
 * replace the page with a bundled fail.html, and the WebView is destroyed with the activity.
 */
package com.mellevia.yaodian.yijiarendayaofang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.mellevia.yaodian.yijiarendayaofang.utils.Utils;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class WebViewActivity extends AppCompatActivity {

    private WebView mWebView;
    private String mUrl;

    private ProgressBar mProgressBar;
    public static void showActivity(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The layout must be set before the findViewById calls and initWebView, which use both
        // views.
        setContentView(R.layout.activity_web_view);
        mWebView = findViewById(R.id.webView);
        mProgressBar = findViewById(R.id.ProgressBar);
        initWebView();

    }

    private void initWebView() {
        mUrl = getIntent().getStringExtra("url");
        getIntent().getStringExtra("title");

        // Appends ";TWAPP:v<version>,apk" to the default agent, e.g. version 1.2.0 gives
        // "...;TWAPP:v1.2.0,apk".
        mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString()+";TWAPP:v"+Utils.getAppVersionName(this)+",apk");

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("shouldOverrideUrl",url);
                // Returning false lets the WebView load every link itself instead of handing it
                // elsewhere.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any reported load error swaps in the bundled fail page; the failing URL is not
                // kept for a retry.
                view.loadUrl("file:///android_asset/fail.html");
            }
        });
        //缓存
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        //开启数据库存储
        mWebView.getSettings().setDatabaseEnabled(true);
        // Private app directories hold the web database and app cache, the cache capped at 1024 *
        // 1024 * 8 = 8388608 bytes.
        String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        mWebView.getSettings().setDatabasePath(dir);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = this.getApplicationContext().getCacheDir().getAbsolutePath();
        //设置应用缓存路径
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging follows the build's debuggable flag, so only debuggable builds
            // allow inspecting the page.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100 as reported by the WebView.
                if(mProgressBar!=null){
                    mProgressBar.setProgress(progress);
                }
            }
        });

        mWebView.loadUrl(mUrl);
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's resources when the activity is destroyed.
        mWebView.destroy();
        super.onDestroy();
    }
}

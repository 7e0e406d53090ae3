/*
 * Hosts the app's web view. It shows a consent dialog, then loads the site behind a three-second
 * skip countdown and optional guide images, and connects the page to native features. Pages reach
 * the app through three injected JavaScript objects and through EventBus events this activity
 * subscribes to. Answers go back by loading javascript: URLs into the web view. Native work starts
 * with startActivityForResult or runtime permission requests, and onActivityResult routes each
 * result by request code. Upload callbacks, the image URL to save, the download URL and the
 * location client live in fields shared between a request and its result handler, so each request
 * must set them before its result arrives.
 */
package com.mellevia.yaodian.yijiarendayaofang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.mellevia.yaodian.yijiarendayaofang.activity.ImageCutActivity;
import com.mellevia.yaodian.yijiarendayaofang.activity.MeasureActivity;
import com.mellevia.yaodian.yijiarendayaofang.bean.H5ToAPPCallBackEvent;
import com.mellevia.yaodian.yijiarendayaofang.jsinterface.JsInterface;
import com.mellevia.yaodian.yijiarendayaofang.utils.Constant;
import com.mellevia.yaodian.yijiarendayaofang.utils.PrefUtils;
import com.mellevia.yaodian.yijiarendayaofang.utils.Utils;
import com.mellevia.zxinglib.activity.ScanActivity;
import com.githang.statusbar.StatusBarCompat;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.MimeTypeMap;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Starts as the configured site root. onCreate and onNewIntent may replace it with a launch
     * URL, but only one that begins with the root and has the same scheme and host. saveCookie
     * reads cookies for whatever value it holds at that moment.
     */
    private String baseUrl = Constant.BASE_URL;
    /**
     * Built at construction, before onCreate can replace baseUrl, so it always uses the configured
     * root. Scanned codes are sent here as the code query parameter (request code 9 in
     * onActivityResult).
     */
    public String DECODE_URL = baseUrl+"/xcode/decode";
    /**
     * Created in initWebView, which runs only after the protocol dialog is accepted; until then it
     * is null.
     */
    public WebView webView = null;



    //-------------beginUploadImg-------------
    private static final int FILECHOOSER_RESULTCODE = 2;
    /**
     * Pending array callback from onShowFileChooser. It is answered with URIs or null in the
     * REQUEST_SELECT_FILE and REQUEST_CAMERA cases and then cleared.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * These three values are public and set from outside this class. When
     * UPLOAD_PICTURE_REQUEST_CODE returns OK, they are copied as extras into the intent handed to
     * the upload service.
     */
    public String uploadUrl;
    public String uploadInputName;
    public String uploadCallBackFunction;
    /**
     * Output URI given to the camera in takePhoto. The REQUEST_CAMERA case returns this URI to the
     * page because the camera writes the picture into it rather than returning it as data.
     */
    private Uri imageUri;

    /**
     * Passed to showSettingDialog when file-chooser permissions are denied, so goToSetting opens
     * settings under this code; onActivityResult has no case for it.
     */
    public static final int REQUEST_READ_STORAGE_PERMISSIONS = 108;
    public static final int REQUEST_CAMERA = 99;
    /**
     * When a request under this code is granted, requestPermission opens the scanner with request
     * code 9, whose result goes to DECODE_URL.
     */
    public static final int REQUEST_CAMERA_PERMISSIONS = 106;
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * 是否已加载完成
     */
    private boolean loaded = false;
    /**
     * Single-URI callback used by the openFileChooser overloads; it is answered and cleared in the
     * FILECHOOSER_RESULTCODE case.
     */
    private ValueCallback<Uri> mUploadMessage;
    //-------------endUploadImg-------------

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * TW API上下文
     */
    private TWAPIContext apiContext = null;


    //--------扫码识别二维码---------
    private static final int REQUEST_STORAGE_PERMISSIONS = 104;
    /**
     * onActivityResult reloads the page when a request under this code returns result code 2.
     */
    private static final int REQUEST_CODE_QRCODE_PERMISSIONS = 1;
    //--------扫码识别二维码---------

    //----------begin 广告页相关--------
    /**
     * 是否点击跳过网页加载完成
     */
    private boolean isCountFinished;
    /**
     * 是否列表网页加载完成
     */
    private boolean isLoadFinished;

    /**
     * Skip label shown over the splash; tapping it goes through onClick to onCountFinished, ending
     * the wait early.
     */
    private TextView tv_countdown;
    /**
     * Three-second countdown ticking once per second. Finishing takes the same path as tapping
     * skip. It is started in initWebView and cancelled in showWebViewDo and onDestroy.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(1000*3, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 2400 ms remaining shows as 2.
            String time = String.valueOf((int) (millisUntilFinished/1000));
            tv_countdown.setText("跳过"+time);

        }

        @Override
        public void onFinish() {
            // Finishing the count may show the guide images first; the page is revealed only when
            // they are dismissed.
            onCountFinished();
        }

    };
    /**
     * 动画进度条
     */
    private ProgressBar progressBar;
    /**
     * Clip drawable, so the bar's progress level reveals a solid color strip from the left edge.
     */
    private ClipDrawable progressBarDrawable;
    //----------end 广告页相关--------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Registered here; onResume registers again only if not already registered, because
        // EventBus rejects a second registration of the same subscriber.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_main);


        //接收启动Apk选择的Url
        Intent intent = getIntent();
        // Launch URL supplied by whoever started the activity. It replaces the root only if it
        // starts with the root and passes isSiteUrl; otherwise the root is loaded.
        String scheme = intent.getStringExtra("SchemeUrl");
        if (!TextUtils.isEmpty(scheme) && scheme.startsWith(baseUrl) && isSiteUrl(scheme)) {
            baseUrl = scheme;
        }


        // The location client and web view are built only after the user accepts; declining
        // finishes the activity instead.
        DialogUtils.showProtocolDialog(this, agreed -> {
            if(!agreed){
                finish();
            }else{
                setLocOption();
                initWebView();
            }
        });
    }

    /**
     * 初始化WebView
     */
    private void initWebView() {

        //----1.建立画布
        viewContainer = findViewById(R.id.viewContainer);
        //---2.用于展示网页的webview-----
        webView = new WebView(this);
        LinearLayout.LayoutParams webLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webLayoutParams);
        viewContainer.addView(webView);
        //---3.进度条
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Height 3 is in pixels. Because the bar is added as a child of the web view below, it
        // forms a thin strip over the top of the page.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3);
        progressBar.setLayoutParams(layoutParams);
        //--进度条样式--
        progressBarDrawable = new ClipDrawable(new ColorDrawable(Color.rgb(0xFF, 0xA5, 0x00)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(progressBarDrawable);

        //---4.跳过
        tv_countdown = findViewById(R.id.tv_countdown);
        // The skip label is wired here, so it responds only once the web view exists.
        tv_countdown.setOnClickListener(MainActivity.this);
        //开始倒计时
        countDownTimer.start();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        String versionName = Utils.getAppVersionName(this);
        // Appends the app marker and version name to the default agent, e.g. ";TWAPP:v1.2,apk" for
        // version 1.2, letting pages detect the app from the user agent.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + ";TWAPP:v" + versionName + "," + "apk");
        webView.getSettings().setDomStorageEnabled(true); // 应用可以有一个本地存储
        webView.getSettings().setDatabaseEnabled(true);

        // 数据库路径设为缓存目录
        webView.getSettings().setDatabasePath(getApplicationContext().getCacheDir().getAbsolutePath());

        // Geolocation permission data is kept in a private app directory named database.
        webView.getSettings().setGeolocationDatabasePath(this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath()); // geolocation

        webView.getSettings().setGeolocationEnabled(true);
        // Passing false clears only the in-memory cache; cached files on disk are kept.
        webView.clearCache(false); //清除上个缓存

        //api包
        apiContext = new TWAPIContext(this);

        //注入TWAPI接口，H5通过该接口调用APP功能
        webView.addJavascriptInterface(apiContext,
                "TWAPI");

        // TWAPI exposes app features. AndroidFunction is backed by JsInterface. CookieJsInterface
        // lets the page store its cookies in preferences.
        webView.addJavascriptInterface(new JsInterface(this), "AndroidFunction");
        //--- 保存Cookie
        webView.addJavascriptInterface(new CookieJsInterface(), "CookieJsInterface");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, pages may load http resources inside https pages.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop, cookie persistence goes through a sync manager that must be created
            // before it is used.
            CookieSyncManager.createInstance(this);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookie acceptance must be set per web view from Lollipop on; earlier
            // versions have no such call.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Persists the current cookies immediately, using flush on Lollipop and later and the
            // sync manager before that.
            CookieManager.getInstance().flush();
        } else {
            com.tencent.smtt.sdk.CookieSyncManager.getInstance().sync();
        }

        // Loads the chosen start URL, which is either the site root or an accepted launch URL.
        webView.loadUrl(baseUrl);
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        //自定义进度条
        webView.addView(progressBar);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL of the most recently started page load.
                curUrl = url;
                //是否未点击跳过
                if (!isCountFinished) {
                    // While the countdown is still running, the page stays hidden behind the
                    // splash; showWebViewDo reveals it later.
                    MainActivity.this.webView.setVisibility(View.GONE);

                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //是否点击跳过
                if (isCountFinished) {
                    // Once the countdown has ended, each finished load makes the page visible.
                    // Before that, visibility is left to showWebViewDo.
                    MainActivity.this.webView.setVisibility(View.VISIBLE);
                }
                isLoadFinished = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String urlStr) {
                Log.i("shouldOverrideUrl", urlStr);
                // Links starting with http (which covers https) and the two other listed schemes
                // stay in the web view. Any other scheme, such as tel:, is handed to an external
                // app. That link is consumed even when no app can open it.
                if (urlStr.startsWith("http") || urlStr.startsWith("baidumap") || urlStr.startsWith("baiduboxlite")) {
                    return false;
                } else {
                    Uri uri = Uri.parse(urlStr);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 没有可打开该链接的应用，留在当前页面
                    }
                    return true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error replaces the page with the bundled fail.html asset.
                view.loadUrl("file:///android_asset/fail.html");
            }
        });
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Below 100 the bar is shown and updated; at 100 it is hidden. Each new load
                // therefore shows the bar again from its first progress callback, on the default
                // 0–100 scale.
                if (newProgress < 100) {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // The undocumented magic method override
            // Eclipse will swear at you if you try to put @Override here
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // The openFileChooser variants all route to the single-URI picker, ignoring the
                // accept type and capture hints.
                openImageFileChooser(uploadMsg);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType, String capture) {
                openImageFileChooser(uploadMsg);
            }

            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                openImageFileChooser(uploadMsg);
            }


            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A chooser that is still pending is answered with null before the new callback is
                // stored, so at most one array callback waits at a time.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;
                // Always returns true, telling the web view to wait for the callback while
                // permissions and the picker run asynchronously.
                return openImageFileChooser(fileChooserParams);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                                                           final GeolocationPermissionsCallback callback) {
                // Grants geolocation only to origins whose scheme and host match the site root,
                // without remembering the decision (retain is false). Other origins are denied
                // immediately.
                callback.invoke(origin, isSiteUrl(origin), false);

                if (isSiteUrl(origin)) {
                    super.onGeolocationPermissionsShowPrompt(origin, callback);
                }
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }
        });

        //接收图片上传结果的广播处理
        uploadResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Loads whatever URL the broadcast carries under this extra into the web view.
                String loadUrl = intent.getStringExtra("com.mellevia.yaodian.twapi.upload.callback.url");
                webView.loadUrl(loadUrl);
            }
        };
        IntentFilter uploadFilter = new IntentFilter();
        uploadFilter.addAction("com.mellevia.yaodian.twapi.action.RECEIVER");
        // From Android 13 on, the receiver is registered as not exported, so only broadcasts from
        // within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(uploadResultReceiver, uploadFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(uploadResultReceiver, uploadFilter);
        }

        //保存图片
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only image hits act. If storage permission is missing, the request is made, but
                // a grant under REQUEST_STORAGE_PERMISSIONS triggers nothing. The user has to
                // long-press again to save.
                final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                if (hitTestResult == null) {
                    return false;
                }
                if (hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                    return false;
                }
                // 如果是图片类型
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    // 保存图片
                    if (!AndPermission.hasPermissions(MainActivity.this, Permission.Group.STORAGE)) {
                        requestPermission(REQUEST_STORAGE_PERMISSIONS, Permission.Group.STORAGE);
                    } else {
                        imgurl = hitTestResult.getExtra();
                        new SaveImage().execute();
                    }
                }
                // Returns true for every hit that is not of unknown type, consuming the press even
                // when nothing was saved.
                return true;
            }
        });
    }

    /**
     * 是否显示过引导宣导页
     *
     * @return
     */
    protected boolean isShowGuideDialog() {
        // Reads a stored flag under the guide dialog's key, defaulting to false; onCountFinished
        // skips the guide when the flag is true.
        return PrefUtils.getBoolean(MainActivity.this, GuideImagesDialog2.getLaunchGuideKey(this), false);
    }

    GuideImagesDialog2 imagesDialog2 = null;

    protected synchronized void showGuideDialog() {
        // Both the timer and repeated skip taps can call this, because the skip label stays
        // visible until the guide is dismissed; the null check keeps a single dialog.
        if (imagesDialog2 != null) {
            return;
        }
        imagesDialog2 = new GuideImagesDialog2(this);
        imagesDialog2.showDialog(GuideImagesDialog2.getLaunchGuideKey(this));
        // The dialog is shown with the four raw guide images, and dismissing it reveals the web
        // view.
        imagesDialog2.addData(R.raw.guide_1, R.raw.guide_2, R.raw.guide_3, R.raw.guide_4);
        imagesDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //显示网页加载
                showWebViewDo();
            }
        });
    }

    /**
     * 设置宣导图跳转
     */
    private void onCountFinished() {
        // If the guide was already seen, the page is revealed now; otherwise it is revealed when
        // the guide is dismissed.
        if (isShowGuideDialog()) {
            showWebViewDo();
        } else {
            showGuideDialog();
        }
    }

    /**
     * 点击/默认 跳过
     */
    private void showWebViewDo() {
        // Setting this flag lets onPageFinished show later loads. The page is made visible here
        // even if it has not finished loading.
        isCountFinished = true;
        //关闭计时器
        countDownTimer.cancel();
        tv_countdown.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_countdown:
                onCountFinished();
                break;
            default:
                break;
        }
    }

    private void openImageFileChooser(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        // Picks a single image through GET_CONTENT; the result arrives under
        // FILECHOOSER_RESULTCODE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        MainActivity.this.startActivityForResult(Intent.createChooser(i,
                "File Browser"), FILECHOOSER_RESULTCODE);
    }

    private boolean openImageFileChooser(WebChromeClient.FileChooserParams fileChooserParams) {
        // Camera and both storage permissions are requested together before either capturing or
        // picking. A denial shows the settings dialog instead of the picker.
        AndPermission.with(this).runtime().permission(Permission.CAMERA,
                Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_EXTERNAL_STORAGE).onGranted(new Action<List<String>>() {

            @Override
            public void onAction(List<String> permissions) {
                // A capture request from the page goes straight to the camera instead of the
                // picker.
                if (fileChooserParams.isCaptureEnabled()) {
                    takePhoto();
                } else {
                    Intent intent = fileChooserParams.createIntent();
                    List<String> validMimeTypes = extractValidMimeTypes(fileChooserParams.getAcceptTypes());
                    // With no recognizable accept types, picking defaults to images limited to PNG
                    // and JPEG.
                    if (validMimeTypes.isEmpty()) {
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpeg"});
                    } else {
                        String type = Utils.listToString(validMimeTypes, " ");
                        Log.i("openImageFileChooser", "type=" + type);
                        intent.setType(validMimeTypes.size() == 1 ? type : "*/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, validMimeTypes.toArray(new String[0]));
                    }
                    try {
                        MainActivity.this.startActivityForResult(intent,
                                REQUEST_SELECT_FILE);
                    } catch (ActivityNotFoundException e) {
                        // With no app to handle the intent, the pending callback is cleared and a
                        // toast reports the failure.
                        MainActivity.this.uploadMessage = null;
                        Toast.makeText(MainActivity.this.getBaseContext(),
                                "Cannot Open File Chooser", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                showSettingDialog(MainActivity.this, REQUEST_READ_STORAGE_PERMISSIONS, permissions);
            }
        }).start();

        return true;
    }

    /**
     * Returns validated accepted types
     *
     * @param acceptTypes
     * @return
     */
    private List<String> extractValidMimeTypes(String[] acceptTypes) {
        List<String> acceptTypesList = new ArrayList<String>();
        // A single entry containing commas, such as ".png,.jpg", is split into its parts;
        // otherwise each array entry is one type.
        List<String> tempAcceptTypesList = acceptTypes.length == 1 && acceptTypes[0].contains(",")
                ? Arrays.asList(acceptTypes[0].split(","))
                : Arrays.asList(acceptTypes);
        MimeTypeMap mtp = MimeTypeMap.getSingleton();
        for (String type : tempAcceptTypesList) {
            // Extension entries like ".jpg" are mapped to their MIME type, and unknown extensions
            // are dropped. Trimming here handles spaces left after splitting, e.g. " .jpg".
            if (type != null && type.trim().startsWith(".")) {
                String extension = type.trim().substring(1, type.trim().length());
                String mimeType = mtp.getMimeTypeFromExtension(extension);
                if (mimeType != null && !acceptTypesList.contains(mimeType)) {
                    acceptTypesList.add(mimeType);
                }
            } else {
                // A MIME entry is kept only if the map returns an extension for it. Both branches
                // skip duplicates, so ".jpg" together with "image/jpeg" yields one entry.
                String extension = mtp.getExtensionFromMimeType(type);
                if (extension != null && !acceptTypesList.contains(type)) {
                    acceptTypesList.add(type);
                }
            }
        }
        return acceptTypesList;
    }

    private void takePhoto() {
        // Fixed file name, so every capture overwrites the previous picture at the same path.
        String IMAGE_FILE_NAME = "IMG_YD.jpg";
        String imgPath = Environment.getExternalStorageDirectory() + File.separator
                + Environment.DIRECTORY_PICTURES + File.separator;
        // AndPermission builds the URI the camera app writes into; REQUEST_CAMERA later returns it
        // to the page.
        imageUri = AndPermission.getFileUri(this, new File(imgPath + IMAGE_FILE_NAME));
        //存储数据
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        MainActivity.this.startActivityForResult(imageCaptureIntent, REQUEST_CAMERA);
    }

    /**
     * 当activity 在前台运行时，intent被其他activity启动
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String scheme = intent.getStringExtra("SchemeUrl");
        // Unlike onCreate, the prefix is checked against the configured root rather than the
        // current baseUrl. An accepted URL is loaded at once into the existing web view.
        if (!TextUtils.isEmpty(scheme) && scheme.startsWith(Constant.BASE_URL) && isSiteUrl(scheme)) {
            baseUrl = scheme;
            webView.loadUrl(baseUrl);
        }
    }

    /**
     * 是否为本站（与BASE_URL同协议、同主机）的地址
     */
    private static boolean isSiteUrl(String url) {
        Uri uri = Uri.parse(url), site = Uri.parse(Constant.BASE_URL);
        return site.getScheme().equals(uri.getScheme()) && site.getHost().equals(uri.getHost());
    }


    private static boolean isExit = false;

    /*
     * @Desc 点击返回键：网页可后退则后退，否则弹出退出确认框。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first walks the page history; only with no history left does it ask before
                // closing.
                if (webView.canGoBack()) {
                    webView.goBack();//返回上个页面
                    return true;
                } else {//退出整个程序
                    AlertDialog.Builder ad = new AlertDialog.Builder(this);
                    ad.setMessage("确认要退出吗？");
                    ad.setTitle("提示：");
                    ad.setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                        }
                    });
                    ad.setNegativeButton("继续采购", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.create().show();
                }
                break;
        }
        // Back is always reported as handled, whether the page went back or the dialog opened;
        // other keys fall through to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }


    // 扫二维码 Begin
    private static final int REQUEST_UPDATE_STORAGE_PERMISSIONS = 107;
    public static final int REQUEST_LOCATION_PERMISSIONS = 103;
    public static final int REQUEST_CONTACTS_PERMISSIONS = 105;


    private ArrayList<String> mSelectPath;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_QRCODE_PERMISSIONS: {
                if (2 == resultCode) {
                    webView.reload();
                }
                break;
            }
            case REQUEST_SELECT_FILE: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only Lollipop and later use the array callback. The parsed result is null
                    // when the picker was cancelled, which tells the page no file was chosen.
                    if (null == uploadMessage)
                        return;
                    uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    uploadMessage = null;
                }
                break;
            }
            case REQUEST_CAMERA: {
                // Success returns the camera's output URI; any other result code answers null.
                uploadMessage.onReceiveValue(resultCode == RESULT_OK ? new Uri[]{imageUri} : null);
                uploadMessage = null;
                break;
            }
            case FILECHOOSER_RESULTCODE: {
                if (null == mUploadMessage)
                    return;
                // A missing intent or a non-OK result answers null; otherwise the picked content
                // URI is returned.
                Uri result = data == null || resultCode != RESULT_OK ? null
                        : data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                break;
            }
            // Request 3 returning result code 4 opens the measurement screen.
            case 3: {
                if (4 == resultCode) {
                    Intent intentM = new Intent(this, MeasureActivity.class);
                    startActivity(intentM);
                }
                break;
            }
            case REQUEST_UPDATE_STORAGE_PERMISSIONS: {
                // After returning from the settings screen, the update download starts only if
                // storage permission is now granted.
                if (AndPermission.hasPermissions(MainActivity.this, Permission.Group.STORAGE)) {
                    startUpdateService();
                }
                break;
            }
            case REQUEST_LOCATION_PERMISSIONS: {
                // Starting the client delivers a fix to MyBDLocationListener. Without permission
                // the page receives -1,-1, the same value used for every failed location.
                if (AndPermission.hasPermissions(MainActivity.this, Permission.Group.LOCATION)) {
                    mLocationClient.start();
                } else {
                    webView.loadUrl("javascript:$.setLngLat('-1','-1')");
                }
                break;
            }
            //扫码结果
            case 9: {
                if (RESULT_OK == resultCode) {
                    String res = data.getStringExtra("result");
                    // The scanned text is URL-encoded into the code parameter, e.g. "a b" becomes
                    // code=a%20b, and the decode page opens in the web view.
                    webView.loadUrl(DECODE_URL + "?code=" + Uri.encode(res));
                }
                break;
            }
            //选择/拍摄图片
            case TWAPIContext.UPLOAD_PICTURE_REQUEST_CODE: {
                if (RESULT_OK == resultCode) {
                    // The picker's result intent is reused as the service intent: upload target,
                    // field name and callback are added as extras, and its component becomes
                    // UploadPictureService.
                    data.putExtra("com.mellevia.yaodian.twapi.upload.url", uploadUrl);
                    data.putExtra("com.mellevia.yaodian.twapi.upload.inputName", uploadInputName);
                    data.putExtra("twapi.uploadPicture.callback", uploadCallBackFunction);
                    startService(data.setClass(this, UploadPictureService.class));
                }
                break;
            }
            //选择图片后进入裁剪
            case 13: {
                if (resultCode == RESULT_OK) {
                    // Only the first selected path is cropped, and the crop screen reports back
                    // under request code 15.
                    mSelectPath = data.getStringArrayListExtra("select_result");
                    Intent cutIntent = new Intent(this, ImageCutActivity.class);
                    cutIntent.putExtra("path", mSelectPath.get(0));
                    startActivityForResult(cutIntent, 15);
                }
                break;
            }
            //裁剪图片根据规定尺寸后return
            case 15: {
                // After cropping, the page reloads whatever the result code was.
                webView.reload();
                break;
            }

        }
    }

    /**
     * wx授权登录回调：设置unionid后请求用户信息并回传给网页.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetOpenidEvent(SetUnionidEvent event) {
        // The unionid is sent to the page first. The user info fetched with the event's token and
        // openid is then passed to the same setOpenid function.
        webView.loadUrl("javascript:setOpenid('" + event.unionid + "')");

        OkGo.<String>get("https://api.weixin.qq.com/sns/userinfo")
                .params("access_token", event.access_token)
                .params("openid", event.openid)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        String body = response.body();
                        if (body != null) {
                            // 转义反斜杠与单引号，避免破坏JS字符串
                            body = body.replace("\\", "\\\\").replace("'", "\\'");
                        }
                        // Escaping backslashes before quotes keeps the body a valid single-quoted
                        // JavaScript string; a null body is passed as the text null.
                        webView.loadUrl("javascript:setOpenid('" + body + "')");
                    }
                });
    }
    //**--------------wx授权登录，回调函数 end---------------/

    /**
     * 支付成功，回调函数.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxPayEvent(WxPayEvent event) {
        // The payment error code is passed to the page as a quoted string argument.
        webView.loadUrl("javascript:RenovatePage('" + event.errCode + "')");
    }
    //**--------------支付成功，回调函数 end---------------/

    //**--------------H5调起APP插件-关闭当前页面，回调函数 begin---------------/


    /**
     * H5调起APP插件-关闭当前页面，回调函数.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onH5ToAPPCallBackEvent(H5ToAPPCallBackEvent event) {
        // Action and data are inserted as two single-quoted JavaScript string arguments.
        String excuteContext = String.format("javascript:H5ToAPPCallBack('%s','%s')", event.getAction(), event.getData());
        Log.i("H5ToAPPCallBackEvent", excuteContext);
        webView.loadUrl(excuteContext);
    }

    /**
     * 申请存储权限
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionEvent(PermissionEvent event) {
        // Requests storage permission under REQUEST_STORAGE_PERMISSIONS; a grant under that code
        // triggers no further action.
        requestPermission(REQUEST_STORAGE_PERMISSIONS, Permission.Group.STORAGE);
    }

    private MyDialog dialog;
    private View tipView;
    private TextView tv_content;

    /**
     * 显示更新下载进度
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(UpdateTipEvent event) {
        // The dialog is created on the first progress event and reused. At 100 it is cancelled and
        // tipView cleared so the next download builds a new one. A negative value shows the
        // failure text and leaves the dialog open.
        if (tipView == null) {
            tipView = View.inflate(this, R.layout.dialog_update_tip, null);
            tv_content = tipView.findViewById(R.id.tv_content);
            dialog = new MyDialog(this, tipView, R.style.dialog);
            dialog.show();
        }

        if (event.progress < 0) {
            tv_content.setText(getString(R.string.update_download_failed));
        } else {
            // Progress arrives on a 0–100 scale and is divided by 100 for the percent formatter,
            // e.g. 45 shows as 45%.
            tv_content.setText("正在下载更新中，请稍等……" + NumberFormat.getPercentInstance().format(event.progress / 100.0));
            if(event.progress ==100){
                dialog.cancel();
                tipView = null;
            }
        }
    }
    //**--------------H5调起APP插件-关闭当前页面，回调函数 end---------------/

    /**
     * 供H5调用，把当前站点的Cookie保存到本地。
     */
    class CookieJsInterface {
        @JavascriptInterface
        public void saveCookie() {
            // Syncs cookies first so the read sees current values, then stores the cookie string
            // for the current baseUrl in preferences under the key cookie.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.acceptCookie();
            com.tencent.smtt.sdk.CookieSyncManager.getInstance().sync();
            String cookieStrings = cookieManager.getCookie(baseUrl);
            PrefUtils.setString(MainActivity.this, "cookie", cookieStrings);    //存本地
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only if initWebView ran, so the null check covers a user who
        // declined the protocol.
        if (uploadResultReceiver != null) {
            unregisterReceiver(uploadResultReceiver);
        }
        countDownTimer.cancel();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //-------begin--------保存图片----------------

    /**
     * 申请存储权限后保存图片
     */
    private class SaveImage extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Downloads imgurl into the Download folder, named by Utils.getFileName, then asks the
            // media scanner to index the file. Any exception becomes the failure text shown by the
            // toast.
            String result = "";
            try {
                String sUrl = Environment.getExternalStorageDirectory().toString();
                File dir = new File(sUrl + "/Download");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(sUrl + "/Download/" + Utils.getFileName(imgurl));
                InputStream in = null;
                URL url = new URL(imgurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // The connection attempt gives up after 20 seconds.
                conn.setConnectTimeout(20 * 1000);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = conn.getInputStream();
                }
                // Copies the response in 4096-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[4096];
                FileOutputStream output = new FileOutputStream(file);
                while (true) {
                    int read = in.read(buffer);
                    if (read == -1)
                        break;
                    output.write(buffer, 0, read);
                }
                output.close();
                in.close();
                conn.disconnect();
                result = "图片已保存至：" + file.getAbsolutePath();
                // Broadcasting a scan request makes the saved image appear in galleries.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                MainActivity.this.sendBroadcast(intent);
            } catch (Exception ex) {
                result = "保存失败！" + ex.getLocalizedMessage();
                Log.e("onPostExecute", ex.toString() + " " + ex.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so the toast can be shown directly.
            Toast.makeText(MainActivity.this, result, Toast.LENGTH_SHORT).show();
        }
    }

    //--------end---------保存图片----------------

    //region ***** 下载文件相关 *****
    private String downloadUrl;

    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Every web download is treated as an app update: the URL is stored for
            // startUpdateService, and storage permission is requested first if missing.
            downloadUrl = url;
            if (!AndPermission.hasPermissions(MainActivity.this, Permission.Group.STORAGE)) {
               requestPermission(REQUEST_UPDATE_STORAGE_PERMISSIONS, Permission.Group.STORAGE);
            } else {
                startUpdateService();
            }
        }
    }
    //endregion

    /**
     * 处理应用关键的功能，如相机、定位、电话...
     *
     * @param permissions {@link Permission}.
     */
    public void requestPermission(final int requestCode, String... permissions) {
        // 获取权限后的回调
        Action<List<String>> listener = new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                // Only scanner, update and location codes act on a grant; other codes, such as
                // storage for saving images, do nothing further.
                switch (requestCode) {
                    //扫描二维码
                    case REQUEST_CAMERA_PERMISSIONS: {
                        Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                        startActivityForResult(intent, 9);
                        break;
                    }
                    //启动更新Service()
                    case REQUEST_UPDATE_STORAGE_PERMISSIONS:
                        startUpdateService();
                        break;
                    //开启定位
                    case REQUEST_LOCATION_PERMISSIONS:
                        mLocationClient.start();
                        break;

                }
            }
        };

        // 权限被拒绝后的回调
        Action<List<String>> listenerFailure = new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                // A permanent denial shows the settings dialog. A one-time location denial sends
                // -1,-1 so the page still gets an answer.
                if (AndPermission.hasAlwaysDeniedPermission(MainActivity.this, permissions)) {
                    showSettingDialog(MainActivity.this, requestCode, permissions);
                } else {
                    if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
                        webView.loadUrl("javascript:$.setLngLat('-1','-1')");
                    }
                }
            }
        };

        AndPermission.with(this).runtime().permission(permissions).onGranted(listener).onDenied(listenerFailure).start();
    }

    public void showSettingDialog(Context context, final int requestCode, final List<String> permissions) {
        List<String> permissionNames = Permission.transformText(context, permissions);
        // The permission names are joined one per line into the always-denied message.
        String message = context.getString(R.string.message_permission_always_failed, TextUtils.join("\n", permissionNames));
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setTitle("提示：");
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
                // The same request code goes to the settings screen, so onActivityResult can
                // recheck the permission on return.
                setPermission(requestCode);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
                // Cancelling a location request still answers the page with -1,-1.
                if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
                    webView.loadUrl("javascript:$.setLngLat('-1','-1')");
                }
            }


        });
        AlertDialog ad = builder.create();
        ad.show();
    }

    public void setPermission(int requestCode) {
        goToSetting(requestCode);

    }

    protected void toast(int msg) {
        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * 调用百度定位
     */
    public void getLocation() {
        // Location is fetched only after permission; the granted callback starts mLocationClient.
        requestPermission(REQUEST_LOCATION_PERMISSIONS, Permission.Group.LOCATION);
    }

    private LocationClient mLocationClient;
    private MyBDLocationListener mBDLocationListener;

    /**
     * Builds and configures the client once, after consent; starting it is deferred until location
     * permission is granted.
     */
    private void setLocOption() {
        //初始化设置定位
        mLocationClient = new LocationClient(getApplicationContext());
        //创建定位监听
        mBDLocationListener = new MyBDLocationListener();
        //注册定位事件
        mLocationClient.registerLocationListener(mBDLocationListener);
        //其他定位设置
        LocationClientOption option = new LocationClientOption();
        //设置高精度模式
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置定位优先级
        option.setPriority(1);
        //返回百度经纬度坐标系
        option.setCoorType("bd09ll");
        //设置设置发起定位请求的间隔(ms)
        option.setScanSpan(5000);
        //设置反地址编码
        option.setIsNeedAddress(true);
        //需要设备方向
        option.setNeedDeviceDirect(true);
        //gps可用
        option.setOpenGps(true);
        // 设置locationClientOption
        mLocationClient.setLocOption(option);

    }

    /**
     * 百度定位监听
     */
    private class MyBDLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            //可以在此处获取当前经纬度
            if (location != null) {
                // The code treats Double.MIN_VALUE as a missing coordinate; if either coordinate
                // is missing, -1,-1 is reported.
                if (location.getLongitude() == Double.MIN_VALUE || location.getLatitude() == Double.MIN_VALUE) {
                    webView.loadUrl("javascript:$.setLngLat('-1','-1')");
                } else {
                    webView.loadUrl("javascript:$.setLngLat('" + location.getLongitude() + "','" + location.getLatitude() + "')");
                }
                // Stops after the first non-null result, so each start yields one report to the
                // page.
                mLocationClient.stop();
            }
        }
    }

    /**
     * Go to system setting page.
     *
     * @param requestCode setting page.
     */
    private void goToSetting(int requestCode) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Opens this app's details screen, where the user can change permissions.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
            intent.setData(uri);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", MainActivity.this.getPackageName());
        }
        startActivityForResult(intent, requestCode);
    }

    // 扫二维码 End

    //开始下载更新
    private void startUpdateService() {
        Intent intent = new Intent(this, UpdateService.class);
        // The download URL last captured by the download listener is passed to UpdateService as
        // apkUrl.
        intent.putExtra("apkUrl", downloadUrl);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatusBarCompat.setTranslucent(getWindow(), true);
        if (!EventBus.getDefault().isRegistered(this)) {
            // Re-registers only when not already registered, since onCreate registers too.
            EventBus.getDefault().register(this);
        }
    }

    //region ***** 变量定义 *****
    //webview
    private LinearLayout viewContainer;
    /**
     * Set by the image long-press and read by SaveImage in the background.
     */
    private String imgurl;
    private String curUrl;
    /**
     * Created in initWebView; stays null if the user declined the protocol.
     */
    private BroadcastReceiver uploadResultReceiver;
    //endregion
}

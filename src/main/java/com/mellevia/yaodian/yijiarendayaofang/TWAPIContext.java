/*
 * Lets JavaScript in the hosting page reach native features: each @JavascriptInterface method
 * turns the page's string or int arguments into WeChat OpenSDK requests (share, login, pay,
 * launching a mini program) or into calls on the owning MainActivity (permission requests,
 * location, a scanner or picture picker started for result). One IWXAPI is created and registered
 * with Constant.WX_APP_ID in the constructor, and the share, login, pay and install-check methods
 * all send through it; jumpWXXCX builds its own for the app id in its JSON. Most results do not
 * come back as return values: the scanner and picker report through the activity's results under
 * request codes 9 and UPLOAD_PICTURE_REQUEST_CODE, and IsInstalledWXApp posts an
 * H5ToAPPCallBackEvent on the default EventBus. uploadPicture stores its arguments in
 * MainActivity's fields before starting the picker. webCache holds one string between setCache and
 * getCache.
 */
package com.mellevia.yaodian.yijiarendayaofang;

import android.Manifest;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.mellevia.yaodian.yijiarendayaofang.bean.AppInstalledReq;
import com.mellevia.yaodian.yijiarendayaofang.bean.CommonJson;
import com.mellevia.yaodian.yijiarendayaofang.bean.H5ToAPPCallBackEvent;
import com.mellevia.yaodian.yijiarendayaofang.bean.JumpWXXCXReq;
import com.mellevia.yaodian.yijiarendayaofang.utils.Constant;
import com.mellevia.yaodian.yijiarendayaofang.utils.Utils;
import com.mellevia.zxinglib.activity.ScanActivity;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yanzhenjie.permission.AndPermission;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

/**
 * The base context is the activity, so getResources and new Intent(this, ...) resolve against
 * MainActivity.
 */
public class TWAPIContext extends ContextWrapper {
    /**
     * The owning activity, used for permission checks, starting activities for result and holding
     * upload parameters.
     */
    private MainActivity parent = null;
    private Intent scanIntent = null;
    private IWXAPI wxApi = null;

    /**
     * H5和客户端交互通信
     * @param context
     * **/
   public TWAPIContext(MainActivity context) {
        super(context);
        this.parent = context;
        this.wxApi = WXAPIFactory.createWXAPI(this.parent,Constant.WX_APP_ID);
        // The app id is registered once, before any request is sent through wxApi.
        this.wxApi.registerApp(Constant.WX_APP_ID);
   }

    /**
     * 调取二维码图像
     */
    @JavascriptInterface
    public void scancode(){
        Log.e("scancode",""+ AndPermission.hasPermissions(parent,Manifest.permission.CAMERA));
        // Below Android M permissions are granted at install, so the scanner opens directly; on M
        // and later without CAMERA the activity is asked to request it and this call returns
        // without opening the scanner.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&!AndPermission.hasPermissions(parent,Manifest.permission.CAMERA)){
            parent.requestPermission(MainActivity.REQUEST_CAMERA_PERMISSIONS,Manifest.permission.CAMERA);
        }else {
            Intent scanIntent = new Intent(this, ScanActivity.class);
            // The scan result returns to the activity under request code 9.
            parent.startActivityForResult(scanIntent, 9);
        }
    }

    /**
     * wxshare
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Shorthand that passes empty title, description and image and 0 as the scene type.
     */
    @JavascriptInterface
    public void wxshared(final String url) {
        wxshared(url,"",0);
    }

    @JavascriptInterface
    public void wxshared(final String url, final String desc,final int type) {
        wxshared(url,desc,"","",type);
    }

    /**
     * Shares a web page link; the thumbnail is downloaded from imgUrl, or is the launcher icon
     * when imgUrl is empty.
     */
    @JavascriptInterface
    public void wxshared(final String url, final String desc,final String title,final String imgUrl, final int type) {
        // 初始化一个WXWebpageObject对象
        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = url;

        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpageObj);
        Bitmap bmp;
        if(TextUtils.isEmpty(imgUrl)) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }else {
            Bitmap bmpUrl = null;
            try {
                bmpUrl = Picasso.with(parent).load(imgUrl).get();
                // Scaled to a fixed 200x200 whatever the source's aspect ratio.
                bmp = Bitmap.createScaledBitmap(bmpUrl, 200, 200, true);
            } catch (IOException e) {
                e.printStackTrace();
                bmp = null;
            }
        }

        msg.setThumbImage(bmp);


        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A chat share sets title and description separately; a timeline share uses desc as the
        // title and ignores title. Any other type leaves req.scene unset.
        if(type==SendMessageToWX.Req.WXSceneSession){
            msg.title = title;
            msg.description = desc;
            req.scene = SendMessageToWX.Req.WXSceneSession;  // 聊天界面
        }else if(type==SendMessageToWX.Req.WXSceneTimeline){
            msg.title = desc;
            req.scene = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈
        }
        // The current time in milliseconds serves as the transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        wxApi.sendReq(req);
    }

    /**
     * Shares a whole image: data is converted by Utils.stringToBitmap, the full bitmap becomes the
     * image object and a 200x350 copy the thumbnail; with empty data the launcher icon serves as
     * both.
     */
    @JavascriptInterface
    public void wxsharedImage(final String data, final int type) {
        // 初始化一个WXImageObject对象
        Bitmap bmpUrl = null;
        Bitmap bmp=null;
        // 用WXImageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        if(TextUtils.isEmpty(data)) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            msg.setThumbImage(bmp);
            bmpUrl=bmp;
        }else {
            bmpUrl = Utils.stringToBitmap(data);
            bmp = Bitmap.createScaledBitmap(bmpUrl, 200, 350, true);
            msg.setThumbImage(bmp);
        }
        // The image object gets the unscaled bitmap; only the thumbnail is scaled.
        WXImageObject imgObj = new WXImageObject(bmpUrl);
        msg.mediaObject= imgObj;


        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        if(type==SendMessageToWX.Req.WXSceneSession){
            req.scene = SendMessageToWX.Req.WXSceneSession;  // 聊天界面
        }else if(type==SendMessageToWX.Req.WXSceneTimeline){
            req.scene = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈
        }
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        wxApi.sendReq(req);
    }

    /**
     * Shares a mini program card; wxPath is the web page link set alongside it, and type only
     * picks the scene.
     */
    @JavascriptInterface
    public void wxsharedMiniProgram(final String wxPath, final String wxUserName, final String wxPagePath, final String title, final String desc, final String imgUrl, final int type ){
        Log.e("wxsharedMiniProgram",imgUrl);
        Log.e("wxsharedMiniProgram","userName="+wxUserName);
        Log.e("wxsharedMiniProgram","path="+wxPagePath);
        Log.e("wxsharedMiniProgram","title="+title);
        Log.e("wxsharedMiniProgram","desc="+desc);
        Log.e("wxsharedMiniProgram","type="+type);

        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = wxPath; // 兼容低版本的网页链接
        // The release type is fixed here and does not depend on any argument.
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = wxUserName;     // 小程序原始id
        miniProgramObj.path = wxPagePath;            //小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;                    // 小程序消息title

        msg.description =desc;// 小程序消息desc
        Bitmap bmp = null;
        if(TextUtils.isEmpty(imgUrl)) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }else {
            try {
                bmp = Picasso.with(parent).load(imgUrl).get();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed download falls back to the launcher icon, so a thumbnail is always set
                // here.
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            }
        }
        // needRecycle is false, so bmp is encoded as PNG bytes without being recycled.
        msg.thumbData=bmpToByteArray(bmp,false);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        if(type==SendMessageToWX.Req.WXSceneSession){
            req.scene = SendMessageToWX.Req.WXSceneSession;  // 聊天界面
        }else if(type==SendMessageToWX.Req.WXSceneTimeline){
            req.scene = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈
        }
        // Ids for this share read like "miniProgram12345", the prefix followed by the millisecond
        // clock.
        req.transaction = buildTransaction("miniProgram");
        req.message = msg;
        wxApi.sendReq(req);

    }

    /**
     * Prefixes the millisecond clock with type, e.g. "webpage" at 12345 ms gives "webpage12345"; a
     * null type yields the bare number.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Sends a fixed link with a long fixed title and description to a chat, with a 150x150
     * launcher-icon thumbnail.
     */
    private void send2Text() {
        // 初始化一个WXWebpageObject对象
        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = "http" + "://www.qq.com";

        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpageObj);
        msg.title = "WebPage Title WebPage Title WebPage Title WebPage Title WebPage Title WebPage Title WebPage Title WebPage Title WebPage Title " +
                "Very Long Very Long Very Long Very Long Very Long Very Long Very Long Very Long Very Long Very Long";
        msg.description = "WebPage Description WebPage Description WebPage Description WebPage Description WebPage Description WebPage Description" +
                " WebPage Description WebPage Description WebPage Description " +
                "Very Long Very Long Very Long Very Long Very Long Very Long Very Long";
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        // The full-size icon is recycled once the scaled copy exists; the copy itself is recycled
        // by bmpToByteArray because needRecycle is true.
        bmp.recycle();
        msg.thumbData= bmpToByteArray(thumbBmp, true);

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession; // 聊天界面
        wxApi.sendReq(req);

    }

    /**
     * Encodes bmp as PNG, which is lossless and ignores the quality value 100; with needRecycle
     * true the bitmap is recycled after compressing, so callers must not use it afterwards.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        // The bytes are already in output, so recycling before this read loses nothing.
        byte[] result = output.toByteArray();
        // Closing a ByteArrayOutputStream has no effect; the catch only satisfies the declared
        // IOException.
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the most precise size the API level offers: allocation size from KitKat, byte count
     * from HONEYCOMB_MR1, else row bytes times height, e.g. a 200x200 ARGB_8888 bitmap typically
     * gives 800 * 200 = 160000.
     */
    public  int  getBitmapSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * 微信登录
     */
    @JavascriptInterface
    public void wxLogin() {
        // snsapi_userinfo asks for profile access; the state string is returned with the
        // authorization response, letting it be matched to this request.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "yaodian_wx_login";
        wxApi.sendReq(req);
    }

    /**
     * 微信支付
     */
    @JavascriptInterface
    public void wxPay(String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign) {
        // Every field except appId comes from the page unchanged; sign must already be computed
        // over them, as no signing happens here.
        PayReq req = new PayReq();
        req.appId = Constant.WX_APP_ID;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = packageValue;
        req.sign = sign;
        wxApi.sendReq(req);
    }


    @JavascriptInterface
    public String readContacts() {
        // Returns "-1" when READ_CONTACTS is missing, after asking the activity to request it, so
        // the page must call again after the grant to get contacts. Unlike scancode, the check
        // runs on every Android version.
        String res="-1";
        if(!AndPermission.hasPermissions(parent,Manifest.permission.READ_CONTACTS)){
            parent.requestPermission(MainActivity.REQUEST_CONTACTS_PERMISSIONS,Manifest.permission.READ_CONTACTS);
        }else {
            res = Utils.getContacts(parent);
        }

        return res;
    }

    /**
     * Reports only whether either location permission is held, as the string "true" or "false";
     * the state of the device's location setting is not read.
     */
    @JavascriptInterface
    public String isLocServiceEnable(){
        boolean coarseLocation=AndPermission.hasPermissions(parent,Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean fineLocation=AndPermission.hasPermissions(parent,Manifest.permission.ACCESS_FINE_LOCATION);
        Log.e("isLocServiceEnable",coarseLocation+"  "+fineLocation);
        if(coarseLocation||fineLocation){
            Log.e("isLocServiceEnable","true");
            return "true";
        }else {
            return "false";
        }

    }
    @JavascriptInterface
    public void getLngLat(){
        // Nothing is returned to the page; what getLocation produces is handled by the activity.
        parent.getLocation();
    }
    /**
     * Kept only in this object's memory; getCache returns null until setCache is called, and each
     * setCache replaces the previous value.
     */
    private String webCache;
    @JavascriptInterface
    public void setCache(String str){
        webCache=str;
    }

    @JavascriptInterface
    public String getCache(){
        return webCache;
    }
    @JavascriptInterface
    public void setPermission(){
        // Passes the location request code, so the activity handles this as a location permission
        // request.
        parent.setPermission(MainActivity.REQUEST_LOCATION_PERMISSIONS);
    }

    /**
     * 图片上传：选择图片，结果交给MainActivity的onActivityResult处理。
     * uploadUrl:上传图片url;inputElementName:上传图片input文件控件的名字;uploadCallBackFunction:H5文件上传回调函数
     */
    @JavascriptInterface
    public void uploadPicture(final String uploadUrl,final String inputElementName,final String uploadCallBackFunction){
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.setType("image/*");
        // Stored before the picker starts so the activity can read them when the result arrives; a
        // second call before then overwrites them.
        parent.uploadUrl = uploadUrl;
        parent.uploadInputName = inputElementName;
        parent.uploadCallBackFunction = uploadCallBackFunction;
        parent.startActivityForResult(photoPickerIntent, UPLOAD_PICTURE_REQUEST_CODE);
    }
    /**
     * Opens a GET with 10-second connect and read timeouts and returns the body stream only for
     * HTTP 200; another status or an IOException while connecting yields null.
     */
    private InputStream getInputStreamByUrl(String url){
        URL fileUrl = null;
        try {
            fileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) fileUrl.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(10000);
        try {
            conn.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        InputStream is=null;
        try {
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                is = conn.getInputStream();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }
    /**
     * Request code for the picker started by uploadPicture, distinct from the scanner's 9.
     */
    public static final int UPLOAD_PICTURE_REQUEST_CODE = 10;

    /**
     * 和小程序交互
     * @param json
     */

    @JavascriptInterface
    public void JumpWXXCX(String json) {
        // Capitalised alias; both spellings reach the same handler.
        jumpWXXCX(json);
    }

    @JavascriptInterface
    public void jumpWXXCX(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        Log.i("jumpWXXCX", json);

        // The JSON supplies appId, userName, path and miniProgramType; Gson returns null for input
        // such as "null", hence the check.
        JumpWXXCXReq jumpWXXCXReq = new Gson().fromJson(json, JumpWXXCXReq.class);
        if (jumpWXXCXReq == null) {
            return;
        }
        // A separate IWXAPI is created for the JSON's appId instead of using wxApi, and it is not
        // registered here.
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(parent, jumpWXXCXReq.getAppId());
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = jumpWXXCXReq.getUserName(); // 填小程序原始id
        req.path = jumpWXXCXReq.getPath();                  //拉起小程序页面的路径
        String strPG = jumpWXXCXReq.getMiniProgramType();
        // A missing type defaults to release; 开发版 maps to TEST, 体验版 to PREVIEW, and any other
        // value leaves miniprogramType unset.
        if (TextUtils.isEmpty(strPG)) {
            strPG = "正式版";
        }
        if (strPG.equals("开发版")) {
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;// 可选打开 开发版，体验版和正式版
        } else if (strPG.equals("体验版")) {
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;// 可选打开 开发版，体验版和正式版
        } else if (strPG.equals("正式版")) {
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        }
        iwxapi.sendReq(req);

    }
    /**
     * str is not read. The answer is posted on the default EventBus as an H5ToAPPCallBackEvent
     * tagged "IsInstalledWXApp", carrying JSON of a CommonJson with success true and data holding
     * the installed flag.
     */
    @JavascriptInterface
    public void IsInstalledWXApp(String str){
        boolean installed=wxApi.isWXAppInstalled();
        CommonJson commonJson=new CommonJson();
        commonJson.setSuccess(true);
        AppInstalledReq req=new AppInstalledReq();
        req.setInstalled(installed);
        commonJson.setData(req);
        H5ToAPPCallBackEvent event = new H5ToAPPCallBackEvent("IsInstalledWXApp",new Gson().toJson(commonJson));
        EventBus.getDefault().post(event);
    }

}

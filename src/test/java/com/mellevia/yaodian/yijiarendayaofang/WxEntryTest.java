package com.mellevia.yaodian.yijiarendayaofang;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.mellevia.yaodian.yijiarendayaofang.wxapi.WXEntryActivity;
import com.mellevia.yaodian.yijiarendayaofang.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import com.mellevia.yaodian.yijiarendayaofang.utils.Constant;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WxEntryTest extends AppTestBase {
    static {
        try {
            // WeChat's servers are out of reach here: https goes to this test's local server instead
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty("test.https.port") + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier sandbox
        }
    }

    /** The intent that WeChat starts to answer a request. */
    private Intent fromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void payResultReachesThePage() {
        MainActivity activity = start();
        for (int errCode : new int[]{0, -2}) {
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, resp)).setup().get();
            assertTrue(entry.isFinishing());
            assertEquals("javascript:RenovatePage('" + errCode + "')", lastUrl(activity));
        }
    }

    private void weChatServer() throws Exception {
        String url = serve("/sns/oauth2/access_token", 200, "{\"access_token\":\"t1\",\"openid\":\"o1\",\"unionid\":\"u1\"}".getBytes("UTF-8"));
        serve("/sns/userinfo", 200, "{\"nickname\":\"Tom's\"}".getBytes("UTF-8"));
        System.setProperty("test.https.port", String.valueOf(new URL(url).getPort()));
    }

    @Test
    public void loginCodeBringsTheUserToThePage() throws Exception {
        MainActivity activity = start();
        weChatServer();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "abc";
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, resp)).setup();
        waitFor(() -> lastUrl(activity).contains("nickname"));
        assertEquals("GET /sns/oauth2/access_token?appid=" + Constant.WX_APP_ID + "&secret=" + Constant.WX_APP_SECRET
                + "&code=abc&grant_type=authorization_code", requests.get(0));
        assertEquals("GET /sns/userinfo?access_token=t1&openid=o1", requests.get(1));
        assertEquals("javascript:setOpenid('{\"nickname\":\"Tom\\'s\"}')", lastUrl(activity));
    }

    @Test
    public void cancelledLoginAndShareAnswersPostNothing() throws Exception {
        MainActivity activity = start();
        weChatServer();
        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        for (BaseResp resp : new BaseResp[]{cancelled, shared}) {
            assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, resp)).setup().get().isFinishing());
        }
        Thread.sleep(200);
        idle();
        assertTrue(requests.isEmpty());
        assertEquals(Constant.BASE_URL, lastUrl(activity));
    }
}

/*
 * Drives the WeChat callback activities as WeChat would, sending each answer through the SDK's
 * MMessageActV2 from a context whose package name reads com.tencent.mm and building the activity
 * it starts. The static block reroutes https URLs to the local test server, whose port setUp
 * stores in a system property after serving the token and user-info answers.
 */
package com.mellevia.yaodian.yijiarendayaofang;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import com.mellevia.yaodian.yijiarendayaofang.wxapi.*;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.modelpay.PayResp;
import org.junit.*;
import org.robolectric.Robolectric;
import java.io.IOException;
import java.net.*;

import static com.mellevia.yaodian.yijiarendayaofang.utils.Constant.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WxEntryTest extends AppTestBase {
    static {
        try { // https (WeChat's servers) goes to the local server
            // The factory can be set only once per JVM and throws an Error after that, which the
            // catch swallows; null for other protocols keeps their default handlers. url.getFile()
            // keeps path and query, so the server sees the same request line.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty("test.https.port") + url.getFile()).openConnection();
                }
            });
        } catch (Error setByAnEarlierSandbox) {
        }
    }

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = start();
        String url = serve("/sns/oauth2/access_token", 200, "{\"access_token\":\"t1\",\"openid\":\"o1\",\"unionid\":\"u1\"}".getBytes("UTF-8"));
        serve("/sns/userinfo", 200, "{\"nickname\":\"Tom's\"}".getBytes("UTF-8"));
        System.setProperty("test.https.port", String.valueOf(new URL(url).getPort()));
    }

    /** Starts entry with the intent that WeChat sends to answer a request. */
    private Activity answer(Class<? extends Activity> entry, BaseResp resp) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        return Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void payResultReachesThePage() {
        PayResp resp = new PayResp();
        resp.errCode = -2;
        // A pay answer's errCode, here -2, reaches the page as RenovatePage's string argument, and
        // the entry activity finishes.
        assertTrue(answer(WXPayEntryActivity.class, resp).isFinishing());
        assertEquals("javascript:RenovatePage('-2')", lastUrl(activity));
    }

    @Test
    public void loginCodeBringsTheUserToThePage() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "abc";
        answer(WXEntryActivity.class, resp);
        // The login's GETs run in the background; this polls up to 100 times 50 ms, with idle()
        // running main-thread posts, until the user info reaches the page.
        for (int i = 0; i < 100 && !lastUrl(activity).contains("nickname"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("GET /sns/oauth2/access_token?appid=" + WX_APP_ID + "&secret=" + WX_APP_SECRET
                + "&code=abc&grant_type=authorization_code", requests.get(0));
        // The second call uses the token and openid from the first answer; unionid is not sent.
        assertEquals("GET /sns/userinfo?access_token=t1&openid=o1", requests.get(1));
        assertEquals("javascript:setOpenid('{\"nickname\":\"Tom\\'s\"}')", lastUrl(activity));
    }

    @Test
    public void cancelledLoginAndShareAnswersPostNothing() throws Exception {
        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled login and a share answer both just finish the activity; after the wait no
        // request was made and the page still shows BASE_URL.
        assertTrue(answer(WXEntryActivity.class, cancelled).isFinishing());
        assertTrue(answer(WXEntryActivity.class, new SendMessageToWX.Resp()).isFinishing());
        Thread.sleep(200);
        idle();
        assertTrue(requests.isEmpty());
        assertEquals(BASE_URL, lastUrl(activity));
    }
}

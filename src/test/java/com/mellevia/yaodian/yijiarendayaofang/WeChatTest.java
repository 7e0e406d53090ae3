/*
 * Checks that the app's JavaScript bridge methods for WeChat sharing, login, payment and
 * mini-program launch build the expected SDK requests, and that the installed check answers the
 * page. The shadowed factory returns a proxy that records each sendReq argument in a static list,
 * which setUp clears after starting the activity, so each test reads requests by position from
 * zero.
 */
package com.mellevia.yaodian.yijiarendayaofang;

import android.content.Context;
import android.util.Base64;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.*;
import org.junit.*;
import org.robolectric.annotation.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

import static org.junit.Assert.*;

/**
 * instrumentedPackages lets Robolectric apply the factory shadow to the WeChat SDK, which is not
 * an Android class and is otherwise left uninstrumented.
 */
@Config(shadows = WeChatTest.ShadowWXAPIFactory.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi")
public class WeChatTest extends AppTestBase {
    private static final List<Object> sent = new ArrayList<>();

    /** An IWXAPI that records what reaches WeChat, which is not installed: the rest answers false. */
    @Implements(WXAPIFactory.class)
    public static class ShadowWXAPIFactory {
        @Implementation
        public static IWXAPI createWXAPI(Context context, String appId) {
            return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class}, (proxy, method, args) -> {
                if (method.getName().equals("sendReq")) {
                    sent.add(args[0]);
                }
                // Any other call gets false for a boolean result, 0 for an int and null otherwise;
                // that false is why the installed check below reports not installed.
                return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
            });
        }
    }
    private MainActivity activity;
    private TWAPIContext api;

    @Before
    public void setUp() {
        activity = start();
        api = twapi(activity);
        sent.clear();
    }

    /**
     * Encodes an all-black RGB image of the given size as PNG bytes; UploadTest uses it too.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private <T> T sent(int index) {
        return (T) sent.get(index);
    }

    @Test
    public void sharesHandTheirRequestsToWeChat() throws Exception {
        api.wxshared("https://shop.example/p/1");
        assertEquals("https://shop.example/p/1", ((WXWebpageObject) this.<SendMessageToWX.Req>sent(0).message.mediaObject).webpageUrl);

        String imgUrl = serve("/logo.png", 200, png(300, 300));
        // Both calls run on their own thread and are joined, so they, including the thumbnail
        // fetch from the served URL, have finished before the asserts; the mini-program request is
        // still expected though its image address is port 1 of localhost.
        Thread share = new Thread(() -> {
            api.wxshared("https://shop.example/p/2", "好药", "标题", imgUrl, 1);
            api.wxsharedMiniProgram("https://shop.example", "gh_1", "pages/a", "小程序", "说明", "http://127.0.0.1:1/x.png", 0);
        });
        share.start();
        share.join();
        SendMessageToWX.Req withImage = sent(1);
        assertEquals("1 好药", withImage.scene + " " + withImage.message.title);
        assertNotNull(withImage.message.thumbData);
        WXMiniProgramObject mini = (WXMiniProgramObject) this.<SendMessageToWX.Req>sent(2).message.mediaObject;
        assertEquals("gh_1 pages/a 0", mini.userName + " " + mini.path + " " + mini.miniprogramType);

        api.wxsharedImage(Base64.encodeToString(png(100, 175), Base64.DEFAULT), 0);
        assertTrue(this.<SendMessageToWX.Req>sent(3).message.mediaObject instanceof WXImageObject);
    }

    @Test
    public void loginAndPaySendTheirRequests() {
        api.wxLogin();
        api.wxPay("p1", "prepay1", "nonce", "1700000000", "Sign=WXPay", "sig");
        assertEquals("snsapi_userinfo", this.<SendAuth.Req>sent(0).scope);
        PayReq pay = sent(1);
        assertEquals("prepay1 sig", pay.prepayId + " " + pay.sign);
    }

    @Test
    public void jumpWXXCXLaunchesTheMiniProgramOfTheGivenType() {
        // An empty argument sends nothing; the capitalised JumpWXXCX called next is parsed the
        // same way.
        api.jumpWXXCX("");
        assertEquals(0, sent.size());
        api.JumpWXXCX("{\"appId\":\"wx1\",\"userName\":\"gh_1\",\"path\":\"pages/a\",\"miniProgramType\":\"体验版\"}");
        api.jumpWXXCX("{\"appId\":\"wx1\",\"userName\":\"gh_2\"}");
        WXLaunchMiniProgram.Req trial = sent(0);
        // A miniProgramType of 体验版 becomes type 2, and a missing type becomes 0.
        assertEquals("gh_1 pages/a 2", trial.userName + " " + trial.path + " " + trial.miniprogramType);
        assertEquals(0, this.<WXLaunchMiniProgram.Req>sent(1).miniprogramType);
    }

    @Test
    public void isInstalledWXAppSeesWeChatAndAnswersThePage() throws Exception {
        // Android 11 package visibility needs com.tencent.mm listed in a package element for the
        // app to see WeChat.
        assertTrue(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml"))).contains("<package android:name=\"com.tencent.mm\" />"));
        api.IsInstalledWXApp("");
        // The proxy's false reaches the page through H5ToAPPCallBack as installed:false.
        assertEquals("javascript:H5ToAPPCallBack('IsInstalledWXApp','{\"success\":true,\"data\":{\"installed\":false}}')", lastUrl(activity));
    }
}

package com.mellevia.yaodian.yijiarendayaofang;

import android.util.Base64;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@Config(shadows = ShadowWXAPIFactory.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi")
public class WeChatTest extends AppTestBase {
    private MainActivity activity;
    private TWAPIContext api;

    @Before
    public void setUp() {
        activity = start();
        api = twapi(activity);
        ShadowWXAPIFactory.sent.clear();
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private <T> T sent(int index) {
        return (T) ShadowWXAPIFactory.sent.get(index);
    }

    @Test
    public void sharesHandTheirRequestsToWeChat() throws Exception {
        api.wxshared("https://shop.example/p/1");
        SendMessageToWX.Req page = sent(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, page.scene);
        assertEquals("https://shop.example/p/1", ((WXWebpageObject) page.message.mediaObject).webpageUrl);
        assertNotNull(page.message.thumbData);

        String imgUrl = serve("/logo.png", 200, png(300, 300));
        Thread share = new Thread(() -> api.wxshared("https://shop.example/p/2", "好药", "标题", imgUrl, SendMessageToWX.Req.WXSceneTimeline));
        share.start();
        share.join();
        SendMessageToWX.Req withImage = sent(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, withImage.scene);
        assertEquals("好药", withImage.message.title);
        assertEquals("[GET /logo.png]", requests.toString());
        assertNotNull(withImage.message.thumbData);

        api.wxsharedImage(Base64.encodeToString(png(100, 175), Base64.DEFAULT), SendMessageToWX.Req.WXSceneSession);
        SendMessageToWX.Req image = sent(2);
        assertTrue(image.message.mediaObject instanceof WXImageObject);
        assertNotNull(image.message.thumbData);

        api.wxsharedMiniProgram("https://shop.example", "gh_1", "pages/a", "小程序", "说明", "", SendMessageToWX.Req.WXSceneSession);
        WXMiniProgramObject mini = (WXMiniProgramObject) this.<SendMessageToWX.Req>sent(3).message.mediaObject;
        assertEquals("gh_1", mini.userName);
        assertEquals("pages/a", mini.path);
        assertEquals(WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE, mini.miniprogramType);
    }

    @Test
    public void loginAndPaySendTheirRequests() {
        api.wxLogin();
        api.wxPay("p1", "prepay1", "nonce", "1700000000", "Sign=WXPay", "sig");
        assertEquals("snsapi_userinfo", this.<SendAuth.Req>sent(0).scope);
        PayReq pay = sent(1);
        assertEquals("prepay1", pay.prepayId);
        assertEquals("sig", pay.sign);
    }

    @Test
    public void jumpWXXCXLaunchesTheMiniProgramOfTheGivenType() {
        api.jumpWXXCX("");
        assertEquals(0, ShadowWXAPIFactory.sent.size());
        api.JumpWXXCX("{\"appId\":\"wx1\",\"userName\":\"gh_1\",\"path\":\"pages/a\",\"miniProgramType\":\"体验版\"}");
        api.jumpWXXCX("{\"appId\":\"wx1\",\"userName\":\"gh_2\"}");
        WXLaunchMiniProgram.Req trial = sent(0);
        assertEquals("gh_1", trial.userName);
        assertEquals("pages/a", trial.path);
        assertEquals(2, trial.miniprogramType);
        assertEquals(0, this.<WXLaunchMiniProgram.Req>sent(1).miniprogramType);
    }

    @Test
    public void isInstalledWXAppAnswersThePage() {
        api.IsInstalledWXApp("");
        assertEquals("javascript:H5ToAPPCallBack('IsInstalledWXApp','{\"success\":true,\"data\":{\"installed\":false}}')", lastUrl(activity));
    }
}

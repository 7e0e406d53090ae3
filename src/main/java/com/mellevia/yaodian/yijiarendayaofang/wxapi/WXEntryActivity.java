/*
 * Handles results the WeChat SDK delivers to this activity. onCreate hands the launch intent to
 * the SDK, which calls back onReq or onResp, and then finishes at once without showing a view.
 * Only a successful authorization response leads to work. Its code is exchanged at the OAuth token
 * endpoint, and the parsed reply is posted on the default EventBus for whichever subscriber
 * handles SetUnionidEvent.
 */
package com.mellevia.yaodian.yijiarendayaofang.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.mellevia.yaodian.yijiarendayaofang.SetUnionidEvent;
import com.mellevia.yaodian.yijiarendayaofang.utils.Constant;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信登录、分享结果：登录成功后用code换取access_token、openid与unionid，交给MainActivity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent must run before finish(), because it is the only place the response is
        // parsed and onResp is reached.
        WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Share results and failed or cancelled logins, meaning any errCode other than ERR_OK, are
        // ignored, so no event is posted for them.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            OkGo.<String>get("https://api.weixin.qq.com/sns/oauth2/access_token")
                    .params("appid", Constant.WX_APP_ID)
                    .params("secret", Constant.WX_APP_SECRET)
                    .params("code", ((SendAuth.Resp) resp).code)
                    .params("grant_type", "authorization_code")
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            // Gson maps the JSON reply onto SetUnionidEvent. An error reply
                            // without an openid leaves that field null and is dropped by the check
                            // below. An empty body, for which fromJson returns null, is dropped
                            // the same way.
                            SetUnionidEvent event = new Gson().fromJson(response.body(), SetUnionidEvent.class);
                            if (event != null && event.openid != null) {
                                EventBus.getDefault().post(event);
                            }
                        }
                    });
        }
    }
}

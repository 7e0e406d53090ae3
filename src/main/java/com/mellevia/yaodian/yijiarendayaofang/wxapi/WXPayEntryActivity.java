/*
 * Receives the WeChat payment result. The SDK parses the launch intent and calls onResp, which
 * reposts the raw errCode as a WxPayEvent on the default EventBus, and the activity then finishes
 * without a view.
 */
package com.mellevia.yaodian.yijiarendayaofang.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.mellevia.yaodian.yijiarendayaofang.WxPayEvent;
import com.mellevia.yaodian.yijiarendayaofang.utils.Constant;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付结果：交给MainActivity回传网页
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay-type responses are forwarded. The errCode is passed unchanged, so success and
        // every error code alike reach the subscriber, which decides what each means.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(new WxPayEvent(resp.errCode));
        }
    }
}

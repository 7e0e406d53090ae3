package com.mellevia.yaodian.yijiarendayaofang;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands out an IWXAPI that records what is sent to WeChat, as the WeChat app would receive it;
 * WeChat is not installed, so the rest answers false.
 */
@Implements(WXAPIFactory.class)
public class ShadowWXAPIFactory {
    static final List<Object> sent = new ArrayList<>();

    @Implementation
    public static IWXAPI createWXAPI(Context context, String appId) {
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendReq")) {
                sent.add(args[0]);
            }
            return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
        });
    }
}

package com.mellevia.yaodian.yijiarendayaofang;

/**
 * 微信授权登录结果，字段名与微信access_token接口的返回一致
 */
public class SetUnionidEvent {
    public String unionid;
    public String access_token;
    public String openid;

    public SetUnionidEvent(String unionid, String access_token, String openid) {
        this.unionid = unionid;
        this.access_token = access_token;
        this.openid = openid;
    }
}

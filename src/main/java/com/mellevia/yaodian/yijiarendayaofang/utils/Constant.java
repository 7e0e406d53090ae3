package com.mellevia.yaodian.yijiarendayaofang.utils;

public class Constant {
    /**
     * 商城首页
     */
    public static final String BASE_URL = "https://hlbrtz.ddyfw.com";
    /**
     * 微信开放平台移动应用的AppID与AppSecret：填入药房自己在微信开放平台登记的值（见README）
     */
    public static final String WX_APP_ID = "wx0000000000000000";
    public static final String WX_APP_SECRET = "00000000000000000000000000000000";
}

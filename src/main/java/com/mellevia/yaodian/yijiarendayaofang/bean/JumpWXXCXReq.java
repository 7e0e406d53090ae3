package com.mellevia.yaodian.yijiarendayaofang.bean;

/**
 * 网页传来的打开小程序参数
 */
public class JumpWXXCXReq {
    private String appId;
    private String userName;
    private String path;
    private String miniProgramType;

    public String getAppId() {
        return appId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPath() {
        return path;
    }

    public String getMiniProgramType() {
        return miniProgramType;
    }
}

package com.mellevia.yaodian.yijiarendayaofang.bean;

public class AppInstalledReq {
    private boolean installed;

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }
}

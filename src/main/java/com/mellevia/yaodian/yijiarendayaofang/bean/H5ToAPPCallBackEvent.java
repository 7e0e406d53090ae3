package com.mellevia.yaodian.yijiarendayaofang.bean;

/**
 * APP执行完H5调起的插件后，回传给网页H5ToAPPCallBack(action, data)
 */
public class H5ToAPPCallBackEvent {
    private String action;
    private String data;

    public H5ToAPPCallBackEvent(String action, String data) {
        this.action = action;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }
}

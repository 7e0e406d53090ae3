package com.mellevia.yaodian.yijiarendayaofang.bean;

/**
 * 回传网页的通用结果
 */
public class CommonJson {
    private boolean success;
    private Object data;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

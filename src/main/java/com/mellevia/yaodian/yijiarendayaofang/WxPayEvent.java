/*
 * Event object carrying a single int error code set at construction.
 */
package com.mellevia.yaodian.yijiarendayaofang;

public class WxPayEvent {
    public int errCode;

    public WxPayEvent(int errCode) {
        this.errCode = errCode;
    }
}

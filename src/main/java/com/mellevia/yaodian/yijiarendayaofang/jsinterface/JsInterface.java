package com.mellevia.yaodian.yijiarendayaofang.jsinterface;

import com.mellevia.yaodian.yijiarendayaofang.MainActivity;

/**
 * 注入网页的AndroidFunction对象
 */
public class JsInterface {
    private MainActivity activity;

    public JsInterface(MainActivity activity) {
        this.activity = activity;
    }
}

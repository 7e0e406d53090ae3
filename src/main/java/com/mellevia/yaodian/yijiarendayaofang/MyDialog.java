package com.mellevia.yaodian.yijiarendayaofang;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 显示自定义布局的对话框
 */
public class MyDialog extends Dialog {

    public MyDialog(Context context, View view, int themeResId) {
        super(context, themeResId);
        setContentView(view);
    }
}

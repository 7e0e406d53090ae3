package com.mellevia.yaodian.yijiarendayaofang;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtils {

    public interface OnProtocolListener {
        /**
         * @param agreed true 同意，false 不同意
         */
        void onResult(boolean agreed);
    }

    /**
     * 用户协议与隐私政策
     */
    public static void showProtocolDialog(Activity activity, final OnProtocolListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage("欢迎使用" + activity.getString(R.string.app_name) + "！请您阅读并同意《用户协议》与《隐私政策》。"
                        + "为提供扫码、定位、拍照上传、微信分享与支付、血压测量等服务，我们会在您使用相应功能时申请所需权限。")
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> listener.onResult(true))
                .setNegativeButton("不同意", (dialog, which) -> listener.onResult(false))
                .show();
    }
}

package com.mellevia.yaodian.yijiarendayaofang;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.mellevia.yaodian.yijiarendayaofang.utils.PrefUtils;
import com.mellevia.yaodian.yijiarendayaofang.utils.Utils;

/**
 * 启动宣导图：全屏依次显示，点击看下一张，看完关闭并记下已显示
 */
public class GuideImagesDialog2 extends Dialog {
    private ImageView imageView;
    private int[] images = new int[0];
    private int index;
    private String key;

    public GuideImagesDialog2(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(v -> showNext());
        setContentView(imageView);
    }

    /**
     * 每个版本显示一次
     */
    public static String getLaunchGuideKey(Context context) {
        return "launch_guide_" + Utils.getAppVersionName(context);
    }

    public void showDialog(String key) {
        this.key = key;
        show();
    }

    public void addData(int... rawIds) {
        images = rawIds;
        index = 0;
        if (images.length > 0) {
            imageView.setImageResource(images[0]);
        }
    }

    private void showNext() {
        index++;
        if (index < images.length) {
            imageView.setImageResource(images[index]);
        } else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        PrefUtils.setBoolean(getContext(), key, true);
        super.dismiss();
    }
}

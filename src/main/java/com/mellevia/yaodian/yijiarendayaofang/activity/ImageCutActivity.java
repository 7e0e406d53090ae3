package com.mellevia.yaodian.yijiarendayaofang.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.mellevia.yaodian.yijiarendayaofang.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片裁剪：显示extra "path"的图片，确定后从中间裁出固定尺寸保存，结果extra "path"为裁剪后的文件
 */
public class ImageCutActivity extends Activity implements View.OnClickListener {
    public static final int CUT_WIDTH = 300;
    public static final int CUT_HEIGHT = 300;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cut);
        bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.iv_picture)).setImageBitmap(bitmap);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        setResult(RESULT_CANCELED);
        if (v.getId() == R.id.btn_confirm) {
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cut_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                crop(bitmap).compress(Bitmap.CompressFormat.JPEG, 90, out);
                setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    /**
     * 从中间裁出CUT_WIDTH:CUT_HEIGHT的区域，再缩放到CUT_WIDTH x CUT_HEIGHT
     */
    private static Bitmap crop(Bitmap source) {
        int cropWidth = Math.min(source.getWidth(), source.getHeight() * CUT_WIDTH / CUT_HEIGHT);
        int cropHeight = cropWidth * CUT_HEIGHT / CUT_WIDTH;
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - cropWidth) / 2,
                (source.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        return Bitmap.createScaledBitmap(cropped, CUT_WIDTH, CUT_HEIGHT, true);
    }
}

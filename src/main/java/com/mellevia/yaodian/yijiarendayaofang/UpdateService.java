package com.mellevia.yaodian.yijiarendayaofang;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.mellevia.yaodian.yijiarendayaofang.utils.Utils;
import com.yanzhenjie.permission.AndPermission;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载网页中的更新包（extra "apkUrl"），以UpdateTipEvent通知进度（失败为-1），下载完成后打开系统安装界面
 */
public class UpdateService extends IntentService {

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String apkUrl = intent.getStringExtra("apkUrl");
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), Utils.getFileName(apkUrl));
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            conn.setConnectTimeout(20 * 1000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            FileOutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            long done = 0;
            int progress = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                done += read;
                int current = total > 0 ? (int) (done * 100 / total) : 0;
                if (current != progress && current < 100) {
                    progress = current;
                    EventBus.getDefault().post(new UpdateTipEvent(progress));
                }
            }
            output.close();
            in.close();
            EventBus.getDefault().post(new UpdateTipEvent(100));
            install(file);
        } catch (IOException e) {
            EventBus.getDefault().post(new UpdateTipEvent(-1));
        }
    }

    private void install(File file) {
        Uri uri = AndPermission.getFileUri(this, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}

package com.mellevia.yaodian.yijiarendayaofang;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片上传：把选中的图片以multipart/form-data提交到网页给的上传地址，
 * 再把服务器的回答通过广播交给MainActivity，由网页的回调函数接收
 */
public class UploadPictureService extends IntentService {

    public UploadPictureService() {
        super("UploadPictureService");
    }

    @Override
    protected void onHandleIntent(Intent data) {
        String uploadUrl = data.getStringExtra("com.mellevia.yaodian.twapi.upload.url");
        String inputName = data.getStringExtra("com.mellevia.yaodian.twapi.upload.inputName");
        String callback = data.getStringExtra("twapi.uploadPicture.callback");
        Uri picture = data.getData();
        String type = getContentResolver().getType(picture);
        String boundary = "----TWAPI" + System.currentTimeMillis();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
            conn.setConnectTimeout(20 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + inputName
                    + "\"; filename=\"" + picture.getLastPathSegment() + "\"\r\nContent-Type: "
                    + (type == null ? "image/jpeg" : type) + "\r\n\r\n").getBytes("UTF-8"));
            copy(getContentResolver().openInputStream(picture), out);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            copy(conn.getInputStream(), answer);
            // 转义反斜杠与单引号，避免破坏JS字符串
            String body = answer.toString("UTF-8").replace("\\", "\\\\").replace("'", "\\'");
            Intent result = new Intent("com.mellevia.yaodian.twapi.action.RECEIVER");
            result.setPackage(getPackageName());
            result.putExtra("com.mellevia.yaodian.twapi.upload.callback.url", "javascript:" + callback + "('" + body + "')");
            sendBroadcast(result);
        } catch (IOException e) {
            Log.e("UploadPictureService", "upload failed: " + e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
    }
}

package com.mellevia.yaodian.yijiarendayaofang;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mellevia.zxinglib.activity.ScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends AppTestBase {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /** An NV21 preview frame: the luminance plane holds text as a QR code (blank for null), then the chroma plane. */
    private static byte[] frame(String text) throws Exception {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 0xEB);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    int cx = x - (WIDTH - 300) / 2;
                    int cy = y - (HEIGHT - 300) / 2;
                    if (cx >= 0 && cy >= 0 && cx < 300 && cy < 300 && code.get(cx, cy)) {
                        nv21[y * WIDTH + x] = 0x10;
                    }
                }
            }
        }
        return nv21;
    }

    /** Runs ScanActivity from the intent the app started, with a back camera, and shows it each frame. */
    private ScanActivity scan(Intent started, byte[]... frames) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started).setup().get();
        SurfaceView surface = (SurfaceView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Field field = ScanActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan);
        for (byte[] frame : frames) {
            shadowOf(camera).invokePreviewCallback(frame);
        }
        return scan;
    }

    @Test
    public void scannedCodeOpensItsPage() throws Exception {
        MainActivity activity = start();
        grant(Manifest.permission.CAMERA);
        for (String code : new String[]{"6901234567892", "MED-2026-0042"}) {
            twapi(activity).scancode();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(9, started.requestCode);
            ScanActivity scan = scan(started.intent, frame(null), frame(code));
            assertTrue(scan.isFinishing());
            shadowOf(activity).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
            assertEquals("https://hlbrtz.ddyfw.com/xcode/decode?code=" + code, lastUrl(activity));
        }
    }

    @Test
    public void blankFramesKeepScanningAndNoCameraCancels() throws Exception {
        Intent intent = new Intent(app, ScanActivity.class);
        assertFalse(scan(intent, frame(null), frame(null)).isFinishing());
        ShadowCamera.clearCameraInfo();
        ScanActivity noCamera = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        assertTrue(noCamera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noCamera).getResultCode());
    }

    @Test
    public void scanAsksForTheCameraFirst() {
        MainActivity activity = start();
        twapi(activity).scancode();
        answerPermissions(activity, true);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(9, started.requestCode);
    }
}

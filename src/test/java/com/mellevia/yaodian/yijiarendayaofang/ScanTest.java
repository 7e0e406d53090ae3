/*
 * Tests ScanActivity with synthetic camera frames, and the scan flow from the TWAPI bridge through
 * ScanActivity back to MainActivity, which loads a decode page for the scanned text. scan
 * registers one back-facing camera, builds the activity, fires surfaceCreated by hand and feeds
 * each frame to the camera's preview callback.
 */
package com.mellevia.yaodian.yijiarendayaofang;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.*;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mellevia.zxinglib.activity.ScanActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends AppTestBase {
    /** A 640x480 NV21 frame showing text as a QR code, or blank for null. */
    private static byte[] frame(String text) throws Exception {
        // A 640x480 luminance plane followed by half as many chroma bytes makes 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Every byte starts light. Only the luminance bytes of dark modules are then set dark, and
        // the chroma stays uniform.
        Arrays.fill(nv21, (byte) 0xEB);
        BitMatrix code = text == null ? new BitMatrix(640, 480) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        for (int i = 0; i < 640 * 480; i++) {
            // Byte i is pixel column i % 640 and row i / 640. For example, i = 1281 is column 1,
            // row 2.
            nv21[i] = code.get(i % 640, i / 640) ? 0x10 : nv21[i];
        }
        return nv21;
    }

    /** Runs ScanActivity with a back camera and shows it each frame. */
    private ScanActivity scan(Intent started, byte[]... frames) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing so that the activity finds a camera and Camera.open
        // succeeds.
        ShadowCamera.addCameraInfo(0, back);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started).setup().get();
        SurfaceView surface = (SurfaceView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric does not create the surface itself, so surfaceCreated is called on every
        // registered callback to start the preview.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The camera field is private, so it is read reflectively to reach its shadow.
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
        for (String code : new String[]{"6901234567892", "MED-2026-0042"}) {
            twapi(activity).scancode();
            // Only the first pass needs the permission answered. The grant then holds for the
            // second pass.
            if (code.startsWith("69")) { // without the camera permission the request comes first
                answerPermissions(activity, true);
            }
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            ScanActivity scan = scan(started.intent, frame(code));
            assertTrue(scan.isFinishing());
            // The scan's result code and intent are fed back to MainActivity as its activity
            // result.
            shadowOf(activity).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
            assertEquals("https://hlbrtz.ddyfw.com/xcode/decode?code=" + code, lastUrl(activity));
        }
    }

    @Test
    public void blankFramesKeepScanningAndNoCameraCancels() throws Exception {
        Intent intent = new Intent(app, ScanActivity.class);
        // A blank frame decodes nothing, so the activity keeps running.
        assertFalse(scan(intent, frame(null)).isFinishing());
        // With no camera registered, onResume must cancel at once.
        ShadowCamera.clearCameraInfo();
        ScanActivity noCamera = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        assertTrue(noCamera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noCamera).getResultCode());
    }
}

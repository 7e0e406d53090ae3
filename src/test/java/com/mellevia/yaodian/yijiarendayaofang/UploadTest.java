/*
 * Drives the app's upload paths under Robolectric by calling its WebView file-chooser callback,
 * its JavaScript upload bridge and its picked-picture result handler directly, then answering each
 * activity the app starts with a result. The choose helper checks which intent the chooser started
 * and returns the URIs the page would get. The upload case runs the started service by hand, then
 * checks the multipart body that reached the test server and the javascript: URL loaded back into
 * the page.
 */
package com.mellevia.yaodian.yijiarendayaofang;

import android.Manifest;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.*;
import com.mellevia.yaodian.yijiarendayaofang.activity.ImageCutActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import java.io.File;
import java.nio.file.Files;
import java.util.*;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = UploadTest.ShadowFileChooserParams.class)
public class UploadTest extends AppTestBase {

    /** The platform's parseResult, which Robolectric's WebView provider leaves out. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // Only an OK result whose intent carries a data URI gives a one-element array; a
            // cancel or a null intent gives null. So a capture answered with RESULT_OK and no
            // intent would get null here, and its non-null URI has to come from the app itself.
            return resultCode == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    /** A file input for ".jpg,.png", answered with result. */
    private Uri[] choose(MainActivity activity, boolean capture, int result, Intent data) {
        // One-element array so the lambda, which can only capture effectively final locals, can
        // hand back what the page's callback received; it stays null if the callback is never
        // called.
        Uri[][] received = new Uri[1][];
        web(activity).getWebChromeClient().onShowFileChooser((WebView) activity.webView.getView(), uris -> received[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{".jpg,.png"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(capture ? MediaStore.ACTION_IMAGE_CAPTURE : "*/*[image/jpeg, image/png]", capture ? started.intent.getAction() : started.intent.getType() + Arrays.toString(started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        shadowOf(activity).receiveResult(started.intent, result, data);
        return received[0];
    }

    @Test
    public void fileInputGetsThePickedOrTakenPicture() {
        MainActivity activity = start();
        // Robolectric's MimeTypeMap starts empty, so without these mappings the extensions could
        // not become MIME types.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        assertArrayEquals(new Uri[]{picked}, choose(activity, false, RESULT_OK, new Intent().setData(picked)));
        // A taken picture comes back as the app's shared content URI for Pictures/IMG_YD.jpg,
        // built from the package name, although the camera returned no intent.
        assertEquals("content://" + app.getPackageName() + ".file.path.share/external_path/Pictures/IMG_YD.jpg", choose(activity, true, RESULT_OK, null)[0].toString());
        assertNull(choose(activity, true, RESULT_CANCELED, null));
    }

    @Test
    public void uploadPicturePostsThePickAndAnswersThePage() throws Exception {
        MainActivity activity = start();
        // WebView exposes only JavascriptInterface-annotated methods to page scripts (API 17 and
        // up), so this guards the bridge entry point.
        assertTrue(TWAPIContext.class.getMethod("uploadPicture", String.class, String.class, String.class).isAnnotationPresent(JavascriptInterface.class));
        String url = serve("/up", 200, "{\"src\":\"it's.png\"}".getBytes("UTF-8"));
        File picture = new File(app.getCacheDir(), "p.png");
        Files.write(picture.toPath(), "PICTURE".getBytes("UTF-8"));
        twapi(activity).uploadPicture(url, "avatar", "onUp");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent upload = shadowOf(app).getNextStartedService();
        // onHandleIntent is called on this thread, so the upload has finished before idle() and
        // the assertions.
        Robolectric.buildService(UploadPictureService.class, upload).create().get().onHandleIntent(upload);
        idle();
        assertTrue(requests.get(0).contains("name=\"avatar\"; filename=\"p.png\"\r\nContent-Type: image/jpeg\r\n\r\nPICTURE\r\n"));
        // The server's JSON goes to the function named by the third argument, inside single
        // quotes, with its apostrophe escaped as \'.
        assertEquals("javascript:onUp('{\"src\":\"it\\'s.png\"}')", lastUrl(activity));
        twapi(activity).uploadPicture(url, "avatar", "onUp");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectedPictureIsCutToTheFixedSizeThenThePageReloads() throws Exception {
        MainActivity activity = start();
        File picture = new File(app.getCacheDir(), "big.png");
        Files.write(picture.toPath(), WeChatTest.png(800, 600));
        // Request code 13 with a select_result path list is what the app treats as a picked
        // picture; it answers by starting the cutting screen.
        activity.onActivityResult(13, RESULT_OK, new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(picture.getPath()))));
        IntentForResult cut = shadowOf(activity).getNextStartedActivityForResult();
        ImageCutActivity cutter = Robolectric.buildActivity(ImageCutActivity.class, cut.intent).setup().get();
        cutter.findViewById(R.id.btn_confirm).performClick();
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(cutter).getResultIntent().getStringExtra("path"));
        assertEquals("300x300", saved.getWidth() + "x" + saved.getHeight());
        shadowOf(activity).receiveResult(cut.intent, shadowOf(cutter).getResultCode(), shadowOf(cutter).getResultIntent());
        assertEquals(1, web(activity).getReloadInvocations());
    }
}

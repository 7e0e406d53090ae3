/*
 * Tests the phone features of the TWAPI JavaScript bridge. It covers contacts read as JSON and a
 * one-shot location reported to the page as a javascript: URL calling $.setLngLat. It also covers
 * the path from a denied location permission through system settings. Location is faked as the
 * last known GPS fix.
 */
package com.mellevia.yaodian.yijiarendayaofang;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.database.MatrixCursor;
import android.location.*;
import android.provider.*;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PhoneTest extends AppTestBase {

    private void location(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private String lngLat(MainActivity activity) {
        twapi(activity).getLngLat();
        idle();
        return lastUrl(activity);
    }

    @Test
    public void readContactsAsksForPermissionThenReturnsThem() {
        // The resolver returns this cursor for the phone content URI. BaseCursor forwards only
        // these three calls to the matrix rows.
        MatrixCursor rows = new MatrixCursor(new String[]{"name", "number"});
        rows.addRow(new Object[]{"张三", "13800000001"});
        rows.addRow(new Object[]{"Li Si", "13900000002"});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new BaseCursor() {
            public boolean moveToNext() { return rows.moveToNext(); }
            public String getString(int column) { return rows.getString(column); }
            public void close() { rows.close(); }
        });
        MainActivity activity = start();
        // Without permission readContacts returns "-1" and starts the permission request. After
        // granting, the same call returns the rows as JSON in cursor order.
        assertEquals("-1", twapi(activity).readContacts());
        answerPermissions(activity, true);
        assertEquals("[{\"name\":\"张三\",\"phone\":\"13800000001\"},{\"name\":\"Li Si\",\"phone\":\"13900000002\"}]", twapi(activity).readContacts());
    }

    @Test
    public void getLngLatGivesTheLocationOnceOrMinusOne() {
        MainActivity activity = start();
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With permission but no known fix, the page gets '-1' for both values. Longitude comes
        // first.
        assertEquals("javascript:$.setLngLat('-1','-1')", lngLat(activity));
        location(116.404, 39.915);
        assertEquals("javascript:$.setLngLat('116.404','39.915')", lngLat(activity));
        // A later fix plus 20 seconds on the clock must not cause a second call, so the page still
        // sees the first location.
        location(121.47, 31.23);
        advance(20000);
        assertEquals("javascript:$.setLngLat('116.404','39.915')", lastUrl(activity));
    }

    @Test
    public void deniedLocationOffersSettingsAndTheirAnswerDecides() {
        MainActivity activity = start();
        // isLocServiceEnable answers as a string, "false" here because no permission is granted.
        assertEquals("false", twapi(activity).isLocServiceEnable());
        location(116.404, 39.915);
        twapi(activity).getLngLat();
        answerPermissions(activity, false);
        // Refusing the permission and then declining the settings dialog reports '-1' to the page.
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("javascript:$.setLngLat('-1','-1')", lastUrl(activity));

        // Blanking the page makes sure the later assertion sees a fresh setLngLat load and not the
        // earlier one.
        activity.webView.loadUrl("about:blank");
        twapi(activity).setPermission();
        // setPermission opens the app's settings for a result. Returning still without permission
        // reports '-1'.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:$.setLngLat('-1','-1')", lastUrl(activity));

        // Coarse permission alone makes isLocServiceEnable answer true. With fine permission also
        // granted, returning from settings sends the real location.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("true", twapi(activity).isLocServiceEnable());
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        twapi(activity).setPermission();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("javascript:$.setLngLat('116.404','39.915')", lastUrl(activity));
    }
}

/*
 * Tests MeasureActivity, which scans for a Bluetooth LE meter, connects, writes setup commands and
 * turns notification frames into status and data text. measure sets up permissions and BLE
 * support, then opens MeasureActivity from the intent MainActivity starts for request 3 with
 * result 4. The test steps then drive the scan and GATT callbacks through Robolectric shadows and
 * check the bytes written back.
 */
package com.mellevia.yaodian.yijiarendayaofang;

import android.bluetooth.*;
import android.content.pm.PackageManager;
import android.widget.TextView;
import com.mellevia.yaodian.yijiarendayaofang.activity.MeasureActivity;
import com.mellevia.yaodian.yijiarendayaofang.bluetooth.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import java.util.UUID;

import static android.Manifest.permission.*;
import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MeasureTest extends AppTestBase {
    private MeasureActivity activity;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;

    private static UUID uuid(String id) {
        // Expands a 16-bit id into the Bluetooth base UUID. For example, "fc00" becomes
        // 0000fc00-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private void measure(boolean ble, boolean allowed) {
        if (allowed) {
            grant(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        adapter = BluetoothAdapter.getDefaultAdapter();
        MainActivity main = start();
        main.onActivityResult(3, 4, null);
        // The measure screen is built from whatever activity MainActivity started in response.
        activity = Robolectric.buildActivity(MeasureActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void shows(int view, int text, Object... args) {
        assertEquals(activity.getString(text, args), ((TextView) activity.findViewById(view)).getText().toString());
    }

    private String written() {
        // Hex text of the latest bytes written to the GATT, used to compare commands as strings.
        return HexUtils.bytesToHexString(shadowOf(gatt).getLatestWrittenBytes());
    }

    private void notify(BluetoothGattCharacteristic fca1, String frame) {
        fca1.setValue(HexUtils.getHexBytes(frame));
        // Delivers a frame as a notification of fca1, then runs due main-looper work so the text
        // updates.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fca1);
        advance(0);
    }

    @Test
    public void meterIsFoundSetUpAndItsFramesShown() {
        measure(true, true);
        // Six seconds in, the screen still shows scanning.
        advance(6000);
        shows(R.id.tv_status, R.string.measure_scanning);
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:00"), meter = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setName("Band");
        shadowOf(meter).setName("ClinkBlood-01");
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // A device with another name only changes the status. The meter is reported twice, as
        // repeated scans do, before the status reads found.
        scan.onLeScan(other, -70, new byte[0]);
        shows(R.id.tv_status, R.string.measure_other_device);
        scan.onLeScan(meter, -60, new byte[0]);
        scan.onLeScan(meter, -60, new byte[0]);
        shows(R.id.tv_status, R.string.measure_found);
        advance(10000);

        // After the wait the first GATT is closed and a second one is used. The test models
        // service fc00 with two writable characteristics and a notifying fca1 carrying descriptor
        // 2902.
        assertTrue(shadowOf(shadowOf(meter).getBluetoothGatts().get(0)).isClosed());
        gatt = shadowOf(meter).getBluetoothGatts().get(1);
        BluetoothGattService fc00 = new BluetoothGattService(uuid("fc00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic fca1 = new BluetoothGattCharacteristic(uuid("fca1"), PROPERTY_NOTIFY, 0);
        fca1.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), PERMISSION_WRITE));
        for (String id : new String[]{"fca0", "fca2"}) {
            fc00.addCharacteristic(new BluetoothGattCharacteristic(uuid(id), PROPERTY_WRITE, PERMISSION_WRITE));
        }
        fc00.addCharacteristic(fca1);
        shadowOf(gatt).addDiscoverableService(fc00);
        shadowOf(gatt).allowCharacteristicNotification(fca1);
        shadowOf(gatt).notifyConnection(meter.getAddress());
        shows(R.id.tv_status, R.string.measure_connected);
        // Setup is timed after connection. The first command is written by 200 ms, notification is
        // enabled by 500 ms and the next command is written by 1000 ms.
        advance(200);
        assertEquals("f0d2a9c60f01010008000400000000", written());
        advance(300);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, fca1.getDescriptor(uuid("2902")).getValue());
        advance(500);
        assertEquals("0455aa03", written());

        // Each fixture frame is paired with the reply the activity must write or the text it must
        // show.
        notify(fca1, "0555aaa2a6");
        assertEquals("04a2a046", written());
        notify(fca1, "05aab55a");
        shows(R.id.tv_status, R.string.measure_power, 90);
        String heartbeat = activity.getString(R.string.measure_heartbeat);
        notify(fca1, "06aab70132");
        shows(R.id.tv_data, R.string.measure_progress, 50, heartbeat);
        notify(fca1, "08aab801507846");
        shows(R.id.tv_data, R.string.measure_result, 120, 80, 70, heartbeat);
        notify(fca1, "05aab903");
        shows(R.id.tv_data, R.string.measure_error, "03");
        notify(fca1, "04aaba68");
        shows(R.id.tv_status, R.string.measure_closed);
        // After the meter reports closed, the start button must write another command.
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals("04a2a147", written());
    }

    @Test
    public void noPermissionNoMeterInTimeOrNoBleIsShown() {
        // Three cases share one test: refused permissions, no meter within 11 seconds, and no BLE
        // feature. Each measure call starts a fresh MainActivity and MeasureActivity.
        measure(true, false);
        answerPermissions(activity, false);
        advance(11000);
        shows(R.id.tv_status, R.string.measure_permission_denied);
        measure(true, true);
        advance(11000);
        shows(R.id.tv_status, R.string.measure_timeout);
        measure(false, true);
        shows(R.id.tv_status, R.string.measure_not_support_ble);
        // A TonzeHelper that never connected must accept disConnect without failing.
        new TonzeHelper(app, null).disConnect();
    }
}

package com.mellevia.yaodian.yijiarendayaofang.activity;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mellevia.yaodian.yijiarendayaofang.R;
import com.mellevia.yaodian.yijiarendayaofang.bluetooth.MeterProcessData;
import com.mellevia.yaodian.yijiarendayaofang.bluetooth.MeterResultData;
import com.mellevia.yaodian.yijiarendayaofang.bluetooth.TonzeHelper;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

/**
 * 血压测量：连接蓝牙血压仪，显示连接状态与测量数据
 */
public class MeasureActivity extends Activity implements View.OnClickListener, TonzeHelper.ITonzeBLEListener {
    private TonzeHelper tonzeHelper;
    private TextView tv_status;
    private TextView tv_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measure);
        tv_status = findViewById(R.id.tv_status);
        tv_data = findViewById(R.id.tv_data);
        findViewById(R.id.btn_start).setOnClickListener(this);
        findViewById(R.id.btn_stop).setOnClickListener(this);
        findViewById(R.id.btn_power).setOnClickListener(this);
        findViewById(R.id.btn_history).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        tonzeHelper = new TonzeHelper(this, this);
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Permission.ACCESS_FINE_LOCATION};
        AndPermission.with(this).runtime().permission(permissions)
                .onGranted(granted -> tonzeHelper.initBluetooth())
                .onDenied(denied -> show(tv_status, getString(R.string.measure_permission_denied)))
                .start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                tonzeHelper.startMeter();
                break;
            case R.id.btn_stop:
                tonzeHelper.stopMeter();
                break;
            case R.id.btn_power:
                tonzeHelper.getPower();
                break;
            case R.id.btn_history:
                tonzeHelper.getMeterHistory();
                break;
            case R.id.btn_close:
                tonzeHelper.closeMeter();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tonzeHelper.onResume();
    }

    @Override
    protected void onPause() {
        tonzeHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        tonzeHelper.destroyBLE();
        super.onDestroy();
    }

    /**
     * 蓝牙回调可能不在主线程
     */
    private void show(final TextView textView, final String text) {
        runOnUiThread(() -> textView.setText(text));
    }

    @Override
    public void startScan() {
        show(tv_status, getString(R.string.measure_scanning));
    }

    @Override
    public void notSupportBLE() {
        show(tv_status, getString(R.string.measure_not_support_ble));
    }

    @Override
    public void notFoundDevices() {
        show(tv_status, getString(R.string.measure_no_adapter));
    }

    @Override
    public void matchResult(int result) {
        if (result == 1) {
            show(tv_status, getString(R.string.measure_found));
        } else if (result == 2) {
            show(tv_status, getString(R.string.measure_timeout));
        } else {
            show(tv_status, getString(R.string.measure_other_device));
        }
    }

    @Override
    public void connectResult(boolean isSuc) {
        show(tv_status, getString(isSuc ? R.string.measure_connected : R.string.measure_disconnected));
    }

    @Override
    public void powerValue(int power) {
        show(tv_status, getString(R.string.measure_power, power));
    }

    @Override
    public void meterProcessData(MeterProcessData data) {
        show(tv_data, getString(R.string.measure_progress, data.getPercentage(),
                data.isHeartbeat() ? getString(R.string.measure_heartbeat) : ""));
    }

    @Override
    public void meterResultData(MeterResultData data) {
        show(tv_data, getString(R.string.measure_result, data.getHigh(), data.getLow(), data.getRate(),
                data.isHeartbeat() ? getString(R.string.measure_heartbeat) : ""));
    }

    @Override
    public void meterErrorData(String errCode) {
        show(tv_data, getString(R.string.measure_error, errCode));
    }

    @Override
    public void meterClose() {
        show(tv_status, getString(R.string.measure_closed));
    }

    @Override
    public void meterOtherData(String other) {
        show(tv_data, getString(R.string.measure_other_data, other));
    }
}

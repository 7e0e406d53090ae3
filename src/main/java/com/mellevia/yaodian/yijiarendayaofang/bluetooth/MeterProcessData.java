package com.mellevia.yaodian.yijiarendayaofang.bluetooth;

/**
 * 血压仪测量进度
 */
public class MeterProcessData {
    private boolean heartbeat;
    private int percentage;

    public MeterProcessData(boolean heartbeat, int percentage) {
        this.heartbeat = heartbeat;
        this.percentage = percentage;
    }

    public boolean isHeartbeat() {
        return heartbeat;
    }

    public int getPercentage() {
        return percentage;
    }
}

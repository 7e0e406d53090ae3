package com.mellevia.yaodian.yijiarendayaofang.bluetooth;

/**
 * 血压仪测量结果：高压、低压（mmHg）、心率（次/分）
 */
public class MeterResultData {
    private boolean heartbeat;
    private int high;
    private int low;
    private int rate;

    public MeterResultData(boolean heartbeat, int high, int low, int rate) {
        this.heartbeat = heartbeat;
        this.high = high;
        this.low = low;
        this.rate = rate;
    }

    public boolean isHeartbeat() {
        return heartbeat;
    }

    public int getHigh() {
        return high;
    }

    public int getLow() {
        return low;
    }

    public int getRate() {
        return rate;
    }
}

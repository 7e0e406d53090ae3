package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's options. The stand-in client uses openGps (GPS or network
 * provider) and scanSpan (repeat interval); the rest are kept as given.
 */
public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    LocationMode locationMode;
    int priority;
    String coorType;
    int scanSpan;
    boolean isNeedAddress;
    boolean needDeviceDirect;
    boolean openGps;

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }
}

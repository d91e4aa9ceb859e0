package com.elvinex.attendance.ucheckplusstud_gyotong.VO_BeaconScan;

/**
 * A beacon found by the scan, as BeaconScanFragment lists it.
 */
public class BeaconScanListItem extends BeaconScanItem {
    public String localName;
    public String address;
    public String uuid;
    /** Signal strength in dBm, as a decimal string (e.g. "-67"). */
    public String rssi;
    public int major;
    public int minor;
    public String extraInfo;
}

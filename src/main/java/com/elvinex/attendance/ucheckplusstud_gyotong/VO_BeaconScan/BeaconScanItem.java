package com.elvinex.attendance.ucheckplusstud_gyotong.VO_BeaconScan;

/**
 * A row of the beacon scan list. Only the view type; the found beacon is a BeaconScanListItem.
 */
public class BeaconScanItem {
    /** View type for BeaconScanAdapter: 0 is a beacon row, anything else an empty row. */
    public int type;
}

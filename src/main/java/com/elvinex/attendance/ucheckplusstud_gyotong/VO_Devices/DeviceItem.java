package com.elvinex.attendance.ucheckplusstud_gyotong.VO_Devices;

/**
 * One beacon of the lecture room (getInfo.do devices), kept in DeviceCache for the attend scan.
 */
public class DeviceItem {
    /** local_name: the beacon's advertised name. */
    public String localName;
    /** mac_addr: the beacon's Bluetooth address. */
    public String macAddr;
}

package com.elvinex.attendance.ucheckplusstud_gyotong.VO_PushSetting;

/**
 * An on/off push setting: sent to saveUserPref.do as key=value.
 */
public class PushSettingSwitchItem extends PushSettingItem {
    /** Request parameter name, e.g. push_receive_yn. */
    public String key;
    /** "Y" or "N". */
    public String value;
    public String title;
    public String description;
}

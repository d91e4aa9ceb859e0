package com.elvinex.attendance.ucheckplusstud_gyotong.VO_PushSetting;

/**
 * A row of the push settings list. Only the view type; a setting is a PushSettingSwitchItem.
 */
public class PushSettingItem {
    /** View type for PushSettingAdapter: 0 is a switch row, anything else an empty row. */
    public int type;
}

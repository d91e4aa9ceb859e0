package com.elvinex.attendance.ucheckplusstud_gyotong.VO_History;

/**
 * One line of the home screen's attend/leave history (getInfo.do history_data).
 */
public class HistoryItem {
    /** View type for HistoryAdapter: 0 is a history row, anything else an empty row. */
    public int type;
    /** history_cd: 1 attend failed, 2 attended, 3 leave failed, 4 left. */
    public int code;
    /** history_date, yyyyMMddHHmmss. */
    public String executeDate;
}

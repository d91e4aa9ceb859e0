package com.elvinex.attendance.ucheckplusstud_gyotong.VO_AttendViewingDetailItem;

/**
 * A row of the attendance list. Only the view type; an attendance is an
 * AttendLectureViewingDetailItem.
 */
public class AttendViewingDetailItem {
    /** View type for AttendViewingDetailAdapter: 0 is an attendance row, anything else empty. */
    public int type;
}

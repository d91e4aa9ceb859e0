/*
 * Carries one attendance record between screens as a Parcel. The protected constructor reads the
 * fields in exactly the order writeToParcel writes them, from the inherited type to lectureNo.
 * CREATOR uses that constructor to rebuild items. Adding or reordering a field means changing both
 * methods the same way; otherwise later values are read into the wrong fields.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.VO_AttendViewingDetailItem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One attendance (attendList.do attend_data). Parcelable, because the objection screens receive
 * it as the LEC_DETAIL_ITEM / OBJECT_DETAIL_ITEM extra.
 */
public class AttendLectureViewingDetailItem extends AttendViewingDetailItem implements Parcelable {
    public int attendNo;
    /** attend_date, yyyyMMddHHmmss. */
    public String attendDate;
    /** out_date, yyyyMMddHHmmss; empty while not left. */
    public String outDate;
    /** accrue_time in seconds. */
    public long accrueTime;
    /** attend_type: 1 accepted, 2 absence. */
    public int attendType;
    /** "Y" when an objection can be filed for this attendance. */
    public String objectionAvailableYn;
    public int objectionNo;
    /** objection_status 1-5 (see tag_row_objection_list_state_*). */
    public int objectionStatus;
    public String userId;
    public String userName;
    public int lectureNo;

    public AttendLectureViewingDetailItem() {
    }

    /**
     * Reads values in the same order and with the same types that writeToParcel writes them; a
     * mismatch shifts every later field.
     */
    protected AttendLectureViewingDetailItem(Parcel in) {
        type = in.readInt();
        attendNo = in.readInt();
        attendDate = in.readString();
        outDate = in.readString();
        // accrueTime is a long, so readLong matches writeLong; reading an int here would misalign
        // everything after it.
        accrueTime = in.readLong();
        attendType = in.readInt();
        objectionAvailableYn = in.readString();
        objectionNo = in.readInt();
        objectionStatus = in.readInt();
        userId = in.readString();
        userName = in.readString();
        lectureNo = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(attendNo);
        dest.writeString(attendDate);
        dest.writeString(outDate);
        dest.writeLong(accrueTime);
        dest.writeInt(attendType);
        dest.writeString(objectionAvailableYn);
        dest.writeInt(objectionNo);
        dest.writeInt(objectionStatus);
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeInt(lectureNo);
    }

    @Override
    public int describeContents() {
        // Zero because the item holds no special objects such as file descriptors.
        return 0;
    }

    public static final Creator<AttendLectureViewingDetailItem> CREATOR = new Creator<AttendLectureViewingDetailItem>() {
        @Override
        public AttendLectureViewingDetailItem createFromParcel(Parcel in) {
            return new AttendLectureViewingDetailItem(in);
        }

        @Override
        public AttendLectureViewingDetailItem[] newArray(int size) {
            // Gives an array of nulls of the requested size, used when reading Parcelable arrays.
            return new AttendLectureViewingDetailItem[size];
        }
    };
}

package com.elvinex.attendance.ucheckplusstud_gyotong.VO_Objection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One objection (objectionList.do). Parcelable, because the objection view screen receives it as
 * the OBJECT_LIST_ITEM extra.
 */
public class ObjectionListItem implements Parcelable {
    /** View type for ObjectionListAdapter: 0 is an objection row, anything else empty. */
    public int type;
    public int objectionNo;
    /** objection_date, yyyyMMddHHmmss. */
    public String objectionDate;
    /** objection_refer: who filed it ("S" a student). */
    public String refer;
    public String accountId;
    public String accountName;
    /** objection_start_time, yyyyMMddHHmmss. */
    public String startTime;
    /** objection_end_time, yyyyMMddHHmmss. */
    public String endTime;
    /** objection_status 1-5 (see tag_row_objection_list_state_*). */
    public int status;

    public ObjectionListItem() {
    }

    protected ObjectionListItem(Parcel in) {
        type = in.readInt();
        objectionNo = in.readInt();
        objectionDate = in.readString();
        refer = in.readString();
        accountId = in.readString();
        accountName = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(objectionNo);
        dest.writeString(objectionDate);
        dest.writeString(refer);
        dest.writeString(accountId);
        dest.writeString(accountName);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ObjectionListItem> CREATOR = new Creator<ObjectionListItem>() {
        @Override
        public ObjectionListItem createFromParcel(Parcel in) {
            return new ObjectionListItem(in);
        }

        @Override
        public ObjectionListItem[] newArray(int size) {
            return new ObjectionListItem[size];
        }
    };
}

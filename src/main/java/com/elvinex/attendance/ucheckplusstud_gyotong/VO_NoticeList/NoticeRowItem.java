package com.elvinex.attendance.ucheckplusstud_gyotong.VO_NoticeList;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One notice (noticeList.do; contents from noticeDetail.do). Parcelable, because the detail
 * screen receives it as the NOTICE_ROW_ITEM extra.
 */
public class NoticeRowItem implements Parcelable {
    /** View type for the notice list: 0 is a notice row, anything else empty. */
    public int type;
    /** notice_no */
    public int noticeNo;
    /** notice_title */
    public String title;
    /** notice_date, yyyyMMddHHmmss. */
    public String date;
    /** notice_contents; only noticeDetail.do gives it. */
    public String contents;

    public NoticeRowItem() {
    }

    protected NoticeRowItem(Parcel in) {
        type = in.readInt();
        noticeNo = in.readInt();
        title = in.readString();
        date = in.readString();
        contents = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(noticeNo);
        dest.writeString(title);
        dest.writeString(date);
        dest.writeString(contents);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NoticeRowItem> CREATOR = new Creator<NoticeRowItem>() {
        @Override
        public NoticeRowItem createFromParcel(Parcel in) {
            return new NoticeRowItem(in);
        }

        @Override
        public NoticeRowItem[] newArray(int size) {
            return new NoticeRowItem[size];
        }
    };
}

package com.elvinex.attendance.ucheckplusstud_gyotong.VO_Sosok;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A department (selectDept.do) in the department search list. Parcelable, because the chosen one
 * goes back to the join screen as the SOSOK_DATA extra.
 */
public class SosokListItem implements Parcelable {
    /** View type for SosokAdapter: 0 is a department row, anything else an empty row. */
    public int type;
    /** dept_nm */
    public String name;
    /** dept_cd */
    public String code;
    /** parent_dept_cd, empty at the root. */
    public String parentCode;
    /** Level in the tree, 0 at the root; each level indents the row. */
    public int depth;
    /** 1 when ticked in the list, 0 otherwise. */
    public int checked;

    public SosokListItem() {
    }

    protected SosokListItem(Parcel in) {
        type = in.readInt();
        name = in.readString();
        code = in.readString();
        parentCode = in.readString();
        depth = in.readInt();
        checked = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(parentCode);
        dest.writeInt(depth);
        dest.writeInt(checked);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SosokListItem> CREATOR = new Creator<SosokListItem>() {
        @Override
        public SosokListItem createFromParcel(Parcel in) {
            return new SosokListItem(in);
        }

        @Override
        public SosokListItem[] newArray(int size) {
            return new SosokListItem[size];
        }
    };
}

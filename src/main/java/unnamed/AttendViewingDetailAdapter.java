/*
 * Binds lecture attendance detail rows into a RecyclerView. getItemViewType returns each item's
 * type field. onCreateViewHolder inflates the row layout for type 0 and creates a bare View for
 * any other type, and onBindViewHolder fills only type-0 rows that have the detail holder. Binding
 * turns the item's attend type, attend and leave stamps, accrued time and objection status into
 * colours, icons and labels. The list and the click listener are held as shared references, and
 * the listener is read when a row is tapped, so setListener may be called before or after rows
 * bind.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_AttendViewingDetailItem.AttendViewingDetailItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AttendViewingDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so changes the caller makes to this list appear here once the
     * adapter is notified.
     */
    private ArrayList<AttendViewingDetailItem> items;
    private Context context;
    private AttendViewingDetailClickListener listener;

    public AttendViewingDetailAdapter(Context mContext, ArrayList<AttendViewingDetailItem> mItems) {
        items = mItems;
        context = mContext;
    }

    public void setListener(AttendViewingDetailClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Reads items without a null check, so the list passed to the constructor must not be
        // null.
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // The row is inflated with no parent, so the root layout params from its XML are dropped;
        // these params make each row fill the list width and wrap its height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        switch (i) {
            case 0:
                v = inflater.inflate(R.layout.attendance_viewing_detail_row_cell, null);
                v.setLayoutParams(lp);
                return new AttendViewingDetailViewHolder(v);
            default:
                // Any type other than 0 gets a plain View, so the position still has a holder;
                // onBindViewHolder leaves it unbound.
                return new AttendEmptyViewHolder(new View(context));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null) {
            // The view type is the item's own type field, which onCreateViewHolder switches on; 0
            // means a detail row.
            return items.get(position).type;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final int ACCEPTED = 1;
        final int ABSENCE = 2;
        // Rows that are not type 0, or whose holder is only the empty holder, are left blank.
        if ((items == null) || (getItemViewType(position) != 0)
                || !(viewHolder instanceof AttendViewingDetailViewHolder)) {
            return;
        }
        AttendViewingDetailViewHolder holder = (AttendViewingDetailViewHolder) viewHolder;

        AttendViewingDetailItem item = items.get(position);
        // Type-0 items must be AttendLectureViewingDetailItem instances, because this cast is not
        // checked.
        AttendLectureViewingDetailItem subItem = (AttendLectureViewingDetailItem)item;

        int attend = subItem.attendType;
        // Only attendType 1 and 2 change the row here: 1 gives a white background with the attend
        // icon, and 2 gives ultralightgray with the absence icon, each with its own isu text.
        switch (attend) {
            case ACCEPTED: {
                holder.rowLayout.setBackgroundColor(this.context.getResources().getColor(android.R.color.white));
                holder.stateIcon.setImageResource(R.drawable.ic_stat_attend);
                holder.isuText.setText(this.context.getString(R.string.tag_row_isu));
                break;
            }
            case ABSENCE: {
                holder.rowLayout.setBackgroundColor(this.context.getResources().getColor(R.color.ultralightgray));
                holder.stateIcon.setImageResource(R.drawable.ic_stat_absence);
                holder.isuText.setText(this.context.getString(R.string.tag_row_not_isu));
                break;
            }
        }

        // 출석시간, 퇴실시간
        String attendTime = subItem.attendDate;
        String leaveTime = subItem.outDate;
        // One formatter first reads the compact 14-digit yyyyMMddHHmmss form. applyPattern then
        // switches it to the display form, which adds dashes between the date parts, a space, and
        // colons between the time parts.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            // attendTime is parsed unconditionally. An empty or malformed value throws
            // ParseException, and both time labels then show the no-value label.
            Date attendDate = dateFormat.parse(attendTime);
            Date leaveDate = null;
            // A null or empty outDate is allowed: leaveDate stays null and the leave label shows
            // the no-value text, rather than the whole parse failing.
            if (!TextUtils.isEmpty(leaveTime)) {
                leaveDate = dateFormat.parse(leaveTime);
            }
            dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
            holder.attendTimeText.setText(this.context.getString(R.string.tag_row_attended) + " " + dateFormat.format(attendDate));
            if (leaveDate != null) {
                holder.leaveTimeText.setText(this.context.getString(R.string.tag_row_leaved) + " " + dateFormat.format(leaveDate));
            }else{
                holder.leaveTimeText.setText(this.context.getString(R.string.tag_row_leaved) + " " + this.context.getString(R.string.tag_no_value_label));
            }
        } catch (ParseException e) {
            Logger.log("failed to parse date : " + e.getMessage());
            holder.attendTimeText.setText(this.context.getString(R.string.tag_row_attended) + " " + this.context.getString(R.string.tag_no_value_label));
            holder.leaveTimeText.setText(this.context.getString(R.string.tag_row_leaved) + " " + this.context.getString(R.string.tag_no_value_label));
        }

        // 유효 수강 시간
        long duration = subItem.accrueTime;
        // accrueTime is passed unchanged to CommonUtils.formatDuration, which builds the displayed
        // text.
        holder.recognizedTimeText.setText(this.context.getString(R.string.tag_row_accepted_time) + " " + CommonUtils.formatDuration(duration, this.context));

        // 수강장애 인정 여부
        int objection = subItem.objectionStatus;
        // These defaults cover any objectionStatus outside 1 to 5, including 0: the state_0 text
        // in black.
        String objectionStr = this.context.getString(R.string.tag_row_objection_list_state_0);
		int objectionColor = this.context.getResources().getColor(android.R.color.black);
        // Statuses 1 and 3 share clearyellow, 2 and 4 share clearred, and only 5 uses cleargreen.
        switch (objection) {
            case 1: {
                objectionStr = this.context.getString(R.string.tag_row_objection_list_state_1);
                objectionColor = this.context.getResources().getColor(R.color.clearyellow);
                break;
            }
            case 2: {
                objectionStr = this.context.getString(R.string.tag_row_objection_list_state_2);
                objectionColor = this.context.getResources().getColor(R.color.clearred);
                break;
            }
            case 3: {
                objectionStr = this.context.getString(R.string.tag_row_objection_list_state_3);
                objectionColor = this.context.getResources().getColor(R.color.clearyellow);
                break;
            }
            case 4: {
                objectionStr = this.context.getString(R.string.tag_row_objection_list_state_4);
                objectionColor = this.context.getResources().getColor(R.color.clearred);
                break;
            }
            case 5: {
                objectionStr = this.context.getString(R.string.tag_row_objection_list_state_5);
                objectionColor = this.context.getResources().getColor(R.color.cleargreen);
                break;
            }
        }
        holder.objectionText.setText(objectionStr);
        holder.objectionText.setTextColor(objectionColor);

        // A new click listener is set on every bind, replacing the one from the holder's previous
        // row. It passes the position captured at bind, the item's type re-read at tap time, and
        // subItem.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(position, items.get(position).type, subItem);
            }
        });
    }

    /**
     * Holder around a bare View for types other than 0. The detail holder extends it, so the
     * instanceof check in onBindViewHolder tells the two apart.
     */
    class AttendEmptyViewHolder extends RecyclerView.ViewHolder {
        public AttendEmptyViewHolder(View v) {
            super(v);
        }
    }

    class AttendViewingDetailViewHolder extends AttendEmptyViewHolder {
        public LinearLayout rowLayout;
        public ImageView stateIcon;
        public TextView isuText;
        public TextView attendTimeText;
        public TextView leaveTimeText;
        public TextView recognizedTimeText;
        public TextView objectionText;

        /**
         * Each child view is looked up once when the holder is created, so binding does not search
         * the row again; the ids come from attendance_viewing_detail_row_cell.
         */
        public AttendViewingDetailViewHolder(View v) {
            super(v);
            rowLayout = (LinearLayout) v.findViewById(R.id.attend_viewing_detail_row_ll);
            stateIcon = (ImageView) v.findViewById(R.id.attend_viewing_detail_isu_iv);
            isuText = (TextView) v.findViewById(R.id.attend_viewing_detail_isu_tv);
            attendTimeText = (TextView) v.findViewById(R.id.attend_viewing_detail_time_attend_tv);
            leaveTimeText = (TextView) v.findViewById(R.id.attend_viewing_detail_time_leave_tv);
            recognizedTimeText = (TextView) v.findViewById(R.id.attend_viewing_detail_time_recognized_tv);
            objectionText = (TextView) v.findViewById(R.id.attend_viewing_detail_objection_tv);
        }
    }

    /**
     * Callback for a row tap: itemType is the item's type field, and the item is the bound
     * AttendLectureViewingDetailItem passed as its base type.
     */
    public interface AttendViewingDetailClickListener {
        void onItemClick(int position, int itemType, AttendViewingDetailItem attendViewingDetailItem);
    }
}

/*
 * Shows the list of objection requests in a RecyclerView: type-0 items get an
 * objection_list_row_cell row, and other types get a bare View left unbound. Binding writes the
 * request number and three timestamps converted from yyyyMMddHHmmss. It also writes a reference
 * line built from the account type, name and id, and a status label with a background colour. The
 * click listener is optional and is read at tap time.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_Objection.ObjectionListItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 수강장애신청 이력 리스트 표시를 위한 어댑터
 */
public class ObjectionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference; it must not be null, because getItemCount reads it directly.
     */
    private ArrayList<ObjectionListItem> items;
    private Context context;
    private ObjectionListClickListener listener;

    public ObjectionListAdapter(Context mContext, ArrayList<ObjectionListItem> mItems) {
        items = mItems;
        context = mContext;
    }

    public void setListener(ObjectionListClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        switch (i) {
            case 0: {
                // The row is inflated without a parent, so the explicit params give it full width
                // and wrapped height.
                v = inflater.inflate(R.layout.objection_list_row_cell, null);
                v.setLayoutParams(lp);
                return new ObjectionListViewHolder(v);
            }
        }

        return new ObjectionEmptyViewHolder(new View(context));
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null) {
            // The item's type field is the view type, and 0 selects the objection row.
            return items.get(position).type;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Rows that are not type 0, or that have the empty holder, stay unbound.
        if ((items == null) || (getItemViewType(position) != 0)
                || !(viewHolder instanceof ObjectionListViewHolder)) {
            return;
        }
        ObjectionListViewHolder holder = (ObjectionListViewHolder) viewHolder;
        final ObjectionListItem item = items.get(position);

        // 수강장애 신청 코드
        int cd = item.objectionNo;
        // objectionNo is shown as its plain decimal value.
        holder.cdText.setText(String.valueOf(cd));

        // 시간
        String objectionTime = item.objectionDate;
        String attendTime = item.startTime;
        String leaveTime = item.endTime;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // All three stamps are parsed before any label is set, so one stamp that fails to parse
        // leaves all three date labels unset in this bind, and the error is only logged.
        try {
            Date attendDate = dateFormat.parse(attendTime);
            Date leaveDate = dateFormat.parse(leaveTime);
            Date objectionDate = dateFormat.parse(objectionTime);

            // After parsing, the same formatter switches to the yyyy-MM-dd HH:mm:ss form for all
            // three labels.
            dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
            holder.objectionDateText.setText(this.context.getString(R.string.tag_row_objection_list_date) + " " + dateFormat.format(objectionDate));
            holder.attendDateText.setText(this.context.getString(R.string.tag_row_objection_list_attend) + " " + dateFormat.format(attendDate));
            holder.leaveDateText.setText(this.context.getString(R.string.tag_row_objection_list_leave) + " " + dateFormat.format(leaveDate));
        } catch (ParseException e) {
            Logger.log("failed to parse date in objection list: " + e.getMessage());
        }

        // 참고자료
        String userType = item.refer;
        String userName = item.accountName;
        String userCode = item.accountId;
        StringBuilder sb = new StringBuilder("");
        // Calling equalsIgnoreCase on the literal accepts "s" or "S" and returns false for null,
        // so a null refer, or any other value, gets the instructor tag.
        if ("S".equalsIgnoreCase(userType)) {
            sb.append("[" + this.context.getString(R.string.tag_student) + "] ");
        } else {
            sb.append("[" + this.context.getString(R.string.tag_instructor) + "] ");
        }
        // The line reads as the bracketed tag, a space, the account name, then the account id in
        // parentheses.
        sb.append(userName).append("(" + userCode + ")");
        holder.referText.setText(sb.toString());

        // 신청결과
        String appRet = null;
        int ret = item.status;
        // Statuses 1 and 3 get clearyellow, 2 and 4 get clearred, and 5 gets cleargreen. Any other
        // status leaves appRet null and sets no background here.
        switch (ret) {
            case 1: {
                appRet = this.context.getString(R.string.tag_row_objection_list_state_1);
                holder.resultText.setBackgroundColor(this.context.getResources().getColor(R.color.clearyellow));
                break;
            }
            case 2: {
                appRet = this.context.getString(R.string.tag_row_objection_list_state_2);
                holder.resultText.setBackgroundColor(this.context.getResources().getColor(R.color.clearred));
                break;
            }
            case 3: {
                appRet = this.context.getString(R.string.tag_row_objection_list_state_3);
                holder.resultText.setBackgroundColor(this.context.getResources().getColor(R.color.clearyellow));
                break;
            }
            case 4: {
                appRet = this.context.getString(R.string.tag_row_objection_list_state_4);
                holder.resultText.setBackgroundColor(this.context.getResources().getColor(R.color.clearred));
                break;
            }
            case 5: {
                appRet = this.context.getString(R.string.tag_row_objection_list_state_5);
                holder.resultText.setBackgroundColor(this.context.getResources().getColor(R.color.cleargreen));
                break;
            }
        }
        holder.resultText.setText(appRet);

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is re-read from items at tap time, but the item passed is the one
                // captured when the row was bound.
                if (listener != null) listener.onItemClick(position, items.get(position).type, item);
            }
        });
    }

    /**
     * 빈 viewholder
     * @see ObjectionListAdapter.ObjectionListViewHolder
     */
    class ObjectionEmptyViewHolder extends RecyclerView.ViewHolder {
        public ObjectionEmptyViewHolder(View v) {
            super(v);
        }
    }

    /**
     * 뷰홀더
     * @see ObjectionListAdapter.ObjectionEmptyViewHolder
     */
    class ObjectionListViewHolder extends ObjectionEmptyViewHolder {
        public LinearLayout rowLayout;
        public TextView cdText;
        public TextView objectionDateText;
        public TextView referText;
        public TextView attendDateText;
        public TextView leaveDateText;
        public TextView resultText;

        /**
         * Child views are found once by their ids in objection_list_row_cell.
         */
        public ObjectionListViewHolder(View v) {
            super(v);
            rowLayout = (LinearLayout) v.findViewById(R.id.objection_list_row_ll);
            cdText = (TextView) v.findViewById(R.id.objection_list_objection_cd_tv);
            objectionDateText = (TextView) v.findViewById(R.id.objection_list_objection_date_tv);
            referText = (TextView) v.findViewById(R.id.objection_list_refer_tv);
            attendDateText = (TextView) v.findViewById(R.id.objection_list_attend_date_tv);
            leaveDateText = (TextView) v.findViewById(R.id.objection_list_leave_date_tv);
            resultText = (TextView) v.findViewById(R.id.objection_list_result_tv);
        }
    }

    /**
     * Receives the tapped position, the item's type field and the ObjectionListItem.
     */
    public interface ObjectionListClickListener {
        void onItemClick(int position, int itemType, ObjectionListItem objectionListItem);
    }
}

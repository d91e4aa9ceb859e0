/*
 * Binds notice rows to a RecyclerView. Each item's own type field is returned as the view type, so
 * onCreateViewHolder and onBindViewHolder both key off it. Type 0 gets the notice_row layout with
 * title and formatted date, and anything else gets a blank View. A tap on a bound row is passed
 * with its position, type and item to the listener set through setListener. formatDate is static
 * and is also used by NoticeDetailFragment.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_NoticeList.NoticeRowItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter for the notice list: one row per notice with its title and date. View type 0 is a
 * notice row; any other type gets an empty view.
 */
public class NoticeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference: NoticeListFragment changes this same list and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<NoticeRowItem> items;
    private Context context;
    private NoticeClickListener listener;

    /**
     * The list must be non-null, since getItemCount reads its size without a check.
     */
    public NoticeListAdapter(ArrayList<NoticeRowItem> mItems, Context mContext) {
        items = mItems;
        context = mContext;
    }

    public void setListener(NoticeClickListener listener) {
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
        // Inflating with a null parent drops the row's own layout params, so these set full width
        // and wrap-content height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        switch (i) {
            case 0: {
                v = inflater.inflate(R.layout.notice_row, null);
                v.setLayoutParams(lp);
                return new NoticeItemViewHolder(v);
            }
        }

        // Example: an item with type 1 gets this empty holder, and onBindViewHolder leaves it
        // untouched.
        return new NoticeEmptyViewHolder(new View(context));
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null) {
            return items.get(position).type;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Only type-0 items with a NoticeItemViewHolder are bound. Others stay blank.
        if ((items == null) || (items.get(position).type != 0)
                || !(viewHolder instanceof NoticeItemViewHolder)) {
            return;
        }
        NoticeItemViewHolder holder = (NoticeItemViewHolder) viewHolder;
        final NoticeRowItem item = items.get(position);
        holder.titleText.setText(item.title);
        holder.dateText.setText(formatDate(item.date));

        // position and item are captured at bind time; with no listener set, a tap does nothing.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(position, item.type, item);
            }
        });
    }

    /**
     * Shows a yyyyMMddHHmmss date as yyyy-MM-dd HH:mm. Text that does not parse is shown as it
     * is, and a missing date as empty.
     */
    public static String formatDate(String date) {
        // The literal text "null" counts as missing, like null or empty text, and gives an empty
        // string.
        if (TextUtils.isEmpty(date) || "null".equalsIgnoreCase(date)) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            // parse reads from the start of the text, so input whose beginning fits yyyyMMddHHmmss
            // is reformatted. The same instance is then switched to the output pattern, which
            // drops the seconds. Both steps use the default time zone, so the clock value is
            // unchanged.
            Date parsed = sdf.parse(date);
            sdf.applyPattern("yyyy-MM-dd HH:mm");
            return sdf.format(parsed);
        } catch (ParseException e) {
            // Text that does not start with the expected digits, such as "abc", comes back
            // unchanged.
            return date;
        }
    }

    class NoticeEmptyViewHolder extends RecyclerView.ViewHolder {
        public NoticeEmptyViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Extends the empty holder so that either one can be returned from onCreateViewHolder; the
     * instanceof check in onBindViewHolder tells them apart.
     */
    class NoticeItemViewHolder extends NoticeEmptyViewHolder {
        LinearLayout rowLayout;
        TextView titleText;
        TextView dateText;

        public NoticeItemViewHolder(View v) {
            super(v);
            rowLayout = (LinearLayout) v.findViewById(R.id.notice_row_ll);
            titleText = (TextView) v.findViewById(R.id.notice_row_title_tv);
            dateText = (TextView) v.findViewById(R.id.notice_row_date_tv);
        }
    }

    public interface NoticeClickListener {
        void onItemClick(int position, int itemType, NoticeRowItem item);
    }
}

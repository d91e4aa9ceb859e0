/*
 * Lists history entries in a RecyclerView: items of type 0 get a history_row_cell row, and any
 * other type gets a bare View left unbound. Binding splits the compact executeDate stamp into a
 * date label and a time label. It picks a red or green circle from the entry's code and sets the
 * contents text from that same code, with a no-data fallback. A tap reaches the optional listener,
 * which is read at click time.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_History.HistoryItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 수업 이력 리스트 표시를 위한 어댑터
 */
public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference; it must not be null, because getItemCount reads it directly.
     */
    private ArrayList<HistoryItem> items;
    private Context context;
    private HistoryClickListener listener;

    public HistoryAdapter(ArrayList<HistoryItem> mItems, Context mContext) {
        items = mItems;
        context = mContext;
    }

    public void setListener(HistoryClickListener listener) {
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
                // The row is inflated without a parent, so the explicit params make it full width
                // with wrapped height.
                v = inflater.inflate(R.layout.history_row_cell, null);
                v.setLayoutParams(lp);
                return new HistoryViewHolder(v);
            }
        }

        return new HistoryEmptyViewHolder(new View(context));
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null) {
            // The item's type field is the view type, and 0 selects the history row.
            return items.get(position).type;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Any item whose type is not 0 stays an empty row.
        if ((items == null) || (items.get(position).type != 0)
                || !(viewHolder instanceof HistoryViewHolder)) {
            return;
        }
        HistoryViewHolder holder = (HistoryViewHolder) viewHolder;
        final HistoryItem item = items.get(position);

        // 날짜, 시각 표시
        String executeDate = item.executeDate;
        // executeDate must be in yyyyMMddHHmmss form. One parse is then formatted twice, with
        // applyPattern switching between yyyy-MM-dd for the date label and HH:mm:ss for the time
        // label.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Date date = dateFormat.parse(executeDate);
            if (date != null) {
                dateFormat.applyPattern("yyyy-MM-dd");
                holder.dateText.setText(dateFormat.format(date));
                dateFormat.applyPattern("HH:mm:ss");
                holder.timeText.setText(dateFormat.format(date));
            } else {
                holder.dateText.setText("?");
                holder.timeText.setText("?");
            }
        } catch (ParseException e) {
            // As for a null date, so a recycled row does not keep the previous item's values.
            Logger.log("date parsing error : " + e.getMessage());
            holder.dateText.setText("?");
            holder.timeText.setText("?");
        }

        // 상태 자료 표시
        switch (item.code) {
            case 1: {
                holder.stateIcon.setImageResource(R.drawable.red_circle);
                holder.contentsText.setText(context.getString(R.string.history_code1));
                break;
            }
            case 2: {
                holder.stateIcon.setImageResource(R.drawable.green_circle);
                holder.contentsText.setText(context.getString(R.string.history_code2));
                break;
            }
            case 3: {
                holder.stateIcon.setImageResource(R.drawable.red_circle);
                holder.contentsText.setText(context.getString(R.string.history_code3));
                break;
            }
            case 4: {
                holder.stateIcon.setImageResource(R.drawable.green_circle);
                holder.contentsText.setText(context.getString(R.string.history_code4));
                break;
            }
        }

        // 상태 기반 내용 표시
        String data = null;
        // This switch decides the final contentsText: it repeats the mapping for codes 1 to 4 and
        // uses the no_data text for every other code, so the text set in the switch above is
        // replaced.
        switch (item.code) {
            case 1: {
                data = context.getString(R.string.history_code1);
                break;
            }
            case 2: {
                data = context.getString(R.string.history_code2);
                break;
            }
            case 3: {
                data = context.getString(R.string.history_code3);
                break;
            }
            case 4: {
                data = context.getString(R.string.history_code4);
                break;
            }
            default: {
                data = context.getString(R.string.no_data);
            }
        }
        holder.contentsText.setText(data);

        // The click listener is replaced on each bind, and the item is re-read from items at click
        // time.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(position, items.get(position).type, items.get(position));
            }
        });
    }

    /**
     * 빈 viewholder
     * @see HistoryAdapter.HistoryViewHolder
     */
    class HistoryEmptyViewHolder extends RecyclerView.ViewHolder {
        public HistoryEmptyViewHolder(View v) {
            super(v);
        }
    }

    /**
     * 뷰홀더
     * @see HistoryAdapter.HistoryEmptyViewHolder
     */
    class HistoryViewHolder extends HistoryEmptyViewHolder {
        public LinearLayout rowLayout;
        public ImageView stateIcon;
        public TextView contentsText;
        public TextView dateText;
        public TextView timeText;

        /**
         * Child views are found by their ids in history_row_cell.
         */
        public HistoryViewHolder(View v) {
            super(v);
            rowLayout = (LinearLayout) v.findViewById(R.id.history_row_ll);
            stateIcon = (ImageView) v.findViewById(R.id.history_state_iv);
            contentsText = (TextView) v.findViewById(R.id.history_contents_tv);
            dateText = (TextView) v.findViewById(R.id.history_date_tv);
            timeText = (TextView) v.findViewById(R.id.history_time_tv);
        }
    }

    /**
     * Receives the tapped position, the item's type field and the HistoryItem.
     */
    public interface HistoryClickListener {
        void onItemClick(int position, int itemType, HistoryItem historyItem);
    }
}

/*
 * Fills a list of drawer entries in a RecyclerView. The view type is each PositionHolder's index
 * field: index 1 gets a drawer_item_cell row, and every other index gets a bare View. Binding
 * shows the label of a NamedPosition and sends taps to the optional listener, which is read at
 * click time.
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

import java.util.ArrayList;

public class DrawerItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference; it must not be null, because getItemCount reads it directly.
     */
    private ArrayList<PositionHolder> items;
    private Context context;
    private DrawerItemClickListener listener;

    public DrawerItemAdapter(ArrayList<PositionHolder> mItems, Context mContext) {
        items = mItems;
        context = mContext;
    }

    public void setListener(DrawerItemClickListener listener) {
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
            // In this adapter, index 1 (not 0) selects the real row.
            case 1: {
                v = inflater.inflate(R.layout.drawer_item_cell, null);
                v.setLayoutParams(lp);
                return new DrawerItemViewHolder(v);
            }

        }

        // Every index except 1 maps here, so those entries appear only as empty Views.
        return new DrawerEmptyViewHolder(new View(context));
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null) {
            // index doubles as the view type, so each distinct index value forms its own view
            // type.
            return items.get(position).index;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // A row binds only when index is 1, the holder is a DrawerItemViewHolder, and the item is
        // a NamedPosition; the last check guards the cast.
        if ((items == null) || (items.get(position).index != 1)
                || !(viewHolder instanceof DrawerItemViewHolder)
                || !(items.get(position) instanceof NamedPosition)) {
            return;
        }
        DrawerItemViewHolder holder = (DrawerItemViewHolder) viewHolder;
        NamedPosition item = (NamedPosition) items.get(position);
        holder.nameText.setText(item.label);

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is re-read at click time, and its index is reported as itemType.
                if (listener != null) listener.onItemClick(position, items.get(position).index, items.get(position));
            }
        });
    }

    class DrawerEmptyViewHolder extends RecyclerView.ViewHolder {
        public DrawerEmptyViewHolder(View v) {
            super(v);
        }
    }

    class DrawerItemViewHolder extends DrawerEmptyViewHolder {
        LinearLayout rowLayout;
        TextView nameText;

        /**
         * Child views are found by their ids in drawer_item_cell.
         */
        public DrawerItemViewHolder(View v) {
            super(v);
            rowLayout = (LinearLayout) v.findViewById(R.id.item_row_ll);
            nameText = (TextView) v.findViewById(R.id.item_name_tv);
        }
    }

    public interface DrawerItemClickListener {
        void onItemClick(int position, int itemType, PositionHolder positionHolder);
    }
}

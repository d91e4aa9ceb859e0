/*
 * Shows a list of AttachmentItem values in a RecyclerView and picks each row's layout from the
 * item's type field. Type 0 gets an inflated file-name row with a click handler, and any other
 * type gets a blank View. The click handler reads the listener field and the row's position at tap
 * time, so setListener can be called before or after binding. A null list counts as zero rows.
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

/**
 * Adapter for an objection's attached files: one row per file name. A tap reports the file to the
 * listener, which offers the download.
 */
public class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AttachmentItem> items;
    private Context context;
    private OnAttachmentClickListener listener;

    /**
     * The list is kept by reference, not copied, so later changes to it need a notify call on this
     * adapter.
     */
    public AttachmentAdapter(ArrayList<AttachmentItem> mItems, Context mContext) {
        items = mItems;
        context = mContext;
    }

    /**
     * Passing null makes taps do nothing, because the click handler checks for null before
     * reporting.
     */
    public void setListener(OnAttachmentClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        // i is the value getItemViewType returned for the row, that is, the item's own type.
        if (i == 0) {
            View v = inflater.inflate(R.layout.attachment_row, viewGroup, false);
            return new AttachmentViewHolder(v);
        }

        // Any view type other than 0 gets an empty placeholder View.
        return new AttachmentEmptyViewHolder(new View(context));
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null) {
            // For example, type 0 makes onCreateViewHolder inflate attachment_row, while type 1
            // gets the blank View.
            return items.get(position).type;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Only file rows with a file holder are bound, and the instanceof check keeps the cast
        // below from failing.
        if ((items == null) || (items.get(position).type != 0)
                || !(viewHolder instanceof AttachmentViewHolder)) {
            return;
        }
        final AttachmentViewHolder holder = (AttachmentViewHolder) viewHolder;
        AttachmentItem item = items.get(position);
        holder.fileNameText.setText(item.fileName);

        // Each bind replaces the recycled row's earlier listener, so a tap never reports the item
        // the row showed before.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a changed list reports the row tapped.
                int current = holder.getBindingAdapterPosition();
                if (listener != null && current != RecyclerView.NO_POSITION) {
                    listener.onAttachmentClick(current, items.get(current));
                }
            }
        });
    }

    /**
     * 빈 viewholder
     */
    class AttachmentEmptyViewHolder extends RecyclerView.ViewHolder {
        public AttachmentEmptyViewHolder(View v) {
            super(v);
        }
    }

    /**
     * 첨부파일 뷰홀더
     */
    class AttachmentViewHolder extends AttachmentEmptyViewHolder {
        /**
         * These views are looked up once per holder, so binding does not search the layout again.
         */
        public LinearLayout rowLayout;
        public TextView fileNameText;

        public AttachmentViewHolder(View v) {
            super(v);
            rowLayout = (LinearLayout) v.findViewById(R.id.attachment_row_ll);
            fileNameText = (TextView) v.findViewById(R.id.attachment_row_file_name_tv);
        }
    }

    public interface OnAttachmentClickListener {
        void onAttachmentClick(int position, AttachmentItem item);
    }
}

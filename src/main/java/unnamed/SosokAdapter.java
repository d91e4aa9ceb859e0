/*
 * Shows a tree-like list of entries as indented rows with a checkbox icon, where selecting one
 * entry unchecks the others. Each row's depth sets its indent and font weight, and the name is
 * passed for highlighting when a search keyword is set. Tapping a row runs selectItem, which
 * toggles that entry, clears the rest and redraws the list, then reports the tap to the listener;
 * updateItems swaps in new contents and a new keyword together.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_Sosok.SosokListItem;

import java.util.ArrayList;

public class SosokAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list, not a copy; selectItem and updateItems change it in place.
     */
    private ArrayList<SosokListItem> items;
    private Context context;
    private OnSosokClickListener listener;
    /**
     * Set only by updateItems; while it is empty, names are shown without highlighting.
     */
    private String keyword;

    public interface OnSosokClickListener {
        void onSosokSelected(int position, int type, SosokListItem item);
    }

    public SosokAdapter(ArrayList<SosokListItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setListener(OnSosokClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout.LayoutParams llpParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if(viewType == 0) {
            View convertView = inflater.inflate(R.layout.sosok_regist_cell, null);
            convertView.setLayoutParams(llpParent);
            return new SosokViewHolder(convertView);
        } else {
            // Non-zero types get a plain View with no content and are never bound.
            return new EmptyViewHolder(new View(context));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(this.items != null) {
            return this.items.get(position).type;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (this.items != null) {
            int itemType = this.items.get(position).type;
            if (itemType == 0) {
                if (holder instanceof SosokViewHolder) {
                    SosokViewHolder univViewHolder = (SosokViewHolder) holder;
                    if(items.get(position) instanceof SosokListItem) {
                        final SosokListItem item = items.get(position);
                        int drawable;
                        // A value of 0 shows the empty checkbox; any other value shows the checked
                        // one.
                        if (item.checked == 0) {
                            drawable = android.R.drawable.checkbox_off_background;
                        } else {
                            drawable = android.R.drawable.checkbox_on_background;
                        }
                        univViewHolder.checkIcon.setImageResource(drawable);

                        if(TextUtils.isEmpty(item.name)) {
                            univViewHolder.nameText.setText("");
                        } else {
                            if(TextUtils.isEmpty(this.keyword)) {
                                univViewHolder.nameText.setText(item.name);
                            } else {
                                CommonUtils.highlightText(univViewHolder.nameText, item.name, this.keyword, context.getResources().getColor(R.color.colorPrimary));
                            }
                        }
                        // top-level entries are shown in bold
                        if(item.depth == 0) {
                            univViewHolder.nameText.setTypeface(null, Typeface.BOLD);
                        } else {
                            // Both branches set the typeface because a recycled row may still
                            // carry the previous item's style.
                            univViewHolder.nameText.setTypeface(null, Typeface.NORMAL);
                        }

                        // indent 30dp per depth level
                        float px = TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, item.depth * 30, context.getResources().getDisplayMetrics());

                        // For example, depth 2 gives 60dp, which is 120 pixels at a density of
                        // 2.0; the other three paddings are set to 0.
                        univViewHolder.container.setPadding((int)px, 0, 0, 0);

                        // position is captured at bind time; every change made by selectItem or
                        // updateItems calls notifyDataSetChanged, which rebinds the rows with
                        // fresh positions.
                        univViewHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectItem(position);
                                if(listener != null) {
                                    // The listener runs after selectItem, so the item it receives
                                    // already carries its new checked value.
                                    listener.onSosokSelected(position, items.get(position).type, items.get(position));
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Holds the blank placeholder view; SosokViewHolder extends it with the row's widgets.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    class SosokViewHolder extends EmptyViewHolder {
        RelativeLayout container;
        ImageView checkIcon;
        TextView nameText;

        public SosokViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout)itemView.findViewById(R.id.regist_univ_cell_ll);
            checkIcon = (ImageView)itemView.findViewById(R.id.regist_univ_iv);
            nameText = (TextView)itemView.findViewById(R.id.regist_univ_name_tv);
        }
    }

    // toggles the item at position and unchecks every other item
    private void selectItem(int position) {
        for(int i=0; i<this.items.size(); i++) {
            // Only type-0 entries are touched. For example, with A checked, tapping C sets A to 0
            // and C to 1; tapping C again leaves every entry unchecked.
            if(items.get(i).type == 0) {
                if(i == position) {
                    if(items.get(i).checked == 0) {
                        items.get(i).checked = 1;
                    } else {
                        items.get(i).checked = 0;
                    }
                } else {
                    items.get(i).checked = 0;
                }
            }
        }
        // Redraws every row so that all checkbox icons reflect the new states.
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the contents and the keyword, then redraws. Passing the adapter's own list empties
     * it, because clear runs before addAll; when the adapter holds no list, nothing changes.
     */
    public void updateItems(ArrayList<SosokListItem> updateList, String keyword) {
        if(this.items == null) {
            return;
        }
        this.items.clear();
        this.items.addAll(updateList);
        this.keyword = keyword;
        this.notifyDataSetChanged();
    }
}

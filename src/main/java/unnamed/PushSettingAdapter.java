/*
 * Shows push-notification options as rows with a title, a description and a switch, and writes
 * each toggle back into its item. getItemViewType takes each item's type, onCreateViewHolder
 * builds a switch row for type 0 and a blank view otherwise, and onBindViewHolder fills a switch
 * row from a PushSettingSwitchItem. A switch change stores "Y" or "N" on the item, then notifies
 * the listener set through setListener.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_PushSetting.PushSettingSwitchItem;

import java.util.ArrayList;

public class PushSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list, not a copy; switch changes update its items in place.
     */
    private ArrayList<PushSettingItem> items;
    /**
     * Used only to create the placeholder views for non-switch rows.
     */
    private Context context;

    public void setListener(OnSwitchChangeListener listener) {
        this.listener = listener;
    }

    /**
     * May be null; switch changes still update the item when no listener is set.
     */
    private OnSwitchChangeListener listener;

    public interface OnSwitchChangeListener {
        void onSwitchChanged(PushSettingSwitchItem item);
    }

    public PushSettingAdapter(ArrayList<PushSettingItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout.LayoutParams llpParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // view type 0 is a switch row, any other type gets an empty placeholder
        if(viewType == 0) {
            // Inflating with no parent drops the layout root's own parameters, so full-width,
            // wrap-content parameters are set by hand.
            View convertView = inflater.inflate(R.layout.push_setting_row_cell, null);
            convertView.setLayoutParams(llpParent);
            return new SwitchViewHolder(convertView);
        }

        // Other types get a plain View with no content, which binding leaves untouched.
        return new EmptyViewHolder(new View(context));
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type field is returned as is, so onCreateViewHolder sees 0 for switch rows.
        if(this.items != null) {
            return this.items.get(position).type;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(this.items != null) {
            int itemType = items.get(position).type;
            if(itemType == 0) {
                if(holder instanceof SwitchViewHolder) {
                    // A type-0 item of any other class is left unbound.
                    if(items.get(position) instanceof PushSettingSwitchItem) {
                        SwitchViewHolder switchViewHolder = (SwitchViewHolder)holder;

                        final PushSettingSwitchItem switchItem = (PushSettingSwitchItem)items.get(position);
                        switchViewHolder.titleText.setText(switchItem.title);
                        switchViewHolder.descriptionText.setText(switchItem.description);

                        // A recycled row's listener belongs to its previous item: drop it before setting the state.
                        switchViewHolder.toggle.setOnCheckedChangeListener(null);
                        // Only an empty value or "N" in any case turns the switch off; "Y", "y" or
                        // any other text turns it on.
                        if(TextUtils.isEmpty(switchItem.value) || switchItem.value.equalsIgnoreCase("N")) {
                            switchViewHolder.toggle.setChecked(false);
                        } else {
                            switchViewHolder.toggle.setChecked(true);
                        }

                        // Attached after setChecked so that filling the row does not itself report
                        // a change; from then on every toggle writes "Y" or "N" into the item and
                        // then notifies the listener.
                        switchViewHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                switchItem.value = isChecked ? "Y" : "N";
                                if(listener != null) {
                                    listener.onSwitchChanged(switchItem);
                                }
                            }
                        });

                        // Tapping anywhere on the row flips the switch, which goes through the
                        // listener above just like a direct toggle.
                        switchViewHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switchViewHolder.toggle.setChecked(!switchViewHolder.toggle.isChecked());
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Holds the blank placeholder view; SwitchViewHolder extends it and adds the row's widgets.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    class SwitchViewHolder extends EmptyViewHolder {
        public Switch toggle;
        public TextView titleText;
        public TextView descriptionText;
        public LinearLayout container;

        /**
         * Looks up the widgets once per row so that each bind does not repeat the searches.
         */
        public SwitchViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout)itemView.findViewById(R.id.push_setting_row_ll);
            titleText = (TextView)itemView.findViewById(R.id.push_setting_option_title_msg_tv);
            descriptionText = (TextView)itemView.findViewById(R.id.push_setting_option_description_msg_tv);
            toggle = (Switch)itemView.findViewById(R.id.push_setting_option_switch);
        }
    }
}

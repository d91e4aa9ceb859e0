/*
 * Shows beacon scan results in a RecyclerView. Each item of type 0 that is a BeaconScanListItem
 * gets a filled row, and any other item gets a bare View left unbound. A row shows the local name
 * masked down to its last three characters, followed by the RSSI in dBm, with an antenna icon that
 * CommonUtils chooses from that RSSI. Taps go to an optional listener that is read at click time.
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
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_BeaconScan.BeaconScanItem;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_BeaconScan.BeaconScanListItem;

import java.util.ArrayList;

/**
 * 근거리무선통신(비콘) 검색 결과 표시를 위한 어댑터
 */
public class BeaconScanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference; getItemCount reads it without a null check, so it must not be null.
     */
    private ArrayList<BeaconScanItem> items;
    private Context context;
    private BeaconScanClickListener listener;

    public BeaconScanAdapter(ArrayList<BeaconScanItem> mItems, Context mContext) {
        items = mItems;
        context = mContext;
    }

    public void setListener(BeaconScanClickListener listener) {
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
                v = inflater.inflate(R.layout.beacon_list_row_cell, null);
                v.setLayoutParams(lp);
                return new BeaconScanViewHolder(v);
            }
        }

        // Reached for every view type except 0.
        return new BeaconEmptyViewHolder(new View(context));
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
        // All four conditions must hold. The last one guards the cast to BeaconScanListItem, so a
        // type-0 item of another class leaves the row unbound.
        if ((items != null) && (items.get(position).type == 0)
                && (viewHolder instanceof BeaconScanViewHolder)
                && (items.get(position) instanceof BeaconScanListItem)) {
            BeaconScanViewHolder holder = (BeaconScanViewHolder) viewHolder;
            BeaconScanListItem item = (BeaconScanListItem) items.get(position);
            
            // 마지막 세 글자만 보이도록 가림
            if (!TextUtils.isEmpty(item.localName)) {
            		// Each character before the last three becomes '*'. For example, a 7-character
            		// name becomes four stars followed by its last 3 characters. Names of 3
            		// characters or fewer are shown whole.
            		if(item.localName.length() > 3) {
            			StringBuilder sb = new StringBuilder("");
            			for(int i = 0; i < item.localName.length()-3; i++) sb.append("*");
            			sb.append(item.localName.substring(item.localName.length()-3, item.localName.length()));
            			holder.localNameText.setText(sb.toString());
            		} else {
            			holder.localNameText.setText(item.localName);
            		}
            } else {
                // A recycled row must not keep the previous beacon's name.
                holder.localNameText.setText("");
            }
            // For an rssi of "-70", the name gains " (-70dBm)". An empty rssi adds neither the
            // icon nor the suffix. A non-empty rssi must be a decimal integer string, because
            // Integer.parseInt throws NumberFormatException otherwise.
            if (!TextUtils.isEmpty(item.rssi)) {
                holder.antennaIcon.setImageResource(CommonUtils.getSignalIconForRssi(Integer.parseInt(item.rssi)));
                // The signal text is appended after the name is set.
                holder.localNameText.append(" (" + item.rssi + "dBm)");
            }

            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is re-read from items at click time, not taken from the binding
                    // above.
                    if (listener != null) listener.onItemClick(position, items.get(position).type, items.get(position));
                }
            });
        }
    }

    /**
     * 빈 viewholder
     */
    class BeaconEmptyViewHolder extends RecyclerView.ViewHolder {
        public BeaconEmptyViewHolder(View v) {
            super(v);
        }
    }

    /**
     * 셀 뷰홀더
     */
    class BeaconScanViewHolder extends BeaconEmptyViewHolder {
        public LinearLayout rowLayout;
        public TextView localNameText;
        public ImageView antennaIcon;

        /**
         * Child views are looked up once by their beacon_list_row_cell ids.
         */
        public BeaconScanViewHolder(View v) {
            super(v);
            rowLayout = (LinearLayout) v.findViewById(R.id.beacon_list_row_ll);
            localNameText = (TextView) v.findViewById(R.id.beacon_list_row_local_name_tv);
            antennaIcon = (ImageView) v.findViewById(R.id.beacon_list_row_antenna_iv);
        }
    }

    /**
     * Receives the tapped position, the item's type and the item as a BeaconScanItem.
     */
    public interface BeaconScanClickListener {
        void onItemClick(int position, int itemType, BeaconScanItem beaconScanItem);
    }
}

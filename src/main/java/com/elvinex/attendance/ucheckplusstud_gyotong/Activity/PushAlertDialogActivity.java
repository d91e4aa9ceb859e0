/*
 * Shows a pushed title and message as a dialog-style screen with the toolbar and info and bottom
 * bars hidden. URLs passed in the URLS string-array extra are listed under the message. Tapping
 * one opens it through CommonUtils.openUrl and closes the screen, while the confirm button only
 * closes it. The extras are read once in onCreate, and the urls field is kept so the click
 * listener can index it later.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.CommonUtils;

public class PushAlertDialogActivity extends BaseFragmentActivity {

    private TextView titleView;
    private TextView messageView;
    private Button confirmButton;
    private ListView urlList;

    private String[] urls;

    /**
     * Holds this activity so the anonymous adapter and listeners can reach resources and open URLs
     * without qualifying the outer class.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInfoBarVisibility(View.GONE);
        setToolbarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        context = this;

        String title = getIntent().getStringExtra("TITLE");
        String msg = getIntent().getStringExtra("MESSAGE");

        urls = getIntent().getStringArrayExtra("URLS");

        setContentView(R.layout.push_alert_dialog_activity);

        titleView = (TextView) findViewById(R.id.popup_title_tv);
        messageView = (TextView) findViewById(R.id.popup_message_tv);
        confirmButton = (Button) findViewById(R.id.popup_confirm_btn);
        urlList = (ListView) findViewById(R.id.popup_listview);

        titleView.setText(title);
        messageView.setText(msg);

        // A missing or empty URL array hides the list entirely, leaving only the title, the
        // message and the confirm button.
        if (urls == null || urls.length <= 0) {
            urlList.setVisibility(View.GONE);
        } else {
            urlList.setVisibility(View.VISIBLE);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, urls) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // Reuses the stock single-line row and only restyles it: primary colour, 14sp
                    // text, centred.
                    TextView v = (TextView) super.getView(position, convertView, parent);

                    v.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    v.setGravity(Gravity.CENTER);

                    return v;
                }
            };

            urlList.setAdapter(adapter);
            urlList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The adapter wraps this same urls array, so the clicked position indexes it
                    // directly; with two URLs, tapping the second row opens urls[1].
                    CommonUtils.openUrl(context, urls[position]);
                    finish();
                }
            });
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}

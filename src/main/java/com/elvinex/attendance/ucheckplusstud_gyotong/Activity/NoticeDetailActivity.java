/*
 * Shows the detail of one notice. It reads the NoticeRowItem passed under "NOTICE_ROW_ITEM", hands
 * it to a new NoticeDetailFragment, and lets the refresh menu item reload that fragment.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_NoticeList.NoticeRowItem;

import unnamed.NoticeDetailFragment;

public class NoticeDetailActivity extends BaseFragmentActivity {

    private NoticeDetailFragment noticeDetailFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Callers must put the parcelable under this exact key.
        NoticeRowItem item = getIntent().getExtras().getParcelable("NOTICE_ROW_ITEM");

        getSupportActionBar().setTitle(getString(R.string.menu_notice_detail));
        setTitleText(getString(R.string.its_notice_detail_tag));

        // The item is passed through the constructor, so the fragment receives it before it is
        // shown.
        noticeDetailFragment = new NoticeDetailFragment(item);
        showFragment(noticeDetailFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Refresh only reaches the fragment when it exists. The call to super happens either
            // way.
            case R.id.refresh_menu_item:
                if (noticeDetailFragment != null) {
                    noticeDetailFragment.refresh();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}

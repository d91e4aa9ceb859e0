/*
 * Shows the notice list in NoticeListFragment. The refresh menu item reloads it, and so does every
 * resume, so the list is fetched again each time the screen returns to the front.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.NoticeListFragment;

public class NoticeListActivity extends BaseFragmentActivity {

    private NoticeListFragment noticeListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.menu_notice));
        setTitleText(getString(R.string.its_notice_list_tag));

        // Created in onCreate. The refresh menu item and onResume both reload this same instance.
        noticeListFragment = new NoticeListFragment();
        showFragment(noticeListFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // A menu refresh calls the fragment as long as it exists, without the isAdded check
            // that onResume applies.
            case R.id.refresh_menu_item:
                if (noticeListFragment != null) {
                    noticeListFragment.refresh();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads when the screen comes back to the front, but only while isAdded() is true.
        if (noticeListFragment != null && noticeListFragment.isAdded()) {
            noticeListFragment.refresh();
        }
    }
}

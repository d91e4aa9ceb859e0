/*
 * Shows the attendance records screen. onCreate hides the info bar, sets the action bar title and
 * passes a new AttendViewingDetailFragment to showFragment. Later reloads go through the
 * fragment's refresh. That call is made only once the fragment is added, so a menu tap or a resume
 * before that point does nothing.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.AttendViewingDetailFragment;

/**
 * Attendance records screen hosting AttendViewingDetailFragment. The list reloads from the
 * refresh menu item and on every resume.
 */
public class AttendanceViewingDetailActivity extends BaseFragmentActivity {

    /**
     * Kept so the menu and resume handlers reach the same fragment instance that showFragment
     * displays.
     */
    private AttendViewingDetailFragment attendViewingDetailFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInfoBarVisibility(View.GONE);

        getSupportActionBar().setTitle(getString(R.string.menu_viewing_and_time_table));

        attendViewingDetailFragment = new AttendViewingDetailFragment();
        showFragment(attendViewingDetailFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh_menu_item:
                // The isAdded check keeps refresh from running on a fragment not yet attached to
                // this activity.
                if (attendViewingDetailFragment != null && attendViewingDetailFragment.isAdded()) {
                    attendViewingDetailFragment.refresh();
                }
                break;
        }

        // Every item, refresh included, still goes to the base class, which supplies the return
        // value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first display goes through here too.
        if (attendViewingDetailFragment != null && attendViewingDetailFragment.isAdded()) {
            attendViewingDetailFragment.refresh();
        }
    }
}

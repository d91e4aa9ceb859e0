/*
 * Hosts the password change screen with both the info and bottom bars hidden. onCreate shows a new
 * ChangePasswordFragment. The menu inflated from join_menu supplies the send item, and selecting
 * it calls the fragment's confirmPasswordChange.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.ChangePasswordFragment;

/**
 * Password change screen hosting ChangePasswordFragment. The send menu item starts the change.
 */
public class ChangeInfoActivity extends BaseFragmentActivity {

    /**
     * Held so onOptionsItemSelected can reach the fragment shown in onCreate.
     */
    private ChangePasswordFragment changePasswordFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        getSupportActionBar().setTitle(getString(R.string.menu_change_info));

        changePasswordFragment = new ChangePasswordFragment();
        showFragment(changePasswordFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the inflated menu be shown.
        getMenuInflater().inflate(R.menu.join_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send_menu_item:
                // Send is ignored until the fragment is added.
                if (changePasswordFragment != null && changePasswordFragment.isAdded()) {
                    changePasswordFragment.confirmPasswordChange();
                }
                break;
        }

        // Every item, send included, still goes to the base class, which gives the return value.
        return super.onOptionsItemSelected(item);
    }
}

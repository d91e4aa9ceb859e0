/*
 * Hosts the user settings fragment under the settings title, with the info and bottom bars hidden
 * and no menu items of its own.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.SettingFragment;

public class UserSettingActivity extends BaseFragmentActivity {

    private SettingFragment userSettingFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        getSupportActionBar().setTitle(getString(R.string.menu_setting));

        userSettingFragment = new SettingFragment();
        showFragment(userSettingFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing is handled here; every item goes straight to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated leaves the options menu empty, so the toolbar
        // carries no actions on this screen.
        return true;
    }
}

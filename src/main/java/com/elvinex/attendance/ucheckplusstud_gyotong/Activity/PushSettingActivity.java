/*
 * Hosts the push settings fragment under its own title with the info and bottom bars hidden. It
 * keeps the fragment current: the toolbar refresh item and every return to the foreground both
 * call the fragment's refresh.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.SettingsFragment;

public class PushSettingActivity extends BaseFragmentActivity {

    private SettingsFragment settingFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        getSupportActionBar().setTitle(getString(R.string.menu_push_setting));

        settingFragment = new SettingsFragment();
        showFragment(settingFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.refresh_menu_item) {
            // The refresh is only requested here; the item still falls through to the base class
            // handling below, whose result is returned.
            if (settingFragment != null) {
                settingFragment.refresh();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // isAdded holds back the refresh until the fragment is attached to this activity, both on
        // the first resume after onCreate and on later ones.
        if (settingFragment != null && settingFragment.isAdded()) {
            settingFragment.refresh();
        }
    }
}

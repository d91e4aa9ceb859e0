package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.HomeFragment;

/**
 * Home screen hosting HomeFragment. The home information is requested each time the screen is
 * shown and from the refresh menu item; a new side-bar picture is passed on to the fragment.
 */
public class HomeActivity extends BaseFragmentActivity {

    private HomeFragment homeFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.menu_check_attendance));

        homeFragment = new HomeFragment();
        showFragment(homeFragment);

        setPictureChangeListener(new PictureChangeListener() {
            @Override
            public void onPictureChanged() {
                if (homeFragment != null && homeFragment.isAdded()) {
                    homeFragment.loadProfileImage();
                }
            }
        });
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
                requestHomeInfo();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is added by the time the first resume runs, so this also loads the first
        // display.
        requestHomeInfo();
    }

    /**
     * Asks the fragment for the home information, unless the fragment is not added or it has
     * already sent the user to login (which finishes this screen).
     */
    private void requestHomeInfo() {
        if (homeFragment != null && homeFragment.isAdded() && !isFinishing()) {
            homeFragment.requestHomeInfo();
        }
    }
}

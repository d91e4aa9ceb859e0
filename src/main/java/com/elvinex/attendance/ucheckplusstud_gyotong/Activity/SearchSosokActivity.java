/*
 * Hosts the region search fragment with the navigation drawer locked and the info and bottom bars
 * hidden. The refresh item in the toolbar reruns the fragment's search, and every other item is
 * left to the base class.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.RegionSearchFragment;

public class SearchSosokActivity extends BaseFragmentActivity {

    private RegionSearchFragment sosokFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);
        lockDrawer();

        getSupportActionBar().setTitle(getString(R.string.search_sosok));

        sosokFragment = new RegionSearchFragment();
        showFragment(sosokFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.refresh_menu_item) {
            // The search is started only while the fragment is attached; a refresh tap before it
            // is added does nothing.
            if (sosokFragment.isAdded()) {
                sosokFragment.startSearch();
            }
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lists the student's attendance objections in ObjectionListFragment, with the info bar hidden.
 * The refresh menu item and every resume reload the list, and both check that the fragment is
 * added first.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.ObjectionListFragment;

public class ObjectionListActivity extends BaseFragmentActivity {

    private ObjectionListFragment objectionListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInfoBarVisibility(View.GONE);

        getSupportActionBar().setTitle(getString(R.string.attendant_objection_list_title));

        // Created in onCreate. The menu refresh and onResume both act on this instance.
        objectionListFragment = new ObjectionListFragment();
        showFragment(objectionListFragment);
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
                // Unlike the notice screens, the menu refresh also requires isAdded() before it
                // reloads.
                if (objectionListFragment.isAdded()) {
                    objectionListFragment.refresh();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first display goes through here too,
        // gated by isAdded().
        if (objectionListFragment.isAdded()) {
            objectionListFragment.refresh();
        }
    }
}

/*
 * Opens the attendance objection form for one lecture record. It reads the detail item and two
 * integer flags from the intent, builds ObjectionFragment from them, forwards the send menu item
 * to submit, and passes file-selection results back to the fragment.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;

import unnamed.ObjectionFragment;

public class ObjectionActivity extends BaseFragmentActivity {

    private ObjectionFragment objectionFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.menu_objection));
        setTitleText(getString(R.string.its_objection_tag));
        setInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        AttendLectureViewingDetailItem item =  getIntent().getParcelableExtra("LEC_DETAIL_ITEM");
        // Both flags default to 0 when the caller does not supply them.
        int hasReObjection = getIntent().getIntExtra("HAS_RE_OBJECTION", 0);
        int isNewObjection = getIntent().getIntExtra("IS_NEW_OBJECTION", 0);
        // A missing detail item shows a "no data" toast and finishes the screen.
        if(item == null) {
            Toast.makeText(getAppContext(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
            finish();
        }
        objectionFragment = new ObjectionFragment(item, hasReObjection,isNewObjection);
        showFragment(objectionFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the same menu as the join screen, which provides send_menu_item.
        getMenuInflater().inflate(R.menu.join_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send_menu_item:
                // Send is ignored while isAdded() is false.
                if (!objectionFragment.isAdded()) {
                    break;
                }
                objectionFragment.submit();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results under request code 1818 are forwarded, so whatever starts the selection for
        // this screen must use the same code. Only RESULT_OK with isAdded() true reaches the fragment.
        if (requestCode == 1818 && resultCode == RESULT_OK) {
            if (objectionFragment != null && objectionFragment.isAdded()) {
                objectionFragment.onFileSelected(data);
            }
        }
    }
}

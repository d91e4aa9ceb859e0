package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_Objection.ObjectionListItem;

import unnamed.ObjectionViewFragment;

/**
 * Hosts one ObjectionViewFragment built from the two parcelable extras (restored by the system
 * after a rotation). The info and bottom bars are hidden.
 */
public class ObjectionViewActivity extends BaseFragmentActivity {

    private ObjectionViewFragment objectionFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.menu_objection_view));

        setInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        // The list item is required. The detail item may be absent and is handed to the fragment
        // even when null.
        ObjectionListItem listItem = getIntent().getParcelableExtra("OBJECT_LIST_ITEM");
        AttendLectureViewingDetailItem detailItem = getIntent().getParcelableExtra("OBJECT_DETAIL_ITEM");

        if (listItem == null) {
            Toast.makeText(getAppContext(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
            finish();
        }

        // After a rotation the system has already restored the fragment, items included.
        if (savedInstanceState == null) {
            objectionFragment = new ObjectionViewFragment(listItem, detailItem);
            showFragment(objectionFragment);
        }
    }
}

/*
 * Hosts the beacon signal check screen. onCreate hides both the info bar and the bottom bar, sets
 * the action bar title and passes a new BeaconScanFragment to showFragment. The activity adds no
 * menu of its own.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.os.Bundle;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.BeaconScanFragment;

/**
 * Beacon signal check screen hosting BeaconScanFragment, which starts and stops the scan itself.
 */
public class BeaconScanActivity extends BaseFragmentActivity {

    private BeaconScanFragment beaconScanFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        getSupportActionBar().setTitle(getString(R.string.menu_checkrssi));

        beaconScanFragment = new BeaconScanFragment();
        showFragment(beaconScanFragment);
    }
}

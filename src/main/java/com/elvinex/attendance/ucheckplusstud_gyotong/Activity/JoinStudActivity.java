/*
 * Hosts the student join form as a bare screen, with the info bar and bottom bar hidden and the
 * drawer locked. The send menu item forwards to the fragment's attemptJoin, and the back key goes
 * to the fragment's discard dialog instead of closing the screen directly.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.JoinStudentFragment;

public class JoinStudActivity extends BaseFragmentActivity {

    /**
     * Created once in onCreate. Both the send action and the back key act on this instance.
     */
    private JoinStudentFragment joinFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);
        lockDrawer();

        getSupportActionBar().setTitle(getString(R.string.join_student));
        joinFragment = new JoinStudentFragment();
        showFragment(joinFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // join_menu provides send_menu_item, which onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.join_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send_menu_item:
                // Send is ignored while isAdded() is false.
                if (!joinFragment.isAdded()) {
                    break;
                }
                joinFragment.attemptJoin();
                break;
        }

        // Calls super for every item, including send, so any handling in the base activity still
        // runs.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While isAdded() is true, back opens the discard dialog and super is skipped, so the screen
        // stays open until the dialog decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (joinFragment != null && joinFragment.isAdded()) {
                joinFragment.showDiscardDialog();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}

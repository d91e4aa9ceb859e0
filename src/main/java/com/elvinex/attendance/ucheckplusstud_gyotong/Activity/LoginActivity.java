/*
 * Hosts the student login fragment with the info bar and bottom bar hidden and the drawer locked.
 * The back key only finishes the screen on a second press within 2000 ms. The first press shows a
 * toast and posts a delayed message that clears the pending state.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.StudentLoginFragment;

public class LoginActivity extends BaseFragmentActivity {


    /**
     * Length in milliseconds of the window for the second back press.
     */
    private final long exitIntervalMs = 2000;
    /**
     * Set by the first back press. Cleared either when the delayed message fires or when the
     * second press finishes the screen.
     */
    private boolean exitPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);
        lockDrawer();

        getSupportActionBar().setTitle(getString(R.string.reg_student));

        StudentLoginFragment fragment = new StudentLoginFragment();
        showFragment(fragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For example, presses at 0 ms and 1500 ms finish the screen. A second press at 2500 ms
        // comes after the reset and counts as a first press again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!exitPending) {
                exitPending = true;
                Toast.makeText(getAppContext(), getString(R.string.exit), Toast.LENGTH_LONG).show();
                scheduleExitReset();
            } else {
                exitPending = false;
                finish();
            }

            // super is not called for back, so the default back action never runs and finish is
            // the only way out.
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is swallowed the same way, and super is skipped.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void scheduleExitReset() {
        // Each first press creates a new handler and posts one message 1818, which resets the flag
        // after exitIntervalMs.
        ExitHandler handler = new ExitHandler();
        handler.sendEmptyMessageDelayed(1818, exitIntervalMs);
    }

    /**
     * Created with no looper argument, so it binds to the calling thread's looper, which is the
     * main thread in onKeyDown. That makes the flag reset run on the UI thread.
     */
    class ExitHandler extends Handler {

        private ExitHandler() {}

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1818) {
                exitPending = false;
            }
        }
    }
}

/*
 * Acts on a tapped push notification by offering a choice dialog over an otherwise plain layout.
 * The choices are "do nothing", "start the app" and then each URL from the URLS extra. With no
 * URLs it skips the dialog and restarts the app from IntroActivity. Every path ends with the
 * activity finishing, whether a choice is picked or the dialog is cancelled.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.CommonUtils;

public class PushProcessSelectActivity extends BaseFragmentActivity {

    private Context context;

    private AlertDialog dialog = null;
    private String[] urls = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBottomBarVisibility(View.GONE);
        setToolbarVisibility(View.GONE);
        setInfoBarVisibility(View.GONE);

        context = this;

        setContentView(R.layout.push_process_select_activity);

        urls = getIntent().getStringArrayExtra("URLS");

        if (urls == null || urls.length == 0) {
            restartFromIntro();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(context.getString(R.string.push_select_action));
            // The two fixed entries come first, so URL i sits at index i + 2; for two URLs the
            // array has four entries, and choosing index 3 opens urls[1].
            final String[] choices = new String[urls.length + 2];
            choices[0] = context.getString(R.string.push_action_do_nothing);
            choices[1] = context.getString(R.string.push_action_start_app);

            for (int i = 2; i < urls.length + 2; i++) {
                choices[i] = urls[i - 2];
            }

            builder.setItems(choices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // 아무 행동 안하는 경우
                        finish();
                    } else if (which == 1) {
                        // 앱을 실행시키는 경우

                        restartFromIntro();
                    } else {
                        CommonUtils.openUrl(context, choices[which]);
                    }

                    // The stored dialog field is checked rather than the callback argument, and it
                    // is dismissed before finishing so no dialog stays attached to a closing
                    // window.
                    if (PushProcessSelectActivity.this.dialog != null && PushProcessSelectActivity.this.dialog.isShowing()) {
                        PushProcessSelectActivity.this.dialog.dismiss();
                    }
                    finish();
                }
            });

            dialog = builder.create();
            // Back or a tap outside cancels rather than choosing, so without this listener the
            // activity would stay open with no dialog on it.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (PushProcessSelectActivity.this.dialog != null && PushProcessSelectActivity.this.dialog.isShowing()) {
                        PushProcessSelectActivity.this.dialog.dismiss();
                    }
                    finish();
                }
            });

            // Skips showing the dialog if the activity is already on its way out.
            if (!isFinishing()) {
                dialog.show();
            }
        }

    }

    private void restartFromIntro() {

        Intent intent = new Intent(context, IntroActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task, so the intro screen starts as its
        // only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }
}

/*
 * Robolectric tests drive the join form as a user would: it is opened from the login screen's join
 * button, fields are typed, the department and photo pickers are answered with made-up activity
 * results, and the form's replies are read back as text. The helpers stack. answer() records the
 * newest alert dialog and the toast count, runs a tap, waits for a different showing dialog or a
 * further toast, and returns its text; checkId and submit wrap it. Each test first calls
 * Phone.setUp(), and checks on what was registered read the returned server's store. LoginTest
 * reuses answer() for its login messages.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.elvinex.attendance.ucheckplusstud_gyotong.VO_Sosok.SosokListItem;

import stubserver.AttendanceServer;
import stubserver.Store;
import unnamed.UserPrefs;

/** Job 3, join: JoinStudActivity with JoinStudentFragment. */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {

    /** A first start, then the login screen's join button (job 2), which opens the join form. */
    static Activity openJoin() throws Exception {
        Activity login = Phone.startApp();
        login.findViewById(R.id.student_login_join_btn).performClick();
        // The activity handed back here is the join form, which every other helper in this class
        // takes as its first argument.
        return Phone.follow(login);
    }

    /**
     * Sets the whole text in one call rather than by key events; the tests rely on this to replace
     * a field's earlier contents, as when the id is edited after its check.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Reads back what the form itself wrote, such as the birth date the picker fills in, or shows
     * that the password fields were emptied.
     */
    static String field(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** Runs a tap and returns what answers it: a new dialog's message or a toast. */
    static String answer(Runnable tap) throws Exception {
        // Snapshot taken before the tap, so a dialog left over from an earlier step is not
        // mistaken for the reply.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Toast counter before the tap; a toast counts as the reply only if the count grows past
        // this.
        int toasts = ShadowToast.shownToastCount();
        tap.run();
        // Both channels are watched because the form answers some checks with a dialog and others
        // with a toast.
        Phone.until(() -> shown(before) != null || ShadowToast.shownToastCount() > toasts);
        AlertDialog d = shown(before);
        // When a new dialog and a new toast both appear, the dialog's message wins; otherwise the
        // latest toast's text is returned.
        return d != null ? shadowOf(d).getMessage().toString() : ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog shown(AlertDialog before) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog counts only if it is a different object from the snapshot and is still showing.
        // ProgressDialog is a subclass of AlertDialog, so it is excluded to keep a busy spinner
        // from being read as the answer.
        return d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing() ? d : null;
    }

    static String checkId(Activity join, String id) throws Exception {
        // The id is typed first so the duplicate check sees it; for example, checkId(join, "")
        // yields the no-id warning in the tests below.
        type(join, R.id.join_id_input_et, id);
        return answer(() -> join.findViewById(R.id.join_check_duplicated_id_btn).performClick());
    }

    /** The department as SearchSosokActivity hands it back, delivered to the form. */
    static void pickDept(Activity join, String name, String code) {
        join.findViewById(R.id.join_select_sosok_btn).performClick();
        // Takes the intent the button started, so the result is delivered against that same
        // request.
        Intent request = shadowOf(join).getNextStartedActivity();
        SosokListItem item = new SosokListItem();
        item.name = name;
        item.code = code;
        // The item goes back under the extra key SOSOK_DATA with RESULT_OK, as the department
        // search screen returns it.
        shadowOf(join).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SOSOK_DATA", item));
    }

    static void pickBirth(Activity join, int year, int month, int day) {
        join.findViewById(R.id.join_birth_select_btn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months here are zero-based: pickBirth(join, 2001, 2, 5) selects 5 March 2001, which the
        // form writes as 20010305.
        picker.updateDate(year, month, day);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps a dialog's button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling after the click makes the listener run before press returns, so checks such as
        // isFinishing() right after a press see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String submit(Activity join) throws Exception {
        // The send menu item first runs the form's own checks; if they pass, the reply is the
        // confirmation question rather than a server answer.
        return answer(() -> shadowOf(join).clickMenuItem(R.id.send_menu_item));
    }

    // Job 3: the whole form filled as a user does, registered, and the new account logs in.
    @Test
    public void registerThenLogInWithNewAccount() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity join = openJoin();
        type(join, R.id.join_name_input_et, "이순신");
        type(join, R.id.join_contacts_input_et, "01055556666");
        // The duplicate check has to succeed before submit, since the form refuses an id that was
        // not checked.
        assertEquals(join.getString(R.string.join_member_id_is_available), checkId(join, "newstud01"));
        pickDept(join, "전자공학과", "1020");
        pickBirth(join, 2001, 2, 5);
        // Month 2 in the picker call becomes 03 here: the zero-based month plus one.
        assertEquals("20010305", field(join, R.id.join_birth_input_et));
        File photo = new File(join.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 60x40 PNG is written so the form can decode the chosen file into a picture.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        join.findViewById(R.id.join_select_picture_btn).performClick();
        // The photo chooser is answered with the file's Uri as the result data.
        shadowOf(join).receiveResult(shadowOf(join).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        type(join, R.id.join_pw_input_et, "newpass1234");
        type(join, R.id.join_pw_confirm_input_et, "newpass1234");

        // Submitting only asks for confirmation; nothing is sent until the positive button is
        // pressed on the next line.
        assertEquals(join.getString(R.string.join_member_confirm_join_submit), submit(join));
        assertEquals(join.getString(R.string.join_member_success_wait_for_accept_from_manager),
                answer(() -> press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE)));

        Store.Account a = server.store.account("newstud01");
        // All stored fields are compared in one joined string; the photo keeps the chosen file's
        // name.
        assertEquals("newpass1234 이순신 01055556666 20010305 1020 face.png",
                String.join(" ", a.password, a.name, a.phone, a.birthday, a.deptCd, a.photoName));
        // The picture content itself reached the store, not just its name.
        assertFalse(a.photo.isEmpty());

        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the success message closes the form.
        assertTrue(join.isFinishing());
        // The new account's credentials are used on the login screen that the form returns to.
        Activity home = Phone.login(Phone.follow(join), "newstud01", "newpass1234");
        // The department name picked on the form is what the login stores for the user.
        assertEquals("전자공학과", UserPrefs.getInstance(home).getUserDeptNm());
    }

    // Job 3, the id check refused: empty, taken, against the rule.
    @Test
    public void idCheckRefusesEmptyTakenAndRuleBreaking() throws Exception {
        Phone.setUp();
        Activity join = openJoin();
        assertEquals(join.getString(R.string.join_member_warn_no_id_msg), checkId(join, ""));
        // student01 already exists in the store, so its check is refused as a duplicate.
        assertEquals(join.getString(R.string.error_api_duplicate_user_id), checkId(join, "student01"));
        // A two-character id is refused by the id rule rather than as a duplicate.
        assertEquals(join.getString(R.string.error_api_id_rule_failed), checkId(join, "ab"));
    }

    // Job 3, the form's own checks (nothing is sent until they pass), and a refusal from the server.
    @Test
    public void formChecksStopBadInputAndServerRefusalIsShown() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity join = openJoin();
        // With everything empty, the missing department is the first check to fail.
        assertEquals(join.getString(R.string.join_member_warn_no_sosok_msg), submit(join));
        pickDept(join, "국어국문학과", "2010");
        type(join, R.id.join_name_input_et, "김철수");
        type(join, R.id.join_contacts_input_et, "01011112222");
        pickBirth(join, 2002, 11, 24);
        type(join, R.id.join_id_input_et, "chulsoo1");
        String notChecked = join.getString(R.string.join_member_warn_no_check_id_msg);
        // An id that was typed but never checked stops the submit.
        assertEquals(notChecked, submit(join));
        checkId(join, "chulsoo1");
        type(join, R.id.join_id_input_et, "chulsoo2"); // an edit after the check needs a new check
        assertEquals(notChecked, submit(join));
        checkId(join, "chulsoo2");

        type(join, R.id.join_pw_input_et, "short1");
        type(join, R.id.join_pw_confirm_input_et, "short1");
        // short1 fails the password rule, and the form then clears both password fields.
        assertEquals(join.getString(R.string.join_member_warn_pw_reg_ex_unable), submit(join));
        // Joining both fields gives the empty string only if each one is empty.
        assertEquals("", field(join, R.id.join_pw_input_et) + field(join, R.id.join_pw_confirm_input_et));
        type(join, R.id.join_pw_input_et, "goodpass123");
        type(join, R.id.join_pw_confirm_input_et, "goodpass124");
        // Passwords that meet the rule but differ are refused as a mismatch.
        assertEquals(join.getString(R.string.join_member_warn_password_not_match_msg), submit(join));
        // None of the refusals above reached the register endpoint.
        assertTrue(server.store.calls("accountRegister.do").isEmpty());

        // The id was taken by someone else after the check: the server's message, and the form stays.
        Store.Account other = new Store.Account();
        other.id = "chulsoo2";
        // Adding an account under the already checked id makes the register call fail on the
        // server.
        server.store.addAccount(other);
        type(join, R.id.join_pw_confirm_input_et, "goodpass123");
        submit(join);
        // The confirmation is accepted, and the reply is the server's duplicate-id message.
        assertEquals(join.getString(R.string.error_api_duplicate_user_id),
                answer(() -> press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE)));
        // The form stays open so the user can change the id.
        assertFalse(join.isFinishing());
    }

    // Job 3: back asks before discarding; cancel keeps the form, confirm returns to login.
    @Test
    public void backAsksBeforeDiscarding() throws Exception {
        Phone.setUp();
        Activity join = openJoin();
        // The back key raises a confirmation dialog instead of leaving at once.
        assertEquals(join.getString(R.string.join_member_discard_join_submit), answer(() -> LoginTest.back(join)));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Cancel leaves the form running.
        assertFalse(join.isFinishing());

        answer(() -> LoginTest.back(join));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(join.isFinishing());
        // Confirming starts the login screen, read from the class name in the next started intent.
        assertTrue(shadowOf(join).getNextStartedActivity().getComponent().getClassName().endsWith("LoginActivity"));
    }

    // Job 3 rule: a picked file that is no picture registers the account without a photo.
    @Test
    public void anUnreadablePhotoIsLeftOut() throws Exception {
        AttendanceServer server = Phone.setUp();
        // With invalid data disallowed, decoding bytes that are not an image yields no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: no picture, no bitmap
        Activity join = openJoin();
        pickDept(join, "전자공학과", "1020");
        type(join, R.id.join_name_input_et, "이순신");
        type(join, R.id.join_contacts_input_et, "01055556666");
        pickBirth(join, 2001, 2, 5);
        checkId(join, "newstud02");
        File notAPicture = new File(join.getCacheDir(), "face.png");
        // Plain text bytes saved under a .png name.
        Files.write(notAPicture.toPath(), "not a picture".getBytes());
        join.findViewById(R.id.join_select_picture_btn).performClick();
        shadowOf(join).receiveResult(shadowOf(join).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPicture)));
        type(join, R.id.join_pw_input_et, "newpass1234");
        type(join, R.id.join_pw_confirm_input_et, "newpass1234");
        submit(join);
        assertEquals(join.getString(R.string.join_member_success_wait_for_accept_from_manager),
                answer(() -> press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE)));
        assertEquals("1020", server.store.account("newstud02").deptCd);
        // The register request carried an empty account_photo parameter.
        assertEquals("", server.store.calls("accountRegister.do").get(0).params.get("account_photo"));
    }
}

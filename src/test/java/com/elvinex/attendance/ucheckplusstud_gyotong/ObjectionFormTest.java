/*
 * Robolectric tests fill in and send the objection form reached from the attendance records. They
 * pick times through paired date and time dialogs, type a reason, attach files through made-up
 * document-picker results, and submit through the send menu and its dialogs. The helpers are
 * layered: file() writes a file, attach() answers the picker with its Uri, pick() drives both
 * dialogs, and submit() walks the confirm and saved dialogs until the form finishes. Each test
 * then checks the stub server's store for the objection it received: its times, its files, and the
 * row or earlier objection it refers to.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong;

import static com.elvinex.attendance.ucheckplusstud_gyotong.AttendRecordsTest.alert;
import static com.elvinex.attendance.ucheckplusstud_gyotong.AttendRecordsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.elvinex.attendance.ucheckplusstud_gyotong.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;

import stubserver.AttendanceServer;
import stubserver.Store;
import unnamed.CommonUtils;

/** Job 8, the objection form: times, reason, attachments, submit; a new one; a re-objection. */
@RunWith(RobolectricTestRunner.class)
public class ObjectionFormTest {
    /**
     * Every file made by file() gets these same bytes, so when one is refused for its type, only
     * its name differs from the accepted ones.
     */
    static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT);

    /** A real file on the phone, as a picker would return it. */
    static File file(Activity a, String name) throws Exception {
        File f = new File(a.getCacheDir(), name);
        Files.write(f.toPath(), PNG);
        return f;
    }

    /** Taps "attach" and delivers the picker's answer for `f` as the system would. */
    static void attach(Activity form, File f) {
        attach(form, Uri.fromFile(f));
    }

    static void attach(Activity form, Uri picked) {
        form.findViewById(R.id.objection_file_attachment_btn_rl).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        // The attach button must ask the system with ACTION_GET_CONTENT; the picked Uri comes back
        // as that request's result data.
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Taps a calendar button and picks date and time in the two dialogs it opens. */
    static void pick(Activity form, int buttonId, LocalDateTime t) {
        form.findViewById(buttonId).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // LocalDateTime months run from 1 to 12 and the dialog's from 0, hence the minus one;
        // March is passed as 2.
        date.updateDate(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the date callback, which opens the time dialog that becomes the latest
        // dialog on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(t.getHour(), t.getMinute());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second idle lets the time callback write the chosen value into the form before pick
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LinearLayout attachments(Activity form) {
        return form.findViewById(R.id.objection_file_attachment_ll);
    }

    static void reason(Activity form, String text) {
        ((EditText) form.findViewById(R.id.objection_contents_et)).setText(text);
    }

    /** Send menu, confirm, and the "saved" answer confirmed; the form closes. */
    static void submit(Activity form) throws Exception {
        shadowOf(form).clickMenuItem(R.id.send_menu_item);
        // The first dialog asks for confirmation, and it is answered before the saved message is
        // awaited.
        assertTrue(alert().contains(form.getString(R.string.objection_confirm_message)));
        String saved = form.getString(R.string.objection_saved);
        // The request is answered later, so the wait lasts until the showing dialog's views
        // contain the saved text.
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && Phone.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(saved));
        alert();
        // The form finishes only after the saved dialog is confirmed.
        Phone.until(form::isFinishing);
    }

    /** Home, records, and the screen the records' first row opens. */
    static Activity openFirstRow() throws Exception {
        Activity records = AttendRecordsTest.records(Phone.home("student01", "pass1234"));
        AttendRecordsTest.rowView(records, 0).performClick();
        // In these tests a row without an objection opens the form, and a row with a denied
        // objection opens that objection's view.
        return Phone.follow(records);
    }

    // Job 8: a row's form, its times, reason and files (a TIFF, which the phone cannot decode, is
    // sent as it is), submitted.
    @Test
    public void objectionOnARowIsSubmittedWithItsFiles() throws Exception {
        AttendanceServer server = Phone.setUp();
        // Undecodable image bytes then give no bitmap, as on a device; this matters for the TIFF
        // below.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone
        Store.AttendanceRow row = AttendRecordsTest.row(server, 3, 90, true);
        Activity form = openFirstRow();
        assertEquals("홍길동 (student01)", text(form, R.id.objection_target_et));
        assertFalse(text(form, R.id.objection_attend_et).isEmpty()); // the row's, sent as obj_start_time below
        // A row's form takes the attend time from the row, so its calendar button is hidden.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.objection_attend_calendar_btn).getVisibility());

        // Keeps the row's first eight characters and sets the rest to 110000, giving a leave time
        // on the row's day in the Store.DATE form.
        String leave = row.attendDate.substring(0, 8) + "110000";
        pick(form, R.id.objection_leave_calendar_btn, LocalDateTime.parse(leave, Store.DATE));
        reason(form, "The beacon was off");
        // the document picker's answers: a picture of MediaStore, a file on the phone's storage
        attach(form, Phone.MediaStoreProvider.at("media").image(42, file(form, "front.png")));
        attach(form, file(form, "wrong.png"));
        File back = new File(Environment.getExternalStorageDirectory(), "DCIM/back.png");
        back.getParentFile().mkdirs();
        Files.write(back.toPath(), PNG);
        // An external-storage document Uri for the file written just above.
        attach(form, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/back.png"));
        // remove one: its delete icon, then confirm
        attachments(form).getChildAt(1).findViewById(R.id.file_attach_row_del_iv).performClick();
        assertTrue(alert().contains("wrong.png"));
        assertEquals(2, attachments(form).getChildCount());
        // Text bytes under a .tif name cannot be decoded as a picture.
        File tiff = new File(form.getCacheDir(), "scan.tif");
        Files.write(tiff.toPath(), "a scanned page".getBytes());
        attach(form, tiff);
        submit(form);

        Store.Objection o = server.store.objections("student01").get(0);
        assertEquals(row.attendNo, o.attendNo);
        assertEquals(row.attendDate, o.startTime);
        assertEquals(leave, o.endTime);
        assertEquals("The beacon was off", o.detail);
        // Files arrive in attachment order, without the removed one.
        assertEquals("front.png back.png scan.tif", o.files.get(0).name + " " + o.files.get(1).name + " " + o.files.get(2).name);
        assertTrue(o.files.get(1).bytes.length > 0);
        // The undecodable file is sent byte for byte as it was read.
        assertArrayEquals(Files.readAllBytes(tiff.toPath()), o.files.get(2).bytes);
    }

    @Test
    public void attachmentLimitsAnEmptyReasonAndAServerRefusal() throws Exception {
        // Job 8 rules: a disallowed type, a file over 10 MB and a fourth file are
        // refused; no reason is refused; the server's refusal is shown and the form stays
        AttendanceServer server = Phone.setUp();
        Store.AttendanceRow row = AttendRecordsTest.row(server, 3, 90, true);
        Activity form = openFirstRow();
        // A .txt name is refused with a toast, even though its bytes match those of an accepted
        // picture.
        attach(form, file(form, "notes.txt"));
        assertEquals(form.getString(R.string.file_is_not_allowed_extension), ShadowToast.getTextOfLatestToast());
        attach(form, file(form, "notes.png.txt")); // not a picture either
        // Neither refused file was added to the list.
        assertEquals(0, attachments(form).getChildCount());
        File big = file(form, "big.png");
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
            // The file is grown to 11 MB, over the 10 MB limit that the toast names.
            r.setLength(11 * 1024 * 1024);
        }
        attach(form, big);
        assertEquals(String.format(form.getString(R.string.file_is_too_huge), "10"), ShadowToast.getTextOfLatestToast());
        attach(form, file(form, "one.png"));
        attach(form, file(form, "two.png"));
        attach(form, file(form, "three.png"));
        attach(form, file(form, "four.png"));
        // Three files fill the list, so the fourth is refused with the limit 3.
        assertEquals(String.format(form.getString(R.string.file_is_too_many), "3"), ShadowToast.getTextOfLatestToast());
        assertEquals(3, attachments(form).getChildCount());

        // One hour after the row's attend time is a valid leave time, so the only thing missing is
        // the reason.
        pick(form, R.id.objection_leave_calendar_btn, LocalDateTime.parse(row.attendDate, Store.DATE).plusHours(1));
        shadowOf(form).clickMenuItem(R.id.send_menu_item);
        assertTrue(alert().contains(form.getString(R.string.objection_no_reason_contents)));

        // An objection filed on this row after the form opened makes the server refuse the submit.
        AttendRecordsTest.objection(server, row, 1); // meanwhile one was filed on this row elsewhere
        reason(form, "reason");
        shadowOf(form).clickMenuItem(R.id.send_menu_item);
        alert();
        // The expected text is looked up by the server's error key.
        String refused = CommonUtils.getErrorMessage("error.api.already_objection", form);
        Phone.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The store still holds only the objection filed elsewhere, and the form stays open.
        assertEquals(1, server.store.objections("student01").size());
        assertFalse(form.isFinishing());
    }

    @Test
    public void newObjectionFromTheRecordsButtonChecksItsTimes() throws Exception {
        // Job 8: the records' button opens an empty form (the login's lecture number, attend_no 0);
        // attend and leave may not lie in the future, leave may not precede attend
        AttendanceServer server = Phone.setUp();
        Activity records = AttendRecordsTest.records(Phone.home("student01", "pass1234"));
        records.findViewById(R.id.new_objection_floating_btn).performClick();
        // peek leaves the started intent queued, unlike getNextStartedActivity, for the follow
        // call below.
        Intent started = shadowOf(records).peekNextStartedActivity();
        assertEquals(1, started.getIntExtra("IS_NEW_OBJECTION", 0));
        // The form's lecture number is the store's lecture number, parsed to an int.
        assertEquals(Integer.parseInt(server.store.lectureNo),
                ((AttendLectureViewingDetailItem) started.getParcelableExtra("LEC_DETAIL_ITEM")).lectureNo);
        Activity form = Phone.follow(records);
        assertEquals(View.VISIBLE, form.findViewById(R.id.objection_attend_calendar_btn).getVisibility());

        // Seconds and nanos are dropped because the pickers work to the minute, so the stored
        // times can be compared exactly.
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        pick(form, R.id.objection_attend_calendar_btn, now.plusHours(1));
        assertTrue(alert().contains(form.getString(R.string.err_objection_attend_time_future_paradox)));
        // A refused time leaves its field empty.
        assertEquals("", text(form, R.id.objection_attend_et));
        LocalDateTime attend = now.minusHours(3);
        pick(form, R.id.objection_attend_calendar_btn, attend);
        // Ten minutes before the attend time is refused as leaving before arriving.
        pick(form, R.id.objection_leave_calendar_btn, attend.minusMinutes(10));
        assertTrue(alert().contains(form.getString(R.string.err_objection_leave_time_paradox)));
        pick(form, R.id.objection_leave_calendar_btn, now.plusMinutes(30));
        assertTrue(alert().contains(form.getString(R.string.err_objection_leave_time_future_paradox)));
        assertEquals("", text(form, R.id.objection_leave_et));
        // A valid leave time, one hour after attend.
        pick(form, R.id.objection_leave_calendar_btn, attend.plusHours(1));
        // an attend time after the leave time drops the leave time; the field shows the new time
        attend = attend.plusHours(2);
        // Moving attend two hours later puts it after the leave time at attend plus one hour, so
        // the form warns and drops the leave time.
        pick(form, R.id.objection_attend_calendar_btn, attend);
        assertTrue(alert().contains(form.getString(R.string.err_objection_attend_time_paradox)));
        assertEquals("", text(form, R.id.objection_leave_et));
        // The expected text is built from the localized year, month, day, hour and minute strings
        // and formatted in the system time zone.
        assertEquals(new SimpleDateFormat("yyyy" + form.getString(R.string.day_string_years) + " MM" + form.getString(R.string.day_string_months)
                + " dd" + form.getString(R.string.day_string_days) + " HH" + form.getString(R.string.day_string_hours) + " mm"
                + form.getString(R.string.day_string_minutes)).format(Date.from(attend.atZone(ZoneId.systemDefault()).toInstant())),
                text(form, R.id.objection_attend_et));
        pick(form, R.id.objection_leave_calendar_btn, attend.plusMinutes(20));

        reason(form, "Forgot to check in");
        attach(form, file(form, "note.jpg"));
        submit(form);
        Store.Objection o = server.store.objections("student01").get(0);
        // A new objection carries attend number 0.
        assertEquals(0, o.attendNo);
        assertEquals(attend.format(Store.DATE), o.startTime);
        assertEquals(attend.plusMinutes(20).format(Store.DATE), o.endTime);
    }

    @Test
    public void reObjectionFromTheViewsRetryButton() throws Exception {
        // Job 8: a denied objection's view offers retry: the form for the same row files a new
        // objection that refers to the denied one
        AttendanceServer server = Phone.setUp();
        Store.AttendanceRow row = AttendRecordsTest.row(server, 2, 0, false);
        Store.Objection denied = AttendRecordsTest.objection(server, row, 2);
        Activity view = openFirstRow();
        // The view loads the objection before it offers retry, and the delete button stays hidden
        // for a denied one.
        Phone.until(() -> view.findViewById(R.id.objection_view_retry_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.objection_view_delete_btn).getVisibility());
        view.findViewById(R.id.objection_view_retry_btn).performClick();
        // Retry asks for confirmation before it opens the form.
        assertTrue(alert().contains(view.getString(R.string.msg_re_objection_confirm)));
        Activity form = Phone.follow(view);
        // The attend time comes from the row, as on a first objection.
        assertFalse(text(form, R.id.objection_attend_et).isEmpty());

        pick(form, R.id.objection_leave_calendar_btn, LocalDateTime.parse(row.attendDate, Store.DATE).plusHours(3));
        reason(form, "Here is the lecturer's note");
        attach(form, file(form, "note.png"));
        submit(form);
        Store.Objection again = server.store.objections("student01").get(1);
        // The new objection points back to the denied one and to the same row.
        assertEquals(denied.objectionNo + " " + row.attendNo, again.previousNo + " " + again.attendNo);
    }
}

/*
 * Seeds the stub server's store with attendance rows and objections, logs in, opens the records
 * screen from Home's drawer, and checks what the list, the total and each tap show. The row and
 * objection helpers write straight into server.store before login, so the app first sees them on
 * the screen's first fetch; records then waits until the total text is filled before anything is
 * read. The second test changes the server three times in a fixed order, first failing
 * attendList.do, then emptying the rows, then changing the token, and refreshes after each change
 * to check the screen's answer.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.elvinex.attendance.ucheckplusstud_gyotong.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;

import stubserver.AttendanceServer;
import stubserver.Store;
import unnamed.CommonUtils;
import unnamed.UserPrefs;

/** Job 7, attendance records: the rows, the total, and the objection screens they open. */
@RunWith(RobolectricTestRunner.class)
public class AttendRecordsTest {

    /** Test setup in the server's state: a row of student01 from 09:00 `daysAgo` days back. */
    static Store.AttendanceRow row(AttendanceServer server, int daysAgo, int minutes, boolean left) {
        // The row is added for the store's first beacon. Check-in is 09:00:00 today minus daysAgo
        // days, written with Store.DATE, the same pattern display() later splits.
        Store.AttendanceRow r = server.store.addAttendance("student01", server.store.beacons.get(0));
        LocalDateTime in = LocalDateTime.now().minusDays(daysAgo).withHour(9).withMinute(0).withSecond(0);
        r.attendDate = in.format(Store.DATE);
        // When left is false, outDate and accrueTime keep whatever addAttendance gave them, and
        // the screen shows that row as "Not credited" with "-" for check-out and time.
        if (left) {
            r.outDate = in.plusMinutes(minutes).format(Store.DATE);
            // Seconds in a long: for 90 minutes, outDate is 10:30:00 and accrueTime is 5400.
            r.accrueTime = minutes * 60L;
        }
        return r;
    }

    /** Test setup in the server's state: an objection on a row. */
    static Store.Objection objection(AttendanceServer server, Store.AttendanceRow r, int status) {
        Store.Objection o = new Store.Objection();
        o.accountId = "student01";
        o.attendNo = r.attendNo;
        o.startTime = r.attendDate;
        // The first eight characters are the yyyyMMdd part of attendDate, so the objection ends at
        // 12:00:00 on the day of the check-in.
        o.endTime = r.attendDate.substring(0, 8) + "120000";
        o.detail = "The beacon was off";
        o.status = status;
        // Returns the store's copy, whose detail the view screen is later compared with.
        return server.store.addObjection(o);
    }

    /** Opens the records screen from Home's drawer (entry 1) and waits for the list. */
    static Activity records(Activity home) throws Exception {
        RecyclerView drawer = home.findViewById(R.id.drawer_recycler_list);
        // Drawer position 1 is the records entry; clicking its item view is what starts the
        // records activity.
        drawer.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity records = Phone.follow(home);
        assertEquals("AttendanceViewingDetailActivity", records.getClass().getSimpleName());
        // A filled total means the list request has been answered. The short settle then lets the
        // RecyclerView bind its rows.
        Phone.until(() -> text(records, R.id.attendance_viewing_detail_time_tv).length() > 0);
        Phone.settle(300);
        return records;
    }

    /** The row at `position` of a screen's list, scrolled into sight as the user would. */
    static View item(Activity a, int listId, int position) throws Exception {
        RecyclerView list = a.findViewById(listId);
        // A RecyclerView only has view holders for rows that are laid out, so the test scrolls
        // first and then waits for the holder to appear.
        list.scrollToPosition(position);
        Phone.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View rowView(Activity records, int position) throws Exception { // a record's row
        return item(records, R.id.attendance_viewing_detail_list, position);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the alert on top, which is then confirmed. */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // If the latest alert is not showing, the text is empty and a contains() check on it
        // fails. The positive button is clicked either way.
        String text = d.isShowing() ? Phone.texts(d.getWindow().getDecorView()).toString() : "";
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work so the dialog is gone before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /** yyyyMMddHHmmss as the lists show it. */
    static String display(String d) {
        // Turns yyyyMMddHHmmss into "yyyy-MM-dd HH:mm:ss". A string shorter than 14 characters
        // throws.
        return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8) + " "
                + d.substring(8, 10) + ":" + d.substring(10, 12) + ":" + d.substring(12, 14);
    }

    @Test
    public void recordsShowRowsAndTotalAndOpenTheObjectionScreens() throws Exception {
        AttendanceServer server = Phone.setUp();
        // The rows are added oldest first, and the asserts below expect newest first: disputed at
        // position 0, absent at 1, free at 2.
        Store.AttendanceRow free = row(server, 3, 90, true);        // credited, no objection
        Store.AttendanceRow absent = row(server, 2, 0, false);      // never left; objection denied
        Store.AttendanceRow disputed = row(server, 1, 60, true);    // credited; objection accepted
        // Status 2 shows as "Objection denied" and status 3 as "Objection accepted" in the row
        // texts below.
        Store.Objection denied = objection(server, absent, 2);
        objection(server, disputed, 3);
        Activity records = records(Phone.home("student01", "pass1234"));

        // The total is 150 minutes, 90 from free plus 60 from disputed. Absent adds nothing
        // because its accrueTime was never set.
        assertEquals(CommonUtils.formatDuration(150 * 60, records), text(records, R.id.attendance_viewing_detail_time_tv));
        assertEquals("[Credited, Check-in: " + display(disputed.attendDate) + ", Check-out: " + display(disputed.outDate)
                + ", Recognised time: " + CommonUtils.formatDuration(3600, records) + ", Objection accepted]",
                Phone.texts(rowView(records, 0)).toString());
        assertEquals("[Not credited, Check-in: " + display(absent.attendDate) + ", Check-out: -, Recognised time: -, Objection denied]",
                Phone.texts(rowView(records, 1)).toString());
        // Element 4 of a row's texts is its objection label, after the status, check-in, check-out
        // and time seen in the rows above.
        assertEquals("No objection", Phone.texts(rowView(records, 2)).get(4));

        // a row open to objection opens the form for that row
        rowView(records, 2).performClick();
        // The form is checked from the started Intent rather than followed. Its LEC_DETAIL_ITEM
        // extra must carry the tapped row's attendNo and attendDate.
        Intent form = shadowOf(records).getNextStartedActivity();
        assertTrue(form.getComponent().getClassName().endsWith(".ObjectionActivity"));
        AttendLectureViewingDetailItem item = form.getParcelableExtra("LEC_DETAIL_ITEM");
        assertEquals(free.attendNo, item.attendNo);
        assertEquals(free.attendDate, item.attendDate);

        // a row with an objection opens its view
        rowView(records, 1).performClick();
        // The denied row opens the objection view, which loads its own data; the test waits until
        // the reason field is filled.
        Activity view = Phone.follow(records);
        assertEquals("ObjectionViewActivity", view.getClass().getSimpleName());
        Phone.until(() -> text(view, R.id.objection_view_reason_contents_et).length() > 0);
        assertEquals(denied.detail, text(view, R.id.objection_view_reason_contents_et));
        assertEquals("Objection denied", text(view, R.id.objection_view_state_et));

        // otherwise the "unable" dialog
        rowView(records, 0).performClick();
        // Row 0 already has an accepted objection, so no screen starts and only the "unable" alert
        // appears.
        assertNull(shadowOf(records).getNextStartedActivity());
        assertTrue(alert().contains(records.getString(R.string.objection_is_unable)));

        // the button opens the objection list
        records.findViewById(R.id.attendance_viewing_detail_objection_list_btn).performClick();
        assertEquals("ObjectionListActivity", Phone.follow(records).getClass().getSimpleName());
    }

    @Test
    public void refusedRefreshNoRecordsAndARejectedToken() throws Exception {
        // Job 7: a refresh the server refuses shows why and leaves no stale rows; no rows show the
        // note; a token the server no longer knows ends the session
        AttendanceServer server = Phone.setUp();
        row(server, 1, 60, true);
        Activity records = records(Phone.home("student01", "pass1234"));
        RecyclerView list = records.findViewById(R.id.attendance_viewing_detail_list);
        // One child for the single seeded row.
        assertEquals(1, list.getChildCount());
        // Listing the endpoint name in store.failing makes the server refuse attendList.do, so the
        // refresh ends in the system-error toast.
        server.store.failing.add("attendList.do");
        shadowOf(records).clickMenuItem(R.id.refresh_menu_item);
        String refused = records.getString(R.string.error_api_system_err);
        Phone.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        Phone.settle(300);
        // The refused refresh must also leave the list empty, not showing the earlier row.
        assertEquals(0, list.getChildCount());

        // Clearing both the failure and the rows makes the next refresh succeed with no records.
        server.store.failing.clear();
        server.store.attendance.clear();
        shadowOf(records).clickMenuItem(R.id.refresh_menu_item);
        Phone.until(() -> records.findViewById(R.id.attendance_no_lecture_rl).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, records.findViewById(R.id.attendance_no_lecture_rl).getVisibility());
        // With no records, the list block is hidden, the no-lecture note is shown, and the total
        // reads "-".
        assertEquals(View.GONE, records.findViewById(R.id.attendance_viewing_detail_list_block_ll).getVisibility());
        assertEquals("-", text(records, R.id.attendance_viewing_detail_time_tv));

        // Changing the token on the server side leaves the app holding a token the server no
        // longer knows. The refresh must then finish the screen, open LoginActivity and clear the
        // stored token.
        server.store.account("student01").token = "expired";
        shadowOf(records).clickMenuItem(R.id.refresh_menu_item);
        Phone.until(records::isFinishing);
        assertEquals("LoginActivity", Phone.follow(records).getClass().getSimpleName());
        assertNull(UserPrefs.getInstance(records).getToken());
    }
}

/*
 * Drives the app's objection list and detail screens against the stub attendance server. `filed`
 * seeds objections with attachments straight into the server's store, and `list` and `viewOfFirst`
 * walk the screens a user would take to reach them. The tests then check what is shown against
 * those seeded records and read the store again after each cancel. `Phone.setUp` must run first in
 * each test, because the helpers reach the app only through the server and screens it prepares.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong;

import static com.elvinex.attendance.ucheckplusstud_gyotong.AttendRecordsTest.alert;
import static com.elvinex.attendance.ucheckplusstud_gyotong.AttendRecordsTest.display;
import static com.elvinex.attendance.ucheckplusstud_gyotong.AttendRecordsTest.item;
import static com.elvinex.attendance.ucheckplusstud_gyotong.AttendRecordsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.ObjectionViewActivity;

import stubserver.AttendanceServer;
import stubserver.Store;
import unnamed.CommonUtils;

/** Job 9, the objection list and view: rows, detail, attachments, cancel. */
@RunWith(RobolectricTestRunner.class)
public class ObjectionListViewTest {

    /** Test setup in the server's state: an objection filed `daysAgo` days back, with its files. */
    static Store.Objection filed(AttendanceServer server, int daysAgo, int status, String... files) {
        // The objection hangs off an attendance row `daysAgo` days back, so a smaller `daysAgo`
        // gives a newer objection; the list tests rely on this for ordering.
        Store.Objection o = AttendRecordsTest.objection(server, AttendRecordsTest.row(server, daysAgo, 60, true), status);
        // The filing time keeps the first eight characters of startTime and ends in the fixed
        // suffix "180000", so it always shares that prefix with the check-in time.
        o.regTime = o.startTime.substring(0, 8) + "180000";
        for (String name : files) {
            Store.StoredFile f = server.store.newFile();
            f.name = name;
            f.mime = "application/pdf";
            f.bytes = ("contents of " + name).getBytes(StandardCharsets.UTF_8);
            // Size comes from the byte array, so the declared size always matches the content
            // later compared byte for byte after download.
            f.size = f.bytes.length;
            o.files.add(f);
        }
        return o;
    }

    /** Home, records, its objection list button, and the list loaded. */
    static Activity list() throws Exception {
        Activity records = AttendRecordsTest.records(Phone.home("student01", "pass1234"));
        records.findViewById(R.id.attendance_viewing_detail_objection_list_btn).performClick();
        Activity list = Phone.follow(records);
        RecyclerView rv = list.findViewById(R.id.objection_list_rv);
        // Either a bound first row or the visible no-data layout ends the wait, so this helper
        // also works for an empty list; `Phone.until` fails after 30 seconds otherwise.
        Phone.until(() -> rv.findViewHolderForAdapterPosition(0) != null
                || list.findViewById(R.id.objection_list_no_data_rl).getVisibility() == View.VISIBLE);
        return list;
    }

    /** Opens the list's first row and waits for the detail. */
    static Activity viewOfFirst(Activity list) throws Exception {
        item(list, R.id.objection_list_rv, 0).performClick();
        Activity view = Phone.follow(list);
        // A non-empty state field shows the detail response has arrived; `settle` then keeps the
        // looper running 300 ms more so later pending work, such as the attachment list, can
        // finish.
        Phone.until(() -> text(view, R.id.objection_view_state_et).length() > 0);
        Phone.settle(300);
        return view;
    }

    /**
     * The older objection has status 3 and no files; the newer has status 1, which the screen
     * shows as "Objection waiting", and two PDFs.
     */
    @Test
    public void listNewestFirstViewDetailDownloadOpenAndCancel() throws Exception {
        AttendanceServer server = Phone.setUp();
        Store.Objection older = filed(server, 5, 3);
        Store.Objection newer = filed(server, 2, 1, "doctor.pdf", "ticket.pdf");
        Activity list = list();
        // Filed 2 days back, `newer` must be row 0 and `older`, filed 5 days back, row 1: the list
        // runs newest first.
        assertEquals("[" + newer.objectionNo + ", Objection waiting, Filed: " + display(newer.regTime) + ", [Student] 홍길동(student01), Check-in: "
                + display(newer.startTime) + ", Check-out: " + display(newer.endTime) + "]",
                Phone.texts(item(list, R.id.objection_list_rv, 0)).toString());
        assertEquals(String.valueOf(older.objectionNo), Phone.texts(item(list, R.id.objection_list_rv, 1)).get(0));

        // the view: detail and attachments
        Activity view = viewOfFirst(list);
        assertEquals("홍길동 (student01)", text(view, R.id.objection_view_target_et));
        assertEquals("Objection waiting", text(view, R.id.objection_view_state_et));
        assertEquals(newer.detail, text(view, R.id.objection_view_reason_contents_et));
        assertEquals(display(newer.startTime), text(view, R.id.objection_view_attend_et));
        assertEquals(display(newer.endTime), text(view, R.id.objection_view_leave_et));
        assertEquals(display(newer.regTime), text(view, R.id.objection_view_reg_et));
        assertEquals("[doctor.pdf]", Phone.texts(item(view, R.id.objection_view_file_attachment_lv, 0)).toString());
        assertEquals("[ticket.pdf]", Phone.texts(item(view, R.id.objection_view_file_attachment_lv, 1)).toString());
        // The retry control stays hidden once the detail has loaded.
        assertEquals(View.GONE, view.findViewById(R.id.objection_view_retry_btn).getVisibility());

        // an attachment downloads into the phone's Download folder (a phone has one) and opens in a viewer
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Row 1 is ticket.pdf, so the bytes compared below come from `newer.files.get(1)`.
        item(view, R.id.objection_view_file_attachment_lv, 1).performClick();
        assertTrue(alert().contains("Download and open ticket.pdf?"));
        // The viewer is started asynchronously after the download; peek waits without consuming
        // it, and the next line takes it.
        Phone.until(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent open = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The Uri goes through the app's FileProvider, whose static cache `Phone.setUp` clears so
        // this authority maps to the fresh storage.
        assertEquals(view.getPackageName() + ".fileprovider", open.getData().getAuthority());
        assertTrue(open.getData().getPath().endsWith("/Download/ticket.pdf"));
        assertEquals("application/pdf", open.getType());
        assertArrayEquals(newer.files.get(1).bytes, Files.readAllBytes(new File(downloads, "ticket.pdf").toPath()));
        assertEquals(view.getString(R.string.attached_file_download_finished), ShadowToast.getTextOfLatestToast());

        // cancel the waiting objection: the server no longer holds it and the view closes
        view.findViewById(R.id.objection_view_delete_btn).performClick();
        assertTrue(alert().contains(view.getString(R.string.delete_objection_confirm_msg)));
        Phone.until(view::isFinishing);
        // Only the cancelled objection is removed: one remains, and it is the older one.
        assertEquals(1, server.store.objections("student01").size());
        assertEquals(older.objectionNo, server.store.objections("student01").get(0).objectionNo);
        assertEquals(view.getString(R.string.delete_objection_done_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondRowRotationRefusedCancelAndRefusedRefresh() throws Exception {
        // Job 9: the second row opens its objection, whose view survives a rotation; the manager
        // decides while it is open: cancelling is refused and it stays; a list refresh that the
        // server refuses leaves no stale rows
        AttendanceServer server = Phone.setUp();
        // Both objections are waiting (status 1); `o` is the older one, so with newest first it
        // sits in row 1.
        Store.Objection o = filed(server, 5, 1);
        filed(server, 2, 1);
        Activity list = list();
        item(list, R.id.objection_list_rv, 1).performClick();
        // The view is built from the list's started intent and then recreated, which stands for a
        // rotation that rebuilds the activity from the same intent.
        ActivityController<ObjectionViewActivity> rotated =
                Robolectric.buildActivity(ObjectionViewActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        Activity view = rotated.recreate().get();
        Phone.until(() -> text(view, R.id.objection_view_state_et).length() > 0);
        // Matching `o`'s check-in time proves row 1 opened the older objection and that the data
        // survived the rebuild.
        assertEquals(display(o.startTime), text(view, R.id.objection_view_attend_et));
        // The status changes on the server while the view is open, so the screen still offers
        // cancel but the server refuses it.
        o.status = 3;
        view.findViewById(R.id.objection_view_delete_btn).performClick();
        alert();
        String refused = CommonUtils.getErrorMessage("error.api.non_delete_objection", view);
        Phone.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the server keeps status 3 and the view stays open.
        assertEquals(3, server.store.objection(o.objectionNo).status);
        assertFalse(view.isFinishing());

        // The store is told to fail the list request, so the refresh on the still-open list screen
        // gets an error.
        server.store.failing.add("objectionList.do");
        shadowOf(list).clickMenuItem(R.id.refresh_menu_item);
        String failed = view.getString(R.string.error_api_system_err);
        Phone.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The extra looper time lets the adapter change reach the RecyclerView's layout before its
        // children are counted.
        Phone.settle(300);
        // No children means the rows from before the failed refresh were dropped, not kept.
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.objection_list_rv)).getChildCount());
    }
}

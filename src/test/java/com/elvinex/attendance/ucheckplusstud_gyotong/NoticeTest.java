/*
 * Robolectric tests follow the notice screens: from Home the side drawer opens the notice list, a
 * row opens its detail, and the refresh menu item on either screen reloads from the stub server.
 * Between reloads the tests change the server's store and wait for the views to catch up. The
 * second test also empties the list and replaces the token, reaching the empty state and the
 * return to login.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AttendanceServer;
import unnamed.UserPrefs;

/** Job 10, notices: list and detail, refreshed from the menu. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    /** Opens the side drawer, scrolls to its row `index` and taps it, as the user does. */
    static void tapDrawer(Activity a, int index) throws Exception {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        RecyclerView drawer = a.findViewById(R.id.drawer_recycler_list);
        // A RecyclerView binds only rows near the visible area, so the row is scrolled into reach
        // and its holder is awaited before its view can be clicked.
        drawer.scrollToPosition(index);
        Phone.until(() -> drawer.findViewHolderForAdapterPosition(index) != null);
        drawer.findViewHolderForAdapterPosition(index).itemView.performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Job 10: drawer -> list from the server (newest first) -> tap -> detail; refresh reloads both.
    @Test
    public void listOpensDetailAndRefreshReloadsBoth() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity home = Phone.home("student01", "pass1234");
        // Drawer row 2 opens the notice list here.
        tapDrawer(home, 2);
        Activity list = Phone.follow(home);
        RecyclerView rv = list.findViewById(R.id.notice_list_rv);
        Phone.until(() -> rv.getChildCount() == 3);
        // Row 0 is the newest notice, shown as its title followed by its date.
        assertEquals(java.util.Arrays.asList("시스템 점검 안내", "2025-03-15 18:00"), Phone.texts(rv.getChildAt(0)));
        assertEquals("출석 앱 사용 안내", Phone.texts(rv.getChildAt(2)).get(0));

        rv.getChildAt(1).performClick();
        Activity detail = Phone.follow(list);
        Phone.until(() -> text(detail, R.id.notice_detail_contents_tv).length() > 0);
        assertEquals("이의신청 기간 안내", text(detail, R.id.notice_detail_title_tv));
        assertEquals("2025-03-10 09:00", text(detail, R.id.notice_detail_date_tv));
        assertEquals("이의신청은 출석일로부터 7일 이내에 하세요.", text(detail, R.id.notice_detail_contents_tv));

        // the server's notice changes; refresh on each screen shows the change
        server.store.notice(2).title = "이의신청 기간 변경";
        // Notice 2 is the one behind row 1, so both the open detail and that list row must show
        // the edit after a refresh.
        server.store.notice(2).contents = "14일 이내";
        shadowOf(detail).clickMenuItem(R.id.refresh_menu_item);
        Phone.until(() -> text(detail, R.id.notice_detail_contents_tv).equals("14일 이내"));
        assertEquals("이의신청 기간 변경", text(detail, R.id.notice_detail_title_tv));
        shadowOf(list).clickMenuItem(R.id.refresh_menu_item);
        // The list is refreshed on its own and is then checked at the same row.
        Phone.until(() -> "이의신청 기간 변경".equals(Phone.texts(rv.getChildAt(1)).get(0)));
    }

    // Job 10 rules: a list emptied on the server shows the empty text; a rejected token goes to
    // login, clearing the stored login.
    @Test
    public void emptiedListAndRejectedToken() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity home = Phone.home("student01", "pass1234");
        tapDrawer(home, 2);
        Activity list = Phone.follow(home);
        RecyclerView rv = list.findViewById(R.id.notice_list_rv);
        Phone.until(() -> rv.getChildCount() == 3);
        server.store.notices.clear();
        shadowOf(list).clickMenuItem(R.id.refresh_menu_item);
        // An empty reply hides the RecyclerView and shows the empty-list text instead.
        Phone.until(() -> rv.getVisibility() == View.GONE);
        assertTrue(Phone.texts(list.getWindow().getDecorView()).contains(list.getString(R.string.notice_list_empty)));

        // Replacing the stored token makes the server reject the next request.
        server.store.account("student01").token = "revoked";
        shadowOf(list).clickMenuItem(R.id.refresh_menu_item);
        Phone.until(() -> list.isFinishing());
        assertEquals("LoginActivity", Phone.follow(list).getClass().getSimpleName());
        // Leaving for login also cleared the stored token.
        assertNull(UserPrefs.getInstance(list).getToken());
    }
}

/*
 * Tests the department search screen opened from the join form. openSearch clicks the join form's
 * department button, follows to the search screen and waits until five rows are on screen. rows
 * reads the name of each row laid out in the RecyclerView, and tapRow clicks a row by its name.
 * The tests cover the tree's order, filtering, ticking and unticking a row, the confirmation
 * dialog and the result handed back to the join form. They also cover roots whose parent code is
 * null, a filter containing '[' and a reload that the server refuses.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.elvinex.attendance.ucheckplusstud_gyotong.VO_Sosok.SosokListItem;

import stubserver.AttendanceServer;
import stubserver.Store;

/** Job 4, department search: SearchSosokActivity with RegionSearchFragment, opened from the join form. */
@RunWith(RobolectricTestRunner.class)
public class DeptSearchTest {

    /** The department rows on screen, in order. */
    static List<String> rows(Activity search) {
        // Only child views laid out now are read, not the adapter's count, so hidden or filtered
        // rows never appear.
        RecyclerView list = search.findViewById(R.id.regist_univ_recycler_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.regist_univ_name_tv)).getText().toString());
        }
        return out;
    }

    static void tapRow(Activity search, String name) throws Exception {
        RecyclerView list = search.findViewById(R.id.regist_univ_recycler_list);
        // A name not on screen gives index -1, getChildAt returns null, and the test stops there.
        list.getChildAt(rows(search).indexOf(name)).performClick();
        Phone.settle(300);
    }

    /** The join form's department button: the search screen, once its tree has loaded. */
    static Activity openSearch(Activity join) throws Exception {
        join.findViewById(R.id.join_select_sosok_btn).performClick();
        Activity search = Phone.follow(join);
        // The default store gives five rows: two roots and three children.
        Phone.until(() -> rows(search).size() == 5);
        return search;
    }

    // Job 4: the tree from selectDept.do, a filter, a pick, and the join form gets that department.
    @Test
    public void pickFromFilteredTreeReturnsToJoinForm() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity join = JoinTest.openJoin();
        Activity search = openSearch(join);
        // The request intent is saved now so that the result can be handed back to the join form
        // by hand at the end.
        Intent request = search.getIntent();
        // roots by name, each followed by its children by name
        assertEquals(Arrays.asList("공과대학", "전자공학과", "컴퓨터공학과", "인문대학", "국어국문학과"), rows(search));
        // The tree is built from a single selectDept.do call, not one call per level.
        assertEquals(1, server.store.calls("selectDept.do").size());

        ((EditText) search.findViewById(R.id.regist_univ_input_et)).setText("공학");
        Phone.settle(300);
        assertEquals(Arrays.asList("전자공학과", "컴퓨터공학과"), rows(search));
        tapRow(search, "컴퓨터공학과");
        // A ticked row is the only one left shown.
        assertEquals(Arrays.asList("컴퓨터공학과"), rows(search));
        search.findViewById(R.id.regist_univ_btn).performClick();
        // The confirmation names the chosen department through the string's format argument.
        assertEquals(search.getString(R.string.confirm_regist_univ_tag, "컴퓨터공학과"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JoinTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        // The result carries the picked SosokListItem under SOSOK_DATA, with the server's code
        // 1010.
        assertEquals("1010", ((SosokListItem) result.getParcelableExtra("SOSOK_DATA")).code);
        // The result is fed to the join form by hand with the saved request and the search
        // screen's result code.
        shadowOf(join).receiveResult(request, shadowOf(search).getResultCode(), result);
        assertEquals("컴퓨터공학과", JoinTest.field(join, R.id.join_sosok_input_et));
    }

    // Job 4, the pick's rules: nothing ticked is refused; tapping the ticked row again unticks it
    // and brings the whole tree back; declining the confirmation reloads the tree with no tick.
    @Test
    public void selectionRules() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity search = openSearch(JoinTest.openJoin());
        String noPick = search.getString(R.string.no_univ_selected);
        search.findViewById(R.id.regist_univ_btn).performClick();
        // With no row ticked the button only shows a toast and opens no dialog.
        assertEquals(noPick, ShadowToast.getTextOfLatestToast());

        tapRow(search, "국어국문학과");
        // Ticking a row copies its name into the search field, which then filters the list down to
        // that row.
        assertEquals("국어국문학과", JoinTest.field(search, R.id.regist_univ_input_et));
        assertEquals(Arrays.asList("국어국문학과"), rows(search));
        tapRow(search, "국어국문학과");
        // Tapping the ticked row again empties the field, so all five rows return.
        assertEquals("", JoinTest.field(search, R.id.regist_univ_input_et));
        assertEquals(5, rows(search).size());

        tapRow(search, "인문대학");
        search.findViewById(R.id.regist_univ_btn).performClick();
        JoinTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Declining the dialog reloads the tree with a second selectDept.do call and no tick.
        Phone.until(() -> server.store.calls("selectDept.do").size() == 2 && rows(search).size() == 5);
        assertFalse(search.isFinishing());
        search.findViewById(R.id.regist_univ_btn).performClick();
        assertEquals(noPick, ShadowToast.getTextOfLatestToast());
        // A count of two means both refusals toasted and nothing else did.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    // Job 4 rules: a root whose parent code is JSON null sorts with the other roots; a search with
    // '[' filters and highlights; a reload that the server refuses leaves no stale rows.
    @Test
    public void nullParentRootBracketSearchAndRefusedReload() throws Exception {
        AttendanceServer server = Phone.setUp();
        // Root 30 has a JSON null parent and child 3010 points to it, so the tree grows to seven
        // rows.
        for (String[] d : new String[][]{{"30", "법과대학", null}, {"3010", "법학과[야간]", "30"}}) {
            Store.Dept dept = new Store.Dept();
            dept.cd = d[0];
            dept.nm = d[1];
            dept.parentCd = d[2];
            server.store.departments.add(dept);
        }
        Activity join = JoinTest.openJoin();
        join.findViewById(R.id.join_select_sosok_btn).performClick();
        Activity search = Phone.follow(join);
        Phone.until(() -> rows(search).size() == 7);
        // The null-parent root sorts in among the other roots, with its child right after it.
        assertEquals(Arrays.asList("공과대학", "전자공학과", "컴퓨터공학과", "인문대학", "국어국문학과", "법과대학", "법학과[야간]"), rows(search));

        ((EditText) search.findViewById(R.id.regist_univ_input_et)).setText("[야간");
        Phone.settle(300);
        assertEquals(Arrays.asList("법학과[야간]"), rows(search));

        // From now on the store refuses selectDept.do, so the reload that the decline triggers
        // fails.
        server.store.failing.add("selectDept.do");
        tapRow(search, "법학과[야간]");
        search.findViewById(R.id.regist_univ_btn).performClick();
        JoinTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        String refused = search.getString(R.string.error_api_system_err);
        Phone.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        Phone.settle(300);
        // After the refused reload the list holds no rows, not the rows that were shown before.
        assertEquals(0, rows(search).size());
    }
}

/*
 * Loads a department list from the organisation's server, arranges it as a tree, shows it in a
 * filterable list and hands the confirmed choice back to the calling activity. startSearch opens a
 * progress dialog and calls loadDepartments, whose response is parsed into items, ordered by
 * arrangeHierarchy and stored in allItems and in displayedItems, the list the adapter shows.
 * Typing or tapping the search icon filters allItems by name. The select button looks in
 * displayedItems for a checked item and asks for confirmation. On confirmation, returnSelected
 * puts that item in the activity result; on cancel, startSearch reloads the list. isSearching lets
 * only one load run at a time and is reset by hideProgress.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_Sosok.SosokListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionSearchFragment extends BaseNetworkFragment {
    private EditText searchInput;
    private ImageView searchIcon;
    private RecyclerView recyclerView;
    private SosokAdapter adapter;
    private ProgressDialog progressDialog;
    private Button selectButton;
    /**
     * True from the moment startSearch starts a load until hideProgress runs after the response or
     * error; while it is true, startSearch only clears the checks and sends no second request.
     */
    private boolean isSearching;
    /**
     * Full arranged list from the last successful load; filtering always starts from this list, so
     * narrowing and then widening a search never loses items.
     */
    private ArrayList<SosokListItem> allItems;
    /**
     * The same list instance the adapter was built with, so loadDepartments fills and reorders it
     * in place and then notifies the adapter; the select button scans it for the checked item.
     */
    private ArrayList<SosokListItem> displayedItems;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.regist_sosok_fragment, null);
        initViews(view);
        allItems = new ArrayList<>();
        displayedItems = new ArrayList<>();
        // The adapter gets displayedItems itself, so later changes to that list need
        // notifyDataSetChanged to be drawn.
        adapter = new SosokAdapter(displayedItems, getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        adapter.setListener(new SosokAdapter.OnSosokClickListener() {
            @Override
            public void onSosokSelected(int position, int type, @NonNull SosokListItem item) {

                // Only type 0 items fill the search box. Setting the text fires onTextChanged, so
                // the list is re-filtered to that name; checked 0 clears the box and restores the
                // full list.
                if (type == 0) {
                    if (item.checked == 0) {
                        searchInput.setText("");
                    } else {
                        searchInput.setText(item.name);
                        // Puts the cursor after the inserted name, so further typing is added to
                        // the end of it.
                        searchInput.setSelection(searchInput.getText().length());
                    }
                }
            }
        });

        // onTextChanged fires for programmatic setText as well as for typing, so the clear in
        // startSearch and the item click both re-filter the list.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterItems(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // startSearch comes last because it uses searchInput from initViews and iterates
        // displayedItems, which must already exist.
        startSearch();
        return view;
    }

    /**
     * Builds the visible list by case-insensitive substring match on the name. For example, "eng"
     * matches a name containing "Engineering", because both sides are lowercased before contains
     * is called.
     */
    private void filterItems(@NonNull String searchWord) {

        // Returns without doing anything when no adapter has been created yet.
        if (adapter == null) {
            return;
        }

        ArrayList<SosokListItem> filteredList = new ArrayList<>();
        // An empty word restores every loaded item and passes no search word to the adapter.
        if (TextUtils.isEmpty(searchWord)) {
            adapter.updateItems(allItems, null);
        } else {
            for (int i = 0; i < allItems.size(); i++) {
                // On a list typed as SosokListItem, this test rejects only null elements.
                if (allItems.get(i) instanceof SosokListItem) {
                    SosokListItem oldItem = allItems.get(i);
                    // Items whose name is empty never match, whatever the search word is.
                    if (!TextUtils.isEmpty(oldItem.name) && oldItem.name.toLowerCase().contains(searchWord.toLowerCase())) {
                        filteredList.add(oldItem);
                    }
                }
            }

            adapter.updateItems(filteredList, searchWord);
        }
    }

    private void initViews(View view) {
        searchInput = view.findViewById(R.id.regist_univ_input_et);
        searchIcon = view.findViewById(R.id.regist_univ_btn_iv);
        recyclerView = view.findViewById(R.id.regist_univ_recycler_list);
        selectButton = view.findViewById(R.id.regist_univ_btn);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon reruns the filter on the current text; with an empty box it shows a
                // toast instead.
                if (!TextUtils.isEmpty(searchInput.getText())) {
                    filterItems(searchInput.getText().toString());
                } else {
                    Toast.makeText(getContext(), getString(R.string.no_system_code), Toast.LENGTH_LONG).show();
                }
            }
        });

        //학교선택 버튼이 눌러졌을 때 -> 학교가 선택되었는지 검증한다.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first item in displayedItems with type 0 and a non-zero checked value is
                // taken; any later checked items are ignored.
                SosokListItem selectedItem = null;
                for (int i = 0; i < displayedItems.size(); i++) {
                    if (displayedItems.get(i).type == 0 && displayedItems.get(i).checked != 0) {
                        selectedItem = displayedItems.get(i);
                        break;
                    }
                }

                if (selectedItem != null) {
                    // A final copy is needed so that the anonymous dialog listener can refer to
                    // the item.
                    final SosokListItem itemParamTemp = selectedItem;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(String.format(getString(R.string.confirm_regist_univ_tag), selectedItem.name));
                    builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //선택 적용
                            returnSelected(itemParamTemp);
                        }
                    });

                    // Both Cancel and dismissing the dialog go through startSearch, which clears
                    // every check and, unless a load is still running, fetches the list again.
                    builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startSearch();
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            startSearch();
                        }
                    });

                    // The dialog is shown only while the host activity is not finishing.
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }

                } else {
                    Toast.makeText(getContext(), getString(R.string.no_univ_selected), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sets RESULT_OK with the chosen item under the extra key "SOSOK_DATA" and closes the
     * activity, so the caller receives the item in its result callback.
     */
    private void returnSelected(SosokListItem selectedItem) {

        Intent intent = new Intent();
        intent.putExtra("SOSOK_DATA", selectedItem);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    //학교 목록을 요청한다.
    private void loadDepartments(String url) {
        // A POST request whose form fields come from getParams below; the result is handled in
        // onResponse or onErrorResponse.
        StringRequest request = new StringRequest(Request.Method.POST, url + "/api/app/common/selectDept.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Both lists are emptied before parsing, so a failure response leaves an empty
                    // list, and the adapter is told at once.
                    allItems.clear();
                    displayedItems.clear();
                    adapter.notifyDataSetChanged();
                    JSONObject o = new JSONObject(response);
                    // optInt returns 0 when "result" is missing or not numeric, so such a reply
                    // takes the failure branch and, without a message code, shows the network
                    // error. Any value other than 0 and 1 leaves the list empty and shows no
                    // message.
                    switch (o.optInt("result")) {

                        case 0:
                            String code = o.optString("result_msg_cd");
                            // A message code from the server is turned into a localized text;
                            // without one, the generic network error is shown.
                            if (!TextUtils.isEmpty(code)) {
                                String msg = CommonUtils.getErrorMessage(code, getContext());
                                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getContext(), RegionSearchFragment.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            }
                            break;

                        case 1:
                            JSONArray arr = o.optJSONArray("value");
                            if (arr != null) {
                                // Each array element becomes a type 0 item, appended to
                                // displayedItems in server order.
                                for (int i = 0; i < arr.length(); i++) {
                                    SosokListItem item = new SosokListItem();
                                    item.type = 0;
                                    // A non-object array element throws JSONException, which the
                                    // catch below handles; hideProgress still runs in finally.
                                    item.name = arr.getJSONObject(i).optString("dept_nm");
                                    item.code = arr.getJSONObject(i).optString("dept_cd");
                                    item.parentCode = arr.getJSONObject(i).optString("parent_dept_cd");
                                    displayedItems.add(item);
                                }

                                // Here the items parameter is displayedItems itself:
                                // arrangeHierarchy sorts it and removes the items it places. Items
                                // whose parent is never found stay in it and also appear at the
                                // end of the result, so clearing before addAll keeps them from
                                // showing twice.
                                ArrayList<SosokListItem> arranged = arrangeHierarchy(displayedItems);
                                displayedItems.clear();
                                displayedItems.addAll(arranged);

                                // allItems receives the arranged order, so an empty filter shows
                                // the same tree.
                                allItems.addAll(displayedItems);

                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(getContext(), RegionSearchFragment.this.getString(R.string.no_data), Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    Logger.log("failed to request sosok list : " + e.getMessage());
                    // allItems was already cleared before parsing, so after a parse error both
                    // lists are empty.
                    displayedItems.clear();
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getContext(), RegionSearchFragment.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                } finally {
                    // Runs on every outcome of the response, so isSearching is reset and a later
                    // startSearch can load again.
                    hideProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getContext(), RegionSearchFragment.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                // On a transport failure the lists keep their previous contents; only the dialog
                // is closed and the flag reset.
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent as form parameters together with the app's language code.
                params.put("is_dev_yn", "N");
                params.put("locale", CommonUtils.getLanguageCode(RegionSearchFragment.this.getContext()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };

        // retryPolicy and requestQueue are inherited from BaseNetworkFragment.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    @NonNull
    private ArrayList<SosokListItem> arrangeHierarchy(ArrayList<SosokListItem> items) {
        ArrayList<SosokListItem> arrangedItems = new ArrayList<>();
        if (items != null && items.size() > 0) {
            // This sorts the displayedItems field, which is the items list in the only call.
            // Descending order is needed because each child is inserted directly after its parent,
            // so the sibling inserted last ends up first and siblings end ascending.
            sortDescending();

            for (int i = 0; i < items.size(); i++) {
                // A parentCode that is empty or the text "null" (case ignored) marks a root.
                if (TextUtils.isEmpty(items.get(i).parentCode) || "null".equalsIgnoreCase(items.get(i).parentCode)) {
                    items.get(i).depth = 0;
                    arrangedItems.add(items.get(i));
                    // Removing shifts the later items down by one; setting i to -1 makes the loop
                    // restart at 0 after i++, so none is skipped. When the list becomes empty, i
                    // is left as it is and the loop ends because the size is 0.
                    items.remove(i);
                    if (items.size() > 0) {
                        i = -1;
                    }
                }
            }

            // Roots with the same parentCode text are ordered by name; a root with an empty
            // parentCode sorts before one whose parentCode is "null".
            sortByName(arrangedItems);

            for (int i = 0; i < items.size(); i++) {
                for (int j = 0; j < arrangedItems.size(); j++) {
                    // The first arranged item with a matching code wins, so with duplicate codes
                    // the children attach to the earliest one.
                    if (arrangedItems.get(j).code.equals(items.get(i).parentCode)) {
                        items.get(i).depth = arrangedItems.get(j).depth + 1;
                        // Inserting right after the parent never splits another subtree, because
                        // the gap between a node and its first child is always a subtree boundary.
                        // When the parent is last, the item is appended.
                        if ((j + 1) < arrangedItems.size()) {
                            arrangedItems.add((j + 1), items.get(i));
                        } else {
                            arrangedItems.add(items.get(i));
                        }

                        // Restarting from the beginning gives another pass to items that were
                        // passed over because their parent was not yet placed; a grandchild seen
                        // before its parent is placed is picked up on a later pass.
                        items.remove(i);
                        if (items.size() > 0) {
                            i = -1;
                        }
                        break;
                    }
                }
            }
            // Items whose parent is not in the list stay selectable, at the end.
            arrangedItems.addAll(items);
        }
        // An empty list is returned for null or empty input.
        return arrangedItems;
    }

    /**
     * Closes the progress dialog if it is showing and ends the current load, so startSearch may
     * run again.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        isSearching = false;
    }

    /**
     * Clears all checks and, when no load is running, clears the search box, shows a blocking
     * progress dialog and reloads the list from the organisation URL.
     */
    public void startSearch() {
        // The checks are cleared even when a load is already in progress.
        for (SosokListItem item : displayedItems) {
            if (item instanceof SosokListItem) {
                item.checked = 0;
            }
        }
        if (!isSearching) {
            isSearching = true;
            // Clearing the box fires the text watcher, so the list is reset to allItems before the
            // reload replaces it.
            searchInput.setText("");
            progressDialog = ProgressDialog.show(getContext(), getString(R.string.searching),
                    getString(R.string.waiting));
            // The dialog cannot be cancelled by the user; only hideProgress closes it.
            progressDialog.setCancelable(false);
            String url = OrgPrefs.getInstance(getContext()).getOrgUrl();
            loadDepartments(url);
        }
    }

    // 정렬
    private void sortDescending() {
        // Sorts displayedItems in place by name, Z before A; an empty list is left as it is.
        if (displayedItems == null || displayedItems.size() == 0) {
            return;
        }
        Collections.sort(displayedItems, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((SosokListItem) o1, (SosokListItem) o2);
            }

            public int compareItems(@NonNull SosokListItem left, @NonNull SosokListItem right) {

                if (left instanceof SosokListItem && right instanceof SosokListItem) {
                    String leftName = left.name;
                    String rightName = right.name;
                    // The comparison is reversed so that larger names come first: "B" sorts before
                    // "A".
                    return rightName.compareTo(leftName);
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Sorts the given list in place, grouped by parentCode and then by name within each group.
     */
    private void sortByName(ArrayList<SosokListItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((SosokListItem) o1, (SosokListItem) o2);
            }

            public int compareItems(@NonNull SosokListItem left, @NonNull SosokListItem right) {
                if (left instanceof SosokListItem && right instanceof SosokListItem) {
                    String leftName = left.name;
                    String rightName = right.name;
                    // Same parent: by name; different parents: by parent code, so the order is total.
                    if (left.parentCode.equals(right.parentCode)) {
                        return leftName.compareTo(rightName);
                    } else {
                        return left.parentCode.compareTo(right.parentCode);
                    }
                } else {
                    return 0;
                }
            }
        });
    }
}

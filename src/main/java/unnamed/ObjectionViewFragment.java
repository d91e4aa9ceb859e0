/*
 * Shows one attendance objection in detail and lets the student close it, delete it or file it
 * again. Both items arrive through the fragment arguments. bindViews wires the widgets, fills the
 * subject and times from the list item, then calls loadObjectionDetail. That response overwrites
 * the times; sets the state, reason, reply, registration time and attachments; and decides whether
 * the delete and retry buttons appear. Delete leads through a confirm dialog to cancelObjection,
 * retry to openObjectionActivity, and tapping an attachment to downloadFile. All three requests go
 * through the inherited requestQueue and retryPolicy, and each shows the progress dialog until its
 * listener dismisses it.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.ObjectionActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_Objection.ObjectionListItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이의신청 상세정보 화면을 구성하는 프래그먼트
*/
public class ObjectionViewFragment extends BaseNetworkFragment {

	// 이의신청 항목
	private EditText
		targetText, // 이의신청 과목
		attendText, // 출석일시
		leaveText, // 퇴실일시
		regText, // 등록일시
		stateText, // 처리상태
		reasonText, // 이의신청 사유
		resultText; // 이의신청 조치결과
	private Button
		closeButton, // 닫기
		deleteButton, // 삭제
		retryButton; // 재신청
	
	/**
	 * The list item from the caller. Its objectionNo keys both server requests, and its name, id
	 * and times fill the form before the detail response arrives.
	 */
	private ObjectionListItem objectionItem;
	/**
	 * Last objection_status from the server, mapped 1 to 5 onto state labels. Only 1 allows
	 * delete, and 2 and 4 allow retry. The delete listener reads this field when clicked, not when
	 * it was attached.
	 */
	private int objectionStatus;
	
	// 이의신청 첨부파일 리스트뷰
	private ArrayList<AttachmentItem> attachments;
	private RecyclerView attachmentList;
	/**
	 * Built over the attachments list; the detail response edits that list and then calls
	 * notifyDataSetChanged to refresh the rows.
	 */
	private AttachmentAdapter attachmentAdapter;
	/**
	 * attachmentContainer gets a height from the file count, and regDateContainer is hidden when
	 * the server sends no registration time.
	 */
	private LinearLayout attachmentContainer, regDateContainer;
	/**
	 * Passed on unchanged to ObjectionActivity when the objection is filed again.
	 */
	private AttendLectureViewingDetailItem lectureItem;

	public ObjectionViewFragment() {}

	/**
	 * Both items are also kept in the arguments, so that a fragment the system recreates through
	 * the no-argument constructor gets them back in onCreate.
	 */
	public ObjectionViewFragment(ObjectionListItem objectionItem, AttendLectureViewingDetailItem lec_item) {
		this.objectionItem = objectionItem;
		this.lectureItem = lec_item;
		Bundle args = new Bundle();
		args.putParcelable("OBJECT_LIST_ITEM", objectionItem);
		args.putParcelable("OBJECT_DETAIL_ITEM", lec_item);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are present both after the two-argument constructor and after a re-creation,
		// so the fields end up set either way.
		if (getArguments() != null) {
			objectionItem = getArguments().getParcelable("OBJECT_LIST_ITEM");
			lectureItem = getArguments().getParcelable("OBJECT_DETAIL_ITEM");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so layout_ attributes on the root are not applied.
		// bindViews runs before returning, so every widget field is set before any response can
		// touch it.
		View v = inflater.inflate(R.layout.objection_view_fragment, null);
		bindViews(v);
		return v;
	}

	private void bindViews(View v) {
		regDateContainer = (LinearLayout) v.findViewById(R.id.reg_date_container_ll);

		reasonText = (EditText) v.findViewById(R.id.objection_view_reason_contents_et);
		resultText = (EditText) v.findViewById(R.id.objection_view_result_contents_et);
		stateText = (EditText) v.findViewById(R.id.objection_view_state_et);
		targetText = (EditText) v.findViewById(R.id.objection_view_target_et);
		attendText = (EditText) v.findViewById(R.id.objection_view_attend_et);
		leaveText = (EditText) v.findViewById(R.id.objection_view_leave_et);
		regText = (EditText) v.findViewById(R.id.objection_view_reg_et);

		closeButton = (Button) v.findViewById(R.id.objection_view_close_btn);
		deleteButton = (Button) v.findViewById(R.id.objection_view_delete_btn);
		retryButton = (Button) v.findViewById(R.id.objection_view_retry_btn);
		// Closing finishes the whole host activity, not just this fragment.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		// 첨부파일 아이템 리스트
		attachmentContainer = (LinearLayout) v.findViewById(R.id.objection_view_file_attachment_inner_ll);
		attachmentList = (RecyclerView) v.findViewById(R.id.objection_view_file_attachment_lv);
		attachments = new ArrayList<>();
		attachmentAdapter = new AttachmentAdapter(attachments, getContext());

		attachmentList.addItemDecoration(new DividerItemDecoration(getContext()));
		attachmentList.setLayoutManager(new LinearLayoutManager(getContext()));
		attachmentList.setItemAnimator(new DefaultItemAnimator());
		attachmentList.setAdapter(attachmentAdapter);
		attachmentAdapter.setListener(new AttachmentAdapter.OnAttachmentClickListener() {
			@Override
			public void onAttachmentClick(final int position, final AttachmentItem item) {
				// 첨부화일 클릭
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(getString(R.string.dialog_tag));
				// The tapped file's name is put into the confirmation text through String.format.
				builder.setMessage(String.format(getString(R.string.attached_file_confirm_msg), item.fileName));

				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 첨부파일 다운로드
						if (TextUtils.isEmpty(item.fileId) || TextUtils.isEmpty(item.fileNo) || "null".equalsIgnoreCase(item.fileId) || "null".equalsIgnoreCase(item.fileNo)) {
							Toast.makeText(getContext(), getString(R.string.file_not_exist_error), Toast.LENGTH_LONG).show();
						} else {
							downloadFile(item);
						}
					}
				});

				// A null listener means cancel only dismisses the dialog.
				builder.setNegativeButton(getString(R.string.cancel_btn), null);

				builder.show();
			}
		});

		// Shown as "name (id)", as the objection form shows it.
		targetText.setText(objectionItem.accountName + " (" + objectionItem.accountId + ")");

		// One formatter is reused: the pattern is set to the 14-digit server form to parse, then
		// to the display form to print. The second block resets it because the first leaves it on
		// the display pattern. A string of yyyyMMddHHmmss digits becomes the same fields with
		// dashes and colons.
		SimpleDateFormat srcFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		if (!TextUtils.isEmpty(objectionItem.startTime)) {
			try {
				srcFormat.applyPattern("yyyyMMddHHmmss");
				Date d = srcFormat.parse(objectionItem.startTime);
				srcFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
				attendText.setText(srcFormat.format(d));
			} catch (ParseException e) {
				Logger.log("failed to parse date : " + e.getMessage());
			}
		}
		if (!TextUtils.isEmpty(objectionItem.endTime)) {
			try {
				srcFormat.applyPattern("yyyyMMddHHmmss");
				Date d = srcFormat.parse(objectionItem.endTime);
				srcFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
				leaveText.setText(srcFormat.format(d));
			} catch (ParseException e) {
				Logger.log("failed to parse date : " + e.getMessage());
			}
		}

		// 이의신청정보 가져옴
		loadObjectionDetail();
	}
	private void openObjectionActivity(AttendLectureViewingDetailItem lec_item) {
		Intent intent = new Intent(getContext(), ObjectionActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, an ObjectionActivity already in the task is brought
		// forward and the activities above it are removed, rather than stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("LEC_DETAIL_ITEM", lec_item);
		// The extras carry the lecture item and HAS_RE_OBJECTION set to 1 for the receiving
		// activity to read.
		intent.putExtra("HAS_RE_OBJECTION", 1);
		startActivity(intent);
		// The detail screen finishes, so going back does not return to it.
		getActivity().finish();
	}

	private void downloadFile(final AttachmentItem item) {
		showProgressDialog(getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

		String urlPrefix = OrgPrefs.getInstance(getContext()).getOrgUrl();
		// File id and number go in the query string; the request is a POST but sends no form
		// params of its own.
		StringBuilder urlBuilder = new StringBuilder(urlPrefix + "/api/app/common/fileDownload.do").append("?file_id=" + item.fileId).append("&file_no=" + item.fileNo);

		BytesRequest request = new BytesRequest(Request.Method.POST, urlBuilder.toString(), new Response.Listener<byte[]>() {
			@Override
			public void onResponse(byte[] response) {
				// write file to external storage and open it
				FileOutputStream fos = null;
				try {
					if (response != null) {
						// Saves under the Downloads folder of external storage, keeping the
						// server's file name once resolveDownloadFile has accepted it.
						File targetFile = resolveDownloadFile(Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DOWNLOADS, item.fileName);
						try {
							fos = new FileOutputStream(targetFile);
						} catch (IOException e) {
							// If the stream cannot be opened, the same name is tried under a
							// second Downloads path. A failure there, or a rejected name, lands in
							// the outer catch and is only logged.
							targetFile = resolveDownloadFile("mnt/sdcard/" + Environment.DIRECTORY_DOWNLOADS, item.fileName);
							fos = new FileOutputStream(targetFile);
						}
						fos.write(response);
						fos.close();
						Toast.makeText(getContext(), getString(R.string.attached_file_download_finished), Toast.LENGTH_LONG).show();
						// After the bytes are written, a toast reports completion and the file is
						// handed to CommonUtils.openFile.
						CommonUtils.openFile(targetFile, getContext());
					}
					dismissProgressDialog();
				} catch (IOException e) {
					Logger.log("file download error : " + e.getMessage());
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
						Logger.log("stream close error : " + e.getMessage());
					}
					// The finally block closes the stream and progress dialog even when a null
					// body or an IOException skips the normal path.
					dismissProgressDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				Logger.log("file download error onErrorResponse : " + error.getMessage());
			}
		}, null);
		request.setRetryPolicy(retryPolicy);
		requestQueue.add(request);
	}

	/**
	 * Joins the name onto the directory and compares canonical paths, so any name that resolves
	 * outside the directory throws IOException. Example: base "/sdcard/Download" with "../a.txt"
	 * resolves to "/sdcard/a.txt". That lacks the prefix "/sdcard/Download/", so it is rejected.
	 */
	private static File resolveDownloadFile(String baseDirPath, String fileName) throws IOException {
		File baseDir = new File(baseDirPath);
		File target = new File(baseDir, fileName);
		String basePath = baseDir.getCanonicalPath();
		// The separator is appended so a sibling such as "/sdcard/Downloads2/x" does not pass as
		// inside "/sdcard/Download" by plain string prefix.
		if (!target.getCanonicalPath().startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
			throw new IOException("invalid file name : " + fileName);
		}
		return target;
	}

	@Override
	protected void showAlertDialog(String title, String message, final boolean isFinish) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title);
			builder.setMessage(message);
			// When isFinish is true the dialog cannot be cancelled, so the confirm button, which
			// then finishes the activity, is the only way out.
			builder.setCancelable(!isFinish);

			builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (isFinish) {
						getActivity().finish();
					}
				}
			});
			// Not shown while the activity is finishing, since the dialog would have no live
			// window.
			if (!getActivity().isFinishing())
				builder.show();
		} catch (RuntimeException ex) {
			// Any RuntimeException from building or showing is logged, such as the one raised when
			// getActivity() returns null after detach.
			Logger.log("can't show dialog : " + ex.getMessage());
		}
	}

	private void cancelObjection() {
		showProgressDialog(getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

		String urlPrefix = OrgPrefs.getInstance(getContext()).getOrgUrl();
		// Cancels the objection on the server by posting the token and objection_no as form
		// params.
		StringRequest request = new StringRequest(Request.Method.POST, urlPrefix + "/api/app/common/objectionCancel.do", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonResponse = new JSONObject(response);
					// optInt yields 0 when "result" is missing, so that is handled as failure. Any
					// value other than 0 or 1 does nothing beyond dismissing the progress dialog.
					int result = jsonResponse.optInt("result");
					switch (result) {
						case 0: // 실패
							String messageCode = jsonResponse.optString("result_msg_cd");
							// These two codes send the user back to login; other codes are turned
							// into a message by CommonUtils.getErrorMessage.
							if ("error.api.tokeninvalid".equalsIgnoreCase(messageCode) || "error.api.incorrect_phone".equalsIgnoreCase(messageCode)) {
								redirectToLogin();
							} else {
								String errorMessage = CommonUtils.getErrorMessage(messageCode, getContext());
								Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
							}
							break;
						case 1: // 성공
							Toast.makeText(getContext(), getString(R.string.delete_objection_done_msg), Toast.LENGTH_LONG).show();
							// On success the host activity finishes, since the shown objection no
							// longer exists.
							getActivity().finish();
							break;
					}
				} catch (JSONException e) {
					Logger.log("failed to objection cancel : " + e.getMessage());
				} finally {
					// The finally block closes the progress dialog on success, failure and
					// malformed JSON alike.
					dismissProgressDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getContext(), getString(R.string.network_error) , Toast.LENGTH_LONG).show();
				dismissProgressDialog();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley calls getParams when sending and encodes the map as a form body, so the
				// token is read at send time.
				Map<String, String> params = new HashMap<>();
				params.put("token", UserPrefs.getInstance(getContext()).getToken());
				params.put("objection_no", String.valueOf(objectionItem.objectionNo));
				return params;
			}
		};
		request.setRetryPolicy(retryPolicy);
		requestQueue.add(request);
	}

	private void loadObjectionDetail() {
		showProgressDialog(getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

		String urlPrefix = OrgPrefs.getInstance(getContext()).getOrgUrl();
		StringRequest request = new StringRequest(Request.Method.POST, urlPrefix + "/api/app/common/objectionDetail.do", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonResponse = new JSONObject(response);
					// Same result handling as cancelObjection: 0 or missing is failure, 1 is
					// success, anything else is ignored.
					int result = jsonResponse.optInt("result");
					switch (result) {
						case 0: // 실패
							String messageCode = jsonResponse.optString("result_msg_cd");
							if ("error.api.tokeninvalid".equalsIgnoreCase(messageCode) || "error.api.incorrect_phone".equalsIgnoreCase(messageCode)) {
								redirectToLogin();
							} else {
								String errorMessage = CommonUtils.getErrorMessage(messageCode, getContext());
								Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
							}
							break;
						case 1: // 성공
							JSONObject value = jsonResponse.optJSONObject("value");
							if (value != null) {
								// getInt throws if the key is missing or not numeric, jumping to
								// the catch and leaving state, buttons, reason, reply, times and
								// attachments untouched.
								objectionStatus = value.getInt("objection_status");

								String stateText = null;
								// A status outside 1 to 5 leaves the local label null, which
								// clears the state field.
								switch (objectionStatus) {
									case 1:
										stateText = getString(R.string.tag_row_objection_list_state_1);
										break;
									case 2:
										stateText = getString(R.string.tag_row_objection_list_state_2);
										break;
									case 3:
										stateText = getString(R.string.tag_row_objection_list_state_3);
										break;
									case 4:
										stateText = getString(R.string.tag_row_objection_list_state_4);
										break;
									case 5:
										stateText = getString(R.string.tag_row_objection_list_state_5);
										break;
								}
								// Qualified with the class name because the local String stateText
								// hides the EditText field of the same name.
								ObjectionViewFragment.this.stateText.setText(stateText);

								if (objectionStatus == 1) {
									deleteButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											// Checked again at click time. If the status is no
											// longer 1, an already-finished dialog appears instead
											// of the delete confirmation.
											if (objectionStatus == 1) {
												// 상태가 1인 경우만 삭제 가능
												AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
												builder.setTitle(getString(R.string.dialog_tag));
												builder.setMessage(getString(R.string.delete_objection_confirm_msg));

												builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// 이의신청 삭제 요청
														cancelObjection();
													}
												});
												builder.setNegativeButton(getString(R.string.cancel_btn), null);
												if (!getActivity().isFinishing())
													builder.show();
											} else {
												AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
												builder.setTitle(getString(R.string.dialog_tag));
												builder.setMessage(getString(R.string.error_api_objection_is_finished));

												builder.setPositiveButton(getString(R.string.ok), null);
												if (!getActivity().isFinishing())
													builder.show();
											}
										}
									});
									
									deleteButton.setVisibility(View.VISIBLE);
								} else {
									deleteButton.setVisibility(View.GONE);
								}

								// Statuses 2 and 4 show retry. Confirming it opens
								// ObjectionActivity with the lecture item and closes this screen.
								if (objectionStatus == 2 || objectionStatus == 4) {
									retryButton.setVisibility(View.VISIBLE);

									retryButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
											builder.setTitle(getString(R.string.dialog_tag));
											builder.setMessage(getString(R.string.msg_re_objection_confirm));

											builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// 이의신청 재신청
													openObjectionActivity(lectureItem);
												}
											});
											builder.setNegativeButton(getString(R.string.cancel_btn), null);
											builder.show();
										}
									});
								} else {
									retryButton.setVisibility(View.GONE);
								}

								String reason = value.optString("objection_detail");
								// optString gives "" for a missing key and the text "null" for a
								// JSON null, and the latter is shown as empty.
								if (reason != null && reason.equalsIgnoreCase("null")) {
									reasonText.setText("");
								} else if (reason == null) {
									reasonText.setText("");
								} else {
									reasonText.setText(reason);
								}

								// isNull is true both for a missing key and for a JSON null, so
								// reply text is written only when a real value exists.
								if (!value.isNull("objection_reply")) {
									String reply = value.optString(	"objection_reply");
									resultText.setText(reply);
								} else {
									resultText.setText("");
								}

								String startTime = value.optString("obj_start_time");
								String endTime = value.optString("obj_end_time");
								String regTime = value.optString("obj_reg_time");
								// Here parsing and display use separate formatters, and server
								// times replace the ones shown from the list item. The three
								// parses share one try, so a bad start time also skips end and
								// registration time, leaving regDateContainer's visibility as it
								// was.
								SimpleDateFormat srcFormat = new SimpleDateFormat("yyyyMMddHHmmss");
								SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								try {
									if (!TextUtils.isEmpty(startTime)) {
										Date date = srcFormat.parse(startTime);
										attendText.setText(destFormat.format(date));
									}
									if (!TextUtils.isEmpty(endTime)) {
										Date date = srcFormat.parse(endTime);
										leaveText.setText(destFormat.format(date));
									}
									if (!TextUtils.isEmpty(regTime)) {
										Date date = srcFormat.parse(regTime);
										regText.setText(destFormat.format(date));
										regDateContainer.setVisibility(View.VISIBLE);
									} else {
										regDateContainer.setVisibility(View.GONE);
									}
								} catch (ParseException e) {
									Logger.log("failed to parse date : " + e.getMessage());
								}

								// Each entry's file_no, file_id and file_name come through
								// optString, so a missing key yields an empty string, which the
								// download check later treats as absent. Every row gets type 0.
								JSONArray fileArray = value.optJSONArray("attach_file");
								if (fileArray != null && fileArray.length() > 0) {
									// 첨부 파일 갱신
									for (int i = 0; i < fileArray.length(); i++) {
										AttachmentItem item = new AttachmentItem();
										item.type = 0;
										item.fileNo = fileArray.optJSONObject(i).optString("file_no");
										item.fileId = fileArray.optJSONObject(i).optString("file_id");
										item.fileName = fileArray.optJSONObject(i).optString("file_name");

										attachments.add(item);
									}
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) attachmentContainer.getLayoutParams();
									if (attachments.size() >= 3) {
										// Height is 30dp per file up to three, then fixed at 90dp.
										// For example, two files give 60dp and five give 90dp,
										// converted to pixels with the display density.
										params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getContext().getResources().getDisplayMetrics()); // 기본 3개까지만 표시
									} else {
										params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30 * attachments.size(), getContext().getResources().getDisplayMetrics());
									}
									attachmentContainer.setLayoutParams(params);

									// 파일리스트 갱신
									attachmentAdapter.notifyDataSetChanged();
									attachmentContainer.setVisibility(View.VISIBLE);
								} else {
									// 기존 첨부파일 제거
									attachments.clear();
									attachmentAdapter.notifyDataSetChanged();
									attachmentContainer.setVisibility(View.GONE);
								}
							}
							break;
					}
				} catch (JSONException e) {
					Logger.log("failed to objection view : " + e.getMessage());
				} finally {
					dismissProgressDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network or HTTP error only a toast is shown; the fields keep what the list
				// item filled in.
				Toast.makeText(getContext(), getString(R.string.network_error) , Toast.LENGTH_LONG).show();
				dismissProgressDialog();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", UserPrefs.getInstance(getContext()).getToken());
				params.put("objection_no", String.valueOf(objectionItem.objectionNo));

				String locale = CommonUtils.getLanguageCode(getContext());
				// Unlike cancel, the detail request also sends the app's language code as locale,
				// next to token and objection number.
				params.put("locale", locale);
				return params;
			}
		};
		// Uses the same retry policy and queue as the other two requests.
		request.setRetryPolicy(retryPolicy);
		requestQueue.add(request);
	}
}

/*
 * Base activity for the app's screens. It binds a shared layout with a toolbar, a navigation
 * drawer, a student info bar, a bottom bar and a main_container, which subclasses fill through
 * showFragment. onCreate binds the views, builds the Volley queue, checks the SIM and installs a
 * default ActivityListener, then setupFooterLinks fills the drawer menu and the header. onResume
 * either blocks a rooted device with a dialog or starts a one-second clock and service-state
 * listening, and onPause stops both again. Tapping the user picture runs a chain: confirm, pick an
 * image, preview it, confirm again, then POST it as a base64 data URI and, on success, store a
 * re-encoded copy in UserPrefs.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import unnamed.CommonUtils;
import unnamed.DrawerItemAdapter;
import unnamed.Logger;
import unnamed.NamedPosition;
import unnamed.OrgPrefs;
import unnamed.PositionHolder;
import unnamed.RootChecker;
import unnamed.UriPathResolver;
import unnamed.UserPrefs;

/**
 * Subclasses set their content through showFragment. They can hook navigation, date and
 * service-state events through setNavigationCallback, and photo updates through
 * setPictureChangeListener. All views are bound in onCreate, so the protected helpers work only
 * after super.onCreate has run.
 */
public class BaseFragmentActivity extends AppCompatActivity {
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Entries for the drawer, rebuilt by setupMenu. The adapter receives this same list, so
	 * clearing it also empties what the adapter shows until the new entries are added.
	 */
	private ArrayList<PositionHolder> menuItems = new ArrayList<PositionHolder>();

	private RecyclerView drawerRecyclerList;
	private DrawerItemAdapter drawerAdapter;

	//하단 footer links
	private TextView contNameText;
	private LinearLayout versionBlock;
	private TextView versionText;
	/**
	 * Created in startServiceStateListening and unregistered in stopServiceStateListening. The
	 * telephonyManager field stays null until listening first starts, which is what the stop
	 * method checks.
	 */
	private PhoneStateListener serviceStateListener;
	private TelephonyManager telephonyManager;
	/**
	 * Ticks once per second while the activity is resumed. cancelClock nulls it, so startClock
	 * always begins from a clean state.
	 */
	private Timer clockTimer;

	private RelativeLayout loadingWrapper;

	//시작 하단 서브 메뉴
	private LinearLayout studentInfoBar;
	private RelativeLayout bottomBarLayout;
	private ImageView univLogoImage;
	private ImageView userPictureImage;
	private TextView sosokInfoText;
	private TextView levelInfoText;
	private TextView userNameInfoText;
	private TextView bottomBarText;

	private TextView studentNameText;
	private TextView studentNumberText;

	private TextView dayOfWeekText;
	private TextView timeText;
	private TextView weekText;
	private TextView dayOfMonthText;
	private TextView blueTitleBarText;
	private LinearLayout userInfoContainer;
	private ImageView homeButton;
	private ImageView settingButton;
	/**
	 * Host for the fragments placed by showFragment. It is protected so subclasses can also reach
	 * it directly.
	 */
	protected FrameLayout mainContainer;
	//끝 하단 서브 메뉴


	private ProgressDialog progressDialog;

	/**
	 * Built in onCreate as DefaultRetryPolicy(10000, 1, 1f), which allows one retry. Volley grows
	 * the timeout by timeout × multiplier, so the retry waits 10000 + 10000 × 1 = 20000 ms.
	 */
	protected RetryPolicy retryPolicy;
	protected final int timeoutMs = 10000; // millisecond
	/**
	 * Created in onCreate from the activity context and shared by all requests, including the one
	 * sent by uploadPhoto.
	 */
	protected RequestQueue requestQueue;


	/**
	 * Notified only after a successful upload, once the re-encoded picture has been stored in
	 * UserPrefs, so an implementation can reload it from there.
	 */
	public static interface PictureChangeListener{
		public void onPictureChanged();
	}

	/**
	 * Callbacks for a drawer selection, a telephony service-state change, and a change of calendar
	 * day seen by the clock. onCreate installs a default listener when a SIM operator is present.
	 * A subclass calling setNavigationCallback after super.onCreate replaces it.
	 */
	public static interface ActivityListener{
		public void onMenuItemSelected(int menuIndex, int actionId, PositionHolder holder);
		public void onServiceStateChanged(ServiceState state, TelephonyManager tm);
		public void onDateChanged();
	}

	private PictureChangeListener pictureChangeListener;
	private ActivityListener navigationCallback;

	/**
	 * Holds this activity. getAppContext returns it, so it is null until onCreate assigns it.
	 */
	private Context context;
	protected void setNavigationCallback(ActivityListener listener){
		navigationCallback = listener;
	}

	protected void setPictureChangeListener(PictureChangeListener listener){
		pictureChangeListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the hardware volume keys adjust the ringer stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_RING);
		// Lets AppCompat load vector drawables through resource references on older platform
		// levels.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		// 시작 하단 부분
		setContentView(R.layout.base_fragment_activity);
		// Must come before the queue, dialogs and Glide calls below, which all obtain their
		// context through getAppContext.
		context = this;

		requestQueue = Volley.newRequestQueue(getAppContext());
		retryPolicy = new DefaultRetryPolicy(timeoutMs, 1, 1f);

		toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerRecyclerList = (RecyclerView) findViewById(R.id.drawer_recycler_list);

		mainContainer = (FrameLayout) findViewById(R.id.main_container);
		bottomBarLayout = (RelativeLayout) findViewById(R.id.bottom_bar_row_rl);

		loadingWrapper = (RelativeLayout) findViewById(R.id.base_loading_wrapper_rl);

		studentInfoBar = (LinearLayout) findViewById(R.id.student_info_bar_ll);
		versionBlock = (LinearLayout) findViewById(R.id.cont_version_block_ll);
		userInfoContainer = (LinearLayout) findViewById(R.id.user_info_container_ll);

		homeButton = (ImageView) findViewById(R.id.bottom_bar_home_btn_iv);
		settingButton = (ImageView) findViewById(R.id.bottom_bar_setting_btn_iv);

		univLogoImage = (ImageView) findViewById(R.id.univ_logo_iv);
		userPictureImage = (ImageView) findViewById(R.id.bar_user_picture_iv);
		sosokInfoText = (TextView) findViewById(R.id.bar_user_sosok_info_tv);
		levelInfoText = (TextView) findViewById(R.id.bar_user_level_info_tv);
		userNameInfoText = (TextView) findViewById(R.id.bar_user_name_info_tv);
		bottomBarText = (TextView) findViewById(R.id.bottom_bar_text_tv);

		studentNameText = (TextView) findViewById(R.id.student_name_tv);
		studentNumberText = (TextView) findViewById(R.id.student_number_tv);

		dayOfWeekText = (TextView) findViewById(R.id.dayofweek_tv);
		timeText = (TextView) findViewById(R.id.time_tv);
		weekText = (TextView) findViewById(R.id.week_tv);
		dayOfMonthText = (TextView) findViewById(R.id.dayofmonth_tv);
		blueTitleBarText = (TextView) findViewById(R.id.blue_title_bar_tv);


		versionText = (TextView) findViewById(R.id.version_text_tv);
		contNameText = (TextView) findViewById(R.id.cont_name_tv);

		// With no SIM operator, the error dialog appears at once with no service state to report.
		// Otherwise a default callback is installed that reacts to later service-state changes.
		TelephonyManager mTelephonyMgr = (TelephonyManager) getAppContext().getSystemService(getAppContext().TELEPHONY_SERVICE);
		if (mTelephonyMgr != null){
			if (TextUtils.isEmpty(mTelephonyMgr.getSimOperator())){
				showServiceStateDialog(null, mTelephonyMgr);
			}else{
				setNavigationCallback(new ActivityListener(){

					@Override
					public void onMenuItemSelected(int menuIndex,
							int actionId, PositionHolder holder) {

					}

					@Override
					public void onServiceStateChanged(ServiceState state, TelephonyManager tm) {
						// Because && binds tighter than ||, the dialog shows in two cases: when
						// the profile is complete and the state is emergency-only or out of
						// service, or whenever the SIM operator is empty, with or without a
						// complete profile.
						if(isProfileComplete() && (state.getState() == ServiceState.STATE_EMERGENCY_ONLY || state.getState() == ServiceState.STATE_OUT_OF_SERVICE) || TextUtils.isEmpty(tm.getSimOperator())){
							showServiceStateDialog(state, tm);
						}

					}

					@Override
					public void onDateChanged() {

					}

				});
			}
		} else {
			Logger.log("TelephonyManager 획득실패.");
		}

		// Built with the activity context so it shows as a window of this activity. showProgress
		// and hideProgress reuse this single instance.
		progressDialog = new ProgressDialog(getAppContext());

		//toolbar
		setSupportActionBar(toolbar);

		//학생 정보 보여주는 부분
		setInfoBarVisibility(LinearLayout.VISIBLE);

		// Tapping the picture starts the change chain: confirm here, then openImagePicker,
		// onActivityResult, confirmPictureUpload and finally uploadPhoto.
		userPictureImage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
				builder.setTitle(getString(R.string.dialog_tag));
				builder.setMessage(getString(R.string.change_user_picture_confirm_tag));
				builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openImagePicker();
					}

				});
				builder.setNegativeButton(getString(R.string.cancel_btn), null);
				builder.show();
			}

		});

		// Consumes taps on the loading overlay so that views beneath it cannot be pressed while it
		// is visible.
		loadingWrapper.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				return;
			}

		});

		versionText.setText(CommonUtils.getAppVersionString(getAppContext()));

		// Lollipop and later use the theme-aware getDrawable overload. Older levels go through
		// AppCompat's drawable manager for the same back arrow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null));
		} else {
			getSupportActionBar().setHomeAsUpIndicator(AppCompatDrawableManager.get().getDrawable(getAppContext(), R.drawable.abc_ic_ab_back_material));
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
		// The toggle becomes the drawer's listener. setupClickListeners later adds a second
		// listener with addDrawerListener, and both receive drawer events.
		drawerLayout.setDrawerListener(drawerToggle);

		// setupFooterLinks also fills the drawer and the header, and both need the views bound
		// above.
		setupFooterLinks();
		setupClickListeners();
	}

	/**
	 * True only when both the stored student name and the token are non-empty. A null value counts
	 * as empty through TextUtils.isEmpty.
	 */
	private boolean isProfileComplete(){
		UserPrefs _UserPrefs = UserPrefs.getInstance(getAppContext());
		String studentName = _UserPrefs.getStudentName();
		String token = _UserPrefs.getToken();

		if(TextUtils.isEmpty(studentName) || TextUtils.isEmpty(token)){
			return false;
		}
		return true;
	}

	/**
	 * Reports only when the network operator code is empty. The text lists country, operator id
	 * and network name, using "n/a" for blanks, then the service state's name when one is given.
	 * For example, the null state passed from onCreate yields only the three network lines.
	 */
	private void showServiceStateDialog(ServiceState state, TelephonyManager tm){
		if("Y".equalsIgnoreCase("Y") && TextUtils.isEmpty(tm.getNetworkOperator())){
			StringBuilder rt = new StringBuilder("");

			if (tm != null){
				rt.append("Country : " + (!TextUtils.isEmpty(tm.getNetworkCountryIso()) ? tm.getNetworkCountryIso() : "n/a") + "\n");
				rt.append("OperatorId : " + (!TextUtils.isEmpty(tm.getNetworkOperator()) ? tm.getNetworkOperator() : "n/a") + "\n");
				rt.append("NetworkName : " + (!TextUtils.isEmpty(tm.getNetworkOperatorName()) ? tm.getNetworkOperatorName() : "n/a") + "\n");
				rt.append("\n");
			}

			if(state != null){
				switch(state.getState()){
			    case ServiceState.STATE_IN_SERVICE:
			       rt.append("IN_SERVICE");
			       break;
			    case ServiceState.STATE_OUT_OF_SERVICE:
			       rt.append("OUT_OF_SERVICE");
			       break;
			    case ServiceState.STATE_EMERGENCY_ONLY:
			       rt.append("EMERGENCY_ONLY");
			       break;
			    case ServiceState.STATE_POWER_OFF:
			       rt.append("POWER_OFF");
			       break;
			    default:
			       rt.append("UNKNOWN STATE : " + state.getState());
			       break;
				}
			}
			showErrorDialog(rt.toString());
		}
	}

	/**
	 * The dialog cannot be dismissed without confirming, and confirming finishes the activity. The
	 * message is the localized text with the organization name formatted in, then a blank line,
	 * then msg.
	 */
	private void showErrorDialog(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
		builder.setTitle(getString(R.string.dialog_tag));

		String errorMsg = String.format(getString(R.string.error_empty_device_not_allowed), OrgPrefs.getInstance(getAppContext()).getOrgName()) + "\n\n" + msg;
		builder.setMessage(errorMsg);
		builder.setCancelable(false);

		builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}

		});

		// Avoids showing a window for an activity that is already closing.
		if(isFinishing() == false){
			builder.show();
		}
	}

	/**
	 * Request code 2 is the value onActivityResult checks before accepting the picked image.
	 */
	private void openImagePicker(){
		Intent intent = new Intent();
		//sets the select file to image files
		intent.setType("image/*");
		//allows to select data and return it
		intent.setAction(Intent.ACTION_GET_CONTENT);
		//starts new activity to select file and return data
		startActivityForResult(Intent.createChooser(intent,"Select Picture"), 2);
	}

	/**
	 * Previews the pick at once and keeps the old drawable. Cancelling, a refusal from the server
	 * or a network error puts the old drawable back.
	 */
	private void confirmPictureUpload(Uri fileUri, final String picturePath) {
		final Drawable previousDrawable = userPictureImage.getDrawable();

		// The memory and disk caches are skipped, and the signature changes on every call, so
		// Glide decodes the newly chosen file instead of returning an earlier image.
		Glide
			.with(getAppContext())
			.load(fileUri)
			.skipMemoryCache(true)
			.diskCacheStrategy(DiskCacheStrategy.NONE)
			.signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
			.placeholder(R.drawable.emptyuser)
			.into(userPictureImage);

		AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
		builder.setTitle(getString(R.string.dialog_tag));
		builder.setMessage(getString(R.string.change_user_picture_send_tag));
		builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				uploadPhoto(OrgPrefs.getInstance(getAppContext()).getOrgUrl(), picturePath, previousDrawable);
			}

		});
		builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				userPictureImage.setImageDrawable(previousDrawable);
			}

		});
		builder.show();
	}

	/**
	 * Only results for request code 2 that carry data are handled. Other results just pass to
	 * super.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && data != null) {
			//the address of the image on the SD Card.
			final String picturePath = UriPathResolver.getPath(getAppContext(), data.getData());
			// A pick with no file behind it, or one that is no picture, is refused before the upload.
			if (picturePath == null || BitmapFactory.decodeFile(picturePath) == null) {
				Toast.makeText(getAppContext(), getString(R.string.error_api_file_not_allow), Toast.LENGTH_LONG).show();
				return;
			}
			confirmPictureUpload(data.getData(), picturePath);
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle's indicator with the drawer's restored open or closed state, once the
		// activity's own restoring is done.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Lets the toggle refresh its indicator for the new configuration.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The toggle consumes the home/up press to open or close the drawer. Other items fall
		// through to the default handling.
		if(drawerToggle.onOptionsItemSelected(item)){
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause(){
		// Stopping the clock and the telephony listener here, and restarting both in onResume,
		// keeps them running only while the activity is in front.
		cancelClock();
		stopServiceStateListening();
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
		// A rooted device gets a non-cancelable dialog whose confirm button closes the activity.
		// In that case the clock and the listener are never started.
		if(RootChecker.isDeviceRooted()){
			AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.dialog_tag));
			builder.setMessage(getString(R.string.device_is_rooted_error));
			builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}

			});
			if(isFinishing() == false){
				builder.show();
			}
		}else{
			startClock();
			startServiceStateListening();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Adds no items to the options menu.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event){
		// Back closes an open drawer; otherwise it goes to the default handling. The menu key
		// toggles the drawer. Every key except back with a closed drawer returns false without
		// reaching super.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(drawerLayout.isDrawerOpen(Gravity.START)){
				drawerLayout.closeDrawer(Gravity.START);
				return false;
			}
			return super.onKeyDown(keyCode, event);
		}else if(keyCode == KeyEvent.KEYCODE_MENU){
			if(drawerLayout.isDrawerOpen(Gravity.START) == false){
				drawerLayout.openDrawer(Gravity.START);
			}else{
				drawerLayout.closeDrawer(Gravity.START);
			}
		}
		return false;
	}

  /**
   * Binds the footer text and its link dialog, then fills the drawer through setupMenu and the
   * header through refreshHeaderInfo. An override that drops those two calls leaves the drawer and
   * the header empty.
   */
  protected void setupFooterLinks(){
    final OrgPrefs _OrgPrefs = OrgPrefs.getInstance(getAppContext());
	contNameText.setText(getString(R.string.kakao_kakaostory_link));

	versionBlock.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
			builder.setTitle(getString(R.string.dialog_tag));
			builder.setMessage(getString(R.string.kakao_kakaostory_link_msg));
			builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The URL is read from OrgPrefs only when the user confirms, so any value
					// stored since setup is used.
					String url = _OrgPrefs.getKakaoContactsUrl();

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);

				}

			});
			builder.setNegativeButton(getString(R.string.cancel_btn), null);
			builder.show();
		}

	});

	setupMenu();
	refreshHeaderInfo();
  }

  /**
   * Any dialog already showing is dismissed first, so a second call just replaces the title and
   * the message.
   */
  protected void showProgress(String title, String message){
		hideProgress();
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	protected void hideProgress(){
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	/**
	 * POSTs form fields to baseUrl plus the changePhoto path, and the "result" field of the reply
	 * decides the outcome. A value of 1 stores the picture. A value of 0 shows the server's
	 * message and reverts the preview. Any other value only hides the progress, through finally.
	 */
	private void uploadPhoto(String baseUrl, final String picturePath, final Drawable previousDrawable){
		showProgress(getString(R.string.dialog_tag), getString(R.string.loading));
		StringRequest apiRequest = new StringRequest(Request.Method.POST, baseUrl+"/api/app/common/changePhoto.do",
		    new Response.Listener<String>(){

	      @Override
	      public void onResponse(String response){
					try{
						JSONObject json = new JSONObject(response);
						// optInt gives 0 when "result" is missing or not a number, which lands in
						// the failure case.
						int resultCode = json.optInt("result");
						String _resultMsg = json.optString("result_msg_cd");

						/*

							실패 : 0
							성공 : 1

						*/

						switch(resultCode){
						case 1:
							String notifyMsg = getString(R.string.change_user_picture_has_been_changed);
							Toast.makeText(getAppContext(), notifyMsg, Toast.LENGTH_LONG).show();

							File f = new File(picturePath);

							if(f.exists()){
								String[] formats = new String[]{"png", "jpg", "jpeg", "gif", "bmp"};
								boolean fileOK = false;

								for (int i = 0; i < formats.length; i++) {
								   // Accepts the file when its lower-cased name contains any of
								   // these words anywhere. For example, "photo.JPG" passes through
								   // "jpg".
								   if (f.getName().toLowerCase().lastIndexOf(formats[i]) != -1){
									   fileOK = true;
								   }
								}

								if(fileOK){
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inSampleSize = 1;

									Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
									// The stored copy is decoded at full size, scaled with the
									// value 450 and a flag for whether width exceeds height, then
									// JPEG-encoded. This is the same pipeline getParams used for
									// the upload.
									byte[] bitmapByteArray = CommonUtils.bitmapToJpeg(CommonUtils.scaleBitmap(myBitmap, 450, myBitmap.getWidth() > myBitmap.getHeight()));
									// Base64.DEFAULT wraps lines. refreshUserInfo decodes with the
									// same flag.
									UserPrefs.getInstance(getAppContext()).setUserBitmapBase64(Base64.encodeToString(bitmapByteArray, Base64.DEFAULT));
									if(pictureChangeListener != null){
										pictureChangeListener.onPictureChanged();
									}
								}
							}

							break;
						case 0:
							if(TextUtils.isEmpty(_resultMsg) == false){
								String message = CommonUtils.getErrorMessage(_resultMsg, getAppContext());
								Toast.makeText(getAppContext(), message, Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(getAppContext(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
							}

							// A refusal puts back the picture that was shown before the preview.
							userPictureImage.setImageDrawable(previousDrawable);
							break;
						}

					}catch(JSONException e){
						// A reply that is not JSON shows a network-error dialog, and the preview
						// is left as it is.
						AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
						builder.setTitle(getString(R.string.failed))
							.setMessage(getString(R.string.network_error))
							.setPositiveButton(getString(R.string.ok), null);
						builder.show();

					}finally{
						// The progress dialog is hidden whether the reply parsed or not.
						hideProgress();
					}

				}

			}, new Response.ErrorListener(){

	      @Override
	      public void onErrorResponse(VolleyError error){
			// On a network error the preview is reverted, as on a refusal.
			hideProgress();
			userPictureImage.setImageDrawable(previousDrawable);

			AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
			builder.setTitle(getString(R.string.failed))
				.setMessage(getString(R.string.network_error))
				.setPositiveButton(getString(R.string.ok), null);
			builder.show();
	      }
			}){

			@Override
			public Map<String, String> getParams() {
				Map<String,String> params = new HashMap<String,String>();
				UserPrefs userPrefs = UserPrefs.getInstance(getAppContext());
				String token = userPrefs.getToken();

				params.put("token", token);
				params.put("locale", CommonUtils.getLanguageCode(getAppContext()));

				String photoDataUri = "";

				File f = new File(picturePath);

				if(f.exists()){
					String[] formats = new String[]{"png", "jpg", "jpeg", "gif", "bmp"};
					boolean fileOK = false;

					String mime = CommonUtils.getMimeType(getAppContext(), Uri.fromFile(f));
					// For the MIME type "image/png", the prefix is data:image/png\;base64, with a
					// literal backslash, because the Java literal "\\;" yields a backslash
					// followed by a semicolon.
					String prefix = String.format("data:%s\\;base64,", mime);

					for (int i = 0; i < formats.length; i++) {
						if (f.getName().toLowerCase().lastIndexOf(formats[i]) != -1){
							fileOK = true;
						}
					}

					if(fileOK){
						//+data:[<mediatype>][;base64],<data>
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 1;

						Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
						byte[] bitmapByteArray = CommonUtils.bitmapToJpeg(CommonUtils.scaleBitmap(myBitmap, 450, myBitmap.getWidth() > myBitmap.getHeight()));


						photoDataUri = prefix + Base64.encodeToString(bitmapByteArray, Base64.DEFAULT);
					}
				}
				params.put("account_photo", photoDataUri);
				params.put("account_photo_name", f.getName());

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError{
				return super.getHeaders();
			}
		};
		// Applies the shared retry policy, then queues the request. Volley's default delivery runs
		// both listeners on the main thread, so they may touch views.
		apiRequest.setRetryPolicy(retryPolicy);
		requestQueue.add(apiRequest);
	}

	private void setupClickListeners(){
		homeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(getAppContext(), HomeActivity.class);
	            // SINGLE_TOP with CLEAR_TOP reuses a running instance of the target and closes the
	            // activities above it, instead of stacking another copy.
	            mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(mIntent);
	    		overridePendingTransition(R.anim.fade, R.anim.hold);
			}

		});

		settingButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(getAppContext(), UserSettingActivity.class);
	            mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(mIntent);
	    		overridePendingTransition(R.anim.fade, R.anim.hold);
			}

		});

		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener(){
		    @Override
		    public void onDrawerStateChanged(int i){
		    }

		    @Override
		    public void onDrawerSlide(View v, float v2){

		    }

		    @Override
		    public void onDrawerOpened(View v){
		    }

		    @Override
		    public void onDrawerClosed(View v){
		    }

		});

		// Makes the user info area clickable with an empty handler, so taps on it do not reach the
		// views behind it.
		userInfoContainer.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				return;
			}

		});
	}

	/**
	 * Can be called repeatedly; a null timer is skipped.
	 */
	private void cancelClock(){
		if(clockTimer != null){
			clockTimer.cancel();
			clockTimer = null;
		}
	}

	/**
	 * The Handler is created on the calling thread, which is the main thread when called from
	 * onResume, so the Timer's background ticks become UI updates there. The first tick runs
	 * immediately, then one every 1000 ms.
	 */
	private void startClock(){
		cancelClock();
		Handler clockHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				Date date = new Date();

				SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat st = new SimpleDateFormat("(HH:mm:ss)");

				String monthStr = sd.format(date);
				String timeStr = st.format(date);


				// The date text still holds the previous day until this tick overwrites it, so a
				// mismatch means the day changed. For example, just after midnight the callback
				// fires once for that tick. It does not fire right after refreshHeaderInfo,
				// because both use the same format.
				if(!dayOfMonthText.getText().toString().equalsIgnoreCase(monthStr) && navigationCallback != null){
					navigationCallback.onDateChanged();
				}

				dayOfMonthText.setText(monthStr);
				timeText.setText(timeStr);


			}

		};

		clockTimer = new Timer();
		clockTimer.scheduleAtFixedRate(new TimerTask(){

			@Override
			public void run() {
				clockHandler.sendEmptyMessage(0);
			}

		}, 0, 1000l);

	}

	/**
	 * Adds seven entries in this order. navigateToMenu reads the clicked position: 0 home, 1
	 * attendance details, 2 notices, 3 settings, 4 beacon scan, 5 change info, 6 logout.
	 */
	private void setupMenu(){
		if(menuItems != null){
			menuItems.clear();
		}
		univLogoImage.setImageResource(R.drawable.ci);

		NamedPosition menu1 = new NamedPosition();
		menu1.index = 1;
		menu1.label = getString(R.string.menu_check_attendance);

		NamedPosition menu2 = new NamedPosition();
		menu2.index = 1;
		menu2.label = getString(R.string.menu_viewing_and_time_table);

		NamedPosition menu3 = new NamedPosition();
		menu3.index = 1;
		menu3.label = getString(R.string.menu_notice);

		NamedPosition menu4 = new NamedPosition();
		menu4.index = 1;
		menu4.label = getString(R.string.menu_setting);

		NamedPosition menu5 = new NamedPosition();
		menu5.index = 1;
		menu5.label = getString(R.string.menu_checkrssi);

		NamedPosition menu6 = new NamedPosition();
		menu6.index = 1;
		menu6.label = getString(R.string.menu_change_info);

		NamedPosition menu7 = new NamedPosition();
		menu7.index = 1;
		menu7.label = getString(R.string.menu_logout);

		menuItems.add(menu1);
		menuItems.add(menu2);
		menuItems.add(menu3);
		menuItems.add(menu4);
		menuItems.add(menu5);
		menuItems.add(menu6);
		menuItems.add(menu7);

		drawerAdapter = new DrawerItemAdapter(menuItems, this);
        drawerRecyclerList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        drawerRecyclerList.setItemAnimator(new DefaultItemAnimator());
        drawerRecyclerList.setAdapter(drawerAdapter);
		// Closes the drawer and navigates by position and action id, then tells the callback. A
		// subclass callback therefore runs after the new activity has been started.
		drawerAdapter.setListener(new DrawerItemAdapter.DrawerItemClickListener(){

			@Override
			public void onItemClick(int position, int actionId, PositionHolder holder) {
				drawerLayout.closeDrawer(Gravity.START);
				navigateToMenu(position, actionId);

				if(navigationCallback != null){
					navigationCallback.onMenuItemSelected(position, actionId, holder);
				}

			}

		});
		refreshUserInfo();
	}

	/**
	 * Fills department, level label and name from UserPrefs, then decodes the stored base64
	 * picture. An empty value shows the default image. An OutOfMemoryError while decoding shows
	 * its message as a toast instead of ending the activity.
	 */
	protected void refreshUserInfo(){
		UserPrefs userPrefs = UserPrefs.getInstance(getAppContext());
		String sosokText = userPrefs.getUserDeptNm();
		String levelText = getString(R.string.tag_student);
		String pictureBase64 = userPrefs.getUserBitmapBase64();

		sosokInfoText.setText(sosokText);
		levelInfoText.setText(getString(R.string.tag_grade_label) + " [ "+levelText+" ]");
		userNameInfoText.setText(getString(R.string.tag_name_label) + " " + UserPrefs.getInstance(getAppContext()).getStudentName());

		if(!TextUtils.isEmpty(pictureBase64)){
			try {
				byte[] decodedString = Base64.decode(pictureBase64, Base64.DEFAULT);
				Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				userPictureImage.setImageBitmap(decodedByte);
			} catch (OutOfMemoryError e) {
				Toast.makeText(getAppContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}else{
			userPictureImage.setImageResource(R.drawable.emptyuser);
		}
	}

	protected void setInfoBarVisibility(int value){
		// view.VISIBLE || View.GONE || View.INVISIBLE
		if(value == LinearLayout.VISIBLE || value == LinearLayout.GONE || value == LinearLayout.INVISIBLE){
			studentInfoBar.setVisibility(value);
			blueTitleBarText.setVisibility(value);
		}
	}

	protected void setBottomBarVisibility(int value){
		// view.VISIBLE || View.GONE || View.INVISIBLE
		if(value == LinearLayout.VISIBLE || value == LinearLayout.GONE || value == LinearLayout.INVISIBLE){
			bottomBarLayout.setVisibility(value);
		}
	}

	public void setTitleText(String title){
		// Null and empty both become "".
		title = TextUtils.isEmpty(title) ? "" : title;
		blueTitleBarText.setText(title);
	}

	/**
	 * Nothing happens unless actionId is 1. Positions 0 to 5 open an activity with the same reuse
	 * flags as the bottom bar, position 6 asks before logging out, and any other index does
	 * nothing.
	 */
	protected void navigateToMenu(int menuIndex, int actionId) {
		Intent mIntent = null;
		if(actionId == 1){
			if(menuIndex == 0){
				mIntent = new Intent(getAppContext(), HomeActivity.class);
			}else if(menuIndex == 1){
				mIntent = new Intent(getAppContext(), AttendanceViewingDetailActivity.class);
			}else if(menuIndex == 2){
				mIntent = new Intent(getAppContext(), NoticeListActivity.class);
			}else if(menuIndex == 3) {
				mIntent = new Intent(getAppContext(), UserSettingActivity.class);
			}else if(menuIndex == 4) {
				mIntent = new Intent(getAppContext(), BeaconScanActivity.class);
			}else if(menuIndex == 5) {
				mIntent = new Intent(getAppContext(), ChangeInfoActivity.class);
			}else if(menuIndex == 6) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
				builder.setTitle(getString(R.string.dialog_tag));
				builder.setMessage(getString(R.string.check_all_data_lost));
				builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing app data, then starting the intro screen with NEW_TASK and
						// CLEAR_TASK, removes every activity of the old session from the back
						// stack.
						CommonUtils.clearAppData(getAppContext());

						Intent mIntent = new Intent(getAppContext(), IntroActivity.class);
			            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			            startActivity(mIntent);
			            finish();

					}

				});
				builder.setNegativeButton(getString(R.string.close), null);
				builder.show();
				return;
			}
			if (mIntent != null) {
				mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
		}
	}

	/**
	 * Shows the student number in brackets when one is stored. The bottom bar shows the
	 * organization name only when the student name, the number and the organization name are all
	 * non-empty; otherwise it shows the non-certified label.
	 */
	protected void refreshHeaderInfo(){
		UserPrefs userPrefs = UserPrefs.getInstance(getAppContext());
		String studentName = userPrefs.getStudentName();
		String studentNumber = userPrefs.getStudentNumber();

		studentName = TextUtils.isEmpty(studentName) ? "" : studentName;

		studentNameText.setText(studentName);
		studentNumber = TextUtils.isEmpty(studentNumber) ? "" : "[ "+studentNumber+" ]";
		studentNumberText.setText(studentNumber);

		weekText.setText("");

		OrgPrefs orgPrefs = OrgPrefs.getInstance(getAppContext());
		String language = getAppContext().getResources().getConfiguration().locale.getLanguage();
		String  univName = "";
		// A language starting with "ko" selects getOrgName, and any other language selects
		// getOrgEName. An empty language leaves univName blank, which counts as non-certified
		// below.
		if(!TextUtils.isEmpty(language)){
			if (language.toLowerCase().startsWith("ko")) {
				univName = orgPrefs.getOrgName();
			} else {
				univName = orgPrefs.getOrgEName();
			}
		}

		// studentNumber is already either bracketed or "", so this check still means a number is
		// stored.
		if(!TextUtils.isEmpty(studentName) && !TextUtils.isEmpty(studentNumber) && !TextUtils.isEmpty(univName)){
			bottomBarText.setText(univName);
		}else{
			bottomBarText.setText(getString(R.string.non_certified));
		}

		Calendar c = Calendar.getInstance();
		c.setTime(new Date());

		String dayOfWeekStr = CommonUtils.getDayString(c.get(Calendar.DAY_OF_WEEK), getAppContext());

		dayOfWeekText.setText(dayOfWeekStr);

		// Uses the same patterns as the clock, so the clock's first date comparison finds equal
		// text.
		SimpleDateFormat st = new SimpleDateFormat("(HH:mm:ss)");
		timeText.setText(st.format(new Date()));

		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		dayOfMonthText.setText(sd.format(new Date()));

	}

	/**
	 * Null is ignored. replace drops whatever fragment the container held. commit is asynchronous,
	 * so the fragment is attached after the current message finishes.
	 */
	protected void showFragment(Fragment f){
		if(f == null) return;
		FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
		tx.replace(R.id.main_container, f);
		tx.commit();
	}

	/**
	 * Each call replaces the stored manager and listener. Service-state updates are forwarded to
	 * whichever navigationCallback is set when they arrive.
	 */
	private void startServiceStateListening(){
		TelephonyManager tm = (TelephonyManager) getAppContext().getSystemService(getAppContext().TELEPHONY_SERVICE);
		telephonyManager = tm;

		serviceStateListener = new PhoneStateListener(){

	        @Override
	        public void onServiceStateChanged(ServiceState serviceState) {
	            if(navigationCallback != null){
	            	navigationCallback.onServiceStateChanged(serviceState, telephonyManager);
	            }

	        }

	    };

	    tm.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	/**
	 * LISTEN_NONE unregisters the listener. The call is skipped if listening never started.
	 */
	private void stopServiceStateListening(){
		if(telephonyManager != null){
			telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

  /**
   * Hides the up indicator and locks the drawer closed so that a swipe cannot open it.
   */
  protected void lockDrawer(){
    if (drawerLayout != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
  }

	/**
	 * Returns the activity itself, assigned in onCreate. Callers that run earlier get null.
	 */
	protected Context getAppContext() {
		return context;
	}

  protected void setToolbarVisibility(int value) {
    // view.VISIBLE || View.GONE || View.INVISIBLE
    toolbar.setVisibility(value);
  }

  /**
   * The window token comes from the focused view. With nothing focused, no keyboard is hidden.
   */
  public void hideKeyboard()  {
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

	}

}

/*
 * Settings screen with three switches for notifications, vibration and sound, whose states are
 * mirrored in public static flags. onResume reloads the stored user into Constants.user and sets
 * both the flags and the switches from its device info. Each switch change updates its flag and
 * sends a "change push service" broadcast only when the flags differ from the stored values. Click
 * handlers start an update check, open feedback, open the dialer, or log out. Logout posts to the
 * server, and whether the request fails or succeeds it clears the stored doctor info and the
 * database table and returns to the login screen.
 */
package com.daldania.doctoranswer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.daldania.database.DatabaseManager;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.activity.FeedbackActivity;
import com.daldania.doctoranswer.activity.LoginActivity;
import com.daldania.doctoranswer.util.CheckUpdate;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.Constants;
import com.daldania.doctoranswer.util.FormatUtil;
import com.daldania.doctoranswer.util.SharedPreferencesUtils;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.ToastUtils;
import com.daldania.doctoranswer.util.ToolsUtils;
import com.daldania.doctoranswer.widght.SwitchButton;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment implements SwitchButton.OnSwitchListener,
		View.OnClickListener {

	@ViewInject(R.id.notify_switch)
	private SwitchButton notifySwitch;

	@ViewInject(R.id.vibrate_switch)
	private SwitchButton vibrateSwitch;

	@ViewInject(R.id.voice_switch)
	private SwitchButton voiceSwitch;

	@ViewInject(R.id.notify_layout)
	private LinearLayout notifyLayout;

	@ViewInject(R.id.version_name)
	private TextView versionTv;

	@ViewInject(R.id.setting_new_update)
	private ImageView newsIcon;

	@ViewInject(R.id.contact_us_layout)
	private LinearLayout callLayout;

	/**
	 * Set in onViewCreated and used by the logout callbacks to start the login screen and finish
	 * the activity.
	 */
	private Context context;
	private ProgressDialog checkDialog;
	/**
	 * Set in onCreateView to the activity; used for dialogs, preferences, toasts and requests.
	 */
	private Context mContext;
	/**
	 * Read from preferences under "isNewUpdate"; only 1 or 2 makes the update icon visible.
	 */
	private int isNewUpdate;

	/**
	 * These static flags are shared outside the fragment; onResume overwrites them from
	 * Constants.user, and onSwitch updates them on each change.
	 */
	public static boolean isOpenNotify = false;
	public static boolean isOpenVibrate = false;
	public static boolean isOpenSound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting, container, false);
		ViewUtils.inject(this, view);
		mContext = getActivity();
		notifySwitch.setOnSwitchListener(this);
		vibrateSwitch.setOnSwitchListener(this);
		voiceSwitch.setOnSwitchListener(this);
		// Created once here and shown by checkUpdate for the duration of the version request.
		checkDialog = new ProgressDialog(mContext);
		checkDialog.setMessage("正在检查，请稍后...");
		checkDialog.setCanceledOnTouchOutside(false);
		// The stored value is cast to Integer with a default of 0; any value other than 1 or 2
		// leaves the icon as the layout defines it.
		isNewUpdate = (Integer) SharedPreferencesUtils.getParam(mContext,
				"isNewUpdate", 0);
		if (isNewUpdate == 1 || isNewUpdate == 2) {
			newsIcon.setVisibility(View.VISIBLE);
		}
		String version = CommonUtil.getAppVersionName(mContext);
		if (!StringUtil.isEmpty(version)) {
			// The version line is filled only when a version name is available.
			versionTv.setText("当前版本：" + version);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		context = getActivity();
	}

	@Override
	public boolean onSwitch(SwitchButton v, boolean rightState) {
		switch (v.getId()) {
		case R.id.notify_switch:
			isOpenNotify = rightState;
			if (!rightState) {
				// Hiding notifyLayout when notifications are off keeps the dependent settings out
				// of view.
				notifyLayout.setVisibility(View.GONE);
			} else {
				notifyLayout.setVisibility(View.VISIBLE);
			}
			changeSettings();
			break;
		case R.id.vibrate_switch:
			isOpenVibrate = rightState;
			changeSettings();
			break;
		case R.id.voice_switch:
			isOpenSound = rightState;
			changeSettings();
			break;
		default:
			break;
		}
		return false;
	}

	@OnClick({ R.id.update_layout, R.id.feedback_layout, R.id.contact_us_layout,R.id.exit_layout })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_layout:// 检查更新
			CheckUpdate checkUpdate = new CheckUpdate(mContext, 2);
			checkUpdate.checkForUpdate();
			break;
		case R.id.feedback_layout: // 意见反馈
			Intent intent = new Intent(mContext, FeedbackActivity.class);
			startActivity(intent);
			break;
		case R.id.contact_us_layout: // 联系我们
			// ACTION_DIAL only opens the dialer with the number filled in; no call is placed until
			// the user confirms.
			Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ "02000000000"));
			startActivity(dialIntent);
			break;
		case R.id.exit_layout:
			requestLogout();
			break;
		}
	}

	
	private void requestLogout(){
		// Created before the request so either callback can clear the table.
		final DatabaseManager manager = new DatabaseManager(mContext);
		String userId = CommonUtil.getUserId(mContext);
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("token", CommonUtil.getUserToken(userId));
		params.addBodyParameter("systemType", "1");
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://m.service.example/DoctorApi/Doctor14/Doctor/loginOut",params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String message) {
				// The failure path does exactly what success does, so the user is logged out
				// locally even when the server cannot be reached.
				SharedPreferencesUtils.setParam(mContext,
						"daldania_doctor_info", "");
				// 清除旧版本号
				SharedPreferencesUtils.saveStringParam(mContext,
						"MOULD_VERSION", "0");
				manager.clearTable();
				Intent intent = new Intent(context,
						LoginActivity.class);
				context.startActivity(intent);
				((Activity) context).finish();
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				SharedPreferencesUtils.setParam(mContext,
						"daldania_doctor_info", "");
				SharedPreferencesUtils.saveStringParam(mContext,
						"MOULD_VERSION", "0");
				manager.clearTable();
				Intent intent = new Intent(context,
						LoginActivity.class);
				context.startActivity(intent);
				((Activity) context).finish();
			}
		});
	}
	
	
	
	@SuppressWarnings("unused")
	private void checkUpdate() {
		// Both callbacks dismiss the dialog first, so it never stays open after a reply or an
		// error.
		checkDialog.show();
		RequestParams params = new RequestParams();
		params.addBodyParameter("osType", "2");
		params.addBodyParameter("versionCode",
				String.valueOf(ToolsUtils.getAppVersionCode(mContext)));
		params.addBodyParameter("token", CommonUtil.getUserToken());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "https://m.service.example/DoctorApi/Doctor14/Doctor/versionUpdate", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						if (checkDialog.isShowing()) {
							checkDialog.dismiss();
						}
						// A connection timeout gets its own message; every other failure shows the
						// general connection warning.
						if (exception.getCause() instanceof ConnectTimeoutException) {
							ToastUtils.show(mContext, R.string.timeout_warm);
							return;
						}
						ToastUtils.show(mContext, R.string.connect_warm);
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						if (checkDialog.isShowing()) {
							checkDialog.dismiss();
						}
						try {
							JSONObject jb = new JSONObject(info.result);
							// A result of 1000 with data type 1 or 2 opens the upgrade dialog with
							// the returned url; any other type reports that the app is current;
							// any other result shows update_nothing; malformed JSON is only
							// printed.
							if (jb.getInt("result") == 1000) {
								JSONObject jbResult = jb.getJSONObject("data");
								if (jbResult.getInt("type") == 1
										|| jbResult.getInt("type") == 2) {
									checkVersion(jbResult.getInt("type"),
											jbResult.getString("url"));
								} else {
									ToastUtils.show(mContext,
											R.string.update_is_new);
								}
							} else {
								ToastUtils
										.show(mContext, R.string.update_nothing);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 修改推送设置
	 */
	private void changeSettings() {
		// Each static flag is compared with the stored value from Constants.user, so onResume must
		// have run first. For example, with stored push on, turning notifications off makes
		// isOpenNotify false against true and sends the broadcast.
		if (SettingFragment.isOpenNotify != FormatUtil
				.intToBoolean(Constants.user.getUmengDeviceInfo().getIsPush())
				|| SettingFragment.isOpenSound != FormatUtil.intToBoolean(Constants.user.getUmengDeviceInfo().getIsSound())
				|| SettingFragment.isOpenVibrate != FormatUtil
						.intToBoolean(Constants.user.getUmengDeviceInfo()
								.getIsShake())) {
			// The broadcast carries only this action string and no extras.
			Intent intent = new Intent("change push service");
			getActivity().sendBroadcast(intent);
		}
	}

	/**
	 * Type 1 adds a cancel button; type 2 has none and cannot be dismissed with Back, so the only
	 * choice is the update button, which opens the url in a browser. Neither type closes on an
	 * outside touch.
	 */
	public void checkVersion(final int type, final String url) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle("软件升级")
				.setMessage("发现新版本,建议立即更新使用.")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ToolsUtils.openBrowserAndDowload(mContext, url);
					}
				});
		if (type == 1) {
			alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		AlertDialog alertDialog = alert.create();
		if (type == 2) {
			alertDialog.setCancelable(false);
		}
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The user is reloaded on every resume, so the switches show the stored values after any
		// change made elsewhere.
		Constants.user = CommonUtil.getUser(mContext);
		SettingFragment.isOpenNotify = FormatUtil.intToBoolean(Constants.user
				.getUmengDeviceInfo().getIsPush());
		SettingFragment.isOpenSound = FormatUtil.intToBoolean(Constants.user
				.getUmengDeviceInfo().getIsSound());
		SettingFragment.isOpenVibrate = FormatUtil.intToBoolean(Constants.user
				.getUmengDeviceInfo().getIsShake());
		notifySwitch.setSwitch(FormatUtil.intToBoolean(Constants.user
				.getUmengDeviceInfo().getIsPush()));
		vibrateSwitch.setSwitch(FormatUtil.intToBoolean(Constants.user
				.getUmengDeviceInfo().getIsShake()));
		voiceSwitch.setSwitch(FormatUtil.intToBoolean(Constants.user
				.getUmengDeviceInfo().getIsSound()));
		if (!FormatUtil.intToBoolean(Constants.user.getUmengDeviceInfo()
				.getIsPush())) {
			notifyLayout.setVisibility(View.GONE);
		} else {
			notifyLayout.setVisibility(View.VISIBLE);
		}
		MobclickAgent.onPageStart("SettingFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SettingFragment");
	}

	

}

/*
 * Hosts the two-tab home screen. It switches between the clinic fragment and the settings fragment
 * inside one container by hiding and showing them rather than replacing them. onCreate saves the
 * device token, registers the connectivity and push-setting receivers (both unregistered in
 * onDestroy), injects the views, opens the clinic tab, starts an update check and, when needed,
 * downloads the reply templates. A DBThread parses the template reply and writes it to the
 * database together with its version. The back key follows a two-press rule timed by a Handler.
 */
package com.daldania.doctoranswer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.daldania.database.DatabaseManager;
import com.daldania.doctoranswer.DoctorAnswerApplication;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.Mould;
import com.daldania.doctoranswer.fragment.MenZhenFragment;
import com.daldania.doctoranswer.fragment.SettingFragment;
import com.daldania.doctoranswer.receiver.NetRecevier;
import com.daldania.doctoranswer.receiver.PushRecevier;
import com.daldania.doctoranswer.util.CheckUpdate;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.SharedPreferencesUtils;
import com.daldania.doctoranswer.util.ToolsUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

	// 全局context
	public static Context context;
	/**
	 * The first back press sets this flag, and the handler clears it two seconds later. A second
	 * press while it is true leaves the app.
	 */
	private boolean isExit = false;
	@ViewInject(R.id.title_tv)
	private TextView titleText; // title text
	@ViewInject(R.id.main_radio)
	private RadioGroup mainGroup; // 导航选择组件
	private DoctorAnswerApplication app;
	private MenZhenFragment menzhenFragment; // 我的门诊
	private SettingFragment settingFragment; // 设置
	private FragmentManager fragmentManager;
	/**
	 * Both receivers are created with the activity, registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private PushRecevier pushReceiver = new PushRecevier(); // 推送设置广播接收
	private NetRecevier mReceiver = new NetRecevier(); // 网络改变监听
	/**
	 * Only DBThread assigns this field; getModeList uses a local DatabaseManager of its own.
	 */
	private DatabaseManager dbManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;
		app = (DoctorAnswerApplication) this.getApplication();
		app.addActivity(this); // add to the list

		// Unlike LoginActivity, this saves the device token on every start, not only when it is
		// missing.
		CommonUtil.saveDeviceToken(context);
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter); // registered the broadcast

		IntentFilter pushFilter = new IntentFilter();
		// A custom action string: pushReceiver only receives broadcasts sent with exactly this
		// action.
		pushFilter.addAction("change push service");
		registerReceiver(pushReceiver, pushFilter); // registered the broadcast
		// mainGroup and titleText are null until this call, so the listener setup and the first
		// tab switch below must come after it.
		ViewUtils.inject(this);

		fragmentManager = getSupportFragmentManager(); // 初始化Manager
		mainGroup.setOnCheckedChangeListener(this); // 添加点击监听
		// 设定初始化界面
		onCheckedChanged(mainGroup, R.id.tab_main);
		CheckUpdate checkUpdate = new CheckUpdate(context,1);
		checkUpdate.checkForUpdate();
		getModeList();
	}

	/**
	 * 初始化模板数据
	 */
	private void getModeList() {
		DatabaseManager dbManager = new DatabaseManager(context);
		// Templates are downloaded only when the table is empty and MOULD_VERSION is still the
		// default "0". For example, an empty table with a stored version of "3" triggers nothing.
		if (dbManager.queryMould().isEmpty()
				&& SharedPreferencesUtils.getStringParam(context, "MOULD_VERSION", "0").equals("0")) {
			getMouldData();
		}
	}

	/**
	 * 从服务器获取模板数据
	 */
	private void getMouldData() {

		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", CommonUtil.getUserId(context));
		params.addBodyParameter("token", CommonUtil.getUserToken(CommonUtil.getUserId(context)));
		// getMouldData is reached only through getModeList, so the version sent here is always
		// "0".
		params.addBodyParameter("version",
				SharedPreferencesUtils.getStringParam(context, "MOULD_VERSION", "0"));
		HttpUtils httpUtils = new HttpUtils();

		httpUtils.send(HttpRequest.HttpMethod.POST, "https://m.doctor-service.example/DoctorApi/Doctor14/Doctor/replyTemplate", params,
				new RequestCallBack<String>() {

					// Failures are ignored. The next start tries again because the table stays
					// empty and the version is unchanged.
					@Override
					public void onFailure(HttpException exception, String message) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						String data = response.result;
						Log.i("info", "data = " + data);
						// Parsing and the database writes run on a separate thread rather than
						// inside the callback.
						new DBThread(data).start();
					}
				});
	}

	/**
	 * key down事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For back, exit() handles the press and false is returned without calling the superclass.
		// Every other key goes to the default handling.
		boolean result = false;
		// 点击的是返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 退出事件
	 */
	private void exit() {
		// On the first press, a toast is shown and message 0 is posted two seconds later to reset
		// the flag. A second press inside that window opens the home screen and finishes this
		// activity; finish does not end the process.
		if (!isExit) {
			isExit = true;
			Toast.makeText(context, R.string.exit, Toast.LENGTH_LONG).show();
			handler.sendEmptyMessageDelayed(0, 2000);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			finish();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only message 0, posted by exit(), is handled; it closes the two-second window.
			switch (msg.what) {
			case 0:
				isExit = false;
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Every switch hides both fragments first. It then adds the chosen fragment the first time
		// and only shows it afterwards, so each fragment keeps its state across tab changes.
		hideFragments(fragmentTransaction);
		switch (checkedId) {
		case R.id.tab_settings: // 设置
			titleText.setText("设置");
			if (null == settingFragment) {
				settingFragment = new SettingFragment();
				fragmentTransaction.add(R.id.container, settingFragment);
			} else {
				fragmentTransaction.show(settingFragment);
			}
			break;
		case R.id.tab_main: // 工作界面
		// Any id other than the settings tab also opens the clinic tab.
		default:
			titleText.setText("我的门诊");
			if (null == menzhenFragment) { // 初始化我的门诊
				menzhenFragment = new MenZhenFragment();
				fragmentTransaction.add(R.id.container, menzhenFragment);
			} else {
				fragmentTransaction.show(menzhenFragment);
			}
			break;
		}
		fragmentTransaction.commit();
	}

	/**
	 * 隐藏所有的页面fragment
	 * @param fragmentTransaction
	 *            fragment页面管理fragmentTransaction，由此隐藏当前所有页面
	 */
	private void hideFragments(FragmentTransaction fragmentTransaction) {
		if (menzhenFragment != null) {
			fragmentTransaction.hide(menzhenFragment);
		}
		if (settingFragment != null) {
			fragmentTransaction.hide(settingFragment);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(pushReceiver);
		unregisterReceiver(mReceiver);
		// The static reference is cleared so it no longer points at this destroyed activity.
		context = null;
	}

	/**
	 * 检查版本更新
	 */
	@SuppressWarnings("unused")
	private void checkVersion() {
		// Asks the server about a newer build. Only a reply with result 1000 and a type of 0 or 1
		// opens the dialog, but the type is stored under isNewUpdate for every result-1000 reply.
		RequestParams params = new RequestParams();
		params.addBodyParameter("osType", "2");
		params.addBodyParameter("versionCode", String.valueOf(ToolsUtils.getAppVersionCode(context)));
		HttpUtils http = new HttpUtils();
		http.configResponseTextCharset("UTF-8");
		http.send(HttpRequest.HttpMethod.POST, "https://m.doctor-service.example/DoctorApi/Doctor14/Doctor/versionUpdate", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String message) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						JSONObject jb;
						try {
							jb = new JSONObject(response.result);
							int result = jb.getInt("result");
							if (result == 1000) {
								JSONObject jbResult = jb.getJSONObject("data");
								if (jbResult.getInt("type") == 1 || jbResult.getInt("type") == 0) {
									showUpdateDig(jbResult.getInt("type"), jbResult.getString("url"),
											jbResult.getInt("newCode"));
								}
								SharedPreferencesUtils.setParam(MainActivity.context, "isNewUpdate",
										jbResult.getInt("type"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 更新提示框
	 * @param type
	 * @param url
	 * @param newCode
	 */
	public void showUpdateDig(int type, final String url, int newCode) {
		boolean dontShowAgain = (Boolean) SharedPreferencesUtils.getParam(this, "dontShowAgain", false);
		int saveVersion = (Integer) SharedPreferencesUtils.getParam(this, "dontShowAgain", 0);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// The update button opens the given url through ToolsUtils.openBrowserAndDowload.
		alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用.").setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ToolsUtils.openBrowserAndDowload(MainActivity.context, url);
			}
		});
		// Only type 1 gets a cancel button; every other type offers update alone.
		if (type == 1) {
			alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		AlertDialog alertDialog = alert.create();
		// Type 2 is shown at once and cannot be cancelled. The isShowing check below then keeps it
		// from being shown a second time.
		if (type == 2) {
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
		// Other types appear only when dontShowAgain is false and saveVersion differs from
		// newCode. For example, with newCode 12 and a saved value of 12, a type 0 or 1 dialog is
		// not shown.
		if (!dontShowAgain && saveVersion != newCode) {
			if (!alertDialog.isShowing()) {
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 将服务器返回的模板数据存入数据库
	 */
	private class DBThread extends Thread {
		private String data;

		public DBThread(String data) {
			this.data = data;
		}

		@Override
		public void run() {
			// A null body skips the whole thread, so no table or version changes are made.
			if (data != null) {
				try {
					dbManager = new DatabaseManager(getApplicationContext());
					JSONObject jsObj = new JSONObject(data);
					String result = jsObj.getString("result");
					// The result is read with getString, so the code 1000 matches whether the
					// server sends it as a number or as a string.
					if (result.equals("1000")) {
						Gson gson = new Gson();
						Mould mould = gson.fromJson(data, Mould.class);
						List<Mould.MouldContent> templates = mould.getData();
						// An empty template list leaves the old rows and MOULD_VERSION untouched.
						// A non-empty list replaces the whole table, and only after that is the
						// new version saved.
						if (templates.size() > 0) {
							dbManager.clearTable();
							dbManager.addList(templates);
							SharedPreferencesUtils.saveStringParam(getApplicationContext(), "MOULD_VERSION",
									mould.getVersion());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

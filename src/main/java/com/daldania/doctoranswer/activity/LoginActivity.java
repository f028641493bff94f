/*
 * Login screen. It checks the name and password that were typed, posts them with the device push
 * token, and on success keeps the returned user before opening MainActivity. onCreate registers
 * the activity with the application and makes sure a device token is stored before any attempt.
 * validateInfo must pass before requestLogin runs, and requestLogin also refuses to send while
 * Constants.networkState is false. Pressing back here does not return to a prior screen: it calls
 * the application's exit routine and ends the process.
 */
package com.daldania.doctoranswer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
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
import com.daldania.doctoranswer.DoctorAnswerApplication;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.User;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.Constants;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.FormatUtil;
import com.daldania.doctoranswer.util.JsonUtil;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.ToastUtils;

/**
 * 登录界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	@ViewInject(R.id.login_name)
	private EditText nameText;
	@ViewInject(R.id.password)
	private EditText psdText;
	private String username; // 用户名
	private String password; // 密码
	private ProgressDialog dialog;
	private Context context;
	private DoctorAnswerApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		context = this;
		ViewUtils.inject(this);
		application = (DoctorAnswerApplication) this.getApplication();
		application.addActivity(this);

		// A device token is saved only when none is stored yet, so requestLogin has one to read
		// back and send as deviceTokens.
		if (StringUtil.isEmpty(CommonUtil.getDeviceToken(context))) {
			CommonUtil.saveDeviceToken(context);
		}
	}

	@Override
	@OnClick({ R.id.login_btn, R.id.registe_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			validateInfo();
			break;
		case R.id.registe_btn:
			Intent intent = new Intent(context, RegisterActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * validateInfo:用户名与密码验证<br/>
	 */
	private void validateInfo() {
		// 获取用户名与密码
		username = nameText.getText().toString().trim();
		// The name is checked before the password is read. An empty name or one that
		// FormatUtil.validate rejects clears both boxes and moves focus back to the name box.
		if (StringUtil.isEmpty(username)) {
			clean();
			ToastUtils.show(context, R.string.name_empty);
		} else {
			// When FormatUtil.validate returns false, this method clears the fields but shows no
			// toast of its own.
			if (!FormatUtil.validate(context, username)) {
				clean();
			} else {
				// Because of trim, a password made only of spaces counts as empty. In that case
				// the cached value is reset to null and only the password box is cleared.
				password = psdText.getText().toString().trim();
				if (StringUtil.isEmpty(password)) {
					password = null;
					psdText.setText("");
					psdText.findFocus();
					ToastUtils.show(context, R.string.psd_empty);
				} else {
					requestLogin();
				}
			}
		}
	}

	/**
	 * requestLogin:向后台发送登陆请求. <br/>
	 */
	private void requestLogin() {
		// Constants.networkState is a shared flag read at this point. When it is false, no dialog
		// is built and nothing is sent.
		if (!Constants.networkState) {
			ToastUtils.show(context, R.string.no_net);
		} else {
			// A new dialog is built for each attempt. Both callbacks dismiss it, if onDestroy or an
			// earlier reply has not, and null it, so onDestroy only dismisses one that is still open.
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("正在登录，请稍后……");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			RequestParams params = new RequestParams();
			// This request uses the no-argument getUserToken, unlike the user-id form that the
			// other requests use.
			params.addBodyParameter("token", CommonUtil.getUserToken());
			// The value from the name box is sent as the phone field, and the password goes out
			// exactly as trimmed in validateInfo.
			params.addBodyParameter("phone", username);
			params.addBodyParameter("password", password);
			params.addBodyParameter("systemType", "1");
			params.addBodyParameter("deviceTokens", CommonUtil.getDeviceToken(context));
			Log.i("deviceToken：", CommonUtil.getDeviceToken(context));
			// systemType and doctorLogin are fixed codes sent as strings.
			params.addBodyParameter("doctorLogin", "1");
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://m.doctor-service.example/DoctorApi/Doctor14/user/login", params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception, String message) {
							if (dialog != null) {
								dialog.dismiss();
							}
							dialog = null;
							ToastUtils.show(context, R.string.login_fail);
						}

						@Override
						public void onSuccess(ResponseInfo<String> info) {
							if (dialog != null) {
								dialog.dismiss();
							}
							dialog = null;
							String jsonStr = info.result;
							// Login succeeds only when validateResult accepts the JSON and the
							// data field is non-empty. Either failure shows the same login_fail
							// toast as a network error.
							if (ErrorUtil.validateResult(context, jsonStr)) {
								// The value returned by getField is cast to String, and Gson then
								// parses that string again into a User.
								String dataStr = (String) JsonUtil.getField(jsonStr, "data", 0);
								if (StringUtil.isNotEmpty(dataStr)) {
									User user = new Gson().fromJson(dataStr, User.class);
									// The user is held in the static Constants.user for this
									// process and persisted through saveUser. finish comes after
									// startActivity, so pressing back in MainActivity does not
									// lead here.
									Constants.user = user;
									CommonUtil.saveUser(context, user);
									Intent intent = new Intent(context, MainActivity.class);
									startActivity(intent);
									finish();
								} else {
									ToastUtils.show(context, R.string.login_fail);
								}
							} else {
								ToastUtils.show(context, R.string.login_fail);
							}
						}
					});
		}
	}

	/**
	 * 清除用户名与密码
	 */
	private void clean() {
		// The cached fields are cleared along with the boxes, so a later requestLogin cannot send
		// values left over from a rejected attempt.
		username = null;
		password = null;
		nameText.setText("");
		psdText.setText("");
		nameText.requestFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != dialog)
			dialog.dismiss();
		dialog = null;
	}

	@Override
	public void onBackPressed() {
		// Back on this screen quits the app: it shows a toast, logs, runs application.exit(), then
		// ends the process.
		ToastUtils.show(context, "退出");
		System.out.println("退出程序");
		application.exit();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onBackPressed();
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
}

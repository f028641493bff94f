/*
 * Collects free-text feedback, checks its length on the device, and posts it together with the
 * user id, token, app version and device details. onCreate injects the views and builds one
 * spinner dialog. That dialog is reused for every submission and shared with the request callbacks
 * and onDestroy. onClick validates the text and hands it to feedBack, whose asynchronous callbacks
 * dismiss the dialog and then either report failure or thank the user and close the screen. Page
 * visits are reported to Umeng analytics in onResume and onPause.
 */
package com.daldania.doctoranswer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.ToolsUtils;
import com.daldania.doctoranswer.widght.HeadBar;

public class FeedbackActivity extends Activity implements View.OnClickListener {

	@ViewInject(R.id.feedback_headbar)
	private HeadBar bar;

	@ViewInject(R.id.feedback_et)
	private EditText feedbackET;

	@ViewInject(R.id.feedback_btn)
	private Button feedbackBtn;

	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back);
		// Fields marked with @ViewInject stay null until this call, so the listener and title
		// setup below must come after it.
		ViewUtils.inject(this);
		feedbackBtn.setOnClickListener(this);
		bar.setTitleTvString("意见反馈");
		// Built once here and kept in a field so each request and onDestroy act on the same dialog
		// instead of stacking new ones.
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("正在提交反馈，请稍后...");
		dialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_btn:
			String content = feedbackET.getText().toString();
			// Length counts Java chars and whitespace is not trimmed. The accepted range is
			// therefore 10 to 200 inclusive: 9 characters gets the too-short toast, 10 and 200 are
			// sent, and 201 gets the too-long toast.
			if (content == null || content.equals("") || content.length() < 10) {
				Toast.makeText(getApplicationContext(), "不足10个字符，请补充", Toast.LENGTH_SHORT).show();
			} else if (content.length() > 200) {
				Toast.makeText(getApplicationContext(), "多于200个字符，请删减", Toast.LENGTH_SHORT).show();
			} else {
				feedBack(content);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * 提交反馈
	 */
	private void feedBack(String content) {

		// The guard keeps a second tap during a pending request from calling show again, but that
		// tap still sends another request.
		if (!dialog.isShowing()) {
			dialog.show();
		}
		RequestParams params = new RequestParams();
		String userId = CommonUtil.getUserId(this);
		params.addBodyParameter("userId", userId);
		// The token is fetched for the same user id sent in the line above, so the two always
		// describe one stored user.
		params.addBodyParameter("token", CommonUtil.getUserToken(userId));
		params.addBodyParameter("content", content);
		// deviceType and source are fixed codes sent as strings, while system and deviceName carry
		// the Android release and the model.
		params.addBodyParameter("deviceType", "1");
		params.addBodyParameter("system", Build.VERSION.RELEASE);
		params.addBodyParameter("version", ToolsUtils.getAppVersion(this));
		params.addBodyParameter("source", "3");
		params.addBodyParameter("deviceName", Build.MODEL);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://m.doctor-service.example/DoctorApi/Doctor14/Feedback/add", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String message) {
						// onDestroy nulls the dialog, so a reply that arrives after the screen is
						// gone skips the dismiss.
						if (dialog != null) {
							dialog.dismiss();
						}
						Toast.makeText(getApplicationContext(), "提交失败，请重新点击提交！", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						if (dialog != null) {
							dialog.dismiss();
						}
						String string = response.result;
						Log.i("info", "respose == " + response.result);
						// An empty body counts as a failed submission even though the HTTP call
						// itself succeeded.
						if (StringUtil.isEmpty(string)) {
							Toast.makeText(getApplicationContext(), "提交失败，请重新点击提交！", Toast.LENGTH_SHORT).show();
						} else {
							// When validateResult returns false, this callback shows nothing and
							// leaves the screen open with the typed text for another try.
							if (ErrorUtil.validateResult(getApplicationContext(), string)) {
								Toast.makeText(getApplicationContext(), "感谢您的宝贵意见，相关工作人员会尽快处理！", Toast.LENGTH_SHORT)
										.show();
								finish();
							}
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			// cancel closes a dialog that is still showing, so it does not outlive the activity.
			// Nulling the field makes the callbacks' null checks skip it.
			dialog.cancel();
			dialog = null;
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

}

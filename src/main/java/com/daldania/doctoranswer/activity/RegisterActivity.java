/*
 * Collects a doctor's phone, password, real name, up to three departments and one title, then
 * posts them to the registration endpoint. Department and title are picked in DialogActivity,
 * which is started for a result with a request code; onActivityResult turns the returned Section
 * list into departList or doctorTitle plus display text. The register button runs validateInfo,
 * which stops at the first failing field, and only a full pass reaches requestRegister. The shared
 * ProgressDialog field is dismissed and cleared by whichever runs first: a request callback or
 * onDestroy.
 */
package com.daldania.doctoranswer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.RegisterResult;
import com.daldania.doctoranswer.domain.Section;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.Constants;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.FormatUtil;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.ToastUtils;
import com.daldania.doctoranswer.util.ToolsUtils;
import com.daldania.doctoranswer.widght.HeadBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册界面
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes let onActivityResult tell which picker answered, since both pickers are the
	 * same DialogActivity.
	 */
	private static final int REQUEST_DEPART = 1;
	private static final int REQUEST_TITLE = 2;

	@ViewInject(R.id.register_headbar)
	private HeadBar headBar;
	@ViewInject(R.id.register_phone)
	private EditText phoneText;
	@ViewInject(R.id.register_password)
	private EditText psdText;
	@ViewInject(R.id.register_real_name)
	private EditText nameText;
	@ViewInject(R.id.register_depart)
	private TextView departText;
	@ViewInject(R.id.register_doctor_title)
	private TextView titleText;
	private Context context;
	private ProgressDialog dialog;
	private List<Section> departList = new ArrayList<Section>(); // 已选科室
	/**
	 * Stays null until a title is picked; validateInfo refuses to submit while it is null.
	 */
	private String doctorTitle; // 已选职称

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		context = this;
		ViewUtils.inject(this);
		headBar.setTitleTvString(R.string.reg_title);
	}

	@Override
	@OnClick({ R.id.register_depart, R.id.register_doctor_title, R.id.register_btn })
	public void onClick(View v) {
		// One intent serves both pickers; the extras given below are the only difference between
		// the two launches.
		Intent intent = new Intent(context, DialogActivity.class);
		switch (v.getId()) {
		case R.id.register_depart:
			intent.putExtra("max_select", 3); // 最多选择3个科室
			startActivityForResult(intent, REQUEST_DEPART);
			break;
		case R.id.register_doctor_title:
			intent.putExtra("select_title", true);
			startActivityForResult(intent, REQUEST_TITLE);
			break;
		case R.id.register_btn:
			validateInfo();
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the previous selection and its text untouched.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// DialogActivity 返回所选项的 ArrayList<Section>；空白补位项（名称为""）不算选择
		List<Section> selected = new ArrayList<Section>();
		StringBuilder names = new StringBuilder();
		for (Section s : (List<Section>) data.getSerializableExtra("select_list")) {
			if (StringUtil.isNotEmpty(s.getName())) {
				selected.add(s);
				// Names are joined with "、": picking A and B gives "A、B"; the separator is skipped
				// before the first name.
				names.append(names.length() > 0 ? "、" : "").append(s.getName());
			}
		}
		if (requestCode == REQUEST_DEPART) {
			// The new list replaces the old one rather than adding to it, so reopening the picker
			// starts a fresh choice.
			departList = selected;
			departText.setText(names);
		} else if (requestCode == REQUEST_TITLE) {
			// Only the first non-blank item counts as the title; an empty result clears any
			// earlier title.
			doctorTitle = selected.isEmpty() ? null : selected.get(0).getName();
			titleText.setText(names);
		}
	}

	/**
	 * 依次验证手机号、密码、姓名、科室与职称
	 */
	private void validateInfo() {
		String phone = phoneText.getText().toString().trim();
		String password = psdText.getText().toString().trim();
		String realName = nameText.getText().toString().trim();
		// No toast is shown here for a bad phone number; this branch only moves focus.
		if (!FormatUtil.isPhoneNumber(context, phone)) {
			phoneText.requestFocus();
		} else if (StringUtil.isEmpty(password)) {
			// Clearing the field removes whitespace-only input, which trim already made count as
			// empty.
			psdText.setText("");
			psdText.requestFocus();
			ToastUtils.show(context, R.string.psd_empty);
		} else if (StringUtil.isEmpty(realName)) {
			nameText.requestFocus();
			ToastUtils.show(context, R.string.name_empty);
		} else if (departList.isEmpty()) {
			ToastUtils.show(context, R.string.reg_depart_empty);
		} else if (doctorTitle == null) {
			ToastUtils.show(context, R.string.reg_doctor_title_empty);
		} else {
			requestRegister(phone, password, realName);
		}
	}

	/**
	 * 向后台发送注册请求
	 */
	private void requestRegister(String phone, String password, String realName) {
		// Constants.networkState is kept current by NetRecevier; when it is false, no dialog is
		// shown and nothing is sent.
		if (!Constants.networkState) {
			ToastUtils.show(context, R.string.no_net);
			return;
		}
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("正在注册，请稍后……");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// 科室id以逗号连接，如 "1,4"
		StringBuilder departIds = new StringBuilder();
		for (Section s : departList) {
			// Each selected name is turned back into an id through ToolsUtils.getSectionID, so the
			// posted ids come from names, not from Section.getId.
			departIds.append(departIds.length() > 0 ? "," : "").append(ToolsUtils.getSectionID(s.getName()));
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("phone", phone);
		params.addBodyParameter("password", password);
		params.addBodyParameter("realName", realName);
		params.addBodyParameter("departmentId", departIds.toString());
		params.addBodyParameter("titleId", String.valueOf(ToolsUtils.getDoctorTitleID(doctorTitle)));
		params.addBodyParameter("systemType", "1");
		params.addBodyParameter("deviceTokens", CommonUtil.getDeviceToken(context));
		params.addBodyParameter("token", CommonUtil.getUserToken());
		new HttpUtils().send(HttpRequest.HttpMethod.POST, "https://m.doctor-service.example/DoctorApi/Doctor14/user/register", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String message) {
						if (dialog != null) {
							dialog.dismiss();
						}
						// Clearing the field keeps onDestroy from dismissing the same dialog a
						// second time.
						dialog = null;
						ToastUtils.show(context, R.string.reg_fail);
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						if (dialog != null) {
							dialog.dismiss();
						}
						dialog = null;
						// 注册成功后提示并回到登录界面
						if (ErrorUtil.validateResult(context, info.result)) {
							RegisterResult result = new Gson().fromJson(info.result, RegisterResult.class);
							ToastUtils.show(context, result.getDescription());
							finish();
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog that is still showing if the activity ends before the request
		// answers.
		if (null != dialog)
			dialog.dismiss();
		dialog = null;
	}
}

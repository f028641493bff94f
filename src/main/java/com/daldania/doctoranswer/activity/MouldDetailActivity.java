/*
 * Shows one reply template read-only, or lets the user write a new template or edit an existing
 * one, and saves it to the server and the local database. The mode comes from the intent's
 * ENTER_MODE extra and is kept in the static MOULD_STATE. changeMode redraws the layout from that
 * mode and from mc, which is either the template passed in as "MOULD" or the one the server
 * returns. The right head button switches view mode to edit mode; in edit mode it saves through
 * uploadMould when mc is null and through modifyMould otherwise. Every way out returns RESULT_OK
 * with the MODIFYED flag.
 */
package com.daldania.doctoranswer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.daldania.database.DatabaseManager;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.Mould;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.SharedPreferencesUtils;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.ToastUtils;
import com.daldania.doctoranswer.widght.PopDialog;

/**
 * 模板详情
 */
public class MouldDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * getEnterMode reads this extra with 0 as the default, so an intent without it opens in view
	 * mode.
	 */
	public static final String ENTER_MODE = "ENTER_MODE"; // 进入模式：0-查看模式
															// 1-编辑模式
	public static final String MODIFYED = "MODIFYED";

	private Button headLeftBtn; // 返回按钮
	private TextView headTV; // 标题
	private Button headRightBtn; // 右边按钮
	private LinearLayout editLayout;
	private LinearLayout textLayout;
	private TextView titleTV; // 查看模式标题
	private TextView contentTV; // 查看模式内容
	private EditText titleET; // 编辑模式标题
	private EditText contentET; // 编辑模式内容
	/**
	 * Static, so it holds one value for the class rather than one per instance. onClick, onKeyDown
	 * and changeMode all read it, and every successful save sets it back to 0.
	 */
	public static int MOULD_STATE = 0; // 0表示查看模版 1表示编辑或者添加
	/**
	 * A null value means a new template: changeMode leaves the fields as the layout defines them,
	 * and saving goes through uploadMould.
	 */
	private Mould.MouldContent mc; // 模板实体
	private ProgressDialog dialog;
	private Context context;
	/**
	 * Starts false and becomes true after any successful upload or edit; it is returned as the
	 * MODIFYED extra on every exit.
	 */
	private boolean isModify;
	private DatabaseManager dbManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mould_detail);
		context = this;
		init();
		headLeftBtn.setOnClickListener(this);
		headRightBtn.setOnClickListener(this);
	}

	private void init() {
		// init must run after setContentView, because it looks up every view and then getEnterMode
		// calls changeMode, which writes to those views.
		dialog = new ProgressDialog(context);
		dbManager = new DatabaseManager(context);
		editLayout = (LinearLayout) findViewById(R.id.edit_layout);
		textLayout = (LinearLayout) findViewById(R.id.text_layout);
		headLeftBtn = (Button) findViewById(R.id.headbar_left_btn);
		headTV = (TextView) findViewById(R.id.headbar_title);
		headRightBtn = (Button) findViewById(R.id.headbar_right_btn);
		titleET = (EditText) findViewById(R.id.title_edit);
		contentET = (EditText) findViewById(R.id.content_edit);
		titleTV = (TextView) findViewById(R.id.title_text);
		contentTV = (TextView) findViewById(R.id.content_text);
		getEnterMode();
	}

	/**
	 * 获取进入模式
	 */
	private void getEnterMode() {
		Intent intent = getIntent();
		MOULD_STATE = intent.getIntExtra(ENTER_MODE, 0);
		mc = (Mould.MouldContent) intent.getSerializableExtra("MOULD");
		changeMode();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headbar_left_btn:
			// In edit mode, leaving with both fields blank after trim finishes at once. If either
			// field holds text, a prompt is shown and PopDialog is given backListener, which sets
			// the same result and finishes.
			if (MOULD_STATE == 1) {
				if (StringUtil.isEmpty(titleET.getText().toString().trim())
						&& StringUtil.isEmpty(contentET.getText().toString()
								.trim())) {
					Intent intent = new Intent(MouldDetailActivity.this,
							MyMouldActivity.class);
					intent.putExtra(MODIFYED, isModify);
					setResult(RESULT_OK, intent);
					finish();
				} else
					PopDialog.showConfirmAlert(this, backListener,
							"是否放弃当前编辑内容?");
			} else {
				Intent intent = new Intent(MouldDetailActivity.this,
						MyMouldActivity.class);
				intent.putExtra(MODIFYED, isModify);
				setResult(RESULT_OK, intent);
				// Only this exit hides the soft keyboard before finishing; getCurrentFocus is
				// checked because there may be no focused view.
				if (getCurrentFocus() != null) {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				finish();
			}
			break;
		case R.id.headbar_right_btn:
			// From view mode the button only switches to edit mode, with mc's text already in the
			// edit fields; saving happens on the next press.
			if (MOULD_STATE == 0) {
				MOULD_STATE = 1;
				changeMode();
			} else {
				// mc decides the endpoint: when it is null a new template is added, and otherwise
				// the existing template is edited by its templateId.
				if (mc == null) {
					uploadMould();
				} else {
					modifyMould();
				}
			}
			break;
		}
	}

	/**
	 * 根据模式处理布局
	 */
	private void changeMode() {
		// mc's title and content are copied into both the read-only views and the editable views,
		// so switching modes shows the same text.
		if (mc != null) {
			titleTV.setText(mc.getTitle());
			contentTV.setText(mc.getContent());
			titleET.setText(mc.getTitle());
			contentET.setText(mc.getContent());
		}
		if (MOULD_STATE == 0) {
			textLayout.setVisibility(View.VISIBLE);
			editLayout.setVisibility(View.GONE);
			headTV.setText("模板详情");
			headRightBtn.setText("编辑");
		} else {
			textLayout.setVisibility(View.GONE);
			editLayout.setVisibility(View.VISIBLE);
			// The edit-mode title reads the same whether a template is being added or an existing
			// one is being edited.
			headTV.setText("添加模板");
			headRightBtn.setText("保存");
		}
	}

	/**
	 * 上传模板
	 */
	public void uploadMould() {

		// show is skipped if the dialog is already visible; the request is sent either way.
		if (dialog != null && !dialog.isShowing()) {
			dialog.setMessage("正在上传模板...");
			dialog.show();
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", CommonUtil.getUserId(context));
		params.addBodyParameter("content", contentET.getText().toString());
		params.addBodyParameter("title", titleET.getText().toString());
		params.addBodyParameter("token",
				CommonUtil.getUserToken(CommonUtil.getUserId(context)));
		HttpUtils httpUtils = new HttpUtils();
		httpUtils
				.send(HttpRequest.HttpMethod.POST, "https://api.example/DoctorApi/Doctor14/Doctor/addReplyTemplate",
						params, new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException exception, String message) {
								dialog.dismiss();
								ToastUtils.show(context, R.string.login_fail);

							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								dialog.dismiss();
								String data = response.result;
								// An empty body shows the retry toast. A non-empty body that
								// validateResult rejects gets no toast here beyond whatever
								// validateResult itself does.
								if (StringUtil.isEmpty(data))
									Toast.makeText(context, "保存失败,请重新保存",
											Toast.LENGTH_SHORT).show();
								else {
									if (ErrorUtil.validateResult(context, data)) {
										Gson gson = new Gson();

										Mould mould = gson.fromJson(data,
												Mould.class);

										// mc takes the first template the server returns; if the
										// list is empty, mc keeps its previous value, which is
										// null when adding.
										if (mould.getData().size() > 0)
											mc = mould.getData().get(0);

										dbManager.addMould(mc);

										Toast.makeText(context, "保存成功",
												Toast.LENGTH_SHORT).show();
										// Returns to view mode after the save, and changeMode then
										// redraws the read-only views from the server's copy in
										// mc.
										MOULD_STATE = 0;
										isModify = true;
										// The server's version string is stored under
										// MOULD_VERSION alongside the write to the local database.
										SharedPreferencesUtils
												.saveStringParam(
														context,
														"MOULD_VERSION",
														mould.getVersion());
										changeMode();
									}
								}
							}
						});
	}

	/**
	 * 修改模板
	 */
	private void modifyMould() {
		if (dialog != null && !dialog.isShowing()) {
			dialog.setMessage("修改模板，请稍后...");
			dialog.show();
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", CommonUtil.getUserId(context));
		params.addBodyParameter("content", contentET.getText().toString());
		params.addBodyParameter("title", titleET.getText().toString());
		// modifyMould is only reached when mc is non-null, so getTemplateId here always has an
		// object to read.
		params.addBodyParameter("templateId", mc.getTemplateId());
		params.addBodyParameter("token",
				CommonUtil.getUserToken(CommonUtil.getUserId(context)));
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://api.example/DoctorApi/Doctor14/Doctor/editReplyTemplate",
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String message) {
						dialog.dismiss();
						ToastUtils.show(context, R.string.login_fail);
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						dialog.dismiss();
						String data = response.result;
						if (StringUtil.isEmpty(data))
							Toast.makeText(context, "保存失败,请重新保存",
									Toast.LENGTH_SHORT).show();
						else {
							if (ErrorUtil.validateResult(context, data)) {
								Gson gson = new Gson();

								Mould mould = gson.fromJson(data, Mould.class);

								if (mould.getData().size() > 0)
									mc = mould.getData().get(0);
								// Follows the same steps as the upload path, but updates the
								// existing database row instead of adding a new one.
								dbManager.updateMould(mc);
								Toast.makeText(context, "修改成功",
										Toast.LENGTH_SHORT).show();
								SharedPreferencesUtils.saveStringParam(context,
										"MOULD_VERSION",
										mould.getVersion());
								isModify = true;
								MOULD_STATE = 0;
								changeMode();
							}
						}

					}
				});
	}

	/**
	 * The back key follows the same rules as the left head button, except that it does not hide
	 * the soft keyboard. handled stays false for the back key, and every other key is deferred to
	 * the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (MOULD_STATE == 1) {
				if (StringUtil.isEmpty(titleET.getText().toString().trim())
						&& StringUtil.isEmpty(contentET.getText().toString()
								.trim())) {
					Intent intent = new Intent(MouldDetailActivity.this,
							MyMouldActivity.class);
					intent.putExtra(MODIFYED, isModify);
					setResult(RESULT_OK, intent);
					finish();
				} else
					PopDialog.showConfirmAlert(this, backListener,
							"是否放弃当前编辑内容?");
			} else {
				Intent intent = new Intent(MouldDetailActivity.this,
						MyMouldActivity.class);
				intent.putExtra(MODIFYED, isModify);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * Both exit paths give this listener to the discard prompt; it returns the same RESULT_OK and
	 * MODIFYED result as a plain exit.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(MouldDetailActivity.this,
					MyMouldActivity.class);
			intent.putExtra(MODIFYED, isModify);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}

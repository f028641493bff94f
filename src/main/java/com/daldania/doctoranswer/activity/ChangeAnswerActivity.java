/*
 * Lets a doctor edit an answer: the screen opens filled with the text passed in, and on confirm it
 * posts the new content to the server. A successful, validated reply sets RESULT_OK and closes the
 * screen so the caller can react. Any failure keeps the screen open with an error toast.
 */
package com.daldania.doctoranswer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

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
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.ToastUtils;

public class ChangeAnswerActivity extends Activity implements View.OnClickListener {


	/**
	 * These are the keys of the intent extras read in onCreate; callers must put their values
	 * under these names.
	 */
	public static String ANSWER_CONTENT = "answerContent";
	public static String ANSWER_ID = "answerId";
	public static String QUESTION_ID = "questionId";
	private Context context;
	@ViewInject(R.id.answer_content)
	private EditText answerText;
	private String answerContent;
	private String answerId;
	private String questionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answerdialog);
		ViewUtils.inject(this);
		context = this;
		Intent intent = getIntent();
		if(intent != null) {
			answerContent = intent.getStringExtra(ANSWER_CONTENT);
			answerId = intent.getStringExtra(ANSWER_ID);
			questionId = intent.getStringExtra(QUESTION_ID);
			if(StringUtil.isNotEmpty(answerContent)) {
				// A null or empty extra leaves the box as the layout defines it.
				answerText.setText(answerContent);
			}
		}
	}

	@Override
	@OnClick({ R.id.cancle_btn, R.id.query_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle_btn:
			finish();
			break;
		case R.id.query_btn:
			answerContent = answerText.getText().toString();
			// Empty text does nothing and keeps the screen open. Text that StringUtil.isEnough
			// reports at the 300 limit is stopped with a toast before any request is sent.
			if(StringUtil.isNotEmpty(answerContent)) {
				if (StringUtil.isEnough(answerContent, 300)) {
					ToastUtils.show(context, "字数已达300上限");
					return;
				}
				requestSendAnswer();
			}
			break;
		default:
			break;
		}
	}

	private void requestSendAnswer() {
		String userId = CommonUtil.getUserId(context);
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		// The token is derived from the user id by CommonUtil, so both parameters come from the
		// same userId value.
		params.addBodyParameter("token", CommonUtil.getUserToken(userId));
		params.addBodyParameter("questionId", questionId);
		params.addBodyParameter("newContent", answerContent);
		// answerId is sent only when the caller supplied one; otherwise only questionId goes with
		// the new content.
		if (StringUtil.isNotEmpty(answerId)) {
			params.addBodyParameter("answerId", answerId);
		}
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://m.api.example/DoctorApi/Doctor14/Answer/updateAnswer",
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String message) {
						ToastUtils.show(context, R.string.reply_error);
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						String result = response.result;
						// A response can arrive and still be rejected by ErrorUtil.validateResult;
						// only a validated result reports success to the caller.
						if (ErrorUtil.validateResult(context, result)) {
							ToastUtils.show(context, R.string.reply_success);
							ChangeAnswerActivity.this.setResult(RESULT_OK);
							ChangeAnswerActivity.this.finish();
						}else {
							ToastUtils.show(context, R.string.reply_error);
						}
					}
				});
	}

}

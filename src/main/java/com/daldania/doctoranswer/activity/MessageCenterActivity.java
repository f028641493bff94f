/*
 * Loads the signed-in doctor's message list from the server and shows it in a list, with separate
 * loading, empty and failure states. requestNewsList posts the user id and its token. The callback
 * either hands the parsed NewsBean to showList or reports an empty or failed result. Every
 * visibility change goes through the handler's four message codes, so the screen state is switched
 * in one place. The reload button calls requestNewsList again, which restarts from the loading
 * state.
 */
package com.daldania.doctoranswer.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.daldania.doctoranswer.adapter.NewsAdapter;
import com.daldania.doctoranswer.domain.NewsBean;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.JsonUtil;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.ToastUtils;
import com.daldania.doctoranswer.widght.HeadBar;

/**
 * 消息通知中心
 */
public class MessageCenterActivity extends Activity implements View.OnClickListener {

	/**
	 * These four codes are the msg.what values the handler switches on, and each one maps to one
	 * visible state of the screen.
	 */
	private final int REQUEST_LOADING = 0;
	private final int REQUEST_SUCCESS = 1;
	private final int REQUEST_DATA_EMPTY = 2;
	private final int REQUEST_FAIL = 3;
	@ViewInject(R.id.news_list)
	private ListView newsListView;
	@ViewInject(R.id.progress_loading)
	private LinearLayout progressBar;
	@ViewInject(R.id.progress_linely)
	private LinearLayout progressLayout;
	@ViewInject(R.id.warn)
	private TextView noData;
	@ViewInject(R.id.refresh)
	private Button reloadBtn;
	@ViewInject(R.id.news_headbar)
	private HeadBar mHeadBar;
	@ViewInject(R.id.progress_refresh)
	private LinearLayout warmLayout;
	private NewsAdapter adapter;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_center);
		// ViewUtils.inject must run after setContentView, so that the @ViewInject fields and the
		// @OnClick binding find their views in the inflated layout.
		ViewUtils.inject(this);
		context = this;
		mHeadBar.setTitleTvString("消息中心");
		requestNewsList();
	}

	private void requestNewsList() {
		// Posted first so the spinner shows and any earlier list or reload panel is hidden before
		// the request goes out.
		handler.sendEmptyMessage(REQUEST_LOADING);
		RequestParams param = new RequestParams();
		String userId = CommonUtil.getUserId(this);
		param.addBodyParameter("token", CommonUtil.getUserToken(userId));
		param.addBodyParameter("userId", userId);

		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST,
				"https://api.example/DoctorApi/Doctor14/Doctor/getDoctorMessage",
				param,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String message) {
						ToastUtils.show(context, R.string.load_error);
						handler.sendEmptyMessage(REQUEST_FAIL);
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						String news = response.result;
						try {
							// Any path that reaches neither return below falls through to the
							// failure toast and REQUEST_FAIL. That covers a result rejected by
							// validateResult, an empty "data" field, the literal "[]", and an
							// exception thrown while parsing.
							if (ErrorUtil.validateResult(
									MessageCenterActivity.this, news)) {
								String data = (String) JsonUtil.getField(news,
										"data", 0);
								if (StringUtil.isNotEmpty(data)) {
									// An empty JSON array is treated as a failure, not as an empty
									// list; only a parsed object whose message list is empty gives
									// REQUEST_DATA_EMPTY.
									if (!data.equals("[]")) {

										Gson gson = new Gson();
										NewsBean info = gson.fromJson(data,
												NewsBean.class);
										if (info.getMessageList().isEmpty()) {
											handler.sendEmptyMessage(REQUEST_DATA_EMPTY);
											return;
										}
										// The adapter is set before REQUEST_SUCCESS makes the list
										// visible, so the list never appears without data.
										showList(info);
										handler.sendEmptyMessage(REQUEST_SUCCESS);
										return;
									}
								}
							}
						} catch (Exception e) {
						}
						ToastUtils.show(context, R.string.load_error);
						handler.sendEmptyMessage(REQUEST_FAIL);
					}
				});

	}

	private void showList(NewsBean info) {
		// A new adapter is built on every successful load and replaces the previous one rather
		// than updating it.
		adapter = new NewsAdapter(context, info.getMessageList(),
				info.getMaxTime());
		newsListView.setAdapter(adapter);
	}

	@OnClick({ R.id.refresh })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh:
			requestNewsList();
			break;

		default:
			break;
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_LOADING:
				progressBar.setVisibility(View.VISIBLE);
				newsListView.setVisibility(View.GONE);
				warmLayout.setVisibility(View.GONE);
				break;
			case REQUEST_SUCCESS:
				newsListView.setVisibility(View.VISIBLE);
				// This state hides progressLayout, the whole container, where the other states
				// toggle progressBar and warmLayout.
				progressLayout.setVisibility(View.GONE);
				break;
			case REQUEST_DATA_EMPTY:
				// The empty state shows the text and hides the reload button; the failure state
				// below does the reverse inside the same warmLayout panel.
				progressBar.setVisibility(View.GONE);
				newsListView.setVisibility(View.GONE);
				warmLayout.setVisibility(View.VISIBLE);
				noData.setText("您没有收到任何消息");
				noData.setVisibility(View.VISIBLE);
				reloadBtn.setVisibility(View.GONE);
				break;
			case REQUEST_FAIL:
				progressBar.setVisibility(View.GONE);
				newsListView.setVisibility(View.GONE);
				warmLayout.setVisibility(View.VISIBLE);
				noData.setVisibility(View.GONE);
				reloadBtn.setVisibility(View.VISIBLE);
				break;
			}
		};
	};

}

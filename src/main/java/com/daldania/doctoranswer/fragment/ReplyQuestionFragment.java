/*
 * Shows a paged list of questions fetched by POST, ten per page, in a pull-to-refresh list, and
 * opens a detail screen when a row is tapped. initData builds the adapter and starts the first
 * load. onRefresh and onLoadMore both go through getReplyQuestion, which uses the refresh flag to
 * decide whether to restart at page 1 and replace the list or to append the next page. The host
 * activity must implement all three listener interfaces, because onAttach casts it to each one.
 * The host is told when a refresh starts and when every request ends, receives the list after each
 * successful page, and gets a count from the response.
 */
package com.daldania.doctoranswer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import com.daldania.doctoranswer.activity.QuestionDetailActivity;
import com.daldania.doctoranswer.adapter.ReplyQuestionAdapter;
import com.daldania.doctoranswer.domain.ReplyQuestion;
import com.daldania.doctoranswer.domain.ReplyQuestion.Data.ReplyQuestionContent;
import com.daldania.doctoranswer.impl.NewQuestionNotifyCountListener;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.Constants;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.FormatUtil;
import com.daldania.doctoranswer.util.MyLog;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.ToastUtils;
import com.daldania.doctoranswer.util.ToolsUtils;
import com.daldania.doctoranswer.widght.RefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyQuestionFragment extends Fragment implements
		RefreshListView.IXListViewListener, AdapterView.OnItemClickListener {

	/**
	 * Starts at 1 and goes up by one after each parsed page, so it always names the next page to
	 * ask for; a refresh resets it to 1.
	 */
	private int currentPage = 1; // 当前页数
	private int totalPage;// 共页数
	/**
	 * Set true by onRefresh and cleared after a successful refresh load, so later loads append
	 * instead of replacing.
	 */
	private boolean refresh = true; // 判断是刷新还是加载更多
	private List<ReplyQuestionContent> list;
	private ReplyQuestionAdapter questionAdapter;
	private String userId; // 用户id
	private static final String TAG = "ReplyQuestionFragment";
	@ViewInject(R.id.refresh_listview)
	private RefreshListView listView;
	private Context context;
	private LoadFinishListener loadListener; // 进度框监听
	private RepleyQueListener queListener;
	private NewQuestionNotifyCountListener mNewQuestionNotifyCountListener;
	@ViewInject(R.id.depart_layout)
	private RelativeLayout selectorTv;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each cast throws ClassCastException if the activity lacks that interface, so the host
		// must implement all three.
		queListener = (RepleyQueListener) activity;
		loadListener = (LoadFinishListener) activity;
		mNewQuestionNotifyCountListener = (NewQuestionNotifyCountListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is kept for the adapter, toasts and the stored refresh time,
		// rather than the activity itself.
		context = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.new_question_fragment, null);
		ViewUtils.inject(this, v);
		initData();
		return v;
	}

	@Override
	public void onRefresh() {
		refresh = true;
		getReplyQuestion();
		// The last refresh time is read under the key "REPLY_QUESTION", which onSuccess rewrites
		// after every non-empty response.
		listView.startRefresh(ToolsUtils.getLastFreshTime(context,
				"REPLY_QUESTION"));
	}

	@Override
	public void onLoadMore() {
		// After the last page, currentPage is past totalPage; for example, with totalPage 3, three
		// successful loads leave currentPage at 4, so no request is sent.
		if (currentPage > totalPage) {
			listView.stopRefresh();
			listView.loadAll();
		} else {
			getReplyQuestion();
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The shared new_question_fragment layout has a department selector, which this list does
		// not use.
		selectorTv.setVisibility(View.GONE);
		userId = CommonUtil.getUserId(context);
		list = new ArrayList<ReplyQuestionContent>();
		questionAdapter = new ReplyQuestionAdapter(list, context);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setAdapter(questionAdapter);
		listView.setOnItemClickListener(this);
		getReplyQuestion();
	}

	/**
	 * 获取回复问题列表
	 */
	private void getReplyQuestion() {
		// With no network only a toast is shown; the request below still goes ahead.
		if(!Constants.networkState){
			ToastUtils.show(context, R.string.no_net);
		}
		// Nothing is sent unless listView.state is 0; a refresh sets it to 1 before sending.
		if (listView.state == 0) {
			if (refresh) {
				currentPage = 1;
				// totalPage is reset to 1 so onLoadMore cannot act on a count from a previous
				// round before the new response replaces it.
				totalPage = 1;
				listView.state = 1;
				// Only a refresh reports the start of loading; both callbacks report the end with
				// hasLoaded(true).
				loadListener.hasLoaded(false);
			}
			RequestParams params = new RequestParams();
			params.addBodyParameter("userId", userId);
			MyLog.i(TAG, "userId:" + userId);
			params.addBodyParameter("token", CommonUtil.getUserToken(userId));
			params.addBodyParameter("pageId", String.valueOf(currentPage));
			params.addBodyParameter("pagesize", "10");
			// The connection timeout is 10000 milliseconds.
			HttpUtils http = new HttpUtils(10000);
			http.send(
					HttpRequest.HttpMethod.POST,
					"https://m.service.example/DoctorApi/Doctor14/Question/askMeList",
					params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException exception,
								String msg) {
							loadListener.hasLoaded(true);
							getNonQuestion();
						}

						@Override
						public void onSuccess(ResponseInfo<String> info) {
							loadListener.hasLoaded(true);
							listView.stopRefresh();
							String result = info.result;
							MyLog.i(TAG, "result:" + result);
							if (StringUtil.isEmpty(result)) {
								getNonQuestion();
							} else {
								// Whitespace is stripped before parsing, and the refresh time is
								// saved only for non-empty bodies.
								result = FormatUtil.replaceBlank(result);
								ToolsUtils.savaTime(context,
										"REPLY_QUESTION",
										ToolsUtils.getCurrentTime());
								try {
									JSONObject jb = new JSONObject(result);
									String message = jb.getString("result");
									// A "result" other than the string "1000" goes to ErrorUtil
									// and stops here; a missing field throws JSONException and is
									// handled the same way.
									if (!message.equals("1000")) {
										ErrorUtil
												.validateResult(context, result);
										getNonQuestion();
										return;
									}
								} catch (JSONException e) {
									e.printStackTrace();
									getNonQuestion();
									return;
								}
								MyLog.i(TAG, "result:" + result);
								Gson gson = new GsonBuilder().serializeNulls()
										.create();
								ReplyQuestion questions = gson.fromJson(result,
										ReplyQuestion.class);
								if (refresh) {
									// Removing the list from itself empties it; this happens only
									// after the body has parsed, so a bad response leaves the old
									// rows in place.
									list.removeAll(list);
								}
								// The page count arrives as a string; a non-numeric value throws
								// NumberFormatException.
								totalPage = Integer.valueOf(questions
										.getTotalPage());
								for (int i = 0; i < questions.getData()
										.getQuestionList().size(); i++) {
									list.add(questions.getData()
											.getQuestionList().get(i));
								}
								questionAdapter.notifyDataSetChanged();
								listView.stopRefresh();
								// Example: a refresh that reports totalPage 1 leaves currentPage
								// at 2, and 1 < 2 marks the list as fully loaded.
								currentPage++;
								if (totalPage < currentPage) {
									listView.loadAll();
								}
								if (list.size() == 0) {
									getNonQuestion();
								}
								// The listener gets the live list instance and whether this load
								// replaced it.
								queListener.hasQueRepley(list, refresh);
								mNewQuestionNotifyCountListener.notityCount(1, questions.getCount());
								if (refresh) {
									// Later load-more calls now append instead of clearing.
									refresh = false;
								}
							}
						}
					});
		}
	}

	/**
	 * 无数据
	 */
	private void getNonQuestion() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.loadNonMyquestion();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is skipped and data rows are offset by one; for example, position 3 opens
		// list entry 2.
		if (position != 0) {
			Intent intent = new Intent(getActivity(), QuestionDetailActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("id", list.get(position - 1).getId());
			intent.putExtra("answer_id", list.get(position - 1).getAnswerId());
			// Request code 100 is matched in onActivityResult.
			startActivityForResult(intent, 100);
		}
	}

	/**
	 * 进度框监听
	 *
	 */
	public interface LoadFinishListener {
		/**
		 * Called with false when a refresh starts and with true when any request finishes, whether
		 * it succeeded or failed.
		 */
		public void hasLoaded(boolean loaded);
	}

	/**
	 * 回复问题列表监听
	 *
	 */
	public interface RepleyQueListener {
		/**
		 * refresh is true when the list was just replaced and false when a page was appended.
		 */
		public void hasQueRepley(List<ReplyQuestionContent> list,
                                 boolean refresh);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so that analytics time this page while it is visible.
		MobclickAgent.onPageStart("ReplyFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ReplyFragment");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				// The refresh flag comes from the detail screen's result and defaults to false
				// when the extra is absent.
				refresh = data.getBooleanExtra(NewQuestionFragment.REFRESH,
						false);
				listView.startRefresh(ToolsUtils.getLastFreshTime(context,
						"REPLY_QUESTION"));
			}
		}
	}
}

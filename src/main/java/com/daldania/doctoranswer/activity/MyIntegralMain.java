/*
 * Lists a doctor's point records in a pull-to-refresh list, fetched from the server page by page.
 * initData builds the adapter over one shared ArrayList and fetches the first page. onRefresh and
 * onLoadMore both go through getData, which uses the refresh flag to decide whether to replace the
 * list or append to it. curpage and totalPage track paging across calls. The head bar's extra
 * button opens MyIntegralActivity for the summary view.
 */
package com.daldania.doctoranswer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.daldania.doctoranswer.DoctorAnswerApplication;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.adapter.MyIntegralAdapter;
import com.daldania.doctoranswer.domain.MyIntegralItem;
import com.daldania.doctoranswer.domain.MyIntegralOne;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.FormatUtil;
import com.daldania.doctoranswer.util.MyLog;
import com.daldania.doctoranswer.util.ToolsUtils;
import com.daldania.doctoranswer.widght.HeadBar;
import com.daldania.doctoranswer.widght.RefreshListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的积分页
 */
public class MyIntegralMain extends Activity implements
		RefreshListView.IXListViewListener {
	private Context mContext;// 上下文
	/**
	 * Sent as pageSize with every request.
	 */
	private final int PAGE_SIZE = 15;
	private RefreshListView listView;// 列表
	/**
	 * curpage is the next page to request; totalPage comes from the last parsed reply.
	 */
	private int curpage = 1, totalPage = 1;
	/**
	 * True while the next successful reply must replace the list rather than append to it. It
	 * starts true, so the first load acts as a refresh.
	 */
	private boolean refresh = true;
	private ArrayList<MyIntegralItem> list;
	private MyIntegralAdapter questionAdapter;// 积分列表适配器
	private DoctorAnswerApplication app;// app全局的
	private LinearLayout progressMainly, progressLoadLy, progressFalseLy;// 进度,加载，失败
	private HeadBar mHeadBar;// 头布局
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_integral_main);
		mContext = this;// 上下文
		app = (DoctorAnswerApplication) getApplication();// app全局的
		findView();
		initData();
	}

	/**
	 * findViewById
	 */
	private void findView() {
		mHeadBar = (HeadBar) findViewById(R.id.my_integral_headbar);// 导航头
		mHeadBar.setTitleTvString(R.string.myintegral_title);// 导航头标题名称
		mHeadBar.setOtherBtnText(R.string.integral_summary, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, MyIntegralActivity.class));
			}
		});
		progressMainly = (LinearLayout) findViewById(R.id.progress_linely);// 进度
		progressLoadLy = (LinearLayout) findViewById(R.id.progress_loading);// 加载中
		progressFalseLy = (LinearLayout) findViewById(R.id.progress_refresh);// 刷新
		listView = (RefreshListView) findViewById(R.id.xListView_my_integral);// 刷新列表
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		setProgressLy(1);
		list = new ArrayList<MyIntegralItem>();
		questionAdapter = new MyIntegralAdapter(mContext, list);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		// The last refresh time is stored under the key MY_INTEGRAL, which onSuccess updates after
		// each accepted reply.
		listView.setRefreshTime(ToolsUtils.getLastFreshTime(mContext, "MY_INTEGRAL"));
		listView.setAdapter(questionAdapter);
		getData();
	}

	/**
	 * 请求数据
	 */
	private void getData() {
		// 列表空闲时才发起请求
		if (listView.state == 0) {
			// A refresh restarts paging at page 1. When the list is not idle, the whole method
			// does nothing and no request is sent.
			if (refresh) {
				curpage = 1;
				totalPage = 1;
			}
			String userId = CommonUtil.getUserId(mContext);
			RequestParams params = new RequestParams();
			params.addBodyParameter("userId", userId);
			params.addBodyParameter("token", CommonUtil.getUserToken(userId));
			params.addBodyParameter("curPage", "" + curpage);
			params.addBodyParameter("pageSize", "" + PAGE_SIZE);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, "https://m.pharmacy.example/DoctorApi/Doctor14/Doctor/myCredit", params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception, String message) {
							setProgressLy(2);
							listView.stopRefresh();
							MyLog.i(message);
						}

						@Override
						public void onSuccess(ResponseInfo<String> info) {
							// The overlay is hidden before the reply is checked; a rejected or
							// unparsable reply brings the failure layout back below.
							setProgressLy(3);
							listView.stopRefresh();
							String result = info.result;
							MyLog.i(result);
							 try {
								JSONObject jo = new JSONObject(result);

								// Success needs result 1000 and a data key. getJSONArray throws
								// JSONException when data is not an array, which lands in the
								// catch and the failure layout.
								if (result != null
										&& jo.getInt("result") == 1000
										&& jo.has("data")   // 判断是否有data这个标签
										&& !jo.getJSONArray("data").toString().equals("{}")) {
									result = FormatUtil.replaceBlank(result);
									ToolsUtils.savaTime(mContext, "MY_INTEGRAL", ToolsUtils.getCurrentTime());
									Gson gson = new Gson();
									// Gson maps the whole reply, with blanks removed by
									// FormatUtil, into MyIntegralOne, which supplies both the page
									// items and totalPage.
									MyIntegralOne questions = gson.fromJson(result, MyIntegralOne.class);
									if (refresh) {
										// Clears the shared list in place, so the adapter, which
										// holds the same list, sees the replacement.
										list.removeAll(list);
									}
									totalPage = questions.getTotalPage();  // 获取总页数
									for (int i = 0; i < questions.getData().size(); i++) {
										list.add(questions.getData().get(i));
									}
									questionAdapter.notifyDataSetChanged();
									listView.setVisibility(View.VISIBLE);  // 刷新列表显示
									listView.stopRefresh();   // 停止刷新
									// curpage advances only after a page has been added. With
									// totalPage 2, after page 1 curpage is 2 and loading stays on.
									// After page 2 curpage is 3, which exceeds totalPage, so the
									// list is marked fully loaded and pull-to-load is turned off.
									curpage++;
									if (refresh) {  //判定是下拉刷新还是加载更多
										refresh = false;
									}
									if (totalPage < curpage) {  // 当总页数小于当前页时，停止加载更多
										listView.loadAll();
										listView.setPullLoadEnable(false);
									}
								} else {
									setProgressLy(2);
								}
							} catch (JSONException e) {
								e.printStackTrace();
                                 setProgressLy(2);
							}

						}
					});

		}
	}


	private void setProgressLy(int type) {
		if (type == 1) {
			progressMainly.setVisibility(View.VISIBLE);
			progressLoadLy.setVisibility(View.VISIBLE);
			progressFalseLy.setVisibility(View.GONE);
		} else if (type == 2) {
			progressMainly.setVisibility(View.VISIBLE);
			progressLoadLy.setVisibility(View.GONE);
			progressFalseLy.setVisibility(View.VISIBLE);
		} else {
			progressMainly.setVisibility(View.GONE);

		}
	}

	@Override
	public void onRefresh() {// 刷新
		// Set before getData so paging resets to page 1 and the reply replaces the list.
		refresh = true;
		getData();
		listView.startRefresh(ToolsUtils.getLastFreshTime(this, "MY_INTEGRAL"));

	}

	@Override
	public void onLoadMore() {//加载更多
		// Once every page has been fetched, this only ends the loading state and marks the list
		// complete, without sending a request.
		if (curpage > totalPage) {
			listView.stopRefresh();
			listView.loadAll();
		} else
			getData();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause so the Umeng analytics agent records this page's session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


}

/*
 * Lists the questions this doctor answered for request type 2, ten per page, using the same layout
 * and view ids as the left list. initView binds the adapter to list and starts the first load.
 * Each successful reply replaces list while refresh is true and appends to it otherwise. It then
 * moves curpage forward and turns off load-more once curpage passes totalPage. Pull down
 * (onRefresh) and pull up (onLoadMore) both go through getData, which sends only while the list
 * view's state is 0. setProgressLy switches the overlay, and the last good load time is kept under
 * "LAST_MONTH".
 */
package com.daldania.doctoranswer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.daldania.doctoranswer.activity.QuestionDetailActivity;
import com.daldania.doctoranswer.adapter.MyQuestionAdapter;
import com.daldania.doctoranswer.domain.MyQuestionItem;
import com.daldania.doctoranswer.domain.MyQuestionOne;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.FormatUtil;
import com.daldania.doctoranswer.util.MyLog;
import com.daldania.doctoranswer.util.ToolsUtils;
import com.daldania.doctoranswer.widght.RefreshListView;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyRightQuestionFragment extends Fragment implements RefreshListView.IXListViewListener, AdapterView.OnItemClickListener{
	private Context mContext;
	private LinearLayout progressMainly;
	private LinearLayout progressLoadLy, progressFalseLy;
	private RefreshListView listView;
	private ArrayList<MyQuestionItem> list;
	private MyQuestionAdapter questionAdapter;
	private final int PAGE_SIZE = 10;
	/**
	 * Next page to request, counted from 1, moved forward only by a successful reply, so a failed
	 * page is asked for again.
	 */
	private int curpage = 1;
	/**
	 * Page count reported by the last reply, 1 before any reply.
	 */
	private int totalPage = 1;
	/**
	 * While true, requests restart at page 1 and the reply replaces the rows. Only a successful
	 * page clears it, so a failed refresh starts over at page 1.
	 */
	private boolean refresh = true;
	private DoctorAnswerApplication app;
	
	public MyRightQuestionFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		app = (DoctorAnswerApplication) getActivity().getApplication();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Same layout and ids as the left list, so both fragments share one screen design.
		View v = inflater.inflate(R.layout.my_question_left, null);
		progressMainly = (LinearLayout) v.findViewById(R.id.progress_linely);
		progressLoadLy = (LinearLayout) v.findViewById(R.id.progress_loading);
		progressFalseLy = (LinearLayout) v.findViewById(R.id.progress_refresh);
		listView = (RefreshListView)v.findViewById(R.id.xListView_myquestion_left);
		initView();
		return v;
	}
	
	private void initView() {
		// The loading overlay is visible until the first reply comes back.
		setProgressLy(1);
		list = new ArrayList<MyQuestionItem>();
		questionAdapter = new MyQuestionAdapter(mContext, list);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		// Refresh time shown is the one saved under "LAST_MONTH" after the last successful page.
		listView.setRefreshTime(ToolsUtils.getLastFreshTime(getActivity(), "LAST_MONTH"));
		listView.setAdapter(questionAdapter);
		listView.setOnItemClickListener(this);
		
		getData();
	}

	private void getData() {
		// 仅在列表处于空闲状态时请求
		if(listView.state == 0) {
			// When state is not 0 the whole call is skipped and neither page counter changes.
			if(refresh) {
				curpage = 1;
				totalPage = 1;
			}
			String userId = CommonUtil.getUserId(mContext);
			RequestParams params = new RequestParams();
			params.addBodyParameter("userId", userId);
			params.addBodyParameter("token", CommonUtil.getUserToken(userId));
			params.addBodyParameter("pageId", String.valueOf(curpage));
			params.addBodyParameter("pageSize", String.valueOf(PAGE_SIZE));
			params.addBodyParameter("type", "2"); // 月查询的type=2
			HttpUtils http = new HttpUtils();
			// Sets UTF-8 as the charset xUtils uses to turn the reply into text.
			http.configResponseTextCharset("UTF-8");
			http.send(HttpRequest.HttpMethod.POST, "https://api.pharmacy.example/DoctorApi/Doctor14/Doctor/myAnswerList", params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException exception, String message) {
					// A failed request leaves curpage and the rows as they were and shows the
					// retry overlay.
					setProgressLy(2);
					listView.stopRefresh();
					MyLog.i("right--------" + message);
				}

				@Override
				public void onSuccess(ResponseInfo<String> info) {
					// Hidden first, then shown again as failed on every path below that misses the
					// return.
					setProgressLy(3);
					listView.stopRefresh();
					String result = info.result;
					MyLog.i("right--------"+result);
					try {
						JSONObject jo = new JSONObject(result);
						// A page counts only when result is "1000" and data is a non-empty object,
						// and everything else ends at the failed overlay.
						if (result != null && jo.getString("result").equals("1000")&& jo.has("data")) {
							if (!jo.getJSONObject("data").toString().equals("{}")){
								// The whole reply goes to Gson, so MyQuestionOne mirrors the
								// top-level JSON that holds totalPage.
								result = FormatUtil.replaceBlank(result);
								ToolsUtils.savaTime(mContext, "LAST_MONTH", ToolsUtils.getCurrentTime());
								Gson gson = new Gson();
								MyQuestionOne questions = gson.fromJson(result,MyQuestionOne.class);
								if(refresh) {
									// Rows are cleared only after a new first page has parsed, so
									// a failed refresh keeps the old ones.
									list.removeAll(list);
								}
								// A non-numeric totalPage throws, and the catch shows the failed
								// overlay.
								totalPage = Integer.valueOf(questions.getTotalPage());
								MyLog.i("myness", "---right"+ totalPage);
								for (int i = 0; i < questions.getData().getQuestionList().size(); i++) {
									list.add(questions.getData().getQuestionList().get(i));
								}

								questionAdapter.notifyDataSetChanged();
								listView.setVisibility(View.VISIBLE);
								listView.stopRefresh();
								// With totalPage 2, the second page moves curpage to 3, and 2 < 3
								// marks the list fully loaded and disables pull-up.
								curpage += 1;
								if(refresh) {
									refresh = false;
								}
								if(totalPage < curpage) {
									listView.loadAll();
									listView.setPullLoadEnable(false);
								}
								return;
							}
						}
						// Reached when result is not "1000", data is missing, or data is empty.
						setProgressLy(2);
					} catch (Exception e) {
						e.printStackTrace();
						setProgressLy(2);
					}
				}
				});
		}
	}

	/**
	 * Values other than 1 and 2 hide the overlay entirely.
	 */
	private void setProgressLy(int type) {
		if (type == 1) { // 加载
			progressMainly.setVisibility(View.VISIBLE);
			progressLoadLy.setVisibility(View.VISIBLE);
			progressFalseLy.setVisibility(View.GONE);
		} else if (type == 2) { // 刷新失败
			progressMainly.setVisibility(View.VISIBLE);
			progressLoadLy.setVisibility(View.GONE);
			progressFalseLy.setVisibility(View.VISIBLE);
		} else { // 刷新成功
			progressMainly.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		refresh = true;
		// Pull-up was turned off after the last page, so a refresh turns it back on.
		listView.setPullLoadEnable(true);
		getData();
		// getData's state check sees the list as it was before startRefresh.
		listView.startRefresh(ToolsUtils.getLastFreshTime(getActivity(), "LAST_MONTH"));
	}

	@Override
	public void onLoadMore() {
		// Once past the last page no request goes out, and the footer just reports all loaded.
		if(curpage > totalPage){
			listView.stopRefresh();
			listView.loadAll();
		}else{
			getData();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row positions are one ahead of list indexes, so position 0 is ignored and position 2
		// opens list.get(1).
		if(position == 0) return;
		Intent intent = new Intent(getActivity(), QuestionDetailActivity.class);
		intent.putExtra("type", 2);
		intent.putExtra("id", String.valueOf(list.get(position-1).getId()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyRightQuestionFragment");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyRightQuestionFragment");
	}
}

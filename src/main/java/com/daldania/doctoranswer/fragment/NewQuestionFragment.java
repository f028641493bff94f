/*
 * Shows a paged, pull-to-refresh list of new questions, filtered by a department picked from a
 * grid, and lets the user open, ignore or remove questions. Every load goes through
 * getNewQuestion, which posts userId, token, department id and page number, then merges the parsed
 * NewQuestion into mList. The shared fields refresh, currentPage and totalPage decide whether a
 * load replaces the list or extends it. The department grid and the list share one screen area, so
 * the handlers always toggle their visibility in pairs. The server's question count is kept in
 * count, lowered on each local removal, and pushed to the host activity through
 * NewQuestionNotifyCountListener.
 */
package com.daldania.doctoranswer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.activity.NewQuestionActivity;
import com.daldania.doctoranswer.activity.QuestionDetailActivity;
import com.daldania.doctoranswer.adapter.DepartmentAdapter;
import com.daldania.doctoranswer.adapter.NewQuestionAdapter;
import com.daldania.doctoranswer.common.IgnoreQuestionRequest;
import com.daldania.doctoranswer.domain.DepartmentsUtils;
import com.daldania.doctoranswer.domain.NewQuestion;
import com.daldania.doctoranswer.domain.NewQuestion.Data.QuestionContent;
import com.daldania.doctoranswer.impl.NewQuestionNotifyCountListener;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.Constants;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.FormatUtil;
import com.daldania.doctoranswer.util.MyLog;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.ToastUtils;
import com.daldania.doctoranswer.util.ToolsUtils;
import com.daldania.doctoranswer.widght.PopDialog;
import com.daldania.doctoranswer.widght.RefreshListView;
import com.daldania.doctoranswer.widght.TipProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewQuestionFragment extends Fragment implements
		RefreshListView.IXListViewListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
		View.OnClickListener,AdapterView.OnItemLongClickListener {
	private static final String TAG = "";
	/** 是否删除了一个问题的标识 */
	public static String REFRESH = "REFRESH";
	/** 需要删除的问题的Id */
	public static String INTENT_QUESTION_ID = "questionid";

	/** 总页数 */
	private int totalPage;

	/** 当前页码 */
	private int currentPage = 1;
	/**
	 * When true, the next getNewQuestion restarts paging and clears mList once a valid response
	 * arrives. onRefresh and the detail result set it; the first non-empty page clears it, and so
	 * does opening the grid.
	 */
	private boolean refresh = true;
	@ViewInject(R.id.refresh_listview)
	private RefreshListView listView;

	@ViewInject(R.id.depart_layout)
	private RelativeLayout departLayout;

	private GridView gv;
	/**
	 * Read by the same index as departIcon in initData, so both arrays must keep the same length
	 * (15) and order.
	 */
	private String[] departName = { "全部科室", "擅长科室", "内科", "外科", "妇产科",
			"儿科", "男科", "皮肤病科", "五官科", "肿瘤科", "精神心理", "传染病", "中医科", "不孕不育",
			"整形美容" };
	private int[] departIcon = { R.drawable.ks_all, R.drawable.ks_sc,
			R.drawable.icon_ks_nk, R.drawable.icon_ks_wk,
			R.drawable.icon_ks_fck, R.drawable.icon_ks_ek,
			R.drawable.icon_ks_nk, R.drawable.icon_ks_pfk,
			R.drawable.icon_ks_wg, R.drawable.icon_ks_zlk,
			R.drawable.icon_ks_jsk, R.drawable.icon_ks_clk,
			R.drawable.icon_ks_zy, R.drawable.icon_ks_byby,
			R.drawable.icon_ks_zx };
	private DepartmentAdapter departAdapter;
	private List<DepartmentsUtils> departList;

	/** 选择的科室ID */
	private String selectorDepartId = "good";
	private NewQuestionAdapter questionAdapter;
	private List<QuestionContent> mList;
	private Context context;

	private String userId;
	
	@ViewInject(R.id.refresh_text)
	private TextView refreshText;
	
	@ViewInject(R.id.selector_tv)
	private TextView selectorTV;
	private NewQuestionNotifyCountListener mNewQuestionNotifyCountListener;
	/**
	 * Question total from the last successful page, decremented locally on every ignore or removal
	 * so the host can update without a reload.
	 */
	private int count;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here because onCreateView builds the progress dialog and runs initData with it,
		// and onCreate always runs before onCreateView.
		context = getActivity();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement NewQuestionNotifyCountListener; any other host makes
		// this cast throw ClassCastException.
		mNewQuestionNotifyCountListener = (NewQuestionNotifyCountListener) activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.new_question_fragment, null);
		// Fills the @ViewInject fields and binds the @OnClick handler before initData touches
		// listView, refreshText and selectorTV.
		ViewUtils.inject(this, v);
		gv = (GridView) v.findViewById(R.id.depart_gv);
		departLayout = (RelativeLayout) v.findViewById(R.id.depart_layout);

		mTipProgressDialog = new TipProgressDialog(context);
		initData();
		return v;
	}

	@Override
	public void onRefresh() {
		refresh=true;
		getNewQuestion();
	}

	@Override
	public void onLoadMore() {
		// Example with totalPage 2: once pages 1 and 2 have loaded, currentPage is 3, so this
		// branch only marks the list as fully loaded instead of requesting page 3.
		if (currentPage > totalPage) {
			listView.stopRefresh();
			listView.loadAll();
		} else {
			getNewQuestion();
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		userId = CommonUtil.getUserId(context);
		departLayout.setVisibility(View.VISIBLE);
		departLayout.setOnClickListener(this);

		departList = new ArrayList<DepartmentsUtils>();
		// The first two names get the fixed ids "all" and "good"; every other id comes from
		// ToolsUtils.getSectionID by the department name.
		for (int i = 0; i < departName.length; i++) {
			DepartmentsUtils depart = new DepartmentsUtils();
			depart.setIconId(departIcon[i]);
			depart.setDepartName(departName[i]);
			if(departName[i].equals("全部科室")){
				depart.setDepartId("all");
			}else if(departName[i].equals("擅长科室")){
				depart.setDepartId("good");
			}else{
				depart.setDepartId(ToolsUtils.getSectionID(departName[i])+"");
			}
			departList.add(depart);
		}
		// Appends a blank entry after the 15 departments, so the grid adapter holds 16 items.
		departList.add(new DepartmentsUtils());
		departAdapter = new DepartmentAdapter(context, departList);
		gv.setAdapter(departAdapter);
		gv.setOnItemClickListener(GVItemListener);

		mList = new ArrayList<QuestionContent>();
		questionAdapter = new NewQuestionAdapter(mList, context,true);
		// Runs after a question is ignored: drops it from the list, swaps to refreshText when
		// nothing is left, and lowers the count reported to the host.
		questionAdapter.setOnIgnoreQuestionRequestListener(new IgnoreQuestionRequest.IgnoreQuestionRequestListener() {
			@Override
			public void success(QuestionContent questionContent) {
				mList.remove(questionContent);
				questionAdapter.notifyDataSetChanged();
				if(mList.size() == 0){
					refreshText.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				count--;
				if (mNewQuestionNotifyCountListener != null) {
					mNewQuestionNotifyCountListener.notityCount(0, String.valueOf(count));
				}
			}
		});
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setAdapter(questionAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		gv.setVisibility(View.GONE);
		selectorTV.setText("擅长科室");
		// Passes the time that onSuccess last saved under the same "NEW_QUESTION" key.
		listView.startRefresh(ToolsUtils.getLastFreshTime(context,"NEW_QUESTION"));
	}

	/**
	 * 请求最新问题列表
	 */
	private void getNewQuestion() {

		// Only warns when offline; the request below is still sent.
		if (!Constants.networkState) {
			ToastUtils.show(context, R.string.no_net);
		}
		// A refresh resets paging so the request asks for page 1.
		if (refresh) {
			currentPage = 1;
			totalPage = 1;
			listView.state = 1;
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("token", CommonUtil.getUserToken(userId));
		params.addBodyParameter("typeidList", selectorDepartId);
		params.addBodyParameter("pageId", String.valueOf(currentPage));
		// Pages hold ten questions each, so currentPage N asks for the Nth block of ten.
		params.addBodyParameter("pageSize", "10");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "https://api.doctor.example/DoctorApi/Doctor14/Question/newQuestionList",
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String message) {
						// A network failure ends the list's refresh and load-more states through
						// getNonQuestion and leaves mList unchanged.
						getNonQuestion();
					}

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						listView.stopRefresh();
						String json = result.result;
						if (StringUtil.isEmpty(json)) {
							getNonQuestion();
						} else {
							try {
								// Any result code other than "1000", or a body that is not a JSON
								// object, ends the load here before mList is touched.
								if (!new JSONObject(json).getString("result")
										.equals("1000")) {
									ErrorUtil
											.validateResult(context, json);
									getNonQuestion();
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								getNonQuestion();
								return;
							}

							json = FormatUtil.replaceBlank(json);
							// The refresh time is saved only after the code check passes, so
							// failed loads leave it unchanged.
							ToolsUtils.savaTime(context,
									"NEW_QUESTION", ToolsUtils.getCurrentTime());
							MyLog.i(TAG, "result:" + json);
							Gson gson = new GsonBuilder().serializeNulls()
									.create();
							NewQuestion questions = gson.fromJson(json,
									NewQuestion.class);
							// Old rows are cleared only after a valid response, so a failed
							// refresh keeps the previous list on screen.
							if (refresh) {
								mList.clear();
							}
							// An empty page after a refresh redraws the cleared list as empty; on
							// load-more nothing is added and currentPage stays put.
							if (null == questions.getData().getQuestionList()
									|| questions.getData().getQuestionList()
											.size() == 0) {
								questionAdapter.notifyDataSetChanged();
								getNonQuestion();
							} else {
								totalPage = Integer
										.valueOf(questions.getTotalPage());
								for (int i = 0; i < questions.getData()
										.getQuestionList().size(); i++) {
									mList.add(questions.getData()
											.getQuestionList().get(i));
								}
								// When filtering by "good", the server's keshi value can switch
								// the label to the first or second grid name; any other value
								// leaves the label unchanged.
								if(selectorDepartId.equals("good")&&!StringUtil.isEmpty(questions.getData().getKeshi().toString())){
									if(questions.getData().getKeshi().equals("all")){
										selectorTV.setText("全部科室");
									}else if(questions.getData().getKeshi().equals("good")){
										selectorTV.setText("擅长科室");
									}
								}
	                            questionAdapter.notifyDataSetChanged();
								listView.stopRefresh();
								// The page counter advances after the merge and is then compared
								// with totalPage; for example, totalPage 1 makes currentPage 2 and
								// loadAll fires after the first page.
								currentPage++;
								if (refresh) {
									refresh = false;
								}
								if (totalPage < currentPage) {
									listView.loadAll();
								}

								if (mList.size() == 0) {
									getNonQuestion();
								}
								String countStr = questions.getCount();
								try{
									// An empty count becomes 0, and a non-numeric one is caught
									// and also becomes 0.
									count = Integer.parseInt(TextUtils.isEmpty(countStr)?"0":countStr);
								}catch(NumberFormatException e){
									e.printStackTrace();
									count = 0;
								}
								if(mNewQuestionNotifyCountListener!=null){
									mNewQuestionNotifyCountListener.notityCount(0,String.valueOf(count));
								}
							}
						}
					}

				});
	}

	/**
	 * 无问题时显示
	 */
	private void getNonQuestion() {
        // Shared end state for failures and empty results: stops both the refresh and load-more
        // states, then calls loadNonMyquestion on the list.
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.loadNonMyquestion();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Position 0 is never treated as a question row; each row carries its QuestionContent in
		// the key_tag view tag, and rows without one are ignored.
		if(position!=0){
			boolean isRepleyQueLoading =  true;
			// The detail screen opens only when the host NewQuestionActivity's isRepleyQueLoading
			// returns true; with no activity attached the flag stays true. The host must be a
			// NewQuestionActivity for this cast to succeed.
			if(getActivity()!=null){
				isRepleyQueLoading = ((NewQuestionActivity) getActivity())
						.isRepleyQueLoading();
			}
			if(!isRepleyQueLoading){
				Toast.makeText(context, "追问列表正在加载，请稍等...", Toast.LENGTH_SHORT).show();
				return;
			}else {
				Object object = view.getTag(R.string.key_tag);
				if(object!=null){
					QuestionContent qc = (QuestionContent) object;
					Intent intent = new Intent(getActivity(),
							QuestionDetailActivity.class);
					intent.putExtra("type", 0);
					intent.putExtra("id", qc.getId());
					// Request code 200 ties the answer to onActivityResult, which then reads
					// REFRESH and INTENT_QUESTION_ID.
					startActivityForResult(intent, 200);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	// GridView item监听
	private AdapterView.OnItemClickListener GVItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectorTV.setText(departList.get(position).getDepartName());
			gv.setVisibility(View.GONE);
			// Picking a department stores its id for the next request and reloads the list.
			selectorDepartId = departList.get(position).getDepartId();
			listView.setVisibility(View.VISIBLE);
			listView.startRefresh(ToolsUtils.getLastFreshTime(context,"NEW_QUESTION"));
		}
	};

	@OnClick({ R.id.depart_layout, R.id.refresh_text })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.depart_layout:
			// Opening the grid clears refresh; closing it without a pick just shows the list
			// again.
			if (!gv.isShown()) {
				listView.setVisibility(View.GONE);
				gv.setVisibility(View.VISIBLE);
				refresh=false;
			} else {
				gv.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.refresh_text:
			listView.setVisibility(View.VISIBLE);
			refreshText.setVisibility(View.GONE);
			listView.startRefresh(ToolsUtils.getLastFreshTime(context,"NEW_QUESTION"));
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("NewQuestionFragment"); //手动统计页面
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("NewQuestionFragment"); 
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 200) {
			// Because the same flag drives paging, a true value here also makes the next
			// getNewQuestion start from page 1.
			refresh = data.getBooleanExtra(REFRESH, false);
			Log.i("info", "refresh = " + refresh);

			if (refresh) {
				String id = data.getStringExtra(INTENT_QUESTION_ID);
				// Returns right after the removal, so the for-each loop never continues over a
				// modified list.
				for (QuestionContent qc : mList) {
					if (qc != null && qc.getId().equals(id)) {
						mList.remove(qc);
						questionAdapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.loadAll();
						count--;
						if (mNewQuestionNotifyCountListener != null) {
							mNewQuestionNotifyCountListener.notityCount(0, String.valueOf(count));
						}
						return;
					}
				}
				// If the id was not found and the list is empty, a fresh load is started instead.
				if(mList.size()==0){
					listView.stopRefresh();
					listView.startRefresh(ToolsUtils.getLastFreshTime(context,"NEW_QUESTION"));
				}
			}
		}
	}
	private AlertDialog pop;
    @Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Accepts only positions 1 to mList.size(); for example, a long-press at position 3 stores
		// deletePosition 2, which is the third question.
		if (position < 1 || position > mList.size()) {
			return false;
		}
    	deletePosition = position-1;
		pop=PopDialog.showConfirmAlert(getActivity(), deleteListener, "确认移除该垃圾问题吗？");
		return true;
	}
    /**
     * Shared by the long-press handler, the confirm listener and the delete response; it indexes
     * mList when the request is built and again on success.
     */
    private int deletePosition;
    private View.OnClickListener deleteListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(pop.isShowing()){
				pop.dismiss();
				pop.cancel();
			}
			requestDeleteQuestion(deletePosition+"");
		}
	};
	private TipProgressDialog mTipProgressDialog;
	private void requestDeleteQuestion(String id) {
		if (!Constants.networkState) {
			ToastUtils.show(context, R.string.no_net);
		} else {
			mTipProgressDialog.showSubmitMessage();
			RequestParams params = new RequestParams();
			// The server receives the question's own id, taken from mList at deletePosition.
			params.addBodyParameter("questionId", mList.get(deletePosition).getId());
			String userId = CommonUtil.getUserId(context);
			params.addBodyParameter("userId", userId);

			params.addBodyParameter("token", CommonUtil.getUserToken(userId));

			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://api.doctor.example/DoctorApi/Doctor14/Question/setCharge", params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception, String message) {
							ToastUtils.show(context, R.string.remove_error);
							mTipProgressDialog.dismiss();
						}

						@Override
						public void onSuccess(ResponseInfo<String> result) {
							mTipProgressDialog.dismiss();
							try {
								String json = result.result;
								// The numeric result is read before validation so that code 2026
								// can trigger a reload instead of an error toast.
								int errorCode = new JSONObject(json).getInt("result");
								if (ErrorUtil
										.validateResult(context, json)) {
									ToastUtils.show(context, "移除成功！");
									// The int argument removes by index, so the row at
									// deletePosition is the one taken out of the list.
									mList.remove(deletePosition);
                                    count--;
                                    if (mNewQuestionNotifyCountListener != null) {
										mNewQuestionNotifyCountListener.notityCount(0, String.valueOf(count));
									}
                                    questionAdapter.notifyDataSetChanged();
								} else {
									if(errorCode==2026){
										listView.startRefresh(ToolsUtils.getLastFreshTime(context,"NEW_QUESTION"));
									}else{
										ToastUtils.show(context, R.string.remove_error);
									}
								}
							} catch (Exception e) {
								// Any parse or runtime failure while handling the response shows
								// the same removal-error toast.
								ToastUtils.show(context, R.string.remove_error);
							}
						}
					});
		}
	}

}

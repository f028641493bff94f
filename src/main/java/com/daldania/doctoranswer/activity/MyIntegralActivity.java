/*
 * Shows a doctor's point statistics either for the current month or for all time, with a pair of
 * tab buttons to switch between them. onCreate binds the views, then initData selects the month
 * tab and sends one POST request. The request's callback stores both the monthly (_m) and total
 * (_t) figures in fields, and moves the loading overlay to its success or failure state through
 * setProgressLy. setData writes one of the two field sets into the same text views, chosen by
 * setVal. Tab clicks therefore only redraw from the stored fields and never fetch again.
 */
package com.daldania.doctoranswer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.daldania.doctoranswer.DoctorAnswerApplication;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.widght.HeadBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的积分页
 */
public class MyIntegralActivity extends Activity implements
		View.OnClickListener {
	private Button btnTabMonth, btnTabTotal;// 标签月，总计
	private LinearLayout progressMainly, progressLoadLy, progressFalseLy;// 进度,加载，失败
	private DoctorAnswerApplication app;
	private TextView totalCountTv, totalIntegralTv, reaskCountTv,
			reaskIntegralTv, firstCountTv, firstIntegralTv,
			mainFirstCountTv, mainFirstIntegralTv,
			mainReaskCountTv;// 月，总计分后面的总提问
	/**
	 * Unit suffixes appended to every count and point value that setData shows.
	 */
	private String countVal = "个";
	private String intalVal = "分";
	/**
	 * Filled once by a successful response: fields ending in _m hold this month's figures and
	 * fields ending in _t the all-time figures. They stay 0 until then.
	 */
	private int first_count_m, replay_count_m, first_integral_m,
			replay_integral_m, total_integral_m, first_count_t,
			replay_count_t, first_integral_t, replay_integral_t,
			total_integral_t;
	/**
	 * Chooses which field set setData shows; onClick sets it to 2 for the total tab and back to 1
	 * for the month tab.
	 */
	private int setVal = 1;// 初始化 1月 2总计
	private HeadBar mHeadBar;// 头布局

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_integral);
		// Views must be bound before initData, which uses the buttons, the overlay and the head
		// bar.
		findView();
		initData();
	}

	/**
	 * 初始化控件
	 */
	private void findView() {
		btnTabMonth = (Button) findViewById(R.id.btn_month_inte);
		btnTabTotal = (Button) findViewById(R.id.btn_total_inte);
		progressMainly = (LinearLayout) findViewById(R.id.progress_linely);
		progressLoadLy = (LinearLayout) findViewById(R.id.progress_loading);
		progressFalseLy = (LinearLayout) findViewById(R.id.progress_refresh);
		totalCountTv = (TextView) findViewById(R.id.total_count);// 总提问数
		totalIntegralTv = (TextView) findViewById(R.id.total_integral);// 总积分
		reaskCountTv = (TextView) findViewById(R.id.reask_count);// 追问提问数
		reaskIntegralTv = (TextView) findViewById(R.id.reask_integral);// 追问积分
		firstCountTv = (TextView) findViewById(R.id.first_count);// 首次提问数
		firstIntegralTv = (TextView) findViewById(R.id.first_integral);// 首次积分
		mainFirstCountTv = (TextView) findViewById(R.id.integ_first_count);// 主要首次提问数
		mainFirstIntegralTv = (TextView) findViewById(R.id.integ_total);// 主要总积分
		mainReaskCountTv = (TextView) findViewById(R.id.integ_reask_count);// 主要追问提问数
		mHeadBar = (HeadBar) findViewById(R.id.my_integral_headbar);
		btnTabMonth.setOnClickListener(this);
		btnTabTotal.setOnClickListener(this);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		app = (DoctorAnswerApplication) getApplication();
		// The month tab starts selected to match setVal = 1; onClick relies on btnTabMonth's
		// selected state to know which tab is active.
		btnTabMonth.setSelected(true);
		btnTabMonth.setTextColor(getResources().getColor(R.color.white));
		progressMainly.setVisibility(View.GONE);
		mHeadBar.setTitleTvString(R.string.myintegral_title);
		getData();
		setProgressLy(1);
	}

	/**
	 * 获取我的积分信息
	 */
	private void getData() {
		// user_id and token identify the doctor. date_type is fixed at 1, yet the reply is read
		// for both the monthly and the total fields.
		String userId = CommonUtil.getUserId(MyIntegralActivity.this
				.getApplicationContext());// 获取userId
		RequestParams params = new RequestParams();
		params.addBodyParameter("user_id", userId);
		params.addBodyParameter("date_type", "1");
		params.addBodyParameter("token", CommonUtil.getUserToken(userId));
		HttpUtils http = new HttpUtils();
		// 先请求数据
		http.send(HttpRequest.HttpMethod.POST, "https://m.pharmacy.example/DoctorApi/Doctor14/Doctor/myCredit", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String message) {
						// A network failure shows the retry layout in place of the spinner.
						setProgressLy(2);
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						String result = info.result;
						JSONObject jb;
						try {
							jb = new JSONObject(result);
							int code = jb.getInt("code");
							// Only code 1 counts as success. Any other code, or a missing key that
							// makes getInt or getJSONObject throw JSONException, ends in the
							// failure layout.
							if (code == 1) {
								JSONObject resultjs = jb
										.getJSONObject("result");
								// 本月
								first_count_m = resultjs
										.getInt("first_count_m");

								replay_count_m = resultjs
										.getInt("replay_count_m");
								first_integral_m = resultjs
										.getInt("first_integral_m");
								replay_integral_m = resultjs
										.getInt("replay_integral_m");
								total_integral_m = resultjs
										.getInt("total_integral_m");
								// 总计
								first_count_t = resultjs
										.getInt("first_count_t");
								replay_count_t = resultjs
										.getInt("replay_count_t");
								first_integral_t = resultjs
										.getInt("first_integral_t");
								replay_integral_t = resultjs
										.getInt("replay_integral_t");
								total_integral_t = resultjs
										.getInt("total_integral_t");
								// Hide the overlay and draw the figures for whichever tab is
								// selected at that moment.
								setProgressLy(3);
								setData();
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

	/**
	 * 设置数据
	 */
	private void setData() {
		if (setVal == 1) {
			// The two ints are added before the suffix is joined, because + runs left to right:
			// first_count_m 3 and replay_count_m 2 give "5个", not "32个".
			totalCountTv.setText(first_count_m + replay_count_m + countVal);
			totalIntegralTv.setText(total_integral_m + intalVal);
			reaskCountTv.setText(replay_count_m + countVal);
			reaskIntegralTv.setText(replay_integral_m + intalVal);
			firstCountTv.setText(first_count_m + countVal);
			firstIntegralTv.setText(first_integral_m + intalVal);

			mainFirstCountTv.setText(first_count_m + countVal);
			// The main points view shows the total points, not the first-question points.
			mainFirstIntegralTv.setText(total_integral_m + intalVal);
			mainReaskCountTv.setText(replay_count_m + countVal);
		} else {
			totalCountTv.setText(first_count_t + replay_count_t + countVal);
			totalIntegralTv.setText(total_integral_t + intalVal);
			reaskCountTv.setText(replay_count_t + countVal);
			reaskIntegralTv.setText(replay_integral_t + intalVal);
			firstCountTv.setText(first_count_t + countVal);
			firstIntegralTv.setText(first_integral_t + intalVal);
			mainFirstCountTv.setText(first_count_t + countVal);
			mainFirstIntegralTv.setText(total_integral_t + intalVal);
			mainReaskCountTv.setText(replay_count_t + countVal);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_month_inte:// 本月
			// Ignores a click on the tab that is already selected. Otherwise it swaps the selected
			// state and the white/blue text colors of both buttons, then redraws from the stored
			// fields.
			if (!btnTabMonth.isSelected()) {
				btnTabMonth.setSelected(true);
				btnTabMonth.setTextColor(getResources().getColor(R.color.white));
				btnTabTotal.setSelected(false);
				btnTabTotal.setTextColor(getResources().getColor(R.color.blue));
				setVal = 1;
				setData();
			}
			break;
		case R.id.btn_total_inte:// 总计
			// The total tab counts as active exactly when the month tab is not selected, so this
			// check also blocks repeated clicks on the total tab.
			if (btnTabMonth.isSelected()) {
				btnTabTotal.setSelected(true);
				btnTabTotal.setTextColor(getResources().getColor(R.color.white));
				btnTabMonth.setSelected(false);
				btnTabMonth.setTextColor(getResources().getColor(R.color.blue));
				setVal = 2;
				setData();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置界面加载的状态
	 * 
	 * @param type
	 *            1：加载中；2：加载失败；3：加载成功
	 */
	private void setProgressLy(int type) {
		// Type 1 shows the overlay with the loading layout, 2 shows it with the failure layout,
		// and any other value hides the whole overlay so the content shows.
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

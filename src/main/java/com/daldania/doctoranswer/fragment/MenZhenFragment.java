/*
 * Shows the signed-in doctor's name, department, score and avatar from the shared Constants.user,
 * and opens one of five activities when a tile is tapped. On every onResume it posts the user id
 * and token to the doctor-info service. A reply that validates replaces Constants.user, is saved
 * through CommonUtil and is drawn again by initData. The two marker images are static fields set
 * through the public static handler with codes 0 to 3, so code outside the class can toggle them
 * once the view exists.
 */
package com.daldania.doctoranswer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;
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
import com.daldania.doctoranswer.activity.MessageCenterActivity;
import com.daldania.doctoranswer.activity.MyIntegralMain;
import com.daldania.doctoranswer.activity.MyMouldActivity;
import com.daldania.doctoranswer.activity.MyQuestionMain;
import com.daldania.doctoranswer.activity.NewQuestionActivity;
import com.daldania.doctoranswer.domain.User;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.Constants;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.JsonUtil;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.ToastUtils;

// 门诊
public class MenZhenFragment extends Fragment implements View.OnClickListener {

	/**
	 * Application context taken once in onCreate; BitmapUtils, the toast and the request callback
	 * all use it.
	 */
	private Context context;
	@ViewInject(R.id.doctor_iv)
	private ImageView doctorImage;
	@ViewInject(R.id.doctor_name_tv)
	private TextView nameText;
	@ViewInject(R.id.department_tv)
	private TextView subjectText;
	/**
	 * Static, like the two marker images, so each onCreateView's ViewUtils.inject reassigns it to
	 * the newest view.
	 */
	@ViewInject(R.id.day_integral_tv)
	public static TextView integralText;
	private BitmapUtils bitmapUtils;
	@ViewInject(R.id.new_ask)
	public static ImageView newAskImage;
	@ViewInject(R.id.new_msg)
	public static ImageView newMsgImage;
	@ViewInject(R.id.my_mould_layout)
	public LinearLayout my_mould_layout;
	
	// 头像只加载一次
	private boolean isShowing = false;
	
	public MenZhenFragment() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity().getApplicationContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menzhen, container, false);
		// Injection fills the @ViewInject fields and binds the @OnClick method, so it must run
		// before initData, which writes to those views.
		ViewUtils.inject(this, view);
		bitmapUtils = new BitmapUtils(context);
		// The flag belongs to the fragment, not the view, so it is cleared here to let a recreated
		// view load the avatar again.
		isShowing = false;
		
		// The first draw uses the cached Constants.user, and onResume then fetches fresh data and
		// draws again.
		initData();
		return view;
	}
	
	/**
	 * Requires Constants.user and its doctor data to be non-null. A blank real name leaves the
	 * name view unchanged. The avatar loads at most once per view, so later calls keep the
	 * first image.
	 */
	private void initData() {
		if(StringUtil.isNotBlank(Constants.user.getDoctorData().getRealName())) {
			nameText.setText(Constants.user.getDoctorData().getRealName());
		}
		subjectText.setText("负责科室："+Constants.user.getDoctorData().getDepartment());
		integralText.setText(Constants.user.getDoctorData().getScore() + "分");
		if(StringUtil.isNotEmpty(Constants.user.getDoctorData().getUserImage()) && !isShowing){
			// The same default drawable is shown while the avatar loads and if the download fails.
			bitmapUtils.configDefaultLoadingImage(R.drawable.doctor_image_defalut);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.doctor_image_defalut);
			bitmapUtils.display(doctorImage, Constants.user.getDoctorData().getUserImage());
			isShowing = true;
		}
		// Zero hides the message marker with code 2, and any other value, negatives included,
		// shows it with code 3.
		if (Constants.user.getDoctorData().getHaveNewMessage() == 0) {
			handler.sendEmptyMessage(2);
		} else {
			handler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * The ids listed here must match the switch cases, because an id with no case falls to default
	 * and does nothing.
	 */
	@OnClick( { R.id.new_question_layout, R.id.news_center_layout,
		R.id.my_reply_layout, R.id.my_mould_layout, R.id.my_jf_layout})
	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.news_center_layout:
			// The message marker is hidden before the message center opens, so it is already gone
			// when the user comes back.
			handler.sendEmptyMessage(2);
			intent = new Intent(getActivity(), MessageCenterActivity.class);
			startActivity(intent);
			break;
		// 新患问答
		case R.id.new_question_layout:
			intent = new Intent(getActivity(), NewQuestionActivity.class);
			startActivity(intent);
			// The message is queued, so the marker changes only after onClick returns.
			handler.sendEmptyMessage(0);
			break;
		case R.id.my_reply_layout:
			intent = new Intent(getActivity(), MyQuestionMain.class);
			startActivity(intent);
			break;
		case R.id.my_jf_layout:
			intent = new Intent(getActivity(), MyIntegralMain.class);
			startActivity(intent);
			break;
		case R.id.my_mould_layout:
			intent = new Intent(getActivity(), MyMouldActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	// 0/1: 隐藏/显示新问题标记, 2/3: 隐藏/显示新消息标记
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Both markers are injected together, so checking one covers both. Before the first
			// onCreateView any message is dropped, not kept for later.
			if(newAskImage!=null){
				switch (msg.what) {
				case 0:
					newAskImage.setVisibility(View.GONE);
					break;
				case 1:
					newAskImage.setVisibility(View.VISIBLE);
					break;
				case 2:
					newMsgImage.setVisibility(View.GONE);
					break;
				case 3:
					newMsgImage.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
			
		};
	};
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with onPageStart in onResume so the analytics library can time this page.
		MobclickAgent.onPageEnd("MenZhenFragment");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MenZhenFragment");
		// Runs on every resume, including the first one right after onCreateView.
		requestUserInfo();
	}
	
	private void requestUserInfo() {
		// When offline only a toast appears, and the cached profile stays on screen.
		if(!Constants.networkState) {
			ToastUtils.show(context, R.string.no_net);
			return;
		}
		
		RequestParams params = new RequestParams();
		String userId = Constants.user.getUserId();
		params.addBodyParameter("token", CommonUtil.getUserToken(userId));
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("systemType", "1");
		
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://api.pharmacy.example/DoctorApi/Doctor14/Doctor/doctorInfo",
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String message) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						String result = response.result;
						Log.i("", result);
						// Only a reply that ErrorUtil.validateResult accepts is parsed, and empty
						// data leaves Constants.user unchanged.
						if(ErrorUtil.validateResult(context, result)) {
							String dataString = (String) JsonUtil.getField(result, "data", 0);
							if(StringUtil.isNotEmpty(dataString)) {
								User user = new Gson().fromJson(dataString, User.class);
								// Constants.user must be replaced before initData, which reads
								// only from it.
								Constants.user = user;
								CommonUtil.saveUser(context, user);
								initData();
							}
						}
					}
					
				});
	}
}

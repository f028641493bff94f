/*
 * Shows one question with its answers and lets the doctor reply by text or recorded voice, remove
 * the question, ignore it, or copy its link. onCreate reads the type, id and answer_id extras,
 * then requestQuestionDetail posts them to the server. On success the JSON data becomes a
 * Question, initView builds the header and picks which controls show by fromType, and initData
 * fills the answer list. Network callbacks change the screen state only through the handler's
 * message codes. Replies go through sendReplyContent, which reads the shared isVoiceReply,
 * sendContent and recordTime fields; every successful action sets RESULT_OK and finishes.
 */
package com.daldania.doctoranswer.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gauss.recorder.SpeexRecorder;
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
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.umeng.analytics.MobclickAgent;
import com.daldania.database.DatabaseManager;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.adapter.DetailQuestionAdapter;
import com.daldania.doctoranswer.adapter.ItemGridViewAdapter;
import com.daldania.doctoranswer.adapter.MouldAdapter;
import com.daldania.doctoranswer.common.IgnoreQuestionRequest;
import com.daldania.doctoranswer.domain.AnswerBean;
import com.daldania.doctoranswer.domain.Mould;
import com.daldania.doctoranswer.domain.Question;
import com.daldania.doctoranswer.fragment.MenZhenFragment;
import com.daldania.doctoranswer.fragment.NewQuestionFragment;
import com.daldania.doctoranswer.fragment.ReplyQuestionFragment;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.Constants;
import com.daldania.doctoranswer.util.DisplayUtil;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.JsonUtil;
import com.daldania.doctoranswer.util.MyAudioManager;
import com.daldania.doctoranswer.util.MyLog;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.TimeFormatUtil;
import com.daldania.doctoranswer.util.ToastUtils;
import com.daldania.doctoranswer.widght.CusDialog;
import com.daldania.doctoranswer.widght.ImageInfo;
import com.daldania.doctoranswer.widght.TipProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 回答问题界面
 */
public class QuestionDetailActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "QuestionDetailActivity";
	private Context context;
	@ViewInject(R.id.detail_title)
	private TextView topTitle; 
	@ViewInject(R.id.nodata_text)
	private TextView noDataText;
	private Button removeText;
	@ViewInject(R.id.input_layout)
	private LinearLayout inputLayout;
	/**问题的标题*/
	private TextView detailTitle;
	/**问题的发布时间*/
	private TextView detailTime;
	/**问题的回复条数*/
	private TextView replayCountText;
	/**问题的回复条数小图标*/
	private ImageView countImage;
	/**模板回复按钮*/
	@ViewInject(R.id.mode_text)
	private TextView modeBtn;
	@ViewInject(R.id.detail_progress)
	private ProgressBar progressBar;
	@ViewInject(R.id.bottom_layout)
	private LinearLayout bottomView;
	@ViewInject(R.id.detail_layout)
	private LinearLayout detailLayout;
	@ViewInject(R.id.question_list)
	private ListView listView;
	private TextView dismissBtn;
	@ViewInject(R.id.send)
	private ImageButton sendBtn;
	@ViewInject(R.id.inchat)
	private EditText replayText;
	@ViewInject(R.id.sound_btn)
	private CheckBox yyBtn;
	@ViewInject(R.id.yy_input_btn)
	private Button yyInputText;
	/**
	 * Overlay shown while the hold-to-talk button is pressed; startRecord makes it visible and
	 * stopRecord hides it again.
	 */
	private View rcChat_popup;
	/**显示图片的GridView*/
	private GridView picGridView;
	/**问题的显示内容*/
	private View headerView;
	/**所有回复者的回复内容*/
	private DetailQuestionAdapter adapter;
	/**
	 * Answers shown below the header, rebuilt from question.getAnswerList() on every load; row
	 * positions in listView are one higher than indexes here because of the header row.
	 */
	private List<AnswerBean> list;
	/**
	 * Parsed detail from the server; null until the first successful request and replaced on each
	 * reload.
	 */
	private Question question;
	/**快捷回复的List*/
	private List<Mould.MouldContent> modeList;
	/**
	 * 0：加载中，1：加载失败，2：加载成功，3：恢复发送按钮
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				progressBar.setVisibility(View.VISIBLE);
				detailLayout.setVisibility(View.GONE);
				noDataText.setVisibility(View.GONE);
				break;
			case 1:
				progressBar.setVisibility(View.GONE);
				detailLayout.setVisibility(View.GONE);
				noDataText.setVisibility(View.VISIBLE);
				break;
			case 2:
				progressBar.setVisibility(View.GONE);
				detailLayout.setVisibility(View.VISIBLE);
				noDataText.setVisibility(View.GONE);
				break;
			case 3:
				sendBtn.setEnabled(true);
				break;
			default:
				break;
			}
		}
	};
	/**忽略问题按钮*/
	private Button ignoreQuestionButton;
	/**忽略问题请求*/
	private IgnoreQuestionRequest questionRequest;
	/**
	 * Progress dialog taken from questionRequest and shared by the delete and reply requests; each
	 * shows it before sending and dismisses it first thing in both callbacks.
	 */
	private TipProgressDialog mTipProgressDialog;
	/**
	 * Mode from the "type" extra: 0 shows the reply bar with remove and ignore buttons, 1 shows
	 * the reply bar only, any other value shows the question read-only; it also picks which
	 * fragment class the result intent names.
	 */
	private int fromType = 0;
	/**问题的回复数目*/
	private int replyCount = 0;
	/**问题的Id*/
	private String questionId;
	/**问题要回复的Id*/
	private String answerId;
	/**
	 * Trimmed reply text captured when send is pressed; sent as content only while isVoiceReply is
	 * 0.
	 */
	private String sendContent;
	/**
	 * 是否为语音回复
	 * 0：文字，1：语音
	 */
	private int isVoiceReply = 0;
	private ItemGridViewAdapter gridViewAdapter;
	/**
	 * Reused list of picture entries for the header grid; showPictures clears it before filling,
	 * so a reload never duplicates images.
	 */
	private ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
	/**
	 * A new recorder is made on every press of the voice button and run on its own thread;
	 * stopRecord ends it by clearing its recording flag.
	 */
	private SpeexRecorder recorderInstance;
	/*录音时长*/
	private int recordTime;
	/*录音开始时间*/
	private long startVoiceT;
	/*录音结束时间*/
	private long endVoiceT;
	/**
	 * Template picker, built on the first showWindow call and reused afterwards; its list contents
	 * are reloaded from the database each time it opens.
	 */
	private PopupWindow popupWindow;
	private ListView modeListView;
	/**
	 * Screen height in pixels, refreshed in showWindow and used to cap the template list at two
	 * thirds of it.
	 */
	private int height;
	/**
	 * Reads the launch extras before anything else, since the first detail request already sends
	 * questionId and answerId.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_detail);
		context = this;
		// Fills the @ViewInject fields and binds the annotated click and checked-change handlers;
		// it has to follow setContentView and come before any use of those views.
		ViewUtils.inject(this);
		Intent intent = getIntent();
		fromType = intent.getIntExtra("type", 0);
		questionId = intent.getStringExtra("id");
		answerId = intent.getStringExtra("answer_id");
		// Sends code 0 to MenZhenFragment's static handler whenever that handler is set.
		if(MenZhenFragment.handler != null){
			MenZhenFragment.handler.sendEmptyMessage(0);
		}
		findViewSetListener();
		requestQuestionDetail();
		questionRequest = new IgnoreQuestionRequest(this);
		// questionRequest is created after the detail request starts, but the ignore button only
		// reads it when clicked, which happens after initView has run.
		mTipProgressDialog = questionRequest.getTipDialog();
	}
	private void findViewSetListener(){
		rcChat_popup = this.findViewById(R.id.rcChat_popup);
		yyInputText.setOnTouchListener(inputListener);
	}
	
	/**
	 * 请求问题详情
	 */
	private void requestQuestionDetail() {
		// Constants.networkState is a shared flag; when it is false only a toast is shown and the
		// screen keeps its current state.
		if(!Constants.networkState){
			ToastUtils.show(context, R.string.no_net);
		}else{
			// Switches to the loading state before the request goes out.
			handler.sendEmptyMessage(0);
			RequestParams params = new RequestParams();
			String userId = CommonUtil.getUserId(context);
			/** 问题ID **/
			params.addBodyParameter("questionId", questionId);
			/** 用户ID **/
			params.addBodyParameter("userId", userId);
			/** 用户令牌 **/
			params.addBodyParameter("token", CommonUtil.getUserToken(userId));
			/** 答案ID **/
			params.addBodyParameter("answerId", answerId);
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://m.service.example/DoctorApi/Doctor14/Question/questionDetail", params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException exception, String message) {
					MyLog.i("QuestionDetailActivity","失败信息" + exception.getExceptionCode() + ":" + exception.getMessage());
					ToastUtils.show(context, R.string.load_error);
					handler.sendEmptyMessage(1);
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// 这是返回的数据
					String result = responseInfo.result;
					Log.i("i", "详情：" + result);
					try {
						// Only a result that passes validateResult and carries non-empty data
						// reaches initView; any other result, and any exception while parsing,
						// falls through to the load-error toast and code 1.
						if(ErrorUtil.validateResult(context, result)){
							String data = (String) JsonUtil.getField(result, "data", 0);
							if(StringUtil.isNotEmpty(data)){
								handler.sendEmptyMessage(2);
								// Gson maps the data string onto Question.
								question = new Gson().fromJson(data, Question.class);
								initView();
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					ToastUtils.show(context, R.string.load_error);
					handler.sendEmptyMessage(1);
				}
			});
		}
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// The voice toggle is offered only when the logged-in doctor's reply mode is non-zero.
		if(CommonUtil.getUser(context).getDoctorData().getReplyMode() == 0){
			yyBtn.setVisibility(View.GONE);
		}else{
			yyBtn.setVisibility(View.VISIBLE);
		}
		// Audit status "2" marks a removed question: a toast is shown, the result asks the list to
		// refresh, and the activity finishes.
		if (question!=null&&question.getAuditStatus().equals("2")) {
			ToastUtils.show(context, "该问题已移除！");
			Intent intent = new Intent(context,NewQuestionFragment.class);
			intent.putExtra(NewQuestionFragment.REFRESH, true);
			if(intent!=null){
				setResult(RESULT_OK, intent);
			}
			finish();
		}
		// The header is inflated once and kept across reloads, because initData adds it to
		// listView only on the first load.
		if (headerView == null) {
			headerView = LayoutInflater.from(context).inflate(R.layout.detail_header, null);
		}
		detailTitle = (TextView) headerView.findViewById(R.id.question_title);
		detailTime = (TextView) headerView.findViewById(R.id.detail_time);
		replayCountText = (TextView) headerView.findViewById(R.id.replay_count);
		countImage = (ImageView) headerView.findViewById(R.id.replay_ico);
		picGridView = (GridView) headerView.findViewById(R.id.pic_gridview);
		ignoreQuestionButton = (Button) headerView.findViewById(R.id.ignoreQuestionButton);
		ignoreQuestionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The listener is replaced on each click; on success the result carries the
				// refresh flag and this question id before the activity finishes, and on failure
				// nothing happens here.
				questionRequest.setOnRequestListener(new IgnoreQuestionRequest.RequestListener() {
					
					@Override
					public void finish(boolean success, String message) {
						if (success) {
							Intent intent = new Intent();
							intent.putExtra(NewQuestionFragment.REFRESH, true);
							intent.putExtra(NewQuestionFragment.INTENT_QUESTION_ID, questionId);
							if (intent != null) {
								setResult(RESULT_OK, intent);
							}
							QuestionDetailActivity.this.finish();
						}
					}
				});
				questionRequest.ignorePop(v, questionId);
			}
		});
		removeText = (Button) headerView.findViewById(R.id.remove_btn);
		removeText.setOnClickListener(this);
		// For example, type 1 sets the title 回答追问 and shows the reply bar but hides the remove and
		// ignore buttons.
		if(fromType == 0 || fromType == 1){
			bottomView.setVisibility(View.VISIBLE);
			if(fromType == 0){
				topTitle.setText("回答");
				removeText.setVisibility(View.VISIBLE);
				ignoreQuestionButton.setVisibility(View.VISIBLE);
			}else{
				topTitle.setText("回答追问");
				removeText.setVisibility(View.GONE);
				ignoreQuestionButton.setVisibility(View.GONE);
			}
		}else{
			topTitle.setText("问题详情");
			removeText.setVisibility(View.GONE);
			bottomView.setVisibility(View.GONE);
			ignoreQuestionButton.setVisibility(View.GONE);
		}
		initData();
	}

	private void initData() {
		// Nothing is filled when parsing produced no question.
		if (question != null) {
			detailTitle.setText(question.getContent());
			detailTime.setText(TimeFormatUtil.formatMillisInDetail(context,question.getTime()));
			setCountView();
			list = new ArrayList<>();
			// A ListView keeps its header views across setAdapter calls, so the header is added
			// only when none exists; otherwise a reload would stack a second copy.
			if(listView.getHeaderViewsCount() == 0){
				listView.addHeaderView(headerView, null, false);
			}
			// A fresh list and adapter are built on each load, so the rows always match the latest
			// server copy.
			list.addAll(question.getAnswerList());
			adapter = new DetailQuestionAdapter(context, list);
			listView.setAdapter(adapter);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
					// The header counts as row 0, so a long press on position 3 reads list index
					// 2.
					AnswerBean answerBean = list.get(position-1);
					// Only answers with canChange 1 open ChangeAnswerActivity, with request code
					// 1; onActivityResult then reloads the whole detail.
					if(answerBean.getCanChange() == 1){
						Intent intent = new Intent(context,ChangeAnswerActivity.class);
						intent.putExtra(ChangeAnswerActivity.ANSWER_CONTENT, answerBean.getContent());
						intent.putExtra(ChangeAnswerActivity.ANSWER_ID, list.get(position-1).getId());
						intent.putExtra(ChangeAnswerActivity.QUESTION_ID, questionId);
						startActivityForResult(intent, 1);
					}
 					// Returns true for every row, so the long press is always consumed even when
 					// no editor opens.
 					return true;
				}
			});
		}
	}

	/**
	 * 设置问题数目
	 */
	private void setCountView() {
		// Zero answers gets the grey icon and text; any other count gets the yellow style, e.g. 4
		// shows 4个回答.
		replyCount = question.getReplyCount();
		if (replyCount == 0) {
			countImage.setBackgroundResource(R.drawable.count_answer_gray);
			replayCountText.setTextColor(getResources().getColor(R.color.fontgray));
			replayCountText.setText("0" + "个回答");
		} else {
			countImage.setBackgroundResource(R.drawable.count_answer);
			replayCountText.setTextColor(getResources().getColor(R.color.fontyellow));
			replayCountText.setText(replyCount + "个回答");
		}
		// The picture grid is shown only when the question has at least one image.
		if(question.getImageUrl().size()>0){
			picGridView.setVisibility(View.VISIBLE);
			showPictures();
		}else{
			picGridView.setVisibility(View.GONE);
		}
	}

	/**
	 * xUtils binds all these ids to this method; remove_btn is also set explicitly in initView
	 * because that button sits in the inflated header.
	 */
	@OnClick({ R.id.remove_btn, R.id.detail_back_btn, R.id.copy_url_btn,R.id.nodata_text,R.id.send, R.id.mode_text })
	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Intent intent;
		switch (v.getId()) {
		case R.id.remove_btn:  
			checkIsDelete();
			break;
		case R.id.detail_back_btn:
			// Back sets RESULT_OK naming NewQuestionFragment for type 0 and ReplyQuestionFragment
			// otherwise, without the refresh flag.
			if(fromType == 0){
				intent = new Intent(context,NewQuestionFragment.class);
			}else{
				intent = new Intent(context,ReplyQuestionFragment.class);
			}
			if(intent!=null){
				setResult(RESULT_OK, intent);
			}
			finish();
			break;
		case R.id.copy_url_btn:
			if(question!=null&&StringUtil.isNotEmpty(question.getPcUrl())){
				int sdkInt = android.os.Build.VERSION.SDK_INT;
				// Above API 11 the content ClipboardManager is used, on 11 and below the older
				// text one; both copy the question's PC link.
				if (sdkInt > android.os.Build.VERSION_CODES.HONEYCOMB) {
					android.content.ClipboardManager cmb = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE); 
					cmb.setText(question.getPcUrl());
				}else if(sdkInt <=android.os.Build.VERSION_CODES.HONEYCOMB){
					android.text.ClipboardManager copyq = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					copyq.setText(question.getPcUrl());
				}
				ToastUtils.show(context, "已复制链接到剪贴板");
			}
			
			break;
		case R.id.nodata_text:
			// Tapping the retry text repeats the whole detail request.
			requestQuestionDetail();
			break;
		case R.id.send:
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			sendContent = replayText.getText().toString().trim();
			// StringUtil.isEnough(sendContent, 10) gates the send; text that fails it shows only
			// the content warning and nothing is submitted.
			if(StringUtil.isEnough(sendContent, 10)){
				if (Constants.networkState) {
					sendReplyContent();
					// The button stays disabled while the reply is in flight; handler code 3
					// re-enables it from both callbacks, which blocks a second submission
					// meanwhile.
					sendBtn.setEnabled(false);
				} else {
					ToastUtils.show(context, R.string.no_net);
				}
			}else{
				ToastUtils.show(context, R.string.content_warm);
				replayText.findFocus();
			}
			break;
		case R.id.mode_text:
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// The same button opens the template window and closes it when it is already showing.
			if (popupWindow != null && popupWindow.isShowing())
				popupWindow.dismiss();
			else {
				showWindow(v);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 检查是否要删除问题
	 */
	private void checkIsDelete() {
		// Confirmation before removal: only the positive button calls requestDeleteQuestion, and
		// touches outside the dialog do not close it.
		CusDialog.Builder builder = new CusDialog.Builder(context);
		builder.setMessage("确定要删除垃圾问题吗？");
		builder.setNegativeButton("取消",new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								requestDeleteQuestion();
								dialog.dismiss();
							}
						});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		if (context != null) {
			dialog.show();
		}
	}
	private void requestDeleteQuestion(){
		if(!Constants.networkState){
			ToastUtils.show(context, R.string.no_net);
		}else{
			// The progress dialog is dismissed at the start of both callbacks, so it never
			// outlives the request.
			mTipProgressDialog.showSubmitMessage();
			RequestParams params = new RequestParams();
			params.addBodyParameter("questionId", questionId);
			String userId = CommonUtil.getUserId(context);
			params.addBodyParameter("userId", userId);
			params.addBodyParameter("token", CommonUtil.getUserToken(userId));
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://m.service.example/DoctorApi/Doctor14/Question/setCharge", params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException exception, String msg) {
					mTipProgressDialog.dismiss();
					ToastUtils.show(context, R.string.remove_error);
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					mTipProgressDialog.dismiss();
					String result = responseInfo.result;
					// On success the result carries the refresh flag and question id so the list
					// screen can update; any other server answer only shows the remove error.
					if(ErrorUtil.validateResult(context, result)){
						ToastUtils.show(context, "移除成功！");
						Intent intent = new Intent(context,NewQuestionFragment.class);
						intent.putExtra(NewQuestionFragment.REFRESH, true);
						intent.putExtra(NewQuestionFragment.INTENT_QUESTION_ID, questionId);
						if(intent!=null){
							setResult(RESULT_OK, intent);
						}
						finish();
					}else{
						ToastUtils.show(context, R.string.remove_error);
					}
				}
			});
		}
	}
	/**
	 * 显示图片
	 */
	private void showPictures() {
		// Each image gets its index and URL, in server order.
		images.clear();
		for(int i = 0; i < question.getImageUrl().size(); i++) {
			images.add(new ImageInfo(i, question.getImageUrl().get(i).getPicUrl()));
		}
		gridViewAdapter = new ItemGridViewAdapter(context, images);
		picGridView.setAdapter(gridViewAdapter);
		ViewGroup.LayoutParams params = picGridView.getLayoutParams();
		// Height is 85dp per row with three images per row, rounding up: 3 images give 1 row, 4
		// give 2 rows, so 170dp.
		if(question.getImageUrl().size()%3==0){
			params.height = DisplayUtil.dipTopx(85, this)*(question.getImageUrl().size()/3);
		}else{
			params.height = DisplayUtil.dipTopx(85, this)*(question.getImageUrl().size()/3+1);
		}
		picGridView.setLayoutParams(params);
	}
	/**
	 * 发送回复内容
	 */
	private void sendReplyContent() {
		// Builds one POST from shared fields; answerMode carries isVoiceReply, and the body holds
		// either the recorded file or the trimmed text, never both.
		String userId = CommonUtil.getUserId(context);
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId );
		params.addBodyParameter("token", CommonUtil.getUserToken(userId));
		params.addBodyParameter("questionId", questionId);
		/** 提交者来源 **/
		params.addBodyParameter("source", "91");
		// answerId is sent only for type 1, where the reply answers a follow-up.
		if(fromType == 1){
			params.addBodyParameter("answerId", answerId);
			MyLog.i(TAG,"answerId===" + question.getAnswerId() + "--" + answerId);
		}
		params.addBodyParameter("answerMode", isVoiceReply + "");
		if(isVoiceReply == 1){
			// A voice reply with no record file stops here, before the progress dialog is shown.
			if(MyAudioManager.getRecordFile(context)==null){
				ToastUtils.show(context, "语音文件出错");
				return;
			}
			params.addBodyParameter("answerVoice", MyAudioManager.getRecordFile(context));
		}else{
			params.addBodyParameter("content", sendContent);
		}
		// playTime is recordTime in whole seconds and is sent in both modes.
		params.addBodyParameter("playTime",recordTime+"");
		mTipProgressDialog.showSubmitMessage();
		MyLog.i(TAG,"userId:"+userId);
		MyLog.i(TAG,"questionId:"+questionId);
		MyLog.i(TAG,"source:"+"91");
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://m.service.example/DoctorApi/Doctor14/Answer/submitAnswer", params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String message) {
				mTipProgressDialog.dismiss();
				MyLog.rE(TAG,exception,message);
				handler.sendEmptyMessage(3);
				ToastUtils.show(context, R.string.reply_error);
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				mTipProgressDialog.dismiss();
				// Code 3 re-enables the send button on success as well as on failure.
				handler.sendEmptyMessage(3);
				// 这是返回的数据
				String result = responseInfo.result;
				MyLog.i(result);
				if(ErrorUtil.validateResult(context, result)){
					ToastUtils.show(context, R.string.reply_success);
					Intent intent;
					// The result class follows the same type rule as the back button, but here the
					// intent also carries the refresh flag and question id.
					if (fromType == 0) {
						intent = new Intent(context, NewQuestionFragment.class);
					} else {
						intent = new Intent(context, ReplyQuestionFragment.class);
					}
					if(intent!=null){
						intent.putExtra(NewQuestionFragment.REFRESH, true);
						intent.putExtra(NewQuestionFragment.INTENT_QUESTION_ID, questionId);
						setResult(RESULT_OK, intent);
					}
					finish();
				}else{
					ToastUtils.show(context, R.string.reply_error);
				}
			}
		});
	}

	
	/**
	 * A new intent for this activity starts a fresh instance and this one finishes, so the screen
	 * is rebuilt from the new extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking; paired with onPause below.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	/**
	 * Checked means voice mode: the text row and template button hide, the hold-to-talk button
	 * shows, and isVoiceReply becomes 1; unchecking restores text mode and sets it back to 0.
	 */
	@OnCompoundButtonCheckedChange(R.id.sound_btn)
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (button.getId()) {
		case R.id.sound_btn:
			if(!isChecked){
				inputLayout.setVisibility(View.VISIBLE);
				yyInputText.setVisibility(View.GONE);
				modeBtn.setVisibility(View.VISIBLE);
				isVoiceReply = 0;
			}else{
				inputLayout.setVisibility(View.GONE);
				yyInputText.setVisibility(View.VISIBLE);
				modeBtn.setVisibility(View.GONE);
				isVoiceReply = 1;
			}
			break;
		default:
			break;
		}
	}
	
	 /**
	  * Press starts recording, release or cancel stops it; returning false leaves the touch to the
	  * button's own handling too.
	  */
	 View.OnTouchListener inputListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startRecord();
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					stopRecord();
				}
				return false;
			}
		};
		
	/**
	 * Each press writes to MyAudioManager's record path through a new SpeexRecorder on its own
	 * thread; the start time is kept for the duration.
	 */
	private void startRecord() {
		rcChat_popup.setVisibility(View.VISIBLE);
		startVoiceT = System.currentTimeMillis();
		recorderInstance = new SpeexRecorder(MyAudioManager.getRecordPath(context));
		Thread th = new Thread(recorderInstance);
		th.start();
		recorderInstance.setRecording(true);
		yyInputText.setText("松开结束");
	}
	
	private void stopRecord(){
		rcChat_popup.setVisibility(View.GONE);
		endVoiceT = System.currentTimeMillis();
		// Whole seconds by integer division: a 1900 ms press gives 1 and is rejected as too short,
		// a 2500 ms press gives 2 and goes to review.
		recordTime = (int) ((endVoiceT - startVoiceT) / 1000);
		yyInputText.setText("按住说话");
		if(recorderInstance!=null){
			recorderInstance.setRecording(false);
		}
		//判断录音时间
		if(recordTime>1){
			// This local handler hides the field of the same name; it shows the review dialog 500
			// ms after release, labelled like 3''.
			Handler handler = new Handler();
			Runnable runnable=new Runnable() {
				@Override
				public void run() {
					auditionShow(recordTime+"''");
				}
			};
			handler.postDelayed(runnable, 500L);		
		}else{
			ToastUtils.show(context, "录音时间太短");
		}
		
	}
	/**
	 * Templates are read from the local database on every open; with none, only a toast is shown
	 * and no window opens.
	 */
	private void showWindow(View parent) {
		DatabaseManager manager = new DatabaseManager(context);
		modeList = manager.queryMould();
		if (modeList.isEmpty()) { 
			ToastUtils.show(context, "当前您还有没有任何模板！");
			return;
		}
		// 获取屏幕高度
		height = getWindowManager().getDefaultDisplay().getHeight();
		if (popupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.popwindow, null);
			modeListView = (ListView) view.findViewById(R.id.window_list);
			dismissBtn = (TextView) view.findViewById(R.id.dismiss_text);
			modeListView.measure(0, 0);
			popupWindow = new PopupWindow(view);
			// The window fills the screen, while setHeightofListView sizes the list inside it.
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		}
		MouldAdapter mouldAdapter = new MouldAdapter(modeList, context);
		modeListView.setAdapter(mouldAdapter);
		mouldAdapter.notifyDataSetChanged();
		// 设置好参数之后再show
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);

		dismissBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		// Choosing a template replaces the reply text with its content and closes the window.
		modeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				String modelContent = modeList.get(position).content;
				replayText.setText(modelContent);
				popupWindow.dismiss();
			}
		});
		// Runs after the adapter is set, because the sizing reads the adapter's rows.
		setHeightofListView(modeListView);
	}
	/**
	 * Measures each row unconstrained and sums the heights, adding one divider between each pair
	 * of rows.
	 */
	private void setHeightofListView(ListView listView){
		//获取ListView对应的Adapter
		ListAdapter mAdapter =listView.getAdapter(); 
		if (mAdapter == null) {
			return;
		} 
		int totalHeight = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
	    //listAdapter.getCount()返回数据项的数目
			View mView = mAdapter.getView(i, null, listView);  
	        mView.measure(0,0); 
	        //计算子项View 的宽高
	        totalHeight += mView.getMeasuredHeight(); 
	        Log.w("HEIGHT" + i, String.valueOf(totalHeight));
	        //统计所有子项的总高度 
        }
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		//listView.getDividerHeight()获取子项间分隔符占用的高度
 		params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
		Log.w("ToTalHEIGHT", String.valueOf(params.height));
        // Above two thirds of the screen height the list is capped and scrolls, e.g. 1280 px on a
        // 1920 px screen; otherwise it wraps its content at the bottom of its LinearLayout parent.
        if(params.height>(height*2/3)){
        	params.height = height*2/3;
        	listView.setLayoutParams(params);
        }else{
        	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        	layoutParams.gravity = Gravity.BOTTOM;
        	listView.setLayoutParams(layoutParams);
        }
		
		listView.requestLayout();
	} 
	
	/**
	 * Review dialog for a recording: confirm submits it through sendReplyContent, cancel drops it;
	 * create is called with 1, unlike the no-argument form used for the delete prompt.
	 */
	private void auditionShow(String time){
		CusDialog.Builder builder = new CusDialog.Builder(context);
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
				sendReplyContent();
			}
		});
		builder.setPlayListener(time, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				MyLog.i("我回来了");
			}
		});
		Dialog dialog = builder.create(1);
		dialog.setCanceledOnTouchOutside(false);
		if (context != null) {
			dialog.show();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Stops any answer audio playing through the adapter's shared static player and restores
		// normal audio mode once the screen is no longer visible.
		if (DetailQuestionAdapter.splayer != null) {
			MyAudioManager.setMode(context, AudioManager.MODE_NORMAL);
			DetailQuestionAdapter.splayer.stopPlay();
		}
	}
	/**
	 * Any returning activity, such as the answer editor, triggers a full reload of the detail
	 * whatever the request and result codes are.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		requestQuestionDetail();
	}
}

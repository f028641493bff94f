/*
 * Shows two tabs, new questions and follow-up questions, as fragments in R.id.container. A tab
 * click hides both fragments and then shows or adds the chosen one, all in one transaction.
 * onCreate adds the reply fragment first and then clicks the new-question tab, so that tab is what
 * the user sees first. ReplyQuestionFragment reports through hasQueRepley whether follow-ups are
 * waiting. While any are waiting, the new-question tab refuses to open. notityCount rewrites a
 * tab's label, adding a red remaining count when the count is positive.
 */
package com.daldania.doctoranswer.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.daldania.doctoranswer.DoctorAnswerApplication;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.ReplyQuestion;
import com.daldania.doctoranswer.fragment.NewQuestionFragment;
import com.daldania.doctoranswer.fragment.ReplyQuestionFragment;
import com.daldania.doctoranswer.impl.NewQuestionNotifyCountListener;
import com.daldania.doctoranswer.widght.HeadBar;

import java.util.List;

public class NewQuestionActivity extends FragmentActivity implements
		View.OnClickListener, ReplyQuestionFragment.RepleyQueListener,
		ReplyQuestionFragment.LoadFinishListener,
		NewQuestionNotifyCountListener {

	@ViewInject(R.id.new_question_headbar)
	private HeadBar headBar;

	@ViewInject(R.id.reply_que_linely)
	private LinearLayout repleyQueLinley;

	@ViewInject(R.id.new_que_linely)
	private LinearLayout newQueLinley;

	@ViewInject(R.id.new_que_text)
	private TextView newQueText;

	@ViewInject(R.id.reply_que_text)
	private TextView repleyQueText;

	@ViewInject(R.id.reply_que_line)
	View replyQueLine;

	@ViewInject(R.id.new_que_line)
	View newQueLine;

	private NewQuestionFragment newQuestionFragment;
	/**
	 * Created eagerly so initView can add it to the container before any tab is chosen; the first
	 * tab click hides it again.
	 */
	private ReplyQuestionFragment replyFragment = new ReplyQuestionFragment();
	private DoctorAnswerApplication app;
	private Context context;
	private FragmentManager fragmentManager;
	// 0代表新提问,1代表追问
	private int selectTab = 0;
	/**
	 * Set only by hasQueRepley; while true, a click on the new-question tab shows a toast and
	 * switches nothing.
	 */
	private boolean hasReplyQuestion;
	private boolean repleyQueLoading;

	/**
	 * The plain remaining-count flag, as opposed to the jump counter below.
	 */
	private ReplyRefresh needRefresh;
	
	//计数标志
	private int followUpReports;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_question);
		// Injects the @ViewInject fields, so no view field may be used before this call.
		ViewUtils.inject(this);
		context = this;
		app = (DoctorAnswerApplication) getApplication();
		app.addActivity(this);
		initView();
		repleyQueLinley.setOnClickListener(this);
		newQueLinley.setOnClickListener(this);
		// Goes through onClick with the new-question id. That hides replyFragment and creates and
		// adds newQuestionFragment; hasReplyQuestion is still false here, so no toast appears.
		newQueLinley.performClick();
	}

	private void initView() {
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		headBar.setTitleTvString("最新提问");
		// Committed before onCreate's performClick builds its own transaction on the same manager,
		// so the add runs before the hide.
		transaction.add(R.id.container, replyFragment);
		transaction.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public interface ReplyRefresh {
		void replySucess(boolean replySucess);
	}

	@Override
	@OnClick({ R.id.reply_que_linely, R.id.new_que_linely })
	public void onClick(View v) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 开启一个事务,先隐藏所有fragment
		hideFragments(transaction);
		switch (v.getId()) {
		case R.id.new_que_linely:
			if (hasReplyQuestion) {
				Toast.makeText(context, "您还有追问没有回复", Toast.LENGTH_SHORT)
						.show();
				return;
			} else {
				selectTab = 0;
			}
			break;
		case R.id.reply_que_linely:
			selectTab = 1;
			break;
		default:
			break;
		}
		// Colours the tabs, shows or adds the selected fragment and commits the transaction.
		selectTabs(transaction);
	}

	/**
	 * 跳转到追问
	 */
	public void IntentToRepley() {
		// Uses performClick so the jump takes the same hide/show path as a user tap.
		repleyQueLinley.performClick();
	}

	/**
	 * 隐藏所有fragment
	 * 
	 * @param transaction
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (newQuestionFragment != null) {
			transaction.hide(newQuestionFragment);
		}
		if (replyFragment != null) {
			transaction.hide(replyFragment);
		}
	}

	/**
	 * Colours the selected tab and its underline blue and the other tab qblack/line_gray. It then
	 * shows the selected fragment, creating and adding it on first use.
	 */
	private void selectTabs(FragmentTransaction transaction) {
		if (selectTab == 0) {
			// 选中新提问:新提问标签用蓝色,追问标签恢复默认颜色
			newQueText.setTextColor(context.getResources().getColor(
					R.color.blue));
			newQueLine.setBackgroundColor(context.getResources().getColor(
					R.color.blue));
			repleyQueText.setTextColor(context.getResources().getColor(
					R.color.qblack));
			replyQueLine.setBackgroundColor(context.getResources().getColor(
					R.color.line_gray));

			if (newQuestionFragment == null) {
				newQuestionFragment = new NewQuestionFragment();
				transaction.add(R.id.container, newQuestionFragment);
			} else {
				transaction.show(newQuestionFragment);
			}
		} else {
			// 选中追问:追问标签用蓝色,新提问标签恢复默认颜色
			newQueText.setTextColor(context.getResources().getColor(
					R.color.qblack));
			newQueLine.setBackgroundColor(context.getResources().getColor(
					R.color.line_gray));
			repleyQueText.setTextColor(context.getResources().getColor(
					R.color.blue));
			replyQueLine.setBackgroundColor(context.getResources().getColor(
					R.color.blue));

			if (replyFragment == null) {
				replyFragment = new ReplyQuestionFragment();
				transaction.add(R.id.container, replyFragment);
			} else {
				transaction.show(replyFragment);
			}
		}
		try{
			// commitAllowingStateLoss does not throw when a callback switches tabs after the
			// activity state has been saved; that switch may simply be lost on restore.
			transaction.commitAllowingStateLoss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 检测是否有追问
	 */
	@Override
	public void hasQueRepley(List<ReplyQuestion.Data.ReplyQuestionContent> repleyQuestionList,boolean isRefresh) {
		// A non-empty list jumps to the follow-up tab only while followUpReports is 0, and isRefresh
		// resets it to 0. Three non-refresh reports in a row jump once and leave followUpReports at 3.
		if (repleyQuestionList.size() > 0) {
			hasReplyQuestion = true;
			if(isRefresh){
				followUpReports = 0;
			}
			if(followUpReports == 0){
				IntentToRepley();
			}
			followUpReports ++;
		} else {
			hasReplyQuestion = false;
			// An empty list clears the flag before the click, so onClick lets the new-question tab
			// open.
			newQueLinley.performClick();
		}
	}

	/**
	 * 检测追问加载是否完成
	 */
	@Override
	public void hasLoaded(boolean isLoader) {
		// Records the fragment's loading state for isRepleyQueLoading; setRepleyQueLoading writes
		// the same value again.
		repleyQueLoading = isLoader;
		setRepleyQueLoading(repleyQueLoading);
		Log.i("info", "get boolean = " + repleyQueLoading);
	}

	public boolean isRepleyQueLoading() {
		return repleyQueLoading;
	}

	public void setRepleyQueLoading(boolean repleyQueLoading) {
		this.repleyQueLoading = repleyQueLoading;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void refreshNewQuestion(boolean needRefreshs) {
	}

	@Override
	public void notityCount(int tabPosition, String countStr) {
		// count stays 0 when countStr is empty or not a number, which gives the bare label. The
		// suffix prints countStr as received: "5" on tab 0 gives 首次提问 followed by a red "(余5题)".
		int count = 0;
		if (!TextUtils.isEmpty(countStr)) {
			try {
				count = Integer.parseInt(countStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Any tabPosition other than 0 updates the follow-up tab.
		if (tabPosition == 0) {
			if(count <= 0){
				newQueText.setText("首次提问");
			}else{
				String label = "首次提问";
				String suffix = "(余" + countStr + "题)";
				setTabText(newQueText, label, suffix);
			}
		} else {
			if(count <= 0){
				repleyQueText.setText("追加提问");
			}else{
				String label = "追加提问";
				String suffix = "(余" + countStr + "追问)";
				setTabText(repleyQueText, label, suffix);
			}
		}
	}
	
	/**
	 * Sets the plain label, then appends suffix in red at 10dp. Both spans cover all of suffix,
	 * e.g. 0..5 for "(余5题)".
	 */
	private void setTabText(TextView textView, String label, String suffix) {
		SpannableString textSs = new SpannableString(suffix);
		textSs.setSpan(new ForegroundColorSpan(Color.RED), 0, suffix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textSs.setSpan(new AbsoluteSizeSpan(10, true), 0, suffix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(label);
		textView.append(textSs);
	}
}

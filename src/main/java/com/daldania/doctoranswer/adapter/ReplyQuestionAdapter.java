/*
 * Fills list rows with questions the doctor has replied to. Each row shows a two-color title of
 * department name and question text, the patient name and the asking time. When supplementary
 * content is present, the row also shows that content and its time. Each row keeps its views in a
 * ViewHolder stored as the view tag, so the lookups run only when a row is first inflated.
 */
package com.daldania.doctoranswer.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.ReplyQuestion;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.TimeFormatUtil;

import java.util.List;

public class ReplyQuestionAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private List<ReplyQuestion.Data.ReplyQuestionContent> list;

	public ReplyQuestionAdapter(List<ReplyQuestion.Data.ReplyQuestionContent> list,Context context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// 通过适配器让listView显示多少行数据
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, and getItemId always returns 0, so neither one identifies the
		// question.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// 首次创建条目时把控件引用存入ViewHolder，并通过setTag保存到view上，
		// 复用view时直接取出，无需重新查找控件
		ViewHolder holder = null;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.reply_question_item, null);
			holder.titleTV = (TextView) view.findViewById(R.id.question_title);
			holder.patientNameTV = (TextView) view.findViewById(R.id.patient_name);
			holder.questionTimeTV = (TextView) view.findViewById(R.id.ask_time);
			holder.replyTime = (TextView) view.findViewById(R.id.replenish_time);
			holder.replayContent = (TextView) view.findViewById(R.id.replenish_content);
			holder.replayLayout = (RelativeLayout) view.findViewById(R.id.replenish_layout);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder)view.getTag();
		}
		
		// A null department name becomes the text "null" in this string.
		String contentMsg = list.get(position).getTypeName() + "   "
				+ list.get(position).getContent();
		
		SpannableString departString = new SpannableString(contentMsg);
		
		// Visibility is reset on every bind because a recycled row may have been hidden for an
		// earlier question that had no supplementary content.
		holder.replayLayout.setVisibility(View.VISIBLE);
		/**
		 * 设置问诊项类型名称颜色
		 */
		if (list.get(position).getTypeName() != null
				&& !list.get(position).getTypeName().equals("")) {
			departString.setSpan(new ForegroundColorSpan(context
					.getResources().getColor(R.color.depart_tip)), 0, list
					.get(position).getTypeName().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		/**
		 * 设置问题内容颜色
		 */
		if (list.get(position).getContent() != null
				&& !list.get(position).getContent().equals("")) {

			// String.valueOf gives "null" for a null name, the same text the concatenation above
			// produced, so the content color still starts at the matching offset (4 when the name
			// is null).
			departString.setSpan(new ForegroundColorSpan(context
					.getResources().getColor(R.color.content_question)),
					String.valueOf(list.get(position).getTypeName()).length(), contentMsg
							.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		holder.titleTV.setText(departString);
		String time = list.get(position).getAddTime();
		// An empty or null time shows "0"; any other value must parse as a long, or parseLong
		// throws.
		if(TextUtils.isEmpty(time)){
			holder.questionTimeTV.setText("0");
		}else{
			time = TimeFormatUtil.formatMillisInDetail(context, Long.parseLong(time));
			holder.questionTimeTV.setText(time);
		}
		holder.patientNameTV.setText(list.get(position).getUserName());
		
		// The block is hidden only when there is no supplementary content; the reply time below is
		// set either way.
		if (StringUtil.isEmpty(list.get(position).getReplenishContent())) {
			holder.replayLayout.setVisibility(View.GONE);
		} else {
			holder.replayContent.setText(list.get(position).getReplenishContent());
		}
		holder.replyTime.setText(list.get(position).getReplenishTime());

		return view;
	}

	private class ViewHolder {
		private TextView titleTV;
		private TextView patientNameTV;
		private TextView questionTimeTV;
		private TextView replayContent;
		private TextView replyTime;
		private RelativeLayout replayLayout;
	}
}

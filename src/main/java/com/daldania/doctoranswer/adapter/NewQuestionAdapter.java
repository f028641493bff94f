/*
 * Fills list rows with open questions: a title that colors the department name and the question
 * text differently, the patient name, the asking time, and an ignore button. Pressing ignore
 * passes the question id to a single IgnoreQuestionRequest that all rows share. When that request
 * reports success, the adapter hands the question to whatever listener the owner registered
 * through setOnIgnoreQuestionRequestListener. Each row also carries its QuestionContent as a keyed
 * tag that code outside the adapter can read.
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
import android.widget.Button;
import android.widget.TextView;

import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.common.IgnoreQuestionRequest;
import com.daldania.doctoranswer.domain.NewQuestion;
import com.daldania.doctoranswer.util.TimeFormatUtil;

import java.util.List;

public class NewQuestionAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private List<NewQuestion.Data.QuestionContent> mList;
	private boolean isNewQuestion;
	private static final String TAG = NewQuestionAdapter.class.getSimpleName();
	
	/**
	 * One request object serves every row, so the result listener it holds is the one set by the
	 * most recent button click.
	 */
	private IgnoreQuestionRequest ignoreQuestionRequest;
	
	public NewQuestionAdapter(List<NewQuestion.Data.QuestionContent> list,Context mContext,boolean isNewQ) {
		this.inflater = LayoutInflater.from(mContext);
		this.context = mContext;
		this.mList = list;
		this.isNewQuestion = isNewQ;
		ignoreQuestionRequest = new IgnoreQuestionRequest(mContext);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the question; the question itself is stored on the row
		// under the key_tag tag.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		View convertView = null;
		
		ViewHolder holder = null;

		if (view == null) {
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.new_question_item, null);
			holder.titleTV = (TextView) convertView.findViewById(R.id.question_title);
			holder.patientNameTV = (TextView) convertView.findViewById(R.id.patient_name);
			holder.questionTimeTV = (TextView) convertView.findViewById(R.id.ask_time);
			holder.ignoreQuestionButton = (Button) convertView.findViewById(R.id.ignoreQuestionButton);
			convertView.setTag(holder);
			
		} else {
			convertView = view;
			holder = (ViewHolder)convertView.getTag();
		}
		
		final String questionId = mList.get(position).getId();
		final NewQuestion.Data.QuestionContent questionContent = mList.get(position);
		
		
		String typeName = mList.get(position).getTypeName();
		if (typeName == null) { // 没有科室名时按空串拼接
			typeName = "";
		}
		String content = mList.get(position).getContent();
		// The title is the department name, three spaces, then the question text. For example, the
		// department "Cardiology" (10 chars) and the content "Chest pain" give a 23-char string.
		String contentMsg = typeName + "   " + content;
		
		SpannableString departString = new SpannableString(typeName + "   " + content);
		
		if (!TextUtils.isEmpty(typeName)) {
			departString.setSpan(new ForegroundColorSpan(context
					.getResources().getColor(R.color.depart_tip)), 0, mList
					.get(position).getTypeName().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		if (!TextUtils.isEmpty(content)) {
			// The content color starts right after the department name, so it also covers the
			// three spaces; in the example above it spans 10 to 23.
			departString.setSpan(new ForegroundColorSpan(context
					.getResources().getColor(R.color.content_question)),
					typeName.length(), contentMsg
							.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		holder.titleTV.setText(departString);
		
		// The add time must parse as a long; a null or non-numeric value makes Long.parseLong
		// throw NumberFormatException here.
		holder.questionTimeTV.setText(TimeFormatUtil.formatMillisInDetail(context, Long.parseLong(mList.get(position).getAddTime())));
		
		holder.patientNameTV.setText(mList.get(position).getUserName());
		
		holder.ignoreQuestionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is registered again on each click so that it captures this row's
				// questionContent, not a question bound earlier to the same recycled view.
				ignoreQuestionRequest.setOnRequestListener(new IgnoreQuestionRequest.RequestListener() {
					@Override
					public void finish(boolean isSuccess, String result) {
						
						if (isSuccess) {
							
							// Nothing is reported on failure, and a success is dropped when the
							// owner has not set a listener.
							if (mIgnoreQuestionRequestListener != null) {
								mIgnoreQuestionRequestListener.success(questionContent);
							}
						}
					}
				});
				 
				ignoreQuestionRequest.ignorePop(v, questionId);
			}
		});

		// The tag is set on every bind, so a recycled row's tag always matches the question it
		// currently shows.
		convertView.setTag(R.string.key_tag, mList.get(position));
		
		return convertView;
	}

	private class ViewHolder {
		private TextView titleTV;
		private TextView patientNameTV;
		private TextView questionTimeTV;
		private Button ignoreQuestionButton;
	}
	
	/**
	 * Owner callback that is told which question was ignored; it stays null until set.
	 */
	private IgnoreQuestionRequest.IgnoreQuestionRequestListener mIgnoreQuestionRequestListener;
	public void setOnIgnoreQuestionRequestListener(IgnoreQuestionRequest.IgnoreQuestionRequestListener listener) {
		this.mIgnoreQuestionRequestListener = listener;
	}
}

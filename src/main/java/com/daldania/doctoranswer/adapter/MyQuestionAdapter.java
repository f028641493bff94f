/*
 * Shows answered questions as one coloured line of department name plus question text, with a
 * formatted time below it. The title is a SpannableString whose first typeName.length() characters
 * get the depart_tip colour, and the time text comes from TimeFormatUtil.
 */
package com.daldania.doctoranswer.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.MyQuestionItem;
import com.daldania.doctoranswer.util.TimeFormatUtil;

import java.util.ArrayList;

/**
 * 我的问答列表：科室名 + 问题内容，以及提问时间
 */
public class MyQuestionAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<MyQuestionItem> list;

	public MyQuestionAdapter(Context context, ArrayList<MyQuestionItem> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.my_question_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.my_question_title);
			holder.time = (TextView) convertView.findViewById(R.id.my_question_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MyQuestionItem item = list.get(position);
		// A missing typeName becomes "", so the span covers zero characters and the line starts
		// with the three spaces.
		String typeName = item.getTypeName() == null ? "" : item.getTypeName();
		// 科室名用提示色，问题内容用正文色
		SpannableString text = new SpannableString(typeName + "   " + item.getContent());
		text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.depart_tip)),
				0, typeName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.title.setText(text);
		// addTime 为秒数文本
		holder.time.setText(TimeFormatUtil.formatMillisInDetail(context, Long.parseLong(item.getAddTime())));
		return convertView;
	}

	private class ViewHolder {
		TextView title;
		TextView time;
	}
}

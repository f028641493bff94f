/*
 * Lists reply templates as title and content, with an optional delete button on the right of each
 * row. The two-argument constructor passes a rightWidth of 0, which hides the button. A positive
 * rightWidth sets the button's width to that many pixels and sends its taps, with the row
 * position, to the listener set through setOnRightItemClickListener.
 */
package com.daldania.doctoranswer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.Mould;

import java.util.List;

/**
 * 回复模板列表；rightWidth 大于0时每行右侧带一个宽 rightWidth 的删除按钮，由 SwipeListView 左滑露出
 */
public class MouldAdapter extends BaseAdapter {

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	private LayoutInflater inflater;
	private List<Mould.MouldContent> list;
	private int rightWidth;
	/**
	 * May stay null; delete taps are then ignored.
	 */
	private onRightItemClickListener mListener;

	public MouldAdapter(List<Mould.MouldContent> list, Context context) {
		this(list, context, 0);
	}

	public MouldAdapter(List<Mould.MouldContent> list, Context context, int rightWidth) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.rightWidth = rightWidth;
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		this.mListener = listener;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.mould_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.mould_title);
			holder.content = (TextView) convertView.findViewById(R.id.mould_content);
			holder.delete = (TextView) convertView.findViewById(R.id.mould_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field is set again on each bind because convertView may still hold another row's
		// data.
		holder.title.setText(list.get(position).getTitle());
		holder.content.setText(list.get(position).getContent());
		// 主体部分与列表同宽（match_parent），删除按钮排在其右侧，行被左移 rightWidth 时才可见
		if (rightWidth > 0) {
			// The width is in pixels from the constructor: 200 gives a button 200 pixels wide that
			// fills the row height.
			holder.delete.setLayoutParams(new LinearLayout.LayoutParams(rightWidth,
					LinearLayout.LayoutParams.MATCH_PARENT));
			holder.delete.setVisibility(View.VISIBLE);
			// A new listener per bind captures the current position, so a recycled row never
			// reports its previous index.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onRightItemClick(v, position);
					}
				}
			});
		} else {
			// GONE rather than INVISIBLE, so the hidden button takes no space in the row.
			holder.delete.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView title;
		TextView content;
		TextView delete;
	}
}

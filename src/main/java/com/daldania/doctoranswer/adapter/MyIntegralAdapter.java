/*
 * Binds a list of monthly credit records to list rows, showing each record's month (derived from
 * its add time by CommonUtil) and its month total followed by the unit "分". Rows are recycled
 * through a MainHolder kept in the view tag, so the two TextViews are looked up only when a row is
 * first inflated.
 */
package com.daldania.doctoranswer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.MyIntegralItem;
import com.daldania.doctoranswer.util.CommonUtil;

import java.util.ArrayList;

public class MyIntegralAdapter extends BaseAdapter {
	private static class MainHolder {
		TextView month;
		TextView integral;
	}

	public volatile int isSelected = -1;
	private LayoutInflater inflater;
	private Context mContext;
	private ArrayList<MyIntegralItem> arrayList;
	private LinearLayout smallItemLy;
	private TextView sTitle;
	private ImageView sImage;

	public MyIntegralAdapter(Context mContext,
			ArrayList<MyIntegralItem> arrayList) {

		super();
		this.mContext = mContext;
		this.arrayList = arrayList;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		return arrayList == null ? 0 : arrayList.size();
	}

	@Override
	public MyIntegralItem getItem(int i) {

		MyIntegralItem myIntegralItem = null;

		// Returns null instead of throwing when the list is null or empty, or when the index is at
		// or past the end.
		if (arrayList != null && !arrayList.isEmpty() && i < arrayList.size()) {
			myIntegralItem = arrayList.get(i);
		}

		return myIntegralItem;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		View convertView = null;

		final MainHolder holder;

		// A null view means no recycled row is available, so a new row is inflated and its holder
		// is attached to it.
		if (view == null) {
			holder = new MainHolder();
			// 加载子项的表单布局
			convertView = inflater.inflate(R.layout.my_integral_item, null);
			holder.month = (TextView) convertView.findViewById(R.id.integral_item_time);
			holder.integral = (TextView) convertView.findViewById(R.id.integral_item_val);

			/* 将组件的引用保存在Java布局视图 */
			convertView.setTag(holder);
		} else {
			convertView = view;
			holder = (MainHolder) convertView.getTag();
		}

		// 从arrayList适配器中获取数据
		holder.month.setText(CommonUtil.getMonthByTime(arrayList.get(i)
				.getAddTime()));
		// Both texts are set on every call, for new and recycled rows alike, so a reused row never
		// keeps the previous record's values.
		holder.integral.setText(arrayList.get(i).getMonthCreditsTotal() + "分");

		return convertView;
	}

}

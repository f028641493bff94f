/*
 * Binds a list of DepartmentsUtils to grid cells that show an icon and a name. Entries with a null
 * name are filler cells: they keep their grid slot but show nothing and cannot be selected, and
 * getView and isEnabled both use the same null test.
 */
package com.daldania.doctoranswer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.DepartmentsUtils;

import java.util.List;

/**
 * 科室选择网格，每格一个图标和科室名
 */
public class DepartmentAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<DepartmentsUtils> list;

	public DepartmentAdapter(Context context, List<DepartmentsUtils> list) {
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

	/** 补位的空白项不可选 */
	@Override
	public boolean isEnabled(int position) {
		// Must match the null test in getView so that blank cells are both hidden and unclickable.
		return list.get(position).getDepartName() != null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.depart_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.depart_icon);
			holder.name = (TextView) convertView.findViewById(R.id.depart_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DepartmentsUtils depart = list.get(position);
		// 补位的空白项（无名称）保留格子但不显示内容
		if (depart.getDepartName() == null) {
			// INVISIBLE rather than GONE keeps the cell's size, so real items stay in their
			// columns.
			holder.icon.setVisibility(View.INVISIBLE);
			holder.name.setVisibility(View.INVISIBLE);
		} else {
			// Visibility is set back explicitly because a recycled view may come from a blank
			// cell.
			holder.icon.setVisibility(View.VISIBLE);
			holder.name.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(depart.getIconId());
			holder.name.setText(depart.getDepartName());
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView icon;
		TextView name;
	}
}

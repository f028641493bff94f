/*
 * Lists departments as check boxes, alternating between left and right layouts, and lets the user
 * tick at most maxSelect of them. Each tick or untick is written back to the Section's select flag
 * and counted in numSelect, which starts at 0. Each row also has a second check box that is given
 * the name but kept hidden.
 */
package com.daldania.doctoranswer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.Section;

import java.util.List;

public class SectionAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	private List<Section> list;
	private int maxSelect;  //最大可选择科室数
	private int numSelect;  //已选择科室数
	private int prePosition;
	private int currentPosition;

	public SectionAdapter(Context context,List<Section> list, int maxSelect) {
		this.context = context;
		// 实例化LayoutInflater子类
		mInflater = LayoutInflater.from(context);
		this.list = list;
		this.maxSelect = maxSelect;
		this.numSelect = 0;  //默认已选中为0
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the Section itself, unlike getItemId, which is always 0.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, one per layout, so the list view only recycles a row into a position of
		// the same parity.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position % 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			// Odd positions use the right-hand layout and even positions the left-hand one.
			// getItemViewType keeps a recycled view to positions of the same parity.
			if (position%2 != 0) {
				convertView = mInflater.inflate(R.layout.keshi_item_right, null);
			}else{
				convertView = mInflater.inflate(R.layout.keshi_item_left, null);
			}
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
			holder.checkBoxSingle = (CheckBox) convertView.findViewById(R.id.check_box_single);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.checkBox.setText(list.get(position).getName());
		holder.checkBoxSingle.setText(list.get(position).getName());
		holder.checkBoxSingle.setVisibility(View.GONE);
		holder.checkBox.setVisibility(View.VISIBLE);
		
		//最后一项名称为空时隐藏checkbox
		if((position== list.size() -1) && list.get(position).getName().equals("")){
			// INVISIBLE hides the box but keeps its space, so the row's layout stays intact.
			holder.checkBox.setVisibility(View.INVISIBLE);
		}
		
		// The old listener is removed before setChecked, so restoring a recycled row's state is
		// not counted as a user tick and does not change numSelect.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(list.get(position).isSelect());
		/**
		 * checkBox 选择监听动作，限制最多选择的科室数。
		 */
		holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					//设置为被选中
					list.get(position).setSelect(true);
					numSelect ++;

					// With maxSelect 3, a fourth tick raises numSelect to 4, which exceeds 3, so
					// the box is unchecked again and its select flag is cleared.
					if(numSelect > maxSelect){
						buttonView.setChecked(false);
						list.get(position).setSelect(false);
						numSelect--;
					}

				}
				else {
					//设置为未被选中
					list.get(position).setSelect(false);
					numSelect --;
				}

			}
		});

		return convertView;
	}

	private class ViewHolder {
		CheckBox checkBox;
		CheckBox checkBoxSingle;

	}

}

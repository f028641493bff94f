/*
 * Lists KeShi items as checkboxes, using a left layout for even positions and a right layout for
 * odd ones, and caps the number of ticks at maxSelect. Ticks are kept by position in checked, so
 * recycled views show the right state. numSelect counts the ticks and each item's select flag
 * mirrors its box.
 */
package com.daldania.doctoranswer.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.KeShi;

import java.util.List;

public class KeShiAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	private List<KeShi> list;
	private int maxSelect;
	private int numSelect;
	/**
	 * Position to ticked state, read on every bind; absent positions read as false.
	 */
	private SparseBooleanArray checked = new SparseBooleanArray();

	public KeShiAdapter(Context context, List<KeShi> list, int maxSelect) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		this.maxSelect = maxSelect;
		this.numSelect = 0;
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
		return 0;
	}

	/**
	 * Two view types keep recycled views on the matching layout: position 4 reuses only left
	 * views, position 5 only right ones.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position % 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		if (convertView == null) {
			holder = new ViewHolder();
			if (position % 2 != 0) {
				convertView = mInflater.inflate(R.layout.keshi_item_right, null);
			} else {
				convertView = mInflater.inflate(R.layout.keshi_item_left, null);
			}
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.checkBox.setText(list.get(position).getName());
		holder.checkBox.setVisibility(View.VISIBLE);
		// A null-named last item keeps its cell but is made INVISIBLE rather than GONE.
		if(list.get(position).getName() == null && position == list.size()-1){
			holder.checkBox.setVisibility(View.INVISIBLE);
		}
		// Detached first so that restoring the saved state on a recycled box does not run the
		// previous row's listener.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(checked.get(position));
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					list.get(position).setSelect(true);
					numSelect++;
					// 超过可选上限则撤销本次选择
					if(numSelect > maxSelect){
						buttonView.setChecked(false);
						list.get(position).setSelect(false);
						numSelect--;
					}
				}else{
					list.get(position).setSelect(false);
					numSelect--;
				}
				// Stores the box's final state, so an undone tick is saved as false.
				checked.put(position, buttonView.isChecked());
			}
		});
		return convertView;
	}
	
	private class ViewHolder {
		CheckBox checkBox;
	}
}

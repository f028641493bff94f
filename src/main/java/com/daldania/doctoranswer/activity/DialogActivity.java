/*
 * Shows a grid of either departments or doctor titles and returns the user's choice to the caller.
 * The intent picks the mode: select_title chooses titles over departments. max_select chooses
 * single selection when it is 1, using SingleAdapter with state tracked by position in isSelected
 * and by selectItemID. Any other value chooses multi selection, using SectionAdapter with state
 * tracked by each Section's select flag. The confirm button collects the chosen Section objects
 * and returns them as the serializable "select_list" extra with RESULT_OK.
 */
package com.daldania.doctoranswer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.adapter.SectionAdapter;
import com.daldania.doctoranswer.domain.Section;
import com.daldania.doctoranswer.util.ToolsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择科室或医生职称的Activity
 */
public class DialogActivity extends Activity implements View.OnClickListener {

	public static final String className = "com.daldania.doctoranswer.activity.DialogActivity";

	private GridView gridView;
	private List<Section> list;

	private Button btn;

	private String[] sectionItems = { "内科", "儿科", "男科", "皮肤性病", "五官科", "肿瘤科",
			"精神病科", "传染病", "中医科", "不孕不育", "整形美容", "外科", "妇产科" };

	private String[] doctorTitleItems = { "医师", "住院医师", "主治医师", "副主任医师",
			"主任医师" };
	private SectionAdapter adapter;
	private SingleAdapter singleAdapter;
	private int maxSelect;
	private boolean isSelectTitle; // 若此值为true，则选择医生职称

	/**
	 * Holds the single-mode checked state keyed by list position. initData fills every position
	 * from 0 to size-1 with false, so get returns a value for any shown position.
	 */
	private Map<Integer, Boolean> isSelected;
	private List beSelectedData = new ArrayList<Section>(); // 被选择的科室信息
	/**
	 * In single mode this holds the id of the checked Section; the confirm button matches list
	 * entries against it.
	 */
	private int selectItemID = -1; // 未选中时为 -1
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		                        WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.dialog_window);
		gridView = (GridView) findViewById(R.id.menzhen_gridview);
		btn = (Button) findViewById(R.id.select_btn);
		initData();
		btn.setOnClickListener(this);
	}

	private void initData() {
		list = new ArrayList<Section>();
		Intent intent = getIntent();
		maxSelect = intent.getIntExtra("max_select", 1); // 最大选择个数，默认为1个
		isSelectTitle = intent.getBooleanExtra("select_title", false);
		if (isSelected != null) {
			isSelected = null;
		}
		isSelected = new HashMap<Integer, Boolean>();
		if (isSelectTitle) { // 选择职称
			for (int j = 0; j < doctorTitleItems.length; j++) {
				Section s = new Section();
				s.setName(doctorTitleItems[j]);
				s.setId(ToolsUtils.getDoctorTitleID(doctorTitleItems[j]));
				list.add(s);
			}
		} else { // 选择科室
			for (int i = 0; i < sectionItems.length; i++) {
				Section s = new Section();
				s.setName(sectionItems[i]);
				s.setId(ToolsUtils.getSectionID(sectionItems[i]));
				list.add(s);
			}
		}
		// Pads the list to an even count so every grid row has a left and a right item: 13
		// departments become 14, and 5 titles become 6. The padding entry has an empty name, which
		// getView uses to hide it.
		if (list.size() % 2 != 0) {
			Section s = new Section();
			s.setName("");
			list.add(s);
		}

		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, false);
		}
		if (beSelectedData.size() > 0) {
			beSelectedData.clear();
		}
		adapter = new SectionAdapter(this, list, maxSelect);
		singleAdapter = new SingleAdapter(this, list);
		// Both adapters are built over the same list, but only one is attached: a max_select of 1
		// uses the single-choice adapter, and any other value uses the multi-choice one.
		if (maxSelect == 1) {
			gridView.setAdapter(singleAdapter);
		}else {
			gridView.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
		singleAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_btn:
			// This intent only carries the result back through setResult and is not started here,
			// so its target class opens no screen.
			Intent intent = new Intent(DialogActivity.this, RegisterActivity.class);
			List<Section> selectList = new ArrayList<Section>();
			// Single mode picks by selectItemID, so every entry with that id is returned. With no
			// pick the list stays empty.
			if (maxSelect == 1) {
				for (Section s : list) {
					if (s.getId() == selectItemID) {
						selectList.add(s);
					}
				}
				if (!selectList.isEmpty()) {
					Log.i("info", "s == " + selectList.get(0).getName());
				}
			} else {
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).isSelect()) {
						selectList.add(list.get(i));
					}
				}
			}
			// When nothing was chosen, an empty list is still returned with RESULT_OK.
			intent.putExtra("select_list", (Serializable) selectList);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	private class SingleAdapter extends BaseAdapter {

		private Context context;
		private List<Section> list;
		private LayoutInflater mInflater;

		public SingleAdapter(Context context, List<Section> list) {
			this.list = list;
			mInflater = LayoutInflater.from(context);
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
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				if (position % 2 != 0) {
					convertView = mInflater.inflate(R.layout.keshi_item_right,
							null);
				} else {
					convertView = mInflater.inflate(R.layout.keshi_item_left,
							null);
				}
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.check_box);
				holder.checkBoxSingle = (CheckBox) convertView
						.findViewById(R.id.check_box_single);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.checkBoxSingle.setText(list.get(position).getName());
			holder.checkBox.setVisibility(View.GONE);
			holder.checkBoxSingle.setVisibility(View.VISIBLE);
			// The trailing padding entry with an empty name keeps its cell but is made invisible,
			// so it shows nothing and takes no clicks.
			if (position == list.size() - 1
					&& list.get(position).getName().equals("")) {
				holder.checkBoxSingle.setVisibility(View.INVISIBLE);
			}
			holder.checkBoxSingle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean isChecked = false;
					// Example: clicking position 3 while it is unchecked clears every entry,
					// checks 3 and stores its id in selectItemID. Clicking it again unchecks it
					// and resets selectItemID to -1.
					if (isSelected.get(position)) {
						isChecked = false; // 若被选中，则点击一次，取消选中
					} else {
						isChecked = true; // 若未被选中，则点击一次，选中
					}

					// 若点击的不是已经被选中的项目，则取消原来选中的项目
					for (Integer p : isSelected.keySet()) {
						isSelected.put(p, false);
					}
					isSelected.put(position, isChecked);
					// Redraws every cell so the box that was checked before now shows unchecked.
					notifyDataSetChanged();
					beSelectedData.clear(); // 清空被选择的科室信息
					// 若该项被选中，则添加进新的被选择的列表
					if (isChecked) {
						beSelectedData.add(list.get(position));
					}
					list.get(position).setSelect(true);
					// A click that unchecked the item leaves nothing for the confirm button.
					selectItemID = isChecked ? list.get(position).getId() : -1;
				}
			});

			// Each bind clears every Section's select flag; single mode reads isSelected and
			// selectItemID instead of these flags.
			for (Section s : list) {
				s.setSelect(false);
			}

			holder.checkBoxSingle.setChecked(isSelected.get(position));
			return convertView;
		}

		private class ViewHolder {
			private CheckBox checkBox; // 双选框
			private CheckBox checkBoxSingle; // 单选框
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}

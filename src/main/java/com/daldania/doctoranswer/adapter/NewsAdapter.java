/*
 * Shows system notices in a list. Each row has a date, a type label, an unread marker, content
 * that collapses to two lines with an expand toggle, and a delete action. The constructor reads
 * the previous newest-notice time from shared preferences and then saves the new one, so notices
 * added since the last visit get the unread marker on this visit only. Delete posts the message id
 * along with the user id and token; on a validated reply it removes the notice from the caller's
 * list and refreshes the rows.
 */
package com.daldania.doctoranswer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.NewsBean;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.SharedPreferencesUtils;
import com.daldania.doctoranswer.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 *  系统通知Adapter
 */
@SuppressWarnings("deprecation")
public class NewsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private List<NewsBean> list;
	private SimpleDateFormat simpleDateFormat;
	/**
	 * Newest-notice time saved on the previous visit; it is 0 when nothing was stored, which marks
	 * every notice with a positive time as unread.
	 */
	private long lastTime;
	private long currentTime;
	
	public NewsAdapter(Context context,List<NewsBean> list,long latestTime){
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.list = list;
		currentTime = latestTime;
		// The read must happen before the write below; otherwise lastTime would equal currentTime
		// and the comparison in getView would use the new value.
		lastTime = (Long) SharedPreferencesUtils.getParam(context, "daldania_doctor_newsTime", 0L);
		SharedPreferencesUtils.setParam(context, "daldania_doctor_newsTime", currentTime);
			
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId both return 0; getView takes each row's notice straight from the
		// list by position.
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final NewsBean newsBean = list.get(position);
		
		ViewHolder holder = null;
		// New rows are inflated and their views cached in a ViewHolder tag; recycled rows reuse
		// the cached views.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.news_item, null);
			holder = new ViewHolder();
			holder.unreadImage = (ImageView) convertView.findViewById(R.id.unread_warm);
			holder.timeText = (TextView) convertView.findViewById(R.id.news_time);
			holder.typeText = (TextView) convertView.findViewById(R.id.news_type);
			holder.contentText = (TextView) convertView.findViewById(R.id.news_content);
			holder.clearBtn = (TextView) convertView.findViewById(R.id.delete_text);
			holder.expendBtn = (CheckBox) convertView.findViewById(R.id.show_btn);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.timeText.setText(stringToDate(newsBean.getAddTime()));
		
		// Type 0 is labeled as a system message; any other type gets empty brackets.
		if(newsBean.getType() == 0){
			holder.typeText.setText("【系统消息】");
		}else{
			holder.typeText.setText("【】");
		}
		
		// The test is strictly greater: with lastTime 100, a notice added at 150 shows the marker
		// and one added at 100 does not.
		if(newsBean.getAddTime() > lastTime){
			holder.unreadImage.setVisibility(View.VISIBLE);
		}else{
			holder.unreadImage.setVisibility(View.GONE);
		}
		
		// 复用的行先回到收起、不限行数，下面再按本条内容的行数决定
		holder.expendBtn.setChecked(false);
		// The line limit is lifted first so the count measured below reflects the whole text, not
		// a limit left over from a recycled row.
		holder.contentText.setMaxLines(Integer.MAX_VALUE);
		holder.contentText.setText(newsBean.getContent());

		
		final ViewHolder itemHolder = holder;
		// Posting defers the check until the text has been laid out, since getLineCount is not
		// meaningful before layout. For example, five lines show the toggle and clamp the text to
		// 2, while two lines hide the toggle.
		holder.contentText.post(new Runnable() {
			
			@Override
			public void run() {
				int lineCount = itemHolder.contentText.getLineCount(); //获取消息内容的行数
				if(lineCount > 2){
					itemHolder.expendBtn.setVisibility(View.VISIBLE);  //显示"展开"、"收起"按钮
					itemHolder.contentText.setMaxLines(2);
				}else{
					itemHolder.expendBtn.setVisibility(View.GONE);
				}
			}
		});
		
		 //展开
		holder.expendBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){  //已选中，展开全部
                    
                      // requestLayout makes the list remeasure the row to its new height after the
                      // line limit changes.
                      itemHolder.contentText.setMaxLines(Integer.MAX_VALUE);  
                      itemHolder.contentText.requestLayout(); 
                      
                } 
				else{
                // 收起
                      itemHolder.contentText.setMaxLines(2);  
                      itemHolder.contentText.requestLayout(); 
				}                     
			}
		});
		 
		 //清除操作
		holder.clearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestDelete(newsBean);
			}
		});
		 
		return convertView;
	}
	
	// 时间戳转日期
	private String stringToDate(long time) {
		String str = "";
		simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
		// addTime is in seconds, so it is scaled to the milliseconds Date expects before being
		// formatted as year.month.day.
		Date date = new Date(time*1000);
		str = simpleDateFormat.format(date);
		return str;
	}
	
	// 删除系统消息
	private void requestDelete(final NewsBean newsBean) {
		RequestParams params = new RequestParams();
		String userId = CommonUtil.getUserId(context);
		// The token is derived from the user id by CommonUtil and sent with it so the server can
		// authorize the delete.
		String usertoken = CommonUtil.getUserToken(userId);
		params.addBodyParameter("token", usertoken);
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("messageId", newsBean.getMessageId()+"");

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://m.doctorapp.example/DoctorApi/Doctor14/Doctor/deleteDoctorMessage", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String message) {
				ToastUtils.show(context,"删除失败，请稍后重试！");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				String result = responseInfo.result;

				if (ErrorUtil.validateResult(context,result)) {
					ToastUtils.show(context,"清除成功！");
					// The adapter holds the caller's list reference, so this removal affects that
					// list too; notifyDataSetChanged then redraws the rows without the deleted
					// notice.
					list.remove(newsBean);
					NewsAdapter.this.notifyDataSetChanged();
				} else {
					ToastUtils.show(context,"删除失败，请稍后重试！");
				}
			}
		});
		
	}
	
	 class ViewHolder {
		ImageView unreadImage;   //消息未读状态
		TextView  timeText;      //消息日期
		TextView  typeText;      //消息类型
		TextView  contentText;   //消息内容
		TextView  clearBtn;      //删除消息
		CheckBox  expendBtn;  //展开更多记录
	}
}

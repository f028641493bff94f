/*
 * Sets up app-wide services when the process starts and routes push messages into the UI. onCreate
 * installs the crash handler, configures the image loader, loads the saved user into
 * Constants.user, and then registers two push handlers. One reacts to incoming messages by
 * updating or signalling the clinic fragment through its static fields; the other turns a tapped
 * notification into a question-detail screen. Activities registered through addActivity are kept
 * in a list so that exit can finish them all before ending the process.
 */
package com.daldania.doctoranswer;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.daldania.doctoranswer.activity.QuestionDetailActivity;
import com.daldania.doctoranswer.fragment.MenZhenFragment;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.Constants;
import com.daldania.doctoranswer.util.StringUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DoctorAnswerApplication extends Application{
	private PushAgent mPushAgent;
	private Context context;
	// 添加一个将打开的Activity的集合  
	private List<Activity> list = new LinkedList<Activity>();  
	// 增加Activity到集合中  
	public void addActivity(Activity a) {  
	    list.add(a);  
	}  
	  
	// 结束所有的Activity，并杀死进程  
	public void exit() {  
		try {  
			for (Activity item : list) {  
				if (item != null) {  
					item.finish();  
				}  
			} 
		} catch (Exception e) {  
			e.printStackTrace();  
		} 
		// If finishing one activity throws, the remaining ones are skipped, but the process is
		// still killed.
		android.os.Process.killProcess(android.os.Process.myPid());  
	} 
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();  
		//注册crashHandler  
		crashHandler.init(this); 
		context = this;
		// 初始化imageLoader 
		initImageLoader(getApplicationContext());
		// mPushAgent must be set before startPush, which registers its handlers on it.
		mPushAgent = PushAgent.getInstance(context);
		//初始化用户信息
		Constants.user = CommonUtil.getUser(context);
		startPush();
	}

	/**
	 * 友盟推送开启配置message监听
	 */
	private void startPush() {
		UmengMessageHandler messageHandler = new UmengMessageHandler(){
			@Override
			public void dealWithCustomMessage(final Context context, final UMessage msg) {
				// The work is posted to the main looper so that the TextView update below runs on
				// the UI thread.
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
						Map<String, String> dataMap = msg.extra;
						// A message without extras does nothing, and so does type "4" before the clinic
						// page has shown its score view.
						if(dataMap != null && StringUtil.isNotBlank(dataMap.get("type"))) {
							String type = dataMap.get("type");
							if(type.equals("4") && MenZhenFragment.integralText != null) {
								// Example: extras with type "4" and content "120" show "120分" in
								// the clinic's score text.
								MenZhenFragment.integralText.setText(dataMap.get("content")+"分");
							}
						}
					}
				});
			}
			@Override
			public Notification getNotification(Context context, UMessage msg) {
				Map<String, String> dataMap = msg.extra;
				if(dataMap != null) {
					String type = dataMap.get("type");
					if(StringUtil.isNotBlank(type)) {
						if(type.equals("1")) {
							if(MenZhenFragment.handler != null) {
								// A type "1" message signals the clinic fragment's handler with
								// what=1 before the default notification is built; other types
								// only get the notification.
								MenZhenFragment.handler.sendEmptyMessage(1);
							}
						}
					}
				}
				return super.getNotification(context, msg);
			}
		};
		mPushAgent.setMessageHandler(messageHandler);
		
		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				Map<String, String>dataMap = msg.extra;
				if(dataMap != null) {
					String type = dataMap.get("type");
					String content = dataMap.get("content");
					Intent intent = new Intent(context, QuestionDetailActivity.class);
					// NEW_TASK is needed because startActivity is called on the Application rather
					// than on an Activity. CLEAR_TOP reuses a detail screen already in the task by
					// closing the screens above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// For both push types, the "content" extra is the id handed to the detail
					// screen.
					intent.putExtra("id", content);
					// A missing or non-numeric type opens nothing.
					int pushType = 0;
					try {
						pushType = Integer.parseInt(type);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					switch (pushType) {
					case 1:
						intent.putExtra("type", 1);
						String answer_id = dataMap.get("answer_id");			
						if (StringUtil.isNotEmpty(answer_id)) {
							intent.putExtra("answer_id", answer_id);					
						}
						startActivity(intent);						
						break;
					case 2:
						// Example: a description of "0" passes type 0, any other non-blank value
						// passes 1, and a blank or missing description passes no type extra.
						String data = dataMap.get("description");
						if(StringUtil.isNotBlank(data)) {
							if(data.equals("0")) {
								intent.putExtra("type", 0);
							}else {
								intent.putExtra("type", 1);
							}
						}
						startActivity(intent);
						break;
	                default: 
	                	break;  
						
					}
				}
				
			}
		};
		mPushAgent.setNotificationClickHandler(notificationClickHandler);
	}

	public static void initImageLoader(Context context) {

		File cacheDir = StorageUtils.getCacheDirectory(context);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.diskCache(new UnlimitedDiscCache(cacheDir))
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()

				.build();
		ImageLoader.getInstance().init(config);
	}
	
}

/*
 * Binds a conversation list of AnswerBean rows. replyType 0 rows show a doctor reply, with the
 * avatar taken from the logged-in user's doctor data and the body as either text or a voice clip.
 * All other rows show the user's message with an optional image that opens ImageShowActivity.
 * Tapping a voice row toggles playback. mPosition, mAnim and audioImageView track the one row that
 * is animating. The static splayer plays the file that mDiskCache maps voiceSrc to, and
 * LoadHandler stops the animation when the player posts message 1.
 */
package com.daldania.doctoranswer.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gauss.recorder.SpeexPlayer;
import com.gauss.speex.encode.SpeexDecoder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.activity.ImageShowActivity;
import com.daldania.doctoranswer.domain.AnswerBean;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.DiskLruCache;
import com.daldania.doctoranswer.util.FormatUtil;
import com.daldania.doctoranswer.util.MyAudioManager;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.TimeFormatUtil;
import com.daldania.doctoranswer.widght.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DetailQuestionAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Static, so one player is shared by all adapter instances. playAudio stops any previous
	 * player before starting a new one.
	 */
	public static SpeexPlayer splayer;
	private Context context;
	/**
	 * Animation of the row currently marked as playing; null until the first voice tap.
	 */
	private AnimationDrawable mAnim;
	private List<AnswerBean> list;
	/**
	 * Icon of the playing row, reset to icon_yp3 when that row is tapped again.
	 */
	private ImageView audioImageView;
	/** 标记语音动画显示 */
	private int mPosition;
	private DisplayImageOptions avatarOptions;
	/**
	 * Opened in the constructor from MyAudioManager's subdirectory and size; createFilePath turns
	 * a voiceSrc into the local clip path passed to the player.
	 */
	public DiskLruCache mDiskCache;
	private DisplayImageOptions options;

	public DetailQuestionAdapter(Context context, List<AnswerBean> list) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		File cacheDir = DiskLruCache.getDiskCacheDir(context, MyAudioManager.DISK_CACHE_SUBDIR);
		// 语音缓存上限 20MB
		mDiskCache = DiskLruCache.openCache(context, cacheDir,
				MyAudioManager.DISK_CACHE_SIZE);
		// Avatar options: exact scaling, a rounded displayer with radius 50, and
		// icon_doctor_circle while loading, for an empty uri or on failure.
		avatarOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.icon_doctor_circle)
		.showImageForEmptyUri(R.drawable.icon_doctor_circle)
		.showImageOnFail(R.drawable.icon_doctor_circle)
		.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(50)).build();
		// Options for an image attached to a user message, with doctor_image_defalut as the
		// placeholder.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.doctor_image_defalut)
				.showImageForEmptyUri(R.drawable.doctor_image_defalut)
				.showImageOnFail(R.drawable.doctor_image_defalut)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AnswerBean answerBean = list.get(position);
		final ViewHolder holder;
		// Views are looked up once at inflation and reused through the tag. Because rows are
		// recycled, each branch below sets every section's visibility again.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.detail_item, null);
			holder = new ViewHolder();
			holder.doctorImage = (ImageView) convertView
					.findViewById(R.id.doctor_image);
			holder.doctorName = (TextView) convertView
					.findViewById(R.id.doctor_name);
			holder.doctorTime = (TextView) convertView
					.findViewById(R.id.doctor_time);
			holder.doctorContent = (TextView) convertView
					.findViewById(R.id.doctor_content);
			holder.userName = (TextView) convertView
					.findViewById(R.id.user_name);
			holder.userTime = (TextView) convertView
					.findViewById(R.id.user_time);
			holder.userContent = (TextView) convertView
					.findViewById(R.id.user_content);
			holder.userLayout = (LinearLayout) convertView
					.findViewById(R.id.user_layout);
			holder.askImageView = (ImageView) convertView
					.findViewById(R.id.reask_pic);
			holder.layoutDoctor = (LinearLayout) convertView
					.findViewById(R.id.doctor_info);
			holder.layoutUser = (LinearLayout) convertView
					.findViewById(R.id.layout_userinfo);
			holder.layoutDoctorReply = (LinearLayout) convertView
					.findViewById(R.id.doctor_content_ly);

			holder.layoutAudio = (RelativeLayout) convertView
					.findViewById(R.id.audio_ly);
			holder.audioIv = (ImageView) convertView
					.findViewById(R.id.audio_play_iv);
			holder.audioLongTv = (TextView) convertView
					.findViewById(R.id.audio_long_tv);
			holder.audioProBar = (ProgressBar) convertView
					.findViewById(R.id.audio_probar);

			// Keeps the reply container from taking focus or clicks away from the list row.
			holder.layoutDoctorReply.setFocusable(false);
			holder.layoutDoctorReply.setClickable(false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Log.i("adapter", "回复内容" + position + ":" + answerBean.getContent());
		if (answerBean.getReplyType() == 0) {
			ImageLoader.getInstance().displayImage(
					CommonUtil.getUser(context).getDoctorData().getUserImage(),
					holder.doctorImage, avatarOptions);
			holder.layoutDoctorReply.setVisibility(View.VISIBLE);
			holder.doctorName.setText(answerBean.getUserName());
			holder.doctorTime.setText(TimeFormatUtil.formatMillisInDetail(
					context, answerBean.getAddTime()));
			holder.doctorContent.setText(FormatUtil.replaceBlank(answerBean
					.getContent()));
			// Reset on every bind so a recycled view never keeps another row's animation frame.
			holder.audioIv.setImageResource(R.drawable.icon_yp3);
			//录音回复
			if(answerBean.getAnswerMode() == 1){
				holder.layoutAudio.setVisibility(View.VISIBLE);
				holder.doctorContent.setVisibility(View.GONE);
				// The label is written only for a positive play time; 12 is shown as 12''.
				if (answerBean.getPlayTime() > 0) {
					holder.audioLongTv.setText(answerBean.getPlayTime()+ "''");
				}
				MyAudioManager.from(context).displayAudio(holder.layoutDoctorReply,
						holder.audioIv, holder.audioProBar,
						holder.audioLongTv, answerBean.getVoiceSrc());
				holder.layoutAudio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggle: the same row with a running animation stops the animation,
						// restores the icon, puts audio mode back to normal and stops the player.
						if(mPosition == position && mAnim != null && mAnim.isRunning()){
							mAnim.stop();
							audioImageView.setImageResource(R.drawable.icon_yp3);
							if(splayer != null){
								MyAudioManager.setMode(context, AudioManager.MODE_NORMAL);
								splayer.stopPlay();
							}
							notifyDataSetChanged();
						}else{
							// The rebind resets every icon to icon_yp3. The animation and playback
							// start 50 ms later on the holder captured when this row was bound.
							notifyDataSetChanged();
							mPosition = position;
							new Handler().postDelayed(new Runnable() {
								public void run() {
				                    holder.audioIv.setImageResource(R.anim.ico_audio_play);
				                    mAnim = (AnimationDrawable) holder.audioIv.getDrawable();
				                    mAnim.start();
				                    audioImageView = holder.audioIv;
				                    playAudio(mDiskCache.createFilePath(answerBean.getVoiceSrc()));
								}
							}, 50);
						}
					}
				});
			}else{
				holder.layoutAudio.setVisibility(View.GONE);
				holder.doctorContent.setVisibility(View.VISIBLE);
			}

			holder.layoutDoctor.setVisibility(View.VISIBLE);
			holder.layoutUser.setVisibility(View.GONE);
			holder.userLayout.setVisibility(View.GONE);
		} else {
			holder.layoutDoctorReply.setVisibility(View.GONE);
			holder.userName.setText(answerBean.getUserName());
			holder.userTime.setText(TimeFormatUtil.formatMillisInDetail(
					context, answerBean.getAddTime()));
			holder.userContent.setText(FormatUtil.replaceBlank(answerBean
					.getContent()));
			holder.layoutDoctor.setVisibility(View.GONE);
			holder.doctorContent.setVisibility(View.GONE);
			holder.userLayout.setVisibility(View.VISIBLE);
			holder.layoutUser.setVisibility(View.VISIBLE);
			holder.userContent.setVisibility(View.VISIBLE);
			holder.askImageView.setVisibility(View.GONE);
			// Visibility is reset to GONE just above, so only a non-empty image makes the
			// thumbnail appear.
			if (StringUtil.isNotEmpty(answerBean.getImage())) {
				holder.askImageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(answerBean.getImage(),
						holder.askImageView, options);
				holder.askImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A one-image list with index 0 and "id" 0, so the viewer opens on that
						// image.
						ArrayList<ImageInfo> picList = new ArrayList<ImageInfo>();
						ImageInfo info = new ImageInfo(0, answerBean.getImage());
						picList.add(info);
						Intent intent = new Intent(context,
								ImageShowActivity.class);
						/*
						 * 将当前图片的路径和当前显示的图片的id传递到ImageShowActivity
						 */
						intent.putExtra("images", picList);
						intent.putExtra("id", 0);
						context.startActivity(intent);
					}
				});
			} else {
				holder.askImageView.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	/**
	 * Created in playAudio with the no-argument Handler, so it is bound to the looper of the
	 * thread that calls playAudio. Message 1 stops the current animation and rebinds the list;
	 * other codes are ignored.
	 */
	class LoadHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 1:
				mAnim.stop();
				notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	}

	private void playAudio(String url) {
		
		// Only one clip plays at a time. The old one is stopped and audio mode reset to normal
		// before switching to in-call mode for the new one.
		if (splayer != null) {
			splayer.stopPlay();
			MyAudioManager.setMode(context, AudioManager.MODE_NORMAL);
		}
		MyAudioManager.setMode(context, AudioManager.MODE_IN_CALL);
		// The static field is replaced, so a later tap in any adapter instance stops this player.
		splayer = new SpeexPlayer(url, overListener, new LoadHandler());
		splayer.startPlay();
	}
	
	SpeexDecoder.PlayOverListener overListener = new SpeexDecoder.PlayOverListener() {
		@Override
		public void playOver(boolean isOver) {
		}
	};

	/**
	 * Per-row view cache stored in the convertView tag.
	 */
	class ViewHolder {
		ImageView doctorImage;
		TextView doctorName;
		TextView doctorTime;
		TextView doctorContent;
		TextView userContent;
		TextView userName;
		TextView userTime;
		LinearLayout userLayout;
		ImageView askImageView;

		LinearLayout layoutDoctor;
		LinearLayout layoutUser;
		LinearLayout layoutDoctorReply;

		RelativeLayout layoutAudio;
		ImageView audioIv;
		TextView audioLongTv;
		ProgressBar audioProBar;
	}

	public interface BackLisenter {
		public void backClick();
	}
}

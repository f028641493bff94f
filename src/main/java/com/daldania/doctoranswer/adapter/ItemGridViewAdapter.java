/*
 * Shows question images in a grid through the shared ImageLoader. One set of display options puts
 * the default picture in place while loading, for an empty URL and on failure, and caches images
 * in memory and on disk. A tap on any image opens ImageShowActivity with the whole list and the
 * tapped position, so the viewer can swipe across all the images.
 */
package com.daldania.doctoranswer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.activity.ImageShowActivity;
import com.daldania.doctoranswer.widght.ImageInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 问题图片网格，点击图片进入大图浏览
 */
public class ItemGridViewAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ImageInfo> images;
	private DisplayImageOptions options;

	public ItemGridViewAdapter(Context context, ArrayList<ImageInfo> images) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.images = images;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.doctor_image_defalut)
				.showImageForEmptyUri(R.drawable.doctor_image_defalut)
				.showImageOnFail(R.drawable.doctor_image_defalut)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_image_item, null);
		}
		// The ImageView is looked up on every call, recycled rows included, since no holder is
		// kept.
		imageView = (ImageView) convertView.findViewById(R.id.grid_image);
		ImageLoader.getInstance().displayImage(images.get(position).getUrl(), imageView, options);
		// The listener is replaced on each bind, so a recycled view always opens at its current
		// position.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 将图片列表和当前图片的序号传递到ImageShowActivity
				Intent intent = new Intent(context, ImageShowActivity.class);
				intent.putExtra("images", images);
				// ImageShowActivity reads this under the same key to choose its first page.
				intent.putExtra("id", position);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}

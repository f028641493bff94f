/*
 * Fetches audio files into a disk cache one request at a time and reveals each row's play controls
 * once its file is ready. displayAudio tags the row's views with the url and pushes a request onto
 * a stack. sendRequest hands the top request to a background HandlerThread, which checks the cache
 * or downloads the file, then posts MSG_REPLY or MSG_ERROR to a main-thread handler. That handler
 * retires the oldest dispatched request, marks the loader idle and calls sendRequest again, so the
 * most recently queued row is served first. Static helpers cover the recording file and the audio
 * mode.
 */
package com.daldania.doctoranswer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldania.doctoranswer.DoctorAnswerApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class MyAudioManager {
	
	public static final int REFRESH_VIEW = 0x1;
	
	/** Recording audio file name. */
	public static final String TEMP_AUDIO = "temp_audio.spx";
	/** The audio cache size. 20M */
	public static final int DISK_CACHE_SIZE = 1024 * 1024 * 20;
	/** The sub directory to cache audio. */
	public static final String DISK_CACHE_SUBDIR = "audio";
	/** The buffer size used to store the fetched audio bytes. */
	public static final int IO_BUFFER_SIZE = 8 * 1024;
	
	/**
	 * Both handlers use these codes: the worker handles MSG_REQUEST and MSG_STOP, and the
	 * main-thread handler handles MSG_REPLY and MSG_ERROR.
	 */
	private static final int MSG_REQUEST = 1;
	private static final int MSG_REPLY = 2;
	private static final int MSG_STOP = 3;
	private static final int MSG_ERROR = 4;

	public static MyAudioManager audioManager = null;
	private static Context iContext = null;
	private static DoctorAnswerApplication myapp = null;
	
	private Context mContext;
	public DiskLruCache mDiskCache;

	/**
	 * A stack, so the most recently queued request is served first. mRequestQueue holds the
	 * in-flight request that the next MSG_REPLY, or the MSG_ERROR of its failed download, removes.
	 */
	private Stack<AudioRef> mAudioQueue = new Stack<AudioRef>();
	private Queue<AudioRef> mRequestQueue = new LinkedList<AudioRef>();
	private Handler mAudioLoaderHandler;
	/**
	 * Set false when a request is dispatched. The main-thread handler sets it back to true after
	 * every message it receives.
	 */
	private boolean mAudioLoaderIdle = true;

	private MyAudioManager(Context context) {
		mContext = context;
		File cacheDir = DiskLruCache.getDiskCacheDir(context,DISK_CACHE_SUBDIR);
		mDiskCache = DiskLruCache.openCache(context, cacheDir,
				DISK_CACHE_SIZE);
	}

	public static MyAudioManager from(Context context) {
		iContext = context;
		// mAudioManagerHandler uses the no-argument Handler constructor, which binds it to the
		// looper of the thread that builds this object, so that must be the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException(
					"Cannot instantiate outside UI thread.");
		}

		// Use application context for the entire session.
		if (myapp == null) {
			// Throws ClassCastException if the application object is not a
			// DoctorAnswerApplication.
			myapp = (DoctorAnswerApplication) context.getApplicationContext();
		}

		if (audioManager == null) {
			audioManager = new MyAudioManager(myapp);
		}
		return audioManager;
	}


	/**
	 * Show an audio from cache or network.
	 * @param layoutContent
	 * @param imageView
	 * @param proBar
	 * @param audioLong
	 * @param audioUrl
	 */
	public void displayAudio(LinearLayout layoutContent,ImageView imageView,ProgressBar proBar,TextView audioLong,String audioUrl) {
		if (layoutContent != null) {
			layoutContent.setClickable(false);
			// A view already tagged with this url is left as it is, and no new request is queued.
			if (imageView.getTag() != null && imageView.getTag().toString().equals(audioUrl)) {
				
			} else {
				// An empty url posts MSG_ERROR with "", so the main handler removes nothing from
				// mRequestQueue but still marks the loader idle and calls sendRequest.
				if (audioUrl == null || audioUrl.equals("")) {
					Message msg = mAudioManagerHandler.obtainMessage(MSG_ERROR,"");
					mAudioManagerHandler.sendMessage(msg);
				} else {
					// The reply handler compares against this tag, so a row rebound to another url
					// in the meantime is not updated.
					imageView.setTag(audioUrl);
					layoutContent.setTag(audioUrl+"layout");
					proBar.setTag(audioUrl+"bar");
					audioLong.setTag(audioUrl+"text");
					String filePath = urlToFilePath(audioUrl);
					if (filePath != null) {
						queueAudio(new AudioRef(layoutContent,imageView,audioUrl,filePath,proBar,audioLong));
					}
				}
			}
		}
	}


	public void queueAudio(AudioRef requestRef) {

		// Pop stack if this request already in the queue.
		Iterator<AudioRef> iter = mAudioQueue.iterator();
		while (iter.hasNext()) {
			// Views are compared by identity, so a recycled ImageView keeps only its newest
			// waiting request.
			if (iter.next().imageView == requestRef.imageView) {
				iter.remove();
			}
		}

		mAudioQueue.push(requestRef);
		sendRequest();
	}

	private void sendRequest() {

		// The worker thread is started on the first request and reused afterwards.
		if (mAudioLoaderHandler == null) {

			// Prepare a worker thread to serve audio caching.
			HandlerThread audioLoader = new HandlerThread("audio_loader");
			audioLoader.start();
			mAudioLoaderHandler = new AudioLoaderHandler(
					audioLoader.getLooper());
		}

		// Only one request goes out while the idle flag is false. The rest wait on the stack.
		if (mAudioLoaderIdle && mAudioQueue.size() > 0) {
			AudioRef nextRef = mAudioQueue.pop();
			Message msg = mAudioLoaderHandler.obtainMessage(MSG_REQUEST,
					nextRef);
			mAudioLoaderHandler.sendMessage(msg);

			mAudioLoaderIdle = false;
			// The request is recorded in dispatch order so that the next MSG_REPLY, or the
			// MSG_ERROR of its failed download, removes this same entry.
			mRequestQueue.add(nextRef);
		}
	}

	/**
	 * Handle tasks in the worker thread.
	 */
	class AudioLoaderHandler extends Handler {

		public AudioLoaderHandler(Looper looper) {
			super(looper);
		}

		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case MSG_REQUEST:
					if (msg.obj != null && msg.obj instanceof AudioRef) {
						AudioRef audioRef = (AudioRef) msg.obj;
						String key = audioRef.url;
						if (key != null) {

							String filePath = "";
							// On a cache hit the reply carries "" instead of a path. The main
							// handler only checks that the object is a String.
							if (mDiskCache.containsKey(key)) {
								Message msgReply = mAudioManagerHandler.obtainMessage(MSG_REPLY, filePath);
								mAudioManagerHandler.sendMessage(msgReply);
							} else {
								downloadAudio(key);
							}
						}
					}
					break;
				case MSG_STOP:
					Looper.myLooper().quit();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Main thread Handler to handle message from worker thread.
	 */
	private Handler mAudioManagerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				
				switch (msg.what) {
				case MSG_REPLY:
					// Takes the oldest dispatched request from mRequestQueue.
					AudioRef audioRef = mRequestQueue.remove();
					if (audioRef != null && audioRef.imageView != null) {
						
						if (audioRef.imageView.getTag() == null || audioRef.url == null
								|| !(msg.obj instanceof String) || msg.obj == null) {
							break;
						}
						
						String temp = (String) audioRef.imageView.getTag();
						// The row is revealed only if its ImageView still carries the requested
						// url: the progress bar is hidden, the layout becomes clickable and the
						// duration text is shown.
						if (audioRef.url.equals(temp)) {
							audioRef.proBar.setVisibility(View.GONE);
							audioRef.layoutContent.setClickable(true);
							audioRef.audioLong.setVisibility(View.VISIBLE);
						}
					}
					break;
				case MSG_ERROR:
					// A failed download removes its request; the empty-url message ("") has none queued.
					if (!"".equals(msg.obj)) {
						mRequestQueue.remove();
					}
					break;
				}
			}
			
			// This runs after every message, whatever its code, so the next waiting request gets
			// dispatched.
			mAudioLoaderIdle = true;
			if (mAudioLoaderHandler != null)
				sendRequest();
		}
	};
	/**
	 * Download an audio from specified url, and write it to cache.
	 * @param urlString
	 * @return
	 */
	private File downloadAudio(String urlString) {
		File cacheFile = new File(mDiskCache.createFilePath(urlString));
		
		if (mDiskCache.containsKey(urlString)) {
			// Cache hit.
			Message msg = mAudioManagerHandler.obtainMessage(MSG_REPLY, "");
			mAudioManagerHandler.sendMessage(msg);
		} else {
		    HttpURLConnection urlConnection = null;
		    BufferedOutputStream out = null;
		    int fileSize = 0;
		    try {
		    	final URL url = new URL(urlString);
		    	urlConnection = (HttpURLConnection) url.openConnection();
		    	// Read and connect timeouts of 10000 ms each turn a stalled server into an
		    	// exception and MSG_ERROR instead of leaving the worker blocked.
		    	urlConnection.setReadTimeout(10000);
		    	urlConnection.setConnectTimeout(10000);
		        final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
		        
		        out = new BufferedOutputStream(new FileOutputStream(cacheFile));
		        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// getContentLength returns -1 when the server sends no length. fileSize stays
					// 0 for responses other than 200, and it is used for the log line below.
					fileSize = urlConnection.getContentLength();
				}
		        int len = -1;
				byte[] buffer = new byte[1024 * 4];
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				
				cacheFile.setLastModified(System.currentTimeMillis());
		    
				Message msg = mAudioManagerHandler.obtainMessage(MSG_REPLY, urlString);
				mAudioManagerHandler.sendMessage(msg);
		    } catch (final IOException e) {
		    	e.printStackTrace();
				// The url posted here is non-empty, so the main handler removes the in-flight
				// request.
				Message msg = mAudioManagerHandler.obtainMessage(MSG_ERROR, urlString);
				mAudioManagerHandler.sendMessage(msg);
		    } catch (Exception e) {
				Message msg = mAudioManagerHandler.obtainMessage(MSG_ERROR, urlString);
				mAudioManagerHandler.sendMessage(msg);
		    } finally {
		    	// Runs on success and failure alike: it releases the connection and flushes and
		    	// closes the output.
		    	if (urlConnection != null) {
		    		urlConnection.disconnect();
		    	}
		    	if (out != null) {
		    		try {
		    			out.flush();
		    			out.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    }
		    
		    Log.i("info","fileSize = " + fileSize + " cacheSize = " + cacheFile.length());
			if (fileSize != cacheFile.length()) {
				 
			}
		}
		return cacheFile;
	}

	public String urlToFilePath(String url) {
		StringBuilder filePath = new StringBuilder();
		filePath.append(DiskLruCache.getDiskCacheDir(mContext,DISK_CACHE_SUBDIR)).append('/');
		
		try {
			//处理url中包含*的情况
			String newUrl = url.replace("*", "");
			//处理url中可能包含空格的问题
			filePath.append("cache_" + URLEncoder.encode(newUrl, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return filePath.toString();
	}

	/**
	 * Config AudioManager's mode.
	 * @param context
	 * @param mode AudioManager.MODE_NORMAL AudioManager.MODE_RINGTONG AudioManager.MODE_IN_CALL
	 */
	public static void setMode(Context context, int mode) {
		// Changes the mode of the system audio service for the whole device, not only for this
		// app.
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setMode(mode);
	}

	public static String getRecordPath(Context context) {
		return CommonUtil.getCacheDir(context) + "/" + TEMP_AUDIO;
	}

	public static File getRecordFile(Context context) {
		File file = new File(getRecordPath(context));
		// Returns null, not a new File, when nothing exists at the recording path yet.
		if (file.exists()) {
			return file;
		} else {
			return null;
		}
	}
}

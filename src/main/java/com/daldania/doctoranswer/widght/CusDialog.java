/*
 * Builds a titleless white dialog in code, with an optional centered message and an optional
 * full-width "listen" button above a bar of negative and positive buttons. Builder collects texts
 * and listeners through chained setters, and create then lays out the views. Each button calls its
 * listener with the matching DialogInterface constant, or dismisses the dialog when no listener is
 * set. The listen button plays the recording at MyAudioManager.getRecordPath, and playListener
 * runs when the player's handler gets a message.
 */
package com.daldania.doctoranswer.widght;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.util.MyAudioManager;
import com.gauss.recorder.SpeexPlayer;
import com.gauss.speex.encode.SpeexDecoder;

/**
 * 自定义确认框：提示文字（或试听按钮）加 取消/确定 两个按钮
 */
public class CusDialog extends Dialog {

	public CusDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		/**
		 * Any text left unset stays null; create skips the message view when it is null, but both
		 * bar buttons are always added.
		 */
		private String message, positiveText, negativeText, time;
		private DialogInterface.OnClickListener positiveListener, negativeListener, playListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		/** 试听按钮显示录音时长，点击播放刚录的音，播完回调 listener */
		public Builder setPlayListener(String time, DialogInterface.OnClickListener listener) {
			this.time = time;
			playListener = listener;
			return this;
		}

		public CusDialog create() {
			// Type 0 omits the listen button, so setPlayListener has no effect on the result.
			return create(0);
		}

		/** type 为1时显示试听按钮 */
		public CusDialog create(int type) {
			CusDialog dialog = new CusDialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(R.color.white);
			// 16 dp in pixels, for example 48 px at density 3; the bottom padding is half of it,
			// because the button bar sits at the bottom.
			int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(pad, pad, pad, pad / 2);
			if (message != null) {
				TextView msg = new TextView(context);
				msg.setText(message);
				msg.setTextSize(16);
				msg.setGravity(Gravity.CENTER);
				msg.setPadding(0, pad, 0, pad);
				root.addView(msg);
			}
			if (type == 1) {
				// The button label joins the listen text with time, so a null time appears as the
				// text "null".
				root.addView(button(dialog, "试听 " + time, audition, DialogInterface.BUTTON_NEUTRAL),
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			LinearLayout bar = new LinearLayout(context);
			// Both buttons share one weight-1 LayoutParams with width 0, so they split the bar's
			// width equally.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			bar.addView(button(dialog, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE), lp);
			bar.addView(button(dialog, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE), lp);
			root.addView(bar);
			dialog.setContentView(root);
			return dialog;
		}

		/**
		 * A field rather than a method so it can be passed to button; it reads context and
		 * playListener when it is clicked, so a setter called after create still applies.
		 */
		private final DialogInterface.OnClickListener audition = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// Each click starts a new SpeexPlayer, so a second click during playback starts
				// another one in parallel.
				new SpeexPlayer(MyAudioManager.getRecordPath(context), new SpeexDecoder.PlayOverListener() {
					@Override
					public void playOver(boolean isOver) {
					}
				}, new Handler() {
					// The Handler is created on the thread that handles the click (the UI thread),
					// so playListener runs there; any message it receives counts as playback done.
					@Override
					public void handleMessage(Message msg) {
						if (playListener != null) {
							playListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
						}
					}
				}).startPlay();
			}
		};

		private Button button(final Dialog dialog, String text, final DialogInterface.OnClickListener l,
				final int which) {
			Button b = new Button(context);
			b.setText(text);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When a listener is set, the dialog is not dismissed here, so the listener
					// must dismiss it if it should close.
					if (l != null) {
						l.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
			return b;
		}
	}
}

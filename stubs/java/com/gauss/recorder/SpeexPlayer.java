// Stand-in for the gauss Speex library's SpeexPlayer: decodes an Ogg Speex file with JSpeex on
// its own thread and writes the PCM to an AudioTrack. When the clip ends (or cannot be read)
// without stopPlay(), it sends message 1 to the handler and calls playOver(true).
package com.gauss.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.gauss.speex.encode.SpeexDecoder;

import org.xiph.speex.spi.Speex2PcmAudioInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpeexPlayer {

	private static final int SAMPLE_RATE = 8000;

	private final String path;
	private final SpeexDecoder.PlayOverListener listener;
	private final Handler handler;
	private volatile boolean stopped;

	public SpeexPlayer(String path, SpeexDecoder.PlayOverListener listener, Handler handler) {
		this.path = path;
		this.listener = listener;
		this.handler = handler;
	}

	public void startPlay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				play();
				if (!stopped) {
					handler.sendEmptyMessage(1);
					listener.playOver(true);
				}
			}
		}).start();
	}

	public void stopPlay() {
		stopped = true;
	}

	private void play() {
		AudioTrack track = null;
		InputStream in = null;
		try {
			in = new Speex2PcmAudioInputStream(new BufferedInputStream(new FileInputStream(path)),
					new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
					javax.sound.sampled.AudioSystem.NOT_SPECIFIED);
			int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT), 3200);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			track.play();
			byte[] pcm = new byte[3200];
			int read;
			while (!stopped && (read = in.read(pcm)) > 0) {
				track.write(pcm, 0, read);
			}
			track.stop();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (track != null) {
				track.release();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

// Stand-in for the gauss Speex library's SpeexRecorder: run on its own thread, it waits for
// setRecording(true), then records 8 kHz mono 16-bit PCM from the microphone, encodes it as
// narrowband Speex with JSpeex and writes an Ogg Speex file at path until setRecording(false).
package com.gauss.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import java.io.IOException;

public class SpeexRecorder implements Runnable {

	private static final int SAMPLE_RATE = 8000;
	/** One narrowband frame: 160 samples of 16 bits. */
	private static final int FRAME_BYTES = 320;

	private final String path;
	private final Object lock = new Object();
	private boolean started;
	private volatile boolean recording;

	public SpeexRecorder(String path) {
		this.path = path;
	}

	public void setRecording(boolean recording) {
		synchronized (lock) {
			this.recording = recording;
			started |= recording;
			lock.notifyAll();
		}
	}

	@Override
	public void run() {
		synchronized (lock) {
			while (!started) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), FRAME_BYTES * 10);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(0, 8, SAMPLE_RATE, 1);
		OggSpeexWriter writer = new OggSpeexWriter(0, SAMPLE_RATE, 1, 1, false);
		byte[] pcm = new byte[FRAME_BYTES];
		byte[] encoded = new byte[FRAME_BYTES];
		try {
			writer.open(path);
			writer.writeHeader("Encoded with: JSpeex");
			record.startRecording();
			while (recording) {
				int read = record.read(pcm, 0, FRAME_BYTES);
				if (read < 0) {
					break;
				}
				if (read == FRAME_BYTES) {
					encoder.processData(pcm, 0, FRAME_BYTES);
					writer.writePacket(encoded, 0, encoder.getProcessedData(encoded, 0));
				}
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			record.stop();
			record.release();
		}
	}
}

// Stand-in for the gauss Speex library's SpeexDecoder: the app only uses its PlayOverListener,
// which SpeexPlayer calls when a clip has played to its end (the decoding is in SpeexPlayer).
package com.gauss.speex.encode;

public class SpeexDecoder {

	public interface PlayOverListener {
		void playOver(boolean isOver);
	}
}

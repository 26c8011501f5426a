package enginestub;

import GarleLin.Media.Media;

import java.util.ArrayDeque;

/**
 * Stand-in for the native VoIP engine's media path (part of the engine stand-in, see Engine). While
 * a call's media runs, the microphone frames the app hands over (after gain and mute) go to the
 * party called, and the speaker is fed what that party sends (EngineServer.sendAudio), silence
 * when nothing is queued; in the audio test (CGarleLin.TestFunction) the microphone is played back
 * instead. The echo-canceller trace keeps pairs of played and recorded frames. Callers hold the
 * lock (CLock), also on the app's audio threads.
 */
final class EngineMedia
{
	/** Ten seconds at the highest sample rate: how much audio is queued or kept at most. */
	static final int LIMIT = 160000;

	/** The codecs the engine can use (RTP payload type, bit rate, frame time in ms, sample rate), preferred first. */
	static final Media.TCodec[] CODECS = {
		new Media.TCodec(8, 64000, 20, 8000, "G.711 A-law"),
		new Media.TCodec(0, 64000, 20, 8000, "G.711 u-law"),
		new Media.TCodec(9, 64000, 20, 16000, "G.722"),
	};

	/** A queue of samples, dropping the oldest beyond LIMIT. */
	static final class Samples
	{
		private short[] data = new short[0];
		private int length;

		void add(short[] samples, int count)
		{
			if (length + count > data.length)
			{
				short[] bigger = new short[Math.min(Math.max(2 * data.length, length + count), LIMIT + count)];
				System.arraycopy(data, 0, bigger, 0, length);
				data = bigger;
			}
			System.arraycopy(samples, 0, data, length, count);
			length += count;
			if (length > LIMIT)
			{
				System.arraycopy(data, length - LIMIT, data, 0, LIMIT);
				length = LIMIT;
			}
		}

		/** Moves up to count samples into out; returns how many there were. */
		int take(short[] out, int count)
		{
			int n = Math.min(count, length);
			System.arraycopy(data, 0, out, 0, n);
			System.arraycopy(data, n, data, 0, length - n);
			length -= n;
			return n;
		}

		short[] toArray()
		{
			short[] copy = new short[length];
			System.arraycopy(data, 0, copy, 0, length);
			return copy;
		}

		void clear()
		{
			length = 0;
		}
	}

	static Media.TCodec enforced;
	static boolean active;
	static int sampleRate;
	/** The normalized number of the party called, or null in the audio test. */
	static String remote;
	static boolean loopback;
	static final Samples playout = new Samples();
	static short[] lastPlayed = new short[0];
	static int gainPercent = 100;
	static int volumePercent = 100;
	static boolean muted;
	static int underruns;
	static boolean audioStoppedWithError;
	static String audioStopMessage;
	static int traceMaxFrames;
	static final ArrayDeque<short[][]> trace = new ArrayDeque<short[][]>();

	private EngineMedia()
	{
	}

	static void reset()
	{
		stop();
		enforced = null;
		gainPercent = 100;
		volumePercent = 100;
		muted = false;
		underruns = 0;
		audioStoppedWithError = false;
		audioStopMessage = null;
		traceMaxFrames = 0;
		trace.clear();
		lastPlayed = new short[0];
	}

	/** The enforced codec, else the preferred one. */
	static Media.TCodec codec()
	{
		return enforced != null ? enforced : CODECS[0];
	}

	static int codecRate()
	{
		return codec().getSampleRate();
	}

	/** Starts the media towards a party (or the loopback); returns the sample rate. */
	static int start(String remoteNumber, boolean isLoopback)
	{
		active = true;
		sampleRate = codecRate();
		remote = remoteNumber;
		loopback = isLoopback;
		playout.clear();
		return sampleRate;
	}

	/** Stops the media; true when it was running (the app is then told to stop its audio). */
	static boolean stop()
	{
		boolean was = active;
		active = false;
		remote = null;
		loopback = false;
		playout.clear();
		return was;
	}

	static void fromRemote(String number, short[] samples)
	{
		if (active && number.equals(remote))
		{
			playout.add(samples, samples.length);
		}
	}

	/** One microphone frame; 0, or 1002 when no media runs (the app then stops capturing). */
	static int microphone(short[] samples, int count)
	{
		if (!active)
		{
			return Engine.ERR_WRONG_STATE;
		}
		int n = Math.max(0, Math.min(count, samples.length));
		short[] frame = new short[n];
		for (int i = 0; i < n; i++)
		{
			frame[i] = muted ? 0 : clip(samples[i] * gainPercent / 100);
		}
		if (traceMaxFrames > 0)
		{
			short[] played = new short[n];
			System.arraycopy(lastPlayed, 0, played, 0, Math.min(n, lastPlayed.length));
			trace.addLast(new short[][] {played, frame});
			while (trace.size() > traceMaxFrames)
			{
				trace.removeFirst();
			}
		}
		if (loopback)
		{
			playout.add(frame, n);
		}
		else if (remote != null)
		{
			if (!EngineServer.audio.containsKey(remote))
			{
				EngineServer.audio.put(remote, new Samples());
			}
			EngineServer.audio.get(remote).add(frame, n);
		}
		return Engine.OK;
	}

	/** Fills the next count samples to play: what arrived, then silence. */
	static void player(int count, short[] out)
	{
		int n = Math.max(0, Math.min(count, out.length));
		int got = active ? playout.take(out, n) : 0;
		if (got < n)
		{
			underruns++;
		}
		for (int i = 0; i < n; i++)
		{
			out[i] = i < got ? clip(out[i] * volumePercent / 100) : 0;
		}
		lastPlayed = new short[n];
		System.arraycopy(out, 0, lastPlayed, 0, n);
	}

	/** Samples per 20 ms frame at the current (or preferred) rate. */
	static int samplesPerFrame()
	{
		return (active ? sampleRate : codecRate()) / 50;
	}

	/** The oldest traced frame pair; false when none is left. */
	static boolean traceFrame(short[] speaker, short[] microphone)
	{
		short[][] pair = trace.pollFirst();
		if (pair == null)
		{
			return false;
		}
		System.arraycopy(pair[0], 0, speaker, 0, Math.min(pair[0].length, speaker.length));
		System.arraycopy(pair[1], 0, microphone, 0, Math.min(pair[1].length, microphone.length));
		return true;
	}

	private static short clip(int value)
	{
		return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
	}
}

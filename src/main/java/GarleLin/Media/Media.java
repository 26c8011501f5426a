package GarleLin.Media;

import java.util.ArrayList;

/**
 * The engine's audio side: the app's audio threads hand it microphone samples and fetch the
 * samples to play.
 */
public class Media
{
	private static Media instance = null;

	private Media()
	{

	}

	public static Media getInstance()
	{
		if (instance == null)
		{
			instance = new Media();
		}
		return instance;
	}

	public static class TCodec
	{
		private final int codec;
		private final int dataRate;
		private final int frameTime;
		private final int sampleRate;
		private final String description;

		public TCodec(int iCodec, int iDataRate, int iFrameTime, int iSampleRate, String sDescription)
		{
			codec = iCodec;
			dataRate = iDataRate;
			frameTime = iFrameTime;
			sampleRate = iSampleRate;
			description = sDescription;
		}

		public int getCodec()
		{
			return codec;
		}

		public int getDataRate()
		{
			return dataRate;
		}

		public int getFrameTime()
		{
			return frameTime;
		}

		public int getSampleRate()
		{
			return sampleRate;
		}

		public String getDescription()
		{
			return description;
		}
	}

	/**
	 * Returns 0, or an error code: 1002 and 1999 tell the caller to stop capturing.
	 */
	public native int MicrophoneData(short[] aSamples, int iSampleCount);

	/**
	 * Fills the first iSampleCount elements of aSamples.
	 */
	public native void GetSamplesForPlayer(int iSampleCount, short[] aSamples);

	public native void SpeakerBufferPlayedEmptyDetected();

	public native void JavaAudioStopped(boolean bErrorOccurred, String sErrorMessage);

	public native void SetMicrophoneGainPercentage(int iPercentage);

	public native void SetSpeakerVolumePercentage(int iPercentage);

	public native void MuteMicrophone(boolean bMuted);

	public native ArrayList<TCodec> GetSupportedCodecs();

	public native void SetEchoCancellerTraceMaxBufferSize(int iMaxBufferSize);

	public native int GetEchoCancellerSamplesPerFrame();

	/**
	 * Fills one frame of speaker and microphone samples; false when no frame is left.
	 */
	public native boolean GetEchoCancellerTraceFrame(short[] aSpeaker, short[] aMicrophone);
}

package enginestub;

import GarleLin.Media.Media;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's audio side (Robolectric shadow of GarleLin.Media.Media):
 * the app's audio threads hand over microphone frames and fetch the frames to play; the media path
 * is EngineMedia. Called from the app's audio threads as well.
 */
@Implements(Media.class)
public class ShadowMedia
{
	@Implementation
	protected int MicrophoneData(short[] aSamples, int iSampleCount)
	{
		Engine.lock();
		try
		{
			return EngineMedia.microphone(aSamples, iSampleCount);
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void GetSamplesForPlayer(int iSampleCount, short[] aSamples)
	{
		Engine.lock();
		try
		{
			EngineMedia.player(iSampleCount, aSamples);
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void SpeakerBufferPlayedEmptyDetected()
	{
		Engine.lock();
		try
		{
			EngineMedia.underruns++;
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** The app's audio threads have stopped; nothing follows. */
	@Implementation
	protected void JavaAudioStopped(boolean bErrorOccurred, String sErrorMessage)
	{
		Engine.lock();
		try
		{
			EngineMedia.audioStoppedWithError = bErrorOccurred;
			EngineMedia.audioStopMessage = sErrorMessage;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void SetMicrophoneGainPercentage(int iPercentage)
	{
		Engine.lock();
		try
		{
			EngineMedia.gainPercent = iPercentage;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void SetSpeakerVolumePercentage(int iPercentage)
	{
		Engine.lock();
		try
		{
			EngineMedia.volumePercent = iPercentage;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void MuteMicrophone(boolean bMuted)
	{
		Engine.lock();
		try
		{
			EngineMedia.muted = bMuted;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected ArrayList<Media.TCodec> GetSupportedCodecs()
	{
		return new ArrayList<Media.TCodec>(Arrays.asList(EngineMedia.CODECS));
	}

	@Implementation
	protected void SetEchoCancellerTraceMaxBufferSize(int iMaxBufferSize)
	{
		Engine.lock();
		try
		{
			EngineMedia.traceMaxFrames = iMaxBufferSize;
			while (EngineMedia.trace.size() > Math.max(0, iMaxBufferSize))
			{
				EngineMedia.trace.removeFirst();
			}
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected int GetEchoCancellerSamplesPerFrame()
	{
		Engine.lock();
		try
		{
			return EngineMedia.samplesPerFrame();
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected boolean GetEchoCancellerTraceFrame(short[] aSpeaker, short[] aMicrophone)
	{
		Engine.lock();
		try
		{
			return EngineMedia.traceFrame(aSpeaker, aMicrophone);
		}
		finally
		{
			Engine.unlock();
		}
	}
}

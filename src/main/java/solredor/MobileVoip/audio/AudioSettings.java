package solredor.MobileVoip.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;

/**
 * The device's audio defaults. AudioSettings2 holds the user's settings and falls back to these.
 */
public class AudioSettings
{
	private static AudioSettings instance;
	private int defaultMusicSpeakerVolume = 100;
	private int defaultVoiceCallSpeakerVolume = 100;

	public static AudioSettings getInstance()
	{
		if (instance == null)
			instance = new AudioSettings();
		return instance;
	}

	/**
	 * The speaker defaults are the stream volumes the device has when the app starts, in percent.
	 */
	public void init(Context context)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		defaultMusicSpeakerVolume = getVolumePercentage(audioManager, AudioManager.STREAM_MUSIC);
		defaultVoiceCallSpeakerVolume = getVolumePercentage(audioManager, AudioManager.STREAM_VOICE_CALL);
	}

	private int getVolumePercentage(AudioManager audioManager, int streamType)
	{
		return audioManager.getStreamVolume(streamType) * 100 / audioManager.getStreamMaxVolume(streamType);
	}

	/**
	 * Samsung phones carry call audio only in MODE_IN_CALL.
	 */
	public static boolean useSpecialSamsungAudioManagerFix()
	{
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public int getDefaultMusicSpeakerVolume()
	{
		return defaultMusicSpeakerVolume;
	}

	public int getDefaultVoiceCallSpeakerVolume()
	{
		return defaultVoiceCallSpeakerVolume;
	}

	public boolean overruleVolumeControl()
	{
		return false;
	}

	public boolean boostSpeakerVolume()
	{
		return false;
	}

	public boolean boostMicrophoneVolume()
	{
		return false;
	}

	public int audioManagerForRinging()
	{
		return AudioManager.STREAM_RING;
	}

	public boolean use16kHzMicrophone()
	{
		return AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
	}

	/**
	 * 0 Java audio, 1 SLES.
	 */
	public int preferredAudioMethod()
	{
		return 0;
	}

	public boolean invertProximitySensorValues(String sensorName)
	{
		return false;
	}

	public boolean audioManagerForSpeakerPhone(boolean speakerOn)
	{
		return true;
	}

	public boolean requestAudioFocus()
	{
		return true;
	}

	public int audioManagerModeForCall()
	{
		return useSpecialSamsungAudioManagerFix() ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION;
	}

	/**
	 * 1 when the call takes audio focus, 0 when it does not.
	 */
	public int getAudioScenario()
	{
		return requestAudioFocus() ? 1 : 0;
	}
}

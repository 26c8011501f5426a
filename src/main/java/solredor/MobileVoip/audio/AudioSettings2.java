package solredor.MobileVoip.audio;

import android.media.AudioManager;

import shared.MobileVoip.MobileApplication;

/**
 * The user's audio settings, kept in the app's configuration storage. A getter taking a boolean
 * answers the stored value for true and the device default for false.
 */
public class AudioSettings2
{
	private static AudioSettings2 instance;
	/**
	 * 1 while the call audio runs through Java (the in-call mode applies), 0 with the engine's own
	 * audio.
	 */
	private int audioMode = 1;

	public static AudioSettings2 getInstance()
	{
		if (instance == null)
			instance = new AudioSettings2();
		return instance;
	}

	public void setAudioMode(int audioMode)
	{
		this.audioMode = audioMode;
	}

	public int getInCallAudioMode()
	{
		return audioMode == 1 ? AudioSettings.getInstance().audioManagerModeForCall() : AudioManager.MODE_NORMAL;
	}

	public void initAudioManager()
	{
		AudioController.getInstance().setAudioManagerMode(getInCallAudioMode());
	}

	public void setSpeakerOn(boolean speakerOn)
	{
		if (AudioSettings.getInstance().audioManagerForSpeakerPhone(speakerOn))
			AudioController.getInstance().setSpeakerphoneOn(speakerOn);
	}

	/**
	 * The microphone source that worked last: 0 MIC, 1 VOICE_COMMUNICATION.
	 */
	public void setSourceType(int sourceType)
	{
		MobileApplication.instance.configStorage.putInt("MicrophoneSourceType", sourceType);
	}

	public int getAudioFocusMode(int scenario)
	{
		return MobileApplication.instance.configStorage.getInt("AudioFocusMode", scenario);
	}

	/**
	 * -1 off, 0 VCCB, 1 the platform's.
	 */
	public int getEchoCanceller()
	{
		return MobileApplication.instance.configStorage.getInt("EchoCanceller", 0);
	}

	public void setEchoCanceller(int echoCanceller)
	{
		MobileApplication.instance.configStorage.putInt("EchoCanceller", echoCanceller);
	}

	/**
	 * -1 unknown, 0 Java, 1 SLES.
	 */
	public int getAudioMethod()
	{
		return MobileApplication.instance.configStorage.getInt("AudioMethod", AudioSettings.getInstance().preferredAudioMethod());
	}

	public void setAudioMethod(int audioMethod)
	{
		MobileApplication.instance.configStorage.putInt("AudioMethod", audioMethod);
	}

	public boolean isProximityEnabled()
	{
		return MobileApplication.instance.configStorage.getBoolean("ProximityEnabled", true);
	}

	public void setProximityEnabled(boolean enabled)
	{
		MobileApplication.instance.configStorage.putBoolean("ProximityEnabled", enabled);
	}

	public boolean getBoostSpeakerVolume(boolean stored)
	{
		boolean boost = AudioSettings.getInstance().boostSpeakerVolume();
		return stored ? MobileApplication.instance.configStorage.getBoolean("BoostSpeakerVolume", boost) : boost;
	}

	public boolean getBoostMicrophoneVolume(boolean stored)
	{
		boolean boost = AudioSettings.getInstance().boostMicrophoneVolume();
		return stored ? MobileApplication.instance.configStorage.getBoolean("BoostMicrophoneVolume", boost) : boost;
	}

	/**
	 * Percent sent to the engine; a boosted default is four times the plain one.
	 */
	public int getDefaultSpeakerVolume(boolean withBoost)
	{
		return withBoost && getBoostSpeakerVolume(false) ? 400 : AudioSettings.getInstance().getDefaultVoiceCallSpeakerVolume();
	}

	public int getDefaultMicrophoneGain(boolean withBoost)
	{
		return withBoost && getBoostMicrophoneVolume(false) ? 400 : 100;
	}

	public int getSpeakerVolume(boolean stored)
	{
		int volume = getDefaultSpeakerVolume(true);
		return stored ? MobileApplication.instance.configStorage.getInt("SpeakerVolumePercentage", volume) : volume;
	}

	public int getMicrophoneGain(boolean stored)
	{
		int gain = getDefaultMicrophoneGain(true);
		return stored ? MobileApplication.instance.configStorage.getInt("MicrophoneGainPercentage", gain) : gain;
	}

	/**
	 * The microphone slider position: the gain without the boost factor of 4.
	 */
	public int getMicrophoneVolume(boolean stored)
	{
		int gain = getMicrophoneGain(stored);
		return getBoostMicrophoneVolume(stored) ? gain / 4 : gain;
	}

	/**
	 * A level of 0 means the microphone is silenced.
	 */
	public int getVolumeLevel(boolean stored)
	{
		return getMicrophoneVolume(stored);
	}
}

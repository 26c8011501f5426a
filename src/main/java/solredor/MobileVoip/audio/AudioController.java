/*
 * Wraps the platform AudioManager for a VoIP call and forwards speaker and microphone percentages
 * to the Media engine, keeping them in the application config storage. One lazily created instance
 * must receive init with a Context first; until then audioManager is null, and the methods that
 * check it skip their work or return false. Many methods take the CLock lock and open a
 * TraceScope, releasing both in finally. restoreAudioMode returns to a real earlier mode only
 * after applyCallAudioMode has saved one, and requestAudioFocus2 and abandonAudioFocus share one
 * focus listener. isSampleRateSupported2 probes device support by briefly building AudioRecord or
 * AudioTrack objects.
 */
package solredor.MobileVoip.audio;

import GarleLin.CLock;
import GarleLin.DeviceInfo.CDeviceInfo;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.MobileApplication;

public class AudioController
{
	private Context context;
	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static AudioController instance;
	private AudioManager audioManager = null;
	private int pendingMode = -1;
	private int pendingVolume = -1;
	/**
	 * Mode read by applyCallAudioMode and written back by restoreAudioMode; -1 until the first
	 * save.
	 */
	private int savedAudioMode = -1;
	/**
	 * Stream type returned by getAudioStreamType, which onVolumeChanged uses to look up the
	 * maximum volume; changed only by setAudioStreamType2.
	 */
	private int audioStreamType = AudioManager.STREAM_VOICE_CALL;
	private boolean focusRequested = false;

	/**
	 * Passed with every focus request and to abandonAudioFocus, which lets the platform match the
	 * abandon to the request. Permanent and transient loss both abandon focus, and that also puts
	 * the AudioManager back in MODE_NORMAL; a duckable loss and a gain are only logged.
	 */
	private OnAudioFocusChangeListener focusChangeListener = new OnAudioFocusChangeListener()
	{
		@Override
		public void onAudioFocusChange (int focusChange)
		{
			Log2.logInfo ("media", "onAudioFocusChange -> AUDIOFOCUS CHANGED");
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
			{
				Log2.logInfo ("media", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS");
				abandonAudioFocus ();
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
			{
				Log2.logInfo ("media", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
				abandonAudioFocus ();
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
			{
				Log2.logInfo ("media", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
			{
				Log2.logInfo ("media", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_GAIN");
			}
			Log2.logInfo ("media", "onAudioFocusChange -> focusChange: " + focusChange);
		}
	};

	public static AudioController getInstance ()
	{
		if (instance == null)
			instance = new AudioController ();

		return instance;
	}

	private AudioController ()
	{
		Log2.logInfo ("media", "AudioController -> mAfChangeListener: " + focusChangeListener + " created.");
	}

	/**
	 * Stores the Context and fetches the AudioManager that the other methods depend on. Levels are
	 * written only when MicrophoneGainPercentage has never been stored, which reads back as the
	 * -99 sentinel. Because setMicrophoneGainPercentage stores that key, later init calls leave
	 * the saved levels alone. Any failure is logged and swallowed, and the lock is released in
	 * every case.
	 */
	public void init (Context context)
	{
		CLock.getInstance ().myLock ();
		TraceScope.begin ();

		try
		{
			this.context = context;
			audioManager = (AudioManager) context.getSystemService (Context.AUDIO_SERVICE);
			if (MobileApplication.instance.configStorage.getInt ("MicrophoneGainPercentage", -99) == -99)
			{
				int vol = AudioSettings2.getInstance ().getDefaultSpeakerVolume (true);
				setMicrophoneGainPercentage (AudioSettings2.getInstance ().getDefaultMicrophoneGain (true));
				setSpeakerVolumePercentage (vol);

				// Default levels go out first, then the current AudioSettings2 values, so the
				// engine and storage end up holding the current values.
				setMicrophoneGainPercentage (AudioSettings2.getInstance ().getMicrophoneGain (true));
				setSpeakerVolumePercentage (AudioSettings2.getInstance ().getSpeakerVolume (true));
			}
		}
		catch (Throwable t)
		{
			Log2.logDebug ("media", "Init Failed, unable to set stream volume");
		}
		finally
		{
			TraceScope.end ();
			CLock.getInstance ().myUnlock ();
		}
	}

	/**
	 * Returns true when the echo-canceller setting is 0, or when the OS is below API 11 and the
	 * setting is anything but -1, and in both cases HasVfpSupport also returns true. Example:
	 * setting 2 on API 10 with that support gives true; the same setting on API 21 gives false.
	 */
	public boolean isVccbEchoCancellerUsed ()
	{
		CLock.getInstance ().myLock ();
		TraceScope.begin ();
		// Check if we should use VCCB AEC..
		try
		{
			if (((AudioSettings2.getInstance ().getEchoCanceller () == 0) || ((Build.VERSION.SDK_INT < 11) && (AudioSettings2.getInstance ().getEchoCanceller () != -1))) && CDeviceInfo.getInstance ().HasVfpSupport ())
			{
				TraceScope.logFormat (this, "Using VCCB Echo canceller");
				Log2.logInfo ("media", "Using VCCB Echo Canceller");
				return true;

			}
			else
			{
				TraceScope.logFormat (this, "NOT using VCCB Echo canceller");
				Log2.logInfo ("media", "NOT using VCCB Echo Canceller");
			}
		}
		finally
		{
			TraceScope.end ();
			CLock.getInstance ().myUnlock ();
		}
		return false;
	}

	/**
	 * Stores the value under MicrophoneGainPercentage before handing it to the Media engine; the
	 * stored key is also what makes later init calls skip their default setup.
	 */
	public void setMicrophoneGainPercentage (int microphoneGainPercentage)
	{

		CLock.getInstance ().myLock ();
		TraceScope.begin ();

		try
		{
			MobileApplication.instance.configStorage.putInt ("MicrophoneGainPercentage", microphoneGainPercentage);
			Media.getInstance ().SetMicrophoneGainPercentage (microphoneGainPercentage);
		}
		finally
		{
			TraceScope.end ();
			CLock.getInstance ().myUnlock ();
		}
	}

	/**
	 * Stores, then applies, the speaker level; getSpeakerVolumePercentage reads the same key back
	 * and gives 100 when nothing is stored.
	 */
	public void setSpeakerVolumePercentage (int speakerVolumePercentage)
	{
		CLock.getInstance ().myLock ();
		TraceScope.begin ();

		try
		{
			MobileApplication.instance.configStorage.putInt ("SpeakerVolumePercentage", speakerVolumePercentage);
			Media.getInstance ().SetSpeakerVolumePercentage (speakerVolumePercentage);
		}
		finally
		{
			TraceScope.end ();
			CLock.getInstance ().myUnlock ();
		}
	}

	public int getSpeakerVolumePercentage ()
	{
		return MobileApplication.instance.configStorage.getInt ("SpeakerVolumePercentage", 100);
	}

	/**
	 * Saves the current mode before switching to the in-call mode from AudioSettings2, so
	 * restoreAudioMode can return to it. Calls should pair with restoreAudioMode: a second call
	 * before restoring overwrites the saved mode with the in-call mode.
	 */
	public void applyCallAudioMode (Context context)
	{
		CLock.getInstance ().myLock ();
		TraceScope.begin ();

		try
		{
			if (audioManager != null)
			{
				savedAudioMode = audioManager.getMode ();
				setAudioManagerMode (AudioSettings2.getInstance ().getInCallAudioMode ());
			}
		}
		catch (Throwable t)
		{
			Log2.logDebug ("media", "Failed, unable to set audio mode");
		}
		finally
		{
			TraceScope.end ();
			CLock.getInstance ().myUnlock ();
		}
	}

	/**
	 * Writes back the mode saved by applyCallAudioMode; if none was saved, -1 is passed on, which
	 * setAudioManagerMode logs as MODE_UNKNOWN.
	 */
	public void restoreAudioMode (Context context)
	{
		CLock.getInstance ().myLock ();
		TraceScope.begin ();

		try
		{
			if (audioManager != null)
				setAudioManagerMode (savedAudioMode); // restore the saved audio mode
		}
		catch (Throwable t)
		{
			Log2.logDebug ("media", "Failed, unable to reset audio mode");
		}
		finally
		{
			TraceScope.end ();
			CLock.getInstance ().myUnlock ();
		}
	}

	/**
	 * Turns an absolute stream volume into a percentage of that stream's maximum, then stores and
	 * applies it. Example: volume 3 of maximum 5 gives 60.0, stored as 60; the int cast truncates,
	 * so 2 of 7 (28.57) becomes 28. Needs init to have run, since audioManager is used here
	 * without a null check.
	 */
	public void onVolumeChanged (int volume)
	{
		int maxVolume = audioManager.getStreamMaxVolume (getInstance ().getAudioStreamType ());
		double percentage = ((double) volume / (double) maxVolume) * 100;
		Log2.logInfo ("media", "AudioController -> volumeChanged(), maxVolume: " + maxVolume + ", volume: " + volume + " (" + percentage + "%)");
		getInstance ().setSpeakerVolumePercentage ((int) percentage);
	}

	/**
	 * Requests focus only when AudioSettings2 returns focus mode 1 for the current scenario; with
	 * any other mode no request is made and AUDIOFOCUS_REQUEST_GRANTED is returned. On API 26 and
	 * up the request is an AudioFocusRequest with media usage, speech content, AUDIOFOCUS_GAIN and
	 * delayed gain allowed; older versions use the stream-type call with
	 * AUDIOFOCUS_GAIN_TRANSIENT. A refusal is logged and sent to CrashReporter.
	 */
	public int requestAudioFocus2 (int streamType)
	{

		CLock.getInstance ().myLock ();
		TraceScope.begin ();
		try
		{

			TraceScope.logFormat (context, "streamType: " + streamType);

			int scenario = AudioSettings.getInstance ().getAudioScenario ();
			int mode = AudioSettings2.getInstance ().getAudioFocusMode (scenario);
			if (mode == 1)
			{
				String callFocusReq = "STREAM_VOICE_CALL";
				// Starts as granted, so with no AudioManager nothing is requested and the granted
				// branch is taken.
				int result = 1;

				// The label is for logging only; the stream type itself reaches only the pre-26
				// request.
				if (streamType != AudioManager.STREAM_VOICE_CALL)
					callFocusReq = "STREAM_MUSIC";

				if (audioManager != null)
				{

					// Request audio focus for playback
					if (Build.VERSION.SDK_INT >= 26)
					{
						AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder ().setUsage (AudioAttributes.USAGE_MEDIA).setContentType (AudioAttributes.CONTENT_TYPE_SPEECH).build ();
						AudioFocusRequest mFocusRequest = new AudioFocusRequest.Builder (AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes (mPlaybackAttributes).setAcceptsDelayedFocusGain (true).setWillPauseWhenDucked (true).setOnAudioFocusChangeListener (focusChangeListener).build ();

						result = audioManager.requestAudioFocus (mFocusRequest);
					}
					else
					{
						result = audioManager.requestAudioFocus (focusChangeListener,
								streamType,
								AudioManager.AUDIOFOCUS_GAIN_TRANSIENT); // focus is needed for a short time only
					}
				}
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				{
					TraceScope.logFormat (null, "requestAudioFocus => GRANTED!! (result = " + callFocusReq + ")");
					Log2.logInfo ("media", "AudioFocus granted for" + callFocusReq + ", mAfChangeListener: " + focusChangeListener);
					return result;
				}
				else
				{
					TraceScope.logFormat (null, "requestAudioFocus => NOT GRANTED!! (result = " + callFocusReq + ")");
					Log2.logDebug ("media", "AudioFocus NOT granted for" + callFocusReq);
					CrashReporter.log (getClass ().getName () + ".requestAudioFocus() > AudioFocus NOT granted for" + callFocusReq);
				}
			}
		}
		finally
		{
			TraceScope.end ();
			CLock.getInstance ().myUnlock ();
		}
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * Resets the mode to MODE_NORMAL before giving up focus, both when called directly and when
	 * the focus listener reacts to a loss. Errors are logged with the throwable and swallowed.
	 */
	public void abandonAudioFocus ()
	{
		CLock.getInstance ().myLock ();
		TraceScope.begin ();
		try
		{
			if ((audioManager != null) && (focusChangeListener != null))
			{
				setAudioManagerMode (AudioManager.MODE_NORMAL);
				int id = audioManager.abandonAudioFocus (focusChangeListener);
				Log2.logInfo ("media", "AbandonAudioFocus > result: " + id + ", mAfChangeListener: " + focusChangeListener);
			}
		}
		catch (Throwable t)
		{
			Log2.logDebugWithError ("media", "Failed, unable to abandon audio focus", t);
		}
		finally
		{
			TraceScope.end ();
			CLock.getInstance ().myUnlock ();
		}
	}

	public void setBoostSpeakerVolume (boolean enabled)
	{
		MobileApplication.instance.configStorage.putBoolean ("BoostSpeakerVolume", enabled);
		MobileApplication.instance.configStorage.putInt ("BoostSpeakerVolume", enabled ? 1 : 0);
	}

	public void setBoostMicrophoneVolume (boolean enabled)
	{
		MobileApplication.instance.configStorage.putBoolean ("BoostMicrophoneVolume", enabled);
		MobileApplication.instance.configStorage.putInt ("BoostMicrophoneVolume", enabled ? 1 : 0);
	}

	/**
	 * Records the stream type and points the volume keys of the current activity, or of the last
	 * one when none is current, at that stream; with neither, only the field changes.
	 */
	public void setAudioStreamType2 (int type)
	{
		Log2.logInfo ("media", "setAudioStreamType() -> type: " + type);
		audioStreamType = type;
		BaseActivity activityToUse = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.lastActivity;

		if (activityToUse != null)
		{
			Log2.logInfo ("media", "setAudioStreamType() -> setVolumeControlStream: " + type + ", activity: " + activityToUse);
			activityToUse.setVolumeControlStream (type);
		}
	}

	/**
	 * Only logs the current stream type; the work itself is done by
	 * AudioSettings2.initAudioManager.
	 */
	public void initAudioManager2 ()
	{
		Log2.logInfo ("media", ">>>>>>>>>>>>>>>>>>> initAudioManager() <<<<<<< using m_iAudioStreamType: " + audioStreamType + " <<<<<<<<<<< ");

		AudioSettings2.getInstance ().initAudioManager ();
	}

	public int getAudioStreamType ()
	{
		return audioStreamType;
	}

	/**
	 * Maps the mode to a name for the log, with MODE_UNKNOWN for any other value, then applies it
	 * if the AudioManager exists. It takes no CLock itself and catches every Throwable, so a
	 * failing setMode never reaches the locked methods that call it.
	 */
	public void setAudioManagerMode (int mode)
	{
		String modeDescr;
		switch (mode)
		{
			case AudioManager.MODE_IN_CALL:
				modeDescr = "MODE_IN_CALL";
				break;
			case AudioManager.MODE_IN_COMMUNICATION:
				modeDescr = "MODE_IN_COMMUNICATION";
				break;
			case AudioManager.MODE_NORMAL:
				modeDescr = "MODE_NORMAL";
				break;
			case AudioManager.MODE_RINGTONE:
				modeDescr = "MODE_RINGTONE";
				break;
			default:
				modeDescr = "MODE_UNKNOWN";
		}
		Log2.logInfo ("media", "AudioController > setAudioManagerMode: " + modeDescr + " (" + mode + ")");
		try
		{
			if (audioManager != null)
				audioManager.setMode (mode);
		}
		catch (Throwable t)
		{
			Log2.logDebugWithError ("media", "Failed, unable to set audio mode", t);
		}
	}

	/**
	 * Turns speakerphone on or off through the AudioManager; before init this does nothing, and
	 * errors are logged and swallowed.
	 */
	public void setSpeakerphoneOn (boolean switchOn)
	{

		CLock.getInstance ().myLock ();
		TraceScope.begin ();
		try
		{
			TraceScope.logFormat (context, "Switch to Speaker: " + switchOn);
			if (audioManager != null)
				audioManager.setSpeakerphoneOn (switchOn);
		}
		catch (Throwable t)
		{
			Log2.logDebugWithError ("media", "Failed, unable to set speakerphone on", t);
		}
		finally
		{
			TraceScope.end ();
			CLock.getInstance ().myUnlock ();
		}
	}

	/**
	 * Mutes at the AudioManager level, not in the Media engine; before init this does nothing.
	 */
	public void setMicrophoneMute (boolean mute)
	{

		CLock.getInstance ().myLock ();
		TraceScope.begin ();
		try
		{
			TraceScope.logFormat (context, "Mute Microphone: " + mute);
			if (audioManager != null)
				audioManager.setMicrophoneMute (mute);
		}
		catch (Throwable t)
		{
			Log2.logDebugWithError ("media", "Failed, unable to set microphone mute", t);
		}
		finally
		{
			TraceScope.end ();
			CLock.getInstance ().myUnlock ();
		}
	}

	/**
	 * Forces MODE_IN_CALL, then waits 200 ms before releasing CLock. An interrupt during the wait
	 * is printed and otherwise ignored.
	 */
	public void switchAudioManagerModeInCall2 ()
	{

		CLock.getInstance ().myLock ();
		TraceScope.begin ();
		try
		{
			TraceScope.logFormat (context, "switchAudioManagerModeInCall() Samsung mode");

			if (audioManager != null)
				setAudioManagerMode (AudioManager.MODE_IN_CALL);
			try
			{
				Thread.sleep (200);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace ();
			}
		}
		catch (SecurityException e)
		{
			CrashReporter.log (getClass ().getName () + ".switchAudioManagerModeInCall() > Exception:" + e.toString ());

		}
		finally
		{
			TraceScope.end ();
			CLock.getInstance ().myUnlock ();
		}
	}

	/**
	 * Checks whether the device accepts mono 16-bit PCM at sampleRate. It asks for the minimum
	 * buffer size, then builds either a recorder with the VOICE_COMMUNICATION source or a player
	 * on streamType using exactly that size. The rate counts as supported only if that object
	 * reaches STATE_INITIALIZED. A rejected buffer size or an IllegalArgumentException gives
	 * false, and each false result is logged once after the lock is released.
	 */
	public boolean isSampleRateSupported2 (int sampleRate, AudioDevice audioDevice, int streamType)
	{
		CLock.getInstance ().myLock ();
		TraceScope.begin ();

		AudioRecord audioRecord;
		AudioTrack audioTrack;

		int bufferSize = 0;
		boolean retVal = true;
		try
		{

			TraceScope.logFormat (context, "Indexing " + sampleRate + "Hz Sample Rate, device: " + audioDevice + ", streamType: " + streamType);
			switch (audioDevice)
			{
				case MICROPHONE:
					bufferSize = AudioRecord.getMinBufferSize (sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

					// Test the minimum allowed buffer size with this
					// configuration on this device.
					if (bufferSize != AudioRecord.ERROR_BAD_VALUE)
					{
						audioRecord = new AudioRecord (MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

						// A valid audio recorder should be in STATE_INITIALIZED
						if (audioRecord.getState () == AudioRecord.STATE_INITIALIZED)
						{
							String message = ("isSampleRateSupported() has found settings supported by the device:" + "\nSource     = " + "MICROPHONE" + "\nsRate      = " + sampleRate + "Hz" + "\nBufferSize = " + bufferSize + "\nChannel    = " + "MONO" + "\nEncoding   = " + "16BIT");

							TraceScope.logFormat (context, message);
						}
						else
							retVal = false;

						// Released whether or not initialization succeeded, so the probe keeps no
						// recorder afterwards.
						audioRecord.release ();

					}
					else
					{

						TraceScope.logFormat (context, "Incorrect buffer size detected.");
						retVal = false;
					}
					break;
				case SPEAKER:
					bufferSize = AudioTrack.getMinBufferSize (sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// Test the minimum allowed buffer size with this
					// configuration on this device.
					if (bufferSize != AudioTrack.ERROR_BAD_VALUE)
					{
						audioTrack = new AudioTrack (streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

						// A valid audio player should be in STATE_INITIALIZED
						if (audioTrack.getState () == AudioTrack.STATE_INITIALIZED)
						{

							String message = ("isSampleRateSupported() has found settings supported by the device:" + "\nSource     = " + "SPEAKER" + "\nStreamType = " + streamType + "\nsRate      = " + sampleRate + "Hz" + "\nBufferSize = " + bufferSize + "\nChannel    = " + "MONO" + "\nEncoding   = " + "16BIT");

							TraceScope.logFormat (context, message);

						}
						else
						{
							retVal = false;
						}

						// release audio
						audioTrack.release ();
					}
					else
					{

						TraceScope.logFormat (context, "Incorrect buffer size detected.");
						retVal = false;
					}
					break;

				default:
					TraceScope.logFormat (context, "Not supported Device used.");
					retVal = false;
					break;

			}

		}

		catch (IllegalArgumentException e)
		{

			TraceScope.logFormat (context, "Exception caught, error: " + e.toString ());
			retVal = false;
		}
		finally
		{
			TraceScope.end ();
			CLock.getInstance ().myUnlock ();
		}
		if (!retVal)
		{

			TraceScope.logFormat (context, "The " + sampleRate + "Hz Sampling Rate is not supported on this device");
		}

		return retVal;
	}

	/**
	 * False before init, when there is no AudioManager to ask.
	 */
	public boolean isWiredHeadsetOn ()
	{
		if (audioManager != null)
			return audioManager.isWiredHeadsetOn ();
		else
			return false;
	}

	/**
	 * Selects the probe that isSampleRateSupported2 runs: MICROPHONE builds an AudioRecord,
	 * SPEAKER an AudioTrack.
	 */
	public enum AudioDevice
	{
		MICROPHONE, SPEAKER
	};
}

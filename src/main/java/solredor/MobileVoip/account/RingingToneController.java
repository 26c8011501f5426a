package solredor.MobileVoip.account;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.trace.Log2;

public class RingingToneController implements ToneController
{
    private ToneGenerator           toneGenerator = null;
    /**
     * Percentage passed to ToneGenerator. Each ensureToneGenerator call refreshes it from the
     * speaker volume, with a minimum of 80.
     */
    private int                     volume = 100; //default
	
	private Context context;

	/**
	 * The queue to sync the arriving tone requests.
	 */
	private Handler toneHandler = new Handler();

	/**
	 * The lock to prevent simultaneous access to the currently playing tone.
	 */
	private final Object lock = new Object();

	/**
	 * The requested tone for playing. 
	 */
	private ToneRequest currentTone = null;

	/**
	 * The ringing sound of an incoming call.
	 */
	private Ringtone ringtone = null;

	/**
	 * The vibration of the phone during an incoming call.
	 */
	private Vibrator vibrator = null;

	/**
	 * The queue to sync the ring calls.
	 */
	private Handler ringHandler = new Handler();

	/**
	 * The ring continuer.
	 */
	private final Runnable ringRepeater = new Runnable()
	{
		@Override
		public void run()
		{
			if (ringtone != null)
			{
				if (ringtone.isPlaying() == false)
				{
					ringtone.play();
				}

				// Re-posts itself every 500 ms while a ringtone exists and restarts playback
				// whenever it has finished. The loop ends only through removeCallbacks in
				// stopRinging.
				ringHandler.postDelayed(ringRepeater, 500); // Repeat every
														// 500 ms.
			}
		}

	};
    
    public RingingToneController(Context context)
    {  
    	this.context = context;
		//Tries to create the tone generator here, it might be unavailable now and available later, we will create it when needed.
		ensureToneGenerator();
    }

	// TONE GENERATOR (mostly used for the DTMF tones)
	/**
	 * Ensures, if possible, tone generator creation.
	 * 
	 * @return True if the tone generator is ready to be used, False otherwise
	 */
	private boolean ensureToneGenerator()
	{
		// Get stream volume
		volume = solredor.MobileVoip.audio.AudioController.getInstance().getSpeakerVolumePercentage();
		
		/**
		 * Avoid too low a volume.
		 */
		if(volume < 80)
		{
			// Raised to a floor of 80, e.g. a speaker volume of 30 becomes 80, while 95 stays 95.
			volume = 80; 
		}
		// We already have a tone generator.
		if (toneGenerator != null)
		{
			// The clamped volume only matters when a generator is created; an existing generator
			// keeps the volume it was built with.
			return true;
		}

		Log2.logInfo("TONE", "InitToneGenerator() -> m_iVolume: " + volume + ", audioType: " + solredor.MobileVoip.audio.AudioController.getInstance().getAudioStreamType());

		try
		{
			// Creation can throw while audio resources are unavailable. The field then stays null
			// and the next call retries.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, volume);
			return true;
		}
		catch (Exception e)
		{
			String traceInfo = getClass().getName() + ".InitToneGenerator() > Exception: " + e.toString();
			CrashReporter.log(traceInfo);

			Log2.logDebug("ToneGenerator", traceInfo);
			return false;
		}
	}

    // RINGING / VIBRATOR (mostly used for incoming calls)
	@Override
	public void startRinging()
	{
		//Set the audio method according the settings.
		solredor.MobileVoip.audio.AudioController.getInstance().applyCallAudioMode(context);
				
        // Vibration starts only in vibrate or normal ringer mode. The ringtone below is started
        // whatever the ringer mode is.
        int soundMode = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        if(soundMode == AudioManager.RINGER_MODE_VIBRATE || soundMode == AudioManager.RINGER_MODE_NORMAL)
        {
    		// Get instance of Vibrator from current Context
    		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    
        	// Wait 500 ms, then alternate between vibrate and sleep.
    		long[] pattern = {500, 800, 400};
	
            if (vibrator != null)
            {
            	// The '1' here means to repeat the values starting from index 1 (which corresponds to segment VIBRATE= 800, SLEEP=400)
            	vibrator.vibrate(pattern, 1);
            }
        }
		
		// The default ringtone is looked up once and then reused for later calls.
		if (ringtone == null)
		{
			Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

			if (ringtoneUri != null)
			{
				ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
			}
		}

		if (ringtone != null)
		{
			if (ringtone.isPlaying() == false)
			{
				ringtone.play();
			}

			ringHandler.postDelayed(ringRepeater, 500); // Ring every 500 ms.
		}
	}

    @Override
	public void stopRinging()
	{
		if (ringtone != null)
		{
			// The repeater is removed before stopping, so it cannot restart playback afterwards.
			ringHandler.removeCallbacks(ringRepeater);

			if (ringtone.isPlaying() == true)
			{
				ringtone.stop();
			}
		}

		if (vibrator != null)
		{
			vibrator.cancel();
		}
		
		//Restore the audio mode.
		solredor.MobileVoip.audio.AudioController.getInstance().restoreAudioMode(context);
	}

	@Override
	public void startTone()
	{
		if(ensureToneGenerator())
    	{
	        toneGenerator.startTone(35);
		}
    }

	@Override
    public void stopTone()
    {
    	if(ensureToneGenerator())
    	{
    		toneGenerator.stopTone();
    	}
    }
    
    @Override
	public void playErrorTone()
    {
		playTone(40, 3000);
    }
    
    @Override
	public void playBusyTone()
    {
		playTone(32, 2000);
    }
    
    @Override
	public void playCongestionTone()
    {
    	playTone(21, 2000);
    }
      
	/**
	 * Method to implement playback of the DTMF tones.
	 * 
	 * @param keyCode
	 *            The key generated DTMF code to play.
	 */
	public void playDtmf(int keyCode)
	{
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        
        Log2.logInfo("TONE", "PlayDTMF() -> Volume: " + solredor.MobileVoip.audio.AudioController.getInstance().getSpeakerVolumePercentage() + ", audioType: " + solredor.MobileVoip.audio.AudioController.getInstance().getAudioStreamType() + ", ringer mode: " + am.getRingerMode());
			if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
			{
				// DTMF feedback plays only in normal ringer mode, for 20 ms per key.
				playTone(keyCode, 20);
            }
	}

	private void playTone(int toneId, int durationMillisec)
	{
		// Tone changes and the delayed stop both run under lock. The stop therefore sees
		// currentTone set, and a stop posted for a replaced request does nothing.
		synchronized (lock)
		{
			try
			{
				// Stop the previous tone.
				if (currentTone != null)
				{
					// Stop the current one so new can be played.
					if(ensureToneGenerator())
					{
						toneGenerator.stopTone();
					}
					// Marking the replaced request inactive turns its pending delayed stop into a
					// no-op, so the new tone is not cut short.
					currentTone.active = false;
					currentTone = null;
				}

				// Initialize request data and play current tone.
				final ToneRequest request = new ToneRequest(toneId, durationMillisec);
				if(ensureToneGenerator())
				{
					toneGenerator.startTone(request.toneId);
				}

				// Stop tone after given duration.
				toneHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (lock)
						{
							if (request.active == true)
							{
								stopCurrentTone();
							}
						}

					}
				}, request.durationMs);

				// Set new request as current.
				currentTone = request;
			}
			catch (Exception e)
			{
				Log2.logDebug("ToneGenerator", "Error: " + e.getMessage());
			}

		}
	}

	private void stopCurrentTone()
	{
		synchronized (lock)
		{
			if(ensureToneGenerator())
			{
				toneGenerator.stopTone();
			}

			currentTone = null;
		}
	}

	/**
	 * Handling tone requests.
	 */
	private class ToneRequest
	{
		public ToneRequest(int toneId, int durationMs)
		{
			this.toneId = toneId;
			this.durationMs = durationMs;
			this.active = true;
		}

		public int toneId;

		public int durationMs;

		public boolean active;
	}
}

package solredor.MobileVoip.account;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import solredor.MobileVoip.audio.AudioSettings2;
import solredor.MobileVoip.audio.MicSpeakerManager;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.VoipJumper.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

/**
 * Implements the audio parts of the media related callbacks from the common VoIP code. 
 *
 */
public class MediaAudioHandler implements MediaListener
{
	/**
	 * Current state of the audio routing.
	 */
	private AudioState routeState = new AudioState();
	
	/**
	 * Audio route setup completed.
	 */
	private boolean routeActive = false;

	/**
	 * Null until start is called; call it before any media callback arrives, because the
	 * quality and route callbacks use it without a null check.
	 */
	private Context context; 

	/**
	 * Set this with initialize before a quality value of 0..4 can arrive, because that branch
	 * reads the connection type from it.
	 */
	private ConnectivityControl callState;

    /**
     * The object that records maximum of 10 microphone measurements.
     */
    MeasurementHistory measurementHistory = new MeasurementHistory();
    

    /**
     * Constructor.
     * 
     * @param context
     *            Not used; the context is set with start.
     */
    public MediaAudioHandler(Context context)
    {
    }

    public void initialize(ConnectivityControl ccb)
    {
    	callState = ccb;
    }
    
    public void start(Context context)
    {
    	this.context = context;
    }



    //--------------------------------------------------------------------------
    //
    // Callback methods.
    //
    //--------------------------------------------------------------------------

    /**
     * Starts microphone and speaker with the given parameters and, once the
     * audio route is set up, re-applies the speaker and mute state.
     * 
     * @param microphoneSamplesPerSecond
     *            The stream sampling rate.
     * @param streamType
     *            Speaker stream type.
     * @param enableEchoReduction
     *            Echo reduction flag; not used here.
     */
    @Override
    public void IMediaStartMicrophoneAndSpeaker(int microphoneSamplesPerSecond,
        int streamType, boolean enableEchoReduction)
    {
		TraceScope.logFormat(this, "IMediaStartMicrophoneAndSpeaker api: " + Build.VERSION.SDK_INT + ", max api: " + Build.VERSION_CODES.M);

    	// Runtime permissions exist only from API 23. Below that, or while no context is set, the
    	// check is skipped and the start goes ahead.
    	if (Build.VERSION.SDK_INT >= 23 && context != null)
        {
			int audioPermissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
			if (audioPermissionCheck == PackageManager.PERMISSION_DENIED)
			{
				Log2.logDebug("PERMISSION", "[" + getClass().getName() + "] IMediaStartMicrophoneAndSpeaker() -> We've not been granted the RECORD_AUDIO permission");
				// Without RECORD_AUDIO neither microphone nor speaker is started, and routeActive
				// keeps its value.
				return;
			}
		}

        MicSpeakerManager.getInstance().start(microphoneSamplesPerSecond,
            streamType, context);

		// The stored speaker and mute values are re-applied here only if IMediaAudioMethodSwitched
		// has already set up a route. On a first start they are applied when that route switch
		// arrives.
		if (routeActive)
		{
			Intent intent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
			context.sendBroadcast(intent);
			setSpeakerOn(routeState.speakerOn);
			setMicMuted(routeState.microphoneOn);
		}
    }

    /**
     * Stops microphone and speaker processing.
     */
    @Override
    public void IMediaStopMicrophoneAndSpeaker()
    {
        TraceScope.logFormat(this, "IMediaStopMicrophoneAndSpeaker");
        
        MicSpeakerManager.getInstance().stop();

        // Cleared so that the next start does not re-apply the route state until a new audio
        // method switch marks the route active again.
        routeActive = false;
    }

    /**
     * Processes received media signal quality info: (0..4) - poor,
     * (5..6) - fair, (7..9) - good, 10 - excellent.
     * 
     * The media channel quality is processed and a broadcast is sent by
     * means of which the UI is informed about the new call quality.
     * 
     * @param quality
     *            Current media channel quality value.
     */
    @Override
    public void IMediaStreamPlayoutQuality(int quality)
    {
        TraceScope.logFormat(this, "IMediaStreamPlayoutQuality - iQuality=%d", quality);
        
        // Indicates whether the network is good or not.
        String networkQualityString = "";
        // Indicates whether the call is good or not. It is used for showing status in a call.
        String callQualityString = "";
        
        // Values outside 0..10, negatives included, fall to the default case: the network text
        // says unknown and the call text is left blank.
        switch (quality)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                networkQualityString = context.getResources().getString(R.string.AppMediaControl_NetworkQualityPoor);
            	// On poor quality over a cellular connection, the call text asks the user to
            	// switch to Wi-Fi instead of reporting poor quality.
            	switch (callState.getConnectionType())
            	{
            		case connectionType2G:
            		case connectionType3G:
            		case connectionType4G:
                        callQualityString = context.getResources().getString(R.string.AppMediaControl_AskToSwitchToWifi);
                        break;
                        
                    default:
                    	callQualityString = context.getResources().getString(R.string.AppMediaControl_CallQualityPoor);
            	}	
                break;
            case 5:
            case 6:
                networkQualityString = context.getResources().getString(R.string.AppMediaControl_NetworkQualityFair);
                callQualityString = context.getResources().getString(R.string.AppMediaControl_CallQualityFair);
                break;
            case 7:
            case 8:
            case 9:
                networkQualityString = context.getResources().getString(R.string.AppMediaControl_NetworkQualityGood);
                callQualityString = context.getResources().getString(R.string.AppMediaControl_CallQualityGood);
                break;
            case 10:
                networkQualityString = context.getResources().getString(R.string.AppMediaControl_NetworkQualityExcellent);
                callQualityString = context.getResources().getString(R.string.AppMediaControl_CallQualityExcellent);
                break;
            default:
                networkQualityString = context.getResources().getString(R.string.AppMediaControl_NetworkQualityUnknown);
                callQualityString = ""; 
                break;
        }

        // The raw value is sent with the strings, so receivers can tell 4 from 0 even though both
        // map to the same poor texts.
        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.QUALITY");
        intent.putExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING", networkQualityString);
        intent.putExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING", callQualityString);
        intent.putExtra("solredor.MobileVoip.Value.QUALITY_INT", quality);

        context.sendBroadcast(intent);
    }

    /**
     * The method switches the audio routes according each audio method change.
     * 
     * @param iMethod
     *            Code of the audio method that is to be started.
     */
    @Override
    public void IMediaAudioMethodSwitched(int iMethod)
    {
    	TraceScope.begin();
    	try
    	{
	        TraceScope.logFormat(this, "IMediaAudioMethodSwitched - iMethod=%d", iMethod);

	        // Re-apply the speaker and mute state on the new route.
	        routeActive = true;
	        setSpeakerOn(routeState.speakerOn);
	        setMicMuted(routeState.microphoneOn);
	
            // Method 1 selects audio mode 0; every other method code selects audio mode 1.
            if (iMethod != 1)
            {
                AudioSettings2.getInstance().setAudioMode(1);
            }
	        else
	        {
	        	AudioSettings2.getInstance().setAudioMode(0);
	        }
    
	        // Signal that the audio route is set up.
	        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
	        context.sendBroadcast(intent);
    	}
    	finally
    	{
    		TraceScope.end();
    	}
    }

    // ------------------------------------------------------------------------
    //
    // Public methods.
    //
    // ------------------------------------------------------------------------
    
    public void setSpeakerOn(boolean speakerOn)
    {
    	// The value is stored before it is applied, so a later start or route switch re-applies
    	// the last requested speaker state.
    	this.routeState.speakerOn = speakerOn;
		AudioSettings2.getInstance().setSpeakerOn(speakerOn);
    }
    
    public void toggleSpeaker()
    {
		setSpeakerOn(routeState.speakerOn == false); //Toggle
    }
    
    public void setMicMuted(boolean micMuted)
    {
    	this.routeState.microphoneOn = micMuted;
		Media.getInstance().MuteMicrophone(micMuted);
    }
    
    public void toggleMicrophone()
    {
    	CLock.getInstance().myLock(); // read and change the mute state under the common lock
		setMicMuted(routeState.microphoneOn == false);
    	CLock.getInstance().myUnlock();
    }
    
    public void reset()
    {
    }

	/**
	 * Returns the live field, not a copy. Changes made through it change what the next start or
	 * route switch re-applies.
	 */
	public AudioState getAudioState() {
		return routeState;
	}





	// ------------------------------------------------------------------------
    //
    // Public inner classes.
    //
    // ------------------------------------------------------------------------

    /**
     * Implements the microphone measurement recording. Restricts the
     * measurement count to 10 and starts with the last stored result.
     * 
     */
    private class MeasurementHistory extends ArrayList
    {
        /**
         * {@inheritDoc}
         * 
         * @see java.util.ArrayList#add(java.lang.Object)
         */
        @Override
        public boolean add(Object object)
        {
            // Every add goes through the 10-entry limit. The cast means that adding anything other
            // than a String throws ClassCastException.
            return addLimited((String) object);
        }

        public MeasurementHistory()
        {
            // Seeds the list with the stored last result, or with the default given here, so the
            // history always holds at least one entry after construction.
            addLimited(MobileApplication.instance.configStorage.getString("LastMicrophoneMeasurementResult", ""));
        }

        /**
         * Adds a new measurement to the saved measurements.
         * 
         * @param object
         *            The microphone sensitivity measurement result.
         * @return The superclass method result.
         */
        public boolean addLimited(String object)
        {
            boolean result;

            // Keeps at most 10 entries. At 10 the oldest entry (index 0) is dropped before
            // appending, so entries 1..10 plus a new one leave 2..10 and the new one.
            if (size() < 10)
            {
                result = super.add(object);
            }
            else
            {
                remove(0);
                result = super.add(object);
            }

            return result;
        }

    }
}

/*
 * Builds a volume screen with a microphone slider, a speaker slider, two boost check boxes and a
 * reset button, and sends each change to the AudioController singleton, the system AudioManager
 * and an analytics tracker. onCreateView inflates the layout and seeds each control from
 * AudioSettings2 or the current stream volume before attaching its listener. The reset button
 * writes stored defaults into the controls, so their own listeners apply them. Microphone slider
 * positions are multiplied by a boost factor while mic boost is checked, and the mute icon and
 * toasts follow the resulting gain.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.audio.AudioSettings2;
import solredor.MobileVoip.trace.Log2;
import solredor.VoipJumper.R;

public class VolumeControlFragment extends BaseDetailsFragment {

	private SeekBar micVolumeSeekBar;
	private SeekBar speakerVolumeSeekBar;
	private CheckBox speakerBoostCheckBox;
	private CheckBox micBoostCheckBox;
	private Button resetMicButton;
	private ImageView speakerIcon;
	private ImageView microphoneIcon;
	
	private AudioManager audioManager;
	
	/**
	 * Starts as the voice call stream and is replaced in onCreateView by the controller's stream
	 * type; it only sets the speaker slider's first position, since the speaker listener asks the
	 * controller again on every change.
	 */
	private int streamType = AudioManager.STREAM_VOICE_CALL;
	
	final int minProgress = 0;
	final int mutedProgress = 0;
	/**
	 * The microphone slider range; with boostFactor 4 a slider at 400 sends a gain of 1600 to the
	 * controller.
	 */
	final int maxMicProgress = 400;
	/**
	 * This and highVolumeProgress are the toast thresholds, compared against the stored microphone
	 * volume, not against the boosted gain.
	 */
	final int lowVolumeProgress = 60;
	final int highVolumeProgress = 350;
	final int boostFactor = 4;
	/**
	 * Also used as the speaker percentage while speaker boost is checked, so the controller then
	 * gets 400 whatever the slider shows.
	 */
	final int maxProgress = maxMicProgress;
	
	/**
	 * Mirrors the icon chosen by updateMuteIcon.
	 */
	boolean isMuted = false;

	public static int getLayoutIds() {
		return R.layout.fragment_volume_control;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(getLayoutIds(), container, false);

		if (savedInstanceState == null) {
			getArguments();
		}

		audioManager = (AudioManager) getApp().getSystemService(Context.AUDIO_SERVICE);

		//--Microphone-------------------------------------------------------

		microphoneIcon = (ImageView)fragmentView.findViewById(R.id.imageviewMicrophone);
		// Tints both slider icons with the same color resource.
		microphoneIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.SliderIcons)); 
		
		speakerIcon = (ImageView)fragmentView.findViewById(R.id.imageviewSpeaker);
		speakerIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.SliderIcons)); 
		
		resetMicButton = (Button) fragmentView.findViewById(R.id.Btn_MicrophoneVolumeDefault);
		resetMicButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each setter fires its control's listener only when the value actually changes,
				// so a reset that moves nothing sends no gain or analytics event. The slider is
				// reset first under the old boost state, then a boost change recomputes the gain
				// from the new slider position.
				micVolumeSeekBar.setProgress(AudioSettings2.getInstance().getMicrophoneVolume(false));
				speakerBoostCheckBox.setChecked(AudioSettings2.getInstance().getBoostSpeakerVolume(false));
				micBoostCheckBox.setChecked(AudioSettings2.getInstance().getBoostMicrophoneVolume(false));
				
				//set speaker back to default:
				int oldVolume = 100;	// default value for other stream types
				if (AudioController.getInstance().getAudioStreamType() == AudioManager.STREAM_MUSIC)
					oldVolume = AudioSettings.getInstance().getDefaultMusicSpeakerVolume();
				else if (AudioController.getInstance().getAudioStreamType() == AudioManager.STREAM_VOICE_CALL)
					oldVolume = AudioSettings.getInstance().getDefaultVoiceCallSpeakerVolume();
				
				// Setting the progress runs the speaker listener, which applies the default to the
				// system stream and the controller.
				speakerVolumeSeekBar.setProgress(oldVolume);
			}
		});
		
		micVolumeSeekBar = (SeekBar) fragmentView.findViewById(R.id.MicrophoneVolumeSeekbar);
		micVolumeSeekBar.setMax(maxMicProgress);
		// The initial progress is set before the listener is attached, so opening the screen sends
		// no gain change or analytics event. This order also keeps the listener from reading
		// micBoostCheckBox before it is assigned.
		// The stored gain includes the boost; getMicrophoneVolume gives it back as a slider position.
		micVolumeSeekBar.setProgress(AudioSettings2.getInstance().getMicrophoneVolume(true));
		
		micVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The toast is shown once when the finger lifts, not on every step of the drag.
                showVolumeToast();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int volume = progress;
                // Example: slider at 50 with mic boost checked sends 200; a slider at 0 stays 0
                // and switches to the muted icon.
                if (progress > 0 && micBoostCheckBox.isChecked())
                    volume *= boostFactor;

                AudioController.getInstance().setMicrophoneGainPercentage(volume);
                updateMuteIcon(volume == 0);

                // Fires on every progress change, including programmatic ones from the reset
                // button, not only on user drags.
                mTracker.trackEvent
                    (
                        getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicVolChanged),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L
                    );
            }
        });
		
		// Read after the microphone setup and used only for the initial speaker position below.
		streamType = AudioController.getInstance().getAudioStreamType();

		//--Speaker-------------------------------------------------------
		
		speakerVolumeSeekBar = (SeekBar) fragmentView.findViewById(R.id.SpeakerVolumeSeekbar);
		speakerVolumeSeekBar.setMax(100);

		int maxVolume = audioManager.getStreamMaxVolume(streamType);
		double currentVolume = audioManager.getStreamVolume(streamType);
		// The stream's volume steps are turned into a percentage and truncated. Example: step 3 of
		// a 5-step stream gives 60.
		int percent = (int)(currentVolume / maxVolume * 100.0);
		// Set before the listener is attached, so opening the screen does not rewrite the stream
		// volume.
		speakerVolumeSeekBar.setProgress(percent);

		speakerVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mTracker.trackEvent
					(
						getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerVolChanged),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						1L
					);

				// The stream type is queried again so the change goes to whichever stream the
				// controller uses now.
				int maxVolume = audioManager.getStreamMaxVolume(AudioController.getInstance().getAudioStreamType());
				// Example: 50 percent of a 7-step stream is 3.5, which the cast below truncates to
				// step 3; flags of 0 ask the system to show no volume panel.
				double convertedProgress = (progress / 100.0 * maxVolume);
                Log2.logInfo("VOLUME", "VolumeControl -> onProgressChanged(), old: " + audioManager.getStreamVolume(AudioController.getInstance().getAudioStreamType()) + ", value: " + progress + ", max: " + maxVolume + ", volume: " + convertedProgress);

				audioManager.setStreamVolume(AudioController.getInstance().getAudioStreamType(), (int)convertedProgress, 0);
				// The controller gets the raw slider percentage alongside the system stream step.
				AudioController.getInstance().setSpeakerVolumePercentage(progress);
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		//-------------------------------------------------------
		
		speakerBoostCheckBox = (CheckBox) fragmentView.findViewById(R.id.CheckBox_BoostSpeakerVolume);
		// Seeded before the listener is attached, so no analytics event or controller call happens
		// on open.
		speakerBoostCheckBox.setChecked(AudioSettings2.getInstance().getBoostSpeakerVolume(true));

		speakerBoostCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final String actionLabel = isChecked ? "[on]" : "[off]";
				mTracker.trackEvent
					(
						getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerBoost) + actionLabel,
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						1L
					);

				AudioController.getInstance().setBoostSpeakerVolume(isChecked);
				
				int progress = speakerVolumeSeekBar.getProgress();
				// The isChecked argument and speakerBoostCheckBox.isChecked() agree here; checked
				// gives 400, unchecked gives the slider value.
				int volume = speakerBoostCheckBox.isChecked() ? maxProgress : progress;
				AudioController.getInstance().setSpeakerVolumePercentage(volume);
			}
		});
		
		//-------------------------------------------------------

		micBoostCheckBox = (CheckBox) fragmentView.findViewById(R.id.CheckBox_BoostMicrophoneVolume);
		micBoostCheckBox.setChecked(AudioSettings2.getInstance().getBoostMicrophoneVolume(true)); 

		micBoostCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final String actionLabel = isChecked ? "[on]" : "[off]";
				mTracker.trackEvent
					(
						getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicBoost) + actionLabel,
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						1L
					);

				AudioController.getInstance().setBoostMicrophoneVolume(isChecked);

				int progress = micVolumeSeekBar.getProgress();
				// Recomputes the gain from the current slider. Example: slider 100 becomes 400
				// when boost is turned on and 100 again when it is turned off.
				int volume = micBoostCheckBox.isChecked() ? progress*boostFactor : progress;
				AudioController.getInstance().setMicrophoneGainPercentage(volume);
			}
		});

		return fragmentView;
	}

    @Override
    public void onResume() {
        super.onResume();
        // The mic slider was seeded before its listener existed, so the icon is first set here
        // from the stored volume and refreshed each time the screen returns.
        updateMuteIcon(AudioSettings2.getInstance().getMicrophoneVolume(true) == 0);
    }

	/**
	 * Set the mute/no mute icon depending on microphone volume.
     */
	private void updateMuteIcon(boolean muted) {
        // Changes the icon's background drawable; the tint set in onCreateView stays as it is.
        if (muted) {
            microphoneIcon.setBackgroundResource(R.drawable.ic_mic_off_white_36dp);
            isMuted = true;

        }
        else {
            microphoneIcon.setBackgroundResource(R.drawable.ic_mic_white_36dp);
            isMuted = false;
        }
    }

    /**
     * Show toast with appropriate message based on microphone volume.
     */
    private void showVolumeToast() {
        // Reads the stored volume, not the slider. Example: 0 shows the muted toast, 30 the low
        // one, 360 the high one, and 61 to 349 show nothing.
        int current = AudioSettings2.getInstance().getMicrophoneVolume(true);

        if (current == mutedProgress) {
            getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.VolumeControlActivity_ToastMuted),
                    Toast.LENGTH_LONG, Gravity.CENTER);
        } else if (current <= lowVolumeProgress) {
            getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume),
                    Toast.LENGTH_LONG, Gravity.CENTER);
        } else if (current >= highVolumeProgress) {
            getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.VolumeControlActivity_ToastHighVolume),
                    Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }
}

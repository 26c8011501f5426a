/*
 * Drives the volume screen of a logged-on app through its views and checks the results in three
 * places: the app's stored settings, the system audio stream and, during a call, what the far end
 * receives. One test opens the screen from the drawer, moves both bars, reopens the screen and
 * resets to default. Another releases the bar through its listener so that the toasts appear. The
 * last reaches the same screen from a connected call's microphone button.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import host.AppHost;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.MainActivityTest;
import solredor.VoipJumper.R;

/** The volume screen, from the drawer and from a call's mute button at level 0. */
@RunWith(AppTestRunner.class)
public class VolumeControlFragmentTest {
    final AppHost host = new AppHost();

    /**
     * The -1 default makes a missing setting fail any assertion that expects a real percentage.
     */
    static int gain() {
        return MobileApplication.instance.configStorage.getInt("MicrophoneGainPercentage", -1);
    }

    static int micIcon(android.app.Activity screen) {
        // Compares the drawable's source resource id, read through Robolectric's shadow, rather
        // than the image itself.
        return shadowOf(screen.findViewById(R.id.imageviewMicrophone).getBackground()).getCreatedFromResId();
    }

    @Test
    public void theSlidersAndBoostsSetTheGainAndTheSpeakerVolume() throws Exception {
        MainActivity main = (MainActivity) host.startLoggedOn("demo", "secret", 500);
        MainActivityTest.tapDrawer(main, "Volume");
        SeekBar mic = main.findViewById(R.id.MicrophoneVolumeSeekbar);
        mic.setProgress(0);
        assertEquals(0, gain());
        assertEquals(R.drawable.ic_mic_off_white_36dp, micIcon(main));
        mic.setProgress(50);
        assertEquals(50, gain());
        assertEquals(R.drawable.ic_mic_white_36dp, micIcon(main));
        ((CheckBox) main.findViewById(R.id.CheckBox_BoostMicrophoneVolume)).setChecked(true);
        // With the bar at 50, ticking the boost box is expected to store 200 in the gain setting.
        assertEquals(200, gain());

        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        int stream = AudioController.getInstance().getAudioStreamType();
        ((SeekBar) main.findViewById(R.id.SpeakerVolumeSeekbar)).setProgress(60);
        // The speaker bar sets the stream to a share of its maximum, using integer division: with
        // a maximum of 15, 15 * 60 / 100 = 9.
        assertEquals(audio.getStreamMaxVolume(stream) * 60 / 100, audio.getStreamVolume(stream));
        assertEquals(60, MobileApplication.instance.configStorage.getInt("SpeakerVolumePercentage", -1));

        main.onBackPressed(); // opened again: the sliders show what was set
        // Lets the back navigation finish before the drawer is tapped again.
        AppHost.advance(300);
        MainActivityTest.tapDrawer(main, "Volume");
        assertEquals(50, ((SeekBar) main.findViewById(R.id.MicrophoneVolumeSeekbar)).getProgress());
        // The reopened bar is derived back from the stream volume, so rounding can move it off 60:
        // with a maximum of 7, 7 * 60 / 100 = 4, and 100 * 4 / 7 = 57.
        assertEquals((int) (100.0 * audio.getStreamVolume(stream) / audio.getStreamMaxVolume(stream)),
                ((SeekBar) main.findViewById(R.id.SpeakerVolumeSeekbar)).getProgress());

        // The default button is expected to set the gain back to 100 and untick the boost box.
        main.findViewById(R.id.Btn_MicrophoneVolumeDefault).performClick();
        assertEquals(100, gain());
        assertTrue(!((CheckBox) main.findViewById(R.id.CheckBox_BoostMicrophoneVolume)).isChecked());
    }

    /** The user slides the bar to the value and lets go. */
    static void slide(SeekBar bar, int progress) {
        // setProgress alone does not end a touch, and the toasts are expected only when the
        // listener's onStopTrackingTouch runs.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void slidingTheMicrophoneToZeroSaysItIsMuted() throws Exception {
        MainActivity main = (MainActivity) host.startLoggedOn("demo", "secret", 500);
        MainActivityTest.tapDrawer(main, "Volume");
        SeekBar mic = main.findViewById(R.id.MicrophoneVolumeSeekbar);
        slide(mic, 0);
        assertEquals("The microphone is muted.", AppHost.toast());
        slide(mic, 40);
        assertEquals("The microphone volume is very low.", AppHost.toast());
    }

    @Test
    public void inACallTheMicrophoneSliderSetsWhatTheFarEndHears() throws Exception {
        ActiveCallFragmentTest.speak();
        CallActivity call = ActiveCallFragmentTest.connectedCall(host);
        AudioController.getInstance().setMicrophoneGainPercentage(0);
        // Gives the audio path time to carry frames at the new gain before the last heard sample
        // is read.
        host.idleFor(300);
        assertEquals(0, ActiveCallFragmentTest.lastSampleHeard());

        call.findViewById(R.id.imagebuttonmicrophone).performClick(); // level 0: the volume screen
        host.idle();
        ((SeekBar) call.findViewById(R.id.MicrophoneVolumeSeekbar)).setProgress(50);
        host.idleFor(300);
        assertEquals(500, ActiveCallFragmentTest.lastSampleHeard());

        call.onBackPressed(); // back to the call
        host.idle();
        // The disconnect button being shown means the call screen is back in front.
        assertTrue(call.findViewById(R.id.imagebuttondisconnect).isShown());
    }
}

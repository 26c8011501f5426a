package solredor.MobileVoip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;

/** The call's audio: the engine's media callbacks, the microphone and speaker threads, the routes. */
@RunWith(AppTestRunner.class)
@Config(shadows = MediaAudioHandlerTest.ShadowPcmAudioTrack.class)
public class MediaAudioHandlerTest {

    /** The device's speaker: keeps what the app plays (Robolectric's AudioTrack drops 16-bit writes). */
    @Implements(AudioTrack.class)
    public static class ShadowPcmAudioTrack extends ShadowAudioTrack {
        /**
         * Written by the app's playout thread and read by the test, so every access locks on the
         * list; startCall empties it.
         */
        static final List<Short> played = new ArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            synchronized (played) {
                // Keeps the written slice data[offset] to data[offset + size - 1] in order.
                for (int i = 0; i < size; i++) played.add(data[offset + i]);
            }
            // Returning size reports every sample as written.
            return size;
        }
    }

    static final String ANN = "+31201234567";
    AppHost host;

    @After
    public void hangUp() throws Exception {
        MobileVoipApplication.instance.callEventHandler.stopCall();
        // Gives the audio threads time to stop before the microphone source is removed.
        host.idleFor(300);
        ShadowAudioRecord.clearSource();
    }

    /** The user speaks (samples of 1234) into the device's microphone during a call to Ann. */
    MobileVoipApplication startCall() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Fills the whole requested block, so each read returns size samples.
                for (int i = 0; i < size; i++) data[offset + i] = 1234;
                return size;
            }
        });
        synchronized (ShadowPcmAudioTrack.played) {
            ShadowPcmAudioTrack.played.clear();
        }
        host = new AppHost();
        // the device's call volume is up; the audio defaults are read from it as in a new process
        android.media.AudioManager audio = (android.media.AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL, audio.getStreamMaxVolume(android.media.AudioManager.STREAM_VOICE_CALL), 0);
        solredor.MobileVoip.audio.AudioSettings.getInstance().init(host.app);
        BaseActivity main = (BaseActivity) host.startLoggedOn("demo", "secret", 500);
        MobileVoipApplication app = MobileVoipApplication.instance;
        assertTrue(app.callEventHandler.startVoipCall(ANN, "Ann", main));
        // 600 ms lets the call connect and the audio threads start before a test checks anything.
        host.idleFor(600);
        return app;
    }

    static boolean played(short value) {
        synchronized (ShadowPcmAudioTrack.played) {
            // Locks the list while scanning it, since the playout thread may be appending.
            return containsRun(ShadowPcmAudioTrack.played, value, 160);
        }
    }

    static boolean heard(short value) {
        List<Short> received = new ArrayList<>();
        for (short s : EngineServer.audioReceivedBy(ANN)) received.add(s);
        return containsRun(received, value, 160);
    }

    static boolean containsRun(List<Short> heard, short value, int run) {
        int n = 0;
        // n counts the current run of value and drops to 0 on any other sample; for value 5 and
        // run 3, the samples 5,5,0,5,5,5 reach 3 only at the last one.
        for (short s : heard) if ((n = (s == value) ? n + 1 : 0) >= run) return true;
        return false;
    }

    @Test
    public void aVoipCallCarriesTheMicrophoneToThePartyAndThePartyToTheSpeaker() throws Exception {
        startCall();
        short[] voice = new short[1600];
        // 1600 samples, ten times the 160-sample run that heard() and played() require.
        java.util.Arrays.fill(voice, (short) -777);
        EngineServer.sendAudio(ANN, voice);
        assertTrue("the party hears the microphone", host.await(() -> heard((short) 1234)));
        assertTrue("the speaker plays the party", host.await(() -> played((short) -777)));

        // the engine restarts the audio (stop, then start before the threads have ended): it runs again
        MobileVoipApplication.instance.mediaHandler.IMediaStopMicrophoneAndSpeaker();
        // Start follows stop directly, before the threads have ended.
        MobileVoipApplication.instance.mediaHandler.IMediaStartMicrophoneAndSpeaker(8000, 8000, true);
        host.idleFor(300);
        // Taken after the restart; growth past this count shows the microphone is running again.
        int count = EngineServer.audioReceivedBy(ANN).length;
        assertTrue(host.await(() -> EngineServer.audioReceivedBy(ANN).length > count));

        MobileVoipApplication.instance.callEventHandler.stopCall();
        assertTrue(host.await(() -> EngineServer.audioStopReport() != null));
        assertEquals("ok ", EngineServer.audioStopReport());
    }

    @Test
    public void mutingAndQualityReachTheEngineAndTheScreen() throws Exception {
        MobileVoipApplication app = startCall();
        final List<Intent> quality = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                quality.add(intent);
            }
        }, new IntentFilter("finerae.MobileVoip.BroadcastId.QUALITY"));

        assertTrue(host.await(() -> heard((short) 1234)));
        app.mediaHandler.toggleMicrophone();
        // Muted, the party receives a run of 0 samples instead of 1234.
        assertTrue("muted microphone sends silence", host.await(() -> heard((short) 0)));

        app.mediaHandler.IMediaStreamPlayoutQuality(8);
        host.idle();
        // Quality 8 is passed on as given and described with the good-quality string.
        assertEquals(8, quality.get(0).getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", -1));
        assertEquals(host.app.getString(solredor.VoipJumper.R.string.AppMediaControl_CallQualityGood),
                quality.get(0).getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING"));
    }

    @Test
    public void theVolumeKeysSetThePlayoutVolumeAndTheSpeakerButtonTheRoute() throws Exception {
        MobileVoipApplication app = startCall();
        android.media.AudioManager audio = (android.media.AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        int stream = solredor.MobileVoip.audio.AudioController.getInstance().getAudioStreamType();
        // as the call screen does while it shows
        new solredor.MobileVoip.NonWidgets.VolumeChangeWatcher(host.app).register(stream,
                (type, volume) -> solredor.MobileVoip.audio.AudioController.getInstance().onVolumeChanged(volume));
        int max = audio.getStreamMaxVolume(stream);
        // Half of the maximum with integer division: with max 5 this is 2.
        audio.setStreamVolume(stream, max / 2, 0);
        // Notifies observers of the voice-volume setting, so that the watcher registered above
        // passes the new volume to AudioController.
        host.app.getContentResolver().notifyChange(android.provider.Settings.System.getUriFor("volume_voice"), null);
        host.idle();
        short[] voice = new short[1600];
        java.util.Arrays.fill(voice, (short) -800);
        EngineServer.sendAudio(ANN, voice);
        // Expected sample: percent = (int)(100.0 * (max / 2) / max), then -800 * percent / 100;
        // with max 5, max / 2 is 2, percent is 40, so -320 is played.
        assertTrue("played at the key's volume", host.await(() -> played((short) (-800 * (int) (100.0 * (max / 2) / max) / 100))));

        // By now the call has requested audio focus.
        assertTrue(org.robolectric.Shadows.shadowOf(audio).getLastAudioFocusRequest() != null);
        // Each toggle flips the route: the first turns the speakerphone on, the second turns it
        // off.
        app.mediaHandler.toggleSpeaker();
        assertTrue(audio.isSpeakerphoneOn());
        app.mediaHandler.toggleSpeaker();
        assertTrue(!audio.isSpeakerphoneOn());
    }
}

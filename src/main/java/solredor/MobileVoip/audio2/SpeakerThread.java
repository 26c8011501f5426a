/*
 * Plays 16-bit mono audio pulled from the Media singleton through an AudioTrack on its own thread.
 * run() has initPlayer set up a track, first on STREAM_VOICE_CALL and then on STREAM_MUSIC: it
 * requests audio focus, creates the track, sets full volume and starts playback. playLoop then
 * feeds 20 ms frames and watches the playback head so that about five frames stay queued. stop()
 * clears the running flag and releases the track on a helper thread, and run() finally reports the
 * result to the listener. CLock guards each Media call and most track accesses that are shared
 * with other threads.
 */
package solredor.MobileVoip.audio2;

import GarleLin.CLock;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.trace.Log2;
import solredor.VoipJumper.R;

/**
 * A single instance runs only once, because running is set true only in the constructor.
 */
public class SpeakerThread implements Runnable {

    private SpeakerThreadListener listener;
    private Context context;

    private String tag;
    /**
     * Last failure text, passed to the listener and into the statistics message.
     */
    private String errorMessage;

    /**
     * Created by initPlayer and set to null by whichever of run() or stop()'s helper thread
     * releases it, so each side checks it for null first.
     */
    private AudioTrack audioTrack;
    private boolean running;

    private int sampleRate;
    /**
     * Samples per 20 ms frame, sampleRate / 50; it stays 0 until initPlayer runs.
     */
    private int samplesPerFrame;


    public SpeakerThread(int sampleRate, Context context, SpeakerThreadListener listener)
    {
        this.sampleRate = sampleRate;
        this.samplesPerFrame = 0;
        this.context = context;
        this.listener = listener;

        running = true;

        tag = "media_player";
        audioTrack = null;
        errorMessage = "";
    }

    public void stop()
    {
        // Clear samples from the speaker
        Log2.logInfo(tag, "[" + getClass().getName() + "] > Stop() AudioTrack (SPEAKER) (" + audioTrack + ")");

        // With no track yet, only the flag is cleared. A run() still in setup then fails
        // initPlayer's running check, and its final locked block releases whatever remains.
        if (audioTrack != null)
        {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // cancel thread
                    running = false;

                    CLock.getInstance().myLock();

                    try
                    {
                        if (audioTrack != null)
                        {
                            Log2.logInfo(tag, "[" + getClass().getName() + "] > Stop() - Flushing");

                            // pause followed by flush discards the samples still queued, so they
                            // are not played out before the stop.
                            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                            {
                                audioTrack.pause();
                                audioTrack.flush();
                                audioTrack.stop();

                                Log2.logInfo(tag, "[" + getClass().getName() + "] > Stop() - Waiting");

                                while (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                                {
                                    SystemClock.sleep(5);
                                }

                            }

                            Log2.logInfo(tag, "[" + getClass().getName() + "] > Stop() - Releasing");

                            audioTrack.release();
                            audioTrack = null;
                            Log2.logInfo(tag, "[" + getClass().getName() + "] > Stop() - Stopped");

                        }
                    }
                    catch (Throwable e)
                    {
                        Log2.logFatal(tag, "[" + getClass().getName() + "] > Exception while stopping player: " + e.toString());
                        CrashReporter.log(getClass().getName() + ".run() > Exception while stopping player: " + e.toString());

                        // Releases the track even when an earlier step threw, so a failed stop
                        // does not leave it held.
                        if (audioTrack != null)
                        {
                            audioTrack.release();
                            audioTrack = null;
                        }
                    }

                    CLock.getInstance().myUnlock();
                }
            }).start();

        }
        else
        {
            running = false;
            Log2.logInfo(tag, "[" + getClass().getName() + "] > Stop() AudioTrack (SPEAKER) -> NOTHING TO STOP????? m_cAudioTrack: " + audioTrack);
        }
    }

    @Override
    public void run() {
        tag = "media_player [" + Thread.currentThread().getId() + "] ";
        // Starts as true so that a failure of both initPlayer calls is reported; otherwise
        // playLoop's result replaces it.
        boolean error = true;

        errorMessage = "";

        Log2.logInfo(tag, "[" + getClass().getName() + "] > run() - Start the Speaker thread");

        try
        {
            // Initialize Android Speaker
            if (initPlayer(AudioManager.STREAM_VOICE_CALL))
            {
                // Put audio track running and start reading from buffer
                error = playLoop();
            }
            else
            {
                // On failure, initPlayer has already released its own track and abandoned audio
                // focus, so the STREAM_MUSIC attempt starts without either.
                if (initPlayer(AudioManager.STREAM_MUSIC))
                {
                    // Put audio track running and start reading from buffer
                    error = playLoop();
                }
                else
                {
                    running = false;
                }
            }

        }
        catch (Throwable e)
        {
            Log2.logDebug(tag, "[" + getClass().getName() + "] > run() Exception occured in Speaker thread: " + e.toString());

            // Keeps a message already stored by initPlayer or playLoop in preference to the
            // exception text.
            if (errorMessage.isEmpty())
            {
                errorMessage = e.getMessage();
            }

            running = false;
            error = true;
        }


        // The track is released here on failure. After a clean end of playLoop, stop() releases
        // it, or the block below when a stop() during setup could not reach it.
        if (error)
        {
            Log2.logDebug(tag, "[" + getClass().getName() + "] > run() Error occured, cleanup AudioTrack, error: " + errorMessage);

            // Release AudioTrack resource if allready started
            if (audioTrack != null)
            {
                audioTrack.release();
                audioTrack = null;
            }
        }

        CLock.getInstance().myLock();
        // Releases a track that a stop() during setup could not reach.
        if (!running && audioTrack != null)
        {
            audioTrack.release();
            audioTrack = null;
        }
        if (listener != null)
        {
            Log2.logInfo(tag, "[" + getClass().getName() + "] > run(), SpeakerThread is STOPPED!!");
            // Called with CLock held, so it never overlaps a release running on stop()'s helper
            // thread.
            listener.onSpeakerThreadStopped(error, errorMessage);
        }
        else
        {
            Log2.logDebug(tag, "[" + getClass().getName() + "] > run(), No interface speaker stopped!!");
        }
        CLock.getInstance().myUnlock();

    }



    /**
     * Returns true when the track was created and is playing, and false with errorMessage set
     * otherwise; the local named error holds success here.
     */
    private boolean initPlayer(int iStreamType)
    {
        boolean error = false;

        // Raises this thread, which later runs playLoop, to urgent-audio priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

        // Gives a minimum in bytes, or a negative AudioTrack error code, which fails the check
        // below.
        int iAndroidMinBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfiguration, audioEncoding);

        // 50 frames per second, 20ms each
        samplesPerFrame = sampleRate/50;


        int iBufferSize = 0;
        // Needs at least 320 bytes. The minimum is halved to samples and rounded up to whole
        // frames, and an exact multiple still gains a frame. The result is then raised to 120 ms
        // of samples if smaller. At 16000 Hz with a 1600-byte minimum, 800 samples become (800 +
        // 320) / 320 * 320 = 960. The 1920-sample floor then wins, giving a 3840-byte track
        // buffer.
        if (iAndroidMinBufferSize >= 320)
        {
            error = true;

            // Min buffer size is bytes / 2 for shorts, round up to a multiple of samplesPerFrame
            iBufferSize = ((iAndroidMinBufferSize >> 1) + samplesPerFrame) / samplesPerFrame * samplesPerFrame;

            // Buffer size should be at least 120ms of samples
            int iMin60MsSampleBuffer = (60*2) * sampleRate / 1000;
            if (iBufferSize < iMin60MsSampleBuffer)
            {
                iBufferSize = iMin60MsSampleBuffer;
            }

            Log2.logInfo(tag, "<<+++ Speakerbuffersize @" + sampleRate + " Hz = " + iBufferSize + " bytes " + iBufferSize * (1000) / sampleRate + " ms +++>>" );
        }
        else
        {
            error = false;

            if (iAndroidMinBufferSize == AudioTrack.ERROR_BAD_VALUE)
            {
                errorMessage = "[Player] ERROR: an invalid parameter was passed, Reason: AudioTrack.ERROR_BAD_VALUE";
            }
            else if (iAndroidMinBufferSize == AudioTrack.ERROR)
            {
                errorMessage = "[Player] ERROR: Unable to query for output properties, or the minimum buffer size expressed in bytes, Reason: AudioTrack.ERROR";
            }
            else
            {
                errorMessage = "[Player] ERROR: Buffer size too small, size: " + iAndroidMinBufferSize;
                Log2.logError(tag, errorMessage);
            }

            // Kept only for the statistics message; the locked block below is skipped because
            // error is false.
            iBufferSize = iAndroidMinBufferSize;
        }


        CLock.getInstance().myLock();
        if (error)
        {
            // Focus is requested before the track exists, and a refusal fails this attempt without
            // creating one.
            if (AudioController.getInstance().requestAudioFocus2(iStreamType) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                error = false;
                errorMessage = "[Player] ERROR: Request AudioFocus [" + iStreamType + "] NOT GRANTED!";
                Log2.logFatal(tag, "[" + getClass().getName() + ".Speaker()] " + errorMessage);
            }

            // running is checked under CLock, so a stop() that arrived earlier in setup prevents
            // the track from being created.
            if (error && running)
            {
                int iByteBufferSize = iBufferSize << 1;

                // Multiply bytes by 2 to get number of bytes
                // 'bytes' to 'samples' conversion: 1 sample = 8-bits * NUMBER_OF_CHANNELS = 16-bits.
                try
                {
                    audioTrack = new AudioTrack(iStreamType, sampleRate, channelConfiguration, audioEncoding, iByteBufferSize, AudioTrack.MODE_STREAM);


                    // A constructor that does not throw can still leave the track uninitialised,
                    // so its state is checked as well.
                    if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
                    {
                        error = false;

                        errorMessage = "[Player] ERROR: Could not initialize the AudioTrack using: " + iStreamType + ", iSampleFreq = " + sampleRate + ", iBufferSize = " + iByteBufferSize + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize + ") , Reason: AudioTrack.STATE_UNINITIALIZED" + " [" + audioTrack.getState() + "]";
                    }
                } catch (IllegalArgumentException e)
                {
                    error = false;

                    errorMessage = "[Player] ERROR: Could not initialize the AudioTrack using: " + iStreamType + ", iSampleFreq = " + sampleRate + ", iBufferSize = " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize + ") , Reason: " + e.toString();
                }
            }
            else if (error)
            {
                error = false;
                errorMessage = "[Player] ERROR: AudioTrack allready stopped before initialising, due to an error";
            }


            if (error)
            {
                Log2.logInfo(tag, "[" + getClass().getName() + "] > Speaker() Android API: " + Build.VERSION.SDK_INT);

                // Lollipop
                if (Build.VERSION.SDK_INT >= 21)
                {
                    Log2.logInfo(tag, "[" + getClass().getName() + "] > Speaker() -> call setVolumeLvl21()");
                    setVolume21();
                }
                else
                {
                    Log2.logInfo(tag, "[" + getClass().getName() + "] > Speaker() -> call setVolumeLvl3()");
                    setVolume3();
                }

                // Synchronize the audio stream type with AudioController
                AudioController.getInstance().setAudioStreamType2(iStreamType);

                // Make sure, when failing, audio focus and hence, in- and outgoing sounds/tones
                // are properly handled!!

                try
                {
                    // Playback starts before playLoop writes any samples; playLoop's priming
                    // writes then fill the queue.
                    audioTrack.play();
                }
                catch (IllegalStateException e)
                {
                    error = false;

                    errorMessage = "[Player] ERROR: Unable to start the AudioTrack -> not properly initialized, Reason: " + e.toString();

                    // Release AudioTrack resource
                    audioTrack.release();
                    audioTrack = null;

                    // Immediately remove the focus retrieved above
                    AudioController.getInstance().abandonAudioFocus();
                }
            }
            else
            {
                Log2.logFatal(tag, "[" + getClass().getName() + ".InitPlayer()] " + errorMessage);

                // Release AudioTrack resource
                if (audioTrack != null)
                {
                    audioTrack.release();
                    audioTrack = null;
                }

                // Immediately remove the focus retrieved above if any
                AudioController.getInstance().abandonAudioFocus();
            }


        }
        CLock.getInstance().myUnlock();


        CLock.getInstance().myLock();
        // Sent for every attempt, successful or not, including the early buffer-size failure. On
        // that failure the buffer key holds the device minimum or error code doubled.
        KeyValueDataMessageBuilder builder = KeyValueDataMessageBuilder.Create(context.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit));
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioTrack");
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_StreamType), iStreamType);
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), sampleRate);
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), samplesPerFrame);
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), (iBufferSize << 1));
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Result), (error ? "[Player] Initialization successful" : errorMessage));
        builder.Send();
        builder.Release();
        CLock.getInstance().myUnlock();

        return error;
    }


    /**
     * Returns true only when a write failed with an AudioTrack error code or the head position
     * could not be read. A stop, or a short write without such a code, returns false.
     */
    private boolean playLoop()
    {
        boolean error = false;

        Log2.logInfo(tag, "[" + getClass().getName() + "] > Speaker(), SPEAKER INITIALIZED -> start getting samples");

        System.gc();

        // One frame, reused for every pull from Media and every write.
        short[] sampleBuffer = new short[samplesPerFrame];

        // Counts samples written; write() with a short array returns shorts, not bytes.
        long primedSamples = 0;

        // Write first 5 samples
        for (int i=0;i<5;i++)
        {
            // Pulls five frames from Media before playback starts and writes each to the track.
            if (running)
            {
                CLock.getInstance().myLock();
                Media.getInstance().GetSamplesForPlayer(samplesPerFrame, sampleBuffer);
                // A write is skipped, not failed, when the track is null or stopped, and the frame
                // pulled from Media is then dropped.
                if ((audioTrack != null) && (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED))
                {
                    int iWritten = audioTrack.write(sampleBuffer,0,samplesPerFrame);
                    if (iWritten > 0)
                    {
                        primedSamples += iWritten;
                    }
                }
                CLock.getInstance().myUnlock();
            }
        }


        long tickSizeMs = (1000/50); // 20ms
        // Starting at 0 makes the first tick's sleep time negative, so the first pass does not
        // sleep.
        long lastTimeMs = 0;

        // Cumulative playback-head advance in samples; together with totalByteCount it gives how
        // many written samples are still unplayed.
        long j = 0;
        int headPosition = 0;
        long totalByteCount = primedSamples;
        int lastHeadPosition = 0;

        while (!error && running)
        {
            int iBytesWritten = 0;

            CLock.getInstance().myLock();
            // Each pass pulls a frame from Media even if running has just cleared; the frame is
            // written only while running.
            Media.getInstance().GetSamplesForPlayer(samplesPerFrame, sampleBuffer);
            CLock.getInstance().myUnlock();

            if (running)
            {
                CLock.getInstance().myLock();
                if ((audioTrack != null) && (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED))
                {
                    iBytesWritten = audioTrack.write(sampleBuffer,0,samplesPerFrame);
                }
                else
                {
                    iBytesWritten = 0;

                    Log2.logInfo(tag, "[" + getClass().getName() + "]Not playing anymore -> stop");
                }
                CLock.getInstance().myUnlock();

                // Any count other than a full frame ends the loop. Only the three AudioTrack error
                // codes mark it as an error, so a zero or partial write ends playback with a false
                // result.
                if (iBytesWritten != samplesPerFrame)
                {
                    if (iBytesWritten == AudioTrack.ERROR_INVALID_OPERATION)
                    {
                        errorMessage = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
                        error = true;
                    }
                    else if (iBytesWritten == AudioTrack.ERROR_BAD_VALUE)
                    {
                        errorMessage = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
                        error = true;
                    }
                    else if (iBytesWritten == AudioTrack.ERROR_DEAD_OBJECT)
                    {
                        errorMessage = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
                        error = true;
                    }
                    else {
                        errorMessage = "[Player] ERROR: No bytes are written?";
                    }

                    Log2.logError(tag, "AudioTrack.write -> " + errorMessage);

                    break;
                }
                else
                {
                    if (iBytesWritten > 0)
                    {
                        totalByteCount+=iBytesWritten;
                    }
                }
            }

            long currentTimeMs = System.currentTimeMillis();
            // Sleeps the remainder of the 20 ms tick measured from the previous pass; a pass that
            // took 6 ms sleeps 14 ms. The next reference is then the planned wake-up time.
            long sleepTime = (tickSizeMs - (currentTimeMs - lastTimeMs));
            if (!error && sleepTime > 0)
            {
                try
                {
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException e1)
                {
                }
                // Calculate next wakeup time
                currentTimeMs += (sleepTime - 0);
            }
            lastTimeMs = currentTimeMs;

            if (!error && (running))
            {

                CLock.getInstance().myLock();
                try
                {
                    if (audioTrack != null)
                    {
                        // Head position in samples played since the track started; an unchanged
                        // value skips the refill step below.
                        headPosition = audioTrack.getPlaybackHeadPosition();
                    }
                }
                catch (IllegalStateException e1)
                {
                    errorMessage = "[Player] ERROR: GetPlaybackHeadPosition failed, the AudioTrack is not initialized, reason: " + e1.toString();
                    Log2.logError(tag, errorMessage);
                    error = true;
                }
                CLock.getInstance().myUnlock();
            }


            if (!error && (headPosition != lastHeadPosition))
            {
                j += headPosition-lastHeadPosition;

                lastHeadPosition = headPosition;

                // Write samples to speaker from buffer
                //
                long supplyLevel = (totalByteCount - j);
                // supplyLevel is the count of samples written but not yet played, and below five
                // whole frames the queue is topped back up to five. With 320-sample frames, 3200
                // written and 2240 played leave 960, which is three frames, so two more are pulled
                // and written.
                if ((supplyLevel/samplesPerFrame) < 5)
                {
                    int lessFrames = 5 - ((int) (supplyLevel/samplesPerFrame));
                    // A queue at exactly zero means playback has caught up with the writes, and
                    // Media is told so before the refill.
                    if (running && (supplyLevel==0))
                    {
                        Log2.logError(tag, "<* Speaker played empty detected *>" + (((float) supplyLevel)/samplesPerFrame) + " frames ahead PlayPos =" + headPosition);

                        CLock.getInstance().myLock();
                        Media.getInstance().SpeakerBufferPlayedEmptyDetected();
                        CLock.getInstance().myUnlock();
                    }

                    // A short write here breaks only this refill loop. The outer loop still ends
                    // on an error code, while a plain short write lets it continue.
                    for (int i=0;i<lessFrames;i++)
                    {
                        if (running)
                        {
                            CLock.getInstance().myLock();
                            Media.getInstance().GetSamplesForPlayer(samplesPerFrame,sampleBuffer);
                            CLock.getInstance().myUnlock();
                        }

                        if (running)
                        {
                            CLock.getInstance().myLock();
                            if ((audioTrack != null) && (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED))
                            {
                                iBytesWritten = audioTrack.write(sampleBuffer,0,samplesPerFrame);
                            }
                            else
                            {
                                iBytesWritten = 0;

                                Log2.logInfo(tag, "[" + getClass().getName() + "]Not playing anymore -> stop");
                            }
                            CLock.getInstance().myUnlock();

                            if (iBytesWritten != samplesPerFrame)
                            {
                                if (iBytesWritten == AudioTrack.ERROR_INVALID_OPERATION)
                                {
                                    errorMessage = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
                                    error = true;
                                }
                                else if (iBytesWritten == AudioTrack.ERROR_BAD_VALUE)
                                {
                                    errorMessage = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
                                    error = true;
                                }
                                else if (iBytesWritten == AudioTrack.ERROR_DEAD_OBJECT)
                                {
                                    errorMessage = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
                                    error = true;
                                }
                                else
                                {
                                    errorMessage = "[Player] ERROR: No bytes are written?";
                                }

                                Log2.logError(tag, "AudioTrack.write -> " + errorMessage);

                                break;
                            }
                            else
                            {
                                if (iBytesWritten > 0)
                                {
                                    totalByteCount+=iBytesWritten;
                                }
                            }
                        }

                    }
                }
                // With more than seven frames queued, one more tick is slept so the writer falls
                // back toward the playback head. At seven or fewer, or on error or stop, the loop
                // continues at once. For example, 2560 queued samples at 320 per frame is eight
                // frames and triggers the extra sleep.
                if (error || (supplyLevel <= (samplesPerFrame*7)) || !running)
                {
                    // Keep the time of the last tick
                }
                else
                {
                    currentTimeMs = System.currentTimeMillis();
                    sleepTime = (tickSizeMs - (currentTimeMs - lastTimeMs));
                    if (sleepTime > 0)
                    {
                        try
                        {
                            Thread.sleep(sleepTime);
                        }
                        catch (InterruptedException e1)
                        {
                        }
                        // Calculate next wakeup time
                        currentTimeMs += (sleepTime - 0);
                    }
                }
                // Resets the tick reference so the next pass's sleep is measured from this point.
                lastTimeMs = currentTimeMs;
            }
        }

        Log2.logInfo(tag, "[" + getClass().getName() + "] > Speaker() -> not running anymore, stopped.");

        return error;
    }


    /**
     * Sets the track's gain to 1.0 on API 21 and later; a failure is only logged and playback goes
     * on.
     */
    private void setVolume21()
    {
        Log2.logInfo(tag, "[" + getClass().getName() + "] > setVolumeLvl21() -> call setVolume() to: " + Float.toString(1.0F));
        if(audioTrack!=null)
        {
            int val5 = audioTrack.setVolume(1);
            if (val5 == AudioTrack.ERROR_INVALID_OPERATION)
            {
                Log2.logDebug(tag, "[" + getClass().getName() + "] > Speaker() -> setVolumeLvl21 Failed, " +
                        "Reason: AudioTrack.ERROR_INVALID_OPERATION");
            }
        }
    }

    /**
     * Older API path that sets both channel gains to 1.0 through setStereoVolume; a failure is
     * only logged.
     */
    private void setVolume3()
    {
        Log2.logInfo(tag, "[" + getClass().getName() + "] > setVolumeLvl3() -> call setStereoVolume() to: " + Float.toString(1.0F));
        if(audioTrack!=null)
        {
            int val = audioTrack.setStereoVolume(1.0F, 1.0F);
            if (val == AudioTrack.ERROR_INVALID_OPERATION)
            {
                Log2.logDebug(tag, "[" + getClass().getName() + "] > Speaker() -> setVolumeLvl3 Failed, " +
                        "Reason: AudioTrack.ERROR_INVALID_OPERATION");
            }
        }
    }
}

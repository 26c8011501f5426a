/*
 * Captures 16-bit mono microphone audio on its own thread and hands it to the Media singleton one
 * 20 ms frame at a time. run() opens an AudioRecord through initRecorder, first with the
 * VOICE_COMMUNICATION source and then with MIC. It then drives recordLoop until the running flag
 * drops or an error occurs, and finally reports the outcome to the listener. stop() may be called
 * from another thread; it clears running and tears the recorder down on a helper thread. CLock
 * serialises recorder creation, release, the statistics message and each hand-off to Media between
 * these threads.
 */
package solredor.MobileVoip.audio2;

import GarleLin.CLock;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Process;
import android.os.SystemClock;

import solredor.MobileVoip.audio.AudioSettings2;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.trace.Log2;
import solredor.VoipJumper.R;

/**
 * A single instance runs only once, because running is set true only in the constructor and
 * nothing turns it back on.
 */
public class MicThread implements Runnable
{
    Context context;
    MicThreadListener listener;
    /**
     * Created by initRecorder and set to null by whichever of run() or stop()'s helper thread
     * releases it, so each side checks it for null before use.
     */
    AudioRecord audioRecord;

    int sampleRate;
    /**
     * Samples in one 20 ms frame, sampleRate / 50, for example 320 at 16000 Hz; it stays 0 until
     * initRecorder sets it.
     */
    int samplesPerFrame;

    /**
     * Set on construction and cleared by stop(). Both initRecorder and the record loop check it, so a
     * stop() that arrives during setup makes init fail instead of opening the device.
     */
    boolean running;    // Cancels thread

    String tag;
    /**
     * Last failure text, passed to the listener and into the statistics message; recordLoop resets
     * it to empty when it starts.
     */
    String errorMessage;

    public MicThread(int sampleRate, Context context, MicThreadListener listener)
    {
        this.listener = listener;

        this.sampleRate = sampleRate;
        samplesPerFrame = 0;
        this.context = context;

        running = true;

        // run() replaces this with a tag that includes the recording thread's id.
        tag = "media_recorder";

        errorMessage = "";
    }


    /**
     * Returns at once. The blocking work runs on a new thread: it takes CLock, stops the recorder,
     * polls every 5 ms until the recorder leaves RECORDSTATE_RECORDING, then releases it. run() calls
     * the listener once its loop exits.
     */
    public void stop()
    {
        Log2.logInfo(tag, "[" + getClass().getName() + "] > Stop() AudioRecord (MICROPHONE) (" + audioRecord + ")");

        // Without a recorder there is nothing to release, so only the flag is cleared; a run()
        // still in setup then sees running false inside initRecorder and does not open the device.
        if (audioRecord != null)
        {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Cleared before taking CLock, so recordLoop stops handing data to Media even
                    // while this thread waits for the lock.
                    running = false;

                    CLock.getInstance().myLock();
                    try
                    {
                        if (audioRecord != null)
                        {
                            // stop() is only called on an initialised recorder; an uninitialised
                            // one goes straight to release.
                            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                            {
                                audioRecord.stop();
                                Log2.logInfo(tag, "[" + getClass().getName() + "] > Stop() - Waiting");

                                while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                                {
                                    SystemClock.sleep(5);
                                }
                            }

                            Log2.logInfo(tag, "[" + getClass().getName() + "] > Stop() - Releasing");

                            audioRecord.release();
                            audioRecord = null;

                            Log2.logInfo(tag, "[" + getClass().getName() + "] > Stop() - Stopped");
                        }
                    }
                    catch (Throwable e)
                    {
                        Log2.logFatal(tag, "Exception while stopping player: " + e.toString());
                    }

                    // Reached after both success and a caught Throwable, so the lock is always
                    // given back.
                    CLock.getInstance().myUnlock();
                }
            }).start();

        }
        else
        {
            running = false;
            Log2.logInfo(tag, "[" + getClass().getName() + "] > Stop() AudioRecord (MICROPHONE) -> NOTHING TO STOP????? m_cAudioRecord: " + audioRecord);
        }
    }

    @Override
    public void run()
    {
        // Starts as true so that a failure of both initRecorder calls is reported as an error;
        // otherwise recordLoop's result replaces it.
        boolean error = true;

        tag = "media_recorder [" + Thread.currentThread().getId() + "] ";

        errorMessage = "";

        try
        {
            // initRecorder returns true on success; on failure it has already released any
            // recorder it made, so the MIC attempt starts with no recorder open.
            if (initRecorder(AudioSource.VOICE_COMMUNICATION))
            {
                // Start Recorder
                error = recordLoop();
            }
            else
            {
                // Retry
                if (initRecorder(AudioSource.MIC))
                {
                    // Start Recorder
                    error = recordLoop();
                }
                else
                {
                    running = false;
                }
            }

        }
        catch (Throwable e)
        {

            Log2.logDebug(tag, "[" + getClass().getName() + "] > run() Exception occured in Microphone thread: " + e.toString());

            // Keeps a more specific message that an init or loop step already stored, in
            // preference to the exception text.
            if (errorMessage.isEmpty())
            {
                errorMessage = e.getMessage();
            }

            running = false;
            error = true;
        }

        if (error)
        {
            Log2.logDebug(tag, "[" + getClass().getName() + "] > run() Error occured, cleanup AudioRecord, error: " + errorMessage);

            if (audioRecord != null)
            {
                audioRecord.release();
                audioRecord = null;
            }

            // On any failure the source type in AudioSettings2 goes back to 1, the value
            // initRecorder uses for VOICE_COMMUNICATION.
            AudioSettings2.getInstance().setSourceType(1);
        }

        CLock.getInstance().myLock();
        // Releases a recorder that a stop() during setup could not reach.
        if (audioRecord != null)
        {
            audioRecord.release();
            audioRecord = null;
        }
        if (listener != null)
        {
            Log2.logInfo(tag, "[" + getClass().getName() + "] > run(), MicThread is STOPPED!!");

            // Called while CLock is held, so it never overlaps a release running on stop()'s
            // helper thread.
            listener.onMicThreadStopped(error, errorMessage);
        }
        else
        {
            Log2.logDebug(tag, "[" + getClass().getName() + "] > run(), No interface mic stopped!!");
        }
        CLock.getInstance().myUnlock();
    }


    /**
     * Returns true when the recorder was created and started, and false with errorMessage set
     * otherwise; the local named error holds success here.
     */
    private boolean initRecorder(int iMicSource)
    {
        boolean error = false;

        // Source type 0 marks the MIC fallback, and 1 marks the voice-communication source.
        if (iMicSource == AudioSource.MIC)
        {
            AudioSettings2.getInstance().setSourceType(0);
        }
        else
        {
            AudioSettings2.getInstance().setSourceType(1);
        }

        // Raises the calling thread, which also runs recordLoop, to urgent-audio priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // 50 frames per second, 20ms each
        samplesPerFrame = sampleRate / 50;

        // Gives a byte count for 16-bit mono input, or a negative error code.
        int iAndroidMinBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        int iBufferSize = 0;
        // A small positive minimum is replaced by a fixed 6144, and a larger one is taken as is;
        // either value is doubled before use. For example, a minimum of 1280 gives 6144 and an
        // AudioRecord buffer of 12288 bytes, while 8192 gives 16384.
        if (iAndroidMinBufferSize > 0 && iAndroidMinBufferSize <= 4096)
        {
            error = true;
            iBufferSize = 6144;
        }
        else
        {
            if (iAndroidMinBufferSize == AudioRecord.ERROR_BAD_VALUE)
            {
                errorMessage = "[Recorder] ERROR: The recording parameters are not supported by the hardware or invalid, Reason: AudioRecord.ERROR_BAD_VALUE";
                error = false;
                iBufferSize = iAndroidMinBufferSize;
            }
            else if (iAndroidMinBufferSize == AudioRecord.ERROR)
            {
                errorMessage = "[Recorder] ERROR: The implementation was unable to query the hardware for its input properties, or the minimum buffer size expressed in bytes, Reason: AudioRecord.ERROR";
                error = false;
                iBufferSize = iAndroidMinBufferSize;
            }
            else
            {
                // more then 4096 bytes -> accept it
                iBufferSize = iAndroidMinBufferSize;
                error = true;
            }
        }

        // Held across creation and start, so stop()'s helper thread cannot release the recorder in
        // between.
        CLock.getInstance().myLock();
        if (error)
        {
            if (running)
            {
                // Multiply bytes by 2 to get number of bytes
                int audioByteBufferSize = iBufferSize << 1;

                try
                {
                    audioRecord = new AudioRecord(iMicSource,sampleRate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,audioByteBufferSize);

                    // Try to initialise
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                    {
                        errorMessage = "[Recorder] ERROR: Invalid argument used, iMicSource :" + iMicSource + ", iSampleFreq: " + sampleRate + " iBufferSize: " + audioByteBufferSize  + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize +  ") , Reason: AudioRecord.STATE_UNINITIALIZED [" +  audioRecord.getState() + "]";
                        error = false;
                    }

                } catch (IllegalArgumentException e)
                {
                    errorMessage = "[Recorder] ERROR: Invalid argument used, iMicSource :" + iMicSource + ", iSampleFreq: " + sampleRate + " iBufferSize: " + audioByteBufferSize  + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize +  ") , Reason: " + e.toString();
                    CrashReporter.log(getClass().getName() + ".Mic() ->" + errorMessage);
                    error = false;
                }

            }
            else
            {
                errorMessage = "[Recorder] ERROR: AudioRecorder allready stopped before initialising, due to an error";
                error = false;
            }


            if (error)
            {
                // Try to tell the audio recorder to start recording buffers from the microphone
                try
                {
                    // Recording begins here, before recordLoop's first read, so the device is
                    // already filling its buffer during that loop's opening 20 ms sleep.
                    audioRecord.startRecording();
                }
                catch (IllegalStateException e)
                {
                    errorMessage = "[Recorder] ERROR: Could not start recording -> wrong state, Reason: " + e.toString();
                    CrashReporter.log(getClass().getName() + ".Mic() ->" + errorMessage);

                    // Release AudioRecord
                    audioRecord.release();
                    audioRecord = null;
                    error = false;
                }

            }
            else
            {
                Log2.logFatal(tag, "[" + getClass().getName() + ".InitRecorder()] " + errorMessage);

                if (audioRecord != null)
                {
                    audioRecord.release();
                    audioRecord = null;
                }
            }


        }
        CLock.getInstance().myUnlock();


        CLock.getInstance().myLock();       // Put statistics builder in a lock
        // Send statistics
        KeyValueDataMessageBuilder builder = KeyValueDataMessageBuilder.Create(context.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit));
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioRecord");
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_MicSource), iMicSource);
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), sampleRate);
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), samplesPerFrame);
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), (iBufferSize << 1));
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_EchoCancellerMode), AudioSettings2.getInstance().getEchoCanceller());
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Result), (error ? "[Recorder] Initialization successful" : errorMessage));
        builder.Send();
        builder.Release();

        CLock.getInstance().myUnlock();

        return error;
    }


    /**
     * Returns true only when a read or the Media hand-off failed; a loop ended by stop() returns
     * false.
     */
    private boolean recordLoop()
    {
        boolean error = false;
        errorMessage = "";

        // Array for the PCM data
        short[] pcmBuffer = new short[samplesPerFrame];

        long tickSizeMs = (1000/50); // 20ms

        long currentTimeMs = 0;
        long lastTimeMs = currentTimeMs;

        // Sleeps one tick up front, then paces each later read to a 20 ms tick measured from
        // lastTimeMs.
        lastTimeMs = System.currentTimeMillis();
        try
        {
            Thread.sleep(tickSizeMs);
        }
        catch (InterruptedException e1)
        {
            e1.printStackTrace();
        }

        while (!error && running)
        {

            currentTimeMs = System.currentTimeMillis();
            long sleepTime = (tickSizeMs - (currentTimeMs - lastTimeMs));
            if (sleepTime > 0)
            {
                try
                {
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException e1)
                {
                }

                // Calculte next wakeup time with missing sample (-2)
                currentTimeMs += (sleepTime - 2);
            }
            // After a sleep, the reference becomes the planned wake-up time minus 2 ms. With last
            // 1000 and now 1005, the sleep is 15 ms and the reference is 1018, so the next tick
            // allows 2 ms less. Without a sleep, the reference is simply the current time.
            lastTimeMs = currentTimeMs;


            long iReadBytes = 0;

            // Copied to a local because stop()'s helper thread may set the field to null while
            // this thread is reading.
            AudioRecord recorder = audioRecord;
            if (running && recorder != null)
            {
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                {
                    // read() fills the frame and returns the count of shorts read, or a negative
                    // AudioRecord error code.
                    iReadBytes = recorder.read(pcmBuffer,0,samplesPerFrame);
                    // A read that returns after stop() is discarded, so no data reaches Media once
                    // the recorder is being torn down.
                    if (!running)
                    {
                        iReadBytes = 0;
                    }
                }
            }

            if (running && iReadBytes > 0)
            {
                CLock.getInstance().myLock();
                // Passes the count of samples read; any returned code other than 1002 or 1999 lets
                // recording continue.
                Integer error2 = GarleLin.Media.Media.getInstance().MicrophoneData(pcmBuffer,(int) iReadBytes);
                CLock.getInstance().myUnlock();

                switch (error2)
                {
                    case 1002:
                    {
                        errorMessage = "[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlWrongState " + "(" + error2 + ")";
                        error = true;
                        break;
                    }
                    case 1999:
                    {
                        errorMessage = "[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlUnknownError " + "(" + error2 + ")";
                        error = true;
                        break;
                    }

                }

                if (error)
                {
                    Log2.logDebug(tag, errorMessage);

                    // stop the recorder
                    running = false;
                }
            }
            else
            {
                // A count of 0, including the one forced after stop(), only logs, and the loop
                // then re-checks running.
                if (iReadBytes == AudioRecord.ERROR_INVALID_OPERATION)
                {
                    errorMessage = "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized, Reason: AudioRecord.ERROR_INVALID_OPERATION";
                    error = true;

                    Log2.logDebug(tag, errorMessage);

                    // Release AudioRecord
                    audioRecord.release();
                }
                else if (iReadBytes == AudioRecord.ERROR_BAD_VALUE)
                {
                    errorMessage = "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes, Reason: AudioRecord.ERROR_BAD_VALUE";
                    error = true;

                    Log2.logDebug(tag, errorMessage);

                    // Release AudioRecord
                    audioRecord.release();
                }
                else
                {
                    Log2.logInfo(tag, "[" + getClass().getName() + "] > StartRecorder() -> READING 0 bytes???.");
                }
            }
        }

        Log2.logInfo(tag, "[" + getClass().getName() + "] > StartRecorder() -> not running anymore, stopped.");

        return error;
    }

}

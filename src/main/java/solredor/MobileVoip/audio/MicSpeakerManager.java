/*
 * Runs microphone and speaker audio on two separate threads and tracks each with its own state
 * machine, so a start that arrives while a thread is still stopping is remembered and carried out
 * once it stops. start and stop move each side between idle, running, stopping and
 * stopping-then-restarting. The thread callbacks onMicThreadStopped and onSpeakerThreadStopped
 * finish each transition, restart a thread if one is queued, and report failures. When a callback
 * finds the other side also stopped, it tells the Media engine under CLock, passing the collected
 * error.
 */
package solredor.MobileVoip.audio;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;

import solredor.MobileVoip.audio2.MicThread;
import solredor.MobileVoip.audio2.MicThreadListener;
import solredor.MobileVoip.audio2.SpeakerThread;
import solredor.MobileVoip.audio2.SpeakerThreadListener;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;

import shared.MobileVoip.MobileApplication;

public class MicSpeakerManager implements MicThreadListener, SpeakerThreadListener
{
	private static MicSpeakerManager instance;
	ThreadState micState = ThreadState.stateIdle;
	/**
	 * Rate used only when a restart was queued in stateStoppingStarting; a start from idle uses
	 * its argument directly.
	 */
	int micSampleRate;
	ThreadState speakerState = ThreadState.stateIdle;
	int speakerStreamType;
	Context context = null;
	/**
	 * Both stopped flags start true, so a callback from one thread notifies Media when the other
	 * side was never started.
	 */
	private boolean speakerStopped = true;
	private boolean micStopped = true;
	/**
	 * Shared by both callbacks and passed to Media when the second side stops; every start clears
	 * it.
	 */
	private boolean errorOccurred = false;
	private String errorMessage = "";

	MicThread micThread;
	SpeakerThread speakerThread;

	public static MicSpeakerManager getInstance ()
	{
		if (null == instance)
			instance = new MicSpeakerManager ();
		return instance;
	}

	private MicSpeakerManager ()
	{
	}

	/**
	 * For each side, idle creates and starts a fresh thread at once. Stopping only records the new
	 * parameter and marks stateStoppingStarting, so the stop callback starts the replacement. A
	 * side that is running or already queued keeps its current thread and settings. The error
	 * state is cleared on every call, even when nothing starts.
	 */
	public void start (int micSampleRate, int speakerStreamType, Context context)
	{
		this.context = context;
		errorOccurred = false;
		errorMessage = "";
		switch (micState)
		{
			case stateIdle:
				Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > Start() -> create CMicThread (state: stateIdle)");
				micThread = new MicThread (micSampleRate, this.context, this);
				Thread cThread = new Thread (micThread);
				Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > Start() -> start Microphone thread, m_cMicThread: " + micThread + ", cThread: " + cThread);
				cThread.start ();
				micState = ThreadState.stateRunning;
				micStopped = false;
				break;
			case stateStopping:
				this.micSampleRate = micSampleRate;
				micState = ThreadState.stateStoppingStarting;
				break;
			case stateStoppingStarting:
				break;
		}

		switch (speakerState)
		{
			case stateIdle:
				Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > Start() -> create CSpeakerThread (r92)");
				speakerThread = new SpeakerThread (speakerStreamType, this.context, this);
				Thread cThread2 = new Thread (speakerThread);
				Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > Start() -> start Speaker thread - m_cSpeakerThread: " + speakerThread + "(" + cThread2 + ")");

				cThread2.start ();
				speakerState = ThreadState.stateRunning;
				speakerStopped = false;
				break;
			case stateStopping:
				this.speakerStreamType = speakerStreamType;
				speakerState = ThreadState.stateStoppingStarting;
				break;
			case stateStoppingStarting:
				break;
		}
	}

	/**
	 * Running threads are asked to stop and marked stopping; they return to idle only in their own
	 * callback. Stopping a side queued for restart cancels the restart while the old thread
	 * finishes.
	 */
	public void stop ()
	{
		switch (micState)
		{
			case stateIdle:
				break;
			case stateRunning:
				Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > Stop() -> stop Microphone thread, m_cMicThread: " + micThread);
				micThread.stop ();
				micState = ThreadState.stateStopping;
				break;
			case stateStopping:
				break;
			case stateStoppingStarting:
				micState = ThreadState.stateStopping;
				break;
		}

		switch (speakerState)
		{
			case stateIdle:
				break;
			case stateRunning:
				Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > Stop() -> stop Speaker thread, m_cSpeakerThread: " + speakerThread);
				speakerThread.stop ();
				speakerState = ThreadState.stateStopping;
				break;
			case stateStopping:
				break;
			case stateStoppingStarting:
				speakerState = ThreadState.stateStopping;
				break;
		}

	}

	@Override
	public void onMicThreadStopped (boolean errorOccured, String error)
	{
		Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > IMicThread_Stopped() -> m_bPlayerStopped: " + speakerStopped + ", errorOccured: " + errorOccured + ", error: " + error);
		// The error flag stays set until the next start, but the message is kept only while the
		// other thread is still running, so the first side to stop decides the text. Example: the
		// mic fails with "A" while the speaker runs, giving message "A"; the speaker then fails
		// with "B", and Media receives true and "A". If the first side stops cleanly, Media gets
		// true with an empty message.
		if (errorOccured)
		{
			this.errorOccurred = errorOccured;
			if (!speakerStopped)
				this.errorMessage = error;
		}
		micStopped = true;

		if (speakerStopped)
		{
			CLock.getInstance ().myLock ();
			TraceScope.begin ();
			try
			{
				Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > IMicThread_Stopped() -> stop Java Audio! (m_eMyMicState: " + micState + ")");
				Media.getInstance ().JavaAudioStopped (errorOccurred, errorMessage);
			}
			finally
			{
				TraceScope.end ();
				CLock.getInstance ().myUnlock ();
			}
		}

		// An error in stateRunning means the thread ended without a stop request.
		// reportSpeakerMicError runs before the state is cleared, so its stop call still sees this
		// side as running and stops the other side as well.
		switch (micState)
		{
			case stateIdle:
				break;
			case stateRunning:
				if (errorOccured)
					reportSpeakerMicError (error);
				micState = ThreadState.stateIdle;
				break;
			case stateStopping:
				micState = ThreadState.stateIdle;
				break;
			// A start arrived during stopping, so a new thread is built from the saved rate and
			// the context given to that start.
			case stateStoppingStarting:
				Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > Start() -> create CMicThread (m_eMyMicState: stateStoppingStarting");
				micThread = new MicThread (micSampleRate, context, this);
				Thread cThread = new Thread (micThread);
				Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > IMicThread_Stopped() -> start new Microphone thread!, m_cMicThread: " + micThread + "(" + cThread + ")");
				cThread.start ();
				micState = ThreadState.stateRunning;
				micStopped = false;
				break;
		}
	}

	@Override
	public void onSpeakerThreadStopped (boolean errorOccured, String error)
	{

		Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > ISpeakerThread_Stopped() -> m_bRecorderStopped: " + micStopped + ", errorOccured: " + errorOccured + ", error: " + error);
		if (errorOccured)
		{
			this.errorOccurred = errorOccured;
			if (!micStopped)
				this.errorMessage = error;
		}
		speakerStopped = true;

		if (micStopped)
		{

			CLock.getInstance ().myLock ();
			TraceScope.begin ();
			try
			{
				Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > ISpeakerThread_Stopped() -> stop Java Audio!");
				Media.getInstance ().JavaAudioStopped (errorOccurred, errorMessage);
			}
			finally
			{
				TraceScope.end ();
				CLock.getInstance ().myUnlock ();
			}
		}

		// Same transitions as the microphone side; a queued restart uses the saved stream type.
		switch (speakerState)
		{
			case stateIdle:
				break;
			case stateRunning:
				if (errorOccured)
					reportSpeakerMicError (error);
				speakerState = ThreadState.stateIdle;
				break;
			case stateStopping:
				speakerState = ThreadState.stateIdle;
				break;
			case stateStoppingStarting:
				Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > ISpeakerThread_Stopped() -> create CSpeakerThread (r248) m_eMySpkState: stateStoppingStarting");
				speakerThread = new SpeakerThread (speakerStreamType, context, this);
				Thread cThread = new Thread (speakerThread);
				Log2.logInfo ("MICSPEAKER", "[" + getClass ().getName () + "] > ISpeakerThread_Stopped() -> start new Speaker thread!, m_cSpeakerThread: " + speakerThread + "(" + cThread + ")");
				cThread.start ();
				speakerState = ThreadState.stateRunning;
				speakerStopped = false;
				break;
		}

	}

	/**
	 * Stops both threads, then tells the call event handler, if one is set, that the audio device
	 * stopped, with an empty error text; the call is ended.
	 */
	private void reportSpeakerMicError (String error)
	{
		CrashReporter.log (getClass ().getName () + ".speakerMicErrorOccuredWhileRunning() > Failed to initialize audiotrack. You can not hear the other party. (" + error + ")");
		Log2.logError ("MICSPEAKER", "[" + getClass ().getName () + "] > speakerMicErrorOccuredWhileRunning()");
		stop ();
		if (MobileApplication.instance.callEventHandler != null)
		{
			MobileApplication.instance.callEventHandler.onAudioDeviceStopped ("");

		}
	}

	/**
	 * stateStoppingStarting means a stop is still in progress and a start is waiting for the
	 * thread's stop callback.
	 */
	enum ThreadState
	{
		stateIdle, stateRunning, stateStopping, stateStoppingStarting,
	}

}

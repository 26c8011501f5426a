package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

/**
 * Watches the volume of one stream. Only one observer is registered at a time.
 */
public class VolumeChangeWatcher
{
	// registered observer
	private VolumeObserver volumeObserver;
	private final Context context;

	public VolumeChangeWatcher(Context context)
	{
		this.context = context;
	}

	/**
	 * Register the given {@link VolumeChangeListener} to be notified about changes of the volume of the given streams
	 * type.
	 */
	public void register(int stream, VolumeChangeListener listener)
	{
		// Any earlier observer is removed first, so calling register again replaces it rather than
		// adding a second one. Call this from a thread with a Looper, because new Handler() throws
		// otherwise.
		unregister();

		// volume changes are detected through a ContentObserver on the system settings

		// the handler on the calling thread's looper delivers the change callbacks
		Handler handler = new Handler();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		volumeObserver = new VolumeObserver(handler, audioManager, stream, listener);

		// With descendants included, every change under Settings.System fires onChange, not only
		// volume changes. VolumeObserver filters them by comparing values.
		context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
	}

	public void unregister()
	{
		if (volumeObserver == null)
			return;

		context.getContentResolver().unregisterContentObserver(volumeObserver);

		// Cleared so that a repeated unregister returns early.
		volumeObserver = null;
	}

	/**
	 * Listener which can be registered via {@link VolumeChangeWatcher#register(int, VolumeChangeListener)}
	 */
	public interface VolumeChangeListener
	{
		/**
		 * The volume of the stream with the given <code>streamType</code> changed to <code>currentVolume</code>.
		 */
		void onVolumeChanged(int streamType, int currentVolume);
	}

	/**
	 * Observer that reports changes of a stream's volume.
	 */
	private static class VolumeObserver extends ContentObserver
	{
		/**
		 * Internally kept value of the current volume gotten via <code>audioManager.getStreamVolume()</code>.
		 */
		private int lastVolume;

		private final VolumeChangeListener listener;

		private final AudioManager audioManager;

		private final int streamType;

		public VolumeObserver(Handler handler, AudioManager audioManager, int streamType, VolumeChangeListener listener)
		{
			super(handler);

			this.audioManager = audioManager;
			this.streamType = streamType;
			this.listener = listener;

			// fill our value cache with the current volume
			lastVolume = audioManager.getStreamVolume(streamType);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			// onChange carries no value, so the volume is read again. Callbacks where the volume
			// is unchanged are dropped.
			int currentVolume = audioManager.getStreamVolume(streamType);

			if (currentVolume != lastVolume)
			{
				lastVolume = currentVolume;

				// listener should be informed about our changed value
				listener.onVolumeChanged(streamType, currentVolume);
			}
		}
	}
}

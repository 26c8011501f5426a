package solredor.MobileVoip.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks for the device's advertising id. This build carries no advertising id provider (the Play
 * services ads-identifier library is not part of it), so every request is answered with an error,
 * posted on the main looper like an answer from the service would be.
 */
public class AdvertisingIdClient {

	public interface AdvertisingIdListener {
		void onSuccess(AdvertisingInfo advertisingInfo);

		void onError(Exception exception);
	}

	public static class AdvertisingInfo {
		private final String id;

		public AdvertisingInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static void requestAdvertisingId(Context context, final AdvertisingIdListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UnsupportedOperationException("No advertising id provider in this build"));
			}
		});
	}
}

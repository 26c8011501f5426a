package shared.MobileVoip;

import android.content.Context;

/**
 * A worker thread that runs once per requested update; a change of the phone's contacts requests
 * one.
 */
public abstract class BackgroundWorker implements PhoneDataListener, ContactEnrichment {
    public abstract void start(Context context);

    public abstract void requestUpdate();

    public abstract void cancel();

    @Override
    public void onPhoneDataChanged() {
        requestUpdate();
    }
}

package solredor.MobileVoip.fingerprint;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Started by AppUserControl on every transition to LoggedOn. Nothing in the tree tells what it
 * computes or where a result would go, so its background step does no work.
 */
public class FingerprintTask extends AsyncTask<Void, Void, Void> {
    public FingerprintTask(Context context) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}

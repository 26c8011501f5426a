package solredor.MobileVoip.NonWidgets;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Tells whether the app is shown: true when the given context exists and the app's process runs
 * in the foreground. The caller waits for the answer with get().
 */
public class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean>
{
    @Override
    protected Boolean doInBackground(Context... params)
    {
        final Context context = params[0];

        if (context == null)
        {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        if (processes == null)
        {
            return false;
        }

        final String packageName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo process : processes)
        {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(packageName))
            {
                return true;
            }
        }

        return false;
    }
}

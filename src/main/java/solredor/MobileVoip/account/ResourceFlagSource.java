/*
 * Reads a setting key's string resource and reports the key as enabled only when that text equals
 * "true", ignoring letter case.
 */
package solredor.MobileVoip.account;

import android.content.Context;

/**
 * Supplies boolean values from xml resources.
 */
public class ResourceFlagSource implements AppSettings
{
	private Context _Context;

    public ResourceFlagSource(Context context)
    {
        _Context = context;
    }

    @Override
    public boolean isEnabled(SettingKey key)
    {
    	return _Context.getResources().getString(key.getResourceId()).compareToIgnoreCase("true") == 0;
    }
}

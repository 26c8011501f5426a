/*
 * Declares the feature-switch lookup and its keys. An implementation answers isEnabled for a key,
 * and each key carries the string resource id returned by getResourceId.
 */
package solredor.MobileVoip.account;

import solredor.VoipJumper.R;

/**
 * The app's feature switches; each key names the resource that holds its "true" or "false".
 */
public interface AppSettings
{
    /**
     * True when the feature named by key is switched on; how the value is read is left to the
     * implementation.
     */
    boolean isEnabled(SettingKey key);

    enum SettingKey
    {
        buy_credit(R.string.AppSettings_buy_credit),
        inapp_billing(R.string.AppSettings_inapp_billing),
        show_balance(R.string.AppSettings_show_balance),
        caller_id(R.string.AppSettings_caller_id),
        local_access(R.string.AppSettings_local_access),
        show_volumecontrol(R.string.AppSettings_show_volumecontrol),
        proximity(R.string.AppSettings_proximity),
        diagnose(R.string.AppSettings_diagnose),
        feedback(R.string.AppSettings_feedback),
        share(R.string.AppSettings_share),
        forgot_username(R.string.AppSettings_forgot_username),
        forgot_password(R.string.AppSettings_forgot_password),
        show_customdialog(R.string.AppSettings_show_customdialog),
        sms(R.string.AppSettings_sms),
        show_mobile_top_up(R.string.AppSettings_show_mobile_top_up),
        show_SmallContactAvatars(R.string.AppSettings_show_SmallContactAvatars),
        show_LargeContactAvatars(R.string.AppSettings_show_LargeContactAvatars),
        sign_up(R.string.AppSettings_sign_up),
        call_back(R.string.AppSettings_call_back);

        /**
         * The generated R.string id, fixed per key when the enum is built. Adding a switch means
         * adding a string resource and naming its R.string id in a new constant here.
         */
        private final int resourceId;

        SettingKey(int resourceId)
        {
            this.resourceId = resourceId;
        }

        public int getResourceId()
        {
            return resourceId;
        }
    }
}

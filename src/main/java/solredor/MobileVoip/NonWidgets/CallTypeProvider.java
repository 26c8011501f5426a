/*
 * Builds the list of call options a user may pick, in the order given by the possible_call_types
 * string array. Each array entry is matched case-insensitively against five fixed labels. A
 * matched entry becomes a CallTypeItem only when the account handler grants the matching action
 * and, for every option except VOIP Call, the SMS handler also reports its setting enabled. Icons
 * are tinted for light or dark backgrounds, and the whole build runs while the shared CLock is
 * held.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import solredor.MobileVoip.account.AppSettings;
import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipJumper.R;

import java.util.ArrayList;

public class CallTypeProvider
{
    /**
     * Lazily created in getInstance. The provider keeps no other state, so every call to
     * buildCallTypeItems rebuilds the list from scratch.
     */
    private static CallTypeProvider instance;

    private CallTypeProvider() {
    }

    public static CallTypeProvider getInstance()
    {
        if (instance == null)
        {
            instance = new CallTypeProvider();
        }
        return instance;
    }

    public ArrayList<CallTypeItem> buildCallTypeItems(BaseActivity activity, boolean darkMode)
    {
        // The lock is taken before the try and released in finally, so it is freed even if a
        // resource lookup or permission check throws. In that case the exception propagates and
        // the partly built list is not returned.
        CLock.getInstance().myLock();
        ArrayList<CallTypeItem> list = new ArrayList<>();
        try {
            // One AccountInfo object is passed to every permission check in the loop.
            AppUserControlListener.AccountInfo info = new AppUserControlListener.AccountInfo();
            String[] types = activity.getResources().getStringArray(R.array.possible_call_types);
            MobileVoipApplication app = (MobileVoipApplication) activity.getApplication();
            // Entries that match none of the five labels are skipped, and a label repeated in the
            // array yields a repeated item.
            for (int i = 0; i < types.length; i++) {
                // VOIP Call is the only option gated by permission alone, with no setting check,
                // and its item carries no setting key.
                if (types[i].compareToIgnoreCase("VOIP Call") == 0) {
                    if (app.userAccountHandler.checkPermission(AppUserControlListener.AccountAction.CallVoip, info)) {

                        Drawable drawable;
                        // In dark mode the white icon is shown as it is, with any previous filter
                        // cleared. Otherwise SRC_ATOP paints its opaque pixels with the
                        // CallTypeDark color so it stays visible on a light background.
                        if (darkMode) {
                            drawable = activity.getDrawableCompat(R.drawable.ic_call_white_48dp);
                            drawable.clearColorFilter();
                        } else {
                            drawable = activity.getDrawableCompat(R.drawable.ic_call_white_48dp);
                            drawable.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        // Items are appended in array order, so an array of {"Message", "VOIP
                        // Call"} with both permitted yields Message first. The label kept is the
                        // array string with its own casing.
                        list.add(new CallTypeItem(drawable, types[i], AppUserControlListener.AccountAction.CallVoip, null));
                    }
                } else if (types[i].compareToIgnoreCase("Call Back") == 0) {
                    // Both the feature setting and the permission must pass. isEnabled is
                    // evaluated first, and the permission check runs only when it is true.
                    if (app.smsHandler.isEnabled(AppSettings.SettingKey.call_back) && app.userAccountHandler.checkPermission(AppUserControlListener.AccountAction.CallBack, info)) {
                        Drawable drawable;
                        if (darkMode) {
                            drawable = activity.getDrawableCompat(R.drawable.ic_callback_white_36dp);
                            drawable.clearColorFilter();
                        } else {
                            drawable = activity.getDrawableCompat(R.drawable.ic_callback_white_36dp);
                            drawable.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        list.add(new CallTypeItem(drawable, types[i], AppUserControlListener.AccountAction.CallBack, AppSettings.SettingKey.call_back));
                    }
                } else if (types[i].compareToIgnoreCase("Local Access") == 0) {
                    if (app.smsHandler.isEnabled(AppSettings.SettingKey.local_access) && app.userAccountHandler.checkPermission(AppUserControlListener.AccountAction.LocalAccess, info)) {
                        Drawable drawable;
                        if (darkMode) {
                            drawable = activity.getDrawableCompat(R.drawable.ic_language_white_36dp);
                            drawable.clearColorFilter();
                        } else {
                            drawable = activity.getDrawableCompat(R.drawable.ic_language_white_36dp);
                            drawable.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        list.add(new CallTypeItem(drawable, types[i], AppUserControlListener.AccountAction.LocalAccess, AppSettings.SettingKey.local_access));
                    }
                } else if (types[i].compareToIgnoreCase("Message") == 0) {
                    if (app.smsHandler.isEnabled(AppSettings.SettingKey.sms) && app.userAccountHandler.checkPermission(AppUserControlListener.AccountAction.SendMessage, info)) {
                        Drawable drawable;
                        if (darkMode) {
                            drawable = activity.getDrawableCompat(R.drawable.ic_textsms_white_36dp);
                            drawable.clearColorFilter();
                        } else {
                            drawable = activity.getDrawableCompat(R.drawable.ic_textsms_white_36dp);
                            drawable.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        list.add(new CallTypeItem(drawable, types[i], AppUserControlListener.AccountAction.SendMessage, AppSettings.SettingKey.sms));
                    }
                } else if (types[i].compareToIgnoreCase("Top Up") == 0) {
                    // Top Up is checked against the MobileTopUp action here, but its item is built
                    // with a null action, leaving only its setting key set.
                    if (app.smsHandler.isEnabled(AppSettings.SettingKey.show_mobile_top_up) && app.userAccountHandler.checkPermission(AppUserControlListener.AccountAction.MobileTopUp, info)) {
                        Drawable drawable;
                        if (darkMode) {
                            drawable = activity.getDrawableCompat(R.drawable.ic_mobile_top_up_white_v2_36dp);
                            drawable.clearColorFilter();
                        } else {
                            drawable = activity.getDrawableCompat(R.drawable.ic_mobile_top_up_white_v2_36dp);
                            drawable.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        list.add(new CallTypeItem(drawable, types[i], null, AppSettings.SettingKey.show_mobile_top_up));
                    }
                }
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
        return list;
    }
}

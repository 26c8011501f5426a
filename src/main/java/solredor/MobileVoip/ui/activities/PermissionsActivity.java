/*
 * Asks the user for the runtime permissions the VoIP app needs, then hands off to MainActivity.
 * onCreate checks six permissions and keeps the denied ones in missingPermissions. The button
 * stores a first-time flag in shared preferences, then either requests those permissions in one
 * system dialog or, if none are missing, opens MainActivity directly. When the dialog returns, the
 * granted or denied result for four of the permissions is reported as an analytics event, and
 * MainActivity is opened whatever the answers. A static instance points at this screen until
 * finish clears it.
 */
package solredor.MobileVoip.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.trace.Log2;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends BaseActivity {

    /**
     * Set in onCreate and reset to null in finish, so it is non-null only between those two calls.
     */
    public static PermissionsActivity instance;

    private Button permissionButton;
    private List<String> missingPermissions; //List of permissions we need

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permissions);
        instance = this;

        if (MobileVoipApplication.instance != null) {
            MobileVoipApplication.instance.getServiceManager().trackScreen("Permissions");
        }
        //Request Android permissions
        missingPermissions = new ArrayList<String>();
        permissionButton = (Button) findViewById(R.id.permission_button);

        // The list is filled only once, when the screen is created; a permission granted elsewhere
        // afterwards stays listed until the activity is recreated.
        collectMissingPermissions();

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markFirstTimePermissionDone();
                requestPermissions();
            }

        });
    }

    /**
     * Rebuilds missingPermissions from scratch; clearing first keeps a repeated call from adding
     * duplicates.
     */
    private void collectMissingPermissions() {
        //Reset list
        missingPermissions.clear();

        //Check permissions
        addIfMissing(Manifest.permission.CALL_PHONE);
        addIfMissing(Manifest.permission.READ_PHONE_STATE);
        addIfMissing(android.Manifest.permission.READ_CALL_LOG);
        addIfMissing(android.Manifest.permission.WRITE_CALL_LOG);
        addIfMissing(Manifest.permission.READ_CONTACTS);
        addIfMissing(Manifest.permission.RECORD_AUDIO);

    }

    /**
     * Only PERMISSION_DENIED counts as missing, and the return value says whether the permission
     * was added, e.g. RECORD_AUDIO not yet granted returns true and is appended.
     */
    private boolean addIfMissing(String permission) {
        final boolean result = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED;
        if (result) {
            missingPermissions.add(permission);
        }
        return result;
    }

    private void requestPermissions() {

        // With nothing missing there is no dialog to wait for, so MainActivity opens right away;
        // otherwise onRequestPermissionsResult continues the flow.
        if (missingPermissions.size() > 0) {
            // All missing permissions go in a single request with request code 1.
            ActivityCompat.requestPermissions(PermissionsActivity.this,
                    missingPermissions.toArray(new String[missingPermissions.size()]), 1);
        } else {
            openMainActivity2();
        }
    }

    private void openMainActivity2() {
        // Launch the Main activity
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissions and grantResults are parallel arrays, so index i pairs a permission with its
        // result.
        for (int i = 0; i < permissions.length; i++) {
            // Stays empty for permissions without an analytics branch, such as READ_PHONE_STATE or
            // WRITE_CALL_LOG, and those results send no event.
            String event_action = "";

            Log2.logTrace("PERMISSIONS", "Permission: " + permissions[i] + ", grantResults: " + grantResults[i]);

            if (permissions[i].contentEquals(Manifest.permission.CALL_PHONE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    event_action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsPhoneCallsAccepted);
                } else {
                    event_action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsPhoneCallsDenied);
                }
            } else if (permissions[i].contentEquals(android.Manifest.permission.READ_CALL_LOG)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    event_action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsCallLogAccepted);
                } else {
                    event_action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsCallLogDenied);
                }
            } else if (permissions[i].contentEquals(Manifest.permission.READ_CONTACTS)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    event_action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsContactsAccepted);
                } else {
                    event_action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsContactsDenied);
                }
            } else if (permissions[i].contentEquals(Manifest.permission.RECORD_AUDIO)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    event_action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsRecordAudioAccepted);
                } else {
                    event_action = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsRecoorAudioDenied);
                }
            }

            //Send analytics
            if (! event_action.isEmpty() && MobileVoipApplication.instance != null) {
                // Each reported result counts as one click under the Permissions category; it is
                // sent only when an action was chosen and the application instance exists.
                MobileVoipApplication.instance.getServiceManager().trackEvent(getBaseContext().getResources().getString(R.string.AnalyticsCategories_Permissions),
                        event_action,
                        getBaseContext().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
        }

        // Reached after every dialog result, whatever was granted and whatever the requestCode, so
        // a denial does not keep the user on this screen.
        openMainActivity2();
    }


    /**
     * Writes FirstTimePermission=false to the startup_prefs file in private mode (0); commit
     * writes synchronously, before the permission request starts.
     */
    private void markFirstTimePermissionDone() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("startup_prefs", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("FirstTimePermission", false);
        editor.commit();
    }

    @Override
    public void finish() {
        // Clear the static reference before finishing so it never points at a finished screen.
        instance = null;
        super.finish();
    }

}

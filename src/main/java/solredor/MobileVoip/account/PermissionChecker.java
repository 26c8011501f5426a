/*
 * Tells whether the app can work by asking the platform, for each of six permissions, whether this
 * context holds it. A single missing grant fails the check. Nothing is cached, so every isReady
 * call reflects grants the user changed since the last one.
 */
package solredor.MobileVoip.account;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import shared.MobileVoip.ReadinessCheck;

/**
 * Ready once every runtime permission the app asks for (see PermissionsActivity) is granted.
 */
public class PermissionChecker implements ReadinessCheck {

	private static final String[] PERMISSIONS = {
			Manifest.permission.CALL_PHONE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_CALL_LOG,
			Manifest.permission.WRITE_CALL_LOG,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.RECORD_AUDIO };

	private final Context context;

	public PermissionChecker(Context context) {
		this.context = context;
	}

	@Override
	public boolean isReady() {
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}

/*
 * Immutable value pairing a call option's icon and display label with the account action used for
 * its permission check and the setting key that gates it. CallTypeProvider creates these, leaving
 * the action null for Top Up and the setting key null for VOIP Call.
 */
package solredor.MobileVoip.NonWidgets;

import android.graphics.drawable.Drawable;

import solredor.MobileVoip.account.AppSettings;
import solredor.MobileVoip.account.AppUserControlListener;

public class CallTypeItem
{
	private Drawable icon;
	private String label;
	private AppUserControlListener.AccountAction callType;
	private AppSettings.SettingKey feature;

	//==============================================================================
	public CallTypeItem(Drawable resource, String label, AppUserControlListener.AccountAction type, AppSettings.SettingKey feature)
	{
		this.icon = resource;
		this.label = label;
		this.callType = type;
		this.feature = feature;
	}

	//==============================================================================
	public Drawable getIcon()
	{
		return icon;
	}

	//==============================================================================
	public String getLabel()
	{
		return label;
	}
}

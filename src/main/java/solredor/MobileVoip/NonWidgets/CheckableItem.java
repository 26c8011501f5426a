/*
 * Holds an icon, a display name and a selection flag for a list entry that can be ticked. Every
 * item starts unselected, and only setSelected changes the flag afterward.
 */
package solredor.MobileVoip.NonWidgets;

import android.graphics.drawable.Drawable;

public class CheckableItem
{
	private Drawable icon;
	private String name;
	private boolean selected;

	//==============================================================================
	public CheckableItem(Drawable icon, String name)
	{
		this.icon = icon;
		this.name = name;
		this.selected = false;
	}

	//==============================================================================
	public String getName()
	{
		return name;
	}

	//---------------------------------------------------------------
	public boolean isSelected()
	{
		return selected;
	}

	//---------------------------------------------------------------
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}

package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Where the contact lists read the phone book from: the provider's URI and column names, type
 * labels, photos and change notices. The phone book's rows are those of PhoneContactSource.
 */
public abstract class ContactSource
{
	private static ContactSource instance;

	public static synchronized ContactSource getInstance()
	{
		if (instance == null)
			instance = new PhoneContactSource();
		return instance;
	}

	public abstract Uri getContentUri();

	public abstract String getLabel(int type, Context context);

	public abstract void setContext(Context context);

	/**
	 * True for the type whose label is stored in the extra column.
	 */
	public abstract boolean isMainType(int type);

	public abstract Bitmap getBitmap(String lookupKey);

	public abstract String getNameColumn();

	public abstract String getNumberColumn();

	public abstract String getTypeColumn();

	public abstract String getContactIdColumn();

	public abstract String getStarredColumn();

	public abstract String getExtraColumn();

	public abstract Bitmap loadThumbnail(String contactId);

	public abstract void registerObserver(ContentObserver observer);

	/**
	 * True when the rows of one contact are told apart by contact id, false when by name.
	 */
	public abstract boolean groupsById();
}

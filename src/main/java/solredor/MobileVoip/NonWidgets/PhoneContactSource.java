/*
 * Adapts the device's phone-number contacts to the generic ContactSource interface. It names the
 * ContactsContract columns a caller queries, turns phone type codes into labels, loads contact
 * photos and watches raw contacts for changes. Two contexts are kept: the instance field, used by
 * getBitmap and registerObserver, and a static one shared by all instances, used for photo
 * streams, labels and the permission check. setContext sets both, so it must run before getBitmap
 * or registerObserver.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;

import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.VoipJumper.R;

import java.io.IOException;
import java.io.InputStream;

public class PhoneContactSource extends ContactSource
{
	private Context context;
	/**
	 * Set by setContext and getLabel. openDisplayPhoto and the permission check in registerObserver
	 * depend on it.
	 */
	private static Context appContext;

	//============================================================================
	@Override
	public Uri getContentUri()
	{
		return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	}

	//============================================================================
	@Override
	public String getLabel(int type, Context context)
	{
		appContext = context;
		try
		{
			// getTypeLabel maps the numeric type, such as Phone.TYPE_MOBILE, to a localized name
			// from the given resources.
			return ContactsContract.CommonDataKinds.Phone.getTypeLabel(appContext.getResources(), type, "").toString();
		}
		catch (Throwable t)
		{
			// Any failure is traced under the shared CLock and logged, and the caller then gets
			// the localized unspecified-type string instead of an exception.
			CLock.getInstance().myLock();
			try
			{
				TraceScope.logFormat(this, "%s", t);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
			Log2.logDebugWithError("MobileVoip", "", t);

			return appContext.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
		}
	}

	//============================================================================
	@Override
	public void setContext(Context context)
	{
		this.context = context;
		appContext = context;
	}

	//============================================================================
	@Override
	public boolean isMainType(int type)
	{
		// Only TYPE_CUSTOM counts as the main type; mobile, home and all other codes return false.
		return type == Phone.TYPE_CUSTOM;
	}

	//============================================================================
	/**
	 * Helper for loading contact thumbs
	 */
	@Override
	public Bitmap getBitmap(String lookupKey)
	{
		if (lookupKey != null && !lookupKey.isEmpty())
		{
			try
			{
				// The lookup key is parsed as a numeric contact ID. A non-numeric key, like any
				// other failure, is logged and ends in null.
				long contactId = Long.parseLong(lookupKey);
				Bitmap photo = loadContactPhoto(context.getContentResolver(), contactId);

				return photo;
			}
			catch (Throwable t)
			{
				Log2.logDebugWithError("mobilevoip", "", t);
			}
		}
		return null;
	}

	private Bitmap loadContactPhoto(ContentResolver contentResolver, long contactId)
	{
		final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

		// openContactPhotoInputStream without the high-res flag gives the contact's thumbnail
		// photo, or null when the contact has none.
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri);

		if (input == null)
		{
			return null;
		}

		// The stream is closed in finally even when decoding throws. A close failure is ignored so
		// it cannot replace the decoded result.
		try
		{
			return BitmapFactory.decodeStream(input);
		}
		finally
		{
			try
			{
				input.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	//============================================================================
	@Override
	public String getNameColumn()
	{
		return ContactsContract.Contacts.DISPLAY_NAME;
	}

	//============================================================================
	@Override
	public String getNumberColumn()
	{
		return Phone.NUMBER;
	}

	//============================================================================
	@Override
	public String getTypeColumn()
	{
		return Phone.TYPE;
	}

	//============================================================================
	@Override
	public String getContactIdColumn()
	{
		return Phone.CONTACT_ID;
	}

	//============================================================================
	@Override
	public String getStarredColumn()
	{
		return ContactsContract.Contacts.STARRED;
	}

	//============================================================================
	@Override
	public String getExtraColumn()
	{
		return Phone.LABEL;
	}

	//============================================================================
	@Override
	public boolean groupsById()
	{
		// The phone rows of one contact share its CONTACT_ID.
		return true;
	}

	//============================================================================
	// THUMBNAILS

	/**
	 * Load a contact photo thumbnail for the given contact.
	 *
	 * @param contactId the data to search
	 * @return the thumbnail as a Bitmap
	 */
	@Override
	public Bitmap loadThumbnail(String contactId)
	{
		Bitmap output = null;
		// Exceptions in this block are swallowed. output is null unless a photo was decoded, and
		// it is returned either way.
		try
		{
			// Unlike getBitmap, this reads the full-size display photo and scales it to a fixed
			// 256 by 256, so a non-square photo is stretched, and the scaling is unfiltered.
			InputStream input = openDisplayPhoto(Long.valueOf(contactId));
			if (input != null)
			{
				output = BitmapFactory.decodeStream(input);

				if (output != null)
				{
					output = Bitmap.createScaledBitmap(output, 256, 256, false);
				}
			}
			assert input != null;
			input.close();
		}
		catch (Exception e)
		{
		}
		return output;
	}

	/**
	 * Opens an InputStream for the high res photo of a contact.
	 *
	 * @param contactId  the contact to get the data for
	 * @return an InputStream for reading the bytes of the photo or null if it does not exist
	 */
	private InputStream openDisplayPhoto(long contactId)
	{
		if (android.os.Build.VERSION.SDK_INT >= 5)
		{
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			// The display photo URI appends DISPLAY_PHOTO to the contact's URI. Opening it throws
			// a FileNotFoundException, which is an IOException, when the contact has no display
			// photo, and null is returned.
			Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
			try
			{
				// Without a context from setContext or getLabel, no stream is opened and null is returned.
				if (null != appContext)
				{
					AssetFileDescriptor fd =
							appContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");
					if (fd != null)
					{
						return fd.createInputStream();
					}
				}
			}
			catch (IOException e1)
			{
				return null;
			}
		}
		return null;
	}

	//============================================================================
	//============================================================================
	@Override
	public void registerObserver(ContentObserver observer)
	{
		boolean requestPermission = true;

		// Below Android M the observer is always registered. From M on it is registered only when
		// the static context is set and READ_CONTACTS is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (null == appContext || ActivityCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
				requestPermission = false;
			else
			{
				String msg = "[" + this.getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CONTACTS permission";
				Log2.logDebug("PERMISSION", msg);
				requestPermission = true;
			}
		}

		// Registering on RawContacts with descendants included makes the observer fire for changes
		// to any raw contact.
		if (requestPermission)
			context.getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, observer);
	}
}

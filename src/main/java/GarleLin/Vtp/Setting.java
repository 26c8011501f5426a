/*
 * Immutable key/value client setting that can travel in an Android Parcel. The key is written
 * before the value and read back in the same order. Because both are strings, a mismatched order
 * would not fail; it would only exchange the two.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One client setting as a key and its value.
 */
public class Setting implements Parcelable
{
	private final String key;
	private final String value;

	public Setting(String sKey, String sValue)
	{
		key = sKey;
		value = sValue;
	}

	private Setting(Parcel in)
	{
		key = in.readString();
		value = in.readString();
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(key);
		out.writeString(value);
	}

	public static final Parcelable.Creator<Setting> CREATOR = new Parcelable.Creator<Setting>()
	{
		@Override
		public Setting createFromParcel(Parcel in)
		{
			return new Setting(in);
		}

		@Override
		public Setting[] newArray(int size)
		{
			return new Setting[size];
		}
	};
}

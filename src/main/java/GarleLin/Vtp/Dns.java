/*
 * Server name with its destination array, parcelable for Android. The array is written with
 * writeTypedArray and read back with createTypedArray and Destination.CREATOR, so each element
 * goes through Destination's own parcel code. The constructor stores the given array itself, not a
 * copy.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A well-known server name with the destinations it resolves to.
 */
public class Dns implements Parcelable
{
	private final String serverName;
	private final Destination[] destinations;

	public Dns(String sServerName, Destination[] aDestinations)
	{
		serverName = sServerName;
		destinations = aDestinations;
	}

	/**
	 * The name is read before the array, matching the write order in writeToParcel.
	 */
	private Dns(Parcel in)
	{
		serverName = in.readString();
		destinations = in.createTypedArray(Destination.CREATOR);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(serverName);
		out.writeTypedArray(destinations, flags);
	}

	public static final Parcelable.Creator<Dns> CREATOR = new Parcelable.Creator<Dns>()
	{
		@Override
		public Dns createFromParcel(Parcel in)
		{
			return new Dns(in);
		}

		@Override
		public Dns[] newArray(int size)
		{
			return new Dns[size];
		}
	};
}

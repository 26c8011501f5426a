/*
 * Immutable address and port that can travel in an Android Parcel; Dns rebuilds arrays of it
 * through CREATOR. writeToParcel writes the address and then the port.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One address and port of a well-known server.
 */
public class Destination implements Parcelable
{
	private final String ipAddress;
	private final int port;

	public Destination(String sIpAddress, int iPort)
	{
		ipAddress = sIpAddress;
		port = iPort;
	}

	/**
	 * Reads the fields in the order that writeToParcel writes them; any change to one must be made
	 * to the other, or the string and int would be read from the wrong places.
	 */
	private Destination(Parcel in)
	{
		ipAddress = in.readString();
		port = in.readInt();
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public int getPort()
	{
		return port;
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(ipAddress);
		out.writeInt(port);
	}

	public static final Parcelable.Creator<Destination> CREATOR = new Parcelable.Creator<Destination>()
	{
		@Override
		public Destination createFromParcel(Parcel in)
		{
			return new Destination(in);
		}

		@Override
		public Destination[] newArray(int size)
		{
			return new Destination[size];
		}
	};
}

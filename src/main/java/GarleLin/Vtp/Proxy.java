/*
 * Immutable proxy entry that can travel in an Android Parcel; VtpProxies.AddProxies and
 * IVtpProxies pass arrays of it. writeToParcel writes the address, the service name and then the
 * port.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A VTP proxy: address, SSL service name and port.
 */
public class Proxy implements Parcelable
{
	private final String ipAddress;
	private final String serviceName;
	private final int port;

	public Proxy(String sIpAddress, String sServiceName, int iPort)
	{
		ipAddress = sIpAddress;
		serviceName = sServiceName;
		port = iPort;
	}

	/**
	 * Both strings are read with readString, so this order must match writeToParcel; otherwise the
	 * address and service name would swap without any error.
	 */
	private Proxy(Parcel in)
	{
		ipAddress = in.readString();
		serviceName = in.readString();
		port = in.readInt();
	}

	public String getIPAddress()
	{
		return ipAddress;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public int getPort()
	{
		return port;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(ipAddress);
		out.writeString(serviceName);
		out.writeInt(port);
	}

	public static final Parcelable.Creator<Proxy> CREATOR = new Parcelable.Creator<Proxy>()
	{
		@Override
		public Proxy createFromParcel(Parcel in)
		{
			return new Proxy(in);
		}

		@Override
		public Proxy[] newArray(int size)
		{
			return new Proxy[size];
		}
	};
}

package enginestub;

import GarleLin.Vtp.Destination;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.IVtpProxies;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;
import GarleLin.Vtp.VtpProxies;

import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's proxy and host lists (Robolectric shadow of
 * GarleLin.Vtp.VtpProxies): the proxies a push brings are kept by the engine; they, the well-known
 * hosts and the client settings are saved through the app's IVtpProxies, when the object handed to
 * CGarleLin.Init implements it.
 */
@Implements(VtpProxies.class)
public class ShadowVtpProxies
{
	@Implementation
	protected void AddProxies(Proxy[] aProxies)
	{
		final Proxy[] all;
		final IVtpProxies store;
		Engine.lock();
		try
		{
			for (Proxy proxy : aProxies)
			{
				boolean known = false;
				for (Proxy kept : Engine.proxies)
				{
					known |= kept.getIPAddress().equals(proxy.getIPAddress()) && kept.getPort() == proxy.getPort();
				}
				if (!known)
				{
					Engine.proxies.add(proxy);
				}
			}
			all = Engine.proxies.toArray(new Proxy[0]);
			store = Engine.vtpStore;
		}
		finally
		{
			Engine.unlock();
		}
		if (store != null)
		{
			Engine.post(() -> store.SaveProxies(all));
		}
	}

	@Implementation
	protected void AddWellKnownHosts(Dns[] aHosts)
	{
		for (Dns host : aHosts)
		{
			// a Dns shows its name and destinations only in its parcel
			Parcel parcel = Parcel.obtain();
			host.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			final String name = parcel.readString();
			final Destination[] destinations = parcel.createTypedArray(Destination.CREATOR);
			parcel.recycle();
			final IVtpProxies store;
			Engine.lock();
			try
			{
				store = Engine.vtpStore;
			}
			finally
			{
				Engine.unlock();
			}
			if (store != null)
			{
				Engine.post(() -> store.SetWellKnownServerAddressList(name, destinations));
			}
		}
	}

	@Implementation
	protected void SetClientSettings(Setting[] aSettings)
	{
		for (final Setting setting : aSettings)
		{
			final IVtpProxies store;
			Engine.lock();
			try
			{
				store = Engine.vtpStore;
			}
			finally
			{
				Engine.unlock();
			}
			if (store != null)
			{
				Engine.post(() -> store.SetClientSetting(setting));
			}
		}
	}
}

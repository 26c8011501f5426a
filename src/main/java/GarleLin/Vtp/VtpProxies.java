/*
 * Lazily created single instance that hands proxies, well-known hosts and client settings to
 * native code as arrays of the parcelable types.
 */
package GarleLin.Vtp;

public class VtpProxies
{
	private static VtpProxies instance = null;

	private VtpProxies()
	{

	}

	public static VtpProxies getInstance()
	{
		if (instance == null)
		{
			instance = new VtpProxies();
		}
		return instance;
	}

	public native void AddProxies(Proxy[] aProxies);

	public native void AddWellKnownHosts(Dns[] aHosts);

	public native void SetClientSettings(Setting[] aSettings);
}

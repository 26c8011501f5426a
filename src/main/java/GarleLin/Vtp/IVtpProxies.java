/*
 * Storage hooks for proxies, well-known address lists and client settings; LoadProxies fills the
 * given list.
 */
package GarleLin.Vtp;

import java.util.List;

public interface IVtpProxies
{
	boolean LoadProxies(List<Proxy> proxies);

	void SaveProxies(Proxy[] proxies);

	void SetWellKnownServerAddressList(String sDestinationListName, Destination[] wellKnownServerAddressList);

	void SetClientSetting(Setting setting);
}

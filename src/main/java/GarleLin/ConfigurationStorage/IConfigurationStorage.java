/*
 * Configuration that the engine reads and writes through the app: device facts, app identity,
 * per-account settings, the user account, proxy lists and named lists of well-known addresses. The
 * nested holder classes carry the values. Get and Load methods fill an object or list that the
 * engine passes in, and most of them return a boolean. Store methods take the engine's values,
 * with proxies and well-known addresses as arrays.
 */
package GarleLin.ConfigurationStorage;

import java.util.List;

/**
 * Storage the engine asks the app for. The account key is a byte array; an empty one means no
 * account.
 */
public interface IConfigurationStorage
{
	public enum ApplicationType
	{
		MobileVoip,
		Scydo,
		ScydoTest,
		SipGo,
		YourDialer,
		SoftDialer,
		MobiCalls,
		Callmi
	}

	public enum Platform
	{
		Android
	}

	/**
	 * IConfigurationStorageGetApplicationInfo returns void, so this object is its only output.
	 */
	class CApplicationInfo
	{
		public ApplicationType eApplicationType;
		public String sApplicationName;
	}

	/**
	 * Serves as input to IConfigurationStorageSettingSet and as the object that
	 * IConfigurationStorageSettingGet fills.
	 */
	class CSetting
	{
		public String sKey;
		public String sValue;
	}

	class CUniqueNr
	{
		public String sNumber;
	}

	class CAccount
	{
	}

	/**
	 * One element of the list that IConfigurationStorageLoadProxyIpAddressArray appends to and of
	 * the array that the store call takes.
	 */
	class CProxyAddress
	{
		public String sIpAddress;
		public String sSslServiceName;
		public int iPortNr;
	}

	/**
	 * Unlike CProxyAddress it has no SSL service name; lists of these are kept per
	 * sDestinationListName.
	 */
	class CWellKnownAddress
	{
		public String sIpAddress;
		public int iPortNr;
	}

	String IConfigurationStorageGetImeiNumber();

	int IConfigurationStorageGetMsTimestamp();

	String IConfigurationStorageGetAppLanguage();

	String IConfigurationStorageGetOsLanguage();

	String IConfigurationStorageGetDeviceInfoProximitySensorName();

	void IConfigurationStorageGetApplicationInfo(CApplicationInfo info);

	boolean IConfigurationStorageSettingGet(byte[] sAccountKey, CSetting outSetting);

	void IConfigurationStorageSettingSet(byte[] sAccountKey, CSetting inSetting);

	boolean IConfigurationStorageGetUniqueNr(CUniqueNr outUniqueNr);

	boolean IConfigurationStorageGetUserAccount(byte[] sAccountKey, CAccount outUserAccount);

	boolean IConfigurationStorageStoreUserAccount(byte[] sAccountKey, CAccount inUserAccount);

	boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] sAccountKey, List<CProxyAddress> outProxyIpAddressArray);

	void IConfigurationStorageStoreProxyIpAddressArray(byte[] sAccountKey, CProxyAddress[] inProxyIpAddressArray);

	boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] sAccountKey, String sDestinationListName,
			List<CWellKnownAddress> outWellKnownIpAddressArray);

	void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] sAccountKey, String sDestinationListName,
			CWellKnownAddress[] inWellKnownIpAddressArray);

	void IConfigurationStorageStoreClientSettings(String[] sKeyArray, int[] iBoolArray, String[] sValueArray);
}

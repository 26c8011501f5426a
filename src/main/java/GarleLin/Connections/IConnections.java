/*
 * The Start, DnsQuery and Mail methods begin work under an engine-chosen number and return a
 * boolean; the matching Cancel methods take that number back. Results come back through the native
 * Connections methods, such as ConnectionData or WebRequestResult, with the same number. The Get
 * and Is methods report current Wi-Fi, cellular, SIM, roaming, signal and background state on
 * demand.
 */
package GarleLin.Connections;

import java.util.List;

/**
 * Network work the engine asks the app to do. Connection and request numbers are chosen by the
 * engine.
 */
public interface IConnections
{
	boolean IConnectionsStartTcpConnection(int iConnectionNr, String sIpAddress, int iPortNr);

	boolean IConnectionsStartSslConnection(int iConnectionNr, String sIpAddress, int iPortNr, String serviceName);

	boolean IConnectionsStartUdpConnection(int iConnectionNr, String sIpAddress, int iPortNr);

	boolean IConnectionsCancelConnection(int iConnectionNr);

	/**
	 * Returns nothing, so a send failure can only surface later through
	 * Connections.ConnectionError for this connection number.
	 */
	void IConnectionsSendData(int iConnectionNr, byte[] ucData, int iDataLen);

	boolean IConnectionsDnsQuery(int requestNr, String sUrl);

	void IConnectionsCancelDnsQuery(int requestNr);

	boolean IConnectionsStartWebRequest(int iRequestNr, String sUrl);

	boolean IConnectionsStartWebRequestPost(int iRequestNr, String sUrl, byte[] sPost);

	boolean IConnectionsStartWebRequestDomainFrontPost(int iRequestNr, boolean bUseFrontIp, List<String> sIpList,
			String sUrl, byte[] aPost);

	void IConnectionsCancelWebRequest(int iRequestNr);

	String IConnectionsGetCurrentWifiSsid();

	String IConnectionsGetCurrentWifiBssid();

	String IConnectionsGetCurrentNetworkCountryIso();

	String IConnectionsGetCurrentNetworkCountryOperator();

	String IConnectionsGetCurrentSimCountryIso();

	String IConnectionsGetCurrentSimCountryOperator();

	boolean IConnectionsIsRoaming();

	boolean IConnectionsIsDataConnectionAvailable();

	int IConnectionsGetCurrentInternetConnectionType();

	String IConnectionsGetCurrentNativeCellularNetworkType();

	String IConnectionsDnsSystemGetDnsServerIpAddresses();

	int IConnectionsGetSignalStrength();

	boolean IConnectionsIsAppInBackground();

	/**
	 * Mail uses the same request numbering and cancel pattern as the web requests.
	 */
	boolean IConnectionsStartMail(int iRequestNr, String sUrl, String sUserName, String sPassword);

	void IConnectionsCancelMail(int iRequestNr);
}

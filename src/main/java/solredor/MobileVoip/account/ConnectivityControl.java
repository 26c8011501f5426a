/*
 * Keeps a map from the engine's connection numbers to the manager that owns each one, so send and
 * cancel reach the same manager that connect did, and close or error callbacks drop the number.
 * Manager callbacks are passed on to Connections with their reference unchanged. Web requests run
 * on a thread pool that start() creates and stop() shuts down; start() must therefore come before
 * any web request or stop(). Results that come from this class's own threads (network changes, web
 * results) are handed to the engine only while holding CLock. The udpDisrupted flag and
 * signalLevel are plain fields shared between the calling threads and the listeners.
 */
package solredor.MobileVoip.account;

import GarleLin.CLock;
import GarleLin.Connections.Connections;
import GarleLin.Connections.IConnections;
import GarleLin.UserAccount.IUserAccount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import shared.MobileVoip.MobileApplication;
import shared.net.DnsEvents;
import shared.net.DnsManager;
import shared.net.SslClientManager;
import shared.net.SslEvents;
import shared.net.TcpClientManager;
import shared.net.TcpEvents;
import shared.net.UdpClientManager;
import shared.net.UdpEvents;
import solredor.MobileVoip.NonWidgets.web.WebRequests;
import solredor.MobileVoip.trace.Log2;

/**
 * Does the network work the engine asks for (IConnections): TCP, SSL and UDP connections through
 * the shared.net managers, DNS lookups, web requests, and answers about the device's network. Each
 * result goes back to the engine through GarleLin.Connections, under CLock. Between start() and
 * stop() it also tells the engine when the device's internet connection changes. It holds a Wi-Fi
 * lock while a call runs, and drops UDP traffic while the call handler disrupts UDP.
 */
public class ConnectivityControl implements IConnections, TcpEvents, UdpEvents, SslEvents, DnsEvents {

	/**
	 * Which manager a connection number was opened on; send and cancel switch on it to reach that
	 * same manager.
	 */
	private enum Kind { Tcp, Ssl, Udp }

	private final Context context;
	private final ConnectivityManager connectivityManager;
	private final TelephonyManager telephonyManager;
	private final WifiManager wifiManager;
	/**
	 * Not reference counted, so a single release ends it however many acquires came before.
	 */
	private final WifiManager.WifiLock wifiLock;

	/** Open connections by the engine's number. */
	private final HashMap<Integer, Kind> connections = new HashMap<Integer, Kind>();
	/**
	 * Numbers of web requests whose result must not reach the engine; the worker removes the mark
	 * when it finishes.
	 */
	private final HashSet<Integer> cancelledWebRequests = new HashSet<Integer>();
	/**
	 * Exists only between start() and stop(); startWebRequest hands work to it.
	 */
	private ExecutorService webWorker;

	/**
	 * Written by setUdpDisrupted and read without a lock by IConnectionsSendData and onData.
	 */
	private boolean udpDisrupted = false;
	/**
	 * Last mobile signal level reported by the phone listener; stays 0 until the first report.
	 */
	private int signalLevel = 0;

	/**
	 * On each connectivity broadcast the current connection type is pushed to the engine.
	 */
	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reportNetworkChanged();
		}
	};

	private PhoneStateListener signalListener;

	public ConnectivityControl(MobileApplication application) {
		this.context = application;
		connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
		wifiManager = (WifiManager) application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MobileVoip:call");
		// For example, two onCallStarted calls followed by one onCallEnded leave the lock
		// released; stop() releases it too, whether or not a call is running.
		wifiLock.setReferenceCounted(false);
	}

	/**
	 * Called once the call and account handlers exist; this handler needs nothing from them.
	 */
	public void initialize(AppCommunicationControl callControl, AppUserControl userControl) {
	}

	/**
	 * Holds the object lock, as stop() and startWebRequest do, so the worker is not replaced while
	 * a request is being handed to it.
	 */
	public synchronized void start() {
		webWorker = Executors.newCachedThreadPool();
		context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		signalListener = new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				signalLevel = signalStrength.getLevel();
			}
		};
		telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	/**
	 * Closes every connection and forgets the running lookups and web requests.
	 */
	public void stop() {
		// The listener, the receiver and the worker are torn down under the object lock, so no web
		// request can be submitted while this happens.
		synchronized (this) {
			telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
			context.unregisterReceiver(networkReceiver);
			webWorker.shutdownNow();
		}
		// The open numbers are copied under the map lock and cancelled afterwards, because
		// IConnectionsCancelConnection takes that lock itself and removes each entry.
		Integer[] open;
		synchronized (connections) {
			open = connections.keySet().toArray(new Integer[connections.size()]);
		}
		for (Integer nr : open) {
			IConnectionsCancelConnection(nr);
		}
		wifiLock.release();
	}

	/*
	 * ------------------------------------------------------------
	 * As the call handler's call state tracker
	 * ------------------------------------------------------------
	 */

	public void onCallStarted() {
		wifiLock.acquire();
	}

	public void onCallEnded() {
		wifiLock.release();
	}

	/**
	 * While disrupted (by the call handler's call-back session), UDP data is neither sent nor passed on.
	 */
	public void setUdpDisrupted(boolean disrupted) {
		udpDisrupted = disrupted;
	}

	/*
	 * ------------------------------------------------------------
	 * As the account handler's and the media handler's view of the network
	 * ------------------------------------------------------------
	 */

	public IUserAccount.InternetConnectionType getConnectionType() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return IUserAccount.InternetConnectionType.connectionTypeNoInternet;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return IUserAccount.InternetConnectionType.connectionTypeWiFi;
		}
		// Any other active transport, such as Ethernet, is reported as unknown.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return IUserAccount.InternetConnectionType.connectionTypeUnknown;
		}
		// Mobile subtypes are grouped by generation; for example HSPAP gives 3G and LTE gives 4G,
		// while any subtype not listed here gives unknown.
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return IUserAccount.InternetConnectionType.connectionType2G;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return IUserAccount.InternetConnectionType.connectionType3G;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return IUserAccount.InternetConnectionType.connectionType4G;
			default:
				return IUserAccount.InternetConnectionType.connectionTypeUnknown;
		}
	}

	/**
	 * The mobile network's technology as the system names it ("LTE", "HSPA", ...).
	 */
	public String getNativeCellularNetworkType() {
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Returns "" when the system reports no mobile network at all.
		return (info == null) ? "" : info.getSubtypeName();
	}

	/**
	 * Asks the engine to try its connection again.
	 */
	public void retryConnection() {
		reportNetworkChanged();
	}

	/**
	 * The type is read before CLock is taken, so the system query runs without holding the
	 * engine's lock.
	 */
	private void reportNetworkChanged() {
		int type = getConnectionType().getId();
		CLock.getInstance().myLock();
		try {
			Connections.getInstance().NetworkChanged(type);
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/*
	 * ------------------------------------------------------------
	 * IConnections: connections
	 * ------------------------------------------------------------
	 */

	@Override
	public boolean IConnectionsStartTcpConnection(int iConnectionNr, String sIpAddress, int iPortNr) {
		// The number is recorded before connect, so an error reported during connect finds the
		// entry and removes it instead of leaving a stale one.
		synchronized (connections) {
			connections.put(iConnectionNr, Kind.Tcp);
		}
		TcpClientManager.getInstance().connect(iConnectionNr, sIpAddress, iPortNr, this);
		return true;
	}

	@Override
	public boolean IConnectionsStartSslConnection(int iConnectionNr, String sIpAddress, int iPortNr, String serviceName) {
		synchronized (connections) {
			connections.put(iConnectionNr, Kind.Ssl);
		}
		SslClientManager.getInstance().connect(iConnectionNr, sIpAddress, iPortNr, serviceName, this);
		return true;
	}

	@Override
	public boolean IConnectionsStartUdpConnection(int iConnectionNr, String sIpAddress, int iPortNr) {
		synchronized (connections) {
			connections.put(iConnectionNr, Kind.Udp);
		}
		UdpClientManager.getInstance().connect(iConnectionNr, sIpAddress, iPortNr, this);
		return true;
	}

	/**
	 * False when the connection is not open (never was, or already closed or failed).
	 */
	@Override
	public boolean IConnectionsCancelConnection(int iConnectionNr) {
		// Removal decides the outcome: a second cancel, or a cancel after onClosed or onError,
		// returns false and does not call any manager.
		Kind kind;
		synchronized (connections) {
			kind = connections.remove(iConnectionNr);
		}
		if (kind == null) {
			return false;
		}
		switch (kind) {
			case Tcp:
				TcpClientManager.getInstance().cancel(iConnectionNr);
				break;
			case Ssl:
				SslClientManager.getInstance().cancel(iConnectionNr);
				break;
			case Udp:
				UdpClientManager.getInstance().cancel(iConnectionNr);
				break;
		}
		return true;
	}

	/**
	 * Data for a connection that is not open is dropped.
	 */
	@Override
	public void IConnectionsSendData(int iConnectionNr, byte[] ucData, int iDataLen) {
		Kind kind;
		synchronized (connections) {
			kind = connections.get(iConnectionNr);
		}
		if (kind == null) {
			Log2.logDebug("CONNECTIVITY", "SendData on connection " + iConnectionNr + " that is not open");
			return;
		}
		// Trims the buffer to the given length; a 1500-byte buffer with iDataLen 200 sends only
		// 200 bytes.
		byte[] data = Arrays.copyOf(ucData, iDataLen);
		switch (kind) {
			case Tcp:
				TcpClientManager.getInstance().send(iConnectionNr, data);
				break;
			case Ssl:
				SslClientManager.getInstance().send(iConnectionNr, data);
				break;
			case Udp:
				// While disrupted, UDP data is dropped but the connection stays open and keeps its
				// entry.
				if (!udpDisrupted) {
					UdpClientManager.getInstance().send(iConnectionNr, data);
				}
				break;
		}
	}

	// TcpEvents and UdpEvents (same methods), SslEvents: the managers call these under CLock.

	@Override
	public void onConnected(int ref) {
		Connections.getInstance().ConnectionConnected(ref);
	}

	@Override
	public void onData(int ref, byte[] data, int len) {
		// The map is consulted only while disrupted, so normal traffic takes no lock; TCP and SSL
		// data still passes during a disruption.
		if (udpDisrupted) {
			synchronized (connections) {
				if (connections.get(ref) == Kind.Udp) {
					return;
				}
			}
		}
		Connections.getInstance().ConnectionData(ref, Arrays.copyOf(data, len), len);
	}

	@Override
	public void onClosed(int ref) {
		// Dropping the entry makes later sends log and return, and makes a later cancel return
		// false.
		synchronized (connections) {
			connections.remove(ref);
		}
		Connections.getInstance().ConnectionClosed(ref);
	}

	@Override
	public void onError(int ref, String message) {
		synchronized (connections) {
			connections.remove(ref);
		}
		Connections.getInstance().ConnectionError(ref, message);
	}

	/**
	 * These three forward to the shared handlers, so SSL events get the same map upkeep; the
	 * exceptionOccurred and fatal flags are not passed on.
	 */
	@Override
	public void onDataReceived(int ref, byte[] data, int len) {
		onData(ref, data, len);
	}

	@Override
	public void onConnectionClosed(int ref, boolean exceptionOccurred) {
		onClosed(ref);
	}

	@Override
	public void onConnectionError(int ref, String message, boolean fatal) {
		onError(ref, message);
	}

	/*
	 * ------------------------------------------------------------
	 * IConnections: DNS
	 * ------------------------------------------------------------
	 */

	@Override
	public boolean IConnectionsDnsQuery(int requestNr, String sUrl) {
		// Lookups are not tracked here; the result goes straight to the engine under the request
		// number, and the host argument of the callbacks is not used.
		DnsManager.getInstance().lookup(requestNr, sUrl, this);
		return true;
	}

	@Override
	public void IConnectionsCancelDnsQuery(int requestNr) {
		DnsManager.getInstance().cancel(requestNr);
	}

	@Override
	public void onResolved(int ref, String host, String address) {
		Connections.getInstance().DnsQueryResolved(ref, address);
	}

	@Override
	public void onResolveFailed(int ref, String host, String error) {
		Connections.getInstance().DnsQueryFailed(ref, error);
	}

	@Override
	public String IConnectionsDnsSystemGetDnsServerIpAddresses() {
		return DnsManager.getInstance().getSystemDnsServers();
	}

	/*
	 * ------------------------------------------------------------
	 * IConnections: web requests
	 * ------------------------------------------------------------
	 */

	@Override
	public boolean IConnectionsStartWebRequest(int iRequestNr, String sUrl) {
		return startWebRequest(iRequestNr, sUrl, null, null);
	}

	@Override
	public boolean IConnectionsStartWebRequestPost(int iRequestNr, String sUrl, byte[] sPost) {
		return startWebRequest(iRequestNr, sUrl, null, sPost);
	}

	/**
	 * With bUseFrontIp the request goes to the first address of sIpList, for the host named in
	 * sUrl (Host header, and that host's certificate).
	 */
	@Override
	public boolean IConnectionsStartWebRequestDomainFrontPost(int iRequestNr, boolean bUseFrontIp, List<String> sIpList,
			String sUrl, byte[] aPost) {
		// Only the first address is used; with bUseFrontIp set and an empty sIpList, get(0) throws
		// IndexOutOfBoundsException.
		return startWebRequest(iRequestNr, sUrl, bUseFrontIp ? sIpList.get(0) : null, aPost);
	}

	@Override
	public void IConnectionsCancelWebRequest(int iRequestNr) {
		// Cancelling only marks the number; the request keeps running and its result is dropped
		// when it finishes.
		synchronized (cancelledWebRequests) {
			cancelledWebRequests.add(iRequestNr);
		}
	}

	private synchronized boolean startWebRequest(final int requestNr, final String url, final String frontIp, final byte[] post) {
		synchronized (cancelledWebRequests) {
			// Clears any old mark for a reused number, so an earlier cancel does not swallow this
			// request's result.
			cancelledWebRequests.remove(requestNr);
		}
		webWorker.execute(new Runnable() {
			@Override
			public void run() {
				// Stays -1 when the exchange throws; the engine then still gets a result with -1
				// and whatever bytes had been written to answer.
				int status = -1;
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				try {
					status = WebRequests.exchange(openConnection(url, frontIp), post, answer);
				} catch (IOException e) {
					Log2.logDebugWithError("CONNECTIVITY", "Web request " + requestNr + " failed", e);
				}
				// remove returns true only for a cancelled request, and it also clears the mark
				// for that number.
				synchronized (cancelledWebRequests) {
					if (cancelledWebRequests.remove(requestNr)) {
						return;
					}
				}
				// The result comes from a worker thread, so it is delivered under CLock like the
				// other calls into the engine.
				CLock.getInstance().myLock();
				try {
					Connections.getInstance().WebRequestResult(requestNr, status, answer.toByteArray());
				} finally {
					CLock.getInstance().myUnlock();
				}
			}
		});
		return true;
	}

	private static HttpURLConnection openConnection(String url, String frontIp) throws IOException {
		final URL target = new URL(url);
		if (frontIp == null) {
			return (HttpURLConnection) target.openConnection();
		}
		// For a URL with host h, port 8443 and file /p?q=1, and front IP f, the request goes to
		// f:8443/p?q=1 with Host h. A URL without a port gives getPort -1, which keeps the
		// scheme's default port.
		HttpURLConnection connection = (HttpURLConnection) new URL(target.getProtocol(), frontIp, target.getPort(), target.getFile()).openConnection();
		connection.setRequestProperty("Host", target.getHost());
		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					// The certificate is checked against the URL's host, not the IP address that
					// was actually connected to; the hostname argument is ignored.
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(target.getHost(), session);
				}
			});
		}
		return connection;
	}

	/**
	 * This client has no mail transport, so a mail request is refused.
	 */
	@Override
	public boolean IConnectionsStartMail(int iRequestNr, String sUrl, String sUserName, String sPassword) {
		Log2.logDebug("CONNECTIVITY", "StartMail " + iRequestNr + " refused: no mail transport");
		return false;
	}

	/**
	 * Nothing to cancel, because IConnectionsStartMail never starts a request.
	 */
	@Override
	public void IConnectionsCancelMail(int iRequestNr) {
	}

	/*
	 * ------------------------------------------------------------
	 * IConnections: the device's network
	 * ------------------------------------------------------------
	 */

	@Override
	public String IConnectionsGetCurrentWifiSsid() {
		return wifiManager.getConnectionInfo().getSSID();
	}

	@Override
	public String IConnectionsGetCurrentWifiBssid() {
		return wifiManager.getConnectionInfo().getBSSID();
	}

	@Override
	public String IConnectionsGetCurrentNetworkCountryIso() {
		return telephonyManager.getNetworkCountryIso();
	}

	@Override
	public String IConnectionsGetCurrentNetworkCountryOperator() {
		return telephonyManager.getNetworkOperator();
	}

	@Override
	public String IConnectionsGetCurrentSimCountryIso() {
		return telephonyManager.getSimCountryIso();
	}

	@Override
	public String IConnectionsGetCurrentSimCountryOperator() {
		return telephonyManager.getSimOperator();
	}

	@Override
	public boolean IConnectionsIsRoaming() {
		return telephonyManager.isNetworkRoaming();
	}

	@Override
	public boolean IConnectionsIsDataConnectionAvailable() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@Override
	public int IConnectionsGetCurrentInternetConnectionType() {
		return getConnectionType().getId();
	}

	@Override
	public String IConnectionsGetCurrentNativeCellularNetworkType() {
		return getNativeCellularNetworkType();
	}

	/**
	 * 0 (none) to 4 (full): of the Wi-Fi when on Wi-Fi, else of the mobile network.
	 */
	@Override
	public int IConnectionsGetSignalStrength() {
		if (getConnectionType() == IUserAccount.InternetConnectionType.connectionTypeWiFi) {
			// With 5 levels the RSSI maps onto 0 to 4, the same range that signalLevel holds.
			return WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
		}
		// Comes from the phone listener, so it is 0 before start() and before the first report.
		return signalLevel;
	}

	/**
	 * The application answers this one from its own lifecycle state.
	 */
	@Override
	public boolean IConnectionsIsAppInBackground() {
		return MobileApplication.instance.isAppInBackground();
	}
}

/*
 * Resolves one host name to an address on a worker thread and reports the result, tagged with the
 * caller's id, to a DnsEvents callback. The lookup runs without holding the GarleLin lock. Only
 * the callback is made while holding it, and detach() clears the callback so a result that arrives
 * later is dropped.
 */
package shared.net2;

import solredor.MobileVoip.trace.TraceScope;
import shared.net.DnsEvents;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolveThread implements Runnable {
	
	private DnsEvents callback;
	private int ref;
	private String host;


	public HostResolveThread(int id, shared.net.DnsEvents cb,
			String serverAddress) {

		this.ref = id;
		this.callback = cb;
		this.host = serverAddress;
	}


	public void detach() {

		TraceScope.begin();
		try {

			this.callback = null;

		} finally {
			TraceScope.end();

		}

	}

	@Override
	public void run() {
		try {

			// A name that cannot be resolved raises UnknownHostException, which is reported
			// through onResolveFailed in the catch below.
			InetAddress address = InetAddress.getByName(host);


			GarleLin.CLock.getInstance().myLock();
			TraceScope.begin();
			try {
				if (this.callback != null) {
					if (address != null) {
						this.callback.onResolved(this.ref, this.host,
								address.getHostAddress());
					} else {
						this.callback.onResolveFailed(this.ref, this.host,
								"Could not resolve address");
					}
				}
			} finally {
				TraceScope.end();
				GarleLin.CLock.getInstance().myUnlock();
			}
		} catch (UnknownHostException e) {
			GarleLin.CLock.getInstance().myLock();
			TraceScope.begin();
			try {
				if (this.callback != null) {
					this.callback.onResolveFailed(this.ref, this.host,
							e.toString());
				}
			} finally {
				TraceScope.end();
				GarleLin.CLock.getInstance().myUnlock();
			}
		}

	}

}

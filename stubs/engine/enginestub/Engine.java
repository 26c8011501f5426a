package enginestub;

import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.Connections;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Overview.StateView;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAlert.IUserAlert;
import GarleLin.Vtp.IVtpProxies;
import GarleLin.Vtp.Proxy;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

/**
 * Stand-in for the native VoIP engine behind GarleLin, device side (used by the Robolectric shadows
 * in this package, one per binding class). It keeps the callback interfaces handed to
 * CGarleLin.Init, the account stored on the device, the connection and logon state, the request
 * references and the device settings. Every callback is posted on the main looper, so it arrives
 * after the native call that caused it has returned. All state is guarded by the app's CLock,
 * which the app already holds around most native calls. The operator's side is EngineServer.
 */
public final class Engine
{
	public static final int OK = 0;
	/** No session, no such call or request (the code MicThread knows as callControlWrongState). */
	public static final int ERR_WRONG_STATE = 1002;
	/** The account may not use this service. */
	public static final int ERR_NOT_ALLOWED = 1010;
	/** The servers cannot be reached. */
	public static final int ERR_NO_CONNECTION = 1011;
	public static final int ERR_WRONG_PASSWORD = 3001;
	public static final int ERR_UNKNOWN_USER = 3002;
	/** StartLogin for a user that is not the one stored on the device. */
	public static final int ERR_NO_ACCOUNT = 3003;
	public static final int ERR_USER_EXISTS = 4001;
	public static final int ERR_INVALID_INPUT = 4002;
	public static final int ERR_UNKNOWN_PROVIDER = 4003;

	// the interfaces handed to CGarleLin.Init
	static ICallControl callControl;
	static IConnections connections;
	static IUserAlert userAlert;
	static IConfigurationStorage configurationStorage;
	static IMedia media;
	static IUserAccount userAccount;
	static IP2P p2p;
	static IChat chat;
	static IStorage chatStorage;
	static ICharge charge;
	static IPhone2PhoneControl phone2Phone;
	static ISms sms;
	static ILocalAccess localAccess;
	static ITest test;
	/** The app's proxy store, when the object handed to Init also implements IVtpProxies. */
	static IVtpProxies vtpStore;

	/** Bumped by Init, Exit and reset: callbacks posted before are dropped. */
	static volatile int generation;
	static volatile boolean running;

	// the account stored on the device
	static String storedUser;
	static String storedPassword;
	static String sipProvider = "";
	static String proxyHost = "";
	static int proxyPort = -1;
	static String registrarHost = "";
	static int registrarPort = -1;

	static boolean connected;
	/** The stored account is to be logged on whenever the engine (re)connects: until LogOff. */
	static boolean logonWanted;
	static UserState state = UserState.Unknown;
	/** The server account while logged on, else null. */
	static EngineServer.Account session;

	static int lastRef;
	/** Requests whose answer is still to come; a cancelled one is removed and its answer dropped. */
	static final Set<Integer> pending = new HashSet<Integer>();

	// device settings
	static boolean wizardCompleted;
	static String ownNumber = "";
	static int simOperatorCode = -1;
	static int callOperatorCode = -1;
	static String pushToken;
	static final List<Proxy> proxies = new ArrayList<Proxy>();
	static Connections.TestConnectionServer testServer = new Connections.TestConnectionServer();
	static Connections.TestServiceProcessor testServiceProcessor = new Connections.TestServiceProcessor();
	static Connections.TestVoipGateway testGateway = new Connections.TestVoipGateway();

	// what StateRegister was told, for StateView
	static final Map<String, Map<String, String>> states = new LinkedHashMap<String, Map<String, String>>();
	static final List<StateView.StateChange> changes = new ArrayList<StateView.StateChange>();

	private Engine()
	{
	}

	static void lock()
	{
		CLock.getInstance().myLock();
	}

	static void unlock()
	{
		CLock.getInstance().myUnlock();
	}

	static long now()
	{
		return SystemClock.uptimeMillis();
	}

	/** Runs on the main looper later, unless the engine was stopped or started again meanwhile. */
	static void post(final Runnable callback)
	{
		postDelayed(callback, 0);
	}

	static void postDelayed(final Runnable callback, long delayMs)
	{
		final int posted = generation;
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (posted == generation && running)
			{
				callback.run();
			}
		}, delayMs);
	}

	/** Runs on the main looper later, whether the engine runs or not (the trace socket). */
	static void postAlways(Runnable callback)
	{
		new Handler(Looper.getMainLooper()).post(callback);
	}

	static int newRef()
	{
		lock();
		try
		{
			return ++lastRef;
		}
		finally
		{
			unlock();
		}
	}

	/** A new request reference, pending until answered or cancelled. */
	static int request()
	{
		lock();
		try
		{
			int ref = newRef();
			pending.add(ref);
			return ref;
		}
		finally
		{
			unlock();
		}
	}

	/** True once for a request that was not cancelled: its answer may go out. */
	static boolean answer(int ref)
	{
		lock();
		try
		{
			return pending.remove(ref);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * A new request, its reference in refOut[0]: the answer runs later on the main looper with that
	 * reference, unless the request was cancelled first. Returns OK, what the native call returns.
	 */
	static int reply(int[] refOut, final IntConsumer callback)
	{
		final int ref = request();
		refOut[0] = ref;
		post(() -> {
			if (answer(ref))
			{
				callback.accept(ref);
			}
		});
		return OK;
	}

	static void cancel(int ref)
	{
		lock();
		try
		{
			pending.remove(ref);
		}
		finally
		{
			unlock();
		}
	}

	// ---------------------------------------------------------------- start and stop

	static void init(ICallControl aCallControl, IConnections aConnections, IUserAlert aUserAlert,
			IConfigurationStorage aConfigurationStorage, IMedia aMedia, IUserAccount aUserAccount, IP2P aP2P,
			IChat aChat, IStorage aStorage, ICharge aCharge, IPhone2PhoneControl aPhone2PhoneControl, ISms aSms,
			ILocalAccess aLocalAccess, ITest aTest)
	{
		lock();
		try
		{
			generation++;
			callControl = aCallControl;
			connections = aConnections;
			userAlert = aUserAlert;
			configurationStorage = aConfigurationStorage;
			media = aMedia;
			userAccount = aUserAccount;
			p2p = aP2P;
			chat = aChat;
			chatStorage = aStorage;
			charge = aCharge;
			phone2Phone = aPhone2PhoneControl;
			sms = aSms;
			localAccess = aLocalAccess;
			test = aTest;
			vtpStore = (aUserAccount instanceof IVtpProxies) ? (IVtpProxies) aUserAccount : null;
			running = true;
			connected = false;
			session = null;
			state = UserState.Unknown;
			logonWanted = true;
			// the engine connects once the app has finished starting; the stored account logs on
			post(() -> connect(true));
		}
		finally
		{
			unlock();
		}
	}

	static void exit()
	{
		lock();
		try
		{
			EngineCalls.endAll(false);
			EngineMedia.stop();
			generation++;
			running = false;
			connected = false;
			logonWanted = false;
			session = null;
			state = UserState.Unknown;
			pending.clear();
		}
		finally
		{
			unlock();
		}
	}

	/** Back to a device that never ran the engine (EngineServer.reset). */
	static void reset()
	{
		exit();
		EngineCalls.reset();
		EngineMedia.reset();
		storeAccount(null, null);
		lastRef = 0;
		wizardCompleted = false;
		ownNumber = "";
		simOperatorCode = -1;
		callOperatorCode = -1;
		pushToken = null;
		proxies.clear();
		testServer = new Connections.TestConnectionServer();
		testServiceProcessor = new Connections.TestServiceProcessor();
		testGateway = new Connections.TestVoipGateway();
		states.clear();
		changes.clear();
	}

	// ---------------------------------------------------------------- connection and logon

	/** An account of the operator's own: no SIP provider, proxy or registrar. */
	static void storeAccount(String user, String password)
	{
		storeAccount(user, password, "", "", -1, "", -1);
	}

	static void storeAccount(String user, String password, String provider, String proxy, int proxyPortNr,
			String registrar, int registrarPortNr)
	{
		storedUser = user;
		storedPassword = password;
		sipProvider = provider;
		proxyHost = proxy;
		proxyPort = proxyPortNr;
		registrarHost = registrar;
		registrarPort = registrarPortNr;
	}

	/**
	 * Connects to the servers when not connected (Connecting, then Connected, or NoInternet when the
	 * app reports no data connection), then logs the stored account on when logon is set, or reports
	 * LoggedOff when nothing is logged on. Runs on the main looper.
	 */
	static void connect(boolean logon)
	{
		// asked before taking the lock: the app's answer may take its own locks
		boolean data = connections.IConnectionsIsDataConnectionAvailable();
		lock();
		try
		{
			if (!connected)
			{
				report(UserState.Connecting, OK, "");
				if (!data)
				{
					report(UserState.NoInternet, ERR_NO_CONNECTION, "No data connection");
					return;
				}
				connected = true;
				report(UserState.Connected, OK, "");
			}
			if (logon && storedUser != null)
			{
				logOn();
			}
			else if (session == null)
			{
				report(UserState.LoggedOff, OK, "");
			}
		}
		finally
		{
			unlock();
		}
	}

	/** Checks the stored account against the servers: LoggingOn, then LoggedOn with the balance or LoggedOnFailed. */
	static void logOn()
	{
		session = null;
		report(UserState.LoggingOn, OK, "");
		EngineServer.Account account = EngineServer.find(storedUser);
		if (account == null)
		{
			report(UserState.LoggedOnFailed, ERR_UNKNOWN_USER, "Unknown user (" + ERR_UNKNOWN_USER + ")");
			return;
		}
		if (!account.password.equals(storedPassword))
		{
			report(UserState.LoggedOnFailed, ERR_WRONG_PASSWORD, "Wrong password (" + ERR_WRONG_PASSWORD + ")");
			return;
		}
		session = account;
		report(UserState.LoggedOn, OK, "");
		postBalance(account);
		// the engine keeps the user's contacts on the server
		post(() -> userAccount.IUserAccountGetContactList());
	}

	static void logOff()
	{
		EngineCalls.endAll(true);
		session = null;
		logonWanted = false;
		report(UserState.LoggedOff, OK, "");
	}

	/** The device lost its internet connection: the session and its calls are gone. */
	static void lostConnection()
	{
		if (!connected)
		{
			return;
		}
		EngineCalls.endAll(true);
		session = null;
		connected = false;
		report(UserState.NoInternet, ERR_NO_CONNECTION, "No data connection");
	}

	static void report(final UserState newState, final int error, final String message)
	{
		state = newState;
		set("UserAccount", "State", newState.toString());
		final IUserAccount.ConnectionType type = connectionType();
		post(() -> userAccount.IUserAccountUserLogonResult(type, newState, error, message));
	}

	/** VTP when the test server settings ask for it, else TCP. */
	static IUserAccount.ConnectionType connectionType()
	{
		return (testServer.use_custom_settings && testServer.vtp) ? IUserAccount.ConnectionType.VTP : IUserAccount.ConnectionType.TCP;
	}

	/** Tells the app the balance of the account, when it is the one logged on. */
	static void postBalance(EngineServer.Account account)
	{
		if (session != account)
		{
			return;
		}
		final float balance = account.balanceMicro / 1e6f;
		final String symbol = currencySymbol(account.currency);
		final String text = String.format(Locale.US, "%s %.2f", symbol, account.balanceMicro / 1e6);
		post(() -> userAccount.IUserAccountUserBalanceInformationString(balance, symbol, text));
	}

	static String currencySymbol(String currency)
	{
		if ("EUR".equalsIgnoreCase(currency))
		{
			return "\u20ac";
		}
		if ("GBP".equalsIgnoreCase(currency))
		{
			return "\u00a3";
		}
		if ("USD".equalsIgnoreCase(currency))
		{
			return "$";
		}
		return currency;
	}

	static boolean allowed(int feature)
	{
		return session != null && session.features.contains(feature);
	}

	// ---------------------------------------------------------------- StateRegister / StateView

	static void set(String group, String key, String value)
	{
		if (!states.containsKey(group))
		{
			states.put(group, new LinkedHashMap<String, String>());
		}
		states.get(group).put(key, value);
		StateView.StateChange change = new StateView.StateChange();
		change.pointOfTime = new Date();
		change.groupName = group;
		change.key = key;
		change.value = value;
		changes.add(change);
		if (changes.size() > 1000)
		{
			changes.remove(0);
		}
	}
}

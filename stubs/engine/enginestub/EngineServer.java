package enginestub;

import GarleLin.CLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Stand-in for the operator's servers behind the native VoIP engine (part of the engine stand-in,
 * see Engine). Everything here lives in memory and starts empty: a test or the start example seeds
 * it through the public static methods below (accounts with their password and balance, rates,
 * providers, access numbers...) and reads back what the servers received (verification codes,
 * messages, feedback, tones, audio). reset() empties it and the device side (Engine) again; the
 * Robolectric sandbox keeps static state from one test to the next, so a test that seeds calls it
 * first.
 *
 * Amounts are in micro units of the account's currency (1 EUR = 1000000), the unit of the engine's
 * Charge and TotalCharge callbacks; balances are seeded and read in cents.
 */
public final class EngineServer
{
	/** The currency of accounts seeded without one and of accounts made by CreateMVUser. */
	public static final String DEFAULT_CURRENCY = "EUR";

	static final class Account
	{
		String user;
		String password;
		String currency;
		long balanceMicro;
		int productNr = -1;
		String label;
		int countryCode = -1;
		final Set<Integer> features = new HashSet<Integer>();
		final List<PhoneEntry> phones = new ArrayList<PhoneEntry>();
		String voipInNr = "";
		String cli = "";
		boolean cliRestricted;
		String[] contactNumbers = new String[0];
		String[] contactNames = new String[0];

		PhoneEntry phone(String number)
		{
			String n = normalize(number);
			for (PhoneEntry entry : phones)
			{
				if (normalize(entry.number).equals(n))
				{
					return entry;
				}
			}
			return null;
		}
	}

	static final class PhoneEntry
	{
		int type;
		String number;
		boolean verified;
		/** The code last sent to this number by SMS or by a narrator call, until it is validated. */
		String code;

		PhoneEntry(int type, String number, boolean verified)
		{
			this.type = type;
			this.number = number;
			this.verified = verified;
		}
	}

	static final class Rate
	{
		final String prefix;
		final long setupMicro;
		final long tariffMicroPerMinute;
		final int intervalSecs;

		Rate(String prefix, long setupMicro, long tariffMicroPerMinute, int intervalSecs)
		{
			this.prefix = prefix;
			this.setupMicro = setupMicro;
			this.tariffMicroPerMinute = tariffMicroPerMinute;
			this.intervalSecs = intervalSecs;
		}

		/** What one charging interval costs. */
		long intervalMicro()
		{
			return tariffMicroPerMinute * intervalSecs / 60;
		}

		/** Setup charge plus every started interval of a call that was connected for durationMs. */
		long cost(long durationMs)
		{
			long secs = (durationMs + 999) / 1000;
			long intervals = (secs + intervalSecs - 1) / intervalSecs;
			return setupMicro + intervals * intervalMicro();
		}
	}

	static final class Provider
	{
		final int providerId;
		final int productId;
		final int brandId;
		final String name;

		Provider(int providerId, int productId, int brandId, String name)
		{
			this.providerId = providerId;
			this.productId = productId;
			this.brandId = brandId;
			this.name = name;
		}
	}

	/** A feedback report as the feedback server received it. */
	public static final class Feedback
	{
		public final String user;
		public final int issueType;
		public final String text;
		public final String contact;

		Feedback(String user, int issueType, String text, String contact)
		{
			this.user = user;
			this.issueType = issueType;
			this.text = text;
			this.contact = contact;
		}
	}

	static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	static final List<Rate> rates = new ArrayList<Rate>();
	static long smsPriceMicro;
	static final Set<String> busy = new HashSet<String>();
	static final Set<String> noAnswer = new HashSet<String>();
	static final List<Provider> providers = new ArrayList<Provider>();
	static final List<String> sipProviders = new ArrayList<String>();
	static final Map<String, Integer> inAppProducts = new LinkedHashMap<String, Integer>();
	static final Map<Integer, String> localAccessNumbers = new HashMap<Integer, String>();
	static String webBaseUrl = "http://localhost";
	static String errorHeader;
	static String errorText;
	static final List<Feedback> feedback = new ArrayList<Feedback>();
	static final Map<String, List<String>> messages = new HashMap<String, List<String>>();
	static final Map<String, String> codes = new HashMap<String, String>();
	static final Map<String, StringBuilder> tones = new HashMap<String, StringBuilder>();
	static final Map<String, EngineMedia.Samples> audio = new HashMap<String, EngineMedia.Samples>();
	static final List<Map<String, String>> statistics = new ArrayList<Map<String, String>>();
	static final Map<Integer, Integer> outboxStatus = new HashMap<Integer, Integer>();
	/** What the app reported for the engine's IConnections requests, in order (see ShadowConnections). */
	static final LinkedBlockingQueue<String> connectionResults = new LinkedBlockingQueue<String>();
	static final Random random = new Random();
	static int lastToken;
	/** The phone network: handed each SMS delivered (number, text), or null. */
	static BiConsumer<String, String> phoneNetwork;

	private EngineServer()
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

	// ---------------------------------------------------------------- seeding and reading back

	/** Empties the servers and the device side (Engine): nothing is known afterwards. */
	public static void reset()
	{
		lock();
		try
		{
			accounts.clear();
			rates.clear();
			smsPriceMicro = 0;
			busy.clear();
			noAnswer.clear();
			providers.clear();
			sipProviders.clear();
			inAppProducts.clear();
			localAccessNumbers.clear();
			webBaseUrl = "http://localhost";
			errorHeader = null;
			errorText = null;
			feedback.clear();
			messages.clear();
			codes.clear();
			tones.clear();
			audio.clear();
			statistics.clear();
			outboxStatus.clear();
			connectionResults.clear();
			lastToken = 0;
			phoneNetwork = null;
			Engine.reset();
		}
		finally
		{
			unlock();
		}
	}

	/** An account in DEFAULT_CURRENCY with every feature (UserAccount.FEATURE_*) enabled. */
	public static void addAccount(String user, String password, long balanceCents)
	{
		addAccount(user, password, balanceCents, DEFAULT_CURRENCY);
	}

	public static void addAccount(String user, String password, long balanceCents, String currency)
	{
		lock();
		try
		{
			newAccount(user, password, balanceCents * 10000L, currency);
		}
		finally
		{
			unlock();
		}
	}

	/** Adds credit; a logged-on app is told the new balance. */
	public static void topUp(String user, long cents)
	{
		lock();
		try
		{
			Account account = account(user);
			account.balanceMicro += cents * 10000L;
			Engine.postBalance(account);
		}
		finally
		{
			unlock();
		}
	}

	public static long balanceMicro(String user)
	{
		lock();
		try
		{
			return account(user).balanceMicro;
		}
		finally
		{
			unlock();
		}
	}

	/** Switches one UserAccount.FEATURE_* of an account on or off. */
	public static void setFeature(String user, int feature, boolean enabled)
	{
		lock();
		try
		{
			if (enabled)
			{
				account(user).features.add(feature);
			}
			else
			{
				account(user).features.remove(feature);
			}
		}
		finally
		{
			unlock();
		}
	}

	/** The account's product number (UserAccount.GetWxxProductNr) and label (GetLabelName). */
	public static void setProduct(String user, int productNr, String label)
	{
		lock();
		try
		{
			account(user).productNr = productNr;
			account(user).label = label;
		}
		finally
		{
			unlock();
		}
	}

	/** The account's country (UserAccount.GetCurrentCountryCode). */
	public static void setCountry(String user, int countryCode)
	{
		lock();
		try
		{
			account(user).countryCode = countryCode;
		}
		finally
		{
			unlock();
		}
	}

	/** A phone number of the account; type is a UserAccount.PhoneNumberType id. */
	public static void addPhoneNumber(String user, String number, int type, boolean verified)
	{
		lock();
		try
		{
			account(user).phones.add(new PhoneEntry(type, number, verified));
		}
		finally
		{
			unlock();
		}
	}

	public static void setVoipInNumber(String user, String number)
	{
		lock();
		try
		{
			account(user).voipInNr = number;
		}
		finally
		{
			unlock();
		}
	}

	/** The caller id shown for the account's calls ("" for none). */
	public static void setCallerId(String user, String number, boolean restricted)
	{
		lock();
		try
		{
			account(user).cli = number;
			account(user).cliRestricted = restricted;
		}
		finally
		{
			unlock();
		}
	}

	public static boolean isVerified(String user, String number)
	{
		lock();
		try
		{
			PhoneEntry entry = account(user).phone(number);
			return entry != null && entry.verified;
		}
		finally
		{
			unlock();
		}
	}

	/** The verification code last sent to a number by SMS or by a narrator call, or null. */
	public static String lastCodeSentTo(String number)
	{
		lock();
		try
		{
			return codes.get(normalize(number));
		}
		finally
		{
			unlock();
		}
	}

	/** The texts of every SMS delivered to a number, oldest first (verification SMS and the app's). */
	public static List<String> messagesTo(String number)
	{
		lock();
		try
		{
			List<String> list = messages.get(normalize(number));
			return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
		}
		finally
		{
			unlock();
		}
	}

	/** The contact list the app gave the server for this user ("name number" each). */
	public static List<String> contactsOf(String user)
	{
		lock();
		try
		{
			Account account = account(user);
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < account.contactNumbers.length; i++)
			{
				list.add(account.contactNames[i] + " " + account.contactNumbers[i]);
			}
			return list;
		}
		finally
		{
			unlock();
		}
	}

	/** The phone network that carries each SMS delivered from now on to the device of its number (number, text); null for none. */
	public static void setPhoneNetwork(BiConsumer<String, String> network)
	{
		lock();
		try
		{
			phoneNetwork = network;
		}
		finally
		{
			unlock();
		}
	}

	/** The push token the app registered last (UserAccount.SetPushToken), or null. */
	public static String pushToken()
	{
		lock();
		try
		{
			return Engine.pushToken;
		}
		finally
		{
			unlock();
		}
	}

	/** How the app's audio threads last stopped (Media.JavaAudioStopped): "ok ..." or "error ..." with the message, null before. */
	public static String audioStopReport()
	{
		lock();
		try
		{
			return EngineMedia.audioStopMessage == null ? null
				: (EngineMedia.audioStoppedWithError ? "error " : "ok ") + EngineMedia.audioStopMessage;
		}
		finally
		{
			unlock();
		}
	}

	/** Tariff of the numbers starting with prefix (digits, longest prefix wins); tariff per minute, charged per interval. */
	public static void addRate(String prefix, long setupMicro, long tariffMicroPerMinute, int intervalSecs)
	{
		lock();
		try
		{
			rates.add(new Rate(digits(prefix), setupMicro, tariffMicroPerMinute, intervalSecs));
		}
		finally
		{
			unlock();
		}
	}

	public static void setSmsPrice(long microPerPart)
	{
		lock();
		try
		{
			smsPriceMicro = microPerPart;
		}
		finally
		{
			unlock();
		}
	}

	/** Calls to this number meet a busy line. */
	public static void setBusy(String number, boolean isBusy)
	{
		lock();
		try
		{
			if (isBusy)
			{
				busy.add(normalize(number));
			}
			else
			{
				busy.remove(normalize(number));
			}
		}
		finally
		{
			unlock();
		}
	}

	/** Calls to this number ring until they are given up. */
	public static void setNoAnswer(String number, boolean unanswered)
	{
		lock();
		try
		{
			if (unanswered)
			{
				noAnswer.add(normalize(number));
			}
			else
			{
				noAnswer.remove(normalize(number));
			}
		}
		finally
		{
			unlock();
		}
	}

	/** The party at this number hangs up: a call, a callback leg or an incoming session ends. */
	public static void hangUp(String number)
	{
		lock();
		try
		{
			EngineCalls.hangUp(normalize(number));
		}
		finally
		{
			unlock();
		}
	}

	/** Someone calls the logged-on user: an incoming P2P session. False when nobody is logged on. */
	public static boolean callIn(String fromNumber, String fromName)
	{
		lock();
		try
		{
			return EngineCalls.callIn(fromNumber, fromName);
		}
		finally
		{
			unlock();
		}
	}

	/** The party at this number speaks: its samples are played to the app during the call. */
	public static void sendAudio(String number, short[] samples)
	{
		lock();
		try
		{
			EngineMedia.fromRemote(normalize(number), samples);
		}
		finally
		{
			unlock();
		}
	}

	/** What the party at this number heard from the app (the last ten seconds at most). */
	public static short[] audioReceivedBy(String number)
	{
		lock();
		try
		{
			EngineMedia.Samples samples = audio.get(normalize(number));
			return samples == null ? new short[0] : samples.toArray();
		}
		finally
		{
			unlock();
		}
	}

	/** The DTMF tones the app sent during calls to this number. */
	public static String tonesReceivedBy(String number)
	{
		lock();
		try
		{
			StringBuilder received = tones.get(normalize(number));
			return received == null ? "" : received.toString();
		}
		finally
		{
			unlock();
		}
	}

	/** A provider offered for new accounts (UserAccount.GetProviderList, CreateMVUser). */
	public static void addProvider(int providerId, int productId, int brandId, String name)
	{
		lock();
		try
		{
			providers.add(new Provider(providerId, productId, brandId, name));
		}
		finally
		{
			unlock();
		}
	}

	public static void addSipProvider(String name)
	{
		lock();
		try
		{
			sipProviders.add(name);
		}
		finally
		{
			unlock();
		}
	}

	/** A product the store may sell in the app; nothing is ever bought unless a test says so. */
	public static void addInAppProduct(String productId, int priceCents)
	{
		lock();
		try
		{
			inAppProducts.put(productId, priceCents);
		}
		finally
		{
			unlock();
		}
	}

	/** The access number to dial in the mobile network with this operator code (MCC). */
	public static void addLocalAccessNumber(int operatorCode, String accessNumber)
	{
		lock();
		try
		{
			localAccessNumbers.put(operatorCode, accessNumber);
		}
		finally
		{
			unlock();
		}
	}

	/** Where the auto-login and top-up pages are served; http://localhost unless a test serves them. */
	public static void setWebBaseUrl(String url)
	{
		lock();
		try
		{
			webBaseUrl = url;
		}
		finally
		{
			unlock();
		}
	}

	/** The texts the servers send with their errors (ErrorServerInfo); null for none. */
	public static void setErrorTexts(String header, String text)
	{
		lock();
		try
		{
			errorHeader = header;
			errorText = text;
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * The next result the app reported for a connection, DNS query or web request the engine asked
	 * for ("connected 7", "data 7 text", "closed 7", "error 7", "resolved 8 1.2.3.4", "unresolved 8",
	 * "web 9 200 body"; -1 when no answer came), waiting up to the given time; null when none came.
	 */
	public static String nextConnectionResult(long waitMillis) throws InterruptedException
	{
		return connectionResults.poll(waitMillis, TimeUnit.MILLISECONDS);
	}

	public static List<Feedback> feedback()
	{
		lock();
		try
		{
			return new ArrayList<Feedback>(feedback);
		}
		finally
		{
			unlock();
		}
	}

	/** The status (IUserAccount.OutboxStatus id) the app last reported for a pushed message, or null. */
	public static Integer outboxStatus(int messageStatusId)
	{
		lock();
		try
		{
			return outboxStatus.get(messageStatusId);
		}
		finally
		{
			unlock();
		}
	}

	/** The statistics the app sent (KeyValueDataMessageBuilder), each with its "category". */
	public static List<Map<String, String>> statistics()
	{
		lock();
		try
		{
			return new ArrayList<Map<String, String>>(statistics);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * The account stored on the device as an earlier run of the app left it (what SetSIPUserAccount
	 * stores), so that the next CGarleLin.Init logs it on.
	 */
	public static void storeOnDevice(String user, String password)
	{
		lock();
		try
		{
			Engine.storeAccount(user, password);
		}
		finally
		{
			unlock();
		}
	}

	// ---------------------------------------------------------------- used by the engine

	static Account newAccount(String user, String password, long balanceMicro, String currency)
	{
		Account account = new Account();
		account.user = user;
		account.password = password;
		account.currency = currency;
		account.balanceMicro = balanceMicro;
		for (int feature = 0; feature <= 6; feature++)
		{
			account.features.add(feature);
		}
		accounts.put(user.toLowerCase(Locale.US), account);
		return account;
	}

	static Account account(String user)
	{
		Account account = find(user);
		if (account == null)
		{
			throw new IllegalArgumentException("no account " + user);
		}
		return account;
	}

	static Account find(String user)
	{
		return user == null ? null : accounts.get(user.toLowerCase(Locale.US));
	}

	/** "+" and the digits of a number; a leading "00" counts as "+". */
	static String normalize(String number)
	{
		String n = number == null ? "" : number.replaceAll("[^0-9+]", "");
		if (n.startsWith("00"))
		{
			n = "+" + n.substring(2);
		}
		return n;
	}

	static String digits(String number)
	{
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	/** A number the network can route: at least three digits. */
	static boolean routable(String number)
	{
		return digits(normalize(number)).length() >= 3;
	}

	/** The rate with the longest prefix matching the number, or null when none does. */
	static Rate rate(String number)
	{
		String n = digits(normalize(number));
		Rate best = null;
		for (Rate rate : rates)
		{
			if (n.startsWith(rate.prefix) && (best == null || rate.prefix.length() > best.prefix.length()))
			{
				best = rate;
			}
		}
		return best;
	}

	/** Enough credit for the setup charge and the first interval of a call at this rate. */
	static boolean affordable(Account account, Rate rate)
	{
		return rate == null || account.balanceMicro >= rate.setupMicro + rate.intervalMicro();
	}

	static void deliverSms(String number, String text)
	{
		String n = normalize(number);
		if (!messages.containsKey(n))
		{
			messages.put(n, new ArrayList<String>());
		}
		messages.get(n).add(text);
		if (phoneNetwork != null)
		{
			phoneNetwork.accept(number, text);
		}
	}

	/** A fresh six-digit code, remembered as the last one sent to the number. */
	static String newCode(String number)
	{
		String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
		codes.put(normalize(number), code);
		return code;
	}

	static String newToken(Account account)
	{
		lastToken++;
		return Integer.toHexString((account.user + ":" + account.password).hashCode()) + lastToken;
	}
}

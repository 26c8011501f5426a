package enginestub;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.UserAccount;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native VoIP engine's user account (Robolectric shadow of
 * GarleLin.UserAccount.UserAccount): the account stored on the device, logon and logoff, the
 * server account's balance, features, caller id and phone numbers with their verification, account
 * creation, feedback, provider lists, the auto-login and top-up pages and the in-app products.
 * Output fields (m_*OutputArg*) and the Java result methods (GetCliResult, GetPhoneNrInfoResult)
 * are filled before the native returns; every other answer is a callback posted by Engine.
 */
@Implements(UserAccount.class)
public class ShadowUserAccount
{
	// AccountController VerifyResult codes the verification answers use
	private static final int RC_ALREADY_VERIFIED = 3;
	private static final int RC_CLI_INVALID_NUMBER = 103;
	private static final int RC_VALIDATE_INVALID_CODE = 100000;
	private static final int RC_VALIDATE_CODE_NOT_FOUND = 100001;

	@RealObject
	private UserAccount realObject;

	/** Nothing to set up: the engine's account state lives in Engine. */
	@Implementation
	protected void Init()
	{
	}

	// ---------------------------------------------------------------- stored account, logon

	@Implementation
	protected int SetSIPUserAccount(String sSipAuthID, String sPassword, String sServiceProviderID, String sStunServerAddress,
			int iStunServerPort, String sRegitrarAddress, int iRegitrarPort)
	{
		Engine.lock();
		try
		{
			Engine.storeAccount(sSipAuthID, sPassword, sServiceProviderID, sStunServerAddress, iStunServerPort, sRegitrarAddress, iRegitrarPort);
		}
		finally
		{
			Engine.unlock();
		}
		// a SipGo app has no StartLogin of its own: the engine logs the new account on itself
		Engine.post(() -> {
			IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
			Engine.configurationStorage.IConfigurationStorageGetApplicationInfo(info);
			if (info.eApplicationType == IConfigurationStorage.ApplicationType.SipGo)
			{
				Engine.logonWanted = true;
				Engine.connect(true);
			}
		});
		return Engine.OK;
	}

	@Implementation
	protected int GetSIPUserAccount()
	{
		Engine.lock();
		try
		{
			realObject.m_sOutputArgUserName = Engine.storedUser != null ? Engine.storedUser : "";
			realObject.m_sOutputArgPassword = Engine.storedPassword != null ? Engine.storedPassword : "";
			realObject.m_sOutputArgSIPProviderName = Engine.sipProvider != null ? Engine.sipProvider : "";
			realObject.m_sOutputArgProxyHost = Engine.proxyHost != null ? Engine.proxyHost : "";
			realObject.m_iOutputArgProxyPort = Engine.proxyPort;
			realObject.m_sOutputArgRegistrarHost = Engine.registrarHost != null ? Engine.registrarHost : "";
			realObject.m_iOutputArgRegistrarPort = Engine.registrarPort;
			return Engine.OK;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected int GetUserName()
	{
		Engine.lock();
		try
		{
			realObject.m_sOutputArgUserName = Engine.storedUser != null ? Engine.storedUser : "";
			return Engine.OK;
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** The app passes the user name (the stored account's); its stored password is checked. */
	@Implementation
	protected int StartLogin(String sUserName)
	{
		Engine.lock();
		try
		{
			if (!Engine.running)
			{
				return Engine.ERR_WRONG_STATE;
			}
			if (Engine.storedUser == null || !Engine.storedUser.equalsIgnoreCase(sUserName))
			{
				return Engine.ERR_NO_ACCOUNT;
			}
			Engine.logonWanted = true;
		}
		finally
		{
			Engine.unlock();
		}
		Engine.post(() -> Engine.connect(true));
		return Engine.OK;
	}

	/** The user is active; the servers keep sessions without it, so nothing changes. */
	@Implementation
	protected void SendAlive()
	{
	}

	@Implementation
	protected void LogOff()
	{
		Engine.lock();
		try
		{
			if (Engine.running)
			{
				Engine.logOff();
			}
		}
		finally
		{
			Engine.unlock();
		}
	}

	// ---------------------------------------------------------------- the server account

	@Implementation
	protected String GetCurrency()
	{
		Engine.lock();
		try
		{
			EngineServer.Account account = Engine.session != null ? Engine.session : EngineServer.find(Engine.storedUser);
			return account != null ? account.currency : "";
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected boolean IsFeatureEnabled(int iFeatureID)
	{
		Engine.lock();
		try
		{
			return Engine.allowed(iFeatureID);
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected boolean GetLableName()
	{
		Engine.lock();
		try
		{
			if (Engine.session == null || Engine.session.label == null)
			{
				return false;
			}
			realObject.m_sOutputArgLableName = Engine.session.label;
			return true;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected boolean GetWxxProductNr()
	{
		Engine.lock();
		try
		{
			if (Engine.session == null || Engine.session.productNr < 0)
			{
				return false;
			}
			realObject.m_iOutputArgWxxProductNr = Engine.session.productNr;
			return true;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected int GetCountryCode()
	{
		Engine.lock();
		try
		{
			if (Engine.session == null || Engine.session.countryCode == -1)
			{
				return Engine.ERR_WRONG_STATE;
			}
			realObject.m_iOutputArgCountryCode = Engine.session.countryCode;
			return Engine.OK;
		}
		finally
		{
			Engine.unlock();
		}
	}

	/**
	 * The app's arguments, in its order: provider, product, brand, user name, password, country,
	 * e-mail address, phone number. The new account (no credit yet) is stored on the device and
	 * logged on.
	 */
	@Implementation
	protected void CreateMVUser(int iProviderId, int iProductId, int iBrandId, String sUserName, String sPassword, int iCountryCode,
			String sEmail, String sPhoneNr)
	{
		Engine.lock();
		try
		{
			if (!Engine.running)
			{
				return;
			}
			EngineServer.Provider chosen = null;
			for (EngineServer.Provider provider : EngineServer.providers)
			{
				if (provider.providerId == iProviderId)
				{
					chosen = provider;
				}
			}
			final int error;
			if (!Engine.connected)
			{
				error = Engine.ERR_NO_CONNECTION;
			}
			else if (sUserName == null || sUserName.trim().isEmpty() || sPassword == null || sPassword.isEmpty())
			{
				error = Engine.ERR_INVALID_INPUT;
			}
			else if (EngineServer.find(sUserName) != null)
			{
				error = Engine.ERR_USER_EXISTS;
			}
			else if (chosen == null)
			{
				error = Engine.ERR_UNKNOWN_PROVIDER;
			}
			else
			{
				error = Engine.OK;
			}
			final boolean created = error == Engine.OK;
			Engine.post(() -> Engine.userAccount.IUserAccountCreateAccountResult(Engine.connectionType(), created, error, error));
			if (!created)
			{
				return;
			}
			EngineServer.Account account = EngineServer.newAccount(sUserName, sPassword, 0, EngineServer.DEFAULT_CURRENCY);
			account.productNr = iProductId;
			account.label = chosen.name;
			account.countryCode = iCountryCode;
			if (sPhoneNr != null && !sPhoneNr.isEmpty())
			{
				account.phones.add(new EngineServer.PhoneEntry(UserAccount.PhoneNumberType.Mobile.getId(), sPhoneNr, false));
			}
			Engine.storeAccount(sUserName, sPassword);
			Engine.logonWanted = true;
			Engine.logOn();
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** Only answers a registration URL, and this engine hands none out: nothing to do. */
	@Implementation
	protected void RegistrationResult(int iResult, byte[] jAccountID, int nAccountIDSize)
	{
	}

	/** The app answers IUserAccountGetContactList with the numbers first, then the names. */
	@Implementation
	protected void SetContactList(String[] numbers, String[] names, int size)
	{
		Engine.lock();
		try
		{
			if (Engine.session != null)
			{
				Engine.session.contactNumbers = Arrays.copyOf(numbers, size);
				Engine.session.contactNames = Arrays.copyOf(names, size);
			}
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void SetPushToken(String pushToken, String applicationId, int platform)
	{
		Engine.lock();
		try
		{
			Engine.pushToken = pushToken;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void UpdateOutboxStatus(int iMessageStatusID, long iMessageStatusCreatedTimestamp, int eStatus)
	{
		Engine.lock();
		try
		{
			EngineServer.outboxStatus.put(iMessageStatusID, eStatus);
		}
		finally
		{
			Engine.unlock();
		}
	}

	// ---------------------------------------------------------------- caller id and phone numbers

	@Implementation
	protected int GetCli()
	{
		String number;
		boolean restricted;
		Engine.lock();
		try
		{
			if (Engine.session == null)
			{
				return Engine.ERR_WRONG_STATE;
			}
			number = Engine.session.cli;
			restricted = Engine.session.cliRestricted;
		}
		finally
		{
			Engine.unlock();
		}
		realObject.GetCliResult(number, restricted);
		return Engine.OK;
	}

	/** A caller id must be the account's VoIP-in number or one of its verified numbers; "" is none. */
	@Implementation
	protected int SetCli(String sNumber, boolean bRestricted)
	{
		Engine.lock();
		try
		{
			if (Engine.session == null)
			{
				return Engine.ERR_WRONG_STATE;
			}
			String number = sNumber != null ? sNumber : "";
			if (!number.isEmpty() && !mayShow(Engine.session, number))
			{
				return RC_CLI_INVALID_NUMBER;
			}
			Engine.session.cli = number;
			Engine.session.cliRestricted = bRestricted;
			return Engine.OK;
		}
		finally
		{
			Engine.unlock();
		}
	}

	private static boolean mayShow(EngineServer.Account account, String number)
	{
		EngineServer.PhoneEntry entry = account.phone(number);
		boolean voipIn = !account.voipInNr.isEmpty() && EngineServer.normalize(account.voipInNr).equals(EngineServer.normalize(number));
		return voipIn || (entry != null && entry.verified);
	}

	@Implementation
	protected void GetPhoneNrInfo()
	{
		List<EngineServer.PhoneEntry> entries = new ArrayList<EngineServer.PhoneEntry>();
		String voipIn;
		Engine.lock();
		try
		{
			if (Engine.session == null)
			{
				return;
			}
			entries.addAll(Engine.session.phones);
			voipIn = Engine.session.voipInNr;
		}
		finally
		{
			Engine.unlock();
		}
		for (EngineServer.PhoneEntry entry : entries)
		{
			realObject.GetPhoneNrInfoResult(voipIn, entry.verified, entry.number, entry.type);
		}
	}

	/** The app passes the number of entries first. Numbers kept keep their verification; new ones start unverified. */
	@Implementation
	protected int SetPhoneNrInfo(int count, int[] types, String[] numbers)
	{
		Engine.lock();
		try
		{
			EngineServer.Account account = Engine.session;
			if (account == null)
			{
				return Engine.ERR_WRONG_STATE;
			}
			List<EngineServer.PhoneEntry> list = new ArrayList<EngineServer.PhoneEntry>();
			for (int i = 0; i < count && i < types.length && i < numbers.length; i++)
			{
				EngineServer.PhoneEntry old = account.phone(numbers[i]);
				EngineServer.PhoneEntry entry = new EngineServer.PhoneEntry(types[i], numbers[i], old != null && old.verified);
				entry.code = old != null ? old.code : null;
				list.add(entry);
			}
			account.phones.clear();
			account.phones.addAll(list);
			if (!account.cli.isEmpty() && !mayShow(account, account.cli))
			{
				account.cli = "";
			}
			Engine.post(() -> Engine.userAccount.IUserAccountPhoneNumberListUpdated());
			return Engine.OK;
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** 0 when a code may be sent to this number of the account, else the VerifyResult code. */
	private static int verifyFailure(EngineServer.PhoneEntry entry)
	{
		if (entry == null)
		{
			return RC_CLI_INVALID_NUMBER;
		}
		return entry.verified ? RC_ALREADY_VERIFIED : 0;
	}

	/** The servers text a new code to the number; the answer carries the pattern that finds it in the SMS. */
	@Implementation
	protected int StartSmsVerificationRequest(int[] guidSysRef, String sPhoneNr)
	{
		Engine.lock();
		try
		{
			if (Engine.session == null)
			{
				return Engine.ERR_WRONG_STATE;
			}
			EngineServer.PhoneEntry entry = Engine.session.phone(sPhoneNr);
			final int failure = verifyFailure(entry);
			if (failure != 0)
			{
				return Engine.reply(guidSysRef, ref -> Engine.userAccount.IUserAccountSmsVerificationRequestFailed(ref, failure));
			}
			entry.code = EngineServer.newCode(sPhoneNr);
			EngineServer.deliverSms(sPhoneNr, "Your verification code is " + entry.code);
			return Engine.reply(guidSysRef, ref -> Engine.userAccount.IUserAccountSmsVerificationRequestSuccess(ref, "verification code is (\\d{6})"));
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** The servers call the number and read a new code out. */
	@Implementation
	protected int StartNarratorVerificationRequest(int[] guidSysRef, String sPhoneNr)
	{
		Engine.lock();
		try
		{
			if (Engine.session == null)
			{
				return Engine.ERR_WRONG_STATE;
			}
			EngineServer.PhoneEntry entry = Engine.session.phone(sPhoneNr);
			int failure = verifyFailure(entry);
			if (failure == 0 && EngineServer.noAnswer.contains(EngineServer.normalize(sPhoneNr)))
			{
				failure = 1003; // rcNarratorNoAnswer
			}
			else if (failure == 0 && EngineServer.busy.contains(EngineServer.normalize(sPhoneNr)))
			{
				failure = 1004; // rcNarratorBusy
			}
			final int result = failure;
			if (failure == 0)
			{
				entry.code = EngineServer.newCode(sPhoneNr);
			}
			return Engine.reply(guidSysRef, ref -> {
				if (result == 0)
				{
					Engine.userAccount.IUserAccountNarratorVerificationRequestSuccess(ref);
				}
				else
				{
					Engine.userAccount.IUserAccountNarratorVerificationRequestFailed(ref, result);
				}
			});
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** The code last sent to the number verifies it; the phone list update follows. */
	@Implementation
	protected int StartValidateVerificationRequest(int[] guidSysRef, String sPhoneNr, String sExtCode)
	{
		Engine.lock();
		try
		{
			if (Engine.session == null)
			{
				return Engine.ERR_WRONG_STATE;
			}
			EngineServer.PhoneEntry entry = Engine.session.phone(sPhoneNr);
			int failure = verifyFailure(entry);
			if (failure == 0 && entry.code == null)
			{
				failure = RC_VALIDATE_CODE_NOT_FOUND;
			}
			else if (failure == 0 && (sExtCode == null || !entry.code.equals(sExtCode.trim())))
			{
				failure = RC_VALIDATE_INVALID_CODE;
			}
			final int result = failure;
			if (failure == 0)
			{
				entry.verified = true;
				entry.code = null;
			}
			return Engine.reply(guidSysRef, ref -> {
				if (result == 0)
				{
					Engine.userAccount.IUserAccountVerificationValidationRequestSuccess(ref);
					Engine.userAccount.IUserAccountPhoneNumberListUpdated();
				}
				else
				{
					Engine.userAccount.IUserAccountVerificationValidationRequestFailed(ref, result);
				}
			});
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void CancelSmsVerificationRequest(int iSystemReference)
	{
		Engine.cancel(iSystemReference);
	}

	@Implementation
	protected void CancelNarratorVerificationRequest(int iSystemReference)
	{
		Engine.cancel(iSystemReference);
	}

	@Implementation
	protected void CancelValidateVerificationRequest(int iSystemReference)
	{
		Engine.cancel(iSystemReference);
	}

	// ---------------------------------------------------------------- feedback, lists, pages, products

	/** Reaches the feedback server unless cancelled first; an empty text is refused. */
	@Implementation
	protected int SendFeedback(int[] outRefrence, final String sDescription, final int iIssueType, final String sEmailAddress)
	{
		if (!Engine.running)
		{
			return Engine.ERR_WRONG_STATE;
		}
		return Engine.reply(outRefrence, ref -> {
			int error;
			Engine.lock();
			try
			{
				error = !Engine.connected ? Engine.ERR_NO_CONNECTION
						: (sDescription == null || sDescription.trim().isEmpty()) ? Engine.ERR_INVALID_INPUT : Engine.OK;
				if (error == Engine.OK)
				{
					EngineServer.feedback.add(new EngineServer.Feedback(Engine.storedUser, iIssueType, sDescription, sEmailAddress));
				}
			}
			finally
			{
				Engine.unlock();
			}
			if (error == Engine.OK)
			{
				Engine.userAccount.IUserAccountSendFeedbackOk(ref);
			}
			else
			{
				Engine.userAccount.IUserAccountSendFeedbackError(ref, error);
			}
		});
	}

	@Implementation
	protected void CancelSendFeedback(int iSystemReference)
	{
		Engine.cancel(iSystemReference);
	}

	/** The providers for new accounts, as (reference, count, provider ids, product ids, brand ids, names); none while not connected. */
	@Implementation
	protected int GetProviderList(int[] lRefrence)
	{
		Engine.lock();
		try
		{
			if (!Engine.running)
			{
				return Engine.ERR_WRONG_STATE;
			}
			final int count = Engine.connected ? EngineServer.providers.size() : 0;
			final int[] ids = new int[count];
			final int[] products = new int[count];
			final int[] brands = new int[count];
			final String[] names = new String[count];
			for (int i = 0; i < count; i++)
			{
				EngineServer.Provider provider = EngineServer.providers.get(i);
				ids[i] = provider.providerId;
				products[i] = provider.productId;
				brands[i] = provider.brandId;
				names[i] = provider.name;
			}
			return Engine.reply(lRefrence, ref -> Engine.userAccount.IUserAccountProviderListResult(ref, count, ids, products, brands, names));
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void CancelGetProviderList(int iSystemReference)
	{
		Engine.cancel(iSystemReference);
	}

	@Implementation
	protected int GetSIPProviderList(int[] lRefrence)
	{
		Engine.lock();
		try
		{
			if (!Engine.running)
			{
				return Engine.ERR_WRONG_STATE;
			}
			final String[] names = EngineServer.sipProviders.toArray(new String[0]);
			return Engine.reply(lRefrence, ref -> Engine.userAccount.IUserAccountSIPProviderListResult(ref, names));
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** The "my account" page, opened already logged on by a one-time token. */
	@Implementation
	protected int GetAutoLoginUrl(int[] lRefrence)
	{
		Engine.lock();
		try
		{
			if (Engine.session == null)
			{
				return Engine.ERR_WRONG_STATE;
			}
			final String url = EngineServer.webBaseUrl + "/myaccount?user=" + Uri.encode(Engine.session.user)
					+ "&token=" + EngineServer.newToken(Engine.session);
			return Engine.reply(lRefrence, ref -> Engine.userAccount.IUserAccountGetAutoLoginUrlResult(ref, Engine.OK, url));
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** The page topping up the given phone number from the account; answered like GetAutoLoginUrl. */
	@Implementation
	protected int GetMobileTopUpUrl(String sDestinationPhoneNumber, int[] lRefrence)
	{
		Engine.lock();
		try
		{
			if (Engine.session == null)
			{
				return Engine.ERR_WRONG_STATE;
			}
			final int error = Engine.allowed(UserAccount.FEATURE_MOBILETOPUP) ? Engine.OK : Engine.ERR_NOT_ALLOWED;
			final String url = error != Engine.OK ? "" : EngineServer.webBaseUrl + "/topup?user=" + Uri.encode(Engine.session.user)
					+ "&number=" + Uri.encode(sDestinationPhoneNumber) + "&token=" + EngineServer.newToken(Engine.session);
			return Engine.reply(lRefrence, ref -> Engine.userAccount.IUserAccountGetAutoLoginUrlResult(ref, error, url));
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void CancelGetUrl(int iSystemReference)
	{
		Engine.cancel(iSystemReference);
	}

	/** The products the store may sell (EngineServer.addInAppProduct), as ids and prices in cents. */
	@Implementation
	protected int GetAllowedInAppProducts(int[] outArgReferenceID)
	{
		Engine.lock();
		try
		{
			if (Engine.session == null)
			{
				return Engine.ERR_WRONG_STATE;
			}
			final String[] ids = new String[EngineServer.inAppProducts.size()];
			final int[] prices = new int[ids.length];
			int i = 0;
			for (Map.Entry<String, Integer> product : EngineServer.inAppProducts.entrySet())
			{
				ids[i] = product.getKey();
				prices[i++] = product.getValue();
			}
			return Engine.reply(outArgReferenceID, ref -> Engine.userAccount.IUserAccountAllowedInAppProductsResult(ref, true, ids, prices));
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void CancelGetAllowedInAppProducts(int iSystemReference)
	{
		Engine.cancel(iSystemReference);
	}
}

package enginestub;

import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.UserAccount.UserAccount;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's local access service (Robolectric shadow of
 * GarleLin.LocalAccess.LocalAccess): for a call to a number, the servers name the local access
 * number to dial in the mobile network the phone is in (EngineServer.addLocalAccessNumber, by
 * operator code). The wizard flag, the own number and the operator codes are kept on the device.
 */
@Implements(LocalAccess.class)
public class ShadowLocalAccess
{
	/** The request cannot be made (nobody logged on): the app shows that the call failed. */
	static final int ERR_REQUEST_FAILED = 9000;
	/** The number cannot be called this way: the app says so with the number. */
	static final int ERR_NUMBER = 9001;

	@Implementation
	protected int RequestLocalAccessNumber(int[] aRequestReference, String sPhoneNr, int iCallOperatorCode, int iSimOperatorCode)
	{
		Engine.lock();
		try
		{
			EngineServer.Account account = Engine.session;
			if (account == null)
			{
				return ERR_REQUEST_FAILED;
			}
			if (!EngineServer.routable(sPhoneNr))
			{
				return ERR_NUMBER;
			}
			Engine.callOperatorCode = iCallOperatorCode;
			final String accessNumber = EngineServer.localAccessNumbers.get(iCallOperatorCode);
			final ILocalAccess.ELocalAccessResult error;
			if (!account.features.contains(UserAccount.FEATURE_LOCALACCESS))
			{
				error = ILocalAccess.ELocalAccessResult.ServiceNotAllowdForThisLabel;
			}
			else if (accessNumber == null)
			{
				error = ILocalAccess.ELocalAccessResult.NoGeoNumberForThisArea;
			}
			else if (!EngineServer.affordable(account, EngineServer.rate(sPhoneNr)))
			{
				error = ILocalAccess.ELocalAccessResult.LowBalance;
			}
			else
			{
				error = null;
			}
			return Engine.reply(aRequestReference, ref -> {
				if (error == null)
				{
					Engine.localAccess.ILocalAccessResultOk(ref, accessNumber);
				}
				else
				{
					Engine.localAccess.ILocalAccessResultError(ref, error, error.toString());
				}
			});
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void CancelRequest(int iRequestReference)
	{
		Engine.cancel(iRequestReference);
	}

	@Implementation
	protected void SetWizardCompleted()
	{
		Engine.lock();
		try
		{
			Engine.wizardCompleted = true;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected boolean GetWizardCompleted()
	{
		Engine.lock();
		try
		{
			return Engine.wizardCompleted;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected String GetOwnNumber()
	{
		Engine.lock();
		try
		{
			return Engine.ownNumber;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void SetOwnNumber(String sOwnNumber)
	{
		Engine.lock();
		try
		{
			Engine.ownNumber = sOwnNumber != null ? sOwnNumber : "";
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** The SIM's operator code as the app set it, -1 while unknown. */
	@Implementation
	protected int GetSIMIsoCountryCode()
	{
		Engine.lock();
		try
		{
			return Engine.simOperatorCode;
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** The operator code of the network of the last request, -1 before any. */
	@Implementation
	protected int GetCallIsoCountryCode()
	{
		Engine.lock();
		try
		{
			return Engine.callOperatorCode;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void SetSIMImsiOperatorCode(int iOperatorCode)
	{
		Engine.lock();
		try
		{
			Engine.simOperatorCode = iOperatorCode;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected boolean IsLocalAccessAllowed()
	{
		Engine.lock();
		try
		{
			return Engine.allowed(UserAccount.FEATURE_LOCALACCESS);
		}
		finally
		{
			Engine.unlock();
		}
	}
}

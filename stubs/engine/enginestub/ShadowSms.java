package enginestub;

import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.UserAccount;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's SMS service (Robolectric shadow of GarleLin.Sms.Sms):
 * SendSms hands the text to the servers, which deliver it (EngineServer.messagesTo) and charge
 * EngineServer's price per part; ISmsResult follows. SmsInfo counts a text the way the SMS network
 * splits it (GSM 7-bit alphabet, else UCS-2).
 */
@Implements(Sms.class)
public class ShadowSms
{
	/** The most parts a text may be split into. */
	static final int MAX_PARTS = 10;

	private static final String GSM_BASIC = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
	private static final String GSM_EXTENSION = "^{}\\[~]|\u20ac\f";

	@Implementation
	protected int SendSms(int[] aSmsReference, String sPhoneNr, String sText)
	{
		Engine.lock();
		try
		{
			EngineServer.Account account = Engine.session;
			if (account == null)
			{
				return Engine.ERR_WRONG_STATE;
			}
			final int ref = Engine.newRef();
			aSmsReference[0] = ref;
			final ISms.SmsResult result;
			long price = measure(sText != null ? sText : "")[2] * EngineServer.smsPriceMicro;
			if (!account.features.contains(UserAccount.FEATURE_SMS))
			{
				result = ISms.SmsResult.ServiceNotAllowdForThisLabel;
			}
			else if (!EngineServer.routable(sPhoneNr))
			{
				result = ISms.SmsResult.NoRoute;
			}
			else if (sText == null || sText.isEmpty())
			{
				result = ISms.SmsResult.MissingMandatoryParameter;
			}
			else if (account.balanceMicro < price)
			{
				result = ISms.SmsResult.BalanceTooLow;
			}
			else
			{
				account.balanceMicro -= price;
				EngineServer.deliverSms(sPhoneNr, sText);
				result = ISms.SmsResult.Success;
			}
			Engine.post(() -> Engine.sms.ISmsResult(ref, result, result == ISms.SmsResult.Success ? "" : result.toString()));
			if (result == ISms.SmsResult.Success && price > 0)
			{
				Engine.postBalance(account);
			}
			return Engine.OK;
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** Characters used, characters the parts hold, parts, and the longest text allowed. */
	@Implementation
	protected void SmsInfo(String sText, int[] aChars, int[] aChars2, int[] aParts, int[] aState)
	{
		int[] counts = measure(sText != null ? sText : "");
		aChars[0] = counts[0];
		aChars2[0] = counts[1];
		aParts[0] = counts[2];
		aState[0] = counts[3];
	}

	@Implementation
	protected boolean IsSmsAllowed()
	{
		Engine.lock();
		try
		{
			return Engine.allowed(UserAccount.FEATURE_SMS);
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** {used, capacity, parts, max length}: 160 per single part and 153 per joined part in GSM, 70 and 67 in UCS-2. */
	static int[] measure(String text)
	{
		int used = 0;
		boolean gsm = true;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (GSM_BASIC.indexOf(c) >= 0)
			{
				used += 1;
			}
			else if (GSM_EXTENSION.indexOf(c) >= 0)
			{
				used += 2;
			}
			else
			{
				gsm = false;
			}
		}
		int single = gsm ? 160 : 70;
		int joined = gsm ? 153 : 67;
		if (!gsm)
		{
			used = text.length();
		}
		int parts = used <= single ? 1 : (used + joined - 1) / joined;
		int capacity = parts == 1 ? single : parts * joined;
		return new int[] {used, capacity, parts, MAX_PARTS * joined};
	}
}

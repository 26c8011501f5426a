package enginestub;

import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.UserAccount.UserAccount;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native VoIP engine's callback calls (Robolectric shadow of
 * GarleLin.Phone2PhoneControl.Phone2PhoneControl): the servers connect phone A and phone B (flow
 * in EngineCalls.startCallback). GetCallInformation hands the call's state to SetCallInformation
 * before it returns; EndCall is the user ending it (no CallEnd follows).
 */
@Implements(Phone2PhoneControl.class)
public class ShadowPhone2PhoneControl
{
	@RealObject
	private Phone2PhoneControl realObject;

	/** Nothing to set up: the calls live in EngineCalls. */
	@Implementation
	protected void Init()
	{
	}

	@Implementation
	protected int StartCall(int[] iCallRef, String sANumber, String sBNr)
	{
		Engine.lock();
		try
		{
			return EngineCalls.startCallback(iCallRef, sANumber, sBNr);
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected int EndCall(int iCallReference)
	{
		Engine.lock();
		try
		{
			return EngineCalls.endCallback(iCallReference);
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected int GetCallInformation(int iSystemReference)
	{
		Engine.lock();
		try
		{
			return EngineCalls.describe(iSystemReference, realObject) ? Engine.OK : Engine.ERR_WRONG_STATE;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected boolean IsPhone2PhoneAllowed()
	{
		Engine.lock();
		try
		{
			return Engine.allowed(UserAccount.FEATURE_PHONE2PHONE);
		}
		finally
		{
			Engine.unlock();
		}
	}
}

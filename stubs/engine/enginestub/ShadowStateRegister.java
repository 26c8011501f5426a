package enginestub;

import GarleLin.Overview.StateRegister;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's state register (Robolectric shadow of
 * GarleLin.Overview.StateRegister): the app's named values, by group and key, kept by the engine
 * with its own (the logon state) for StateView.
 */
@Implements(StateRegister.class)
public class ShadowStateRegister
{
	@Implementation
	protected void Set(String sGroup, String sKey, String sValue)
	{
		Engine.lock();
		try
		{
			Engine.set(sGroup, sKey, sValue);
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void Set(String sGroup, String sKey, int iValue)
	{
		Set(sGroup, sKey, Integer.toString(iValue));
	}

	@Implementation
	protected void Set(String sGroup, String sKey, double dValue)
	{
		Set(sGroup, sKey, Double.toString(dValue));
	}
}

package enginestub;

import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's P2P sessions (Robolectric shadow of GarleLin.P2P.P2P):
 * the app ends the incoming sessions the engine reported (EngineServer.callIn); the call
 * statistics for the call log follow. The app never starts, accepts or rejects a session.
 */
@Implements(P2P.class)
public class ShadowP2P
{
	@Implementation
	protected int Init()
	{
		return Engine.OK;
	}

	/** Ended by the app without a call result: the session counts as rejected. */
	@Implementation
	protected int EndSession(int aSessionReference, String sResult)
	{
		Engine.lock();
		try
		{
			return EngineCalls.endSession(aSessionReference, IP2P.SessionResult.Reject);
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected int EndSessionWithResult(int aSessionReference, int aCallResult, String sResult)
	{
		Engine.lock();
		try
		{
			return EngineCalls.endSession(aSessionReference, EngineCalls.sessionResult(IP2P.CallResult.parse(aCallResult)));
		}
		finally
		{
			Engine.unlock();
		}
	}
}

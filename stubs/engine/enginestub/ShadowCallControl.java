package enginestub;

import GarleLin.CallControl.CallControl;
import GarleLin.Media.Media;
import GarleLin.UserAccount.UserAccount;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's VoIP calls (Robolectric shadow of
 * GarleLin.CallControl.CallControl). The flow of a call is in EngineCalls.startCall; EndCall is the
 * user hanging up (no End follows), DTMF tones reach the party called (EngineServer).
 */
@Implements(CallControl.class)
public class ShadowCallControl
{
	@Implementation
	protected int StartCall(int[] aCallReference, String sPhoneNr)
	{
		Engine.lock();
		try
		{
			return EngineCalls.startCall(aCallReference, sPhoneNr);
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
			return EngineCalls.endCall(iCallReference);
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void SendDtmf(int iCallReference, String sDtmf)
	{
		Engine.lock();
		try
		{
			EngineCalls.sendDtmf(iCallReference, sDtmf);
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** The app's audio failed during the call; the call goes on without media, and no End follows. */
	@Implementation
	protected void AudioDeviceStopped(int iCallReference, String sError)
	{
		Engine.lock();
		try
		{
			if (EngineCalls.call != null && EngineCalls.call.ref == iCallReference)
			{
				EngineMedia.stop();
				EngineMedia.audioStoppedWithError = true;
				EngineMedia.audioStopMessage = sError;
			}
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected boolean IsVoipCallAllowed()
	{
		Engine.lock();
		try
		{
			return Engine.allowed(UserAccount.FEATURE_VOIP);
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void SetEnforcedCodec(Media.TCodec aCodec)
	{
		Engine.lock();
		try
		{
			EngineMedia.enforced = aCodec;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void ResetEnforcedCodec()
	{
		Engine.lock();
		try
		{
			EngineMedia.enforced = null;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected Media.TCodec GetEnforcedCodec()
	{
		Engine.lock();
		try
		{
			return EngineMedia.enforced;
		}
		finally
		{
			Engine.unlock();
		}
	}
}

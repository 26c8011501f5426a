package enginestub;

import GarleLin.ErrorServerInfo.ErrorServerInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's server error texts (Robolectric shadow of
 * GarleLin.ErrorServerInfo.ErrorServerInfo): the texts the servers sent with their errors
 * (EngineServer.setErrorTexts), else the app's own text passed in; never null.
 */
@Implements(ErrorServerInfo.class)
public class ShadowErrorServerInfo
{
	@Implementation
	protected String GetHeader(String sDefault)
	{
		Engine.lock();
		try
		{
			return EngineServer.errorHeader != null ? EngineServer.errorHeader : (sDefault != null ? sDefault : "");
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected String GetMediumText(String sDefault)
	{
		Engine.lock();
		try
		{
			return EngineServer.errorText != null ? EngineServer.errorText : (sDefault != null ? sDefault : "");
		}
		finally
		{
			Engine.unlock();
		}
	}
}

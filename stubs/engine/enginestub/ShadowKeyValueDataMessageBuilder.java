package enginestub;

import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's statistics messages (Robolectric shadow of
 * GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder): the pairs added under one
 * category go to the servers on Send (EngineServer.statistics).
 */
@Implements(KeyValueDataMessageBuilder.class)
public class ShadowKeyValueDataMessageBuilder
{
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	@Implementation
	protected void Init(String sCategory)
	{
		values.clear();
		values.put("category", sCategory);
	}

	@Implementation
	protected void Add(String sKey, String sValue)
	{
		values.put(sKey, sValue);
	}

	@Implementation
	protected void Add(String sKey, int iValue)
	{
		values.put(sKey, Integer.toString(iValue));
	}

	@Implementation
	protected void Send()
	{
		Engine.lock();
		try
		{
			EngineServer.statistics.add(new LinkedHashMap<String, String>(values));
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void Release()
	{
		values.clear();
	}
}

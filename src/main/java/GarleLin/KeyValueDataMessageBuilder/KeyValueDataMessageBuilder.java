package GarleLin.KeyValueDataMessageBuilder;

/**
 * Collects key/value pairs of one statistics category and sends them to the engine.
 */
public class KeyValueDataMessageBuilder
{
	private KeyValueDataMessageBuilder()
	{

	}

	public static KeyValueDataMessageBuilder Create(String sCategory)
	{
		KeyValueDataMessageBuilder builder = new KeyValueDataMessageBuilder();
		builder.Init(sCategory);
		return builder;
	}

	private native void Init(String sCategory);

	public native void Add(String sKey, String sValue);

	public native void Add(String sKey, int iValue);

	public native void Send();

	public native void Release();
}

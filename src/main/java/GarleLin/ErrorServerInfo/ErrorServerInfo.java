package GarleLin.ErrorServerInfo;

public class ErrorServerInfo
{
	private static ErrorServerInfo instance = null;

	private ErrorServerInfo()
	{

	}

	public static ErrorServerInfo getInstance()
	{
		if (instance == null)
		{
			instance = new ErrorServerInfo();
		}
		return instance;
	}

	/**
	 * Returns the header text the server sent with the last error, or sDefault when there is none.
	 */
	public native String GetHeader(String sDefault);

	/**
	 * Returns the text the server sent with the last error, or sDefault when there is none.
	 */
	public native String GetMediumText(String sDefault);
}

/*
 * Lazily created single instance: Start launches a native test from sTestData, and Cancel stops it
 * by handle.
 */
package GarleLin.Test;

public class Test
{
	private static Test instance = null;

	private Test()
	{

	}

	public static Test getInstance()
	{
		if (instance == null)
		{
			instance = new Test();
		}
		return instance;
	}

	public native int Start(int[] aTestHandle, String sTestData);

	public native void Cancel(int iTestHandle);
}

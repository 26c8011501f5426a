package GarleLin.Overview;

/**
 * Where the app reports named values, by group and key, for the overview screen.
 */
public class StateRegister
{
	public static final StateRegister instance = new StateRegister();

	private StateRegister()
	{

	}

	public native void Set(String sGroup, String sKey, String sValue);

	public native void Set(String sGroup, String sKey, int iValue);

	public native void Set(String sGroup, String sKey, double dValue);
}

package GarleLin.Overview;

import java.util.Date;

/**
 * The values reported through StateRegister, by group.
 */
public class StateView
{
	public static final StateView instance = new StateView();

	private StateView()
	{

	}

	public static class KeyValue
	{
		public String key;
		public String value;
	}

	public static class Group
	{
		public String name;
		public KeyValue[] keyValues;
	}

	public static class StateChange
	{
		public Date pointOfTime;
		public String groupName;
		public String key;
		public String value;
	}

	public native Group[] GetGroups();

	/**
	 * The latest value changes, newest first, at most maxChanges of them.
	 */
	public native StateChange[] GetStateChanges(int maxChanges);
}

package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.Overview.StateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The latest changes of the values reported through StateRegister, as the engine keeps them, for
 * the state change list.
 */
public class StateChangeLog
{
	public List<StateView.StateChange> loadStateChanges(int maxChanges)
	{
		CLock.getInstance().myLock();
		try
		{
			return new ArrayList<StateView.StateChange>(Arrays.asList(StateView.instance.GetStateChanges(maxChanges)));
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
}

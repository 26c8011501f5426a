package enginestub;

import GarleLin.Overview.StateView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's state view (Robolectric shadow of
 * GarleLin.Overview.StateView): the values set through StateRegister, by group, and their latest
 * changes.
 */
@Implements(StateView.class)
public class ShadowStateView
{
	@Implementation
	protected StateView.Group[] GetGroups()
	{
		Engine.lock();
		try
		{
			List<StateView.Group> groups = new ArrayList<StateView.Group>();
			for (Map.Entry<String, Map<String, String>> entry : Engine.states.entrySet())
			{
				StateView.Group group = new StateView.Group();
				group.name = entry.getKey();
				group.keyValues = new StateView.KeyValue[entry.getValue().size()];
				int i = 0;
				for (Map.Entry<String, String> value : entry.getValue().entrySet())
				{
					StateView.KeyValue keyValue = new StateView.KeyValue();
					keyValue.key = value.getKey();
					keyValue.value = value.getValue();
					group.keyValues[i++] = keyValue;
				}
				groups.add(group);
			}
			return groups.toArray(new StateView.Group[0]);
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** Newest first, at most maxChanges. */
	@Implementation
	protected StateView.StateChange[] GetStateChanges(int maxChanges)
	{
		Engine.lock();
		try
		{
			List<StateView.StateChange> latest = new ArrayList<StateView.StateChange>();
			for (int i = Engine.changes.size() - 1; i >= 0 && latest.size() < maxChanges; i--)
			{
				latest.add(Engine.changes.get(i));
			}
			return latest.toArray(new StateView.StateChange[0]);
		}
		finally
		{
			Engine.unlock();
		}
	}
}

/*
 * The engine asks the app to fill a wake-up identifier holder and return a boolean.
 */
package GarleLin.WakeUp;

public interface IWakeUp
{
	class WakeUpIdentifier
	{
	}

	boolean IWakeUpGetWakeUpId(WakeUpIdentifier outWakeUpId);
}

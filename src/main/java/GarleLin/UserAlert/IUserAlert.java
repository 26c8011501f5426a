/*
 * Callbacks by which the engine shows the user an alert or a status text.
 */
package GarleLin.UserAlert;

public interface IUserAlert
{
	void IUserAlertAlert(String sText);

	void IUserAlertStatus(String sText);
}

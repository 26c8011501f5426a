/*
 * Callbacks by which the engine reports a call's ringing, connection, end and charges, each keyed
 * by the call reference.
 */
package GarleLin.CallControl;

public interface ICallControl
{
	void Ringing(int iCallReference);

	void Connected(int iCallReference);

	void End(int iCallReference, int iEndCause);

	void TotalCharge(int iCallReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs);

	void Charge(int iCallReference, long lSetupCharge, long lTariff, int iTariffInterval);
}

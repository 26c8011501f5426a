/*
 * Callbacks answering a charge information request, keyed by request reference.
 */
package GarleLin.Charge;

public interface ICharge
{
	void IChargeInfoSuccess(int iRequestReference, long lChargeMicroCents, long lScheduledDurationSecs, int iDurationSecs);

	void IChargeInfoFailed(int iRequestReference);
}

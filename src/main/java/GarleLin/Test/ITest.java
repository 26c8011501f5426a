/*
 * Callbacks reporting a test's per-step data and its final result, keyed by test handle.
 */
package GarleLin.Test;

public interface ITest
{
	void ITestResultOk(int iTestHandle);

	void ITestResultFailed(int iTestHandle, boolean bCritical, boolean bHeadset, String sDetailed, String sHinted,
			String sException);

	void ITestTestDataEachStep(int iTestHandle, String sStep, String sResult);
}

package solredor.MobileVoip.account;

import GarleLin.Test.Test;

import android.content.Context;
import android.content.Intent;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.common.Marker;

import java.util.Locale;

/**
 * Runs the diagnostic test and provides its current state and log text;
 * state changes are broadcast.
 *
 */
public class DiagnosticTestRunner implements DiagnosticTestState, Marker
{
	Context context;
	private int testHandle = 0;
	
	TestStateKind state = TestStateKind.idle;
	String resultLog = null;
	TestReport result = null;
	String testData = null;
	
	public DiagnosticTestRunner(Context context) {
		this.context = context;
	}

	/**
	 * The inStep state is broadcast before the run is started, so no step callback of this run can
	 * come before it.
	 */
	public void startTest(String initialLog, String testData)
	{
		resultLog = initialLog;
		result = null;
		this.testData = testData;
		state = TestStateKind.inStep;
		broadcastState();
		// If the application does not take the run as a dynamic test, the common test code is
		// started directly and its handle is kept for cancelTest.
		if (MobileVoipApplication.instance.startDynamicTestRun("Diagnose", this, false) == false)
		{
			// The one-element array serves as an out parameter that receives the new test handle.
			int[] testHandleResult = new int[1];
			Test.getInstance().Start(testHandleResult, this.testData);
			testHandle = testHandleResult[0];
		}
	}
	
	public boolean isRunning()
	{
		return state == TestStateKind.inStep;
	}
	
	/**
	 * Sets idle without broadcasting, so listeners only learn of the cancel when they read the
	 * state.
	 */
	public void cancelTest()
	{
		MobileVoipApplication.instance.flush();
		Test.getInstance().Cancel(testHandle);
		state = TestStateKind.idle;
	}
	/**
     * Call-back for completed test.
     * 
     * @param hTest 
     *            The test handle.
     */
	@Override
	public void ITestResultOk(int hTest) {
		state = TestStateKind.finished_success;
		broadcastState();
	}

    /**
     * Call-back for failed test.
     * 
     * @param hTest 
     *            The test handle.
     * @param isCritical
     *            Tells if the failure is critical.
     * @param isHeadset
     *            Headset microphone test flag.
     * @param detailedCurrMethodNameSent
     *            What exactly was being tested.
     *
     * @param hintedCurrMethodNameSent
     *            User-understandable description of the failure.
     *            
     * @param exceptionDetailed
     *            Exception text of the failure.
     */
	@Override
	public void ITestResultFailed(int hTest, boolean isCritical, boolean isHeadset, String detailedCurrMethodNameSent, String hintedCurrMethodNameSent, String exceptionDetailed) {
		// The report is set only on failure; startTest clears it.
		result = new TestReport(isCritical, isHeadset, detailedCurrMethodNameSent, hintedCurrMethodNameSent, exceptionDetailed);
		state = TestStateKind.finished_failed;
		broadcastState();
	}

    /**
     * Callback informing about current test step.
     * 
     * @param hTest
     *            The test handle.
     * @param step 
     *            Current testing step name.
     * @param result
     *            The current test step result.
     */
	@Override
	public void ITestTestDataEachStep(int hTest, String step, String result) {
		// The first step starts the log if startTest was given a null initial log. Later steps
		// append on new lines, e.g. "A ...ok" then "\nB ...ok".
		if (resultLog == null)
		{
			resultLog = String.format(Locale.US, "%s ...%s", step, result);
		}
		else
		{
			resultLog += String.format(Locale.US, "\n%s ...%s", step, result);
		}
		state = TestStateKind.inStep;
		broadcastState();
	}

	/*
	 * Broadcasts the current test state.
	 */
	private void broadcastState()
	{
		Intent intent = new Intent("solredor.MobileVoip.BroadCastId.TEST_CHANGED");
        intent.putExtra("solredor.MobileVoip.Value.TEST_STATE", state.getCode());
        context.sendBroadcast(intent);
	}

	@Override
	public TestReport getResult() {
		return result;
	}
	
	@Override
	public String getLog() {
		return resultLog;
	}
}

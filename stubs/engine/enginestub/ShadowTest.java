package enginestub;

import GarleLin.Test.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's diagnostic test (Robolectric shadow of GarleLin.Test.Test):
 * it checks the data connection (asked of the app), the connection to the servers and the logon,
 * reporting each step, then the codec the calls would use; it ends with ITestResultOk, or
 * ITestResultFailed at the first failing step, with the report's recipient, subject and text. The report goes to the servers (EngineServer.statistics).
 */
@Implements(Test.class)
public class ShadowTest
{
	static final String REPORT_ADDRESS = "testreport@support.example";

	@Implementation
	protected int Start(int[] aTestHandle, final String sTestData)
	{
		if (!Engine.running)
		{
			return Engine.ERR_WRONG_STATE;
		}
		return Engine.reply(aTestHandle, handle -> {
			boolean data = Engine.connections.IConnectionsIsDataConnectionAvailable();
			boolean connected;
			boolean loggedOn;
			String codec;
			Engine.lock();
			try
			{
				connected = Engine.connected;
				loggedOn = Engine.session != null;
				codec = EngineMedia.codec().getDescription();
			}
			finally
			{
				Engine.unlock();
			}
			String[] steps = {"Internet connection", "Server connection", "Account logged on"};
			boolean[] passed = {data, connected, loggedOn};
			String[] hints = {"Check the phone's internet connection", "The servers cannot be reached", "Log on with your account"};
			StringBuilder log = new StringBuilder();
			for (int i = 0; i < steps.length; i++)
			{
				log.append(steps[i]).append(passed[i] ? " ok\n" : " failed\n");
				Engine.test.ITestTestDataEachStep(handle, steps[i], passed[i] ? "ok" : "failed");
				if (!passed[i])
				{
					report(sTestData, log);
					// without a network or the servers nothing works: that failure is critical. The
					// report goes to the operator's address built into the engine.
					Engine.test.ITestResultFailed(handle, i < 2, false, REPORT_ADDRESS, "TestReport: " + steps[i] + " failed",
							log.append(hints[i]).append('\n').toString());
					return;
				}
			}
			Engine.test.ITestTestDataEachStep(handle, "Audio codec", codec);
			report(sTestData, log.append("Audio codec ").append(codec));
			Engine.test.ITestResultOk(handle);
		});
	}

	@Implementation
	protected void Cancel(int iTestHandle)
	{
		Engine.cancel(iTestHandle);
	}

	private static void report(String testData, StringBuilder log)
	{
		Map<String, String> entry = new LinkedHashMap<String, String>();
		entry.put("category", "Test");
		entry.put("data", testData);
		entry.put("log", log.toString());
		Engine.lock();
		try
		{
			EngineServer.statistics.add(entry);
		}
		finally
		{
			Engine.unlock();
		}
	}
}

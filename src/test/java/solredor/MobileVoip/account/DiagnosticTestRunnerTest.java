package solredor.MobileVoip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.application.MobileVoipApplication;

/** The diagnostic test as the diagnose screen runs it (its steps and outcome are DiagnoseFragmentTest's): cancelling it. */
@RunWith(AppTestRunner.class)
public class DiagnosticTestRunnerTest {
    final AppHost host = new AppHost();

    /**
     * Collects every TEST_CHANGED state in broadcast order; -1 marks a broadcast without a state
     * extra.
     */
    List<Integer> states() {
        List<Integer> out = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (i.getAction().equals("solredor.MobileVoip.BroadCastId.TEST_CHANGED")) out.add(i.getIntExtra("solredor.MobileVoip.Value.TEST_STATE", -1));
        }
        return out;
    }

    @Test
    public void aCancelledTestReportsNothingMoreAndCanBeStartedAgain() throws Exception {
        host.startLoggedOn("demo", "secret", 500);
        DiagnosticTestRunner runner = MobileVoipApplication.instance.testHandler;

        runner.startTest("Start testing", "no proximity sensor"); // as the diagnose screen starts it
        assertTrue(runner.isRunning());
        runner.cancelTest(); // its Cancel button
        host.idle();
        assertFalse(runner.isRunning());
        // The log holds only the start text, so cancelling adds no step lines.
        assertEquals("Start testing", runner.getLog());
        assertEquals(List.of(1), states()); // only the start's inStep
        assertTrue(EngineServer.statistics().isEmpty());

        runner.startTest("Again", "no proximity sensor");
        host.idle();
        // The first run's single 1 is followed by five more step states of 1 and a final 2, seven
        // entries in all.
        assertEquals(List.of(1, 1, 1, 1, 1, 1, 2), states());
        // The new run's log starts with its own text, so nothing of the cancelled run is carried
        // over.
        assertTrue(runner.getLog().startsWith("Again\nInternet connection ...ok"));
    }
}

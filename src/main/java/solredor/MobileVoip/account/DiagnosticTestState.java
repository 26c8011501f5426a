package solredor.MobileVoip.account;

import GarleLin.Test.ITest;

/**
 * The diagnostic test as the diagnose screen sees it: the engine's test callbacks, the log text of
 * the steps and, after a failed run, the report to send.
 */
public interface DiagnosticTestState extends ITest
{
    TestReport getResult();

    String getLog();

    /**
     * The code is sent in the TEST_CHANGED broadcast.
     */
    enum TestStateKind
    {
        idle(0),
        inStep(1),
        finished_success(2),
        finished_failed(3);

        private final int code;

        TestStateKind(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * Unknown codes give idle.
         */
        public static TestStateKind fromValue(int code)
        {
            for (TestStateKind kind : values())
            {
                if (kind.code == code)
                {
                    return kind;
                }
            }
            return idle;
        }
    }

    /**
     * What the engine reports on a failed test: the mail recipient, its subject and the report
     * text, in the order of ITestResultFailed's three texts.
     */
    class TestReport
    {
        public boolean isCritical;
        public boolean isHeadset;
        public String recipient;
        public String subject;
        public String reportText;

        public TestReport(boolean isCritical, boolean isHeadset, String recipient, String subject, String reportText)
        {
            this.isCritical = isCritical;
            this.isHeadset = isHeadset;
            this.recipient = recipient;
            this.subject = subject;
            this.reportText = reportText;
        }
    }
}

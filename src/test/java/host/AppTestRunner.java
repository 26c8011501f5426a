package host;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's runner, plus the host's end of the app's process. On a device each run of the app
 * ends with its process, and with it every thread the app started (calls, audio, timers, links).
 * Robolectric runs every test in one process, so after each test the host shuts the app down
 * through the app's own exit while Android is still there (ProcessEnd), before Robolectric tears
 * Android down.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(ProcessEnd.class.getName())
                    .getMethod("run").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            super.afterTest(method, bootstrappedMethod);
        }
    }
}

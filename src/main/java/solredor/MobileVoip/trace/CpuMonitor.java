/*
 * Lazily created singleton that holds CPU usage samples and reports their average on stop. stop
 * cancels the timer and sums the samples. Under the CLock it then writes the start time, stop
 * time, sample count and average into the CPU section of StateRegister and the trace, and clears
 * the list. recordSample does nothing.
 */
package solredor.MobileVoip.trace;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

public final class CpuMonitor {
	private static CpuMonitor instance;
	public static final CpuMonitor getInstance() {
		if (instance == null)
			instance = new CpuMonitor();
		return instance;
	}
	
	private ArrayList<Float> samples;
	private Timer timer;
	private Date startTime;
	private Listener listener;
	
	private CpuMonitor() {
		samples = new ArrayList<Float>();
		timer = new Timer();
		startTime = null;
		listener = null;
	}
	
	private class Listener {
	}
	
	public final void stop() {
        // A cancelled Timer accepts no further tasks.
        timer.cancel();
		if (samples.size() > 0) {
			float tmpAvg = 0.0f;
			for (float value : samples)
				tmpAvg += value;
			
			CLock.getInstance().myLock();
			TraceScope.begin();
			try {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				StateRegister.instance.Set("CPU", "Start", formatter.format(startTime));
				StateRegister.instance.Set("CPU", "Stop", formatter.format(new Date()));
				StateRegister.instance.Set("CPU", "Values", samples.size());
				// With samples 10, 20 and 30 the sum is 60 and the average is 20.0, logged as
				// {20.0%}.
				StateRegister.instance.Set("CPU", "Average", tmpAvg / samples.size());
				Tracer.getInstance().logFormat("Stop CPUUsage monitoring: Average CPUUsage between %s and %s = {%.1f%%}",
					formatter.format(startTime), formatter.format(new Date()), tmpAvg / samples.size());
				
				samples.clear();
			}
			finally {
				TraceScope.end();
				CLock.getInstance().myUnlock();
			}
		}
	}

	public final void recordSample(int Id) {
	}
}

package shared.MobileVoip;

import android.hardware.SensorEvent;

import solredor.MobileVoip.audio.AudioSettings;

/**
 * Reads a proximity sensor event for the call screen: something near the sensor hides the screen,
 * nothing near shows it. Sensors listed as inverted by AudioSettings report the other way round.
 */
public class ProximityEvaluator
{
    public enum Result
    {
        Show,
        Hide
    }

    public static Result evaluate(SensorEvent sensorEvent)
    {
        boolean near = sensorEvent.values[0] < sensorEvent.sensor.getMaximumRange();

        if (AudioSettings.getInstance().invertProximitySensorValues(sensorEvent.sensor.getName()))
        {
            near = !near;
        }

        return near ? Result.Hide : Result.Show;
    }
}

package solredor.MobileVoip.account;

/**
 * The tones of calls: the ringing of an incoming call, the ringback while the other side rings,
 * and the short busy, error and congestion (hang-up) tones.
 */
public interface ToneController
{
    void startRinging();

    void stopRinging();

    void startTone();

    void stopTone();

    void playErrorTone();

    void playBusyTone();

    void playCongestionTone();
}

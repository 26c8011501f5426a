package solredor.MobileVoip.audio2;

/**
 * Told once when a SpeakerThread has ended.
 */
public interface SpeakerThreadListener {
    void onSpeakerThreadStopped(boolean errorOccured, String error);
}

package solredor.MobileVoip.audio2;

/**
 * Told once when a MicThread has ended.
 */
public interface MicThreadListener {
    void onMicThreadStopped(boolean errorOccured, String error);
}

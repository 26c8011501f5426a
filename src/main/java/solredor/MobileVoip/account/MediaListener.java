package solredor.MobileVoip.account;

/**
 * The engine's media callbacks that drive the phone's microphone and speaker.
 */
public interface MediaListener {
    void IMediaStartMicrophoneAndSpeaker(int microphoneSamplesPerSecond, int streamType, boolean enableEchoReduction);

    void IMediaStopMicrophoneAndSpeaker();

    void IMediaStreamPlayoutQuality(int quality);

    void IMediaAudioMethodSwitched(int iMethod);

    /**
     * Speaker and microphone state of the call; microphoneOn true means the microphone is muted.
     */
    class AudioState {
        public boolean speakerOn = false;
        public boolean microphoneOn = false;
    }
}

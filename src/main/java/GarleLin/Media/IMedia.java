/*
 * Engine callbacks that start and stop the app's audio at given sample rates and report playout
 * changes.
 */
package GarleLin.Media;

public interface IMedia
{
	void IMediaStartMicrophoneAndSpeaker(int iSamplesPerSecond, int iSpeakerSamplesPerSecond, boolean bUseIRC);

	void IMediaStopMicrophoneAndSpeaker();

	void IMediaStreamPlayoutQuality(int iQuality);

	void IMediaAudioMethodSwitched(int iAudioMethod);
}

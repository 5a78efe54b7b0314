// Stand-in for the phone's audio router as seen by an AudioTrack. Robolectric's ShadowAudioTrack
// plays nothing and has no native routing, so AudioTrack.setPreferredDevice would always fail and
// a track could never be sent to a chosen output. Installed as a Robolectric shadow
// (@Config(shadows = [AudioRouteShadow::class])) it keeps everything ShadowAudioTrack does (written
// audio still reaches its data listeners) and accepts the preferred output device, so
// AudioTrack.getPreferredDevice() reports where the track was routed.
package stubs.audio

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class AudioRouteShadow : ShadowAudioTrack() {
    @Implementation
    protected fun native_setOutputDevice(deviceId: Int): Boolean = true
}

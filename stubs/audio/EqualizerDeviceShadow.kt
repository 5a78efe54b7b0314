// Stand-in for the phone's global equalizer, a device effect. Robolectric's ShadowEqualizer knows
// only the band count, so the band range, centre frequencies and levels of an effect that nobody
// has set can't be read. Installed as a Robolectric shadow
// (@Config(shadows = [EqualizerDeviceShadow::class])), each new Equalizer reports the device's five
// bands, a ±1500 mB range and the device's own levels (`deviceLevelsMb`); levels that are set are
// kept by that effect until it is released, as the system effect keeps them.
package stubs.audio

import android.media.audiofx.Equalizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer

@Implements(Equalizer::class)
class EqualizerDeviceShadow : ShadowEqualizer() {
    companion object {
        @JvmStatic
        val deviceLevelsMb = shortArrayOf(300, 0, -200, 0, 300)
        private val centerFrequenciesMilliHz = intArrayOf(60_000, 230_000, 910_000, 3_600_000, 14_000_000)
    }

    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val key = parameter.duplicate().order(ByteOrder.nativeOrder())
        val value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
        when (key.getInt(0)) {
            Equalizer.PARAM_NUM_BANDS -> value.putShort(deviceLevelsMb.size.toShort())
            Equalizer.PARAM_LEVEL_RANGE -> value.putShort(-1500).putShort(1500)
            Equalizer.PARAM_BAND_LEVEL -> value.putShort(deviceLevelsMb[key.getInt(4)])
            Equalizer.PARAM_CENTER_FREQ -> value.putInt(centerFrequenciesMilliHz[key.getInt(4)])
            else -> return super.getDefaultParameter(parameter)
        }
        return Optional.of(ByteBuffer.wrap(value.array(), 0, value.position()).slice())
    }
}

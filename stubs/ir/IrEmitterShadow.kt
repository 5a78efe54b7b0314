// Stand-in for the phone's infrared emitter (ConsumerIrManager), a device Robolectric has no shadow
// for. Install it as a Robolectric shadow (@Config(shadows = [IrEmitterShadow::class])): the app's
// ConsumerIrManager then reports an emitter with the carrier ranges set in `carrierRanges`, refuses
// a carrier outside them as the system does, and records every transmit (carrier and on/off
// timings) in `transmissions` instead of blinking an LED.
package stubs.ir

import android.content.Context
import android.hardware.ConsumerIrManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter

@Implements(ConsumerIrManager::class)
class IrEmitterShadow {

    /** One transmit as the emitter received it. */
    class Transmission(val carrierHz: Int, val pattern: IntArray)

    companion object {
        /** Carrier ranges (Hz) the emitter supports; a typical phone emitter covers 30-60 kHz. */
        @JvmStatic
        var carrierRanges: List<IntRange> = listOf(30_000..60_000)

        @JvmStatic
        val transmissions = mutableListOf<Transmission>()

        @Resetter
        @JvmStatic
        fun reset() {
            carrierRanges = listOf(30_000..60_000)
            transmissions.clear()
        }
    }

    @RealObject
    private lateinit var realManager: ConsumerIrManager

    // No system IR service exists under Robolectric, so the constructor does not look one up.
    @Implementation
    fun __constructor__(context: Context) = Unit

    @Implementation
    fun hasIrEmitter(): Boolean = true

    @Implementation
    fun getCarrierFrequencies(): Array<ConsumerIrManager.CarrierFrequencyRange> =
        carrierRanges.map { realManager.CarrierFrequencyRange(it.first, it.last) }.toTypedArray()

    @Implementation
    fun transmit(carrierFrequency: Int, pattern: IntArray) {
        require(carrierRanges.any { carrierFrequency in it }) { "Unsupported carrier $carrierFrequency Hz" }
        transmissions += Transmission(carrierFrequency, pattern.copyOf())
    }
}

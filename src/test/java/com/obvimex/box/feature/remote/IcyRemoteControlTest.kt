/*
 * Tests the infrared remote: sending a profile's key through a shadowed IR emitter, choosing and
 * importing profiles, falling back when a stored profile id no longer exists, and fitting the
 * carrier frequency to the emitter's ranges. IrEmitterShadow records each transmission, and each
 * test can set its carrier ranges. The Before hook resets it so a test sees only its own
 * transmissions. Two tests compose the config section in a column and click its keys, and the
 * others call IcyRemoteControl directly. The helpers write an IR signals file, pack files into a
 * minimal tar, gzip it, and decode an NEC pattern back to bytes.
 */
package com.obvimex.box.feature.remote

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.remoteAcProfileId
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ir.IrEmitterShadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [IrEmitterShadow::class])
class IcyRemoteControlTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun resetEmitter() {
        IrEmitterShadow.reset()
    }

    @Test
    fun tvPowerKeySendsTheProfilesNecFrame() {
        // With no earlier choice stored, readState gives the built-in TV profile as the active
        // one.
        val profile = IcyRemoteControl.readState(context).activeProfile
        assertEquals("tv_lg_55un7300", profile.id)

        val result = IcyRemoteControl.transmit(context, profile.id, IcyRemoteControl.COMMAND_POWER)

        assertTrue(result.message, result.success)
        // single() fails unless the transmit sent exactly one frame.
        val sent = IrEmitterShadow.transmissions.single()
        assertEquals(38_000, sent.carrierHz)
        // NEC: address 0x04 and command 0x08, each followed by its inverse.
        assertEquals(listOf(0x04, 0xFB, 0x08, 0xF7), decodeNec(sent.pattern))
    }

    @Test
    @Config(qualifiers = "h1200dp")
    fun switchingThePageToAcShowsItsProfileAndKeysSendIt() {
        // The page's two cards stand in a column, as on its tool page.
        composeRule.setContent { Column { IcyRemoteConfigSection() } }

        // Clicking this tab switches the page to the AC device type, and the selected AC profile's
        // name must then be shown.
        composeRule.onNodeWithText("空调").performClick()
        composeRule.onNodeWithText("格力 KFR-70 A1").assertExists()
        composeRule.onNodeWithContentDescription("制热").performClick()

        // The expected pattern comes from the built-in AC profile's heat command, so the click
        // must have sent exactly that profile's frame.
        val heat = IcyRemoteControl.findProfile(context, "ac_gree_kfr70_a1")!!.commands.single { it.id == IcyRemoteControl.COMMAND_HEAT }
        assertArrayEquals(heat.pattern, IrEmitterShadow.transmissions.single().pattern)
    }

    @Test
    @Config(qualifiers = "h1200dp")
    fun padKeysOfAProfileTooFewForThePadAreListedAsKeys() {
        val archive = File(context.cacheDir, "pad.tar.gz")
        // The archive holds one signals file with a single Up key, which the test name treats as
        // too few keys to fill the pad.
        archive.writeBytes(gzip(tar("ir/Box_TV.ir" to signalFile("Up", "NEC", "04 00 00 00", "40 00 00 00"))))
        val profile = IcyRemoteControl.importProfiles(context, IcyRemoteDeviceType.TV, Uri.fromFile(archive)).single()
        IcyRemoteControl.setActiveDeviceType(context, IcyRemoteDeviceType.TV)
        // The device type and the imported profile are chosen before composing, so the section
        // opens on this profile.
        IcyRemoteControl.selectProfile(context, IcyRemoteDeviceType.TV, profile.id)
        composeRule.setContent { Column { IcyRemoteConfigSection() } }

        // The key with this label must still be shown for the imported profile, and clicking it
        // must send the profile's only command.
        composeRule.onNodeWithText("上").performClick()

        assertArrayEquals(profile.commands.single().pattern, IrEmitterShadow.transmissions.single().pattern)
    }

    @Test
    fun unknownStoredProfileFallsBackToTheBuiltInOne() {
        val prefs = SharedPreferencesManager.getInstance(context)
        // This stored id names no known profile. readState must choose the built-in AC profile and
        // write its id back, which the second assertion checks.
        prefs.remoteAcProfileId = "deleted_profile"

        val state = IcyRemoteControl.readState(context)

        assertEquals("ac_gree_kfr70_a1", state.selectedAc.id)
        assertEquals("ac_gree_kfr70_a1", prefs.remoteAcProfileId)
    }

    @Test
    fun carrierOutsideTheEmitterRangeSnapsToTheNearestEdge() {
        // The profile's carrier is 38 000 Hz, as the first test checks. The nearest edge of 30
        // 000..36 000 is 36 000, which is 2 000 Hz away, so the frame is sent at 36 000.
        IrEmitterShadow.carrierRanges = listOf(30_000..36_000)

        val result = IcyRemoteControl.transmit(context, "tv_lg_55un7300", IcyRemoteControl.COMMAND_MUTE)

        assertTrue(result.message, result.success)
        assertEquals(36_000, IrEmitterShadow.transmissions.single().carrierHz)
    }

    @Test
    fun carrierMoreThan5kHzAwayIsRefused() {
        // 38 000 Hz lies 6 000 Hz above this range's top of 32 000, which is more than 5 kHz, so
        // the result fails and nothing is sent.
        IrEmitterShadow.carrierRanges = listOf(30_000..32_000)

        val result = IcyRemoteControl.transmit(context, "tv_lg_55un7300", IcyRemoteControl.COMMAND_MUTE)

        assertFalse(result.success)
        assertTrue(IrEmitterShadow.transmissions.isEmpty())
    }

    @Test
    fun gzippedTarLibraryImportsOneProfilePerFile() {
        val archive = File(context.cacheDir, "codes.tar.gz")
        archive.writeBytes(
            gzip(
                tar(
                    "ir/Samsung_TV.ir" to signalFile("Power", "SAMSUNG32", "07 00 00 00", "02 00 00 00"),
                    "ir/Sony_TV.ir" to signalFile("Vol_up", "SIRC", "01 00 00 00", "12 00 00 00"),
                )
            )
        )

        val imported = IcyRemoteControl.importProfiles(context, IcyRemoteDeviceType.TV, Uri.fromFile(archive))

        // Each model comes from its file name without the ir/ folder and the .ir suffix, in
        // archive order.
        assertEquals(listOf("Samsung_TV", "Sony_TV"), imported.map { it.model })
        // The signal names Power and Vol_up become the command ids power and volume_up.
        assertEquals(listOf("power", "volume_up"), imported.map { it.commands.single().id })
        val tvProfiles = IcyRemoteControl.profiles(context, IcyRemoteDeviceType.TV).map { it.id }
        assertTrue(tvProfiles.containsAll(imported.map { it.id }))
    }

    /**
     * Reads the four NEC bytes from a mark/space pattern. After the 9000/4500 leader each bit is a
     * mark followed by a space, so bit n of byte b has its space at index 2 + (b*8 + n)*2 + 1. A
     * space over 1000 counts as 1, and the bits are added least significant first. For example, a
     * long space at index 7 is byte 0, bit 2, and adds 4.
     */
    private fun decodeNec(pattern: IntArray): List<Int> {
        assertEquals(listOf(9000, 4500), pattern.take(2))
        return (0 until 4).map { byteIndex ->
            (0 until 8).sumOf { bit ->
                val space = pattern[2 + (byteIndex * 8 + bit) * 2 + 1]
                if (space > 1000) 1 shl bit else 0
            }
        }
    }

    /**
     * Builds a parsed-signal file. trimIndent removes the shared indentation, so each key starts
     * at column zero.
     */
    private fun signalFile(name: String, protocol: String, address: String, command: String) = """
        Filetype: IR signals file
        Version: 1
        #
        name: $name
        type: parsed
        protocol: $protocol
        address: $address
        command: $command
    """.trimIndent()

    /**
     * Writes a minimal ustar archive. Each entry is a 512-byte header with the name at offset 0,
     * the size as 11 octal digits at 124, type '0' (regular file) at 156 and the ustar magic at
     * 257. The data follows, padded to a multiple of 512, and two zero blocks close the archive. A
     * 30-byte file gets (512 - 30) % 512 = 482 pad bytes, and a 512-byte file gets none.
     */
    private fun tar(vararg files: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        files.forEach { (name, text) ->
            val data = text.toByteArray(Charsets.UTF_8)
            val header = ByteArray(512)
            name.toByteArray().copyInto(header, 0)
            "%011o".format(data.size).toByteArray().copyInto(header, 124)
            header[156] = '0'.code.toByte()
            "ustar".toByteArray().copyInto(header, 257)
            out.write(header)
            out.write(data)
            out.write(ByteArray((512 - data.size % 512) % 512))
        }
        out.write(ByteArray(1024))
        return out.toByteArray()
    }

    /**
     * use closes the GZIPOutputStream before toByteArray is called, so the gzip trailer is part of
     * the returned bytes.
     */
    private fun gzip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
}

package com.obvimex.box.feature.livephoto

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric has no video codecs, so Transformer cannot make the clip here; these tests give the
// writer a cover frame and a clip and read the result back as a motion photo reader does.
@RunWith(RobolectricTestRunner::class)
class MotionPhotoWriterTest {
    private val clip = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + ByteArray(300) { it.toByte() }

    @Test
    fun xmpLengthPointsAtTheAppendedClip() {
        val app0 = segment(0xE0, "JFIF\u0000".toByteArray() + byteArrayOf(1, 1, 0, 0, 1, 0, 1, 0, 0))
        val cover = jpeg(app0)

        val tagged = MotionPhotoWriter.insertMotionPhotoXmp(cover, clip.size.toLong(), 1_500_000L)
        val file = tagged + clip

        // The XMP segment follows SOI and the JFIF APP0; the rest of the cover is untouched.
        val xmpAt = 2 + app0.size
        assertEquals(0xE1, file[xmpAt + 1].toInt() and 0xFF)
        val xmpLength = ((file[xmpAt + 2].toInt() and 0xFF) shl 8) or (file[xmpAt + 3].toInt() and 0xFF)
        val xmp = String(file, xmpAt + 4, xmpLength - 2, Charsets.UTF_8)
        assertTrue(xmp.startsWith("http://ns.adobe.com/xap/1.0/\u0000"))
        assertTrue(xmp.contains("Camera:MotionPhoto=\"1\""))
        assertTrue(xmp.contains("Camera:MotionPhotoPresentationTimestampUs=\"1500000\""))
        assertArrayEquals(cover.copyOfRange(xmpAt, cover.size), tagged.copyOfRange(xmpAt + 2 + xmpLength, tagged.size))

        val videoLength = Regex("Item:Semantic=\"MotionPhoto\" Item:Length=\"(\\d+)\"").find(xmp)!!.groupValues[1].toInt()
        assertArrayEquals(clip, file.copyOfRange(file.size - videoLength, file.size))
    }

    @Test
    fun xmpGoesAfterAnExifSegment() {
        val exif = segment(0xE1, "Exif\u0000\u0000".toByteArray() + "MM".toByteArray() + ByteArray(20))
        val cover = jpeg(exif)

        val tagged = MotionPhotoWriter.insertMotionPhotoXmp(cover, clip.size.toLong(), 0L)

        assertArrayEquals(cover.copyOfRange(0, 2 + exif.size), tagged.copyOfRange(0, 2 + exif.size))
        assertEquals("http://ns.adobe.com/xap/1.0/", String(tagged, 2 + exif.size + 4, 28, Charsets.ISO_8859_1))
    }

    // SOI, the given leading segment, then a quantisation table, scan header, entropy data and EOI.
    private fun jpeg(leading: ByteArray): ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf(0xFF.toByte(), 0xD8.toByte()))
        write(leading)
        write(segment(0xDB, ByteArray(65) { 1 }))
        write(segment(0xDA, byteArrayOf(1, 1, 0, 0, 63, 0)))
        write(byteArrayOf(0x12, 0x34, 0x56))
        write(byteArrayOf(0xFF.toByte(), 0xD9.toByte()))
    }.toByteArray()

    private fun segment(marker: Int, payload: ByteArray): ByteArray {
        val length = payload.size + 2
        return byteArrayOf(0xFF.toByte(), marker.toByte(), (length shr 8).toByte(), length.toByte()) + payload
    }
}

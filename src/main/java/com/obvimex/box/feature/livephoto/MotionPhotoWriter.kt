package com.obvimex.box.feature.livephoto

import java.io.ByteArrayOutputStream

/**
 * Marks a JPEG as an Android motion photo (Motion Photo format 1.0): an XMP APP1 segment says the
 * file is a motion photo and lists its container items, the JPEG itself as Primary and the MP4 that
 * the caller appends right after the JPEG as MotionPhoto, with the MP4's byte length. Readers find
 * the video at file length minus that length.
 */
object MotionPhotoWriter {
    private const val MARKER_PREFIX = 0xFF
    private const val SOI = 0xD8
    private const val APP0 = 0xE0
    private const val APP1 = 0xE1
    private const val XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\u0000"
    private const val EXIF_HEADER = "Exif\u0000\u0000"

    fun insertMotionPhotoXmp(jpeg: ByteArray, videoLength: Long, presentationTimestampUs: Long): ByteArray {
        require(jpeg.size >= 2 && jpeg.unsigned(0) == MARKER_PREFIX && jpeg.unsigned(1) == SOI) { "封面不是 JPEG" }
        val payload = (XMP_NAMESPACE + buildXmp(videoLength, presentationTimestampUs)).toByteArray(Charsets.UTF_8)
        // The segment length counts its own two bytes but not the marker.
        val segmentLength = payload.size + 2
        require(segmentLength <= 0xFFFF) { "XMP 数据过长" }

        val insertAt = findXmpInsertOffset(jpeg)
        return ByteArrayOutputStream(jpeg.size + segmentLength + 2).apply {
            write(jpeg, 0, insertAt)
            write(MARKER_PREFIX)
            write(APP1)
            write(segmentLength shr 8)
            write(segmentLength and 0xFF)
            write(payload)
            write(jpeg, insertAt, jpeg.size - insertAt)
        }.toByteArray()
    }

    // JFIF wants its APP0 right after SOI and EXIF readers expect their APP1 early, so the XMP goes
    // after any leading APP0 and EXIF APP1 segments.
    private fun findXmpInsertOffset(jpeg: ByteArray): Int {
        var offset = 2
        while (offset + 4 <= jpeg.size && jpeg.unsigned(offset) == MARKER_PREFIX) {
            val marker = jpeg.unsigned(offset + 1)
            val length = (jpeg.unsigned(offset + 2) shl 8) or jpeg.unsigned(offset + 3)
            val isExif = marker == APP1 &&
                String(jpeg, offset + 4, minOf(EXIF_HEADER.length, jpeg.size - offset - 4), Charsets.ISO_8859_1) == EXIF_HEADER
            if (marker != APP0 && !isExif) break
            offset += 2 + length
        }
        return offset.coerceAtMost(jpeg.size)
    }

    private fun buildXmp(videoLength: Long, presentationTimestampUs: Long): String = """
        <?xpacket begin="${'\uFEFF'}" id="W5M0MpCehiHzreSzNTczkc9d"?>
        <x:xmpmeta xmlns:x="adobe:ns:meta/">
          <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
            <rdf:Description rdf:about=""
                xmlns:Camera="http://ns.google.com/photos/1.0/camera/"
                xmlns:Container="http://ns.google.com/photos/1.0/container/"
                xmlns:Item="http://ns.google.com/photos/1.0/container/item/"
                Camera:MotionPhoto="1"
                Camera:MotionPhotoVersion="1"
                Camera:MotionPhotoPresentationTimestampUs="$presentationTimestampUs">
              <Container:Directory>
                <rdf:Seq>
                  <rdf:li rdf:parseType="Resource">
                    <Container:Item Item:Mime="image/jpeg" Item:Semantic="Primary" Item:Length="0" Item:Padding="0"/>
                  </rdf:li>
                  <rdf:li rdf:parseType="Resource">
                    <Container:Item Item:Mime="video/mp4" Item:Semantic="MotionPhoto" Item:Length="$videoLength" Item:Padding="0"/>
                  </rdf:li>
                </rdf:Seq>
              </Container:Directory>
            </rdf:Description>
          </rdf:RDF>
        </x:xmpmeta>
        <?xpacket end="w"?>
    """.trimIndent()

    private fun ByteArray.unsigned(index: Int): Int = this[index].toInt() and 0xFF
}

/*
 * Builds a raw IPv4/UDP DNS query and passes it, through reflection, to the private handlePacket
 * of IcyAdBlockVpnService. Before that, a parent domain of the queried name is blocked. The reply
 * must come back with addresses and ports swapped and a REFUSED DNS header. The repository must
 * log exactly one blocked activity for the name.
 */
package com.obvimex.box.feature.adblock

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IcyAdBlockVpnServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** An IPv4/UDP packet from 10.88.0.2:40000 to 223.5.5.5:53 asking for [host] (type A). */
    private fun dnsQuery(host: String): ByteArray {
        // The question is built in a 256-byte buffer, so the labels, the terminator and type and
        // class must fit in it.
        val question = ByteBuffer.allocate(256)
        host.split('.').forEach { label ->
            question.put(label.length.toByte())
            question.put(label.toByteArray())
        }
        // A zero byte ends the name, followed by QTYPE 1 (A) and QCLASS 1 (IN).
        question.put(0).putShort(1).putShort(1)
        // The 12-byte DNS header: id 0x1234, flags 0x0100 with only recursion-desired set, one
        // question, and zero answer, authority and additional counts.
        val dns = ByteBuffer.allocate(12 + question.position())
            .putShort(0x1234).putShort(0x0100).putShort(1).putShort(0).putShort(0).putShort(0)
            .put(question.array(), 0, question.position())
            .array()
        // A 20-byte IPv4 header plus an 8-byte UDP header. 0x45 is version 4 with a five-word
        // header, followed by the total length, TTL 64, protocol 17 (UDP) and a zero checksum; the
        // UDP checksum is zero too. For the queried name the question is 24 bytes, the DNS message
        // 36, the packet 64 and the UDP length 44.
        return ByteBuffer.allocate(28 + dns.size)
            .put(0x45).put(0).putShort((28 + dns.size).toShort()).putInt(0).put(64).put(17).putShort(0)
            .put(byteArrayOf(10, 88, 0, 2)).put(byteArrayOf(223.toByte(), 5, 5, 5))
            .putShort(40000.toShort()).putShort(53).putShort((8 + dns.size).toShort()).putShort(0)
            .put(dns)
            .array()
    }

    @Test
    fun theVpnRefusesABlockedHostsDnsQuery() {
        // Clears earlier activities so that single() sees only this query's entry.
        IcyAdBlockRepository.clearActivities(context)
        IcyAdBlockRepository.setHostBlocked(context, "doubleclick.net", true)
        val service = Robolectric.buildService(IcyAdBlockVpnService::class.java).create().get()
        val query = dnsQuery("ad.doubleclick.net")

        // The packet loop hands each packet read from the tunnel to handlePacket.
        val handle = IcyAdBlockVpnService::class.java
            .getDeclaredMethod("handlePacket", ByteArray::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
        // The length argument is the whole query size, and the returned array is read as the reply
        // packet.
        val reply = handle.invoke(service, query, query.size) as ByteArray

        val buffer = ByteBuffer.wrap(reply)
        // Back to the asking app: addresses and ports swapped.
        fun address(from: Int) = (from until from + 4).joinToString(".") { (reply[it].toInt() and 0xff).toString() }
        assertEquals("223.5.5.5", address(12))
        assertEquals("10.88.0.2", address(16))
        assertEquals(53, buffer.getShort(20).toInt() and 0xffff)
        assertEquals(40000, buffer.getShort(22).toInt() and 0xffff)
        // Same id, a response (QR) with RCODE 5 REFUSED and no answers.
        assertEquals(0x1234, buffer.getShort(28).toInt() and 0xffff)
        // 0x8185 also sets the recursion-desired and recursion-available bits beside QR and RCODE
        // 5.
        assertEquals(0x8185, buffer.getShort(30).toInt() and 0xffff)
        // Offset 34 is ANCOUNT, six bytes into the DNS header.
        assertEquals(0, buffer.getShort(34).toInt())
        val logged = IcyAdBlockRepository.activities(context).single()
        assertEquals("ad.doubleclick.net", logged.host)
        assertTrue(logged.blocked)
        assertEquals("REFUSED", logged.status)
    }
}

/*
 * Runs a local VPN whose tunnel carries only packets sent to the chosen upstream DNS servers, and
 * answers each IPv4 UDP DNS query read from it. startVpn picks those servers, establishes the
 * interface and starts one worker thread. runPacketLoop hands each packet to handlePacket, which
 * reads the queried name, records it with the foreground app, and then does one of two things: it
 * rewrites the packet in place into a REFUSED reply, or it forwards the query over a protected
 * socket and wraps the answer in a new IPv4/UDP packet. The service callbacks and the worker share
 * running, vpnInterface and worker. stopVpn clears the flag and closes the descriptor so the
 * worker's loop ends.
 */
package com.obvimex.box.feature.adblock

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.obvimex.box.core.common.SharedPreferencesManager
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.use

/**
 * 本地 DNS VPN：只把上游 DNS 地址路由进虚拟网卡，普通 App 流量保持原样。
 * 命中黑名单的 DNS 请求会在隧道内被 REFUSED；允许的请求转到系统原 DNS。
 */
class IcyAdBlockVpnService : VpnService() {

    /**
     * Set only after establish succeeds. runPacketLoop captures it once at start, and stopVpn
     * closes and clears it.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    private var worker: Thread? = null
    @Volatile
    private var upstreamDnsServers: List<String> = FALLBACK_DNS_SERVERS
    /**
     * getAndSet in startVpn lets only the first caller through until stopVpn or a failed establish
     * resets it. The worker checks it before every read.
     */
    private val running = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        // Lets the companion's stop reach this instance and call stopVpn directly.
        activeService = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return when (intent?.action) {
            ACTION_STOP -> {
                stopVpn()
                // stopSelf(startId) stops the service only if no newer start request has arrived
                // since this one.
                stopSelf(startId)
                START_NOT_STICKY
            }
            else -> {
                startVpn()
                // If the system restarts the service it passes a null intent, which lands here and
                // starts the VPN again.
                START_STICKY
            }
        }
    }

    override fun onDestroy() {
        stopVpn()
        // Clears the static reference only if it still points here, so a newer instance stays
        // reachable.
        if (activeService === this) activeService = null
        super.onDestroy()
    }

    override fun onRevoke() {
        stopVpn()
        stopSelf()
        super.onRevoke()
    }

    private fun startVpn() {
        if (running.getAndSet(true)) return
        activeService = this
        // Resolved before building so the routes added below are exactly the addresses the forward
        // step can pick from.
        upstreamDnsServers = resolveUpstreamDnsServers()

        val builder = Builder()
            .setSession("Icy Ad Blocker")
            .addAddress(VPN_ADDRESS, 32)
            .setBlocking(true)

        upstreamDnsServers.forEach { dns ->
            // 上游 DNS 作为 VPN 的 DNS，并只把这些地址以 host route 路由进隧道。
            builder.addDnsServer(dns)
            builder.addRoute(dns, 32)
        }

        // establish returns null when the app is not prepared for VPN use, and any exception is
        // mapped to null as well. Either way the flag and preference are reset and the service
        // stops.
        val descriptor = runCatching { builder.establish() }.getOrNull()
        if (descriptor == null) {
            running.set(false)
            SharedPreferencesManagerCompat.setEnabled(this, false)
            stopSelf()
            return
        }

        vpnInterface = descriptor
        SharedPreferencesManagerCompat.setEnabled(this, true)
        worker = Thread({ runPacketLoop() }, "IcyAdBlockDnsVpn").also { it.start() }
    }

    private fun stopVpn() {
        running.set(false)
        // Closing the descriptor makes the worker's blocking read return -1 or throw, which ends
        // the loop.
        runCatching { vpnInterface?.close() }
        vpnInterface = null
        worker?.interrupt()
        worker = null
        SharedPreferencesManagerCompat.setEnabled(this, false)
    }

    private fun runPacketLoop() {
        val descriptor = vpnInterface ?: return
        val input = FileInputStream(descriptor.fileDescriptor)
        val output = FileOutputStream(descriptor.fileDescriptor)
        // 32767 bytes, enough for any packet the interface hands over in one read.
        val buffer = ByteArray(Short.MAX_VALUE.toInt())

        while (running.get()) {
            val length = runCatching { input.read(buffer) }.getOrDefault(-1)
            // A failed read also gives -1, meaning the descriptor is closed or broken, so the loop exits.
            if (length < 0) break
            if (length == 0) continue
            val response = handlePacket(buffer, length)
            if (response != null) {
                runCatching { output.write(response) }
            }
        }
    }

    private fun handlePacket(packet: ByteArray, length: Int): ByteArray? {
        // 28 = minimum 20-byte IPv4 header + 8-byte UDP header.
        if (length < 28) return null
        val versionIhl = packet[0].toInt()
        // The high nibble of byte 0 is the IP version and the low nibble is the header length in
        // 32-bit words. For example, 0x45 means IPv4 with a 5 × 4 = 20 byte header.
        if ((versionIhl ushr 4) and 0x0f != 4) return null
        val ipHeaderLength = (versionIhl and 0x0f) * 4
        if (length < ipHeaderLength + 8) return null
        // Byte 9 of the IPv4 header is the protocol number.
        if ((packet[9].toInt() and 0xff) != UDP_PROTOCOL) return null

        val sourcePort = readUShort(packet, ipHeaderLength)
        val destinationPort = readUShort(packet, ipHeaderLength + 2)
        if (destinationPort != DNS_PORT) return null
        val udpLength = readUShort(packet, ipHeaderLength + 4)
        val dnsOffset = ipHeaderLength + 8
        // The UDP length field includes its own 8-byte header. For example, udpLength 40 gives a
        // 32-byte DNS message at ipHeaderLength + 8. It must exceed the 12-byte DNS header and fit
        // within the bytes actually read.
        val dnsLength = udpLength - 8
        if (dnsLength <= 12 || dnsOffset + dnsLength > length) return null

        val domain = parseDnsQuestion(packet, dnsOffset, dnsLength) ?: return null
        // Every parsed query is recorded, whether blocked or allowed.
        val app = IcyForegroundAppResolver.resolve(this)
        val blocked = IcyAdBlockRepository.isBlocked(this, domain)
        IcyAdBlockRepository.recordDnsQuery(
            this,
            domain,
            app?.packageName,
            app?.label,
            blocked
        )

        val originalDns = destinationIpv4(packet)
        return if (blocked) {
            buildDnsRefusedResponse(packet, length, ipHeaderLength, sourcePort, dnsOffset, dnsLength)
        } else {
            // The query keeps the server it was addressed to if that server is in the upstream
            // list. Otherwise it goes to the first upstream, or to the first fallback if the list
            // is empty.
            val forwardDns = if (originalDns in upstreamDnsServers) originalDns else upstreamDnsServers.firstOrNull() ?: FALLBACK_DNS_SERVERS.first()
            forwardDnsQuery(
                request = packet,
                requestLength = length,
                ipHeaderLength = ipHeaderLength,
                sourcePort = sourcePort,
                dnsOffset = dnsOffset,
                dnsLength = dnsLength,
                upstreamDns = forwardDns
            )
        }
    }

    /**
     * Runs on the worker thread, so each forwarded query holds up later packets for up to
     * DNS_TIMEOUT_MS. A failure to protect, a send failure or a timeout produces a REFUSED reply
     * instead of an answer.
     */
    private fun forwardDnsQuery(
        request: ByteArray,
        requestLength: Int,
        ipHeaderLength: Int,
        sourcePort: Int,
        dnsOffset: Int,
        dnsLength: Int,
        upstreamDns: String
    ): ByteArray {
        val dnsResponse = runCatching {
            DatagramSocket().use { socket ->
                check(protect(socket))
                socket.soTimeout = DNS_TIMEOUT_MS
                val query = request.copyOfRange(dnsOffset, dnsOffset + dnsLength)
                socket.send(DatagramPacket(query, query.size, InetSocketAddress(upstreamDns, DNS_PORT)))
                val responseBuffer = ByteArray(Short.MAX_VALUE.toInt())
                val responsePacket = DatagramPacket(responseBuffer, responseBuffer.size)
                socket.receive(responsePacket)
                // Trims the buffer to the bytes actually received.
                responseBuffer.copyOf(responsePacket.length)
            }
        }.getOrNull()

        return if (dnsResponse == null) {
            buildDnsRefusedResponse(request, requestLength, ipHeaderLength, sourcePort, dnsOffset, dnsLength)
        } else {
            buildDnsResponsePacket(request, ipHeaderLength, sourcePort, dnsOffset, dnsResponse)
        }
    }

    /**
     * Collects DNS servers from networks that have internet capability and are not VPNs, so this
     * tunnel's own DNS is never chosen. It keeps IPv4 only, drops the VPN address, removes
     * duplicates and keeps at most MAX_DNS_SERVERS. If nothing is left it uses the fallback list.
     */
    private fun resolveUpstreamDnsServers(): List<String> {
        val connectivity = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return FALLBACK_DNS_SERVERS

        return connectivity.allNetworks
            .mapNotNull { network ->
                val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
                val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val hasVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                if (!hasInternet || hasVpn) return@mapNotNull null
                connectivity.getLinkProperties(network)?.dnsServers ?: emptyList()
            }
            .flatten()
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
            .filterNot { it == VPN_ADDRESS }
            .distinct()
            .take(MAX_DNS_SERVERS)
            .ifEmpty { FALLBACK_DNS_SERVERS }
    }

    private fun parseDnsQuestion(packet: ByteArray, dnsOffset: Int, dnsLength: Int): String? {
        val end = dnsOffset + dnsLength
        val labels = mutableListOf<String>()
        var cursor = dnsOffset + 12
        while (cursor < end) {
            val labelLength = packet[cursor].toInt() and 0xff
            cursor++
            if (labelLength == 0) break
            if (labelLength > 63 || cursor + labelLength > end) return null
            labels += String(packet.copyOfRange(cursor, cursor + labelLength), Charsets.UTF_8)
            cursor += labelLength
        }
        return labels.joinToString(".").takeIf { it.isNotBlank() }
    }

    private fun buildDnsRefusedResponse(
        request: ByteArray,
        requestLength: Int,
        ipHeaderLength: Int,
        sourcePort: Int,
        dnsOffset: Int,
        dnsLength: Int
    ): ByteArray {
        // Reuses the request so the question section is echoed back. QDCOUNT in bytes 4–5 is left
        // as sent, and the IP total length stays the request's.
        val response = request.copyOf(requestLength)
        // Swapping source (offset 12) and destination (offset 16) addresses, then the ports,
        // addresses the reply back to the querying client.
        swapIpv4(response, 12, 16)
        writeUShort(response, ipHeaderLength, DNS_PORT)
        writeUShort(response, ipHeaderLength + 2, sourcePort)
        // DNS flags: standard query response, RCODE=REFUSED.
        writeUShort(response, ipHeaderLength + 6, 0)
        // 0x81 sets QR and RD. 0x85 sets RA with RCODE 5.
        response[dnsOffset + 2] = 0x81.toByte()
        response[dnsOffset + 3] = 0x85.toByte()
        // Zeroes ANCOUNT, NSCOUNT and ARCOUNT, since the reply carries no records beyond the
        // echoed question.
        response[dnsOffset + 6] = 0
        response[dnsOffset + 7] = 0
        response[dnsOffset + 8] = 0
        response[dnsOffset + 9] = 0
        response[dnsOffset + 10] = 0
        response[dnsOffset + 11] = 0

        val udpLength = 8 + dnsLength
        writeUShort(response, ipHeaderLength + 4, udpLength)
        // The header checksum is computed over the header with its own field zeroed.
        response[10] = 0
        response[11] = 0
        writeUShort(response, 10, checksum(response, 0, ipHeaderLength))
        writeUdpChecksum(response, ipHeaderLength, udpLength)
        return response
    }

    private fun buildDnsResponsePacket(
        request: ByteArray,
        ipHeaderLength: Int,
        sourcePort: Int,
        dnsOffset: Int,
        dnsResponse: ByteArray
    ): ByteArray {
        // Builds a new buffer because the upstream answer's size differs from the query's. For
        // example, a 20-byte IP header and a 100-byte answer give 128 bytes. The IP and UDP
        // headers are copied from the request and then patched.
        val responseLength = ipHeaderLength + 8 + dnsResponse.size
        val response = ByteArray(responseLength)
        request.copyInto(response, 0, 0, ipHeaderLength + 8)
        dnsResponse.copyInto(response, dnsOffset)
        swapIpv4(response, 12, 16)
        writeUShort(response, 2, responseLength)
        writeUShort(response, ipHeaderLength, DNS_PORT)
        writeUShort(response, ipHeaderLength + 2, sourcePort)
        writeUShort(response, ipHeaderLength + 4, 8 + dnsResponse.size)
        writeUShort(response, ipHeaderLength + 6, 0)
        response[10] = 0
        response[11] = 0
        writeUShort(response, 10, checksum(response, 0, ipHeaderLength))
        writeUdpChecksum(response, ipHeaderLength, 8 + dnsResponse.size)
        return response
    }

    /**
     * The UDP checksum covers a 12-byte pseudo-header (source, destination, zero, protocol, UDP
     * length) followed by the UDP header and payload. The checksum field is zeroed first so it
     * does not count itself. Both addresses must already be swapped before this runs.
     */
    private fun writeUdpChecksum(packet: ByteArray, ipHeaderLength: Int, udpLength: Int) {
        writeUShort(packet, ipHeaderLength + 6, 0)
        val pseudo = ByteBuffer.allocate(12 + udpLength)
        pseudo.put(packet, 12, 4)
        pseudo.put(packet, 16, 4)
        pseudo.put(0)
        pseudo.put(UDP_PROTOCOL.toByte())
        pseudo.putShort(udpLength.toShort())
        pseudo.put(packet, ipHeaderLength, udpLength)
        val checksum = checksum(pseudo.array(), 0, pseudo.position())
        writeUShort(packet, ipHeaderLength + 6, checksum)
    }

    /**
     * Computes the Internet checksum as the one's-complement sum of big-endian 16-bit words. An
     * odd trailing byte is padded as a high byte, and carries are folded back in. For example,
     * 0x12345 folds to 0x2346 and inverts to 0xDCB9.
     */
    private fun checksum(data: ByteArray, offset: Int, length: Int): Int {
        var sum = 0L
        var index = offset
        val end = offset + length
        while (index + 1 < end) {
            sum += readUShort(data, index).toLong()
            index += 2
        }
        if (index < end) sum += (data[index].toInt() and 0xff shl 8).toLong()
        while (sum ushr 16 != 0L) sum = (sum and 0xffff) + (sum ushr 16)
        return sum.inv().toInt() and 0xffff
    }

    private fun swapIpv4(data: ByteArray, left: Int, right: Int) {
        for (i in 0 until 4) {
            val tmp = data[left + i]
            data[left + i] = data[right + i]
            data[right + i] = tmp
        }
    }

    /**
     * Formats bytes 16–19 as dotted decimal. Masking to 0xff keeps negative bytes unsigned, so -1
     * becomes 255.
     */
    private fun destinationIpv4(data: ByteArray): String {
        return listOf(data[16], data[17], data[18], data[19])
            .joinToString(".") { (it.toInt() and 0xff).toString() }
    }

    /**
     * Big-endian (network order), as in IP and UDP headers.
     */
    private fun readUShort(data: ByteArray, offset: Int): Int {
        return ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
    }

    private fun writeUShort(data: ByteArray, offset: Int, value: Int) {
        data[offset] = ((value ushr 8) and 0xff).toByte()
        data[offset + 1] = (value and 0xff).toByte()
    }

    companion object {
        private const val ACTION_STOP = "com.obvimex.box.feature.adblock.STOP"
        private const val VPN_ADDRESS = "10.88.0.2"
        private const val DNS_PORT = 53
        private const val UDP_PROTOCOL = 17
        private const val DNS_TIMEOUT_MS = 2500
        private const val MAX_DNS_SERVERS = 3
        private val FALLBACK_DNS_SERVERS = listOf("223.5.5.5", "119.29.29.29", "1.1.1.1", "8.8.8.8")

        @Volatile
        private var activeService: IcyAdBlockVpnService? = null

        /**
         * VpnService.prepare returns null once the user has consented. Otherwise the returned
         * intent must be launched to ask for consent before start.
         */
        fun prepareIntent(context: Context): Intent? {
            return VpnService.prepare(context)
        }

        fun start(context: Context) {
            context.startService(Intent(context, IcyAdBlockVpnService::class.java))
        }

        /**
         * Stops a running instance directly, then sends ACTION_STOP. If startService throws, the
         * error is ignored and stopService still runs.
         */
        fun stop(context: Context) {
            activeService?.stopVpn()
            val intent = Intent(context, IcyAdBlockVpnService::class.java).setAction(ACTION_STOP)
            runCatching { context.startService(intent) }
            context.stopService(intent)
        }
    }

    /**
     * The single point where the enabled preference is written.
     */
    private object SharedPreferencesManagerCompat {
        fun setEnabled(context: Context, enabled: Boolean) {
            SharedPreferencesManager.getInstance(context).setAdBlockerEnabled(enabled)
        }
    }
}

/*
 * Builds infrared timing arrays in microseconds, made of alternating mark and space durations that
 * start with a mark, for NEC, extended NEC, Samsung32 and SIRC, or parses such an array from text.
 * The NEC-style formats all go through pulseDistance, which emits a header pair, then each byte
 * least significant bit first, then a closing stop mark.
 */
package com.obvimex.box.feature.remote

// 标准红外协议数组生成（单位：微秒）
object IcyIrProtocolPatterns {

    // NEC 原始格式: Address + ~Address + Command + ~Command
    fun nec(address: Int, command: Int): IntArray {
        val a = address and 0xFF
        val na = a.inv() and 0xFF
        val c = command and 0xFF
        val nc = c.inv() and 0xFF
        // For example, address 0x04 gives the inverse 0xFB; four bytes give 2 + 32 × 2 + 1 = 67
        // entries.
        return pulseDistance(9000, 4500, intArrayOf(a, na, c, nc))
    }

    // NEC 扩展格式: AddressLow + AddressHigh + CommandLow + CommandHigh
    fun necExtended(addressLow: Int, addressHigh: Int, commandLow: Int, commandHigh: Int): IntArray {
        // The four bytes are sent as given, with no inverses computed; pulseDistance masks each
        // one to 8 bits.
        return pulseDistance(9000, 4500, intArrayOf(addressLow, addressHigh, commandLow, commandHigh))
    }

    // Samsung32（NEC类编码，地址字节重复两次）
    fun samsung32(address: Int, command: Int): IntArray {
        val a = address and 0xFF
        val ca = a
        val c = command and 0xFF
        val nc = c.inv() and 0xFF
        return pulseDistance(4500, 4500, intArrayOf(a, ca, c, nc))
    }

    // SIRC (Sony): 低7位为Command，其后 bits-7 位为Address；bits 取 12/15/20
    fun sirc(address: Int, command: Int, bits: Int = 12, repeats: Int = 3): IntArray {
        require(bits in setOf(12, 15, 20))
        val cmdMask = 0x7F
        // For example, bits = 12 gives a 5-bit address mask of 0x1F, and the packed value is sent
        // least significant bit first.
        val addrMask = (1 shl (bits - 7)) - 1
        val packed = ((address and addrMask) shl 7) or (command and cmdMask)
        val list = mutableListOf<Int>()
        // At least one frame is emitted even when repeats is zero or negative.
        repeat(repeats.coerceAtLeast(1)) { rep ->
            val start = list.size
            // Header mark/space
            list += 2400
            list += 600
            // data bits
            repeat(bits) { b ->
                val bit = (packed shr b) and 1
                // mark(1 为 1200us，0 为 600us) + space 600us
                list += if (bit == 1) 1200 else 600
                list += 600
            }
            // 帧间等待：补到~45ms
            if (rep < repeats - 1) {
                // Every frame except the last gets padding added to its final space so that frames
                // start about 45 ms apart, with at least 10 ms added. For example, 12 one-bits sum
                // to 3000 + 12 × 1800 = 24600, so 20400 is added.
                val sum = list.subList(start, list.size).sum()
                list[list.lastIndex] += (45000 - sum).coerceAtLeast(10000)
            }
        }
        return list.toIntArray()
    }

    // 原始us数组字符串 -> IntArray
    fun raw(data: String): IntArray {
        // Tokens that do not parse as Int are dropped silently; blank input gives an empty array.
        return data.trim().split(Regex("\\s+"))
            .mapNotNull { it.toIntOrNull() }
            .toIntArray()
    }

    // 脉冲间隔编码：每bit = bitMark + (1=oneSpace / 0=zeroSpace)
    private fun pulseDistance(
        headerMark: Int,
        headerSpace: Int,
        bytes: IntArray,
        bitMark: Int = 560,
        oneSpace: Int = 1690,
        zeroSpace: Int = 560
    ): IntArray {
        val list = mutableListOf<Int>()
        list += headerMark
        list += headerSpace
        bytes.forEach { byte ->
            val v = byte and 0xFF
            for (i in 0 until 8) {
                val bit = (v shr i) and 1
                list += bitMark
                list += if (bit == 1) oneSpace else zeroSpace
            }
        }
        list += bitMark // stop bit
        return list.toIntArray()
    }
}

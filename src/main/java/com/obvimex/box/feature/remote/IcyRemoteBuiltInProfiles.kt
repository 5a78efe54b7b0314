package com.obvimex.box.feature.remote

import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_BACK
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_CHANNEL_DOWN
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_CHANNEL_UP
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_COOL
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_DOWN
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_DRY
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_FAN
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_HEAT
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_HOME
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_INPUT
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_LEFT
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_MENU
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_MODE
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_MUTE
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_OK
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_POWER
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_POWER_OFF
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_RIGHT
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_SWING
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_TEMP_DOWN
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_TEMP_UP
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_UP
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_VOLUME_DOWN
import com.obvimex.box.feature.remote.IcyRemoteControl.COMMAND_VOLUME_UP

/**
 * 内置码组：一台电视（NEC）和一台空调（格力整帧状态码）。id 与偏好的默认值一致，
 * 每种设备至少有一个内置码组，readState 才能取到第一个。
 */
object IcyRemoteBuiltInProfiles {

    private const val CARRIER_HZ = 38_000

    fun getAll(): List<IcyRemoteProfile> = listOf(lgTv(), greeAc())

    // LG 电视：NEC，地址 0x04。
    private fun lgTv() = IcyRemoteProfile(
        id = "tv_lg_55un7300",
        deviceType = IcyRemoteDeviceType.TV,
        brand = "LG",
        model = "55UN7300",
        commands = listOf(
            COMMAND_POWER to ("电源" to 0x08),
            COMMAND_INPUT to ("信号源" to 0x0B),
            COMMAND_MUTE to ("静音" to 0x09),
            COMMAND_UP to ("上" to 0x40),
            COMMAND_DOWN to ("下" to 0x41),
            COMMAND_LEFT to ("左" to 0x07),
            COMMAND_RIGHT to ("右" to 0x06),
            COMMAND_OK to ("确定" to 0x44),
            COMMAND_VOLUME_UP to ("音量+" to 0x02),
            COMMAND_VOLUME_DOWN to ("音量-" to 0x03),
            COMMAND_HOME to ("主页" to 0x7C),
            COMMAND_BACK to ("返回" to 0x28),
            COMMAND_CHANNEL_UP to ("频道+" to 0x00),
            COMMAND_CHANNEL_DOWN to ("频道-" to 0x01),
            COMMAND_MENU to ("设置" to 0x43)
        ).map { (id, labelled) ->
            IcyRemoteCommand(id, labelled.first, CARRIER_HZ, IcyIrProtocolPatterns.nec(0x04, labelled.second))
        }
    )

    // 格力空调：每个按键发一整帧状态（电源、模式、温度、风速、扫风）。
    private fun greeAc() = IcyRemoteProfile(
        id = "ac_gree_kfr70_a1",
        deviceType = IcyRemoteDeviceType.AC,
        brand = "格力",
        model = "KFR-70 A1",
        commands = listOf(
            IcyRemoteCommand(COMMAND_POWER, "开机", CARRIER_HZ, gree(power = true, mode = GREE_COOL, temperature = 26)),
            IcyRemoteCommand(COMMAND_POWER_OFF, "关机", CARRIER_HZ, gree(power = false, mode = GREE_COOL, temperature = 26)),
            IcyRemoteCommand(COMMAND_MODE, "自动", CARRIER_HZ, gree(power = true, mode = GREE_AUTO, temperature = 25)),
            IcyRemoteCommand(COMMAND_TEMP_DOWN, "制冷25°", CARRIER_HZ, gree(power = true, mode = GREE_COOL, temperature = 25)),
            IcyRemoteCommand(COMMAND_FAN, "送风", CARRIER_HZ, gree(power = true, mode = GREE_FAN, temperature = 26, fan = 3)),
            IcyRemoteCommand(COMMAND_TEMP_UP, "制冷27°", CARRIER_HZ, gree(power = true, mode = GREE_COOL, temperature = 27)),
            IcyRemoteCommand(COMMAND_COOL, "制冷26°", CARRIER_HZ, gree(power = true, mode = GREE_COOL, temperature = 26)),
            IcyRemoteCommand(COMMAND_SWING, "扫风", CARRIER_HZ, gree(power = true, mode = GREE_COOL, temperature = 26, swing = true)),
            IcyRemoteCommand(COMMAND_HEAT, "制热26°", CARRIER_HZ, gree(power = true, mode = GREE_HEAT, temperature = 26)),
            IcyRemoteCommand(COMMAND_DRY, "除湿", CARRIER_HZ, gree(power = true, mode = GREE_DRY, temperature = 25))
        )
    )

    private const val GREE_AUTO = 0
    private const val GREE_COOL = 1
    private const val GREE_DRY = 2
    private const val GREE_FAN = 3
    private const val GREE_HEAT = 4

    /**
     * 8 字节状态：头 9000/4500，前 4 字节（低位先发），3 位连接码 010，620 + 20000 间隔，
     * 后 4 字节，结束脉冲。第 8 字节高 4 位是校验。
     */
    private fun gree(power: Boolean, mode: Int, temperature: Int, fan: Int = 0, swing: Boolean = false): IntArray {
        val state = IntArray(8)
        state[0] = mode or (if (power) 0x08 else 0) or (fan shl 4) or (if (swing) 0x40 else 0)
        state[1] = (temperature - 16).coerceIn(0, 14)
        state[2] = 0x20 or (if (power) 0x40 else 0)
        state[3] = 0x50
        state[4] = if (swing) 0x01 else 0x00
        state[5] = 0x20
        // 校验 = (前 4 字节低 4 位 + 第 5-7 字节高 4 位 + 10) 的低 4 位。
        val checksum = (10 + (0..3).sumOf { state[it] and 0x0F } + (4..6).sumOf { state[it] shr 4 }) and 0x0F
        state[7] = checksum shl 4

        val pattern = mutableListOf(9000, 4500)
        fun bits(value: Int, count: Int) {
            for (i in 0 until count) {
                pattern += 620
                pattern += if ((value shr i) and 1 == 1) 1600 else 540
            }
        }
        (0..3).forEach { bits(state[it], 8) }
        bits(0b010, 3)
        pattern += 620
        pattern += 20000
        (4..7).forEach { bits(state[it], 8) }
        pattern += 620
        return pattern.toIntArray()
    }
}

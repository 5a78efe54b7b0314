/*
 * Launches a voice assistant using a chain of fallbacks. It first tries vendor assistant packages,
 * chosen by matching lowercase build strings against brand and OS keywords. It then tries the
 * generic assist intent, and finally the voice command intent. Every attempt goes through
 * launchIfResolvable, which counts an unresolvable or throwing launch as a failure so the next
 * fallback is tried.
 */
package com.obvimex.box.core.device

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

object AssistantLaunchHelper {

    private data class AssistantCandidate(
        val packageName: String? = null,
        val componentName: ComponentName? = null
    )

    /**
     * Returns true as soon as one launch succeeds, and false only after every candidate and both
     * generic intents have failed.
     */
    fun launchPreferredAssistant(context: Context): Boolean {
        val packageManager = context.packageManager

        for (candidate in preferredAssistantCandidates()) {
            val launched = when {
                // When a candidate has both fields set, the explicit component wins and
                // packageName is ignored.
                candidate.componentName != null -> launchIfResolvable(
                    context,
                    Intent(Intent.ACTION_MAIN).apply {
                        component = candidate.componentName
                        addCategory(Intent.CATEGORY_LAUNCHER)
                        // NEW_TASK is required because the caller's context may not be an
                        // Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
                !candidate.packageName.isNullOrBlank() -> {
                    // Null when the package is missing or has no launcher activity;
                    // launchIfResolvable then returns false and the loop moves on.
                    val launchIntent = packageManager.getLaunchIntentForPackage(candidate.packageName)
                        ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    launchIfResolvable(context, launchIntent)
                }
                else -> false
            }
            if (launched) {
                return true
            }
        }

        /**
         * Fallback used when no vendor candidate launched, including the case where the candidate
         * list is empty.
         */
        if (launchIfResolvable(
                context,
                Intent(Intent.ACTION_ASSIST).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            )
        ) {
            return true
        }

        return launchIfResolvable(
            context,
            Intent(Intent.ACTION_VOICE_COMMAND).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        )
    }

    private fun launchIfResolvable(context: Context, intent: Intent?): Boolean {
        if (intent == null) {
            return false
        }
        // Skips starting an intent that has no matching activity, so the normal result is false
        // rather than an exception.
        if (intent.resolveActivity(context.packageManager) == null) {
            return false
        }
        // Any exception thrown by startActivity is turned into false instead of propagating to the
        // caller.
        return runCatching {
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }

    /**
     * Checks run in order and the first match wins. For example, a signature containing both
     * "honor" and "huawei" gets the Honor list. If nothing matches, the result is empty and only
     * the generic intents are tried.
     */
    private fun preferredAssistantCandidates(): List<AssistantCandidate> {
        val signature = buildDeviceSignature()

        if (containsAny(signature, listOf("oppo", "oneplus", "realme", "coloros", "oplus"))) {
            return listOf(
                AssistantCandidate("com.heytap.speechassist"),
                AssistantCandidate("com.coloros.speechassist")
            )
        }
        if (containsAny(signature, listOf("vivo", "iqoo", "originos", "funtouch"))) {
            return listOf(
                AssistantCandidate("com.vivo.agent"),
                AssistantCandidate("com.vivo.assistant")
            )
        }
        if (containsAny(signature, listOf("honor", "magicos"))) {
            return listOf(
                AssistantCandidate("com.hihonor.ai"),
                AssistantCandidate("com.hihonor.vassistant")
            )
        }
        if (containsAny(signature, listOf("nubia", "zte", "myos", "nebulaaios", "nebula os", "nebulaos"))) {
            return listOf(
                AssistantCandidate("cn.nubia.nebula"),
                AssistantCandidate("cn.nubia.voiceassist")
            )
        }
        if (containsAny(signature, listOf("meizu", "flyme"))) {
            return listOf(
                AssistantCandidate("com.meizu.voiceassistant"),
                AssistantCandidate("com.meizu.flyme.voiceassistant")
            )
        }
        if (containsAny(signature, listOf("huawei", "emui", "harmonyos"))) {
            return listOf(AssistantCandidate("com.huawei.vassistant"))
        }

        return emptyList()
    }

    /**
     * Uses plain substring matching, so a keyword also matches inside a longer word anywhere in
     * the signature.
     */
    private fun containsAny(signature: String, values: List<String>): Boolean {
        return values.any { signature.contains(it) }
    }

    /**
     * Lowercasing lets the lowercase keywords match regardless of case. For example, BRAND "HONOR"
     * and DISPLAY "MagicOS 8.0" give "honor … magicos 8.0".
     */
    private fun buildDeviceSignature(): String {
        return listOf(
            Build.BRAND,
            Build.MANUFACTURER,
            Build.DEVICE,
            Build.DISPLAY
        ).filterNotNull()
            .joinToString(" ") { it.lowercase() }
    }
}

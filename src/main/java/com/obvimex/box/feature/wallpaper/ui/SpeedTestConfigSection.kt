/*
 * Runs a speed test from a button and lists saved results, each with a delete action. The three
 * states are seeded from IcySpeedTester when the section first composes. After that they change
 * only through runSpeedTest, which is handed all three, and through refreshSpeedTestHistory after
 * a delete.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.feature.speedtest.IcySpeedTestResult
import com.obvimex.box.feature.speedtest.IcySpeedTester
import kotlinx.coroutines.launch

/**
 * 冰云测速器：测延迟、下行和上行，保留历史，可删除单条结果。
 */
@Composable
internal fun SpeedTestConfigSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember reads the stored values only on first composition, so later changes inside
    // IcySpeedTester show here only once one of these states is assigned again.
    val result = remember { mutableStateOf<IcySpeedTestResult?>(IcySpeedTester.lastResult(context)) }
    // Seeded from the tester, so a test still running when the page is reopened keeps the button
    // disabled.
    val running = remember { mutableStateOf(IcySpeedTester.isRunning) }
    val history = remember { mutableStateOf(IcySpeedTester.history(context)) }

    AppFilledButton(
        if (running.value) "测速中…" else "开始测速",
        {
            // Set before the coroutine starts so the button is disabled in the same recomposition,
            // which keeps a quick second tap from launching another test.
            running.value = true
            scope.launch { runSpeedTest(context, result, running, history) }
        },
        enabled = !running.value,
    )
    // No summary card is shown while there is no stored result.
    result.value?.let { latest ->
        InfoCard(
            title = latest.message,
            content = "下行 ${latest.downloadSpeedText}（${IcySpeedTester.formatMegabytes(latest.downloadedBytes)}）\n" +
                "上行 ${latest.uploadSpeedText}（${IcySpeedTester.formatMegabytes(latest.uploadedBytes)}）\n" +
                "延迟 ${latest.latencyText}",
        )
    }
    if (history.value.isNotEmpty()) {
        Text("历史记录", style = MaterialTheme.typography.titleSmall)
    }
    history.value.forEach { item ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Month-day and 24-hour time with no year, in the device's default time zone.
                Text(DateFormat.format("MM-dd HH:mm", item.testedAtMillis).toString(), style = MaterialTheme.typography.bodyMedium)
                Text(
                    "${item.speedText} · ${item.latencyText}",
                    color = AppSecondaryTextColor,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Deleting goes through the tester and then reloads both states, so the list and
                // the top card drop the removed item together.
                TextButton(onClick = {
                    IcySpeedTester.deleteResult(context, item.id)
                    refreshSpeedTestHistory(context, history, result)
                }) { Text("删除") }
            }
        }
    }
}

/** Reloads the history, and the shown result follows the newest one left. */
internal fun refreshSpeedTestHistory(
    context: Context,
    history: MutableState<List<IcySpeedTestResult>>,
    result: MutableState<IcySpeedTestResult?>,
) {
    // Both are read back from the tester rather than edited in place, so the list matches what the
    // tester holds.
    history.value = IcySpeedTester.history(context)
    result.value = IcySpeedTester.lastResult(context)
}

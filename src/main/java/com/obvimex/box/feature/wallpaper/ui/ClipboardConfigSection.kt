package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.feature.clipboard.ClipboardMemoryItem
import com.obvimex.box.feature.clipboard.ClipboardMemoryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 冰云剪切板：最近记忆的文本，可记忆当前剪切板、复制回系统剪切板、删除单条或清空。
 */
@Composable
internal fun ClipboardConfigSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<ClipboardMemoryItem>>(emptyList()) }
    val statusMessage = remember { mutableStateOf("") }

    // Opening the page also picks up what was copied while the app was in the background.
    LaunchedEffect(Unit) {
        ClipboardRememberCheck(context)(this)
        items.value = ClipboardConfigSectionLatestItems(context)(this)
    }

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        AppFilledButton("记忆当前剪切板", rememberClipboard(scope, context, items, statusMessage))
        AppFilledButton("清空", ClipboardClearAction(scope, context, items, statusMessage), enabled = items.value.isNotEmpty())
    }
    if (statusMessage.value.isNotBlank()) {
        Text(statusMessage.value, color = AppSecondaryTextColor, style = MaterialTheme.typography.bodySmall)
    }
    if (items.value.isEmpty()) {
        InfoCard(title = "剪切板记忆", content = "暂无记录，复制文字后会自动记在这里")
    }
    items.value.forEach { item ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(ClipboardMemoryRepository.preview(item.text), style = MaterialTheme.typography.bodyMedium)
                Text(ClipboardMemoryRepository.timeText(item), color = AppSecondaryTextColor, style = MaterialTheme.typography.bodySmall)
                Row {
                    TextButton(onClick = copyClipboardItem(scope, context, item, items, statusMessage)) { Text("复制") }
                    TextButton(onClick = removeRememberedClipboard(scope, context, item, items, statusMessage)) { Text("删除") }
                }
            }
        }
    }
}

/** Reloads the list after a change and shows what happened. */
internal suspend fun refreshClipboardConfig(
    context: Context,
    items: MutableState<List<ClipboardMemoryItem>>,
    statusMessage: MutableState<String>,
    message: String,
) {
    items.value = withContext(Dispatchers.IO) { ClipboardMemoryRepository.items(context) }
    statusMessage.value = message
}

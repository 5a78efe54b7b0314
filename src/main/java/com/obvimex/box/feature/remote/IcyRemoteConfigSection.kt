/*
 * Renders the remote-control settings as two cards: the first picks the device type and the code
 * profile, shows whether an IR emitter is present, imports a code library file and deletes custom
 * profiles, and the second draws the buttons for the active profile, each press sending one
 * command through IcyRemoteControl. All screen data comes from one IcyRemoteState read from
 * IcyRemoteControl, and changes normally go through refresh, which stores the new state and then
 * re-registers the "REMOTE" control panel. State is read again on every resume. The button helpers
 * show a dedicated button only for ids the profile actually has, and every command without one
 * lands in a three-column text grid.
 */
package com.obvimex.box.feature.remote

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Input
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.core.ui.component.AppFilledButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val RemotePanelColor = Color(0xFFEDEDED)
private val RemoteSecondaryTextColor = Color(0xFF666666)
/**
 * Used both for the status dot when no emitter is present and for the power buttons.
 */
private val RemoteDangerColor = Color(0xFFC62828)

/**
 * The opt-in is required because SingleChoiceSegmentedButtonRow and SegmentedButton are
 * experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IcyRemoteConfigSection() {
    // This context is passed to every IcyRemoteControl call and to the panel registrar.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The state is read once when the composable enters composition and is not read again on
    // recomposition. After that it changes only through refresh, the import failure branch, or the
    // resume observer, which itself calls refresh.
    var state by remember { mutableStateOf(IcyRemoteControl.readState(context)) }
    // The menu is closed by a profile click, by dismissal, and by a device-type switch.
    var profileMenuExpanded by remember { mutableStateOf(false) }

    // Called after each refresh so that the registered feature panel is updated whenever this
    // screen changes the selection.
    fun syncPanel() {
        IcyBoxControlPanelRegistrar.registerOrUpdateFeaturePanel(context, "REMOTE")
    }

    // The default argument reads the persisted state again. Callers that already received a state
    // from selectProfile pass it in to avoid a second read.
    fun refresh(nextState: IcyRemoteState = IcyRemoteControl.readState(context)) {
        state = nextState
        syncPanel()
    }

    // The command is sent for the profile held in the current state, not for one read again. The
    // refresh afterwards reloads the state so that anything transmit persisted, such as the status
    // text, is shown.
    fun sendCommand(commandId: String) {
        IcyRemoteControl.transmit(context, state.activeProfile.id, commandId)
        refresh()
    }

    // The document is read and parsed on Dispatchers.IO. The result is then handled back in the
    // composition's coroutine context, where writing state is allowed. If the composable leaves
    // composition, the scope is cancelled and the import stops.
    fun importCode(uri: Uri) {
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val imported = IcyRemoteControl.importProfiles(context, state.activeDeviceType, uri)
                    // Prefers an imported profile whose model (the imported file's name) contains
                    // both substrings, ignoring case, and otherwise takes the first one. If the import returns an empty
                    // list, first() throws; runCatching turns that into the failure branch below
                    // instead of crashing.
                    val preferred = imported.firstOrNull { profile ->
                        profile.model.contains("01ETLG", ignoreCase = true) &&
                            profile.model.contains("CN", ignoreCase = true)
                    } ?: imported.first()
                    preferred
                }
            }
            // On success, the preferred profile is selected under the active device type, and the
            // state returned by selectProfile is passed to refresh. On failure, the persisted
            // state is read again and only its statusText is replaced, using the exception message
            // or a fallback text. That override is not persisted and syncPanel is not called, so
            // the next refresh replaces the message.
            result.onSuccess { profile ->
                refresh(IcyRemoteControl.selectProfile(context, state.activeDeviceType, profile.id))
            }.onFailure { throwable ->
                val base = IcyRemoteControl.readState(context)
                state = base.copy(
                    statusText = throwable.localizedMessage ?: "码库导入失败",
                )
            }
        }
    }

    // OpenDocument returns null when the picker is cancelled. That case is ignored, and nothing
    // changes.
    val codeLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        uri?.let {
            importCode(it)
        }
    }

    // The observer is keyed on the lifecycle owner and is removed in onDispose, so it never
    // outlives the owner. Because addObserver replays events up to the current state, an observer
    // added while the owner is already resumed gets ON_RESUME immediately, which triggers one
    // refresh on first composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // This list is fetched again from IcyRemoteControl on every recomposition, for whichever
    // device type the state holds. It feeds only the profile dropdown.
    val profiles = IcyRemoteControl.profiles(context, state.activeDeviceType)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = RemotePanelColor),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // itemShape(index, count) rounds only the outer corners of the row. For example, with
            // two entries index 0 gets the left corners and index 1 gets the right ones.
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Switching device type makes it the active type and restores its saved current
                // profile, or its first profile if none matches. first() throws if the type has no
                // profiles. The dropdown is closed first so it never lists profiles of the
                // previous type.
                IcyRemoteDeviceType.entries.forEachIndexed { index, deviceType ->
                    SegmentedButton(
                        selected = state.activeDeviceType == deviceType,
                        onClick = {
                            profileMenuExpanded = false
                            IcyRemoteControl.setActiveDeviceType(context, deviceType)
                            val selectedProfile = IcyRemoteControl.profiles(context, deviceType)
                                .firstOrNull { it.id == IcyRemoteControl.currentProfileId(context, deviceType) }
                                ?: IcyRemoteControl.profiles(context, deviceType).first()
                            refresh(IcyRemoteControl.selectProfile(context, deviceType, selectedProfile.id))
                        },
                        shape = SegmentedButtonDefaults.itemShape(index, IcyRemoteDeviceType.entries.size),
                        label = { Text(deviceType.displayName) },
                    )
                }
            }

            // The Box anchors the DropdownMenu to the header, so the menu opens beneath the
            // profile title.
            Box(modifier = Modifier.fillMaxWidth()) {
                // A tap anywhere on the header row opens the menu, not only a tap on the arrow
                // icon.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { profileMenuExpanded = true },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            text = state.activeProfile.title,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = Color.Black,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Shows the command count plus a custom marker. For example, a custom
                        // profile with 12 commands reads "12 个按键 · 自定义".
                        Text(
                            text = "${state.activeProfile.commands.size} 个按键${if (state.activeProfile.isCustom) " · 自定义" else ""}",
                            style = MaterialTheme.typography.bodySmall,
                            color = RemoteSecondaryTextColor,
                        )
                    }
                    Icon(Icons.Default.KeyboardArrowDown, "选择码组", tint = Color.Black)
                }
                DropdownMenu(
                    expanded = profileMenuExpanded,
                    onDismissRequest = { profileMenuExpanded = false },
                ) {
                    // Each entry compares its id with state.activeProfileId to bold the active
                    // profile and add a check mark to it. Clicking an entry closes the menu first,
                    // then selects that profile under the current device type.
                    profiles.forEach { profile ->
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = profile.title,
                                            color = if (profile.id == state.activeProfileId) Color.Black else Color.Black.copy(alpha = 0.8f),
                                            fontWeight = if (profile.id == state.activeProfileId) FontWeight.Bold else FontWeight.Normal,
                                        )
                                        Text(
                                            text = "${profile.commands.size} 个按键",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = RemoteSecondaryTextColor,
                                        )
                                    }
                                    if (profile.id == state.activeProfileId) {
                                        Icon(Icons.Default.Check, "已选择", tint = Color.Black)
                                    }
                                }
                            },
                            onClick = {
                                profileMenuExpanded = false
                                refresh(
                                    IcyRemoteControl.selectProfile(
                                        context = context,
                                        deviceType = state.activeDeviceType,
                                        profileId = profile.id,
                                    ),
                                )
                            },
                        )
                    }
                }
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 8 dp dot takes the first color when hasIrEmitter is true and
                // RemoteDangerColor otherwise.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(
                            color = if (state.hasIrEmitter) Color(0xFF2E7D32) else RemoteDangerColor,
                            shape = CircleShape,
                        ),
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) gives the status text all the width left over, so the import and
                // delete icons stay at the row's end. Long messages are cut after two lines.
                Text(
                    text = state.statusText,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = RemoteSecondaryTextColor,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The picker offers documents matching any of these MIME types, and the chosen Uri
                // goes to importCode.
                IconButton(
                    onClick = {
                        codeLauncher.launch(
                            arrayOf(
                                "application/x-tar",
                                "application/gzip",
                                "application/octet-stream",
                                "application/x-gzip",
                            ),
                        )
                    },
                ) {
                    Icon(Icons.AutoMirrored.Filled.Input, "导入码库")
                }
                // Deletion is offered only for custom profiles. Afterwards the state is read
                // again, so the screen shows whichever profile IcyRemoteControl now reports as
                // active.
                if (state.activeProfile.isCustom) {
                    IconButton(
                        onClick = {
                            IcyRemoteControl.deleteCustomProfile(context, state.activeProfileId)
                            refresh(IcyRemoteControl.readState(context))
                        },
                    ) {
                        Icon(Icons.Default.Delete, "删除自定义码组", tint = Color.Black)
                    }
                }
            }
        }
    }

    // The layout in the second card depends only on the device type and on the commands the active
    // profile holds.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = RemotePanelColor),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // TV types get the TV layout, and every other type gets the AC layout.
            if (state.activeDeviceType == IcyRemoteDeviceType.TV) {
                // Passing hasIrEmitter as enabled greys out every button while no emitter is
                // present, although the buttons are still drawn.
                TvRemoteControls(
                    profile = state.activeProfile,
                    enabled = state.hasIrEmitter,
                    onCommand = { commandId ->
                        sendCommand(commandId)
                    },
                )
            } else {
                AcRemoteControls(
                    profile = state.activeProfile,
                    enabled = state.hasIrEmitter,
                    onCommand = { commandId ->
                        sendCommand(commandId)
                    },
                )
            }
        }
    }
}

@Composable
private fun TvRemoteControls(
    profile: com.obvimex.box.feature.remote.IcyRemoteProfile,
    enabled: Boolean,
    onCommand: (String) -> Unit,
) {
    // associateBy keeps the last command when two commands share an id, so only that one is
    // reachable through the dedicated buttons.
    val byId = profile.commands.associateBy { it.id }
    RemoteActionRow(
        specs = listOf(
            RemoteButtonSpec("power", Icons.Default.PowerSettingsNew, "电源", danger = true),
            RemoteButtonSpec("input", Icons.AutoMirrored.Filled.Input, "信号源"),
            RemoteButtonSpec("mute", Icons.AutoMirrored.Filled.VolumeOff, "静音"),
        ),
        commandsById = byId,
        enabled = enabled,
        onCommand = onCommand,
    )
    // The direction pad is only shown when most of its keys are present.
    val showPad = listOf("up", "down", "left", "right", "ok").count { byId.containsKey(it) } >= 3
    // For example, a profile with up, down and ok counts 3 and shows the pad, where the missing
    // left and right keys appear as disabled buttons. A profile with only up and down counts 2, so
    // the pad is hidden and those keys move to the text grid.
    if (showPad) {
        DirectionPad(
            commandsById = byId,
            enabled = enabled,
            onCommand = onCommand,
        )
    }
    // Like every RemoteActionRow, this row disappears entirely when the profile has none of its
    // three ids.
    RemoteActionRow(
        specs = listOf(
            RemoteButtonSpec("volume_down", Icons.AutoMirrored.Filled.VolumeDown, "音量-"),
            RemoteButtonSpec("home", Icons.Default.Home, "主页"),
            RemoteButtonSpec("volume_up", Icons.AutoMirrored.Filled.VolumeUp, "音量+"),
        ),
        commandsById = byId,
        enabled = enabled,
        onCommand = onCommand,
    )
    RemoteActionRow(
        specs = listOf(
            RemoteButtonSpec("channel_down", Icons.Default.Remove, "频道-"),
            RemoteButtonSpec("back", Icons.AutoMirrored.Filled.ArrowBack, "返回"),
            RemoteButtonSpec("channel_up", Icons.Default.Add, "频道+"),
        ),
        commandsById = byId,
        enabled = enabled,
        onCommand = onCommand,
    )
    // Commands whose ids are not bound to a dedicated button above are listed here as text
    // buttons. The id set must match the ids used in the rows and pad, or a command appears twice
    // or not at all. When the pad is hidden, its keys are listed here as well.
    TextCommandGrid(
        commands = profile.commands.filterNot { it.id in setOf("power", "input", "mute", "volume_down", "volume_up", "home", "channel_down", "channel_up", "back") || (showPad && it.id in setOf("up", "down", "left", "right", "ok")) },
        enabled = enabled,
        onCommand = onCommand,
    )
}

/**
 * The AC layout has no direction pad. It has three fixed rows, followed by a text grid for
 * everything else.
 */
@Composable
private fun AcRemoteControls(
    profile: com.obvimex.box.feature.remote.IcyRemoteProfile,
    enabled: Boolean,
    onCommand: (String) -> Unit,
) {
    // As in the TV layout, a duplicate id resolves to the last command that has it.
    val byId = profile.commands.associateBy { it.id }
    RemoteActionRow(
        specs = listOf(
            RemoteButtonSpec("power", Icons.Default.PowerSettingsNew, "电源", danger = true),
            RemoteButtonSpec("power_off", Icons.Default.PowerSettingsNew, "关机", danger = true),
            RemoteButtonSpec("mode", Icons.Default.Tune, "模式"),
        ),
        commandsById = byId,
        enabled = enabled,
        onCommand = onCommand,
    )
    RemoteActionRow(
        specs = listOf(
            RemoteButtonSpec("temp_down", Icons.Default.Remove, "温度-"),
            RemoteButtonSpec("fan", Icons.Default.Air, "风速"),
            RemoteButtonSpec("temp_up", Icons.Default.Add, "温度+"),
        ),
        commandsById = byId,
        enabled = enabled,
        onCommand = onCommand,
    )
    RemoteActionRow(
        specs = listOf(
            RemoteButtonSpec("cool", Icons.Default.AcUnit, "制冷"),
            RemoteButtonSpec("swing", Icons.Default.SyncAlt, "扫风"),
            RemoteButtonSpec("heat", Icons.Default.Air, "制热"),
        ),
        commandsById = byId,
        enabled = enabled,
        onCommand = onCommand,
    )
    // The excluded ids are exactly the nine ids used in the three rows above, so each command
    // appears either as a round button or as a text button.
    TextCommandGrid(
        commands = profile.commands.filterNot { it.id in setOf("power", "power_off", "mode", "temp_down", "temp_up", "fan", "cool", "swing", "heat") },
        enabled = enabled,
        onCommand = onCommand,
    )
}

/**
 * Arranges up, left, ok, right and down in a cross without labels. A key missing from the map is
 * still drawn, but disabled, so the cross keeps its shape.
 */
@Composable
private fun DirectionPad(
    commandsById: Map<String, IcyRemoteCommand>,
    enabled: Boolean,
    onCommand: (String) -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RemoteRoundButton(
            spec = RemoteButtonSpec("up", Icons.Default.KeyboardArrowUp, "上"),
            command = commandsById["up"],
            enabled = enabled,
            onCommand = onCommand,
            showLabel = false,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RemoteRoundButton(
                spec = RemoteButtonSpec("left", Icons.AutoMirrored.Filled.KeyboardArrowLeft, "左"),
                command = commandsById["left"],
                enabled = enabled,
                onCommand = onCommand,
                showLabel = false,
            )
            RemoteRoundButton(
                spec = RemoteButtonSpec("ok", Icons.Default.Check, "确定"),
                command = commandsById["ok"],
                enabled = enabled,
                onCommand = onCommand,
                showLabel = false,
            )
            RemoteRoundButton(
                spec = RemoteButtonSpec("right", Icons.AutoMirrored.Filled.KeyboardArrowRight, "右"),
                command = commandsById["right"],
                enabled = enabled,
                onCommand = onCommand,
                showLabel = false,
            )
        }
        RemoteRoundButton(
            spec = RemoteButtonSpec("down", Icons.Default.KeyboardArrowDown, "下"),
            command = commandsById["down"],
            enabled = enabled,
            onCommand = onCommand,
            showLabel = false,
        )
    }
}

/**
 * A row lays out only the specs whose ids the profile contains, spread evenly across the width.
 */
@Composable
private fun RemoteActionRow(
    specs: List<RemoteButtonSpec>,
    commandsById: Map<String, IcyRemoteCommand>,
    enabled: Boolean,
    onCommand: (String) -> Unit,
) {
    // Only buttons backed by a command in the profile are shown.
    val available = specs.filter { commandsById.containsKey(it.id) }
    // Nothing is emitted when no spec matches, so an empty row takes no space in the surrounding
    // spaced column.
    if (available.isEmpty()) return
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // Every spec left here has a command, so these buttons are disabled only when enabled is
        // false.
        available.forEach { spec ->
            RemoteRoundButton(
                spec = spec,
                command = commandsById[spec.id],
                enabled = enabled,
                onCommand = onCommand,
            )
        }
    }
}

/**
 * The fixed 72 dp width keeps the buttons in a row aligned no matter how long their labels are.
 */
@Composable
private fun RemoteRoundButton(
    spec: RemoteButtonSpec,
    command: IcyRemoteCommand?,
    enabled: Boolean,
    onCommand: (String) -> Unit,
    showLabel: Boolean = true,
) {
    Column(
        modifier = Modifier.width(72.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The button is disabled when the emitter is missing or when there is no command, and the
        // let also ignores a click without a command.
        FilledIconButton(
            onClick = {
                command?.let { onCommand(it.id) }
            },
            modifier = Modifier.size(52.dp),
            enabled = enabled && command != null,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = if (spec.danger) RemoteDangerColor else Color.Black,
                contentColor = Color.White,
                disabledContainerColor = Color(0xFFD0D0D0),
                disabledContentColor = Color(0xFF888888),
            ),
        ) {
            // The content description always comes from the spec, even when the visible label
            // comes from the command.
            Icon(spec.icon, spec.label, modifier = Modifier.size(23.dp))
        }
        if (showLabel) {
            // The profile's own label is used when a command exists, and the spec label is shown
            // greyed out when it does not.
            Text(
                text = command?.label ?: spec.label,
                style = MaterialTheme.typography.labelSmall,
                color = if (command == null) Color(0xFF999999) else Color.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun TextCommandGrid(
    commands: List<IcyRemoteCommand>,
    enabled: Boolean,
    onCommand: (String) -> Unit,
) {
    // An empty list emits nothing, not even the leading spacer.
    if (commands.isEmpty()) return
    Spacer(modifier = Modifier.height(2.dp))
    // Commands are laid out three per row. For example, 7 commands make rows of 3, 3 and 1, and
    // the last row gets two spacers.
    commands.chunked(3).forEach { rowCommands ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            rowCommands.forEach { command ->
                AppFilledButton(
                    command.label,
                    { onCommand(command.id) },
                    Modifier.weight(1f),
                    enabled,
                )
            }
            // Pad short rows so buttons keep the same width.
            repeat(3 - rowCommands.size) {
                // Each spacer takes the same weight as a button, so it fills one empty slot.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

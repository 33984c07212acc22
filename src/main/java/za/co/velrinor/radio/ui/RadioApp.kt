/*
 * Builds the Compose screen of a channel programmer from one state object held by RadioViewModel.
 * RadioApp collects that state and passes plain values down into small section composables, and
 * user actions go back up as references to view-model methods. Sections appear step by step: the
 * model picker appears once any USB device is listed, the read/write controls once both a device
 * and a model are selected, and the channel list once channels exist. Each section is wrapped in
 * the shared SectionCard, which draws a clickable header and holds no state of its own. Expand
 * flags and the search text live in remember state in each section.
 */
package za.co.velrinor.radio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hoho.android.usbserial.driver.UsbSerialDriver
import za.co.velrinor.radio.RadioViewModel
import za.co.velrinor.radio.bridge.ChannelMemory
import za.co.velrinor.radio.bridge.RadioModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RadioApp(viewModel: RadioViewModel) {
    // collectAsState turns the view model's state stream into Compose state, so every new emission
    // recomposes this tree with the latest snapshot.
    val state by viewModel.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Channel Programmer") })
        },
    ) { paddingValues ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {

            Spacer(Modifier.height(4.dp))

            // --- Error banner ---
            state.errorMessage?.let { msg ->
                ErrorBanner(message = msg, onDismiss = viewModel::clearError)
            }

            // --- Status / progress ---
            StatusBar(
                statusMessage = state.statusMessage,
                isLoading = state.isLoading,
                progress = state.progress,
            )

            // --- USB cable selector ---
            UsbDeviceSection(
                devices = state.availableDevices,
                selected = state.selectedDevice,
                onSelect = viewModel::selectDevice,
                onRefresh = viewModel::refreshDevices,
            )

            // --- Radio model selector (shown once a cable is detected) ---
            if (state.availableDevices.isNotEmpty()) {
                // This section is gated only on detected devices. The current model selection is
                // still passed in even if no device is selected yet.
                RadioModelSection(
                    models = state.radioModels,
                    selected = state.selectedModel,
                    onSelect = viewModel::selectRadioModel,
                )
            }

            // --- Clone controls ---
            if (state.selectedModel != null && state.selectedDevice != null) {
                // The read/write buttons exist only when both a model and a device are selected,
                // so the view model's read and write actions cannot be triggered from here without
                // them.
                CloneControls(
                    hasChannels = state.channels.isNotEmpty(),
                    isLoading = state.isLoading,
                    onRead = viewModel::readFromRadio,
                    onWrite = viewModel::writeToRadio,
                )
            }

            // --- Channel list ---
            if (state.channels.isNotEmpty()) {
                Text(
                    "Channels (${state.channels.size})",
                    style = MaterialTheme.typography.titleMedium,
                )
                // weight(1f) gives the list whatever height is left below the sections above. The
                // LazyColumn then scrolls inside that space instead of sizing to all its rows.
                ChannelList(
                    channels = state.channels,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Sub-composables
// ---------------------------------------------------------------------------

@Composable
private fun StatusBar(statusMessage: String, isLoading: Boolean, progress: Float) {
    Column {
        // The bar shows only while loading, and progress is read through a lambda as a fraction.
        // The status text below always renders, even when it is empty.
        if (isLoading) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Text(
            text = statusMessage,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ErrorBanner(message: String, onDismiss: () -> Unit) {
    // The banner stays visible until the view model clears errorMessage. Dismiss only calls
    // onDismiss and hides nothing locally.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
        ),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets a long message wrap in the remaining width so the Dismiss button
            // keeps its size.
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onDismiss) { Text("Dismiss") }
        }
    }
}

@Composable
private fun UsbDeviceSection(
    devices: List<UsbSerialDriver>,
    selected: UsbSerialDriver?,
    onSelect: (UsbSerialDriver) -> Unit,
    onRefresh: () -> Unit,
) {
    // Starts expanded so the cable list is visible on first display. remember keeps the flag
    // across recompositions but resets it if the section leaves composition.
    var expanded by remember { mutableStateOf(true) }

    SectionCard(
        title = "1. USB Cable",
        expanded = expanded,
        onToggle = { expanded = !expanded },
        trailingIcon = {
            IconButton(onClick = onRefresh) {
                Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
            }
        },
    ) {
        if (devices.isEmpty()) {
            Text(
                "No USB serial devices detected. Ensure your programming cable is connected.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // Each driver is drawn as its own row. The list is short and not lazy, so all rows
            // compose at once.
            devices.forEach { driver ->
                val isSelected = selected?.device?.deviceId == driver.device.deviceId
                ListItem(
                    headlineContent = { Text(driver.device.productName ?: "Unknown device") },
                    supportingContent = { Text("Vendor: ${driver.device.vendorId.toHex()}  Product: ${driver.device.productId.toHex()}") },
                    leadingContent = { Icon(Icons.Filled.Usb, contentDescription = null) },
                    modifier = Modifier.clickable { onSelect(driver) },
                    colors = if (isSelected) ListItemDefaults.colors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    ) else ListItemDefaults.colors(),
                )
            }
        }
    }
}

@Composable
private fun RadioModelSection(
    models: List<RadioModel>,
    selected: RadioModel?,
    onSelect: (RadioModel) -> Unit,
) {
    // The model picker starts collapsed. The header title still shows the selected model's name.
    var expanded by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }

    // Keyed on both models and query, so filtering reruns only when either changes. A blank or
    // spaces-only query shows every model. Otherwise the match is a case-insensitive substring, so
    // "ab" matches a displayName of "XAB-1".
    val filtered = remember(models, query) {
        if (query.isBlank()) models
        else models.filter { it.displayName.contains(query, ignoreCase = true) }
    }

    SectionCard(
        title = "2. Radio Model" + if (selected != null) " — ${selected.displayName}" else "",
        expanded = expanded,
        onToggle = { expanded = !expanded },
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("Search models (${models.size})") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(Modifier.height(4.dp))
        // The cap of 240dp keeps a long model list from taking the whole screen; it scrolls within
        // that height instead.
        LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
            // LazyColumn keys must be unique, so each vendor|model|variant combination must appear
            // only once in models. The key also keeps row identity stable as the filter changes.
            items(filtered, key = { "${it.vendor}|${it.model}|${it.variant}" }) { model ->
                ListItem(
                    headlineContent = { Text(model.displayName) },
                    leadingContent = {
                        RadioButton(selected = selected == model, onClick = null)
                    },
                    modifier = Modifier.clickable { onSelect(model) },
                    colors = if (selected == model) ListItemDefaults.colors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    ) else ListItemDefaults.colors(),
                )
            }
        }
    }
}

@Composable
private fun CloneControls(
    hasChannels: Boolean,
    isLoading: Boolean,
    onRead: () -> Unit,
    onWrite: () -> Unit,
) {
    // expanded is fixed to true and the toggle does nothing, so this card can never collapse.
    SectionCard(title = "3. Program", expanded = true, onToggle = {}) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Button(
                onClick = onRead,
                enabled = !isLoading,
                modifier = Modifier.weight(1f),
            ) {
                Icon(Icons.Filled.CloudDownload, contentDescription = null,
                    modifier = Modifier.padding(end = 6.dp))
                Text("Read Radio")
            }
            Button(
                onClick = onWrite,
                enabled = !isLoading && hasChannels,
                modifier = Modifier.weight(1f),
            ) {
                Icon(Icons.Filled.CloudUpload, contentDescription = null,
                    modifier = Modifier.padding(end = 6.dp))
                Text("Write Radio")
            }
        }
    }
}

@Composable
private fun ChannelList(channels: List<ChannelMemory>, modifier: Modifier = Modifier) {
    LazyColumn(modifier = modifier) {
        // Channels are keyed by number, so numbers must be unique within the list or LazyColumn
        // will reject the duplicate key.
        items(channels, key = { it.number }) { ch ->
            ChannelRow(ch)
        }
    }
}

@Composable
private fun ChannelRow(ch: ChannelMemory) {
    ListItem(
        headlineContent = {
            Text(
                "${ch.number.toString().padStart(3)}  ${ch.freqMhz} MHz",
                fontFamily = FontFamily.Monospace,
                fontSize = 14.sp,
            )
        },
        supportingContent = {
            val detail = buildString {
                // A non-blank name is padded to eight characters so the mode lines up across rows.
                // A blank name is skipped, so the line then starts with the two spaces before the
                // mode.
                if (ch.name.isNotBlank()) append(ch.name.padEnd(8))
                // Mode is always appended. Tone mode and duplex are added only when non-blank.
                append("  ${ch.mode}")
                if (ch.tmode.isNotBlank()) append("  ${ch.tmode}")
                if (ch.duplex.isNotBlank()) append("  ${ch.duplex}")
            }
            Text(
                detail,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
    )
}

// ---------------------------------------------------------------------------
// Generic collapsible section wrapper
// ---------------------------------------------------------------------------

@Composable
private fun SectionCard(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    trailingIcon: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            // The whole header row is clickable, so a tap anywhere on the title toggles the
            // section through onToggle.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onToggle),
            ) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // Only the USB section supplies a trailing icon; other callers leave it null and
                // nothing is drawn.
                trailingIcon?.invoke()
                Icon(
                    imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                )
            }
            // Collapsed content is removed from composition, not just hidden. State declared
            // inside content, such as the model list's scroll position, is lost on collapse, while
            // state held by the caller, like the search query, survives.
            if (expanded) {
                Spacer(Modifier.height(8.dp))
                content()
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Util
// ---------------------------------------------------------------------------

private fun Int.toHex() = "0x%04X".format(this)

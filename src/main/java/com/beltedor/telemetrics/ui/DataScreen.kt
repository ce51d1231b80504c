/*
 * Renders the app's data-management screen as one scrolling list of sections covering permissions,
 * collection, imports, export and clearing, plus a confirmation dialog for clearing. Each control
 * only reads the passed-in PermissionState, SettingsState and busy flag and forwards user actions
 * to MainViewModel; the screen changes nothing itself except its own dialog flag. File and folder
 * pickers and permission requests go through activity-result launchers that must be registered at
 * composition time and only fire later. WhatsAppSelfDialog is a separate dialog that asks which
 * sender in a pending WhatsApp import is the user before the import is confirmed.
 */
package com.beltedor.telemetrics.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.beltedor.telemetrics.R
import com.beltedor.telemetrics.collect.PermissionState
import com.beltedor.telemetrics.data.ExportFrequency
import com.beltedor.telemetrics.importers.PendingWhatsApp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Stateless apart from the clear-confirmation flag: the shown values come from perms and settings,
 * so after any action the screen only changes when the caller recomposes it with new state. While
 * busy is true, collecting, importing, exporting and clearing are disabled, but choosing a folder,
 * the switches and the frequency chips stay enabled.
 */
@Composable
fun DataScreen(
    vm: MainViewModel,
    perms: PermissionState,
    settings: SettingsState,
    busy: Boolean,
    padding: PaddingValues,
) {
    val context = LocalContext.current

    // The callback ignores the map of results and calls vm.refresh() whether the user granted or
    // denied, so the status labels are re-read from the system after any reply.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { vm.refresh() }

    // The three document launchers all drop a null Uri, which is what OpenDocument returns when
    // the user backs out of the picker, so cancelling never starts an import.
    val waLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.importWhatsApp(it) }
    }
    val deltaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.importDeltaChat(it) }
    }
    val silenceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.importSilence(it) }
    }
    // OpenDocumentTree returns the Uri of a whole folder; it is passed to setExportFolder and
    // later shows up in settings.exportTreeUri.
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { vm.setExportFolder(it) }
    }

    // rememberSaveable keeps the dialog open across configuration changes such as rotation, where
    // plain remember would lose it.
    var confirmClear by rememberSaveable { mutableStateOf(false) }
    // Built once per composition instead of on every recomposition; the SHORT localized style
    // follows the device locale.
    val dateFmt = remember {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
    }

    LazyColumn(
        modifier = Modifier.padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text(stringResource(R.string.data_intro), style = MaterialTheme.typography.bodyMedium) }

        item {
            Section(stringResource(R.string.permissions_title)) {
                Text(stringResource(R.string.permissions_intro), style = MaterialTheme.typography.bodySmall)
                // The first three rows are runtime permissions, so each launches the system
                // request dialog for a single permission.
                PermissionRow(
                    stringResource(R.string.perm_calls),
                    stringResource(R.string.perm_calls_why),
                    perms.callLog,
                    stringResource(R.string.allow),
                ) { permLauncher.launch(arrayOf(Manifest.permission.READ_CALL_LOG)) }
                PermissionRow(
                    stringResource(R.string.perm_sms),
                    stringResource(R.string.perm_sms_why),
                    perms.sms,
                    stringResource(R.string.allow),
                ) { permLauncher.launch(arrayOf(Manifest.permission.READ_SMS)) }
                PermissionRow(
                    stringResource(R.string.perm_contacts),
                    stringResource(R.string.perm_contacts_why),
                    perms.contacts,
                    stringResource(R.string.allow),
                ) { permLauncher.launch(arrayOf(Manifest.permission.READ_CONTACTS)) }
                // Usage access and the notification listener are special accesses the user can
                // only turn on in system settings, so these rows open the matching settings screen
                // instead of launching a permission request.
                PermissionRow(
                    stringResource(R.string.perm_usage),
                    stringResource(R.string.perm_usage_why),
                    perms.usageAccess,
                    stringResource(R.string.open_settings),
                ) { openSettings(context, Settings.ACTION_USAGE_ACCESS_SETTINGS) }
                PermissionRow(
                    stringResource(R.string.perm_notif),
                    stringResource(R.string.perm_notif_why),
                    perms.notificationListener,
                    stringResource(R.string.open_settings),
                ) { openSettings(context, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS) }
                // Passing true adds a package: URI, so the app-details action opens this app's own
                // settings page rather than a generic one.
                TextButton(onClick = { openSettings(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true) }) {
                    Text(stringResource(R.string.open_settings))
                }
            }
        }

        item {
            Section(stringResource(R.string.collect_title)) {
                // A stored value of 0L means no collection has happened yet; any other value is
                // epoch milliseconds, turned into local time in the device's current zone and then
                // formatted.
                val last = if (settings.lastCollectAt == 0L) {
                    stringResource(R.string.never_collected)
                } else {
                    stringResource(
                        R.string.last_collect,
                        dateFmt.format(
                            Instant.ofEpochMilli(settings.lastCollectAt)
                                .atZone(ZoneId.systemDefault())
                        )
                    )
                }
                Text(last)
                Button(onClick = { vm.collectNow() }, enabled = !busy) {
                    Text(stringResource(R.string.collect_now))
                }
                SwitchRow(stringResource(R.string.periodic_collect), settings.periodicCollect, vm::setPeriodicCollect)
                Text(stringResource(R.string.collect_hint), style = MaterialTheme.typography.bodySmall)
            }
        }

        item {
            Section(stringResource(R.string.import_title)) {
                Text(stringResource(R.string.import_whatsapp_help), style = MaterialTheme.typography.bodySmall)
                OutlinedButton(
                    onClick = { waLauncher.launch(arrayOf("text/plain", "application/zip", "application/octet-stream")) },
                    enabled = !busy,
                ) { Text(stringResource(R.string.import_whatsapp)) }

                Text(stringResource(R.string.import_deltachat_help), style = MaterialTheme.typography.bodySmall)
                OutlinedButton(
                    onClick = { deltaLauncher.launch(arrayOf("application/x-tar", "application/octet-stream", "*/*")) },
                    enabled = !busy,
                ) { Text(stringResource(R.string.import_deltachat)) }

                Text(stringResource(R.string.import_silence_help), style = MaterialTheme.typography.bodySmall)
                OutlinedButton(
                    onClick = { silenceLauncher.launch(arrayOf("text/xml", "application/xml", "application/octet-stream", "*/*")) },
                    enabled = !busy,
                ) { Text(stringResource(R.string.import_silence)) }

                Text(stringResource(R.string.import_others_help), style = MaterialTheme.typography.bodySmall)
            }
        }

        item {
            Section(stringResource(R.string.export_title)) {
                Text(stringResource(R.string.export_intro), style = MaterialTheme.typography.bodySmall)
                // When an export folder is set, only its last path segment is shown, falling back
                // to the whole stored string if the Uri has no path, then percent-decoded; for
                // example a stored value ending in /Exports shows Exports.
                val folderLabel = settings.exportTreeUri?.let {
                    val name = Uri.parse(it).lastPathSegment ?: it
                    stringResource(R.string.export_folder, Uri.decode(name))
                } ?: stringResource(R.string.export_no_folder)
                Text(folderLabel)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = { folderLauncher.launch(null) }) {
                        Text(stringResource(R.string.choose_folder))
                    }
                    // Exporting needs both an idle state and a chosen folder; the folder button
                    // itself stays enabled even while busy.
                    Button(
                        onClick = { vm.exportNow() },
                        enabled = !busy && settings.exportTreeUri != null,
                    ) { Text(stringResource(R.string.export_now)) }
                }
                Text(stringResource(R.string.auto_export), style = MaterialTheme.typography.titleSmall)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One chip per frequency, in the order listed here. Without a folder only OFF
                    // is clickable, but the saved frequency is still shown as selected: with no
                    // folder and WEEKLY saved, the WEEKLY chip appears selected yet disabled.
                    listOf(
                        ExportFrequency.OFF to R.string.freq_off,
                        ExportFrequency.DAILY to R.string.freq_daily,
                        ExportFrequency.WEEKLY to R.string.freq_weekly,
                        ExportFrequency.MONTHLY to R.string.freq_monthly,
                    ).forEach { (freq, label) ->
                        FilterChip(
                            selected = settings.exportFrequency == freq,
                            onClick = { vm.setFrequency(freq) },
                            enabled = settings.exportTreeUri != null || freq == ExportFrequency.OFF,
                            label = { Text(stringResource(label)) },
                        )
                    }
                }
                // The pseudonymize switch writes straight through the view model, with the same
                // SwitchRow as periodic collection.
                SwitchRow(stringResource(R.string.pseudonymize), settings.pseudonymize, vm::setPseudonymize)
                Text(stringResource(R.string.pseudonymize_help), style = MaterialTheme.typography.bodySmall)
                // The status line is shown only once a last-export status string exists; a null
                // status hides it.
                settings.lastExportStatus?.let {
                    Text(stringResource(R.string.last_export, it), style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        item {
            Section(stringResource(R.string.clear_title)) {
                Text(stringResource(R.string.clear_help), style = MaterialTheme.typography.bodySmall)
                // This button only opens the confirmation dialog; nothing is cleared until the
                // dialog is confirmed.
                OutlinedButton(onClick = { confirmClear = true }, enabled = !busy) {
                    Text(stringResource(R.string.clear_button))
                }
            }
        }
    }

    // The confirm button resets the flag before calling vm.clearAll(), so the dialog closes at
    // once whatever clearing then does; dismissing or cancelling only resets the flag.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(stringResource(R.string.clear_title)) },
            text = { Text(stringResource(R.string.clear_confirm_text)) },
            confirmButton = {
                TextButton(onClick = { confirmClear = false; vm.clearAll() }) {
                    Text(stringResource(R.string.clear_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * Shows a title, a granted or not-granted label coloured primary or error, and an explanation. The
 * action button appears only while the permission is missing, so a granted row has no button.
 */
@Composable
private fun PermissionRow(
    title: String,
    why: String,
    granted: Boolean,
    action: String,
    onAction: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            Text(
                stringResource(if (granted) R.string.granted else R.string.not_granted),
                color = if (granted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Text(why, style = MaterialTheme.typography.bodySmall)
        if (!granted) {
            OutlinedButton(onClick = onAction) { Text(action) }
        }
    }
}

/**
 * The whole row is one selectable target with the Switch role, so tapping anywhere toggles the
 * value by calling onChange with the opposite of checked.
 */
@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = checked, role = Role.Switch, onClick = { onChange(!checked) })
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        // onCheckedChange is null so the Switch does not handle clicks on its own; the row handles
        // them, which avoids two competing click targets.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Lets the user pick which sender name in the parsed chat is themselves, then returns that name
 * through onConfirm; onCancel fires on dismiss or cancel.
 */
@Composable
fun WhatsAppSelfDialog(
    pending: PendingWhatsApp,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val senders = pending.result.senders
    // senders must not be empty, since first() throws on an empty list; the first sender is
    // selected by default and the choice survives configuration changes.
    var selected by rememberSaveable { mutableStateOf(senders.first()) }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(R.string.whatsapp_who_title)) },
        text = {
            Column {
                // The prompt text is formatted with the chat name and the number of parsed
                // messages.
                Text(
                    stringResource(
                        R.string.whatsapp_who_text,
                        pending.chatName,
                        pending.result.messages.size,
                    )
                )
                // Only the first 30 senders get a radio row, so in a longer list a sender further
                // down cannot be chosen here.
                senders.take(30).forEach { name ->
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = selected == name,
                                role = Role.RadioButton,
                                onClick = { selected = name },
                            )
                    ) {
                        // As in SwitchRow, the RadioButton has no click handler and the selectable
                        // row carries the click and the radio semantics.
                        RadioButton(selected = selected == name, onClick = null)
                        Text(text = name, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(selected) }) { Text(stringResource(R.string.import_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * Starts a settings screen for the given intent action and does nothing more if no activity can
 * handle it.
 */
private fun openSettings(context: Context, action: String, withPackage: Boolean = false) {
    val intent = Intent(action)
    if (withPackage) intent.data = Uri.fromParts("package", context.packageName, null)
    // runCatching swallows the exception startActivity throws when nothing handles the action, so
    // the tap then does nothing at all.
    runCatching { context.startActivity(intent) }
}

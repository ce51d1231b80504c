/*
 * Holds the main screen's state as StateFlows: filters, snapshots of permissions and settings, a
 * busy flag, a status message and a pending WhatsApp import. The report is rebuilt on
 * Dispatchers.Default whenever any of four DAO flows or the filters emit. Storage and import
 * actions run through job, which runs the block on the IO dispatcher, turns exceptions into a
 * status message, and in every case clears busy and refreshes the snapshots afterwards. WhatsApp
 * import takes two steps: importWhatsApp parses into pendingWhatsApp, then confirmWhatsApp saves
 * it or cancelWhatsApp drops it.
 */
package com.beltedor.telemetrics.ui

import android.app.Application
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.beltedor.telemetrics.R
import com.beltedor.telemetrics.collect.Collector
import com.beltedor.telemetrics.collect.Permissions
import com.beltedor.telemetrics.data.ExportFrequency
import com.beltedor.telemetrics.data.Settings
import com.beltedor.telemetrics.data.TelemetricsDatabase
import com.beltedor.telemetrics.export.CsvExporter
import com.beltedor.telemetrics.importers.DeltaChatImporter
import com.beltedor.telemetrics.importers.PendingWhatsApp
import com.beltedor.telemetrics.importers.SilenceImporter
import com.beltedor.telemetrics.importers.WhatsAppImporter
import com.beltedor.telemetrics.work.Scheduler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** MVVM hub: the UI observes [report] and triggers actions; DB reads run off the main thread. */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val dao = TelemetricsDatabase.get(app).dao()
    private val settings = Settings(app)

    val filters = MutableStateFlow(Filters())
    val permissions = MutableStateFlow(Permissions.state(app))
    val busy = MutableStateFlow(false)
    val status = MutableStateFlow<String?>(null)
    val pendingWhatsApp = MutableStateFlow<PendingWhatsApp?>(null)

    /**
     * This is a snapshot, not a live view: setters change Settings and then call refresh to
     * publish the new values.
     */
    val settingsState = MutableStateFlow(readSettings())

    private fun str(id: Int, vararg args: Any) = getApplication<Application>().getString(id, *args)

    private fun readSettings() = SettingsState(
        pseudonymize = settings.pseudonymize,
        periodicCollect = settings.periodicCollect,
        exportTreeUri = settings.exportTreeUri,
        exportFrequency = settings.exportFrequency,
        lastCollectAt = settings.lastCollectAt,
        lastExportStatus = settings.lastExportStatus,
    )

    /**
     * The reply gap is converted from hours to milliseconds, so 6 hours becomes 21,600,000. It is
     * read inside the lambda, so a changed setting is only used at the next emission. The value is
     * null until the first build, and upstream collection continues for 5 s after the last
     * subscriber leaves.
     */
    val report: StateFlow<Report?> =
        combine(dao.callsFlow(), dao.messagesFlow(), dao.dailyFlow(), dao.sessionsFlow(), filters) {
            calls, msgs, daily, sessions, f ->
            ReportBuilder.build(calls, msgs, daily, sessions, f, settings.maxReplyGapHours * 3_600_000L)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun refresh() {
        permissions.value = Permissions.state(getApplication())
        settingsState.value = readSettings()
    }

    /**
     * The transform gets the current filters, and its result replaces them, which makes report
     * rebuild.
     */
    fun updateFilters(f: (Filters) -> Filters) { filters.value = f(filters.value) }

    /**
     * While busy is true, calls are dropped rather than queued. busy is set before launching, so a
     * quick repeated tap is ignored.
     */
    private fun job(block: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            // If the exception has no message, its class's simple name is shown instead.
            try { block() } catch (e: Exception) { status.value = str(R.string.status_error, e.message ?: e.javaClass.simpleName) }
            finally { busy.value = false; refresh() }
        }
    }

    fun collectNow() = job {
        val r = Collector(getApplication()).collectAll()
        // Collector errors are appended after the summary, one per line.
        status.value = str(R.string.status_collected, r.newCalls, r.newMessages, r.sessions) +
            (if (r.errors.isNotEmpty()) "\n" + r.errors.joinToString("\n") else "")
    }

    fun importWhatsApp(uri: Uri) = job {
        // This step only parses; nothing is saved until confirmWhatsApp.
        pendingWhatsApp.value = WhatsAppImporter.read(getApplication(), uri)
    }

    fun confirmWhatsApp(selfName: String) {
        // Does nothing if no import is pending. The pending value is captured before it is
        // cleared, so the save still uses it.
        val p = pendingWhatsApp.value ?: return
        pendingWhatsApp.value = null
        job {
            val n = WhatsAppImporter.save(getApplication(), p, selfName)
            status.value = str(R.string.status_imported, n, p.chatName)
        }
    }

    fun cancelWhatsApp() { pendingWhatsApp.value = null }

    fun importDeltaChat(uri: Uri) = job {
        val n = DeltaChatImporter.import(getApplication(), uri)
        status.value = str(R.string.status_imported, n, "Delta Chat")
    }

    fun importSilence(uri: Uri) = job {
        val r = SilenceImporter.import(getApplication(), uri)
        status.value = str(R.string.status_imported_sms, r.imported, r.duplicates, r.skipped)
    }

    fun setExportFolder(uri: Uri) {
        // A persistable grant keeps read and write access to the tree across restarts, which
        // scheduled exports depend on.
        getApplication<Application>().contentResolver
            .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        settings.exportTreeUri = uri.toString()
        Scheduler.apply(getApplication())
        refresh()
    }

    fun exportNow() {
        // With no folder chosen, this returns without touching busy or status.
        val tree = settings.exportTreeUri ?: return
        job {
            val r = CsvExporter(getApplication()).exportToTree(Uri.parse(tree))
            settings.lastExportAt = System.currentTimeMillis()
            // The stored status is also shown as the current status.
            settings.lastExportStatus = getApplication<Application>().getString(R.string.status_exported, r.files.size, r.rows)
            status.value = settings.lastExportStatus
        }
    }

    /**
     * Frequency and periodic collection re-apply the Scheduler; pseudonymize only refreshes.
     */
    fun setFrequency(f: ExportFrequency) { settings.exportFrequency = f; Scheduler.apply(getApplication()); refresh() }

    fun setPseudonymize(v: Boolean) { settings.pseudonymize = v; refresh() }

    fun setPeriodicCollect(v: Boolean) { settings.periodicCollect = v; Scheduler.apply(getApplication()); refresh() }

    fun clearAll() = job {
        // Tables are cleared in this order. An exception part-way leaves the earlier tables empty
        // and reports an error status.
        dao.clearCalls(); dao.clearMessages(); dao.clearDaily(); dao.clearSessions()
        status.value = str(R.string.status_cleared)
    }

    /**
     * Returns the last snapshot; refresh updates it.
     */
    fun permissionState() = permissions.value
}

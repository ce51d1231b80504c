/*
 * Turns the stored settings into WorkManager jobs. apply reads Settings once. It then either
 * enqueues or cancels the daily collection job and the periodic export job, each under a fixed
 * unique name. The two workers run later in the background: one fills the database through
 * Collector, the other writes CSV files into the chosen document tree and records its outcome back
 * into Settings. Because the settings are read only inside apply, a changed switch, folder or
 * frequency takes effect at the next apply call.
 */
package com.beltedor.telemetrics.work

import android.content.Context
import android.net.Uri
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.beltedor.telemetrics.R
import com.beltedor.telemetrics.collect.Collector
import com.beltedor.telemetrics.data.ExportFrequency
import com.beltedor.telemetrics.data.Settings
import com.beltedor.telemetrics.export.CsvExporter
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit

/** Planifie ou annule, d'après Settings, la collecte périodique et l'export automatique. */
object Scheduler {
    const val COLLECT_WORK = "periodic_collect"
    const val EXPORT_WORK = "periodic_export"

    fun apply(context: Context) {
        val settings = Settings(context)
        val work = WorkManager.getInstance(context)
        if (settings.periodicCollect) {
            // With UPDATE, an already enqueued job under the same name is updated rather than
            // duplicated, so repeated apply calls leave one job per name.
            work.enqueueUniquePeriodicWork(
                COLLECT_WORK, ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequest.Builder(CollectWorker::class.java, 1, TimeUnit.DAYS).build(),
            )
        } else work.cancelUniqueWork(COLLECT_WORK)

        val frequency = settings.exportFrequency
        // Export is scheduled only when a folder is chosen and the frequency is not OFF.
        // frequency.days becomes the repeat interval; the weekly choice gives 7 days, as the
        // export test checks.
        if (settings.exportTreeUri != null && frequency != ExportFrequency.OFF) {
            work.enqueueUniquePeriodicWork(
                EXPORT_WORK, ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequest.Builder(ExportWorker::class.java, frequency.days, TimeUnit.DAYS).build(),
            )
        } else work.cancelUniqueWork(EXPORT_WORK)
    }
}

class CollectWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // doWork runs on WorkManager's background executor, so blocking on the suspend collectAll
        // is how this synchronous Worker waits for it. Its report is discarded, and the job
        // returns success either way.
        runBlocking { Collector(applicationContext).collectAll() }
        return Result.success()
    }
}

/** Fait ce que fait « Exporter maintenant » dans le dossier choisi, et en garde le statut. */
class ExportWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val settings = Settings(applicationContext)
        // Without a chosen folder the job ends as success, so WorkManager does not schedule a
        // retry.
        val tree = settings.exportTreeUri ?: return Result.success()
        val r = runBlocking { CsvExporter(applicationContext).exportToTree(Uri.parse(tree)) }
        settings.lastExportAt = System.currentTimeMillis()
        // The status text is built from the exporter's file and row counts; for example, 6 files
        // and 6 rows give the text the export test reads back from lastExportStatus.
        settings.lastExportStatus = applicationContext.getString(R.string.status_exported, r.files.size, r.rows)
        return Result.success()
    }
}

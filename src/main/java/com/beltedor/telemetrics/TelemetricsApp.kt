/*
 * Schedules background work at process start and gives WorkManager a default configuration for
 * on-demand initialization.
 */
package com.beltedor.telemetrics

import android.app.Application
import androidx.work.Configuration
import com.beltedor.telemetrics.work.Scheduler

open class TelemetricsApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        Scheduler.apply(this)
    }

    // WorkManager initializes on demand from this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}

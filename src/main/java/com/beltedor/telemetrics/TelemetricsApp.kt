package com.beltedor.telemetrics

import android.app.Application
import com.beltedor.telemetrics.work.Scheduler

class TelemetricsApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process start, before any activity is created.
        Scheduler.apply(this)
    }
}

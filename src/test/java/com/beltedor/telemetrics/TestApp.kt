package com.beltedor.telemetrics

import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/** The real application, with WorkManager bound to each test's own context and run synchronously. */
class TestApp : TelemetricsApp() {
    override fun onCreate() {
        forgetEarlierApplications()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build(),
        )
        super.onCreate()
    }
}

/**
 * AndroidViewModelFactory keeps the first Application of the process; each test has its own, so
 * view models would otherwise read an earlier test's settings.
 */
fun forgetEarlierApplications() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

package com.beltedor.telemetrics

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.beltedor.telemetrics.ui.MainViewModel

class MainActivity : ComponentActivity() {

    /**
     * Survives configuration changes, unlike a plain field.
     */
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { TelemetricsTheme { App(vm) } }
    }

    /**
     * Also runs right after onCreate, so the first screen is refreshed here too.
     */
    override fun onResume() {
        super.onResume()
        // On revient à l'avant-plan : on rafraîchit.
        vm.refresh()
    }
}

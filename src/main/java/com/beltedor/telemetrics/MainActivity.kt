/*
 * Hosts the app's only Compose screen: the activity creates the view model, wraps App in
 * TelemetricsTheme, and asks the view model to refresh whenever it resumes. App collects the view
 * model's flows with lifecycle awareness and routes them to one of five tab screens picked by a
 * saved tab index. Status messages travel in a loop: the view model sets status, App shows it in a
 * snackbar, then writes null back. A non-null pending WhatsApp value overlays a dialog whose
 * callbacks return to the view model.
 */
package com.beltedor.telemetrics

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.beltedor.telemetrics.ui.MainViewModel
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltedor.telemetrics.ui.AboutScreen
import com.beltedor.telemetrics.ui.AppsScreen
import com.beltedor.telemetrics.ui.DataScreen
import com.beltedor.telemetrics.ui.MessagesScreen
import com.beltedor.telemetrics.ui.ReportScreen
import com.beltedor.telemetrics.ui.WhatsAppSelfDialog

class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes the instance to this activity, so it survives configuration changes such
     * as rotation.
     */
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content can draw behind the system bars, and the Scaffold padding handed to each screen
        // keeps it clear of them.
        enableEdgeToEdge()
        setContent { TelemetricsTheme { App(vm) } }
    }

    override fun onResume() {
        // onResume also runs right after the first onCreate, so refresh happens at launch as well
        // as on every return.
        super.onResume()
        // On revient à l'avant-plan : on rafraîchit.
        vm.refresh()
    }
}

@Composable
fun TelemetricsTheme(
  content: @Composable () -> Unit
) {
  val dark = isSystemInDarkTheme()
  val context = LocalContext.current
  // Dynamic colour schemes are available from Android 12 on.
  val scheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
  } else {
    // Below Android 12 the stock Material 3 palettes are used, still following the system dark
    // mode.
    if (dark) darkColorScheme() else lightColorScheme()
  }
  MaterialTheme(colorScheme = scheme, content = content)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun App(vm: MainViewModel) {
  // Survives rotation and process recreation; the value indexes the tabs list, so it must stay
  // within 0..4.
  var tab by rememberSaveable { mutableIntStateOf(0) }
  val report by vm.report.collectAsStateWithLifecycle()
  val filters by vm.filters.collectAsStateWithLifecycle()
  val perms by vm.permissions.collectAsStateWithLifecycle()
  val settings by vm.settingsState.collectAsStateWithLifecycle()
  val busy by vm.busy.collectAsStateWithLifecycle()
  val status by vm.status.collectAsStateWithLifecycle()
  val pending by vm.pendingWhatsApp.collectAsStateWithLifecycle()

  val snackbar = remember { SnackbarHostState() }
  // Show each status message once, then clear it.
  LaunchedEffect(status) {
    val s = status
    if (s != null) {
      // showSnackbar suspends until the snackbar is dismissed or times out; if status changes
      // meanwhile, the key changes and this run is cancelled before clearing.
      snackbar.showSnackbar(s)
      vm.status.value = null
    }
  }

  // Each triple holds label resource, icon and tab index, with the index equal to the list
  // position so tabs[tab] can fetch the title.
  val tabs = listOf(
    Triple(R.string.tab_report, Icons.Filled.Home, 0),
    Triple(R.string.tab_messages, Icons.Filled.Email, 1),
    Triple(R.string.tab_apps, Icons.AutoMirrored.Filled.List, 2),
    Triple(R.string.tab_data, Icons.Filled.Settings, 3),
    Triple(R.string.tab_about, Icons.Filled.Info, 4)
  )

  Scaffold(
    modifier = Modifier.fillMaxSize(),
    topBar = {
      Box(contentAlignment = Alignment.TopStart) {
        TopAppBar(
          title = { Text(stringResource(tabs[tab].first)) }
        )
        // Sharing the Box with the app bar makes the indicator overlay its top edge instead of
        // pushing content down.
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
      }
    },
    bottomBar = {
      NavigationBar {
        tabs.forEach { (label, icon, index) ->
          NavigationBarItem(
            selected = tab == index,
            onClick = { tab = index },
            icon = { Icon(icon, contentDescription = null) },
            label = { Text(stringResource(label)) }
          )
        }
      }
    },
    snackbarHost = { SnackbarHost(hostState = snackbar) }
  ) { padding ->
    when (tab) {
      // The first three tabs share one report and one filter state, and each can change the
      // filters through the view model.
      0 -> ReportScreen(report, filters, vm::updateFilters, padding)
      1 -> MessagesScreen(report, filters, vm::updateFilters, padding)
      2 -> AppsScreen(report, filters, vm::updateFilters, padding)
      3 -> DataScreen(vm, perms, settings, busy, padding)
      else -> AboutScreen(padding)
    }
  }

  // Composed after the Scaffold so it sits on top; it stays shown until pending goes back to null.
  pending?.let { app ->
    WhatsAppSelfDialog(
      app,
      vm::confirmWhatsApp,
      vm::cancelWhatsApp
    )
  }
}

package com.beltedor.telemetrics

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beltedor.telemetrics.stubs.StandIns
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: the manifest's own TelemetricsApp, MainActivity launched, each tab opened in turn;
 * a PNG of each lands in target/screens/ (the README's start command, with the stand-ins of stubs/).
 */
@RunWith(AndroidJUnit4::class)
@Config(application = TelemetricsApp::class, qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @get:Rule(order = 0) val fresh = object : ExternalResource() { override fun before() = forgetEarlierApplications() }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun opensTheFiveTabs() {
        emptyDatabase()
        StandIns.register()
        val tabs = listOf(
            "Rapport" to "Aucune donnée",
            "Messages" to "Messages dans le temps",
            "Applications" to "Classement des applications",
            "Données" to "Ici, vous gérez",
            "À propos" to "Code open source",
        )
        tabs.forEachIndexed { i, (tab, text) ->
        compose.click(tab)
            compose.waitForText(text)
            screenshot(compose.activity.window.decorView, File("target/screens/${i + 1}-$tab.png"))
        }
    }
}

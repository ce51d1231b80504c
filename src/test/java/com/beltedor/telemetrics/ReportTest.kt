/*
 * Launches MainActivity under Robolectric on a tall screen and checks what the Report, Messages
 * and Apps tabs show for rows inserted into the emptied database. Each test first seeds the tables
 * through the DAO, then waits for the rendered French text, clicks tabs and filters, and asserts
 * on strings whose numbers are worked from the seeded rows.
 */
package com.beltedor.telemetrics

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beltedor.telemetrics.data.AppSessionEntity
import com.beltedor.telemetrics.data.AppUsageDailyEntity
import com.beltedor.telemetrics.data.CallEntity
import com.beltedor.telemetrics.data.MessageEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneId

/** The Report, Messages and Apps tabs over stored data, and their filters. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class ReportTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Unlike the rule tests, these dates follow the machine's zone and current day, so times are
     * built relative to today.
     */
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)
    private fun at(daysAgo: Long, hour: Int = 12) = today.minusDays(daysAgo).atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()
    /**
     * Each message gets the given id, "app:contact" as its thread, words and 10 chars.
     */
    private fun msg(id: String, app: String, contact: String, time: Long, out: Boolean, words: Int = 2) =
        MessageEntity(0, app, id, "test", "$app:$contact", contact, contact, time, out, words, 10)

    @Before fun setUp() = emptyDatabase()

    /**
     * Picks among the matching buttons by position, so an index refers to the buttons still shown
     * at that moment.
     */
    private fun showValues(index: Int) {
        compose.onAllNodes(hasText("Afficher les valeurs") and hasClickAction())[index].performClick()
        compose.waitForIdle()
    }

    @Test fun reportTabShowsCallsMessagesAndScreenTimeInTheirUnits() {
        db {
            // Two calls today of 60 s and 300 s and one of 600 s a hundred days ago give 16 min in
            // all: 11 min in and 5 min out, the old call included under the default range.
            insertCalls(listOf(CallEntity(0, 1, at(0, 9), 60, "incoming", "+33611111111", null),
                CallEntity(0, 2, at(0, 10), 300, "outgoing", "+33611111111", null),
                CallEntity(0, 3, at(100), 600, "incoming", "+33622222222", null)))
            insertMessages(listOf(msg("1", "sms", "a", at(0), false), msg("2", "sms", "a", at(0), true), msg("3", "sms", "b", at(0), false)))
            // 7200 s of screen time reads as "2 h 00 min".
            upsertDaily(listOf(AppUsageDailyEntity("org.example.maps", today.toString(), 7200, 3, "usage_events", "Cartes")))
        }
        compose.waitForText("3 appels · total 16 min · entrants 11 min · sortants 5 min")
        compose.onNodeWithText("2 reçus · 1 envoyés").assertExists()
        compose.onNodeWithText("Total : 2 h 00 min").assertExists()
        assertEquals(0, compose.onAllNodesWithText("Aucune donnée").fetchSemanticsNodes().size)
        showValues(0)
        // Today's value for calls adds incoming 1 min and outgoing 5 min.
        compose.onNodeWithText("1 min + 5 min = 6 min").assertExists()
        showValues(1)   // the calls chart's button now hides: [0] is the messages chart, [1] screen time
        compose.onNodeWithText("2 h 00 min").assertExists()

        // The 30-day range drops the hundred-day-old call, leaving 2 calls and 6 min; per-day
        // granularity then makes 30 periods, and "Tout" brings the old call back.
        compose.click("30 jours")
        compose.waitForText("2 appels · total 6 min")
        compose.click("Par jour")
        compose.onNodeWithContentDescription("Durée des appels sur 30 périodes", substring = true).assertExists()
        compose.click("Tout")
        compose.waitForText("3 appels · total 16 min")
    }

    @Test fun messagesTabRanksFiltersAndMeasuresReplies() {
        db {
            // Twelve SMS contacts send one message each, with 1 to 12 words; on WhatsApp, Alice
            // writes at 9:00 and the reply comes 90 s later.
            insertMessages((1..12).map { msg("r$it", "sms", "Contact $it", at(1), false, words = it) } + listOf(
                msg("w1", "whatsapp", "Alice", at(0, 9), false),
                msg("w2", "whatsapp", "Alice", at(0, 9) + 90_000, true),
            ))
        }
        compose.click("Messages")
        compose.waitForText("13 reçus · 1 envoyés")
        compose.click("WhatsApp")
        compose.waitForText("1 reçus · 1 envoyés")
        // My 90 s reply is the only one, so the list of replies by the other side is empty.
        compose.onNodeWithText("1 réponses", substring = true).assertExists()   // mine: 90 s
        compose.onNodeWithText("Pas de données").assertExists()                   // theirs
        compose.click("SMS")
        compose.waitForText("12 reçus · 0 envoyés")
        // The SMS ranking starts short, with no eleventh row, until "Tout afficher (12)" expands
        // it.
        assertEquals(0, compose.onAllNodesWithText("11. Contact").fetchSemanticsNodes().size)
        compose.onAllNodes(hasText("Tout afficher (12)") and hasClickAction())[0].performClick()
        compose.waitForText("12. Contact")
        compose.click("Afficher moins")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("12. Contact").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun appsTabRanksAppsAndOpensTheirDetail() {
        db {
            upsertDaily(listOf(AppUsageDailyEntity("org.example.maps", today.toString(), 3600, 2, "usage_events", "Cartes"),
                AppUsageDailyEntity("org.example.music", today.toString(), 7200, 1, "usage_events", "Musique")))
            insertSessions(listOf(AppSessionEntity("org.example.maps", at(0, 8), at(0, 8) + 1_500_000, "Cartes")))
        }
        compose.click("Applications")
        compose.waitForText("Musique")
        // Both apps show whole hours: Musique with 7200 s must sit above Cartes with 3600 s.
        val tops = compose.onAllNodesWithText("h 00 min", substring = true).fetchSemanticsNodes()
        assertEquals(2, tops.size)
        assertTrue(tops[0].boundsInRoot.top < tops[1].boundsInRoot.top)
        compose.onNodeWithText("Cartes").performClick()
        compose.waitForText("Détail : Cartes")
        compose.onNodeWithText("Sessions récentes").assertExists()
        // The one Cartes session lasts 1_500_000 ms, which is 25 min.
        compose.onNodeWithText("25 min").assertExists()
        compose.click("Fermer")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Détail : Cartes").fetchSemanticsNodes().isEmpty() }
    }
}

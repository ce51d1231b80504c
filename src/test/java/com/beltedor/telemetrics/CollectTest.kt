/*
 * Robolectric tests for on-device collection that launch MainActivity through a Compose rule and
 * drive the Data tab by its French labels. setUp empties the database, calls StandIns.register(),
 * sets the network country to fr and inserts one phone contact. Each test then seeds the call log,
 * the SMS and MMS providers, the usage-stats shadow or the app-op mode. Next it either clicks the
 * buttons or calls Collector directly. Finally it reads results back through db queries, the
 * status texts and the Settings object.
 */
package com.beltedor.telemetrics

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.net.Uri
import android.os.Process
import android.provider.CallLog
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import android.provider.Telephony
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.beltedor.telemetrics.collect.Collector
import com.beltedor.telemetrics.collect.ContactResolver
import com.beltedor.telemetrics.data.AppUsageDailyEntity
import com.beltedor.telemetrics.data.MessageEntity
import com.beltedor.telemetrics.data.Settings as AppSettings
import com.beltedor.telemetrics.stubs.StandIns
import com.beltedor.telemetrics.work.Scheduler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.time.LocalDate
import java.time.ZoneId

/** Collect now, the periodic collection switch and the permission rows of the Data tab. */
@RunWith(AndroidJUnit4::class)
class CollectTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun finishJobs() = compose.waitForJob()

    private val cr get() = app().contentResolver
    /**
     * A fixed epoch-millisecond base shared by the seeded calls and messages, so the stored
     * timestamps can be asserted exactly.
     */
    private val t0 = 1_700_000_000_000L
    private val usm get() = app().getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

    @Before fun setUp() {
        emptyDatabase()
        StandIns.register()
        // With country fr, a national number such as 06 12 34 56 78 resolves to the E.164 key
        // +33612345678, as contactKeysAreE164OrLowercaseMailOrEmpty checks.
        shadowOf(app().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkCountryIso("fr")
        // The only contact; its display name is what collected rows get as contactName once
        // READ_CONTACTS is granted.
        cr.insert(Phone.CONTENT_URI, values(Phone.NUMBER to "+33 6 12 34 56 78", Phone.DISPLAY_NAME to "Alice"))
    }

    /**
     * Grants only the three runtime permissions. Usage access and notification access are separate
     * accesses and are not touched here.
     */
    private fun grantAll() = shadowOf(app()).grantPermissions(
        Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
    )

    /**
     * MODE_IGNORED makes Permissions.hasUsageAccess return false, so usage collection is treated
     * as not permitted.
     */
    private fun denyUsageAccess() = shadowOf(app().getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().packageName, AppOpsManager.MODE_IGNORED)

    /**
     * The body splits into two words once punctuation is ignored, which is the wordCount of 2
     * asserted for the collected SMS.
     */
    private fun sms(address: String, date: Long, type: Int) = cr.insert(
        Telephony.Sms.CONTENT_URI,
        values("thread_id" to 1, "address" to address, "date" to date, "type" to type, "body" to "salut, toi !"),
    )

    /** An MMS with its two typed addresses (137 from, 151 to) and one text part; date in seconds. */
    private fun mms(box: Int, from: String, to: String, dateSec: Long) {
        // The id of the new MMS row, taken from the returned URI, is what the addr and part rows
        // below attach to.
        val id = cr.insert(Telephony.Mms.CONTENT_URI, values("thread_id" to 2, "date" to dateSec, "msg_box" to box))!!.lastPathSegment
        cr.insert(Uri.parse("content://mms/$id/addr"), values("address" to from, "type" to 137))
        cr.insert(Uri.parse("content://mms/$id/addr"), values("address" to to, "type" to 151))
        // The text part is linked through mid rather than through the per-message path used for
        // the addresses.
        cr.insert(Uri.parse("content://mms/part"), values("mid" to id, "ct" to "text/plain", "text" to "une photo"))
    }

    private fun event(pkg: String, time: Long, type: Int) =
        EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(time).setEventType(type).build()

    @Test fun collectNowStoresCallsMessagesAndUsage() {
        grantAll()
        // Usage events are placed relative to the current time, not t0. Event types 1 and 2 are
        // the move to foreground and to background, so the pair forms one session.
        val now = System.currentTimeMillis()
        // The number is given in national form; the assertion below expects it stored as the +33
        // key, with the contact's name attached.
        cr.insert(CallLog.Calls.CONTENT_URI, values(
            "number" to "06 12 34 56 78", "date" to t0, "duration" to 125, "type" to CallLog.Calls.INCOMING_TYPE,
        ))
        sms("+33612345678", t0, Telephony.Sms.MESSAGE_TYPE_INBOX)
        // A sent MMS dated t0/1000 + 60 seconds: the stored timestamp must be t0 + 60,000 ms, and
        // the contact key must be the recipient, not the sender.
        mms(Telephony.Mms.MESSAGE_BOX_SENT, "+33700000000", "+33612345678", t0 / 1000 + 60)
        shadowOf(usm).addEvent(event("org.example.maps", now - 3_600_000, 1))
        shadowOf(usm).addEvent(event("org.example.maps", now - 3_000_000, 2))

        compose.click("Données")
        compose.scrollTo("Collecter maintenant")
        compose.click("Collecter maintenant")
        // 1 call; 2 messages, the SMS and the MMS; 1 session from the event pair.
        compose.waitForText("Collecte terminée : 1 appels, 2 messages, 1 sessions.")
        compose.waitForText("Dernière collecte")

        val call = db { allCalls() }.single()
        assertEquals(listOf("+33612345678", "Alice", "incoming", 125L, t0),
            listOf(call.address, call.contactName, call.direction, call.durationSec, call.startedAt))
        val (sms, mms) = db { allMessages() }
        assertEquals(listOf("sms", "+33612345678", "Alice", false, 2), listOf(sms.app, sms.contactKey, sms.contactName, sms.outgoing, sms.wordCount))
        assertEquals(listOf("mms", "+33612345678", true, t0 + 60_000), listOf(mms.app, mms.contactKey, mms.outgoing, mms.timestamp))
        // (now − 3,000,000) − (now − 3,600,000) = 600,000 ms, which is 600 s.
        assertEquals(600L, db { allSessions() }.single().let { (it.endAt - it.startAt) / 1000 })
        // The day covered by events is stored with method usage_events, not filled from a daily
        // bucket.
        assertEquals("usage_events", db { allDaily() }.single().method)

        // A second collection finds nothing new.
        compose.click("Collecter maintenant")
        // Calls and messages are not counted again, while the report still shows 1 session, and
        // the message table keeps its 2 rows.
        compose.waitForText("Collecte terminée : 0 appels, 0 messages, 1 sessions.")
        assertEquals(2, db { allMessages() }.size)
    }

    /**
     * No runtime grants and usage access denied: call_log, sms and usage are reported as skipped,
     * in that order. errors stays empty, and the seeded call is not stored.
     */
    @Test fun sourcesWithoutPermissionAreSkippedNotErrors() = runBlocking {
        denyUsageAccess()
        cr.insert(CallLog.Calls.CONTENT_URI, values("number" to "+33612345678", "date" to t0, "duration" to 5, "type" to 1))
        val r = Collector(app()).collectAll()
        assertEquals(listOf("call_log", "sms", "usage"), r.skipped)
        assertTrue(r.errors.isEmpty())
        assertTrue(db { allCalls() }.isEmpty())
        // The collection time is recorded even when every source was skipped.
        assertNotEquals(0L, AppSettings(app()).lastCollectAt)
    }

    /**
     * The imported row sits 1,000 ms after t0. An SMS with the same contact and direction within a
     * second of it is dropped, so 3 of the 4 inserted SMS are new.
     */
    @Test fun smsAlreadyImportedFromSilenceAreDroppedWithinOneSecond() = runBlocking {
        grantAll()
        db { insertMessages(listOf(MessageEntity(0, "sms", "silence:x", "silence_export", "sms:addr:+33612345678",
            "+33612345678", null, t0 + 1_000, false, 1, 1))) }
        sms("+33612345678", t0, Telephony.Sms.MESSAGE_TYPE_INBOX)          // same second ±1: dropped
        sms("+33612345678", t0 + 3_000, Telephony.Sms.MESSAGE_TYPE_INBOX)  // 2 s away: kept
        sms("+33612345678", t0, Telephony.Sms.MESSAGE_TYPE_SENT)           // other direction: kept
        sms("+33699999999", t0, Telephony.Sms.MESSAGE_TYPE_INBOX)          // other contact: kept
        assertEquals(3, Collector(app()).collectAll().newMessages)
    }

    @Test fun mmsAddressIsTheSenderWhenReceivedAndTheRecipientWhenSent() = runBlocking {
        grantAll()
        // Three MMS with dates in seconds. Only the inbox and sent ones are stored, each keyed to
        // the other party, with the date multiplied by 1000; the outbox one is not collected.
        mms(Telephony.Mms.MESSAGE_BOX_INBOX, "+33611111111", "+33700000000", 1_700_000_000)
        mms(Telephony.Mms.MESSAGE_BOX_SENT, "+33700000000", "+33622222222", 1_700_000_100)
        mms(Telephony.Mms.MESSAGE_BOX_OUTBOX, "+33700000000", "+33633333333", 1_700_000_200)
        Collector(app()).collectAll()
        assertEquals(listOf("+33611111111" to 1_700_000_000_000L, "+33622222222" to 1_700_000_100_000L),
            db { allMessages() }.map { it.contactKey to it.timestamp })
    }

    @Test fun dailyBucketsFillOnlyOlderDaysWithoutEventData() = runBlocking {
        val zone = ZoneId.systemDefault()
        // Local midnight n days back, matching the calendar-day strings the daily table is keyed
        // by.
        fun dayStart(daysAgo: Long) = LocalDate.now(zone).minusDays(daysAgo).atStartOfDay(zone).toInstant().toEpochMilli()
        // The bucket runs from one hour after midnight to hours after midnight. With the default 2
        // hours the span is 1 h; with 30 it is 29 h.
        fun bucket(pkg: String, daysAgo: Long, hours: Long = 2) = shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(dayStart(daysAgo) + 3_600_000)
                .setLastTimeStamp(dayStart(daysAgo) + hours * 3_600_000).setTotalTimeInForeground(1_800_000).build())
        val covered = LocalDate.now(zone).minusDays(20).toString()
        // This package already has an event-based row for day −20, so that day counts as covered.
        db { upsertDaily(listOf(AppUsageDailyEntity("org.example.a", covered, 60, 1, "usage_events", null))) }
        bucket("org.example.b", 20)          // day with event data: left out
        bucket("org.example.c", 30)          // stored as a fallback
        bucket("org.example.d", 3)           // inside the event window: left out
        bucket("org.example.e", 40, 30)      // spans over 26 hours: left out
        Collector(app()).collectAll()
        assertEquals(listOf("org.example.a" to "usage_events", "org.example.c" to "usage_stats_daily"),
            db { allDaily() }.map { it.packageName to it.method }.sortedBy { it.first })
        // totalTimeInForeground of 1,800,000 ms is stored as 1800 seconds.
        assertEquals(1800L, db { allDaily() }.first { it.packageName == "org.example.c" }.foregroundSec)
    }

    @Test fun contactKeysAreE164OrLowercaseMailOrEmpty() {
        val r = ContactResolver(app())
        assertEquals("+33612345678", r.key("06 12 34 56 78"))
        // Mail addresses are trimmed and lowercased; blank or null input gives an empty key, not
        // null.
        assertEquals("bob@example.org", r.key(" Bob@Example.ORG"))
        assertEquals("", r.key("  "))
        assertEquals("", r.key(null))
        assertNull(r.name("06 12 34 56 78"))   // no READ_CONTACTS: no lookup
        grantAll()
        assertEquals("Alice", ContactResolver(app()).name("06 12 34 56 78"))
    }

    @Test fun periodicCollectionSwitchSchedulesAndCancels() {
        val wm = WorkManager.getInstance(app())
        fun state() = wm.getWorkInfosForUniqueWork(Scheduler.COLLECT_WORK).get().single().state
        // Before any click, the unique collection job already exists in the ENQUEUED state.
        assertEquals(WorkInfo.State.ENQUEUED, state())
        compose.click("Données")
        compose.scrollTo("Collecte périodique (quotidienne)")
        compose.click("Collecte périodique (quotidienne)")
        // Switching off cancels the unique work. Switching on again enqueues under the same name,
        // and single() then reads the one current entry.
        assertEquals(WorkInfo.State.CANCELLED, state())
        compose.click("Collecte périodique (quotidienne)")
        assertEquals(WorkInfo.State.ENQUEUED, state())
        // The scheduled work, when run, collects.
        AppSettings(app()).lastCollectAt = 0
        val id = wm.getWorkInfosForUniqueWork(Scheduler.COLLECT_WORK).get().single().id
        // Marking the period as met lets the WorkManager test driver run CollectWorker.
        WorkManagerTestInitHelper.getTestDriver(app())!!.setPeriodDelayMet(id)
        assertNotEquals(0L, AppSettings(app()).lastCollectAt)
    }

    @Test fun permissionRowsFollowGrantsAndOpenTheSystemScreens() {
        compose.click("Données")
        // Robolectric records the permission request instead of showing a dialog, so the requested
        // list can be read back.
        compose.onAllNodesWithText("Autoriser")[0].performClick()   // the first row: call log
        assertEquals(listOf(Manifest.permission.READ_CALL_LOG),
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        grantAll()
        denyUsageAccess()
        // Stepping back to RESUMED makes the screen show the new grants and the denied usage
        // access, as the counts below check.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        // Granted: calls, SMS, contacts; not granted: usage access, notification access.
        assertEquals(3, compose.onAllNodesWithText("accordé").fetchSemanticsNodes().size)
        assertEquals(2, compose.onAllNodesWithText("non accordé").fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodesWithText("Autoriser").fetchSemanticsNodes().size)
        // Intents from earlier clicks are cleared, so each nextStartedActivity below belongs to
        // the button just clicked.
        shadowOf(compose.activity).clearNextStartedActivities()
        val opened = (0..2).map { i ->
            compose.onAllNodesWithText("Ouvrir les réglages")[i].performScrollTo().performClick()
            shadowOf(compose.activity).nextStartedActivity
        }
        assertEquals(listOf(Settings.ACTION_USAGE_ACCESS_SETTINGS, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS), opened.map { it.action })
        assertEquals("package:" + app().packageName, opened[2].dataString)
    }
}

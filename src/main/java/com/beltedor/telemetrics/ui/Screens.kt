/*
 * Renders a telemetry report as Compose screens. Each of the three LazyColumn screens (report,
 * messages, apps) first emits filter controls and adds the report sections only when the report is
 * non-null. Each section turns report buckets into bars with Format.bars, using the current
 * granularity, and draws them with summary text. Filter chips never change filters themselves:
 * they pass a Filters.() -> Filters transform, usually a copy(...), to a caller-supplied callback,
 * and chip selection is read back from the filters argument. Besides scroll positions, the only
 * local UI state is the expand toggle in ExpandableRanking. On the apps screen, rows set
 * filters.selectedApp and a link clears it, which shows or hides a per-app detail section.
 */
package com.beltedor.telemetrics.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.beltedor.telemetrics.R
import com.beltedor.telemetrics.core.ContactStats
import com.beltedor.telemetrics.core.Granularity
import com.beltedor.telemetrics.core.HistogramBin
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Wraps caller content in a full-width card with a title. The title is marked as a semantic
 * heading so accessibility services can jump between sections, and the content is spaced 8dp below
 * it.
 */
@Composable
internal fun Section(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { heading() },
            )
            content()
        }
    }
}

/**
 * Shows the privacy_banner text on the theme's secondaryContainer color, so it stands apart from
 * the default-colored Section cards.
 */
@Composable
internal fun PrivacyBanner() {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) { Text(stringResource(R.string.privacy_banner), Modifier.padding(12.dp)) }
}

/**
 * Two horizontally scrollable chip rows, one for granularity and one for time range. A click only
 * calls onChange with a copy transform, so the chip shows as selected only after the caller
 * applies the transform and recomposes with the new filters.
 */
@Composable
internal fun FilterBar(filters: Filters, onChange: (Filters.() -> Filters) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each pair links a Granularity value to its label resource, and a chip is selected
            // when it equals filters.granularity.
            listOf(
                Granularity.DAY to R.string.by_day,
                Granularity.WEEK to R.string.by_week,
                Granularity.MONTH to R.string.by_month,
            ).forEach { (g, label) ->
                FilterChip(
                    selected = filters.granularity == g,
                    onClick = { onChange { copy(granularity = g) } },
                    label = { Text(stringResource(label)) },
                )
            }
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The 0 entry is the chip labelled range_all. A chip is selected only when
            // filters.rangeDays equals its number exactly, so a rangeDays value other than 30, 90,
            // 365 or 0 leaves no chip selected.
            listOf(
                30 to R.string.range_30,
                90 to R.string.range_90,
                365 to R.string.range_365,
                0 to R.string.range_all,
            ).forEach { (days, label) ->
                FilterChip(
                    selected = filters.rangeDays == days,
                    onClick = { onChange { copy(rangeDays = days) } },
                    label = { Text(stringResource(label)) },
                )
            }
        }
    }
}

/**
 * Source selector for the Messages tab.
 */
@Composable
internal fun SourceBar(filters: Filters, onChange: (Filters.() -> Filters) -> Unit) {
    // Works the same way as FilterBar: clicking a chip sends copy(source = src), and the chip
    // whose source equals filters.source is shown as selected.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        listOf(
            MessageSource.ALL to R.string.source_all,
            MessageSource.SMS to R.string.source_sms,
            MessageSource.WHATSAPP to R.string.source_whatsapp,
            MessageSource.SIGNAL to R.string.source_signal,
            MessageSource.DELTACHAT to R.string.source_deltachat,
            MessageSource.CONVERSATIONS to R.string.source_conversations,
        ).forEach { (src, label) ->
            FilterChip(
                selected = filters.source == src,
                onClick = { onChange { copy(source = src) } },
                label = { Text(stringResource(label)) },
            )
        }
    }
}

/**
 * Runs content directly in the same LazyListScope. Its only effect is to give the block a label,
 * so it can use return@screen to stop adding items partway through.
 */
private fun LazyListScope.screen(content: LazyListScope.() -> Unit) {
    content()
}

/**
 * Overview screen: banner and filters, then an empty-state card, calls, messages and app screen
 * time, all read from one report.
 */
@Composable
internal fun ReportScreen(
    report: Report?,
    filters: Filters,
    onFilters: (Filters.() -> Filters) -> Unit,
    padding: PaddingValues,
) {
    LazyColumn(
        Modifier.padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        screen {
            item { PrivacyBanner() }
            item { FilterBar(filters, onFilters) }
            // With a null report, only the banner and filter bar items are emitted and none of the
            // sections below are added.
            report ?: return@screen
            item {
                // This item is always added but only draws something when the three totals add up
                // to zero, e.g. 0 + 0 + 0. Even then the calls, messages and apps sections below
                // are still emitted, showing zero values.
                if (report.totalCalls + report.totalMessages + report.totalUsageDays == 0) {
                    Section(stringResource(R.string.empty_title)) { Text(stringResource(R.string.empty_text)) }
                }
            }
            item {
                Section(stringResource(R.string.calls_title)) {
                    Text(
                        stringResource(
                            R.string.calls_summary, report.callCount,
                            Format.duration(report.callSeconds),
                            Format.duration(report.callSecondsIn),
                            Format.duration(report.callSecondsOut),
                        ),
                    )
                    // Bars are built again on each recomposition from the call buckets and the
                    // selected granularity, and the bar count feeds the chart description.
                    val bars = Format.bars(report.callBuckets, filters.granularity)
                    StackedBarChart(
                        bars = bars,
                        seriesNames = listOf(
                            stringResource(R.string.incoming),
                            stringResource(R.string.outgoing),
                        ),
                        valueFormat = remember { Format::minutes },
                        description = stringResource(
                            R.string.calls_chart_desc, bars.size, Format.duration(report.callSeconds),
                        ),
                    )
                }
            }
            item {
                Section(stringResource(R.string.sms_title)) {
                    Text(
                        stringResource(R.string.messages_summary, report.received, report.sent),
                    )
                    val bars = Format.bars(report.messageBuckets, filters.granularity)
                    StackedBarChart(
                        bars = bars,
                        seriesNames = listOf(
                            stringResource(R.string.received), stringResource(R.string.sent),
                        ),
                        valueFormat = remember { Format::decimal },
                        description = stringResource(
                            R.string.messages_chart_desc, report.received, report.sent,
                        ),
                    )
                    // Shown under the message chart on every render, whatever the filter values.
                    Text(
                        stringResource(R.string.sms_filter_hint),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                Section(stringResource(R.string.apps_title)) {
                    // Adds up seconds over all app totals, so an empty list gives 0. The same
                    // total feeds both the summary text and the chart description.
                    val totalSec = report.appTotals.sumOf { it.seconds }
                    Text(
                        stringResource(R.string.apps_summary, Format.duration(totalSec)),
                    )
                    val bars = Format.bars(report.appBuckets, filters.granularity)
                    StackedBarChart(
                        bars = bars,
                        seriesNames = listOf(stringResource(R.string.screen_time)),
                        valueFormat = remember { Format::hours },
                        description = stringResource(
                            R.string.apps_chart_desc, Format.duration(totalSec),
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Messages tab: granularity, range and source filters, a received/sent chart, three contact
 * rankings and two reply-time sections.
 */
@Composable
internal fun MessagesScreen(
    report: Report?,
    filters: Filters,
    onFilters: (Filters.() -> Filters) -> Unit,
    padding: PaddingValues,
) {
    LazyColumn(
        Modifier.padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { FilterBar(filters, onFilters) }
        item { SourceBar(filters, onFilters) }
        // Stops adding items when the report is null, leaving only the two filter rows.
        report ?: return@LazyColumn
        item {
            Section(stringResource(R.string.messages_over_time)) {
                Text(
                    stringResource(R.string.messages_summary, report.received, report.sent),
                )
                val bars = Format.bars(report.messageBuckets, filters.granularity)
                StackedBarChart(
                    bars = bars,
                    seriesNames = listOf(
                        stringResource(R.string.received), stringResource(R.string.sent),
                    ),
                    valueFormat = remember { Format::decimal },
                    description = stringResource(
                        R.string.messages_chart_desc, report.received, report.sent,
                    ),
                )
            }
        }
        item {
            Section(stringResource(R.string.top_per_day)) {
                Text(
                    stringResource(R.string.top_per_day_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each Triple holds the label, the number used for ranking, and the display text,
                // in the same order as the other two rankings below. Here the display text comes
                // from perDay, which needs a composable context to resolve its string.
                ExpandableRanking(
                    report.topReceivedPerDay.map { c ->
                        Triple(c.label, c.receivedPerDay, perDay(c))
                    },
                )
            }
        }
        item {
            Section(stringResource(R.string.top_words)) {
                ExpandableRanking(
                    report.topWords.map { c ->
                        Triple(c.label, c.wordsReceived.toDouble(), c.wordsReceived.toString())
                    },
                )
            }
        }
        item {
            Section(stringResource(R.string.top_recipients)) {
                ExpandableRanking(
                    report.topRecipients.map { c ->
                        Triple(c.label, c.sent.toDouble(), c.sent.toString())
                    },
                )
            }
        }
        item {
            // The two reply sections use the same composable and differ only in title and in which
            // ReplyStats of the report they read.
            ReplySection(stringResource(R.string.reply_mine), report.myReplies)
        }
        item {
            ReplySection(stringResource(R.string.reply_theirs), report.theirReplies)
        }
    }
}

/** Ranking list with an "all" toggle beyond [RANKING_PREVIEW] items. */
@Composable
internal fun ExpandableRanking(items: List<Triple<String, Double, String>>) {
    // rememberSaveable keeps this toggle across configuration changes. Each ExpandableRanking call
    // site, one per LazyColumn item, has its own toggle.
    var showAll by rememberSaveable { mutableStateOf(false) }
    RankingBars(if (showAll) items else items.take(RANKING_PREVIEW))
    // The toggle button appears only when there are more than RANKING_PREVIEW items. With 12
    // items, 10 are shown and the button offers to show all 12; once expanded, it offers to show
    // less.
    if (items.size > RANKING_PREVIEW) {
        TextButton(onClick = { showAll = !showAll }) {
            Text(
                if (showAll) stringResource(R.string.ranking_show_less)
                else stringResource(R.string.ranking_show_all, items.size),
            )
        }
    }
}

private const val RANKING_PREVIEW = 10

/**
 * Formats the contact's received-per-day rate with Format.decimal and adds the raw received count,
 * both inserted into the per_day string.
 */
@Composable
private fun perDay(c: ContactStats) = stringResource(
    R.string.per_day, Format.decimal(c.receivedPerDay), c.received,
)

/**
 * With no summary it shows no_data and stops. Otherwise it shows the summary text, a box plot of
 * the quartiles and a histogram of the bins, in that order.
 */
@Composable
internal fun ReplySection(title: String, stats: ReplyStats) {
    Section(title) {
        val s = stats.summary
        if (s == null) {
            Text(
                stringResource(R.string.no_data),
            )
            // Returns from the Section content lambda only, so the card and title stay visible
            // while the box plot and histogram are skipped.
            return@Section
        }
        Text(
            stringResource(
                R.string.reply_summary, s.count,
                Format.durationD(s.median), Format.durationD(s.q1),
                Format.durationD(s.q3), Format.durationD(s.mean),
            ),
        )
        BoxPlot(
            min = s.min, q1 = s.q1, median = s.median, q3 = s.q3, max = s.max,
            description = stringResource(
                R.string.reply_box_desc,
                Format.durationD(s.q1), Format.durationD(s.median), Format.durationD(s.q3),
            ),
        )
        // Each histogram bin becomes one bar with a single series holding its count, labelled by
        // binLabel. The series is named after the section title.
        StackedBarChart(
            bars = stats.histogram.map { Bar(binLabel(it), listOf(it.count.toDouble())) },
            seriesNames = listOf(title),
            valueFormat = remember { Format::decimal },
            description = stringResource(R.string.reply_hist_desc, s.count),
        )
        Text(
            stringResource(R.string.reply_method),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Labels a bin by its upper bound with a "<" prefix. A bin with no upper bound is open-ended and
 * uses its lower bound with ">".
 */
private fun binLabel(b: HistogramBin): String {
    // Picks the largest unit that keeps the value at 1 or more, and truncates instead of rounding.
    // 90 s gives "1min", 5400 s gives "1h", and 86400 s gives "1j".
    fun short(sec: Double): String = when {
        sec < 60 -> "${sec.toInt()}s"
        sec < 3600 -> "${(sec / 60).toInt()}min"
        sec < 86400 -> "${(sec / 3600).toInt()}h"
        else -> "${(sec / 86400).toInt()}j"
    }
    val upper = b.upper
    return if (upper == null) ">${short(b.lower)}" else "<${short(upper)}"
}

/**
 * Apps tab: a screen-time chart, an optional detail section for filters.selectedApp, and a
 * clickable ranking that sets that selection.
 */
@Composable
internal fun AppsScreen(
    report: Report?,
    filters: Filters,
    onFilters: (Filters.() -> Filters) -> Unit,
    padding: PaddingValues,
) {
    // Both values are created again on each recomposition. Session start times are shown in the
    // device's current zone, using the locale's short date-time style.
    val zone = ZoneId.systemDefault()
    val timeFmt = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)

    LazyColumn(
        Modifier.padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { FilterBar(filters, onFilters) }
        report ?: return@LazyColumn

        item {
            Section(stringResource(R.string.apps_title)) {
                val bars = Format.bars(report.appBuckets, filters.granularity)
                val secs = report.appTotals.sumOf { it.seconds }
                StackedBarChart(
                    bars = bars,
                    seriesNames = listOf(stringResource(R.string.screen_time)),
                    valueFormat = remember { Format::hours },
                    description = stringResource(
                        R.string.apps_chart_desc, Format.duration(secs),
                    ),
                )
            }
        }

        val selectedPkg = filters.selectedApp
        // The detail item exists only while an app is selected. If the package is not in
        // appTotals, its name is used as the label.
        if (selectedPkg != null) {
            val appLabel = report.appTotals
                .firstOrNull { it.packageName == selectedPkg }?.label ?: selectedPkg
            item {
                Section(stringResource(R.string.app_detail, appLabel)) {
                    Text(selectedPkg, style = MaterialTheme.typography.bodySmall)
                    val detailBars = Format.bars(report.selectedAppBuckets, filters.granularity)
                    StackedBarChart(
                        bars = detailBars,
                        seriesNames = listOf(appLabel),
                        valueFormat = remember { Format::minutes },
                        description = stringResource(
                            R.string.apps_chart_desc, Format.minutes(detailBars.sumOf { it.total }),
                        ),
                    )
                    Text(
                        stringResource(R.string.recent_sessions),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    if (report.selectedAppSessions.isEmpty()) {
                        Text(stringResource(R.string.no_sessions))
                    }
                    // Shows at most 30 sessions. startAt and endAt are epoch milliseconds, so
                    // dividing the difference by 1000 gives whole seconds, e.g. 90500 ms becomes
                    // 90.
                    report.selectedAppSessions.take(30).forEach { s ->
                        Row(Modifier.fillMaxWidth()) {
                            Text(
                                timeFmt.format(Instant.ofEpochMilli(s.startAt).atZone(zone)),
                                Modifier.weight(1f),
                            )
                            Text(Format.duration((s.endAt - s.startAt) / 1000))
                        }
                    }
                    // Clicking this text clears selectedApp through the callback, which removes
                    // the detail item on the next recomposition.
                    Text(
                        stringResource(R.string.close_detail),
                        Modifier
                            .clickable { onFilters { copy(selectedApp = null) } }
                            .padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }

        item {
            Section(stringResource(R.string.apps_ranking)) {
                Text(
                    stringResource(R.string.apps_ranking_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (report.appTotals.isEmpty()) {
                    Text(stringResource(R.string.no_data))
                }
                // Shows at most 50 apps. Each row's bar is scaled against the first entry's
                // seconds; first() is only reached inside the loop, so the list is not empty
                // there. Clicking a row selects that app's package for the detail section above.
                report.appTotals.take(50).forEach { a ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onFilters { copy(selectedApp = a.packageName) } }
                            .padding(vertical = 4.dp),
                    ) {
                        RankingRow(
                            a.label, a.seconds.toDouble(), report.appTotals.first().seconds.toDouble(),
                            Format.duration(a.seconds),
                        )
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Draws a label row with a right-aligned text, then a full-width bar filled to value / max. For
 * example, 1800 against 3600 fills half. A max of zero or less gives an empty bar instead of
 * dividing by it.
 */
@Composable
private fun RankingRow(label: String, value: Double, max: Double, rightLabel: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), maxLines = 1)
        Text(rightLabel)
    }
    // An empty drawStopIndicator lambda replaces the indicator's default end marker, so only the
    // track and the filled part are drawn.
    LinearProgressIndicator(
        progress = { if (max <= 0) 0f else (value / max).toFloat() },
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        drawStopIndicator = {},
    )
}

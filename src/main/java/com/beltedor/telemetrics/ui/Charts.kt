/*
 * Draws telemetry charts with Compose: a stacked bar chart on a Canvas with a Y grid, sparse X
 * labels, a series legend and a toggleable table of exact values; a ranked list of proportional
 * horizontal bars; a box plot on a log scale; and a single legend entry. The stacked chart and its
 * legend both pick colours from seriesColors by series index modulo the palette size. Bar heights
 * and bar lengths are scaled against the largest total or value, and 1.0 stands in when that
 * maximum is not positive so that the division stays finite. Each Canvas exposes the caller's
 * description as its content description.
 */
package com.beltedor.telemetrics.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beltedor.telemetrics.R
import kotlin.math.ln

/**
 * The palette holds two theme colours, and callers index it with s % size. A third series
 * therefore gets the same colour as the first.
 */
@Composable
fun seriesColors(): List<Color> = listOf(
    MaterialTheme.colorScheme.primary,
    MaterialTheme.colorScheme.tertiary,
)

/**
 * Pure Compose (Canvas) bar chart: one bar per entry of [bars], stacked by series. A Y grid with
 * 3 ticks carries [valueFormat] magnitudes, [description] is exposed via semantics for TalkBack,
 * and a toggle button shows or hides an exact-value table.
 */
@Composable
fun StackedBarChart(
    bars: List<Bar>,
    seriesNames: List<String>,
    valueFormat: (Double) -> String,
    description: String,
    modifier: Modifier = Modifier,
) {
    val colors = seriesColors()
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = TextStyle(
        color = labelColor,
        fontSize = 11.sp,
    )
    // rememberSaveable keeps the table toggle across configuration changes. The table starts
    // hidden.
    var showValues by rememberSaveable { mutableStateOf(false) }
    Column(modifier.fillMaxWidth()) {
        // If every bar's total is exactly 0.0, the no-data text is shown instead of an empty plot.
        // The same happens when the list is empty.
        if (bars.isEmpty() || bars.all { it.total == 0.0 }) {
            Text(
                stringResource(R.string.no_data),
                style = MaterialTheme.typography.bodyMedium,
                color = labelColor,
            )
        } else {
            // One reference value drives both the grid labels and the bar heights. The 1.0
            // fallback applies only when no total is positive.
            val maxTotal = bars.maxOf { it.total }.takeIf { it > 0.0 } ?: 1.0
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(190.dp)
                    .semantics { contentDescription = description },
            ) {
                // The left padding leaves room for the Y labels and the bottom padding for the X
                // labels. plotW and plotH are the area that remains for the bars.
                val leftPad = 52.dp.toPx()
                val bottomPad = 22.dp.toPx()
                val topPad = 8.dp.toPx()
                val plotW = size.width - leftPad
                val plotH = size.height - bottomPad - topPad

                // Y grid + scale (3 ticks: 0, 50 %, 100 % of the maximum stacked total).
                listOf(0.0, 0.5, 1.0).forEach { frac ->
                    val y = topPad + (1.0 - frac).toFloat() * plotH
                    // The baseline at frac 0 is solid. The 50 % and 100 % lines are dashed, 6 px
                    // on and 6 px off.
                    drawLine(
                        gridColor, Offset(leftPad, y), Offset(size.width, y),
                        strokeWidth = 1.dp.toPx(),
                        pathEffect = if (frac == 0.0) null else PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
                    )
                    // Each label sits 6 dp left of the plot, right-aligned and centred vertically
                    // on its grid line. For example, with maxTotal 80 the labels format 0, 40 and
                    // 80.
                    val label = textMeasurer.measure(valueFormat(maxTotal * frac), labelStyle)
                    drawText(
                        label,
                        topLeft = Offset(leftPad - label.size.width - 6.dp.toPx(), y - label.size.height / 2),
                    )
                }

                // Each bar gets an equal slot, and the bar takes 75 % of that slot, centred in it.
                // For example, plotW 300 with 4 bars gives slot 75, barW 56.25, and an inset of
                // 9.375 on each side. A bar is never narrower than 1 px.
                val slot = plotW / bars.size
                val barW = (slot * 0.75f).coerceAtLeast(1f)
                bars.forEachIndexed { i, bar ->
                    var bottom = topPad + plotH
                    val left = leftPad + i * slot + (slot - barW) / 2f
                    // Series are stacked from the baseline upward in list order, and each
                    // segment's top becomes the next segment's bottom. Values that are not
                    // positive are skipped, so they neither draw nor move the stack. h is plotH *
                    // v / maxTotal, so the tallest all-positive bar fills the plot exactly.
                    bar.values.forEachIndexed { s, v ->
                        if (v > 0.0) {
                            val h = (plotH * (v / maxTotal)).toFloat()
                            drawRect(colors[s % colors.size], Offset(left, bottom - h), Size(barW, h))
                            bottom -= h
                        }
                    }
                }
                // Sparse X labels (at most 5) to avoid overlap.
                val step = maxOf(1, (bars.size + 4) / 5)
                // step is ceil(n / 5), which keeps the label count at five or fewer. For example,
                // 12 bars give step 3, with labels at indices 0, 3, 6 and 9.
                for (i in bars.indices step step) {
                    val label = textMeasurer.measure(bars[i].label, labelStyle)
                    // The label is centred under its slot, then clamped so it stays between the
                    // plot's left edge and the canvas's right edge. It is drawn flush with the
                    // bottom of the canvas.
                    val center = leftPad + i * slot + slot / 2f
                    drawText(
                        label,
                        topLeft = Offset(
                            (center - label.size.width / 2).coerceIn(leftPad, size.width - label.size.width),
                            size.height - label.size.height,
                        ),
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Swatches appear only when there is more than one series. With a single series
                // the row holds just the spacer and the toggle.
                if (seriesNames.size > 1) {
                    seriesNames.forEachIndexed { s, name ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                Modifier.size(12.dp).background(colors[s % colors.size], RoundedCornerShape(2.dp)),
                            )
                            Text(" $name", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // This weighted empty Box takes all the leftover width, which pushes the toggle to
                // the right end.
                Box(Modifier.weight(1f))
                TextButton(onClick = { showValues = !showValues }) {
                    Text(stringResource(if (showValues) R.string.hide_values else R.string.show_values))
                }
            }
            if (showValues) {
                Column {
                    // Only bars whose total is positive are listed. A multi-series row reads as "a
                    // + b = total", with every value, zeros included, passed through valueFormat.
                    bars.filter { it.total > 0.0 }.forEach { bar ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                            Text(
                                bar.label,
                                Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            val text = if (bar.values.size > 1) {
                                bar.values.joinToString(" + ") { valueFormat(it) } + " = " + valueFormat(bar.total)
                            } else {
                                valueFormat(bar.total)
                            }
                            Text(text, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/** Ranking rendered as labelled horizontal bars, in the order of [items]. */
@Composable
fun RankingBars(
    items: List<Triple<String, Double, String>>,
    modifier: Modifier = Modifier,
) {
    // maxValue falls back to 1.0 when the list is empty or no value is positive.
    val maxValue = items.maxOfOrNull { it.second }?.takeIf { it > 0.0 } ?: 1.0
    val trackColor = MaterialTheme.colorScheme.surfaceVariant
    val fillColor = MaterialTheme.colorScheme.primary
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // When the list is empty, the no-data text is the only child, because the loop below adds
        // nothing.
        if (items.isEmpty()) Text(stringResource(R.string.no_data), style = MaterialTheme.typography.bodyMedium)
        // Each Triple holds the label, a numeric value used for the bar length, and a preformatted
        // value text. The displayed rank is 1-based.
        items.forEachIndexed { rank, (label, value, valueLabel) ->
            Column(
                Modifier.semantics(mergeDescendants = true) { /* label+value read together */ },
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text(
                        "${rank + 1}. $label",
                        Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(valueLabel, style = MaterialTheme.typography.bodyMedium)
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(trackColor),
                ) {
                    // The fill is a fraction of the track, clamped to between 1 % and 100 %, so
                    // zero or negative values still show a sliver. For example, value 30 with max
                    // 120 fills 25 %.
                    Box(
                        Modifier
                            .fillMaxWidth((value / maxValue).toFloat().coerceIn(0.01f, 1f))
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(fillColor),
                    )
                }
            }
        }
    }
}

/**
 * Maps v to an x position on a ln(x + 1) scale between min and max. The + 1 lets a value of 0 map
 * to ln 1 = 0. For example, with min 0 and max 99, v = 9 gives ln 10 / ln 100 = 0.5, which is half
 * the width. When max is not above min, every value lands at the centre.
 */
private fun DrawScope.logX(min: Double, max: Double, v: Double): Float {
    val lo = ln(min + 1.0)
    val hi = ln(max + 1.0)
    val t = if (hi - lo <= 0.0) 0.5 else (ln(v + 1.0) - lo) / (hi - lo)
    return (size.width * t).toFloat()
}

/** Single-series box plot with a logarithmic X scale. */
@Composable
fun BoxPlot(min: Double, q1: Double, median: Double, q3: Double, max: Double, description: String) {
    val color = MaterialTheme.colorScheme.primary
    val axis = MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(28.dp)
            .semantics { contentDescription = description },
    ) {
        val midY = size.height / 2f
        // The whisker is a line from min to max at mid height. Because of how logX is built, it
        // spans the full canvas width.
        drawLine(axis, Offset(logX(min, max, min), midY), Offset(logX(min, max, max), midY), strokeWidth = 2.dp.toPx())
        // The interquartile box is inset 4 dp from the top and from the bottom. Its width is at
        // least 2 px, so equal quartiles stay visible.
        drawRect(
            color = color.copy(alpha = 0.35f),
            topLeft = Offset(logX(min, max, q1), 4.dp.toPx()),
            size = Size(maxOf(2f, logX(min, max, q3) - logX(min, max, q1)), size.height - 8.dp.toPx()),
        )
        // The median is drawn as a full-height, thicker line in the solid colour, so it shows over
        // the translucent box.
        drawLine(color, Offset(logX(min, max, median), 0f), Offset(logX(min, max, median), size.height), strokeWidth = 3.dp.toPx())
    }
}

/** Series colour swatch + name. */
@Composable
fun Legend(text: String, color: Color) {
    // This uses the same 12 dp rounded swatch as the chart legend, followed by a 6 dp gap instead
    // of a leading space.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(color, RoundedCornerShape(2.dp)))
        Box(Modifier.width(6.dp))
        Text(text, style = MaterialTheme.typography.bodySmall)
    }
}

/*
 * Shared Compose widgets for this screen set: rounded cards, a ruled notebook card, pills and
 * badges, a collapsible trace list, and a KPI tile. DraftEditor keeps a state list of line copies
 * built from an Ai.Read and renders one LineRow per entry. Each LineRow writes every edit straight
 * into its Line object and then calls the rev callback it was given, which bumps a counter so
 * DraftEditor reruns ai.check over the edited list. Saving passes a List copy of the state list,
 * holding the same edited Line objects, to onSave.
 */
package com.zenveria.kaye.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope

import com.zenveria.kaye.Ai
import com.zenveria.kaye.Line

// Shared UI widgets: cards, the notebook page, and the AI draft editor.

val SRC_LABEL = mapOf(
    "on_device" to "On this phone",
    "in_cloud" to "Cloud",
    "rules" to "Offline rules",
    "manual" to "By hand",
)

/**
 * Maps mapOf keys to display labels and keeps insertion order, so this order is also the order of
 * the kind dropdown in LineRow; a kind missing here is shown as its raw key.
 */
val KIND_LABEL = mapOf(
    "sale" to "Sale",
    "expense" to "Cost",
    "credit" to "Credit",
    "payment" to "Paid back",
)

/** A rounded paper card. */
@Composable
fun KCard(
    modifier: Modifier = Modifier,
    pad: Int = 16,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = kc
    // The clip comes before the background so the fill takes the rounded corners, and the padding
    // comes last so content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(c.paper)
            .border(1.dp, c.line, RoundedCornerShape(18.dp))
            .padding(pad.dp),
        content = content,
    )
}

/** Ruled note-paper card with a margin line. */
@Composable
fun NotebookCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = kc
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(c.paper)
            .border(1.dp, c.line, RoundedCornerShape(18.dp))
            .drawBehind {
                // Rules start one step down, not at the top edge, and stop strictly above the
                // bottom; for a 100dp-high card they fall at 30, 60 and 90dp.
                val step = 30.dp.toPx()
                var y = step
                while (y < size.height) {
                    drawLine(c.rule, Offset(0f, y), Offset(size.width, y), strokeWidth = 2f)
                    y += step
                }
                // The margin line sits at 22dp, and the 36dp start padding below keeps content to
                // its right; drawBehind paints before the content, so text draws over the rules.
                val x = 22.dp.toPx()
                drawLine(c.margin, Offset(x, 0f), Offset(x, size.height), strokeWidth = 3f)
            }
            .padding(start = 36.dp, top = 18.dp, end = 16.dp, bottom = 18.dp),
        content = content,
    )
}

@Composable
fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
}

@Composable
fun Muted(text: String, size: Int = 14) {
    Text(text, color = kc.muted, fontSize = size.sp)
}

/** Small coloured pill. */
@Composable
fun Pill(text: String, color: Color, bg: Color, icon: ImageVector? = null) {
    // A 99dp corner radius is larger than half the pill's height, so the shape clamps it and the
    // ends come out fully round.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The icon passes a null content description, so only the text is read out.
        icon?.let { Icon(it, null, modifier = Modifier.size(15.dp), tint = color) }
        Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SourceBadge(source: String, ms: Long = 0L) {
    val c = kc
    // Any source not listed, including "manual", falls to the muted edit style; the "rules" text
    // colour depends on c.dark.
    val (fg, bg, icon) = when (source) {
        "on_device" -> Triple(c.green, c.greenSoft, Icons.Outlined.Memory)
        "in_cloud" -> Triple(c.accent, c.accentSoft, Icons.Outlined.Cloud)
        "rules" -> Triple(if (c.dark) K.Sun else Color(0xFF6B5300), c.sunSoft, Icons.Outlined.List)
        else -> Triple(c.muted, c.paper2, Icons.Outlined.Edit)
    }
    // For example, source "in_cloud" with ms 420 gives "Cloud · 420 ms", while ms 0 or below drops
    // the timing; an unknown source shows its raw key.
    val label = (SRC_LABEL[source] ?: source) + if (ms > 0) " · $ms ms" else ""
    Pill(label, fg, bg, icon)
}

/** Collapsible trace of where the AI ran, and why. */
@Composable
fun TraceBox(lines: List<String>) {
    val c = kc
    // The flag starts expanded and, being remembered without a key, keeps its value when a new
    // lines list arrives.
    var open by remember { mutableStateOf(true) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(c.paper2)
            .border(1.dp, c.line, RoundedCornerShape(14.dp))
            .padding(12.dp),
    ) {
        Row(
            modifier = Modifier.clickable { open = !open },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Route, null, modifier = Modifier.size(18.dp), tint = c.accent)
            Spacer(Modifier.width(8.dp))
            Text(
                "Where the AI ran, and why",
                color = c.accent,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 14.sp,
            )
        }
        if (open) {
            // Steps are numbered from 1, so the first entry reads "1. …".
            for ((i, step) in lines.withIndex()) {
                Text("${i + 1}. $step", fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/**
 * The editable draft of what the AI read, shown as a card, with an optional
 * sum check and a save button.
 */
@Composable
fun DraftEditor(
    read: Ai.Read,
    withCheck: Boolean,
    ai: Ai,
    money: (Double) -> String,
    onSave: (List<Line>) -> Unit,
) {
    val c = kc
    // Keyed on read, so a new read object rebuilds the list from its lines and drops any edits
    // made to the previous one; each entry is it.copy() of a read line, and the editors mutate
    // those entries.
    val list = remember(read) { mutableStateListOf<Line>().apply { addAll(read.lines.map { it.copy() }) } }
    var rev by remember { mutableIntStateOf(0) } // bump to refresh derived state
    // The read key catches a new read. list.size catches adds and removes. rev catches in-place
    // field changes.
    val check = remember(read, rev, list.size) { ai.check(list, read.totalWritten) }

    KCard {
        // header: source badge + hidden-count note
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Counts the current, edited list, so it changes as lines are added or removed.
            Text("${list.size} line(s) found", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            SourceBadge(read.source, read.ms)
        }
        // The hidden-names pill is shown only when read.hidden is positive.
        if (read.hidden > 0) {
            Row(
                modifier = Modifier.padding(top = 6.dp),
            ) {
                Pill(
                    "${read.hidden} name(s) hidden",
                    c.green,
                    c.greenSoft,
                    Icons.Outlined.Shield,
                )
            }
        }

        // the transparent check
        if (withCheck) {
            // The colours, icon and wording below all switch on check.ok, which comes from the
            // remembered ai.check result.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (check.ok) c.greenSoft else c.amberSoft)
                    .padding(12.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    if (check.ok) Icons.Outlined.CheckCircle else Icons.Outlined.Warning,
                    null,
                    tint = if (check.ok) c.green else c.amber,
                )
                Column {
                    Text(
                        if (check.ok) "The numbers add up." else "Check these numbers",
                        color = if (check.ok) c.green else c.amber,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    if (check.ok) {
                        // The page-total suffix appears only when check.total is non-null;
                        // otherwise just the lines total is shown.
                        val wrote = check.total?.let { ", page total ${money(it)}" } ?: ""
                        Text(
                            "Lines total ${money(check.sum)}$wrote",
                            color = c.green,
                            fontSize = 13.sp,
                        )
                    } else {
                        // When the check fails, each issue string from the check gets its own
                        // bullet line.
                        for (a in check.issues) {
                            Text("• $a", fontSize = 13.sp)
                        }
                    }
                }
            }
        }

        // editable lines
        for ((idx, l) in list.withIndex()) {
            // Remove uses the index captured in this composition. The rows after it then get a
            // different Line at their position, and LineRow rebuilds their text from that Line.
            // That is why every edit is written into the Line as it is typed.
            LineRow(l, {
                rev++
            }, {
                list.removeAt(idx)
                rev++
            })
        }
        // A new row starts as a sale with an empty item; bumping rev forces the check to rerun
        // alongside the size change.
        TextButton(onClick = {
            list.add(Line("sale", ""))
            rev++
        }) { Text("+ Add line") }

        // Disabled when no lines remain; onSave gets a List copy, so later changes to the state
        // list do not alter what was passed.
        Button(
            onClick = { onSave(list.toList()) },
            enabled = list.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = c.cta, contentColor = Color.White),
        ) {
            Text("Save ${list.size} line(s)", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }

        // The trace box follows the save button inside the same card.
        TraceBox(read.trace)
    }
}

/**
 * Whole values lose the trailing ".0": 3.0 gives "3" and 2.5 gives "2.5"; -4.0 % 1.0 is -0.0,
 * which equals 0.0, so it gives "-4".
 */
fun trimNum(d: Double): String =
    if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()

/** One editable line inside the draft. */
@Composable
private fun LineRow(line: Line, rev: () -> Unit, onRemove: () -> Unit) {
    val c = kc
    // The fields keep the typed text separately from the parsed numbers on line, so partial input
    // such as "2." stays visible while line.qty already holds 2.0; all are keyed on the Line
    // object and rebuilt when a different one lands at this position.
    var kind by remember(line) { mutableStateOf(line.kind) }
    var item by remember(line) { mutableStateOf(line.item) }
    var qty by remember(line) { mutableStateOf(line.qty?.let { trimNum(it) } ?: "") }
    var price by remember(line) { mutableStateOf(line.unitPrice?.let { trimNum(it) } ?: "") }
    // An amount of zero or less shows as an empty field rather than "0".
    var amount by remember(line) { mutableStateOf(if (line.amount > 0) trimNum(line.amount) else "") }
    var customer by remember(line) { mutableStateOf(line.customer ?: "") }
    var open by remember { mutableStateOf(false) }
    // The accent bar colour follows the kind; "sale" and any unknown kind use c.green.
    val accent = when (kind) {
        "credit" -> K.Sun
        "expense" -> c.cta
        "payment" -> c.accent
        else -> c.green
    }

    // The 4dp bar is drawn at the left edge, then the 10dp start padding moves the fields clear of
    // it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .drawBehind { drawRect(accent, Offset.Zero, Size(4.dp.toPx(), size.height)) }
            .padding(start = 10.dp),
    ) {
        // kind selector, item name and remove button
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box {
                AssistChip(
                    onClick = { open = true },
                    label = { Text(KIND_LABEL[kind] ?: kind, fontWeight = FontWeight.Bold) },
                )
                // Picking an entry updates both the local kind, for recomposition, and line.kind,
                // for the check and save, then closes the menu and signals the change.
                DropdownMenu(open, onDismissRequest = { open = false }) {
                    for ((k, label) in KIND_LABEL) {
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                kind = k
                                line.kind = k
                                open = false
                                rev()
                            },
                        )
                    }
                }
            }
            OutlinedTextField(
                value = item,
                onValueChange = { item = it; line.item = it; rev() },
                modifier = Modifier.weight(1f),
                label = { Text("Item") },
                singleLine = true,
            )
            IconButton(onClick = onRemove) { Icon(Icons.Default.Close, "Remove line", tint = c.muted) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Text that does not parse, such as "" or "abc", sets line.qty to null rather than
            // keeping the old number.
            OutlinedTextField(
                value = qty, onValueChange = { qty = it; line.qty = it.toDoubleOrNull(); rev() },
                modifier = Modifier.weight(0.8f), singleLine = true,
                label = { Text("Qty") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            OutlinedTextField(
                value = price, onValueChange = { price = it; line.unitPrice = it.toDoubleOrNull(); rev() },
                modifier = Modifier.weight(1f), singleLine = true,
                label = { Text("Price") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // Unparseable amount text becomes 0.0. If the row is later rebuilt from its Line, that
            // zero shows as an empty field because of the check above.
            OutlinedTextField(
                value = amount, onValueChange = { amount = it; line.amount = it.toDoubleOrNull() ?: 0.0; rev() },
                modifier = Modifier.weight(1.2f), singleLine = true,
                textStyle = LocalTextStyle.current.copy(fontWeight = FontWeight.Bold, fontFamily = Mono),
                label = { Text("Amount") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
        // credit / payment line carries a customer
        if (kind == "credit" || kind == "payment") {
            // A blank customer is stored as null. Switching the kind away from credit or payment
            // hides this field but leaves line.customer unchanged.
            OutlinedTextField(
                value = customer,
                onValueChange = { customer = it; line.customer = if (it.isBlank()) null else it; rev() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Customer") },
                singleLine = true,
            )
        }
    }
}

@Composable
fun Kpi(label: String, value: String, color: Color, modifier: Modifier = Modifier, hi: Boolean = false, onClick: (() -> Unit)? = null) {
    val c = kc
    // The tile is clickable only when onClick is non-null; clickable comes after the clip and
    // before the padding, so the whole rounded tile, padding included, takes the tap.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(c.paper)
            .border(1.dp, c.line, RoundedCornerShape(16.dp))
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(14.dp),
    ) {
        // The label is upper-cased for display only; the caller's string is unchanged.
        Text(label.uppercase(), color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        // With hi set, the highlight rect starts at 55% of the text height and, with no size
        // given, runs to the bottom; for a 40px-high value it covers y 22 to 40.
        Text(
            value,
            color = color,
            fontFamily = Mono,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            // highlighter stroke under the lower part of the value
            modifier = if (hi) Modifier.drawBehind { drawRect(c.sunSoft, topLeft = Offset(0f, size.height * 0.55f)) } else Modifier,
        )
    }
}

/*
 * Draws each screen from the values handed in and turns taps into calls on the given lambdas,
 * keeping only form input and dialog choices in remember state. Page, Choice, Busy, ctaColors and
 * wide give all screens the same scrolling column, chip picker, progress bar, button colours and
 * full-width modifier. Today, Owed and Month work out their figures on every recomposition through
 * Ledger.totals and Ledger.balances instead of storing them. Owed and Month launch suspend
 * callbacks in a remembered coroutine scope and pass MutableState holders for the result and a
 * busy flag to remindOwedBalance and writeMonthRecord.
 */
package com.zenveria.kaye.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zenveria.kaye.Ai
import com.zenveria.kaye.Balance
import com.zenveria.kaye.DEMO_EMAIL
import com.zenveria.kaye.Entry
import com.zenveria.kaye.KayeState
import com.zenveria.kaye.Ledger
import com.zenveria.kaye.Line
import com.zenveria.kaye.Repo
import com.zenveria.kaye.Rules
import com.zenveria.kaye.Samples
import com.zenveria.kaye.Totals
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

// The eight screens MainActivity shows. Each gets data plus callbacks; their texts are in
// ComposableSingletonsScreens.kt.

private val CURRENCIES = listOf("HTG", "USD")

/** The languages the offline rules and dictation know. */
private val LANGS = listOf("en" to "English", "ht" to "Kreyòl", "fr" to "Français", "es" to "Español")

/**
 * Every screen's frame: a full-width column that scrolls vertically, spaces its children 12 dp
 * apart, and puts the title and an optional muted intro above the screen's own content.
 */
@Composable
private fun Page(title: String, intro: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // Because padding comes after verticalScroll, the 16 dp margin sits inside the scrolling area
    // and scrolls with the content.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        // With no intro nothing is drawn, so no empty gap is added between title and content.
        intro?.let { Muted(it) }
        content()
    }
}

/**
 * A bold label over one filter chip per (key, display name) pair. The chip whose key equals
 * selected is checked, and a tap passes the key, not the name, to onSelect: tapping "Kreyòl" in
 * LANGS sends "ht".
 */
@Composable
private fun Choice(label: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Text(label, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
    // The row scrolls sideways, so chips wider than the screen stay reachable instead of being cut
    // off.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for ((k, name) in options) FilterChip(selected == k, { onSelect(k) }, label = { Text(name) })
    }
}

/**
 * Draws nothing when not busy, so callers can place it unconditionally under their buttons.
 */
@Composable
private fun Busy(busy: Boolean) {
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
}

/**
 * Colours for the main action on a screen: kc.cta behind white text. It must be composable because
 * ButtonDefaults.buttonColors is.
 */
@Composable
private fun ctaColors() = ButtonDefaults.buttonColors(containerColor = kc.cta, contentColor = Color.White)

/**
 * One shared full-width modifier. Modifier chains are immutable, so calls such as
 * wide.height(52.dp) build new modifiers and leave this one unchanged.
 */
private val wide = Modifier.fillMaxWidth()

// ---------- Sign-in ----------

@Composable
fun AuthScreen(busy: Boolean, error: String?, onGuest: () -> Unit, onAuth: (email: String, password: String, create: Boolean) -> Unit) {
    // Email and password live only in this composition through remember, so they are lost when the
    // screen leaves it.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Page("Kaye", "Your market notebook. Snap a page or write a note, and Kaye turns it into money lines.") {
        KCard {
            OutlinedTextField(email, { email = it }, wide, label = emailLabel, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedTextField(password, { password = it }, wide, label = passwordLabel, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            // A sign-in error from the caller shows in the call-to-action colour under the fields.
            error?.let { Text(it, color = kc.cta, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The email is trimmed but the password is passed as typed, so spaces in a
                // password are kept; create = false means sign in and true means create an
                // account.
                Button({ onAuth(email.trim(), password, false) }, enabled = !busy) { Text("Sign in") }
                OutlinedButton({ onAuth(email.trim(), password, true) }, enabled = !busy) { Text("Create account") }
            }
            // Only fills in the demo email; the password field is left as it is.
            TextButton({ email = DEMO_EMAIL }, enabled = !busy, content = fillDemoAccountButtonText)
        }
        // Like the other buttons it is disabled while busy, so a second tap cannot start another
        // attempt.
        Button(onGuest, wide.height(52.dp), enabled = !busy, colors = ctaColors()) { Text("Continue as a guest") }
        Busy(busy)
    }
}

// ---------- Onboarding ----------

@Composable
fun OnboardingScreen(demoVendor: String, onSave: (profile: Repo.Profile, goOnline: Boolean) -> Unit) {
    // The name starts as demoVendor; business and market start blank, currency as HTG (the first
    // of CURRENCIES) and language as English.
    var name by remember { mutableStateOf(demoVendor) }
    var business by remember { mutableStateOf("") }
    var market by remember { mutableStateOf("") }
    var currency by remember { mutableStateOf(CURRENCIES[0]) }
    var lang by remember { mutableStateOf("en") }
    Page("Welcome", "A few words about your business. You can change them later in Settings.") {
        KCard {
            OutlinedTextField(name, { name = it }, wide, label = yourNameLabel, singleLine = true)
            OutlinedTextField(business, { business = it }, wide, placeholder = businessPlaceholder, singleLine = true)
            OutlinedTextField(market, { market = it }, wide, placeholder = marketPlaceholder, singleLine = true)
            // Currency keys and labels are the same text, for example "USD" to "USD".
            Choice("Currency", CURRENCIES.map { it to it }, currency) { currency = it }
            Choice("Language", LANGS, lang) { lang = it }
        }
        // Rebuilt on every recomposition from the current fields, so both buttons send the same
        // profile; only goOnline differs between them.
        val profile = Repo.Profile(name.trim(), business.trim(), currency, market.trim(), lang)
        // Only a non-blank name is required; a blank business or market is saved as an empty
        // string.
        Button({ onSave(profile, false) }, wide.height(52.dp), enabled = name.isNotBlank(), colors = ctaColors()) {
            Text("Keep it on this phone")
        }
        OutlinedButton({ onSave(profile, true) }, wide, enabled = name.isNotBlank()) { Text("Also put it online") }
    }
}

// ---------- Today ----------

@Composable
fun HomeScreen(state: KayeState, onGo: (String) -> Unit, onRemove: (Entry) -> Unit) {
    val c = kc
    // With no profile yet, amounts are shown in HTG.
    val cur = state.profile?.currency ?: "HTG"
    val today = Ledger.today()
    // Only entries whose date equals Ledger.today() count, so the cards and totals below cover
    // today alone.
    val lines = state.entries.filter { it.date == today }
    val t = Ledger.totals(lines, currency = cur)
    // An id-to-name lookup for the customer tag on each line; if two customers share an id,
    // associate keeps the last one.
    val names = state.customers.associate { it.id to it.name }
    // The entry waiting for delete confirmation; null means no dialog is open.
    var toDelete by remember { mutableStateOf<Entry?>(null) }
    // The intro reads "name · date", or just the date before a profile exists.
    Page("Today", state.profile?.let { "${it.name} · $today" } ?: today) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each card has weight 1, so the three split the row's width equally.
            Kpi("Sales", Ledger.money(t.sales, cur), c.green, Modifier.weight(1f), hi = true)
            Kpi("Costs", Ledger.money(t.expenses, cur), c.cta, Modifier.weight(1f))
            Kpi("Profit", Ledger.money(t.profit, cur), c.accent, Modifier.weight(1f))
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The chips hand route strings ("snap", "note", "owed") to onGo instead of navigating
            // themselves.
            AssistChip({ onGo("snap") }, { Text("Snap a page") }, leadingIcon = { Icon(Icons.Outlined.PhotoCamera, null) })
            AssistChip({ onGo("note") }, { Text("Write a note") }, leadingIcon = { Icon(Icons.Outlined.EditNote, null) })
            AssistChip({ onGo("owed") }, { Text("Who owes") }, leadingIcon = { Icon(Icons.Outlined.People, null) })
        }
        NotebookCard {
            SectionTitle("Today's lines")
            if (lines.isEmpty()) Muted("Nothing yet today. Snap a page or write a note.")
            for (e in lines) {
                Row(wide.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Yields " · name" for a line tied to a customer, " · ?" when the id is
                        // not among state.customers, and nothing when the line has no customer.
                        val who = e.customerId?.let { " · ${names[it] ?: "?"}" } ?: ""
                        // An unknown kind is shown as its raw value, and a missing item as an
                        // empty string.
                        Text("${KIND_LABEL[e.kind] ?: e.kind}: ${e.item ?: ""}$who", fontWeight = FontWeight.Bold)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            SourceBadge(e.ai)
                            if (e.pending) Pill("Waiting", c.amber, c.amberSoft, Icons.Outlined.Schedule)
                        }
                    }
                    // Formatted with the same currency as the totals above.
                    Text(Ledger.money(e.amount, cur), fontFamily = Mono, fontWeight = FontWeight.SemiBold)
                    // Tapping only marks the line; nothing is removed until the dialog below is
                    // confirmed.
                    IconButton({ toDelete = e }) { Icon(Icons.Outlined.Delete, "Delete line", tint = c.muted) }
                }
            }
        }
    }
    // Drawn outside Page so the dialog lies over the whole screen. Confirm calls onRemove and then
    // closes; dismiss or cancel just clears toDelete.
    toDelete?.let { e ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = deleteLineQuestion,
            text = { Text("${e.item ?: KIND_LABEL[e.kind]} · ${Ledger.money(e.amount, cur)}") },
            confirmButton = { TextButton({ onRemove(e); toDelete = null }) { Text("Delete", color = c.cta) } },
            dismissButton = { TextButton({ toDelete = null }, content = keepButtonText) },
        )
    }
}

// ---------- Snap ----------

@Composable
fun SnapScreen(
    photo: Bitmap?, busy: Boolean, read: Ai.Read?, ai: Ai, money: (Double) -> String,
    onPickCamera: () -> Unit, onPickGallery: () -> Unit, onSample: (String) -> Unit,
    onAnalyze: () -> Unit, onSave: (List<Line>) -> Unit,
) {
    Page("Snap a page", "A photo of a notebook page or a receipt. It is read on this phone first.") {
        KCard {
            // The photo is limited to 320 dp high and scaled with Fit, so the whole page stays
            // visible without cropping.
            if (photo != null) Image(photo.asImageBitmap(), "Page photo", wide.heightIn(max = 320.dp), contentScale = ContentScale.Fit)
            else Muted("No photo yet.")
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onPickCamera, content = takePhotoButtonContent)
                OutlinedButton(onPickGallery, content = chooseButtonContent)
            }
            Muted("Or try a sample page:")
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each sample chip passes the page id, not its label.
                for (p in Samples.PAGES) AssistChip({ onSample(p.id) }, { Text(p.label) })
            }
            // Reading needs a photo and no read already running; while busy the label changes to
            // "Reading…".
            Button(onAnalyze, wide.padding(top = 8.dp).height(52.dp), enabled = photo != null && !busy,
                shape = RoundedCornerShape(14.dp), colors = ctaColors()) { Text(if (busy) "Reading…" else "Read this page") }
            Busy(busy)
        }
        // The draft editor appears once a read result exists; Snap passes withCheck = true, while
        // the Note screen passes false.
        read?.let { DraftEditor(it, withCheck = true, ai = ai, money = money, onSave = onSave) }
    }
}

// ---------- Note ----------

@Composable
fun NoteScreen(
    lang: String, busy: Boolean, read: Ai.Read?, ai: Ai, money: (Double) -> String, dictated: String?,
    onDictate: (String) -> Unit, onAnalyze: (text: String, lang: String) -> Unit, onSave: (List<Line>) -> Unit,
) {
    var text by remember { mutableStateOf("") }
    // Keyed on lang, so a new language from the caller resets the note language; a sample chip can
    // still override it.
    var noteLang by remember(lang) { mutableStateOf(lang) }
    // Runs again only when dictated changes, and then replaces whatever was typed; a null value
    // leaves the text alone.
    LaunchedEffect(dictated) { dictated?.let { text = it } }
    Page("Write a note", "Type or say what you sold, bought, or who owes you.") {
        KCard {
            OutlinedTextField(text, { text = it }, wide.heightIn(min = 120.dp), placeholder = saleNoteText)
            Row(Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A sample replaces both the text and the note language with the sample's own.
                for (s in Rules.SAMPLES) AssistChip({ text = s.text; noteLang = s.lang }, { Text(s.label) })
            }
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Dictation uses the note's current language, which may differ from the profile
                // language after picking a sample.
                OutlinedButton({ onDictate(noteLang) }) {
                    Icon(Icons.Outlined.Mic, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Dictate")
                }
                // The text is sent untrimmed; only an all-blank note keeps the button disabled.
                Button({ onAnalyze(text, noteLang) }, enabled = text.isNotBlank() && !busy, colors = ctaColors()) {
                    Text(if (busy) "Reading…" else "Read it")
                }
            }
            Busy(busy)
        }
        read?.let { DraftEditor(it, withCheck = false, ai = ai, money = money, onSave = onSave) }
    }
}

// ---------- Owed ----------

private fun noText() = Ai.Written("", emptyList(), "", 0, emptyList())

/**
 * Shows a written result: its text, each highlight as a bold bullet, a badge naming the source
 * with its time in ms, and the trace box only when the trace has any lines.
 */
@Composable
private fun WrittenText(w: Ai.Written) {
    Text(w.text, modifier = Modifier.padding(top = 8.dp))
    for (h in w.highlights) Text("• $h", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
    Row(Modifier.padding(top = 8.dp)) { SourceBadge(w.source, w.ms) }
    if (w.trace.isNotEmpty()) TraceBox(w.trace)
}

@Composable
fun OwedScreen(
    state: KayeState, money: (Double) -> String,
    onPayment: (name: String, kind: String, amount: Double) -> Unit,
    onReminder: suspend (Balance) -> Ai.Written,
    onShare: (String) -> Unit,
) {
    val c = kc
    val scope = rememberCoroutineScope()
    // Balances are worked out afresh from the credit records and customers on every recomposition.
    val balances = Ledger.balances(state.credit, state.customers)
    var name by remember { mutableStateOf("") }
    // Holds "credit" or "payment", the exact strings handed to onPayment.
    var kind by remember { mutableStateOf("credit") }
    var amount by remember { mutableStateOf("") }
    var paying by remember { mutableStateOf<Balance?>(null) }
    // Id of the one customer whose reminder panel is open; opening another replaces it.
    var remindFor by remember { mutableStateOf<String?>(null) }
    // Plain MutableState holders rather than delegated vars, so they can be passed to
    // remindOwedBalance and changed from the coroutine. Both are shared by every row.
    val reminder = remember { mutableStateOf(noText()) }
    val busy = remember { mutableStateOf(false) }
    Page("Owed") {
        // Adds up owed across every balance; the Month screen first keeps only balances above
        // zero.
        Kpi("Customers owe you", money(balances.sumOf { it.owed }), c.amber, wide, hi = true)
        KCard {
            SectionTitle("Record credit or a payment")
            OutlinedTextField(name, { name = it }, wide, label = customerNameLabel, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(kind == "credit", { kind = "credit" }, label = tookOnCreditLabel)
                FilterChip(kind == "payment", { kind = "payment" }, label = paidBackLabel)
            }
            OutlinedTextField(amount, { amount = it }, wide, label = amountLabel, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            // Parsed on each recomposition; a null from Rules.toNumber becomes 0, which keeps Save
            // disabled, so "abc" cannot be saved.
            val amt = Rules.toNumber(amount) ?: 0.0
            // After saving, name and amount are cleared but the chosen kind stays for the next
            // entry.
            Button({ onPayment(name.trim(), kind, amt); name = ""; amount = "" }, Modifier.padding(top = 8.dp),
                enabled = name.isNotBlank() && amt > 0, colors = ctaColors(), content = saveButtonText)
        }
        NotebookCard {
            SectionTitle("Balances")
            if (balances.isEmpty()) Muted("Nobody owes you anything.")
            for (b in balances) {
                Row(wide.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(b.name, fontWeight = FontWeight.Bold)
                        if (b.last.isNotEmpty()) Muted("Last: ${b.last}", 12)
                    }
                    Text(money(b.owed), fontFamily = Mono, fontWeight = FontWeight.SemiBold)
                }
                // Pay-back and reminder actions appear only for customers who still owe something.
                if (b.owed > 0) Row {
                    TextButton({ paying = b }, content = paidBackButtonText)
                    TextButton({
                        // The panel and busy flag are set before launching, so progress shows at
                        // once. Because busy is shared, every row's Reminder button is disabled
                        // until the current one finishes.
                        remindFor = b.id; busy.value = true
                        // rememberCoroutineScope is cancelled when this screen leaves composition,
                        // which also stops a reminder still being written.
                        scope.launch { remindOwedBalance(onReminder, b, reminder, busy) }
                    }, enabled = !busy.value) { Text("Reminder") }
                }
                // Only the matching row shows progress and the result, and the text appears only
                // once busy is cleared and the text is not blank.
                if (remindFor == b.id) {
                    Busy(busy.value)
                    if (!busy.value && reminder.value.text.isNotBlank()) {
                        WrittenText(reminder.value)
                        // Only the reminder text is shared; highlights and trace stay on screen.
                        Button({ onShare(reminder.value.text) }, Modifier.padding(top = 8.dp), content = shareButtonText)
                    }
                }
            }
        }
    }
    // Records a payment of the full owed amount under the customer's name; a partial payment has
    // to go through the form.
    paying?.let { b ->
        AlertDialog(
            onDismissRequest = { paying = null },
            title = { Text("${b.name} paid back") },
            text = { Text("Record that ${b.name} paid back all of ${money(b.owed)}? For part of it, use the form above.") },
            confirmButton = { TextButton({ onPayment(b.name, "payment", b.owed); paying = null }, content = saveTextButtonText) },
            dismissButton = { TextButton({ paying = null }, content = cancelTextButtonText) },
        )
    }
}

// ---------- Month ----------

@Composable
fun MonthScreen(
    state: KayeState, money: (Double) -> String, onMonth: (Int) -> Unit,
    onLoadMonth: suspend (String) -> Ai.Written?, onWrite: suspend (Totals) -> Ai.Written,
    onShare: (String) -> Unit,
) {
    val c = kc
    val scope = rememberCoroutineScope()
    // Only customers with a balance above zero count toward the owed total and the number of
    // customers owing.
    val owing = Ledger.balances(state.credit, state.customers).filter { it.owed > 0 }
    // Totals for the selected month, with the owed sum and the count of owing customers passed in
    // alongside the entries.
    val t = Ledger.totals(state.entries, state.month, state.profile?.currency ?: "HTG", owing.sumOf { it.owed }, owing.size)
    // Keyed on the month, so switching months starts with a blank record and a cleared busy flag.
    val record = remember(state.month) { mutableStateOf(noText()) }
    val busy = remember(state.month) { mutableStateOf(false) }
    // Loads any record already saved for the month; null leaves the blank placeholder.
    LaunchedEffect(state.month) { onLoadMonth(state.month)?.let { record.value = it } }
    // YearMonth.parse needs the ISO year-month form and throws on anything else; the title is
    // always in English, whatever the device locale.
    val title = YearMonth.parse(state.month).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))
    Page("Month") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // onMonth receives an offset of -1 or +1, not a month value.
            IconButton({ onMonth(-1) }, content = previousMonthIcon)
            Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton({ onMonth(1) }, content = nextMonthIcon)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Kpi("Sales", money(t.sales), c.green, Modifier.weight(1f), hi = true)
            Kpi("Costs", money(t.expenses), c.cta, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Kpi("Profit", money(t.profit), c.accent, Modifier.weight(1f))
            Kpi("Owed to you", money(t.owed), c.amber, Modifier.weight(1f))
        }
        KCard {
            SectionTitle("Sales by week")
            // Weeks are numbered from 1 in the order the totals list them.
            t.byWeek.forEachIndexed { i, w -> Row { Text("Week ${i + 1}", Modifier.weight(1f)); Text(money(w), fontFamily = Mono) } }
            Muted("Sales recorded on ${t.daysRecorded} day(s).")
        }
        KCard {
            SectionTitle("Top items")
            if (t.topItems.isEmpty()) Muted("No sales this month yet.")
            for ((item, amt) in t.topItems) Row { Text(item, Modifier.weight(1f)); Text(money(amt), fontFamily = Mono) }
        }
        // With no share figure the pill is hidden; otherwise it shows the percentage of AI-read
        // lines read on the phone.
        t.onDeviceShare?.let {
            Pill("$it% of the AI-read lines were read on this phone", c.green, c.greenSoft, Icons.Outlined.Memory)
        }
        NotebookCard {
            SectionTitle("Monthly record")
            val w = record.value
            if (w.text.isBlank()) Muted("A short record of this month, written from the totals, to show a microfinance officer.")
            else WrittenText(w)
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Busy is set before launching so the button is disabled at once and a second
                // write cannot overlap the first.
                Button({ busy.value = true; scope.launch { writeMonthRecord(onWrite, t, record, busy) } },
                    enabled = !busy.value, colors = ctaColors()) { Text(if (w.text.isBlank()) "Write the record" else "Write it again") }
                if (w.text.isNotBlank()) {
                    // The shared text is "title: record" followed by one "- highlight" line per
                    // highlight; title "T", text "R" and highlights [a, b] give "T: R\n- a\n- b".
                    TextButton({ onShare((listOf("$title: ${w.text}") + w.highlights.map { "- $it" }).joinToString("\n")) },
                        content = shareTextButtonText)
                }
            }
            Busy(busy.value)
        }
    }
}

// ---------- Settings ----------

@Composable
fun SettingsScreen(
    state: KayeState, ai: Ai, downloadPct: Int?,
    onSaveProfile: (Repo.Profile) -> Unit, onDownload: () -> Unit,
    onLink: (email: String, password: String) -> Unit, onExport: () -> Unit, onLoadSample: () -> Unit,
    onDelete: () -> Unit, onSignOut: () -> Unit,
) {
    val c = kc
    val p = state.profile
    // These fields are keyed on the profile, so when state.profile changes they reset to its
    // values and any unsaved edits are dropped.
    var name by remember(p) { mutableStateOf(p?.name ?: "") }
    var business by remember(p) { mutableStateOf(p?.business ?: "") }
    var market by remember(p) { mutableStateOf(p?.market ?: "") }
    var currency by remember(p) { mutableStateOf(p?.currency ?: CURRENCIES[0]) }
    var lang by remember(p) { mutableStateOf(p?.lang ?: "en") }
    // The link-account fields are not keyed and keep their input across profile changes.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmClear by remember { mutableStateOf(false) }
    Page("Settings") {
        KCard {
            SectionTitle("Your profile")
            OutlinedTextField(name, { name = it }, wide, label = nameLabel, singleLine = true)
            OutlinedTextField(business, { business = it }, wide, label = businessLabel, singleLine = true)
            OutlinedTextField(market, { market = it }, wide, label = marketLabel, singleLine = true)
            Choice("Currency", CURRENCIES.map { it to it }, currency) { currency = it }
            Choice("Language", LANGS, lang) { lang = it }
            Button({ onSaveProfile(Repo.Profile(name.trim(), business.trim(), currency, market.trim(), lang)) },
                Modifier.padding(top = 8.dp), enabled = name.isNotBlank(), content = saveNotebookButtonText)
        }
        KCard {
            SectionTitle("Gemini Nano on this phone")
            // Only the exact status "available" counts as ready; any other status text is shown in
            // amber.
            val ready = state.nano == "available"
            Row { Pill(state.nano, if (ready) c.green else c.amber, if (ready) c.greenSoft else c.amberSoft, Icons.Outlined.Memory) }
            // While a download runs, its 0–100 percentage is turned into a 0–1 fraction (40
            // becomes 0.4) and the download button is hidden.
            if (downloadPct != null) {
                LinearProgressIndicator({ downloadPct / 100f }, wide.padding(top = 8.dp))
                Muted("Downloading… $downloadPct%")
            } else if (!ready) {
                OutlinedButton(onDownload, Modifier.padding(top = 8.dp)) { Text("Download Gemini Nano") }
            }
            Muted("AI settings come from ${ai.configSource}. Cloud model: ${ai.cloudModel}.")
        }
        // Guests get the link-account card; signed-in users see their email instead, or nothing
        // when there is none.
        if (state.anonymous) KCard {
            SectionTitle("Keep your notebook")
            Muted("You are a guest. Save this notebook to an email and password to keep it.")
            OutlinedTextField(email, { email = it }, wide, label = emailFieldLabel, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedTextField(password, { password = it }, wide, label = passwordFieldLabel, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            Button({ onLink(email.trim(), password) }, Modifier.padding(top = 8.dp), content = saveMyNotebookButtonText)
        } else state.email?.let { Muted("Signed in as $it") }
        KCard {
            SectionTitle("Your notebook")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onExport) { Text("Export") }
                OutlinedButton(onLoadSample, content = loadSampleButtonText)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only opens the confirmation; nothing is cleared until Clear is tapped in the
                // dialog.
                OutlinedButton({ confirmClear = true }) { Text("Clear notebook", color = c.cta) }
                OutlinedButton(onSignOut, content = signOutButtonText)
            }
        }
        KCard(content = privacyContent)
    }
    // The dialog closes before onDelete runs, and its text tells the demo account, which returns
    // to the sample, apart from everyone else, who loses everything.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Clear the notebook?") },
            text = { Text(if (state.email == DEMO_EMAIL) "The demo notebook goes back to the sample." else "Every line, customer and monthly record is deleted.") },
            confirmButton = { TextButton({ confirmClear = false; onDelete() }) { Text("Clear", color = c.cta) } },
            dismissButton = { TextButton({ confirmClear = false }, content = cancelDialogButtonText) },
        )
    }
}

/*
 * Turns a market vendor's notebook photos and typed notes into Line records, and writes a monthly
 * summary and payment reminders. Every model call goes through run, which builds a fresh
 * GenerativeModel from the current settings, times the call, logs an analytics event and tags the
 * answer as on_device or in_cloud. A photo reading goes through parsing (pipe lines or JSON), then
 * splitTotal, reconcileKinds and check, and the check result decides whether the cloud is offered.
 * loadRemoteConfig should finish before the other calls, because prompts, parsers and mode choices
 * read the mutable settings fields at call time. When the model is missing or fails, the readers
 * and writers fall back to the offline rules or to templates.
 */
package com.zenveria.kaye

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.firebase.Firebase
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.InferenceMode
import com.google.firebase.ai.InferenceSource
import com.google.firebase.ai.OnDeviceConfig
import com.google.firebase.ai.ai
import com.google.firebase.ai.ondevice.DownloadStatus
import com.google.firebase.ai.ondevice.FirebaseAIOnDevice
import com.google.firebase.ai.ondevice.OnDeviceModelStatus
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.analytics.analytics
import com.google.firebase.analytics.logEvent
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import kotlin.math.abs

/**
 * Everything Kaye's language model does, phone-first.
 *
 *  - Gemini Nano on the phone reads photos of notebook pages and short notes, and writes the monthly
 *    record and reminders when the language is listed as supported on the device.
 *  - A photo goes to the cloud only after the vendor agrees on screen: either the on-device
 *    arithmetic check failed, or the phone could not read it.
 *  - On the cloud note path the customer names are swapped for short tokens (C1, C2) on the phone,
 *    and put back on the phone. A cloud reminder only sees {NAME}.
 *  - The cloud model, the device languages, the sum tolerance, the cloud-photo flag and the line
 *    limit come from Firebase Remote Config.
 *  - Every call is reported to Firebase Analytics with its latency and its source: on_device
 *    or in_cloud.
 */
class Ai(private val context: Context) {

    /**
     * Internal result of run: the reply text (empty when the model returned none), the source
     * label and the elapsed milliseconds.
     */
    private data class Answer(val text: String, val source: String, val ms: Long)
    /**
     * ok is true only when issues is empty. sum is the total that was compared with the page
     * total: the sale lines, or all lines when none is a sale. total repeats the written total, or
     * is null when none was written.
     */
    data class Check(val ok: Boolean, val issues: List<String>, val sum: Double, val total: Double?)
    // hidden counts the names and phone numbers replaced on the phone before a cloud call
    data class Read(
        val lines: MutableList<Line>,
        val totalWritten: Double?,
        val source: String,
        val ms: Long,
        val trace: List<String>,
        val hidden: Int = 0
    )
    /**
     * highlights holds at most four lines taken from the model reply. Template output has source
     * "rules", ms 0 and no highlights.
     */
    data class Written(val text: String, val highlights: List<String>, val source: String, val ms: Long, val trace: List<String>)

    // defaults; updated by loadRemoteConfig
    var cloudModel = "gemini-3.5-flash-lite"
    /**
     * Language codes for which Gemini Nano is used, tested with `lang in deviceLanguages` by
     * readNote, writeRecord and writeReminder.
     */
    var deviceLanguages = listOf("")
    /**
     * Relative slack used by check and matchesTotal: a difference passes when it is at most
     * max(1.0, tolerance × amount). For example, an amount of 1000 at 0.02 allows 20, while an
     * amount of 30 allows only 1.
     */
    var tolerance = 0.02
    var cloudPhotos = true
    /**
     * Caps both the number of lines the prompts ask for and the number the parsers keep, through
     * take(maxLines).
     */
    var maxLines = 20
    /**
     * A label for where the current settings came from, set only by loadRemoteConfig.
     */
    var configSource = "app defaults"

    /**
     * Defaults are registered before the fetch, so the getters return them for keys the server
     * does not define. The fetch interval of 1800 seconds means a new fetch happens at most once
     * every 30 minutes.
     */
    suspend fun loadRemoteConfig() {
        try {
            val rc = Firebase.remoteConfig
            rc.setConfigSettingsAsync(remoteConfigSettings { minimumFetchIntervalInSeconds = 1800 }).await()
            rc.setDefaultsAsync(
                mapOf(
                    "kaye_cloud_model" to cloudModel,
                    "kaye_device_languages_android" to "",
                    "kaye_sum_tolerance" to "0.02",
                    "kaye_cloud_photos_allowed" to "true",
                    "kaye_max_lines" to "20"
                )
            ).await()
            rc.fetchAndActivate().await()
            // A blank model name is ignored, and the current cloudModel is kept.
            rc.getString("kaye_cloud_model").takeIf { it.isNotBlank() }?.let { cloudModel = it }
            // The setting is a comma-separated list. Entries are trimmed and empty ones dropped;
            // if nothing is left, the default list is used.
            deviceLanguages = rc.getString("kaye_device_languages_android").split(",")
                .map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("") }
            // Only values strictly between 0 and 0.2 are taken. For example, 0.25 is ignored and
            // the previous tolerance stays.
            rc.getDouble("kaye_sum_tolerance").takeIf { it > 0.0 && it < 0.2 }?.let { tolerance = it }
            // The flag is taken as it is, with no range check.
            cloudPhotos = rc.getBoolean("kaye_cloud_photos_allowed")
            // Only values from 5 to 40 are taken. For example, 50 keeps the previous maxLines (20
            // by default).
            rc.getLong("kaye_max_lines").toInt().takeIf { it in 5..40 }?.let { maxLines = it }
            configSource = "Firebase Remote Config"
        } catch (_: Exception) {
            // Any failure ends up here. Fields already assigned before the failing step keep their
            // new values; the rest keep their previous values.
            configSource = "app defaults (offline)"
        }
    }

    /**
     * The result is one of four strings, and only "available" turns on the on-device paths in the
     * readers and writers. Any throwable from the status check counts as "unavailable".
     */
    suspend fun modelStatus(): String = try {
        when (FirebaseAIOnDevice.checkStatus()) {
            OnDeviceModelStatus.AVAILABLE -> "available"
            OnDeviceModelStatus.DOWNLOADABLE -> "downloadable"
            OnDeviceModelStatus.DOWNLOADING -> "downloading"
            else -> "unavailable"
        }
    } catch (_: Throwable) { "unavailable" }

    /**
     * Returns the SDK download progress flow, which the caller collects. Nothing in this class
     * calls it.
     */
    fun download(): Flow<DownloadStatus> = FirebaseAIOnDevice.download()

    /**
     * Both INTERNET and VALIDATED are required, so a network that has not passed validation counts
     * as offline. A missing ConnectivityManager, or no active network, also returns false.
     */
    fun online(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * A new model is built on every call, so changes to cloudModel and maxLines take effect at
     * once. json switches on structured output with linesSchema, which only the cloud paths use.
     * The on-device output is capped at 256 tokens, against 1200 for the cloud.
     */
    private fun model(mode: InferenceMode, json: Boolean): GenerativeModel {
        val base = Firebase.ai(backend = GenerativeBackend.googleAI())
        return base.generativeModel(
            modelName = cloudModel,
            generationConfig = generationConfig {
                if (json) {
                    responseMimeType = "application/json"
                    // linesSchema is a property set during construction, so it already holds a
                    // value by the time any call reaches here.
                    responseSchema = linesSchema
                }
                temperature = 0.1f
                maxOutputTokens = 1200
            },
            onDeviceConfig = OnDeviceConfig(mode = mode, maxOutputTokens = 256, temperature = 0.1f)
        )
    }

    /**
     * The timing includes building the model. The 90-second withTimeout throws on expiry, and
     * every caller catches it as a Throwable and falls back. The analytics logging is wrapped in
     * runCatching, so a logging failure never loses the answer.
     */
    private suspend fun run(mode: InferenceMode, json: Boolean, feature: String, parts: Content.Builder.() -> Unit): Answer {
        val t0 = System.currentTimeMillis()
        val r = withTimeout(90_000) {
            model(mode, json).generateContent(content { parts() })
        }
        val ms = System.currentTimeMillis() - t0
        // Any source other than ON_DEVICE is labeled in_cloud, so the label reflects where the SDK
        // actually ran, not the mode that was asked for.
        val source = if (r.inferenceSource == InferenceSource.ON_DEVICE) "on_device" else "in_cloud"
        runCatching {
            Firebase.analytics.logEvent("ai_call") {
                param("feature", feature)
                param("source", source)
                param("", ms)
                param("mode", mode.toString())
            }
        }
        // A null reply becomes an empty string, from which the parsers produce no lines.
        return Answer(r.text ?: "", source, ms)
    }

    // --- arithmetic verification to run on every photo reading ---
    fun check(lines: List<Line>, totalWritten: Double?): Check {
        val issues = mutableListOf<String>()
        for (l in lines) {
            val q = l.qty; val u = l.unitPrice
            if (q != null && u != null && q > 0 && u > 0) {
                val exp = q * u
                if (abs(exp - l.amount) > maxOf(1.0, tolerance * l.amount)) {
                    issues += "${l.item}${fmt(q)}${fmt(u)} = ${fmt(exp)}, but the line says ${fmt(l.amount)}."
                }
            }
        }
        // the page total is compared with the sale lines, or with all lines when none is a sale
        val sales = lines.filter { it.kind == "sale" }.ifEmpty { lines }.sumOf { it.amount }
        // A null or zero written total skips the page comparison. In that case the check fails
        // only on line arithmetic or on an empty list.
        if (totalWritten != null && totalWritten > 0 && abs(sales - totalWritten) > maxOf(1.0, tolerance * totalWritten)) {
            issues += "The lines add up to ${fmt(sales)}, but the page total says ${fmt(totalWritten)}."
        }
        // An empty list sums to 0. If a positive total was written, both the total issue and this
        // issue are added.
        if (lines.isEmpty()) issues += "No money lines were found."
        return Check(issues.isEmpty(), issues, sales, totalWritten)
    }

    // kinds can be read wrong even when every number adds up. When all sale and expense lines together
    // match the written page total but the sales alone do not, the costs are counted as sales and a
    // note for the screen is returned.
    private fun reconcileKinds(lines: List<Line>, total: Double?): String? {
        // Without a positive written total there is nothing to reconcile against.
        if (total == null || total <= 0) return null
        val entries = lines.filter { it.kind == "sale" || it.kind == "expense" }
        val counted = entries.filter { it.kind == "sale" }
        // Reconciling requires at least one sale, at least one expense, and sales making up at
        // least half of the entries. For example, 3 sales and 2 expenses pass (6 ≥ 5), while 1
        // sale and 3 expenses do not.
        if (counted.isEmpty() || counted.size >= entries.size || counted.size * 2 < entries.size) return null
        // If the sales alone already match the total, the kinds are left as they were read.
        if (matchesTotal(total, counted.sumOf { it.amount })) return null
        if (!matchesTotal(total, entries.sumOf { it.amount })) return null
        val moved = entries.size - counted.size
        // The Line objects are changed in place, so the caller's list sees the new kinds, and
        // check afterwards counts them as sales. For example, sales 1000 + 500 and expense 400
        // against a total of 1900: the sales (1500) miss by 400, all entries (1900) match, so one
        // line is moved.
        entries.forEach { it.kind = "sale" }
        return "$moved line(s) were read as costs, but all lines together match the page total, so they were counted as sales. Check before saving."
    }

    /**
     * The same tolerance rule that check uses for the page total.
     */
    private fun matchesTotal(total: Double, sum: Double) =
        abs(sum - total) <= maxOf(1.0, tolerance * total)

    // --- photo of a page ---
    // Phone first: on-device Gemini Nano writes plain pipe lines. The photo goes to the cloud only with
    // the vendor's explicit on-screen agreement, when the phone could not read it or the numbers did not add up.
    suspend fun readPage(photo: Bitmap, confirmCloud: suspend (reason: String) -> Boolean): Read {
        // t0 is used only when no model call set ms, to report the elapsed time of the whole
        // attempt.
        val t0 = System.currentTimeMillis()
        val trace = mutableListOf<String>()
        val online = online()
        val status = modelStatus()
        trace += "Gemini Nano on this phone: $status. Network: ${if (online) "online" else "offline"}."

        // These are the results when nothing is read: no lines, no total and source "manual".
        var lines = listOf<Line>()
        var total: Double? = null
        var source = "manual"
        var ms = 0L
        // readHere is set only once parsing succeeds, even with zero lines. It separates "read on
        // this phone" from "failed or not tried" when choosing the reason for the cloud.
        var readHere = false

        if (status == "available") {
            trace += "Photos stay on the phone first: ONLY_ON_DEVICE."
            try {
                val a = run(InferenceMode.ONLY_ON_DEVICE, false, "read_page") {
                    addImage(photo); addText(devicePagePrompt())
                }
                // The on-device path has no JSON schema, so its reply is parsed as pipe lines.
                val (l, t) = parsePipes(a.text); lines = l; total = t; source = a.source; ms = a.ms
                readHere = true
            } catch (e: Throwable) {
                trace += "Gemini Nano could not read it (${e.message ?: e.javaClass.simpleName})."
            }
        } else {
            trace += "No on-device model on this phone, so the photo cannot be read here."
        }

        // kinds are reconciled before the arithmetic check, which decides whether the cloud is offered
        reconcileKinds(lines, total)?.let { trace += it }
        // check also runs when nothing was read here, but its result only matters for needsCloud
        // when readHere is true.
        val c = check(lines, total)
        if (readHere) {
            trace += if (c.ok) "Arithmetic check passed: every line and the page total add up."
            else "Arithmetic check failed: ${c.issues.joinToString(" ")}"
        }

        // The branches are tested in order. A passing on-device read needs no cloud; otherwise,
        // being offline or having the flag off blocks it. For example, with no on-device read,
        // online and cloudPhotos true, the cloud is offered.
        val needsCloud = when {
            readHere && c.ok -> false
            !online -> false
            !cloudPhotos -> false
            else -> true
        }
        if (needsCloud) {
            val reason = when {
                !readHere && status == "available" -> "Gemini Nano could not read this photo."
                !readHere -> "This phone has no on-device model for photos."
                else -> "The numbers did not add up when read on this phone."
            }
            // confirmCloud suspends until the vendor answers. A false answer keeps the on-device
            // lines, even if they failed the check.
            if (confirmCloud(reason)) {
                trace += "You agreed to send this one photo to Gemini in the cloud (ONLY_IN_CLOUD, $cloudModel)."
                try {
                    val a = run(InferenceMode.ONLY_IN_CLOUD, true, "read_page") {
                        addImage(photo); addText(cloudPagePrompt())
                    }
                    // A successful cloud read replaces the on-device lines and source completely.
                    // If the call or parsing throws, the earlier lines, total and source stay.
                    val (l, t) = parseJson(a.text); lines = l; total = t; source = a.source; ms = a.ms
                    reconcileKinds(lines, total)?.let { trace += it }
                    val c2 = check(lines, total)
                    // The cloud result is returned even when its check fails; only the trace
                    // records the problem.
                    trace += if (c2.ok) "Cloud read: the numbers add up." else "Cloud read: ${c2.issues.joinToString(" ")} Check the lines before saving."
                } catch (e: Throwable) {
                    trace += "The cloud could not read it either (${e.message ?: "error"})."
                }
            } else {
                trace += "You kept the photo on this phone. Fix the lines by hand."
            }
        } else if (!online && !readHere) {
            trace += "Offline: type the lines by hand; they will sync later."
        }
        // ms stays 0 when no model call succeeded, so the overall elapsed time is reported
        // instead.
        if (ms <= 0L) ms = System.currentTimeMillis() - t0
        // No names are hidden on the photo path, so hidden keeps its default of 0.
        return Read(lines.toMutableList(), total, source, ms, trace)
    }

    // --- short typed note ---
    // The offline rules always read the note first. Gemini Nano reads it on the phone when the language
    // is supported there; otherwise, when online, the cloud reads it with names replaced by tokens.
    suspend fun readNote(text: String, lang: String, known: List<String>): Read {
        val t0 = System.currentTimeMillis()
        val trace = mutableListOf<String>()
        // The offline rules run first, so the fallback result is ready at every exit below.
        val rules = Rules.parse(text)
        trace += "Offline rules found ${rules.lines.size} line(s) instantly."
        val online = online()
        val status = modelStatus()
        trace += "Gemini Nano on this phone: $status. Network: ${if (online) "online" else "offline"}."

        val langOnDevice = lang in deviceLanguages
        // Codes without an entry are named English in the prompts and trace lines.
        val langName = LANG_NAMES[lang] ?: "English"

        try {
            if (status == "available" && langOnDevice) {
                trace += "$langName note and Gemini Nano is ready: ONLY_ON_DEVICE. Nothing leaves this phone."
                val a = run(InferenceMode.ONLY_ON_DEVICE, false, "read_note") {
                    addText(
                        "A market vendor wrote this note in $langName. Write one line per money entry, at most $maxLines, " +
                        "as kind|item|qty|unit_price|amount|customer " +
                        "(kind: sale, expense, credit = customer owes, payment = customer paid back; " +
                        "\"each\" means unit price; amount is the line total; empty fields allowed). No other text.\n" +
                        "Note: \"\"\"" + text + "\"\"\""
                    )
                }
                // A note has no page total, so the parsed total is dropped and the Read total is
                // null.
                val (l, _) = parsePipes(a.text)
                // An empty on-device result falls through to the rules return below; it is not
                // sent to the cloud.
                if (l.isNotEmpty()) return Read(l.toMutableList(), null, a.source, a.ms, trace)
                trace += "Gemini Nano found no lines; using the offline rules."
            } else if (!online) {
                trace += "Offline and no on-device model for $langName: the offline rules answer."
            } else {
                // The names to hide are the known customers plus the names the offline rules
                // found. The result supplies the masked text, the count of replacements and the
                // token map used for restoring them.
                val hidden = Rules.hideNames(text, known + rules.names)
                trace += if (status == "available") "Gemini Nano on this phone is validated for ${deviceLanguages.joinToString()}, not $langName, so this note goes to the cloud."
                         else "No on-device model on this phone, so this note goes to the cloud."
                trace += "Before sending, ${hidden.count} name(s) and phone number(s) were replaced on this phone (e.g. \u201cC1\u201d)."
                val a = run(InferenceMode.ONLY_IN_CLOUD, true, "read_note") {
                    addText(
                        "A market vendor wrote this note about today's business, in $langName. " +
                        "Turn it into notebook lines, at most $maxLines, as JSON (readable, lines[kind,item,qty,unit_price,amount,customer]). " +
                        "kind: sale, expense, credit (customer owes), payment (customer paid back). " +
                        "Customer names appear as tokens like C1: copy them exactly into customer. " +
                        "For credit and payment lines, item is \"Credit\" or \"Payment\". " +
                        "qty and unit_price only if given (\"each\", \"chak\", \"chacun\", \"cada\" = unit price). " +
                        "amount is the line total. Do not invent lines.\n" +
                        "Note: \"\"\"${hidden.text}\"\"\""
                    )
                }
                val (l, _) = parseJson(a.text)
                // Tokens are restored in both customer and item. The item keeps its cloud text
                // when restore returns null.
                val restored = l.map {
                    it.copy(
                        customer = Rules.restore(it.customer, hidden.map),
                        item = Rules.restore(it.item, hidden.map) ?: it.item
                    )
                }
                if (restored.isNotEmpty()) {
                    trace += "Names were put back on this phone."
                    // hidden.count is reported only on this cloud path.
                    return Read(restored.toMutableList(), null, a.source, a.ms, trace, hidden.count)
                }
                trace += "The AI found no lines; using the offline rules."
            }
        } catch (e: Throwable) {
            trace += "The AI did not answer (${e.message ?: e.javaClass.simpleName}); using the offline rules."
        }
        // The rules fallback reports the time measured from the start of the call.
        return Read(rules.lines.toMutableList(), null, "rules", System.currentTimeMillis() - t0, trace)
    }

    // --- monthly record ---
    suspend fun writeRecord(t: Totals, lang: String): Written {
        val trace = mutableListOf("Built from totals only: no customer names, no single entries.")
        val langName = LANG_NAMES[lang] ?: "English"
        val status = modelStatus()
        val online = online()
        // The PREFER modes leave the final choice to the SDK. The source label from run shows
        // where the text was actually written.
        val mode = when {
            status == "available" && lang in deviceLanguages -> InferenceMode.PREFER_ON_DEVICE
            online -> InferenceMode.PREFER_IN_CLOUD
            else -> null
        }
        if (mode != null) {
            trace += if (mode == InferenceMode.PREFER_ON_DEVICE) "Gemini Nano is ready: PREFER_ON_DEVICE."
                     else "${if (status == "available") "Gemini Nano is not validated for $langName" else "No on-device model"}: PREFER_IN_CLOUD with the totals only."
            try {
                val a = run(mode, false, "month_record") {
                    addText(
                        "You help a market vendor show their monthly business record to a microfinance officer. " +
                        "Write in $langName, plain and factual, 3 to 5 sentences: sales, costs, profit, the trend across the weeks, " +
                        "best-selling items and money still owed by customers. " +
                        "Then up to 3 short highlights, each on its own line starting with \"- \". " +
                        "No financial advice, no loan recommendations. Use only these totals (currency ${t.currency}):\n" + t.toPromptJson()
                    )
                }
                // Lines starting with "- " (after trimming) become highlights, and all other lines
                // form the body. The prompt asks for up to 3 highlights; up to 4 are kept, each
                // capped at 160 characters.
                val lines = a.text.lines()
                val body = lines.filterNot { it.trim().startsWith("- ") }.joinToString("\n").trim()
                val bullets = lines.filter { it.trim().startsWith("- ") }
                    .map { it.trim().removePrefix("- ").take(160) }.take(4)
                // The body is capped at 1800 characters. A blank body falls back to the template,
                // even if highlights were returned.
                if (body.isNotBlank()) return Written(body.take(1800), bullets, a.source, a.ms, trace)
            } catch (e: Throwable) {
                trace += "The AI did not answer (${e.message ?: "error"})."
            }
        } else {
            trace += "Offline and no on-device model: a plain template summary."
        }
        // The template uses only the totals, formatted through Ledger.money in the record's
        // currency.
        val cur = t.currency
        val body = "${t.month}, sales were ${Ledger.money(t.sales, cur)} and costs ${Ledger.money(t.expenses, cur)}, " +
            "so profit was ${Ledger.money(t.profit, cur)}. Sales were recorded on ${t.daysRecorded} day(s). " +
            "Customers still owe ${Ledger.money(t.owed, cur)}."
        return Written(body, emptyList(), "rules", 0, trace)
    }

    // --- gentle reminder ---
    suspend fun writeReminder(name: String, amount: Double, currency: String, lang: String): Written {
        val trace = mutableListOf<String>()
        // Unknown codes default to Haitian Creole here, unlike the English default used in
        // readNote and writeRecord.
        val langName = LANG_NAMES[lang] ?: "Haitian Creole"
        val status = modelStatus()
        val mode = when {
            // The ONLY modes allow no fallback, so on-device is used only for listed languages and
            // the cloud only when online.
            status == "available" && lang in deviceLanguages -> InferenceMode.ONLY_ON_DEVICE
            online() -> InferenceMode.ONLY_IN_CLOUD
            else -> null
        }
        if (mode != null) {
            trace += if (mode == InferenceMode.ONLY_ON_DEVICE) "Written on this phone (ONLY_ON_DEVICE)."
                     else "Written in the cloud. The customer's name was never sent: the AI only saw {NAME}, filled in on this phone."
            try {
                val a = run(mode, false, "reminder") {
                    addText(
                        "Write one short, warm, respectful message (max 40 words) from a market vendor to a regular customer " +
                        "called {NAME}, reminding them they owe ${Ledger.money(amount, currency)}. Write it in $langName. " +
                        "Keep the token {NAME} exactly. No threats, no interest, no pressure. Only the message."
                    )
                }
                // The real name is put in only after the reply arrives, replacing every {NAME}.
                // The message is capped at 400 characters.
                val msg = a.text.trim().replace("{NAME}", name).take(400)
                if (msg.isNotBlank()) return Written(msg, emptyList(), a.source, a.ms, trace)
            } catch (e: Throwable) {
                trace += "The AI did not answer (${e.message ?: "error"})."
            }
        }
        // This is reached when there is no mode, the call failed, or the reply was blank.
        trace += "Template message used."
        // offline templates by language; English otherwise
        val amt = Ledger.money(amount, currency)
        // The template is picked by lang. Any code without a matching branch gets the English
        // text; the amount is formatted once above.
        val msg = when (lang) {
            "" -> "Bonjou $name, se mwen menm nan mache a. Ti rapèl: ou gen $amt ki rete pou peye. Lè ou kapab, pa gen pwoblèm. Mèsi anpil!"
            "" -> "Bonjour $name, petit rappel amical : il reste $amt à régler. Quand vous pourrez. Merci beaucoup !"
            "" -> "Hola $name, un recordatorio amable: quedan $amt por pagar. Cuando pueda. ¡Muchas gracias!"
            else -> "Hello $name, a friendly reminder: $amt is still open. Whenever you can. Thank you!"
        }
        return Written(msg, emptyList(), "rules", 0, trace)
    }

    // --- schemas and parsing ---
    private val lineSchema = Schema.obj(
        mapOf(
            "kind" to Schema.enumeration(listOf("sale", "expense", "credit", "payment")),
            "item" to Schema.str(),
            "qty" to Schema.numDouble(),
            "unit_price" to Schema.numDouble(),
            "amount" to Schema.numDouble(),
            "customer" to Schema.str()
        ),
        optionalProperties = listOf("qty", "unit_price", "customer")
    )
    /**
     * kind is limited to the four KINDS. qty, unit_price and customer are optional in each line,
     * as is total_written at the top level.
     */
    private val linesSchema = Schema.obj(
        mapOf(
            "readable" to Schema.boolean(),
            "total_written" to Schema.numDouble(),
            "lines" to Schema.array(lineSchema)
        ),
        optionalProperties = listOf("total_written")
    )

    /**
     * Matches an item that starts with a total-like word followed by a word boundary. For example,
     * "Grand Total" and "sous-total" match, while "Totals" does not, because no boundary follows
     * "total".
     */
    private val totalRe = Regex("^\\s*(grand\\s+)?(total|tot[aà]l|totalman|sous[- ]total|subtotal|sum|som|suma)\\b", RegexOption.IGNORE_CASE)

    /**
     * The reply ends with a TOTAL line, which parsePipes reads as the written total.
     */
    private fun devicePagePrompt() = """
        You read a photo of a market vendor's handwritten notebook page or a receipt.
        Write one line per money entry, at most $maxLines, in this exact format:
        kind|item|qty|unit_price|amount|customer
        Leave a field empty if it is not written. Then one line: TOTAL|<total written on the page, or empty>.
        $pageRules
        Example:
        sale|Diri|4|250|1000|
        credit|Credit|||500|Madan Pòl
        TOTAL|1900
    """.trimIndent()

    /**
     * The structured output for this prompt comes from linesSchema, because the cloud call passes
     * json = true.
     */
    private fun cloudPagePrompt() = """
        You read a photo of a market vendor's handwritten notebook page or a paper receipt.
        List every money line, at most $maxLines, as JSON: readable, total_written (if a total is written), lines[kind,item,qty,unit_price,amount,customer].
        $pageRules
        readable is false if this is not a notebook page or receipt, or it is too blurry.
    """.trimIndent()

    /**
     * pageRules is read when a prompt is built, which is after construction, so it always holds
     * its value there.
     */
    private val pageRules = """
        - kind: sale (money received for goods), expense (money spent: stock, transport, fees), credit (a customer took goods and still owes), payment (a customer paid back).
        - Headings help: Lavant/Ventes/Sales = sale; Depans/Dépenses/Achte = expense; Kredi/Crédit/Dwe = credit; Peye/Remboursé = payment.
        - item as written (keep Kreyòl or French words). customer only for credit and payment lines.
        - Copy numbers exactly as written, even if the arithmetic looks wrong. Do not invent lines.
    """.trimIndent()

    /**
     * A line is kept only if its first field is one of KINDS, it has at least five fields, and its
     * amount is positive. For example, "sale|Diri|4|250|1000|" gives qty 4, unit price 250, amount
     * 1000 and no customer.
     */
    private fun parsePipes(text: String): Pair<List<Line>, Double?> {
        var total: Double? = null
        val lines = mutableListOf<Line>()
        for (raw in text.lines()) {
            val p = raw.trim().split('|').map { it.trim() }
            if (p.isEmpty()) continue
            // A later TOTAL line overwrites an earlier one. Only digits, dots and commas are
            // passed on to Rules.toNumber.
            if (p[0].equals("TOTAL", true)) { total = Rules.toNumber(p.getOrNull(1)?.filter { it.isDigit() || it == '.' || it == ',' }); continue }
            val kind = p[0].lowercase()
            if (kind !in KINDS || p.size < 5) continue
            val amount = num(p[4]) ?: continue
            lines += Line(
                kind = kind,
                item = cleanItem(p[1]),
                qty = num(p[2]),
                unitPrice = num(p[3]),
                amount = amount,
                customer = p.getOrNull(5)?.ifBlank { null }?.takeIf { it != "-" }
            )
        }
        // The cap is applied before splitTotal, so total-like lines count toward maxLines.
        return splitTotal(lines.take(maxLines), total)
    }

    /**
     * An explicit total wins. For example, lines "Diri 1000" and "Total 1900" with no TOTAL line
     * return just Diri and a total of 1900.
     */
    private fun splitTotal(lines: List<Line>, total: Double?): Pair<List<Line>, Double?> {
        // lines whose item reads as a total are not money lines; when no total was given, the last of
        // them stands for the written total
        val totalLines = lines.filter { totalRe.containsMatchIn(it.item) }
        val cleaned = lines.filterNot { totalRe.containsMatchIn(it.item) }
        return cleaned to (total ?: totalLines.lastOrNull()?.amount)
    }

    private fun parseJson(text: String): Pair<List<Line>, Double?> {
        // Surrounding code fences are stripped first. The object is then cut from the first '{' to
        // the last '}', so any text around it is ignored.
        val clean = text.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        val obj = JSONObject(clean.substring(clean.indexOf('{'), clean.lastIndexOf('}') + 1))
        val arr = obj.optJSONArray("lines")
        val out = mutableListOf<Line>()
        // The loop runs only when arr is not null, because the bound is 0 otherwise.
        for (i in 0 until (arr?.length() ?: 0)) {
            val o = arr!!.getJSONObject(i)
            // optDouble gives NaN for a missing or non-numeric amount. Such lines are skipped, as
            // are amounts of zero or less.
            val amount = o.optDouble("amount")
            if (amount.isNaN() || amount <= 0) continue
            // An unknown kind becomes "sale". A qty or unit_price that is missing, zero or
            // negative becomes null.
            out += Line(
                kind = o.optString("kind").takeIf { it in KINDS } ?: "sale",
                item = cleanItem(o.optString("item")),
                qty = o.optDouble("qty").takeIf { !it.isNaN() && it > 0 },
                unitPrice = o.optDouble("unit_price").takeIf { !it.isNaN() && it > 0 },
                amount = roundCents(amount),
                customer = o.optString("customer").takeIf { it.isNotBlank() }
            )
        }
        val tw = obj.optDouble("total_written").takeIf { !it.isNaN() && it > 0 }
        return splitTotal(out.take(maxLines), tw)
    }

    /**
     * The result is capped at 80 characters, and a blank result becomes "Item".
     */
    private fun cleanItem(raw: String): String {
        var s = raw.replace(Regex(""), "")
        s = s.replace(Regex("", RegexOption.IGNORE_CASE), "").trim()
        return s.take(80).ifBlank { "Item" }
    }

    /**
     * Every character except digits, dots and commas is dropped first. For example, "250 HTG"
     * becomes "250". Results of zero or less, and unparseable text, give null.
     */
    private fun num(s: String?): Double? {
        if (s == null) return null
        val v = Rules.toNumber(s.filter { it.isDigit() || it == '.' || it == ',' })
        return if (v != null && v > 0) v else null
    }

    companion object {
        /**
         * The same four kinds are used for the lineSchema enumeration, for filtering pipe lines
         * and for validating JSON lines.
         */
        val KINDS = listOf("sale", "expense", "credit", "payment")
        // language names used in prompts and trace lines
        val LANG_NAMES = mapOf("" to "English", "" to "Haitian Creole (Kreyòl)", "" to "French", "" to "Spanish")

        /**
         * Formats numbers for the check messages, with the surrounding whitespace trimmed.
         */
        fun fmt(n: Double) = Ledger.money(n, "").trim()
    }
}

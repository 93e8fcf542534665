/*
 * Runs the whole app in one activity. It tracks the signed-in user, keeps live notebook queries
 * running, launches the camera, photo picker and speech recognizer, and picks the Compose screen
 * to draw from plain state. An auth-state listener clears the shared state s whenever the user
 * changes and starts loading that user's profile. Once a profile exists, startWatching registers
 * month, credit and customer listeners whose callbacks write into s, and the UI redraws from those
 * writes. Activity results land in Compose-state fields (photo, dictated, consent, toast) that
 * screens read on the next redraw. onDestroy removes the auth listener and every live query this
 * instance added.
 */
package com.zenveria.kaye

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.analytics.logEvent
import com.google.firebase.appcheck.appCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.auth
import com.google.firebase.firestore.ListenerRegistration
import com.zenveria.kaye.ui.AuthScreen
import com.zenveria.kaye.ui.HomeScreen
import com.zenveria.kaye.ui.KayeTheme
import com.zenveria.kaye.ui.MonthScreen
import com.zenveria.kaye.ui.NoteScreen
import com.zenveria.kaye.ui.OnboardingScreen
import com.zenveria.kaye.ui.OwedScreen
import com.zenveria.kaye.ui.Pill
import com.zenveria.kaye.ui.SettingsScreen
import com.zenveria.kaye.ui.SnapScreen
import com.zenveria.kaye.ui.kc
import java.io.File
import java.time.YearMonth
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The demo account's email: onboarding names its vendor, and clearing its notebook loads the sample back. */
const val DEMO_EMAIL = "demo@notebook.example"

// MainActivity owns the Firebase handles, the live query listeners and the
// launchers; screens get data plus callbacks. Navigation is plain state.

class MainActivity : ComponentActivity() {

    /**
     * The auth listener, the poll loop and the live query callbacks all write fields of s, and the
     * root composable picks its branch from them, so each write can change what is shown.
     */
    val s = KayeState()
    /**
     * lateinit because it is assigned in onCreate before setContent, so every screen callback sees
     * it set.
     */
    lateinit var ai: Ai
    /**
     * Starts null. Every action that needs it reads it once into a local and then returns early or
     * skips the call while it is null.
     */
    var repo: Repo? = null

    /**
     * Kept in registration order. restartMonth relies on index 0 being the month listener, so
     * startWatching must add that one first.
     */
    private val listeners = mutableListOf<ListenerRegistration>()
    /**
     * Built in onCreate because it captures this instance's state. onDestroy removes it.
     */
    private lateinit var authListener: FirebaseAuth.AuthStateListener

    /**
     * The camera's result only reports success, so the image is read back from this URI. That is
     * why it is also kept in the saved-instance bundle.
     */
    private var photoUri: Uri? = null

    // Transient UI inputs held as Compose state so the UI redraws when they change.
    private var photo by mutableStateOf<Bitmap?>(null)
    /**
     * Latest speech result, handed to NoteScreen and cleared after a note is saved.
     */
    private var dictated by mutableStateOf<String?>(null)
    /**
     * Non-null while the cloud consent dialog is showing. It holds the reason to display and the
     * deferred that askConsent is suspended on.
     */
    private var consent by mutableStateOf<Pair<String, CompletableDeferred<Boolean>>?>(null)
    /**
     * internal and settable so helpers given this activity can post or clear the overlay message.
     */
    internal var toast by mutableStateOf<String?>(null)
    fun setToast(msg: String?) { toast = msg }

    /**
     * On success the page is decoded from photoUri, which openCamera or the restore in onCreate
     * set. A cancelled capture leaves the previous photo in place.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) photoUri?.let { photo = Samples.load(this, it) }
    }
    /**
     * A null URI means the picker was closed without a choice, and the current photo is kept.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) photo = Samples.load(this, uri)
    }
    /**
     * Only the first alternative is used. A cancelled or empty result sets dictated to null.
     */
    private val speech = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        dictated = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Registers Play Integrity as the App Check provider before any other Firebase call in
        // onCreate.
        Firebase.appCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance())

        // Built from the application context rather than this activity.
        ai = Ai(applicationContext)
        // The camera app may outlive this instance; its result then reaches the recreated one.
        photoUri = savedInstanceState?.getString("photoUri")?.let(Uri::parse)
        // Not awaited, so the UI is set up while it runs. The launch is cancelled if the activity
        // is destroyed first.
        lifecycleScope.launch { ai.loadRemoteConfig() }

        // Reset the notebook state whenever the signed-in user changes.
        authListener = FirebaseAuth.AuthStateListener { a ->
            val user = a.currentUser
            // Runs on a user switch, and also when the same uid arrives while its profile is not
            // yet loaded. Example: uid "a" with profileLoaded true firing again skips everything.
            // Sign-out gives null, which differs from "a", so state is cleared, no load starts,
            // and the UI falls to the sign-in screen.
            if (user?.uid != s.uid || !s.profileLoaded) {
                // The old user's listeners go first so their callbacks cannot write into the new
                // user's state.
                stopWatching()
                s.uid = user?.uid
                s.anonymous = user?.isAnonymous ?: false
                s.email = user?.email
                // With profile null and profileLoaded false, the root when shows the spinner
                // branch until the load completes.
                s.profile = null
                s.profileLoaded = false
                s.entries = emptyList(); s.credit = emptyList(); s.customers = emptyList()
                // The load runs asynchronously and is given this activity, so it can write back
                // into s and repo.
                if (user != null) lifecycleScope.launch { loadProfile(user, this@MainActivity) }
            }
        }.also { Firebase.auth.addAuthStateListener(it) }

        // Connectivity and on-device model status for the top bar, polled for
        // the life of the activity.
        lifecycleScope.launch {
            // Ends only when lifecycleScope is cancelled at destroy; delay is the suspension point
            // where that cancellation lands.
            while (true) {
                s.online = ai.online()
                s.nano = ai.modelStatus()
                // A status change can take up to six seconds, plus the checks' own time, to reach
                // the top bar.
                delay(6000)
            }
        }

        setContent {
            KayeTheme {
                val scope = rememberCoroutineScope()
                // Uses remember, not rememberSaveable, so a recreated activity opens on home.
                var screen by remember { mutableStateOf("home") }
                // Auth, snap and note each keep their own busy flag, so one running call does not
                // grey out another screen.
                val authBusy = remember { mutableStateOf(false) }
                val authError = remember { mutableStateOf<String?>(null) }
                val snapBusy = remember { mutableStateOf(false) }
                // A new photo starts without the previous photo's reading.
                val snapRead = remember(photo) { mutableStateOf<Ai.Read?>(null) }
                val noteBusy = remember { mutableStateOf(false) }
                val noteRead = remember { mutableStateOf<Ai.Read?>(null) }
                // Null when no download runs. It is set to 0 when one starts and back to null when
                // the flow completes.
                val downloadPct = remember { mutableStateOf<Int?>(null) }
                val c = kc
                // A missing profile or missing currency falls back to HTG.
                val cur = s.profile?.currency ?: "HTG"
                // Keyed on currency, so the formatter is rebuilt only when the currency changes.
                val money: (Double) -> String = remember(cur) { { n -> Ledger.money(n, cur) } }

                Surface(Modifier.fillMaxSize(), color = c.paper2) {
                    // Order matters, because each test assumes the earlier ones failed: signed
                    // out, then profile loading, then no profile, then the main app.
                    when {
                        // Both callbacks set busy and clear the old error before launching, so the
                        // screen shows the busy state at once.
                        s.uid == null -> Box(Modifier.systemBarsPadding(), contentAlignment = Alignment.TopStart) {
                            AuthScreen(
                                busy = authBusy.value, error = authError.value,
                                onGuest = {
                                    authBusy.value = true; authError.value = null
                                    scope.launch { signInAnonymously(this@MainActivity, authError, authBusy) }
                                },
                                // (email, password, createAccount)
                                onAuth = { email, password, create ->
                                    authBusy.value = true; authError.value = null
                                    scope.launch { signInWithPassword(create, email, password, this@MainActivity, authError, authBusy) }
                                },
                            )
                        }

                        // Shown for a signed-in user until profileLoaded turns true.
                        !s.profileLoaded -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }

                        // Loaded but no profile means a new notebook, which goes to onboarding.
                        s.profile == null -> Box(Modifier.systemBarsPadding(), contentAlignment = Alignment.TopStart) {
                            OnboardingScreen(
                                demoVendor = if (s.email == DEMO_EMAIL) "Demo vendor" else "",
                            ) { p, goOnline ->
                                val r = repo ?: return@OnboardingScreen
                                // Passes true here, while settings passes false. Setting s.profile
                                // afterwards moves the root when to the main app on the next
                                // redraw.
                                r.saveProfile(p, true)
                                s.profile = p
                                // Listeners start only once a profile exists, so the main screens
                                // open with live data.
                                startWatching()
                                // The profile syncs only when the user chose to go online during
                                // onboarding.
                                if (goOnline) scope.launch { r.syncProfile() }
                            }
                        }

                        else -> {
                            // Back from any tab returns to home. On home the handler is disabled,
                            // so system back leaves the activity.
                            BackHandler(enabled = screen != "home") { screen = "home" }
                            Scaffold(
                                topBar = { TopBar { screen = "settings" } },
                                bottomBar = {
                                    NavigationBar(containerColor = c.paper) {
                                        // Each Triple is (screen key, label, icon). The key is
                                        // what screen holds and what the when below matches.
                                        listOf(
                                            Triple("home", "Today", Icons.Outlined.Home),
                                            Triple("snap", "Snap", Icons.Outlined.PhotoCamera),
                                            Triple("note", "Note", Icons.Outlined.EditNote),
                                            Triple("owed", "Owed", Icons.Outlined.People),
                                            Triple("month", "Month", Icons.Outlined.MenuBook),
                                        ).forEach { (k, label, icon) ->
                                            NavigationBarItem(
                                                selected = screen == k, onClick = { screen = k },
                                                icon = { Icon(icon, null) }, label = { Text(label) },
                                                colors = NavigationBarItemDefaults.colors(
                                                    selectedIconColor = c.accent, selectedTextColor = c.accent,
                                                    indicatorColor = c.accentSoft),
                                            )
                                        }
                                    }
                                },
                                containerColor = c.paper2,
                            ) { pad ->
                                Box(Modifier.padding(pad), contentAlignment = Alignment.TopStart) {
                                    // Snapshot of repo for this redraw; the r?. calls below do
                                    // nothing while it is null.
                                    val r = repo
                                    // Any key not listed, including "home", falls to HomeScreen.
                                    when (screen) {
                                        "snap" -> SnapScreen(
                                            photo = photo, busy = snapBusy.value, read = snapRead.value, ai = ai,
                                            money = money,
                                            onPickCamera = { openCamera() },
                                            onPickGallery = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                                            onSample = { id -> photo = Samples.draw(id); snapRead.value = null },
                                            onAnalyze = {
                                                photo?.let { bmp ->
                                                    snapBusy.value = true
                                                    // Uses the scope remembered at the setContent root,
                                                    // so switching tabs does not cancel a running read.
                                                    scope.launch {
                                                        // readPageInto may suspend inside askConsent until the
                                                        // consent dialog is answered; snapBusy stays true
                                                        // for that whole time.
                                                        readPageInto(bmp, snapRead, snapBusy)
                                                    }
                                                }
                                            },
                                            onSave = { lines ->
                                                snapRead.value?.let { res ->
                                                    save(lines, "photo", res.source); snapRead.value = null; photo = null
                                                    // The photo and its reading are cleared before
                                                    // returning home, so the next Snap visit starts
                                                    // empty.
                                                    screen = "home"
                                                }
                                            },
                                        )
                                        "note" -> NoteScreen(
                                            lang = s.profile?.lang ?: "en", busy = noteBusy.value, read = noteRead.value,
                                            ai = ai, money = money, dictated = dictated,
                                            onDictate = { dictate(it) },
                                            onAnalyze = { text, lang ->
                                                noteBusy.value = true
                                                scope.launch { fetchNoteRead(this@MainActivity, text, lang, noteRead, noteBusy) }
                                            },
                                            onSave = { lines ->
                                                noteRead.value?.let { res ->
                                                    save(lines, "text", res.source); noteRead.value = null; dictated = null
                                                    // As on the photo path, the reading and dictated
                                                    // text are cleared so the next note starts fresh.
                                                    screen = "home"
                                                }
                                            },
                                        )
                                        "owed" -> OwedScreen(
                                            state = s, money = money,
                                            onPayment = { name, kind, amt ->
                                                save(listOf(Line(kind, if (kind == "credit") "Credit" else "Payment",
                                                    amount = amt, customer = name)), "manual", "manual")
                                            },
                                            onReminder = { b -> writeBalanceReminder(b, this@MainActivity, cur) },
                                            onShare = { share(it) },
                                        )
                                        "month" -> MonthScreen(
                                            state = s, money = money,
                                            onMonth = { delta ->
                                                val next = YearMonth.parse(s.month).plusMonths(delta.toLong())
                                                if (next <= YearMonth.now()) { s.month = next.toString(); restartMonth() }
                                            },
                                            onLoadMonth = { month -> r?.loadMonth(month) },
                                            onWrite = { t -> writeRecord(t, this@MainActivity, r) },
                                            onShare = { share(it) },
                                        )
                                        "settings" -> SettingsScreen(
                                            state = s, ai = ai, downloadPct = downloadPct.value,
                                            onSaveProfile = { p -> r?.saveProfile(p, false); s.profile = p; toast = "Saved." },
                                            onDownload = {
                                                downloadPct.value = 0
                                                scope.launch {
                                                    // Starts at 1 so progress before DownloadStarted never divides by zero.
                                                    ai.download().collect(DownloadStatusCollector(1, this@MainActivity, downloadPct))
                                                    // Cleared once the flow completes normally, which
                                                    // hides the progress.
                                                    downloadPct.value = null
                                                }
                                            },
                                            onLink = { email, pw -> scope.launch { linkAnonymous(email, pw) } },
                                            onExport = { scope.launch { r?.export()?.let { share(it) } } },
                                            onLoadSample = { scope.launch { loadSample(r) } },
                                            onDelete = { scope.launch { clearNotebook(r) } },
                                            onSignOut = { Firebase.auth.signOut(); screen = "home" },
                                        )
                                        else -> HomeScreen(s, onGo = { screen = it }, onRemove = { r?.deleteEntry(it.id) })
                                    }
                                }
                            }
                        }
                    }

                    // Consent dialog for reading a photo in the cloud; askConsent waits on the answer.
                    consent?.let { (why, deferred) ->
                        AlertDialog(
                            onDismissRequest = { consent = null; deferred.complete(false) },
                            confirmButton = {
                                Button(
                                    { consent = null; deferred.complete(true) },
                                    colors = ButtonDefaults.buttonColors(containerColor = c.cta, contentColor = Color.White),
                                    content = ComposableSingletonsMainActivityKt.sendPhotoLabel,
                                )
                            },
                            dismissButton = {
                                TextButton({ consent = null; deferred.complete(false) }, content = ComposableSingletonsMainActivityKt.keepOnPhoneLabel)
                            },
                            title = ComposableSingletonsMainActivityKt.cloudDialogTitle,
                            text = {
                                Column {
                                    // why is the reason passed to askConsent by its caller.
                                    Text(why, fontWeight = FontWeight.Bold)
                                    Spacer(Modifier.height(8.dp))
                                    Text("A photo cannot have names removed. If you say yes, only this one photo goes to Gemini in the cloud through Firebase AI Logic, and Kaye does not store it. If you say no, you can fix the lines by hand.", fontSize = 14.sp)
                                }
                            },
                        )
                    }

                    // Keyed on msg, so a different message restarts the clearing timer, while the
                    // same text posted again while shown does not.
                    toast?.let { msg ->
                        LaunchedEffect(msg) { clearToastAfterDelay(this@MainActivity) }
                        // Lifted 110 dp from the bottom so the message sits above the navigation
                        // bar.
                        Box(Modifier.fillMaxSize().padding(bottom = 110.dp), contentAlignment = Alignment.BottomCenter) {
                            // Ink fill with paper text, the reverse of the page colors.
                            Surface(shape = MaterialTheme.shapes.medium, color = c.ink, contentColor = c.paper,
                                shadowElevation = 6.dp) {
                                Text(msg, Modifier.padding(horizontal = 16.dp, vertical = 12.dp), fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores null when no capture is pending. onCreate's getString then returns null and
        // photoUri stays null.
        outState.putString("photoUri", photoUri?.toString())
    }

    // The auth listener and the live queries belong to this instance; a recreated one adds its own.
    override fun onDestroy() {
        // Without this, the auth instance would keep calling a listener bound to a destroyed
        // activity.
        Firebase.auth.removeAuthStateListener(authListener)
        // Removes every live query so their callbacks stop writing into this instance's state.
        stopWatching()
        super.onDestroy()
    }

    /**
     * Reads s.online and s.pending, so it redraws when the poll loop or the month listener changes
     * them.
     */
    @Composable
    private fun TopBar(onSettings: () -> Unit) {
        val c = kc
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(R.drawable.ic_launcher_foreground), null, Modifier.size(40.dp))
            Text("Kaye", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // The weighted spacer pushes the pills and the settings button to the end of the row.
            Spacer(Modifier.weight(1f))
            Pill(
                if (s.online) "Online" else "No signal",
                if (s.online) c.green else c.amber, if (s.online) c.greenSoft else c.amberSoft,
                icon = if (s.online) Icons.Outlined.Wifi else Icons.Outlined.WifiOff,
            )
            Spacer(Modifier.width(6.dp))
            // pending is set only by the month listener's local flag, so it reflects the entries
            // of the month being watched.
            Pill(
                if (s.pending) "Waiting" else "Synced",
                if (s.pending) c.amber else c.green, if (s.pending) c.amberSoft else c.greenSoft,
                icon = if (s.pending) Icons.Outlined.Schedule else Icons.Outlined.CloudDone,
            )
            IconButton(onClick = onSettings) { Icon(Icons.Outlined.Settings, "Settings", tint = c.accent) }
        }
    }

    // --- Actions that span UI and IO, kept off the composables ---

    suspend fun askConsent(why: String): Boolean {
        // Setting consent shows the dialog, and the caller stays suspended until a button
        // completes the deferred. Confirm gives true; dismiss and an outside tap give false.
        val d = CompletableDeferred<Boolean>()
        consent = why to d
        return d.await()
    }

    /**
     * All or nothing: one credit or payment line without a customer blocks the whole batch.
     * Example: [sale, credit with blank name] saves neither line and shows the warning.
     */
    private fun save(lines: List<Line>, method: String, source: String) {
        val r = repo ?: return
        lines.forEach {
            if ((it.kind == "credit" || it.kind == "payment") && it.customer.isNullOrBlank()) {
                toast = "Credit and paid-back lines need a customer name."
                return
            }
        }
        // Any source outside the three known values is recorded as "manual". Example: "manual"
        // from the Owed screen stays "manual", and "rules" passes through.
        val ai = if (source in listOf("on_device", "in_cloud", "rules")) source else "manual"
        // The count returned feeds both the analytics event and the toast text.
        val n = r.saveLines(lines, Ledger.today(), method, ai, s.customers)
        log("entries_saved", "count" to "$n", "method" to method, "ai" to ai)
        // The wording depends on the last polled online value, which can be up to six seconds old.
        toast = if (s.online) "$n line(s) saved." else "$n line(s) saved on this phone. They will sync when there is signal."
    }

    /**
     * Clears existing listeners first, so calling it again never leaves duplicates. The month
     * listener must stay first for restartMonth.
     */
    internal fun startWatching() {
        val r = repo ?: return
        stopWatching()
        // The second callback value becomes s.pending, which the top bar shows as Waiting versus
        // Synced.
        listeners += r.watchMonth(s.month, { rows, local ->
            s.entries = rows; s.pending = local
        }, { e -> toast = "Could not read your notebook: ${e.message}" })
        listeners += r.watchCredit { s.credit = it }
        listeners += r.watchCustomers { s.customers = it }
    }

    // The month listener is always the first one registered.
    private fun restartMonth() {
        val r = repo ?: return
        // Drops index 0, the month listener, and puts the new month's listener back at index 0.
        // The credit and customer listeners keep running.
        listeners.removeFirstOrNull()?.remove()
        listeners.add(0, r.watchMonth(s.month, { rows, local ->
            s.entries = rows; s.pending = local
        }, { e -> toast = e.message }))
    }
    /**
     * Removes every registration, then empties the list so later index-0 logic starts clean.
     */
    private fun stopWatching() { listeners.forEach { it.remove() }; listeners.clear() }

    private fun openCamera() {
        // One fixed file in the cache directory, so each capture overwrites the previous page.
        val dir = File(cacheDir, "photos").also { it.mkdirs() }
        val f = File(dir, "page.jpg")
        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws.
        photoUri = FileProvider.getUriForFile(this, "com.zenveria.kaye.files", f)
        // runCatching turns the launch failure on a phone without a camera app into a toast.
        runCatching { takePhoto.launch(photoUri!!) }.onFailure { toast = "No camera app found." }
    }

    private fun dictate(lang: String) {
        // Maps the profile language to a recognizer locale tag. Any other code, such as "de",
        // falls back to en-US.
        val tag = mapOf("en" to "en-US", "fr" to "fr-FR", "ht" to "fr-HT", "es" to "es-ES")[lang] ?: "en-US"
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Say what you sold, bought or who owes you")
        // The text arrives later in the speech callback, which sets dictated.
        runCatching { speech.launch(intent) }.onFailure { toast = "No speech recognizer on this phone." }
    }

    private fun share(text: String) {
        // Wraps the text in a plain-text send intent behind a chooser, so the user picks the app.
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share",
            ),
        )
    }

    // Analytics failures never reach the user.
    internal fun log(name: String, vararg params: Pair<String, String>) {
        // Each pair becomes a string parameter, and runCatching drops any exception thrown while
        // logging.
        runCatching { Firebase.analytics.logEvent(name) { params.forEach { (k, v) -> param(k, v) } } }
    }

    internal fun authMessage(e: Exception): String {
        // Exceptions that are not auth exceptions give an empty code, so only the network message
        // check or the fallback can match them.
        val code = (e as? FirebaseAuthException)?.errorCode.orEmpty()
        return when {
            // The broad INVALID test runs first, so any code containing that word gets the
            // wrong-credentials message before the later checks are reached.
            code.contains("INVALID") || code.contains("WRONG_PASSWORD") || code.contains("USER_NOT_FOUND") ->
                "Wrong email or password."
            code.contains("EMAIL_ALREADY_IN_USE") -> "That email already has a notebook. Sign in instead."
            code.contains("WEAK_PASSWORD") -> "Use at least 6 characters."
            // Case-insensitive search for "network" in the exception message.
            e.message?.contains("network", true) == true -> "No connection. Sign in once with signal; after that Kaye works offline."
            else -> e.message ?: "Could not sign in."
        }
    }
}

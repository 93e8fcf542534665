package com.zenveria.kaye

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.provider.FirebaseInitProvider
import java.time.Duration
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A network with validated internet, as the connectivity poll and the AI calls see it. */
fun goOnline(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Starts MainActivity as Android would (the host's part first) and drives it the way a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
abstract class AppHost {
    private val host = object : ExternalResource() {
        override fun before() {
            Firebase.auth.signOut()
            Firebase.auth.accounts.clear()
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.zenveria.kaye.firebaseinitprovider")
        }
    }
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(host).around(compose)

    val activity: MainActivity get() = compose.activity

    /** Compose's clock is driven by hand: an animation that repeats (a busy bar, a blinking cursor) never ends. */
    @Before fun driveTheClock() { compose.mainClock.autoAdvance = false }

    /** Lets half a second pass for Compose and the main thread, in steps, as work hands on to other work. */
    fun settle() = repeat(5) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    fun click(text: String, index: Int = 0) { compose.onAllNodesWithText(text)[index].performClick(); settle() }
    fun type(label: String, value: String) { compose.onNodeWithText(label).performTextInput(value) }
    fun shows(text: String, substring: Boolean = false) { compose.onAllNodesWithText(text, substring)[0].assertExists() }
    fun lacks(text: String) { compose.onNodeWithText(text).assertDoesNotExist() }
    /** Lets Android's clock run on, for what happens later: acknowledged writes, toasts going away. */
    fun idle(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); settle() }

    fun goOnline() = goOnline(activity)

    /** The text handed to the share sheet. */
    fun shared(): String {
        val chooser = shadowOf(activity).nextStartedActivity
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    fun clickIcon(description: String) { compose.onAllNodesWithContentDescription(description)[0].performClick(); settle() }
    fun settings() = clickIcon("Settings")

    fun onboard(name: String = "Ti Mache") {
        type("Your name", name)
        click("Keep it on this phone")
    }

    fun guest(name: String = "Ti Mache") {
        click("Continue as a guest")
        onboard(name)
    }
}

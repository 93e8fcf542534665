/*
 * Drives Settings: the on-device model status and download, remote AI config falling back offline,
 * profile edits, linking a guest to an email, export, sign-out, loading and clearing the notebook,
 * and saving after Firebase's default app is gone.
 */
package com.zenveria.kaye

import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppHost() {
    @Test fun modelUnavailableAndItsDownloadFails() {
        guest()
        settings()
        shows("unavailable")
        click("Download Gemini Nano")
        shows("Download failed. Try again on Wi-Fi.")
    }

    @Test fun remoteConfigOfflineLeavesTheDefaults() {
        guest()
        // Waits up to 5 seconds for the config source to change from its starting value.
        compose.waitUntil(5000) { activity.ai.configSource != "app defaults" }
        settings()
        shows("AI settings come from app defaults (offline).", true)
    }

    @Test fun profileLinkExportAndPrivacy() {
        guest()
        settings()
        shows("Privacy, in plain words")
        type("Name", "X")
        click("Save")
        shows("Saved.")
        // Typed text goes in at the cursor, at the start of the existing name, so the name becomes
        // X followed by the old name.
        assertEquals("XTi Mache", activity.s.profile?.name)
        type("Email", "keeper@example.com"); type("Password (6+)", "secret1")
        click("Save my notebook")
        shows("Your notebook is saved to this email.")
        assertFalse(activity.s.anonymous)
        click("Export")
        assertTrue(shared().startsWith("Kaye notebook"))
        click("Sign out")
        shows("Continue as a guest")
    }

    @Test fun sampleLoadedThenClearedAndTheDemoGetsItBack() {
        guest()
        settings()
        click("Load sample")
        shows("Sample notebook loaded.")
        assertTrue(activity.s.entries.isNotEmpty())
        click("Clear notebook")
        click("Cancel")
        assertTrue(activity.s.entries.isNotEmpty())
        click("Clear notebook")
        click("Clear")
        shows("Notebook cleared.")
        assertTrue(activity.s.entries.isEmpty())
        click("Sign out")
        click("Fill in the demo account")
        type("Password (6+ characters)", "demo-pass")
        click("Create account")
        click("Keep it on this phone")
        settings()
        click("Clear notebook")
        click("Clear")
        // For the demo account, clearing reloads its sample instead of leaving the notebook empty.
        shows("Demo notebook reset.")
        assertTrue(activity.s.entries.isNotEmpty())
    }

    @Test fun analyticsFailureNeverReachesTheUser() {
        // Removes the default Firebase app, so later calls that look it up fail; the save must
        // still report success.
        FirebaseApp.clearInstancesForTest()
        guest()
        click("Owed")
        type("Customer name", "Jean"); type("Amount", "200")
        click("Save")
        shows("1 line(s) saved", true)
    }
}

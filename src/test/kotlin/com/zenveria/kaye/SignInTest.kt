/*
 * Drives the sign-in screen: guest entry, account errors shown in plain words, the demo account
 * and its online profile, and a recreated activity whose old instance stops following the
 * notebook.
 */
package com.zenveria.kaye

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test

class SignInTest : AppHost() {
    @Test fun startsOnSignIn() {
        shows("Continue as a guest")
        shows("Fill in the demo account")
    }

    @Test fun guestGoesToOnboarding() {
        click("Continue as a guest")
        shows("Welcome")
        assert(activity.s.anonymous)
    }

    @Test fun accountErrorsInPlainWords() {
        type("Email", "vendor1@example.com"); type("Password (6+ characters)", "123")
        click("Create account")
        shows("Use at least 6 characters.")
        // Input is appended, so the password becomes 123456, which is six characters, and the
        // account is created.
        type("Password (6+ characters)", "456")
        click("Create account")
        onboard()
        settings(); click("Sign out")
        type("Email", "vendor1@example.com"); type("Password (6+ characters)", "wrong!")
        click("Sign in")
        shows("Wrong email or password.")
        // The email already has an account, so creating it again is refused.
        click("Create account")
        shows("That email already has a notebook. Sign in instead.")
    }

    @Test fun demoAccountIsDemoVendorAndItsProfileGoesOnline() {
        click("Fill in the demo account")
        type("Password (6+ characters)", "demo-pass")
        click("Create account")
        assertEquals(DEMO_EMAIL, activity.s.email)
        shows("Demo vendor")
        // The profile is written to users/<uid> with the name and with online set to true.
        click("Also put it online")
        shows("Today")
        val profile = runBlocking { FirebaseFirestore.getInstance().collection("users").document(activity.s.uid!!).get().await() }
        assertEquals("Demo vendor", profile.getString("name"))
        assertEquals(true, profile.get("online"))
    }

    @Test fun aRecreatedActivityLeavesNoListenersBehind() {
        guest()
        val old = activity
        compose.activityRule.scenario.recreate()
        settle()
        click("Note")
        click("EN · market day")
        click("Read it")
        click("Save 4 line(s)")
        assertEquals(4, activity.s.entries.size)
        // The old activity's state received none of the 4 saved lines, and its uid stays unchanged
        // after sign-out, showing its listeners were removed.
        assertEquals(0, old.s.entries.size)
        val uid = old.s.uid
        settings(); click("Sign out")
        assertEquals(uid, old.s.uid)
    }
}

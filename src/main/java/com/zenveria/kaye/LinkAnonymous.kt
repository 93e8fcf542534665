/*
 * Links the current user to an email/password credential, then marks the session non-anonymous,
 * stores the email and logs a sign-up. Any exception skips those steps and shows authMessage's
 * text.
 */
package com.zenveria.kaye

import com.google.firebase.Firebase
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.auth
import kotlinx.coroutines.tasks.await

/** Upgrades anonymous browsing to email/password, keeping everything saved. */
internal suspend fun MainActivity.linkAnonymous(em: String, pw: String) {
    try {
        Firebase.auth.currentUser?.linkWithCredential(EmailAuthProvider.getCredential(em, pw))?.await()
        s.anonymous = false
        s.email = em
        setToast("Your notebook is saved to this email.")
        log("sign_up", "method" to "link_anonymous")
    } catch (e: Exception) { setToast(authMessage(e)) }
}

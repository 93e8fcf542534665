package com.zenveria.kaye

import androidx.compose.runtime.MutableState
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.tasks.await

/** "Continue without signing in": an anonymous session. Any failure is shown as an auth error. */
internal suspend fun signInAnonymously(
    activity: MainActivity,
    authError: MutableState<String?>,
    authBusy: MutableState<Boolean>,
) {
    try {
        Firebase.auth.signInAnonymously().await()
        // Logged only after the await succeeds, so a failed sign-in records no event.
        activity.log("login", "method" to "anonymous")
    } catch (e: Exception) {
        authError.value = activity.authMessage(e)
    }
    // Reached after success or any caught Exception, so the busy flag clears either way.
    authBusy.value = false
}

/*
 * Creates or signs into an email account, logs which one happened, and turns a failure into a
 * message in the shared auth error state.
 */
package com.zenveria.kaye

import androidx.compose.runtime.MutableState
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.tasks.await

/** Creates an account or signs in with email and password. */
internal suspend fun signInWithPassword(
    create: Boolean,
    email: String,
    password: String,
    activity: MainActivity,
    authError: MutableState<String?>,
    authBusy: MutableState<Boolean>,
) {
    try {
        if (create) Firebase.auth.createUserWithEmailAndPassword(email, password).await()
        else Firebase.auth.signInWithEmailAndPassword(email, password).await()
        activity.log(if (create) "sign_up" else "login", "method" to "password")
    } catch (e: Exception) {
        authError.value = activity.authMessage(e)
    }
    // Reached after success or a caught exception, so the busy flag is released either way.
    authBusy.value = false
}

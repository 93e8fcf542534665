// Stand-in for Firebase Auth (a sign-in service, not served here): accounts live in memory for the run.
// Only what Kaye calls. Results are play-services Tasks; refusals carry the real error codes.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.instance

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class AuthCredential internal constructor(val email: String, val password: String)

object EmailAuthProvider {
    fun getCredential(email: String, password: String) = AuthCredential(email, password)
}

class AuthResult(val user: FirebaseUser)

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, email: String?) {
    var email: String? = email
        private set
    val isAnonymous get() = email == null

    /**
     * Linking also succeeds here for a user who already has an email, replacing it, where Firebase
     * Auth refuses a second email-password link.
     */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = auth.attempt {
        auth.checkNew(credential.email, credential.password)
        auth.accounts[credential.email.lowercase()] = credential.password to this
        email = credential.email
        AuthResult(this)
    }
}

class FirebaseAuth private constructor() {
    fun interface AuthStateListener { fun onAuthStateChanged(auth: FirebaseAuth) }

    internal val accounts = mutableMapOf<String, Pair<String, FirebaseUser>>()
    private val listeners = mutableListOf<AuthStateListener>()
    private val main = Handler(Looper.getMainLooper())

    var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        main.post { listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) { listeners -= listener }

    /**
     * A new user is made on every call here, whereas Firebase Auth returns the current anonymous
     * user when one is already signed in.
     */
    fun signInAnonymously(): Task<AuthResult> = attempt { AuthResult(switchTo(FirebaseUser(this, newUid(), null))) }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        checkNew(email, password)
        val user = FirebaseUser(this, newUid(), email)
        accounts[email.lowercase()] = password to user
        AuthResult(switchTo(user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        checkEmail(email)
        val (stored, user) = accounts[email.lowercase()]
            ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user with this email.")
        if (stored != password) throw FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid.")
        AuthResult(switchTo(user))
    }

    fun signOut() { switchTo(null) }

    internal fun checkNew(email: String, password: String) {
        checkEmail(email)
        if (password.length < 6) throw FirebaseAuthException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.")
        if (email.lowercase() in accounts) throw FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use.")
    }

    private fun checkEmail(email: String) {
        if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email.trim()))
            throw FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
    }

    /**
     * The task is already complete when returned, while Firebase Auth finishes it only after the
     * service answers.
     */
    internal fun attempt(block: () -> AuthResult): Task<AuthResult> =
        try { Tasks.forResult(block()) } catch (e: FirebaseAuthException) { Tasks.forException(e) }

    private fun <U : FirebaseUser?> switchTo(user: U): U {
        currentUser = user
        listeners.toList().forEach { l -> main.post { l.onAuthStateChanged(this) } }
        return user
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object { internal val instance = FirebaseAuth() }
}

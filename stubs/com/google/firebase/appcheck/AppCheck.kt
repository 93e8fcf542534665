// Stand-in for Firebase App Check with Play Integrity (an attestation service, not served here):
// the factory is taken and nothing else is done.
package com.google.firebase.appcheck

import com.google.firebase.Firebase

interface AppCheckProviderFactory

class FirebaseAppCheck internal constructor() {
    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {}
}

val Firebase.appCheck: FirebaseAppCheck get() = instance
private val instance = FirebaseAppCheck()

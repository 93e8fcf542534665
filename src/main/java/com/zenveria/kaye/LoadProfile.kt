package com.zenveria.kaye

import com.google.firebase.auth.FirebaseUser

/** Scope the repository to this user, load the family profile, and start watching once a
 * profile exists. */
internal suspend fun loadProfile(user: FirebaseUser, activity: MainActivity) {
    val repo = Repo(user.uid)
    activity.repo = repo
    activity.s.profile = repo.loadProfile()
    activity.s.profileLoaded = true
    // Watching starts only when a saved profile exists, but profileLoaded is set either way.
    if (activity.s.profile != null) activity.startWatching()
}

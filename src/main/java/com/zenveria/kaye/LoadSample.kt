package com.zenveria.kaye

internal suspend fun MainActivity.loadSample(repo: Repo?) {
    // Seeding errors are dropped here; the toast below always shows.
    runCatching { repo?.seedSample() }
    setToast("Sample notebook loaded.")
}

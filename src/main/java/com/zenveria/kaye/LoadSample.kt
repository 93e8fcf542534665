package com.zenveria.kaye

internal suspend fun MainActivity.loadSample(repo: Repo?) {
    // A seeding error is shown instead of the toast below.
    runCatching { repo?.seedSample() }.onFailure { setToast("Could not load the sample: ${it.message}"); return }
    setToast("Sample notebook loaded.")
}

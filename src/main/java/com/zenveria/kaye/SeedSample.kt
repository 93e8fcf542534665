package com.zenveria.kaye

/** Seeds the sample family, ignoring any failure. */
internal suspend fun seedSample(repo: Repo) {
    // Failures are dropped, so the caller continues even when seeding fails.
    runCatching { repo.seedSample() }
}

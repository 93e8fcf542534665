package com.zenveria.kaye

/** Removes every saved capture. On the demo account it also reseeds the sample notebook. */
internal suspend fun MainActivity.clearNotebook(repo: Repo?) {
    runCatching {
        repo?.clear()
        // Shares one runCatching with clear, so a failing clear also skips reseeding.
        if (s.email == DEMO_EMAIL) repo?.seedSample()
    }.onFailure { setToast("Could not clear your notebook: ${it.message}"); return }
    setToast(if (s.email == DEMO_EMAIL) "Demo notebook reset." else "Notebook cleared.")
}

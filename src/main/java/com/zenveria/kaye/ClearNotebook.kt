package com.zenveria.kaye

/** Removes every saved capture. On the demo account it also reseeds the sample notebook. */
private suspend fun MainActivity.clearNotebook(repo: Repo?) {
    runCatching {
        repo?.clear()
        // Shares one runCatching with clear, so a failing clear also skips reseeding.
        if (s.email == "demo@sandbox.example") repo?.seedSample()
    }
    setToast(if (s.email == "demo@sandbox.example") "Demo notebook reset." else "Notebook cleared.")
}

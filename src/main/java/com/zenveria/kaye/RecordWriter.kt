package com.zenveria.kaye

/** The month record, written in the family's own language (English by default). Returns the
 *  paragraph to show, plus where it came from. */
internal suspend fun writeRecord(totals: Totals, activity: MainActivity, repo: Repo?): Ai.Written {
    val lang = activity.s.profile?.lang ?: "en"
    val out = activity.ai.writeRecord(totals, lang)
    // Store the report together with the source and timing of the text.
    repo?.saveReport(activity.s.month, out.text, out.highlights, out.source, out.ms, totals)
    // With no repository the text is still returned, but nothing is saved.
    return out
}

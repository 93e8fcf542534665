package com.zenveria.kaye

/** Writes a reminder for this balance in the family's language, Haitian Creole by default. */
internal suspend fun writeBalanceReminder(balance: Balance, activity: MainActivity, currency: String) =
    activity.ai.writeReminder(balance.name, balance.owed, currency, activity.s.profile?.lang ?: "ht")

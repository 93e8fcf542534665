/*
 * Holds Compose-observable app state: the account, its profile, the selected month's entries,
 * credit entries, customers and status flags. Assigning any property recomposes the composables
 * that read it.
 */
package com.zenveria.kaye

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class KayeState {
    var uid by mutableStateOf<String?>(null)
    var anonymous by mutableStateOf(false)
    var email by mutableStateOf<String?>(null)
    var profile by mutableStateOf<Repo.Profile?>(null)
    var profileLoaded by mutableStateOf(false)
    /**
     * Starts at the current month in yyyy-MM form, the form Ledger.range parses.
     */
    var month by mutableStateOf(Ledger.month())
    var entries by mutableStateOf<List<Entry>>(emptyList())
    var credit by mutableStateOf<List<Entry>>(emptyList())
    var customers by mutableStateOf<List<Customer>>(emptyList())
    var pending by mutableStateOf(false)
    var online by mutableStateOf(true)
    var nano by mutableStateOf("unavailable")
}

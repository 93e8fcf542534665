package com.zenveria.kaye

// ---------- data models ----------

data class Entry(
    val id: String,
    val kind: String,
    val item: String?,
    val qty: Double?,
    val unitPrice: Double?,
    val amount: Double,
    val customerId: String?,   // nullable
    val date: String,
    val method: String,
    val ai: String,
    val pending: Boolean = false,
)

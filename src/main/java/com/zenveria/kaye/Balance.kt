package com.zenveria.kaye

// ---------- data ----------

data class Balance(val id: String, val name: String, val owed: Double, val last: String)

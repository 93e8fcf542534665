/*
 * Holds one editable line with kind, item, amount, and optional quantity, price and customer.
 */
package com.zenveria.kaye

data class Line(
    var kind: String,
    var item: String,
    var qty: Double? = null,
    var unitPrice: Double? = null,
    var amount: Double = 0.0,
    var customer: String? = null
)

/*
 * Pairs a customer's id with the name the screens show for it.
 */
package com.zenveria.kaye

data class Customer(val id: String, val name: String)

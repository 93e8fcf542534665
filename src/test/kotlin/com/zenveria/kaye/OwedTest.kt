/*
 * Records a credit, shares a template reminder for it, and records the payment that brings the
 * balance to 0.
 */
package com.zenveria.kaye

import org.junit.Assert.assertTrue
import org.junit.Test

class OwedTest : AppHost() {
    @Test fun reminderSharedThenPaidBack() {
        guest()
        click("Owed")
        type("Customer name", "Marie"); type("Amount", "500")
        click("Save")
        shows("Marie")
        click("Reminder")
        shows("Hello Marie, a friendly reminder: 500 G is still open. Whenever you can. Thank you!")
        shows("Template message used.", true)
        click("Share")
        assertTrue(shared().startsWith("Hello Marie"))
        click("Paid back")
        shows("Marie paid back")
        // At least two nodes read Save at this point; the second one is pressed.
        click("Save", 1)
        shows("0 G")
    }
}

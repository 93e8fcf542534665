/*
 * Follows the status pills and one hand-saved line on Today: from no signal to online, from
 * waiting to synced, and then deleted only after confirmation.
 */
package com.zenveria.kaye

import org.junit.Test

class TodayTest : AppHost() {
    @Test fun pillsAndASavedLineWaitingThenSyncedAndDeletedAfterAsking() {
        guest()
        shows("No signal")
        goOnline()
        // Six seconds is enough for the connectivity poll to see the new network.
        idle(6000)
        shows("Online")
        click("Owed")
        type("Customer name", "Marie"); type("Amount", "500")
        click("Save")
        click("Today")
        shows("Credit: Credit · Marie")
        shows("500 G", true)
        shows("By hand")
        shows("Waiting")
        // Letting 1.5 seconds pass allows the write to be acknowledged.
        idle(1500)
        lacks("Waiting")
        shows("Synced")
        clickIcon("Delete line")
        shows("Delete this line?")
        click("Keep")
        shows("Credit: Credit · Marie")
        clickIcon("Delete line")
        click("Delete")
        lacks("Credit: Credit · Marie")
    }
}

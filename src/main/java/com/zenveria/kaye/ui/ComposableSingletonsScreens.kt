/*
 * Holds fixed pieces of Compose UI as top-level lambda values, so screens can pass the same
 * instance into label, placeholder, button-content or icon slots instead of building a new lambda
 * each time. None of the values takes parameters or reads state, so what each one draws never
 * changes. Values with a RowScope receiver fit row-based slots such as Material3 button content,
 * the ColumnScope one must run inside a column, and the rest fit plain slot parameters. Several
 * values draw the same text under different names, such as the Save and Cancel button bodies.
 */
package com.zenveria.kaye.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val emailLabel: @Composable () -> Unit = { Text("Email") }

internal val passwordLabel: @Composable () -> Unit = { Text("Password (6+ characters)") }

/**
 * The RowScope receiver means this can only be passed where the slot provides a row scope, as
 * button content does, not into a plain label slot.
 */
internal val fillDemoAccountButtonText: @Composable RowScope.() -> Unit = { Text("Fill in the demo account") }

internal val yourNameLabel: @Composable () -> Unit = { Text("Your name") }

internal val businessPlaceholder: @Composable () -> Unit = { Text("Business (e.g. Rice & beans stall)") }

internal val marketPlaceholder: @Composable () -> Unit = { Text("Market (e.g. Marché Cluny, Cap-Haïtien)") }

internal val keepButtonText: @Composable RowScope.() -> Unit = { Text("Keep") }

internal val deleteLineQuestion: @Composable () -> Unit = { Text("Delete this line?") }

/**
 * With a null content description, accessibility services read only the Text, which already names
 * the action; the 6 dp spacer separates the icon from the label in the row.
 */
internal val takePhotoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Take photo")
}

/**
 * Uses the same icon, spacer and text layout as the take-photo content, so changing the spacer
 * width in only one of them makes the two buttons look different.
 */
internal val chooseButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Image, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Choose")
}

/**
 * A fixed sample sentence mixing a sale, a purchase and a debt; it is only displayed here and not
 * parsed.
 */
internal val saleNoteText: @Composable () -> Unit = { Text("Sold 3 bags of rice, 250 each. Bought charcoal for 400. Marie owes 500.") }

internal val customerNameLabel: @Composable () -> Unit = { Text("Customer name") }

internal val tookOnCreditLabel: @Composable () -> Unit = { Text("took on credit") }

internal val paidBackLabel: @Composable () -> Unit = { Text("paid back") }

internal val amountLabel: @Composable () -> Unit = { Text("Amount") }

internal val saveButtonText: @Composable RowScope.() -> Unit = { Text("Save") }

internal val paidBackButtonText: @Composable RowScope.() -> Unit = { Text("Paid back") }

internal val shareButtonText: @Composable RowScope.() -> Unit = { Text("Share") }

internal val saveTextButtonText: @Composable RowScope.() -> Unit = { Text("Save") }

internal val cancelTextButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Unlike the button icons, these icons have no text beside them, so each one carries its own
 * content description for screen readers.
 */
internal val previousMonthIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ChevronLeft, contentDescription = "Previous month") }

internal val nextMonthIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ChevronRight, contentDescription = "Next month") }

internal val shareTextButtonText: @Composable RowScope.() -> Unit = { Text("Share") }

internal val nameLabel: @Composable () -> Unit = { Text("Name") }

internal val businessLabel: @Composable () -> Unit = { Text("Business") }

internal val marketLabel: @Composable () -> Unit = { Text("Market") }

internal val saveNotebookButtonText: @Composable RowScope.() -> Unit = { Text("Save") }

internal val emailFieldLabel: @Composable () -> Unit = { Text("Email") }

internal val passwordFieldLabel: @Composable () -> Unit = { Text("Password (6+)") }

internal val saveMyNotebookButtonText: @Composable RowScope.() -> Unit = { Text("Save my notebook") }

internal val signOutButtonText: @Composable RowScope.() -> Unit = { Text("Sign out") }

internal val loadSampleButtonText: @Composable RowScope.() -> Unit = { Text("Load sample") }

/**
 * Runs inside a column: it first calls SectionTitle, then turns each of the four strings into one
 * bullet Text at 14 sp, with 4 dp of top padding spacing the bullets apart. These sentences only
 * describe data handling to the user; nothing in this code enforces them.
 */
internal val privacyContent: @Composable ColumnScope.() -> Unit = {
    SectionTitle("Privacy, in plain words")
    listOf(
        "Photos are read by Gemini Nano on this phone. A photo goes to the cloud only after you tap “Send this photo”.",
        "Quick notes go to the cloud only when the phone cannot read them, and customer names and phone numbers are replaced first.",
        "The monthly record is written from totals only.",
        "Analytics counts where the AI ran and how long it took. Never your lines, names or amounts.",
    ).forEach { s ->
        Text(
            "• $s",
            fontSize = 14.sp,
            modifier = Modifier.padding(start = 0.dp, top = 4.dp),
        )
    }
}

internal val cancelDialogButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

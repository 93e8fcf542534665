/*
 * Drives the Snap screen: reading a sample page offline and typing its lines by hand, refusing a
 * credit line with no customer, and asking before a photo goes to the cloud. It also covers taking
 * and choosing photos through the FileProvider across a recreate, and the sum check inside
 * DraftEditor on its own.
 */
package com.zenveria.kaye

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import com.zenveria.kaye.ui.DraftEditor
import com.zenveria.kaye.ui.KayeTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SnapTest : AppHost() {
    @Test fun samplePageOfflineIsFixedByHandAndSaved() {
        guest()
        click("Snap")
        click("Sales (EN)")
        click("Read this page")
        // Offline, the page yields no lines, so a line is entered by hand into the first Item and
        // Amount fields.
        shows("0 line(s) found")
        shows("Offline: type the lines by hand", true)
        click("+ Add line")
        compose.onAllNodesWithText("Item")[0].performTextInput("Rice")
        compose.onAllNodesWithText("Amount")[0].performTextInput("750")
        click("Save 1 line(s)")
        shows("Sale: Rice")
    }

    @Test fun creditLineNeedsACustomer() {
        guest()
        click("Snap")
        click("Page with a mistake")
        click("Read this page")
        click("+ Add line")
        compose.onAllNodesWithText("Amount")[0].performTextInput("300")
        // Switches the new line's kind from sale to credit.
        click("Sale")
        click("Credit")
        click("Save 1 line(s)")
        shows("Credit and paid-back lines need a customer name.")
        // The refused save writes nothing.
        assertTrue(activity.s.entries.isEmpty())
    }

    @Test fun onlineReadAsksBeforeTheCloud() {
        guest()
        goOnline()
        click("Snap")
        click("Lavant + kredi")
        click("Read this page")
        // With a network the app asks first. Keeping the photo on the phone stops the read, and
        // sending it ends in the cloud failure message.
        shows("Send this photo to the cloud?")
        click("Keep it on this phone")
        shows("You kept the photo on this phone", true)
        click("Read this page")
        click("Send this photo")
        shows("The cloud could not read it either", true)
    }

    @Test fun cameraWritesToTheFileProviderAcrossARecreateAndTheGalleryPhotoIsShown() {
        guest()
        click("Snap")
        click("Take photo")
        // The camera is asked for a result and is given an output URI to write the photo into.
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        val out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.zenveria.kaye.files", out.authority)
        // Android may recreate the activity while the camera app is in front.
        compose.activityRule.scenario.recreate()
        settle()
        // The provider's "photos" name stands for cacheDir/photos, so the URI's path is the file under the cache.
        File(activity.cacheDir, out.path!!).outputStream().use { Samples.draw("en").compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The camera reports success with no data, so the photo must come from the output URI.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        click("Snap")
        compose.onNodeWithContentDescription("Page photo").assertExists()
        // The picker's reply is played only after the PNG is written, so the file exists when the
        // app opens the picked URI.
        click("Choose")
        val file = File(activity.cacheDir, "photos/gallery.png")
        file.outputStream().use { Samples.draw("ht").compress(Bitmap.CompressFormat.PNG, 100, it) }
        val asked = shadowOf(activity).nextStartedActivityForResult
        val picked = FileProvider.getUriForFile(activity, "com.zenveria.kaye.files", file)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(picked))
        settle()
        // A photo that cannot be loaded clears the page, so the image shows only when the gallery photo loaded.
        compose.onNodeWithContentDescription("Page photo").assertExists()
    }

    @Test fun theSumCheckFollowsANewReadWithAsManyLines() {
        val read = mutableStateOf(Ai.Read(mutableListOf(Line("sale", "Rice", amount = 500.0)), 500.0, "rules", 0, emptyList()))
        // Replaces the activity's content with DraftEditor alone, fed from read, so assigning a
        // new value to read recomposes it.
        compose.runOnUiThread {
            activity.setContent { KayeTheme { DraftEditor(read.value, true, activity.ai, { "$it" }) {} } }
        }
        settle()
        // The single line of 500 matches the read's total of 500.
        shows("The numbers add up.")
        // A new read with the same single line but a total of 900 must rerun the check, even
        // though the line count is unchanged.
        read.value = Ai.Read(mutableListOf(Line("sale", "Rice", amount = 500.0)), 900.0, "rules", 0, emptyList())
        settle()
        shows("Check these numbers")
    }
}

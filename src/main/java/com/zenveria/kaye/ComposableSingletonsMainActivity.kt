package com.zenveria.kaye

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Texts of the dialog asking whether a photo is sent to the cloud.
internal object ComposableSingletonsMainActivityKt {

  val cloudDialogTitle: @Composable () -> Unit = {
    Text("Send this photo to the cloud?")
  }

  /**
   * The RowScope receiver means these labels can only be placed in row-scoped content, such as a
   * button's.
   */
  val sendPhotoLabel: @Composable RowScope.() -> Unit = {
    Text("Send this photo")
  }

  val keepOnPhoneLabel: @Composable RowScope.() -> Unit = {
    Text("Keep it on this phone")
  }
}

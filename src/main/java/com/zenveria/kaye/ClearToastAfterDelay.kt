/*
 * Waits 3500 ms, then clears the activity's toast by passing null.
 */
package com.zenveria.kaye

import kotlinx.coroutines.delay

suspend fun clearToastAfterDelay(activity: MainActivity) {
    delay(3500)
    activity.setToast(null)
}

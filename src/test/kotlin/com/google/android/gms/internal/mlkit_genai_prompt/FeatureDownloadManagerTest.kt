/*
 * Checks FeatureDownloadManager.checkFeatureStatus against features whose status is fixed when
 * they are built, and checks that downloading an optional feature lets the combined status rise.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureDownloadManagerTest {
    /**
     * Builds a Feature whose zza override returns the given status; its zzd throws, so any call
     * reaching it fails with that message.
     */
    private fun feature(status: Int) = Feature(object : zzaxs(null, 1, -1, zzawv()) {
        override suspend fun zza() = status
        override fun zzd(aiCoreClient: zzdv, aiFeature: zzed): zzec = error("no AICore client here")
    })

    /**
     * The first status becomes the major feature and the rest become optional ones.
     */
    private fun rank(major: Int, vararg optional: Int) =
        runBlocking { FeatureDownloadManager(feature(major), optional.map { feature(it) }).checkFeatureStatus() }

    /**
     * Each case expects the lowest status among all features: 0, 1 and 2 are each the smallest
     * value passed, and 3 comes only when every feature is 3.
     */
    @Test fun statusesAreRankedUnavailableDownloadableDownloadingAvailable() {
        assertEquals(0, rank(0, 1, 2))
        assertEquals(1, rank(2, 3, 1))
        assertEquals(2, rank(3, 3, 2))
        assertEquals(3, rank(3, 3))
    }

    /**
     * The optional feature at 2 first holds the result at 2; after downloadFeature on it, the test
     * expects no failure through the callback and a status of 3.
     */
    @Test fun aFailedOptionalDownloadNoLongerHoldsTheStatusBack() = runBlocking {
        val optional = feature(2)
        val manager = FeatureDownloadManager(feature(3), listOf(optional))
        assertEquals(2, manager.checkFeatureStatus())
        val failures = mutableListOf<GenAiException>()
        manager.downloadFeature(optional, object : DownloadCallback {
            override fun onDownloadStarted(bytesToDownload: Long) {}
            override fun onDownloadProgress(totalBytesDownloaded: Long) {}
            override fun onDownloadCompleted() {}
            override fun onDownloadFailed(e: GenAiException) { failures += e }
        }) {}
        assertEquals(emptyList<GenAiException>(), failures)
        assertEquals(3, manager.checkFeatureStatus())
    }
}

package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log

/**
 * Manages implicit caches of prompt prefixes.
 *
 * This class is responsible for orchestrating the use of prompt caches with the underlying data
 * source. It handles finding existing caches, creating or refreshing them, and preparing them for
 * use by the inference clients.
 *
 * @property cacheStore The data source for interacting with the managed cache store.
 * @property cachePolicy The cache policy.
 */
class ImplicitCacheManager(
    val cacheStore: zzzb,
    private val cachePolicy: zzzk = zzzk.zza,
) {
    /**
     * Finds an existing cache for the given prompt prefix parts and model name.
     *
     * The parts are joined into a single prompt prefix before the lookup.
     *
     * @param context The Android context.
     * @param promptParts The parts of the prompt prefix.
     * @param modelName The name of the model to which the cache belongs.
     * @return The cache metadata if found for this model, otherwise null.
     */
    suspend fun findCache(
        context: Context,
        promptParts: List<*>,
        modelName: String,
    ): zzacd? = findCache(context, zzacb.zzb(promptParts), modelName)

    /**
     * Opens a prefix cache for reading, allowing the underlying inference client to consume the
     * cache.
     *
     * This method retrieves the cache from the data store, opens it for reading, and updates
     * its "last accessed" timestamp in the cache data source.
     *
     * @param context The Android context.
     * @param cacheReference The cache to be opened.
     * @return A [ParcelFileDescriptor] for reading the cache data, or null if the cache
     * does not exist or cannot be opened.
     */
    suspend fun openCache(
        context: Context,
        cacheReference: zzacd,
    ): ParcelFileDescriptor? {
        // The store is re-read by key, so a reference whose entry was deleted or evicted yields
        // null instead of being opened.
        val cacheKey = cacheReference.zza()
        val storedCache: zzacd? = cacheStore.fetch(context, cacheKey)
        if (storedCache == null) return null

        val result: ParcelFileDescriptor? =
            cacheStore.open(context, storedCache) as ParcelFileDescriptor?

        /**
         * Updates the "last accessed" timestamp in the Data Store after the cache has been opened.
         */
        if (result != null) {
            // Keeps the key, zzb and zze values and replaces only the timestamp. This runs only
            // after a successful open, so a failed open does not refresh the entry's recency.
            val updatedCache =
                zzacd(
                    cacheKey,
                    storedCache.zzb(),
                    System.currentTimeMillis(),
                    storedCache.zze(),
                )
            cacheStore.store(context, updatedCache)
        }
        return result
    }

    /**
     * Creates a new cache for the given prompt prefix and registers its metadata in the data
     * store.
     *
     * @param context The Android context.
     * @param promptPrefix The user-provided string prefix to be prefilled in the cache.
     * @param modelName The name of the model to which the cache belongs.
     * @return The result of registering the cache, or null if the prompt prefix is empty.
     */
    suspend fun createCache(
        context: Context,
        promptPrefix: String,
        modelName: String,
    ): Any? {
        // An empty prefix never gets a cache, matching the private findCache, which rejects empty
        // prefixes too.
        if (promptPrefix.isEmpty()) return null

        val cacheKey = buildCacheKey(promptPrefix, modelName)
        val cache =
            zzacd(
                cacheKey,
                zzzc.zza(),
                System.currentTimeMillis(),
                modelName,
            )

        // The store calls trimExcessCaches with its candidate map and gets back the entries to
        // remove.
        return cacheStore.create(context, cache) { promptCacheCandidates: Map<String, zzacd> -> trimExcessCaches(promptCacheCandidates) }
    }

    suspend fun deleteCache(
        context: Context,
        cacheReference: zzacd,
    ) = cacheStore.delete(context, cacheReference)

    suspend fun deleteAllCaches(context: Context) = cacheStore.deleteAll(context)

    /**
     * Fetches cache metadata for the given [promptPrefix] and model name.
     *
     * @param promptPrefix The user-provided string prefix for which the cache should be fetched.
     * @param modelName The modelName of the fetched cache.
     * @return The cache metadata if valid, otherwise null.
     */
    private suspend fun findCache(
        context: Context,
        promptPrefix: String,
        modelName: String,
    ): zzacd? {
        if (promptPrefix.isEmpty()) return null
        val name = buildCacheKey(promptPrefix, modelName)
        val cache: zzacd? = cacheStore.fetch(context, name)
        // The model name is checked again because keys can collide. For example, prefix "a_b" with
        // model "c" and prefix "a" with model "b_c" both produce "a_b_c".
        return if (cache == null || cache.zze() != modelName) null else cache
    }

    /**
     * Trims the number of stored caches to the limit of 10 by deleting the least recently used
     * cache entries.
     *
     * @param currentCaches The current map of cache names to cache metadata.
     * @return the collection of deleted candidates to be physically removed from the file system.
     */
    private fun trimExcessCaches(currentCaches: Map<String, zzacd>): Collection<zzacd> =
        if (currentCaches.size > 10) {
            // Ordered by zzacg, the first size - 10 entries are dropped. For example, 13 caches
            // give 3 deletions and 10 remain. At 10 or fewer, nothing is removed.
            val cachesToDelete: List<zzacd> =
                currentCaches.values
                    .sortedWith(zzacg())
                    .take(currentCaches.size - 10)
            cachesToDelete.forEach { cache ->
                val cacheName = cache.zza()
                Log.i("ImplicitCacheManager", "Cache limit reached. Remove least recent used cache with name $cacheName")
            }
            cachesToDelete
        } else {
            emptyList()
        }

    /**
     * For example, prefix "Hello" and model "m1" give "Hello_m1". An underscore in either part can
     * make two different pairs produce the same key.
     */
    private fun buildCacheKey(promptPrefix: String, modelName: String): String = "${promptPrefix}_$modelName"

    companion object {
        /**
         * Volatile makes a set instance visible to all threads. There is no locking, so the last
         * setInstance wins, and passing null clears it.
         */
        @Volatile
        private var instance: ImplicitCacheManager? = null

        /**
         * Gets the active [ImplicitCacheManager] instance.
         *
         * @return The active manager instance, or null if no instance has been set.
         */
        fun getInstance(): ImplicitCacheManager? = instance

        /**
         * Sets the active [ImplicitCacheManager] instance.
         *
         * @param newInstance The [ImplicitCacheManager] instance to use.
         */
        fun setInstance(newInstance: ImplicitCacheManager?) {
            instance = newInstance
        }
    }
}

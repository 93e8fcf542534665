// Stand-in for ML Kit GenAI's internal client and for AICore, the phone's on-device model service (a device,
// not on this machine): only the members that the ML Kit parts under src/main call. With no AICore here a
// feature's status is 0 (unavailable), a download fails and an inference fails, each with a GenAiException.
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.os.IInterface
import android.os.ParcelFileDescriptor
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.GenerateContentRequest
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Predicate
import java.util.stream.Collector
import java.util.stream.Collectors
import kotlinx.coroutines.CompletableDeferred

/** The base client: each call goes to AICore, which this machine lacks. */
abstract class zzaxl(executor: ExecutorService?, concurrency: Int, featureId: Int, eventLogger: zzawv) {
    private val worker: ExecutorService = executor ?: Executors.newSingleThreadExecutor()

    fun getWorkerExecutor(): Executor = worker
    fun zzq(): Executor = worker
    fun close() { worker.shutdown() }

    abstract fun zzd(aiCoreClient: zzdv, aiFeature: zzed): zzec
    open fun zze(requestWrapper: zzacq, streamingCallback: StreamingCallback?): Any = requestWrapper
    open fun zze(request: zzaco, callback: StreamingCallback?): Any = request
    open fun zzf(aicoreResult: zziq): Any = aicoreResult

    private fun <T> noAiCore(what: String): ListenableFuture<T> =
        Futures.immediateFailedFuture(GenAiException("AICore is not available on this device: $what failed", null, AICORE_UNAVAILABLE))

    /**
     * Gives 0 (unavailable) on every call and asks nothing, where ML Kit asks AICore and can also
     * answer 1, 2 or 3 for downloadable, downloading and available.
     */
    fun checkFeatureStatusInternal(): ListenableFuture<Int> = Futures.immediateFuture(0)
    fun getBaseModelNameInternal(): ListenableFuture<String> = noAiCore("getBaseModelName")
    /**
     * The callback is ignored and never hears of the failure, which reaches the caller only as the
     * failed future; ML Kit's download reports its events to the callback's onDownloadStarted,
     * onDownloadProgress, onDownloadCompleted or onDownloadFailed.
     */
    fun downloadFeatureInternal(callback: DownloadCallback?): ListenableFuture<Any?> = noAiCore("download")
    fun prepareInferenceEngineInternal(): ListenableFuture<Any?> = noAiCore("prepareInferenceEngine")
    fun getTokenInfoInternal(request: Any?): ListenableFuture<Any> = noAiCore("getTokenInfo")
    fun getTokenCapacityInternal(): ListenableFuture<Int> = noAiCore("getTokenCapacity")
    /**
     * The streaming callback is ignored, so no partial text arrives before the future fails; ML
     * Kit hands a streamed request's text to its StreamingCallback in parts as the model produces
     * it.
     */
    fun runInferenceInternal(request: Any?, callback: StreamingCallback?): ListenableFuture<Any?> = noAiCore("inference")
    fun zzp(): ListenableFuture<Any?> = noAiCore("connect")

    companion object { const val AICORE_UNAVAILABLE = -1 }
}

class zzawv

/** One ML Kit feature, checked and downloaded through its client. */
class Feature(private val client: zzaxs) {
    suspend fun checkStatus() = client.zza()
    suspend fun download(callback: DownloadCallback) = client.zzF(callback)
}

/** Hands one feature's download events on: the major feature's to the caller, none after a failure. */
internal class FeatureDownloadCallback(
    private val isMajorFeature: Boolean,
    private val externalCallback: DownloadCallback,
    private val downloadJob: CompletableDeferred<Any?>?,
    private val manager: FeatureDownloadManager,
    private val feature: Feature,
    private val onComplete: () -> Unit,
) : DownloadCallback {
    private val live get() = isMajorFeature
    override fun onDownloadStarted(bytesToDownload: Long) { if (live) externalCallback.onDownloadStarted(bytesToDownload) }
    override fun onDownloadProgress(totalBytesDownloaded: Long) { if (live) externalCallback.onDownloadProgress(totalBytesDownloaded) }
    override fun onDownloadCompleted() {
        if (live) externalCallback.onDownloadCompleted()
        downloadJob?.complete(null); onComplete()
    }
    override fun onDownloadFailed(e: GenAiException) {
        if (live) externalCallback.onDownloadFailed(e)
        downloadJob?.completeExceptionally(e); onComplete()
    }
}

/** Hands events on only while its attempt is the latest one. */
internal class RetryingDownloadCallback(
    private val attemptCounter: AtomicInteger,
    private val attemptIndex: Int,
    private val callback: DownloadCallback,
) : DownloadCallback {
    private val current get() = attemptCounter.get() == attemptIndex
    override fun onDownloadStarted(bytesToDownload: Long) { if (current) callback.onDownloadStarted(bytesToDownload) }
    override fun onDownloadProgress(totalBytesDownloaded: Long) { if (current) callback.onDownloadProgress(totalBytesDownloaded) }
    override fun onDownloadCompleted() { if (current) callback.onDownloadCompleted() }
    override fun onDownloadFailed(e: GenAiException) { if (current) callback.onDownloadFailed(e) }
}

/** The prompt client: runs a request through on-device inference. */
class zzabx(private val inference: AiCoreInference) {
    suspend fun runGenerateContent(request: GenerateContentRequest) = inference.zzN(zzacq(request), null) as zzace
}

class zzacq(private val request: GenerateContentRequest) { fun zza() = request }
class zzaco(private val prefix: String, private val toWrite: ParcelFileDescriptor?, private val toRead: ParcelFileDescriptor?) {
    fun zza() = prefix
    fun zzb() = toWrite
    fun zzc() = toRead
}
class zziq(val text: String)
class zzace(private val text: String) { fun zza() = text }

object zzaap {
    fun zzg(request: zzacq, callback: StreamingCallback?, options: zzii?): zzacq = request
    fun zzf(result: zziq) = zzace(result.text)
}

class zzii internal constructor(val prefix: String?, val descriptor: ParcelFileDescriptor?, val mode: Int, val onResult: ((Any?) -> Unit)?) {
    companion object { fun zzf() = zzih() }
}
class zzih {
    private var prefix: String? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var mode = 0
    private var onResult: ((Any?) -> Unit)? = null
    fun zza(p: String) = apply { prefix = p }
    fun zzb(d: ParcelFileDescriptor) = apply { descriptor = d }
    fun zzc(m: Int) = apply { mode = m }
    fun zzd(d: ParcelFileDescriptor) = apply { descriptor = d }
    fun zze(callback: (Any?) -> Unit) = apply { onResult = callback }
    fun zzf() = zzii(prefix, descriptor, mode, onResult)
}
class zzre { var result: Any? = null; fun zzh(r: Any?) { result = r } }

class zzim internal constructor(val prefix: String?, val options: zzii?) {
    fun zza(): List<Any?> = listOfNotNull(prefix)
    fun zzz(context: Context, executor: Executor?) = zzcl()
    companion object { @JvmStatic fun zzy() = zzil() }
}
class zzil {
    private var prefix: String? = null
    private var options: zzii? = null
    fun zzq(o: zzii) = apply { options = o }
    fun zza(p: String) = apply { prefix = p }
    fun build() = zzim(prefix, options)
}

// --- the AICore service's client types, used by zziw ---
interface zzdv { fun zzh(): Context }
interface zzed { fun zzd(): Int; fun zzk(): Any? }
interface zzec
open class zzel
class zzcl
open class zzay
class zzhf : zzay()
open class zzib
class zzhn(val parts: Any?) : zzib()
interface zzad { fun zza(): Collection<Any?> }
interface zzaq { fun zzk(value: Any?): Any? }
interface zzbq { fun zzc(code: Int) }
interface zzbo { fun zzc(code: Int) }
interface zzbc { fun zzc(result: zzr) }
interface zzhg { fun zzb(code: Int) }
interface zzbj : IInterface {
    fun zze(): Int
    fun zzh(options: zzcl, usePromptFeature: Boolean, callback: zzbq): zzay
    fun zzf(callback: zzbo): zzay
    fun zzi(callback: zzbc)
}
class zzis(val owner: zziw, val client: zzbj, val options: zzcl)

class zzr internal constructor(val kind: Int, val code: Int, val message: String) {
    companion object { @JvmStatic fun zza() = zzq() }
}
class zzq {
    private var kind = 0
    private var code = 0
    private var message = ""
    fun zza(v: Int) = apply { kind = v }
    fun zzb(v: Int) = apply { code = v }
    fun zzc(v: String) = apply { message = v }
    fun zzd() = zzr(kind, code, message)
}

class zziz private constructor(private val client: zzdv) {
    private var feature: zzed? = null
    private val scheduler = zzel()
    fun zzc(f: zzed) = apply { feature = f }
    fun zzd() = this
    fun zza() = client
    fun zzb() = scheduler
    fun zzc() = feature!!
    companion object { @JvmStatic fun zzd(client: zzdv) = zziz(client) }
}

abstract class zzfy(featureManager: zzdv, @JvmField protected val zza: zzed, taskScheduler: zzel) : zzec {
    @JvmField protected val zzb: Executor = MoreExecutors.directExecutor()
    fun zzf(): ListenableFuture<Any?> =
        Futures.immediateFailedFuture(GenAiException("AICore is not available on this device", null, zzaxl.AICORE_UNAVAILABLE))
    @Throws(android.os.RemoteException::class)
    protected abstract fun zzd(requestObject: Any?, usePromptFeature: Boolean, clientObject: Any?, callback: zzbq): zzay
    @Throws(android.os.RemoteException::class)
    protected abstract fun zze(clientObject: Any?, callback: zzbo): zzay
    @Throws(android.os.RemoteException::class)
    protected abstract fun zzg(clientObject: Any?, callback: zzbc)
    @Throws(android.os.RemoteException::class)
    protected abstract fun zzh(clientObject: Any?, requestObject: Any?, callback: zzhg): zzay
    @Throws(android.os.RemoteException::class)
    protected abstract fun zzi(optional: zzaq): Any?
    protected fun zzj(remote: Boolean, options: zzcl, callback: zzhg, call: zzis): zzay = zzhf()
}

object zzqn {
    @JvmStatic fun zzg(future: ListenableFuture<Any?>, fn: java.util.function.Function<Any?, Any?>, executor: Executor): ListenableFuture<Any?> =
        Futures.transform(future, { fn.apply(it) }, executor)
}
object zziu { @JvmField val zza = java.util.function.Function<Any?, Any?> { it } }
object zzit { @JvmField val zza = java.util.function.Function<Any?, Any?> { it } }
object zziv { @JvmField val zza = Predicate<Any?> { it is ByteArray } }
object zzof {
    @JvmStatic fun zzj(): Collector<Any?, *, List<Any?>> = Collectors.toList()
    @JvmStatic fun zzq(list: List<*>): Any = list.toList()
}

// --- the prompt-prefix cache store, used by ImplicitCacheManager ---
interface zzzb {
    suspend fun fetch(context: Context, key: String): zzacd?
    suspend fun open(context: Context, cache: zzacd): Any?
    suspend fun store(context: Context, cache: zzacd)
    suspend fun create(context: Context, cache: zzacd, trim: (Map<String, zzacd>) -> Collection<zzacd>): Any?
    suspend fun delete(context: Context, cache: zzacd): Any?
    suspend fun deleteAll(context: Context): Any?
}
class zzzk private constructor() { companion object { val zza = zzzk() } }
class zzacd(private val key: String, private val file: String, private val lastAccess: Long, private val model: String) {
    fun zza() = key
    fun zzb() = file
    fun zzc() = lastAccess
    fun zze() = model
}
object zzzc { fun zza() = UUID.randomUUID().toString() }
object zzacb { fun zzb(parts: List<*>) = parts.joinToString("") }
class zzacg : Comparator<zzacd> { override fun compare(a: zzacd, b: zzacd) = a.zzc().compareTo(b.zzc()) }

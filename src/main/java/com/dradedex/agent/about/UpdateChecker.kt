package com.dradedex.agent.about

import com.dradedex.agent.core.net.NetProxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

/** Where a check stands. */
enum class UpdateStatus { Idle, Checking, UpToDate, Available, Failed }

/** One APK of a release, built for [abi] ("universal" fits every device). */
@Serializable
data class UpdateApk(val abi: String, val url: String, val size: Long, val sha256: String?)

/** A published version; [apk] is the download picked for this device's ABIs, null when none fits. */
@Serializable
data class UpdateRelease(val version: String, val notes: String = "", val apk: UpdateApk? = null)

/**
 * What the last check found. [latest] is the newest published release; [update] is that release
 * when it is newer than the installed version and has an APK for this device (the drawer's dot).
 */
@Serializable
data class UpdateState(
    val status: UpdateStatus = UpdateStatus.Idle,
    val checkedAtMs: Long = 0L,
    val latest: UpdateRelease? = null,
    val update: UpdateRelease? = null,
    val error: String? = null,
)

/**
 * Asks the update server for the newest release and keeps the answer in [file] (update-v1.json),
 * so the state survives restarts. [abis] is the device's ABI list in preference order; the first
 * one the release has an APK for picks the download, else its universal APK.
 *
 * The server's address is a setting ([server], by default the `hana.update.url` property): with
 * none set, no check is made.
 */
class UpdateChecker(
    private val file: File,
    private val currentVersion: String,
    private val abis: List<String>,
    private val server: () -> String? = { System.getProperty(SERVER_PROPERTY)?.takeIf { it.isNotBlank() } },
    private val client: OkHttpClient = NetProxy.sharedClientBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(load())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** Checks in the background when the last check is older than [AUTO_INTERVAL_MS]; called at each activity start. */
    fun autoCheckInBackground() {
        val s = _state.value
        if (s.status == UpdateStatus.Checking || server() == null) return
        if (s.checkedAtMs != 0L && now() - s.checkedAtMs < AUTO_INTERVAL_MS) return
        scope.launch { check() }
    }

    /** Asks the server now, stores and returns the result; with no server set the state stays as it is. */
    suspend fun check(): UpdateState = withContext(Dispatchers.IO) {
        val url = server() ?: return@withContext _state.value
        val before = _state.value
        _state.value = before.copy(status = UpdateStatus.Checking, error = null)
        val result = runCatching { fetch(url) }.fold(
            onSuccess = { latest -> resolve(latest, now()) },
            onFailure = { e ->
                // A failed check keeps what the last good one found.
                before.copy(status = UpdateStatus.Failed, checkedAtMs = now(), error = e.message ?: e.javaClass.simpleName)
            },
        )
        runCatching { save(result) }
        _state.value = result
        result
    }

    private fun fetch(url: String): UpdateRelease {
        val request = Request.Builder().url(url).header("User-Agent", "Hana/$currentVersion").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
            return parse(response.body.string(), url)
        }
    }

    /** Reads the server's answer: version, notes and the APK list; APK addresses may be relative to [base]. */
    private fun parse(body: String, base: String): UpdateRelease {
        val root = json.parseToJsonElement(body).jsonObject
        val version = root["version"]?.jsonPrimitive?.contentOrNull ?: throw IllegalArgumentException("no version in answer")
        val apks = root["apks"]?.jsonArray.orEmpty().map { el ->
            val o = el.jsonObject
            UpdateApk(
                abi = o.text("abi") ?: UNIVERSAL,
                url = base.toHttpUrl().resolve(o.text("url") ?: throw IllegalArgumentException("apk without url"))!!.toString(),
                size = o["size"]?.jsonPrimitive?.longOrNull ?: -1L,
                sha256 = o.text("sha256"),
            )
        }
        return UpdateRelease(version, root.text("notes").orEmpty(), pick(apks))
    }

    /** The APK for the first of [abis] the release has, else its universal one. */
    private fun pick(apks: List<UpdateApk>): UpdateApk? =
        abis.firstNotNullOfOrNull { abi -> apks.firstOrNull { it.abi == abi } }
            ?: apks.firstOrNull { it.abi == UNIVERSAL }

    private fun resolve(latest: UpdateRelease, checkedAtMs: Long): UpdateState {
        val update = latest.takeIf { compareVersions(it.version, currentVersion) > 0 && it.apk != null }
        return UpdateState(
            status = if (update != null) UpdateStatus.Available else UpdateStatus.UpToDate,
            checkedAtMs = checkedAtMs,
            latest = latest,
            update = update,
        )
    }

    /** The stored state, re-judged against the installed version (an update installed since is no longer pending). */
    private fun load(): UpdateState {
        val stored = runCatching { json.decodeFromString(UpdateState.serializer(), file.readText()) }.getOrNull()
            ?: return UpdateState()
        val latest = stored.latest ?: return stored
        return if (stored.status == UpdateStatus.Failed) stored.copy(update = resolve(latest, 0).update)
        else resolve(latest, stored.checkedAtMs)
    }

    private fun save(state: UpdateState) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(UpdateState.serializer(), state))
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText())
            tmp.delete()
        }
    }

    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    companion object {
        /** The setting that holds the update server's version-answer address. */
        const val SERVER_PROPERTY = "hana.update.url"
        private const val UNIVERSAL = "universal"
        /** Automatic checks run at most this often. */
        private const val AUTO_INTERVAL_MS = 6 * 60 * 60 * 1000L
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}

/**
 * Orders dotted versions by their numbers ("0.10.0" after "0.9.2"); a missing part counts as 0,
 * and a pre-release suffix ("0.3.0-beta.1") comes before the plain version.
 */
fun compareVersions(a: String, b: String): Int {
    fun split(v: String): Pair<List<Int>, String?> {
        val core = v.trim().removePrefix("v").substringBefore('-')
        val suffix = v.substringAfter('-', "").ifEmpty { null }
        return core.split('.').map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 } to suffix
    }
    val (na, sa) = split(a)
    val (nb, sb) = split(b)
    for (i in 0 until maxOf(na.size, nb.size)) {
        val c = na.getOrElse(i) { 0 }.compareTo(nb.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return when {
        sa == sb -> 0
        sa == null -> 1
        sb == null -> -1
        else -> sa.compareTo(sb)
    }
}

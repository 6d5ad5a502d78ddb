package com.dradedex.agent.cap.sandbox

import java.io.File
import java.io.InputStream
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale

/**
 * Thin driver that hands a command to libhanarun, which in turn launches proot
 * on the sandbox rootfs.
 */
object ProcRunner {

    const val OUTPUT_LIMIT: Int = 1_048_576         // 1 MiB cap per stream
    const val READ_CHUNK: Int = 64 * 1024          // 64 KiB

    const val PATH =
        "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"

    /**
     * Build the full libhanarun argv for a command. libhanarun gets the timeout
     * and network switch, then proot runs on the rootfs with the [devices]
     * binds, `/proc` and `/sys`, the `/proc` [standIns], `workspace` bound to
     * /workspace and the skills directory bound to /opt/hana/skills. The
     * working directory is /workspace or [cwd] below it.
     */
    fun argv(
        dirs: SandboxDirs,
        workspace: File,
        cwd: String,
        timeoutSec: Int,
        network: Boolean,
        standIns: List<String>,
        command: List<String>,
        devices: List<String> = ProotDevices.bindArgs(),
    ): List<String> {
        val argv = mutableListOf<String>()
        argv += dirs.lib("libhanarun.so").path
        argv += listOf("--timeout", timeoutSec.toString())
        argv += listOf("--net", if (network) "on" else "off")
        // Everything after `--` is the command libhanarun launches, starting with the proot binary
        // itself.
        argv += "--"
        argv += dirs.lib("libproot.so").path
        argv += "--kill-on-exit"
        // `-0` makes the guest see itself as root, and `--link2symlink` stands in symlinks for
        // hard links, which the host may refuse.
        argv += listOf("--link2symlink", "-0", "-r", dirs.rootfs.path)
        argv += devices
        argv += listOf("-b", "/proc", "-b", "/sys")
        for (s in standIns) {
            argv += listOf("-b", File(dirs.procStandIns, s).path + ":/proc/$s")
        }
        argv += listOf("-b", workspace.path + ":/workspace")
        argv += listOf("-b", dirs.skills.path + ":/opt/hana/skills")
        // [cwd] is relative to /workspace: empty gives the root, "a/b" gives /workspace/a/b.
        argv += listOf("-w", if (cwd.isEmpty()) "/workspace" else "/workspace/$cwd")
        argv += command
        return argv
    }

    /**
     * Build the guest environment. PROOT_LOADER points at the lib loader.
     * [token]/[bridgeName] are optional: when null, the corresponding
     * variables are omitted rather than inserted. Proxy variables are added
     * only when [proxy] is not blank.
     */
    fun env(
        dirs: SandboxDirs,
        bridgeName: String?,
        token: String?,
        conversationId: String,
        proxy: String = "",
    ): Map<String, String> = buildMap {
            // These two are host paths read by proot; the rest describe the guest.
            put("PROOT_LOADER", dirs.lib("libproot_loader.so").path)
            put("PROOT_TMP_DIR", dirs.tmp.path)
            put("HOME", "/root")
            put("PATH", PATH)
            put("LANG", "C.UTF-8")
            put("TMPDIR", "/tmp")
            put("TZ", timezone())
            // Absent values leave the variable unset instead of empty.
            if (bridgeName != null) put("HANA_BRIDGE", bridgeName)
            if (token != null) put("HANA_TOKEN", token)
            put("HANA_CONVERSATION", conversationId)
            // Route guest traffic through the given proxy, except for local and
            // private destinations listed in no_proxy.
            if (proxy.isNotBlank()) {
                // Both cases are set, as tools differ in which spelling they read.
                for (k in listOf("http_proxy", "https_proxy", "all_proxy")) {
                    put(k, proxy)
                    put(k.uppercase(), proxy)
                }
                put("no_proxy", NO_PROXY)
                put("NO_PROXY", NO_PROXY)
            }
        }

    const val NO_PROXY = "localhost,127.0.0.1,::1,127.0.0.0/8," +
        "10.0.0.0/8,172.16.0.0/12,192.168.0.0/16,169.254.0.0/16,100.64.0.0/10," +
        "fc00::/7,fe80::/10,.localhost,.local,.lan,.home.arpa,.internal"

    /**
     * `TZ` value for the current zone. Region zones keep their ID. Fixed
     * offsets (directly, or GMT/UT-prefixed IDs that normalize to one) become
     * UTC at zero, Etc/GMT for whole hours in range, and otherwise an explicit
     * POSIX rule. Any failure falls back to UTC.
     *
     * [zone] is overridable; the default is the system zone.
     */
    internal fun timezone(zone: () -> ZoneId = { ZoneId.systemDefault() }): String {
        // A throwing zone supplier yields UTC instead of propagating.
        val rootZone = runCatching { zone() }.getOrElse { return "UTC" }
        // Only GMT/UT-prefixed IDs are normalized to a fixed offset.
        val normalized = when (rootZone) {
            is ZoneOffset -> rootZone
            else -> rootZone.id.takeIf { it.startsWith("GMT") || it.startsWith("UT") }
                ?.let { rootZone.normalized() as? ZoneOffset }
        }
            ?: return rootZone.id
        val total = normalized.totalSeconds
        if (total == 0) return "UTC"
        if (total % 3600 == 0) {
            val hours = total / 3600                    // UTC offset (east positive)
            // Etc/GMT zones exist only from -12 to +14 hours; e.g. +02:00 gives 7200 s and
            // "Etc/GMT-2".
            if (hours in -12..14) {
                // Etc/GMT sign is inverted relative to the UTC offset.
                return "Etc/GMT" + (if (total > 0) "-" else "+") + kotlin.math.abs(hours)
            }
        }
        // Reached for non-whole-hour offsets or out-of-range hours; e.g. +05:30 gives 19800 s,
        // "<+0530>-05:30".
        val abs = kotlin.math.abs(total)
        val hours = abs / 3600
        val minutes = abs / 60 % 60
        // Seconds only appear in the offset, e.g. -00:44:30 gives "<-0044>00:44:30".
        val seconds = abs % 60
        val zoneName = String.format(Locale.ROOT, "%02d%02d", hours, minutes)
        val magnitude = String.format(Locale.ROOT, "%02d:%02d", hours, minutes) +
            if (seconds != 0) String.format(Locale.ROOT, ":%02d", seconds) else ""
        // POSIX offsets count west as positive, so the sign is inverted.
        return if (total > 0) "<+$zoneName>-$magnitude" else "<-$zoneName>$magnitude"
    }

    /** Drain one stream through an [OutputCollector] capped at [limit]. */
    internal fun collect(input: InputStream, limit: Int = OUTPUT_LIMIT): Pair<ByteArray, Long> {
        val b = OutputCollector(limit)
        b.drain(input)
        return b.snapshot()
    }

}

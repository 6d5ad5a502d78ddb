package com.dradedex.agent.cap.sandbox

import com.dradedex.agent.core.workspace.WorkspaceFileGate
import java.io.File

/**
 * proot device-bind whitelist and `/dev` standard-symlink contract.
 */
object ProotDevices {
    /**
     * Only these host nodes are exposed; bindArgs drops any missing on this device.
     */
    val DEVICE_BINDS = listOf(
        "/dev/null", "/dev/zero", "/dev/random", "/dev/urandom",
        "/dev/tty", "/dev/ptmx", "/dev/pts",
    )

    /** `/dev` standard symlinks. */
    val DEV_SYMLINKS = linkedMapOf(
        "fd" to "/proc/self/fd",
        "stdin" to "/proc/self/fd/0",
        "stdout" to "/proc/self/fd/1",
        "stderr" to "/proc/self/fd/2",
    )

    /**
     * Device `-b` pairs for the whitelist entries that exist on this host.
     * The [exists] probe is overridable.
     */
    fun bindArgs(exists: (String) -> Boolean = { File(it).exists() }): List<String> =
        DEVICE_BINDS.filter(exists).flatMap { listOf("-b", it) }

    /**
     * Create the guest `/dev` standard symlinks ([DEV_SYMLINKS]) in [rootfs]
     * through [gate].
     */
    fun prepareRootfsDev(rootfs: File, gate: WorkspaceFileGate) {
        // Targets are guest paths, so /dev/stdin resolves to each guest process's own fd 0.
        for ((link, target) in DEV_SYMLINKS) gate.symlink(rootfs, "dev/$link", target)
    }
}

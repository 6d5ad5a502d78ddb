package com.dradedex.agent.cap.sandbox

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.workspace.SandboxTree
import com.dradedex.agent.i18n.ResourceTexts
import com.dradedex.agent.i18n.UiText
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream
import stubs.HanaRun

/** A sandbox laid out in a temp folder, with the runner stand-in as its libhanarun.so. */
class SandboxFixture {
    val context: Context = ApplicationProvider.getApplicationContext()
    val base: File = Files.createTempDirectory("sandbox").toFile()
    val dirs = SandboxDirs(
        root = File(base, "sandbox"), work = File(base, "workspaces"), tmp = File(base, "tmp"),
        libDir = File(base, "lib"), userSkills = File(base, "user-skills"), tree = SandboxTree(),
    )
    val state = SandboxState(context, abis = { listOf("arm64-v8a") })
    val downloads = File(base, "downloads")
    val sandbox = AndroidSandbox(context, state, dirs, ShareExporter(context) { downloads }, startSetup = {})

    init {
        UiText.source = ResourceTexts { context.resources }
        HanaRun.install(File(base, "lib"))
    }

    fun installer(bundle: RuntimeBundle, free: Long = 10L shl 30) = RootfsInstaller(
        dirs, state, bundle,
        abis = { listOf("arm64-v8a") },
        freeBytes = { free },
        clientScript = { "#!/bin/sh\necho client\n".toByteArray() },
        dnsServers = { listOf("192.0.2.53") },
        syncSkills = { SkillsSync.sync(dirs) },
    )

    companion object {
        /** A tar.xz of [entries] (name to content; a name ending in / is a folder) and its bundle. */
        fun bundle(version: String, entries: List<Pair<String, String>>, sha: String? = null): RuntimeBundle {
            val tar = ByteArrayOutputStream()
            for ((name, text) in entries) {
                val data = text.toByteArray()
                val h = ByteArray(512)
                fun put(off: Int, s: String) = s.toByteArray().copyInto(h, off)
                put(0, name)
                put(100, "%07o\u0000".format(if (name.endsWith("/")) 493 else 420))
                put(108, "0000000\u0000"); put(116, "0000000\u0000")
                put(124, "%011o\u0000".format(if (name.endsWith("/")) 0 else data.size))
                put(136, "00000000000\u0000")
                h[156] = (if (name.endsWith("/")) '5' else '0').code.toByte()
                put(257, "ustar\u000000")
                put(148, "        ")
                put(148, "%06o\u0000 ".format(h.sumOf { it.toInt() and 0xff }))
                tar.write(h)
                if (!name.endsWith("/")) {
                    tar.write(data)
                    tar.write(ByteArray((512 - data.size % 512) % 512))
                }
            }
            tar.write(ByteArray(1024))
            val xz = ByteArrayOutputStream().also { o -> XZOutputStream(o, LZMA2Options()).use { it.write(tar.toByteArray()) } }.toByteArray()
            val hash = MessageDigest.getInstance("SHA-256").digest(xz).joinToString("") { "%02x".format(it) }
            return RuntimeBundle(version, sha ?: hash, 1L shl 20, 100) { xz.inputStream() }
        }
    }
}

package com.dradedex.agent.cap.sandbox

import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttachmentsTest {
    private val f = SandboxFixture()

    private var picks = 0

    private fun picked(name: String, bytes: Int) =
        Uri.fromFile(File(f.base, "picked${picks++}/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes) { 'a'.code.toByte() }) })

    @Test
    fun pickedFilesAreCopiedIntoTheConversationWorkspace() = runBlocking {
        val ws = f.dirs.workspace("chat-9")
        val first = Attachments.importInto(
            f.context, listOf(picked("report.csv", 10), picked("report.csv", 4)), ws, f.dirs.gate, f.dirs.tree,
            freeBytes = { 10L shl 30 }, workspaceBytes = { f.sandbox.workspaceBytes("chat-9") },
        )
        assertEquals(listOf("/workspace/report.csv", "/workspace/report (2).csv"), first.imported)
        assertEquals(10L, File(ws, "report.csv").length())
        assertEquals(4L, File(ws, "report (2).csv").length())
    }

    @Test
    fun importsPastTheFreeSpaceOrTheWorkspaceCapAreRejected() = runBlocking {
        val ws = f.dirs.workspace("chat-9")
        val full = Attachments.importInto(
            f.context, listOf(picked("a.bin", 100)), ws, f.dirs.gate, f.dirs.tree,
            freeBytes = { Attachments.KEEP_FREE_BYTES + 50 }, workspaceBytes = { 0L },
        )
        assertEquals(listOf(ImportResult.Rejected("a.bin", "no_space")), full.rejected)
        val capped = Attachments.importInto(
            f.context, listOf(picked("b.bin", 100)), ws, f.dirs.gate, f.dirs.tree,
            freeBytes = { 10L shl 30 }, workspaceBytes = { Attachments.MAX_WORKSPACE_BYTES - 10 },
        )
        assertEquals("workspace_full", capped.rejected.single().reason)
        assertEquals(emptyList<String>(), capped.imported)
    }
}

package com.dradedex.agent.knowledge

import com.dradedex.agent.core.knowledge.AppKnowledgeDraftStore
import com.dradedex.agent.core.knowledge.AppKnowledgeEntry
import com.dradedex.agent.core.knowledge.AppKnowledgeStage
import java.io.File
import java.util.UUID

/**
 * Per-app knowledge kept as Markdown under `knowledge/apps/` of [filesDir] (one `<package>.md`,
 * with a `.verified` marker once a run proved it), and learned drafts under
 * `knowledge/drafts/<id>/<package>.md` until the user approves or rejects them.
 */
class AppKnowledgeFiles(filesDir: File) : AppKnowledgeDraftStore {
    private val apps = File(filesDir, "knowledge/apps")
    private val drafts = File(filesDir, "knowledge/drafts")

    /** The approved knowledge of [app], or null. */
    @Synchronized fun read(app: String): String? = File(apps, "${safe(app)}.md").takeIf { it.isFile }?.readText()

    /** Keeps [markdown] as a draft of [app]'s knowledge; returns its id. */
    @Synchronized fun draft(app: String, markdown: String): String {
        val id = UUID.randomUUID().toString()
        File(drafts, id).mkdirs()
        File(File(drafts, id), "${safe(app)}.md").writeText(markdown)
        return id
    }

    /** Marks [app]'s knowledge as proved by a run. */
    @Synchronized fun verify(app: String) {
        if (File(apps, "${safe(app)}.md").isFile) File(apps, "${safe(app)}.verified").writeText("")
    }

    @Synchronized override fun entries(): List<AppKnowledgeEntry> {
        val out = mutableListOf<AppKnowledgeEntry>()
        drafts.listFiles()?.sortedBy { it.lastModified() }?.forEach { d ->
            val f = d.listFiles { x -> x.name.endsWith(".md") }?.firstOrNull() ?: return@forEach
            val app = f.name.removeSuffix(".md")
            out += AppKnowledgeEntry(d.name, app, f.readText(), AppKnowledgeStage.Draft, File(apps, f.name).isFile)
        }
        apps.listFiles { x -> x.name.endsWith(".md") }?.sortedBy { it.name }?.forEach { f ->
            val app = f.name.removeSuffix(".md")
            val stage = if (File(apps, "$app.verified").isFile) AppKnowledgeStage.Verified else AppKnowledgeStage.Trial
            out += AppKnowledgeEntry(app, app, f.readText(), stage)
        }
        return out
    }

    @Synchronized override fun approve(id: String): Boolean {
        val d = File(drafts, safe(id))
        val f = d.listFiles { x -> x.name.endsWith(".md") }?.firstOrNull() ?: return false
        apps.mkdirs()
        f.copyTo(File(apps, f.name), overwrite = true)
        File(apps, f.name.removeSuffix(".md") + ".verified").delete()
        d.deleteRecursively()
        return true
    }

    @Synchronized override fun reject(id: String) {
        File(drafts, safe(id)).deleteRecursively()
    }

    private fun safe(s: String) = s.replace(Regex("[^A-Za-z0-9._-]"), "_")
}

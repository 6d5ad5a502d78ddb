/*
 * Turns knowledge entries plus environment facts into a single prompt line, or null when nothing
 * applies. line groups entries by service, and channel renders each group as an app part and a web
 * part, then joins them. sharedSite matches a group's hosts against the signed-in and challenged
 * site sets. Nothing is cached, so the output depends only on the arguments.
 */
package com.dradedex.agent.core.knowledge

import com.dradedex.agent.core.net.UrlHost

/**
 * Builds a one-line summary of the app and web channels available for the given entries,
 * grouped by service.
 */
object ChannelAdvisor {
    private const val HEADER = "Available channels: "

    private const val MAX_CHANNELS = 3

    fun line(
        entries: List<KnowledgeEntry>,
        skills: GuideCatalog?,
        facts: ChannelFacts,
    ): String? {
        // groupBy keeps the order in which services first appear, so the first three services that
        // render something are shown, and services that yield null use no slot.
        val order = entries.groupBy { it.service }
        val rendered = order.mapNotNull { (service, same) -> channel(service, same, skills, facts) }
        val shown = rendered.take(MAX_CHANNELS)
        if (shown.isEmpty()) return null
        return HEADER + shown.joinToString(" | ")
    }

    private fun channel(
        service: String,
        same: List<KnowledgeEntry>,
        skills: GuideCatalog?,
        facts: ChannelFacts,
    ): String? {
        val packages = same.flatMap { it.packages }.distinct()
        // Android entries also contribute their related domains.
        val hosts =
            same
                .flatMap { it.domains + if (it.surface == Surface.Android) it.related else emptyList() }
                .mapNotNull { it.trim().lowercase().removePrefix("www.").ifEmpty { null } }
                .distinct()
        val app: String? =
            packages.takeIf { it.isNotEmpty() }?.let { pkgs ->
                val hit = pkgs.firstOrNull { it in facts.installed }
                var part = if (hit != null) "app: installed ($hit)" else "app: not installed"
                if (skills != null && skills.hasRoute(service, "android")) part += ", known way to do it in the app"
                part
            }
        val site = hosts.firstOrNull()
        val web: String? =
            site?.takeIf { facts.webAvailable }?.let { s ->
                val parts =
                    buildList {
                        if (skills != null && skills.hasRoute(service, "browser")) add("known way to do it on the web")
                        sharedSite(hosts, facts.loggedInSites)?.let { add("signed in within Hana ($it)") }
                        sharedSite(hosts, facts.challengedSites)?.let {
                            add("recently hit a verification or block here ($it); the user can clear this site's data in settings")
                        }
                    }
                (listOf("web: $s") + parts).joinToString(", ")
            }
        // A service with no packages, and either no usable host or no web, is omitted entirely.
        if (app == null && web == null) return null
        val facts2 = listOfNotNull(app, web).joinToString("; ")
        return "${same.first().display} — $facts2"
    }

    private fun sharedSite(
        hosts: List<String>,
        sites: Set<String>,
    ): String? = sites.firstOrNull { site -> hosts.any { UrlHost.sameSite("https://$it", "https://$site") } }
}

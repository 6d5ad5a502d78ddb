package com.dradedex.agent.core.observation

import kotlinx.serialization.Serializable

/** A place the agent was at: [name] is the package, host, URL, file or command line. */
@Serializable
data class Place(val kind: PlaceKind, val name: String) {
    companion object {
        fun app(pkg: String) = Place(PlaceKind.App, pkg)
        fun site(host: String) = Place(PlaceKind.Site, host)
        fun page(url: String) = Place(PlaceKind.Page, url)
        fun file(path: String) = Place(PlaceKind.File, path)
        fun command(line: String) = Place(PlaceKind.Command, line)
    }
}

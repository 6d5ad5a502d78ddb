package com.dradedex.agent.core.observation

/**
 * The shape an observation was read in; history shrinking treats each form its own way.
 */
enum class ObsForm {
    Interface, Page, Command, File, Reply, Fact, Image, UserSaid;

    companion object {
        /** The form of an observation of [kind] made at [place]. */
        fun of(kind: ObsKind, place: Place?, hasText: Boolean = true): ObsForm = when (kind) {
            ObsKind.UserSaid -> UserSaid
            ObsKind.Fact -> Fact
            ObsKind.Reply -> Reply
            // A read that carries no text is only a picture of the screen.
            ObsKind.Read -> if (!hasText) Image else Interface
            ObsKind.Output -> when (place?.kind) {
                PlaceKind.File -> File
                PlaceKind.Page, PlaceKind.Site -> Page
                else -> Command
            }
        }
    }
}

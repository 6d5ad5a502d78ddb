package com.dradedex.agent.core.observation

/** Where an observation was made: an app, a website, a page, a file or a command. */
enum class PlaceKind { App, Site, Page, File, Command }

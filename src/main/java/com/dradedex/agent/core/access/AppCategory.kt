package com.dradedex.agent.core.access

/** The kind of app, as classified for access decisions. */
enum class AppCategory { Finance, Social, Game, Shopping, Productivity, Media, Other, Unknown }

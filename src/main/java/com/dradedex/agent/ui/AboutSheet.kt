package com.dradedex.agent.ui

/** The sheet the About page shows over itself, if any. */
enum class AboutSheet { None, Changelog, Group, Feedback }

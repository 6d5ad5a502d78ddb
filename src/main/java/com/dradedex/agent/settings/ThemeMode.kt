package com.dradedex.agent.settings

/** The app's appearance: follow the system, or always light or dark. */
enum class ThemeMode { System, Light, Dark }

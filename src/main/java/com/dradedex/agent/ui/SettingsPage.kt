package com.dradedex.agent.ui

/** The pages of the settings screen. */
internal enum class SettingsPage {
    Home, AppAccess, Usage, PhoneOps, Wechat, DuringWork, Capsule,
    Language,
    Notifications,
    WebSites,
    Sandbox,
    Routes,
    Recovery,
    SelfCheck,
    ComputerAccess,
    Developer,
    RunStats,
}

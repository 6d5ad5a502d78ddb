package com.dradedex.agent.ui

/** The pages of the settings screen. */
private enum class SettingsPage {
    /**
     * Private to this file, so only code here can name these pages.
     */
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

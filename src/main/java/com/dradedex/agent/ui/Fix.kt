package com.dradedex.agent.ui

/** A one-tap remedy the status rows offer; MainActivity performs the ones that leave the app. */
enum class Fix {
    OpenAccessibility,
    OpenAppInfo,
    AllowNotifications,
    OpenAttentionChannel,
    OpenResultChannel,
    OpenProgressChannel,
    OpenPairingChannel,
    OpenPhoneSetup,
    AddModel,
    RepairPhoneHelper,
    RetryPhoneHelper,
    UnpairPhoneHelper,
    OpenAboutPhone,
    OpenDeveloperOptions,
    OpenUsbDebugging,
    OpenWirelessDebugging,
    OpenWifi,
}

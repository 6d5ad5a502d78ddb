package com.dradedex.agent.about

/**
 * One moment's state of the app, device, phone setup, recovery, models, recent runs, updates and
 * speech, as [DiagnosticsCollector] gathers it and [Diagnostics.render] writes it out. Values read
 * from other parts of the app (setup checkpoint, accessibility and recovery state, run outcomes,
 * sign-in failures...) are kept as those parts give them and shown by their text form.
 */
data class DiagnosticsSnapshot(
    val generatedAtMs: Long,
    val app: App,
    val device: Device,
    /** The phone-setup checkpoint (the setup inputs). */
    val setup: Any?,
    val phone: Phone,
    val recovery: Recovery,
    val models: Models,
    val recentRuns: List<Run>,
    val updates: Update,
    /** Null when the speech state could not be read. */
    val speech: Speech?,
) {
    data class App(val version: String, val commit: String, val installer: String?, val language: String)

    data class Device(
        val manufacturer: String,
        val model: String,
        val android: String,
        val sdk: Int,
        val abis: List<String>,
        val sandbox: String,
    )

    data class Phone(
        val accessibility: Any?,
        /** Wireless debugging switched on in the system settings; null when unknown. */
        val developerSettings: Boolean?,
        /** The addresses tried at the last connect. */
        val pairedHistory: Any?,
        /** Importance of each pairing notification channel, by channel id. */
        val notificationChannels: Map<String, Int>,
        val taskChannelImportance: Int?,
        val connectedToWifi: Boolean?,
        /** The shell engine's last error. */
        val artifact: Any?,
        val appCopies: String?,
        val adbKey: String?,
        val lastTaskEndApp: String?,
    )

    data class Recovery(
        val consent: Any?,
        val writeSecureGranted: Boolean,
        val batteryWhitelisted: Boolean?,
        val lastRestore: String?,
        val lastHelperReport: Any?,
        val a11yLoss: Any?,
    )

    data class Models(
        val providers: List<Provider>,
        val main: RoleModel?,
        val vision: RoleModel?,
        val light: RoleModel?,
        val chatGptSignedIn: Boolean,
        val chatGptTokenFailure: Any?,
        val chatGptAccountFailure: Any?,
    )

    data class Provider(val kind: String, val baseUrl: String, val modelCount: Int?)

    data class RoleModel(val model: String, val baseUrl: String)

    data class Run(
        val startedAtMs: Long,
        val outcome: Any?,
        val failKind: Any?,
        val judged: Any?,
        val steps: Any?,
        val model: String?,
    )

    /** The update check's status name, the newest published version and the pending update's version. */
    data class Update(val state: String, val latest: String?, val pending: String?)

    data class Speech(
        val choice: String,
        val available: Any?,
        val onDevice: Any?,
        val systemSilent: Any?,
        val systemService: Any?,
        val installedServices: List<String>,
    )
}

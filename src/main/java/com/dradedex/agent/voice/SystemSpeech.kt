package com.dradedex.agent.voice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.dradedex.agent.i18n.AppLanguage
import java.util.Locale

/** The device's own speech recognizer: what it offers and which services to try. */
object SystemSpeech {

    /** One installed recognition service. */
    data class Service(
        /** Flattened component name, as [SpeechSettings.systemService] stores it. */
        val component: String,
        /** Exported, so this app may bind it. */
        val open: Boolean,
        /** The permission a caller needs to bind it, if any. */
        val permission: String?,
    )

    /** [silent] is the stored note that the last attempt got no answer. */
    fun capability(context: Context, silent: Boolean): SystemCapability {
        val available = SpeechRecognizer.isRecognitionAvailable(context)
        val onDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        return SystemCapability(available = available || onDevice, onDevice = onDevice, silent = silent)
    }

    fun services(context: Context): List<Service> =
        context.packageManager
            .queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
            .mapNotNull { it.serviceInfo }
            .map { s ->
                Service(
                    component = ComponentName(s.packageName, s.name).flattenToShortString(),
                    open = s.exported,
                    permission = s.permission,
                )
            }

    /**
     * The services to try in order: the one that answered last time first, then the other open
     * ones. Null stands for the system's default recognizer, used when no service is listed.
     */
    fun attempts(services: List<Service>, remembered: String?): List<ComponentName?> {
        val open = services.filter { it.open }.map { it.component }
        val ordered = (listOfNotNull(remembered?.takeIf { it in open }) + open).distinct()
        return if (ordered.isEmpty()) listOf(null) else ordered.map { ComponentName.unflattenFromString(it) }
    }

    /** The recognizer language tag for the app's language, the phone's locale when it follows the system. */
    fun speechTag(language: AppLanguage): String =
        language.speechTag ?: Locale.getDefault().toLanguageTag()

    /** The ISO 639-1 language of a tag ("zh-CN" -> "zh"), as transcription APIs take it; null when none. */
    fun isoCode(tag: String): String? =
        Locale.forLanguageTag(tag).language.takeIf { it.length == 2 }
}

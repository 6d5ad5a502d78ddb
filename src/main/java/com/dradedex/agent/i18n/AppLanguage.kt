package com.dradedex.agent.i18n

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.icu.util.ULocale
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * The app's own language choice, independent of the phone's locale. `tag == null` means "follow the
 * system" (clearing any override); otherwise [tag] is a BCP-47 language tag passed to
 * [LocaleManager][android.app.LocaleManager] on API 33+, or persisted in the app's own preferences
 * before that.
 *
 * [current] reads the application's live [android.app.LocaleManager.getApplicationLocales] (API 33+)
 * or, pre-33, the last value this object persisted.
 */
enum class AppLanguage(val tag: String?, val speechTag: String?) {
    System(null, null),

    SimplifiedChinese("zh-Hans", "zh-CN"),

    TraditionalChinese("zh-Hant", "zh-TW"),

    English("en", "en-US"),

    Japanese("ja", "ja-JP"),

    Korean("ko", "ko-KR"),

    Spanish("es", "es-ES"),

    Portuguese("pt", "pt-BR"),

    Russian("ru", "ru-RU"),

    Indonesian("id", "id-ID");

    /**
     * The chosen tag's language subtag, with the legacy ISO 639 codes that [java.util.Locale.getLanguage]
     * still reports ("in", "iw", "ji") folded to their modern ones. Null for [System], which has no tag.
     */
    val language: String?
        get() = tag?.let { modernCode(Locale.forLanguageTag(it).language) }

    companion object {
        private const val PREFS = "app_language"

        private const val KEY_TAG = "tag"

        /**
         * LocaleManager exists from API 33; below that the choice lives in this object's own
         * preferences.
         */
        private val systemManaged: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

        /**
         * Separate flag because a null legacyTag is a valid stored value ("follow the system"), so
         * null cannot also mean "not read yet".
         */
        @Volatile
        private var legacyLoaded = false

        @Volatile
        private var legacyTag: String? = null

        /** Last built override Resources, keyed by the tag it was built for, so repeated reads reuse
         *  one instance instead of creating a new configuration context each time. */
        @Volatile
        private var cached: Pair<String, Resources>? = null

        /**
         * An empty application locale list yields a null tag, which maps to System.
         */
        fun current(context: Context): AppLanguage =
            fromTag(if (systemManaged) {
                context.getSystemService(LocaleManager::class.java)!!.applicationLocales
                    .takeUnless { it.isEmpty }?.get(0)?.toLanguageTag()
            } else {
                legacy(context)
            })

        /** Resolves a bare Chinese tag without a `-Hans`/`-Hant` script through ICU's likely
         *  subtags, so it still maps to the right character set. */
        fun fromTag(tag: String?): AppLanguage = fromTag(tag) {
            ULocale.addLikelySubtags(ULocale.forLanguageTag(it)).script
        }

        /**
         * The script lookup is a parameter so the Chinese branch can be driven without ICU. Any
         * script other than "Hant" resolves to SimplifiedChinese.
         */
        internal fun fromTag(tag: String?, likelyScript: (String) -> String): AppLanguage {
            return if (tag.isNullOrEmpty()) System else {
                val locale = Locale.forLanguageTag(tag)
                if (modernCode(locale.language) == "zh") {
                    // An explicit script wins. Otherwise a bare "zh-TW" gets its script from the
                    // lookup ("Hant", so TraditionalChinese), and "zh-CN" gets "Hans".
                    val script = locale.script.ifEmpty { likelyScript(tag) }
                    if (script == "Hant") TraditionalChinese else SimplifiedChinese
                } else {
                    // Only the language subtag is compared, so "pt-PT" gives Portuguese and legacy
                    // "in-ID" gives Indonesian. System is skipped, and any unlisted language falls
                    // back to English.
                    entries.firstOrNull { tag2 ->
                        tag2.tag != null && tag2.language == modernCode(locale.language)
                    } ?: English
                }
            }
        }

        /** Legacy ISO 639 codes that the JVM's Locale still reports, mapped to their modern ones. */
        internal fun modernCode(language: String): String {
            return when (language) {
                "in" -> "id" // Indonesian
                "ji" -> "yi" // Yiddish
                "iw" -> "he" // Hebrew
                else -> language
            }
        }

        /**
         * Applies [language] app-wide. On API 33+ this sets the application locales; before that
         * the tag is persisted, the default locale updated and the hosting activity recreated.
         */
        fun set(context: Context, language: AppLanguage) {
            if (systemManaged) {
                context.getSystemService(LocaleManager::class.java)!!
                    .applicationLocales = language.tag?.let { LocaleList.forLanguageTags(it) }
                    ?: LocaleList.getEmptyLocaleList()
            } else {
                // commit() writes synchronously, so the choice is on disk before the activity is
                // recreated.
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_TAG, language.tag).commit()
                legacyTag = language.tag
                legacyLoaded = true
                // Drops the Resources built for the previous choice.
                cached = null
                // The default locale is updated before recreate() so the new activity starts under
                // it.
                applyDefaultLocale(context)
                activity(context)?.recreate()
            }
        }

        /** Pre-33, aligns [Locale.getDefault] with the persisted choice, or with the system's
         *  locale when none is set. */
        fun applyDefaultLocale(context: Context) {
            // On API 33+ the platform applies the application locales itself.
            if (systemManaged) return
            (legacyLocales(context) ?: Resources.getSystem().configuration.locales)
                .let { locales -> Locale.setDefault(locales[0]) }
        }

        /** Pre-33, wraps [base] in a configuration context carrying the persisted locales. */
        fun wrap(base: Context): Context {
            // With no persisted tag, or on API 33+, base is returned unwrapped.
            val l = legacyLocales(base) ?: return base
            return base.createConfigurationContext(Configuration().apply { setLocales(l) })
        }

        /**
         * Resources reflecting the chosen language independent of the configuration the given
         * Context happens to carry.
         */
        fun resources(app: Context): Resources {
            // On API 33+ this is the whole comma-joined list, for example "ja,en", so the cache
            // key covers fallback locales too.
            val tags = if (systemManaged) {
                app.getSystemService(LocaleManager::class.java)!!
                    .applicationLocales.takeUnless { it.isEmpty }?.toLanguageTags()
            } else {
                legacy(app)
            }
            // No override means the app's own resources already carry the right locale.
            if (tags == null) {
                return app.resources
            }
            // A hit returns the same Resources instance built earlier for this exact tag string.
            cached?.let { (t, r) -> if (t == tags) return r }
            return app.createConfigurationContext(
                Configuration().apply { setLocales(LocaleList.forLanguageTags(tags)) }
            ).resources.also { cached = tags to it }
        }

        private fun legacyLocales(context: Context): LocaleList? {
            if (systemManaged) {
                return null
            }
            val tag = legacy(context)
            if (tag == null) {
                return null
            }
            return LocaleList.forLanguageTags(tag)
        }

        private fun legacy(context: Context): String? {
            if (!legacyLoaded) {
                legacyTag = context.applicationContext
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TAG, null)
                legacyLoaded = true
            }
            return legacyTag
        }

        private fun activity(context: Context): Activity? {
            // Unwraps ContextWrapper layers until an Activity is found. An application context
            // yields null, so nothing is recreated.
            var context = context
            while (context is ContextWrapper) {
                context = if (context is Activity) {
                    return context
                } else {
                    context.baseContext
                }
            }
            return null
        }
    }
}

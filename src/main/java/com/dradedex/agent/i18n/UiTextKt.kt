@file:JvmName("UiTextKt")

package com.dradedex.agent.i18n

import com.dradedex.agent.R
import java.util.Locale

/**
 * An empty args array makes getString skip formatting, so a literal "%" stays as written.
 */
fun tr(id: Int, vararg args: Any?): String = UiText.require().string(id, args)
fun trPlural(id: Int, count: Int, vararg args: Any?): String = UiText.require().plural(id, count, args)

/** The locale of the UI's current translation, read from its `ui_locale` string. */
fun uiLocale(): Locale = Locale.forLanguageTag(tr(R.string.ui_locale))

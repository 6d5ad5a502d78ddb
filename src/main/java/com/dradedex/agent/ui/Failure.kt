package com.dradedex.agent.ui

import androidx.annotation.StringRes

/** A failed action on a settings page: what failed ([message], a string resource) and the error's own [detail]. */
data class Failure(@StringRes val message: Int, val detail: String? = null)

package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr

/** A page dialog's confirm button wording: the leave text when [leave] is set, else the yes text. */
internal class PageDialogButtonLabel(private val leave: Boolean) {

  /**
   * A RowScope extension, so it is called from a Row-scoped slot such as button content.
   */
  @Composable
  fun RowScope.Label() {
    Text(if (leave) tr(R.string.browser_leave) else tr(R.string.ok_yes))
  }
}

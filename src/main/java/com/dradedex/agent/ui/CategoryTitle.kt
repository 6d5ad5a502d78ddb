/*
 * Shows an AppCategory's title as plain text inside a row.
 */
package com.dradedex.agent.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dradedex.agent.core.access.AppCategory

@Composable
fun androidx.compose.foundation.layout.RowScope.CategoryTitle(category: AppCategory) {
    Text(category.title())
}

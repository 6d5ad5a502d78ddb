/*
 * Renders one step row for a lazy list, mapping the list index back to a position in the steps
 * list so the newest step appears at the top. That same position picks an optional tag from tags,
 * which is drawn as a small chip before the step text. The current row uses stronger ink and
 * medium weight, while older rows use the secondary ink.
 */
package com.dradedex.agent.capsule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.ui.components.StepItem
import com.dradedex.agent.ui.components.StepState
import com.dradedex.agent.ui.theme.HanaColors

// One row of the steps list; rows are shown newest first, so index 0 is the current step.
private class StepsItemContent(private val steps: List<String>, private val tags: List<String>, private val hana: HanaColors) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val last = steps.size - 1
        // Reverses the index: with 4 steps, index 0 gives from 3 (the newest) and index 3 gives
        // from 0; the index must stay below steps.size or steps[from] fails.
        val from = last - index
        val current = index == 0
        // The line starts at the current row's marker (the top) and ends at the oldest step (from 0).
        StepItem(state = if (current) StepState.Current else StepState.Done, isFirst = current, isLast = from == 0, dotTop = 11.dp, content = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, content = {
                val skillName = tags.getOrNull(from)
                if (skillName != null) {
                    // The chip appears only when tags has an entry at from, so tags may be shorter
                    // than steps without failing.
                    Text(text = skillName, modifier = Modifier.padding(top = 3.dp, end = 5.dp).background(hana.accentSoft, RoundedCornerShape(6.dp)).padding(horizontal = 5.dp), color = hana.accent, maxLines = 1, style = TextStyle(fontSize = 10.5.sp, fontWeight = FontWeight.Medium, lineHeight = 15.sp))
                }
                Text(text = steps[from], modifier = Modifier.padding(vertical = 2.dp), color = if (current) this@StepsItemContent.hana.ink else hana.ink2, style = if (current) Step.copy(fontWeight = FontWeight.Medium) else Step, overflow = TextOverflow.Ellipsis, maxLines = 2)
            })
        })
    }
}

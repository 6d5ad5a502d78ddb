/*
 * Shows one run's recorded trace, lets the user page through each captured entry and export the
 * archive, and edits the app-wide trace settings. RunTraceSection reloads the trace on the IO
 * dispatcher once a second while the run is recording, passing the last loaded archive back into
 * loadRunTrace. It hands the newest archive and rows to TraceDetails. TraceDetails uses the first
 * row only for the header status and gives every later row to TraceEntryRow, which reads body
 * pages from the archive on demand. TraceExportControls writes the archive through saveTrace, and
 * TraceSettingsRows changes the enabled flag and the storage limit.
 */
package com.dradedex.agent.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.core.trace.TraceArchive
import com.dradedex.agent.core.trace.TraceRow
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.HanaSwitch
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowChevron
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CancellationException

private const val TRACE_REFRESH_MS = 1_000L

@Composable
fun RunTraceSection(runId: String) {
 val context = LocalContext.current
 val traces = (context.applicationContext as HanaApp).detailedTraces.store
 // Keyed on runId, so a new run restarts the loop from null. Nothing is drawn until the first load
 // returns a value.
 val trace by produceState<Pair<TraceArchive, List<TraceRow>>?>(null, runId) {
  var previous: TraceArchive? = null
  // Keeps reloading while the run is still being recorded.
  while (true) {
   // Recording state is read before loading. A run that stops mid-load therefore gets one more
   // pass, so its final rows are shown.
   val active = traces.recording(runId)
   val loaded = withContext(Dispatchers.IO) {
    loadRunTrace(previous, traces, runId)
   }
   // A null load keeps both the trace on screen and the archive handed to the next load.
   if (loaded != null) {
    previous = loaded.first
    value = loaded
   }
   // A run that is not recording gets exactly one load. Otherwise the loop runs until
   // produceState's coroutine is cancelled.
   if (!active) break
   delay(TRACE_REFRESH_MS)
  }
 }
 trace?.let { (archive, rows) -> TraceDetails(archive, rows) }
}

@Composable
private fun TraceDetails(
 archive: TraceArchive,
 rows: List<TraceRow>,
) {
 val root = rows.firstOrNull()
 // Keyed on runId, so the open state survives reloads of the same run but resets for another run.
 var expanded by rememberSaveable(archive.runId) { mutableStateOf(false) }
 GroupCard {
  ListRow(
   HanaIcons.code,
   stringResource(R.string.trace_title),
   stringResource(if (root == null || root.status == "partial") R.string.trace_partial else R.string.trace_recorded),
   true,
   onClick = { expanded = !expanded },
   trailing = {},
  )
  if (expanded && root != null) {
   // Missing uncached counts rank as -1. The root row is left out here, since it is never drawn.
   val once = rows.drop(1).maxByOrNull { it.uncached ?: -1L }
   rows.drop(1).forEach { row ->
    key(row.id) { TraceEntryRow(archive, row, row == once && row.uncached != null) }
   }
   TraceExportControls(archive)
   TraceSendRow(archive)
  }
 }
}

@Composable
private fun TraceEntryRow(
 archive: TraceArchive,
 row: TraceRow,
 largest: Boolean,
) {
 var expanded by rememberSaveable(row.id) { mutableStateOf(false) }
 val unknown = stringResource(R.string.trace_unknown)
 val attempt = row.attempt
 // Rows without an attempt get the tool title. A missing step prints as 0.
 val title = if (attempt == null) {
  stringResource(R.string.trace_tool, row.step ?: 0L, row.name)
 } else {
  stringResource(R.string.trace_attempt, row.step ?: 0L, attempt, row.name)
 }
 // Any other status, including null, reads as partial.
 val status = stringResource(
  when (row.status) {
  "ok" -> R.string.trace_ok
  "error" -> R.string.trace_error
  "cancelled" -> R.string.trace_cancelled
  else -> R.string.trace_partial
 },
 )
 val detail = buildString {
  append(status).append(" · ").append(row.durationMs).append(" ms")
  // Token counts appear only for attempt rows, and each missing count shows the unknown label.
  if (attempt != null) {
   append('\n').append(
    stringResource(
     R.string.trace_counts,
     row.input?.toString() ?: unknown,
     row.cached?.toString() ?: unknown,
     row.uncached?.toString() ?: unknown,
     row.output?.toString() ?: unknown,
    ),
   )
  }
  if (largest) append(" · ").append(stringResource(R.string.trace_largest))
  row.difference?.let { append('\n').append(stringResource(R.string.trace_diff, it)) }
  row.contextChange?.let { append('\n').append(it) }
  row.toolCallId?.let { append('\n').append(it) }
  if (attempt != null && !row.captured) append('\n').append(stringResource(R.string.trace_no_body))
 }
 ListRow(
  icon = null,
  title = title,
  detail = detail,
  onClick = row.captured.takeIf { it }?.let { { expanded = !expanded } },
  trailing = { if (row.captured) RowChevron() },
 )
 if (expanded) {
  // Zero-based page index, saved per row id.
  val page = rememberSaveable(row.id) { mutableIntStateOf(0) }
  // Rereads whenever the archive, the row or the page changes, so every poll that yields a new
  // archive triggers a fresh read.
  val view by produceState<TraceArchive.Page?>(null, archive, row.id, page.intValue) {
   value = withContext(Dispatchers.IO) { archive.read(row, page.intValue) }
  }
  view?.let { current ->
   Column(Modifier.padding(horizontal = 16.dp)) {
    SelectionContainer {
     Text(current.text.ifEmpty { unknown }, style = HanaType.hint)
    }
    // The pager is hidden only when the text fits on a single first page.
    if (page.intValue > 0 || current.hasMore) {
     Row {
      // Back is disabled on page 0, so the index never goes negative. Forward is enabled only
      // while the current page reports more.
      TextButton(
       onClick = { page.intValue -= 1 },
       enabled = page.intValue > 0,
      ) {}
      Text((page.intValue + 1).toString())
      TextButton(
       onClick = { page.intValue += 1 },
       enabled = current.hasMore,
      ) {}
     }
    }
   }
  }
 }
}

@Composable
private fun TraceExportControls(archive: TraceArchive) {
 val context = LocalContext.current
 val scope = rememberCoroutineScope()
 // On, this exports a zip that includes the bodies. Off, it exports a .pb without them.
 var includeBytes by rememberSaveable(archive.runId) { mutableStateOf(false) }
 // Holds a string resource id for the last save result, with 0 meaning no message yet.
 var saved by rememberSaveable(archive.runId) { mutableIntStateOf(0) }
 val zip = rememberLauncherForActivityResult(
  ActivityResultContracts.CreateDocument("application/zip"),
 ) { uri -> if (uri != null) scope.launch { saved = saveTrace(archive, true) { context.contentResolver.openOutputStream(uri) } } }
 val proto = rememberLauncherForActivityResult(
  ActivityResultContracts.CreateDocument("application/x-protobuf"),
 ) { uri -> if (uri != null) scope.launch { saved = saveTrace(archive, false) { context.contentResolver.openOutputStream(uri) } } }
 ListRow(
  null,
  stringResource(R.string.trace_attach),
  stringResource(R.string.trace_attach_hint),
  onClick = { includeBytes = !includeBytes },
  trailing = { HanaSwitch(checked = includeBytes, onCheckedChange = null) },
 )
 // Rebuilt when the switch flips, so the click always launches the launcher that matches the
 // current choice.
 val export = remember(includeBytes, proto, zip, archive) {
  {
   if (includeBytes) zip.launch("hana-trace-${archive.runId}.zip")
   else proto.launch("hana-trace-${archive.runId}.pb")
  }
 }
 ListRow(HanaIcons.doc, stringResource(R.string.trace_save), onClick = export, trailing = { RowChevron() })
 if (saved != 0) {
  Text(
   stringResource(saved),
   Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
   style = HanaType.hint,
  )
 }
}

/**
 * Returns a string resource id instead of throwing. Cancellation is rethrown so the caller's
 * coroutine still stops, while any other exception, including a null stream, becomes the failure
 * message.
 */
internal suspend fun saveTrace(
 archive: TraceArchive,
 includeBody: Boolean,
 open: () -> OutputStream?,
): Int = withContext(Dispatchers.IO) {
 try {
  val stream = open() ?: throw IOException("No destination")
  // use closes the stream whether save returns or throws.
  stream.use { archive.save(it, includeBody) }
  R.string.trace_saved
 } catch (error: CancellationException) {
  throw error
 } catch (error: Exception) {
  R.string.trace_failed
 }
}

@Composable
fun TraceSettingsRows() {
 val context = LocalContext.current
 val traces = (context.applicationContext as HanaApp).detailedTraces
 // The lifecycle scope lets a limit change finish after the dialog has closed.
 val scope = LocalLifecycleOwner.current.lifecycleScope
 // Both values are read from the store once and change afterwards only through this code.
 var enabled by remember { mutableStateOf(traces.enabled) }
 var limit by remember { mutableIntStateOf(traces.limitMiB) }
 var editing by rememberSaveable { mutableStateOf(false) }

 // Shows whatever the store actually accepted.
 fun onTrace(value: Boolean) {
  traces.enabled = value
  enabled = traces.enabled
 }

 ListRow(
  null,
  stringResource(R.string.trace_switch),
  stringResource(R.string.trace_switch_detail),
  true,
  onClick = { onTrace(!enabled) },
  trailing = {
   HanaSwitch(enabled, ::onTrace, Modifier.testTag("dev-trace"))
  },
 )
 ListRow(
  null,
  stringResource(R.string.trace_storage_limit),
  stringResource(R.string.trace_storage_hint),
  onClick = { editing = true },
  trailing = {
   Text(limit.toString(), style = HanaType.hint)
   RowChevron()
  },
 )
 if (editing) {
  // Dropped when the dialog closes, so each opening starts from the current limit.
  var entered by rememberSaveable { mutableStateOf(limit.toString()) }
  // "64" gives 64, while "0", "-3" and "abc" give null and disable confirm.
  val parsed = entered.toIntOrNull()?.takeIf { it > 0 }
  AlertDialog(
   onDismissRequest = { editing = false },
   confirmButton = {
    TextButton(
     enabled = parsed != null,
     onClick = {
      parsed?.let { scope.launch { limit = traces.setLimit(it) } }
      editing = false
     },
    ) {}
   },
   dismissButton = {
    TextButton({ editing = false }) {}
   },
   title = {},
   text = {
    OutlinedTextField(
     value = entered,
     onValueChange = { entered = it },
     label = {},
     keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
     singleLine = true,
    )
   },
  )
 }
}

/*
 * Models a download as a closed set of states: not downloaded, downloading with progress,
 * verifying a hash, ready, or an error that may allow retrying.
 */
package com.dradedex.agent.edge

/** Download state. */
sealed interface DownloadState {
    data object NotDownloaded : DownloadState
    data class Downloading(
        val progress: Float,
        val speedBps: Long,
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : DownloadState
    data class Verifying(val sha256: String) : DownloadState
    data object Ready : DownloadState
    data class Error(val message: String, val canRetry: Boolean) : DownloadState
}

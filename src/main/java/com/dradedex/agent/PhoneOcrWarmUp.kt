package com.dradedex.agent

import com.dradedex.agent.cap.phone.a11y.PhoneOcr

// warm the phone's shared text recognizer; a failure here is ignored.
suspend fun warmUpPhoneOcr() {
  // runCatching keeps a failed warm-up from ever reaching the caller.
  runCatching { PhoneOcr.warmUp() }
}

/** The work HanaApp starts in the background at launch: the phone's text recognizer warms up. */
val startDefaultWork: suspend () -> Unit = ::warmUpPhoneOcr

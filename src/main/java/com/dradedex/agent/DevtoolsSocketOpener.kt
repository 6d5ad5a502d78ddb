package com.dradedex.agent

import android.os.ParcelFileDescriptor

import com.dradedex.agent.cap.phone.shell.HelperHub

// opens the named devtools socket through the shell helper.
fun devtoolsSocketOpener(helper: HelperHub): (String) -> ParcelFileDescriptor? =
  helper::openDevtoolsSocket

/** The name HanaApp gives the web devtools its socket opener by. */
val webDevtoolsHook: (HelperHub) -> (String) -> ParcelFileDescriptor? = ::devtoolsSocketOpener

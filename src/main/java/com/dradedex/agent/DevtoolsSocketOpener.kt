package com.dradedex.agent

import android.os.ParcelFileDescriptor

import com.dradedex.agent.cap.phone.shell.HelperHub

// opens the named devtools socket through the shell helper.
fun devtoolsSocketOpener(helper: HelperHub): (String) -> ParcelFileDescriptor? =
  helper::openDevtoolsSocket

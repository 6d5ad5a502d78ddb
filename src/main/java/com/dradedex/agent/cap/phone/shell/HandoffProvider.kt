package com.dradedex.agent.cap.phone.shell

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import com.dradedex.agent.cap.phone.PhoneServices
import com.dradedex.agent.core.shell.HelperHandoff

/**
 * The provider the shell helper calls to hand its binder back ([HelperHandoff.METHOD_ATTACH]).
 * It holds no data; every call goes to the process's [HelperHub] with the caller's real ids.
 */
open class HandoffProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != HelperHandoff.METHOD_ATTACH) return null
        val context = context ?: return null
        return PhoneServices.of(context).hub.handoff(Binder.getCallingUid(), Binder.getCallingPid(), extras)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}

/*
 * Loads and saves memory items only as a whole list. Because load declares I/O and javax.crypto
 * exceptions, an implementation may decrypt stored data, and callers must handle a failed read.
 */
package com.dradedex.agent.core.memory

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** 记忆条目的持久化接口。 */
interface MemoryPersistence {
    /** 读取全部条目。 */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun load(): List<MemoryItem>

    /** 全量写回条目。 */
    fun save(items: List<MemoryItem>)
}

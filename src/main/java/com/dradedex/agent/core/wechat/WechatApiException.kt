/*
 * Thrown for a nonzero ret code, which it keeps as code.
 */
package com.dradedex.agent.core.wechat

import java.io.IOException

class WechatApiException(val code: Int, message: String) : IOException(message)

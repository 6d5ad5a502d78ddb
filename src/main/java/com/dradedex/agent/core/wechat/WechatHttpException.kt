package com.dradedex.agent.core.wechat

import java.io.IOException

/** The bot API answered with a non-2xx HTTP status, [httpCode]. */
class WechatHttpException(val httpCode: Int) : IOException("WeChat HTTP $httpCode")

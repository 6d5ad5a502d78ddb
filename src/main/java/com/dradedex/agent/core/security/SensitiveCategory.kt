/*
 * Lists sensitive-data kinds, each with a Chinese label and an integer priority running from 0 for
 * PASSWORD to 9 for AMOUNT.
 */
package com.dradedex.agent.core.security

/** Sensitive-data categories targeted by local screen redaction. */
enum class SensitiveCategory(val labelZh: String, val priority: Int) {
    PASSWORD("密码", 0),
    SECRET_TOKEN("密钥令牌", 1),
    ID_CARD("身份证", 2),
    BANK_CARD("银行卡", 3),
    VERIFY_CODE("验证码", 4),
    PHONE("手机号", 5),
    EMAIL("邮箱", 6),
    NAME("姓名", 7),
    ADDRESS("地址", 8),
    AMOUNT("金额", 9),
}

package com.dradedex.agent.core.memory

import com.dradedex.agent.core.security.SensitiveCategory

/**
 * Keeps secrets out of long-term memory, facts and skills: [hit] names the first kind of secret
 * found in a text (passwords, keys and tokens, ID cards, bank cards by Luhn, one-time codes), or
 * null when the text may be stored.
 */
object SensitiveFilter {
    private val PASSWORD = Regex(
        """(?:密码|支付密码|登录密码|口令|PIN码?|password|passcode|pwd)\s*[:：是为=]?\s*[^\s，,。;；]{4,32}""",
        RegexOption.IGNORE_CASE,
    )
    private val TOKEN = Regex(
        """\b(?:sk-[A-Za-z0-9_-]{16,}|ghp_[A-Za-z0-9]{20,}|AKIA[0-9A-Z]{16})\b|Bearer\s+[A-Za-z0-9._\-]{16,}""",
    )
    private val ID_CARD = Regex(
        """(?<!\d)[1-9]\d{5}(?:18|19|20)\d{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\d|3[01])\d{3}[\dXx](?!\w)""",
    )
    private val CARD = Regex("""(?<!\d)(?:\d{4}[-\s]?){3,4}\d{3,4}(?!\d)""")
    private val VERIFY_CODE = Regex(
        """(?:验证码|动态码|校验码|安全码|OTP|verification\s*code)\s*[:：是为]?\s*\d{4,8}(?!\d)""",
        RegexOption.IGNORE_CASE,
    )

    fun hit(text: String): SensitiveCategory? = when {
        PASSWORD.containsMatchIn(text) -> SensitiveCategory.PASSWORD
        TOKEN.containsMatchIn(text) -> SensitiveCategory.SECRET_TOKEN
        ID_CARD.containsMatchIn(text) -> SensitiveCategory.ID_CARD
        CARD.findAll(text).any { luhn(it.value.filter(Char::isDigit)) } -> SensitiveCategory.BANK_CARD
        VERIFY_CODE.containsMatchIn(text) -> SensitiveCategory.VERIFY_CODE
        else -> null
    }

    private fun luhn(digits: String): Boolean {
        if (digits.length !in 16..19) return false
        val sum = digits.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum()
        return sum % 10 == 0
    }
}

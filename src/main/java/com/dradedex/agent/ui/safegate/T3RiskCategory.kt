/*
 * Lists the four high-risk action kinds, each with a Chinese display label.
 */
package com.dradedex.agent.ui.safegate

enum class T3RiskCategory(val labelZh: String) {
    TRANSFER("大额转账/汇款"),
    PAYMENT("支付结算/买单"),
    ACCOUNT_DELETE("删号/注销/不可逆清除"),
    SECURITY_OVERRIDE("安全权限/密码变更")
}

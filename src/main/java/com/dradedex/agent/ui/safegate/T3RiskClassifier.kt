/*
 * Maps an action and its text to a high-risk category by keyword matching. Null means no biometric
 * gate is needed.
 */
package com.dradedex.agent.ui.safegate

import com.dradedex.agent.core.risk.IrrevAction

object T3RiskClassifier {

    private val TRANSFER_KEYWORDS = listOf("转账", "汇款", "发红包", "转出", "提现", "transfer", "remit")
    private val PAYMENT_KEYWORDS = listOf("支付", "付款", "结账", "买单", "收银台", "充值", "付款确认", "pay", "checkout")
    private val DELETE_KEYWORDS = listOf("删号", "注销", "删除账号", "删除账户", "永久删除", "清空数据", "delete account")
    private val SECURITY_KEYWORDS = listOf("修改密码", "关闭验证", "关闭安全锁", "root", "授信")

    fun classify(
        irrevAction: IrrevAction? = null,
        title: String = "",
        description: String = ""
    ): T3RiskCategory? {
        // Lowercasing lets English keywords match any case; for example, "Delete Account" matches
        // "delete account".
        val combinedText = "$title $description".lowercase()

        // Check order sets precedence: deletion, then transfer, then payment, then security, so
        // "transfer checkout" yields TRANSFER.
        if (DELETE_KEYWORDS.any { combinedText.contains(it) }) return T3RiskCategory.ACCOUNT_DELETE
        if (irrevAction == IrrevAction.delete && (combinedText.contains("账号") || combinedText.contains("账户") || combinedText.contains("注销"))) {
            return T3RiskCategory.ACCOUNT_DELETE
        }

        if (TRANSFER_KEYWORDS.any { combinedText.contains(it) }) return T3RiskCategory.TRANSFER

        // A pay or order action is PAYMENT even without a payment keyword, but only after the
        // delete and transfer checks fail.
        if (irrevAction == IrrevAction.pay || irrevAction == IrrevAction.order) {
            return T3RiskCategory.PAYMENT
        }
        if (PAYMENT_KEYWORDS.any { combinedText.contains(it) }) return T3RiskCategory.PAYMENT

        if (SECURITY_KEYWORDS.any { combinedText.contains(it) }) return T3RiskCategory.SECURITY_OVERRIDE

        // For example, empty text with a null action reaches here.
        return null
    }

    fun requiresBiometricGate(
        irrevAction: IrrevAction? = null,
        title: String = "",
        description: String = ""
    ): Boolean {
        // True exactly when classify finds any category.
        return classify(irrevAction, title, description) != null
    }
}

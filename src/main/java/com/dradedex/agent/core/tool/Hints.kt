@file:JvmName("HintsKt")

package com.dradedex.agent.core.tool

import com.dradedex.agent.core.risk.IrrevAction

/** Said when the screen is protected from capture (payment, password or banking pages). */
const val HINT_PROTECTED =
    "This screen is protected: the app blocks screenshots and reading here (a payment, password " +
        "or banking page). Nothing on it can be seen. If the task needs this screen, call " +
        "hand_to_user so the user can do this part."

/** Said when a payment was asked to be confirmed instead of handed over. */
const val HINT_PAYMENT_TAKEOVER =
    "Payments are never confirmed here: the user pays with their own hands. Open the payment " +
        "page, then call hand_to_user with reason payment, the item, the amount shown on screen " +
        "and the address."

/** Said when the page is shown in a browser the agent cannot read. */
const val HINT_UNSUPPORTED_BROWSER =
    "This browser cannot be read well. Open the link in Hana's own web tools instead, or ask the " +
        "user to switch to a supported browser."

/** Noted on a screen read during which the screen kept changing. */
const val NOTE_CHANGED_DURING_READ =
    "The screen changed while it was being read; the result may mix two states. Read it again " +
        "before acting on it."

/** Why the user may be asked to take over. */
val TAKEOVER_REASONS: List<String> = listOf("payment", "login", "captcha", "access_blocked")

/** Other words the model uses for a takeover reason, mapped to the reason. */
val TAKEOVER_REASON_ALIASES: Map<String, String> = mapOf(
    "pay" to "payment",
    "checkout" to "payment",
    "sign_in" to "login",
    "signin" to "login",
    "verification" to "captcha",
    "blocked" to "access_blocked",
)

/** What may be in the way of a task. */
val BARRIER_KINDS: List<String> = listOf("popup", "login", "captcha", "access_blocked", "payment")

/** The money-spending actions request_confirmation asks about. */
val CONFIRM_ACTIONS: List<String> = listOf(IrrevAction.order.name, IrrevAction.pay.name)

/** How a task may end unfinished. */
val FAILURE_SUBTYPES: List<String> = listOf(
    "interaction_failed", "not_found", "not_supported", "blocked", "needs_user", "information_missing",
)

/** Standard messages for failure codes. */
val FAILURE_MESSAGES: Map<String, String> = mapOf(
    "no_app_open" to "No app is open on this screen. Open one first.",
    "ref_expired" to "That ref belongs to an older screen read. Read the screen again and use a ref from the new read.",
    "copy_not_found" to "There is no copy of that app for this user.",
    "tab_crashed" to "The page crashed. Open it again.",
    "handed_over" to "The page is with the user right now. Wait until they hand it back.",
    "dialog_open" to "A dialog is open on the page. Answer it first.",
    "devtools_unavailable" to "The page cannot be reached right now. Open it again.",
    "skipped_for_new_message" to "Skipped to handle a new message from the user. Read it first.",
    "after_task_unavailable" to "Apps cannot be marked for after the task here.",
    "app_wait_would_deadlock" to "Waiting for this app would wait for the task itself. Go on without waiting.",
    "app_wait_timed_out" to "The app did not become free in time.",
    "wheel_not_moving" to "The wheel did not move.",
    "wheel_at_end" to "The wheel is at its end and cannot move further that way.",
    "not_a_wheel" to "That element is not a wheel.",
    "wheel_unreadable" to "The wheel's value cannot be read.",
    "wheel_not_reached" to "The wheel did not reach the asked value.",
)

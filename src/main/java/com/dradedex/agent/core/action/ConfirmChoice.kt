package com.dradedex.agent.core.action

/** The person's answer to a confirmation request. */
enum class ConfirmChoice { Approve, Reject }

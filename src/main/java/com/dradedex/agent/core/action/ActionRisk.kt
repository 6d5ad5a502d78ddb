package com.dradedex.agent.core.action

/**
 * The scale [RiskJudge] places an action on, from harmless to unrecoverable: a read, a change
 * that can be undone, an effect outside the phone (a message, a post), an irreversible act.
 */
enum class ActionRisk { Read, Change, External, Irreversible }

package com.dradedex.agent.core.agent

/**
 * How far the model may trust a context block: Hana's own notes, records of earlier turns,
 * reference knowledge, runtime facts, what a screen showed, and what the user asked to be
 * remembered.
 */
enum class Trust { Hana, Record, Reference, Runtime, Screen, UserMemory }

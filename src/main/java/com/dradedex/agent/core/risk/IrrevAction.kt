/*
 * Declares six lowercase enum constants; each name() returns that lowercase spelling.
 */
package com.dradedex.agent.core.risk

enum class IrrevAction { send, pay, delete, order, submit, other }

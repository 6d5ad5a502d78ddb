/*
 * A RuntimeException with no message or cause, no suppression and no stack trace.
 */
package com.dradedex.agent.core.cap.sandbox

internal class SearchTimeout : RuntimeException(null, null, false, false)

/*
 * Lists the four endings a HandBack can report as its outcome.
 */
package com.dradedex.agent.core.tool

enum class HandBackOutcome { complete, skipped, timeout, aborted }

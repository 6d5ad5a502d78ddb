/*
 * Four fixed states, visible only inside this module because the enum is internal.
 */
package com.dradedex.agent.ui

internal enum class Dot { Done, Current, Paused, Dim }

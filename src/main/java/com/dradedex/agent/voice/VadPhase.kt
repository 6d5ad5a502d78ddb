/*
 * Names the only two phases: silence and speaking.
 */
package com.dradedex.agent.voice

enum class VadPhase { SILENCE, SPEAKING }

package com.dradedex.agent.capsule

/** Room in dp kept around the capsule and its card for their shadows. */
const val CapsuleShadowRoom = 12f

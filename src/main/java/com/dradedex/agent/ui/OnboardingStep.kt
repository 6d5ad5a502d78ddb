package com.dradedex.agent.ui

/** The first-start steps, in their order. */
enum class OnboardingStep { Welcome, Model, Phone }

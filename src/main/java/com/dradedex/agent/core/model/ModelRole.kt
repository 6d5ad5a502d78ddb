package com.dradedex.agent.core.model

/** The jobs a configured model can fill: the main model, a light one for small work, and vision. */
enum class ModelRole { Main, Light, Vision }

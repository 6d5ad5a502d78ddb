package com.dradedex.agent.capsule

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin

/** The card's transform origin for a given size. */
class CardOriginFunction(private val controller: CapsuleController) : Function1<Size, TransformOrigin> {
        /**
         * Nothing is cached; every size goes straight to the controller.
         */
        override fun invoke(size: Size) = controller.cardOrigin(size)
    }

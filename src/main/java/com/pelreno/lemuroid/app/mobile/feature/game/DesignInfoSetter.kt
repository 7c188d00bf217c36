package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.setDesignInfoProvider

/**
 * Implements the function type, so it can be passed as a semantics block.
 */
class DesignInfoSetter(
    private val measurer: Measurer,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Exposes the measurer's constraint layout info through semantics.
        receiver.setDesignInfoProvider(measurer)
    }
}

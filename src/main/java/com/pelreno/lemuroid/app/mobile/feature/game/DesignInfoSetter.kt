/*
 * Wraps a ConstraintLayout Measurer so that applying it to a semantics receiver installs the
 * Measurer as that node's design info provider.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

/**
 * Because it implements the function type, an instance can be passed directly wherever a
 * semantics-block lambda is expected.
 */
internal class DesignInfoSetter(
    private val measurer: Measurer,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.designInfoProvider = measurer
    }
}

/*
 * Semantics block that, when applied, sets the receiver's designInfoProvider to the Measurer
 * passed at construction.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class MobileGameDesignInfoLambda(private val measurer: Measurer) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Each call assigns the same stored measurer again, overwriting any earlier value.
     */
    override operator fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.designInfoProvider = measurer
    }
}

// Stand-in for the native ad container (an ad service, not rebuilt): a frame that knows which of
// its views show the ad's parts and which ad it shows.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class NativeAdView(context: Context) : FrameLayout(context) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var nativeAd: NativeAd? = null
}

/*
 * Builds the native-ad view the Google Mobile Ads Flutter plugin asks for. Each call makes a new
 * NativeAdView holding one vertical stack of headline, body and call-to-action button, registers
 * those three views as the ad's asset views, then attaches the ad.
 */
package ads

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/**
 * Builds the view of a native ad: its headline, body and call-to-action button.
 */
class AppNativeAdFactory(private val context: Context) : GoogleMobileAdsPlugin.NativeAdFactory {
    override fun createNativeAd(nativeAd: NativeAd, customOptions: Map<String, Any>?): NativeAdView {
        val adView = NativeAdView(context)
        val headline = TextView(context).apply { text = nativeAd.headline }
        val body = TextView(context).apply { text = nativeAd.body }
        val callToAction = Button(context).apply { text = nativeAd.callToAction }
        adView.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(headline)
            addView(body)
            addView(callToAction)
        })
        // The asset views are registered before nativeAd is set. This is the order the ads SDK
        // expects for binding the ad and its clicks to these views.
        adView.headlineView = headline
        adView.bodyView = body
        adView.callToActionView = callToAction
        adView.nativeAd = nativeAd
        return adView
    }
}

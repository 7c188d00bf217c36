// Stand-in for the Google Mobile Ads Flutter plugin (an ad service, not rebuilt): keeps the native
// ad factories registered per engine, and builds an ad's view through one when the Dart side shows
// a native ad with that factory id.
package io.flutter.plugins.googlemobileads

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.embedding.engine.FlutterEngine
import java.util.WeakHashMap

class GoogleMobileAdsPlugin {
    fun interface NativeAdFactory {
        fun createNativeAd(nativeAd: NativeAd, customOptions: Map<String, Any>?): NativeAdView
    }

    companion object {
        private val factories = WeakHashMap<FlutterEngine, MutableMap<String, NativeAdFactory>>()

        @JvmStatic
        fun registerNativeAdFactory(engine: FlutterEngine, factoryId: String, factory: NativeAdFactory): Boolean =
            factories.getOrPut(engine, ::HashMap).putIfAbsent(factoryId, factory) == null

        @JvmStatic
        fun unregisterNativeAdFactory(engine: FlutterEngine, factoryId: String): NativeAdFactory? =
            factories[engine]?.remove(factoryId)

        @JvmStatic
        fun showNativeAd(engine: FlutterEngine, factoryId: String, nativeAd: NativeAd): NativeAdView? =
            factories[engine]?.get(factoryId)?.createNativeAd(nativeAd, null)
    }
}

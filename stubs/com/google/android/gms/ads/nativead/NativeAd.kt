// Stand-in for a loaded native ad (an ad service, not rebuilt): the texts an ad view shows.
package com.google.android.gms.ads.nativead

class NativeAd(val headline: String?, val body: String?, val callToAction: String?)

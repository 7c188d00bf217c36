// Stand-in for the Flutter platform view registry nothing calls it.
package io.flutter.plugin.platform

interface PlatformViewRegistry

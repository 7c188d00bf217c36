// Stand-in for the Flutter engine's asset lookup nothing calls it.
package io.flutter.embedding.engine

interface FlutterAssets

// Stand-in for the Flutter engine as plugin bindings name it; FlutterEngine is the one engine.
package io.flutter.embedding.engine

interface a_2

// Stand-in for the Flutter engine's asset lookup as plugin bindings name it; nothing calls it.
package io.flutter.embedding.engine

interface b_2

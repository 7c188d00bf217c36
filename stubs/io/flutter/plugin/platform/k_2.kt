// Stand-in for the Flutter platform view registry as plugin bindings name it; nothing calls it.
package io.flutter.plugin.platform

interface k_2

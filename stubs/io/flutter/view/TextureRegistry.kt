// Stand-in for the Flutter texture registry as plugin bindings name it; nothing calls it.
package io.flutter.view

interface TextureRegistry

// Replacement for the J2ME loader's MIDlet descriptor (outside code, not served): reads the
// "Key: value" attributes of a JAR manifest or a JAD file, from text or from a file. In a
// manifest a line starting with a space continues the previous value.
package ru.woesss.j2me.jar

import java.io.File

class Descriptor(text: String, isJad: Boolean) {
    private val attributes = LinkedHashMap<String, String>()

    val name: String
    val vendor: String

    constructor(file: File, isJad: Boolean) : this(file.readText(), isJad)

    init {
        var lastKey: String? = null
        for (line in text.lines()) {
            if (!isJad && line.startsWith(" ") && lastKey != null) {
                attributes[lastKey] += line.substring(1)
                continue
            }
            val colon = line.indexOf(':')
            if (colon <= 0) continue
            lastKey = line.substring(0, colon).trim()
            attributes[lastKey] = line.substring(colon + 1).trim()
        }
        name = requireNotNull(attributes["MIDlet-Name"]) { "MIDlet-Name is missing" }
        vendor = requireNotNull(attributes["MIDlet-Vendor"]) { "MIDlet-Vendor is missing" }
    }
}

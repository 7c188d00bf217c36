/*
 * Tests that constructing a ResourceClassLoader for an app folder publishes shared static state:
 * instance, resourceArchive, resourceDir and dataPath. It also tests that the loader defines the
 * app's own classes itself while other classes come from the parent.
 */
package app.loader

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceClassLoaderTest {
    @get:Rule
    val tmp = TemporaryFolder()

    class Probe

    @Test
    fun setsSharedStateAndLoadsChildFirst() {
        val app = tmp.newFolder("apps", "foo")
        val first = ResourceClassLoader("", null, javaClass.classLoader, app)
        // With no res.jar present, resourceArchive is null and resources come from the res folder.
        // dataPath is the data folder beside apps, named after the app folder.
        assertEquals(listOf(first, null, File(app, "res"), tmp.root.path + "/data/foo"),
            listOf(ResourceClassLoader.instance, ResourceClassLoader.resourceArchive, ResourceClassLoader.resourceDir, ResourceClassLoader.dataPath))

        // Once res.jar exists, the next loader built for the same folder picks the archive
        // instead.
        File(app, "res.jar").createNewFile()
        val probe = Probe::class.java.name
        // Probe's bytecode is read from the test classpath so the loader can define its own copy.
        val bytes = javaClass.classLoader!!.getResourceAsStream(probe.replace('.', '/') + ".class")!!.readBytes()
        // The app's own classes stand in for its dex: here only Probe.
        val loader = object : ResourceClassLoader("", null, javaClass.classLoader, app) {
            override fun findClass(name: String): Class<*> =
                if (name == probe) defineClass(name, bytes, 0, bytes.size) else throw ClassNotFoundException(name)
        }
        // Each construction replaces the shared instance, so the most recently built loader is the
        // one published.
        assertSame(loader, ResourceClassLoader.instance)
        assertEquals(File(app, "res.jar"), ResourceClassLoader.resourceArchive.file)
        val loaded = loader.loadClass(probe)
        // The loader defines Probe itself even though the parent can load it, so the two Class
        // objects differ.
        assertNotSame(Probe::class.java, loaded)
        assertSame(loader, loaded.classLoader)
        // A second load returns the already defined class rather than defining it again.
        assertSame(loaded, loader.loadClass(probe))
        // findClass throws for String, so this class has to come from the parent.
        assertSame(String::class.java, loader.loadClass("java.lang.String"))
    }
}

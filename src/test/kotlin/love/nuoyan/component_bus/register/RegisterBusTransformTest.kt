/*
 * Runs the plugin's transform over a small app assembled from the compiled samples and stubs, then
 * loads the rewritten ComponentBus from the output folder alone and queries it by reflection. Each
 * test writes its own app.gradle, and build evaluates it and calls transformAll into out, so bus
 * only works after a build. The lazy folder and jars are created on first use inside the test's
 * temporary folder.
 */
package love.nuoyan.component_bus.register

import com.android.build.api.transform.Status
import love.nuoyan.component_bus.ComponentBus
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URLClassLoader
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

class RegisterBusTransformTest {
    @TempDir
    lateinit var tmp: File
    /**
     * Directory the test classes were compiled into, found from ComponentBus's code source; every
     * .class file below is read from it.
     */
    private val classes = File(ComponentBus::class.java.protectionDomain.codeSource.location.toURI())
    private val out by lazy { File(tmp, "out") }

    // The app's classes in a folder, the stand-in runtime in a jar, one more component in another jar.
    private val appDir by lazy {
        File(tmp, "app").also { dir ->
            listOf("UserComponentImpl", "LoginInterceptor", "LogGlobalInterceptor").forEach {
                // copyTo creates the package folders; OrderComponentImpl stays out of this folder
                // so it exists only in order.jar.
                File(classes, "love/nuoyan/component_bus/$it.class").copyTo(File(dir, "love/nuoyan/component_bus/$it.class"))
            }
        }
    }
    private val busJar by lazy {
        jar("bus.jar", "ComponentBus", "IComponent", "interceptor/IInterceptor", "interceptor/GlobalInterceptor",
            "interceptor/ComponentInterceptor", "interceptor/NotFindComponentInterceptor")
    }
    private val orderJar by lazy { jar("order.jar", "OrderComponentImpl") }

    private fun jar(name: String, vararg classNames: String) = File(tmp, name).also { file ->
        JarOutputStream(file.outputStream()).use { jar ->
            classNames.forEach {
                jar.putNextEntry(JarEntry("love/nuoyan/component_bus/$it.class"))
                jar.write(File(classes, "love/nuoyan/component_bus/$it.class").readBytes())
            }
        }
    }

    private fun build(settings: String, inputs: List<Input>, incremental: Boolean = false) {
        val script = File(tmp, "app.gradle")
        script.writeText("apply plugin: 'com.android.application'\napply plugin: 'love.nuoyan.component_bus.register'\n$settings")
        transformAll(evaluate(script), out, inputs, incremental)
    }

    /** The rewritten ComponentBus, loaded from the output alone. */
    private fun bus(): Any {
        // The outputs are the files that IntermediateFolderUtils put in out, minus its
        // __content__.json index.
        val urls = out.listFiles()!!.filter { it.name != "__content__.json" }.map { it.toURI().toURL() }
        // A null parent hides the test's own classpath, so ComponentBus can only come from the
        // output; the jar holding Unit adds the Kotlin standard library.
        val loader = URLClassLoader((urls + Unit::class.java.protectionDomain.codeSource.location).toTypedArray(), null)
        return loader.loadClass("love.nuoyan.component_bus.ComponentBus").getField("INSTANCE").get(null)
    }

    /** Calls [method] and names the class of its answer, or of each item of a list. */
    private fun Any.call(method: String, vararg name: String): Any? {
        val answer = javaClass.methods.single { it.name == method }.invoke(this, *name)
        // Simple names are returned because the loaded classes are not the test's own and cannot
        // be compared by identity; a void method gives null.
        return if (answer is List<*>) answer.map { it!!.javaClass.simpleName } else answer?.javaClass?.simpleName
    }

    @Test
    fun fullBuildRegistersEveryComponentAndInterceptor() {
        build("", listOf(Input(appDir), Input(busJar), Input(orderJar)))
        val bus = bus()
        assertEquals("UserComponentImpl", bus.call("getComponent", "User"))
        assertEquals("OrderComponentImpl", bus.call("getComponent", "Order"))
        assertNull(bus.call("getComponent", "Nobody"))
        assertEquals("LoginInterceptor", bus.call("getInterceptor", "LoginInterceptor"))
        assertNull(bus.call("getInterceptor", "ComponentInterceptor"))
        // The stub's body is empty, so the list is filled only by the inserted code, and only once
        // this is called.
        bus.call("initGlobalInterceptor")
        assertEquals(listOf("LogGlobalInterceptor"), bus.call("getGlobalInterceptorArray"))
    }

    @Test
    fun jarLeftOutOfTheScanListIsCopiedButNotScanned() {
        build("componentBusExt { jarNameScanList = ['bus.jar'] }", listOf(Input(appDir), Input(busJar), Input(orderJar)))
        val bus = bus()
        assertEquals("UserComponentImpl", bus.call("getComponent", "User"))
        assertNull(bus.call("getComponent", "Order"))
        // order.jar, third in the input list, is copied unchanged to 2.jar.
        assertArrayEquals(orderJar.readBytes(), File(out, "2.jar").readBytes())
    }

    @Test
    fun incrementalBuildCopiesOnlyWhatChanged() {
        val oldJar = jar("old.jar", "OrderComponentImpl")
        val settings = "componentBusExt { isIncremental = true }"
        build(settings, listOf(Input(appDir), Input(busJar), Input(orderJar), Input(oldJar)))
        // A zero timestamp marks 2.jar: if the incremental build rewrote it, the time would
        // change.
        File(out, "2.jar").setLastModified(0)
        oldJar.delete()
        // Same out folder; every input except oldJar is NOTCHANGED.
        build(settings, listOf(Input(appDir), Input(busJar), Input(orderJar), Input(oldJar, Status.REMOVED)), true)
        assertEquals(0, File(out, "2.jar").lastModified())
        // The output of the REMOVED input is deleted.
        assertFalse(File(out, "3.jar").exists())
        val bus = bus()
        assertEquals("UserComponentImpl", bus.call("getComponent", "User"))
        // Order is still found through order.jar after its duplicate in old.jar is gone.
        assertEquals("OrderComponentImpl", bus.call("getComponent", "Order"))
    }
}

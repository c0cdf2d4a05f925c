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
    private val classes = File(ComponentBus::class.java.protectionDomain.codeSource.location.toURI())
    private val out by lazy { File(tmp, "out") }

    // The app's classes in a folder, the stand-in runtime in a jar, one more component in another jar.
    private val appDir by lazy {
        File(tmp, "app").also { dir ->
            listOf("UserComponentImpl", "LoginInterceptor", "LogGlobalInterceptor").forEach {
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

    /** Calls [method] of the rewritten ComponentBus, loaded from the output alone, and names the class of its answer. */
    private fun call(method: String, vararg name: String): Any? {
        val urls = out.listFiles()!!.filter { it.name != "__content__.json" }.map { it.toURI().toURL() }
        val loader = URLClassLoader((urls + Unit::class.java.protectionDomain.codeSource.location).toTypedArray(), null)
        val bus = loader.loadClass("love.nuoyan.component_bus.ComponentBus").getField("INSTANCE").get(null)
        val answer = bus.javaClass.methods.single { it.name == method }.invoke(bus, *name)
        if (method == "initGlobalInterceptor") return (bus.javaClass.getMethod("getGlobalInterceptorArray").invoke(bus) as List<*>).map { it!!.javaClass.simpleName }
        return answer?.javaClass?.simpleName
    }

    @Test
    fun fullBuildRegistersEveryComponentAndInterceptor() {
        build("", listOf(Input(appDir), Input(busJar), Input(orderJar)))
        assertEquals("UserComponentImpl", call("getComponent", "User"))
        assertEquals("OrderComponentImpl", call("getComponent", "Order"))
        assertNull(call("getComponent", "Nobody"))
        assertEquals("LoginInterceptor", call("getInterceptor", "LoginInterceptor"))
        assertNull(call("getInterceptor", "ComponentInterceptor"))
        assertEquals(listOf("LogGlobalInterceptor"), call("initGlobalInterceptor"))
    }

    @Test
    fun jarLeftOutOfTheScanListIsCopiedButNotScanned() {
        build("componentBusExt { jarNameScanList = ['bus.jar'] }", listOf(Input(appDir), Input(busJar), Input(orderJar)))
        assertEquals("UserComponentImpl", call("getComponent", "User"))
        assertNull(call("getComponent", "Order"))
        assertArrayEquals(orderJar.readBytes(), File(out, "2.jar").readBytes())
    }

    @Test
    fun incrementalBuildCopiesOnlyWhatChanged() {
        val oldJar = jar("old.jar", "OrderComponentImpl")
        val settings = "componentBusExt { isIncremental = true }"
        build(settings, listOf(Input(appDir), Input(busJar), Input(orderJar), Input(oldJar)))
        File(out, "2.jar").setLastModified(0)
        oldJar.delete()
        build(settings, listOf(Input(appDir), Input(busJar), Input(orderJar), Input(oldJar, Status.REMOVED)), true)
        assertEquals(0, File(out, "2.jar").lastModified())
        assertFalse(File(out, "3.jar").exists())
        assertEquals("UserComponentImpl", call("getComponent", "User"))
        assertEquals("OrderComponentImpl", call("getComponent", "Order"))
    }
}

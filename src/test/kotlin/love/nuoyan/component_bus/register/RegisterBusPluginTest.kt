/*
 * Evaluates build scripts through evaluate with the real Android plugins and checks what the
 * register plugin adds: on an application module, the componentBusExt extension and exactly one
 * RegisterBusTransform that carries the script's settings; on a library module, neither.
 */
package love.nuoyan.component_bus.register

import com.android.build.gradle.BaseExtension
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class RegisterBusPluginTest {
    /**
     * Reads the transform list held by the android extension once the script has been evaluated.
     */
    private fun transforms(project: org.gradle.api.Project) = project.extensions.getByType(BaseExtension::class.java).transforms

    @Test
    fun appModuleRegistersTheExtensionAndOneTransform() {
        val project = evaluate(File("src/test/resources/app.gradle"))
        assertTrue(project.extensions.findByName("componentBusExt") is RegisterBusExtension)
        assertTrue(transforms(project).single() is RegisterBusTransform)
    }

    @Test
    fun libraryModuleRegistersNeither(@TempDir tmp: File) {
        val script = File(tmp, "library.gradle")
        script.writeText("apply plugin: 'com.android.library'\napply plugin: 'love.nuoyan.component_bus.register'")
        val project = evaluate(script)
        assertNull(project.extensions.findByName("componentBusExt"))
        assertEquals(0, transforms(project).size)
    }

    @Test
    fun documentedBlockReachesTheTransform() {
        val project = evaluate(File("src/test/resources/app.gradle"))
        // isIncremental is read from the transform itself, so the script's componentBusExt block
        // must reach it, not just be stored.
        assertTrue(transforms(project).single().isIncremental)
        assertEquals(listOf("xxx.jar", "xxx-12.jar"), project.extensions.getByType(RegisterBusExtension::class.java).jarNameScanList)
    }
}

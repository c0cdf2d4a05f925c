/*
 * Acts only in Android application projects: it creates the componentBusExt extension, then
 * registers the transform, which reads that extension.
 */
package love.nuoyan.component_bus.register

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import org.gradle.api.Plugin
import org.gradle.api.Project

class RegisterBusPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        if (project.plugins.hasPlugin(AppPlugin::class.java)) project.extensions.findByType(AppExtension::class.java)
            ?.apply {
                project.extensions.create(
                    "componentBusExt",
                    RegisterBusExtension::class.java
                )
                registerTransform(RegisterBusTransform(project))
            }
    }
}

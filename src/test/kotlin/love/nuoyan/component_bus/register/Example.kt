/*
 * The example that starts the plugin, standing in for Gradle and AGP's transform task: it evaluates
 * an app's build script in a ProjectBuilder project (real Gradle and AGP) and runs the transforms
 * registered on the android extension over the inputs into the output folder, as a full build does.
 * Arguments: <build script> <output folder> <class folder or jar>...
 */
package love.nuoyan.component_bus.register

import com.android.build.api.transform.*
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.android.build.gradle.internal.pipeline.TransformManager
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    transformAll(evaluate(File(args[0])), File(args[1]), args.drop(2).map { Input(File(it)) })
    exitProcess(0) // Gradle's services keep threads alive
}

fun evaluate(script: File): Project =
    ProjectBuilder.builder().withProjectDir(Files.createTempDirectory("app").toFile()).build()
        .also { it.apply(mapOf("from" to script.absoluteFile)) }

fun transformAll(project: Project, output: File, inputs: List<Input>, incremental: Boolean = false) {
    project.extensions.getByType(BaseExtension::class.java).transforms.forEach { transform ->
        val folder = IntermediateFolderUtils(output, transform.inputTypes, transform.scopes, true)
        val outputProvider = object : TransformOutputProvider {
            override fun deleteAll() = output.deleteRecursively().let {}

            override fun getContentLocation(
                name: String, types: Set<QualifiedContent.ContentType>, scopes: MutableSet<in QualifiedContent.Scope>, format: Format
            ) = folder.getContentLocation(name, types, scopes, format)
        }
        val transformInput = object : TransformInput {
            override fun getJarInputs() = inputs.filter { !it.file.isDirectory }

            override fun getDirectoryInputs() = inputs.filter { it.file.isDirectory }
        }
        transform.transform(
            TransformInvocationBuilder(null).addInputs(listOf(transformInput))
                .addOutputProvider(outputProvider).setIncrementalMode(incremental).build()
        )
        folder.save()
    }
}

/** A class folder or a jar, with its status in an incremental build. */
class Input(private val input: File, private val status: Status = Status.NOTCHANGED) : JarInput, DirectoryInput {
    override fun getName(): String = input.absolutePath
    override fun getFile(): File = input.absoluteFile
    override fun getContentTypes() = TransformManager.CONTENT_CLASS
    override fun getScopes() = TransformManager.SCOPE_FULL_PROJECT
    override fun getStatus() = status
    override fun getChangedFiles() = emptyMap<File, Status>()
}

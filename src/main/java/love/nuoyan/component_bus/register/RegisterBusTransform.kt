/*
 * Runs as an Android build transform over every project class. It copies each directory and jar
 * input to its output, scans classes under packagePath to fill the three shared maps, and notes
 * where ComponentBus was found. The ASM visitors read these top-level maps, so they are cleared at
 * the start of each run and must be complete before insert rewrites ComponentBus.
 */
package love.nuoyan.component_bus.register

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import org.gradle.api.Project
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

private const val packagePath = "love/nuoyan/component_bus"
/**
 * Keys are the names the generated code compares against; values are internal class names whose
 * INSTANCE field is read.
 */
internal val mapComponent = mutableMapOf<String, String>()
internal val mapInterceptor = mutableMapOf<String, String>()

// 全局拦截器
internal val mapGlobalInterceptor = mutableMapOf<String, String>()

/**
 * Copies every input to its output, scans the classes under [packagePath] with ASMClassVisitor,
 * then rewrites ComponentBus with ASMClassVisitor2 once all inputs are scanned.
 */
class RegisterBusTransform(private val project: Project) : Transform() {
    private fun extension() = project.extensions.getByType(RegisterBusExtension::class.java)

    override fun getName() = "RegisterBusTransform"

    override fun getInputTypes(): Set<QualifiedContent.ContentType> = TransformManager.CONTENT_CLASS

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = TransformManager.SCOPE_FULL_PROJECT

    override fun isIncremental() = extension().isIncremental

    override fun transform(transformInvocation: TransformInvocation) {
        val incremental = transformInvocation.isIncremental
        val outputProvider = transformInvocation.outputProvider
        if (!incremental) outputProvider.deleteAll()
        // The maps outlive a single run while the plugin classes stay loaded; clearing them drops
        // entries for classes that no longer exist.
        listOf(mapComponent, mapInterceptor, mapGlobalInterceptor).forEach { it.clear() }
        val jarNameScanList = extension().jarNameScanList
        var componentBus: ClassData? = null
        fun scan(className: String, bytes: ByteArray, file: File, src: String) {
            // The writer's bytes are not kept; this pass only fills the maps through
            // ASMClassVisitor.
            ClassReader(bytes).accept(ASMClassVisitor(ClassWriter(0)), 0)
            // For a directory, file is the class's own output path; for a jar, it is the output
            // jar.
            if (className == "$packagePath/ComponentBus") componentBus = ClassData(file, src, className)
        }
        transformInvocation.inputs.forEach { input ->
            input.directoryInputs.forEach { dirInput ->
                val dest = outputProvider.getContentLocation(dirInput.name, dirInput.contentTypes, dirInput.scopes, Format.DIRECTORY)
                // A full run copies the whole directory, and an incremental run copies or deletes
                // only the changed files. The walk below still scans every class, so the maps stay
                // complete either way.
                if (!incremental) dirInput.file.copyRecursively(dest, true)
                else dirInput.changedFiles.forEach { (file, status) -> copy(file, File(dest, file.relativeTo(dirInput.file).path), status) }
                println("do scan dir ...... ${dirInput.file}")
                dirInput.file.walk().filter { it.name.endsWith(".class") }.forEach {
                    // invariantSeparatorsPath always uses '/', so the prefix test against
                    // packagePath also holds on Windows.
                    val className = it.relativeTo(dirInput.file).invariantSeparatorsPath.removeSuffix(".class")
                    if (className.startsWith(packagePath)) scan(className, it.readBytes(), File(dest, "$className.class"), it.path)
                }
            }
            input.jarInputs.forEach { jarInput ->
                val dest = outputProvider.getContentLocation(jarInput.name, jarInput.contentTypes, jarInput.scopes, Format.JAR)
                // In a full run every jar counts as ADDED, so copy writes it.
                val status = if (incremental) jarInput.status else Status.ADDED
                copy(jarInput.file, dest, status)
                // A null jarNameScanList means every jar is scanned. With ["a.jar"], b.jar is
                // copied but not scanned.
                if (status == Status.REMOVED || jarNameScanList?.contains(jarInput.file.name) == false) return@forEach
                println("do scan jar ...... ${jarInput.file}")
                JarFile(jarInput.file).use { jarFile ->
                    jarFile.entries().asSequence().filter { it.name.startsWith(packagePath) && it.name.endsWith(".class") }.forEach {
                        scan(it.name.removeSuffix(".class"), jarFile.getInputStream(it).readBytes(), dest, jarInput.file.path)
                    }
                }
            }
        }
        // Nothing is rewritten when no input holds ComponentBus.
        componentBus?.let { insert(it) }
    }

    private fun copy(file: File, dest: File, status: Status) {
        // NOTCHANGED keeps the existing output, and a changed path that is a directory is not
        // copied itself.
        if (status == Status.REMOVED) dest.deleteRecursively()
        else if (status != Status.NOTCHANGED && file.isFile) file.copyTo(dest, true)
    }

    /**
     * Writes ComponentBus afresh from its input, as a class file or as an entry of its jar.
     * The inserted branches need stack map frames, so ASM computes them.
     */
    private fun insert(classData: ClassData) {
        println("do insert ComponentBus ...... ${classData.src}")
        // EXPAND_FRAMES is needed because AdviceAdapter, through LocalVariablesSorter, works on
        // expanded frames.
        fun rewrite(bytes: ByteArray) = ClassWriter(ClassWriter.COMPUTE_FRAMES).also {
            ClassReader(bytes).accept(ASMClassVisitor2(it), ClassReader.EXPAND_FRAMES)
        }.toByteArray()
        // Reading from the input means the rewrite overwrites the plain copy made earlier, and
        // never applies on top of an earlier rewrite.
        if (classData.file.name.endsWith(".class")) return classData.file.writeBytes(rewrite(File(classData.src).readBytes()))
        // The output jar is rebuilt entry by entry from the input jar, replacing only the
        // ComponentBus entry; each new entry carries just its name.
        JarFile(classData.src).use { jarFile ->
            JarOutputStream(classData.file.outputStream()).use { output ->
                jarFile.entries().asSequence().forEach {
                    val bytes = jarFile.getInputStream(it).readBytes()
                    output.putNextEntry(JarEntry(it.name))
                    output.write(if (it.name == "${classData.className}.class") rewrite(bytes) else bytes)
                }
            }
        }
    }
}

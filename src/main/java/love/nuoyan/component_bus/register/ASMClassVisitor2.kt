/*
 * Hands the getComponent, getInterceptor and initGlobalInterceptor methods of ComponentBus to
 * ASMMethodVisitor, which adds the lookup and registration code. Every other method and class
 * passes through untouched. The tests match name prefixes, so any ComponentBus method whose name
 * begins with one of those names is rewritten.
 */
package love.nuoyan.component_bus.register

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * 匹配 ComponentBus 并插入代码
 */
class ASMClassVisitor2(classVisitor: ClassVisitor) : ClassVisitor(Opcodes.ASM6, classVisitor) {
    private var className: String? = null

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        super.visit(version, access, name, signature, superName, interfaces)
        className = name
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        val methodVisitor = cv.visitMethod(access, name, descriptor, signature, exceptions)
        // visit has set className before any method is visited, so classes other than ComponentBus
        // are copied as read.
        if (className != "love/nuoyan/component_bus/ComponentBus") return methodVisitor

        if (name.startsWith("getComponent")) {
            println("do ASM visitCode ComponentBus......$name")
            // The name is passed twice: once to choose the insertion, and once as the method name
            // AdviceAdapter needs.
            return ASMMethodVisitor(methodVisitor, name, access, name, descriptor)
        }
        if (name.startsWith("getInterceptor")) {
            println("do ASM visitCode ComponentBus......$name")
            return ASMMethodVisitor(methodVisitor, name, access, name, descriptor)
        }
        if (name.startsWith("initGlobalInterceptor")) {
            println("do ASM visitCode ComponentBus......$name")
            return ASMMethodVisitor(methodVisitor, name, access, name, descriptor)
        }
        return methodVisitor
    }
}

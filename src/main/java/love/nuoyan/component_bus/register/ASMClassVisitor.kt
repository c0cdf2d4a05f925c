/*
 * Records which classes register with the bus while ASM reads them. visit stores the class name,
 * direct superclass and interfaces, and visitMethod reads them when it reaches a constructor.
 * Direct subclasses of IComponent go to mapComponent. Implementers of IInterceptor, other than the
 * three built-in interceptor classes, go to mapInterceptor. Direct subclasses of GlobalInterceptor
 * go to mapGlobalInterceptor. Every method is passed on unchanged, so this pass only records.
 */
package love.nuoyan.component_bus.register

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * 扫描 class 的父类与接口 收集插入的组件
 */
class ASMClassVisitor(classVisitor: ClassVisitor) : ClassVisitor(Opcodes.ASM6, classVisitor) {

    /**
     * ASM calls visit before any visitMethod, so these are set by the time the constructor check
     * reads them.
     */
    private var className: String? = null
    private var superName: String? = null
    private var interfaces: Array<out String>? = null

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
        this.superName = superName
        this.interfaces = interfaces
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        val methodVisitor = cv.visitMethod(access, name, descriptor, signature, exceptions)
        // Only constructors trigger collection; a class with several constructors is filed again
        // under the same key, which leaves the map as it was.
        if (name != "<init>") return methodVisitor

        if ("love/nuoyan/component_bus/IComponent" == superName) {
            className!!.let {
                // For example, love/nuoyan/component_bus/UserComponentImpl gives the key User.
                val key = it.replace("love/nuoyan/component_bus/", "").replace("ComponentImpl", "")
                mapComponent[key] = it
                println("visit Component ...... $key ---- ${className}")
            }
        } else {
            if (interfaces?.contains("love/nuoyan/component_bus/interceptor/IInterceptor") == true
                &&
                className != "love/nuoyan/component_bus/interceptor/ComponentInterceptor"
                &&
                className != "love/nuoyan/component_bus/interceptor/NotFindComponentInterceptor"
                &&
                className != "love/nuoyan/component_bus/interceptor/GlobalInterceptor"
            ) {
                className!!.let {
                    // The key is the simple class name, so .../interceptor/LoginInterceptor gives
                    // LoginInterceptor.
                    val key = it.split("/").last()
                    mapInterceptor[key] = it
                    println("visit Interceptor ...... $key ---- ${className}")
                }
                // Returning here means an IInterceptor implementer is never also checked against
                // the GlobalInterceptor superclass.
                return methodVisitor
            }
            if (superName == "love/nuoyan/component_bus/interceptor/GlobalInterceptor") {
                className!!.let {
                    val key = it.split("/").last()
                    mapGlobalInterceptor[key] = it
                    println("visit GlobalInterceptor ...... ${key} --- ${className}")
                }
            }
        }
        return methodVisitor
    }
}

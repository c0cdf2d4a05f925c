/*
 * Prepends generated bytecode to a method, choosing what to insert by method-name prefix. The code
 * is built from the shared maps, so it reflects whatever the scan collected before this visitor
 * runs, in the maps' insertion order. A lookup method gains one compare-and-return per entry ahead
 * of its own body, and that body runs only when no key matches. The init method gains one list add
 * per global interceptor.
 */
package love.nuoyan.component_bus.register

import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class ASMMethodVisitor(
    private val methodVisitor: MethodVisitor,
    private val methodName: String,
    access: Int,
    name: String,
    descriptor: String?
) : AdviceAdapter(Opcodes.ASM5, methodVisitor, access, name, descriptor) {

    /**
     * For an ordinary method, AdviceAdapter calls this before the first instruction of the
     * existing body.
     */
    override fun onMethodEnter() {
        if (methodName.startsWith("getComponent")) {
            insertGetComponent()
        } else if (methodName.startsWith("getInterceptor")) {
            insertGetInterceptor()
        } else if (methodName.startsWith("initGlobalInterceptor")) {
            insertInit()
        }
    }

    private fun insertInit() {
        mapGlobalInterceptor.forEach { (k, v) ->
            val label = Label()
            methodVisitor.visitLabel(label)
            // Pushes the list, then the instance, then calls add; together this is
            // ComponentBus.globalInterceptorArray.add(v.INSTANCE).
            methodVisitor.visitFieldInsn(
                Opcodes.GETSTATIC,
                "love/nuoyan/component_bus/ComponentBus",
                "globalInterceptorArray",
                "Ljava/util/List;"
            )
            // Each registered class must expose a static INSTANCE field, as a Kotlin object does.
            methodVisitor.visitFieldInsn(
                Opcodes.GETSTATIC,
                v,
                "INSTANCE",
                "L${v};"
            )
            // List.add needs INVOKEINTERFACE because List is an interface.
            methodVisitor.visitMethodInsn(
                Opcodes.INVOKEINTERFACE,
                "java/util/List",
                "add",
                "(Ljava/lang/Object;)Z",
                true
            )
            // add returns a boolean, and popping it leaves the operand stack as it was before the
            // statement.
            methodVisitor.visitInsn(Opcodes.POP)
            println("do ASM insertInit ...... $k --- $v")
        }
    }

    private fun insertGetComponent() {
        mapComponent.forEach { (k, v) ->
            val label0 = Label()
            methodVisitor.visitLabel(label0)
            // Local slot 1 holds the first parameter of an instance method; it is compared to the
            // key with Kotlin's null-safe equality.
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1)
            methodVisitor.visitLdcInsn(k)
            methodVisitor.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                "kotlin/jvm/internal/Intrinsics",
                "areEqual",
                "(Ljava/lang/Object;Ljava/lang/Object;)Z",
                false
            )
            val label1 = Label()
            // IFEQ jumps to label1, past the return, when areEqual pushed false. With key User and
            // argument "User", execution falls through and returns that class's INSTANCE.
            methodVisitor.visitJumpInsn(Opcodes.IFEQ, label1)
            val label2 = Label()
            methodVisitor.visitLabel(label2)
            methodVisitor.visitFieldInsn(Opcodes.GETSTATIC, v, "INSTANCE", "L${v};")
            methodVisitor.visitInsn(Opcodes.ARETURN)
            methodVisitor.visitLabel(label1)
            println("do ASM insertGetComponent ...... $k --- $v")
        }
    }

    private fun insertGetInterceptor() {
        mapInterceptor.forEach { (k, v) ->
            val label0 = Label()
            methodVisitor.visitLabel(label0)
            // Same sequence as insertGetComponent, keyed by the interceptor's simple class name.
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1)
            methodVisitor.visitLdcInsn(k)
            methodVisitor.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                "kotlin/jvm/internal/Intrinsics",
                "areEqual",
                "(Ljava/lang/Object;Ljava/lang/Object;)Z",
                false
            )
            val label1 = Label()
            methodVisitor.visitJumpInsn(Opcodes.IFEQ, label1)
            val label2 = Label()
            methodVisitor.visitLabel(label2)
            methodVisitor.visitFieldInsn(Opcodes.GETSTATIC, v, "INSTANCE", "L${v};")
            methodVisitor.visitInsn(Opcodes.ARETURN)
            methodVisitor.visitLabel(label1)
            println("do ASM insertGetInterceptor ...... $k --- $v")
        }
    }
}

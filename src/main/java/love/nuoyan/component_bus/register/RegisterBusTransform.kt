package love.nuoyan.component_bus.register

private const val packagePath = "love/nuoyan/component_bus"
/**
 * These maps are filled by ASMClassVisitor and read by ASMMethodVisitor, so scanning must finish
 * before ComponentBus is rewritten.
 */
internal val mapComponent = mutableMapOf<String, String>()
internal val mapInterceptor = mutableMapOf<String, String>()

// 全局拦截器
internal val mapGlobalInterceptor = mutableMapOf<String, String>()

/*
 * Stand-in for the component bus runtime library that an app using this plugin depends on.
 * It holds only what the scanner and the code that the plugin inserts rely on; it is compiled
 * for the tests and the example, never into the plugin's jar.
 */
package love.nuoyan.component_bus

import love.nuoyan.component_bus.interceptor.IInterceptor

/** Components extend this class directly. */
abstract class IComponent

object ComponentBus {
    val globalInterceptorArray: MutableList<IInterceptor> = mutableListOf()

    // The plugin inserts the lookups at the start of these methods; their own bodies find nothing.
    fun getComponent(name: String): IComponent? = null

    fun getInterceptor(name: String): IInterceptor? = null

    fun initGlobalInterceptor() {}
}
